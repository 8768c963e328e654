package com.pellelia.metro.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.pellelia.metro.R;

import java.util.Locale;

/**
 * A metro line.
 * 
 */
public enum Line implements Parcelable {

  /**
   * The red line.
   */
  RED(R.string.red, R.drawable.red_line),

  /**
   * The orange line.
   */
  ORANGE(R.string.orange, R.drawable.orange_line),

  /**
   * The blue line.
   */
  BLUE(R.string.blue, R.drawable.blue_line),

  /**
   * The green line.
   */
  GREEN(R.string.green, R.drawable.green_line),

  /**
   * The yellow line.
   */
  YELLOW(R.string.yellow, R.drawable.yellow_line),

  /**
   * The silver line.
   */
  SILVER(R.string.silver, R.drawable.silver_line);

  /**
   * The Creator that instantiates the Line from a Parcel.
   */
  public static final Parcelable.Creator<Line> CREATOR = new Parcelable.Creator<Line>() {
    @Override
    public Line createFromParcel(Parcel in) {
      // The Parcel holds only the ordinal. Reordering or inserting constants changes what already
      // parceled values decode to.
      return Line.get(in.readInt());
    }

    @Override
    public Line[] newArray(int size) {
      return new Line[size];
    }
  };

  /**
   * The string resource for the line's name.
   */
  private final int stringResource;

  /**
   * The image resource for the line's icon.
   */
  private final int imageResource;

  /**
   * Constructs a Line with the specified resources.
   * 
   * @param stringResource The string resource for the line's name.
   * @param imageResource The image resource for the line's icon.
   */
  Line(int stringResource, int imageResource) {
    this.stringResource = stringResource;
    this.imageResource = imageResource;
  }

  /**
   * Gets the string resource for the line's name.
   * 
   * @return The string resource for the line's name.
   */
  public int getStringResource() {
    return stringResource;
  }

  /**
   * Gets the image resource for the line's icon.
   * 
   * @return The image resource for the line's icon.
   */
  public int getImageResource() {
    return imageResource;
  }

  /**
   * Gets the line with the specified name.
   * 
   * @param name The name of the line (can be the identifier or the whole name of the line).
   * @return The line with the specified name or null if no line matched it.
   */
  public static Line parse(String name) {
    if (name == null) return null;
    // Locale.US keeps lowercasing independent of the device locale, so the comparisons below
    // always see plain ASCII.
    name = name.toLowerCase(Locale.US);
    // Matching ignores case and accepts the two-letter code or the full name. For example, "RD",
    // "Red" and "red" all give RED. Anything else gives null.
    if ("rd".equals(name) || "red".equals(name)) return RED;
    if ("or".equals(name) || "orange".equals(name)) return ORANGE;
    if ("bl".equals(name) || "blue".equals(name)) return BLUE;
    if ("gr".equals(name) || "green".equals(name)) return GREEN;
    if ("yl".equals(name) || "yellow".equals(name)) return YELLOW;
    if ("sv".equals(name) || "silver".equals(name)) return SILVER;
    return null;
  }

  @Override
  public String toString() {
    // Gives the lowercase constant name, for example "silver". parse accepts this, so
    // parse(line.toString()) returns the same line.
    return super.toString().toLowerCase(Locale.US);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel out, int flags) {
    // Must stay in step with get(int), which turns this value back into a constant.
    out.writeInt(ordinal());
  }

  /**
   * Gets the line that has the specified ordinal value.
   * 
   * @param ordinal The ordinal value to match.
   * @return The line that has that ordinal value or null if no line matched.
   */
  public static Line get(int ordinal) {
    // Scanning the values means an unknown ordinal gives null instead of the exception that
    // values()[ordinal] would throw.
    for (Line line : values()) {
      if (line.ordinal() == ordinal) return line;
    }
    return null;
  }
}
