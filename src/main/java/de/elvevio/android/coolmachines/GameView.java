/*
 * Shows a game engine on a SurfaceView. A render thread locks the surface about every 16 ms,
 * paints the background colour and an optional drawable, then lets the engine update and draw
 * under a pinch zoom centred on the view. Touches are mapped back to unzoomed coordinates before
 * they reach the engine, and pinching changes the zoom value that the render thread reads. A
 * thread runs only while the view is both resumed and has a surface; resume, pause and the surface
 * callbacks keep those two flags and start or join the thread. setEngine has to come before the
 * surface appears or a touch arrives.
 */
package de.elvevio.android.coolmachines;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * Shows a GameEngine (or EditorEngine): draws it on a render thread of its own, hands it the
 * touches and zooms the drawing by pinching.
 */
public class GameView extends SurfaceView implements SurfaceHolder.Callback, Runnable {
    /**
     * Target frame time in milliseconds, about 60 frames a second.
     */
    private static final long FRAME_MS = 16;
    /**
     * Largest step in seconds that is handed to the engine, so a stall never turns into one huge
     * step.
     */
    private static final float MAX_DELTA = 0.05f;
    /**
     * The zoom is held between 1, the whole drawing, and this value.
     */
    private static final float MAX_ZOOM = 3f;

    /**
     * engine, background and zoom are written on the UI thread and read on the render thread,
     * hence volatile.
     */
    private volatile GameEngine engine;
    private volatile Drawable background;
    private volatile float zoom = 1f;
    private final ScaleGestureDetector scaleDetector;
    private final int backgroundColor;
    private boolean hasSurface;
    /**
     * resumed starts true, so a surface created before the first resume still starts drawing.
     */
    private boolean resumed = true;
    private Thread thread;
    /**
     * Loop condition of the render thread; pause clears it and also interrupts the thread, so a
     * sleeping loop ends at once.
     */
    private volatile boolean running;

    public GameView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getHolder().addCallback(this);
        backgroundColor = getResources().getColor(R.color.menu);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // The gesture's factor multiplies the old zoom, which is then clamped: 2.5 times
                // 1.5 gives 3.75, held at 3; 1.2 times 0.5 gives 0.6, held at 1.
                zoom = Math.max(1f, Math.min(MAX_ZOOM, zoom * detector.getScaleFactor()));
                engine.onZoomed(zoom);
                return true;
            }
        });
    }

    public void setEngine(GameEngine engine) {
        this.engine = engine;
    }

    /**
     * @param name a drawable drawn behind the level, none when empty
     */
    public void setBackgroundName(String name) {
        // getIdentifier gives 0 for an unknown name, so both an empty and an unknown name clear
        // the background.
        int id = TextUtils.isEmpty(name) ? 0 : getResources().getIdentifier(name, "drawable", BuildConfig.APPLICATION_ID);
        background = id == 0 ? null : getResources().getDrawable(id);
    }

    public synchronized void resume() {
        resumed = true;
        // A thread is started only with a surface and when none runs yet, so repeated resume calls
        // start at most one.
        if (hasSurface && thread == null) {
            running = true;
            thread = new Thread(this, "render");
            thread.start();
        }
    }

    public synchronized void pause() {
        resumed = false;
        running = false;
        // The interrupt wakes the thread from its sleep, and join waits until its last frame is
        // posted, so nothing draws after pause returns.
        if (thread != null) {
            thread.interrupt();
            try {
                thread.join();
            } catch (InterruptedException e) {
                // The caller's interrupt is kept set, and the thread field is cleared anyway.
                Thread.currentThread().interrupt();
            }
            thread = null;
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        hasSurface = true;
        // Without a resume nothing starts here; the later resume call starts the thread.
        if (resumed) {
            resume();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // the engine sizes itself from the canvas of each frame
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // pause clears resumed, but losing the surface is not an activity pause, so the old flag
        // is put back and drawing restarts with the next surface.
        boolean wasResumed = resumed;
        pause();
        resumed = wasResumed;
        hasSurface = false;
    }

    @Override
    public void run() {
        long last = System.nanoTime();
        while (running) {
            long now = System.nanoTime();
            // Seconds since the last frame, capped at MAX_DELTA: 0.2 s between frames becomes
            // 0.05.
            float delta = Math.min((now - last) / 1e9f, MAX_DELTA);
            last = now;
            // lockCanvas can return null when the surface is not ready; that frame is skipped and
            // the loop goes on.
            Canvas canvas = getHolder().lockCanvas();
            if (canvas != null) {
                try {
                    drawFrame(canvas, delta);
                } finally {
                    // Posting in finally keeps the canvas from staying locked if the engine
                    // throws.
                    getHolder().unlockCanvasAndPost(canvas);
                }
            }
            try {
                // Sleeps what is left of 16 ms: a 10 ms frame sleeps 6 ms, and a 20 ms frame still
                // sleeps 1 ms.
                Thread.sleep(Math.max(1, FRAME_MS - (System.nanoTime() - now) / 1000000));
            } catch (InterruptedException e) {
                // An interrupt comes from pause, and the thread ends.
                return;
            }
        }
    }

    private void drawFrame(Canvas canvas, float delta) {
        canvas.drawColor(backgroundColor);
        // Read once into a local, so the background is not swapped while this frame draws it.
        Drawable bg = background;
        if (bg != null) {
            bg.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            bg.draw(canvas);
        }
        // The background stays unscaled; only the engine's drawing is scaled about the view's
        // centre.
        canvas.save();
        canvas.scale(zoom, zoom, canvas.getWidth() / 2f, canvas.getHeight() / 2f);
        engine.update(canvas, delta);
        canvas.restore();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The pinch detector sees every event first, and the same events still reach the engine as
        // touches.
        scaleDetector.onTouchEvent(event);
        int index = event.getActionIndex();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                engine.onTouchDown(unzoomX(event.getX(index)), unzoomY(event.getY(index)), index);
                break;
            case MotionEvent.ACTION_MOVE:
                // A move event carries every finger, so each one is reported with its pointer
                // index as the button.
                for (int i = 0; i < event.getPointerCount(); i++) {
                    engine.onMove(unzoomX(event.getX(i)), unzoomY(event.getY(i)), i);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                engine.onTouchUp(unzoomX(event.getX(index)), unzoomY(event.getY(index)), index);
                break;
        }
        // Always true, so the view keeps getting the rest of each gesture.
        return true;
    }

    // the point of the unzoomed drawing that is shown under the finger
    private float unzoomX(float x) {
        // Inverts the scale about the centre: with width 800 and zoom 2, a touch at x 600 gives
        // 400 + 200 / 2 = 500.
        return getWidth() / 2f + (x - getWidth() / 2f) / zoom;
    }

    private float unzoomY(float y) {
        return getHeight() / 2f + (y - getHeight() / 2f) / zoom;
    }
}
