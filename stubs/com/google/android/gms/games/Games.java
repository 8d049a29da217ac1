/*
 * Stand-in for Google Play services (not served as a jar). Play Games: each call is
 * recorded in calls, and the achievements screen is an Intent of its own action.
 */
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Games {

	public static final String API = "Games.API";
	public static final Scope SCOPE_GAMES = new Scope("https://www.googleapis.com/auth/games");
	public static final String ACTION_SHOW_ACHIEVEMENTS = "com.google.android.gms.games.SHOW_ACHIEVEMENTS";
	public static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
	public static final AchievementsApi Achievements = new AchievementsApi();
	public static final LeaderboardsApi Leaderboards = new LeaderboardsApi();

	public static class AchievementsApi {
		public void unlock(GoogleApiClient client, String id) {
			calls.add("unlock " + id);
		}

		public Intent getAchievementsIntent(GoogleApiClient client) {
			calls.add("achievements");
			return new Intent(ACTION_SHOW_ACHIEVEMENTS);
		}
	}

	public static class LeaderboardsApi {
		public void submitScore(GoogleApiClient client, String leaderboardId, long score) {
			calls.add("submitScore " + leaderboardId + " " + score);
		}
	}
}
