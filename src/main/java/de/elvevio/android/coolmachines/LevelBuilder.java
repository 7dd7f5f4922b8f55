package de.elvevio.android.coolmachines;

import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.physics.box2d.World;

import de.elvevio.android.coolmachines.model.Level;

import java.util.Collection;

/**
 * Creates Box2D bodies for a level and reports the level and its score.
 */
interface LevelBuilder {
    /**
     * creates the level's bodies in the given world
     * @param world
     */
    Collection<Body> createLevel(World world);

    int calcScore();

    Level getLevel();
}
