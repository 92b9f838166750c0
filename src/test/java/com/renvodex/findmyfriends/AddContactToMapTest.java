/*
 * Robolectric test that sends the add-contact receiver two broadcasts built by request(). The
 * first sets friend_notification and open_find_on_map and expects the sender to be saved with name
 * and photo, a refresh-list broadcast, and the quick-list widget screen to open. The second has no
 * flags and expects the map screen to open with the contact's email, the action, and
 * addNewContactsReceiver set.
 */
package com.renvodex.findmyfriends;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.io.ByteArrayInputStream;

@RunWith(RobolectricTestRunner.class)
public class AddContactToMapTest {

	/**
	 * Registered below as a content stream, so the receiver can read the sender's photo through
	 * the content resolver.
	 */
	private static final String PHOTO = "content://com.android.contacts/contacts/5/photo";

	@Test
	public void friendNotificationSavesTheSenderAndRefreshesTheListOtherwiseTheMapOpensOnTheContact() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		FindMyFriendsDBAdapter db = FindMyFriendsMainApplication.getDatabaseHelper();
		// the sender's photo in the phone's contacts
		Shadows.shadowOf(app.getContentResolver()).registerInputStream(Uri.parse(PHOTO),
				new ByteArrayInputStream(BGContactsWidgetTest.photo()));
		app.sendBroadcast(request().putExtra("friend_notification", true).putExtra("open_find_on_map", true));
		// the sender is saved on a worker thread, which then opens the quick list on the main thread
		Intent opened = null;
		// Polls up to 100 times with 50 ms sleeps, about 5 seconds, idling the main looper each
		// time so the worker's posted start can run.
		for (int i = 0; i < 100 && opened == null; i++) {
			Thread.sleep(50);
			Shadows.shadowOf(Looper.getMainLooper()).idle();
			opened = Shadows.shadowOf(app).getNextStartedActivity();
		}
		assertEquals(FindMyFriendsBGContactsWidget.class.getName(), opened.getComponent().getClassName());
		assertEquals("Eve", db.getCloseContactName("eve@example.com"));
		// The stored photo bitmap must come back 160 pixels wide.
		assertEquals(160, db.getCloseContactPhoto("eve@example.com").getWidth());
		boolean refreshed = false;
		// ORs over every broadcast sent, so any single refresh broadcast passes the check.
		for (Intent sent : Shadows.shadowOf(app).getBroadcastIntents()) {
			refreshed |= "com.renvodex.findmyfriends.FindMyFriendMyFriendsList.REFRESHLIST".equals(sent.getAction());
		}
		assertTrue(refreshed);

		app.sendBroadcast(request());
		// One idle is enough here, since this path opens the map without the worker-thread wait
		// used above.
		Shadows.shadowOf(Looper.getMainLooper()).idle();
		Intent map = Shadows.shadowOf(app).getNextStartedActivity();
		assertEquals(FindMyFriendsMapView.class.getName(), map.getComponent().getClassName());
		assertEquals("eve@example.com", map.getStringExtra("contactEmailToMap"));
		assertEquals("location", map.getStringExtra("contactActionToMap"));
		assertTrue(map.getBooleanExtra("addNewContactsReceiver", false));
	}

	/**
	 * Base request shared by both broadcasts; the first adds its two flags on top.
	 */
	private static Intent request() {
		return new Intent(RuntimeEnvironment.getApplication(), FindMyFriendsAddContactToMapServiceReceiver.class)
				.putExtra("contactNameToMap", "Eve")
				.putExtra("contactEmailToMap", "eve@example.com")
				.putExtra("contactNetworkToMap", "Email")
				.putExtra("contactActionToMap", "location")
				.putExtra("contactMessageToMap", "location_start")
				.putExtra("contactUserIdToMap", "me@example.com")
				.putExtra("contactSenderIdToMap", "eve@example.com")
				.putExtra("contactSenderImageURLToMap", PHOTO)
				.putExtra("notificationId", "5");
	}
}
