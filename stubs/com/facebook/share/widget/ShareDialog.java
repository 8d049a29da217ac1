/*
 * Stand-in for the Facebook SDK, whose AAR chain does not resolve under Maven. It starts the Facebook
 * share screen for a result on the calling activity, whose onActivityResult gets what the screen
 * returns.
 */
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;

import com.facebook.FacebookActivity;
import com.facebook.share.model.ShareContent;
import com.facebook.share.model.ShareLinkContent;

public class ShareDialog {

	public enum Mode {
		AUTOMATIC
	}

	public static final int REQUEST_CODE = 64207;
	private final Activity activity;

	public ShareDialog(Activity activity) {
		this.activity = activity;
	}

	public static boolean canShow(Class<? extends ShareContent> contentType) {
		return true;
	}

	public void show(ShareLinkContent content, Mode mode) {
		activity.startActivityForResult(new Intent(activity, FacebookActivity.class).putExtras(content.bundle),
				REQUEST_CODE);
	}
}
