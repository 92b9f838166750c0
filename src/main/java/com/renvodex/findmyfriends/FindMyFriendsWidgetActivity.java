/*
 * Handles the widget's lifecycle and its clicks. onUpdate reads the settings and calls
 * createWidget for each widget id. createWidget builds a fresh layout with click PendingIntents
 * and pushes it. Clicks come back through onReceive, which opens the shared database helper when a
 * branch needs it. It then either starts the matching activity or shows a localized toast, based
 * on open chats, the count of close contacts, or the recordings flag. The browser-sharing
 * broadcasts rebuild every listed widget and swap the browser button's image.
 */
package com.renvodex.findmyfriends;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.widget.RemoteViews;
import android.widget.Toast;

import java.util.HashMap;

/**
 * Home-screen widget. The chat, contacts, recordings and parking buttons broadcast back to this
 * class, and onReceive routes them by a word in the action. The location-to-browser button opens
 * its activity directly, whose LTB_ENABLED / LTB_DISABLED broadcasts set the button's image.
 */
public class FindMyFriendsWidgetActivity extends AppWidgetProvider {
	
	String tag = "FindMyFriendsWidgetActivity";
	/**
	 * createWidget appends "chat", "bg_contacts", "recordings" or "parking" to this prefix.
	 * onReceive matches them with contains, so each suffix must not appear inside an
	 * earlier-checked one or inside another action.
	 */
	public final static String ACTION_CLICKED = "com.renvodex.findmyfriends.CLICKED_";
	/**
	 * These two are matched exactly, unlike the click actions.
	 */
	public final static String ACTION_LTB_ENABLED = "com.renvodex.findmyfriends.LTB_ENABLED";
	public final static String ACTION_LTB_DISABLED = "com.renvodex.findmyfriends.LTB_DISABLED";
	
	boolean deviceIsTablet = false;
	
	Typeface appFonts;
	SharedPreferences userSettings;
	
	int appLanguage = 1; //english is default
	
	FindMyFriendsDBAdapter db2;
	
	HashMap <String,String> googleImageURLs = new HashMap<String,String>();
	HashMap <String,String> linkedInImageURLs = new HashMap<String,String>();
    
	@Override
	public void onEnabled(Context context) {
		
		super.onEnabled(context);
		myLog (tag, 0, "onEnabled()");
		AppWidgetManager mAppWidgetManager = AppWidgetManager.getInstance ( context );
		
	}
	
	@Override
	public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager,
	        int appWidgetId, Bundle newOptions) {
		
		myLog (tag, 0, "onAppWidgetOptionsChanged()");
		// createWidget already pushes its views for this id; the same views are then applied a
		// second time here.
		appWidgetManager.updateAppWidget(appWidgetId, createWidget(appWidgetManager, context, appWidgetId));
		
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
	
		// The base class dispatches the standard widget broadcasts to onUpdate, onEnabled and
		// onAppWidgetOptionsChanged, so those run before the click checks below.
		super.onReceive(context, intent) ;
		myLog (tag, 0, "onReceive() " + intent.getAction());
		
		db2 = FindMyFriendsMainApplication.getDatabaseHelper();
		
		//get user settings from SharedPrefs
		userSettings = context.getSharedPreferences("userSettings", context.MODE_PRIVATE);
		///////////////////////////////////////
		//get app language from sharedPrefs//
		////////////////////////////////////////
		appLanguage = userSettings.getInt("appLanguage", 1);
		
		RemoteViews widgetView = new RemoteViews(context.getPackageName(), R.layout.widget_layout);
		
		AppWidgetManager mAppWidgetManager = AppWidgetManager.getInstance ( context );
		
		if ( intent != null ) {
			
			String action = intent.getAction();
			
			//check for chat
			
			myLog (tag, 0, "chat action");
			// The match is by substring because click actions are ACTION_CLICKED plus a suffix.
			// The first branch that matches wins.
			if (action.contains ("chat")) {
				
				//open db
				if (!db2.isOpen()) {
					db2.open();
				}
				//check if there are any open chats
				if (db2.getOpenedChats() == null) {
					
					if (appLanguage == 1) {
						
						Toast.makeText(context, context.getString (R.string.en_openAppToChat), Toast.LENGTH_LONG).show();
					}
					else if (appLanguage == 2) {
						
						Toast.makeText(context, context.getString (R.string.el_openAppToChat), Toast.LENGTH_LONG).show();
					}
				}
				else {
				
					Intent callIntent = new Intent (context, FindMyFriendsChatReplyActivity.class);
					// The new-task flag is needed because the activity is started from a receiver
					// context rather than from an activity.
					callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					callIntent.putExtra("startedFromWidget", true);
					context.startActivity (callIntent);
				}
			}
			//check for "contacts show on map
			else if (action.contains ("bg_contacts")) {
				
				//open db
				if (!db2.isOpen()) {
					db2.open();
				}
				//check if there are > 0 contacts, 
				Cursor myCloseContactsList = db2.findAllCloseContacts();
				
				// The count is read before the cursor is closed, so the cursor can be released
				// before any activity starts.
				boolean hasCloseContacts = myCloseContactsList != null && myCloseContactsList.getCount() > 0;
				if (myCloseContactsList != null) {
					myCloseContactsList.close();
				}
				// With at least one close contact the contacts widget screen opens. Otherwise the
				// map view opens with the "openCloseContacts" extra.
				if (hasCloseContacts) {
				
					Intent callIntent = new Intent (context, FindMyFriendsBGContactsWidget.class);
					callIntent.putExtra("widgetNotification", true);
					callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity (callIntent);
				}
				//if no contacts go to map activity
				else {
					
					myLog (tag, 0, "bg_contacts, no contacts");
					Intent callIntent = new Intent (context, FindMyFriendsMapView.class);
					callIntent.putExtra("openCloseContacts", true);
					callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity (callIntent);
					
				}
			}
			else if (action.contains ("recordings")) {
				
				//open db
				if (!db2.isOpen()) {
					db2.open();
				}
				
				// When recordings are disabled, the user gets a toast and is then sent to the map
				// view with the "openCloseContactsRecordings" extra.
				boolean recordingsEnabled = db2.checkIfRecordingsAreEnabled();
				
				if (recordingsEnabled) {
					
					Intent callIntent = new Intent (context, FindMyFriendsRecordingsWidget.class);
					callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity (callIntent);
				}
				//if recordings are disabled go to map activity
				else {
					
					myLog (tag, 0, "recordings, no contacts");
					if (appLanguage == 1) {
						
						Toast.makeText(context, context.getString (R.string.en_recordingsEnableRecs), Toast.LENGTH_LONG).show();
					}
					else if (appLanguage == 2) {
						
						Toast.makeText(context, context.getString (R.string.el_recordingsEnableRecs), Toast.LENGTH_LONG).show();
					}
					Intent callIntent = new Intent (context, FindMyFriendsMapView.class);
					callIntent.putExtra("openCloseContactsRecordings", true);
					callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity (callIntent);
					
				}
			}
			//check for parking
			else if (action.contains ("parking")) {
				
				Intent callIntent = new Intent (context, FindMyFriendsParking.class);
				callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				callIntent.putExtra("startedFromWidget", true);
				context.startActivity (callIntent);
				
			}
			//browser sharing switched on or off: show it on every widget
			else if (action.equals (ACTION_LTB_ENABLED) || action.equals (ACTION_LTB_DISABLED)) {
				
				// The whole widget is sent again with its buttons, as an update replaces all of it.
				for (int widgetId : intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS)) {
					widgetView = createWidget(mAppWidgetManager, context, widgetId);
					// ENABLED selects the "on" image and DISABLED the "off" one. Because the views
					// are rebuilt, the click handlers survive the update.
					widgetView.setImageViewResource(R.id.locationToBrowserButton, action.equals (ACTION_LTB_ENABLED) ? R.drawable.widget_browser_on : R.drawable.widget_browser_off);
					mAppWidgetManager.updateAppWidget(widgetId, widgetView);
				}
			}

		}
	}
	
	@Override
	public void onUpdate (Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
	
		myLog (tag, 0, "onUpdate");
		
		userSettings = context.getSharedPreferences("userSettings", context.MODE_PRIVATE);
		///////////////////////////////////////
		//get app language from sharedPrefs//
		////////////////////////////////////////
		appLanguage = userSettings.getInt("appLanguage", 1);
		
		deviceIsTablet = context.getResources().getBoolean(R.bool.isTablet);
		myLog (tag, 0, "deviceIsTablet = " + deviceIsTablet);
		
		appFonts = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Light.ttf");
		
		//appWidgetId is the widget id assigned from Android
		int currentWidgetId; 
        for (int i=0; i< appWidgetIds.length; i++) {
        	
        	currentWidgetId = appWidgetIds[i];
        	myLog (tag, 0, "currentWidgetId = " + currentWidgetId);
        	// createWidget pushes the views itself, so its return value is not needed here.
        	createWidget(appWidgetManager, context, currentWidgetId);
        }
        
	}
	
	/**
	 * Builds a new layout, wires all five buttons and pushes it to one widget id. It returns the
	 * views so a caller can change them and push again. All PendingIntents use request code 0, but
	 * the four broadcasts carry different actions, so the system keeps them as separate
	 * PendingIntents rather than merging them. The browser button's image is not set here, so it
	 * shows the layout's own image until a browser-sharing broadcast arrives.
	 */
	public RemoteViews createWidget (AppWidgetManager appWidgetManager, Context context, int currentWidgetId) {
		
		RemoteViews widgetView = new RemoteViews(context.getPackageName(), R.layout.widget_layout);
		
		Intent chatIntent = new Intent(context, FindMyFriendsWidgetActivity.class);
		chatIntent.setAction(ACTION_CLICKED + "chat");
		PendingIntent chatPendingIntent = PendingIntent.getBroadcast(context, 0, chatIntent, 0);
		widgetView.setOnClickPendingIntent(R.id.startChatButton, chatPendingIntent);
		
		//bg contacts
		Intent bgContactsIntent = new Intent(context, FindMyFriendsWidgetActivity.class);
		bgContactsIntent.setAction(ACTION_CLICKED + "bg_contacts");
		PendingIntent bgContactsPendingIntent = PendingIntent.getBroadcast(context, 0, bgContactsIntent, 0);
		widgetView.setOnClickPendingIntent(R.id.launchFavoritesButton, bgContactsPendingIntent);
		
		//location to browser
		Intent locationToBrowserIntent = new Intent (context, FindMyFriendsLocationToBrowser.class);
		// With SINGLE_TOP and CLEAR_TOP, an existing instance of the activity is brought to the
		// top and reused instead of a new one being stacked.
		locationToBrowserIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// This button starts an activity directly instead of broadcasting back to this provider,
		// so onReceive never sees its clicks.
		PendingIntent locationToBrowserPendingIntent = PendingIntent.getActivity(context, 0, locationToBrowserIntent, 0);
		widgetView.setOnClickPendingIntent(R.id.locationToBrowserButton, locationToBrowserPendingIntent);
		
		Intent recordingsIntent = new Intent(context, FindMyFriendsWidgetActivity.class);
		recordingsIntent.setAction(ACTION_CLICKED + "recordings");
		PendingIntent recordingsPendingIntent = PendingIntent.getBroadcast(context, 0, recordingsIntent, 0);
		widgetView.setOnClickPendingIntent(R.id.recordingsButton, recordingsPendingIntent);
		
		Intent parkingIntent = new Intent(context, FindMyFriendsWidgetActivity.class);
		parkingIntent.setAction(ACTION_CLICKED + "parking");
		PendingIntent parkingPendingIntent = PendingIntent.getBroadcast(context, 0, parkingIntent, 0);
		widgetView.setOnClickPendingIntent(R.id.parkingButton, parkingPendingIntent);
		
		appWidgetManager.updateAppWidget(currentWidgetId, widgetView);
		return widgetView;
	}
	
	/**
	 * The body is empty, so logging here has no effect.
	 */
	public void myLog (String myTag, int verbose, String msg) {
	}
}
