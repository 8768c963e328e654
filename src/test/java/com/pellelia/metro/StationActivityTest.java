/*
 * Drives StationActivity, opened with MetroUtils.getViewStationIntent for a station code, against
 * WmataApiServer data served through TestSupport. The first test reads the A01 predictions table,
 * the incident text for the station's lines, the cars column toggled from the menu and still shown
 * in a second station, and a recreate with the server stopped. The second starts with nothing
 * served and refreshes through an empty answer and then a one-train answer; the third opens an
 * unknown code.
 */
package com.pellelia.metro;

import static com.pellelia.metro.TestSupport.settle;
import static com.pellelia.metro.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TableLayout;
import android.widget.TableRow;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import wmata.WmataApiServer;

@RunWith(RobolectricTestRunner.class)
public class StationActivityTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.refuse();
    }

    /**
     * setup runs create through resume; settle follows so the fetch has finished before assertions
     * read the table.
     */
    private static ActivityController<StationActivity> open(String code) throws Exception {
        ActivityController<StationActivity> controller = Robolectric.buildActivity(StationActivity.class,
                MetroUtils.getViewStationIntent(RuntimeEnvironment.getApplication(), code)).setup();
        settle(controller.get());
        return controller;
    }

    @Test
    public void showsTrainsByGroupTheIncidentsOnItsLinesAndKeepsTheCarsChoice() throws Exception {
        WmataApiServer server = TestSupport.serve(TestSupport.SAMPLE);
        ActivityController<StationActivity> controller = open("A01");
        StationActivity activity = controller.get();
        TableLayout table = activity.findViewById(R.id.predictions);
        // Four children: two Glenmont trains in group 1, a separator that is not a TableRow, then
        // Shady Grove boarding in group 2.
        assertEquals(4, table.getChildCount());
        assertEquals("Glenmont", text(table.getChildAt(0), R.id.destination));
        assertEquals("3 min", text(table.getChildAt(0), R.id.time));
        assertEquals("11 min", text(table.getChildAt(1), R.id.time));
        assertFalse(table.getChildAt(2) instanceof TableRow);
        assertEquals("Shady Grove", text(table.getChildAt(3), R.id.destination));
        assertEquals("BRD", text(table.getChildAt(3), R.id.time));
        assertEquals("6", text(table.getChildAt(3), R.id.cars));
        assertEquals("Red Line: Trains single tracking between Farragut North and Dupont Circle due to a"
                + " track problem.", text(activity.getWindow().getDecorView(), R.id.incidents));

        // Column 1 holds the car counts and starts collapsed; the menu item shows it, and B08
        // opened afterwards also shows it, so the choice outlives the activity.
        assertTrue(table.isColumnCollapsed(1));
        shadowOf(activity).clickMenuItem(R.id.carsMenu);
        assertFalse(table.isColumnCollapsed(1));
        StationActivity silverSpring = open("B08").get();
        assertFalse(((TableLayout) silverSpring.findViewById(R.id.predictions)).isColumnCollapsed(1));
        // An incident with no line shows at the station it names.
        assertTrue(text(silverSpring.getWindow().getDecorView(), R.id.incidents)
                .endsWith("\nEscalator outage at Silver Spring. Use the elevator at the Colesville Road entrance."));

        // A rotation keeps what was fetched without fetching again.
        server.stop();
        // The hidden error view confirms no failed fetch ran after the recreation.
        table = controller.recreate().get().findViewById(R.id.predictions);
        assertEquals(4, table.getChildCount());
        assertEquals(View.GONE, controller.get().findViewById(R.id.error).getVisibility());
    }

    @Test
    public void aRefusingServerShowsTheErrorAnEmptyAnswerTheEmptyViewAndRefreshFetchesAgain() throws Exception {
        // Nothing is served after setUp, so the first fetch ends in the error view, not the empty
        // view.
        StationActivity activity = open("A01").get();
        View error = activity.findViewById(R.id.error);
        View empty = activity.findViewById(R.id.empty);
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals(View.GONE, empty.getVisibility());

        // Empty predictions and incidents make a successful answer with no trains.
        File folder = TestSupport.data("", "");
        TestSupport.serve(folder);
        activity.findViewById(R.id.refresh).performClick();
        settle(activity);
        assertEquals(View.GONE, error.getVisibility());
        assertEquals(View.VISIBLE, empty.getVisibility());

        // One arriving Red Line train; refresh reuses the folder already served, so no new server
        // is started.
        TestSupport.write(folder, "{\"Car\":\"8\",\"Destination\":\"Glenmont\",\"DestinationCode\":\"B11\","
                + "\"DestinationName\":\"Glenmont\",\"Group\":\"1\",\"Line\":\"RD\",\"LocationCode\":\"A01\","
                + "\"LocationName\":\"Metro Center\",\"Min\":\"ARR\"}", "");
        activity.findViewById(R.id.refresh).performClick();
        settle(activity);
        assertEquals(View.GONE, empty.getVisibility());
        assertEquals("ARR", text(((TableLayout) activity.findViewById(R.id.predictions)).getChildAt(0), R.id.time));
    }

    @Test
    public void anUnknownStationFinishesAndIsDestroyedCleanly() {
        // Only create runs, and the activity is already finishing for the unknown code ZZZ;
        // destroy then runs straight from the created state.
        ActivityController<StationActivity> controller = Robolectric.buildActivity(StationActivity.class,
                MetroUtils.getViewStationIntent(RuntimeEnvironment.getApplication(), "ZZZ")).create();
        assertTrue(controller.get().isFinishing());
        controller.destroy();
    }
}
