// Stand-in for the Facebook SDK's com.facebook.AccessTokenTracker.
package com.facebook;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** Tracks from its creation for as long as it is referenced. */
public abstract class AccessTokenTracker {

    private static final List<WeakReference<AccessTokenTracker>> trackers =
            new ArrayList<WeakReference<AccessTokenTracker>>();

    public AccessTokenTracker() {
        synchronized (trackers) {
            // The SDK's tracker is held until stopTracking; this one is held only weakly, has no
            // stopTracking, and stops only once it is garbage collected.
            trackers.add(new WeakReference<AccessTokenTracker>(this));
        }
    }

    protected abstract void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken currentAccessToken);

    static void notifyChanged(AccessToken oldAccessToken, AccessToken currentAccessToken) {
        List<AccessTokenTracker> live = new ArrayList<AccessTokenTracker>();
        synchronized (trackers) {
            for (Iterator<WeakReference<AccessTokenTracker>> it = trackers.iterator(); it.hasNext(); ) {
                AccessTokenTracker tracker = it.next().get();
                if (tracker == null) {
                    it.remove();
                } else {
                    live.add(tracker);
                }
            }
        }
        for (AccessTokenTracker tracker : live) {
            tracker.onCurrentAccessTokenChanged(oldAccessToken, currentAccessToken);
        }
    }
}
