/*
 * Stand-in for the Google Maps Android API v1 (com.google.android.maps), written for this project.
 * It is not the real library: it holds only the members this app calls, draws no map tiles and
 * talks to no service.
 */
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A map view without tiles. It keeps a centre, a zoom level, a satellite flag and a list of
 * overlays, fills its area with a plain colour and draws the overlays on top. Positions map to
 * pixels linearly around the centre: at zoom level z one pixel spans 360 / (256 * 2^z) degrees of
 * latitude and of longitude. A tap (touch released) is offered to the overlays from the top one
 * down until one handles it.
 */
public class MapView extends View {

    private static final int MIN_ZOOM = 1;
    private static final int MAX_ZOOM = 21;

    private static final int MAP_COLOR = Color.rgb(0xE8, 0xE4, 0xD8);
    private static final int SATELLITE_COLOR = Color.rgb(0x3A, 0x4A, 0x3A);

    private final List<Overlay> overlays = new ArrayList<Overlay>();
    private final MapController controller = new MapController(this);

    private GeoPoint center = new GeoPoint(0, 0);
    private int zoomLevel = MIN_ZOOM;
    private boolean satellite;

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The overlays drawn over the map, bottom first. The list is live: add to it directly.
     */
    public List<Overlay> getOverlays() {
        return overlays;
    }

    public MapController getController() {
        return controller;
    }

    public GeoPoint getMapCenter() {
        return center;
    }

    public int getZoomLevel() {
        return zoomLevel;
    }

    public boolean isSatellite() {
        return satellite;
    }

    public void setSatellite(boolean on) {
        if (satellite != on) {
            satellite = on;
            invalidate();
        }
    }

    /**
     * Does nothing; this stand-in shows no zoom buttons.
     */
    public void setBuiltInZoomControls(boolean on) {
    }

    void moveTo(GeoPoint point) {
        if (point != null) {
            center = point;
            invalidate();
        }
    }

    int zoomTo(int level) {
        zoomLevel = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, level));
        invalidate();
        return zoomLevel;
    }

    /**
     * The highest zoom level at which both spans (micro-degrees) fit in the view.
     */
    int zoomForSpan(int latSpanE6, int lonSpanE6) {
        int w = getWidth() > 0 ? getWidth() : getResources().getDisplayMetrics().widthPixels;
        int h = getHeight() > 0 ? getHeight() : getResources().getDisplayMetrics().heightPixels;
        for (int z = MAX_ZOOM; z > MIN_ZOOM; z--) {
            double degreesPerPixel = degreesPerPixel(z);
            if (latSpanE6 / 1E6 <= h * degreesPerPixel && lonSpanE6 / 1E6 <= w * degreesPerPixel) {
                return z;
            }
        }
        return MIN_ZOOM;
    }

    /**
     * Longitude matches the Maps API, whose world is 256 * 2^z pixels wide at zoom z. The Maps
     * API's Mercator projection stretches latitude away from the equator, but this linear scale
     * does not.
     */
    private static double degreesPerPixel(int zoom) {
        return 360.0 / (256.0 * Math.pow(2, zoom));
    }

    /**
     * Screen position of a point, relative to this view.
     *
     * @param out  filled and returned, or null for a new Point
     */
    Point toPixels(GeoPoint point, Point out) {
        if (out == null) {
            out = new Point();
        }
        double degreesPerPixel = degreesPerPixel(zoomLevel);
        double dx = (point.getLongitudeE6() - center.getLongitudeE6()) / 1E6 / degreesPerPixel;
        double dy = (point.getLatitudeE6() - center.getLatitudeE6()) / 1E6 / degreesPerPixel;
        out.x = (int) Math.round(getWidth() / 2.0 + dx);
        out.y = (int) Math.round(getHeight() / 2.0 - dy);
        return out;
    }

    /**
     * The position under a pixel of this view.
     */
    GeoPoint fromPixels(float x, float y) {
        double degreesPerPixel = degreesPerPixel(zoomLevel);
        double lat = center.getLatitudeE6() / 1E6 - (y - getHeight() / 2.0) * degreesPerPixel;
        double lon = center.getLongitudeE6() / 1E6 + (x - getWidth() / 2.0) * degreesPerPixel;
        return new GeoPoint((int) (lat * 1E6), (int) (lon * 1E6));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawColor(satellite ? SATELLITE_COLOR : MAP_COLOR);
        for (Overlay overlay : new ArrayList<Overlay>(overlays)) {
            overlay.draw(canvas, this, false);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || !isClickable()) {
            return super.onTouchEvent(event);
        }
        switch (event.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            return true;
        case MotionEvent.ACTION_UP:
            dispatchTap(fromPixels(event.getX(), event.getY()));
            performClick();
            return true;
        // Drag moves are used up without panning. The Maps API's MapView scrolls the map under a
        // drag and zooms on a pinch.
        default:
            return true;
        }
    }

    private boolean dispatchTap(GeoPoint point) {
        List<Overlay> snapshot = new ArrayList<Overlay>(overlays);
        for (int i = snapshot.size() - 1; i >= 0; i--) {
            if (snapshot.get(i).onTap(point, this)) {
                invalidate();
                return true;
            }
        }
        return false;
    }
}
