// Stand-in for the Facebook SDK's com.facebook.FacebookSdk (no Facebook servers here).
package com.facebook;

import android.content.Context;

import java.util.EnumSet;
import java.util.Set;

public final class FacebookSdk {

    private static final Set<LoggingBehavior> loggingBehaviors = EnumSet.noneOf(LoggingBehavior.class);
    private static volatile String applicationId;

    private FacebookSdk() {
    }

    /** The stand-in keeps no state on the device, so there is nothing to set up. */
    public static void sdkInitialize(Context applicationContext) {
    }

    public static void setApplicationId(String id) {
        applicationId = id;
    }

    static String getApplicationId() {
        return applicationId;
    }

    public static void addLoggingBehavior(LoggingBehavior behavior) {
        synchronized (loggingBehaviors) {
            loggingBehaviors.add(behavior);
        }
    }

    static boolean isLoggingBehaviorEnabled(LoggingBehavior behavior) {
        synchronized (loggingBehaviors) {
            return loggingBehaviors.contains(behavior);
        }
    }
}
