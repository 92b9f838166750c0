/*
 * Drives the contact details screen to make a home-screen shortcut and then a pinned notification
 * for one contact, and follows both. The shortcut's activity starts the shortcuts service, which
 * opens the main map on the contact; the notification's remove action cancels it and resets a
 * stored id. The details screen reads the contact from shared preferences, so these are written
 * first. Results arrive later, so the test polls with short sleeps and idles the main looper.
 */
package com.renvodex.findmyfriends;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;


@RunWith(RobolectricTestRunner.class)
public class ShortcutTest {

	@Test
	public void homeScreenAndNotificationShortcutsOpenTheMapOnTheContactThroughTheShortcutsService() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		FindMyFriendsMainApplication.getDatabaseHelper()
				.addCloseContactToDB("fb-7", "cy@example.com", "Cy", "Facebook", "enabled", "", "", BGContactsWidgetTest.photo());
		// the contact as the quick list hands it to the details screen
		app.getSharedPreferences("userSettings", 0).edit()
				.putString("friendsListToDetailsEncodedImage", Base64.encodeToString(BGContactsWidgetTest.photo(), Base64.DEFAULT))
				.putString("friendsListToDetailsTmpContactId", "fb-7")
				.putString("friendsListToDetailsTmpContactNickname", "Cy")
				.putString("friendsListToDetailsTmpContactDomain", "Facebook")
				.putString("friendsListToDetailsTmpContactEmail", "cy@example.com").commit();
		FindMyFriendsBGContactDetails details = Robolectric.buildActivity(FindMyFriendsBGContactDetails.class).setup().get();

		details.findViewById(R.id.bgContactDetailsShortcutFAB).performClick();
		// The dialog's positive button makes the home-screen shortcut; the negative button, used
		// further down, pins a notification instead.
		ShadowDialog.getLatestDialog().findViewById(R.id.customDialogPositiveBtn).performClick();
		Intent install = null;
		// Polls up to 100 times at 50 ms, about five seconds, idling the main looper each round so
		// posted work runs; if the launcher broadcast never comes, install stays null and the next
		// assertion fails with a NullPointerException.
		for (int i = 0; i < 100 && install == null; i++) {
			Thread.sleep(50);
			Shadows.shadowOf(Looper.getMainLooper()).idle();
			for (Intent sent : Shadows.shadowOf(app).getBroadcastIntents()) {
				if ("com.android.launcher.action.INSTALL_SHORTCUT".equals(sent.getAction())) {
					install = sent;
				}
			}
		}
		assertEquals("Cy", install.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
		Intent shortcut = install.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
		// The shortcut targets FindMyFriendsShortcutActivity, not the map itself.
		assertEquals(FindMyFriendsShortcutActivity.class.getName(), shortcut.getComponent().getClassName());

		details.findViewById(R.id.bgContactDetailsShortcutFAB).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.customDialogNegativeBtn).performClick();
		ShadowNotificationManager notifications = Shadows.shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
		// Same polling as above, ending as soon as any notification is posted.
		for (int i = 0; i < 100 && notifications.size() == 0; i++) {
			Thread.sleep(50);
			Shadows.shadowOf(Looper.getMainLooper()).idle();
		}
		Notification pinned = notifications.getAllNotifications().get(0);
		// The ongoing flag keeps the user from swiping the notification away, which is why it
		// needs its own remove action.
		assertTrue((pinned.flags & Notification.FLAG_ONGOING_EVENT) != 0);
		assertEquals("cy@example.com", Shadows.shadowOf(pinned.contentIntent).getSavedIntent().getStringExtra("closeContactEmail"));
		// The first action is expected to be the remove action, found by its title.
		assertEquals(app.getString(R.string.en_settingsRemoveNotificationShortcut), pinned.actions[0].title.toString());

		// tapping the shortcut: its activity hands the contact to the service, which opens the map on it
		Robolectric.buildActivity(FindMyFriendsShortcutActivity.class, shortcut).create();
		// The service's onHandleIntent is called directly on the test thread, so the map activity
		// it starts can be read right after.
		Intent serviceIntent = Shadows.shadowOf(app).getNextStartedService();
		Robolectric.buildIntentService(FindMyFriendsShortcutsService.class, serviceIntent).create().get().onHandleIntent(serviceIntent);
		Intent map = Shadows.shadowOf(app).getNextStartedActivity();
		assertEquals(FindMyFriendsMapView.class.getName(), map.getComponent().getClassName());
		assertEquals("cy@example.com", map.getStringExtra("contactEmailToMap"));
		assertEquals("fb-7", map.getStringExtra("contactSenderIdToMap"));
		assertEquals("Cy", map.getStringExtra("contactNameToMap"));

		// the notification's remove action
		Robolectric.buildActivity(FindMyFriendsRemoveNotificationShortcutActivity.class,
				Shadows.shadowOf(pinned.actions[0].actionIntent).getSavedIntent()).create();
		// Default -1 tells a missing key apart from the stored id reset to 0.
		assertEquals(0, notifications.size());
		assertEquals(0, app.getSharedPreferences("userSettings", 0).getInt("shortcutToNotificationId", -1));
	}
}
