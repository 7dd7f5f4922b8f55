/*
 * Walks through the app's start as one test that asserts nothing and fails only on an exception.
 * It shows the menu, then the editor with each palette machine added, then level 1 after Play; for
 * each screen it saves the last frame to a PNG and prints the visible texts.
 */
package de.elvevio.android.coolmachines;

import android.app.Activity;
import android.graphics.Bitmap;
import android.widget.ListView;

import de.elvevio.android.coolmachines.machines.Machine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start under Robolectric (README): opens the launcher activity and shows its menu, opens the
 * editor with every machine of its palette, then presses Play; saves what the screen shows to
 * target/screens and prints its texts.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        Host host = new Host(activity);
        // A second of running lets the game draw a frame for frame() to copy.
        host.run(1);
        show(activity, host, "menu");
        // the editor, from the menu, with every machine of its palette added
        activity.findViewById(R.id.editor).performClick();
        // Robolectric only records the Intent from the Editor click, so the editor is built from
        // it here.
        EditorActivity editor = Robolectric.buildActivity(EditorActivity.class,
                org.robolectric.Shadows.shadowOf(activity).getNextStartedActivity()).setup().get();
        Host editorHost = new Host(editor);
        ListView palette = editor.findViewById(R.id.palette);
        StringBuilder names = new StringBuilder("   palette:");
        // Each machine's id is noted before its click adds it to the editor.
        for (int i = 0; i < palette.getCount(); i++) {
            names.append(' ').append(((Machine) palette.getItemAtPosition(i)).getId());
            palette.performItemClick(null, i, i);
        }
        editorHost.run(1);
        show(editor, editorHost, "editor");
        System.out.println(names);

        // Play goes to the menu activity, which is still set up after the editor started.
        activity.findViewById(R.id.play).performClick();
        host.run(2);
        show(activity, host, "level1");
    }

    private static void show(Activity activity, Host host, String name) throws Exception {
        // A relative path, so it resolves against the process's working directory.
        File file = new File("target/screens/" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality of 100 does not change the output.
            host.surface().frame().compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== " + name + ": " + file.getAbsolutePath());
        // Ids of both activities are listed; those missing or hidden give "" and are skipped.
        for (int id : new int[]{R.id.play, R.id.sound, R.id.editor, R.id.lore, R.id.status, R.id.retry, R.id.next, R.id.time, R.id.delete, R.id.test, R.id.save, R.id.load}) {
            String text = Host.text(activity, id);
            if (!text.isEmpty()) {
                // Prints the id's entry name with its text, such as "   play: " and the button's
                // label.
                System.out.println("   " + activity.getResources().getResourceEntryName(id) + ": " + text);
            }
        }
    }
}
