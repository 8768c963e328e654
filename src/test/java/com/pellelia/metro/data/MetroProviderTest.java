/*
 * Exercises the metro content provider through the application's ContentResolver. One test walks
 * each URI the provider matches through query, insert, update, delete and getType. The other
 * plants a version-1 database file at the provider's database path and checks what the upgrade
 * keeps and rebuilds.
 */
package com.pellelia.metro.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.net.Uri;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MetroProviderTest {

    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    @Test
    public void answersEachUriItMatches() {
        // The latitude and longitude query parameters set the point that the requested distance
        // column is measured from, here Shady Grove's coordinates.
        Uri fromShadyGrove = Station.CONTENT_URI.buildUpon().appendQueryParameter("latitude", "39.119819")
                .appendQueryParameter("longitude", "-77.164921").build();
        Cursor stations = resolver.query(fromShadyGrove, new String[] { "id", "distance" }, null, null,
                "distance DESC");
        stations.moveToFirst();
        assertEquals("A15", stations.getString(0));
        // The raw distance is 1.0 at the query point itself, and the DESC order puts A15 first, so
        // larger raw values mean nearer stations; distanceFromDb turns a raw value into
        // kilometres.
        assertEquals(1.0, stations.getDouble(1), 1e-9);
        stations.moveToNext();
        assertEquals("A14", stations.getString(0));
        float[] metres = new float[1];
        Location.distanceBetween(39.119819, -77.164921, 39.084215, -77.146424, metres);
        // Expected kilometres are Location.distanceBetween's metres over 1000, with a tolerance of
        // 1% of that: a 4 km distance may be off by 0.04 km.
        assertEquals(metres[0] / 1000, MetroProvider.distanceFromDb(stations.getDouble(1)), metres[0] / 1000 / 100);

        ContentValues values = new ContentValues();
        values.put("id", "X01");
        values.put("name", "Test");
        Uri inserted = resolver.insert(Station.CONTENT_URI, values);
        values.put("name", "Renamed");
        // The item Uri returned by insert addresses just that row, so one row is reported changed.
        assertEquals(1, resolver.update(inserted, values, null, null));
        Cursor station = resolver.query(inserted, new String[] { "name" }, null, null, null);
        station.moveToFirst();
        assertEquals("Renamed", station.getString(0));
        assertEquals(1, resolver.delete(inserted, null, null));
        // After the delete the same item Uri still gives a cursor, with no rows.
        assertEquals(0, resolver.query(inserted, null, null, null, null).getCount());

        Cursor entrances = resolver.query(Entrance.CONTENT_URI,
                new String[] { "_id", "latitude", "elevator", "name" }, "station = ?", new String[] { "A15" }, "_id");
        // Filtered by station and ordered by _id, so the first row is the same on each run.
        assertEquals(2, entrances.getCount());
        entrances.moveToFirst();
        assertEquals(39.120219, entrances.getDouble(1), 1e-9);
        assertEquals(0, entrances.getInt(2));
        assertEquals("Shady Grove", entrances.getString(3));
        // The entrance's item Uri, built from its _id, leads back to its station id.
        Cursor entrance = resolver.query(ContentUris.withAppendedId(Entrance.CONTENT_URI, entrances.getLong(0)),
                new String[] { "_id", "station" }, null, null, null);
        entrance.moveToFirst();
        assertEquals("A15", entrance.getString(1));

        assertEquals(Station.CONTENT_TYPE, resolver.getType(Station.CONTENT_URI));
        assertEquals(Station.CONTENT_ITEM_TYPE, resolver.getType(inserted));
        assertEquals(Entrance.CONTENT_TYPE, resolver.getType(Entrance.CONTENT_URI));
        assertEquals(Entrance.CONTENT_ITEM_TYPE, resolver.getType(ContentUris.withAppendedId(Entrance.CONTENT_URI, 1)));
        // Entrance URIs refuse inserts with IllegalArgumentException, even with values a station
        // insert accepted.
        assertThrows(IllegalArgumentException.class, () -> resolver.insert(Entrance.CONTENT_URI, values));
    }

    @Test
    public void theUpgradeFromVersion1RebuildsFromTheBundledDataAndKeepsTheStars() {
        File path = RuntimeEnvironment.getApplication().getDatabasePath("metro");
        // SQLite won't create a file in a missing directory, so the databases folder is made
        // first.
        path.getParentFile().mkdirs();
        SQLiteDatabase version1 = SQLiteDatabase.openOrCreateDatabase(path, null);
        version1.execSQL("CREATE TABLE stations (_id INTEGER PRIMARY KEY, id TEXT, name TEXT, starred INTEGER)");
        version1.execSQL("INSERT INTO stations (id, name, starred) VALUES"
                + " ('A15', 'Shady Grove', 1), ('B11', 'Glenmont', 0), ('Z99', 'Gone', 1)");
        // Marking the file as version 1 is what sets off the upgrade when the provider opens it.
        version1.setVersion(1);
        version1.close();

        Cursor starred = resolver.query(Station.CONTENT_URI, new String[] { "id" }, "starred = 1", null, null);
        // Of three starred rows only A15's star is left: B11 had none and Z99's is not carried
        // into the rebuilt table.
        assertEquals(1, starred.getCount());
        starred.moveToFirst();
        assertEquals("A15", starred.getString(0));
        // The counts are those of the bundled data, whatever rows the version-1 file held.
        assertEquals(102, resolver.query(Station.CONTENT_URI, null, null, null, null).getCount());
        assertEquals(204, resolver.query(Entrance.CONTENT_URI, null, null, null, null).getCount());
    }
}
