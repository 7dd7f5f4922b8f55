/*
 * Builds a single Box2D body whose outline is one of a fixed set of preset polygons, chosen by the
 * shape string and scaled to the machine's width and height. createBodies gets the body definition
 * and records the plug point. It then fills a PolygonShape through initByShapeType and
 * setPresetPolygon and attaches one fixture, plus a BodyData that carries the texture key.
 * Friction, restitution, density, sensor, movable and rotatable all come from inherited fields.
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

public class Polygon extends PluggableMachine {

    private final Vector2[] FUNGUS1_POLY = {
            new Vector2(-0.2f, 0.95f),
            new Vector2(-1f, 0.82f),
            new Vector2(-0.25f, -0.16f),
            new Vector2(-0.3f, -1f),
            new Vector2(0.5f, -1f),
            new Vector2(0.5f, 0),
            new Vector2(1.0f, 0.82f),
            new Vector2(0.2f, 0.95f),
    };
    private final Vector2[] WEIGHT20_POLY = {
            new Vector2(-0.5f, 0.75f),
            new Vector2(0.7f, 0.75f),
            new Vector2(1.0f, -1f),
            new Vector2(-1f, -1f),
            new Vector2(-0.5f, 0.75f),
    };
    private final Vector2[] GUITAR_POLY = {
            new Vector2(-0.7f, -1f),
            new Vector2(-1f, 0.25f),
            new Vector2(1f, 0.75f),
            new Vector2(-0.7f, -1f),
    };
    public String shape;

    public Polygon() {
        super("polygon");
    }

    @Override
    public Collection<Body> createBodies(World world, Collection<Body> bodies) {
        Collection<Body> result = new ArrayList<Body>();
        final BodyDef bodyDef = createBodyDef();
        // The plug point is the polygon's own position.
        plugPos = new Vector2(x, y);

        PolygonShape polygonShape = new PolygonShape();
        initByShapeType(polygonShape);

        FixtureDef fixtureDef = new FixtureDef();
        fixtureDef.shape = polygonShape;
        fixtureDef.friction = friction;
        fixtureDef.restitution = restitution;
        fixtureDef.density = density;
        fixtureDef.isSensor = sensor;
        fixtureDef.filter.categoryBits = 1;
        // Category 1 with mask 253 (every bit up to 128 except 2) means this body collides with
        // fixtures whose category has one of those bits, provided their own mask includes 1.
        fixtureDef.filter.maskBits = 253;

        final Body boxBody = world.createBody(bodyDef);
        boxBody.createFixture(fixtureDef);
        // The fixture keeps its own copy of the shape, so the native shape can be freed right
        // after createFixture.
        polygonShape.dispose();

        // The texture key appends width and height times ten, rounded: texture "wood" with w 2.5
        // and h 1 gives "wood_25x10".
        boxBody.setUserData(new BodyData(this, String.format("%s_%dx%d", texture, Math.round(w * 10), Math.round(h * 10)), bitmapVariants, movable, rotatable));

        result.add(boxBody);
        return result;
    }

    private void initByShapeType(PolygonShape polygonShape) {

        // A switch on a String throws NullPointerException when shape is null, so shape must be
        // set before createBodies.
        switch (shape) {
            case "weight20":
                setPresetPolygon(polygonShape, WEIGHT20_POLY);
                break;
            case "guitar":
                setPresetPolygon(polygonShape, GUITAR_POLY);
                break;
            case "fungus1":
                setPresetPolygon(polygonShape, FUNGUS1_POLY);
                break;
        }

    }

    // presets are given in unit coordinates (-1..1) and scaled to the half size of the body
    private void setPresetPolygon(PolygonShape ps, Vector2[] points) {
        Vector2[] result = new Vector2[points.length];
        for (int i = 0; i < points.length; i++) {
            // Example: the fungus1 vertex (-1, 0.82) with w 2 and h 4 becomes (-1, 1.64).
            result[i] =new Vector2( points[i].x * w / 2 , points[i].y * h / 2 );
        }
        ps.set(result);
    }

}
