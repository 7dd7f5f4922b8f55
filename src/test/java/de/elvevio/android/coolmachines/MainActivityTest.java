/*
 * Drives MainActivity through a Host that touches the game view at world points and lets the game
 * run in real time. Each test begins in level 1, then solves both levels, fails and retries, or
 * zooms and drags, and checks status texts, visibility, sound playbacks and screen pixels. Waits
 * use runUntil with a ten-second limit, whose false result on timeout fails the assertTrue.
 */
package de.elvevio.android.coolmachines;

import static de.elvevio.android.coolmachines.Host.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.media.SoundPool;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

/**
 * Native graphics make the Bitmap behind the surface hold real drawn pixels, which pixel() reads.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {
    private MainActivity activity;
    private Host host;

    /**
     * Runs before each test, so every test starts with level 1 in play.
     */
    @Before
    public void playLevel1() throws InterruptedException {
        activity = Robolectric.setupActivity(MainActivity.class);
        host = new Host(activity);
        activity.findViewById(R.id.play).performClick();
        host.run(0.5);
        assertTrue(text(activity, R.id.lore).startsWith("Drag the loose plank"));
        // The timer shows seconds with one decimal, such as "0.5 s".
        assertTrue(text(activity, R.id.time).matches("\\d+\\.\\d s"));
    }

    @Test
    public void touchesSolveTheLevels() throws InterruptedException {
        // drag the loose plank under the end of the tilting one, then tilt that one
        host.swipe(150, 90, 120, 70, 90, 55, 60, 42);
        host.swipe(42, 60, 42, 59.5f, 42, 58, 42, 56);
        assertTrue(host.runUntil(10, () -> text(activity, R.id.status).equals("Solved! 100 points")));

        activity.findViewById(R.id.next).performClick();
        // The lore is checked before any run, so the Next click must set it at once.
        assertTrue(text(activity, R.id.lore).startsWith("The cable wires"));
        host.run(0.5);
        // Two values make a tap: ACTION_DOWN at (30, 20), a 0.05 s run, then ACTION_UP at the same
        // point.
        host.swipe(30, 20);
        assertTrue(host.runUntil(10, () -> text(activity, R.id.status).equals("Solved! 150 points")));

        activity.findViewById(R.id.next).performClick();
        // Next after the last level returns to the menu.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.menu).getVisibility());
    }

    @Test
    public void aFailedLevelIsRetried() throws InterruptedException {
        // tilting without the loose plank below drops the ball out of the level
        host.swipe(42, 60, 42, 59.5f, 42, 58, 42, 56);
        assertTrue(host.runUntil(10, () -> text(activity, R.id.status).equals("The level failed")));
        // The extra second shows that the failure sound plays once, not again on each frame.
        host.run(1);
        // Read from the activity's private field by name.
        SoundPool soundPool = ReflectionHelpers.getField(activity, "soundPool");
        assertEquals(1, shadowOf(soundPool).getResourcePlaybacks(R.raw.failure).size());

        activity.findViewById(R.id.retry).performClick();
        host.run(0.5);
        // text() gives "" for an empty status as well as a hidden one.
        assertEquals("", text(activity, R.id.status));
        assertEquals(View.GONE, activity.findViewById(R.id.retry).getVisibility());
        // the next attempt can fail again
        host.swipe(42, 60, 42, 59.5f, 42, 58, 42, 56);
        assertTrue(host.runUntil(10, () -> text(activity, R.id.status).equals("The level failed")));
        // Playbacks add up on the same pool, so a second failure makes two.
        assertEquals(2, shadowOf(soundPool).getResourcePlaybacks(R.raw.failure).size());
    }

    @Test
    public void aPinchZoomsAndTouchesReachTheMachinesShown() throws InterruptedException {
        int plank = Color.rgb(150, 100, 50);
        // Also multiplies the Host's zoom, so later world points map to the zoomed screen.
        host.pinch(1.5f);
        host.run(0.2);
        // a point of the loose plank, 10 units right of its centre, as the zoomed screen shows it
        assertEquals(plank, host.pixel(159.4f, 86.6f));
        // The drag moves the grabbed point by (-90, -48), so the point that showed at (159.4,
        // 86.6) is expected at (69.4, 38.6).
        host.swipe(155, 88.3f, 110, 65, 65, 40.3f);
        host.run(0.2);
        assertEquals(plank, host.pixel(69.4f, 38.6f));
    }
}
