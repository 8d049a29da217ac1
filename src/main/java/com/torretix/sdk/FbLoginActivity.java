/*
 * Exchanges the Facebook user ID and token passed in the launching Intent for a server OTP, aid
 * and uid, returned to the caller as an activity result. onCreate shows a loading layout, sets up
 * the Facebook SDK, reads the E758 game, fac ID and fac key from string resources, and starts a
 * thread that waits 500 ms before launching fbLoginTask. The task signs and sends the login
 * request in the background. onPostExecute then saves the user info to preferences and finishes
 * with RESULT_OK, or with RESULT_CANCELED and ReturnMsgNo -1.
 */
package com.torretix.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.torretix.sdk.utils.Util;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;

import org.json.JSONObject;

public class FbLoginActivity extends Activity
{
	private Context mContext;
	private Activity mActivity;
	private Thread splashTread;
	
    private String _gameId;
	private String _facId;
	private String _facKey;
	
	private String _fbUserId;
	private String _fbToken;
	
	String _userOtp;
    String _aid;
    int _uid;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The layout is looked up by name at run time, so the host app must ship a layout with
		// exactly this name.
		this.setContentView(getResources().getIdentifier("com_torretix_sdk_activity_loading", "layout", getPackageName()));

		mContext = this;
		mActivity = this;
	
	    FacebookSdk.sdkInitialize(mContext);
	    AppEventsLogger.activateApp(this, getResources().getString(getResources().getIdentifier("facebook_app_id", "string", getPackageName())));
		// The package's own Settings switches the SDK to a second app ID after activateApp has
		// already run with the resource ID.
		if (Settings.IsSecFacebookID)
	    {
			String FBappid2 = Settings.FB_Sec_Id;
			if (FBappid2 != null)
			{
			    Log.w("FB ChangeId", FBappid2);
			    FacebookSdk.setApplicationId(FBappid2);
			}
			else
			{
			    Log.w("FB ChangeId", "facebook_app_id_sec not set");
			}
	    }

	
		_gameId = getString(getResources().getIdentifier("E758_game_id", "string", getPackageName()));
		_facId = getString(getResources().getIdentifier("E758_fac_id", "string", getPackageName()));
		_facKey = getString(getResources().getIdentifier("E758_fac_key", "string", getPackageName()));
		
		// The launching Intent must carry extras, and missing fbToken or fbUserId keys default to
		// empty strings.
		Bundle b = getIntent().getExtras(); 
		_fbToken = b.getString("fbToken","");
		_fbUserId = b.getString("fbUserId","");
		
		splashTread = new Thread()
		{
			@Override
			public void run()
			{
				try
				{
					// wait(500) needs this thread's own monitor, hence the synchronized block, and
					// it delays the task by half a second. Any exception here finishes the
					// activity with RESULT_CANCELED and ReturnMsgNo -91.
					synchronized (this)
					{
						wait(500);
						fbLoginTask t = new fbLoginTask();
						t.execute();
					}
				} 
				catch (Exception e)
				{
					Intent returnIntent = new Intent();
					returnIntent.putExtra("ReturnMsgNo", -91);
					returnIntent.putExtra("ReturnMsg","system error:" + e.getMessage());
						
					FbLoginActivity.this.setResult(Activity.RESULT_CANCELED,returnIntent);
					FbLoginActivity.this.finish();
				}
			}
		};
		
		splashTread.start();
	}
	
	@Override
	public void onStart()
	{
	    super.onStart();
	}
	
	@Override
	public void onStop()
	{
	    super.onStop();
	} 	
	
	private class fbLoginTask extends AsyncTask<Void, Void, Boolean>
	{
		@Override
		protected Boolean doInBackground(Void... params)
		{
			Boolean b;
		
			// The same timestamp and IP go into both the hash and the query string, so the server
			// can recompute the hash from what it receives.
			String _timestamp = Util.timestamp();
			String _userIp = Util.getIPAddress(true);
			
	        String h = "";
			
			try
			{
				// The hash covers fac ID, the literal "facebook", user ID, IP, timestamp and fac
				// key, joined with no separators. If hashing throws, h stays empty and the request
				// is still sent.
				h = Util.sha256( _facId + "facebook" +
								 _fbUserId + 
								 _userIp +
								 _timestamp +
								 _facKey);
				}	
			catch (NoSuchAlgorithmException|UnsupportedEncodingException e)
			{
			}

			try
			{
				// accountPwd and extraData are sent empty, and the Facebook token travels as
				// fbUserToken.
				String url = Settings.MEMBER_LOGIN_URL + "?facId=" + _facId + 
	                                                     "&provider=" + "facebook" +
	                                                     "&accountId=" + _fbUserId + 
	                                                     "&accountPwd=" + ""+
	                                                     "&userIp=" + _userIp +
	                                                     "&timestamp=" + _timestamp +
	                                                     "&extraData=" + "" +
	                                                     "&hash=" + h +
	                                                     "&fbUserToken=" + _fbToken;	    
				String retSrc = Util.getJson(url);
				JSONObject json = new JSONObject(retSrc);
				int ReturnMsgNo = json.getInt("ReturnMsgNo");
				// Only ReturnMsgNo 1 counts as success. Any other code, a network error, or
				// missing otp, aid or uid fields all end with b false.
				if (ReturnMsgNo != 1)
				{
					b = false;
				}
				else
				{
					_userOtp = json.getString("otp");
					_aid = json.getString("aid");
					_uid = json.getInt("uid");
	        		b = true;
				}
			}
			catch (Exception e)
			{
				b = false;
			}
	
			return b;
		}
		
		@Override
		protected void onPostExecute(Boolean result)
		{
			// Runs on the UI thread after the task and cancels with ReturnMsgNo -1 on any failure.
			if (result == false)
			{
				Intent returnIntent = new Intent();
				returnIntent.putExtra("ReturnMsgNo", -1);
				returnIntent.putExtra("ReturnMsg","FB Login Failed");
					
				FbLoginActivity.this.setResult(Activity.RESULT_CANCELED,returnIntent);
				FbLoginActivity.this.mActivity.finish();
				return;
			}
			
			String t = "";
	        try	
	        {
	           // The checksum over fac ID, game ID, otp, aid, uid and fac key is stored only as
	           // the fourth comma-separated field of user_info. It is not put in the result
	           // Intent.
	           t = Util.sha256(_facId + _gameId + _userOtp + _aid + _uid + _facKey);
	        }
	        catch (NoSuchAlgorithmException|UnsupportedEncodingException e)
	        {
	        
	        }
	        
			// save otp aid uid
			Util.setPString(mContext , "user_info", _userOtp + "," + _aid + "," + _uid+ "," + t);

	        // The caller reads E758_otp, E758_aid and E758_uid, with uid converted to a string.
	        Intent returnIntent = new Intent();
	        returnIntent.putExtra("ReturnMsgNo", 1);
	        returnIntent.putExtra("E758_otp"   , _userOtp);
	        returnIntent.putExtra("E758_uid"   , String.valueOf(_uid));
	        returnIntent.putExtra("E758_aid"   , _aid);
	
			FbLoginActivity.this.setResult(Activity.RESULT_OK, returnIntent);
			FbLoginActivity.this.mActivity.finish();
		}		
	}
}
