// Stand-in for the Fyber SDK's com.fyber.Fyber (an ad service with no ad server here).
package com.fyber;

import android.app.Activity;

public final class Fyber {

    private static volatile boolean started;

    private Fyber() {
    }

    public static Fyber with(String appId, Activity activity) {
        return new Fyber();
    }

    public Fyber withUserId(String userId) {
        return this;
    }

    public Fyber withSecurityToken(String securityToken) {
        return this;
    }

    /** After the first start, requests may be made. */
    public Settings start() {
        started = true;
        return new Settings();
    }

    public static boolean isStarted() {
        return started;
    }

    public static final class Settings {

        private Settings() {
        }

        /** No ad is ever shown, so there is no completion to tell the user of. */
        public Settings notifyUserOnCompletion(boolean notify) {
            return this;
        }
    }
}
