package de.elvevio.android.gameengine;

/**
 * Receives touches in screen pixels. button is the pointer: 0 the first finger, 1 the second.
 */
public interface TouchListener {
    boolean onTouchDown(float screenX, float screenY, int button);

    boolean onMove(float screenX, float screenY, int button);

    boolean onTouchUp(float screenX, float screenY, int button);
}
