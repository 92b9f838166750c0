// Stand-in for the Facebook SDK's com.facebook.GraphRequest: the friends request answers the
// friends listed in the settings file stubs/social.properties (see stubs.SocialSettings).
package com.facebook;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

import stubs.SocialSettings;

public final class GraphRequest {

    public interface GraphJSONArrayCallback {
        void onCompleted(JSONArray objects, GraphResponse response);
    }

    private final AccessToken accessToken;
    private final GraphJSONArrayCallback callback;

    private GraphRequest(AccessToken accessToken, GraphJSONArrayCallback callback) {
        this.accessToken = accessToken;
        this.callback = callback;
    }

    public static GraphRequest newMyFriendsRequest(AccessToken accessToken, GraphJSONArrayCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    /**
     * Answers the request now and returns the delivery to its callback: the friends as
     * {"id", "name"} objects, or a null array and an error when there is no token or the
     * token is not the settings file's account.
     */
    Runnable execute() {
        JSONArray friends = null;
        String raw = null;
        String error = null;
        try {
            SocialSettings settings = SocialSettings.read();
            if (accessToken == null) {
                error = "no access token";
            } else if (settings == null || settings.getAccount() == null
                    || !settings.getAccount().id.equals(accessToken.getUserId())) {
                error = "the access token's user is not the account in " + SocialSettings.file();
            } else {
                friends = new JSONArray();
                for (SocialSettings.Person friend : settings.getFriends()) {
                    friends.put(new JSONObject().put("id", friend.id).put("name", friend.name));
                }
                raw = new JSONObject().put("data", friends).toString();
            }
        } catch (IOException e) {
            error = e.toString();
        } catch (JSONException e) {
            friends = null;
            error = e.toString();
        }
        final JSONArray objects = friends;
        final GraphResponse response = new GraphResponse(raw, error);
        if (FacebookSdk.isLoggingBehaviorEnabled(LoggingBehavior.INCLUDE_RAW_RESPONSES)) {
            Log.d("GraphRequest", "me/friends: " + response);
        }
        return new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onCompleted(objects, response);
                }
            }
        };
    }
}
