package com.pellelia.metro.data;

import android.provider.BaseColumns;

/**
 * Columns of the entrances table.
 */
public interface EntranceColumns extends BaseColumns {
    /**
     * Station this entrance belongs to, as the station's StationColumns.ID text rather than its
     * _ID. The provider joins on it to get the station name.
     */
    public static final String STATION = "station";
    
    /**
     * Latitude of entrance.
     * <P>Type: REAL</P>
     */
    public static final String LATITUDE = "latitude";
    
    /**
     * Longitude of entrance.
     * <P>Type: REAL</P>
     */
    public static final String LONGITUDE = "longitude";
    
    /**
     * Whether entrance has an elevator.
     * <P>Type: INTEGER</P>
     */
    public static final String ELEVATOR = "elevator";
}
