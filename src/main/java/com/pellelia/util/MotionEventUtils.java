package com.pellelia.util;

import android.annotation.TargetApi;
import android.os.Build;
import android.view.MotionEvent;

/**
 * Keeps calls to MotionEvent methods added after SDK version 4 in a separate
 * class, so that older devices never load them.
 * 
 * @see UiUtils
 */
public class MotionEventUtils {

	/**
	 * Callers must check Platform.supportsEclair() first, as UiUtils.getPointerCount does.
	 */
	@TargetApi(Build.VERSION_CODES.ECLAIR)
	public static final int getPointerCount(MotionEvent me) {
		return me.getPointerCount();
	}
}
