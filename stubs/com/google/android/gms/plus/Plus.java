/*
 * Stand-in for Google Play services (not served as a jar). Google+ sign-in: the
 * current person is the account signed in on the device, or null.
 */
package com.google.android.gms.plus;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.plus.model.people.Person;

public class Plus {

	public static final String API = "Plus.API";
	public static final Scope SCOPE_PLUS_LOGIN = new Scope("https://www.googleapis.com/auth/plus.login");
	public static final People PeopleApi = new People();

	public static class People {
		public Person getCurrentPerson(GoogleApiClient client) {
			String accountId = GoogleApiClient.getSignedInAccountId();
			return accountId == null ? null : new Person(accountId);
		}
	}
}
