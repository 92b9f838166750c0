/*
 * Robolectric tests cover the parking, home-location and location-to-browser screens, starting
 * most of them the way the map's action bar does. They check what the screens leave in the
 * userSettings preferences, the notification manager and the backend. subscribedUser runs first in
 * each test: it signs the user in, sets a subscription ending tomorrow, grants the location and
 * contacts permissions and turns GPS on. locate then feeds a GPS fix through the shadow location
 * manager and idles the main looper so listeners see it, and confirm and clickShare press buttons
 * of the latest dialog. JUnit builds a new instance per test, so the fields are fetched afresh
 * each time.
 */
package com.renvodex.findmyfriends;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.widget.EditText;

import com.facebook.share.model.ShareContent;
import com.facebook.share.widget.ShareDialog;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class MapToolsTest {

	Application app = RuntimeEnvironment.getApplication();
	SharedPreferences settings = app.getSharedPreferences("userSettings", 0);
	NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);

	// A user whose subscription runs till tomorrow, on a device with location on and granted.
	void subscribedUser(String email) {
		// One day ahead is 86,400,000 ms, formatted as yyyy-MM-dd.
		settings.edit().putString("currentUserEmail", email)
				.putString("subscriptionEndDate", new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis() + 86400000L)))
				.commit();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
				Manifest.permission.GET_ACCOUNTS, Manifest.permission.READ_CONTACTS);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
	}

	void locate(double lat, double lon) {
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(lat);
		fix.setLongitude(lon);
		// An accuracy of 5 m and the current time make the fix precise and recent.
		fix.setAccuracy(5);
		fix.setTime(System.currentTimeMillis());
		shadowOf(lm).simulateLocation(fix);
		idle();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void confirm() {
		ShadowDialog.getLatestDialog().findViewById(R.id.customDialogPositiveBtn).performClick();
	}

	static void clickShare(int button) {
		ShadowDialog.getLatestDialog().findViewById(button).performClick();
	}

	// The ongoing notification Parking leaves behind.
	Notification parkingNotification() {
		// Fails unless exactly one notification is showing.
		assertEquals(1, shadowOf(nm).getAllNotifications().size());
		return shadowOf(nm).getAllNotifications().get(0);
	}

	@Test
	public void parkTheCarFindItAgainShareItAndUnpark() {
		subscribedUser("me@example.com");
		FindMyFriendsMapView map = Robolectric.buildActivity(FindMyFriendsMapView.class,
				new Intent(app, FindMyFriendsMapView.class)).setup().get();
		idle();
		((Toolbar) map.findViewById(android.support.v7.appcompat.R.id.action_bar)).getMenu()
				.performIdentifierAction(R.drawable.parking, 0);
		ActivityController<FindMyFriendsParking> first = Robolectric.buildActivity(FindMyFriendsParking.class,
				shadowOf(app).getNextStartedActivity()).setup();
		idle();
		locate(38.7223, -9.1393);
		// The spot is stored as the note, a newline, then text ending in -latitude-longitude, here
		// -38.7223--9.1393.
		first.get().findViewById(R.id.parkingSetParingFAB).performClick();
		((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.customDialogEditText)).setText("Level 2");
		confirm();
		assertTrue(settings.getString("parkingSpot", ""), settings.getString("parkingSpot", "").matches("Level 2\n.*-38.7223--9.1393"));

		// Leaving posts the ongoing notification; it brings the screen back with the spot.
		first.get().onBackPressed();
		assertTrue(parkingNotification().extras.getCharSequence(Notification.EXTRA_TEXT).toString().contains("Level 2"));
		// The first screen is destroyed before the notification's intent reopens Parking, whose
		// marker sits at the stored spot; reopening removes the notification.
		first.pause().stop().destroy();
		FindMyFriendsParking parking = Robolectric.buildActivity(FindMyFriendsParking.class,
				shadowOf(parkingNotification().contentIntent).getSavedIntent()).setup().get();
		assertEquals(new LatLng(38.7223, -9.1393), parking.parkingMarker.getPosition());
		assertTrue(parking.parkingMarker.getTitle().startsWith("Level 2\n"));
		assertTrue(shadowOf(nm).getAllNotifications().isEmpty());

		// A long press parks there instead.
		parking.parkingMapViewTmp.getOnMapLongClickListener().onMapLongClick(new LatLng(38.71, -9.14));
		// Moving the spot by long press takes two confirmations.
		confirm();
		confirm();
		assertTrue(settings.getString("parkingSpot", "").endsWith("-38.71--9.14"));
		assertEquals(new LatLng(38.71, -9.14), parking.parkingMarker.getPosition());

		parking.parkingMapViewTmp.getOnInfoWindowClickListener().onInfoWindowClick(parking.parkingMarker);
		confirm();
		// The info window plus a confirmation opens a maps.google.com query of latitude,longitude
		// followed by the label in parentheses.
		assertTrue(shadowOf(parking).getNextStartedActivity().getDataString().startsWith("http://maps.google.com/maps?q=38.71,-9.14("));
		shadowOf(parking).clickMenuItem(R.drawable.share_white);
		clickShare(R.id.customDialogBtn2);
		assertTrue(shadowOf(parking).getNextStartedActivity().getStringExtra("sms_body").contains("maps?q=38.71,-9.14("));
		clickShare(R.id.customDialogBtn1);
		// The e-mail button starts a chooser, and the e-mail intent itself travels in
		// EXTRA_INTENT.
		Intent email = shadowOf(parking).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(email.getStringExtra(Intent.EXTRA_TEXT).contains("maps?q=38.71,-9.14("));

		shadowOf(parking).clickMenuItem(R.drawable.close_box_red);
		confirm();
		// The default "-" tells a cleared spot, stored as "", apart from a missing key.
		assertEquals("", settings.getString("parkingSpot", "-"));
		assertFalse(parking.parkingMapViewTmp.getMarkers().contains(parking.parkingMarker));

		// The notification's remove action forgets a spot too.
		parking.parkingMapViewTmp.getOnMapLongClickListener().onMapLongClick(new LatLng(38.72, -9.13));
		confirm();
		parking.onBackPressed();
		// The notification's first action opens the removal activity, and creating it is enough to
		// clear both the notification and the spot.
		Robolectric.buildActivity(FindMyFriendsRemoveNotificationParkingActivity.class,
				shadowOf(parkingNotification().actions[0].actionIntent).getSavedIntent()).create();
		assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
		assertEquals("", settings.getString("parkingSpot", "-"));
	}

	@Test
	public void homeIsSetByALongPressOrTheCurrentPositionAndParkingShowsIt() {
		subscribedUser("me@example.com");
		ActivityController<FindMyFriendsShowHomeLocation> controller = Robolectric.buildActivity(
				FindMyFriendsShowHomeLocation.class, new Intent(app, FindMyFriendsShowHomeLocation.class)).setup();
		FindMyFriendsShowHomeLocation home = controller.get();
		idle();
		locate(37.5, 23.25);
		home.showHomeLocationMapViewTmp.getOnMapLongClickListener().onMapLongClick(new LatLng(37.25, 23.5));
		assertEquals(37250000, settings.getInt("homeLat", 0));
		assertEquals(23500000, settings.getInt("homeLon", 0));

		shadowOf(home).clickMenuItem(R.drawable.home);
		home.onBackPressed();
		assertEquals(37500000, settings.getInt("homeLat", 0));
		assertEquals(23250000, settings.getInt("homeLon", 0));
		controller.pause().stop().destroy();

		FindMyFriendsParking parking = Robolectric.buildActivity(FindMyFriendsParking.class,
				new Intent(app, FindMyFriendsParking.class)).setup().get();
		Marker marker = parking.parkingMapViewTmp.getMarkers().get(0);
		assertEquals("home", marker.getSnippet());
		assertEquals(new LatLng(37.5, 23.25), marker.getPosition());
	}

	@Test
	public void sharingToABrowserRegistersATokenUploadsEachFixAndSwitchingOffClearsIt() throws Exception {
		BackendServer backend = BackendServer.start();
		subscribedUser("ltb@example.com");
		FindMyFriendsMapView map = Robolectric.buildActivity(FindMyFriendsMapView.class,
				new Intent(app, FindMyFriendsMapView.class)).setup().get();
		idle();
		((Toolbar) map.findViewById(android.support.v7.appcompat.R.id.action_bar)).getMenu()
				.performIdentifierAction(R.drawable.red_marker, 0);
		ActivityController<FindMyFriendsLocationToBrowser> controller = Robolectric.buildActivity(
				FindMyFriendsLocationToBrowser.class, shadowOf(app).getNextStartedActivity()).setup();
		FindMyFriendsLocationToBrowser ltb = controller.get();
		ltb.findViewById(R.id.locationToBrowserButton).performClick();
		for (int i = 0; i < 100 && shadowOf(app).peekNextStartedService() == null; i++) {
			Thread.sleep(100);
		}
		String token = settings.getString("webSessionIdStr", "-");
		assertTrue(token, token.matches("[0-9a-f]+"));
		assertEquals(token, backend.webLocationOf("ltb@example.com"));

		final Intent started = shadowOf(app).getNextStartedService();
		final FindMyFriendsLocationToBrowserService service = Robolectric
				.buildIntentService(FindMyFriendsLocationToBrowserService.class, started).create().get();
		// onHandleIntent runs on its own thread because it keeps running until sharing stops; the
		// wait for its location request keeps the fix from being sent before the service listens.
		Thread worker = new Thread(() -> service.onHandleIntent(started));
		worker.start();
		for (int i = 0; i < 100 && service.locationrequest == null; i++) {
			Thread.sleep(100);
			idle();
		}
		locate(37.5, 23.25);
		for (int i = 0; i < 100 && backend.webPositionOf("ltb@example.com").isEmpty(); i++) {
			Thread.sleep(100);
		}
		assertTrue(backend.webPositionOf("ltb@example.com").startsWith("37500000,23250000,"));

		// Each share button hands on the link with the token.
		idle();
		ltb.findViewById(R.id.locationToBrowserSendLinkText).performClick();
		// The shared link ends with the app's version code and the token.
		String link = "/web_map.html?av=" + app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode
				+ "&afid=" + token;
		clickShare(R.id.customDialogBtn1);
		List<ShareContent> shared = ShareDialog.getShown();
		assertTrue(shared.get(shared.size() - 1).getContentUrl().toString().endsWith(link));
		clickShare(R.id.customDialogBtn2);
		assertTrue(shadowOf(ltb).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT).contains(link));
		clickShare(R.id.customDialogBtn3);
		Intent email = shadowOf(ltb).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(email.getStringExtra(Intent.EXTRA_TEXT).contains(link));
		clickShare(R.id.customDialogBtn4);
		assertTrue(shadowOf(ltb).getNextStartedActivity().getStringExtra("sms_body").contains(link));

		// Switching off: the service hears of it with the next fix, clears the token and stops.
		ltb.findViewById(R.id.locationToBrowserButton).performClick();
		confirm();
		// The service only learns of the switch-off with its next fix, so one is sent; join waits
		// up to 20 s for it to clear the token and stop.
		locate(37.51, 23.26);
		worker.join(20000);
		assertEquals("-", backend.webLocationOf("ltb@example.com"));
		assertTrue(shadowOf(service).isStoppedBySelf());
		// The screen finishes only after the service stops, so it is polled with idles.
		for (int i = 0; i < 50 && !ltb.isFinishing(); i++) {
			Thread.sleep(100);
			idle();
		}
		assertTrue(ltb.isFinishing());
		controller.pause();
	}

	@Test
	public void aLapsedSubscriptionKeepsBrowserSharingOff() {
		subscribedUser("lapsed@example.com");
		settings.edit().putString("subscriptionEndDate", "2020-01-31").putBoolean("checkSubscription", true).commit();
		ActivityController<FindMyFriendsLocationToBrowser> controller = Robolectric.buildActivity(
				FindMyFriendsLocationToBrowser.class, new Intent(app, FindMyFriendsLocationToBrowser.class)).setup();
		controller.get().findViewById(R.id.locationToBrowserButton).performClick();
		assertEquals("disabled", controller.get().locationToBrowserButtonTmp.getTag());
		assertEquals("-", settings.getString("webSessionIdStr", "-"));
		assertNull(shadowOf(app).getNextStartedService());
		controller.pause();
	}
}
