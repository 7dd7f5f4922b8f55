/*
 * Public-field data for one level: id, score, machines, text and background strings, map
 * coordinates, gravity, prerequisite level ids and tutorial steps. The lists start empty rather
 * than null.
 */
package de.elvevio.android.coolmachines.model;

import de.elvevio.android.coolmachines.machines.Machine;

import java.util.ArrayList;
import java.util.List;

public class Level {
    public String id;
    public int score = 0;
    public List<Machine> machines = new ArrayList<Machine>();
    public String lore = "";
    public String background = "";
    public int mapx, mapy;
    public float gravity = 9.81f;
    public List<String> requiresSolvedLevel = new ArrayList<String>();
    public List<TutorialStep> tutorialSteps = new ArrayList<TutorialStep>();
}
