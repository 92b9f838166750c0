// Stand-in for Google Play services' com.google.android.gms.common.GooglePlayServicesUtil (no Play services host here).
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

public final class GooglePlayServicesUtil {

    private GooglePlayServicesUtil() {
    }

    /**
     * The stand-ins serve every API in-process, so they are available unless the system property
     * stubs.playServicesMissing is "true": then Play services answer as missing from the device.
     */
    public static int isGooglePlayServicesAvailable(Context context) {
        return Boolean.getBoolean("stubs.playServicesMissing") ? ConnectionResult.SERVICE_MISSING : ConnectionResult.SUCCESS;
    }

    /** A dialog naming the error, or null for SUCCESS (there is nothing to report). */
    public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
        if (errorCode == ConnectionResult.SUCCESS) {
            return null;
        }
        return new AlertDialog.Builder(activity)
                .setMessage("Google Play services error " + errorCode)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
