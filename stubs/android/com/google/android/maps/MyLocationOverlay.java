/*
 * Stand-in for the Google Maps Android API v1 (com.google.android.maps), written for this project.
 * It is not the real library: it holds only the members this app calls, draws no map tiles and
 * talks to no service.
 */
package com.google.android.maps;

import android.content.Context;

/**
 * The overlay that would show the device's position. This stand-in has no location source: it
 * keeps only its enabled state and draws nothing.
 */
public class MyLocationOverlay extends Overlay {

    private boolean enabled;

    /**
     * Both arguments are ignored. The Maps API keeps the MapView so that it can draw the position
     * on it.
     */
    public MyLocationOverlay(Context context, MapView mapView) {
    }

    /**
     * @return false: no location provider is used by this stand-in
     */
    public boolean enableMyLocation() {
        enabled = true;
        return false;
    }

    public void disableMyLocation() {
        enabled = false;
    }

    /**
     * Location provider callback; nothing to do here.
     */
    public void onProviderEnabled(String provider) {
    }
}
