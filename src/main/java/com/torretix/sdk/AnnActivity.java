package com.torretix.sdk;

import android.os.Bundle;

/**
 * The game's announcement page for extra "1758sdk_gameId", shown after a login.
 */
public class AnnActivity extends WebViewActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		getIntent().putExtra("1758sdk_url", Settings.ANN_URL + "?gameId=" + getIntent().getStringExtra("1758sdk_gameId"));
		getIntent().putExtra("showClose", true);
		super.onCreate(savedInstanceState);
	}
}
