package de.elvevio.android.gameengine;

import android.content.Context;
import android.media.SoundPool;
import android.util.Log;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Maps raw sound resources to the ids that a SoundPool gave them when they were loaded.
 */
public class SoundMap {
    private static final Map<SoundPool, Map<Integer, Integer>> SOUNDS = new WeakHashMap<>();

    /**
     * Loads every raw resource, the int fields of rawResources (R.raw), into the pool.
     */
    public static synchronized void loadAll(Context context, SoundPool soundPool, Class<?> rawResources) {
        Map<Integer, Integer> sounds = new HashMap<>();
        for (Field field : rawResources.getFields()) {
            try {
                int resId = field.getInt(null);
                sounds.put(resId, soundPool.load(context, resId, 1));
            } catch (IllegalAccessException e) {
                Log.e(SoundMap.class.getSimpleName(), "could not load sound " + field.getName(), e);
            }
        }
        SOUNDS.put(soundPool, sounds);
    }

    /**
     * Plays a raw resource loaded by loadAll; an unknown one plays nothing.
     */
    public static synchronized void play(SoundPool soundPool, int rawResId, float volume) {
        Map<Integer, Integer> sounds = SOUNDS.get(soundPool);
        Integer soundId = sounds == null ? null : sounds.get(rawResId);
        if (soundId == null) {
            Log.w(SoundMap.class.getSimpleName(), "sound not loaded: " + rawResId);
            return;
        }
        soundPool.play(soundId, volume, volume, 1, 0, 1f);
    }
}
