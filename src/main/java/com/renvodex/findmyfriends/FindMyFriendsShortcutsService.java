/*
 * Opens the map on one close contact, named by the closeContactEmail extra, after looking that
 * contact up in the app database. The appIsRunning preference picks the route: when false,
 * FindMyFriendsMapView is launched as a new task with the contact's data as extras; when true, the
 * same data goes as a broadcast to FindMyFriendsAddContactToMapServiceReceiver. Both routes send
 * the action "location" with message "location_start" and report whether the widget, proximity or
 * map-zones keys were on the request. If the lookup returns null, nothing is started.
 */
package com.renvodex.findmyfriends;

import android.app.IntentService;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.IBinder;

public class FindMyFriendsShortcutsService extends IntentService {

	/**
	 * Left null, so onBind returns null to any binding client.
	 */
	IBinder mBinder;		// interface for clients that bind
	boolean mAllowRebind; 	// indicates whether onRebind should be used

	SharedPreferences userSettings;
	FindMyFriendsDBAdapter db;

	String tag = "FindMyFriendsShortcutsService";


	public FindMyFriendsShortcutsService() {
		super("com.renvodex.findmyfriends.FindMyFriendsShortcutsService");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		myLog(tag, 0, "onCreate");

	} // end onCreate


	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		super.onStartCommand(intent, startId, startId);

		return Service.START_NOT_STICKY;
	}


	@Override
	protected void onHandleIntent(Intent intent) {

		myLog(tag, 0, "onHandleIntent");

		Intent i;

		// Read on every intent, so appIsRunning reflects its value when the request is handled.
		userSettings = this.getSharedPreferences("userSettings", Context.MODE_PRIVATE);

		boolean appIsRunning = userSettings.getBoolean("appIsRunning", false);

		myLog(tag, 0, "appIsRunning = " + appIsRunning);

		String closeContactEmail = intent.getStringExtra("closeContactEmail");
		String currentUserEmail = userSettings.getString("currentUserEmail", "");

		myLog(tag, 0, "closeContactEmail = " + closeContactEmail);

		// Only the presence of each key counts; its value is ignored and it becomes a true or
		// false extra downstream.
		boolean widgetNotification = intent.hasExtra("widgetNotification");
		boolean proximityNotification = intent.hasExtra("proximityNotification");
		boolean mapZonesNotification = intent.hasExtra("mapZonesNotification");

		// get close contact data from db
		db = FindMyFriendsMainApplication.getDatabaseHelper();
		// The shared helper is opened first if it is closed, so the query below runs on an open
		// database.
		if (!db.isOpen()){
			db.open();
		}

		// Columns are read by position: 0 id, 1 nickname, 2 domain, 3 and 4 image URLs. The cursor
		// is read without being moved, so the adapter has to return it already on the contact's
		// row.
		Cursor closeContactData = db.getCloseContactDataForShortcut(closeContactEmail);

		String closeContactId = "";
		String closeContactNickname = "";
		String closeContactDomain = "";
		String closeContactImageURL = "";

		if (closeContactData == null) {
			myLog(tag, 2, "closeContactData = null");
		}
		else {

			closeContactId = closeContactData.getString(0);
			closeContactNickname = closeContactData.getString(1);
			closeContactDomain = closeContactData.getString(2);

			// contains rather than equals, so "Google+" also matches; a domain matching neither
			// leaves the image URL empty.
			if (closeContactDomain.contains("Google")) {
				closeContactImageURL = closeContactData.getString(3);
			}
			else if (closeContactDomain.contains("LinkedIn")) {
				closeContactImageURL = closeContactData.getString(4);
			}
			// Closed once the values are copied into strings, before either branch starts another
			// component.
			closeContactData.close();

			myLog(tag, 0, "closeContactId = " + closeContactId + ", closeContactNickname = " + closeContactNickname + ", closeContactDomain = " + closeContactDomain + ", closeContactImageURL = " + closeContactImageURL);

			if (appIsRunning == false) {

				// app not running, starting app and showing contact on map

				i = new Intent(getApplicationContext(), FindMyFriendsMapView.class);
				// This branch sends the string "1" as notificationId; the running-app branch sends
				// "0".
				i.putExtra("notificationId", "1");
				i.putExtra("contactNameToMap", closeContactNickname);
				i.putExtra("contactEmailToMap", closeContactEmail);
				i.putExtra("contactNetworkToMap", closeContactDomain);
				i.putExtra("contactActionToMap", "location");
				i.putExtra("contactMessageToMap", "location_start");
				i.putExtra("contactUserIdToMap", currentUserEmail);
				i.putExtra("contactSenderIdToMap", closeContactId);
				i.putExtra("contactSenderImageURLToMap", closeContactImageURL);
				i.putExtra("phoneSent", false);

				i.putExtra("proximityNotification", proximityNotification);
				i.putExtra("mapZonesNotification", mapZonesNotification);
				i.putExtra("widgetNotification", widgetNotification);

				i.setAction(Long.toString(System.currentTimeMillis()));
				// Needed because a Service, not an Activity, starts this activity.
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(i);

			}
			else { // app running, adding contact to map view

				i = new Intent(getApplicationContext(), FindMyFriendsAddContactToMapServiceReceiver.class);
				i.putExtra("contactNameToMap", closeContactNickname);
				i.putExtra("contactEmailToMap", closeContactEmail);
				i.putExtra("contactNetworkToMap", closeContactDomain);
				i.putExtra("contactActionToMap", "location");
				i.putExtra("contactMessageToMap", "location_start");
				i.putExtra("contactUserIdToMap", currentUserEmail);
				i.putExtra("contactSenderIdToMap", closeContactId);
				i.putExtra("contactSenderImageURLToMap", closeContactImageURL);
				i.putExtra("notificationId",String.valueOf(0));
				i.putExtra("waypointSent", false);
				i.putExtra("phoneSent", false);

				i.putExtra("proximityNotification", proximityNotification);
				i.putExtra("mapZonesNotification", mapZonesNotification);
				i.putExtra("widgetNotification", widgetNotification);

				// The time-based action makes each intent differ under Intent.filterEquals, so
				// getBroadcast with request code 0 makes a new PendingIntent instead of matching
				// an earlier one and overwriting its extras through FLAG_UPDATE_CURRENT.
				i.setAction(Long.toString(System.currentTimeMillis()));
				PendingIntent addContactPendingIntent= PendingIntent.getBroadcast(getApplicationContext(), 0, i, PendingIntent.FLAG_UPDATE_CURRENT);

				try {
					// Fired at once from this process; a CanceledException is only printed, and
					// the contact is then not added.
					addContactPendingIntent.send(getApplicationContext(), 0, i);
				}
				catch (PendingIntent.CanceledException e) {
					e.printStackTrace();
				}

			} // end else if app not already running

		} // end closeContactData not null

	} // end method


	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public boolean onUnbind(Intent intent) {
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


    public void myLog(String tag, int logLevel, String s) {
    }

} // end FindMyFriendsShortcutsService
