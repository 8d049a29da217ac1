/*
 * Stand-in for the Facebook SDK, whose AAR chain does not resolve under Maven. A game request to friends.
 */
package com.facebook.share.model;

import android.os.Bundle;

public class GameRequestContent extends ShareContent {

	private GameRequestContent(Bundle bundle) {
		super(bundle);
	}

	public static class Builder {
		private final Bundle bundle = new Bundle();

		public Builder setMessage(String message) {
			bundle.putString("message", message);
			return this;
		}

		public Builder setData(String data) {
			bundle.putString("data", data);
			return this;
		}

		public GameRequestContent build() {
			return new GameRequestContent(bundle);
		}
	}
}
