/*
 * Stand-in for Google Play services (not served as a jar). A failed connection:
 * with no account signed in there is nothing to resolve.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.content.IntentSender;

public class ConnectionResult {

	public static final int SIGN_IN_REQUIRED = 4;
	public ConnectionResult(int errorCode) {
	}

	public boolean hasResolution() {
		return false;
	}

	public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
		throw new IntentSender.SendIntentException("no resolution");
	}
}
