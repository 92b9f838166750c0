/*
 * A Robolectric test that drives the zone editor FindMyFriendsMapZones for one close contact and
 * checks FindMyFriendsDBAdapter's zone rows. It works through the map's long-click and info-window
 * listeners and the dialogs they open. open() builds the screen with the contact's extras, mapOf()
 * reaches the map in its fragment, and addZone() plays the long press, name, type and radius
 * steps. Zones persist in the database across reopenings, so the steps depend on their order: Home
 * must exist before the duplicate-name and overlap checks.
 */
package com.renvodex.findmyfriends;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.SeekBar;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MapZonesTest {

	@Test
	public void zonesAddedOnTheMapAreStoredAndListedOverlapsAndRepeatedNamesAreRefusedAndDeletedOnesAreGone() {
		FindMyFriendsDBAdapter db = FindMyFriendsMainApplication.getDatabaseHelper();
		// The contact row whose network id "id-1" open() passes; zones are stored under its email.
		db.addCloseContactToDB("id-1", "ann@example.com", "Ann", "Email", "enabled", "", "", null);
		GoogleMap map = mapOf(open());

		// Progress 150 gives a radius of 50 + 150 = 200 m; the centre is stored as "lat,lon" text.
		addZone(map, new LatLng(37.98, 23.72), "Home", R.id.customDialogPositiveBtn, 150);
		assertEquals("37.98,23.72", db.getZoneCoordinates("Home", "ann@example.com"));
		assertEquals("200", db.getZoneRadius("Home", "ann@example.com"));
		assertEquals(1, map.getCircles().size());

		// the same name again: the name dialog stays open and nothing is stored
		Dialog nameDialog = addZone(map, new LatLng(38.5, 23.72), "Home", R.id.customDialogNegativeBtn, 150);
		assertSame(nameDialog, ShadowDialog.getLatestDialog());
		assertTrue(nameDialog.isShowing());
		// about 110 m from Home, a 200 m zone overlaps it
		FindMyFriendsMapZones activity = open();
		map = mapOf(activity);
		// 0.001° of latitude is about 111 m, which lies inside Home's 200 m radius, so Gym is
		// refused.
		addZone(map, new LatLng(37.981, 23.72), "Gym", R.id.customDialogNegativeBtn, 150);
		assertFalse(db.zoneNameExists("ann@example.com", "Gym"));
		// The refusal text ends with the name of the zone that is overlapped.
		assertTrue(activity.toastText.getText().toString().endsWith(" Home"));
		// At 38.5 there is no overlap; progress 0 gives a 50 m radius, and Gym is stored.
		addZone(map, new LatLng(38.5, 23.72), "Gym", R.id.customDialogNegativeBtn, 0);
		// The negative button's zone type is stored so that a query for "orange" returns Gym with
		// "orange" in column 1.
		assertEquals("orange", db.getAllZones("ann@example.com", "orange").getString(1));

		// reopened, the screen lists both; deleting Home takes it off the map and the table
		map = mapOf(open());
		// Both stored zones are read back and drawn as circles.
		assertEquals(2, map.getCircles().size());
		Marker home = map.getMarkers().get(0);
		assertEquals("Home", home.getTitle());
		// The info-window listener opens a confirmation dialog whose positive button deletes the
		// zone.
		map.getOnInfoWindowClickListener().onInfoWindowClick(home);
		ShadowDialog.getLatestDialog().findViewById(R.id.customDialogPositiveBtn).performClick();
		assertFalse(db.zoneNameExists("ann@example.com", "Home"));
		// The deletion updates the open map as well as the table, without reopening the screen.
		assertEquals(1, map.getCircles().size());
		assertEquals("Gym", map.getMarkers().get(0).getTitle());
	}

	/**
	 * The three extras identify the contact whose zones the screen edits; they match the row added
	 * in the test.
	 */
	private static FindMyFriendsMapZones open() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), FindMyFriendsMapZones.class)
				.putExtra("closeContactEmail", "ann@example.com")
				.putExtra("closeContactDomain", "Email")
				.putExtra("closeContactNetworkId", "id-1");
		return Robolectric.buildActivity(FindMyFriendsMapZones.class, intent).setup().get();
	}

	private static GoogleMap mapOf(FindMyFriendsMapZones activity) {
		// The map is taken from the fragment that holds R.id.mapZonesMapView.
		return ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.mapZonesMapView)).getMap();
	}

	/** Long press, name, type button, then the radius (50 m + progress) if the radius dialog comes. */
	private static Dialog addZone(GoogleMap map, LatLng center, String name, int typeButton, int progress) {
		// Calls the listener the screen registered, as a real long press would.
		map.getOnMapLongClickListener().onMapLongClick(center);
		// The latest dialog is the name dialog this long press opened.
		Dialog nameDialog = ShadowDialog.getLatestDialog();
		((EditText) nameDialog.findViewById(R.id.customDialogEditText)).setText(name);
		nameDialog.findViewById(typeButton).performClick();
		Dialog radiusDialog = ShadowDialog.getLatestDialog();
		// A refused name opens no new dialog, so the latest is still the name dialog and the
		// radius step is skipped.
		if (radiusDialog != nameDialog) {
			((SeekBar) radiusDialog.findViewById(R.id.customDialogSeekbar)).setProgress(progress);
			radiusDialog.findViewById(R.id.customDialogPositiveBtn).performClick();
		}
		// Returns the name dialog so the caller can check that it stays open after a refusal.
		return nameDialog;
	}
}
