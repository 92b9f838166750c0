// Stand-in for Google Play services' com.google.android.gms.common.ConnectionResult (no Play services host here).
package com.google.android.gms.common;

import android.app.Activity;
import android.content.IntentSender;

/**
 * The outcome of a failed connection. The stand-in's clients always connect, and no
 * resolution activity exists without a Play services host.
 */
public class ConnectionResult {

    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;

    public boolean hasResolution() {
        return false;
    }

    public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
        throw new IntentSender.SendIntentException("no resolution for this connection result");
    }
}
