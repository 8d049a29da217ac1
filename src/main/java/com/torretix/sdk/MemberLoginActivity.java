/*
 * onCreate reads the game's ids and wires the login button. The click handler checks the fields
 * and starts memberLoginTask, whose doInBackground signs and sends the request. Its onPostExecute,
 * back on the main thread, either shows the refusal or stores the session and returns it. Because
 * the result is set on this activity, the caller that forwarded its request receives these extras
 * directly.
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
 * The member login form. An empty account or password is refused here; otherwise the member
 * login runs with provider "member", and success saves otp, aid and uid under user_info as
 * FbLoginActivity does and ends RESULT_OK with them. A refusal is shown and the form stays. It is
 * started with FLAG_ACTIVITY_FORWARD_RESULT, so its result goes to the game.
 */
public class MemberLoginActivity extends Activity
{
	private String _gameId;
	private String _facId;
	private String _facKey;

	private EditText mAccount;
	private EditText mPassword;
	private TextView mMessage;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(getResources().getIdentifier("com_torretix_sdk_activity_member_login", "layout", getPackageName()));

		_gameId = getString(getResources().getIdentifier("E758_game_id", "string", getPackageName()));
		_facId = getString(getResources().getIdentifier("E758_fac_id", "string", getPackageName()));
		_facKey = getString(getResources().getIdentifier("E758_fac_key", "string", getPackageName()));

		mAccount = (EditText) findViewById(getResources().getIdentifier("com_torretix_sdk_account", "id", getPackageName()));
		mPassword = (EditText) findViewById(getResources().getIdentifier("com_torretix_sdk_password", "id", getPackageName()));
		mMessage = (TextView) findViewById(getResources().getIdentifier("com_torretix_sdk_message", "id", getPackageName()));

		findViewById(getResources().getIdentifier("com_torretix_sdk_login", "id", getPackageName())).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The account is trimmed but the password is not, so spaces around a password are
				// sent exactly as typed.
				String account = mAccount.getText().toString().trim();
				String password = mPassword.getText().toString();
				if (account.equals("") || password.equals(""))
				{
					mMessage.setText(getResources().getIdentifier("com_torretix_sdk_empty_field", "string", getPackageName()));
					return;
				}
				new memberLoginTask(account, password).execute();
			}
		});
	}

	private class memberLoginTask extends AsyncTask<Void, Void, JSONObject>
	{
		private final String _account;
		private final String _password;

		memberLoginTask(String account, String password)
		{
			_account = account;
			_password = password;
		}

		@Override
		protected JSONObject doInBackground(Void... params)
		{
			// The timestamp and IP are taken once, so the same values go into both the hash and
			// the query string.
			String _timestamp = Util.timestamp();
			String _userIp = Util.getIPAddress(true);
			try
			{
				// The signed string is fac id, the literal provider "member", account, user IP,
				// timestamp, then the key. The password is not part of it, and the server must
				// rebuild the string in exactly this order.
				String h = Util.sha256(_facId + "member" + _account + _userIp + _timestamp + _facKey);
				// Account and password are URL-encoded; the other fields are not, and extraData
				// and fbUserToken are sent empty for a member login.
				String url = Settings.MEMBER_LOGIN_URL + "?facId=" + _facId +
						"&provider=" + "member" +
						"&accountId=" + URLEncoder.encode(_account, "UTF-8") +
						"&accountPwd=" + URLEncoder.encode(_password, "UTF-8") +
						"&userIp=" + _userIp +
						"&timestamp=" + _timestamp +
						"&extraData=" + "" +
						"&hash=" + h +
						"&fbUserToken=" + "";
				return new JSONObject(Util.getJson(url));
			}
			catch (Exception e)
			{
				return null;
			}
		}

		@Override
		protected void onPostExecute(JSONObject json)
		{
			// A null reply shows the no-server string. Any ReturnMsgNo other than 1, including a
			// missing one that optInt reads as 0, shows the server's ReturnMsg.
			if (json == null || json.optInt("ReturnMsgNo") != 1)
			{
				mMessage.setText(json == null ? getString(getResources().getIdentifier("com_torretix_sdk_no_server", "string", getPackageName()))
						: json.optString("ReturnMsg"));
				return;
			}

			String otp = json.optString("otp");
			String aid = json.optString("aid");
			String uid = json.optString("uid");
			String t = "";
			try
			{
				// t signs the stored session with fac id, game id, otp, aid, uid and key. If
				// hashing throws, t stays empty and the session is still saved.
				t = Util.sha256(_facId + _gameId + otp + aid + uid + _facKey);
			}
			catch (Exception e)
			{
			}
			// Saved as one comma-joined string in the order otp, aid, uid, t; the ids put in the
			// result below are the same values.
			Util.setPString(MemberLoginActivity.this, "user_info", otp + "," + aid + "," + uid + "," + t);

			Intent returnIntent = new Intent();
			// ReturnMsgNo goes in as an int, which matches the getIntExtra the cocos2d activity
			// uses for its login request.
			returnIntent.putExtra("ReturnMsgNo", 1);
			returnIntent.putExtra("E758_otp", otp);
			returnIntent.putExtra("E758_uid", uid);
			returnIntent.putExtra("E758_aid", aid);
			setResult(Activity.RESULT_OK, returnIntent);
			finish();
		}
	}
}
