package com.obrilio.locationservice;

/**
 * indoor location coordinates.
 */
public class IndoorLocation {
    /** x coordinate */
    public float x;

    /** y coordinate */
    public float y;

    /**
     * Plain holder; x and y are public and mutable.
     */
    public IndoorLocation(float x, float y) {
        this.x = x;
        this.y = y;
    }
}
