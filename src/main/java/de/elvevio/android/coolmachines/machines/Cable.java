/*
 * Builds a cable as a vertical chain of small boxes hanging from a kinematic top link, joined by
 * distance joints, and ends it with a round plug. plugInto welds the plug to a PluggableMachine's
 * plugPos and records that machine's id. unplug reverses the id and the texture and makes the plug
 * dynamic again. Dragging applies only to the plug: it turns kinematic while dragged and dynamic
 * when dropped.
 */
package de.elvevio.android.coolmachines.machines;

import android.util.Log;

import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.physics.box2d.BodyDef;
import com.badlogic.gdx.physics.box2d.CircleShape;
import com.badlogic.gdx.physics.box2d.FixtureDef;
import com.badlogic.gdx.physics.box2d.PolygonShape;
import com.badlogic.gdx.physics.box2d.World;
import com.badlogic.gdx.physics.box2d.joints.DistanceJointDef;
import com.badlogic.gdx.physics.box2d.joints.WeldJointDef;

import de.elvevio.android.coolmachines.model.BodyData;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Cable that connects one thing with another.
 *
 */
public class Cable extends Machine {

    /**
     * Number of chain links; createBodies reads the last link, so this must be at least one.
     */
    private int segments;

    /**
     * The last body created by createBodies; plugInto, unplug and the drag callbacks all act on
     * it.
     */
    private transient Body plug;
    private String from = "";
    private String to = "";
    /**
     * Id of the machine the plug is welded to, or empty when unplugged.
     */
    private String pluggedInto = "";
    private float lineWidth = 0.5f;
    private float dampingRatio = 0.5f;
    private float plugSize = 5;
    /**
     * When true, a plugged-in plug may still be dragged.
     */
    public boolean canUnplug = false;

    public Cable() {
        super("cable");
    }

    @Override
    public Collection<Body> createBodies(World world, Collection<Body> existingBodies) {
        // Each rebuild starts unplugged.
        this.pluggedInto = "";
        Collection<Body> bodies = new ArrayList<>();
        PolygonShape link = new PolygonShape();
        link.setAsBox(w / 2, h / 2);

        DistanceJointDef segJD = new DistanceJointDef();
        segJD.collideConnected = false;
        segJD.dampingRatio = dampingRatio;

        FixtureDef linkFixtureDef = new FixtureDef();
        linkFixtureDef.shape = link;
        linkFixtureDef.friction = friction;
        linkFixtureDef.density = 0;
        // A negative group index stops the links and the plug from colliding with each other.
        linkFixtureDef.filter.groupIndex = -1;
        linkFixtureDef.filter.categoryBits = 16;
        linkFixtureDef.filter.maskBits = 32;

        Body prev = null;
        for (int i = 0; i < segments; i++) {

            BodyDef chainDef = new BodyDef();
            chainDef.angularDamping = 0.8f;
            chainDef.linearDamping = 0.9f;
            // The top link is kinematic, so it hangs in place and anchors the chain.
            chainDef.type = (i == 0 ? BodyDef.BodyType.KinematicBody : BodyDef.BodyType.DynamicBody);
            // Links stack downward one height apart; with h = 0.5 the third link (i = 2) sits at y
            // - 1.
            chainDef.position.set(x, y - h * i);
            Body chainBody = world.createBody(chainDef);
            chainBody.createFixture(linkFixtureDef);
            // Each link records the link before it, which gives a back-reference through the
            // chain.
            chainBody.setUserData(new BodyData(this, -1, lineWidth, prev));
            bodies.add(chainBody);

            if (i > 0) {
                segJD.initialize(prev, chainBody, prev.getWorldCenter(), chainBody.getWorldCenter());
                world.createJoint(segJD);
            }
            prev = chainBody;
        }
        link.dispose();

        // plug
        CircleShape plugShape = new CircleShape();
        // With w = 0.2 the plug radius is 0.5, much wider than a link.
        plugShape.setRadius(w * 2.5f);
        BodyDef plugDef = new BodyDef();
        plugDef.angularDamping = 0.2f;
        plugDef.linearDamping = 0.2f;
        plugDef.type = BodyDef.BodyType.KinematicBody;
        // prev is the bottom link here; with zero segments it would be null.
        plugDef.position.set(x, prev.getPosition().y);
        plug = world.createBody(plugDef);
        linkFixtureDef.density = 0;
        linkFixtureDef.shape = plugShape;
        plug.createFixture(linkFixtureDef);
        plugShape.dispose();

        // The unplugged plug uses the plug2_ texture and is marked movable.
        BodyData bodyData = new BodyData(this, String.format("plug2_%s_%dx%d", texture, Math.round(plugSize * 10), Math.round(plugSize * 10)), bitmapVariants, true, false);
        bodyData.setLineColor(-1);
        bodyData.setLineWidth(lineWidth);
        bodyData.setPrevBody(prev);
        plug.setUserData(bodyData);
        bodies.add(plug);

        // The same joint definition is reused to hang the plug from the bottom link.
        segJD.initialize(prev, plug, prev.getWorldCenter(), plug.getWorldCenter());
        world.createJoint(segJD);

        return bodies;

    }

    public String getFrom() {
        return from;
    }

    public String getTo() {
        return to;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public void setTo(String to) {
        this.to = to;
    }

    public String getPluggedInto() {
        return pluggedInto;
    }

    /**
     * The plug is stopped, swapped to the non-movable plug_ texture, moved onto the machine's
     * plugPos with its angle turned about half a turn, and then welded to prevBody at that point.
     */
    public void plugInto(PluggableMachine machine, Body prevBody) {
        this.pluggedInto = machine.getId();
        plug.setLinearVelocity(new Vector2(0, 0));
        plug.setAngularVelocity(0);
        plug.setFixedRotation(false);
        BodyData plugBodyData = new BodyData(this, String.format("plug_%s_%dx%d", texture, Math.round(plugSize * 10), Math.round(plugSize * 10)), bitmapVariants, false, false);
        plug.setUserData(plugBodyData);
        plug.setTransform(machine.plugPos, plug.getAngle() + 3.141f);
        WeldJointDef sjd = new WeldJointDef();
        sjd.dampingRatio = 1f;
        sjd.initialize(prevBody, plug, machine.plugPos);
        plug.getWorld().createJoint(sjd);
        Log.i(getClass().getSimpleName(),"plug pos is "+machine.plugPos+", plug is at "+plug.getTransform().getPosition());
    }

    /**
     * Restores the movable plug2_ texture and lets the plug fall freely again.
     */
    public void unplug() {
        this.pluggedInto = "";
        BodyData plugBodyData2 = new BodyData(this, String.format("plug2_%s_%dx%d", texture, Math.round(plugSize * 10), Math.round(plugSize * 10)), bitmapVariants, true, false);
        plug.setUserData(plugBodyData2);
        plug.setType(BodyDef.BodyType.DynamicBody);
    }

    public int getSegments() {
        return segments;
    }

    public void setSegments(int segments) {
        this.segments = segments;
    }

    /**
     * Only the plug can be dragged, and only when the machine itself is movable and the plug is
     * either free or canUnplug is set.
     */
    @Override
    public boolean isMovable(Body body) {
        return super.isMovable(null) &&
                body == plug &&
                (pluggedInto == null || pluggedInto.length() == 0 || canUnplug);
    }

    public boolean isPlugged() {
        return pluggedInto != null && pluggedInto.length() != 0;
    }

    @Override
    public void onStartDrag() {
        super.onStartDrag();
        // A kinematic plug is not pulled by gravity or forces while the user moves it.
        plug.setType(BodyDef.BodyType.KinematicBody);
    }

    @Override
    public void onEndDrag(float x, float y) {
        super.onEndDrag(x, y);
        plug.setType(BodyDef.BodyType.DynamicBody);
    }

    @Override
    public boolean deactivateDuringDragging() {
        return false;
    }

}
