/*
 * Stand-in for Google Play services (not served as a jar). The signed-in Google
 * account's person.
 */
package com.google.android.gms.plus.model.people;

public class Person {

	private final String id;

	public Person(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}
}
