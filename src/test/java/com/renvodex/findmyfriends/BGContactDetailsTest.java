/*
 * Covers the contact details screen reached from the quick list's photo: its chat, proximity and
 * recordings buttons, and the layout of the recordings dialog. Each test stores a close contact,
 * builds the quick list, clicks the first row's photo and builds the details screen from the
 * intent that click started. The details screen therefore gets exactly the extras the list sends.
 * Results are read back from the database helper and from the screen's texts.
 */
package com.renvodex.findmyfriends;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class BGContactDetailsTest {

	@Test
	public void detailsOpenTheChatStoreTheProximitySwitchRecordingAndDeleteRecordings() {
		Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
				Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_CONTACTS, Manifest.permission.GET_ACCOUNTS);
		FindMyFriendsDBAdapter db = FindMyFriendsMainApplication.getDatabaseHelper();
		// The network id differs from the email, so the chat intent below shows that each extra
		// comes from its own field.
		db.addCloseContactToDB("fb-7", "cy@example.com", "Cy", "Facebook", "enabled", "", "", BGContactsWidgetTest.photo());
		// A stored recording gives the delete step at the end something to remove.
		db.addRecording("cy@example.com", "Cy", "Facebook", "1714550400000", "37980000,23720000", "12", "2024/05/01");

		// The signed-in user's email becomes the chat intent's senderEmail.
		RuntimeEnvironment.getApplication().getSharedPreferences("userSettings", 0).edit()
				.putString("currentUserEmail", "owner@example.com").commit();
		// opened from the quick list's photo, the main map not running
		Activity list = Robolectric.buildActivity(FindMyFriendsBGContactsWidget.class).setup().get();
		((RecyclerView) list.findViewById(R.id.bgContactsWidgetMainList)).getChildAt(0).findViewById(R.id.CONTACT_image).performClick();
		Intent opened = Shadows.shadowOf(list).getNextStartedActivity();
		FindMyFriendsBGContactDetails details = Robolectric.buildActivity(FindMyFriendsBGContactDetails.class, opened).setup().get();

		details.findViewById(R.id.bgContactDetailsChatFAB).performClick();
		Intent chat = Shadows.shadowOf(details).getNextStartedActivity();
		assertEquals(FindMyFriendsChatReplyActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals("cy@example.com", chat.getStringExtra("receiverEmail"));
		assertEquals("fb-7", chat.getStringExtra("receivedNetworkId"));
		assertEquals("owner@example.com", chat.getStringExtra("senderEmail"));
		// Opening a chat also records it in the database as an opened chat.
		assertTrue(db.checkIfOpenedChatExists("cy@example.com"));

		details.findViewById(R.id.bgContactDetailsProximityFAB).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		((SeekBar) dialog.findViewById(R.id.customDialogSeekbar)).setProgress(250);
		dialog.findViewById(R.id.customDialogPositiveBtn).performClick();
		assertEquals("250:-", db.getCloseContactProximity("cy@example.com"));
		assertEquals(details.getString(R.string.en_bgContactDetailsProximity) + " \n(250 m)",
				((TextView) details.findViewById(R.id.bgContactDetailsProximityText)).getText().toString());

		// the recordings dialog's middle button starts recording, then stops it
		clickRecordingsDialog(details, R.id.customDialogNegativeBtn);
		assertTrue(db.checkIfCloseContactIsRecorded("cy@example.com"));
		clickRecordingsDialog(details, R.id.customDialogNegativeBtn);
		assertFalse(db.checkIfCloseContactIsRecorded("cy@example.com"));

		clickRecordingsDialog(details, R.id.customDialogNeutralBtn);
		// Deleting asks for confirmation in a second dialog, and its positive button removes all
		// of the contact's recordings.
		ShadowDialog.getLatestDialog().findViewById(R.id.customDialogPositiveBtn).performClick();
		assertFalse(db.checkIfCloseContactHasRecordings("cy@example.com"));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE) // measures the buttons' words as drawn
	public void recordingsDialogShowsItsThreeButtonsWholeOnNarrowAndWideScreens() {
		FindMyFriendsMainApplication.getDatabaseHelper()
				.addCloseContactToDB("fb-7", "cy@example.com", "Cy", "Facebook", "enabled", "", "", BGContactsWidgetTest.photo());
		// A narrow 320dp screen and a wider 411dp screen are both checked, and each pass builds
		// its own activities under the new qualifiers.
		for (String screen : new String[] {"w320dp-h640dp", "w411dp-h800dp"}) {
			RuntimeEnvironment.setQualifiers(screen);
			Activity list = Robolectric.buildActivity(FindMyFriendsBGContactsWidget.class).setup().get();
			((RecyclerView) list.findViewById(R.id.bgContactsWidgetMainList)).getChildAt(0).findViewById(R.id.CONTACT_image).performClick();
			Robolectric.buildActivity(FindMyFriendsBGContactDetails.class, Shadows.shadowOf(list).getNextStartedActivity()).setup().get()
					.findViewById(R.id.bgContactDetailsRecordingsFAB).performClick();
			// Idling lets the dialog finish layout, so the buttons have their final sizes before
			// they are measured.
			ShadowLooper.idleMainLooper();
			for (int button : new int[] {R.id.customDialogNeutralBtn, R.id.customDialogNegativeBtn, R.id.customDialogPositiveBtn}) {
				// Each of the three buttons is checked in turn.
				Views.assertShownWhole(ShadowDialog.getLatestDialog().findViewById(button));
			}
		}
	}

	/**
	 * Reopens the dialog on every call, so getLatestDialog returns the one just opened.
	 */
	private static void clickRecordingsDialog(Activity details, int button) {
		details.findViewById(R.id.bgContactDetailsRecordingsFAB).performClick();
		ShadowDialog.getLatestDialog().findViewById(button).performClick();
	}
}
