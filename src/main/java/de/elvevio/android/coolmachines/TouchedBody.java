/*
 * Pairs a Box2D body with a rectangle; both are set once in the constructor and only read
 * afterwards.
 */
package de.elvevio.android.coolmachines;

import android.graphics.RectF;

import com.badlogic.gdx.physics.box2d.Body;

public class TouchedBody {
    private Body body;
    private RectF rect;

    public TouchedBody(Body b, RectF rect) {
        body = b;
        this.rect = rect;
    }

    public Body getBody() {
        return body;
    }

    public RectF getRect() {
        return rect;
    }
}
