/*
 * Builds a conveyor belt as a rectangle with a wheel at each end. It sets plugPos near one end so
 * a cable can be plugged in. The first activate spins both wheels and sets active. While active,
 * onPreSolve gives every contact a tangent speed, so things on the belt are carried along.
 * onEndDrag recomputes plugPos from the drop position.
 */
package de.elvevio.android.coolmachines.machines;

import android.util.Log;

import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.physics.box2d.BodyDef;
import com.badlogic.gdx.physics.box2d.CircleShape;
import com.badlogic.gdx.physics.box2d.Contact;
import com.badlogic.gdx.physics.box2d.FixtureDef;
import com.badlogic.gdx.physics.box2d.PolygonShape;
import com.badlogic.gdx.physics.box2d.World;

import de.elvevio.android.coolmachines.model.BodyData;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Conveyor Belt
 *
 */
public class ConveyorBelt extends PluggableMachine {

    /**
     * Wheel spin per unit of belt speed; speed 20 spins the wheels at -2.
     */
    private static final float WHEEL_SPEED_FACTOR = -0.1f;
    public float speed;
    public String wheelTexture;
    public boolean plugRight;
    public boolean active;

    private transient Body wheel1;
    private transient Body wheel2;

    public ConveyorBelt() {
        super("conveyorbelt");
    }

    @Override
    public Collection<Body> createBodies(World world, Collection<Body> existingBodies) {
        Collection<Body> bodies = new ArrayList<>();

        // A rebuilt belt always starts stopped and cannot be rotated.
        this.active = false;
        this.rotatable = false;

        BodyDef allBodyDef = createBodyDef();

        // object shape
        PolygonShape shape = new PolygonShape();
        shape.setAsBox(w / 2, h / 2);

        // The plug point is 1.5 heights in from the chosen end: x = 0, w = 10, h = 1 with
        // plugRight gives x = 3.5.
        if (plugRight) {
            plugPos = new Vector2(x+ w / 2 - h * 1.5f, y);
        } else {
            plugPos = new Vector2(x - w / 2 + h * 1.5f, y);
        }

        // body fixture
        FixtureDef fixtureDef = new FixtureDef();
        fixtureDef.shape = shape;
        fixtureDef.friction = friction;
        fixtureDef.restitution = restitution;
        fixtureDef.density = density;
        fixtureDef.filter.categoryBits = 1;
        fixtureDef.filter.maskBits = 253;

        // create body
        Body allBody = world.createBody(allBodyDef);
        allBody.createFixture(fixtureDef);
        shape.dispose();
        allBody.setUserData(new BodyData(this, String.format("conveyorbelt_%s_%dx%d", texture, Math.round(w * 10), Math.round(h * 10)), bitmapVariants, movable, false));
        bodies.add(allBody);

        // wheel1
        BodyDef wheel1Def = createBodyDef();
        // The wheel centre is inset by its radius, so its edge lines up with the belt's end.
        wheel1Def.position.set(x - w / 2 + h / 2, y);
        CircleShape circle1 = new CircleShape();
        circle1.setRadius(h / 2);
        // The belt's FixtureDef is reused, and every field is set again for the wheels.
        fixtureDef.shape = circle1;
        fixtureDef.friction = friction;
        fixtureDef.restitution = restitution;
        fixtureDef.density = density;
        fixtureDef.isSensor=false;
        fixtureDef.filter.categoryBits = 2; // don't collide with category 1 items
        // The belt's mask 253 leaves out category 2, so wheels and belt pass through each other
        // from both sides.
        fixtureDef.filter.maskBits = 254;
        wheel1 = world.createBody(wheel1Def);
        wheel1.createFixture(fixtureDef);
        wheel1.setUserData(new BodyData(this, String.format("conveyorbelt_wheel_%s_%d", wheelTexture, Math.round(h * 10)), bitmapVariants, false, false));
        bodies.add(wheel1);

        // wheel2
        BodyDef wheel2Def = createBodyDef();
        wheel2Def.position.set(x + w / 2 - h / 2, y);
        wheel2 = world.createBody(wheel2Def);
        wheel2.createFixture(fixtureDef);
        // Both wheels share circle1, so it is freed only after the second fixture exists.
        circle1.dispose();
        wheel2.setUserData(new BodyData(this, String.format("conveyorbelt_wheel_%s_%d", wheelTexture, Math.round(h * 10)), bitmapVariants, false, false));
        bodies.add(wheel2);

        return bodies;
    }

    @Override
    public boolean activate(World world, Body hitBody, Collection<Body> allBodies) {
        super.activate(world, hitBody, allBodies);
        // Only the first call starts the wheels and returns true; later calls return false.
        if(!active) {
            active=true;
            wheel1.setAngularVelocity(speed * WHEEL_SPEED_FACTOR);
            wheel2.setAngularVelocity(speed * WHEEL_SPEED_FACTOR);
            return true;
        }
        return false;
    }

    @Override
    public void onPreSolve(Contact contact) {
        super.onPreSolve(contact);
        if(this.active) {
            // The tangent speed moves the contact surface, which drags touching bodies along the
            // belt.
            contact.setTangentSpeed(this.speed);
        }
    }

    @Override
    public void onEndDrag(float x, float y) {
        super.onEndDrag(x, y);
        Log.i("Belt", "  endDrag "+getId()+" at "+x+"/"+y+", plugPos before: "+plugPos);
        if (plugRight) {
            // Same formula as in createBodies, but using the drop coordinates.
            plugPos = new Vector2(w/2 + x - h * 1.5f, y);
        } else {
            plugPos = new Vector2(x - w / 2 + h * 1.5f, y);
        }
        Log.i("Belt", "  endDrag "+getId()+" at "+x+"/"+y+", plugPos now: "+plugPos);
    }

}
