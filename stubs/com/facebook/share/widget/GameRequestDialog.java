/*
 * Stand-in for the Facebook SDK, whose AAR chain does not resolve under Maven. It starts the Facebook
 * request screen for a result on the calling activity, whose onActivityResult gets what the screen
 * returns.
 */
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;

import com.facebook.FacebookActivity;
import com.facebook.share.model.GameRequestContent;

public class GameRequestDialog {

	public static final int REQUEST_CODE = 64213;
	private final Activity activity;

	public GameRequestDialog(Activity activity) {
		this.activity = activity;
	}

	public void show(GameRequestContent content) {
		activity.startActivityForResult(new Intent(activity, FacebookActivity.class).putExtras(content.bundle),
				REQUEST_CODE);
	}
}
