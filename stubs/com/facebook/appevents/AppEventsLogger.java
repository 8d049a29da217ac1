/*
 * Stand-in for the Facebook SDK, whose AAR chain does not resolve under Maven. App events are only
 * logged.
 */
package com.facebook.appevents;

import android.content.Context;
import android.util.Log;

public class AppEventsLogger {

	public static void activateApp(Context context) {
		Log.d("Facebook", "activateApp");
	}

	public static void activateApp(Context context, String applicationId) {
		Log.d("Facebook", "activateApp " + applicationId);
	}

	public static void deactivateApp(Context context) {
		Log.d("Facebook", "deactivateApp");
	}
}
