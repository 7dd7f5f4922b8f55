/*
 * Models a lamp as one box body whose texture name encodes its status, either "on", "off" or
 * "broken". `createBodies` must run before any status change, because `updateBodyData` writes to
 * that body. Status changes go through `setStatus`, which remembers the previous value. Those two
 * values are compared against `successStatus` and `successPreviousStatus` to decide whether the
 * lamp counts as solved. Each regular tick, `doRegularEffect` may flip the light at random, with
 * `randomToggle` as a percentage.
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
import java.util.Random;

public class Lamp extends Machine {

	private static final String STATUS_ON = "on";
	/** Lamp is off. */
	private static final String STATUS_OFF = "off";
	/** Lamp is broken. */
	private static final String STATUS_BROKEN = "broken";

	private transient Body body;

	private transient String status;
	private transient String previousStatus;
	private String initialStatus;
	/**
	 * By default the lamp counts as solved only once it is broken.
	 */
	private String successStatus = STATUS_BROKEN;
	private String successPreviousStatus;
	private int randomToggle;
	private Random rnd = new Random();

	public Lamp() {
		super("lamp");
	}

	@Override
	public Collection<Body> createBodies(World world, Collection<Body> previousBodies) {
		Collection<Body> bodies = new ArrayList<Body>();
		BodyDef bodyDef = createBodyDef();
		// The status is reset to the initial status every time the bodies are rebuilt.
		// `previousStatus` is left unchanged.
		status = initialStatus;
		
		PolygonShape groundPoly = new PolygonShape();
		groundPoly.setAsBox(w/2f, h/2f);
		Log.i(getClass().getSimpleName(), "creating lamp " + w + "x" + h);
		FixtureDef fixDef = new FixtureDef();
		fixDef.shape = groundPoly;
		fixDef.friction = friction;
		fixDef.restitution = restitution;
		fixDef.density = density;
		fixDef.isSensor = sensor;
		fixDef.filter.categoryBits = 0x0001;
		// In Box2D, a fixture collides only where each side's mask covers the other side's
		// category. This mask leaves out the 0x0002 bit and every bit above 0x00FF.
		fixDef.filter.maskBits = 0xFD;
		
		body = world.createBody(bodyDef);
		body.createFixture(fixDef);
		groundPoly.dispose();
		
		updateBodyData();
		bodies.add(body);
		return bodies;
	}

	/**
	 * Requires `body` from `createBodies`. Each call replaces the user data with a fresh
	 * `BodyData`, so the renderer picks up the new texture name.
	 */
	protected void updateBodyData() {
		// Width and height times ten, rounded: w=1.5, h=2 gives "<texture>_<status>_15x20".
		body.setUserData(new BodyData(this, String.format("%s_%s_%dx%d", texture, status, Math.round(w * 10), Math.round(h * 10)), bitmapVariants, movable, rotatable));
	}
	
	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		// `setStatus` does not refresh the texture, so `toggleLight` and `shatter` call
		// `updateBodyData` afterwards.
		previousStatus = this.status;
		this.status = status;
	}

	/** Toggles the light status.
	 * @return true if status has changed. false if status is irrelevant. */
	public boolean toggleLight() {
		// These comparisons ignore case, whereas `isShattered` compares exactly. A broken lamp, or
		// any other status, returns false and is left unchanged.
		if (STATUS_ON.equalsIgnoreCase(status)) {
			setStatus(STATUS_OFF);
			updateBodyData();
			return true;
		} else
		if (STATUS_OFF.equalsIgnoreCase(status)) {
			setStatus(STATUS_ON);
			updateBodyData();
			return true;
		} else {
			return false;
		}
	}
	
	public String getSuccessStatus() {
		return successStatus;
	}

	public void setSuccessStatus(String successStatus) {
		this.successStatus = successStatus;
	}
	
	public boolean isShattered() {
		return STATUS_BROKEN.equals(status);
	}

	public void shatter() {
		setStatus(STATUS_BROKEN);
		updateBodyData();
	}

	public boolean isSuccessStatus() {
		// Requires a non-null `status`, which means `createBodies` has run with a non-null initial
		// status or `setStatus` has been called.
		return status.equals(successStatus);
	}

	public String getInitialStatus() {
		return initialStatus;
	}

	public void setInitialStatus(String initialStatus) {
		this.initialStatus = initialStatus;
	}

	public int getRandomToggle() {
		return randomToggle;
	}

	public void setRandomToggle(int randomToggle) {
		this.randomToggle = randomToggle;
	}

	public String getPreviousStatus() {
		return previousStatus;
	}

	public String getSuccessPreviousStatus() {
		return successPreviousStatus;
	}

	public void setSuccessPreviousStatus(String successPreviousStatus) {
		this.successPreviousStatus = successPreviousStatus;
	}
	
	public boolean isPreviousStatusSuccess() {
		// With no required previous status, any history passes. If it is "off" and the lamp went
		// from off to on, the method returns true.
		if(successPreviousStatus==null)
			return true;
		return successPreviousStatus.equalsIgnoreCase(previousStatus);
	}

	@Override
	public String doRegularEffect() {
		// `nextInt(100)` yields 0 to 99. With `randomToggle` at 25, the values 0 to 24 pass,
		// giving a 25% chance per call; at 100 or more it always toggles. A toggle that changes
		// nothing returns null instead of falling back to the superclass.
		if(randomToggle>0 && rnd.nextInt(100)<randomToggle) {
			return toggleLight() ? "use_switch" : null;
		} else {
			return super.doRegularEffect();
		}
		
	}
	
	
	
}
