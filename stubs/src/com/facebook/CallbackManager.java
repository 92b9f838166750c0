// Stand-in for the Facebook SDK's com.facebook.CallbackManager.
package com.facebook;

import android.content.Intent;

/**
 * The stand-in's login starts no activity (see LoginManager), so no activity result is ever
 * its own.
 */
public final class CallbackManager {

    private CallbackManager() {
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public static final class Factory {

        public static CallbackManager create() {
            return new CallbackManager();
        }
    }
}
