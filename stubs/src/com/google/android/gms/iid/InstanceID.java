// Stand-in for Google Play services' com.google.android.gms.iid.InstanceID: the app's token is
// a random id made once and kept in the app's private preferences.
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.UUID;

public final class InstanceID {

    private static final String PREFS = "com.google.android.gms.iid";
    private static final String TOKEN = "token";

    private final Context context;

    private InstanceID(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static InstanceID getInstance(Context context) {
        return new InstanceID(context);
    }

    /** The same token for every sender and scope, for as long as the app's data is kept. */
    public String getToken(String authorizedEntity, String scope) throws IOException {
        synchronized (InstanceID.class) {
            SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            String token = prefs.getString(TOKEN, null);
            if (token == null) {
                token = UUID.randomUUID().toString().replace("-", "");
                if (!prefs.edit().putString(TOKEN, token).commit()) {
                    throw new IOException("could not store the instance id token");
                }
            }
            return token;
        }
    }
}
