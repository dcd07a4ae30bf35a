/*
 * Stand-in for the Google Maps Android API v1 (com.google.android.maps), written for this project.
 * It is not the real library: it holds only the members this app calls, draws no map tiles and
 * talks to no service.
 */
package com.google.android.maps;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

/**
 * An overlay of markers. Subclasses supply the items through size() and createItem(int) and call
 * populate() whenever they change. Each item's marker is drawn with its bounds placed relative to
 * the item's point, and a tap inside a marker's bounds calls onTap(index).
 */
public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {

    private final Drawable defaultMarker;
    private final List<Item> items = new ArrayList<Item>();

    public ItemizedOverlay(Drawable defaultMarker) {
        this.defaultMarker = defaultMarker;
    }

    /**
     * Sets the bounds so that the bottom centre of the drawable sits on the point.
     *
     * @return the same drawable
     */
    protected static Drawable boundCenterBottom(Drawable marker) {
        int w = width(marker);
        int h = height(marker);
        marker.setBounds(-w / 2, -h, w - w / 2, 0);
        return marker;
    }

    private static int width(Drawable d) {
        int w = d.getIntrinsicWidth();
        return w > 0 ? w : d.getBounds().width();
    }

    private static int height(Drawable d) {
        int h = d.getIntrinsicHeight();
        return h > 0 ? h : d.getBounds().height();
    }

    protected abstract Item createItem(int i);

    public abstract int size();

    /**
     * Rebuilds the item list by calling createItem(i) for every i below size().
     */
    protected final void populate() {
        items.clear();
        int n = size();
        for (int i = 0; i < n; i++) {
            items.add(createItem(i));
        }
    }

    public final Item getItem(int position) {
        return items.get(position);
    }

    /**
     * Nothing here keeps a focused item, so this does nothing.
     */
    protected void setLastFocusedIndex(int lastFocusedIndex) {
    }

    /**
     * Called when the marker of the item at index is tapped.
     *
     * @return true if the tap was handled
     */
    protected boolean onTap(int index) {
        return false;
    }

    private Drawable markerOf(Item item) {
        Drawable marker = item.getMarker(0);
        return marker != null ? marker : defaultMarker;
    }

    /**
     * The shadow pass draws nothing here, while the Maps API's ItemizedOverlay draws each marker's
     * shadow in that pass. The MapView here only ever passes shadow as false.
     */
    @Override
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
        if (shadow) {
            return;
        }
        Point p = new Point();
        for (Item item : items) {
            Drawable marker = markerOf(item);
            if (marker == null || item.getPoint() == null) {
                continue;
            }
            mapView.toPixels(item.getPoint(), p);
            int saved = canvas.save();
            canvas.translate(p.x, p.y);
            marker.draw(canvas);
            canvas.restoreToCount(saved);
        }
    }

    /**
     * Finds the topmost marker (the last drawn) whose bounds, placed at its item's point, contain
     * the tapped position, and calls onTap(index) for it.
     */
    @Override
    public boolean onTap(GeoPoint p, MapView mapView) {
        Point tap = mapView.toPixels(p, null);
        Point at = new Point();
        for (int i = items.size() - 1; i >= 0; i--) {
            Item item = items.get(i);
            Drawable marker = markerOf(item);
            if (marker == null || item.getPoint() == null) {
                continue;
            }
            mapView.toPixels(item.getPoint(), at);
            Rect bounds = new Rect(marker.getBounds());
            bounds.offset(at.x, at.y);
            if (bounds.contains(tap.x, tap.y)) {
                return onTap(i);
            }
        }
        return false;
    }
}
