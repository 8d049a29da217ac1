/*
 * The send button checks the typed code and starts inviteTask, which builds a signed request and
 * parses the server's JSON on a background thread. onPostExecute then shows the server's message
 * on the main thread. The task reads the fac id and key from the outer activity's fields, which
 * onCreate sets. A refused or failed invite leaves the form open for another try.
 */
package com.torretix.sdk;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.torretix.sdk.utils.Util;

import java.net.URLEncoder;

import org.json.JSONObject;

/**
 * Sends the invite code the member enters (another member's account id) to the server and shows
 * its answer. An empty code is refused here. Success ends RESULT_OK with ReturnMsgNo 1 and the
 * member's otp, uid and aid.
 */
public class MemberInviteActivity extends Activity
{
	/**
	 * Read from the game's string resources; the key only goes into the hash and never appears in
	 * the URL.
	 */
	private String _facId;
	private String _facKey;

	private EditText mCode;
	private TextView mMessage;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(getResources().getIdentifier("com_torretix_sdk_activity_member_invite", "layout", getPackageName()));

		_facId = getString(getResources().getIdentifier("E758_fac_id", "string", getPackageName()));
		_facKey = getString(getResources().getIdentifier("E758_fac_key", "string", getPackageName()));

		mCode = (EditText) findViewById(getResources().getIdentifier("com_torretix_sdk_invite_code", "id", getPackageName()));
		mMessage = (TextView) findViewById(getResources().getIdentifier("com_torretix_sdk_message", "id", getPackageName()));

		findViewById(getResources().getIdentifier("com_torretix_sdk_invite_send", "id", getPackageName())).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Trimmed, so a code made only of spaces counts as empty.
				String code = mCode.getText().toString().trim();
				if (code.equals(""))
				{
					// setText with a resource id shows that string resource's text.
					mMessage.setText(getResources().getIdentifier("com_torretix_sdk_empty_field", "string", getPackageName()));
					return;
				}
				new inviteTask(code).execute();
			}
		});
	}

	private class inviteTask extends AsyncTask<Void, Void, JSONObject>
	{
		private final String _code;

		inviteTask(String code)
		{
			_code = code;
		}

		@Override
		protected JSONObject doInBackground(Void... params)
		{
			String userId = Util.getUserId(MemberInviteActivity.this);
			String timeStamp = Util.timestamp();
			try
			{
				// The hash covers fac id, user id, raw code and timestamp in that order, with the
				// key appended, and the server must join the same fields the same way. Changing
				// the order on either side breaks the check.
				String hash = Util.sha256(_facId + userId + _code + timeStamp + _facKey);
				// Only the code is URL-encoded; the other values go into the query as they are.
				String url = Settings.MEMBER_INVITE_URL + "?facId=" + _facId
						+ "&userId=" + userId
						+ "&inviteCode=" + URLEncoder.encode(_code, "UTF-8")
						+ "&timestamp=" + timeStamp
						+ "&hash=" + hash;
				return new JSONObject(Util.getJson(url));
			}
			catch (Exception e)
			{
				// Any failure, whether network, hashing or unparsable JSON, becomes null, which
				// onPostExecute shows as the no-server message.
				return null;
			}
		}

		@Override
		protected void onPostExecute(JSONObject json)
		{
			if (json == null)
			{
				mMessage.setText(getResources().getIdentifier("com_torretix_sdk_no_server", "string", getPackageName()));
				return;
			}
			mMessage.setText(json.optString("ReturnMsg"));
			// optInt gives 0 when ReturnMsgNo is missing or not a number, so only an explicit 1
			// counts as success and closes the form.
			if (json.optInt("ReturnMsgNo") == 1)
			{
				Intent returnIntent = new Intent();
				returnIntent.putExtra("ReturnMsgNo", 1);
				// The returned ids are read from the app's stored values, not from the server's
				// reply.
				returnIntent.putExtra("E758_otp", Util.getOtp(MemberInviteActivity.this));
				returnIntent.putExtra("E758_uid", Util.getUserId(MemberInviteActivity.this));
				returnIntent.putExtra("E758_aid", Util.getAccountId(MemberInviteActivity.this));
				setResult(Activity.RESULT_OK, returnIntent);
				finish();
			}
		}
	}
}
