/*
 * Draws the device's position as a filled circle on a MapView and, while compass readings arrive,
 * a line from it toward the heading. enableMyLocation seeds the fix from the best last known
 * location and then registers for updates from each enabled provider, and every fix goes through
 * onLocationChanged, which keeps it only if LocationUtils.isBetterLocation accepts it. Location
 * and sensor callbacks both call postInvalidate, and draw reads the stored fix, converts it to
 * microdegrees and then to pixels through the map's projection. The disable methods unregister
 * this same listener, and disableCompass also clears hasHeading so the line stops being drawn.
 */
package com.pellelia.metro.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.pellelia.metro.LocationUtils;

/**
 * Draws the device's location on the map, and its heading while the compass is on. The location
 * starts from the best last known fix, and a new fix replaces it only when LocationUtils judges it
 * better.
 */
public class MyLocationOverlay extends Overlay implements LocationListener, SensorEventListener {

    /**
     * Circle radius and heading-line length, in canvas pixels.
     */
    private static final float RADIUS = 8;
    private static final float HEADING_LENGTH = 24;

    private final MapView mapView;
    private final LocationManager locationManager;
    private final SensorManager sensorManager;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Null until a first fix is accepted; until then getMyLocation returns null and draw paints
     * nothing.
     */
    private Location location;
    /**
     * Set by the first sensor reading and cleared by disableCompass; heading is read by draw only
     * while this is true.
     */
    private boolean hasHeading;
    private float heading;

    public MyLocationOverlay(Context context, MapView mapView) {
        this.mapView = mapView;
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        paint.setColor(0xFF1565C0);
        paint.setStrokeWidth(3);
    }

    public void enableMyLocation() {
        // Sending the last known fix through onLocationChanged puts it through the same comparison
        // as live fixes; with no stored fix it is accepted, as RulesTest shows for a null current
        // fix.
        Location lastKnown = LocationUtils.getBestLastKnownLocation(locationManager);
        if (lastKnown != null) {
            onLocationChanged(lastKnown);
        }
        for (String provider : locationManager.getProviders(true)) {
            // Zero minimum time and zero minimum distance ask each provider for every update it
            // produces.
            locationManager.requestLocationUpdates(provider, 0, 0, this);
        }
    }

    public void disableMyLocation() {
        locationManager.removeUpdates(this);
    }

    public void enableCompass() {
        Sensor orientationSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
        if (orientationSensor != null) {
            // getDefaultSensor gives null on a device without an orientation sensor; then nothing
            // registers and no heading is ever drawn.
            sensorManager.registerListener(this, orientationSensor, SensorManager.SENSOR_DELAY_UI);
        }
    }

    public void disableCompass() {
        sensorManager.unregisterListener(this);
        hasHeading = false;
    }

    /**
     * The current fix in microdegrees, or null without one.
     */
    public GeoPoint getMyLocation() {
        if (location == null) {
            return null;
        }
        // Example: a latitude of 38.898303 becomes 38898303 after multiplying by 1e6 and rounding.
        return new GeoPoint((int) Math.round(location.getLatitude() * 1e6),
                (int) Math.round(location.getLongitude() * 1e6));
    }

    @Override
    public void onLocationChanged(Location newLocation) {
        if (LocationUtils.isBetterLocation(newLocation, location)) {
            location = newLocation;
            // postInvalidate only schedules a redraw and may be called from any thread; a rejected
            // fix triggers no redraw.
            mapView.postInvalidate();
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // For an orientation sensor, values[0] is the azimuth in degrees.
        heading = event.values[0];
        hasHeading = true;
        mapView.postInvalidate();
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
        GeoPoint myLocation = getMyLocation();
        if (myLocation == null) {
            return;
        }
        // The projection maps the fix to screen pixels for the map's current position and zoom.
        Point point = mapView.getProjection().toPixels(myLocation, null);
        canvas.drawCircle(point.x, point.y, RADIUS, paint);
        if (hasHeading) {
            // The heading is in degrees clockwise from north, which points up the map.
            double radians = Math.toRadians(heading);
            // Example: heading 90 gives sin 1 and cos 0, so the line runs 24 px straight right
            // (east); heading 0 runs 24 px up, since screen y grows downward.
            canvas.drawLine(point.x, point.y,
                    point.x + (float) (HEADING_LENGTH * Math.sin(radians)),
                    point.y - (float) (HEADING_LENGTH * Math.cos(radians)), paint);
        }
    }
}
