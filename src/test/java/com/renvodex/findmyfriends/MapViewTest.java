/*
 * Robolectric tests for the map screen FindMyFriendsMapView, checked through its mapViewMapTmp
 * map. The user's own GPS fix must become a marker and the camera target. A location_start push
 * opened from its OK button must clear the notification, place the contact and acknowledge the
 * sender. Tapping a contact in the quick list must ask that contact for its position. With the
 * trail on, a moving contact must leave a route. Tests that need the local BackendServer start it
 * and seed it over HTTPS or through Pushes.request, then poll, because positions reach the screen
 * off the main thread.
 */
package com.renvodex.findmyfriends;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v7.widget.RecyclerView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.security.KeyStore;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class MapViewTest {

	@Test
	public void theUsersPositionShowsAsAMarkerAndTheCameraGoesThere() {
		Application app = RuntimeEnvironment.getApplication();
		// Permissions and the enabled GPS provider are set before setup(), so the screen can
		// subscribe to location updates while it starts; a fix simulated with no listener would
		// reach nothing.
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);

		FindMyFriendsMapView activity = Robolectric.buildActivity(FindMyFriendsMapView.class,
				new Intent(app, FindMyFriendsMapView.class)).setup().get();
		// Runs the work that setup() posted to the main looper before the fix is simulated.
		shadowOf(Looper.getMainLooper()).idle();
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(37.975);
		fix.setLongitude(23.735);
		fix.setTime(System.currentTimeMillis());
		// The shadow hands the fix to registered listeners; the idle that follows runs any posted
		// handling, so the marker and camera update before the asserts.
		shadowOf(locationManager).simulateLocation(fix);
		shadowOf(Looper.getMainLooper()).idle();

		List<Marker> markers = activity.mapViewMapTmp.getMarkers();
		assertEquals(1, markers.size());
		assertEquals(new LatLng(37.975, 23.735), markers.get(0).getPosition());
		// The camera must centre exactly on the fix, not merely near it.
		assertEquals(new LatLng(37.975, 23.735), activity.mapViewMapTmp.getCameraPosition().target);
	}

	@Test
	public void aLocationStartPushShowsTheContactAndIsAcknowledged() throws Exception {
		BackendServer backend = BackendServer.start();
		Application app = RuntimeEnvironment.getApplication();
		// The screen reads the user's identity from the "userSettings" preferences; commit()
		// writes synchronously, so the activity built later sees it.
		app.getSharedPreferences("userSettings", 0).edit()
				.putString("currentUserEmail", "me@example.com").putString("userName", "Me").commit();
		// The contact's app shares its position with this user.
		KeyStore trusted = KeyStore.getInstance("BKS");
		// The raw keystore is the trust store for the HTTPS client below, so the connection to the
		// backend's certificate is accepted.
		trusted.load(app.getResources().openRawResource(R.raw.fmfkeystore2045), "KEYSTORE_PASSWORD".toCharArray());
		DefaultHttpClient client = new DefaultHttpClient();
		// Registers the scheme on port 443 with the keystore-backed socket factory; without it the
		// default registry would handle HTTPS instead.
		client.getConnectionManager().getSchemeRegistry().register(new Scheme("https", new SSLSocketFactory(trusted), 443));
		// Coordinates travel as millionths of a degree: 38000000,23700000 is 38.0, 23.7, the
		// position asserted for the marker below. allFriendIds names this user, and consumeContent
		// releases the connection.
		client.execute(new HttpGet("https://appserver.example/findmyfriends/v0/upload_user_data_db.php"
				+ "?userDomainId=friend%40example.com&userLatLon=38000000%2C23700000&allFriendIds=me%40example.com"))
				.getEntity().consumeContent();
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Stands in for the shown push; its id 611 matches the "notificationId" extra, so the
		// check after setup shows that the screen cancels it.
		nm.notify(611, new NotificationCompat.Builder(app).setSmallIcon(R.drawable.checkin_icon).build());

		// The extras of the push's OK button (GetGCMMsgService startAppIntent).
		Intent intent = new Intent(app, FindMyFriendsMapView.class)
				.putExtra("notificationId", "611")
				.putExtra("contactNameToMap", "Friend")
				.putExtra("contactEmailToMap", "friend@example.com")
				.putExtra("contactNetworkToMap", "Email")
				.putExtra("contactActionToMap", "location")
				.putExtra("contactMessageToMap", "location_start")
				.putExtra("contactUserIdToMap", "me@example.com")
				.putExtra("contactSenderIdToMap", "friend@example.com")
				.putExtra("contactSenderImageURLToMap", "")
				.putExtra("phoneSent", false);
		FindMyFriendsMapView activity = Robolectric.buildActivity(FindMyFriendsMapView.class, intent).setup().get();
		assertTrue(shadowOf(nm).getAllNotifications().isEmpty());

		// Polls up to 100 times, 100 ms apart (about 10 s), because the contact's position is
		// fetched off the main thread; each idle runs what the fetch posted back. If no marker
		// appears, get(0) below throws.
		for (int i = 0; i < 100 && activity.mapViewMapTmp.getMarkers().isEmpty(); i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		Marker contact = activity.mapViewMapTmp.getMarkers().get(0);
		assertEquals("Friend", contact.getTitle());
		assertEquals(new LatLng(38.0, 23.7), contact.getPosition());
		// takePushes drains what was queued for that address; exactly one push, the
		// acknowledgment, must be waiting.
		List<Map<String, String>> pushes = backend.takePushes("friend@example.com");
		assertEquals(1, pushes.size());
		assertEquals("location", pushes.get(0).get("action"));
		assertEquals("location_acknowledged", pushes.get(0).get("message"));
		assertEquals("me@example.com", pushes.get(0).get("email"));
	}

	@Test
	public void locateOnTheQuickListAsksTheContactForItsLocation() throws Exception {
		BackendServer backend = BackendServer.start();
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
				Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_CONTACTS, Manifest.permission.GET_ACCOUNTS);
		app.getSharedPreferences("userSettings", 0).edit()
				.putString("currentUserEmail", "ann@example.com").putString("userName", "Ann").commit();
		// Registers the contact's device with the backend so the request push to it is queued and
		// can be taken below.
		Pushes.request("upload_gcm_user_data", "userEmail", "dana@example.com");
		// The saved close contact is the quick list's only entry, so it is child 0 of the list.
		FindMyFriendsMainApplication.getDatabaseHelper().addCloseContactToDB("dana@example.com", "dana@example.com",
				"Dana", "Email", "enabled", "", "", BGContactsWidgetTest.photo());
		RecyclerView list = (RecyclerView) Robolectric.buildActivity(FindMyFriendsBGContactsWidget.class,
				new Intent(app, FindMyFriendsBGContactsWidget.class).putExtra("widgetNotification", true))
				.setup().get().findViewById(R.id.bgContactsWidgetMainList);
		// Tapping the record starts the map screen; getNextStartedActivity returns that intent,
		// and building the activity from it plays out the request.
		list.getChildAt(0).findViewById(R.id.CONTACT_record).performClick();
		Robolectric.buildActivity(FindMyFriendsMapView.class, shadowOf(app).getNextStartedActivity()).setup();

		List<Map<String, String>> pushes = new ArrayList<>();
		// addAll returns false on an empty poll, so the "|| !pushes.isEmpty()" keeps the condition
		// true once anything has arrived; the loop ends at the first non-empty take.
		ChatReplyTest.waitFor(() -> pushes.addAll(backend.takePushes("dana@example.com")) || !pushes.isEmpty());
		assertEquals("location", pushes.get(0).get("action"));
		assertEquals("location_start", pushes.get(0).get("message"));
		assertEquals("ann@example.com", pushes.get(0).get("email"));
	}

	@Test
	public void contactsOnTheMapMoveAndLeaveTheirRouteWithTrailOn() throws Exception {
		BackendServer.start();
		Application app = RuntimeEnvironment.getApplication();
		app.getSharedPreferences("userSettings", 0).edit()
				.putString("currentUserEmail", "me-tr@example.com").putBoolean("trailEnabled", true).commit();
		// First position 38.0, 23.7, as millionths of a degree.
		Pushes.request("upload_user_data_db", "userDomainId", "cy-tr@example.com", "userLatLon", "38000000,23700000",
				"allFriendIds", "me-tr@example.com");
		FindMyFriendsMapView activity = Robolectric.buildActivity(FindMyFriendsMapView.class, new Intent(app, FindMyFriendsMapView.class)
				.putExtra("contactNameToMap", "Cy").putExtra("contactEmailToMap", "cy-tr@example.com")).setup().get();
		ChatReplyTest.waitFor(() -> !activity.mapViewMapTmp.getMarkers().isEmpty());

		// The contact moves to 38.01, 23.71.
		Pushes.request("upload_user_data_db", "userDomainId", "cy-tr@example.com", "userLatLon", "38010000,23710000",
				"allFriendIds", "me-tr@example.com");
		// Advances the main looper's clock by one refresh period, so the screen's timed contact
		// refresh runs and fetches the new position.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(FindMyFriendsMapView.CONTACTS_REFRESH_MS));
		// The same Marker object must move; the wait below watches this instance, so a replaced
		// marker would never satisfy it.
		Marker cy = activity.mapViewMapTmp.getMarkers().get(0);
		ChatReplyTest.waitFor(() -> new LatLng(38.01, 23.71).equals(cy.getPosition()));
		// The first polyline holds the old and the new point in that order.
		assertEquals(Arrays.asList(new LatLng(38.0, 23.7), new LatLng(38.01, 23.71)),
				activity.mapViewMapTmp.getPolylines().get(0).getPoints());
	}
}
