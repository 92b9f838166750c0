// Stand-in for Google Play services' com.google.android.gms.games.leaderboard.Leaderboards: the
// player's best score on each leaderboard is kept in the app's private preferences.
package com.google.android.gms.games.leaderboard;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

/** Only the player's own all-time score is kept, so it answers for every span and collection. */
public final class Leaderboards {

    private static final String PREFS = "com.google.android.gms.games";

    public static final class LoadPlayerScoreResult implements Result {

        private final Status status;
        private final LeaderboardScore score;

        LoadPlayerScoreResult(Status status, LeaderboardScore score) {
            this.status = status;
            this.score = score;
        }

        @Override
        public Status getStatus() {
            return status;
        }

        /** Null when the player has no score on the leaderboard. */
        public LeaderboardScore getScore() {
            return score;
        }
    }

    public static final class SubmitScoreResult implements Result {

        private final Status status;

        SubmitScoreResult(Status status) {
            this.status = status;
        }

        @Override
        public Status getStatus() {
            return status;
        }
    }

    public Leaderboards() {
    }

    public PendingResult<LoadPlayerScoreResult> loadCurrentPlayerLeaderboardScore(GoogleApiClient client,
            String leaderboardId, int span, int leaderboardCollection) {
        SharedPreferences prefs = prefs(client);
        String key = key(leaderboardId);
        LeaderboardScore score = prefs.contains(key) ? new LeaderboardScore(prefs.getLong(key, 0)) : null;
        return new PendingResult<LoadPlayerScoreResult>(
                new LoadPlayerScoreResult(new Status(CommonStatusCodes.SUCCESS), score));
    }

    public PendingResult<SubmitScoreResult> submitScoreImmediate(GoogleApiClient client, String leaderboardId,
            long score) {
        int statusCode = record(client, leaderboardId, score) ? CommonStatusCodes.SUCCESS
                : CommonStatusCodes.INTERNAL_ERROR;
        return new PendingResult<SubmitScoreResult>(new SubmitScoreResult(new Status(statusCode)));
    }

    public void submitScore(GoogleApiClient client, String leaderboardId, long score) {
        record(client, leaderboardId, score);
    }

    /** An intent naming the leaderboard and the player's score; no activity of the app handles it. */
    public Intent getLeaderboardIntent(GoogleApiClient client, String leaderboardId) {
        SharedPreferences prefs = prefs(client);
        Intent intent = new Intent("com.google.android.gms.games.SHOW_LEADERBOARD")
                .putExtra("leaderboardId", leaderboardId);
        if (prefs.contains(key(leaderboardId))) {
            intent.putExtra("score", prefs.getLong(key(leaderboardId), 0));
        }
        return intent;
    }

    /** Keeps the better of the stored and the new score. */
    private static synchronized boolean record(GoogleApiClient client, String leaderboardId, long score) {
        SharedPreferences prefs = prefs(client);
        String key = key(leaderboardId);
        // A higher score always wins here, whereas Play Games leaderboards can also be set up so
        // that a lower score is better.
        if (prefs.contains(key) && prefs.getLong(key, 0) >= score) {
            return true;
        }
        return prefs.edit().putLong(key, score).commit();
    }

    private static SharedPreferences prefs(GoogleApiClient client) {
        return client.getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static String key(String leaderboardId) {
        return "leaderboard." + leaderboardId;
    }
}
