package com.pellelia.metro.data;

/**
 * Columns of the stations table.
 */
public interface StationColumns {
    /**
     * Station ID.
     * <P>Type: TEXT</P>
     */
    public static final String ID = "id";

    /**
     * Station name.
     * <P>Type: TEXT</P>
     */
    public static final String NAME = "name";

    /**
     * Whether a station is on the Red Line.
     * <P>Type: INTEGER</P>
     */
    public static final String ON_RED_LINE = "onRedLine";

    /**
     * Whether a station is on the Orange Line.
     * <P>Type: INTEGER</P>
     */
    public static final String ON_ORANGE_LINE = "onOrangeLine";

    /**
     * Whether a station is on the Blue Line.
     * <P>Type: INTEGER</P>
     */
    public static final String ON_BLUE_LINE = "onBlueLine";

    /**
     * Whether a station is on the Green Line.
     * <P>Type: INTEGER</P>
     */
    public static final String ON_GREEN_LINE = "onGreenLine";

    /**
     * Whether a station is on the Yellow Line.
     * <P>Type: INTEGER</P>
     */
    public static final String ON_YELLOW_LINE = "onYellowLine";

    /**
     * Whether a station is on the Silver Line.
     * <P>Type: INTEGER</P>
     */
    public static final String ON_SILVER_LINE = "onSilverLine";

    /**
     * Latitude of station.
     * <P>Type: REAL</P>
     */
    public static final String LATITUDE = "latitude";

    /**
     * Cached sine of the latitude of station.
     * <P>Type: REAL</P>
     */
    public static final String SIN_LAT = "sin_lat";

    /**
     * Cached cosine of latitude of station.
     * <P>Type: REAL</P>
     */
    public static final String COS_LAT = "cos_lat";

    /**
     * Longitude of station.
     * <P>Type: REAL</P>
     */
    public static final String LONGITUDE = "longitude";

    /**
     * Cached sine of the longitude of station.
     * <P>Type: REAL</P>
     */
    public static final String SIN_LON = "sin_lon";

    /**
     * Cached cosine of longitude of station.
     * <P>Type: REAL</P>
     */
    public static final String COS_LON = "cos_lon";

    /**
     * Distance between station and a target location.
     * <P>Type: REAL</P>
     */
    public static final String DISTANCE = "distance";

    /**
     * User-tagged starred status.
     * <P>Type: INTEGER</P>
     */
    public static final String STARRED = "starred";
}
