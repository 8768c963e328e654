/*
 * Unit checks under Robolectric for the small rules other classes rely on: Line.parse, Prediction
 * cleanup and equality, the MetroUtils time and group sorts, feed filtering in fetchPredictions
 * and fetchIncidents, the MetroProvider distance scale, LocationUtils fix comparison,
 * HeaderListAdapter positions and UpdatedTextView text. Only the feed test serves data through
 * TestSupport; the others call the classes directly with hand-built values.
 */
package com.pellelia.metro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.os.Looper;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.pellelia.metro.data.MetroProvider;
import com.pellelia.metro.model.Incident;
import com.pellelia.metro.model.Line;
import com.pellelia.metro.model.Prediction;
import com.pellelia.metro.view.HeaderListAdapter;
import com.pellelia.metro.view.UpdatedTextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    /**
     * The Robolectric application, used as the context for adapters and views.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * A Red Line Glenmont prediction at A01 where only time and group vary, so equality and
     * sorting can be checked on those two alone.
     */
    private static Prediction train(String time, int group) {
        return new Prediction(Line.RED, "A01", "Glenmont", "Glenmont", "B11", time, group, 6);
    }

    /**
     * One train in the feed's JSON field names; entries are joined with commas before being handed
     * to TestSupport.data.
     */
    private static String train(String line, String destination, String min) {
        return "{\"Car\":\"6\",\"Destination\":\"" + destination + "\",\"DestinationCode\":\"B11\","
                + "\"DestinationName\":\"" + destination + "\",\"Group\":\"1\",\"Line\":\"" + line + "\","
                + "\"LocationCode\":\"A01\",\"LocationName\":\"Metro Center\",\"Min\":\"" + min + "\"}";
    }

    @Test
    public void lineParseTakesCodesAndNamesInAnyCase() {
        // Two-letter codes and full names both parse with case ignored; unknown, empty and null
        // input give null rather than throwing.
        assertSame(Line.RED, Line.parse("RD"));
        assertSame(Line.RED, Line.parse("Red"));
        assertSame(Line.SILVER, Line.parse("sv"));
        assertNull(Line.parse("XX"));
        assertNull(Line.parse(""));
        assertNull(Line.parse(null));
        // Each constant's toString must parse back to the same constant, so any value written out
        // with toString reads back unchanged.
        for (Line line : Line.values()) {
            assertSame(line, Line.parse(line.toString()));
        }
    }

    @Test
    public void predictionsCleanTheirFieldsAndCompareWithoutGroupAndCars() {
        // An empty location id becomes null, an all-caps destination is recased word by word, and
        // the --- time becomes null.
        Prediction prediction = new Prediction(Line.BLUE, "", "FRANCONIA-SPRINGFIELD", "Franconia", "J03", "---", 1, 8);
        assertNull(prediction.getLocationId());
        assertEquals("Franconia-Springfield", prediction.getDestination());
        assertEquals("Franconia", prediction.getDestinationShort());
        assertNull(prediction.getTime());

        // Group 1 against 2 and cars 6 against 8 differ, yet the predictions are equal with equal
        // hash codes, so they count as one key in hash-based collections.
        assertEquals(train("5", 1), new Prediction(Line.RED, "A01", "Glenmont", "Glenmont", "B11", "5", 2, 8));
        assertEquals(train("5", 1).hashCode(), train("5", 2).hashCode());
        assertNotEquals(train("5", 1), train("6", 1));
    }

    @Test
    public void sortingByTimeThenGroupPutsBoardingAndArrivingFirstWithinEachGroup() {
        // Sorted by time first and then by group; the expected order shows the group sort keeps
        // the time order within each group.
        ArrayList<Prediction> trains = new ArrayList<Prediction>(Arrays.asList(
                train("5", 2), train("", 1), train("12", 1), train("ARR", 1), train("BRD", 2), train("3", 1)));
        MetroUtils.sortByTime(trains);
        MetroUtils.sortByGroup(trains);
        List<String> order = new ArrayList<String>();
        for (Prediction prediction : trains) {
            order.add(prediction.getGroup() + ":" + prediction.getTime());
        }
        // Worked through: ARR and BRD come before any minutes, 3 comes before 12 as numbers, not
        // text, and the empty time, read as null, sorts last in its group.
        assertEquals(Arrays.asList("1:ARR", "1:3", "1:12", "1:null", "2:BRD", "2:5"), order);
    }

    @Test
    public void theFeedsDropIncompleteAndRepeatedEntriesAndUnknownLines() throws Exception {
        // Five trains: a duplicate pair, one on the unknown line XX, one with no destination or
        // time, one with no time. Three incidents: lines RD, GR and the unknown ZZ with no
        // station; a description that is the text null with no lines; and one with no
        // LinesAffected field.
        TestSupport.serve(TestSupport.data(
                train("RD", "Glenmont", "3") + "," + train("RD", "Glenmont", "3") + ","
                + train("XX", "Glenmont", "4") + "," + train("RD", "", "") + "," + train("RD", "Glenmont", ""),
                "{\"Description\":\"Delays.\",\"LinesAffected\":\"RD; GR; ZZ;\",\"StartLocationFullName\":\"\"},"
                + "{\"Description\":\"null\",\"LinesAffected\":\"\",\"StartLocationFullName\":\"Takoma\"},"
                + "{\"Description\":\"No lines field.\",\"StartLocationFullName\":\"Takoma\"}"));
        // With the flag true a single train is left; with false three remain, the second with a
        // null line from XX and the third with a null time.
        assertEquals(1, MetroUtils.fetchPredictions("A01", true).size());
        ArrayList<Prediction> all = MetroUtils.fetchPredictions("A01", false);
        assertEquals(3, all.size());
        assertNull(all.get(1).getLine());
        assertNull(all.get(2).getTime());

        ArrayList<Incident> incidents = MetroUtils.fetchIncidents();
        // Only the first incident survives; the unknown ZZ is skipped while RD and GR keep their
        // order, and the empty StartLocationFullName gives a null station.
        assertEquals(1, incidents.size());
        assertEquals(Arrays.asList(Line.RED, Line.GREEN), incidents.get(0).getLines());
        assertNull(incidents.get(0).getStation());
    }

    @Test
    public void theProviderDistanceScaleRoundTripsAndCapsAtTheFarthestPoint() {
        // Distance 0 stores as 1.0, 10 round-trips within 0.01, 30000 caps at -1.0, and a stored
        // 1.5 outside the scale reads back as -1.
        assertEquals(1.0, MetroProvider.distanceToDb(0), 0);
        assertEquals(10f, MetroProvider.distanceFromDb(MetroProvider.distanceToDb(10f)), 0.01f);
        assertEquals(-1.0, MetroProvider.distanceToDb(30000f), 0);
        assertEquals(-1f, MetroProvider.distanceFromDb(1.5), 0);
    }

    private static Location fix(String provider, long time, float accuracy) {
        Location location = new Location(provider);
        location.setTime(time);
        location.setAccuracy(accuracy);
        return location;
    }

    @Test
    public void aFixIsBetterWhenMuchNewerOrMoreAccurateOrNewerFromTheSameProvider() {
        // Base fix: gps at 1,000,000 ms with 50 m accuracy. Cases in order: 121 s newer wins
        // despite 900 m, 121 s older loses despite 5 m, more accurate wins though older, newer at
        // equal accuracy wins, newer at 150 m wins from gps but not from network, and newer gps at
        // 300 m loses.
        Location current = fix("gps", 1000000, 50);
        assertTrue(LocationUtils.isBetterLocation(current, null));
        assertTrue(LocationUtils.isBetterLocation(fix("network", 1000000 + 121000, 900), current));
        assertFalse(LocationUtils.isBetterLocation(fix("gps", 1000000 - 121000, 5), current));
        assertTrue(LocationUtils.isBetterLocation(fix("network", 1000000 - 60000, 20), current));
        assertTrue(LocationUtils.isBetterLocation(fix("network", 1000000 + 60000, 50), current));
        assertTrue(LocationUtils.isBetterLocation(fix("gps", 1000000 + 60000, 150), current));
        assertFalse(LocationUtils.isBetterLocation(fix("network", 1000000 + 60000, 150), current));
        assertFalse(LocationUtils.isBetterLocation(fix("gps", 1000000 + 60000, 300), current));
        // With nothing to compare against, getBetterLocation returns the given instance itself.
        assertSame(current, LocationUtils.getBetterLocation(current, null));
    }

    @Test
    public void theHeaderAdapterPutsHeadersFirstAndHidesAllWhileInvalid() {
        ArrayAdapter<String> wrapped = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1,
                new ArrayList<String>(Arrays.asList("a", "b")));
        HeaderListAdapter adapter = new HeaderListAdapter(wrapped);
        ListView.FixedViewInfo header = new ListView(context).new FixedViewInfo();
        header.view = new TextView(context);
        header.data = "header";
        // The same header is added twice; a count of 3, one header plus two items, shows it is
        // only counted once.
        adapter.addHeader(header);
        adapter.addHeader(header);
        assertEquals(3, adapter.getCount());
        assertEquals("header", adapter.getItem(0));
        assertEquals("a", adapter.getItem(1));
        assertSame(header.view, adapter.getView(0, null, null));
        // Headers report Long.MIN_VALUE, while wrapped items report the wrapped adapter's id, here
        // its position: adapter position 2 is item 1.
        assertEquals(Long.MIN_VALUE, adapter.getItemId(0));
        assertEquals(1, adapter.getItemId(2));
        // Headers are disabled, so a click on them is not treated as an item click.
        assertFalse(adapter.isEnabled(0));
        assertTrue(adapter.isEnabled(1));

        // While the wrapped data is invalid the count is 0, headers included; after the change
        // notification and removing the header by its view, the items move to positions 0 and 1.
        wrapped.notifyDataSetInvalidated();
        assertEquals(0, adapter.getCount());
        wrapped.notifyDataSetChanged();
        adapter.removeHeader(header.view);
        assertEquals(2, adapter.getCount());
        assertEquals("a", adapter.getItem(0));
    }

    @Test
    public void theUpdatedTextSaysJustNowThenHowLongAgoAndClearsWithNoTime() {
        UpdatedTextView view = new UpdatedTextView(context);
        // setTime with no argument stamps the current time; idling the main looper 15 s lets the
        // view's scheduled refresh rewrite the text, and -1 clears it.
        view.setTime();
        assertEquals("Updated just now", view.getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        assertEquals("Updated 15 seconds ago", view.getText().toString());
        view.setTime(-1);
        assertEquals("", view.getText().toString());
    }
}
