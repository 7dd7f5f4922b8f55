/*
 * Builds a hanging chain of equal box segments stacked downward from (x, y) and linked by revolute
 * joints. The chain is optionally hung from the body found for from and tied to the body found for
 * to. Segment bodies are appended to whatever the superclass createBodies returns.
 */
package de.elvevio.android.coolmachines.machines;

import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.physics.box2d.BodyDef;
import com.badlogic.gdx.physics.box2d.FixtureDef;
import com.badlogic.gdx.physics.box2d.PolygonShape;
import com.badlogic.gdx.physics.box2d.World;
import com.badlogic.gdx.physics.box2d.joints.RevoluteJointDef;

import de.elvevio.android.coolmachines.model.BodyData;

import java.util.Collection;

public class Rope extends Machine {

    protected int segments;
    protected String from;
    protected String to;

    public Rope() {
        super("rope");
    }

    @Override
    public Collection<Body> createBodies(World world, Collection<Body> bodies) {
        Collection<Body> result = super.createBodies(world, bodies);

        PolygonShape polygonShape = new PolygonShape();
        polygonShape.setAsBox(w / 2, h / 2);
        FixtureDef fixtureDef = new FixtureDef();
        fixtureDef.shape = polygonShape;
        fixtureDef.friction = friction;
        fixtureDef.density = density;
        // A shared negative group index keeps the segments from colliding with each other. With
        // category 48 and mask 64, they only collide with fixtures in category 64 whose mask
        // includes 16 or 32.
        fixtureDef.filter.groupIndex = -2;
        fixtureDef.filter.categoryBits = 16 | 32;
        fixtureDef.filter.maskBits = 64;

        // connections
        Body oldSegment = findBody(from, BodyDef.BodyType.DynamicBody);
        Body endPoint = findBody(to, BodyDef.BodyType.DynamicBody);
        // build segments
        for (int i = 0; i < segments; i++) {
            final BodyDef bodyDef = new BodyDef();
            // Only the first segment can be kinematic: when no from body is found it stays fixed
            // in place, and every later segment follows a previous segment and is dynamic.
            bodyDef.type = oldSegment != null ? BodyDef.BodyType.DynamicBody : BodyDef.BodyType.KinematicBody;
            // Segment i hangs from its top edge at y - i*h; with y 5, h 0.5 and three segments the
            // centres are 4.75, 4.25 and 3.75.
            bodyDef.position.set(x, y - i * h - h / 2);

            final Body boxBody = world.createBody(bodyDef);
            boxBody.createFixture(fixtureDef);
            boxBody.setUserData(new BodyData(this, String.format("%s_%dx%d", texture, Math.round(w * 10), Math.round(h * 10)), bitmapVariants, false, false));

            result.add(boxBody);
            //joint old-new
            if (oldSegment != null) {
                RevoluteJointDef revoluteJointDef = new RevoluteJointDef();
                revoluteJointDef.collideConnected = false;
                // The anchor y - i*h is the shared edge between segment i-1 and segment i, or the
                // top of the first segment when it is joined to the from body.
                revoluteJointDef.initialize(oldSegment, boxBody, new Vector2(x, y - i * h));
                world.createJoint(revoluteJointDef);
            }
            oldSegment = boxBody;

        }
        polygonShape.dispose();
        if (endPoint != null) {
            // connect last segment to endpoint
            //joint old-end
            RevoluteJointDef revoluteJointDef = new RevoluteJointDef();
            revoluteJointDef.collideConnected = false;
            // The end joint sits at the bottom edge of the last segment, 3.5 in the example above.
            revoluteJointDef.initialize(oldSegment, endPoint, new Vector2(x, y - segments * h));
            world.createJoint(revoluteJointDef);
        }


        return result;
    }
}
