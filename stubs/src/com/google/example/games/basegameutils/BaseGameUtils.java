// Stand-in for com.google.example.games.basegameutils.BaseGameUtils, the helper of the Play Games
// samples.
package com.google.example.games.basegameutils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.IntentSender;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;

public final class BaseGameUtils {

    private BaseGameUtils() {
    }

    /**
     * Starts the result's resolution and answers true; without one (or when it cannot be
     * started) shows the fallback message and answers false. A resolution that cannot be sent
     * makes the client try to connect again.
     */
    public static boolean resolveConnectionFailure(Activity activity, GoogleApiClient client,
            ConnectionResult result, int requestCode, String fallbackErrorMessage) {
        if (result.hasResolution()) {
            try {
                result.startResolutionForResult(activity, requestCode);
                return true;
            } catch (IntentSender.SendIntentException e) {
                client.connect();
                return false;
            }
        }
        showAlert(activity, fallbackErrorMessage);
        return false;
    }

    /** Tells the user that the activity for requestCode came back with an error. */
    public static void showActivityResultError(Activity activity, int requestCode, int actResp,
            int errorDescription) {
        showAlert(activity, activity.getString(errorDescription));
    }

    private static void showAlert(Activity activity, String message) {
        new AlertDialog.Builder(activity)
                .setMessage(message)
                .setNeutralButton(android.R.string.ok, null)
                .show();
    }
}
