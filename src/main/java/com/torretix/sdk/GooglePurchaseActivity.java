/*
 * Checks the cached login record, registers a new Google Play order with the trade server, then
 * hands off to GoogleBillingActivity. onCreate reads the order extras and starts a background
 * thread that waits about 500 ms and then verifies the stored user_info hash. On success it runs
 * TradeInitialTask, which signs and sends the trade request, parses the returned trade id, tracks
 * and stores the purchase, and starts billing through nDoPurchase. Each failure along this path
 * sets a result with a negative ReturnMsgNo and a ReturnMsg text, then finishes the activity.
 */
package com.torretix.sdk;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.torretix.sdk.utils.Util;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;
import org.json.JSONObject;

public class GooglePurchaseActivity extends Activity {

	/**
	 * Order id and product id come from the caller's extras and are forwarded unchanged to
	 * GoogleBillingActivity.
	 */
	private String _gOrdId;
	private String _gPrdId;
	private Activity mActivity;
	private Context mContext;
	private String _gameId;
	private String _facId;
	private String _facKey;
	/**
	 * Holds the same value as _gPrdId once onCreate runs; it is both the item id sent to the
	 * server and the source of the amount parsed from its last dot-separated part.
	 */
	String SKU_ID="";
	private Thread splashTread;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// Resources are looked up by name at run time, so the host app must define this layout and
		// the string ids read below; getIdentifier returns 0 for a name it cannot find.
		setContentView(this.getResources().getIdentifier("com_torretix_sdk_activity_loading", "layout", getPackageName()));

		mContext = this;
		mActivity = this;
		
		// Game id, fac id and fac key feed the hash that guards the cached user record.
		this._gameId = getString(getResources().getIdentifier("E758_game_id", "string", getPackageName()));
		this._facId = getString(getResources().getIdentifier("E758_fac_id", "string", getPackageName()));
		this._facKey = getString(getResources().getIdentifier("E758_fac_key", "string", getPackageName()));

		{
			// getExtras() is used without a null check, so the caller must start this activity
			// with extras; missing keys default to an empty string.
			Bundle b = this.getIntent().getExtras();
			_gPrdId = b.getString("gPrdId", "");
			_gOrdId = b.getString("gOrdId", "");

			SKU_ID = _gPrdId;
			
	       // wait() must be called while holding the monitor of the object waited on, here the
	       // thread itself, which the synchronized block provides; with no notify it only pauses
	       // about 500 ms before the stored record is read.
	       splashTread = new Thread() {       	      	 
	            @Override
	            public void run() {
	                try {
	                    synchronized(this){
	                        wait(500);

	                        // stored as "otp,aid,uid,hash"
	        				String uinfo = Util.getPString(mContext, "user_info");
	        				if(uinfo == ""){
	        					Intent returnIntent = new Intent();
	        					returnIntent.putExtra("ReturnMsgNo",-2);
	        					returnIntent.putExtra("ReturnMsg", "invalid user");
	        					
	        					setResult(RESULT_OK,returnIntent);
	        					finish();
	        				}
	        				else{
	        					// The record needs at least four comma-separated fields: "a,b,c,d"
	        					// gives otp a, aid b, uid c and hash d, while fewer fields make
	        					// the index read throw, which the outer catch turns into -91.
	        					String[] args = uinfo.split(",");
	        					String otp = args[0];
	        					String aid = args[1];
	        					String uid = args[2];
	        					String hash = args[3];
	        					String myhash = "";
	        					
	        					try{
	        						// Recomputes the hash from fac id, game id, otp, aid, uid and
	        						// fac key concatenated in that order, the same inputs
	        						// LoginActivity uses when it writes the record; changing any
	        						// field or the key makes it differ.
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
	        					
	        					// A mismatch means the cached record was not produced with this
	        					// app's ids and key, so the purchase is refused with -3.
	        					if(myhash.equals(hash) == false){
	        						Intent returnIntent = new Intent();
	        						returnIntent.putExtra("ReturnMsgNo",-3);
	        						returnIntent.putExtra("ReturnMsg", "error hash value");
	        						
	        						setResult(RESULT_OK,returnIntent);
	        						finish();
	        					}
	        					else{
	        						// Only a record that passed the hash check reaches the server
	        						// call.
	        						new TradeInitialTask().execute();
	        					}
	        				}
	        				
	                    }
	                } catch (Exception ex) {
	                	// Any other exception during the check, such as a record with too few
	                	// fields, ends with -91.
	                	Intent returnIntent = new Intent();
						returnIntent.putExtra("ReturnMsgNo",-91);
						returnIntent.putExtra("ReturnMsg", "system error");
						
						setResult(RESULT_OK,returnIntent);
						finish();
	                }
	            }
	        };
	        
	        splashTread.start();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();		
	}

	/**
	 * Pausing records a canceled result with code -81 and finishes, so sending this activity to
	 * the background ends the purchase attempt instead of resuming it later.
	 */
	@Override
	public void onPause() {
	    super.onPause();
	    
	    Intent returnIntent = new Intent();
    	returnIntent.putExtra("ReturnMsgNo",-81);
		returnIntent.putExtra("ReturnMsg", "system error");
    	
    	setResult(RESULT_CANCELED,returnIntent);
	    
	    mActivity.finish();
	}
	
	/**
	 * Shows a progress dialog, sends the signed GET request on a worker thread, then parses the
	 * reply and launches billing.
	 */
	private class TradeInitialTask extends AsyncTask<Void, Void, String> {
		private ProgressDialog loading_Dialog;
		
		@Override
		protected void onPreExecute() {

			Log.d("purchase", "TaskStart");
					
			// execute() is called from the splash thread, and onPreExecute runs on whichever
			// thread calls execute(), so creating the dialog has to be posted to the UI thread.
			mActivity.runOnUiThread(new Runnable() {		                
                @Override
                public void run() {
                	loading_Dialog = ProgressDialog.show(
							mActivity, getResources().getString(getResources().getIdentifier("com_torretix_sdk_loading_t", "string", getPackageName())) ,
							getResources().getString(getResources().getIdentifier("com_torretix_sdk_loading", "string", getPackageName())), true);
                }
			});

		}

		@Override
		protected String doInBackground(Void... params) {

			Log.d("purchase", "Do Background");

			String _uid = Util.getUserId(mContext);

			String _timestamp = Util.timestamp();
			String _hash = "";

			Util.getIPAddress(true);

			String _gameId = getResources().getString(getResources().getIdentifier("E758_game_id", "string", getPackageName()));

			try
			{				
				// The signature is the MD5 of package name, user id, SKU, timestamp and the
				// literal "buy"; if hashing throws, the sign parameter is sent empty.
				_hash = Util.MD5(getPackageName() + _uid + SKU_ID + _timestamp + "buy");
			}
			catch (NoSuchAlgorithmException e)
			{
			}
			catch (UnsupportedEncodingException e)
			{
			}
			
			// the price is the last dot-separated part of the SKU id
			int money = 0;
			
			try {
				// The amount is the last dot-separated part of the SKU: "coin.pack.300" gives 300,
				// while "coinpack" is parsed whole, fails, and leaves 0.
				money = Integer.parseInt(SKU_ID.split("\\.")[SKU_ID.split("\\.").length - 1]);
			}
			catch(Exception e) {
				// parse error, money stays zero
			}			

			String result = "";
			
			try
			{
				String url = Settings.GOOGLE_TradeInitial_URL + "?" +
						"p=" + getPackageName() + "&" +
						"m=" + money + "&" +						
						"u=" + _uid + "&" +
						"i=" + SKU_ID + "&" +
						"o=" + _gOrdId + "&" +
						"g=" + _gameId + "&" +
						"ts=" + _timestamp + "&" +
						"sign=" + _hash;

				// Any I/O or other failure leaves the result empty, which onPostExecute reports as
				// -1.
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

			// Dismissal is posted to the UI thread, matching how the dialog was shown.
			if(loading_Dialog.isShowing())
			{
				mActivity.runOnUiThread(new Runnable() {		                
	                @Override
	                public void run() {
	                	loading_Dialog.dismiss();
	                }
				});							
			}
			
			if(result.equals("")) {
				Intent returnIntent = new Intent();
				returnIntent.putExtra("ReturnMsgNo",-1);
				returnIntent.putExtra("ReturnMsg", "google trade initial error");

				Log.d("purchase", "google trade initial error  -1");
				
				setResult(RESULT_OK, returnIntent);
				
				mActivity.finish();
				return;
			}
			
			int m = 0;
			
			try {
				// money was local to doInBackground, so the amount is parsed again the same way
				// for the tracker call.
				m = Integer.parseInt(SKU_ID.split("\\.")[SKU_ID.split("\\.").length - 1]);
			}
			catch(Exception e) {
				// parse error 
				m = 0;
			}					
			
			try {
				JSONObject j = new JSONObject(result);

				String tradeid = "";
				// Only code 1 counts as success; any other value ends with -2, and a reply without
				// a code key throws into the -9 branch.
				if (j.getInt("code") != 1)
				{
					Intent returnIntent = new Intent();
					returnIntent.putExtra("ReturnMsgNo",-2);
					returnIntent.putExtra("ReturnMsg", "google trade initial error");
					Log.d("purchase", "google trade initial error -2");
					setResult(RESULT_OK,returnIntent);
					
					mActivity.finish();
					return;
				}

				tradeid = j.getString("tradeid");

				// The trade is tracked and a local row is added before billing starts; the row id
				// travels to GoogleBillingActivity as db_id, and the final argument 1 marks the
				// row as Google per the note below.
				Util.purchaseTracker(mActivity, "Google", tradeid, m,  SKU_ID,  SKU_ID);		   		
				long db_id = Util.AddData(mContext, "", "",
						"","", "", 1);
						// 1 google
				
				Log.w("ReSave", "Add to DB" + db_id);
				
				nDoPurchase(tradeid,db_id);
				
			} 
			catch (JSONException e) 
			{
				Intent returnIntent = new Intent();
				returnIntent.putExtra("ReturnMsgNo",-9);
				returnIntent.putExtra("ReturnMsg", "system error");
				Log.d("purchase", "google trade initial error  -9");
				setResult(RESULT_OK,returnIntent);
				
				mActivity.finish();
			}
		}
	}
		

	/**
	 * Starts billing with only the product and order ids. FLAG_ACTIVITY_FORWARD_RESULT sends the
	 * billing activity's result to whoever started this activity, so this one finishes straight
	 * away without a result of its own.
	 */
	private void doPurchase() {
		Intent purchaseIntent = new Intent(mContext, GoogleBillingActivity.class);
        purchaseIntent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
        
        Bundle bundle = new Bundle();
        bundle.putString("gPrdId", _gPrdId);
        bundle.putString("gOrdId", _gOrdId);
        
        purchaseIntent.putExtras(bundle);
        
        startActivity(purchaseIntent);
        mActivity.finish();
	}
	
	/**
	 * Performs the same hand-off as doPurchase and adds the server trade id as TradeSeq and the
	 * local row id as db_id.
	 */
	private void nDoPurchase(String TradeSeq,long dbId ) {
		Intent purchaseIntent = new Intent(mContext, GoogleBillingActivity.class);
        purchaseIntent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
        
        Bundle bundle = new Bundle();
        bundle.putString("gPrdId", _gPrdId);
        bundle.putString("gOrdId", _gOrdId);
        
        bundle.putString("TradeSeq", TradeSeq);
		bundle.putLong("db_id", dbId);		        
        
        purchaseIntent.putExtras(bundle);
        
        startActivity(purchaseIntent);
        mActivity.finish();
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

}
