package de.elvevio.android.gameengine;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector2;

/**
 * Draws the cached art of bodies and cable lines onto a canvas. Positions are world units:
 * screen = world / drawScale, with y mirrored against the canvas height. Art is drawn at its pixel
 * size / 10 in world units.
 */
public class CachingBitmapRenderer {
    private static final Paint PAINT = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
    private static final int DRAGGED_COLOR = Color.GREEN;
    private static final int ACTIVE_COLOR = Color.YELLOW;
    private static final float MARK_WIDTH = 4f;
    /** seconds of one pulse of the mark on a machine that the player can move or turn */
    private static final float PULSE_SECONDS = 1f;

    private final BitmapCache bitmapCache;
    private final Paint bitmapPaint = new Paint(PAINT);
    private final Paint markPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float time;

    public CachingBitmapRenderer(BitmapCache bitmapCache) {
        this.bitmapCache = bitmapCache;
        markPaint.setStyle(Paint.Style.STROKE);
        markPaint.setStrokeWidth(MARK_WIDTH);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeCap(Paint.Cap.ROUND);
    }

    public static Paint getPaint() {
        return PAINT;
    }

    /**
     * advances the time of the pulsing marks
     * @param delta seconds
     */
    public void step(float delta) {
        time = (time + delta) % PULSE_SECONDS;
    }

    /**
     * Draws the named bitmap centred on (x, y), turned by angle (radians).
     *
     * @param controllable the player can move or turn the body: its mark pulses
     * @param round        the body is round (a ball or a cable plug): its mark is a circle
     * @param dragged      marks the body being dragged
     * @param active       marks the selected body
     * @param alpha        0 (invisible) ... 255 (opaque)
     * @return the screen rectangle covered, or null when there is no bitmap of that name
     */
    public RectF drawBitmap(Canvas canvas, float x, float y, float angle, float drawScale, float overscale,
                            boolean controllable, String name, boolean round, boolean dragged, boolean active, int alpha) {
        Bitmap bitmap = bitmapCache.findCachedBitmap(name);
        if (bitmap == null) {
            return null;
        }
        float halfW = bitmap.getWidth() / 10f / drawScale * overscale / 2;
        float halfH = bitmap.getHeight() / 10f / drawScale * overscale / 2;
        float screenX = x / drawScale;
        float screenY = canvas.getHeight() - y / drawScale;
        RectF art = new RectF(-halfW, -halfH, halfW, halfH);

        canvas.save();
        canvas.translate(screenX, screenY);
        canvas.rotate(-angle * MathUtils.radiansToDegrees);
        bitmapPaint.setAlpha(alpha);
        canvas.drawBitmap(bitmap, null, art, bitmapPaint);
        if (dragged || active) {
            markPaint.setColor(dragged ? DRAGGED_COLOR : ACTIVE_COLOR);
            if (controllable) {
                markPaint.setAlpha(Math.round(255 * (0.6f + 0.4f * MathUtils.sin(time / PULSE_SECONDS * MathUtils.PI2))));
            }
            if (round) {
                canvas.drawCircle(0, 0, Math.max(halfW, halfH), markPaint);
            } else {
                canvas.drawRect(art, markPaint);
            }
        }
        canvas.restore();

        // bounds of the turned art
        float cos = Math.abs(MathUtils.cos(angle));
        float sin = Math.abs(MathUtils.sin(angle));
        float extentX = halfW * cos + halfH * sin;
        float extentY = halfW * sin + halfH * cos;
        return new RectF(screenX - extentX, screenY - extentY, screenX + extentX, screenY + extentY);
    }

    /**
     * draws a line between two world points, width in world units
     */
    public void drawLine(Canvas canvas, Vector2 from, Vector2 to, float drawScale, int color, float width) {
        linePaint.setColor(color);
        linePaint.setStrokeWidth(width / drawScale);
        canvas.drawLine(from.x / drawScale, canvas.getHeight() - from.y / drawScale,
                to.x / drawScale, canvas.getHeight() - to.y / drawScale, linePaint);
    }

    /**
     * releases the cached bitmaps
     */
    public void cleanup() {
        bitmapCache.clear();
    }
}
