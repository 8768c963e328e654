/*
 * Plain stand-in for the Google Maps v1 add-on (com.google.android.maps), which no registry
 * serves: only the members this app calls, doing what the host library does for them.
 */
package com.google.android.maps;

import android.graphics.drawable.Drawable;

/** A point of an ItemizedOverlay, with its own marker or none (the overlay's default). */
public class OverlayItem {

    final GeoPoint point;
    Drawable marker;

    public OverlayItem(GeoPoint point, String title, String snippet) {
        this.point = point;
    }

    public void setMarker(Drawable marker) {
        this.marker = marker;
    }
}
