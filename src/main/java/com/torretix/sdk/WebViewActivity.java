/*
 * Subclasses must put both extras on their own intent before calling super.onCreate, because this
 * onCreate reads them only once. They may also replace the WebView client afterwards through the
 * protected field.
 */
package com.torretix.sdk;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.torretix.sdk.utils.Util;

/**
 * Shows the page of extra "1758sdk_url" in a WebView, with a close button when extra "showClose"
 * is true.
 */
public class WebViewActivity extends Activity {

	protected WebView mWebView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(getResources().getIdentifier("com_torretix_sdk_activity_webview", "layout", getPackageName()));

		mWebView = (WebView) findViewById(getResources().getIdentifier("com_torretix_sdk_webview", "id", getPackageName()));
		mWebView.getSettings().setJavaScriptEnabled(true);
		// A plain WebViewClient keeps link navigation inside this view. Subclasses that need to
		// watch URLs replace it after super.onCreate.
		mWebView.setWebViewClient(new WebViewClient());

		Button close = (Button) findViewById(getResources().getIdentifier("com_torretix_sdk_close", "id", getPackageName()));
		// A missing showClose extra defaults to false, and GONE hides the button and takes no
		// layout space.
		close.setVisibility(getIntent().getBooleanExtra("showClose", false) ? View.VISIBLE : View.GONE);
		close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Finishing without setResult keeps whatever result a subclass set earlier, such
				// as RESULT_CANCELED before the page loaded.
				finish();
			}
		});

		mWebView.loadUrl(getIntent().getStringExtra("1758sdk_url"));
	}

	/**
	 * A game page of the portal for the logged-in member.
	 */
	protected String memberPageUrl(String url) {
		String gameId = getString(getResources().getIdentifier("E758_game_id", "string", getPackageName()));
		// Appends gameId and uid as query parameters after a "?", so the base URL passed in should
		// carry no query of its own.
		return url + "?gameId=" + gameId + "&uid=" + Util.getUserId(this);
	}
}
