// Stand-in for Google Play services: leaderboards, keeping each player's best score per board.
package com.google.android.gms.games.leaderboard;

import android.content.Intent;

import com.google.android.gms.common.DeviceAccount;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.HashMap;
import java.util.Map;

public class Leaderboards {
	private final Map<String, Long> bestScores = new HashMap<String, Long>(); // "player/board" -> best

	public void submitScore(GoogleApiClient client, String leaderboardId, long score) {
		// Always keeps the larger score, whereas Play services follows each board's order, where a
		// lower score can rank higher.
		bestScores.merge(key(leaderboardId), score, Math::max);
	}

	public Intent getLeaderboardIntent(GoogleApiClient client, String leaderboardId) {
		return new Intent("com.google.android.gms.games.VIEW_LEADERBOARD_SCORES")
				.putExtra("com.google.android.gms.games.LEADERBOARD_ID", leaderboardId);
	}

	public PendingResult<LoadPlayerScoreResult> loadCurrentPlayerLeaderboardScore(GoogleApiClient client,
			String leaderboardId, int span, int leaderboardCollection) {
		Long best = bestScores.get(key(leaderboardId));
		return new PendingResult<LoadPlayerScoreResult>(
				new LoadPlayerScoreResult(best == null ? null : new LeaderboardScore(best)));
	}

	private static String key(String leaderboardId) {
		return DeviceAccount.player().getId() + "/" + leaderboardId;
	}

	public static final class LoadPlayerScoreResult {
		private final LeaderboardScore score;

		LoadPlayerScoreResult(LeaderboardScore score) {
			this.score = score;
		}

		public Status getStatus() {
			// Always reports success here, whatever happened in the call.
			return new Status(0);
		}

		public LeaderboardScore getScore() {
			return score;
		}
	}
}
