/*
 * Stand-in for the Google Maps Android API v1 (com.google.android.maps), written for this project.
 * It is not the real library: it holds only the members this app calls, draws no map tiles and
 * talks to no service.
 */
package com.google.android.maps;

import android.graphics.Canvas;

/**
 * Something drawn over a MapView that may react to taps.
 */
public abstract class Overlay {

    /**
     * Draws the overlay. The MapView calls it once per frame with shadow false.
     */
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
    }

    /**
     * A tap on the map at the given position.
     *
     * @return true if the tap was handled, so that overlays below it do not see it
     */
    public boolean onTap(GeoPoint p, MapView mapView) {
        return false;
    }
}
