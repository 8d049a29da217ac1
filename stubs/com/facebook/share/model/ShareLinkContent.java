/*
 * Stand-in for the Facebook SDK, whose AAR chain does not resolve under Maven. A link to share.
 */
package com.facebook.share.model;

import android.net.Uri;
import android.os.Bundle;

public class ShareLinkContent extends ShareContent {

	private ShareLinkContent(Bundle bundle) {
		super(bundle);
	}

	public static class Builder {
		private final Bundle bundle = new Bundle();

		public Builder setContentUrl(Uri url) {
			// A null url becomes the text "null" here, while the SDK keeps the Uri as given.
			bundle.putString("contentUrl", String.valueOf(url));
			return this;
		}

		public Builder setContentTitle(String title) {
			bundle.putString("contentTitle", title);
			return this;
		}

		public Builder setContentDescription(String description) {
			bundle.putString("contentDescription", description);
			return this;
		}

		public Builder setImageUrl(Uri url) {
			bundle.putString("imageUrl", String.valueOf(url));
			return this;
		}

		public ShareLinkContent build() {
			return new ShareLinkContent(bundle);
		}
	}
}
