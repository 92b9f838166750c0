// Stand-in for the Facebook SDK's com.facebook.Profile.
package com.facebook;

public final class Profile {

    private static Profile current;

    private final String id;
    private final String firstName;
    private final String name;

    public Profile(String id, String firstName, String name) {
        this.id = id;
        this.firstName = firstName;
        this.name = name;
    }

    public static synchronized Profile getCurrentProfile() {
        return current;
    }

    /** Tells the started trackers when the profile changes. */
    public static void setCurrentProfile(Profile profile) {
        Profile old;
        synchronized (Profile.class) {
            old = current;
            current = profile;
        }
        if (old != profile) {
            // Trackers are called at once on this thread for a different reference; the SDK
            // broadcasts the change instead.
            ProfileTracker.notifyChanged(old, profile);
        }
    }

    public String getFirstName() {
        return firstName;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return "Profile{id=" + id + ", name=" + name + "}";
    }
}
