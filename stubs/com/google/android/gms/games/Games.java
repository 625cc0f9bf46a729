// Stand-in for Google Play Games' Games (not served by any registry here): a local record of
// the achievements unlocked and the best score sent to each leaderboard, shown by the Intents
// for the Games screens.
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.ArrayList;
import java.util.HashMap;

public final class Games {
    public static final String API = "Games.API";
    public static final String SCOPE_GAMES = "https://www.googleapis.com/auth/games";
    public static final AchievementsApi Achievements = new AchievementsApi();
    public static final LeaderboardsApi Leaderboards = new LeaderboardsApi();

    public static final class AchievementsApi {
        private final ArrayList<String> unlocked = new ArrayList<>();

        public synchronized void unlock(GoogleApiClient client, String id) {
            if (!unlocked.contains(id)) {
                unlocked.add(id);
            }
        }

        public synchronized Intent getAchievementsIntent(GoogleApiClient client) {
            return new Intent("com.google.android.gms.games.VIEW_ACHIEVEMENTS")
                    .putStringArrayListExtra("unlocked", new ArrayList<>(unlocked));
        }
    }

    public static final class LeaderboardsApi {
        private final HashMap<String, Long> best = new HashMap<>();

        public synchronized void submitScore(GoogleApiClient client, String id, long score) {
            Long old = best.get(id);
            if (old == null || score > old) {
                best.put(id, score);
            }
        }

        public synchronized Intent getAllLeaderboardsIntent(GoogleApiClient client) {
            return new Intent("com.google.android.gms.games.VIEW_LEADERBOARDS")
                    .putExtra("scores", new HashMap<>(best));
        }
    }
}
