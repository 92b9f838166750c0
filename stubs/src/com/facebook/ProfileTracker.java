// Stand-in for the Facebook SDK's com.facebook.ProfileTracker.
package com.facebook;

import java.util.ArrayList;
import java.util.List;

/**
 * The SDK's tracker starts on construction, but this one hears nothing until startTracking is
 * called.
 */
public abstract class ProfileTracker {

    private static final List<ProfileTracker> tracking = new ArrayList<ProfileTracker>();

    protected abstract void onCurrentProfileChanged(Profile oldProfile, Profile currentProfile);

    public void startTracking() {
        synchronized (tracking) {
            if (!tracking.contains(this)) {
                tracking.add(this);
            }
        }
    }

    public void stopTracking() {
        synchronized (tracking) {
            tracking.remove(this);
        }
    }

    static void notifyChanged(Profile oldProfile, Profile currentProfile) {
        List<ProfileTracker> trackers;
        synchronized (tracking) {
            trackers = new ArrayList<ProfileTracker>(tracking);
        }
        for (ProfileTracker tracker : trackers) {
            tracker.onCurrentProfileChanged(oldProfile, currentProfile);
        }
    }
}
