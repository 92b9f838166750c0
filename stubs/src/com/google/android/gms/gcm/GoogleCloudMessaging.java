// Stand-in for Google Play services' com.google.android.gms.gcm.GoogleCloudMessaging.
package com.google.android.gms.gcm;

import android.content.Context;

public final class GoogleCloudMessaging {

    /** The scope of a token for GCM messages (InstanceID.getToken). */
    public static final String INSTANCE_ID_SCOPE = "GCM";

    private static GoogleCloudMessaging instance;

    private GoogleCloudMessaging() {
    }

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleCloudMessaging();
        }
        return instance;
    }
}
