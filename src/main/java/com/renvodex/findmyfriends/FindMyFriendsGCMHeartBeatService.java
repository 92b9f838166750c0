/*
 * An IntentService that, whenever Wi-Fi or mobile data is connected, sends two heartbeat
 * broadcasts. When the intent also carries networkProviderConnected, it schedules itself with a
 * repeating RTC_WAKEUP alarm that starts now and fires every 5 minutes on Wi-Fi or every 6 minutes
 * otherwise. The alarm's intent carries no extra, so runs started by the alarm only send
 * heartbeats and do not reschedule. Only the receiver's intents reset the interval.
 */
package com.renvodex.findmyfriends;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;

import java.util.Calendar;

public class FindMyFriendsGCMHeartBeatService extends IntentService {

	String tag = "FindMyFriendsGCMHeartBeatService";
	/**
	 * The same request code and intent make PendingIntent.getService return a matching
	 * PendingIntent, so setRepeating replaces the earlier alarm instead of adding a second one.
	 */
	private static final int GCM_SERVICE_ID = 1;
    IBinder mBinder;      // interface for clients that bind
    boolean mAllowRebind; // indicates whether onRebind should be used
    
	
	public FindMyFriendsGCMHeartBeatService() {
		super("com.renvodex.findmyfriends.FindMyFriendsGCMHeartBeatService");
	}

	@Override
	public void onCreate() {  
		
		super.onCreate();
		
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

        super.onStartCommand(intent, startId, startId);
		// The super call queues the intent for onHandleIntent; START_NOT_STICKY keeps a killed
		// service from being recreated.
		return START_NOT_STICKY;
	}
	
	@Override
	protected void onHandleIntent(Intent workingIntent) {
			
		// With no connection a run does nothing: it sends no heartbeat and does not reschedule.
		if (checkInternetConnection() == true) {
			
			if (workingIntent.hasExtra("networkProviderConnected") == true) {		
				
				myLog(tag,0, "GCM heartbeat; network provider is now = " + workingIntent.getExtras().getString("networkProviderConnected"));				
				
				// cancel/restart ,restart with new interval, GCM connection..				
				Intent i = new Intent(getBaseContext(), FindMyFriendsGCMHeartBeatService.class);

				PendingIntent pendingIntent = PendingIntent.getService(getBaseContext(), GCM_SERVICE_ID, i, 0);
				AlarmManager alarm = (AlarmManager)getSystemService(ALARM_SERVICE);
				
				// The first alarm fires at the current time, then repeats at the chosen interval.
				Calendar c = Calendar.getInstance();
		
		        // is WiFi-connected
				if (workingIntent.getExtras().getString("networkProviderConnected").contains("wifi")) {
					// every 5 min --> 300000 ms
					alarm.setRepeating(AlarmManager.RTC_WAKEUP, c.getTimeInMillis(), 300000, pendingIntent);					
				}				
				else {
					// every 6 min-->--> 360000 ms
					alarm.setRepeating(AlarmManager.RTC_WAKEUP, c.getTimeInMillis(), 360000, pendingIntent);	
					
				} 
				
			
			}
			
			// Both heartbeats are sent on every connected run, whether the alarm or the receiver
			// started it.
			sendBroadcast(new Intent("com.google.android.intent.action.GTALK_HEARTBEAT"));
			sendBroadcast(new Intent("com.google.android.intent.action.MCS_HEARTBEAT"));

	    	
		}
		
	}

	
	///////////////////////
	// Check Internet Con.
	///////////////////////
	
	public boolean checkInternetConnection()  {
		
		 boolean isConnected = false;

		 try {

			 ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
			 NetworkInfo networkInfoWifi = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			 NetworkInfo networkInfoMobile = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

			 // The network info is used without null checks. On a device where
			 // getNetworkInfo(TYPE_MOBILE) returns null this throws NullPointerException, and the
			 // catch returns false even when Wi-Fi is connected.
			 if ((networkInfoWifi.isAvailable() == false) && (networkInfoMobile.isAvailable() == false)) {
				 myLog(tag,2,"no internet available 1");
			 } else if ((networkInfoWifi.isConnected() == false) && (networkInfoMobile.isConnected() == false)) {
				 myLog(tag,2,"no internet available 2");
			 } else {
				 isConnected = true;
			 }

		 } catch (NullPointerException e)  {
			 myLog(tag,2,"no internet available 3");
		 }

		return isConnected;
	}
	
	////////////////
    // BIND
    ////////////////
	
	@Override
	public IBinder onBind(Intent intent) {
		// A client is binding to the service with bindService()
		return mBinder;
	}
    
    @Override
    public boolean onUnbind(Intent intent) {
    	// All clients have unbound with unbindService()
    	return mAllowRebind;
    }
    
    @Override
    public void onRebind(Intent intent) {
    	// A client is binding to the service with bindService(),
    	// after onUnbind() has already been called
    }

	@Override
	public void onDestroy() {

		super.onDestroy();
	}
	
	/////////////////////////
	// y/n - LOG-CAT
	/////////////////////////

	public void myLog(String myTag, int myType, String myMsg) {

	}

}
