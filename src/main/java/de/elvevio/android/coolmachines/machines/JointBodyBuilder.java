/*
 * Builds ready-made Box2D assemblies and returns their bodies as an array. Each body's user data
 * is set to the given renderer rather than to a `BodyData`. `createSeesaw` adds a base and a plank
 * to the world and pins them together with a revolute joint. The joint is created in the world but
 * not returned.
 */
package de.elvevio.android.coolmachines.machines;

import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.physics.box2d.BodyDef;
import com.badlogic.gdx.physics.box2d.FixtureDef;
import com.badlogic.gdx.physics.box2d.PolygonShape;
import com.badlogic.gdx.physics.box2d.World;
import com.badlogic.gdx.physics.box2d.joints.RevoluteJointDef;

import de.elvevio.android.gameengine.CachingBitmapRenderer;

import java.util.Collection;
import java.util.HashSet;

public class JointBodyBuilder {

	public static Body[] createPendulum(World world, Vector2 pos, Vector2 size, CachingBitmapRenderer beamBmr, CachingBitmapRenderer baseBmr) {
		Collection<Body> bodies = new HashSet<Body>();
		
		
		return bodies.toArray(new Body[bodies.size()]);
	}

	/**
	 * Positions are derived from `pos` and `size`. For example, with pos (0,0) and size (4,3), the
	 * base is centred at y 0.99 and reaches up to about 1.99. The plank is centred at y 1.98, 4
	 * wide and 0.75 high.
	 */
	public static Body[] createSeesaw(World world, Vector2 pos, Vector2 size, CachingBitmapRenderer beamBmr, CachingBitmapRenderer baseBmr) {
		Collection<Body> bodies = new HashSet<Body>();
		
		// create base
		BodyDef baseDef = new BodyDef();
		baseDef.position.set(pos.x, pos.y + size.y*.33f);
		baseDef.angle = 0.0f;
		baseDef.linearVelocity.set(0.0f, 0.0f);
		baseDef.angularVelocity = 0.0f;
		// The base is a dynamic body, so gravity and collisions still move it, but it cannot tip
		// over. Only the plank swings.
		baseDef.fixedRotation = true;
		baseDef.active = true;
		baseDef.bullet = false;
		baseDef.allowSleep = true;
		baseDef.gravityScale = 1.0f;
		baseDef.linearDamping = 0.0f;
		baseDef.angularDamping = 0.0f;
		baseDef.type = BodyDef.BodyType.DynamicBody;
		
		PolygonShape baseShape = new PolygonShape();
		// The half-height is `size.y/3`, so the base is two thirds of `size.y` tall. Its top edge
		// lands roughly at the plank's centre line.
		baseShape.setAsBox(size.x/10, size.y/3);
		
		FixtureDef fixtureDef = new FixtureDef();
		fixtureDef.shape = baseShape;
		fixtureDef.friction = 0.9f;
		fixtureDef.restitution = 1f*.05f;
		fixtureDef.density = 2f;
		fixtureDef.isSensor = false;

		Body baseBody = world.createBody(baseDef);
		baseBody.createFixture(fixtureDef);
		// Box2D copies the shape into the fixture, so the shape can be disposed as soon as
		// `createFixture` has returned.
		baseShape.dispose();
		baseBody.setUserData(baseBmr);
		bodies.add(baseBody);
		
		
		// create plank
		BodyDef plankDef = new BodyDef();
		plankDef.position.set(pos.x, pos.y + size.y*0.66f);
		plankDef.angle = 0.0f;
		plankDef.linearVelocity.set(0.0f, 0.0f);
		plankDef.angularVelocity = 0.0f;
		plankDef.fixedRotation = false;
		plankDef.active = true;
		plankDef.bullet = false;
		plankDef.allowSleep = true;
		plankDef.gravityScale = 1.0f;
		plankDef.linearDamping = 0.0f;
		plankDef.angularDamping = 0.0f;
		plankDef.type = BodyDef.BodyType.DynamicBody;
		
		PolygonShape plankShape = new PolygonShape();
		plankShape.setAsBox(size.x/2, size.y/8);
	
		fixtureDef.shape = plankShape;
		
		Body plankBody = world.createBody(plankDef);
		plankBody.createFixture(fixtureDef);
		plankShape.dispose();
		plankBody.setUserData(beamBmr);
		bodies.add(plankBody);
		
		RevoluteJointDef jointRevoluteDef = new RevoluteJointDef();
		// The pivot is the plank's own centre, which is also the top of the base, so the plank
		// balances about its middle.
		jointRevoluteDef.initialize(baseBody, plankBody, new Vector2(pos.x, pos.y + size.y*0.66f));
		world.createJoint(jointRevoluteDef);
		// Because `bodies` is a `HashSet`, the array order is not guaranteed to be base then
		// plank. Callers must not rely on the index.
		return bodies.toArray(new Body[bodies.size()]);
	}

}
