// Stand-in for Google Play services: the player signed in on this device; none until a caller chooses.
package com.google.android.gms.common;

import com.google.android.gms.plus.model.people.Person;

public final class DeviceAccount {
	private static Person player;
	private static String email;

	public static void choose(Person player, String email) {
		DeviceAccount.player = player;
		DeviceAccount.email = email;
	}

	public static void forget() {
		choose(null, null);
	}

	public static Person player() {
		return player;
	}

	public static String email() {
		return email;
	}
}
