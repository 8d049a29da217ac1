/*
 * Turns the share text into a LINE message link for whichever app handles the view intent, and
 * finishes at once so nothing of its own stays on screen.
 */
package com.torretix.sdk;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

/**
 * Opens LINE's share link for extra "ShareMessage", then finishes.
 */
public class LineShareActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String message = getIntent().getStringExtra("ShareMessage");
		// Uri.encode escapes the whole message, so spaces, ampersands and non-ASCII text survive
		// in the query.
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://line.me/R/msg/text/?" + Uri.encode(message))));
		finish();
	}
}
