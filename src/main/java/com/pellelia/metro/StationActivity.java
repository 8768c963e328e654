/*
 * Shows live train predictions and service incidents for one metro station, found in the station
 * content provider by the id in the launching intent's data. onCreate loads the station row,
 * builds the views and restores any saved results. onStart fetches only while nothing has been
 * loaded yet, meaning the updated time is still -1. At most one FetchDataTask runs at a time: it
 * publishes predictions first, then returns incidents. The fetchDataTask field doubles as the
 * in-progress flag that drives the refresh button, the refresh menu item and the progress bar.
 * onStop cancels any running fetch.
 */
package com.pellelia.metro;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.pellelia.metro.data.Station;
import com.pellelia.metro.model.Incident;
import com.pellelia.metro.model.Line;
import com.pellelia.metro.model.Prediction;
import com.pellelia.metro.view.UpdatedTextView;

import java.util.ArrayList;
import java.util.Locale;

public class StationActivity extends Activity implements View.OnClickListener,
		CompoundButton.OnCheckedChangeListener {

	/**
	 * Read and written through getPreferences, so the car-column choice is stored in this
	 * activity's own private preferences.
	 */
	private static final String PREF_CARS_VISIBLE = "carsVisible";
	private static final String STATE_UPDATED = "updated";
	private static final String STATE_PREDICTIONS = "predictions";
	private static final String STATE_INCIDENTS = "incidents";

	/**
	 * Starts as the value parsed from the intent URI, then initStation replaces it with the row's
	 * "id" column, because the lookup also matches the provider's _id.
	 */
	private String id;
	private String name;
	private boolean isStarred;
	/**
	 * Line flags from the station row; onLine uses them to decide which incidents concern this
	 * station.
	 */
	private boolean onRed;
	private boolean onOrange;
	private boolean onBlue;
	private boolean onGreen;
	private boolean onYellow;
	private boolean onSilver;

	private UpdatedTextView updatedTextView;
	private View refreshButton;
	private TextView incidentTextView;
	private View errorView;
	private View emptyView;
	private TableLayout predictionsTable;
	private MenuItem carsMenuItem;
	private MenuItem refreshMenuItem;
	/**
	 * Latest fetch results, saved in onSaveInstanceState; null predictions mean the fetch failed,
	 * null incidents mean that fetch failed.
	 */
	private ArrayList<Prediction> predictions;
	private ArrayList<Incident> incidents;
	/**
	 * Non-null only while a fetch is running; fetchData ignores new requests until onPostExecute
	 * or cancelDataFetch clears it.
	 */
	private FetchDataTask fetchDataTask;

	private LayoutInflater layoutInflater;
	private AdView adView;
	private View progressBar;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// When no station row matches, finishing before initUI leaves every view field null, which
		// is why onDestroy checks adView.
		if (!initStation()) {
			finish();
		} else {
			initUI();
			initData(savedInstanceState);
		}

	}

	@Override
	protected void onStart() {
		super.onStart();
		App.startAnalytics(this, name);
		// A time of -1 means no data has been fetched or restored, so after a rotation that
		// restored results no new request is made.
		if (updatedTextView.getTime() == -1) {
			fetchData();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		AdUtils.onResume(adView);
		updatedTextView.start();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Nothing is stored until the first result arrives; initData then sees no timestamp and
		// leaves the views untouched.
		if (updatedTextView.getTime() == -1) {
			return;
		}
		outState.putParcelableArrayList(STATE_PREDICTIONS, predictions);
		outState.putParcelableArrayList(STATE_INCIDENTS, incidents);
		outState.putLong(STATE_UPDATED, updatedTextView.getTime());
	}

	@Override
	protected void onPause() {
		AdUtils.onPause(adView);
		super.onPause();
		updatedTextView.stop();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Stopping mid-fetch after predictions were published leaves the timestamp set, so the
		// next onStart does not start another fetch.
		cancelDataFetch();
		App.stopAnalytics(this);
	}

	@Override
	protected void onDestroy() {
		// There is no ad view when onCreate finished early for an unknown station.
		if (adView != null) {
			AdUtils.onDestroy(adView);
		}
		super.onDestroy();
	}

	private boolean initStation() {
		boolean stationValid = false;
		id = MetroUtils.getStationId(getIntent().getData());
		// Both selection arguments are the same string, so the intent may carry either the
		// station's own id or the provider row's _id.
		Cursor c = getContentResolver().query(
				Station.CONTENT_URI,
				new String[] { "id", "name",
						"onRedLine", "onOrangeLine",
						"onBlueLine", "onGreenLine",
						"onYellowLine", "onSilverLine",
						"starred" },
				"id = ? OR _id = ?", new String[] { id, id },
				null);
		// Only the first matching row is used; a column value other than 1 counts as false.
		if (c.moveToFirst()) {
			stationValid = true;
			id = c.getString(c.getColumnIndexOrThrow("id"));
			name = c.getString(c.getColumnIndexOrThrow("name"));
			onRed = c.getInt(c.getColumnIndexOrThrow("onRedLine")) == 1;
			onOrange = c
					.getInt(c.getColumnIndexOrThrow("onOrangeLine")) == 1;
			onBlue = c.getInt(c.getColumnIndexOrThrow("onBlueLine")) == 1;
			onGreen = c.getInt(c.getColumnIndexOrThrow("onGreenLine")) == 1;
			onYellow = c.getInt(c.getColumnIndexOrThrow("onYellowLine")) == 1;
			onSilver = c.getInt(c.getColumnIndexOrThrow("onSilverLine")) == 1;
			isStarred = c.getInt(c
					.getColumnIndexOrThrow("starred")) == 1;
		}
		c.close();
		return stationValid;
	}

	private void initUI() {
		setContentView(R.layout.station);
		layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		TextView titleTextView = (TextView) findViewById(R.id.title);
		titleTextView.setText(name.toUpperCase(Locale.US));
		CheckBox starCheckBox = (CheckBox) findViewById(R.id.star);
		starCheckBox.setChecked(isStarred);
		starCheckBox.setOnCheckedChangeListener(this);
		updatedTextView = (UpdatedTextView) findViewById(R.id.updated);
		refreshButton = findViewById(R.id.refresh);
		refreshButton.setOnClickListener(this);
		incidentTextView = (TextView) findViewById(R.id.incidents);
		errorView = findViewById(R.id.error);
		emptyView = findViewById(R.id.empty);
		predictionsTable = (TableLayout) findViewById(R.id.predictions);
		// Column 1 holds the car counts
		predictionsTable.setColumnCollapsed(1, !isCarsVisible());
		adView = AdUtils.init(this);
		progressBar = findViewById(R.id.progress);
	}

	/**
	 * Restores only when a timestamp was saved; the saved lists may still be null after a failed
	 * fetch, and the setters then show the error view and hide incidents.
	 */
	protected void initData(Bundle savedInstanceState) {
		if (savedInstanceState == null) {
			return;
		}
		long updated = savedInstanceState
				.getLong(STATE_UPDATED, -1);
		if (updated == -1) {
			return;
		}
		ArrayList<Prediction> predictions = savedInstanceState
				.getParcelableArrayList(STATE_PREDICTIONS);
		setPredictions(predictions);
		ArrayList<Incident> incidents = savedInstanceState
				.getParcelableArrayList(STATE_INCIDENTS);
		setIncidents(incidents);
		updatedTextView.setTime(updated);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.station, menu);
		refreshMenuItem = menu.findItem(R.id.refreshMenu);
		// The menu can be created after onStart has already begun a fetch, so the refresh item
		// starts disabled while a task is running; until this runs the menu fields are null, hence
		// the null checks elsewhere.
		refreshMenuItem.setEnabled(fetchDataTask == null);
		carsMenuItem = menu.findItem(R.id.carsMenu);
		bindCarsMenuItem(isCarsVisible());
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		case R.id.refreshMenu:
			refreshMenuClicked();
			break;
		case R.id.mapMenu:
			map();
			break;
		case R.id.carsMenu:
			// Checkable menu items do not toggle themselves, so the new state is the inverse of
			// the current check.
			carsMenuClicked(!item.isChecked());
			break;
		default:
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.refresh:
			refreshButtonClicked();
			break;
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		switch (buttonView.getId()) {
		case R.id.star:
			star(isChecked);
			break;
		}
	}

	private void star(boolean starred) {
		if (starred) {
			App.trackEvent("Starred station", "Target", name);
		} else {
			App.trackEvent("Unstarred station", "Target", name);
		}
		MetroUtils.starStation(this, id, starred);
	}

	private void refreshButtonClicked() {
		App.trackEvent("Clicked refresh station", "Type", "Button", "Target", name);
		fetchData();
	}

	private void refreshMenuClicked() {
		App.trackEvent("Clicked refresh station", "Type", "Menu", "Target", name);
		fetchData();
	}

	private void map() {
		App.trackEvent("Clicked map station", "Target", name);
		startActivity(MetroUtils.getMapStationIntent(this, id));
	}

	private void carsMenuClicked(boolean checked) {
		if (checked) {
			App.trackEvent("Clicked show cars", "Target", name);
		} else {
			App.trackEvent("Clicked hide cars", "Target", name);
		}
		setCarsVisible(checked);
	}

	/**
	 * Stores the full list, so saved state keeps every incident, but displays only those on a line
	 * this station serves or whose station text starts with this station's name, one per line of
	 * text.
	 */
	private void setIncidents(ArrayList<Incident> incidents) {
		this.incidents = incidents;
		StringBuilder sb = new StringBuilder();
		if (incidents != null) {
			for (Incident incident : incidents) {
				String incidentStation = incident.getStation();
				// For example, an incident on a line this station doesn't serve, with a null
				// station, is skipped.
				if (!onLine(incident.getLines())
						&& (incidentStation == null || !incidentStation
								.startsWith(name))) {
					continue;
				}
				if (sb.length() > 0) {
					sb.append('\n');
				}
				sb.append(getIncidentString(incident));
			}
		}
		// An empty filtered result hides the view in the same way as a null list.
		if (sb.length() > 0) {
			incidentTextView.setText(sb);
			incidentTextView.setVisibility(View.VISIBLE);
			incidentTextView.startAnimation(UiUtils
					.getFadeAnimation(this));
		} else {
			incidentTextView.setText(null);
			incidentTextView.setVisibility(View.GONE);
		}
	}

	/**
	 * Builds a prefix of the incident's line names joined by hyphens, then a space, the line label
	 * and ": ". A description that already starts with that prefix, ignoring case, has it cut off
	 * so it is not repeated. With no lines the prefix is empty and the description is returned
	 * unchanged.
	 */
	private String getIncidentString(Incident incident) {
		StringBuilder linesStringBuilder = new StringBuilder();
		ArrayList<Line> incidentLines = incident.getLines();
		if (!incidentLines.isEmpty()) {
			for (int i = 0; i < incidentLines.size(); i++) {
				String lineName = getString(incidentLines.get(i)
						.getStringResource());
				linesStringBuilder.append(lineName);
				if (i != incidentLines.size() - 1) {
					linesStringBuilder.append('-');
				}
			}
			linesStringBuilder.append(' ').append(getString(R.string.line))
					.append(": ");
		}
		String linesString = linesStringBuilder.toString();
		String description = incident.getDescription();
		if (description.toLowerCase(Locale.US).startsWith(
				linesString.toLowerCase(Locale.US))) {
			description = description.substring(linesString.length());
		}
		return linesString + description;
	}

	/**
	 * Returns true as soon as any incident line is one of this station's lines; an empty list
	 * gives false.
	 */
	private boolean onLine(ArrayList<Line> incidentLines) {
		for (Line incidentLine : incidentLines) {
			if ((onRed && incidentLine == Line.RED)
					|| (onOrange && incidentLine == Line.ORANGE)
					|| (onBlue && incidentLine == Line.BLUE)
					|| (onGreen && incidentLine == Line.GREEN)
					|| (onYellow && incidentLine == Line.YELLOW)
					|| (onSilver && incidentLine == Line.SILVER)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Clearing the table first lets each fetch replace the previous rows. A null list shows the
	 * error view, an empty list shows the empty view, and anything else fills the table.
	 */
	private void setPredictions(ArrayList<Prediction> predictions) {
		this.predictions = predictions;
		predictionsTable.removeAllViews();
		if (predictions == null) {
			showPredictionsErrorView();
			hidePredictionsEmptyView();
		} else if (predictions.size() == 0) {
			hidePredictionsErrorView();
			showPredictionsEmptyView();
		} else {
			hidePredictionsErrorView();
			hidePredictionsEmptyView();
			addPredictions(predictions);
		}
	}

	private void showPredictionsErrorView() {
		errorView.setVisibility(View.VISIBLE);
		errorView.startAnimation(UiUtils
				.getFadeAnimation(this));
	}

	private void hidePredictionsErrorView() {
		errorView.setVisibility(View.GONE);
	}

	private void showPredictionsEmptyView() {
		emptyView.setVisibility(View.VISIBLE);
		emptyView.startAnimation(UiUtils
				.getFadeAnimation(this));
	}

	private void hidePredictionsEmptyView() {
		emptyView.setVisibility(View.GONE);
	}

	/**
	 * A spacer goes between neighbours whose groups differ, so groups 1, 1, 2 give row, row,
	 * spacer, row. This relies on the task's sortByGroup keeping each group together.
	 */
	private void addPredictions(ArrayList<Prediction> predictions) {
		for (int i = 0; i < predictions.size(); i++) {
			Prediction prediction = predictions.get(i);
			addPrediction(prediction);
			if (i + 1 < predictions.size()) {
				if (prediction.getGroup() != predictions.get(i + 1).getGroup()) {
					addPredictionSpacer();
				}
			}
		}
		// Replays the table's layout animation so new rows animate in.
		predictionsTable.scheduleLayoutAnimation();
	}

	private void addPrediction(Prediction prediction) {
		View view = layoutInflater.inflate(R.layout.station_prediction_item,
				predictionsTable, false);
		ImageView lineImage = (ImageView) view.findViewById(R.id.line);
		TextView carsText = (TextView) view.findViewById(R.id.cars);
		TextView destinationText = (TextView) view
				.findViewById(R.id.destination);
		TextView timeText = (TextView) view.findViewById(R.id.time);

		Line line = prediction.getLine();
		if (line != null) {
			lineImage.setImageResource(line.getImageResource());
		} else {
			lineImage.setImageDrawable(null);
		}
		// A car count of zero or less leaves the cell blank.
		carsText.setText(prediction.getCars() > 0 ? Integer
				.toString(prediction.getCars()) : "");
		destinationText.setText(prediction.getDestination());
		String time = prediction.getTime();
		// A value made only of digits, such as "5", is formatted with the minutes string; other
		// text is shown as it is.
		if (!TextUtils.isEmpty(time) && TextUtils.isDigitsOnly(time)) {
			time = getString(R.string.time_in_minutes, time);
		}
		timeText.setText(time);

		predictionsTable.addView(view);
	}

	private void addPredictionSpacer() {
		View spacer = layoutInflater.inflate(
				R.layout.station_prediction_spacer, predictionsTable, false);
		predictionsTable.addView(spacer);
	}

	/**
	 * Defaults to false, so the cars column starts collapsed.
	 */
	private boolean isCarsVisible() {
		return getPreferences(MODE_PRIVATE).getBoolean(PREF_CARS_VISIBLE,
				false);
	}

	private void setCarsVisible(boolean visible) {
		predictionsTable.setColumnCollapsed(1, !visible);
		// The options menu may not have been created yet.
		if (carsMenuItem != null) {
			bindCarsMenuItem(visible);
		}
		// commit writes synchronously, so the choice is stored before the call returns.
		getPreferences(MODE_PRIVATE).edit()
				.putBoolean(PREF_CARS_VISIBLE, visible).commit();
	}

	private void bindCarsMenuItem(boolean carsVisible) {
		carsMenuItem.setChecked(carsVisible);
		carsMenuItem
				.setTitle(carsVisible ? R.string.hide_cars_menu
						: R.string.show_cars_menu);
	}

	private void disableRefreshViews() {
		refreshButton.setEnabled(false);
		if (refreshMenuItem != null) {
			refreshMenuItem.setEnabled(false);
		}
		progressBar.setVisibility(View.VISIBLE);
	}

	private void enableRefreshViews() {
		refreshButton.setEnabled(true);
		if (refreshMenuItem != null) {
			refreshMenuItem.setEnabled(true);
		}
		progressBar.setVisibility(View.GONE);
	}

	private void fetchData() {
		if (fetchDataTask == null) {
			fetchDataTask = new FetchDataTask();
			fetchDataTask.execute(id);
		}
	}

	/**
	 * The field is cleared and the controls are re-enabled here, because onPostExecute skips its
	 * cleanup for a cancelled task.
	 */
	private void cancelDataFetch() {
		if (fetchDataTask != null) {
			fetchDataTask.cancel(true);
			fetchDataTask = null;
			enableRefreshViews();
		}
	}

	/**
	 * Takes the station id, publishes the prediction list as progress, and returns the incident
	 * list.
	 */
	private class FetchDataTask extends
			AsyncTask<String, ArrayList<Prediction>, ArrayList<Incident>> {

		@Override
		protected void onPreExecute() {
			disableRefreshViews();
		}

		@Override
		protected ArrayList<Incident> doInBackground(String... params) {
			ArrayList<Prediction> predictions = null;
			ArrayList<Incident> incidents = null;

			try {
				predictions = MetroUtils.fetchPredictions(params[0], false);
				// Sorting keeps each group together, which the spacer logic in addPredictions
				// depends on.
				MetroUtils.sortByGroup(predictions);
			} catch (Exception e) {
				Log.w("DCMetroRails", "Error fetch rail predictions for station "+params[0], e);
			}
			// Predictions are shown before the incidents are fetched
			publishProgress(predictions);
			try {
				incidents = MetroUtils.fetchIncidents();
			} catch (Exception e) {
				Log.w("DCMetroRails", "Error fetching rail incidents", e);
			}

			// Null when the incident fetch threw, which onPostExecute reports as a failure.
			return incidents;
		}

		@Override
		protected void onProgressUpdate(
				ArrayList<Prediction>... arrayLists) {
			// Ignores results that arrive after cancelDataFetch, so a stopped activity's views are
			// not touched.
			if (!isCancelled()) {
				if (arrayLists[0] != null) {
					App.trackEvent("Fetched data", "Type", "Predictions", "For", "Station");
				} else {
					App.trackEvent("Failed to fetch data", "Type", "Predictions", "For", "Station");
				}
				// Stamps the current time even when predictions are null, so a failed fetch still
				// counts as loaded for onStart and onSaveInstanceState.
				updatedTextView.setTime();
				setPredictions(arrayLists[0]);
			}
		}

		@Override
		protected void onPostExecute(ArrayList<Incident> incidents) {
			if (!isCancelled()) {
				if (incidents != null) {
					App.trackEvent("Fetched data", "Type", "Incidents", "For", "Station");
				} else {
					App.trackEvent("Failed to fetch data", "Type", "Incidents", "For", "Station");
				}
				setIncidents(incidents);
				enableRefreshViews();
				// Clearing the field last lets fetchData start a new task.
				fetchDataTask = null;
			}
		}

	}
}
