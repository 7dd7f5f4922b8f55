/*
 * Public-field name, sku and visibility flags describing a level pack.
 */
package de.elvevio.android.coolmachines.model;

public class LevelPackDescriptor {
    public String name;

    public String sku;

    public boolean debugOnly;

    public boolean free;

    public boolean hidden;
}
