/*
 * Checks StationShortcutActivity as a shortcut picker. Launched with ACTION_CREATE_SHORTCUT it
 * shows an AlertDialog listing stations, and a picked item finishes it with RESULT_OK and a result
 * holding a view intent for the station's URI, the station name and the logo icon. Launched with
 * any other action it is already finishing after create.
 */
package com.pellelia.metro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class StationShortcutActivityTest {

    @Test
    public void aPickedStationComesBackWithItsViewIntentNameAndTheLogo() {
        StationShortcutActivity activity = Robolectric.buildActivity(StationShortcutActivity.class,
                new Intent(Intent.ACTION_CREATE_SHORTCUT)).setup().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListView list = dialog.getListView();
        // 102 items, one per station; Shady Grove is found by the name in cursor column 2, so the
        // test does not depend on list order.
        assertEquals(102, list.getCount());
        int shadyGrove = 0;
        while (!((Cursor) list.getItemAtPosition(shadyGrove)).getString(2).equals("Shady Grove")) {
            shadyGrove++;
        }
        shadowOf(dialog).clickOnItem(shadyGrove);

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        Intent station = result.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        assertEquals(Intent.ACTION_VIEW, station.getAction());
        // Shady Grove's code A15 must give the same URI MetroUtils builds for it.
        assertEquals(MetroUtils.getStationUri("A15"), station.getData());
        assertEquals("Shady Grove", result.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        Intent.ShortcutIconResource icon = result.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE);
        // The icon arrives as a ShortcutIconResource and is compared by resource name.
        assertEquals(activity.getResources().getResourceName(R.drawable.logo), icon.resourceName);
    }

    @Test
    public void anyOtherLaunchClosesAtOnce() {
        // ACTION_MAIN rather than the shortcut action: only create runs, and the activity is
        // already finishing.
        assertTrue(Robolectric.buildActivity(StationShortcutActivity.class, new Intent(Intent.ACTION_MAIN))
                .create().get().isFinishing());
    }
}
