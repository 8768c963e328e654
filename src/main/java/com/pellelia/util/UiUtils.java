/*
 * UI helpers for framework APIs that differ between Android versions. They reach those APIs
 * through reflection or a version check, so one build runs on old and new devices. Every
 * reflective failure is swallowed: the result is null, or nothing changes.
 */
package com.pellelia.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TabWidget;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

//===========================================================================================================================================================
/**
 * Provides utility object for UI manipulation.
 */
public final class UiUtils {

	/**
	 * Calls getActionView on the item's runtime class by reflection. It returns null if the item
	 * is not found, the method does not exist, or the call throws.
	 */
	public static final View getActionView(Menu menu, int itemId) {
		View actionView = null;
		MenuItem menuItem = menu.findItem(itemId);
		try {
			Method getActionView = menuItem.getClass().getMethod("getActionView");
			actionView = (View) getActionView.invoke(menuItem);
		} catch (Exception e) {
		}
		return actionView;
	}

	/**
	 * Under some versions of Android, sets tab widget strip drawable using
	 * reflection.
	 */
	public static final void setTabWidgetStripDrawable(Context context, TabWidget tabWidget, int drawableId) {
		Drawable left = context.getResources().getDrawable(drawableId);
		Drawable right = context.getResources().getDrawable(drawableId);
		try {
			// From Froyo on, the strip setters are called. Earlier releases have the private
			// fields mBottomLeftStrip and mBottomRightStrip written directly. getDeclaredMethod
			// and getDeclaredField look only at the exact runtime class, so on a subclass both
			// lookups fail and the catch leaves the widget unchanged.
			if (Platform.supportsFroyo()) {
				Method leftStrip = tabWidget.getClass().getDeclaredMethod("setLeftStripDrawable", Drawable.class);
				leftStrip.invoke(tabWidget, left);
				Method rightStrip = tabWidget.getClass().getDeclaredMethod("setRightStripDrawable", Drawable.class);
				rightStrip.invoke(tabWidget, right);
			} else {
				Field bottomLeftStrip = tabWidget.getClass().getDeclaredField("mBottomLeftStrip");
				Field bottomRightStrip = tabWidget.getClass().getDeclaredField("mBottomRightStrip");
				if (!bottomLeftStrip.isAccessible()) {
					bottomLeftStrip.setAccessible(true);
				}
				if (!bottomRightStrip.isAccessible()) {
					bottomRightStrip.setAccessible(true);
				}
				bottomLeftStrip.set(tabWidget, left);
				bottomRightStrip.set(tabWidget, right);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Return the number of pointers in this event. On pre Eclair devices, it
	 * returns 1.
	 */
	public static final int getPointerCount(MotionEvent me) {
		// Devices older than Eclair always report 1, so every event is treated as single-touch
		// there.
		return Platform.supportsEclair() ? MotionEventUtils.getPointerCount(me) : 1;
	}
}
