/*
 * Stand-in for the Facebook SDK, whose AAR chain does not resolve under Maven. It keeps the current
 * token of the signed-in Facebook user; none until a game's login sets one.
 */
package com.facebook;

public class AccessToken {

	private static AccessToken current;
	private final String token;

	public AccessToken(String token) {
		this.token = token;
	}

	public static AccessToken getCurrentAccessToken() {
		return current;
	}

	public static void setCurrentAccessToken(AccessToken accessToken) {
		current = accessToken;
	}

	public String getToken() {
		return token;
	}
}
