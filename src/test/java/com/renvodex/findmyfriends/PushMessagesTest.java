/*
 * Robolectric tests for how this device handles incoming pushes. Before each test the user ME is
 * stored in the preferences and registered with a fresh BackendServer. fromAnn() sends a push from
 * ANN through Pushes.send, delivers it with Pushes.deliver and returns the single notification it
 * shows. Each test then fires that notification's action intents, runs the service they start by
 * hand, and checks the database, further notifications and the pushes queued back for the sender.
 * pushesTo() and sendsAFixTo() poll with waitFor, because replies and uploads happen off the main
 * thread.
 */
package com.renvodex.findmyfriends;

import static com.renvodex.findmyfriends.ChatReplyTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSettings;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class PushMessagesTest {

	static final String ME = "dana@example.com", ANN = "ann@example.org", BEA = "bea@example.org";
	Application context = RuntimeEnvironment.getApplication();
	NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	FindMyFriendsDBAdapter db = FindMyFriendsMainApplication.getDatabaseHelper();
	/**
	 * JUnit creates a new instance for every test, so each test gets its own backend and freshly
	 * read system services.
	 */
	BackendServer backend = BackendServer.start();

	// This user's device is registered with the backend; the screen is on and may show the popup.
	@Before
	public void registered() throws Exception {
		context.getSharedPreferences("userSettings", 0).edit()
				.putString("currentUserEmail", ME).putString("userName", "Dana").commit();
		ShadowSettings.setCanDrawOverlays(true);
		Pushes.request("upload_gcm_user_data", "userEmail", ME);
	}

	// A push from Ann's app, handed to this device; the one notification it shows.
	Notification fromAnn(String action, String message, String... more) throws Exception {
		// Key/value pairs in alternating order; the extra pairs a test passes are appended after
		// these.
		String[] params = {"userId", ME, "userEmail", ANN, "userName", "Ann", "action", action, "userMsg", message,
				"network", "Email", "senderNetworkId", ANN};
		List<String> all = new ArrayList<>(List.of(params));
		all.addAll(List.of(more));
		Pushes.send(all.toArray(new String[0]));
		Pushes.deliver(backend, ME);
		List<Notification> shown = shadowOf(nm).getAllNotifications();
		// Every caller relies on the push producing exactly one notification; any other count
		// fails here.
		assertEquals(1, shown.size());
		return shown.get(0);
	}

	List<Map<String, String>> pushesTo(String email) throws Exception {
		List<Map<String, String>> pushes = new ArrayList<>();
		// Repeats until at least one push is collected; addAll alone would go false on a later
		// empty take.
		waitFor(() -> pushes.addAll(backend.takePushes(email)) || !pushes.isEmpty());
		return pushes;
	}

	@Test
	public void aLocationRequestIsAcknowledgedAndOffersOkAndLater() throws Exception {
		// The "42" sent as messageIdToAck must come back to ANN as messageAcked in an "ack" push.
		Notification request = fromAnn("location", "location_start", "messageIdToAck", "42");

		assertEquals("Ann\n" + context.getString(R.string.en_friendListMapViewGCMMsg),
				request.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals("OK", request.actions[0].title.toString());
		// The shadow exposes the Intent wrapped in the action's PendingIntent, so its target and
		// extras can be checked.
		Intent ok = shadowOf(request.actions[0].actionIntent).getSavedIntent();
		assertEquals(FindMyFriendsMapView.class.getName(), ok.getComponent().getClassName());
		assertEquals(ANN, ok.getStringExtra("contactEmailToMap"));
		assertEquals("Later", request.actions[1].title.toString());
		Map<String, String> ack = pushesTo(ANN).get(0);
		assertEquals("ack", ack.get("action"));
		assertEquals("42", ack.get("messageAcked"));
	}

	@Test
	public void anActionThisVersionDoesNotKnowOffersTheStorePage() throws Exception {
		// "live_video" is an action the app does not handle; its first button opens the app's
		// store page with ACTION_VIEW.
		Notification unknown = fromAnn("live_video", "");

		Intent update = shadowOf(unknown.actions[0].actionIntent).getSavedIntent();
		assertEquals(Intent.ACTION_VIEW, update.getAction());
		assertEquals("https://play.google.com/store/apps/details?id=com.renvodex.findmyfriends", update.getDataString());
	}

	@Test
	public void savingTheSenderOfAFriendNotificationMakesAnnACloseContact() throws Exception {
		// The photo URI in Ann's push names nothing on this device.
		shadowOf(context.getContentResolver()).registerInputStream(Uri.parse(""), new ByteArrayInputStream(new byte[0]));
		Notification added = fromAnn("friend_notification", "");

		assertEquals(context.getString(R.string.en_saveContact), added.actions[1].title.toString());
		// Built in one millisecond, "Find on map" and "Save contact" stay apart only by their request codes.
		assertNotEquals(shadowOf(added.actions[0].actionIntent).getRequestCode(), shadowOf(added.actions[1].actionIntent).getRequestCode());
		// Fires "Save contact"; the contact is written off the main thread, hence the wait that
		// follows.
		added.actions[1].actionIntent.send();
		waitFor(() -> db.checkIfCloseContactExistsByEmail(ANN));
		assertEquals("Ann", db.getCloseContactName(ANN));
		assertEquals("enabled", db.getCloseContactStatus(ANN));
		// Saving also removes the notification.
		assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
	}

	@Test
	public void aBlockedSenderIsDroppedAndNotificationsOffShowNothing() throws Exception {
		// Once ANN is blocked, the chat is dropped before storage, so no chats exist for ANN.
		db.addBlockedContactToDB(ANN, ANN, "Ann", "Email", "", "", null);
		Pushes.send("userId", ME, "userEmail", ANN, "userName", "Ann", "action", "chat", "userMsg", "Hi", "network", "Email");
		Pushes.deliver(backend, ME);
		assertNull(db.getContactChats(ANN, ME));

		// With notifications switched off, BEA's chat is still stored but nothing is shown.
		context.getSharedPreferences("userSettings", 0).edit().putBoolean("notificationsEnabled", false).commit();
		Pushes.send("userId", ME, "userEmail", BEA, "userName", "Bea", "action", "chat", "userMsg", "Hi", "network", "Email");
		Pushes.deliver(backend, ME);
		assertNotNull(db.getContactChats(BEA, ME));
		assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
	}

	@Test
	public void laterTellsAnnAndRemovesTheRequest() throws Exception {
		Notification request = fromAnn("location", "location_start");

		// Fires "Later". Robolectric only records started services, so the reply service is built
		// and run by hand with the recorded start intent.
		request.actions[1].actionIntent.send();
		shadowOf(Looper.getMainLooper()).idle();
		Robolectric.buildIntentService(FindMyFriendsReplyService.class, Pushes.started(FindMyFriendsReplyService.class))
				.create().startCommand(0, 1);
		Map<String, String> reply = pushesTo(ANN).get(0);
		assertEquals("reply", reply.get("action"));
		assertEquals("Dana", reply.get("name"));
		assertEquals(ME, reply.get("email"));
		// The request notification is removed once the reply has been sent.
		waitFor(() -> shadowOf(nm).getAllNotifications().isEmpty());
	}

	@Test
	public void myLocationSentOnceGoesToAnnOnly() throws Exception {
		shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Notification request = fromAnn("location", "location_start");

		// The third button sends the position once.
		assertEquals(context.getString(R.string.en_notificationOneShot), request.actions[2].title.toString());
		request.actions[2].actionIntent.send();
		shadowOf(Looper.getMainLooper()).idle();
		// Started on its worker thread, as on a device: it waits there for the fix the main looper brings.
		ServiceController<FindMyFriendsOneShotPositionUploadService> service = Robolectric.buildService(
				FindMyFriendsOneShotPositionUploadService.class, Pushes.started(FindMyFriendsOneShotPositionUploadService.class));
		service.create().startCommand(0, 1);
		// At 37.975, 23.735 the backend stores 37975000,23735000, the prefix the proximity check
		// below looks for.
		List<Map<String, String>> pushes = sendsAFixTo(ANN, 37.975, 23.735);
		assertEquals("oneshot", pushes.get(0).get("action"));
		assertEquals("Dana", pushes.get(0).get("name"));
		assertEquals(ME, pushes.get(0).get("email"));
		String sent = context.getString(R.string.en_notificationLocationSentToUser) + " Ann";
		// Notification id 1 reports that the position was sent to the contact.
		waitFor(() -> shadowOf(nm).getNotification(1) != null
				&& sent.equals(shadowOf(nm).getNotification(1).extras.getCharSequence(Notification.EXTRA_TEXT).toString()));
		waitFor(() -> Pushes.request("download_proximities", "currentUserId", ANN, "closeContactIds", ME)
				.startsWith("{\"" + ME + "\":\"37975000,23735000,"));
		// BEA was never sent the position, so her query for ME gets the zero row.
		assertEquals("{\"" + ME + "\":\"0,0,0,0\"}",
				Pushes.request("download_proximities", "currentUserId", BEA, "closeContactIds", ME));

		// Bea asks too, and the same running service waits for a fix of its own for her.
		Pushes.request("upload_gcm_user_data", "userEmail", BEA);
		// Calls onStartCommand on the same running instance with BEA's extras and a new start id,
		// 2, instead of building a second service.
		service.get().onStartCommand(new Intent().putExtra("email", BEA).putExtra("name", "Bea").putExtra("network", "Email"), 0, 2);
		assertEquals("oneshot", sendsAFixTo(BEA, 40.5, 22.5).get(0).get("action"));
		// positionOf reads what ME shared with BEA: 40.5, 22.5 as millionths of a degree.
		waitFor(() -> backend.positionOf(ME, BEA).startsWith("40500000,22500000,"));
	}

	@Test
	public void withoutPlayServicesTheDevicesOwnFixIsSentOnce() throws Exception {
		shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		// With googlePlayIsInstalled false, the one-shot service must still get its fix from the
		// device's LocationManager.
		context.getSharedPreferences("userSettings", 0).edit().putBoolean("googlePlayIsInstalled", false).commit();
		fromAnn("location", "location_start").actions[2].actionIntent.send();
		shadowOf(Looper.getMainLooper()).idle();
		Robolectric.buildService(FindMyFriendsOneShotPositionUploadService.class,
				Pushes.started(FindMyFriendsOneShotPositionUploadService.class)).create().startCommand(0, 1);
		assertEquals("oneshot", sendsAFixTo(ANN, 37.975, 23.735).get(0).get("action"));
		waitFor(() -> shadowOf(nm).getNotification(1) != null);
	}

	// The pushes that reach this friend while the device reports this position.
	List<Map<String, String>> sendsAFixTo(String friend, double lat, double lon) throws Exception {
		LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(lat);
		fix.setLongitude(lon);
		fix.setTime(System.currentTimeMillis());
		List<Map<String, String>> pushes = new ArrayList<>();
		// The fix is simulated again on every poll, because the service may register its listener
		// after the first attempt; a single early fix would be lost.
		waitFor(() -> {
			shadowOf(locationManager).simulateLocation(fix);
			return pushes.addAll(backend.takePushes(friend)) || !pushes.isEmpty();
		});
		return pushes;
	}

	@Test
	public void aChatOnTheLockedScreenPopsUpWithTheSenderAndItsButtons() throws Exception {
		// Restricted input mode makes the keyguard report a locked screen, the condition for the
		// popup path.
		shadowOf((KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE)).setinRestrictedInputMode(true);
		Notification chat = fromAnn("chat", "Are you home?");

		Intent reply = shadowOf(chat.actions[0].actionIntent).getSavedIntent();
		assertEquals(context.getString(R.string.en_ReplyMessage), chat.actions[0].title.toString());
		assertEquals(FindMyFriendsChatReplyActivity.class.getName(), reply.getComponent().getClassName());
		assertEquals(ANN, reply.getStringExtra("receiverEmail"));
		// The locked-screen service is run by hand with its recorded start intent; mView holds the
		// popup it adds.
		Robolectric.buildService(FindMyFriendsLockedScreenService.class,
				Pushes.started(FindMyFriendsLockedScreenService.class)).create().startCommand(0, 1);
		View popup = FindMyFriendsLockedScreenService.mView;
		assertEquals("Ann", ((TextView) popup.findViewById(R.id.lockedScreenLocationStartNameText)).getText().toString());
		assertEquals("Are you home?", ((TextView) popup.findViewById(R.id.lockedScreenLocationStartMessageText)).getText().toString());
		assertNotNull(Views.button(popup, context.getString(R.string.en_sendGCMMessage)));
		// "Later" dismisses the popup, and after idle its view is no longer attached to the
		// window.
		Views.button(popup, context.getString(R.string.en_notificationLater)).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(popup.isAttachedToWindow());
	}

	@Test
	public void aConnectivityChangeReArmsTheHeartbeatAndSendsBothBeats() throws Exception {
		// The connectivity broadcast's receiver records a start of the heartbeat service; the idle
		// delivers the broadcast.
		context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
		Intent start = Pushes.started(FindMyFriendsGCMHeartBeatService.class);
		// Robolectric's default active network is mobile, which the receiver passes on in the
		// start intent.
		assertEquals("mobile", start.getStringExtra("networkProviderConnected"));
		Robolectric.buildIntentService(FindMyFriendsGCMHeartBeatService.class, start).create().startCommand(0, 1);

		List<String> sent = new ArrayList<>();
		// Re-reads the sent broadcasts on every poll until the MCS heartbeat appears; the GTALK
		// heartbeat must be among them too.
		waitFor(() -> {
			sent.clear();
			for (Intent i : shadowOf(context).getBroadcastIntents()) {
				sent.add(i.getAction());
			}
			return sent.contains("com.google.android.intent.action.MCS_HEARTBEAT");
		});
		assertTrue(sent.contains("com.google.android.intent.action.GTALK_HEARTBEAT"));
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE))
				.peekNextScheduledAlarm();
		// The repeating alarm fires every 360000 ms (6 minutes), and its PendingIntent restarts
		// the heartbeat service.
		assertEquals(360000, alarm.getIntervalMs());
		assertEquals(FindMyFriendsGCMHeartBeatService.class.getName(),
				shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
	}
}
