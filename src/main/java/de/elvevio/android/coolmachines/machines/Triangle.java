/*
 * Builds one body with a single triangular fixture whose three corners come from the public fields
 * ax to cy, given relative to the body position from createBodyDef. The fixture becomes a sensor
 * when goal is true, so a goal triangle detects contacts without pushing bodies away.
 */
package de.elvevio.android.coolmachines.machines;

import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.physics.box2d.BodyDef;
import com.badlogic.gdx.physics.box2d.FixtureDef;
import com.badlogic.gdx.physics.box2d.PolygonShape;
import com.badlogic.gdx.physics.box2d.World;

import de.elvevio.android.coolmachines.model.BodyData;

import java.util.ArrayList;
import java.util.Collection;

public class Triangle extends Machine {

    /**
     * Corner coordinates in body-local units; they do not depend on w and h, which are used here
     * only for the texture key.
     */
    public float ax, ay, bx, by, cx, cy;

    public Triangle() {
        super("triangle");
    }

    @Override
    public Collection<Body> createBodies(World world, Collection<Body> bodies) {
        Collection<Body> result = new ArrayList<Body>();
        final BodyDef bodyDef = this.createBodyDef();


        PolygonShape pShape = new PolygonShape();
        pShape.set(new Vector2[]{
                new Vector2(ax, ay),
                new Vector2(bx, by),
                new Vector2(cx, cy)
        });


        FixtureDef fixtureDef = new FixtureDef();
        fixtureDef.shape = pShape;
        fixtureDef.friction = friction;
        fixtureDef.restitution = restitution;
        fixtureDef.density = density;
        fixtureDef.isSensor = goal;
        fixtureDef.filter.categoryBits = 1;
        fixtureDef.filter.maskBits = 253;


        final Body aBody = world.createBody(bodyDef);
        aBody.createFixture(fixtureDef);
        pShape.dispose();
        aBody.setUserData(new BodyData(this, String.format("triangle_%s_%dx%d", texture, Math.round(w * 10), Math.round(h * 10)), bitmapVariants, movable, rotatable));

        result.add(aBody);
        return result;
    }
}
