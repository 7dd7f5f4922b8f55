/*
 * Fires bullets from a rotatable rectangle. createBodies builds the barrel and resets the shot
 * counter and aim from the configuration. Each successful activate asks the bullet template
 * machine to create new bodies at the cannon. It places them at a rotated offset and applies a
 * rotated impulse. onEndRotate keeps the aim in step with user rotation, which rotationAllowed
 * limits to a narrow range.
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
 * Fires bullets.
 *
 */
public class Cannon extends Machine {

    // configuration
    private int shots;
    /**
     * Size of the impulse along the barrel before rotation.
     */
    private float shotImpulse;
    private float bulletStartX;
    private float bulletStartY;
    /**
     * Template machine whose createBodies is called once per shot; it must be set before activate.
     */
    private Machine bullet;

    // instance data
    private transient int shotsLeft;
    /**
     * Aim used for firing, taken from angle at creation and from onEndRotate afterwards.
     */
    private transient float shotAngle;
    private transient Collection<Body> bulletBodies;

    public Cannon() {
        super("cannon");
        this.rotatable = true;
    }

    @Override
    public Collection<Body> createBodies(World world, Collection<Body> existingBodies) {
        Collection<Body> bodies = new ArrayList<>();
        BodyDef allBodyDef = this.createBodyDef();

        // Rebuilding the cannon refills its shots and resets its aim.
        this.shotsLeft = shots;
        this.shotAngle = angle;

        PolygonShape shape = new PolygonShape();
        shape.setAsBox(w / 2, h / 2);
        Log.i(getClass().getSimpleName(), "creating box "+w+"x"+h);

        FixtureDef fixtureDef = new FixtureDef();
        fixtureDef.shape = shape;
        fixtureDef.friction = friction;
        fixtureDef.restitution = restitution;
        fixtureDef.density = density;
        fixtureDef.isSensor = sensor;
        fixtureDef.filter.categoryBits = 1;
        fixtureDef.filter.maskBits = 253;

        Body allBody = world.createBody(allBodyDef);
        allBody.createFixture(fixtureDef);
        shape.dispose();
        // The barrel can be rotated but never dragged.
        allBody.setUserData(new BodyData(this, String.format("%s_%dx%d", texture, Math.round(w * 10), Math.round(h * 10)), bitmapVariants, false, true));
        bodies.add(allBody);

        return bodies;
    }

    public int getShots() {
        return shots;
    }

    public void setShots(int shots) {
        this.shots = shots;
    }

    public int getShotsLeft() {
        return shotsLeft;
    }

    public void setShotsLeft(int shotsLeft) {
        this.shotsLeft = shotsLeft;
    }

    public Machine getBullet() {
        return bullet;
    }

    public void setBullet(Machine bullet) {
        this.bullet = bullet;
    }

    public float getBulletStartX() {
        return bulletStartX;
    }

    public void setBulletStartX(float bulletStartX) {
        this.bulletStartX = bulletStartX;
    }

    public float getBulletStartY() {
        return bulletStartY;
    }

    public void setBulletStartY(float bulletStartY) {
        this.bulletStartY = bulletStartY;
    }

    public float getShotImpulse() {
        return shotImpulse;
    }

    public void setShotImpulse(float shotImpulse) {
        this.shotImpulse = shotImpulse;
    }

    @Override
    public boolean activate(World world, Body hitBody, Collection<Body> allBodies) {
        // With no shots left, activate returns false without calling super.
        if(shotsLeft>0) {
            super.activate(world, hitBody, allBodies);

            bullet.x = this.x;
            bullet.y = this.y;

            // The new bullet bodies join allBodies so the caller tracks them.
            bulletBodies = bullet.createBodies(world, allBodies);
            allBodies.addAll(bulletBodies);
            Vector2 direction = new Vector2(shotImpulse, 0);
            Log.i(getClass().getSimpleName(),"cannon shot angle is "+angle);
            // With shotImpulse 10 the unrotated impulse is (10, 0); rotating by shotAngle points
            // it along the barrel.
            direction.rotate(shotAngle);
            Vector2 offset = new Vector2(bulletStartX, bulletStartY);
            offset.rotate(shotAngle);
            Log.i(getClass().getSimpleName(), "cannon shot angle is "+angle+", offset: "+offset+", dir "+direction);
            for(Body bb: bulletBodies) {
                bb.setActive(true);
                bb.setLinearVelocity(Vector2.Zero);
                bb.setAngularVelocity(0);

                // Each bullet starts at the cannon position plus the rotated offset, with velocity
                // and angle reset.
                Vector2 startPos = new Vector2(x, y);
                startPos.add(offset);
                bb.setTransform(startPos, 0);
                bb.applyLinearImpulse(direction, startPos, true);
            }
            // The count drops only after a shot has fired, so shots = 3 allows three true results.
            shotsLeft--;
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onEndRotate(float angle) {
        super.onEndRotate(angle);
        this.shotAngle = angle;
    }

    /**
     * Strict bounds: 0.5 radians is allowed, while 0.8 (above pi/4, about 0.785) is rejected.
     */
    @Override
    public boolean rotationAllowed(float targetAngle) {
        return (targetAngle < Math.PI / 4 && targetAngle > -Math.PI / 4);
    }
}
