/*
 * Enumeration of effect kinds; its only constant is powerup.
 */
package de.elvevio.android.coolmachines.model;

public enum ActivationEffect {
    powerup
}
