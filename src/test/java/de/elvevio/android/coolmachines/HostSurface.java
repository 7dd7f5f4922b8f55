package de.elvevio.android.coolmachines;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

import java.util.concurrent.locks.ReentrantLock;

/**
 * The host's part of a start under Robolectric, whose SurfaceView has no surface to lock: a
 * surface of the view's size, backed by a Bitmap, created and handed to the view's callbacks.
 */
@Implements(SurfaceView.class)
public class HostSurface extends ShadowSurfaceView {
    private final Surface surface = new Surface();

    @Implementation
    @Override
    protected SurfaceHolder getHolder() {
        return surface;
    }

    /** tells the view's callbacks that its surface exists, so that it starts drawing */
    public void create() {
        for (SurfaceHolder.Callback callback : surface.getCallbacks()) {
            callback.surfaceCreated(surface);
            callback.surfaceChanged(surface, 0, realView.getWidth(), realView.getHeight());
        }
    }

    /** a copy of the last frame drawn */
    public Bitmap frame() {
        surface.lock.lock();
        try {
            return surface.bitmap.copy(Bitmap.Config.ARGB_8888, false);
        } finally {
            surface.lock.unlock();
        }
    }

    private class Surface extends FakeSurfaceHolder {
        private final ReentrantLock lock = new ReentrantLock();
        private Bitmap bitmap;

        @Override
        public Canvas lockCanvas() {
            lock.lock();
            if (bitmap == null) {
                bitmap = Bitmap.createBitmap(realView.getWidth(), realView.getHeight(), Bitmap.Config.ARGB_8888);
            }
            return new Canvas(bitmap);
        }

        @Override
        public void unlockCanvasAndPost(Canvas canvas) {
            lock.unlock();
        }
    }
}
