package com.torretix.sdk;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.torretix.sdk.utils.Util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.NoSuchAlgorithmException;

/**
 * Card purchase: the portal's payment page for extra "facExtra" and the logged-in member, signed
 * as the member menu signs its portal pages. When the page reaches the return URL it ends
 * RESULT_OK with the String extras ReturnMsgNo and E758_tradeSeq; closed, it ends RESULT_CANCELED.
 */
public class PurchaseActivity extends WebViewActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		String gameId = getString(getResources().getIdentifier("E758_game_id", "string", getPackageName()));
		String facId = getString(getResources().getIdentifier("E758_fac_id", "string", getPackageName()));
		String facKey = getString(getResources().getIdentifier("E758_fac_key", "string", getPackageName()));
		String uid = Util.getUserId(this);
		String aid = Util.getAccountId(this);
		String otp = Util.getOtp(this);
		String timeStamp = Util.timestamp();
		String url = "";
		try {
			url = Settings.PURCHASE_URL + "?facId=" + facId
					+ "&gameId=" + gameId
					+ "&uid=" + uid
					+ "&otp=" + otp
					+ "&aid=" + aid
					+ "&t=" + timeStamp
					+ "&h=" + Util.sha256(facId + gameId + otp + aid + uid + timeStamp + facKey)
					+ "&facExtra=" + URLEncoder.encode(getIntent().getStringExtra("facExtra"), "UTF-8")
					+ "&returnUrl=" + URLEncoder.encode(Settings.PURCHASE_RETURN_URL, "UTF-8");
		} catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
		}
		getIntent().putExtra("1758sdk_url", url);
		getIntent().putExtra("showClose", true);

		// the answer when the member closes the page
		setResult(RESULT_CANCELED, new Intent());
		super.onCreate(savedInstanceState);

		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (!url.startsWith(Settings.PURCHASE_RETURN_URL)) {
					return false;
				}
				Uri answer = Uri.parse(url);
				Intent returnIntent = new Intent();
				returnIntent.putExtra("ReturnMsgNo", answer.getQueryParameter("ReturnMsgNo"));
				returnIntent.putExtra("E758_tradeSeq", answer.getQueryParameter("TradeSeq"));
				setResult(RESULT_OK, returnIntent);
				finish();
				return true;
			}
		});
	}
}
