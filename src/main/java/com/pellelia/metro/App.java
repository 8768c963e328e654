/*
 * Wraps the Flurry analytics agent for activities. startAnalytics opens a session and logs a page
 * view, stopAnalytics ends the session, and trackEvent sends named events with optional
 * parameters. trackPageView builds its event name from the activity's local class name and adds a
 * Target parameter only when one is given.
 */
package com.pellelia.metro;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;

public class App extends Application {

    public final static String TAG = "DCMetroRails";
    
    private static final String FLURRY_KEY = "YOUR_FLURRY_API_KEY";
   
    public static void addAdView(Activity activity, RelativeLayout contentView, View bodyView) {
    }
	
    public static void startAnalytics(final Activity activity) {
        startAnalytics(activity, null);
    }
    
    public static void startAnalytics(final Activity activity, final String target) {
        FlurryAgent.onStartSession(activity, FLURRY_KEY);
        trackPageView(activity, target);
    }
    
	public static void stopAnalytics(final Context context) {
  		FlurryAgent.onEndSession(context);
  	}
   
	public static void trackPageView(final Activity activity, final String target) {
        FlurryAgent.onPageView();
        
        if (target == null) {
            trackEvent("Viewing page " + activity.getLocalClassName());
        } else {
            trackEvent("Viewing page " + activity.getLocalClassName(), "Target", target);
        }
    }
    
    public static void trackEvent(final String event) {
        FlurryAgent.onEvent(event);
    }
    
    /**
     * Params are read as key, value pairs, so ("Type", "Menu", "For", "X") gives {Type=Menu,
     * For=X}; an odd last entry is dropped, and fewer than two params send a null map.
     */
    public static void trackEvent(final String event, final String... params) {
    	HashMap<String, String> paramMap = null;
    	if (params.length >= 2) {
    		paramMap = new HashMap<String, String>(params.length / 2);
    		for (int c = 0; c < params.length - 1; c += 2) {
    			paramMap.put(params[c], params[c + 1]);
    		}
    	}
        FlurryAgent.onEvent(event, paramMap);
    }
}
