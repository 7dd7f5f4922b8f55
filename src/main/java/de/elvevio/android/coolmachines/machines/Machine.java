package de.elvevio.android.coolmachines.machines;

import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.physics.box2d.BodyDef;
import com.badlogic.gdx.physics.box2d.Contact;
import com.badlogic.gdx.physics.box2d.World;

import de.elvevio.android.coolmachines.model.ActivationEffect;
import de.elvevio.android.coolmachines.model.BodyData;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Base model class for a machine.
 * 
 */
public abstract class Machine {
	/**
	 * Every machine shares this id until setId is called, and findBody matches ids without regard
	 * to case.
	 */
	private String id = "machine";
	protected String texture;
	protected String type;
	protected String function = "";
	protected boolean solver = false;
	protected boolean movable = false;
	protected boolean rotatable = false;
	protected boolean fixed = true;
	protected boolean goal = false;
	protected boolean sensor = false;
	protected ActivationEffect effect;
	protected int alpha = 255;
	protected int solverCount = 1;
	protected float angle = 0;
	protected float x;
	protected float y;
	protected float w;
	protected float h;
	protected float density = 3f;
	protected float friction = 0.8f;
	protected float restitution = 0f;
	protected float linearDamping = 0f;
	protected float angularDamping = 0f;
	protected float angularVelocity = 0f;
	protected float vx = 0f;
	protected float vy = 0;
	protected int bitmapVariants = 0;
	private transient Machine parent;
	private String trigger;
	protected String activationSoundEffect;
	protected int effectDurationSeconds = 0;
	protected float effectFactor = 1f;
	private transient Collection<Body> previousBodies;

	public Machine() {
		// for subclasses
	}

	public Machine(String type) {
		this.type = type;
	}

	public String getId() {
		return id;
	}

	/**
	 * Creates Box2D bodies for this machine. For machines combining multiple components, more than one body can be created.
	 * Also creates any joints required for the components.
	 * 
	 * @param world
	 * @param previousBodies
	 *            contains previously created bodies.
	 * @return
	 */
	public Collection<Body> createBodies(World world, Collection<Body> previousBodies) {
		// findBody searches this collection. Subclasses that override createBodies without calling
		// super leave it null, and findBody then throws.
		this.previousBodies = previousBodies;
		return new ArrayList<Body>();
	}

	public boolean isMovable(Body body) {
		return movable;
	}

	public boolean isSolver() {
		return solver;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setSolver(boolean solver) {
		this.solver = solver;
	}

	public void setMovable(boolean movable) {
		this.movable = movable;
	}

	public float getX() {
		return x;
	}

	public void setX(float x) {
		this.x = x;
	}

	public float getY() {
		return y;
	}

	public void setY(float y) {
		this.y = y;
	}

	public float getAngle() {
		return angle;
	}

	public void setAngle(float angle) {
		this.angle = angle;
	}

	/**
	 * @return a texture key of this machine. This is used to find the correct texture to display.
	 */
	public String getTexture() {
		return texture;
	}

	public void setTexture(String texture) {
		this.texture = texture;
	}

	public boolean isGoal() {
		return goal;
	}

	public void setGoal(boolean goal) {
		this.goal = goal;
	}

	public boolean isFixed() {
		return this.fixed;
	}

	public void setFixed(boolean fixed) {
		this.fixed = fixed;
	}

	public float getW() {
		return w;
	}

	public void setW(float w) {
		this.w = w;
	}

	public float getH() {
		return h;
	}

	public void setH(float h) {
		this.h = h;
	}

	public float getDensity() {
		return density;
	}

	public void setDensity(float density) {
		this.density = density;
	}

	public ActivationEffect getEffect() {
		return effect;
	}

	public void setEffect(ActivationEffect effect) {
		this.effect = effect;
	}

	public float getFriction() {
		return friction;
	}

	public void setFriction(float friction) {
		this.friction = friction;
	}

	public float getRestitution() {
		return restitution;
	}

	public void setRestitution(float restitution) {
		this.restitution = restitution;
	}

	public boolean isSensor() {
		return sensor;
	}

	public void setSensor(boolean sensor) {
		this.sensor = sensor;
	}

	/**
	 * @return true if machine is allowed to be rotated (changes it angle property). false otherwise.
	 */
	public boolean isRotatable() {
		return rotatable;
	}

	public void setRotatable(boolean rotatable) {
		this.rotatable = rotatable;
	}

	/**
	 * Activates this machine. If this machine produces visual or acoustic effects, energy cost or changes machine state, they can
	 * be done here. Also, a new Body can be created.
	 * 
	 * @param world
	 * @param curBody
	 *            body that triggers this machine.
	 * @param previousBodies
	 *            previously exisiting bodies
	 * @return true if something has been changed that requires level re-evaluation. false otherwise.
	 */
	public boolean activate(World world, Body curBody, Collection<Body> previousBodies) {
		// The base machine has no activation behaviour and never asks for re-evaluation.
		return false;
	}

	/**
	 * @return the number of times this machine can activate another machine upon a constraint solver incident
	 */
	public int getSolverCount() {
		return solverCount;
	}

	public void setSolverCount(int solverCount) {
		this.solverCount = solverCount;
	}

	public void onStartDrag() {
		// nothing to do
	}

	public void onEndDrag(float vx, float vy) {
		// nothing to do
	}

	public void onEndRotate(float angle) {
		// nothing to do
	}

	public void onPreSolve(Contact contact) {
		/* pre solver event. Machine must set all things needed in upcoming solver step */
	}

	/**
	 * Subclasses build their main body from this, so machine fields map one-to-one onto Box2D
	 * settings.
	 */
	protected BodyDef createBodyDef() {
		BodyDef bodyDef = new BodyDef();
		bodyDef.position.set(x, y);
		// angle is stored in degrees
		bodyDef.angle = angle * 3.141f / 180f;
		bodyDef.linearVelocity.set(vx, vy);
		bodyDef.angularVelocity = angularVelocity;
		bodyDef.fixedRotation = false;
		bodyDef.active = true;
		bodyDef.bullet = false;
		// Sleeping is disabled, so bodies keep simulating even when at rest.
		bodyDef.allowSleep = false;
		bodyDef.gravityScale = 1f;
		bodyDef.linearDamping = linearDamping;
		bodyDef.angularDamping = angularDamping;
		// Fixed machines become kinematic, not static: gravity and collisions do not move them,
		// but their initial velocity vx, vy still applies.
		bodyDef.type = fixed ? BodyDef.BodyType.KinematicBody : BodyDef.BodyType.DynamicBody;
		return bodyDef;
	}

	/**
	 * @return machine type, e.g. lamp, pendulum, multi, ...
	 */
	public String getType() {
		return type;
	}

	public String toString() {
		return id + "(" + type + ")";
	}

	/**
	 * @return resource name of a sound to activate. null to activate no sound effect.
	 */
	public String getActivationSoundEffect() {
		return activationSoundEffect;
	}

	/**
	 * @return number of seconds for effect to last.
	 */
	public int getEffectDurationSeconds() {
		return effectDurationSeconds;
	}

	public float getEffectFactor() {
		return effectFactor;
	}

	public void setEffectFactor(float effectFactor) {
		this.effectFactor = effectFactor;
	}

	/**
	 * Returns the first body in previousBodies whose BodyData machine id matches. A null bodyType
	 * accepts any body type, and the result is null when nothing matches.
	 */
	protected Body findBody(String machineId, BodyDef.BodyType bodyType) {
		for (Body b : previousBodies) {
			// Only bodies carrying BodyData are considered. Bodies with other user data, such as a
			// bitmap renderer, are skipped.
			if (b.getUserData() != null && b.getUserData() instanceof BodyData && ((BodyData) b.getUserData()).getMachine().getId().equalsIgnoreCase(machineId)) {
				if (bodyType == null || bodyType == b.getType())
					return b;
			}
		}
		return null;
	}

	public String getFunction() {
		return function;
	}

	public void setFunction(String function) {
		this.function = function;
	}

	public float getLinearDamping() {
		return linearDamping;
	}

	public void setLinearDamping(float linearDamping) {
		this.linearDamping = linearDamping;
	}

	public float getAngularDamping() {
		return angularDamping;
	}

	public void setAngularDamping(float angularDamping) {
		this.angularDamping = angularDamping;
	}

	public float getAngularVelocity() {
		return angularVelocity;
	}

	public void setAngularVelocity(float angularVelocity) {
		this.angularVelocity = angularVelocity;
	}

	/**
	 * @return 0 (invisible) ... 255 (opaque)
	 */
	public int getAlpha() {
		return alpha;
	}

	/**
	 * @param alpha
	 *            0 (invisible) ... 255 (opaque)
	 */
	public void setAlpha(int alpha) {
		this.alpha = alpha;
	}

	/**
	 * @param parent
	 *            if this is an attachment of another machine, it can reference the parent
	 */
	public void setParent(Machine parent) {
		this.parent = parent;
	}

	public Machine getParent() {
		return parent;
	}

	/** Do a regular effect. */
	public String doRegularEffect() {
		// override in subclass
		return null;
	}

	/**
	 * The default allows every angle. Subclasses may restrict rotation.
	 */
	public boolean rotationAllowed(float angle) {
		return true;
	}

	/**
	 * By default the machine is deactivated while it is being dragged.
	 */
	public boolean deactivateDuringDragging() {
		return true;
	}

	public String getTrigger() {
		return trigger;
	}

	public void setTrigger(String trigger) {
		this.trigger = trigger;
	}

}
