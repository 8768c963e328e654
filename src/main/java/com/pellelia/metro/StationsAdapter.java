/*
 * Backs a station list with rows from the metro content provider, building the query from an
 * optional location, a sort mode and the last typed filter. Two heading rows are placed around the
 * starred stations. createCursor turns location, sort and filter into a query, and refresh and the
 * filter provider hand the result to changeCursor. changeCursor reads column positions before the
 * base adapter takes the cursor, and the starred count is then recounted. That count drives every
 * mapping between list positions and cursor rows. Predictions, incidents and orientation only
 * change how bindView draws rows, so they redraw without a new query.
 */
package com.pellelia.metro;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FilterQueryProvider;
import android.widget.ImageView;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;

import com.pellelia.metro.data.MetroProvider;
import com.pellelia.metro.data.Station;
import com.pellelia.metro.model.Line;
import com.pellelia.metro.view.RotatableImageView;

import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.atomic.AtomicReference;

public class StationsAdapter extends ResourceCursorAdapter {

	public static final int SORT_BY_DISTANCE = 0;
	public static final int SORT_BY_NAME = 1;
	
	public static final int DEFAULT_SORT = SORT_BY_DISTANCE;
			
	private final ContentResolver contentResolver;
	private final LayoutInflater layoutInflater;

	/**
	 * Column positions read by setColumnIndices from each new cursor, so bindView and the starred
	 * count need no lookups by name.
	 */
	private int idColumnIndex;
	private int nameColumnIndex;
	private int onRedLineColumnIndex;
	private int onOrangeLineColumnIndex;
	private int onBlueLineColumnIndex;
	private int onGreenLineColumnIndex;
	private int onYellowLineColumnIndex;
	private int onSilverLineColumnIndex;
	private int latitudeColumnIndex;
	private int longitudeColumnIndex;
	private int distanceColumnIndex;
	private int starredColumnIndex;
	/**
	 * Count of leading starred rows in the current cursor; zero means no headings are shown and
	 * list positions equal cursor positions.
	 */
	private int numberOfStarredStations;
	
	/**
	 * Prediction text is keyed by the station id column, incidents by station name; either may be
	 * null, which bindView treats as empty.
	 */
	private HashMap<String,String> predictions;
	private HashSet<String> stationsWithIncidents;
	private Location location;
	/**
	 * bindView reads Float.MIN_VALUE as no heading known and hides the compass; the default 0
	 * still shows it.
	 */
	private float orientation;
	/**
	 * Holds the last parsed filter so refreshes from setLocation and setSort reapply it; null
	 * means no filter.
	 */
	private AtomicReference<StationFilter> filterReference;
	private View starredStationsHeadingView;
	private View allStationsHeadingView;
	private int sort;
	
	public StationsAdapter(Context context) {

		// Starts with no cursor; refresh(false) runs last because createCursor reads the filter
		// reference and the sort set just before it.
		super(context, R.layout.station_list_item, null);
		this.contentResolver = context.getContentResolver();
		this.layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.filterReference = new AtomicReference<StationFilter>();
		this.setFilterQueryProvider(new StationFilterProvider());
		this.sort = DEFAULT_SORT;
		this.refresh(false);
	}
	
	public HashMap<String,String> getPredictions() {
		
		return this.predictions;
	}
	
	public void setPredictions(HashMap<String,String> predictions) {
		
		this.predictions = predictions;
		// Only redraws rows; the cursor and the starred count stay as they are.
		super.notifyDataSetChanged();
	}
	
	public HashSet<String> getStationsWithIncidents() {
		
		return this.stationsWithIncidents;
	}
	
	public void setStationsWithIncidents(HashSet<String> stationsWithIncidents) {
		
		this.stationsWithIncidents = stationsWithIncidents;
		super.notifyDataSetChanged();
	}
	
	public Location getLocation() {
		
		return this.location;
	}
	
	public void setLocation(Location location) {

		// The same object does nothing. A new object with equal latitude and longitude is stored
		// but does not requery. Any other change, including to or from null, rebuilds the cursor
		// so the coordinates and distance ordering match.
		if(this.location != location) {
			
			boolean assign = true;
			if(this.location != null && location != null 
			&& this.location.getLatitude() == location.getLatitude() && this.location.getLongitude() == location.getLongitude())
				assign = false;
			this.location = location;
			
			if(assign) 
				this.refresh(true);
		}
	}
	
	public float getOrientation() {
		
		return this.orientation;
	}

	public void setOrientation(float orientation) {
		
		this.orientation = orientation;
		super.notifyDataSetChanged();
	}

	public int getSort() {
		
		return this.sort;
	}
	
	public void setSort(int sort) {
		
		if(this.sort != sort) {
			
			this.sort = sort;
			this.refresh(true);
		}
	}
	
	/**
	 * The base adapter's cursor swap notifies through the overridden notifyDataSetChanged, which
	 * recounts starred rows; the extra super call here skips that recount.
	 */
	private void refresh(boolean notifyDataSetChanged) {
		
		this.changeCursor(this.createCursor());
		if(notifyDataSetChanged)
			super.notifyDataSetChanged();
	}
	
	private Cursor createCursor() {

		Uri uri;
		
		// With a location, latitude and longitude go along as query parameters; bindView reads the
		// distance column only when a location is set.
		if(this.location == null) {
			
			uri = Station.CONTENT_URI;
		} else {
			
			uri = Station.CONTENT_URI.buildUpon()
					.appendQueryParameter("latitude", Double.toString(this.location.getLatitude()))
					.appendQueryParameter("longitude", Double.toString(this.location.getLongitude()))
					.build();
		}

		String[] projection = {
				"_id",
				"id",
				"name",
				"onRedLine",
				"onOrangeLine",
				"onBlueLine",
				"onGreenLine",
				"onYellowLine",
				"onSilverLine",
				"latitude",
				"longitude",
				"starred",
				"distance"};
		
		// A null filter leaves the selection null, so the query has no condition.
		String selection = null;
		StationFilter filter = this.filterReference.get();
		
		if(filter != null) {
			
			StringBuilder selectionBuilder = new StringBuilder();
			// Name tokens are joined with AND, so each must appear somewhere in the name; a length
			// of 1 means only '(' is written, so the first term gets no joiner. Example: names {a,
			// b} give (name LIKE '%a%' AND name LIKE '%b%'), in HashSet order.
			if(filter.names.size() > 0) {
				
				selectionBuilder.append('(');
				for(String name : filter.names) {
					
					if(selectionBuilder.length() != 1)
						selectionBuilder.append(" AND ");
					// Quotes are doubled so the typed text stays inside the SQL string literal
					selectionBuilder.append("name").append(" LIKE '%").append(name.replace("'", "''")).append("%'");
				}
				selectionBuilder.append(')');
			}
			
			// Line tokens are joined with OR and the group is ANDed with the name group. Example:
			// names {a} and lines {RED, BLUE} give (name LIKE '%a%') AND (onRedLine = 1 OR
			// onBlueLine = 1).
			if(filter.lines.size() > 0) {
				
				if(filter.names.size() > 0)
					selectionBuilder.append(" AND ");
				selectionBuilder.append('(');
				
				for(Line line : filter.lines) {
					
					// Testing for '(' rather than counting means a line with no case below adds
					// nothing, and the next line still gets no leading OR.
					if(selectionBuilder.charAt(selectionBuilder.length() - 1) != '(')
						selectionBuilder.append(" OR ");
					
					String lineColumn = null;
					switch(line) {
					
						case RED:
							lineColumn = "onRedLine";
							break;
						case ORANGE:
							lineColumn = "onOrangeLine";
							break;
						case BLUE:
							lineColumn = "onBlueLine";
							break;
						case GREEN:
							lineColumn = "onGreenLine";
							break;
						case YELLOW:
							lineColumn = "onYellowLine";
							break;
						case SILVER:
							lineColumn = "onSilverLine";
					}
					
					if(lineColumn != null)
						selectionBuilder.append(lineColumn).append(" = 1");
				}
				selectionBuilder.append(')');
			}
			
			// Text of only spaces reaches here with both sets empty and yields an empty selection
			// string.
			selection = selectionBuilder.toString();
		}
		
		StringBuilder orderBy = new StringBuilder();
		// Starred rows must sort first; setNumberOfStarredStations and every position mapping
		// depend on this.
		orderBy.append("starred").append(" DESC, ");
		
		// Distance ordering needs a location because only then does the query carry coordinates;
		// SORT_BY_NAME or any other value orders by name after starred.
		if(this.sort == SORT_BY_DISTANCE && this.location != null)
			orderBy.append("distance").append(" DESC, ");
		
		orderBy.append("name");
		
		return this.contentResolver.query(uri, projection, selection, null, orderBy.toString());		
	}
	
	@Override
	public void changeCursor(Cursor cursor) {
		
		// Indices are set first because the swap's notification recounts starred rows using
		// starredColumnIndex.
		this.setColumnIndices(cursor);
		super.changeCursor(cursor);
	}
	
	/**
	 * Relies on createCursor ordering starred rows first: the count is the position of the first
	 * row whose starred value is not 1, or every row when all are starred. It leaves the cursor
	 * back on the first row.
	 */
	private void setNumberOfStarredStations() {
		
		this.numberOfStarredStations = 0;
		Cursor cursor = this.getCursor();
		// An empty cursor or a first row that is not starred leaves the count at 0.
		if(cursor == null || !cursor.moveToFirst() || cursor.getInt(this.starredColumnIndex) != 1)
			return;
		this.numberOfStarredStations = cursor.getCount();
		// Example: starred values 1, 1, 0, 0 stop at position 2, giving 2; values 1, 1, 1 end the
		// loop and keep getCount(), 3.
		while(cursor.moveToNext())
			if(cursor.getInt(this.starredColumnIndex) != 1) {
				this.numberOfStarredStations = cursor.getPosition();
				break;
			}
		cursor.moveToFirst();
	}
	
	private void setColumnIndices(Cursor cursor) {
		
		// A null cursor keeps the old indices; setNumberOfStarredStations checks for null before
		// using them.
		if(cursor != null) {
		
			this.idColumnIndex = cursor.getColumnIndexOrThrow("id");
			this.nameColumnIndex = cursor.getColumnIndexOrThrow("name");
			this.onRedLineColumnIndex = cursor.getColumnIndexOrThrow("onRedLine");
			this.onOrangeLineColumnIndex = cursor.getColumnIndexOrThrow("onOrangeLine");
			this.onBlueLineColumnIndex = cursor.getColumnIndexOrThrow("onBlueLine");
			this.onGreenLineColumnIndex = cursor.getColumnIndexOrThrow("onGreenLine");
			this.onYellowLineColumnIndex = cursor.getColumnIndexOrThrow("onYellowLine");
			this.onSilverLineColumnIndex = cursor.getColumnIndexOrThrow("onSilverLine");
			this.latitudeColumnIndex = cursor.getColumnIndexOrThrow("latitude");
			this.longitudeColumnIndex = cursor.getColumnIndexOrThrow("longitude");
			this.distanceColumnIndex = cursor.getColumnIndexOrThrow("distance");
			this.starredColumnIndex = cursor.getColumnIndexOrThrow("starred");
		}
	}
	
	private boolean hasStarredStations() {
		
		return this.numberOfStarredStations > 0;
	}
	
	/**
	 * With n starred rows: a heading at 0, starred rows at 1 to n, a heading at n + 1, then the
	 * rest. Example: n = 2 puts headings at 0 and 3.
	 */
	private boolean isHeader(int position) {
		
		if(this.numberOfStarredStations <= 0)
			return false;
		return position == 0 || position == this.numberOfStarredStations + 1;
	}
	
	private boolean isStarredStationsHeader(int position) {
		
		if(this.numberOfStarredStations <= 0)
			return false;
		return position == 0;
	}
	
	private boolean isAllStationsHeader(int position) {
		
		if(this.numberOfStarredStations <= 0)
			return false;
		return position == this.numberOfStarredStations + 1;
	}
	
	/**
	 * Starred rows shift back one for the first heading and later rows shift back two. Example: n
	 * = 2 over five rows maps 1 and 2 to 0 and 1, and 4 to 6 to 2 to 4; with no starred rows
	 * positions pass through.
	 */
	private int getPositionForSuper(int position) {
		
		if(this.isHeader(position))
			throw new IllegalStateException("The item at " + position + " is a header");
		
		if(this.numberOfStarredStations > 0) {
			
			if(position > this.numberOfStarredStations)
				position -= 2;
			else
				position--;
		}
		
		return position;
	}

	@Override
	public int getCount() {

		// Adds two headings only when there are starred rows; if every row is starred, the
		// all-stations heading is the last item with nothing below it.
		int count = super.getCount();
		if(count == 0)
			return 0;
		
		return (this.hasStarredStations() ? 2 : 0) + count;
	}

	@Override
	public boolean areAllItemsEnabled() {
		
		// False so the list asks isEnabled per position, which keeps the headings from being
		// clicked or selected.
		return false;
	}

	@Override
	public boolean isEnabled(int position) {

		return !this.isHeader(position);
	}
	
	@Override
	public Object getItem(int position) {

		if(this.isHeader(position))
			return null;
		return super.getItem(this.getPositionForSuper(position));
	}

	@Override
	public long getItemId(int position) {
		
		// Headings get the fixed ids -1 and -2; station rows report the id of the mapped cursor
		// row.
		if(this.isStarredStationsHeader(position))
			return -1;
		if(this.isAllStationsHeader(position))
			return -2;
		return super.getItemId(this.getPositionForSuper(position));
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		if(this.isStarredStationsHeader(position)) {
			
			if(this.starredStationsHeadingView == null)
				this.starredStationsHeadingView = this.layoutInflater.inflate(R.layout.station_list_heading_starred, parent, false);
			return this.starredStationsHeadingView;
		}
		
		if(this.isAllStationsHeader(position)) {
			
			if(this.allStationsHeadingView == null)
				this.allStationsHeadingView = this.layoutInflater.inflate(R.layout.station_list_heading_all, parent, false);
			return this.allStationsHeadingView;
		}
		
		// The base adapter moves the cursor to the mapped position and calls newView or bindView.
		return super.getView(this.getPositionForSuper(position), convertView, parent);
	}

	@Override
	public int getViewTypeCount() {

		// One type is enough because headings are marked ignored in getItemViewType.
		return 1;
	}

	@Override
	public int getItemViewType(int position) {

		// Headers return the list's ignore type, so they are never recycled into a station row's
		// convertView. They are inflated once and reused.
		return this.isHeader(position) ? AdapterView.ITEM_VIEW_TYPE_IGNORE : 0;
	}

	@Override
	public void notifyDataSetChanged() {

		// Recounts before notifying, so getCount and the position mapping agree with the current
		// cursor when the list asks again.
		this.setNumberOfStarredStations();
		super.notifyDataSetChanged();
	}

	@Override
	public View newView(Context context, Cursor cursor,	ViewGroup parent) {

		// Each child is found once and kept in the tag; bindView reuses it whenever the view is
		// recycled for another station.
		View view = super.newView(context, cursor, parent);
		ViewHolder holder = new ViewHolder();
		holder.name = (TextView)view.findViewById(R.id.name);
		holder.incidentImageView = (ImageView)view.findViewById(R.id.incident);
		holder.predictions = (TextView)view.findViewById(R.id.predictions);
		holder.redLineImage = (ImageView)view.findViewById(R.id.redLineImage);
		holder.orangeLineImage = (ImageView)view.findViewById(R.id.orangeLineImage);
		holder.blueLineImage = (ImageView)view.findViewById(R.id.blueLineImage);
		holder.greenLineImage = (ImageView)view.findViewById(R.id.greenLineImage);
		holder.yellowLineImage = (ImageView)view.findViewById(R.id.yellowLineImage);
		holder.silverLineImage = (ImageView)view.findViewById(R.id.silverLineImage);
		holder.guide = view.findViewById(R.id.guide);
		holder.distance = (TextView)view.findViewById(R.id.distance);
		holder.compass = (RotatableImageView)view.findViewById(R.id.compass);
		view.setTag(holder);
		return view;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {

		ViewHolder holder = (ViewHolder)view.getTag();
		
		// Line flags count as set only when the column holds exactly 1.
		String id = cursor.getString(this.idColumnIndex);
		String name = cursor.getString(this.nameColumnIndex);
		boolean onRedLine = cursor.getInt(this.onRedLineColumnIndex) == 1;
		boolean onOrangeLine = cursor.getInt(this.onOrangeLineColumnIndex) == 1;
		boolean onBlueLine = cursor.getInt(this.onBlueLineColumnIndex) == 1;
		boolean onGreenLine = cursor.getInt(this.onGreenLineColumnIndex) == 1;
		boolean onYellowLine = cursor.getInt(this.onYellowLineColumnIndex) == 1;
		boolean onSilverLine = cursor.getInt(this.onSilverLineColumnIndex) == 1;
		
		// Name
		holder.name.setText(name);
		
		// Incident
		boolean containsIncident = this.stationsWithIncidents != null && this.stationsWithIncidents.contains(name); 
		holder.incidentImageView.setVisibility(containsIncident ? View.VISIBLE : View.GONE);
		
		// Predictions
		holder.predictions.setText(this.predictions == null ? null : this.predictions.get(id));
		
		//Line images
		holder.redLineImage.setVisibility(onRedLine ? View.VISIBLE : View.GONE);
		holder.orangeLineImage.setVisibility(onOrangeLine ? View.VISIBLE : View.GONE);
		holder.blueLineImage.setVisibility(onBlueLine ? View.VISIBLE : View.GONE);
		holder.greenLineImage.setVisibility(onGreenLine ? View.VISIBLE : View.GONE);
		holder.yellowLineImage.setVisibility(onYellowLine ? View.VISIBLE : View.GONE);
		holder.silverLineImage.setVisibility(onSilverLine ? View.VISIBLE : View.GONE);
		
		// Location
		if(this.location != null) {
			
			// These coordinates feed only the bearing; the shown distance comes from the query's
			// distance column.
			double latitude = cursor.getDouble(this.latitudeColumnIndex);
			double longitude = cursor.getDouble(this.longitudeColumnIndex);
			float[] results = new float[2];
			Location.distanceBetween(this.location.getLatitude(), this.location.getLongitude(), latitude, longitude, results);
			// Scales the value from MetroProvider.distanceFromDb to feet.
			float feetDistance = 3280.8386f * MetroProvider.distanceFromDb(cursor.getDouble(this.distanceColumnIndex));
			String distance;
			// Below 1000 ft it shows whole feet. Otherwise 2640 / 5 is 528 ft, a tenth of a mile,
			// so rounding and then dividing by 10 gives miles to one decimal. Example: 800 ft
			// shows " 800 ft", and 1584 ft is 3 tenths, shown as " 0.3 mi".
			if(feetDistance < 1000)
				distance = " " + Math.round(feetDistance) + " ft";
			else
				distance = " " + (Math.round(feetDistance / (2640 / 5)) / 10.0f) + " mi";
			
			holder.distance.setText(distance);
			
			if(this.orientation != Float.MIN_VALUE) {
				
				// distanceBetween puts the initial bearing, from -180 to 180, in results[1];
				// adding 360 and taking the remainder maps it to 0 to 360, so -90 becomes 270.
				// Subtracting the heading turns the arrow relative to the device: bearing 270 with
				// orientation 90 rotates it by 180.
				float bearing = (results[1] + 360) % 360;
				holder.compass.setRotationCompat(bearing - this.orientation);
				holder.compass.setVisibility(View.VISIBLE);
			} else
				holder.compass.setVisibility(View.GONE);
			holder.guide.setVisibility(View.VISIBLE);
		} else
			holder.guide.setVisibility(View.GONE);
		
	}
	
	/**
	 * Child views of one station row, found once in newView.
	 */
	private class ViewHolder {
		
		TextView name;
		ImageView incidentImageView;
		TextView predictions;
		ImageView redLineImage;
		ImageView orangeLineImage;
		ImageView blueLineImage;
		ImageView greenLineImage;
		ImageView yellowLineImage;
		ImageView silverLineImage;
		View guide;
		TextView distance;
		RotatableImageView compass;
	}
		
	/**
	 * The base adapter's filter calls this with the typed text, and the returned cursor replaces
	 * the current one through changeCursor.
	 */
	private class StationFilterProvider implements FilterQueryProvider {

		@Override
		public Cursor runQuery(CharSequence filter) {

			if(!TextUtils.isEmpty(filter)) {
				
				StationFilter stationFilter = new StationFilter();
				// Splitting on single spaces turns repeated spaces into empty tokens, which are
				// skipped. Tokens that Line.parse accepts become line filters and all others
				// become name filters; duplicates collapse in the sets.
				for(String token : filter.toString().split(" ")) {
					
					if(token.length() == 0)
						continue;
					Line line = Line.parse(token);
					if(line != null)
						stationFilter.lines.add(line);
					else
						stationFilter.names.add(token);
				}
				
				// Stored before createCursor runs, because it reads the reference; it is kept for
				// later refreshes.
				StationsAdapter.this.filterReference.set(stationFilter);
			} else 
				StationsAdapter.this.filterReference.set(null);
			return StationsAdapter.this.createCursor();
		}
	}
	
	/**
	 * In createCursor, names become AND-joined LIKE terms and lines become OR-joined column tests.
	 */
	private class StationFilter {
		
		private HashSet<String> names;
		private HashSet<Line> lines;
		
		public StationFilter() {
			
			this.names = new HashSet<String>();
			this.lines = new HashSet<Line>();
		}
	}
	
}
