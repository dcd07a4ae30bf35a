/*
 * Stand-in for the Google Maps Android API v1 (com.google.android.maps), written for this project.
 * It is not the real library: it holds only the members this app calls, draws no map tiles and
 * talks to no service.
 */
package com.google.android.maps;

import android.app.Activity;

/**
 * Base of the activities that show a MapView. Nothing more than an Activity here.
 */
public abstract class MapActivity extends Activity {

    /**
     * Whether the activity is showing route information.
     */
    protected abstract boolean isRouteDisplayed();
}
