/*
 * Runs the background jobs end to end against a local backend. These are the boot and alarm
 * receivers with the position upload service, the proximity service with its alerts, zone changes
 * and recordings, and the service that ends browser sharing when the map screen goes. Each test
 * stores the signed-in user and contacts, then triggers a broadcast or the map screen.
 * runStartedService then runs the started service, feeds it the device position and waits until it
 * stops itself. Other devices are simulated by request and shares, which call the backend over
 * HTTPS. Results are read from the backend, the database, alarms and notifications.
 */
package com.renvodex.findmyfriends;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowSettings;

import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class BackgroundJobsTest {

	Application app = RuntimeEnvironment.getApplication();
	FindMyFriendsDBAdapter db = FindMyFriendsMainApplication.getDatabaseHelper();
	/**
	 * JUnit builds a new instance of this class for each test method, so BackendServer.start is
	 * called once per test.
	 */
	BackendServer backend = BackendServer.start();
	AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
	NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);

	// The device's position: 38.0 N, 23.5 E, location and the permissions the services check allowed.
	@Before
	public void setUp() {
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
				Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_CONTACTS);
		ShadowSettings.setCanDrawOverlays(true);
		shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
	}

	void signedIn(String email) {
		app.getSharedPreferences("userSettings", 0).edit().putString("currentUserEmail", email).commit();
	}

	/**
	 * Runs the service the last broadcast started as the system does, gives the device its
	 * position once the service asks for it, and waits until the service stops itself.
	 */
	<T extends Service> T runStartedService(Class<T> cls) throws InterruptedException {
		// Idling first lets the broadcast receivers run, so the service they start is queued
		// before it is read below.
		shadowOf(Looper.getMainLooper()).idle();
		Intent intent = shadowOf(app).getNextStartedService();
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		// The service is created and started by hand, since Robolectric records started services
		// but does not run them.
		ServiceController<T> controller = Robolectric.buildService(cls, intent).create().startCommand(0, 1);
		boolean located = false;
		// Polls up to 300 times with a 100 ms sleep, about 30 seconds in all, so work on other
		// threads, such as network calls, can finish before the service stops.
		for (int i = 0; i < 300 && !shadowOf(controller.get()).isStoppedBySelf(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			// The position is given only once, and only after the service has registered a
			// network-provider listener; sent earlier, it would reach no listener.
			if (!located && !shadowOf(locationManager).getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER).isEmpty()) {
				Location here = new Location(LocationManager.NETWORK_PROVIDER);
				here.setLatitude(38.0);
				here.setLongitude(23.5);
				here.setAccuracy(20);
				here.setTime(System.currentTimeMillis());
				shadowOf(locationManager).simulateLocation(here);
				located = true;
			}
			Thread.sleep(100);
		}
		// A service that never stops itself fails here.
		assertTrue(shadowOf(controller.get()).isStoppedBySelf());
		controller.destroy();
		return controller.get();
	}

	/** What another device sends the backend. */
	void request(String script) throws Exception {
		KeyStore trusted = KeyStore.getInstance("BKS");
		// The client trusts the certificates in the app's bundled keystore, registered for https
		// on port 443 below.
		trusted.load(app.getResources().openRawResource(R.raw.fmfkeystore2045), "KEYSTORE_PASSWORD".toCharArray());
		DefaultHttpClient client = new DefaultHttpClient();
		client.getConnectionManager().getSchemeRegistry().register(new Scheme("https", new SSLSocketFactory(trusted), 443));
		// consumeContent releases the connection, and the response body is not read.
		client.execute(new HttpGet("https://appserver.example/findmyfriends/v0/" + script)).getEntity().consumeContent();
	}

	/** The contact's own app shares its position (micro-degrees) with the viewer. */
	void shares(String contact, String viewer, int latE6, int lonE6) throws Exception {
		// The comma between latitude and longitude is URL-encoded as %2C. The fixed timestamp
		// 1500000000000 is what the alert and recording checks expect later.
		request("upload_user_data_db.php?userDomainId=" + contact + "&userLatLon=" + latE6 + "%2C" + lonE6
				+ "&allFriendIds=" + viewer + "&timestamp=1500000000000&userAccuracy=12.0");
	}

	List<String> notificationTexts() {
		List<String> texts = new ArrayList<>();
		for (Notification n : shadowOf(notifications).getAllNotifications()) {
			// A notification without text adds the string null.
			texts.add(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)));
		}
		return texts;
	}

	static void assertDueIn(long ms, ScheduledAlarm alarm) {
		// Allows 10 seconds either way, since the alarm was set a moment before this check. For
		// example, 45 minutes is 2,700,000 ms.
		assertTrue(Math.abs(alarm.triggerAtTime - System.currentTimeMillis() - ms) < 10000);
	}

	@Test
	public void theBootAndAlarmBroadcastsUploadThePositionForEachEnabledContactAndReArmTheAlarm() throws Exception {
		signedIn("me-bg@example.com");
		app.getSharedPreferences("userSettings", 0).edit()
				.putInt("userPositionUploadToCloseContacts", 45).putBoolean("bgLocation", true).commit();
		db.addCloseContactToDB("id-ann", "ann-bg@example.com", "Ann", "Email", "disabled", "", "", null);

		// No enabled contact: the alarm is re-armed but nothing starts.
		app.sendBroadcast(new Intent(app, FindMyFriendsStartLocationReceiver.class));
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(app).getNextStartedService());

		db.updateCloseContactStatusToDB("id-ann", "enabled");
		db.addCloseContactToDB("id-bob", "bob-bg@example.com", "Bob", "Email", "enabled", "", "", null);
		db.addCloseContactToDB("id-cy", "cy-bg@example.com", "Cy", "Email", "disabled", "", "", null);
		// Boot completion arms one alarm and posts a notification listing the names of the two
		// enabled contacts, joined by a comma.
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		List<ScheduledAlarm> scheduled = shadowOf(alarms).getScheduledAlarms();
		assertEquals(1, scheduled.size());
		assertTrue(notificationTexts().contains(app.getString(R.string.en_NotificationText) + " Ann,Bob"));

		shadowOf(alarms).fireAlarm(scheduled.get(0));
		runStartedService(FindMyFriendsBGPositionUpload.class);
		// 38.0 and 23.5 degrees as micro-degrees give 38000000,23500000. Only the start of the
		// value is compared, since more fields follow.
		assertTrue(backend.positionOf("me-bg@example.com", "ann-bg@example.com").startsWith("38000000,23500000,"));
		assertTrue(backend.positionOf("me-bg@example.com", "bob-bg@example.com").startsWith("38000000,23500000,"));
		// The disabled contact gets no position, which reads back as the empty string.
		assertEquals("", backend.positionOf("me-bg@example.com", "cy-bg@example.com"));
		scheduled = shadowOf(alarms).getScheduledAlarms();
		assertEquals(1, scheduled.size());
		// After the upload there is still a single alarm, now due 45 minutes ahead.
		assertDueIn(45 * 60 * 1000, scheduled.get(0));
	}

	@Test
	public void theMapScreensStartRunsTheProximityCheckThatAlertsForAContactWithinTheRadiusOnly() throws Exception {
		signedIn("me-px@example.com");
		db.addCloseContactToDB("id-ann", "ann-px@example.com", "Ann", "Email", "enabled", "", "", null);
		db.addCloseContactToDB("id-bob", "bob-px@example.com", "Bob", "Email", "enabled", "", "", null);
		db.updateCloseContactProximity("ann-px@example.com", "500:-");
		db.updateCloseContactProximity("bob-px@example.com", "500:-");
		// With the 500 m radius set above, only the first contact is close enough to alert.
		shares("ann-px@example.com", "me-px@example.com", 38001000, 23500000); // about 110 m away
		shares("bob-px@example.com", "me-px@example.com", 38100000, 23500000); // about 11 km away

		// Starting the map screen starts the proximity check, and the service then re-arms itself
		// for 15 minutes later.
		Robolectric.buildActivity(FindMyFriendsMapView.class, new Intent(app, FindMyFriendsMapView.class)).setup();
		runStartedService(FindMyFriendsProximityService.class);
		assertDueIn(15 * 60 * 1000, shadowOf(alarms).getNextScheduledAlarm());

		// The alert ends with the shared timestamp formatted by the service's own getDate, so the
		// expected text does not depend on the test's time zone.
		String alert = "Ann " + app.getString(R.string.en_closeby) + " (" + new FindMyFriendsProximityService()
				.getDate(1500000000000L, "dd/MM/yyyy HH:mm") + ")";
		assertEquals(List.of(alert), notificationTexts());
		Cursor log = db.getLogTypeOfContact("proximity", "ann-px@example.com");
		assertEquals(1, log.getCount());
		assertEquals(alert, log.getString(6));
		assertNull(db.getLogTypeOfContact("proximity", "bob-px@example.com"));
		// Proximity is stored as radius:state. The check writes yes for the contact inside and no
		// for the one outside, replacing the initial -.
		assertEquals("500:yes", db.getCloseContactProximity("ann-px@example.com"));
		assertEquals("500:no", db.getCloseContactProximity("bob-px@example.com"));
	}

	@Test
	public void aContactEnteringAndLeavingAZoneGivesOneNotificationForEachChange() throws Exception {
		signedIn("me-zn@example.com");
		db.addCloseContactToDB("id-ann", "ann-zn@example.com", "Ann", "Email", "enabled", "", "", null);
		// The zone is centred at 38.2, 23.5 with a 300 m radius. 38200500 is about 55 m north of
		// the centre, 38200900 about 100 m, and 38300000 about 11 km.
		db.addMapZone("ann-zn@example.com", "Ann", "Email", "Home", "green", "38.2,23.5", "300");
		String within = "Ann\n\u2714 " + app.getString(R.string.en_mapZonesContactWithinZone) + " Home";
		String left = "Ann\n\u2714 " + app.getString(R.string.en_mapZonesContactLeftZone) + " Home";

		List<String> zoneTexts = new ArrayList<>();
		for (int latE6 : new int[] {38200500, 38200900, 38300000}) { // inside, still inside, out
			shares("ann-zn@example.com", "me-zn@example.com", latE6, 23500000);
			// Clearing notifications before each run keeps only that run's texts.
			notifications.cancelAll();
			app.sendBroadcast(new Intent(app, FindMyFriendsProximityServiceReceiver.class));
			runStartedService(FindMyFriendsProximityService.class);
			for (String text : notificationTexts()) {
				if (text.contains("Home")) {
					zoneTexts.add(text);
				}
			}
		}
		// The second inside position adds nothing, so only the entry and the exit are notified,
		// and both are logged under the zone's colour.
		assertEquals(List.of(within, left), zoneTexts);
		assertEquals(2, db.getLogTypeOfContact("map zone green", "ann-zn@example.com").getCount());
	}

	@Test
	public void theCheckStoresThePositionOfAContactWithRecordingOn() throws Exception {
		signedIn("me-rc@example.com");
		db.addCloseContactToDB("id-ann", "ann-rc@example.com", "Ann", "Email", "enabled", "", "", null);
		// Recording is switched on for the contact with the value 1.
		db.updateCloseContactRecording("ann-rc@example.com", "1");
		shares("ann-rc@example.com", "me-rc@example.com", 38001000, 23502000);

		app.sendBroadcast(new Intent(app, FindMyFriendsProximityServiceReceiver.class));
		runStartedService(FindMyFriendsProximityService.class);

		Cursor recordings = db.getCloseContactRecordingsData("ann-rc@example.com");
		assertEquals(1, recordings.getCount());
		// The stored row holds the shared timestamp, and the position in micro-degrees exactly as
		// uploaded.
		assertEquals("1500000000000", recordings.getString(0));
		assertEquals("38001000,23502000", recordings.getString(1));
	}

	@Test
	public void leavingTheMapScreenEndsTheBrowserSharing() throws Exception {
		signedIn("me-end@example.com");
		// The browser link is on.
		request("update_gcm_user_web_location.php?userEmail=me-end@example.com&webLocationValue=5f3a");
		assertEquals("5f3a", backend.webLocationOf("me-end@example.com"));
		// Destroying the map screen starts the service that ends the sharing, which then sets the
		// stored value to -.
		Robolectric.buildActivity(FindMyFriendsMapView.class, new Intent(app, FindMyFriendsMapView.class)).setup().destroy();

		runStartedService(FindMyFriendsEndAppService.class);
		assertEquals("-", backend.webLocationOf("me-end@example.com"));
	}

	@Test
	public void turningThePhoneOrLeavingWhileTheBrowserSharingRunsKeepsIt() throws Exception {
		signedIn("me-keep@example.com");
		// recreate goes through the same destroy and rebuild as turning the phone, and that must
		// start no end service either.
		ActivityController<FindMyFriendsMapView> map = Robolectric.buildActivity(FindMyFriendsMapView.class,
				new Intent(app, FindMyFriendsMapView.class)).setup().recreate();
		// The browser link is on for 30 minutes.
		app.getSharedPreferences("userSettings", 0).edit()
				.putLong("locationToBrowserExpire", System.currentTimeMillis() + 30 * 60000).commit();
		// With the expiry 30 minutes in the future, destroying the map starts no end service.
		map.destroy();
		assertNull(Pushes.started(FindMyFriendsEndAppService.class));
	}
}
