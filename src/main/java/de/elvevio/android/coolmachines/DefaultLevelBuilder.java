/*
 * Turns a Level model into Box2D bodies. The level is either found by id in a pack or given
 * directly, and createLevel asks each machine, in list order, to create its bodies in the given
 * world and gathers them into one list.
 */
package de.elvevio.android.coolmachines;

import android.util.Log;

import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.physics.box2d.World;

import de.elvevio.android.coolmachines.machines.Machine;
import de.elvevio.android.coolmachines.model.Level;
import de.elvevio.android.coolmachines.model.LevelPack;

import java.util.ArrayList;
import java.util.Collection;

public class DefaultLevelBuilder implements LevelBuilder {

    Level level;

    public DefaultLevelBuilder(LevelPack pack, String levelId) {
        // Case-insensitive match that takes the first level with that id; if no level matches,
        // level stays null.
        for (Level l : pack.levelList) {
            if (levelId.equalsIgnoreCase(l.id)) {
                level = l;
                break;
            }
        }
    }

    public DefaultLevelBuilder(Level l) {
        this.level = l;
    }

    @Override
    public Collection<Body> createLevel(World world) {
        ArrayList<Body> bodies = new ArrayList<>();
        Log.i(this.getClass().getSimpleName(), "creating level " + level.id);
        for (Machine machine : level.machines) {
            createBodiesForMachine(world, bodies, machine);
        }
        return bodies;
    }

    public void createBodiesForMachine(World world, Collection<Body> bodies, Machine machine) {
        Log.i(this.getClass().getSimpleName(), "creating bodies for machine type " + machine.getType() + " at " + machine.getX() + ";" + machine.getY());
        // Each machine receives the bodies created so far and its own are appended afterwards, so
        // later machines in the list get the earlier machines' bodies.
        bodies.addAll(machine.createBodies(world, bodies));
    }

    @Override
    public int calcScore() {
        return level.score;
    }

    @Override
    public Level getLevel() {
        return level;
    }
}
