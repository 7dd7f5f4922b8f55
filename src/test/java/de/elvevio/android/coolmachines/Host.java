package de.elvevio.android.coolmachines;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.robolectric.shadow.api.Shadow;

import java.util.function.BooleanSupplier;

/**
 * Plays as a player would: waits while the game runs, and touches its view at world points.
 */
class Host {
    private final GameView view;

    Host(Activity activity) {
        view = activity.findViewById(R.id.gameView);
        ((HostSurface) Shadow.extract(view)).create();
    }

    HostSurface surface() {
        return Shadow.extract(view);
    }

    /** lets the game run for up to that many seconds, or until the condition holds */
    boolean runUntil(double seconds, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + (long) (seconds * 1000);
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(10);
        }
        return false;
    }

    void run(double seconds) throws InterruptedException {
        runUntil(seconds, () -> false);
    }

    /** a finger down at the world point (x, y), moved along the further points and lifted */
    void swipe(float... worldPoints) throws InterruptedException {
        long down = SystemClock.uptimeMillis();
        for (int i = 0; i < worldPoints.length; i += 2) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
            touch(down, action, worldPoints[i], worldPoints[i + 1]);
            run(0.05);
        }
        touch(down, MotionEvent.ACTION_UP, worldPoints[worldPoints.length - 2], worldPoints[worldPoints.length - 1]);
    }

    private void touch(long down, int action, float x, float y) {
        // the engine's scale: world units per pixel
        float drawScale = 0.1f / ((view.getWidth() / GameEngine.WORLD_WIDTH + view.getHeight() / GameEngine.WORLD_HEIGHT) / 2);
        MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x / drawScale, view.getHeight() - y / drawScale, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    static String text(Activity activity, int id) {
        View v = activity.findViewById(id);
        return v.isShown() ? ((android.widget.TextView) v).getText().toString() : "";
    }
}
