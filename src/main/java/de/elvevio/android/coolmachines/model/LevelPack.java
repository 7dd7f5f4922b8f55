/*
 * Public-field data for a pack of levels with links to the next pack; forTesting builds a
 * one-level pack marked as a test.
 */
package de.elvevio.android.coolmachines.model;

import java.util.ArrayList;
import java.util.List;

public class LevelPack {
    public static final String TEST = "test";

    public List<Level> levelList;

    public String map;

    public String id;

    public String nextLevelPack;
    public int nextLevelPackMapX, nextLevelPackMapY;

    public String song;
    public String textColor = "colorDark";

    public static LevelPack forTesting(Level level) {
        LevelPack pack = new LevelPack();
        pack.levelList = new ArrayList<Level>();
        pack.levelList.add(level);
        pack.id = TEST;
        pack.map = TEST;
        return pack;
    }

    /**
     * TEST.equals(id) returns false for a null id instead of throwing.
     */
    public boolean isTest() {
        return TEST.equals(id);
    }
}
