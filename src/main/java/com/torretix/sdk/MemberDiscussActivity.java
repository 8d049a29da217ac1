package com.torretix.sdk;

import android.os.Bundle;

/**
 * The game's discussion page for the logged-in member.
 */
public class MemberDiscussActivity extends WebViewActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		getIntent().putExtra("1758sdk_url", memberPageUrl(Settings.DISCUSS_URL));
		getIntent().putExtra("showClose", true);
		super.onCreate(savedInstanceState);
	}
}
