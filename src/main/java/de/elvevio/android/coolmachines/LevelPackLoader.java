/*
 * Reads level packs from JSON assets and supplies the Gson that decodes the polymorphic machine
 * list. getGson registers a RuntimeTypeAdapterFactory that reads each machine's "type" field to
 * pick its subclass. Asset packs and levels loaded in the editor therefore share one mapping from
 * labels to classes.
 */
package de.elvevio.android.coolmachines;

import android.content.res.AssetManager;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.typeadapters.RuntimeTypeAdapterFactory;

import de.elvevio.android.coolmachines.machines.Ball;
import de.elvevio.android.coolmachines.machines.Box;
import de.elvevio.android.coolmachines.machines.Button;
import de.elvevio.android.coolmachines.machines.Cable;
import de.elvevio.android.coolmachines.machines.Cannon;
import de.elvevio.android.coolmachines.machines.ConveyorBelt;
import de.elvevio.android.coolmachines.machines.Door;
import de.elvevio.android.coolmachines.machines.Lamp;
import de.elvevio.android.coolmachines.machines.Machine;
import de.elvevio.android.coolmachines.machines.Machinist;
import de.elvevio.android.coolmachines.machines.MultiMachine;
import de.elvevio.android.coolmachines.machines.Pendulum;
import de.elvevio.android.coolmachines.machines.Polygon;
import de.elvevio.android.coolmachines.machines.Rope;
import de.elvevio.android.coolmachines.machines.Seesaw;
import de.elvevio.android.coolmachines.machines.Sensor;
import de.elvevio.android.coolmachines.machines.Triangle;
import de.elvevio.android.coolmachines.model.LevelPack;

import java.io.InputStream;
import java.io.InputStreamReader;

public class LevelPackLoader {

    public static LevelPack loadLevelPack(AssetManager assets, String packId) {
        Gson gson = getGson();
        // Pack id "main" would open the asset levelpack_main.json.
        try (InputStream is = assets.open("levelpack_" + packId + ".json")) {
            InputStreamReader isr = new InputStreamReader(is);


            return gson.fromJson(isr, LevelPack.class);

        } catch (Exception e) {
            // Any failure, such as a missing asset or bad JSON, yields null after it is logged.
            Log.e("LevelPack", "could not read level", e);
            return null;
        }
    }

    public static Gson getGson() {
        // A new Gson is built on each call. A machine object such as {"type":"ball",...} decodes
        // as Ball, while a label not registered below makes parsing fail, so a new machine class
        // needs its own registerSubtype line with its label.
        final RuntimeTypeAdapterFactory<Machine> adapter = RuntimeTypeAdapterFactory.of(Machine.class, "type")
                .registerSubtype(Box.class, "box")
                .registerSubtype(Polygon.class, "polygon")
                .registerSubtype(Ball.class, "ball")
                .registerSubtype(Button.class, "button")
                .registerSubtype(Seesaw.class, "seesaw")
                .registerSubtype(Door.class, "door")
                .registerSubtype(Cable.class, "cable")
                .registerSubtype(Sensor.class, "sensor")
                .registerSubtype(Pendulum.class, "pendulum")
                .registerSubtype(Triangle.class, "triangle")
                .registerSubtype(Rope.class, "rope")
                .registerSubtype(MultiMachine.class, "multi")
                .registerSubtype(Lamp.class, "lamp")
                .registerSubtype(Cannon.class, "cannon")
                .registerSubtype(Machinist.class, "machinist")
                .registerSubtype(ConveyorBelt.class, "conveyorbelt");
        return new GsonBuilder().registerTypeAdapterFactory(adapter).create();
    }
}
