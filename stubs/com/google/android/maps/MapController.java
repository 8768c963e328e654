/*
 * Plain stand-in for the Google Maps v1 add-on (com.google.android.maps), which no registry
 * serves: only the members this app calls, doing what the host library does for them.
 */
package com.google.android.maps;

/** Moves and zooms its MapView. */
public class MapController {

    private final MapView mapView;

    MapController(MapView mapView) {
        this.mapView = mapView;
    }

    public void setCenter(GeoPoint point) {
        mapView.center = point;
        mapView.invalidate();
    }

    /** The stand-in moves at once. */
    public void animateTo(GeoPoint point) {
        setCenter(point);
    }

    /** Takes the closest zoom level at which the spans, around the centre, fit in the view. */
    public void zoomToSpan(int latSpanE6, int lonSpanE6) {
        GeoPoint center = mapView.center;
        GeoPoint north = new GeoPoint(center.getLatitudeE6() + latSpanE6 / 2, center.getLongitudeE6());
        GeoPoint south = new GeoPoint(center.getLatitudeE6() - latSpanE6 / 2, center.getLongitudeE6());
        int zoom = MapView.MAX_ZOOM;
        while (zoom > MapView.MIN_ZOOM
                && (lonSpanE6 / 1e6 / 360 * MapView.worldSize(zoom) > mapView.viewWidth()
                || MapView.worldY(south, zoom) - MapView.worldY(north, zoom) > mapView.viewHeight())) {
            zoom--;
        }
        mapView.zoom = zoom;
        mapView.invalidate();
    }

    /** Zooms in one level keeping the point under that pixel there; false at the top level. */
    public boolean zoomInFixing(int x, int y) {
        if (mapView.zoom >= MapView.MAX_ZOOM) {
            return false;
        }
        GeoPoint fixed = mapView.getProjection().fromPixels(x, y);
        int zoom = ++mapView.zoom;
        mapView.center = MapView.fromWorld(
                MapView.worldX(fixed, zoom) - (x - mapView.viewWidth() / 2.0),
                MapView.worldY(fixed, zoom) - (y - mapView.viewHeight() / 2.0), zoom);
        mapView.invalidate();
        return true;
    }
}
