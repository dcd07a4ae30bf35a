/*
 * Stand-in for the Google Maps Android API v1 (com.google.android.maps), written for this project.
 * It is not the real library: it holds only the members this app calls, draws no map tiles and
 * talks to no service.
 */
package com.google.android.maps;

import android.graphics.drawable.Drawable;

/**
 * One marker of an ItemizedOverlay: a position with an optional title and snippet.
 */
public class OverlayItem {

    private final GeoPoint point;
    private final String title;
    private final String snippet;

    public OverlayItem(GeoPoint point, String title, String snippet) {
        this.point = point;
        this.title = title;
        this.snippet = snippet;
    }

    public GeoPoint getPoint() {
        return point;
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }

    /**
     * The marker to draw for this item, or null to use the overlay's default marker. Subclasses
     * override it; stateBitset is 0 in this stand-in.
     */
    public Drawable getMarker(int stateBitset) {
        // This is always null because this stub has no setMarker. In the Maps API it returns the
        // drawable given to setMarker.
        return null;
    }
}
