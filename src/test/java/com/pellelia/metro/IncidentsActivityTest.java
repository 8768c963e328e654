/*
 * Drives IncidentsActivity under Robolectric against WmataApiServer instances started through
 * TestSupport, reading rows straight from the list adapter. Row 0 is a header holding the error
 * view, the empty view and the refresh button, and incidents start at position 1. The first test
 * serves the sample data and then recreates the activity with the server stopped; the second
 * begins with nothing served, then serves a folder it rewrites between refresh clicks.
 */
package com.pellelia.metro;

import static com.pellelia.metro.TestSupport.settle;
import static com.pellelia.metro.TestSupport.text;
import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListView;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import wmata.WmataApiServer;

@RunWith(RobolectricTestRunner.class)
public class IncidentsActivityTest {

    @Before
    public void setUp() throws Exception {
        // Runs before each test; the second test relies on this start to see the error shown
        // before anything is served.
        TestSupport.refuse();
    }

    private static ActivityController<IncidentsActivity> open() throws Exception {
        ActivityController<IncidentsActivity> controller = Robolectric.buildActivity(IncidentsActivity.class).setup();
        // Rows are read only after settle returns, so the fetch started by setup has had its
        // chance to finish.
        settle(controller.get());
        return controller;
    }

    private static View row(IncidentsActivity activity, int position) {
        ListView list = activity.getListView();
        // A fresh view from the adapter with no recycled view reflects the adapter's current data,
        // whatever the ListView has laid out.
        return list.getAdapter().getView(position, null, list);
    }

    @Test
    public void listsTheIncidentsWithTheirLineIconsAndKeepsThemOnRotation() throws Exception {
        WmataApiServer server = TestSupport.serve(TestSupport.SAMPLE);
        ActivityController<IncidentsActivity> controller = open();
        // Position 1 is the first incident, since position 0 is the header.
        View onRedLine = row(controller.get(), 1);
        assertEquals(View.VISIBLE, onRedLine.findViewById(R.id.redLineImage).getVisibility());
        assertEquals(View.GONE, onRedLine.findViewById(R.id.greenLineImage).getVisibility());
        View atStation = row(controller.get(), 2);
        // An incident that names no line hides its whole lines group, not just single icons.
        assertEquals(View.GONE, atStation.findViewById(R.id.lines).getVisibility());
        assertEquals("Escalator outage at Silver Spring. Use the elevator at the Colesville Road entrance.",
                text(atStation, R.id.description));

        // With the server stopped before recreate, the three rows can only come from data kept
        // across the recreation.
        server.stop();
        assertEquals(3, controller.recreate().get().getListView().getAdapter().getCount());
    }

    @Test
    public void aRefusingServerShowsTheErrorAnEmptyAnswerTheEmptyViewAndRefreshFetchesAgain() throws Exception {
        IncidentsActivity activity = open().get();
        View header = row(activity, 0);
        assertEquals(View.VISIBLE, header.findViewById(R.id.error).getVisibility());

        // The second argument carries the incidents, here none, so the answer succeeds empty and
        // the header shows the empty view instead of the error.
        File folder = TestSupport.data("", "");
        TestSupport.serve(folder);
        header.findViewById(R.id.refresh).performClick();
        settle(activity);
        assertEquals(View.GONE, header.findViewById(R.id.error).getVisibility());
        assertEquals(View.VISIBLE, header.findViewById(R.id.empty).getVisibility());

        // Rewriting the folder the server already serves changes its next answer without a new
        // server; the OR code shows as the orange line icon.
        TestSupport.write(folder, "", "{\"Description\":\"Orange Line: delays.\",\"LinesAffected\":\"OR;\","
                + "\"StartLocationFullName\":\"Vienna/Fairfax-GMU\"}");
        header.findViewById(R.id.refresh).performClick();
        settle(activity);
        assertEquals(View.VISIBLE, row(activity, 1).findViewById(R.id.orangeLineImage).getVisibility());
        assertEquals(View.GONE, header.findViewById(R.id.empty).getVisibility());
    }
}
