/*
 * Drives StationsListActivity under Robolectric with the shadow LocationManager and, where needed,
 * WmataApiServer data. Helpers collect station names from the Cursor items of the list, read the
 * bundled rail_stations resource sorted by name as the expected order, plant a last known GPS fix,
 * and click rows through the adapter. Tests cover name order without a fix, distance order with
 * one, the sort dialog's stored choice, prediction summaries and incident flags, text filtering,
 * starring from a StationActivity, and the about menu. Non-station rows such as headers and the
 * incidents bar are skipped by stations and checked by position.
 */
package com.pellelia.metro;

import static com.pellelia.metro.TestSupport.row;
import static com.pellelia.metro.TestSupport.rows;
import static com.pellelia.metro.TestSupport.settle;
import static com.pellelia.metro.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import wmata.WmataApiServer;

@RunWith(RobolectricTestRunner.class)
public class StationsListActivityTest {

    private Application app;
    private LocationManager locationManager;

    @Before
    public void setUp() throws Exception {
        // Nothing is served unless a test serves data itself, so only tests that need WMATA
        // answers start a server.
        TestSupport.refuse();
        app = RuntimeEnvironment.getApplication();
        locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    }

    private StationsListActivity launch() throws Exception {
        StationsListActivity activity = Robolectric.buildActivity(StationsListActivity.class).setup().get();
        settle(activity);
        return activity;
    }

    /**
     * Only Cursor items count, so headers and the incidents bar drop out; each name comes from the
     * name column.
     */
    private static List<String> stations(ListView list) {
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < list.getCount(); i++) {
            if (list.getItemAtPosition(i) instanceof Cursor) {
                Cursor cursor = (Cursor) list.getItemAtPosition(i);
                names.add(cursor.getString(cursor.getColumnIndexOrThrow("name")));
            }
        }
        return names;
    }

    private List<String> bundledNamesSorted() throws Exception {
        // The \A delimiter matches only at the start of input, so Scanner returns the whole
        // resource as one token.
        String json = new Scanner(app.getResources().openRawResource(R.raw.rail_stations)).useDelimiter("\\A").next();
        JSONArray stations = new JSONObject(json).getJSONArray("Stations");
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < stations.length(); i++) {
            names.add(stations.getJSONObject(i).getString("Name"));
        }
        // Natural String order, which the list must match exactly when there is no fix or name
        // sorting is chosen.
        Collections.sort(names);
        return names;
    }

    /**
     * Stamped with the current time; the activity is built afterwards, so it finds this as the
     * last known GPS location.
     */
    private void fixAt(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
    }

    private void click(ListView list, int position) {
        // Position and id come from the adapter, so the click reaches the list's item click
        // listener as a tap would.
        list.performItemClick(list.getAdapter().getView(position, null, list), position,
                list.getAdapter().getItemId(position));
    }

    @Test
    public void opensOnEveryBundledStationInNameOrderWithoutAFix() throws Exception {
        assertEquals(bundledNamesSorted(), stations(launch().getListView()));
    }

    @Test
    public void aFixSortsNearestFirstWithDistanceAndCompassAndNoProviderHidesThem() throws Exception {
        fixAt(39.1207, -77.164921); // about 100 m north of Shady Grove
        ActivityController<StationsListActivity> controller =
                Robolectric.buildActivity(StationsListActivity.class).setup();
        ListView list = controller.get().getListView();
        // Nearest first: Shady Grove, then Rockville and Twinbrook.
        assertEquals(Arrays.asList("Shady Grove", "Rockville", "Twinbrook"), stations(list).subList(0, 3));
        View nearest = row(list, "Shady Grove");
        // The nearest station, about 100 m away, shows its distance in feet; Rockville shows miles
        // with one decimal, and both texts start with a space.
        assertTrue(text(nearest, R.id.distance).matches(" \\d{2,3} ft"));
        assertEquals(View.VISIBLE, nearest.findViewById(R.id.compass).getVisibility());
        assertTrue(text(row(list, "Rockville"), R.id.distance).matches(" \\d\\.\\d mi"));

        // Providers are turned off between pause and resume, so the resume finds none; the guide
        // view then hides and the order falls back to names.
        controller.pause();
        for (String provider : locationManager.getAllProviders()) {
            shadowOf(locationManager).setProviderEnabled(provider, false);
        }
        controller.resume();
        assertEquals(View.GONE, row(list, "Shady Grove").findViewById(R.id.guide).getVisibility());
        assertEquals(bundledNamesSorted(), stations(list));
    }

    @Test
    public void sortingByNameInTheDialogIsKeptForTheNextLaunch() throws Exception {
        // A fix by Shady Grove first proves distance order is in force before the dialog changes
        // it.
        fixAt(39.119819, -77.164921);
        StationsListActivity activity = launch();
        assertEquals("Shady Grove", stations(activity.getListView()).get(0));
        shadowOf(activity).clickMenuItem(R.id.sort);
        // Item 1 of the sort dialog sorts by name; the second launch builds a new activity that
        // still sorts by name, so the choice is stored outside the activity.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals(bundledNamesSorted(), stations(activity.getListView()));
        assertEquals(bundledNamesSorted(), stations(launch().getListView()));
    }

    @Test
    public void showsPredictionSummariesTheIncidentsBarAndStationFlags() throws Exception {
        WmataApiServer server = TestSupport.serve(TestSupport.SAMPLE);
        ActivityController<StationsListActivity> controller =
                Robolectric.buildActivity(StationsListActivity.class).setup();
        StationsListActivity activity = controller.get();
        settle(activity);
        ListView list = activity.getListView();
        // Two rows are named Metro Center, so their summaries are gathered in a set and compared
        // without regard to order.
        HashSet<String> metroCenter = new HashSet<String>();
        for (int i = 0; i < list.getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (row.findViewById(R.id.name) != null && text(row, R.id.name).equals("Metro Center")) {
                metroCenter.add(text(row, R.id.predictions));
            }
        }
        // Each summary lists trains as time then destination, comma separated; BRD and ARR are
        // shown as given, minutes get an m, and Shady Grove appears shortened to Shady Grv.
        assertEquals(new HashSet<String>(Arrays.asList("BRD Shady Grv, 3m Glenmont",
                "ARR Largo, 5m Vienna, 9m Franconia")), metroCenter);
        assertEquals("BRD Glenmont", text(row(list, "Shady Grove"), R.id.predictions));
        // A station with no trains in the data shows an empty summary.
        assertEquals("", text(row(list, "Glenmont"), R.id.predictions));

        // The incidents bar sits at position 1; its icons mark the lines that have incidents.
        View bar = list.getAdapter().getView(1, null, list);
        assertEquals(View.VISIBLE, bar.findViewById(R.id.redLineIncident).getVisibility());
        assertEquals(View.GONE, bar.findViewById(R.id.orangeLineIncident).getVisibility());
        // Only the incident that names no line flags its station.
        assertEquals(View.VISIBLE, row(list, "Silver Spring").findViewById(R.id.incident).getVisibility());
        assertEquals(View.GONE, row(list, "Farragut North").findViewById(R.id.incident).getVisibility());

        // Clicking the bar starts IncidentsActivity.
        click(list, 1);
        assertEquals(IncidentsActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // A rotation keeps the fetched data without fetching again.
        server.stop();
        list = controller.recreate().get().getListView();
        assertEquals("BRD Glenmont", text(row(list, "Shady Grove"), R.id.predictions));
        assertEquals(View.VISIBLE, list.getAdapter().getView(1, null, list)
                .findViewById(R.id.redLineIncident).getVisibility());
    }

    @Test
    public void typingFiltersByEveryNameWordAndAnyLine() throws Exception {
        ListView list = launch().getListView();
        // Every name word must match and any listed line is enough: metro and the Red Line leave
        // only Metro Center, while OR bl keeps both Orange and Blue Line stations; the line codes
        // match in any case.
        list.setFilterText("metro red");
        // List filtering runs asynchronously, so settle is given a condition to wait for instead
        // of the list being read at once.
        settle(() -> stations(list).size() == 1);
        assertEquals(View.VISIBLE, row(list, "Metro Center").findViewById(R.id.redLineImage).getVisibility());

        list.setFilterText("OR bl");
        settle(() -> stations(list).contains("Franconia-Springfield"));
        assertTrue(stations(list).contains("Vienna/Fairfax-GMU"));
        assertFalse(stations(list).contains("Glenmont"));

        list.clearTextFilter();
        // Clearing the filter brings back all 102 stations.
        settle(() -> stations(list).size() == 102);
    }

    @Test
    public void starringPutsTheStationUnderStarredAndRowsOpenTheirStations() throws Exception {
        ActivityController<StationsListActivity> controller =
                Robolectric.buildActivity(StationsListActivity.class).setup();
        ListView list = controller.get().getListView();
        // The star lives in a separate StationActivity for A15; the list activity is paused and
        // stopped around the click so its restart picks up the change.
        CheckBox star = Robolectric.buildActivity(StationActivity.class,
                MetroUtils.getViewStationIntent(app, "A15")).setup().get().findViewById(R.id.star);
        controller.pause().stop();
        star.performClick();
        controller.restart().resume();
        List<String> rows = rows(list);
        assertEquals(Arrays.asList("Starred stations", "Shady Grove", "All stations"), rows.subList(1, 4));

        // Position 2 is the starred Shady Grove row, which opens A15; the Glenmont row further
        // down opens B11.
        click(list, 2);
        Intent opened = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(MetroUtils.getStationUri("A15"), opened.getData());
        click(list, rows.indexOf("Glenmont"));
        assertEquals(MetroUtils.getStationUri("B11"), shadowOf(controller.get()).getNextStartedActivity().getData());

        // Unstarring the same way removes the starred section once no station is starred.
        controller.pause().stop();
        star.performClick();
        controller.restart().resume();
        assertFalse(rows(list).contains("Starred stations"));
    }

    @Test
    public void aboutOpensFromTheMenuAndShowsItsText() throws Exception {
        StationsListActivity activity = launch();
        shadowOf(activity).clickMenuItem(R.id.about);
        Intent next = shadowOf(activity).getNextStartedActivity();
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, next).setup().get();
        // The about layout's root is a container whose first child is the text checked below.
        ViewGroup scroll = (ViewGroup) ((ViewGroup) about.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(((TextView) scroll.getChildAt(0)).getText().toString().contains("Metrorail stations"));
    }
}
