/*
 * Confirms a purchase with the server on a background worker. Order details come in the intent
 * extras, and the trade id is signed together with a timestamp. Everything is sent as query
 * parameters to the confirm URL, and the reply is read as JSON. Only a reply whose code is 1
 * deletes the locally saved record named by db_id; every other outcome is only logged, so the
 * record stays.
 */
package com.torretix.sdk.utils;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.torretix.sdk.Settings;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;
import org.json.JSONObject;

public class GoogleConfirmIntentService extends IntentService {

	String orderId, tradeId, purchaseData, dataSignature;
	String result = "";
	/**
	 * Stays -1 only when the intent has no extras; with extras but no "db_id" key, getLong gives
	 * 0.
	 */
	long db_id = -1;


	public GoogleConfirmIntentService() {
		super("GoogleConfirmIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Bundle extras = intent.getExtras();
		if (extras != null) {
			orderId = extras.getString("orderId", "");
			tradeId = extras.getString("tradeSeq", "");
			purchaseData = extras.getString("purchaseData", "");
			dataSignature = extras.getString("dataSignature", "");
			db_id = extras.getLong("db_id");
			Log.d("purchase confirm", "Service Start:"+tradeId+",Db:"+db_id);
		}

		String timestamp = Util.timestamp();
		String hash ="";
		try {
			// Signs tradeId, then timestamp, then the literal "buy", joined with no separator; if
			// the digest fails, hash stays empty and the request is still sent.
			hash = Util.MD5(tradeId+ timestamp +"buy");
		} catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
		}
		try{
			// Only these two values are URL-encoded before going into the query; tradeId and
			// orderId are inserted as they are.
			purchaseData= URLEncoder.encode(purchaseData,"UTF-8");
			dataSignature=URLEncoder.encode(dataSignature,"UTF-8");

			String ConfirmUrl = Settings.GOOGLE_CONFIRM_URL + "?tradeid=" + tradeId
					+ "&receipt=" + orderId + "&order=" + purchaseData 
					+ "&ordersign=" + dataSignature+ "&ts="  + timestamp 
					+ "&sign=" + hash;

			result = Util.getJson(ConfirmUrl);
		}catch (Exception e) {
			//confirm error
		}

		if(result.equals("")){
			Intent returnIntent = new Intent();
			returnIntent.putExtra("ReturnMsgNo", -1);	
			returnIntent.putExtra("ReturnMsg","google trade confirm error");
			Log.d("purchase confirm", "-1");
		}

		try {
			// An empty or non-JSON reply throws JSONException here, so it also reaches the -9
			// branch after the -1 log; a reply without "code" does the same through getInt.
			JSONObject json_data = new JSONObject(result);
			if(json_data.getInt("code")!=1){		
				Intent returnIntent = new Intent();
				returnIntent.putExtra("ReturnMsgNo", -2);	
				returnIntent.putExtra("ReturnMsg","google trade confirm error");
				Log.d("purchase confirm", "-2" + result);
			}
			else{
				// The saved record is removed only after the server answers code 1, so a failed
				// confirmation keeps its record.
				Util.DeletData(this, db_id);
				Log.w("ReSave","Confirm Success Delete from db"+db_id);
				Log.d("purchase confirm", "Service Success");
			}
		} catch (JSONException e) {
			Intent returnIntent = new Intent();
			returnIntent.putExtra("ReturnMsgNo", -9);	
			returnIntent.putExtra("ReturnMsg","system error");
			Log.d("purchase confirm", "-9");
		}
	}

}
