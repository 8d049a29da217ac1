/*
 * Decides at start-up whether the player can skip the login screen. onCreate sets up Facebook and
 * a Google API client and refuses to run if any of four listed packages is installed; otherwise it
 * runs chkMaintainTask. Unless the game is in maintenance, that task starts a thread that checks
 * the cached user_info hash and then either opens MemberLoginActivity or runs reLoginTask. A
 * successful relogin refreshes the cache; Google users then reconnect, and onConnected returns
 * ReturnMsgNo 1 with otp, uid and aid, while other users get the same result directly from the
 * task.
 */
package com.torretix.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.games.Games;
import com.google.android.gms.plus.Plus;
import com.google.android.gms.plus.model.people.Person;
import com.torretix.sdk.utils.MemberCenterService;
import com.torretix.sdk.utils.Util;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends Activity 
	implements GoogleApiClient.ConnectionCallbacks,GoogleApiClient.OnConnectionFailedListener{

	private Activity mActivity;
	private Context mContext;
	/**
	 * Request code for the Google sign-in resolution; onActivityResult reconnects only when this
	 * code comes back with RESULT_OK.
	 */
	private static final int RC_SIGN_IN = 7000;
	/**
	 * Set by reLoginTask from the server reply and read later by onConnected, so a Google
	 * reconnect carries real values only after a successful relogin.
	 */
	String _uid;
	String _userOtp;
	String _aid; 
	private String _gameId;
    private String _facId;
    private String _facKey;
	private Thread splashTread;
	
	GoogleApiClient mGoogleApiClient;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            setContentView(this.getResources().getIdentifier("com_torretix_sdk_activity_loading", "layout", getPackageName()));
            
            mContext = this;
            mActivity = this;

    		FacebookSdk.sdkInitialize(mContext);
    		
    		// Activation is logged under the primary Facebook id before any switch to the
    		// secondary id below.
    		AppEventsLogger.activateApp(this, getResources().getString(getResources().getIdentifier("facebook_app_id", "string", getPackageName())));
    		
    		// When enabled, the secondary id replaces the application id; a null id keeps the
    		// primary one and only logs a warning.
    		if(Settings.IsSecFacebookID){
				    			String FBappid2 = Settings.FB_Sec_Id;
				    			if(FBappid2 != null){
				    				Log.w("FB ChangeId",FBappid2);				    				
				    				FacebookSdk.setApplicationId(FBappid2);				    				
				    			}
				    			else {
				    				Log.w("FB ChangeId","facebook_app_id_sec not set");
				    			}			    		
				    		}     	
                		    		
            callbackManager = CallbackManager.Factory.create();
            
    		// Built here but connected only after a relogin for a Google user or a resolved
    		// sign-in; its callbacks arrive in this activity's onConnected and onConnectionFailed.
    		mGoogleApiClient = new GoogleApiClient.Builder(this)
    			.addConnectionCallbacks(this).addOnConnectionFailedListener(this)
    			.addApi(Plus.API).addScope(Plus.SCOPE_PLUS_LOGIN)
    			.addScope(new Scope("profile")).addScope(new Scope("email"))
    			.addApi(Games.API).addScope(Games.SCOPE_GAMES)
                .build();
    		
            this._gameId = getString(getResources().getIdentifier("E758_game_id", "string", getPackageName()));
            this._facId = getString(getResources().getIdentifier("E758_fac_id", "string", getPackageName()));
            this._facKey = getString(getResources().getIdentifier("E758_fac_key", "string", getPackageName()));
            
            // refuse to run while a known game cheating tool is installed
            boolean findapp = Util.getInstalledApp(mContext, "org.sbtools.gamehack");
            if(!findapp){
            	findapp = Util.getInstalledApp(mContext, "cn.mm.gk");
            }
            if(!findapp){
            	findapp = Util.getInstalledApp(mContext, "com.huluxia.gametools");
            }
            if(!findapp){
            	findapp = Util.getInstalledApp(mContext, "com.paojiao.youxia");
            }
            
            // The dialog can only be closed with OK, which finishes without setting a result; on
            // this path the splash thread is never created.
            if(findapp){
    	        new AlertDialog.Builder(mContext)
		        		.setMessage(getResources().getString(getResources().getIdentifier("black_list_app", "string", getPackageName())))
		        		.setCancelable(false)
		        		.setTitle("Error")
		        		.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						      		public void onClick(DialogInterface dialog, int whichButton) {
						      			mActivity.finish();
						      		}
						    	}).show();            	
            }
            else {
		    	// Created but not started here; chkMaintainTask starts it, and because a Thread
		    	// can be started only once, each of that task's paths calls start at most once.
		    	splashTread = new Thread() { 	         		
		            @Override
		            public void run() {
		                try {
		                    synchronized(this){
		                        wait(500);
		                        
		                        // stored as "otp,aid,uid,hash"
		                        String uinfo = Util.getPString(mContext, "user_info");
		                        // With no cached record the player is sent to MemberLoginActivity.
		                        if(uinfo == ""){
		                        	doLogin();		    	        	
		                        }
		        				else {
		        					
		        					// The layout matches what reLoginTask writes: otp, aid, uid
		        					// and hash joined by commas; fewer than four fields throw into
		        					// the catch below and give -91.
		        					String[] args = uinfo.split(",");
		        					String otp = args[0];
		        					String aid = args[1];
		        					String uid = args[2];
		        					String hash = args[3];
		        					String myhash = "";
		        					
		        					try{
		        						myhash = Util.sha256(_facId + _gameId + otp + aid + uid + _facKey);
		        					}
		        					catch(NoSuchAlgorithmException e){

		        						Intent returnIntent = new Intent();
		        						returnIntent.putExtra("ReturnMsgNo",-81);
		        						returnIntent.putExtra("ReturnMsg", "system error");
		        						
		        						setResult(RESULT_OK,returnIntent);
		        						finish();
		        					}
		        					catch(UnsupportedEncodingException e){
		        						

		        						Intent returnIntent = new Intent();
		        						returnIntent.putExtra("ReturnMsgNo",-82);
		        						returnIntent.putExtra("ReturnMsg", "system error");
		        						
		        						setResult(RESULT_OK,returnIntent);
		        						finish();
		        					}

		        					// A record whose hash does not match this app's ids and key
		        					// falls back to full login instead of returning an error.
		        					if(myhash.equals(hash) == false){
		        						doLogin();
		        					}
		        					else{
		        						new reLoginTask().execute();
		        					}
		        				}
		        				
		                    }
		                } catch (Exception ex) {
		                	// Unlike the purchase flow, the exception message is appended to
		                	// ReturnMsg.
		                	Intent returnIntent = new Intent();
		    				returnIntent.putExtra("ReturnMsgNo",-91);
		    				returnIntent.putExtra("ReturnMsg", "system error:" + ex.getMessage());
		    				
		    				setResult(RESULT_OK,returnIntent);
		    				
		    				mActivity.finish();
		                }
		            }
		        };
		        new chkMaintainTask().execute();
            }
    }
    
    /**
     * FLAG_ACTIVITY_FORWARD_RESULT passes MemberLoginActivity's result on to this activity's
     * caller, so this activity finishes without setting one itself; the game id travels under the
     * 1758sdk_gameId key.
     */
    private void doLogin()
    {
    	Intent loginIntent = new Intent(mContext, MemberLoginActivity.class);
    	loginIntent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
    	loginIntent.putExtra("1758sdk_gameId", _gameId);		
		startActivity(loginIntent);
        mActivity.finish();
    }
    
    
    @Override
	protected void onResume() {
		super.onResume();		

	}

	@Override
	public void onPause() {
	    super.onPause();
	}
	
	@Override  
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {  
	    super.onActivityResult(requestCode, resultCode, data);  
	    // Every result goes to Facebook's callback manager first, so Facebook login results are
	    // handled there.
	    callbackManager.onActivityResult(requestCode, resultCode, data);	    
	    
	    if (requestCode == RC_SIGN_IN && resultCode == RESULT_OK) {
	        mGoogleApiClient.connect();
	     }
	}


	@Override
	public void onConnected(Bundle connectionHint) {
		// Nothing happens unless the Plus API returns a current person.
		if (Plus.PeopleApi.getCurrentPerson(mGoogleApiClient) != null) {
			  // get user's information
			  Person currentPerson = Plus.PeopleApi.getCurrentPerson(mGoogleApiClient);
			  currentPerson.getId();

				 // Opens AnnActivity with the game id, returns ReturnMsgNo 1 with the otp, uid and
				 // aid that reLoginTask set, starts the member-center service when the float menu
				 // is enabled, and finishes.
				 Intent annIntent = new Intent(mContext, AnnActivity.class);
				 annIntent.putExtra("1758sdk_gameId", this._gameId);
				 startActivity(annIntent);	

					
				Intent returnIntent = new Intent();
					
				returnIntent.putExtra("ReturnMsgNo", 1);
				returnIntent.putExtra("E758_otp", _userOtp);
				returnIntent.putExtra("E758_uid", _uid);
				returnIntent.putExtra("E758_aid", _aid);
				
				setResult(RESULT_OK,returnIntent);			

				if(Settings.IsFloatMenuOpen){
					startService(new Intent(getApplication(), MemberCenterService.class));	
				}
				
			    mActivity.finish();
		}
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
	    // A resolvable failure starts the sign-in resolution, whose result returns under
	    // RC_SIGN_IN; if that intent cannot be sent, the client reconnects directly.
	    if (result.hasResolution()) {
	        try {
	            result.startResolutionForResult(this, RC_SIGN_IN);
	        } catch (IntentSender.SendIntentException e) {
	            mGoogleApiClient.connect();
	        }
	    }
	}
	
	CallbackManager callbackManager;
	
	@Override
	public void onConnectionSuspended(int cause) {
		// nothing
	}
	
	/**
	 * Refreshes the session: it signs fac id, uid, aid, otp, IP and timestamp with the fac key
	 * using SHA-256 and sends them as a GET to the relogin URL.
	 */
	class reLoginTask extends AsyncTask<Void, Void, String> {
		
		@Override
		protected String doInBackground(Void... params) {
			
			String _timestamp = Util.timestamp();
			String _hash = "";
			String _userIp = Util.getIPAddress(true);
			
			// These locals shadow the activity fields with the same names; the fields are filled
			// only from the server reply in onPostExecute.
			String _uid = Util.getUserId(mContext);
			String _aid = Util.getAccountId(mContext);
			String _otp = Util.getOtp(mContext);
			
			
			
			try
			{
				_hash = Util.sha256(_facId + _uid + _aid + _otp + _userIp + _timestamp + _facKey);
			}
			catch (NoSuchAlgorithmException e)
			{
			}
			catch (UnsupportedEncodingException e)
			{
			}

			String result = "";
			
			try {
				String url = Settings.MEMBER_RE_LOGIN_URL + "?" +
						"facId=" + _facId + "&" +
						"uid=" + _uid + "&" +
						"aid=" + _aid + "&" + 
						"otp=" + _otp + "&" +
						"userIp=" + _userIp + "&" +
						"timestamp=" + _timestamp + "&" +
						"hash=" + _hash;

				// Any failure leaves the result empty, which onPostExecute answers with full
				// login.
				result = Util.getJson(url);
			}
			catch (IOException e)
			{
			}
			catch (Exception e)
			{
				
			}
			
			return result;							
		}
		
		@Override
		protected void onPostExecute(String result) {
			// Every failure path here, whether an empty reply, a ReturnMsgNo other than 1 or
			// malformed JSON, falls back to doLogin instead of returning an error.
			if(result.equals("")){
				doLogin();		
				return;
			}
			
			Integer _ReturnMsgNo = 1;
			
			JSONObject j;
			try {
				j = new JSONObject(result);
				_ReturnMsgNo = j.getInt("ReturnMsgNo");
				if(_ReturnMsgNo != 1) {
					doLogin();
				}
				else {

					_userOtp = j.getString("otp");
					_aid = j.getString("aid");
					_uid = j.getString("uid");
					
					String h = "";
					
					try{
						// Recomputes the cache hash from the new values with the same formula the
						// splash thread checks, so the next start-up can skip login.
						h = Util.sha256(_facId + _gameId + _userOtp + _aid + _uid + _facKey);
					}
					catch(NoSuchAlgorithmException e){
						
					}
					catch(UnsupportedEncodingException e){
						
					}
					
					// Stored as otp,aid,uid,hash, the order in which the splash thread splits it.
					Util.setPString(mContext, "user_info", _userOtp + "," + _aid + "," + _uid + "," + h);
					
					
					// Google users finish through onConnected once the client connects; all other
					// users finish in the branch below.
					if(Util.isGoogleLogin(mContext)){
						mGoogleApiClient.connect();
					}
					else{
						if(Util.isFacebookLogin(mContext)){
							AccessToken at = AccessToken.getCurrentAccessToken();
							if(at != null){
								// For Facebook users the current token is cached under fbToken
								// when one exists.
								Util.setPString(mContext, "fbToken", at.getToken());
							}
						}
						
						 Intent annIntent = new Intent(mContext, AnnActivity.class);
						 annIntent.putExtra("1758sdk_gameId", _gameId);								 						 
						 startActivity(annIntent);
						
						Intent returnIntent = new Intent();
						
						returnIntent.putExtra("ReturnMsgNo", 1);
						returnIntent.putExtra("E758_otp", _userOtp);
						returnIntent.putExtra("E758_uid", _uid);
						returnIntent.putExtra("E758_aid", _aid);
						
						setResult(RESULT_OK,returnIntent);			

						if(Settings.IsFloatMenuOpen){
							startService(new Intent(getApplication(), MemberCenterService.class));	
						}
						
				// CheckResave runs only on this non-Google path, just before finishing.
				Util.CheckResave(mContext);
						
					    mActivity.finish();
				
					}
					
					
				}
			} catch (JSONException e) {
				doLogin();
			}
			

		}
	}
	
	/**
	 * Asks the server whether the game is in maintenance; an empty reply or malformed JSON counts
	 * as not in maintenance and starts the splash thread.
	 */
	class chkMaintainTask extends AsyncTask<Void, Void, String> {
		
		@Override
		protected String doInBackground(Void... params) {
			String result = "";
			
			try {
				String url = Settings.CHECK_GAME_MAINTAIN_URL + "?gameId=" + _gameId;
				
				result = Util.getJson(url);    

			}
			catch (IOException e)
			{
			}
			catch (Exception e)
			{
				
			}
			
			return result;
		}
		
		@Override
		protected void onPostExecute(String result) {
			
			if(result.equals("")){				
		        
				splashTread.start();
				
				return;

			}
			else{
				try {
					JSONObject json = new JSONObject(result);
					
					Boolean inMaintain = json.getBoolean("InMaintain");
					String endTime = json.getString("EndTime");
					
					if(inMaintain)
					{
						String msg;
						// String.replace swaps every occurrence of "time" in the localized message
						// for EndTime; the OK button closes the activity without setting a result.
						msg = getResources().getString(getResources().getIdentifier("inMaintain", "string", mContext.getPackageName())).replace("time", endTime);
						
						AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
						builder.setIconAttribute(android.R.attr.alertDialogIcon)
			   		    .setMessage(msg)
			   		    .setCancelable(false)
			   		    .setTitle(getString(getResources().getIdentifier("inMaintain_title", "string", getPackageName())))
			   		    .setPositiveButton(getString(getResources().getIdentifier("com_torretix_sdk_ok", "string", getPackageName())),
			   		       new DialogInterface.OnClickListener() {
			   		           public void onClick(DialogInterface dialog, int id) {
			   		        	mActivity.finish();
			   		           }}).show();
					}
					else
					{
						splashTread.start();
					}
					
				} catch (JSONException e) {
					
					splashTread.start();
					return;
				}
			}

		}
	}

}
