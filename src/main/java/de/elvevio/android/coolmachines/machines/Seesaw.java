/*
 * Builds a seesaw from two bodies: a dynamic plank one third of the height tall centred at (x, y),
 * and a kinematic base below it. A revolute joint at the plank's centre joins them, so the plank
 * tilts on the base. The returned list holds the base first and the plank second.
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
import java.util.List;

public class Seesaw extends Machine {
    private float baseW, baseH;

    public Seesaw() {
        super("seesaw");
    }

    @Override
    public Collection<Body> createBodies(World world, Collection<Body> bodies) {
        List<Body> result = new ArrayList<Body>();
        final BodyDef bodyDef1 = createBodyDef();
        bodyDef1.position.set(x, y);
        bodyDef1.type = BodyDef.BodyType.DynamicBody;

        PolygonShape polygonShape = new PolygonShape();
        polygonShape.setAsBox(w / 2, h / 6);
        FixtureDef fixtureDef = new FixtureDef();
        fixtureDef.shape = polygonShape;
        // These fixture values are fixed here rather than taken from the inherited friction,
        // restitution and density, and the same definition is reused for the base.
        fixtureDef.friction = 0.9f;
        fixtureDef.restitution = 0.05f;
        fixtureDef.density = 2.0f;
        fixtureDef.isSensor = false;
        fixtureDef.filter.categoryBits = 1;
        fixtureDef.filter.maskBits = 253;

        final Body boxBody1 = world.createBody(bodyDef1);
        boxBody1.createFixture(fixtureDef);
        polygonShape.dispose();
        boxBody1.setUserData(new BodyData(this, String.format("seesaw1_%s", texture), bitmapVariants, movable, false));
        result.add(boxBody1);
        // part2

        final BodyDef bodyDef2 = createBodyDef();
        bodyDef2.position.set(x, y - h / 3);
        bodyDef2.type = BodyDef.BodyType.KinematicBody;
        // Zero base sizes fall back to a fifth of the width and the full height and are written
        // back to the fields. The getters therefore return them afterwards, and a later call keeps
        // these values even if w or h change. With w 5 and h 1.5 the base is 1 by 1.5.
        if (baseW == 0)
            baseW = w / 5;
        if (baseH == 0)
            baseH = h;
        PolygonShape basePolygonShape = new PolygonShape();
        basePolygonShape.setAsBox(baseW / 2, baseH / 2);
        fixtureDef.shape = basePolygonShape;
        final Body boxBody2 = world.createBody(bodyDef2);
        boxBody2.createFixture(fixtureDef);
        basePolygonShape.dispose();
        boxBody2.setUserData(new BodyData(this, String.format("seesaw2_%s", texture), bitmapVariants, movable, false));
        result.add(0, boxBody2);

        // joint
        RevoluteJointDef revoluteJointDef = new RevoluteJointDef();
        // With the default base height, the pivot (x, y) lies inside the base, whose centre is h/3
        // lower and whose half height is h/2.
        revoluteJointDef.initialize(boxBody2, boxBody1, new Vector2(x, y));
        world.createJoint(revoluteJointDef);

        return result;
    }


    public float getBaseW() {
        return baseW;
    }

    public void setBaseW(float baseW) {
        this.baseW = baseW;
    }

    public float getBaseH() {
        return baseH;
    }

    public void setBaseH(float baseH) {
        this.baseH = baseH;
    }
}
