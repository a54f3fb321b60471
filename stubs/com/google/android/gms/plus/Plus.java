// Stand-in for Google Play services: Google+ sign-in, the player's profile and account.
package com.google.android.gms.plus;

import com.google.android.gms.common.DeviceAccount;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.plus.model.people.Person;

public final class Plus {
	public static final Api API = new Api();
	public static final Scope SCOPE_PLUS_LOGIN = new Scope();
	public static final People PeopleApi = new People();
	public static final Account AccountApi = new Account();

	public static final class People {
		public Person getCurrentPerson(GoogleApiClient client) {
			return client.isConnected() ? DeviceAccount.player() : null;
		}
	}

	public static final class Account {
		public String getAccountName(GoogleApiClient client) {
			return DeviceAccount.email();
		}

		/**
		 * Ignores the client and forgets the device player; Play services clears only that
		 * client's default account.
		 */
		public void clearDefaultAccount(GoogleApiClient client) {
			DeviceAccount.forget();
		}
	}
}
