/*
 * Uses the same dialog flow as the Unity-reporting invite, but sends no request data and tells no
 * one the outcome; whatever the dialog returns, onActivityResult just closes the activity.
 */
package com.torretix.sdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.FacebookSdk;
import com.facebook.share.model.GameRequestContent;
import com.facebook.share.widget.GameRequestDialog;

/**
 * Invites Facebook friends to the game through the game request dialog, and finishes when the
 * dialog returns.
 */
public class MemberFBInviteActivity extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		FacebookSdk.sdkInitialize(getApplicationContext());

		GameRequestContent content = new GameRequestContent.Builder()
				.setMessage(getString(getResources().getIdentifier("com_torretix_sdk_fb_invite_message", "string", getPackageName())))
				.build();
		new GameRequestDialog(this).show(content);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		super.onActivityResult(requestCode, resultCode, intent);
		// Finishes for every result code, so to the caller a canceled invite and a sent one look
		// the same.
		finish();
	}
}
