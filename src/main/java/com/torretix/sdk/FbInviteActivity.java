/*
 * Builds the Facebook game request from the intent's extras in onCreate and shows the dialog at
 * once. The dialog's answer comes back through onActivityResult, which is the only place Unity
 * hears anything and the only place the activity finishes. The request data is a small JSON
 * string, so the receiving client can read amount and fbUserId back out.
 */
package com.torretix.sdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.facebook.FacebookSdk;
import com.facebook.share.model.GameRequestContent;
import com.facebook.share.widget.GameRequestDialog;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;

/**
 * Sends a Facebook game request that carries extras "amount" and "fbUserId" in its data, and
 * reports the result to the Unity object E758SDKController: FBInviteOk, or FBInviteFaild with
 * "Cancel".
 */
public class FbInviteActivity extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		FacebookSdk.sdkInitialize(getApplicationContext());

		Bundle bundle = getIntent().getExtras();
		// Stays empty when the JSON cannot be built, and the request is then sent with empty data
		// instead of being dropped.
		String data = "";
		try
		{
			data = new JSONObject().put("amount", bundle.getString("amount", ""))
					.put("fbUserId", bundle.getString("fbUserId", "")).toString();
		}
		catch (Exception e)
		{
			Log.e("E758", "invite data " + e.getMessage());
		}

		// The message is looked up by resource name, so the host game supplies the text in its own
		// strings.
		GameRequestContent content = new GameRequestContent.Builder()
				.setMessage(getString(getResources().getIdentifier("com_torretix_sdk_fb_invite_message", "string", getPackageName())))
				.setData(data)
				.build();
		new GameRequestDialog(this).show(content);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		super.onActivityResult(requestCode, resultCode, intent);

		// Any result code other than OK or CANCELED sends nothing to Unity, but the activity still
		// finishes.
		if (resultCode == RESULT_OK)
		{
			UnityPlayer.UnitySendMessage("E758SDKController", "FBInviteOk", "");
		}
		else if (resultCode == RESULT_CANCELED)
		{
			UnityPlayer.UnitySendMessage("E758SDKController", "FBInviteFaild", "Cancel");
		}
		finish();
	}
}
