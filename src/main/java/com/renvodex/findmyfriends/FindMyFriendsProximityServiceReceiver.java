/*
 * Drives a 15-minute alarm chain for FindMyFriendsProximityService. On every receipt it first
 * schedules itself again 900000 ms later. Rescheduling comes before the checks, so the chain
 * continues even when nothing is started. It then stops if the service is already running or if
 * the shared database reports no enabled close contacts. Otherwise it starts the service. The
 * first alarm has to come from elsewhere, because this receiver only re-arms after it fires.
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

public class FindMyFriendsProximityServiceReceiver extends BroadcastReceiver {
	
	
	String tag = "FindMyFriendsProximityServiceReceiver";
	FindMyFriendsDBAdapter db;
	/**
	 * Request code for the alarm's PendingIntent. Because the code and intent match on every call,
	 * getBroadcast returns the same PendingIntent, so each new alarm replaces the pending one
	 * instead of adding another.
	 */
	private static final int PROXIMITY_SERVICE_ID = 2;

	SharedPreferences userSettings;

	@Override
	public void onReceive(Context context, Intent intent) {
		myLog(tag,0,"onReceive");

		userSettings = context.getSharedPreferences("userSettings",0);

		/** RECURRING ALARM CODE HERE **/
		Calendar c = Calendar.getInstance();
		Intent alarmIntent = new Intent(context, FindMyFriendsProximityServiceReceiver.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, PROXIMITY_SERVICE_ID, alarmIntent, 0);
        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        // From API 23, setExactAndAllowWhileIdle also fires during Doze. From API 19 to 22,
        // setExact is needed because set() became inexact there. Before API 19, set() is already
        // exact.
        if (Build.VERSION.SDK_INT >= 23) {
        	// RTC_WAKEUP uses wall-clock time and wakes the device. 900000 ms is 15 minutes, so a
        	// run at 10:00:00 schedules the next one for 10:15:00.
        	alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, c.getTimeInMillis() + 900000, pendingIntent);
        } else if ((Build.VERSION.SDK_INT >= 19) && (Build.VERSION.SDK_INT < 23)) {
        	alarmManager.setExact(AlarmManager.RTC_WAKEUP, c.getTimeInMillis() + 900000, pendingIntent);
        } else {
        	alarmManager.set(AlarmManager.RTC_WAKEUP, c.getTimeInMillis() + 900000, pendingIntent);
        }
        myLog(tag,0,"FindMyFriendsProximityService, next alarm at " + c.getTimeInMillis() + "900000 msec");
        
        myLog(tag,0,"onReceive, fixed alarm for " + c.getTimeInMillis() + "900000 msecs");

		/** CHECK TO SEE IF THIS SERVICE IS ALREADY RUNNING BEFORE **/
		if (isMyServiceRunning(context)) {
			myLog(tag,0,"service FindMyFriendsProximityService still running, abort..");
			return;
		}

		// The helper is shared through the application object. It is opened here if needed and is
		// not closed by this receiver.
		db = FindMyFriendsMainApplication.getDatabaseHelper();

		/** OPEN THE DATABASE **/
		if (!db.isOpen()) {
			db.open();
		}
		
		/** CHECK IF THERE ARE EXISTING CLOSE CONTACTS **/
		if (!db.checkIfEnabledCloseContactsExist()) {
			myLog(tag,0,"no close contacts, aborting..");
			return;
		}
		
		myLog(tag,0,"starting service FindMyFriendsProximityService..");
        Intent service1 = new Intent(context, FindMyFriendsProximityService.class);
        context.startService(service1);			
        
		
	}
	
	private boolean isMyServiceRunning(Context context) {

		ActivityManager manager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);

		// Scans every running service by class name. On newer Android versions only the caller's
		// own services are listed, which still covers this class.
		for (ActivityManager.RunningServiceInfo service: manager.getRunningServices(Integer.MAX_VALUE)) {
			if (FindMyFriendsProximityService.class.getName().equals(service.service.getClassName())) {
				return true;
			}
		}

		return false;

	}
	
	/**
	 * No-op logger.
	 */
	public void myLog(String tag, int type, String msg) {
		
		return;

	}
	
}
