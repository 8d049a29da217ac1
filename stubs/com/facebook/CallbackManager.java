/*
 * Stand-in for the Facebook SDK, whose AAR chain does not resolve under Maven. No Facebook result is
 * routed through it: the stand-in dialogs return to the calling activity directly.
 */
package com.facebook;

import android.content.Intent;

public interface CallbackManager {

	boolean onActivityResult(int requestCode, int resultCode, Intent data);

	class Factory {
		public static CallbackManager create() {
			return new CallbackManager() {
				public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
					return false;
				}
			};
		}
	}
}
