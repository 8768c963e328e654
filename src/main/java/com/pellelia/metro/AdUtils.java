/*
 * Loads a banner ad into the activity's R.id.ad view, using comma-separated keywords from a string
 * resource, and forwards lifecycle calls to that view; callers keep the returned AdView and pass
 * it back to the onResume, onPause and onDestroy methods.
 */
package com.pellelia.metro;

import android.app.Activity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public final class AdUtils {

	public static AdView init(final Activity activity) {
		AdView adView = (AdView)activity.findViewById(R.id.ad);

		AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
		for (String keyword : activity.getString(R.string.ad_keywords).split(",")) {
			adRequestBuilder.addKeyword(keyword);
		}
		
		adView.loadAd(adRequestBuilder.build());
		
		return adView;
	}
	
	public static void onResume(AdView adView) {
		adView.resume();
	}
	
	public static void onPause(AdView adView) {
		adView.pause();
	}

	public static void onDestroy(AdView adView) {
		adView.destroy();
	}

}
