/*
 * Stand-in for Google Play services (not served as a jar). Analytics: screens are
 * only logged; trackers record what they send.
 */
package com.google.android.gms.analytics;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public class GoogleAnalytics {

	private static final GoogleAnalytics instance = new GoogleAnalytics();

	public static GoogleAnalytics getInstance(Context context) {
		return instance;
	}

	public void reportActivityStart(Activity activity) {
		Log.d("Analytics", "start " + activity.getClass().getSimpleName());
	}

	public void reportActivityStop(Activity activity) {
		Log.d("Analytics", "stop " + activity.getClass().getSimpleName());
	}

	public Tracker newTracker(String trackingId) {
		return new Tracker(trackingId);
	}
}
