/*
 * Shows a list of metro stations with train predictions and incident markers, sorted by name or by
 * distance and heading from the user. The activity lifecycle drives the work: onCreate builds the
 * adapters and restores saved data, onResume starts a background FetchDataTask when data is
 * missing or stale and registers location and orientation listeners, and onPause and onStop undo
 * them. The task first publishes per-station prediction strings, then returns the sets of lines
 * and stations with incidents. The results go to the StationsAdapter, which is wrapped by a
 * HeaderListAdapter that also holds a fixed header and an optional incidents bar.
 */
package com.pellelia.metro;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import com.google.android.gms.ads.AdView;
import com.pellelia.metro.model.Incident;
import com.pellelia.metro.model.Line;
import com.pellelia.metro.model.Prediction;
import com.pellelia.metro.view.HeaderListAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

/**
 * Holds fetched data partly in its own fields and partly in the adapter, and mirrors both into the
 * saved-instance bundle so a recreated activity can skip the network.
 */
public class StationsListActivity extends ListActivity {

    private static final String STATE_LINES_WITH_INCIDENTS = "lines_with_incidents";

    private static final String STATE_PREDICTIONS = "predictions";

    private static final String STATE_STATIONS_WITH_INCIDENTS = "stations_with_incidents";

    private static final String STATE_LAST_UPDATED = "last_updated";

    private static final String STATE_LOCATION = "location";

    private static final String STATE_ORIENTATION = "orientation";

    /**
     * Minimum time in milliseconds between location updates requested from the provider.
     */
    private static final long MIN_TIME_LOCATION_UPDATES = 60000;

    /**
     * Minimum distance in metres between location updates requested from the provider.
     */
    private static final long MIN_DISTANCE_LOCATION_UPDATES = 100;

    /**
     * Data older than this many milliseconds is refetched on resume, so a return after 90000 ms
     * triggers a new fetch.
     */
    private static final long STALE_DATA_AGE = 60000;

    private static final String PREF_SORT = "sort";

    /**
     * Smallest heading change in degrees that is passed on to the adapter, which keeps small
     * sensor jitter from redrawing the list.
     */
    private static final float MIN_ORIENTATION_CHANGE = 5;

    private static final int DIALOG_SORT = 0;

    /**
     * Incidents bar, inflated lazily the first time some line has an incident and then reused.
     */
    private View incidentsView;

    /**
     * Null until incidents have been fetched or restored; onResume treats null as a reason to
     * fetch.
     */
    private HashSet<Line> linesWithIncidents;

    private View redLineIncidentView;

    private View orangeLineIncidentView;

    private View blueLineIncidentView;

    private View greenLineIncidentView;

    private View yellowLineIncidentView;

    private View silverLineIncidentView;

    private AdView adView;

    private HeaderListAdapter headerAdapter;

    private StationsAdapter adapter;

    /**
     * Non-null exactly while a fetch is running; fetchData uses it to start only one task at a
     * time.
     */
    private FetchDataTask fetchDataTask;

    private MenuItem refreshMenuItem;

    private View progressBar;

    private LocationManager locationManager;

    private SensorManager sensorManager;

    /**
     * True while the list is being flung or touched, so heading updates are held back until
     * scrolling stops.
     */
    private boolean scrolling;

    /**
     * Heading waiting to be applied after scrolling ends; -1000 means none is pending.
     */
    private float pendingOrientation = -1000;

    /**
     * Time of the last fetch in which both predictions and incidents were present, or -1 if there
     * has been none, which always counts as stale.
     */
    private long lastUpdated = -1;

    /**
     * The order matters: initUI creates the adapters that restorePreferences and restoreState
     * write into, and restoreState may add the incidents bar as a header before the list adapter
     * is attached.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initUI();
        restorePreferences();
        restoreState(savedInstanceState);
        setListAdapter(headerAdapter);

        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
    }

    /**
     * The cursor was deactivated in onStop, so it is requeried here to reload station rows before
     * the activity is shown again.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (adapter.getCursor() != null) {
            adapter.getCursor().requery();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        App.startAnalytics(this);
    }

    /**
     * A fetch starts if any of the three data sets is absent or lastUpdated is more than
     * STALE_DATA_AGE old, and listeners are registered on every resume to match the removal in
     * onPause.
     */
    @Override
    protected void onResume() {
        super.onResume();
        AdUtils.onResume(adView);
        if ((linesWithIncidents == null) || (adapter.getPredictions() == null) ||
                (adapter.getStationsWithIncidents() == null) ||
                (lastUpdated < (System.currentTimeMillis() - STALE_DATA_AGE))) {
            fetchData();
        }
        registerListeners();
    }

    /**
     * Only values that are present are stored, so restoreState can use a missing key to mean "keep
     * the default"; orientation is always stored.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (linesWithIncidents != null) {
            outState.putSerializable(STATE_LINES_WITH_INCIDENTS, linesWithIncidents);
        }
        if (adapter.getPredictions() != null) {
            outState.putSerializable(STATE_PREDICTIONS, adapter.getPredictions());
        }
        if (adapter.getStationsWithIncidents() != null) {
            outState.putSerializable(STATE_STATIONS_WITH_INCIDENTS,
                    adapter.getStationsWithIncidents());
        }
        if (lastUpdated != -1) {
            outState.putLong(STATE_LAST_UPDATED, lastUpdated);
        }
        Location location = adapter.getLocation();
        if (location != null) {
            outState.putParcelable(STATE_LOCATION, location);
        }
        outState.putFloat(STATE_ORIENTATION, adapter.getOrientation());
    }

    /**
     * Listeners are removed here so location and sensor updates stop while the activity is not in
     * the foreground.
     */
    @Override
    protected void onPause() {
        AdUtils.onPause(adView);
        super.onPause();
        unregisterListeners();
    }

    /**
     * Cancelling the fetch here means a task never updates the list after the activity stops;
     * because lastUpdated is untouched, the next onResume fetches again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        cancelDataFetch();
        if (adapter.getCursor() != null) {
            adapter.getCursor().deactivate();
        }
        App.stopAnalytics(this);
    }

    @Override
    protected void onDestroy() {
        AdUtils.onDestroy(adView);
        super.onDestroy();
        if (adapter.getCursor() != null) {
            adapter.getCursor().close();
        }
    }

    /**
     * The refresh item starts disabled when a fetch is already running, since the menu may be
     * created after onPreExecute ran.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.stations_list, menu);
        refreshMenuItem = menu.findItem(R.id.refreshMenu);
        refreshMenuItem.setEnabled(fetchDataTask == null);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
        case R.id.refreshMenu:
            refresh();
            result = true;
            break;
        case R.id.mapMenu:
            showMap();
            result = true;
            break;
        case R.id.sort:
            showSortDialog();
            result = true;
            break;
        case R.id.incidentsMenu:
            showIncidents();
            result = true;
            break;
        case R.id.about:
            showAbout();
            result = true;
            break;
        default:
            result = super.onOptionsItemSelected(item);
            break;
        }
        return result;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
        case DIALOG_SORT:
            dialog = createSortDialog();
            break;
        default:
            dialog = super.onCreateDialog(id);
            break;
        }
        return dialog;
    }

    /**
     * Clicks on the incidents bar are matched by view identity; other rows are read as cursor
     * rows, and rows without a cursor or a station id are ignored.
     */
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        if (v == incidentsView) {
            onIncidentsClicked();
        } else {
            Cursor cursor = (Cursor) l.getItemAtPosition(position);
            if (cursor != null) {
                String stationId = cursor.getString(cursor.getColumnIndexOrThrow("id"));
                if (stationId != null) {
                    String stationName =
                            cursor.getString(cursor.getColumnIndexOrThrow("name"));
                    App.trackEvent("Clicked station", "Type", "List item", "Target", stationName);
                    Intent intent = MetroUtils.getViewStationIntent(this, stationId);
                    startActivity(intent);
                }
            }
        }
    }

    /**
     * The station header is added to the header adapter before anything else, and the scroll
     * listener set here feeds the scrolling flag used by the orientation listener.
     */
    private void initUI() {
        setContentView(R.layout.stations_list);

        ListView listView = getListView();

        LayoutInflater inflater =
                (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View headerView = inflater.inflate(R.layout.stations_list_header, listView, false);

        adapter = new StationsAdapter(this);
        headerAdapter = new HeaderListAdapter(adapter);
        ListView.FixedViewInfo headerViewInfo = listView.new FixedViewInfo();
        headerViewInfo.view = headerView;
        headerAdapter.addHeader(headerViewInfo);

        listView.setOnScrollListener(scrollListener);

        adView = AdUtils.init(this);

        progressBar = findViewById(R.id.progress);
    }

    private void restorePreferences() {
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        // setSort reports SORT_BY_DISTANCE as "distance" and any other value as "name".
        int sort = settings.getInt(PREF_SORT, StationsAdapter.DEFAULT_SORT);
        adapter.setSort(sort);
    }

    /**
     * Restores each value only when its key is present, so a fresh start leaves every field at its
     * initial value and onResume then fetches.
     */
    private void restoreState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            @SuppressWarnings("unchecked")
            HashSet<Line> linesWithIncidents = (HashSet<Line>) savedInstanceState
                    .getSerializable(STATE_LINES_WITH_INCIDENTS);
            if (linesWithIncidents != null) {
                setLinesWithIncidents(linesWithIncidents);
            }
            @SuppressWarnings("unchecked")
            HashMap<String, String> predictions = (HashMap<String, String>) savedInstanceState
                    .getSerializable(STATE_PREDICTIONS);
            if (predictions != null) {
                adapter.setPredictions(predictions);
            }
            @SuppressWarnings("unchecked")
            HashSet<String> stationsWithIncidents = (HashSet<String>) savedInstanceState
                    .getSerializable(STATE_STATIONS_WITH_INCIDENTS);
            if (stationsWithIncidents != null) {
                adapter.setStationsWithIncidents(stationsWithIncidents);
            }
            if (savedInstanceState.containsKey(STATE_LAST_UPDATED)) {
                lastUpdated = savedInstanceState.getLong(STATE_LAST_UPDATED, -1);
            }
            Location location = savedInstanceState.getParcelable(STATE_LOCATION);
            if (location != null) {
                adapter.setLocation(location);
            }
            if (savedInstanceState.containsKey(STATE_ORIENTATION)) {
                adapter.setOrientation(savedInstanceState.getFloat(STATE_ORIENTATION));
            }
        }
    }

    /**
     * Everything here depends on an enabled provider that meets fine accuracy; without one, the
     * adapter's location is cleared and the orientation sensor is not registered either.
     */
    private void registerListeners() {
        Criteria criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_FINE);
        String locationProvider = locationManager.getBestProvider(criteria, true);
        if (locationProvider != null) {
            // Seeds the adapter with a last known location so distances show before the first
            // update arrives.
            Location location = LocationUtils.getBestLastKnownLocation(locationManager);
            if (location != null) {
                adapter.setLocation(location);
            }
            locationManager.requestLocationUpdates(locationProvider, MIN_TIME_LOCATION_UPDATES,
                    MIN_DISTANCE_LOCATION_UPDATES, locationListener);

            Sensor orientationSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
            if (orientationSensor != null) {
                sensorManager.registerListener(orientationSensorListener, orientationSensor,
                        SensorManager.SENSOR_DELAY_NORMAL);
            }
        } else {
            adapter.setLocation(null);
        }
    }

    private void unregisterListeners() {
        locationManager.removeUpdates(locationListener);
        sensorManager.unregisterListener(orientationSensorListener);
    }

    /**
     * The selected item index is passed straight to setSort, so the entries of R.array.sort must
     * be in the same order as the adapter's sort constants; the current sort marks the checked
     * item.
     */
    private Dialog createSortDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.sort_dialog_title);
        builder.setSingleChoiceItems(R.array.sort, adapter.getSort(),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        setSort(which);
                        dialog.dismiss();
                    }
                });
        return builder.create();
    }

    /**
     * Applies the sort at once and stores it in the activity's private preferences so
     * restorePreferences uses it on the next launch; commit writes synchronously.
     */
    private void setSort(int sort) {
        adapter.setSort(sort);
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(PREF_SORT, sort);
        editor.commit();
        App.trackEvent("Set preference", "Value", sort == StationsAdapter.SORT_BY_DISTANCE ? "distance"
                : "name");
    }

    private void showSortDialog() {
        App.trackEvent("Clicked sort");
        showDialog(DIALOG_SORT);
    }

    private void refresh() {
        App.trackEvent("Clicked refresh stations");
        fetchData();
    }

    private void showMap() {
        App.trackEvent("Clicked map stations");
        startActivity(MetroUtils.getMapIntent(this));
    }

    private void showIncidents() {
        App.trackEvent("Clicked incidents", "Type", "Menu");
        Intent intent = new Intent(this, IncidentsActivity.class);
        startActivity(intent);
    }

    private void showAbout() {
        App.trackEvent("Clicked about");
        Intent intent = new Intent(this, AboutActivity.class);
        startActivity(intent);
    }

    /**
     * Same destination as the menu item, tracked separately with the "Bar" type.
     */
    private void onIncidentsClicked() {
        App.trackEvent("Clicked incidents", "Type", "Bar");
        Intent intent = new Intent(this, IncidentsActivity.class);
        startActivity(intent);
    }

    /**
     * With a non-empty set, inflates the bar once, shows one indicator per affected line, hides
     * the rest, and adds the bar as a selectable header; with an empty set, removes the bar if it
     * was ever created.
     */
    private void setLinesWithIncidents(HashSet<Line> linesWithIncidents) {
        this.linesWithIncidents = linesWithIncidents;
        if (!linesWithIncidents.isEmpty()) {
            ListView listView = getListView();

            if (incidentsView == null) {
                LayoutInflater inflater =
                        (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                incidentsView = inflater.inflate(R.layout.incidents_bar, listView, false);
                redLineIncidentView = incidentsView.findViewById(R.id.redLineIncident);
                orangeLineIncidentView = incidentsView.findViewById(R.id.orangeLineIncident);
                blueLineIncidentView = incidentsView.findViewById(R.id.blueLineIncident);
                greenLineIncidentView = incidentsView.findViewById(R.id.greenLineIncident);
                yellowLineIncidentView = incidentsView.findViewById(R.id.yellowLineIncident);
                silverLineIncidentView = incidentsView.findViewById(R.id.silverLineIncident);
            }

            // Every line value is visited, so indicators for lines no longer in the set are hidden
            // again.
            for (Line line : Line.values()) {
                int visibility = linesWithIncidents.contains(line) ? View.VISIBLE : View.GONE;
                switch (line) {
                case RED:
                    redLineIncidentView.setVisibility(visibility);
                    break;
                case ORANGE:
                    orangeLineIncidentView.setVisibility(visibility);
                    break;
                case BLUE:
                    blueLineIncidentView.setVisibility(visibility);
                    break;
                case GREEN:
                    greenLineIncidentView.setVisibility(visibility);
                    break;
                case YELLOW:
                    yellowLineIncidentView.setVisibility(visibility);
                    break;
                case SILVER:
                    silverLineIncidentView.setVisibility(visibility);
                    break;
                default:
                    break;
                }
            }

            ListView.FixedViewInfo incidentsViewInfo = listView.new FixedViewInfo();
            incidentsViewInfo.view = incidentsView;
            // The bar must be selectable so that onListItemClick receives clicks on it.
            incidentsViewInfo.isSelectable = true;
            headerAdapter.addHeader(incidentsViewInfo);
        } else {
            if (incidentsView != null) {
                headerAdapter.removeHeader(incidentsView);
            }
        }
    }

    /**
     * A running task is left alone, so repeated refreshes or resumes never start a second
     * concurrent fetch.
     */
    private void fetchData() {
        if (fetchDataTask == null) {
            fetchDataTask = new FetchDataTask();
            fetchDataTask.execute();
        }
    }

    /**
     * Clearing fetchDataTask and restoring the progress bar and refresh item here is needed
     * because a cancelled task skips that cleanup in onPostExecute.
     */
    private void cancelDataFetch() {
        if (fetchDataTask != null) {
            fetchDataTask.cancel(true);
            fetchDataTask = null;
            progressBar.setVisibility(View.GONE);
            if (refreshMenuItem != null) {
                refreshMenuItem.setEnabled(true);
            }
        }
    }

    private LocationListener locationListener = new LocationListener() {

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }

        // Keeps the current location unless LocationUtils judges the new fix better.
        @Override
        public void onLocationChanged(Location location) {
            if (LocationUtils.isBetterLocation(location, adapter.getLocation())) {
                adapter.setLocation(location);
            }
        }
    };

    private SensorEventListener orientationSensorListener = new SensorEventListener() {

        // values[0] of the orientation sensor is the azimuth in degrees; with a current 90, a
        // reading of 93 is ignored and 96 is applied.
        @Override
        public void onSensorChanged(SensorEvent event) {
            float exitingOrientation = adapter.getOrientation();
            float enteringOrientation = event.values[0];
            if (Math.abs(exitingOrientation - enteringOrientation) >= MIN_ORIENTATION_CHANGE) {
                // While scrolling, only the latest heading is kept, overwriting any earlier
                // pending one.
                if (!scrolling) {
                    adapter.setOrientation(enteringOrientation);
                } else {
                    pendingOrientation = enteringOrientation;
                }
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };

    private AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                int totalItemCount) {
        }

        // When scrolling stops, a held-back heading is applied once and the sentinel is restored.
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            scrolling = scrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE;
            if (!scrolling && pendingOrientation != -1000) {
                adapter.setOrientation(pendingOrientation);
                pendingOrientation = -1000;
            }
        }
    };

    /**
     * Runs the network fetches off the UI thread; predictions are delivered through progress
     * updates so they appear before incidents finish loading, and the result carries the incident
     * sets.
     */
    private class FetchDataTask extends
            AsyncTask<Void, HashMap<String, String>, IncidentsSets> {

        /**
         * Runs on the UI thread before the background work starts.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Update UI.
            if (refreshMenuItem != null) {
                refreshMenuItem.setEnabled(false);
            }
            progressBar.setVisibility(View.VISIBLE);
        }

        /**
         * A failed prediction fetch publishes null instead of returning, so incidents are still
         * fetched; a failed incident fetch returns null, which onPostExecute reports as a failure.
         */
        @Override
        protected IncidentsSets doInBackground(Void... params) {
            // Fetch predictions.
            ArrayList<Prediction> predictions = null;
            try {
                predictions = MetroUtils.fetchPredictions();
            } catch (Exception e) {
                Log.w("DCMetroRails", "Error fetching rail predictions", e);
                publishProgress(new HashMap[] { null });
            }
            if (predictions != null) {
                HashMap<String, ArrayList<Prediction>> predictionsByStation =
                        getStationPredictions(predictions);
                HashMap<String, String> predictionsStrings =
                        getStationPredictions(predictionsByStation);
                publishProgress(new HashMap[] { predictionsStrings });
            }

            // Fetch incidents.
            ArrayList<Incident> incidents;
            try {
                incidents = MetroUtils.fetchIncidents();
            } catch (Exception e) {
                Log.w("DCMetroRails", "Error fetching rail incidents", e);
                return null;
            }
            return getIncidentsSets(incidents);
        }

        /**
         * Sorts by time first, so each station keeps only the earliest prediction for each
         * destination. For a station with trains to X at 3, Y at 5 and X at 8, the list becomes X
         * at 3 and Y at 5.
         */
        private HashMap<String, ArrayList<Prediction>> getStationPredictions(
                ArrayList<Prediction> predictions) {
            MetroUtils.sortByTime(predictions);
            HashMap<String, ArrayList<Prediction>> predictionsByStation =
                    new HashMap<String, ArrayList<Prediction>>();
            for (Prediction prediction : predictions) {
                ArrayList<Prediction> stationPredictions =
                        predictionsByStation.get(prediction.getLocationId());
                if (stationPredictions == null) {
                    stationPredictions = new ArrayList<Prediction>();
                    predictionsByStation.put(prediction.getLocationId(), stationPredictions);
                } else if (predictionsListContainsDestination(stationPredictions,
                        prediction.getDestinationId())) {
                    continue;
                }
                stationPredictions.add(prediction);
            }
            return predictionsByStation;
        }

        /**
         * Joins each station's predictions into one display string; a numeric time gets an "m"
         * suffix and other times are used as they are, so times 3 and 12 to D1 and D2 give "3m D1,
         * 12m D2".
         */
        private HashMap<String, String> getStationPredictions(
                HashMap<String, ArrayList<Prediction>> predictionsByStation) {
            HashMap<String, String> predictions = new HashMap<String, String>();
            for (String station : predictionsByStation.keySet()) {
                if (predictionsByStation.containsKey(station)) {
                    StringBuilder predictionsBuilder = new StringBuilder();
                    ArrayList<Prediction> stationPredictions = predictionsByStation.get(station);
                    for (Prediction prediction : stationPredictions) {
                        if (predictionsBuilder.length() != 0) {
                            predictionsBuilder.append(", ");
                        }
                        predictionsBuilder.append(prediction.getTime());
                        if (TextUtils.isDigitsOnly(prediction.getTime())) {
                            predictionsBuilder.append('m');
                        }
                        predictionsBuilder.append(' ');
                        predictionsBuilder.append(prediction.getDestinationShort());
                    }
                    predictions.put(station, predictionsBuilder.toString());
                }
            }
            return predictions;
        }

        /**
         * Uses TextUtils.equals, so null destination ids compare equal to each other and no
         * exception is thrown.
         */
        private boolean predictionsListContainsDestination(ArrayList<Prediction> predictions,
                String destinationId) {
            boolean result = false;
            for (Prediction trainPrediction : predictions) {
                if (TextUtils.equals(trainPrediction.getDestinationId(), destinationId)) {
                    result = true;
                    break;
                }
            }
            return result;
        }

        /**
         * A line is recorded for each line named by any incident; a station is recorded only for
         * incidents that name no lines and do have a station.
         */
        private IncidentsSets getIncidentsSets(ArrayList<Incident> incidents) {
            HashSet<Line> linesWithIncidents = new HashSet<Line>();
            HashSet<String> stationsWithIncidents = new HashSet<String>();
            for (Incident incident : incidents) {
                for (Line line : incident.getLines()) {
                    if (!linesWithIncidents.contains(line)) {
                        linesWithIncidents.add(line);
                    }
                }
                String station = incident.getStation();
                if (incident.getLines().isEmpty() && (station != null)) {
                    stationsWithIncidents.add(station);
                }
            }
            IncidentsSets incidentsSets = new IncidentsSets();
            incidentsSets.linesWithIncidents = linesWithIncidents;
            incidentsSets.stationsWithIncidents = stationsWithIncidents;
            return incidentsSets;
        }

        /**
         * Runs on the UI thread; null marks a failed prediction fetch, and updates that arrive
         * after a cancel are dropped.
         */
        @Override
        protected void onProgressUpdate(HashMap<String, String>... progress) {
            if (!isCancelled()) {
                if (progress[0] != null) {
                    App.trackEvent("Fetched data", "Type", "Predictions", "For", "Stations list");
                    adapter.setPredictions(progress[0]);
                } else {
                    App.trackEvent("Failed to fetch data", "Type", "Predictions", "For",
                            "Stations list");
                }
            }
        }

        /**
         * lastUpdated is set only when incidents arrived and the adapter holds predictions, which
         * may be predictions from an earlier fetch if this one failed.
         */
        @Override
        protected void onPostExecute(IncidentsSets incidents) {
            if (!isCancelled()) {
                if ((adapter.getPredictions() != null) && (incidents != null)) {
                    lastUpdated = System.currentTimeMillis();
                }

                if (incidents != null) {
                    App.trackEvent("Fetched data", "Type", "Incidents", "For", "Stations list");
                    setLinesWithIncidents(incidents.linesWithIncidents);
                    adapter.setStationsWithIncidents(incidents.stationsWithIncidents);
                } else {
                    App.trackEvent("Failed to fetch data", "Type", "Incidents", "For",
                            "Stations list");
                }

                progressBar.setVisibility(View.GONE);
                if (refreshMenuItem != null) {
                    refreshMenuItem.setEnabled(true);
                }
                // Clearing the task last lets fetchData start a new fetch from now on.
                fetchDataTask = null;
            }
        }
    }

    /**
     * Carries both incident sets from the background thread to onPostExecute as one result.
     */
    private class IncidentsSets {

        private HashSet<Line> linesWithIncidents;

        private HashSet<String> stationsWithIncidents;
    }
}
