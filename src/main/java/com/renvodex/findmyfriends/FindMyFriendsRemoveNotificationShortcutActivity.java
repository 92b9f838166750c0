/*
 * Cancels the notification whose id is stored under "shortcutToNotificationId" in the
 * "userSettings" preferences, resets that id to 0, clears the stored close-contact email and
 * finishes without showing a layout. Nothing is cancelled or changed when the id key was never
 * stored.
 */
package com.renvodex.findmyfriends;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public class FindMyFriendsRemoveNotificationShortcutActivity extends AppCompatActivity {

    SharedPreferences userSettings;
    SharedPreferences.Editor userSettingsEditor;
    NotificationManager mNotificationManager;
    String tag = "FindMyFriendsRemoveNotificationShortcutActivity";


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        userSettings = this.getSharedPreferences("userSettings", Context.MODE_PRIVATE);
        userSettingsEditor = userSettings.edit();

        mNotificationManager =(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // The key survives the reset because 0 is written in place of removing it, so every later
        // launch takes this branch and cancels id 0.
        if (userSettings.contains("shortcutToNotificationId")) {

            // notification found, removing it
            mNotificationManager.cancel(userSettings.getInt("shortcutToNotificationId", 0));

            // reinitialize shared preferences values
            userSettingsEditor.putInt("shortcutToNotificationId", 0);
            userSettingsEditor.putString("shortcutToNotificationCloseContactEmail", "");
            // commit is synchronous, so both values are saved before finish() runs.
            userSettingsEditor.commit();

        }

        finish();

    }

} // end class
