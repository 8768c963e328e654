/*
 * Reports whether the device's API level is at least a given release. Each method compares
 * Build.VERSION.SDK_INT with that release's version code using >=, so a newer device also passes
 * every older check.
 */
package com.pellelia.util;

import android.os.Build;

public final class Platform {
	
	public static final boolean supportsEclair() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR;
	}
	
	public static final boolean supportsFroyo() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO;
	}	
	
	public static final boolean supportsGingerbread() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD;
	}

	public static final boolean supportsHoneycomb() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
	}
	
	public static final boolean supportsIceCreamSandwich() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
	}
	
	public static final boolean supportsJellyBean() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
	}
}
