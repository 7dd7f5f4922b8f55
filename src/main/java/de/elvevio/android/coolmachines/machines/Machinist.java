/*
 * Creates a single non-rotating circle body for this ball and launches it up and forward whenever
 * something touches it from below. The launch happens in `onPreSolve`, which only works after
 * `createBodies` has stored `body`. Marking the machinist dead stops the launches and swaps its
 * texture to the "dead_" variant.
 */
package de.elvevio.android.coolmachines.machines;

import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.physics.box2d.BodyDef;
import com.badlogic.gdx.physics.box2d.CircleShape;
import com.badlogic.gdx.physics.box2d.Contact;
import com.badlogic.gdx.physics.box2d.FixtureDef;
import com.badlogic.gdx.physics.box2d.World;

import de.elvevio.android.coolmachines.model.BodyData;

import java.util.ArrayList;
import java.util.Collection;

/** A special ball. Gets pushed up and forward when touched from below */
public class Machinist extends Ball {

	private float energy = 2f;
	private transient Body body;
	private transient boolean dead;
	private float shatterImpactThreshold = 30f;

	public Machinist() {
		super("machinist");
		movable = false;
		rotatable = false;
		angularDamping = 0.9f;
		friction = 0.1f;
		density = 0.3f;
	}

	@Override
	public Collection<Body> createBodies(World world, Collection<Body> previousBodies) {
		// A rebuild always revives the ball, so a dead state does not carry over into a new world.
		dead = false;
		Collection<Body> bodies = new ArrayList<Body>();
		BodyDef bodyDef = createBodyDef();

		CircleShape cs = new CircleShape();
		// Only `w` sets the size: the radius is half the width, and `h` is ignored.
		cs.setRadius(w / 2);
		FixtureDef fixDef = new FixtureDef();
		fixDef.shape = cs;
		fixDef.friction = friction;
		fixDef.restitution = restitution;
		fixDef.density = density;
		fixDef.isSensor = false;
		fixDef.filter.categoryBits = 0x0001;
		fixDef.filter.maskBits = 0xFD;

		body = world.createBody(bodyDef);
		// Fixed rotation is set on the body after creation, which overrides `createBodyDef`'s
		// `fixedRotation` of false.
		body.setFixedRotation(true);
		body.createFixture(fixDef);
		cs.dispose();
		body.setUserData(new BodyData(this, determineTexture(), bitmapVariants, false, false));
		bodies.add(body);
		return bodies;
	}

	protected String determineTexture() {
		// Width times ten, rounded: texture "m" with w=1.9 gives "m_19", or "m_dead_19" when dead.
		return String.format("%s_%s%d", texture, dead?"dead_":"", Math.round(w * 10));
	}

	@Override
	public void onPreSolve(Contact contact) {
		super.onPreSolve(contact);
		if(dead) return;
		int numContactPoints = contact.getWorldManifold().getNumberOfContactPoints();
		if (numContactPoints > 0) {
			for (int i = 0; i < numContactPoints; ++i) {
				Vector2 pnt = contact.getWorldManifold().getPoints()[i];
				Vector2 normal = contact.getWorldManifold().getNormal();
				// A point counts as below when it lies under the ball's centre and the manifold
				// normal points upward. Each such point sets the same velocity, so several points
				// do not add up.
				if (body.getWorldCenter().y > pnt.y && normal.y > 0f) {
					// contact from below
					body.setAngularVelocity(0f);
					// The velocity is fixed, not an impulse. With energy 2 the ball leaves at (2,
					// 8), whatever its previous speed.
					Vector2 newVelo = new Vector2(1f, 4f).scl(energy);
					body.setLinearVelocity(newVelo);
					// Friction and tangent speed are cleared for this contact's solver step only,
					// so the surface does not drag against the new velocity.
					contact.setFriction(0f);
					contact.setTangentSpeed(0);
				}
			}
		}
	}

	public float getEnergy() {
		return energy;
	}

	public void setEnergy(float energy) {
		this.energy = energy;
	}

	public boolean isDead() {
		return dead;
	}

	public void setDead(boolean dead) {
		this.dead = dead;
		// `setDead` requires `body`. Setting it to false does not restore the texture; only the
		// next `createBodies` does that.
		if (dead) {
			body.setLinearVelocity(Vector2.Zero);
			((BodyData) body.getUserData()).setBitmapName(determineTexture());
			body.setAngularVelocity(0);
		}
	}

	public float getShatterImpactThreshold() {
		return shatterImpactThreshold;
	}

	public void setShatterImpactThreshold(float shatterImpactThreshold) {
		this.shatterImpactThreshold = shatterImpactThreshold;
	}
	
}
