package com.torretix.sdk;

import android.os.Bundle;

/**
 * The game's casino board page for the logged-in member.
 */
public class CasinoBoardActivity extends WebViewActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		getIntent().putExtra("1758sdk_url", memberPageUrl(Settings.CASINO_BOARD_URL));
		getIntent().putExtra("showClose", true);
		super.onCreate(savedInstanceState);
	}
}
