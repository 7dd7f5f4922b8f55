/*
 * Public-field record for one placed item: type, subtype, position, angle and flags.
 */
package de.elvevio.android.coolmachines.model;

public class LevelItem {
    public String id;
    public String machineType;
    public boolean solver;
    public float x, y;
    public int angle;
    public boolean movable;
    public String subtype;


}
