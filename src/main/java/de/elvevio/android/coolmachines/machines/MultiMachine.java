/*
 * Builds a composite machine by asking each child to create its bodies and collecting them in
 * array order.
 */
package de.elvevio.android.coolmachines.machines;

import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.physics.box2d.World;

import java.util.ArrayList;
import java.util.Collection;

/** A composite machine. */
public class MultiMachine extends Machine {

	private Machine[] machines;
	
	public MultiMachine() {
		super("multi");
	}
	
	@Override
	public Collection<Body> createBodies(World world, Collection<Body> previousBodies) {
		Collection<Body> bodies = new ArrayList<Body>();
		// `machines` must be set first. Each child's parent is assigned only after its bodies
		// exist.
		for(Machine m : machines) {
			bodies.addAll(m.createBodies(world, previousBodies));
			m.setParent(this);
		}
		return bodies;
	}

	public Machine[] getMachines() {
		return machines;
	}

	public void setMachines(Machine[] machines) {
		this.machines = machines;
	}
	
	
}
