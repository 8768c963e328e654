/*
 * Serves the metro stations and entrances tables from a local SQLite database through content
 * URIs. A query matches the URI to a table, optionally to one row by _id, and rewrites requested
 * columns through a projection map; for stations the map also computes a distance expression from
 * latitude and longitude query parameters, and for entrances it joins in the station name. Only
 * stations can be inserted, updated or deleted, and each write notifies observers of the URI. The
 * nested helper creates and fills the database on first use and, when upgrading from version 1,
 * rebuilds it while keeping starred stations.
 */
package com.pellelia.metro.data;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.pellelia.metro.MetroUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class MetroProvider extends ContentProvider {
    public static final String AUTHORITY = "com.pellelia.metro";

    private static final String TABLE_STATIONS = "stations";
    private static final String TABLE_ENTRANCES = "entrances";

    private static final int STATIONS = 1;
    private static final int STATIONS_ID = 2;
    private static final int ENTRANCES = 3;
    private static final int ENTRANCES_ID = 4;

    /**
     * Maps each content URI to one of the four codes above; '#' matches a numeric path segment,
     * and anything else yields NO_MATCH, which every operation rejects with
     * IllegalArgumentException.
     */
    private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        sUriMatcher.addURI(AUTHORITY, TABLE_STATIONS, STATIONS);
        sUriMatcher.addURI(AUTHORITY, TABLE_STATIONS + "/#", STATIONS_ID);
        sUriMatcher.addURI(AUTHORITY, TABLE_ENTRANCES, ENTRANCES);
        sUriMatcher.addURI(AUTHORITY, TABLE_ENTRANCES + "/#", ENTRANCES_ID);
    }

    // The radius of the Earth, in kilometers
    private static final double RADIUS_EARTH = 6371.01;

    private DatabaseHelper mOpenHelper;

    @Override
    public boolean onCreate() {
        // Only constructs the helper; the database is opened, and on first use created and filled,
        // when a query or write first asks for it.
        mOpenHelper = new DatabaseHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        switch (sUriMatcher.match(uri)) {
            // STATIONS_ID has no break: it adds the row filter and falls through to STATIONS for
            // the table and projection setup; ENTRANCES_ID does the same with ENTRANCES.
            case STATIONS_ID: {
                // If the incoming URI is for a single row by id
                String stationId = uri.getPathSegments().get(1);
                // The id is the second path segment, so stations/7 gives 7; the matcher accepts
                // only digits there, and the value is appended to the WHERE clause as text.
                qb.appendWhere(Station._ID + "=" + stationId);
            }
            case STATIONS: {
                // If the incoming URI is for stations
                qb.setTables(TABLE_STATIONS);
                qb.setProjectionMap(getStationProjectionMap(uri));
                break;
            }
            case ENTRANCES_ID: {
                // If the incoming URI is for a single row by id
                String entranceId = uri.getPathSegments().get(1);
                // Qualified with the table name because the joined stations table also has an _id
                // column.
                qb.appendWhere(TABLE_ENTRANCES + "." + Entrance._ID + "=" + entranceId);
            }
            case ENTRANCES: {
                // If the incoming URI is for entrances
                qb.setTables(TABLE_ENTRANCES + " LEFT JOIN " + TABLE_STATIONS + " ON " +
                        TABLE_ENTRANCES + "." + Entrance.STATION + " = " +
                        TABLE_STATIONS + "." + Station.ID);
                // Entrance ids and coordinates are table-qualified because both joined tables
                // have _id, latitude and longitude columns.
                qb.setProjectionMap(getEntranceProjectionMap());
                break;
            }
            default: {
                throw new IllegalArgumentException("Unknown URI " + uri);
            }
        }

        SQLiteDatabase db = mOpenHelper.getReadableDatabase();
        // Requested column names are translated through the projection map set above.
        Cursor c = qb.query(db, projection, selection, selectionArgs,
                null, null, sortOrder, null);
        // The cursor watches this URI, so the notifyChange calls in insert, delete and update can
        // tell observers the data changed.
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    /**
     * Built per query because the distance column depends on the reference point in the URI; every
     * other column maps to itself.
     */
    private Map<String, String> getStationProjectionMap(Uri uri) {
        Map<String, String> projectionMap = new HashMap<String, String>();
        projectionMap.put(Station._ID, Station._ID);
        projectionMap.put(Station.ID, Station.ID);
        projectionMap.put(Station.NAME, Station.NAME);
        projectionMap.put(Station.ON_RED_LINE, Station.ON_RED_LINE);
        projectionMap.put(Station.ON_ORANGE_LINE, Station.ON_ORANGE_LINE);
        projectionMap.put(Station.ON_BLUE_LINE, Station.ON_BLUE_LINE);
        projectionMap.put(Station.ON_GREEN_LINE, Station.ON_GREEN_LINE);
        projectionMap.put(Station.ON_YELLOW_LINE, Station.ON_YELLOW_LINE);
        projectionMap.put(Station.ON_SILVER_LINE, Station.ON_SILVER_LINE);
        projectionMap.put(Station.LATITUDE, Station.LATITUDE);
        projectionMap.put(Station.SIN_LAT, Station.SIN_LAT);
        projectionMap.put(Station.COS_LAT, Station.COS_LAT);
        projectionMap.put(Station.LONGITUDE, Station.LONGITUDE);
        projectionMap.put(Station.SIN_LON, Station.SIN_LON);
        projectionMap.put(Station.COS_LON, Station.COS_LON);
        projectionMap.put(Station.DISTANCE, getDistanceSelect(uri));
        projectionMap.put(Station.STARRED, Station.STARRED);
        return projectionMap;
    }

    /**
     * Entrance _id and coordinates come from the entrances table and the name from the stations
     * table, each aliased back to its plain column name so callers can look columns up by those
     * names.
     */
    private Map<String, String> getEntranceProjectionMap() {
        Map<String, String> projectionMap = new HashMap<String, String>();
        projectionMap.put(Entrance._ID,
                TABLE_ENTRANCES + "." + Entrance._ID + " AS " + Entrance._ID);
        projectionMap.put(Entrance.STATION, Entrance.STATION);
        projectionMap.put(Entrance.LATITUDE,
                TABLE_ENTRANCES + "." + Entrance.LATITUDE + " AS " + Entrance.LATITUDE);
        projectionMap.put(Entrance.LONGITUDE,
                TABLE_ENTRANCES + "." + Entrance.LONGITUDE + " AS " + Entrance.LONGITUDE);
        projectionMap.put(Entrance.ELEVATOR, Entrance.ELEVATOR);
        projectionMap.put(Station.NAME,
                TABLE_STATIONS + "." + Station.NAME + " AS " + Station.NAME);
        return projectionMap;
    }

    /**
     * Returns SQL for the distance column: the cosine of the great-circle angle between each
     * station and the URI's reference point. Values run from 1 at the same place down to -1 on the
     * opposite side of the Earth, so a larger value means a nearer station and sorting on distance
     * descending lists the nearest first.
     */
    private String getDistanceSelect(Uri uri) {
        String distance;
        String latitudeString = uri.getQueryParameter(Station.CONTENT_URI_LATITUDE_PARAMETER);
        String longitudeString = uri.getQueryParameter(Station.CONTENT_URI_LONGITUDE_PARAMETER);
        // Both parameters must be non-empty; if either is missing the column is the constant -1.
        if (!TextUtils.isEmpty(latitudeString) && !TextUtils.isEmpty(longitudeString)){
            // Precalculate sine and cosine
            double lat1 = Double.parseDouble(latitudeString);
            // Degrees to radians, so 90 becomes pi/2.
            lat1 = lat1 * Math.PI / 180.0;
            // The expression is the spherical law of cosines, sin(lat1)sin(lat2) +
            // cos(lat1)cos(lat2)cos(lon1 - lon2), with the last factor expanded to
            // cos(lon1)cos(lon2) + sin(lon1)sin(lon2) so only the station's cached sine and cosine
            // columns are needed; a station at the reference point gives sin² + cos²·1 = 1.
            double sin_lat1 = Math.sin(lat1);
            double cos_lat1 = Math.cos(lat1);
            double lon1 = Double.parseDouble(longitudeString);
            lon1 = lon1 * Math.PI / 180.0;
            double sin_lon1 = Math.sin(lon1);
            double cos_lon1 = Math.cos(lon1);

            // Cosine of the great circle angle between the points. Assumes RADIUS_EARTH = 1.
            distance = "(" +
                    sin_lat1 + "*" + Station.SIN_LAT + "+" +
                    cos_lat1 + "*" + Station.COS_LAT + "*" +
                    "(" +
                    cos_lon1 + "*" + Station.COS_LON + "+" +
                    sin_lon1 + "*" + Station.SIN_LON +
                    ")" +
                    ") AS " + Station.DISTANCE;
        } else {
            // -1 is also the value distanceToDb returns for half the Earth's circumference or
            // more.
            distance = "-1 AS " + Station.DISTANCE;
        }
        return distance;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Only the STATIONS collection URI accepts inserts; entrances and single-row URIs throw
        // IllegalArgumentException.
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        Uri result = null;
        switch (sUriMatcher.match(uri)) {
            case STATIONS: {
                // Passing Station._ID as the null-column hack lets an empty ContentValues still
                // insert a row; db.insert returns -1 on failure.
                long rowId = db.insert(TABLE_STATIONS, Station._ID, values);
                if (rowId != -1) {
                    result = ContentUris.withAppendedId(Station.CONTENT_URI, rowId);
                }
                break;
            }
            default: {
                throw new IllegalArgumentException("Unknown URI " + uri);
            }
        }

        // A failed insert throws SQLException, so a returned URI is never null.
        if (result != null) {
            getContext().getContentResolver().notifyChange(result, null);
        } else {
            throw new SQLException("Failed to insert row into " + uri);
        }
        return result;
    }

    @Override
    public int delete(Uri uri, String where, String[] whereArgs) {
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        int count;
        switch (sUriMatcher.match(uri)) {
            case STATIONS: {
                // A null where deletes every station row.
                count = db.delete(TABLE_STATIONS, where, whereArgs);
                break;
            }
            case STATIONS_ID: {
                String stationId = uri.getPathSegments().get(1);
                // The row's _id is ANDed with the caller's where, wrapped in parentheses so an OR
                // inside it cannot widen the match: stations/7 with where starred=1 becomes _id=7
                // AND (starred=1).
                count = db.delete(TABLE_STATIONS, Station._ID + "=" + stationId +
                        (!TextUtils.isEmpty(where) ? " AND (" + where + ")" : ""), whereArgs);
                break;
            }
            default: {
                throw new IllegalArgumentException("Unknown URI " + uri);
            }
        }

        // Observers are notified even when no row was deleted.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String where, String[] whereArgs) {
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        int count;
        switch (sUriMatcher.match(uri)) {
            case STATIONS: {
                count = db.update(TABLE_STATIONS, values, where, whereArgs);
                break;
            }
            case STATIONS_ID: {
                String stationId = uri.getPathSegments().get(1);
                // Same _id-plus-where combination as in delete.
                count = db.update(TABLE_STATIONS, values, Station._ID + "=" + stationId +
                        (!TextUtils.isEmpty(where) ? " AND (" + where + ")" : ""), whereArgs);
                break;
            }
            default: {
                throw new IllegalArgumentException("Unknown URI " + uri);
            }
        }

        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public String getType(Uri uri) {
        String output;
        switch (sUriMatcher.match(uri)) {
            case STATIONS:
                output = Station.CONTENT_TYPE;
                break;
            case STATIONS_ID:
                output = Station.CONTENT_ITEM_TYPE;
                break;
            case ENTRANCES:
                output = Entrance.CONTENT_TYPE;
                break;
            case ENTRANCES_ID:
                output = Entrance.CONTENT_ITEM_TYPE;
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return output;
    }

    /**
     * Owns the database file: onCreate builds both tables and loads their rows, onUpgrade rebuilds
     * from version 1 while keeping stars.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {
        private static final String DATABASE_NAME = "metro";
        /**
         * Raising this number makes SQLiteOpenHelper call onUpgrade on existing databases;
         * onUpgrade acts only when the old version is 1.
         */
        private static final int DATABASE_VERSION = 2;

        /**
         * Kept for onCreate, which passes it to the MetroUtils loaders.
         */
        private final Context context;

        public DatabaseHelper(Context ctx) {
            super(ctx, DATABASE_NAME, null, DATABASE_VERSION);
            this.context = ctx;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE " + Station.CONTENT_PATH + " (" +
                    Station._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + 
                    Station.ID + " TEXT UNIQUE, " +
                    Station.NAME + " TEXT, " + 
                    Station.ON_RED_LINE + " INTEGER, " +
                    Station.ON_ORANGE_LINE + " INTEGER, " +
                    Station.ON_BLUE_LINE + " INTEGER, " +
                    Station.ON_GREEN_LINE + " INTEGER, " +
                    Station.ON_YELLOW_LINE + " INTEGER, " +
                    Station.ON_SILVER_LINE + " INTEGER, " +
                    Station.LATITUDE + " REAL, " +
                    Station.SIN_LAT + " REAL, " +
                    Station.COS_LAT + " REAL, " +
                    Station.LONGITUDE + " REAL, " +
                    Station.SIN_LON + " REAL, " +
                    Station.COS_LON + " REAL, " +
                    Station.STARRED + " INTEGER DEFAULT 0" +
                    ");");
            // Entrance.STATION refers to the text Station.ID, not the numeric _id; the entrance
            // query joins on this pair.
            db.execSQL("CREATE TABLE " + Entrance.CONTENT_PATH + " (" +
                    Entrance._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    Entrance.STATION + " TEXT REFERENCES " + Station.CONTENT_PATH + "(" + Station.ID +
                    "), " +
                    Entrance.LATITUDE + " REAL, " +
                    Entrance.LONGITUDE + " REAL, " +
                    Entrance.ELEVATOR + " INTEGER" +
                    ");");

            // Load failures are logged and swallowed, so the tables remain when loading fails, and
            // entrances are still loaded after a failed station load.
            try {
                MetroUtils.loadStations(context, db, Station.CONTENT_PATH);
            } catch (Exception e) {
                Log.w("DCMetroRails", "Error loading stations", e);
            }
            try {
                MetroUtils.loadEntrances(context, db, Entrance.CONTENT_PATH);
            } catch (Exception e) {
                Log.w("DCMetroRails", "Error loading entrances", e);
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            if (oldVersion == 1) {
                upgradeToVersion2(db);
            }
        }

        private void upgradeToVersion2(SQLiteDatabase db) {
            // Gather data from version 1
            Set<String> starredStations = new HashSet<String>();
            // Reads the ids of starred stations before the tables are dropped; the starred flag is
            // the only data carried over.
            Cursor results = db.query(Station.CONTENT_PATH,
                    new String[] { Station.ID },
                    Station.STARRED + " = ?",
                    new String[] { "1" },
                    null, null, null);
            if ( results != null) {
                try {
                    for (results.moveToPosition(-1); results.moveToNext();) {
                        starredStations.add(results.getString(0));
                    }
                } finally {
                    results.close();
                }
            }

            // Recreate database
            db.execSQL("DROP TABLE IF EXISTS " + Station.CONTENT_PATH);
            db.execSQL("DROP TABLE IF EXISTS " + Entrance.CONTENT_PATH);
            // Recreates both tables and reloads station and entrance data through MetroUtils.
            onCreate(db);

            // Populate starred
            for (String station : starredStations) {
                // Stars are restored by text Station.ID; an id missing from the reloaded data
                // updates no row.
                db.execSQL("UPDATE " + Station.CONTENT_PATH +
                        " SET " + Station.STARRED + " = ?" +
                        " WHERE " + Station.ID + " = ?",
                        new String[] { "1", station });
            }
        }
    }

    /**
     * Converts a radius in kilometers into a bound on the distance column: a station within d km
     * has a value of at least cos(d / RADIUS_EARTH), about 0.9999999877 for 1 km. From pi times
     * RADIUS_EARTH, about 20015.1 km, every point on the sphere is within reach, so -1 is
     * returned.
     */
    public static double distanceToDb(float distance) {
        double result;
        if (distance < RADIUS_EARTH * Math.PI) {
            result = Math.cos(distance / RADIUS_EARTH);
        } else {
            result = -1.;
        }
        return result;
    }

    /**
     * Inverse of distanceToDb: kilometers = RADIUS_EARTH * acos(value), so 1 gives 0 km and 0
     * gives about 10007.6 km; values outside -1..1 give -1.
     */
    public static float distanceFromDb(double dbDistance) {
        float result;
        if (dbDistance >= -1 && dbDistance <= 1) {
            result = (float) (RADIUS_EARTH * Math.acos(dbDistance));
        } else {
            result = -1;
        }
        return result;
    }
}
