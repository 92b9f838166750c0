// Stand-in for Google Play services' com.google.android.gms.games.achievement.Achievements: the
// unlocked achievements are kept in the app's private preferences.
package com.google.android.gms.games.achievement;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;

public final class Achievements {

    private static final String PREFS = "com.google.android.gms.games";
    private static final String UNLOCKED = "achievements.unlocked";

    public Achievements() {
    }

    /**
     * Play Games records this for the signed-in player on its servers; here it goes to local
     * preferences, shared by every player on the device.
     */
    public void unlock(GoogleApiClient client, String id) {
        synchronized (Achievements.class) {
            SharedPreferences prefs = prefs(client);
            Set<String> unlocked = new HashSet<String>(prefs.getStringSet(UNLOCKED, new HashSet<String>()));
            if (unlocked.add(id)) {
                prefs.edit().putStringSet(UNLOCKED, unlocked).commit();
            }
        }
    }

    /** An intent listing the unlocked achievement ids; no activity of the app handles it. */
    public Intent getAchievementsIntent(GoogleApiClient client) {
        Set<String> unlocked = new TreeSet<String>(prefs(client).getStringSet(UNLOCKED, new HashSet<String>()));
        return new Intent("com.google.android.gms.games.SHOW_ACHIEVEMENTS")
                .putExtra("unlocked", unlocked.toArray(new String[unlocked.size()]));
    }

    private static SharedPreferences prefs(GoogleApiClient client) {
        return client.getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
