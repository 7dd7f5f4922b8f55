/*
 * Builds one static box body for a machine of type "sensor", or of the type a subclass passes to
 * the protected constructor. The Box2D fixture itself is solid; only the machine's sensor field is
 * set to true before the body is created. The BodyData texture key is prefixed with "sensor_".
 */
package de.elvevio.android.coolmachines.machines;

import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.physics.box2d.BodyDef;
import com.badlogic.gdx.physics.box2d.FixtureDef;
import com.badlogic.gdx.physics.box2d.PolygonShape;
import com.badlogic.gdx.physics.box2d.World;

import de.elvevio.android.coolmachines.model.BodyData;

import java.util.ArrayList;
import java.util.Collection;

@Deprecated
public class Sensor extends Machine {

    public Sensor() {
        super("sensor");
    }

    protected Sensor(String typeName) {
        super(typeName);
    }

    @Override
    public Collection<Body> createBodies(World world, Collection<Body> bodies) {
        Collection<Body> result = new ArrayList<Body>();
        final BodyDef bodyDef = createBodyDef();
        // The static type replaces whatever createBodyDef set, so the box is never moved by the
        // simulation.
        bodyDef.type = BodyDef.BodyType.StaticBody;

        PolygonShape polygonShape = new PolygonShape();
        polygonShape.setAsBox(w / 2, h / 2);
        FixtureDef fixtureDef = new FixtureDef();
        fixtureDef.shape = polygonShape;
        fixtureDef.friction = friction;
        fixtureDef.restitution = restitution;
        fixtureDef.density = density;
        fixtureDef.isSensor = false;
        fixtureDef.filter.categoryBits = 1;
        fixtureDef.filter.maskBits = 253;


        this.sensor = true;
        final Body boxBody = world.createBody(bodyDef);
        boxBody.createFixture(fixtureDef);
        polygonShape.dispose();
        // With texture "red", w 1.2 and h 0.4 the key is "sensor_red_12x4".
        boxBody.setUserData(new BodyData(this, String.format("sensor_%s_%dx%d", texture, Math.round(w * 10), Math.round(h * 10)), bitmapVariants, movable, rotatable));

        result.add(boxBody);
        return result;
    }
}
