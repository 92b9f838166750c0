/*
 * Drives the repeating upload of the user's position to close contacts. Each time its alarm fires
 * it first schedules its own next alarm, then starts FindMyFriendsBGPositionUpload unless that
 * service is already running or the database reports no enabled close contacts. The interval is
 * the userPositionUploadToCloseContacts preference in minutes, 30 by default. Because rescheduling
 * happens before these checks, the cycle continues even when an upload is skipped.
 */
package com.renvodex.findmyfriends;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import java.util.Calendar;

public class FindMyFriendsStartLocationReceiver extends BroadcastReceiver {

    String tag = "FindMyFriendsStartLocationReceiver";
    private static final int CLOSE_CONTACTS_SERVICE_ID = 3;
    private static final int UPDATE_FREQ_MIN_VALUE_IN_MINUTES = 30; // 30 minutes

    SharedPreferences userSettings;
    FindMyFriendsDBAdapter db;


    @Override
    public void onReceive(Context mContext, Intent intent) {

        myLog(tag, 0, "onReceive");

        userSettings = mContext.getSharedPreferences("userSettings", Context.MODE_PRIVATE);

        Intent myIntent = new Intent(mContext, FindMyFriendsStartLocationReceiver.class);
        // Request code 3 and an explicit intent to this receiver give the same PendingIntent on
        // every run, so each new alarm replaces the previous one rather than adding a second.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, CLOSE_CONTACTS_SERVICE_ID, myIntent, 0);
        AlarmManager alarm = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);

        int locationUploadIntervalInMinutes = userSettings.getInt("userPositionUploadToCloseContacts", UPDATE_FREQ_MIN_VALUE_IN_MINUTES);
        // With the default 30 minutes: 30 * 60 = 1800 s, and the alarm is set 1800 * 1000 =
        // 1,800,000 ms after now.
        int intervalInSec = locationUploadIntervalInMinutes*60;

        // fix next automatism
        Calendar cal = Calendar.getInstance();
        // Android 6 and later use setExactAndAllowWhileIdle so the alarm can also fire in Doze;
        // 4.4 to 5.1 use setExact because set may be deferred and batched there; older versions
        // use set, which fires at the given time.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            alarm.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis() + (intervalInSec * 1000), pendingIntent);
        }
        else if((Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) && (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)){
            alarm.setExact(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis() + (intervalInSec * 1000), pendingIntent);
        }
        else {
            alarm.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis() + (intervalInSec * 1000), pendingIntent);
        }

        myLog(tag, 0, "onReceive, fixed alarm for " + (cal.getTimeInMillis() + (intervalInSec * 1000)) + " msecs" );

        if (isMyServiceRunning(mContext)) {
            myLog(tag, 0, "service FindMyFriendsBGPositionUpload still running, abort..");
        }
        else {

            // calling DB via app
            db = FindMyFriendsMainApplication.getDatabaseHelper();
            if (!db.isOpen()){
                db.open();
            }

            // Skipping here still leaves the alarm set above, so the check runs again next
            // interval.
            if (!db.checkIfEnabledCloseContactsExist()) {
                myLog(tag, 0, "no close contacts, aborting..");
            }
            else { // start FindMyFriendsBGPositionUpload service
                myLog(tag, 0, "starting service FindMyFriendsBGPositionUpload..");

                Intent serviceIntent = new Intent(mContext, FindMyFriendsBGPositionUpload.class);
                mContext.startService(serviceIntent);
            }

        } // end else if no service still running

    } // end onReceive

    private boolean isMyServiceRunning(Context mContext) {
        ActivityManager manager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        // Matches running services by class name; a match means the previous upload has not
        // finished, so onReceive starts no second one.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (FindMyFriendsBGPositionUpload.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    public void myLog(String tag, int logLevel, String s) {
    }


} // end FindMyFriendsStartLocationReceiver
