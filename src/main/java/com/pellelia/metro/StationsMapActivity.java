/*
 * Shows metro stations and their entrances as markers on a map, switching between the two sets at
 * zoom level 15, and opens a station's detail screen when a marker is tapped. initUi queries the
 * provider for every station and every entrance, hands each managed cursor to its own
 * ItemizedOverlay, and adds a location overlay after them. handleIntent then centers the map on
 * the station named in the intent's data, on the device's location, or on a fixed default, using a
 * tighter span for a station. Location and compass updates run only between onResume and onPause,
 * and analytics start and stop with onStart and onStop.
 */
package com.pellelia.metro;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;

import com.google.android.gms.ads.AdView;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;
import com.pellelia.metro.data.Entrance;
import com.pellelia.metro.data.Station;
import com.pellelia.metro.view.MyLocationOverlay;

public class StationsMapActivity extends MapActivity {
    /**
     * Zoom level at which the map switches from station markers to entrance markers: below it only
     * StationsOverlay draws and accepts taps, at or above it only EntrancesOverlay does.
     */
    private final static int ENTRANCE_ZOOM_LEVEL = 15;

    private MapView mapView;
    /**
     * Built in initUi and read by handleIntent and goToMyLocation for the current fix.
     */
    private MyLocationOverlay myLocationOverlay;
    private AdView adView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initUi();
        // The intent is applied only on a fresh start; when savedInstanceState is present the
        // activity is being recreated, so the map is not moved back to the intent's target.
        if (savedInstanceState == null) {
            handleIntent();
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        App.trackPageView(this, null);
        // setIntent must come before handleIntent, which reads getIntent() and would otherwise
        // still see the intent that first started the activity.
        setIntent(intent);
        handleIntent();
    }

    @Override
    protected void onStart() {
        super.onStart();
        App.startAnalytics(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        AdUtils.onResume(adView);
        // Location and compass updates are switched on here and off in onPause, so the overlay
        // listens only while the activity is in the foreground.
        myLocationOverlay.enableMyLocation();
        myLocationOverlay.enableCompass();
    }

    @Override
    protected void onPause() {
        AdUtils.onPause(adView);
        super.onPause();
        myLocationOverlay.disableMyLocation();
        myLocationOverlay.disableCompass();
    }

    @Override
    protected void onStop() {
        super.onStop();
        App.stopAnalytics(this);
    }

    @Override
    protected void onDestroy() {
        AdUtils.onDestroy(adView);
        super.onDestroy();
    }

    private void initUi() {
        setContentView(R.layout.stations_map);
        mapView = (MapView) findViewById(R.id.map);
        mapView.setBuiltInZoomControls(true);

        // Every station with its id, name and coordinates; managedQuery ties the cursor's life to
        // this activity, and the overlay keeps reading from it to build items and handle taps.
        Cursor stationCursor = managedQuery(
                Station.CONTENT_URI,
                new String[] {
                        Station.ID,
                        Station.NAME,
                        Station.LATITUDE,
                        Station.LONGITUDE,
                },
                null, null, null);
        mapView.getOverlays().add(new StationsOverlay(stationCursor));

        // The entrance query also asks for Station.NAME, which the provider supplies by joining
        // each entrance to its station, so a tapped entrance can report its station's name.
        Cursor entranceCursor = managedQuery(
                Entrance.CONTENT_URI,
                new String[] {
                        Entrance.STATION,
                        Entrance.LATITUDE,
                        Entrance.LONGITUDE,
                        Entrance.ELEVATOR,
                        Station.NAME,
                },
                null, null, null);
        mapView.getOverlays().add(new EntrancesOverlay(entranceCursor));

        // Added after the two marker overlays, so it is last in the overlay list.
        myLocationOverlay = new MyLocationOverlay(this, mapView);
        mapView.getOverlays().add(myLocationOverlay);

        adView = AdUtils.init(this);
    }

    private void handleIntent() {
        // A null id means the intent named no station; the map then centers on the user's position
        // or on the default.
        String stationId = MetroUtils.getStationId(getIntent().getData());
        GeoPoint location;
        int span;
        if (stationId != null) {
            // Fetches only the coordinates of the station whose Station.ID equals the id, which is
            // passed as a bind argument.
            Cursor station = getContentResolver().query(Station.CONTENT_URI,
                    new String[] {
                            Station.LATITUDE,
                            Station.LONGITUDE,
                    }, Station.ID + " = ?",
                    new String[] { stationId },
                    null);
            // Each branch closes the cursor itself before going on; when no row matches, the
            // method returns and the map keeps its current center and zoom.
            if (station.moveToFirst()) {
                double latitude = station.getDouble(
                        station.getColumnIndexOrThrow(Station.LATITUDE));
                double longitude = station.getDouble(
                        station.getColumnIndexOrThrow(Station.LONGITUDE));
                station.close();
                // GeoPoint takes integer microdegrees, so degrees are scaled by one million and
                // rounded: a latitude of 12.3456789 becomes round(12345678.9) = 12345679.
                location = new GeoPoint(
                        (int) Math.round(latitude * 1e6),
                        (int) Math.round(longitude * 1e6));
                // Spans are also in microdegrees: 5000 is 0.005 degrees, the closest of the three
                // views; 25000 (0.025 degrees) is used around the user's position and 100000 (0.1
                // degrees) for the default center.
                span = 5000;
            } else {
                station.close();
                return;
            }
        } else {
            // Null when the location overlay has no fix yet.
            location = myLocationOverlay.getMyLocation();
            if (location != null) {
                span = 25000;
            } else {
                // Default center when no location is known
                location = new GeoPoint(38898314, -77028077);
                span = 100000;
            }
        }
        mapView.getController().setCenter(location);
        // The same value goes to both the latitude and the longitude span, so the map is asked to
        // fit that extent in both directions.
        mapView.getController().zoomToSpan(span, span);
    }

    @Override
    protected boolean isRouteDisplayed() {
        return false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.stations_map, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        // Only the my-location item is handled here; any other id goes to the superclass, whose
        // result is returned.
        switch (item.getItemId()) {
        case R.id.myLocation:
            goToMyLocation();
            handled = true;
            break;
        default:
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * Entrance and station taps log the same event and differ only in the Subtype value; both then
     * open the same station screen.
     */
    private void onEntranceClicked(String stationId, String stationName) {
        App.trackEvent("Clicked station",
                "Type", "Map item",
                "Subtype", "Entrance",
                "Target", stationName);
        showStation(stationId);
    }

    private void onStationClicked(String stationId, String stationName) {
        App.trackEvent("Clicked station",
                "Type", "Map item",
                "Subtype", "Station",
                "Target", stationName);
        showStation(stationId);
    }

    private void showStation(String stationId) {
        startActivity(MetroUtils.getViewStationIntent(this, stationId));
    }

    private void goToMyLocation() {
        App.trackEvent("Clicked my location");

        // Without a fix the tap is still logged but the map does not move.
        GeoPoint point = myLocationOverlay.getMyLocation();
        if (point != null) {
            mapView.getController().animateTo(point);
        }
    }

    /**
     * Draws one marker per row of the station cursor; item i is built from cursor row i, so
     * overlay indexes and cursor positions must stay in step.
     */
    private class StationsOverlay extends ItemizedOverlay<OverlayItem> {
        private final Cursor cursor;
        private final int latitudeColumnIndex;
        private final int longitudeColumnIndex;

        /**
         * Set when a two-finger move is seen in the current gesture and cleared on the next first
         * touch; while set, onTap ignores taps so that lifting fingers after a pinch-zoom does not
         * open a station.
         */
        private boolean isPinch = false;

        public StationsOverlay(Cursor stationCursor) {
            super(boundCenterBottom(getResources().getDrawable(R.drawable.station_marker)));
            cursor = stationCursor;
            latitudeColumnIndex = cursor.getColumnIndexOrThrow(Station.LATITUDE);
            longitudeColumnIndex = cursor.getColumnIndexOrThrow(Station.LONGITUDE);

            // populate() must run after the cursor and column indexes are assigned, because it
            // calls size() and createItem() for the rows.
            populate();
        }

        @Override
        protected OverlayItem createItem(int i) {
            OverlayItem item = null;
            // Returns null when the position is out of range for the cursor.
            if (cursor.moveToPosition(i)) {
                double latitude = cursor.getDouble(latitudeColumnIndex);
                double longitude = cursor.getDouble(longitudeColumnIndex);
                GeoPoint point = new GeoPoint(
                        (int) (Math.round(latitude * 1e6)),
                        (int) (Math.round(longitude * 1e6)));
                // Title and snippet stay null; the tap handler rereads id and name from the cursor
                // instead.
                item = new OverlayItem(point, null, null);
            }
            return item;
        }

        @Override
        public int size() {
            return cursor.getCount();
        }

        @Override
        protected boolean onTap(int i) {
            boolean handled = false;
            if (!isPinch) {
                // Taps are ignored at or above ENTRANCE_ZOOM_LEVEL, where this overlay is not
                // drawn, so hidden station markers cannot be hit.
                if (mapView.getZoomLevel() < ENTRANCE_ZOOM_LEVEL) {
                    if (cursor.moveToPosition(i)) {
                        // Id and name column indexes are looked up on each tap, while the
                        // coordinate indexes are cached in the constructor.
                        String stationId = cursor.getString(
                                cursor.getColumnIndexOrThrow(Station.ID));
                        String stationName = cursor.getString(
                                cursor.getColumnIndexOrThrow(Station.NAME));
                        onStationClicked(stationId, stationName);
                        handled = true;
                    }
                }
            }
            return handled;
        }

        @Override
        public boolean onTouchEvent(MotionEvent event, MapView view) {
            int action = event.getAction();
            if (action == MotionEvent.ACTION_DOWN) {
                // On ACTION_DOWN, assume we won't be in a pinch
                isPinch = false;
            } else if (action == MotionEvent.ACTION_MOVE
                    && com.pellelia.util.UiUtils.getPointerCount(event) == 2) {
                // On ACTION_MOVE, if there are two touches, it's a pinch
                isPinch = true;
            }
            // The event is always passed on to the base class; this method only records gesture
            // state and never consumes touches itself.
            return super.onTouchEvent(event, view);
        }

        @Override
        protected int getIndexToDraw(int i) {
            // Draws items in cursor order instead of leaving the drawing order to the base class.
            return i;
        }

        @Override
        public void draw(Canvas canvas, MapView mapView, boolean shadow) {
            // At ENTRANCE_ZOOM_LEVEL and above both the shadow and the marker passes are skipped,
            // so no station marker appears.
            if (mapView.getZoomLevel() < ENTRANCE_ZOOM_LEVEL) {
                super.draw(canvas, mapView, shadow);
            }
        }
    }

    /**
     * Counterpart of StationsOverlay for entrances: drawn and tappable only at ENTRANCE_ZOOM_LEVEL
     * and above, with each entrance's marker chosen by its elevator flag.
     */
    private class EntrancesOverlay extends ItemizedOverlay<OverlayItem> {
        private final Cursor cursor;
        private final int latitudeColumnIndex;
        private final int longitudeColumnIndex;
        private final int elevatorColumnIndex;
        /**
         * Alternate marker for entrances with an elevator, bound like the default escalator marker
         * so both anchor at bottom center on the point.
         */
        private final Drawable elevatorMarker;

        /**
         * Kept separately from the station overlay's flag and updated the same way in
         * onTouchEvent.
         */
        private boolean isPinch = false;

        public EntrancesOverlay(Cursor entrancesCursor) {
            super(boundCenterBottom(getResources().getDrawable(R.drawable.escalator)));
            cursor = entrancesCursor;
            latitudeColumnIndex = cursor.getColumnIndexOrThrow(Entrance.LATITUDE);
            longitudeColumnIndex = cursor.getColumnIndexOrThrow(Entrance.LONGITUDE);
            elevatorColumnIndex = cursor.getColumnIndexOrThrow(Entrance.ELEVATOR);
            elevatorMarker = boundCenterBottom(getResources().getDrawable(R.drawable.elevator));

            populate();
        }

        @Override
        protected OverlayItem createItem(int i) {
            OverlayItem item = null;
            if (cursor.moveToPosition(i)) {
                double latitude = cursor.getDouble(latitudeColumnIndex);
                double longitude = cursor.getDouble(longitudeColumnIndex);
                GeoPoint point = new GeoPoint(
                        (int) (Math.round(latitude * 1e6)),
                        (int) (Math.round(longitude * 1e6)));
                item = new OverlayItem(point, null, null);
                // Only the value 1 selects the elevator marker; any other value keeps the
                // overlay's default marker.
                if (cursor.getInt(elevatorColumnIndex) == 1) {
                    item.setMarker(elevatorMarker);
                }
            }
            return item;
        }

        @Override
        public int size() {
            return cursor.getCount();
        }

        @Override
        protected boolean onTap(int i) {
            boolean handled = false;
            if (!isPinch) {
                if (mapView.getZoomLevel() >= ENTRANCE_ZOOM_LEVEL) {
                    if (cursor.moveToPosition(i)) {
                        // Entrance.STATION holds the station's Station.ID, so it can open the
                        // station screen directly; the name comes from the joined stations row and
                        // is null when the left join found no station.
                        String stationId = cursor.getString(
                                cursor.getColumnIndexOrThrow(Entrance.STATION));
                        String stationName = cursor.getString(
                                cursor.getColumnIndexOrThrow(Station.NAME));
                        onEntranceClicked(stationId, stationName);
                        handled = true;
                    }
                }
            }
            return handled;
        }

        @Override
        public boolean onTouchEvent(MotionEvent event, MapView view) {
            int action = event.getAction();
            if (action == MotionEvent.ACTION_DOWN) {
                // On ACTION_DOWN, assume we won't be in a pinch
                isPinch = false;
            } else if (action == MotionEvent.ACTION_MOVE
                    && com.pellelia.util.UiUtils.getPointerCount(event) == 2) {
                // On ACTION_MOVE, if there are two touches, it's a pinch
                isPinch = true;
            }
            return super.onTouchEvent(event, view);
        }

        @Override
        protected int getIndexToDraw(int i) {
            return i;
        }

        @Override
        public void draw(Canvas canvas, MapView mapView, boolean shadow) {
            if (mapView.getZoomLevel() >= ENTRANCE_ZOOM_LEVEL) {
                super.draw(canvas, mapView, shadow);
            }
        }
    }
}
