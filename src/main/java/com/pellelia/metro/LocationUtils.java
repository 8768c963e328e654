package com.pellelia.metro;

import android.location.Location;
import android.location.LocationManager;
import android.text.TextUtils;

public class LocationUtils
{

	/**
	 * 120000 ms, two minutes, compared against differences in Location.getTime() milliseconds.
	 */
	private static final int SIGNIFICANT_TIME_DELTA = 1000 * 60 * 2;
	/**
	 * Meters, compared against differences in Location.getAccuracy().
	 */
	private static final int SIGNIFICANT_ACCURACY_DELTA = 200;
	
	public static Location getBestLastKnownLocation(LocationManager locationManager)
	{
		Location gpsLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		Location networkLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		
		return getBetterLocation(gpsLocation, networkLocation);
	}
	
	/**
	 * Either argument may be null, and null is returned only when both are. When neither fix is
	 * judged better, location2 wins, so in getBestLastKnownLocation a tie goes to the network fix.
	 */
	public static Location getBetterLocation(Location location1, Location location2)
	{
		if (location1 == null || location2 == null) {
			if (location1 != null) {
				return location1;
			} else if (location2 != null) {
				return location2;
			} else {
				return null;
			}
		}
		
		if (isBetterLocation(location1, location2)) {
			return location1;
		} else {
			return location2;
		}
	}
	
	/**
	 * The location argument must be non-null. Only currentBestLocation may be null. Example: a fix
	 * 90 s newer but 150 m less accurate wins only if it comes from the same provider.
	 */
	public static boolean isBetterLocation(Location location, Location currentBestLocation)
	{
	    if (currentBestLocation == null) {
	        // A new location is always better than no location
	        return true;
	    }

	    // Check whether the new location fix is newer or older
	    long timeDelta = location.getTime() - currentBestLocation.getTime();
	    boolean isSignificantlyNewer = timeDelta > SIGNIFICANT_TIME_DELTA;
	    boolean isSignificantlyOlder = timeDelta < -SIGNIFICANT_TIME_DELTA;
	    boolean isNewer = timeDelta > 0;

	    // If it's been more than two minutes since the current location, use the new location
	    if (isSignificantlyNewer) {
	        return true;
	    } else if (isSignificantlyOlder) {
	    	return false;
	    }

	    // Check whether the new location fix is more or less accurate
	    float accuracyDelta = location.getAccuracy() - currentBestLocation.getAccuracy();
	    boolean isLessAccurate = accuracyDelta > 0;
	    boolean isMoreAccurate = accuracyDelta < 0;
	    boolean isSignificantlyLessAccurate = accuracyDelta > SIGNIFICANT_ACCURACY_DELTA;

	    // Check if the old and new location are from the same provider
	    boolean isFromSameProvider = TextUtils.equals(location.getProvider(), currentBestLocation.getProvider());

	    // Determine location quality using a combination of timeliness and accuracy
	    if (isMoreAccurate) {
	        return true;
	    } else if (isNewer && !isLessAccurate) {
	        return true;
	    } else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
	        return true;
	    }
	    return false;
	}
}
