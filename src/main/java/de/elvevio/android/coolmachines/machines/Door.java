/*
 * Builds a door as a kinematic rectangle that stays in place. createBodies computes its open
 * position and a plug point at its left end. Activation marks it open and jumps the hit body to
 * the open position with about a quarter turn.
 */
package de.elvevio.android.coolmachines.machines;

import android.util.Log;

import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.physics.box2d.BodyDef;
import com.badlogic.gdx.physics.box2d.FixtureDef;
import com.badlogic.gdx.physics.box2d.PolygonShape;
import com.badlogic.gdx.physics.box2d.World;

import de.elvevio.android.coolmachines.model.BodyData;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Door
 */
public class Door extends PluggableMachine {

    public boolean open;
    private Vector2 closePos;
    private Vector2 openPos;

    public Door() {
        super("door");
    }

    @Override
    public Collection<Body> createBodies(World world, Collection<Body> existingBodies) {
        // Every rebuild starts closed.
        open = false;
        Collection<Body> bodies = new ArrayList<>();
        BodyDef allBodyDef = createBodyDef();
        allBodyDef.position.set(this.x, this.y);
        // Kinematic: gravity and collisions never move it.
        allBodyDef.type = BodyDef.BodyType.KinematicBody; // won't fall from the sky

        // object shape
        PolygonShape shape = new PolygonShape();
        shape.setAsBox(w / 2, h / 2);
        closePos = new Vector2(this.x, this.y);
        // With x = y = 0, w = 4 and h = 0.5, the open position is (-1.75, -1.75).
        openPos = new Vector2(this.x - w / 2 + h / 2, this.y - w / 2 + h / 2);
        plugPos = new Vector2(this.x - w / 2 + h / 2, this.y);

        FixtureDef fixtureDef = new FixtureDef();
        fixtureDef.shape = shape;
        // These fixture values are fixed here and do not come from the machine's settings.
        fixtureDef.friction = 0.35f;
        fixtureDef.restitution = 0.05f;
        fixtureDef.density = 10;
        fixtureDef.isSensor = false;

        Body allBody = world.createBody(allBodyDef);
        allBody.createFixture(fixtureDef);
        shape.dispose();
        allBody.setUserData(new BodyData(this, String.format("%s_%dx%d", texture, Math.round(w * 10), Math.round(h * 10)), bitmapVariants, movable, false));
        bodies.add(allBody);
        return bodies;
    }

    @Override
    public boolean activate(World world, Body hitBody, Collection<Body> allBodies) {
        super.activate(world, hitBody, allBodies);
        open = true;
        // The body passed in as hitBody is moved, not a stored door body; -1.5705 radians is about
        // a quarter turn clockwise.
        hitBody.setTransform(openPos, -1.5705f);
        Log.i(getClass().getSimpleName(), "opened door " + getId());
        // It always returns false, even though the door opens.
        return false;
    }

}
