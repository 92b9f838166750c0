/*
 * Checks the list of contacts that have recordings, opened from the main map's menu. Only the
 * contact marked for recording is listed, and its record button starts the recordings screen with
 * the contact's network id and a widget flag. That screen, built from the captured intent, then
 * shows the one stored position.
 */
package com.renvodex.findmyfriends;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.widget.TextView;

import com.google.android.gms.maps.SupportMapFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class RecordingsWidgetTest {

	@Test
	public void listShowsTheRecordedContactsAndEachOpensItsRecordings() {
		// Both location permissions are granted before the main map screen is set up below.
		Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
				Manifest.permission.ACCESS_FINE_LOCATION);
		FindMyFriendsDBAdapter db = FindMyFriendsMainApplication.getDatabaseHelper();
		db.addCloseContactToDB("fb-7", "cy@example.com", "Cy", "Facebook", "enabled", "", "", BGContactsWidgetTest.photo());
		// Dee is enabled but never marked for recording, so the list must leave her out; Cy is
		// marked with "1" and has one recording.
		db.addCloseContactToDB("dee@example.com", "dee@example.com", "Dee", "Email", "enabled", "", "", BGContactsWidgetTest.photo());
		db.updateCloseContactRecording("cy@example.com", "1");
		db.addRecording("cy@example.com", "Cy", "Facebook", "1714550400000", "37980000,23720000", "12", "2024/05/01");

		// from the main map's menu
		Menu menu = AppSettingsTest.menu(Robolectric.buildActivity(FindMyFriendsMapView.class).setup().get());
		// The menu item whose title equals the recordings title carries the intent the list is
		// started with; if no title matches, fromMap stays null.
		Intent fromMap = null;
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getTitle().toString().equals(RuntimeEnvironment.getApplication().getString(R.string.en_recordingsWidgetTitle))) {
				fromMap = menu.getItem(i).getIntent();
			}
		}
		Activity widget = Robolectric.buildActivity(FindMyFriendsRecordingsWidget.class, fromMap).setup().get();
		RecyclerView list = (RecyclerView) widget.findViewById(R.id.recordingsWidgetMainList);
		// Exactly one laid-out row means Dee, who has no recording flag, was left out.
		assertEquals(1, list.getChildCount());
		assertEquals("Cy", ((TextView) list.getChildAt(0).findViewById(R.id.CONTACT_name)).getText().toString());

		// The row's record button starts the recordings screen instead of finishing the list.
		list.getChildAt(0).findViewById(R.id.CONTACT_record).performClick();
		Intent opened = Shadows.shadowOf(widget).getNextStartedActivity();
		assertEquals("fb-7", opened.getStringExtra("closeContactNetworkId"));
		assertTrue(opened.getBooleanExtra("startedFromWidget", false));
		// opened from the map, the list stays
		assertFalse(widget.isFinishing());
		// Building the recordings screen from the captured intent proves its extras are enough to
		// find Cy's single recording, drawn as one marker.
		FindMyFriendsRecordings recordings = Robolectric.buildActivity(FindMyFriendsRecordings.class, opened).setup().get();
		assertEquals(1, ((SupportMapFragment) recordings.getSupportFragmentManager().findFragmentById(R.id.recordingsMapView))
				.getMap().getMarkers().size());
	}
}
