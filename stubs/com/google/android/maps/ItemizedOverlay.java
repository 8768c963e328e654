/*
 * Plain stand-in for the Google Maps v1 add-on (com.google.android.maps), which no registry
 * serves: only the members this app calls, doing what the host library does for them.
 */
package com.google.android.maps;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;

/**
 * Draws a marker at each item's point, in the order getIndexToDraw gives, and hit-tests a tap
 * against the markers' bounds, last drawn first.
 */
public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {

    private final Drawable defaultMarker;
    private final ArrayList<Item> items = new ArrayList<Item>();

    public ItemizedOverlay(Drawable defaultMarker) {
        this.defaultMarker = defaultMarker;
    }

    /** Sets the bounds so that the marker's bottom centre sits on the point. */
    protected static Drawable boundCenterBottom(Drawable marker) {
        int width = marker.getIntrinsicWidth();
        int height = marker.getIntrinsicHeight();
        marker.setBounds(-width / 2, -height, width - width / 2, 0);
        return marker;
    }

    protected abstract Item createItem(int i);

    public abstract int size();

    protected final void populate() {
        items.clear();
        for (int i = 0; i < size(); i++) {
            items.add(createItem(i));
        }
    }

    protected int getIndexToDraw(int drawingOrder) {
        return drawingOrder;
    }

    protected boolean onTap(int index) {
        return false;
    }

    private Drawable markerOf(Item item) {
        return item.marker != null ? item.marker : defaultMarker;
    }

    @Override
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
        Point point = new Point();
        for (int i = 0; i < items.size(); i++) {
            Item item = items.get(getIndexToDraw(i));
            if (item != null) {
                mapView.getProjection().toPixels(item.point, point);
                canvas.save();
                canvas.translate(point.x, point.y);
                markerOf(item).draw(canvas);
                canvas.restore();
            }
        }
    }

    @Override
    public boolean onTap(GeoPoint tap, MapView mapView) {
        Point tapPoint = mapView.getProjection().toPixels(tap, null);
        Point point = new Point();
        for (int i = items.size() - 1; i >= 0; i--) {
            int index = getIndexToDraw(i);
            Item item = items.get(index);
            if (item != null) {
                mapView.getProjection().toPixels(item.point, point);
                Rect bounds = new Rect(markerOf(item).getBounds());
                bounds.offset(point.x, point.y);
                if (bounds.contains(tapPoint.x, tapPoint.y)) {
                    return onTap(index);
                }
            }
        }
        return false;
    }
}
