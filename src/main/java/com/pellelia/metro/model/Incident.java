package com.pellelia.metro.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.ArrayList;

/**
 * An incident report representation which contains the general description of the incident, as well
 * as the train lines affected.
 * 
 */
public class Incident implements Parcelable {

  /**
   * The Creator that instantiates the Incident from a Parcel.
   */
  public static final Parcelable.Creator<Incident> CREATOR = new Parcelable.Creator<Incident>() {
    @Override
    public Incident createFromParcel(Parcel in) {
      return new Incident(in);
    }

    @Override
    public Incident[] newArray(int size) {
      return new Incident[size];
    }
  };

  /**
   * The description of the incident.
   */
  private final String description;

  /**
   * The station where the incident happened.
   */
  private final String station;

  /**
   * The lines affected by this incident.
   */
  private final ArrayList<Line> lines;

  /**
   * Creates an incident using the specified description, station, and affected lines.
   * 
   * @param description The description of the incident.
   * @param station The station where the incident happened.
   * @param lines The lines affected by this incident.
   */
  public Incident(String description, String station, ArrayList<Line> lines) {
    // A blank or "null" description or station is stored as null, so the getters return null for
    // either.
    this.description = nullEmptyString(description);
    this.station = nullEmptyString(station);
    // A null list becomes an empty one, so getLines never returns null. A non-null list is kept as
    // given, so later changes to it by the caller show here.
    this.lines = lines == null ? new ArrayList<Line>() : lines;
  }

  /**
   * Gets the description of the incident.
   * 
   * @return The description of the incident.
   */
  public String getDescription() {
    return description;
  }

  /**
   * Gets the station where the incident happened.
   * 
   * @return The station where the incident happened.
   */
  public String getStation() {
    return station;
  }

  /**
   * Gets the lines affected by this incident.
   * 
   * @return The lines affected by this incident.
   */
  public ArrayList<Line> getLines() {
    return lines;
  }

  @Override
  public String toString() {
    // This may return null when the description was blank or "null".
    return description;
  }

  /**
   * Gets a null string if the specified string is empty or is the literal "null". Gets the original
   * string otherwise.
   * 
   * @param string The string to evaluate.
   * @return The string or null.
   */
  private static String nullEmptyString(String string) {
    // Both "" and the four-letter text "null" map to null. Any other text, including whitespace,
    // is kept as is.
    return TextUtils.isEmpty(string) || "null".equals(string) ? null : string;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel out, int flags) {
    // The write order must match the read order in the Parcel constructor: description, station,
    // then lines.
    out.writeString(description);
    out.writeString(station);
    out.writeTypedList(lines);
  }

  /**
   * Creates an incident from the specified Parcel.
   * 
   * @param in The parcel to read the incident from.
   */
  private Incident(Parcel in) {
    // These values were already normalized when written, so nullEmptyString is not applied again.
    description = in.readString();
    station = in.readString();
    lines = in.createTypedArrayList(Line.CREATOR);
  }
}
