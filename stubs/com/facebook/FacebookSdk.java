/*
 * Stand-in for the Facebook SDK, whose AAR chain does not resolve under Maven. It logs the app id
 * that the game's code sets.
 */
package com.facebook;

import android.content.Context;
import android.util.Log;

public class FacebookSdk {

	public static void sdkInitialize(Context context) {
	}

	public static void setApplicationId(String id) {
		Log.d("Facebook", "application id " + id);
	}
}
