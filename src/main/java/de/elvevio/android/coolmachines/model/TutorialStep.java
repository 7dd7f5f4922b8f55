/*
 * Public-field record of a tutorial step: trigger id and kind, two from/to coordinate pairs and
 * two image names.
 */
package de.elvevio.android.coolmachines.model;

public class TutorialStep {
    public String triggerId;
    public String trigger;
    public float fromX;
    public float fromY;
    public float toX;
    public float toY;
    public float fromX2;
    public float fromY2;
    public float toX2;
    public float toY2;
    public String image;
    public String image2;
}
