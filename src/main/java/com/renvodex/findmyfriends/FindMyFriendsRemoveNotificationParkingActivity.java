/*
 * Cancels the parking notification whose id is stored in the "userSettings" preferences, resets
 * that id to 0, clears the stored parking spot and then finishes without showing a layout. If the
 * id key was never stored, nothing is cancelled or changed.
 */
package com.renvodex.findmyfriends;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public class FindMyFriendsRemoveNotificationParkingActivity extends AppCompatActivity {

    SharedPreferences userSettings;
    SharedPreferences.Editor userSettingsEditor;
    NotificationManager mNotificationManager;
    String tag = "FindMyFriendsRemoveNotificationParkingActivity";


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        userSettings = this.getSharedPreferences("userSettings", Context.MODE_PRIVATE);
        userSettingsEditor = userSettings.edit();

        mNotificationManager =(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // The reset below writes 0 rather than removing the key, so after one run the key still
        // exists and a later launch cancels id 0 and writes the same values again.
        if (userSettings.contains("parkingNotificationId")) {

            // notification found, removing it
            mNotificationManager.cancel(userSettings.getInt("parkingNotificationId", 0));

            // reinitialize shared preferences values
            userSettingsEditor.putInt("parkingNotificationId", 0);
            userSettingsEditor.putString("parkingSpot", "");
            // commit writes synchronously, so the reset values are stored before finish() ends the
            // activity.
            userSettingsEditor.commit();

        }

        finish();

    }

} // end class
