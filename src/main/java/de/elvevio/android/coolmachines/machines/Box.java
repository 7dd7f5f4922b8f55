/*
 * Builds one rectangular body for a plain box from the machine's physics settings, including its
 * sensor flag. The body is tagged with a texture key that holds the box's size.
 */
package de.elvevio.android.coolmachines.machines;

import android.util.Log;

import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.physics.box2d.BodyDef;
import com.badlogic.gdx.physics.box2d.FixtureDef;
import com.badlogic.gdx.physics.box2d.PolygonShape;
import com.badlogic.gdx.physics.box2d.World;

import de.elvevio.android.coolmachines.model.BodyData;

import java.util.ArrayList;
import java.util.Collection;

/**
 * A simple Box.
 *
 */
public class Box extends Machine {

    public Box() {
        super("box");
    }

    @Override
    public Collection<Body> createBodies(World world, Collection<Body> existingBodies) {
        Collection<Body> bodies = new ArrayList<>();
        BodyDef allBodyDef = this.createBodyDef();

        PolygonShape shape = new PolygonShape();
        // setAsBox takes half extents, so w = 4 and h = 2 give a 4 by 2 rectangle centred on the
        // body position.
        shape.setAsBox(w / 2, h / 2);
        Log.i(getClass().getSimpleName(), "creating box "+w+"x"+h);

        FixtureDef fixtureDef = new FixtureDef();
        fixtureDef.shape = shape;
        fixtureDef.friction = friction;
        fixtureDef.restitution = restitution;
        fixtureDef.density = density;
        // A sensor box reports contacts but gets no collision response.
        fixtureDef.isSensor = sensor;
        fixtureDef.filter.categoryBits = 1;
        fixtureDef.filter.maskBits = 253;

        Body allBody = world.createBody(allBodyDef);
        allBody.createFixture(fixtureDef);
        // The shape is freed only after createFixture has used it.
        shape.dispose();
        // The key holds width and height times ten, rounded, e.g. 3.5 by 1 gives 35x10.
        allBody.setUserData(new BodyData(this, String.format("%s_%dx%d", texture, Math.round(w * 10), Math.round(h * 10)), bitmapVariants, movable, rotatable));
        bodies.add(allBody);

        return bodies;
    }

}
