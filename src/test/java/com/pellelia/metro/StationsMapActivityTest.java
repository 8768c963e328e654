/*
 * Drives the station map through Robolectric. Each test opens the activity with an intent and lets
 * the main looper run. It then feeds in taps, menu clicks or a location fix and checks the map's
 * centre, its zoom level or the next activity started. Screen positions are always worked out from
 * GeoPoints through map.getProjection(), so the checks hold at whatever size the view lays out to.
 */
package com.pellelia.metro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StationsMapActivityTest {

    private static final GeoPoint DEFAULT_CENTRE = new GeoPoint(38898314, -77028077);
    private static final GeoPoint SHADY_GROVE = new GeoPoint(39119819, -77164921);

    private StationsMapActivity activity;
    private MapView map;

    @Before
    public void setUp() throws Exception {
        // Starts a WMATA server on a free port and stops it at once, which leaves the wmata.api
        // property naming a port where nothing answers.
        TestSupport.refuse();
    }

    private void open(Intent intent) {
        // setup() takes the activity through create, start, resume and becoming visible; idling
        // the main looper then runs what those steps posted, so the map has a size before any
        // projection is used.
        activity = Robolectric.buildActivity(StationsMapActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        map = activity.findViewById(R.id.map);
    }

    private void openPlainly() {
        open(MetroUtils.getMapIntent(RuntimeEnvironment.getApplication()));
    }

    private void assertCentredOn(GeoPoint point) {
        Point pixel = map.getProjection().toPixels(point, null);
        // The projection rounds viewWidth() / 2.0, so an odd width lands half a pixel off: with
        // width 481 the centre comes out at 241 while 481 / 2 is 240, hence the tolerance of 1.
        assertEquals(map.getWidth() / 2, pixel.x, 1);
        assertEquals(map.getHeight() / 2, pixel.y, 1);
    }

    /** Taps the middle of a marker standing on the point. */
    private void tapMarkerOf(GeoPoint point) {
        Point pixel = map.getProjection().toPixels(point, null);
        // A marker bounded with its bottom centre on the point lies above it, and Rect.contains
        // leaves the bottom edge out, so a tap exactly on the point would miss it.
        tap(pixel.x, pixel.y - 6, SystemClock.uptimeMillis());
    }

    private void tap(float x, float y, long time) {
        // Down and up at one place with no move between, so the map view never starts dragging and
        // offers the up to its overlays as a tap.
        map.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    private Intent opened() {
        // Null when nothing was started, which the zoom-15 test relies on.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void openedPlainlyItCentresOnTheDefaultPointAtTheWideSpan() {
        openPlainly();
        // Proves layout has run; with a zero width the map would measure itself as the screen.
        assertTrue(map.getWidth() > 0);
        assertCentredOn(DEFAULT_CENTRE);
        assertTrue(map.getZoomLevel() < 15);
    }

    @Test
    public void openedFromTheStationScreenItCentresOnThatStation() {
        StationActivity station = Robolectric.buildActivity(StationActivity.class,
                MetroUtils.getViewStationIntent(RuntimeEnvironment.getApplication(), "A15")).setup().get();
        shadowOf(station).clickMenuItem(R.id.mapMenu);
        // Opens the very intent the station screen started from its map menu item.
        open(shadowOf(station).getNextStartedActivity());
        assertCentredOn(SHADY_GROVE);
        assertTrue(map.getZoomLevel() >= 15);
    }

    @Test
    public void aTapOnAStationMarkerOpensThatStation() {
        openPlainly();
        tapMarkerOf(new GeoPoint(38897723, -77006745));
        assertEquals(MetroUtils.getStationUri("B03"), opened().getData());
    }

    @Test
    public void fromZoom15EntranceMarkersOpenTheirStationAndStationMarkersNoLongerAnswer() {
        open(MetroUtils.getMapStationIntent(RuntimeEnvironment.getApplication(), "A15"));
        tapMarkerOf(SHADY_GROVE);
        // At this zoom a tap on the station marker starts nothing.
        assertNull(opened());
        tapMarkerOf(new GeoPoint(39120219, -77165221)); // its escalator entrance
        assertEquals(MetroUtils.getStationUri("A15"), opened().getData());
    }

    @Test
    public void aDoubleTapZoomsInOneLevelKeepingTheTappedPoint() {
        openPlainly();
        int zoom = map.getZoomLevel();
        // Read at the old zoom so the same point can be found again afterwards.
        GeoPoint tapped = map.getProjection().fromPixels(20, 30);
        long time = SystemClock.uptimeMillis();
        tap(20, 30, time);
        // 150 ms after the first tap, well inside Android's default double-tap timeout.
        tap(20, 30, time + 150);
        assertEquals(zoom + 1, map.getZoomLevel());
        Point pixel = map.getProjection().toPixels(tapped, null);
        // The point went through microdegree rounding, so its pixel may drift by one.
        assertEquals(20, pixel.x, 1);
        assertEquals(30, pixel.y, 1);
    }

    @Test
    public void myLocationLeavesTheMapWithoutAFixAndMovesToOne() {
        openPlainly();
        shadowOf(activity).clickMenuItem(R.id.myLocation);
        assertCentredOn(DEFAULT_CENTRE);

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(39.084215);
        fix.setLongitude(-77.146424);
        fix.setTime(System.currentTimeMillis());
        LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).simulateLocation(fix);
        // Lets the location update posted to the main looper reach the activity before the second
        // click.
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(activity).clickMenuItem(R.id.myLocation);
        assertCentredOn(new GeoPoint(39084215, -77146424));
    }
}
