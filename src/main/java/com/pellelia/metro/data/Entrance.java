/*
 * Constants for reaching the entrances table through MetroProvider: its path, the content URI
 * built from the provider's authority, and the MIME types that MetroProvider.getType returns for a
 * list and for one entrance.
 */
package com.pellelia.metro.data;

import android.content.ContentResolver;
import android.net.Uri;

public class Entrance implements EntranceColumns {
    public static final String CONTENT_PATH = "entrances";

    public static final Uri CONTENT_URI =
            Uri.parse("content://" + MetroProvider.AUTHORITY + "/" + CONTENT_PATH);

    public static final String CONTENT_TYPE =
            ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.palta.metro.entrance";

    public static final String CONTENT_ITEM_TYPE =
            ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd.palta.metro.entrance";
}
