// Stand-in for the Facebook SDK's com.facebook.AccessToken.
package com.facebook;

public final class AccessToken {

    private static AccessToken current;

    private final String token;
    private final String applicationId;
    private final String userId;

    public AccessToken(String token, String userId) {
        this.token = token;
        this.applicationId = FacebookSdk.getApplicationId();
        this.userId = userId;
    }

    public static synchronized AccessToken getCurrentAccessToken() {
        return current;
    }

    /** Tells the trackers when the token changes. */
    public static void setCurrentAccessToken(AccessToken accessToken) {
        AccessToken old;
        synchronized (AccessToken.class) {
            old = current;
            current = accessToken;
        }
        if (old != accessToken) {
            // Trackers are called at once on this thread, and only for a different reference; the
            // SDK broadcasts the change for trackers to receive later.
            AccessTokenTracker.notifyChanged(old, accessToken);
        }
    }

    public String getToken() {
        return token;
    }

    public String getUserId() {
        return userId;
    }

    @Override
    public String toString() {
        boolean showToken = FacebookSdk.isLoggingBehaviorEnabled(LoggingBehavior.INCLUDE_ACCESS_TOKENS);
        return "AccessToken{userId=" + userId + ", applicationId=" + applicationId
                + ", token=" + (showToken ? token : "ACCESS_TOKEN_REMOVED") + "}";
    }
}
