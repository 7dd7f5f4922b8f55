/*
 * Builds one dynamic circle body for a ball machine, sized from the machine's width. The body
 * carries BodyData whose texture key holds that width. The protected constructor lets subclasses
 * reuse the same physics defaults under another name.
 */
package de.elvevio.android.coolmachines.machines;

import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.physics.box2d.BodyDef;
import com.badlogic.gdx.physics.box2d.CircleShape;
import com.badlogic.gdx.physics.box2d.FixtureDef;
import com.badlogic.gdx.physics.box2d.World;

import de.elvevio.android.coolmachines.model.BodyData;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Ball.
 */
public class Ball extends Machine {

    /**
     * Balls are never fixed, and with restitution 0.5 they bounce off at about half their impact
     * speed.
     */
    public Ball() {
        super("ball");
        this.fixed = false;
        this.restitution= 0.5F;
    }

    protected Ball(String friendlyName) {
        super(friendlyName);
        this.fixed = false;
        this.restitution = 0.5F;
    }

    @Override
    public Collection<Body> createBodies(World world, Collection<Body> existingBodies) {
        Collection<Body> bodies = new ArrayList<>();
        BodyDef allBodyDef = this.createBodyDef();

        CircleShape circle = new CircleShape();
        // w is used as the diameter, so w = 2 gives a radius of 1.
        circle.setRadius(w / 2);

        FixtureDef fixtureDef = new FixtureDef();
        fixtureDef.shape = circle;
        fixtureDef.friction = friction;
        fixtureDef.restitution = restitution;
        fixtureDef.density = density;
        fixtureDef.isSensor = false;
        fixtureDef.filter.categoryBits = 1;
        fixtureDef.filter.maskBits = 253;

        Body allBody = world.createBody(allBodyDef);
        allBody.createFixture(fixtureDef);
        // createFixture has already used the shape, so the native shape can be freed here.
        circle.dispose();
        // Width times ten, rounded, so w = 2.5 gives the key suffix 25.
        allBody.setUserData(new BodyData(this, String.format("%s_%d", texture, Math.round(w * 10)), bitmapVariants, movable, rotatable));
        bodies.add(allBody);

        return bodies;
    }

}
