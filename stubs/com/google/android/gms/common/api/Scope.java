/*
 * Stand-in for Google Play services (not served as a jar). An OAuth scope.
 */
package com.google.android.gms.common.api;

public class Scope {

	private final String uri;

	public Scope(String uri) {
		this.uri = uri;
	}

	@Override
	public String toString() {
		return uri;
	}
}
