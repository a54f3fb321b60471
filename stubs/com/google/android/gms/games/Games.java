// Stand-in for Google Play services: Play Games, its leaderboards and achievements.
package com.google.android.gms.games;

import com.google.android.gms.common.DeviceAccount;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.games.achievement.Achievements;
import com.google.android.gms.games.leaderboard.Leaderboards;

public final class Games {
	public static final Api API = new Api();
	public static final Scope SCOPE_GAMES = new Scope();
	public static final Leaderboards Leaderboards = new Leaderboards();
	public static final Achievements Achievements = new Achievements();

	/**
	 * Returns nothing here, whereas Play services returns a PendingResult<Status>.
	 */
	public static void signOut(GoogleApiClient client) {
		DeviceAccount.forget();
	}
}
