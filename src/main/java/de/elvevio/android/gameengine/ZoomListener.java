package de.elvevio.android.gameengine;

/**
 * Told the scale of the drawing after a pinch; above 1 is zoomed in.
 */
public interface ZoomListener {
    void onZoomed(float scale);
}
