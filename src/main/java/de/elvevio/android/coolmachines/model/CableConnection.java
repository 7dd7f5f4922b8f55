/*
 * Mutable pair of from and to string identifiers, set by the constructor.
 */
package de.elvevio.android.coolmachines.model;

public class CableConnection {
    public String from;
    public String to;

    public CableConnection(String from, String to) {
        this.from = from;
        this.to = to;
    }
}
