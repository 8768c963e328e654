package com.pellelia.metro.view;

import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.widget.TextView;

import com.pellelia.metro.R;

/**
 * A text view that displays Text indicating when the data it displays was updated.
 * 
 */
public class UpdatedTextView extends TextView {

  /**
   * The default refresh rate (in milliseconds).
   */
  private static final long DEFAULT_REFRESH_RATE = 15000L;

  /**
   * Moment when the data was updated.
   */
  private long time = -1L;

  /**
   * Number of milliseconds between each refresh of the Text.
   */
  private long refreshRate = DEFAULT_REFRESH_RATE;

  /**
   * Handler for updating the Text.
   */
  private final Handler handler = new Handler();

  /**
   * A runnable that updates the Text and posts itself again after each run.
   */
  private Runnable updateTextRunnable = new Runnable() {
    @Override
    public void run() {
      updateText();
      // The runnable reposts itself, so updates continue until stop removes it. The Handler runs
      // it on the thread that created this view.
      handler.postDelayed(updateTextRunnable, refreshRate);
    }
  };

  /**
   * Creates a new instance of this text view.
   * 
   * @param context The context in which this text view lives.
   * @param attrs The attributes defined in the XML file or styles. This may be null.
   * @param defStyle The base styles to use when initializing this text view. This may be 0.
   */
  public UpdatedTextView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  /**
   * Creates a new instance of this text view.
   * 
   * @param context The context in which this text view lives.
   */
  public UpdatedTextView(Context context) {
    this(context, null);
  }

  /**
   * Creates a new instance of this text view.
   * 
   * @param context The context in which this text view lives.
   * @param attrs The attributes defined in the XML file or styles. This may be null.
   */
  public UpdatedTextView(Context context, AttributeSet attrs) {
    this(context, attrs, android.R.attr.textViewStyle);
  }

  /**
   * Updates the Text immediately and then starts updating it every refresh rate.
   */
  public void start() {
    // Nothing happens while no time is set; the default of -1 counts as unset.
    if (time >= 0L) {
      updateText();
      // Removing before posting keeps repeated start calls from queueing a second chain of
      // updates.
      handler.removeCallbacks(updateTextRunnable);
      handler.postDelayed(updateTextRunnable, refreshRate);
    }
  }

  /**
   * Stops the updating of the Text.
   */
  public void stop() {
    handler.removeCallbacks(updateTextRunnable);
  }

  /**
   * Gets the moment when the data was updated.
   * 
   * @return The moment when the data was updated.
   * @see SystemClock#elapsedRealtime()
   */
  public long getTime() {
    return time;
  }

  /**
   * Sets the moment when the data was updated to now.
   */
  public void setTime() {
    // Times use the elapsedRealtime clock, not wall time, because updateText subtracts from that
    // clock.
    setTime(SystemClock.elapsedRealtime());
  }

  /**
   * Sets the moment when the data was updated. If the specified time is negative, then the Text
   * will be set to null and no other updates will be done till some positive time is set again.
   * 
   * @param time The moment when the data was updated.
   * @see #getTime()
   */
  public void setTime(long time) {
    // Setting the same value again does nothing, so the schedule is not restarted.
    if (this.time != time) {
      this.time = time;
      if (time < 0L) {
        setText(null);
        stop();
      } else {
        start();
      }
    }
  }

  /**
   * Sets the number of milliseconds between each refresh of the Text. By default, the refresh rate
   * is 15 seconds.
   * 
   * @param time The number of milliseconds between each refresh of the Text.
   */
  public void setRefreshRate(long time) {
    // Zero or a negative rate throws.
    if (time <= 0L) throw new IllegalArgumentException("The refresh rate must positive: " + time);
    if (refreshRate != time) {
      refreshRate = time;
      // This reschedules using the new rate. It does nothing if no time is set.
      start();
    }
  }

  /**
   * Gets the number of milliseconds between each refresh of the Text.
   * 
   * @return The number of milliseconds between each refresh of the Text.
   */
  public long getRefreshRate() {
    return refreshRate;
  }

  /**
   * Updates the Text to match the current state of this view.
   */
  private void updateText() {
    final long elapsed = SystemClock.elapsedRealtime() - time;
    // Data younger than one refresh period shows the initial text. For example, at 15000 ms, an
    // update 9 s old shows updated_initial.
    if (elapsed < refreshRate) {
      setText(R.string.updated_initial);
    } else {
      // Both arguments come from elapsedRealtime, so only their difference matters. Seconds are
      // the finest unit shown.
      String text =
          DateUtils.getRelativeTimeSpanString(time, SystemClock.elapsedRealtime(),
              DateUtils.SECOND_IN_MILLIS).toString();
      // This only changes Spanish output: "Hace" is lowercased and "segundos" shortened. Other
      // languages pass through unchanged.
      text = text.replace("Hace", "hace").replace("segundos", "seg");
      setText(getResources().getString(R.string.updated, text));
    }
  }
}
