// Stand-in for Google Play services: achievements, recording the unlocked ids, which the
// achievements screen's intent lists.
package com.google.android.gms.games.achievement;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.ArrayList;

public class Achievements {
	private final ArrayList<String> unlocked = new ArrayList<String>();

	public void unlock(GoogleApiClient client, String id) {
		if (!unlocked.contains(id)) {
			unlocked.add(id);
		}
	}

	public Intent getAchievementsIntent(GoogleApiClient client) {
		return new Intent("com.google.android.gms.games.VIEW_ACHIEVEMENTS").putStringArrayListExtra("unlocked", unlocked);
	}
}
