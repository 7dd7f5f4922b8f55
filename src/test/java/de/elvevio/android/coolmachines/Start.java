package de.elvevio.android.coolmachines;

import android.app.Activity;
import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start under Robolectric (README): opens the launcher activity, shows its menu, presses Play,
 * and saves what the screen shows to target/screens, printing its texts.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = HostSurface.class)
public class Start {

    @Test
    public void start() throws Exception {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        Host host = new Host(activity);
        host.run(1);
        show(activity, host, "menu");
        activity.findViewById(R.id.play).performClick();
        host.run(2);
        show(activity, host, "level1");
    }

    private static void show(Activity activity, Host host, String name) throws Exception {
        File file = new File("target/screens/" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            host.surface().frame().compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== " + name + ": " + file.getAbsolutePath());
        for (int id : new int[]{R.id.play, R.id.sound, R.id.editor, R.id.lore, R.id.status, R.id.retry, R.id.next, R.id.time}) {
            String text = Host.text(activity, id);
            if (!text.isEmpty()) {
                System.out.println("   " + activity.getResources().getResourceEntryName(id) + ": " + text);
            }
        }
    }
}
