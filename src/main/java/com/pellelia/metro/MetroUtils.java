/*
 * Loads rail stations and entrances from bundled JSON resources into SQLite tables, builds the
 * URIs and intents that open station screens and the station map, and fetches live train
 * predictions and incidents from the WMATA JSON API over HTTP. The load methods expect the caller
 * to supply an open database and target table; the fetch methods return fresh lists that the sort
 * helpers can then reorder in place. Station URIs are the shared link between the intent builders,
 * getStationId and starStation, all keyed by the station code stored in the "id" column.
 */
package com.pellelia.metro;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.pellelia.metro.data.Station;
import com.pellelia.metro.model.Incident;
import com.pellelia.metro.model.Line;
import com.pellelia.metro.model.Prediction;
import com.pellelia.net.HttpUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MetroUtils {
    
    /**
     * Appended as the api_key query parameter to every request URL that fetchPredictions and
     * fetchIncidents build.
     */
    private static final String API_KEY = "YOUR_WMATA_API_KEY";
    // The API's base address, read from the "wmata.api" system property on each request.
    private static final String API_URL = "http://api.wmata.com";
    private static final String PREDICTIONS_URL = "/StationPrediction.svc/json/GetPrediction/";
    private static final String INCIDENTS_URL = "/Incidents.svc/json/Incidents";
    
    
    /**
     * Each station row gets its code, name, one boolean per line colour and its coordinates; a
     * missing JSON key or a failed insert throws and stops the load partway, since nothing here
     * catches per row.
     */
    public static void loadStations(Context context, SQLiteDatabase db, String table) throws IOException, JSONException {
        // One ContentValues is reused for every row; each pass puts the same keys, so values from
        // the previous station are overwritten, never carried over.
        ContentValues values = new ContentValues(9);
        
        String json = getRawResource(context, R.raw.rail_stations);
        JSONObject jsonRoot = new JSONObject(json);
        JSONArray jsonStations = jsonRoot.getJSONArray("Stations");
        
        for (int i=0; i < jsonStations.length(); i++) {
            JSONObject jsonStation = jsonStations.getJSONObject(i);
            
            // A station lists up to four line codes, so each colour flag is true when any of the
            // four slots parses to that line.
            Line line1 = Line.parse(jsonStation.getString("LineCode1"));
            Line line2 = Line.parse(jsonStation.getString("LineCode2"));
            Line line3 = Line.parse(jsonStation.getString("LineCode3"));
            Line line4 = Line.parse(jsonStation.getString("LineCode4"));
            
            values.put("id", jsonStation.getString("Code"));
            values.put("name", jsonStation.getString("Name"));
            
            values.put("onRedLine", 
                    Line.RED == line1 || Line.RED == line2 || Line.RED == line3 || Line.RED == line4);
            values.put("onOrangeLine", 
                    Line.ORANGE == line1 || Line.ORANGE == line2 || Line.ORANGE == line3 || Line.ORANGE == line4);
            values.put("onBlueLine", 
                    Line.BLUE == line1 || Line.BLUE == line2 || Line.BLUE == line3 || Line.BLUE == line4);
            values.put("onGreenLine", 
                    Line.GREEN == line1 || Line.GREEN == line2 || Line.GREEN == line3 || Line.GREEN == line4);
            values.put("onYellowLine", 
                    Line.YELLOW == line1 || Line.YELLOW == line2 || Line.YELLOW == line3 || Line.YELLOW == line4);
            values.put("onSilverLine", 
                    Line.SILVER == line1 || Line.SILVER == line2 || Line.SILVER == line3 || Line.SILVER == line4);
            
            double latitude = jsonStation.getDouble("Lat");
            values.put("latitude", latitude);
            // Degrees are converted to radians before sin and cos; for example a latitude of 38.9
            // becomes about 0.679 rad, giving sin about 0.628 and cos about 0.778.
            values.put("sin_lat", Math.sin(latitude * Math.PI / 180));
            values.put("cos_lat", Math.cos(latitude * Math.PI / 180));

            double longitude = jsonStation.getDouble("Lon");
            values.put("longitude", longitude);
            values.put("sin_lon", Math.sin(longitude * Math.PI / 180));
            values.put("cos_lon", Math.cos(longitude * Math.PI / 180));

            // The "_id" argument is the null-column hack for SQLite; insertOrThrow raises an
            // exception rather than returning -1 on failure.
            db.insertOrThrow(table, "_id", values);
        }
    }

    
    public static Uri getStationUri(String stationId) {
        // A null ID yields the base station URI, which the view intent treats as the station list;
        // otherwise the code is appended as the last path segment, which getStationId reads back.
        return stationId == null ? Station.CONTENT_URI : Station.CONTENT_URI.buildUpon().appendPath(stationId).build();
    }
    
    
    /**
     * Gets the intent used to view a specific station given its ID.
     * @param stationId - Metro station ID. If null, will go to the station list
     * @return The intent to launch the station activity
     */
    public static Intent getViewStationIntent(Context context, String stationId) {
        Uri uri = getStationUri(stationId);
        return new Intent(Intent.ACTION_VIEW, uri, context, StationActivity.class);
    }
    
    
    public static Intent getMapIntent(Context context) {
    	Intent intent = new Intent(context, StationsMapActivity.class);
    	// REORDER_TO_FRONT brings an existing map activity forward instead of stacking a second
    	// copy.
    	intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
    	return intent;
    }
    
    
    public static Intent getMapStationIntent(Context context, String stationId) {
        Uri uri = getStationUri(stationId);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri, context, StationsMapActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        return intent;
    }
    
    
    public static String getStationId(Uri stationUri) {
        return stationUri == null ? null : stationUri.getLastPathSegment();
    }
    
    
    /**
     * Goes through the content resolver rather than the database, updating whichever rows have a
     * matching "id" column.
     */
    public static void starStation(Context context, String stationId, boolean starred) {
        ContentValues values = new ContentValues(1);
        values.put("starred", starred);
        context.getContentResolver().update(Station.CONTENT_URI, values, "id = ?", new String[] { stationId });
    }
    

    public static void loadEntrances(Context context, SQLiteDatabase db, String table) throws IOException, JSONException {
        ContentValues values = new ContentValues(9);
        
        // Each entrance row stores its owning station code from StationCode1, its coordinates and
        // an elevator flag.
        String json = getRawResource(context, R.raw.rail_station_entrences);
        JSONObject jsonRoot = new JSONObject(json);
        JSONArray jsonEntrances = jsonRoot.getJSONArray("Entrances");
        
        for (int i=0; i < jsonEntrances.length(); i++) {
            JSONObject jsonEntrance = jsonEntrances.getJSONObject(i);
            
            // The match is case-sensitive, so only names containing "Elevator" exactly set the
            // flag.
            boolean isElevator = jsonEntrance.getString("Name").contains("Elevator");
            
            values.put("station", jsonEntrance.getString("StationCode1"));
            values.put("latitude", jsonEntrance.getDouble("Lat"));
            values.put("longitude", jsonEntrance.getDouble("Lon"));
            values.put("elevator", isElevator);

            db.insertOrThrow(table, "_id", values);
        }
    }

    
    private static String getRawResource(Context context, int rawResourceId) throws IOException {
        InputStream is = context.getResources().openRawResource(rawResourceId);
        InputStreamReader reader = new InputStreamReader(is);

        try {
            // The buffer size is taken from the stream's available() count; the loop appends
            // whatever each read returns until end of stream.
            StringBuilder string = new StringBuilder(is.available());
            char[] buffer = new char[string.capacity()];
            int charsRead;
           
            while ((charsRead = reader.read(buffer)) != -1) {
                string.append(buffer, 0, charsRead);
            }
            return string.toString();
        } finally {
            // Closing the reader also closes the underlying resource stream; a failure on close is
            // ignored so it cannot mask the result or an earlier exception.
            try{ reader.close(); } catch (IOException e) { }
        }
    }
    
    
    /**
     * Fetches all station predictions
     */
    public static ArrayList<Prediction> fetchPredictions() throws IOException, JSONException {
        // "All" asks the API for every station, and invalid entries are dropped.
        return fetchPredictions("All", true);
    }
    

    /**
     * Fetches station predictions
     */
    public static ArrayList<Prediction> fetchPredictions(String stationCode, boolean skipInvalid) throws IOException, JSONException {
        ArrayList<Prediction> predictions = new ArrayList<Prediction>();
        
        // The "wmata.api" system property, when set, replaces the default host; for example
        // stationCode "A01" gives host + "/StationPrediction.svc/json/GetPrediction/A01?api_key="
        // + key.
        String url = System.getProperty("wmata.api", API_URL) + PREDICTIONS_URL + stationCode + "?api_key=" + API_KEY;
        String json = HttpUtils.getResponse(url);
        JSONObject jsonRoot = new JSONObject(json);
        JSONArray jsonTrains = jsonRoot.getJSONArray("Trains");
        
        for (int i=0; i < jsonTrains.length(); i++) {
            try {
                JSONObject jsonTrain = jsonTrains.getJSONObject(i);
                
                Prediction prediction = new Prediction(
                        Line.parse(jsonTrain.getString("Line")),
                        jsonTrain.getString("LocationCode"), 
                        jsonTrain.getString("DestinationName"),
                        jsonTrain.getString("Destination"),
                        jsonTrain.getString("DestinationCode"),
                        jsonTrain.getString("Min"),
                        jsonTrain.optInt("Group", 1),
                        jsonTrain.optInt("Car"));
                        
                
                // With skipInvalid, a train needs a parsed line and all five text fields; in every
                // case at least a destination or a time must be present. For example, with
                // skipInvalid false, empty destination and time "3" is kept, but empty destination
                // and empty time is dropped.
                if ((!skipInvalid || (
                        prediction.getLine() != null &&
                        !TextUtils.isEmpty(prediction.getLocationId()) &&
                        !TextUtils.isEmpty(prediction.getDestination()) &&
                        !TextUtils.isEmpty(prediction.getDestinationShort()) &&
                        !TextUtils.isEmpty(prediction.getDestinationId()) &&
                        !TextUtils.isEmpty(prediction.getTime()))) &&
                        (!TextUtils.isEmpty(prediction.getDestination()) ||
                        !TextUtils.isEmpty(prediction.getTime()))) {
                    // Duplicates are detected with Prediction's equals through a linear contains
                    // scan, so the first occurrence wins.
                    if (!predictions.contains(prediction)) {
                        predictions.add(prediction);
                    }
                }
            }
            catch (JSONException e) {
                Log.w("DCMetroRails", "Error parsing rail prediction", e);
            }
        }
        return predictions;
    }
    

    public static void sortByGroup(ArrayList<Prediction> trains) {
        // Collections.sort is stable, so trains within the same group keep their existing order,
        // such as an earlier time sort.
        Collections.sort(trains, new Comparator<Prediction>() {
            @Override
            public int compare(Prediction train1, Prediction train2) {
                if (train1.getGroup() != train2.getGroup()) {
                    return (train1.getGroup() < train2.getGroup()) ? -1 : 1;
                }
                else {
                    return 0;
                }
            }
        });
    }
    
    
    // sort order of BRD, ARR, ordinal numbers, ---
    public static void sortByTime(ArrayList<Prediction> trains) {
        Collections.sort(trains, new Comparator<Prediction>() {
            @Override
            public int compare(Prediction train1, Prediction train2) {
                // Times are compared through timeToInt, so "BRD" sorts first and non-numeric text
                // last; equal keys keep their prior order because the sort is stable.
                int val1 = timeToInt(train1.getTime());
                int val2 = timeToInt(train2.getTime());
                return val1 == val2 ? 0 : val1 < val2 ? -1 : 1;
            }
        });
    }

    
    /**
     * Boarding comes before arriving, then minutes, then any other text. For example, "BRD",
     * "ARR", "3" and "---" map to -1, 0, 3 and 100, as does a missing (null or empty) time.
     */
    private static int timeToInt(String time) {
        return !TextUtils.isEmpty(time) && TextUtils.isDigitsOnly(time)
            ? Integer.parseInt(time)
            : "BRD".equals(time) ? -1 : "ARR".equals(time) ? 0 : 100;
    }
    
    
    /**
     * Returns three fixed incidents without any network access, including one whose line list is
     * null.
     */
    public static ArrayList<Incident> fetchIncidentsTest() throws IOException, JSONException {
        ArrayList<Incident> incidents = new ArrayList<Incident>();
        ArrayList<Line> lines;
        
        lines = new ArrayList<Line>();
        lines.add(Line.RED);
        incidents.add(new Incident(
                "Some train broke down at Metro Center. Delays in both directions.",
                "Metro Center",
                lines));
        
        incidents.add(new Incident(
                "The stupid escalators broke down at Silver Spring.",
                "Silver Spring",
                null));
        
        lines = new ArrayList<Line>();
        lines.add(Line.GREEN);
        lines.add(Line.YELLOW);
        incidents.add(new Incident(
                "General unspecified slowness for some reason. Something to do with Columbia Heights.",
                "Columbia Heights",
                lines));
        
        return incidents;
    }
    
    
    public static ArrayList<Incident> fetchIncidents() throws IOException, JSONException {
        ArrayList<Incident> incidents = new ArrayList<Incident>();
        
        String url = System.getProperty("wmata.api", API_URL) + INCIDENTS_URL + "?api_key=" + API_KEY;
        String json = HttpUtils.getResponse(url);
        JSONObject jsonRoot = new JSONObject(json);
        JSONArray jsonIncidents = jsonRoot.getJSONArray("Incidents");
        
        for (int i=0; i < jsonIncidents.length(); i++) {
            try {
                JSONObject jsonIncident = jsonIncidents.getJSONObject(i);
                
                ArrayList<Line> lines = new ArrayList<Line>();
                // Codes are separated by semicolons and trimmed; for example "RD; GR;" splits into
                // "RD" and " GR", because split drops trailing empty strings.
                String[] linesStrArray = jsonIncident.getString("LinesAffected").split(";");
                
                for (String line : linesStrArray) {
                    Line l = Line.parse(line.trim());
                    // Codes that Line.parse maps to null are left out, so an incident may end up
                    // with an empty line list.
                    if (l != null)
                        lines.add(l);
                }
                
                Incident incident = new Incident(
                    jsonIncident.getString("Description"), 
                    jsonIncident.getString("StartLocationFullName"),
                    lines);
                
                // Incidents are kept only when their description is non-null; an entry that fails
                // to parse is logged and skipped like a train prediction.
                if (incident.getDescription() != null) {
                    incidents.add(incident);
                }
            }
            catch (JSONException e) {
                Log.w("DCMetroRails", "Error parsing rail incident", e);
            }
        }
        return incidents;
    }
    
    
}
