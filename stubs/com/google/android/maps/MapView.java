/*
 * Plain stand-in for the Google Maps v1 add-on (com.google.android.maps), which no registry
 * serves: only the members this app calls, doing what the host library does for them.
 */
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import java.util.ArrayList;
import java.util.List;

/**
 * A map with no tiles: a centre and a zoom level on a Mercator plane of 256 << zoom pixels. It
 * draws its overlays in list order, offers each touch to them from the top, turns a tap into
 * Overlay.onTap from the top until one answers, and pans on a drag.
 */
public class MapView extends View {

    static final int MIN_ZOOM = 1;
    static final int MAX_ZOOM = 21;

    private final List<Overlay> overlays = new ArrayList<Overlay>();
    private final MapController controller = new MapController(this);
    private final int touchSlop;
    GeoPoint center = new GeoPoint(0, 0);
    int zoom = MIN_ZOOM;
    private float downX;
    private float downY;
    private float lastX;
    private float lastY;
    private boolean dragging;

    private final Projection projection = new Projection() {
        @Override
        public Point toPixels(GeoPoint in, Point out) {
            Point point = out != null ? out : new Point();
            point.x = (int) Math.round(worldX(in, zoom) - worldX(center, zoom) + viewWidth() / 2.0);
            point.y = (int) Math.round(worldY(in, zoom) - worldY(center, zoom) + viewHeight() / 2.0);
            return point;
        }

        @Override
        public GeoPoint fromPixels(int x, int y) {
            return fromWorld(worldX(center, zoom) + x - viewWidth() / 2.0,
                    worldY(center, zoom) + y - viewHeight() / 2.0, zoom);
        }
    };

    public MapView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public MapController getController() {
        return controller;
    }

    public List<Overlay> getOverlays() {
        return overlays;
    }

    public int getZoomLevel() {
        return zoom;
    }

    /** The stand-in has no zoom buttons: double taps and the controller zoom. */
    public void setBuiltInZoomControls(boolean on) {
    }

    public Projection getProjection() {
        return projection;
    }

    /** The side of the Mercator plane at the zoom level, in pixels. */
    static double worldSize(int zoom) {
        return 256.0 * (1 << zoom);
    }

    static double worldX(GeoPoint point, int zoom) {
        return (point.getLongitudeE6() / 1e6 + 180) / 360 * worldSize(zoom);
    }

    static double worldY(GeoPoint point, int zoom) {
        double latitude = Math.toRadians(point.getLatitudeE6() / 1e6);
        double mercator = Math.log(Math.tan(latitude) + 1 / Math.cos(latitude));
        return (1 - mercator / Math.PI) / 2 * worldSize(zoom);
    }

    static GeoPoint fromWorld(double x, double y, int zoom) {
        double size = worldSize(zoom);
        double longitude = x / size * 360 - 180;
        double latitude = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y / size))));
        return new GeoPoint((int) Math.round(latitude * 1e6), (int) Math.round(longitude * 1e6));
    }

    /** Before the first layout the view measures as the screen. */
    int viewWidth() {
        return getWidth() > 0 ? getWidth() : getResources().getDisplayMetrics().widthPixels;
    }

    int viewHeight() {
        return getHeight() > 0 ? getHeight() : getResources().getDisplayMetrics().heightPixels;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(0xFFE9E5DC);
        for (Overlay overlay : overlays) {
            overlay.draw(canvas, this, false);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        for (int i = overlays.size() - 1; i >= 0; i--) {
            if (overlays.get(i).onTouchEvent(event, this)) {
                return true;
            }
        }
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            downX = lastX = x;
            downY = lastY = y;
            dragging = false;
            break;
        case MotionEvent.ACTION_MOVE:
            dragging = dragging || Math.hypot(x - downX, y - downY) > touchSlop;
            if (dragging) {
                center = projection.fromPixels(Math.round(viewWidth() / 2f + lastX - x),
                        Math.round(viewHeight() / 2f + lastY - y));
                lastX = x;
                lastY = y;
                invalidate();
            }
            break;
        case MotionEvent.ACTION_UP:
            if (!dragging) {
                GeoPoint tap = projection.fromPixels(Math.round(x), Math.round(y));
                for (int i = overlays.size() - 1; i >= 0; i--) {
                    if (overlays.get(i).onTap(tap, this)) {
                        break;
                    }
                }
            }
            break;
        default:
            break;
        }
        return true;
    }
}
