// Stand-in for Google Play services' com.google.android.gms.games.Games: leaderboards and
// achievements of the signed-in player are kept in the app's private preferences.
package com.google.android.gms.games;

import android.view.View;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.achievement.Achievements;
import com.google.android.gms.games.leaderboard.Leaderboards;

public final class Games {

    public static final Api API = new Api("Games.API");

    public static final Scope SCOPE_GAMES = new Scope("https://www.googleapis.com/auth/games");

    public static final Leaderboards Leaderboards = new Leaderboards();

    public static final Achievements Achievements = new Achievements();

    private Games() {
    }

    /** The stand-in shows no popups. */
    public static void setViewForPopups(GoogleApiClient client, View gamesContentView) {
    }

    /** The player's data stays on the device, so there is no session to end. */
    public static PendingResult<Status> signOut(GoogleApiClient client) {
        return new PendingResult<Status>(new Status(CommonStatusCodes.SUCCESS));
    }
}
