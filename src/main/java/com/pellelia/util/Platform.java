package com.pellelia.util;

import android.os.Build;

public final class Platform {
	
	/**
	 * Each check is true on the named release and on every later one.
	 */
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
		// 14 is the Ice Cream Sandwich API level, written as a literal number.
		return Build.VERSION.SDK_INT >= 14;
	}
	
	public static final boolean supportsJellyBean() {
		// 16 is the Jelly Bean API level.
		return Build.VERSION.SDK_INT >= 16;
	}
}
