/*
 * Checks one contact's recordings screen against rows written straight into the app database:
 * three recordings over two days, the list of days, the map markers for the chosen day, and
 * deleting a day through the menu and its confirmation dialog. The screen takes the contact from
 * its start intent, so the extras must carry the same e-mail the rows were stored under.
 */
package com.renvodex.findmyfriends;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.widget.ListView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class RecordingsTest {

	@Test
	public void recordedDaysAreListedADayShowsItsPositionsAndDeletingADayRemovesItsRows() {
		// The rows must exist before the activity is set up, since it is built only afterwards and
		// the assertions expect them already on screen.
		FindMyFriendsDBAdapter db = FindMyFriendsMainApplication.getDatabaseHelper();
		db.addCloseContactToDB("id-2", "bob@example.com", "Bob", "Email", "enabled", "", "", null);
		// Two recordings on the older day and one on the newer. Positions are latitude and
		// longitude times a million, as the marker check shows: "40640000,22940000" becomes
		// LatLng(40.64, 22.94).
		db.addRecording("bob@example.com", "Bob", "Email", "1714550400000", "37980000,23720000", "12", "2024/05/01");
		db.addRecording("bob@example.com", "Bob", "Email", "1714551300000", "37981000,23721000", "8", "2024/05/01");
		db.addRecording("bob@example.com", "Bob", "Email", "1714636800000", "40640000,22940000", "20", "2024/05/02");

		Intent intent = new Intent(RuntimeEnvironment.getApplication(), FindMyFriendsRecordings.class)
				.putExtra("closeContactEmail", "bob@example.com")
				.putExtra("closeContactNickname", "Bob")
				.putExtra("closeContactNetworkId", "id-2")
				.putExtra("closeContactDomain", "Email");
		FindMyFriendsRecordings activity = Robolectric.buildActivity(FindMyFriendsRecordings.class, intent).setup().get();
		GoogleMap map = ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.recordingsMapView)).getMap();
		ListView dates = (ListView) activity.findViewById(R.id.recordingsDatesList);

		// newest day first, and shown
		assertEquals(2, dates.getAdapter().getCount());
		// Item 0 is the newer day, and the map already shows that day's single recording as one
		// marker.
		assertEquals("2024/05/02", dates.getAdapter().getItem(0));
		assertEquals(1, map.getMarkers().size());
		assertEquals(new LatLng(40.64, 22.94), map.getMarkers().get(0).getPosition());

		// Position 1 is the older day; its two recordings give two markers, and the subtitle joins
		// the nickname and the chosen day.
		dates.performItemClick(null, 1, 1);
		assertEquals(2, map.getMarkers().size());
		assertEquals("Bob, 2024/05/01", activity.getSupportActionBar().getSubtitle());

		// The delete item is clicked by its menu id, then confirmed with the dialog's positive
		// button.
		Shadows.shadowOf(activity).clickMenuItem(R.drawable.close_box_red);
		ShadowDialog.getLatestDialog().findViewById(R.id.customDialogPositiveBtn).performClick();
		// Once the older day's rows are gone, getDayRecordings gives null for it, the list falls
		// to one day and the map shows the remaining day's single marker.
		assertNull(db.getDayRecordings("bob@example.com", "2024/05/01"));
		assertEquals(1, dates.getAdapter().getCount());
		assertEquals(1, map.getMarkers().size());
	}
}
