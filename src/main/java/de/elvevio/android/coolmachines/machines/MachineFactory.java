package de.elvevio.android.coolmachines.machines;

import de.elvevio.android.gameengine.BitmapCache;

/**
 * Factory to produce machines.
 * 
 */
@Deprecated
public class MachineFactory {

	/**
	 * Need access to the texture cache
	 */
	private BitmapCache bitmapCache;

	/**
	 * Keeps the given cache as passed, without a null check.
	 */
	public MachineFactory(BitmapCache bitmapCache) {
		super();
		this.bitmapCache = bitmapCache;
	}

}
