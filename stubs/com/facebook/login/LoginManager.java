/*
 * Stand-in for the Facebook SDK, whose AAR chain does not resolve under Maven. logOut clears the
 * current token.
 */
package com.facebook.login;

import com.facebook.AccessToken;

public class LoginManager {

	private static final LoginManager instance = new LoginManager();

	public static LoginManager getInstance() {
		return instance;
	}

	public void logOut() {
		AccessToken.setCurrentAccessToken(null);
	}
}
