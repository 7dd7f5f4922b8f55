/*
 * Creates a button as one static rectangle that stays where it is placed. Its texture key is
 * prefixed with button_ and holds its size times ten.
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

/**
 * Button
 */
public class Button extends Machine {

	
	public Button() {
		super("button");
	}

	@Override
	public Collection<Body> createBodies(World world, Collection<Body> existingBodies) {
        Collection<Body> bodies = new ArrayList<>();
        BodyDef allBodyDef = this.createBodyDef();
        // This replaces the type chosen by createBodyDef, so contacts and gravity never move the
        // button.
        allBodyDef.type = BodyDef.BodyType.StaticBody; //no rotating on a button

        PolygonShape shape = new PolygonShape();
        shape.setAsBox(w / 2, h / 2);

        FixtureDef fixtureDef = new FixtureDef();
        fixtureDef.shape = shape;
        fixtureDef.friction = friction;
        fixtureDef.restitution = restitution;
        fixtureDef.density = density;
        fixtureDef.isSensor = false;
        fixtureDef.filter.categoryBits = 1;
        fixtureDef.filter.maskBits = 253;

        Body allBody = world.createBody(allBodyDef);
        allBody.createFixture(fixtureDef);
        shape.dispose();
        // Rotatable is always passed as false, whatever the machine's own field says; movable
        // still comes from the machine.
        allBody.setUserData(new BodyData(this, String.format("button_%s_%dx%d", texture, Math.round(w * 10), Math.round(h * 10)), bitmapVariants, movable, false));
        bodies.add(allBody);
        return bodies;
	}

}
