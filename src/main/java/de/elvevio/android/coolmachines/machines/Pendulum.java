/*
 * Builds a vertical chain of `segments` equal boxes hanging down from (x, y). The top box is
 * kinematic and the rest are dynamic, and each box is joined to the one above it by a revolute
 * joint. An optional attached machine is placed under the last box and jointed to its centre. One
 * joint definition is reused throughout, and `initialize` rewrites its bodies and anchor each
 * time.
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

import java.util.ArrayList;
import java.util.Collection;

/** A chain of jointed rod segments hanging from a kinematic top segment, optionally with a machine attached at the bottom */
public class Pendulum extends Machine {

	private int segments;
	private Machine attach;
	public Pendulum() {
		super("pendulum");

	}

	@Override
	public Collection<Body> createBodies(World world, Collection<Body> previousBodies) {
		Collection<Body> bodies = new ArrayList<Body>();

		PolygonShape rod = new PolygonShape();
		rod.setAsBox(w / 2, h / 2);

		RevoluteJointDef jointDef = new RevoluteJointDef();

		// Neighbouring segments joined by a joint do not collide with each other.
		jointDef.collideConnected = false;

		FixtureDef fixDef = new FixtureDef();
		fixDef.shape = rod;
		fixDef.friction = friction;
		fixDef.density = density;

		// Set Category Bits. This defines the object Type.
		fixDef.filter.groupIndex = -2;
		// With group index -2, segments of every pendulum built here never collide with one
		// another. Against other fixtures, these category and mask bits decide.
		fixDef.filter.categoryBits = 0x30;
		fixDef.filter.maskBits = 0x40;

		Body lastBody = null;
		Body lastAttachedBody = null;
		for (int i = 0; i < segments; i++) {
			BodyDef bodyDef = new BodyDef();
			// Only the top segment is kinematic, so the chain hangs from it and does not fall.
			bodyDef.type = (i == 0 ? BodyDef.BodyType.KinematicBody : BodyDef.BodyType.DynamicBody);
			// Segment i is centred h*(i+½) below y. For example, with y 10 and h 1, the centres
			// are 9.5, 8.5, 7.5, and so on.
			bodyDef.position.set(x, y - h * i - h / 2);

			lastBody = world.createBody(bodyDef);

			lastBody.createFixture(fixDef);
			lastBody.setUserData(new BodyData(this, String.format("%s_%dx%d", texture, Math.round(w * 10), Math.round(h * 10)), bitmapVariants, movable, rotatable));
			bodies.add(lastBody);

			if (lastAttachedBody != null) {
				// The pivot sits on the shared edge at y - h*i, such as 9 between the first two
				// segments.
				jointDef.initialize(lastAttachedBody, lastBody, new Vector2(x, y - h * i));
				world.createJoint(jointDef);
			}
			lastAttachedBody = lastBody;

		}
		rod.dispose();

		if (attach != null) {
			// attach to bottom one
			attach.x = x;
			// The attachment's centre is put half its height below the last segment's centre. This
			// requires `segments` to be at least 1, otherwise `lastAttachedBody` is null.
			attach.y = lastAttachedBody.getPosition().y - attach.h / 2f;
			// Only the first body from the attachment is kept and jointed. Any further bodies it
			// creates stay in the world but are not returned.
			Body attachBody = attach.createBodies(world, previousBodies).iterator().next();
			bodies.add(attachBody);
			jointDef.initialize(lastAttachedBody, attachBody, lastAttachedBody.getWorldCenter());
			world.createJoint(jointDef);
		}

		return bodies;
	}

	public Machine getAttach() {
		return attach;
	}

	public void setAttach(Machine attach) {
		this.attach = attach;
	}

	public int getSegments() {
		return segments;
	}

	public void setSegments(int segments) {
		this.segments = segments;
	}

}
