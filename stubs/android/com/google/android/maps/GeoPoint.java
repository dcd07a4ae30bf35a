/*
 * Stand-in for the Google Maps Android API v1 (com.google.android.maps), written for this project.
 * It is not the real library: it holds only the members this app calls, draws no map tiles and
 * talks to no service.
 */
package com.google.android.maps;

/**
 * A position in micro-degrees (degrees times 1E6).
 */
public class GeoPoint {

    private final int latitudeE6;
    private final int longitudeE6;

    public GeoPoint(int latitudeE6, int longitudeE6) {
        this.latitudeE6 = latitudeE6;
        this.longitudeE6 = longitudeE6;
    }

    public int getLatitudeE6() {
        return latitudeE6;
    }

    public int getLongitudeE6() {
        return longitudeE6;
    }

    @Override
    public String toString() {
        return latitudeE6 + "," + longitudeE6;
    }
}
