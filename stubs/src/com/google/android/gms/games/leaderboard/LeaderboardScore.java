// Stand-in for Google Play services' com.google.android.gms.games.leaderboard.LeaderboardScore.
package com.google.android.gms.games.leaderboard;

/**
 * Holds only a raw score, no rank.
 */
public final class LeaderboardScore {

    private final long rawScore;

    LeaderboardScore(long rawScore) {
        this.rawScore = rawScore;
    }

    public long getRawScore() {
        return rawScore;
    }
}
