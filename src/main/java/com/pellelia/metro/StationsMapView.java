/*
 * Map view that zooms in one level on a double tap, keeping the tapped point in place on screen.
 * Each touch goes first to a gesture detector, and only events it does not consume reach normal
 * MapView handling.
 */
package com.pellelia.metro;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.google.android.maps.MapView;

/**
 * <code>MapView</code> with double-tap support.
 */
public class StationsMapView extends MapView {
    private GestureDetector.SimpleOnGestureListener doubleTapListener =
            new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onDoubleTap(MotionEvent event) {
            return getController().zoomInFixing(
                    Math.round(event.getX()),
                    Math.round(event.getY()));
        }
    };
    /**
     * Must be declared after the listener, since field initializers run in order; both run after
     * the superclass constructor, so getContext() is already available.
     */
    private GestureDetector gestureDetector =
            new GestureDetector(getContext(), doubleTapListener);

    public StationsMapView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public StationsMapView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return gestureDetector.onTouchEvent(event) ? true : super.onTouchEvent(event);
    }
}
