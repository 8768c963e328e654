package com.pellelia.metro.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Locale;

/**
 * A prediction represents an upcoming train according to the latest received real time data.
 * 
 */
public class Prediction implements Parcelable {

  /**
   * The Creator that instantiates the Prediction from a Parcel.
   */
  public static final Parcelable.Creator<Prediction> CREATOR =
      new Parcelable.Creator<Prediction>() {
    @Override
    public Prediction createFromParcel(Parcel in) {
      return new Prediction(in);
    }

    @Override
    public Prediction[] newArray(int size) {
      return new Prediction[size];
    }
  };

  /**
   * The metro line for which the prediction is for.
   */
  private final Line line;

  /**
   * The ID of the location where the train is.
   */
  private final String locationId;

  /**
   * The destination of the train.
   */
  private final String destination;

  /**
   * The short version of the destination of the train. Usually the station's name without the
   * geographical prefix.
   */
  private final String destinationShort;

  /**
   * The ID of the destination.
   */
  private final String destinationId;

  /**
   * The prediction arrival in minutes (a string in most cases, but sometimes can be "ARR" for
   * arriving or "BRD" for boarding).
   */
  private final String time;

  /**
   * The group of the prediction.
   */
  private final int group;

  /**
   * The number of cars that form the train.
   */
  private final int cars;

  /**
   * Creates a prediction from the specified data.
   * 
   * @param line The metro line for which the prediction is for.
   * @param locationId The ID of the location where the train is.
   * @param destination The destination of the train.
   * @param destinationShort The short version of the destination of the train. Usually the station's
   *        name without the geographical prefix.
   * @param destinationId The ID of the destination.
   * @param time The prediction arrival in minutes.
   * @param group The group of the prediction.
   * @param cars The number of cars that form the train.
   */
  public Prediction(Line line, String locationId, String destination, String destinationShort,
      String destinationId, String time, int group, int cars) {
    super();
    this.line = line;
    this.locationId = nullEmptyString(locationId);
    // Blank becomes null first, then all-uppercase text is title-cased. For example, "SHADY GROVE"
    // becomes "Shady Grove".
    this.destination = titleCaseString(nullEmptyString(destination));
    this.destinationShort = titleCaseString(nullEmptyString(destinationShort));
    this.destinationId = nullEmptyString(destinationId);
    // "---" is treated like an empty time and stored as null, so toString reports an unknown
    // arrival time.
    this.time = "---".equals(time) ? null : nullEmptyString(time);
    this.group = group;
    this.cars = cars;
  }

  /**
   * Gets the metro line for which the prediction is for.
   * 
   * @return The metro line for which the prediction is for.
   */
  public Line getLine() {
    return line;
  }

  /**
   * Gets the ID of the location where the train is.
   * 
   * @return The ID of the location where the train is.
   */
  public String getLocationId() {
    return locationId;
  }

  /**
   * Gets the destination of the train.
   * 
   * @return The destination of the train.
   */
  public String getDestination() {
    return destination;
  }

  /**
   * Gets the short version of the destination of the train. Usually the station's name without the
   * geographical prefix.
   * 
   * @return The short version of the destination of the train.
   */
  public String getDestinationShort() {
    return destinationShort;
  }

  /**
   * Gets the ID of the destination.
   * 
   * @return The ID of the destination.
   */
  public String getDestinationId() {
    return destinationId;
  }

  /**
   * Gets the prediction arrival in minutes (a string in most cases, but sometimes can be "ARR" for
   * arriving or "BRD" for boarding).
   * 
   * @return The prediction arrival in minutes.
   */
  public String getTime() {
    return time;
  }

  /**
   * Gets the group of the prediction.
   * 
   * @return The group of the prediction.
   */
  public int getGroup() {
    return group;
  }

  /**
   * Gets the number of cars that form the train.
   * 
   * @return The number of cars that form the train.
   */
  public int getCars() {
    return cars;
  }

  @Override
  public int hashCode() {
    // Requires line to be non-null. Null strings count as 0. group and cars are left out, to match
    // equals.
    int hash = line.hashCode() + 67 * 12;
    hash = hash * 12 + (locationId == null ? 0 : locationId.hashCode());
    hash = hash * 12 + (destination == null ? 0 : destination.hashCode());
    hash = hash * 12 + (destinationShort == null ? 0 : destinationShort.hashCode());
    hash = hash * 12 + (destinationId == null ? 0 : destinationId.hashCode());
    hash = hash * 12 + (time != null ? time.hashCode() : 0);
    return hash;
  }

  @Override
  public boolean equals(Object o) {
    if (o instanceof Prediction) {
      Prediction another = (Prediction) o;
      // group and cars are not compared, so two predictions that differ only in those are equal.
      // TextUtils.equals treats two nulls as equal.
      return line == another.line && TextUtils.equals(locationId, another.locationId)
          && TextUtils.equals(destination, another.destination)
          && TextUtils.equals(destinationShort, another.destinationShort)
          && TextUtils.equals(destinationId, another.destinationId)
          && TextUtils.equals(time, another.time);
    }
    return false;
  }

  @Override
  public String toString() {
    String time;
    // Any value other than ARR or BRD is shown as a number of minutes.
    if (TextUtils.isEmpty(this.time)) time = "unknown arrival time";
    else if (this.time.equals("ARR")) time = "arriving now";
    else if (this.time.equals("BRD")) time = "now boarding";
    else time = getTime() + " minutes away";
    return cars + " car " + line + " line train at " + locationId + " group " + group + " to "
        + destination + " (" + destinationShort + ", " + destinationId + "): " + time;
  }

  /**
   * Gets a null string if the specified string is empty. Gets the original string if it's not
   * empty.
   * 
   * @param string The string to evaluate.
   * @return The string or null.
   */
  private static String nullEmptyString(String string) {
    return TextUtils.isEmpty(string) ? null : string;
  }

  /**
   * Converts an all-uppercase string to title case: capitalizes the first letter and the letter after
   * each space, hyphen, or slash and converts the rest of the letters to lowercase. Strings that are
   * not entirely uppercase are returned unchanged.
   * 
   * @param string The string to convert.
   * @return The specified string converted to title case.
   */
  private static String titleCaseString(String string) {
    // Mixed-case text is returned unchanged. Text with no letters equals its uppercase form and
    // passes through, but lowercasing and title-casing leave it unchanged anyway.
    if (TextUtils.isEmpty(string) || !string.equals(string.toUpperCase(Locale.US))) return string;
    final char buffer[] = string.toLowerCase(Locale.US).toCharArray();
    // buffer has at least one char, because empty strings returned above.
    buffer[0] = Character.toTitleCase(buffer[0]);
    for (int i = 1, c; i < buffer.length; i++) {
      // Only the char after a space, hyphen or slash is raised. For example,
      // "FRANCONIA-SPRINGFIELD/X" becomes "Franconia-Springfield/X".
      if ((c = buffer[i - 1]) == ' ' || c == '-' || c == '/') buffer[i] =
          Character.toTitleCase(buffer[i]);
    }
    return new String(buffer);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel out, int flags) {
    // The field order here must match the Parcel constructor exactly. The line is written as a
    // Parcelable, so its class name is stored too.
    out.writeParcelable(line, flags);
    out.writeString(locationId);
    out.writeString(destination);
    out.writeString(destinationShort);
    out.writeString(destinationId);
    out.writeString(time);
    out.writeInt(group);
    out.writeInt(cars);
  }

  /**
   * Creates a prediction from the specified Parcel.
   * 
   * @param in The parcel to read the prediction from.
   */
  private Prediction(Parcel in) {
    // Line's class loader is needed to resolve the class name written by writeParcelable.
    line = in.readParcelable(Line.class.getClassLoader());
    locationId = in.readString();
    destination = in.readString();
    destinationShort = in.readString();
    destinationId = in.readString();
    time = in.readString();
    group = in.readInt();
    cars = in.readInt();
  }
}
