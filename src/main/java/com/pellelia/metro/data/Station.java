/*
 * Constants for reaching the stations table through MetroProvider, plus the names of the two query
 * parameters that carry a reference point. When both are present in a query URI, the provider
 * fills the distance column relative to that point; otherwise the column is -1.
 */
package com.pellelia.metro.data;

import android.content.ContentResolver;
import android.net.Uri;
import android.provider.BaseColumns;

public class Station implements BaseColumns, StationColumns {
    protected static final String CONTENT_PATH = "stations";
    public static final Uri CONTENT_URI =
            Uri.parse("content://" + MetroProvider.AUTHORITY + "/" + CONTENT_PATH);

    public static final String CONTENT_TYPE =
            ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.palta.metro.station";

    public static final String CONTENT_ITEM_TYPE =
            ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd.palta.metro.station";

    public static final String CONTENT_URI_LATITUDE_PARAMETER = "latitude";
    public static final String CONTENT_URI_LONGITUDE_PARAMETER = "longitude";
}
