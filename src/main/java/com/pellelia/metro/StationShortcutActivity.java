/*
 * Answers a home screen's create-shortcut request by listing every station, sorted by name, in a
 * dialog. It then returns an intent that opens the chosen station with the app logo as its icon.
 * Any other launch action finishes at once, and cancelling the dialog finishes without setting a
 * result.
 */
package com.pellelia.metro;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Parcelable;

import com.pellelia.metro.data.Station;

public class StationShortcutActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (Intent.ACTION_CREATE_SHORTCUT.equals(getIntent().getAction())) {
			showSelectStationDialog();
		} else {
			finish();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		App.startAnalytics(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		App.stopAnalytics(this);
	}

	private void showSelectStationDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.select_station);
		// AlertDialog's cursor list is built on a CursorAdapter, which needs the "_id" column;
		// sorting by name gives the list its order.
		final Cursor cursor = managedQuery(Station.CONTENT_URI, new String[] {
				"_id", "id", "name" }, null,
				null, "name");
		builder.setCursor(cursor, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int item) {
				// The clicked position equals the cursor row because the list is drawn from this
				// same cursor.
				cursor.moveToPosition(item);
				createShortcut(cursor);
			}
		}, "name");
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				finish();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}

	private void createShortcut(Cursor cursor) {
		String id = cursor.getString(cursor
				.getColumnIndexOrThrow("id"));
		String name = cursor.getString(cursor
				.getColumnIndexOrThrow("name"));
		App.trackEvent("Created shortcut", "Target", name);
		Intent stationIntent = MetroUtils.getViewStationIntent(this, id);
		Intent shortcutIntent = new Intent();
		shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, stationIntent);
		shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, name);
		Parcelable iconResource = Intent.ShortcutIconResource.fromContext(this,
				R.drawable.logo);
		shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
				iconResource);
		// The result is delivered to the requesting app once finish runs.
		setResult(RESULT_OK, shortcutIntent);
		finish();
	}

}
