package de.elvevio.android.gameengine;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.util.HashMap;
import java.util.Map;

/**
 * Loads drawable resources by name, once each, at their own pixel size.
 */
public class BitmapCache {
    private final Context context;
    private final String packageName;
    private final Map<String, Bitmap> bitmaps = new HashMap<>();

    public BitmapCache(Context context, String packageName) {
        this.context = context;
        this.packageName = packageName;
    }

    /**
     * Returns null where there is no drawable of that name.
     */
    public synchronized Bitmap findCachedBitmap(String name) {
        if (bitmaps.containsKey(name)) {
            return bitmaps.get(name);
        }
        Bitmap bitmap = null;
        int id = context.getResources().getIdentifier(name, "drawable", packageName);
        if (id != 0) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // the art is sized in world units (pixels / 10), so it is not scaled for the density
            options.inScaled = false;
            bitmap = BitmapFactory.decodeResource(context.getResources(), id, options);
        }
        bitmaps.put(name, bitmap);
        return bitmap;
    }

    /**
     * Forgets the cached bitmaps without recycling them, so bitmaps that callers keep stay usable.
     */
    public synchronized void clear() {
        bitmaps.clear();
    }
}
