// Stand-in for the Facebook SDK's com.facebook.login.LoginManager: login succeeds for the
// account named in the settings file stubs/social.properties (see stubs.SocialSettings).
package com.facebook.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.Profile;

import java.io.IOException;
import java.util.Collection;
import java.util.UUID;

import stubs.SocialSettings;

/**
 * No login screen is shown: the result goes, on the main thread, to the callback registered
 * last. With the file's account the token and profile become current and onSuccess follows;
 * with no file the login is cancelled; a file without an account, or one that cannot be
 * read, is an error.
 */
public final class LoginManager {

    private static LoginManager instance;

    private FacebookCallback<LoginResult> callback;

    private LoginManager() {
    }

    public static synchronized LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    public synchronized void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        logIn();
    }

    public void logInWithReadPermissions(Fragment fragment, Collection<String> permissions) {
        logIn();
    }

    private void logIn() {
        final FacebookCallback<LoginResult> target;
        synchronized (this) {
            target = callback;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                SocialSettings settings;
                try {
                    settings = SocialSettings.read();
                } catch (IOException e) {
                    if (target != null) {
                        target.onError(new FacebookException("cannot read " + SocialSettings.file() + ": " + e));
                    }
                    return;
                }
                if (settings == null) {
                    if (target != null) {
                        target.onCancel();
                    }
                    return;
                }
                SocialSettings.Person account = settings.getAccount();
                if (account == null) {
                    if (target != null) {
                        target.onError(new FacebookException("no account in " + SocialSettings.file()));
                    }
                    return;
                }
                AccessToken token = new AccessToken(UUID.randomUUID().toString().replace("-", ""), account.id);
                AccessToken.setCurrentAccessToken(token);
                String firstName = account.name.split(" ")[0];
                Profile.setCurrentProfile(new Profile(account.id, firstName, account.name));
                if (target != null) {
                    target.onSuccess(new LoginResult(token));
                }
            }
        });
    }
}
