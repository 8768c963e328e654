/*
 * Shows a list of rail incidents below a header that holds an updated-time label, a refresh
 * button, and error and empty messages. A FetchIncidentsTask calls MetroUtils.fetchIncidents off
 * the UI thread. Its result, or null on failure, goes through setIncidents, which picks the
 * message to show and hands the list to IncidentsAdapter. Only one task runs at a time:
 * fetchIncidentsTask is set while a fetch is pending, and the refresh button, menu item and
 * progress bar follow that state. The list and its fetch time survive recreation through the
 * retained instance or the saved bundle.
 */
package com.pellelia.metro;

import android.app.ListActivity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.pellelia.metro.model.Incident;
import com.pellelia.metro.model.Line;
import com.pellelia.metro.view.UpdatedTextView;

import java.util.ArrayList;

public class IncidentsActivity extends ListActivity {
	
	/**
	 * Bundle key for the fetch time; if it is present, initData knows that a fetch had finished
	 * before the activity was recreated.
	 */
	private static final String STATE_UPDATED = "updated";
	/**
	 * Bundle key for the parceled incident list, which is written only when the activity is not
	 * being recreated for a configuration change.
	 */
	private static final String STATE_INCIDENTS = "incidents";

	private IncidentsAdapter adapter;
	private View refreshButton;
	private View progressBar;
	private View errorView;
	private View emptyView;
	private UpdatedTextView updatedTextView;
    private AdView adView;
    /**
     * Null until onCreateOptionsMenu runs, so the refresh UI methods check it before use.
     */
    private MenuItem refreshMenuItem;

	private View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.refresh:
					refreshButtonClicked();
					break;
			}
		}
	};
	
	/**
	 * Set while a fetch is pending; fetchIncidents uses it to refuse a second task, and
	 * onPostExecute and cancelIncidentsFetch clear it.
	 */
	private FetchIncidentsTask fetchIncidentsTask;

	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        initUI();
        // initUI must run first because initData writes into updatedTextView and the header views
        // that initUI looks up.
        initData(savedInstanceState);
    }
    
    @Override
	protected void onStart() {
		super.onStart();
		App.startAnalytics(this);
		// -1 means no data has been fetched yet
		if (updatedTextView.getTime() == -1L) {
			fetchIncidents();
		}
	}
    
    @Override
	protected void onResume() {
		super.onResume();
		AdUtils.onResume(adView);
		// Started here and stopped in onPause, so the label's updates follow the activity's
		// foreground lifetime.
		updatedTextView.start();
	}
    
    @Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (updatedTextView.getTime() != -1L) {
			outState.putLong(STATE_UPDATED, updatedTextView.getTime());
			// Zero means no configuration change is in progress; during a change,
			// onRetainNonConfigurationInstance passes the same list over without parceling it.
			if (getChangingConfigurations() == 0) {
				outState.putParcelableArrayList(STATE_INCIDENTS, adapter.getIncidents());
			}
		}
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
		// A fetch never outlives the visible activity; onStart fetches again only if the time is
		// still -1.
		cancelIncidentsFetch();
		App.stopAnalytics(this);
	}
    
    @Override
	public Object onRetainNonConfigurationInstance() {
    	// Returns the adapter's list, which may be null; initData reads it back through
    	// getLastNonConfigurationInstance.
    	return adapter.getIncidents();
	}
    
	@Override
	protected void onDestroy() {
		AdUtils.onDestroy(adView);
		super.onDestroy();
	}
    
    private void initUI() {
    	setContentView(R.layout.incidents);
    	ListView listView = getListView();
    	LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	View headerView = inflater.inflate(R.layout.incidents_header, listView, false);
    	// Passing false makes the header row itself unselectable; its refresh button keeps its own
    	// click listener.
    	listView.addHeaderView(headerView, null, false);
 
    	updatedTextView = (UpdatedTextView)headerView.findViewById(R.id.updated);
    	// DateUtils.MINUTE_IN_MILLIS is 60,000 ms, given as the label's refresh rate.
    	updatedTextView.setRefreshRate(DateUtils.MINUTE_IN_MILLIS);
    	refreshButton = headerView.findViewById(R.id.refresh);
    	refreshButton.setOnClickListener(clickListener);
    	errorView = headerView.findViewById(R.id.error);
    	emptyView = headerView.findViewById(R.id.empty);
    	
    	adView = AdUtils.init(this);
    	
    	progressBar = findViewById(R.id.progress);
    }
    
    private void initData(Bundle savedInstanceState) {
    	adapter = new IncidentsAdapter(this);
		// Restores only when a fetch time was saved. The retained list is preferred, and the
		// bundle copy is the fallback. A null list here means the earlier fetch failed, so
		// setIncidents brings back the error view.
		if (savedInstanceState != null && savedInstanceState.containsKey(STATE_UPDATED)) {
			@SuppressWarnings("unchecked")
			ArrayList<Incident> incidents = (ArrayList<Incident>) getLastNonConfigurationInstance();
			if (incidents == null && savedInstanceState != null) {
				incidents = savedInstanceState.getParcelableArrayList(STATE_INCIDENTS);
			}
			setIncidents(incidents);
			updatedTextView.setTime(savedInstanceState.getLong(STATE_UPDATED));
		}
		setListAdapter(adapter);
    }
    
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.incidents, menu);
		refreshMenuItem = menu.findItem(R.id.refreshMenu);
		// Disabled when the menu is built while a fetch is still running, because
		// enableRefreshingUi may have run before this item existed.
		refreshMenuItem.setEnabled(fetchIncidentsTask == null);
		return true;
	}
    
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.refreshMenu:
				refreshMenuClicked();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}
    
    private void refreshButtonClicked() {
		// The Type parameter lets analytics tell button refreshes from menu refreshes.
		App.trackEvent("Clicked refresh incidents", "Type", "Button");

    	fetchIncidents();
	}
	
	private void refreshMenuClicked() {
		App.trackEvent("Clicked refresh incidents", "Type", "Menu");
		
    	fetchIncidents();
	}
	
	/**
	 * Puts the screen in its busy state while a fetch runs: the refresh controls are off and the
	 * progress bar is shown.
	 */
	private void enableRefreshingUi() {
    	refreshButton.setEnabled(false);
    	if (refreshMenuItem != null)
    		refreshMenuItem.setEnabled(false);
		progressBar.setVisibility(View.VISIBLE);
    }
    
    /**
     * Returns the screen to idle: the refresh controls are back on and the progress bar is hidden.
     */
    private void disableRefreshingUi() {
    	refreshButton.setEnabled(true);
    	if (refreshMenuItem != null)
    		refreshMenuItem.setEnabled(true);
        progressBar.setVisibility(View.GONE);
    }
	
    /**
     * Null means the fetch failed and shows the error view, an empty list shows the empty view,
     * and any other list hides both. The adapter receives the list in every case, so a null clears
     * the rows because getCount returns 0.
     */
    private void setIncidents(ArrayList<Incident> incidents) {
    	if (incidents == null) {
    		showErrorView();
    		hideEmptyView();
    	} else if (incidents.size() == 0) {
    		hideErrorView();
    		showEmptyView();
    	} else {
    		hideErrorView();
    		hideEmptyView();
    	}
    	adapter.setIncidents(incidents);
    }
    
    private void showErrorView() {
		errorView.setVisibility(View.VISIBLE);
		errorView.startAnimation(UiUtils.getFadeAnimation(this));
    }
    
    private void hideErrorView() {
		errorView.setVisibility(View.GONE);
    }
    
    private void showEmptyView() {
		emptyView.setVisibility(View.VISIBLE);
		emptyView.startAnimation(UiUtils.getFadeAnimation(this));
    }
    
    private void hideEmptyView() {
		emptyView.setVisibility(View.GONE);
    }
    
    private void fetchIncidents() {
    	// Does nothing while a task is pending, so repeated taps on the button or menu, or a call
    	// from onStart, never start a second fetch.
    	if (fetchIncidentsTask == null) {
    		fetchIncidentsTask = new FetchIncidentsTask();
    		fetchIncidentsTask.execute();
    	}
    }
    
    private void cancelIncidentsFetch() {
    	if (fetchIncidentsTask != null) {
    		// cancel(true) may interrupt the background thread. A cancelled AsyncTask skips
    		// onPostExecute, so the field and the UI have to be reset here instead.
    		fetchIncidentsTask.cancel(true);
    		fetchIncidentsTask = null;
    		disableRefreshingUi();
    	}
    }
    
    private class FetchIncidentsTask extends AsyncTask<Void, Void, ArrayList<Incident>> {
    	
    	@Override
		protected void onPreExecute() {
			super.onPreExecute();
			enableRefreshingUi();
		}

		@Override
		protected ArrayList<Incident> doInBackground(Void... params) {
			// Any exception from the fetch is logged and turned into a null result, which
			// setIncidents shows as the error view.
			ArrayList<Incident> incidents = null;
			try {
				incidents = MetroUtils.fetchIncidents();
			} catch (Exception e) {
				Log.w(App.TAG, "Error fetching rail incidents", e);
			}
			return incidents;
		}
		
		@Override
		protected void onPostExecute(ArrayList<Incident> incidents) {
			// Ignores a result that arrives after cancellation, so the views and the task field of
			// a stopped activity are left untouched.
			if (!isCancelled()) {
				if (incidents != null) {
					App.trackEvent("Fetched data", "Type", "Incidents", "For", "Incidents");
				} else {
					App.trackEvent("Failed to fetch data", "Type", "Incidents", "For", "Incidents");
				}
				// Called on failure as well as on success, so a failed fetch still records an
				// update time.
				updatedTextView.setTime();
				setIncidents(incidents);
				fetchIncidentsTask = null;
				disableRefreshingUi();
			}
		}
	}
    
    private class IncidentsAdapter extends BaseAdapter {

		private final LayoutInflater layoutInflater;
		private ArrayList<Incident> incidents;
		
		public IncidentsAdapter(Context context) {
			layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
		public ArrayList<Incident> getIncidents() {
			return incidents;
		}
		
		public void setIncidents(ArrayList<Incident> incidents) {
			// The identity check skips notifyDataSetChanged when the same list object is set
			// again; changes made inside that list would not be announced.
			if (this.incidents != incidents) {
				this.incidents = incidents;
				notifyDataSetChanged();
			}
		}
		
		@Override
		public boolean areAllItemsEnabled() {
			// Every row is disabled, so incidents are display-only and cannot be clicked or
			// selected.
			return false;
		}
		
		@Override
		public boolean isEnabled(int pos) {
			return false;
		}
		
		@Override
		public int getCount() {
			// A null list, meaning no data yet or a failed fetch, counts as zero rows.
			return incidents != null ? incidents.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return incidents != null ? incidents.get(position) : null;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public long getItemId(int position) {
			// Row ids are just positions, which is consistent with hasStableIds returning false.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			View view = convertView;
			// Only new rows are inflated and have their child views looked up; recycled rows reuse
			// the ViewHolder stored in their tag.
			if (view == null) {
				view = layoutInflater.inflate(R.layout.incident_list_item, parent, false);
				holder = new ViewHolder();
				holder.linesView = view.findViewById(R.id.lines);
				holder.redLineImage = (ImageView)view.findViewById(R.id.redLineImage);
				holder.orangeLineImage = (ImageView) view.findViewById(R.id.orangeLineImage);
				holder.blueLineImage = (ImageView) view.findViewById(R.id.blueLineImage);
				holder.greenLineImage = (ImageView) view.findViewById(R.id.greenLineImage);
				holder.yellowLineImage = (ImageView) view.findViewById(R.id.yellowLineImage);
				holder.silverLineImage = (ImageView) view.findViewById(R.id.silverLineImage);
				holder.descriptionTextView = (TextView) view.findViewById(R.id.description);
				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}
			
			Incident incident = (Incident) getItem(position);
			
			ArrayList<Line> lines = incident.getLines();
			// The line strip is hidden when an incident names no lines. Otherwise each image is
			// shown only if its line is listed, so lines [RED, BLUE] show the red and blue images
			// and hide the other four, and a recycled row never keeps icons from an earlier row.
			if (lines.size() > 0) {
				holder.linesView.setVisibility(View.VISIBLE);
				holder.redLineImage.setVisibility(lines.contains(Line.RED) ? View.VISIBLE : View.GONE);
				holder.orangeLineImage.setVisibility(lines.contains(Line.ORANGE) ? View.VISIBLE : View.GONE);
				holder.blueLineImage.setVisibility(lines.contains(Line.BLUE) ? View.VISIBLE : View.GONE);
				holder.greenLineImage.setVisibility(lines.contains(Line.GREEN) ? View.VISIBLE : View.GONE);
				holder.yellowLineImage.setVisibility(lines.contains(Line.YELLOW) ? View.VISIBLE : View.GONE);
				holder.silverLineImage.setVisibility(lines.contains(Line.SILVER) ? View.VISIBLE : View.GONE);
			} else {
				holder.linesView.setVisibility(View.GONE);
			}
			holder.descriptionTextView.setText(incident.getDescription());
			
			return view;
		}
	}

	/**
	 * Caches a row's child views so that getView avoids repeated findViewById calls on recycled
	 * rows.
	 */
	private class ViewHolder {
		private View linesView;
		private ImageView redLineImage;
		private ImageView orangeLineImage;
		private ImageView blueLineImage;
		private ImageView greenLineImage;
		private ImageView yellowLineImage;
		private ImageView silverLineImage;
		private TextView descriptionTextView;
	}
}
