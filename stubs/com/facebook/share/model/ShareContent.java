/*
 * Stand-in for the Facebook SDK, whose AAR chain does not resolve under Maven. What a share or a game
 * request carries, as the extras of the Facebook screen that shows it.
 */
package com.facebook.share.model;

import android.os.Bundle;

public class ShareContent {

	public final Bundle bundle;

	protected ShareContent(Bundle bundle) {
		this.bundle = bundle;
	}
}
