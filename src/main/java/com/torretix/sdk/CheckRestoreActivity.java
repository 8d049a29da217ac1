package com.torretix.sdk;

import android.app.Activity;
import android.os.Bundle;

import com.torretix.sdk.utils.Util;

/**
 * Member menu "restore": sends every stored Google trade that the server has not confirmed again.
 */
public class CheckRestoreActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Util.CheckResave(this);
		finish();
	}
}
