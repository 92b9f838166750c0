/*
 * Runs on the broadcast it is registered for, and does nothing unless the "bgLocation" setting is
 * on. When it is on, it builds a localized notification text and appends close-contact names when
 * the database helper is available. It then schedules a repeating wake-up alarm that broadcasts to
 * FindMyFriendsStartLocationReceiver at the user's upload interval, with the first trigger at the
 * current time. Finally it posts a notification with that text.
 */
package com.renvodex.findmyfriends;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import java.util.Calendar;

public class FindMyFriendsStartLocationReceiverFromBoot extends BroadcastReceiver {
	
	String tag = "FindMyFriendsStartLocationReceiverFromBoot";
	/**
	 * 1 selects the English strings and 2 the Greek ones. Any other value matches neither branch,
	 * so the text is left empty, or holds only the appended names.
	 */
	int appLanguage = 1; //english is default
	FindMyFriendsDBAdapter db;
	SharedPreferences userSettings;
	/**
	 * A fixed id means each new notification from this receiver replaces the previous one instead
	 * of stacking.
	 */
	private static final int NOTIFICATION_ID = 123;
	/**
	 * Used when "userPositionUploadToCloseContacts" has never been stored.
	 */
	private static final int UPDATE_FREQ_MIN_VALUE_IN_MINUTES = 30;

	
	@Override
	public void onReceive(Context context, Intent intent) {
		
		myLog (tag, 0, "onReceive");
		
		userSettings = context.getApplicationContext().getSharedPreferences("userSettings", Context.MODE_PRIVATE);
		// The default is false, so no alarm and no notification happen until the setting is stored
		// as true.
		if (!userSettings.getBoolean("bgLocation", false)) {
			myLog (tag, 0, "onReceive, boot not enabled, abort starting service..");
		}
		else {
		db = FindMyFriendsMainApplication.getDatabaseHelper();
		String tmpNotificationText = "";
		//default is English, unless Greek is set
		appLanguage = userSettings.getInt("appLanguage", 1);
		if (db!=null) {
			
			//open db
			if (!db.isOpen()) {
				db.open();
			}
			if (appLanguage == 1) {
				
				tmpNotificationText = context.getApplicationContext().getString(R.string.en_NotificationText);
			}
			else if(appLanguage == 2) {
			
				tmpNotificationText = context.getApplicationContext().getString(R.string.el_NotificationText);
			}
	    		//open db
			if (!db.isOpen()) {
				db.open();
			}
			
			// The names follow the localized text after one space, e.g. "<text> <names>".
			tmpNotificationText += " " + db.findAllCloseContactNamesForUpload();
		}
		else {
			
			// Without the database, the variant of the text that carries no names is used.
			myLog (tag, 2, "onReceive, error, wtf db = null");
			if (appLanguage == 1) {
		    	
				tmpNotificationText = context.getApplicationContext().getString(R.string.en_NotificationTextNoNames);
			}
			else if(appLanguage == 2) {
			
				tmpNotificationText = context.getApplicationContext().getString(R.string.el_NotificationTextNoNames);
			}
		}
		Calendar cal = Calendar.getInstance();
		Intent myIntent = new Intent(context.getApplicationContext(), FindMyFriendsStartLocationReceiver.class);
		// Request code 3, as FindMyFriendsStartLocationReceiver and the friends list use, gives the
		// same PendingIntent as their alarm, so this replaces it instead of adding a second chain.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context.getApplicationContext(), 3, myIntent, 0);
		
		AlarmManager alarm = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		//get value from userSettings (in minutes)
		int locationUploadIntervalInMinutes = userSettings.getInt("userPositionUploadToCloseContacts", UPDATE_FREQ_MIN_VALUE_IN_MINUTES);
		// Example: the default 30 minutes gives 1800 s, and 1,800,000 ms below. The product is int
		// arithmetic, so it stays in range only up to 35,791 minutes.
		int intervalInSec = locationUploadIntervalInMinutes * 60;
		//set interval from minutes to millisecs
		//multiply seconds by 1000 to take value in millisecs
		alarm.setInexactRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), (intervalInSec*1000), pendingIntent);
		
		Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context.getApplicationContext());
		
		mBuilder.setSmallIcon(R.drawable.settings);
		mBuilder.setContentTitle("Find My Friends");
        // The expandable big-text style is used on API 16 and up. Older versions get only the
        // single-line content text.
        if(Build.VERSION.SDK_INT >= 16) {
        	
		        mBuilder.setStyle(new NotificationCompat.BigTextStyle()
		        .bigText(tmpNotificationText));
		        mBuilder.setContentText(tmpNotificationText);
        }
        else {
        	
        	mBuilder.setContentText(tmpNotificationText);
        }
        
        mBuilder.setSound(alarmSound);
        
        // Auto-cancel removes the notification when the user taps it.
        mBuilder.setAutoCancel(true);

		Intent notifyIntent = new Intent();
		
		PendingIntent notifyPIntent = PendingIntent.getActivity(context.getApplicationContext(), 0, notifyIntent, 0);
		mBuilder.setContentIntent(notifyPIntent);
        
		NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		
		mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
		
		}
		
	}
	
	
	/**
	 * The body is empty, so every log call in this class does nothing.
	 */
	public void myLog (String myTag, int verbose, String msg) {
	}

}
