/*
 * Static helpers that create a single box or ball body at rest from explicit arguments instead of
 * machine fields. They attach a CachingBitmapRenderer as the body's user data rather than a
 * BodyData. Each call builds a BodyDef with zero velocity, no damping and normal gravity, adds one
 * fixture and frees the shape afterwards.
 */
package de.elvevio.android.coolmachines.machines;

import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.physics.box2d.BodyDef;
import com.badlogic.gdx.physics.box2d.CircleShape;
import com.badlogic.gdx.physics.box2d.FixtureDef;
import com.badlogic.gdx.physics.box2d.PolygonShape;
import com.badlogic.gdx.physics.box2d.World;

import de.elvevio.android.gameengine.CachingBitmapRenderer;

class SimpleBodyBuilder {

    /**
     * The box spans size.x by size.y around pos, turned by rotation in radians, with density 1,
     * friction 0.35 and little bounce.
     */
    public static Body createBox(World world, Vector2 pos, float rotation, Vector2 size, BodyDef.BodyType type, CachingBitmapRenderer renderer) {
        final float density = 1;

        BodyDef bodyDef = new BodyDef();
        bodyDef.position.set(pos.x, pos.y);
        bodyDef.angle = rotation;
        bodyDef.linearVelocity.set(0, 0);
        bodyDef.angularVelocity = 0.0f;
        bodyDef.fixedRotation = false;
        bodyDef.active = true;
        bodyDef.bullet = false;
        // Sleeping is allowed, so a box that comes to rest stops being simulated until something
        // disturbs it.
        bodyDef.allowSleep = true;
        bodyDef.gravityScale = 1.0f;
        bodyDef.linearDamping = 0f;
        bodyDef.angularDamping = 0f;
        bodyDef.type = type;

        PolygonShape polygonShape = new PolygonShape();
        polygonShape.setAsBox(size.x / 2, size.y / 2);
        FixtureDef fixtureDef = new FixtureDef();
        fixtureDef.shape = polygonShape;
        fixtureDef.friction = 0.35f;
        fixtureDef.restitution = 0.05f;
        fixtureDef.density = density;
        fixtureDef.isSensor = false;

        final Body boxBody = world.createBody(bodyDef);
        boxBody.setUserData(renderer);
        boxBody.createFixture(fixtureDef);
        polygonShape.dispose();
        return boxBody;

    }

    /**
     * The ball has a fixed radius of 0.5 and angle 0, and is lighter (density 0.5) and bouncier
     * (restitution 0.3) than the box.
     */
    static public Body createBall(World world, Vector2 pos, Vector2 size, BodyDef.BodyType type, CachingBitmapRenderer renderer) {

        BodyDef bodyDef = new BodyDef();
        bodyDef.position.set(pos.x, pos.y);
        bodyDef.angle = 0;
        bodyDef.linearVelocity.set(0, 0);
        bodyDef.angularVelocity = 0.0f;
        bodyDef.fixedRotation = false;
        bodyDef.active = true;
        bodyDef.bullet = false;
        bodyDef.allowSleep = true;
        bodyDef.gravityScale = 1.0f;
        bodyDef.linearDamping = 0f;
        bodyDef.angularDamping = 0f;
        bodyDef.type = type;


        CircleShape ballShape = new CircleShape();
        ballShape.setRadius(.5f);
        FixtureDef fixtureDef = new FixtureDef();
        fixtureDef.shape = ballShape;
        fixtureDef.friction = 0.45f;
        fixtureDef.restitution = 0.3f;
        fixtureDef.density = 0.5f;
        fixtureDef.isSensor = false;

        final Body ballBody = world.createBody(bodyDef);
        ballBody.createFixture(fixtureDef);
        ballShape.dispose();
        ballBody.setUserData(renderer);

        return ballBody;

    }

}
