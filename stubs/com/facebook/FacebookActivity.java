/*
 * Stand-in for the Facebook SDK, whose AAR chain does not resolve under Maven. The Facebook screen
 * that a share or a game request opens: it shows what is sent, and its two buttons end it
 * RESULT_OK (sent) or RESULT_CANCELED.
 */
package com.facebook;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class FacebookActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		TextView content = new TextView(this);
		content.setText(String.valueOf(getIntent().getExtras()));
		layout.addView(content);
		layout.addView(button("Send", RESULT_OK));
		layout.addView(button("Cancel", RESULT_CANCELED));
		setContentView(layout);
	}

	private Button button(String text, final int resultCode) {
		Button button = new Button(this);
		button.setText(text);
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setResult(resultCode);
				finish();
			}
		});
		return button;
	}
}
