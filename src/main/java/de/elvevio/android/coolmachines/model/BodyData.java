/*
 * Couples a Machine with the drawing and editing data for one physics body, in one of two forms
 * set up by the two constructors. The line form holds a color, a width and a link to another Body.
 * The bitmap form holds a bitmap name, a variant count and move and rotate flags. Setters let
 * either form be changed afterwards.
 */
package de.elvevio.android.coolmachines.model;

import android.graphics.RectF;

import com.badlogic.gdx.physics.box2d.Body;

import de.elvevio.android.coolmachines.machines.Machine;

public class BodyData {
    private String bitmapName;
    private int bitmapVariants = 0;
    /**
     * Final and created by both constructors, so getRectF hands out the same instance each time,
     * and callers fill it in place rather than replace it.
     */
    private final RectF rectF;
    private Machine machine;
    private boolean moveable;
    private boolean rotatable;
    private int lineColor;
    private float lineWidth;
    private Body prevBody;

    /**
     * Line form: bitmapName becomes an empty string, bitmapVariants stays 0 and both flags are
     * false.
     */
    public BodyData(Machine machine, int lineColor, float lineWidth, Body prevBody){
        this.machine = machine;
        this.bitmapName = "";
        this.moveable = this.rotatable = false;
        this.lineColor = lineColor;
        this.lineWidth = lineWidth;
        this.rectF = new RectF();
        this.prevBody = prevBody;
    }

    /**
     * Bitmap form: lineColor and lineWidth stay 0 and prevBody stays null.
     */
    public BodyData(Machine machine, String bitmapName, int bitmapVariants, boolean moveable, boolean rotatable) {
        this.machine = machine;
        this.bitmapName = bitmapName;
        this.bitmapVariants = bitmapVariants;
        this.moveable = moveable;
        this.rotatable = rotatable;
        this.rectF = new RectF();
    }

    public Machine getMachine() {
        return machine;
    }

    public void setBitmapName(String bitmapName) {
        this.bitmapName = bitmapName;
    }

    public String getBitmapName() {
        return bitmapName;
    }

    public int getBitmapVariants() {
        return bitmapVariants;
    }

    public void setBitmapVariants(int variants) {
        this.bitmapVariants = variants;
    }

    public RectF getRectF() {
        return rectF;
    }

    public void setMachine(Machine machine) {
        this.machine = machine;
    }

    public boolean isMoveable() {
        return moveable;
    }

    @SuppressWarnings("SameReturnValue")
    public boolean isRotatable() {
        return rotatable;
    }

    @SuppressWarnings("UnusedDeclaration")
    public void setMoveable(boolean moveable) {
        this.moveable = moveable;
    }

    @SuppressWarnings("SameParameterValue")
    public void setRotatable(boolean rotatable) {
        this.rotatable = rotatable;
    }

    public int getLineColor() {
        return lineColor;
    }

    public float getLineWidth() {
        return lineWidth;
    }

    public Body getPrevBody() {
        return prevBody;
    }

    public void setLineWidth(float lineWidth) {
        this.lineWidth = lineWidth;
    }

    public void setLineColor(int lineColor) {
        this.lineColor = lineColor;
    }

    public void setPrevBody(Body prevBody) {
        this.prevBody = prevBody;
    }
}
