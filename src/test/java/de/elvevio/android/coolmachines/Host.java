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
    /** how far the player has zoomed in, about the view's centre */
    private float zoom = 1;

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

    /** a first finger held at the world point (x, y), a second one turned around it by that many degrees */
    void turn(float x, float y, float radius, float degrees) throws InterruptedException {
        long down = SystemClock.uptimeMillis();
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        touch(down, MotionEvent.ACTION_DOWN, x, y);
        touch(down, MotionEvent.ACTION_POINTER_DOWN | second, x, y, x, y + radius);
        float x2 = x, y2 = y + radius;
        // the first move anchors the turn, the further ones turn the machine
        for (int step = 0; step <= 4; step++) {
            double a = Math.toRadians(90 + degrees * step / 4);
            x2 = x + radius * (float) Math.cos(a);
            y2 = y + radius * (float) Math.sin(a);
            touch(down, MotionEvent.ACTION_MOVE, x, y, x2, y2);
            run(0.05);
        }
        touch(down, MotionEvent.ACTION_POINTER_UP | second, x, y, x2, y2);
        touch(down, MotionEvent.ACTION_UP, x, y);
    }

    /** two fingers spread apart about the view's centre, the factor of the zoom */
    void pinch(float factor) throws InterruptedException {
        long down = SystemClock.uptimeMillis();
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        float x = view.getWidth() / 2f * drawScale(), y = view.getHeight() / 2f * drawScale(), d = 30, spread = d;
        touch(down, MotionEvent.ACTION_DOWN, x - d, y);
        touch(down, MotionEvent.ACTION_POINTER_DOWN | second, x - d, y, x + d, y);
        // the first move, past the touch slop, begins the zoom, the further ones zoom
        for (int step = 0; step <= 4; step++) {
            spread = (d + 10) * (1 + (factor - 1) * step / 4);
            touch(down, MotionEvent.ACTION_MOVE, x - spread, y, x + spread, y);
            run(0.05);
        }
        touch(down, MotionEvent.ACTION_POINTER_UP | second, x - spread, y, x + spread, y);
        touch(down, MotionEvent.ACTION_UP, x - spread, y);
        zoom *= factor;
    }

    /** the colour shown at the world point (x, y) */
    int pixel(float x, float y) {
        return surface().frame().getPixel(Math.round(screenX(x)), Math.round(screenY(y)));
    }

    private float screenX(float worldX) {
        return view.getWidth() / 2f + (worldX / drawScale() - view.getWidth() / 2f) * zoom;
    }

    private float screenY(float worldY) {
        return view.getHeight() / 2f + (view.getHeight() / 2f - worldY / drawScale()) * zoom;
    }

    /** the engine's scale: world units per pixel */
    private float drawScale() {
        return 0.1f / ((view.getWidth() / GameEngine.WORLD_WIDTH + view.getHeight() / GameEngine.WORLD_HEIGHT) / 2);
    }

    /** dispatches the fingers' world points (x, y, ...) at the view */
    private void touch(long down, int action, float... world) {
        int count = world.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = screenX(world[2 * i]);
            coords[i].y = screenY(world[2 * i + 1]);
        }
        MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    static String text(Activity activity, int id) {
        View v = activity.findViewById(id);
        return v != null && v.isShown() ? ((android.widget.TextView) v).getText().toString() : "";
    }
}
