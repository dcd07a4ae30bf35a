/*
 * Stand-in for the Google Maps Android API v1 (com.google.android.maps), written for this project.
 * It is not the real library: it holds only the members this app calls, draws no map tiles and
 * talks to no service.
 */
package com.google.android.maps;

/**
 * Moves and zooms its MapView. Every change takes effect at once (no animation).
 */
public class MapController {

    private final MapView mapView;

    MapController(MapView mapView) {
        this.mapView = mapView;
    }

    public void setCenter(GeoPoint point) {
        mapView.moveTo(point);
    }

    /**
     * @return the zoom level now in use (clamped to the supported range)
     */
    public int setZoom(int zoomLevel) {
        return mapView.zoomTo(zoomLevel);
    }

    /**
     * Picks the highest zoom level at which the given spans fit in the view, keeping the centre.
     * Before the view is laid out the screen size stands in for the view size.
     */
    public void zoomToSpan(int latSpanE6, int lonSpanE6) {
        mapView.zoomTo(mapView.zoomForSpan(Math.abs(latSpanE6), Math.abs(lonSpanE6)));
    }
}
