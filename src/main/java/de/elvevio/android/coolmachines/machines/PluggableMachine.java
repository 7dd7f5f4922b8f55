package de.elvevio.android.coolmachines.machines;

import com.badlogic.gdx.math.Vector2;

import de.elvevio.android.coolmachines.model.ActivationEffect;

/**
 * Base class for a machine with plug.
 * 
 */
public abstract class PluggableMachine extends Machine {

	/**
	 * Plug position.
	 */
	public Vector2 plugPos;
	/**
	 * Neither this nor plugPos is set by the constructor; both stay null until assigned.
	 */
	public ActivationEffect activationEffect;
	
	public PluggableMachine(String type) {
		super(type);
	}

}
