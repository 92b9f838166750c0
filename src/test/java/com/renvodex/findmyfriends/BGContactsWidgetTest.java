/*
 * Checks the quick list of close contacts: it is empty with no contacts and shows one row with
 * name and photo per contact. The row's locate button opens the map on that contact while
 * appIsRunning is unset, and otherwise broadcasts to the add-to-map receiver. photo supplies a
 * small PNG that other tests also store as a contact picture.
 */
package com.renvodex.findmyfriends;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.io.ByteArrayOutputStream;

@RunWith(RobolectricTestRunner.class)
public class BGContactsWidgetTest {

	@Test
	public void quickListShowsEachContactWithItsPhotoAndLocateOpensTheMapOrTheAddToMapReceiver() {
		Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
				Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_CONTACTS, Manifest.permission.GET_ACCOUNTS);
		// no contacts yet
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), FindMyFriendsBGContactsWidget.class).putExtra("widgetNotification", true);
		// With an empty database the list has no rows.
		assertEquals(0, listOf(Robolectric.buildActivity(FindMyFriendsBGContactsWidget.class, intent).setup().get()).getChildCount());

		FindMyFriendsDBAdapter db = FindMyFriendsMainApplication.getDatabaseHelper();
		db.addCloseContactToDB("fb-7", "cy@example.com", "Cy", "Facebook", "enabled", "", "", photo());
		// A second activity is built after the insert, and the first activity's empty list is not
		// reused.
		FindMyFriendsBGContactsWidget activity = Robolectric.buildActivity(FindMyFriendsBGContactsWidget.class, intent).setup().get();
		RecyclerView list = listOf(activity);
		assertEquals(1, list.getChildCount());
		assertEquals("Cy", ((TextView) list.getChildAt(0).findViewById(R.id.CONTACT_name)).getText().toString());
		assertNotNull(((ImageView) list.getChildAt(0).findViewById(R.id.CONTACT_image)).getDrawable());

		// app not running: the map opens on the contact
		list.getChildAt(0).findViewById(R.id.CONTACT_record).performClick();
		Intent map = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(FindMyFriendsMapView.class.getName(), map.getComponent().getClassName());
		assertEquals("cy@example.com", map.getStringExtra("contactEmailToMap"));
		assertEquals("fb-7", map.getStringExtra("contactSenderIdToMap"));
		// The map receives the email, the network id and the message location_start as extras.
		assertEquals("location_start", map.getStringExtra("contactMessageToMap"));

		// app running: the request goes to the add-to-map receiver
		activity.getSharedPreferences("userSettings", 0).edit().putBoolean("appIsRunning", true).commit();
		list.getChildAt(0).findViewById(R.id.CONTACT_record).performClick();
		boolean sent = false;
		// Only broadcasts addressed to the receiver class count, and if several match, the last
		// one's email decides.
		for (Intent broadcast : Shadows.shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
			if (broadcast.getComponent() != null
					&& broadcast.getComponent().getClassName().equals(FindMyFriendsAddContactToMapServiceReceiver.class.getName())) {
				sent = "cy@example.com".equals(broadcast.getStringExtra("contactEmailToMap"));
			}
		}
		assertTrue(sent);
	}

	private static RecyclerView listOf(FindMyFriendsBGContactsWidget activity) {
		return (RecyclerView) activity.findViewById(R.id.bgContactsWidgetMainList);
	}

	static byte[] photo() {
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		// Builds a 40 by 40 bitmap and compresses it as PNG. PNG is lossless, so the quality of
		// 100 has no effect.
		Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, stream);
		return stream.toByteArray();
	}
}
