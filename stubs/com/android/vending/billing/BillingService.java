/*
 * Stand-in for Google Play's billing service. It answers unpaid: its buy screen returns canceled
 * and nothing is owned, unless a test's own call pays for a SKU; then the buy screen returns the
 * purchase, signed with this stand-in's RSA key, and the SKU is owned until it is consumed. The
 * public half of the key (getPublicKey) is what a game puts in Settings.PUBLIC_KEY.
 */
package com.android.vending.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class BillingService extends IInAppBillingService.Stub {

	static BillingService current;
	private final Context context;
	private final KeyPair keyPair;
	private final Set<String> paid = new HashSet<String>();
	// sku -> { purchase data, signature, purchase token }
	private final Map<String, String[]> owned = new LinkedHashMap<String, String[]>();
	private int orders;

	public BillingService(Context context) throws GeneralSecurityException {
		this.context = context;
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		keyPair = generator.generateKeyPair();
		current = this;
	}

	public String getPublicKey() {
		return Base64.encodeToString(keyPair.getPublic().getEncoded(), Base64.NO_WRAP);
	}

	/** A test's own call: the member pays for the next purchase of this SKU. */
	public synchronized void pay(String sku) {
		paid.add(sku);
	}

	public int isBillingSupported(int apiVersion, String packageName, String type) {
		return apiVersion >= 3 && "inapp".equals(type) ? 0 : 3;
	}

	public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
			String developerPayload) {
		Bundle bundle = new Bundle();
		if (owned.containsKey(sku)) {
			bundle.putInt("RESPONSE_CODE", 7);
			return bundle;
		}
		Intent buy = new Intent(context, BuyActivity.class).putExtra("sku", sku).putExtra("packageName", packageName)
				.putExtra("developerPayload", developerPayload);
		bundle.putInt("RESPONSE_CODE", 0);
		bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, buy,
				PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
		return bundle;
	}

	public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		ArrayList<String> data = new ArrayList<String>(), signatures = new ArrayList<String>();
		for (String[] purchase : owned.values()) {
			data.add(purchase[0]);
			signatures.add(purchase[1]);
		}
		Bundle bundle = new Bundle();
		bundle.putInt("RESPONSE_CODE", 0);
		bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
		bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
		return bundle;
	}

	public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		for (Map.Entry<String, String[]> e : owned.entrySet()) {
			if (e.getValue()[2].equals(purchaseToken)) {
				owned.remove(e.getKey());
				return 0;
			}
		}
		return 8;
	}

	/** The buy screen's answer: the signed purchase when the SKU was paid for, else null. */
	synchronized Intent buy(String packageName, String sku, String developerPayload)
			throws JSONException, GeneralSecurityException {
		if (!paid.remove(sku)) {
			return null;
		}
		orders++;
		String token = "token-" + orders;
		String data = new JSONObject().put("orderId", "GPA.0000-" + orders).put("packageName", packageName)
				.put("productId", sku).put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
				.put("developerPayload", developerPayload).put("purchaseToken", token).toString();
		Signature signer = Signature.getInstance("SHA1withRSA");
		signer.initSign(keyPair.getPrivate());
		signer.update(data.getBytes(StandardCharsets.UTF_8));
		String signature = Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
		owned.put(sku, new String[] { data, signature, token });
		return new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", data)
				.putExtra("INAPP_DATA_SIGNATURE", signature);
	}

	/** Google Play's buy screen: ends RESULT_OK with the purchase, or RESULT_CANCELED unpaid. */
	public static class BuyActivity extends Activity {
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			Intent answer = null;
			try {
				answer = current.buy(getIntent().getStringExtra("packageName"), getIntent().getStringExtra("sku"),
						getIntent().getStringExtra("developerPayload"));
			} catch (Exception e) {
			}
			if (answer != null) {
				setResult(RESULT_OK, answer);
			} else {
				setResult(RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", 1));
			}
			finish();
		}
	}
}
