/*
 * Drives the chat reply activity under Robolectric. Each test seeds shared preferences and the app
 * database, opens a conversation with Bob through an intent, acts on the screen's views, then
 * checks three things: what is shown, what is stored in the chat table, and which pushes the
 * backend queues for Bob. Shared helpers poll the main looper until a condition holds, walk the
 * view tree for texts or place buttons, and read stored messages through a database cursor. Tests
 * that expect pushes start the backend and register Bob's device before sending anything. The
 * @After hook destroys any activity still alive.
 */
package com.renvodex.findmyfriends;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.RingtoneManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.github.clans.fab.FloatingActionButton;
import com.google.android.gms.maps.model.LatLng;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class ChatReplyTest {

	/**
	 * Addresses used as user ids throughout: ME is the signed-in user, BOB the conversation
	 * partner and ANN the owner of a second opened chat.
	 */
	static final String ME = "me@example.com", BOB = "bob@example.com", ANN = "ann@example.com";
	Application context = RuntimeEnvironment.getApplication();
	/**
	 * The application's shared database helper; seeding, the activity and the stored() reads all
	 * go through it, so rows added before open() are what the screen loads.
	 */
	FindMyFriendsDBAdapter db = FindMyFriendsMainApplication.getDatabaseHelper();
	ActivityController<FindMyFriendsChatReplyActivity> controller;
	FindMyFriendsChatReplyActivity chat;

	// A signed-in user with a paid month ahead, location allowed, Bob and Ann among the close contacts.
	void signedIn() {
		// The end date is today plus one month, formatted yyyy-MM-dd, so it lies in the future
		// when the activity reads it.
		Calendar end = Calendar.getInstance();
		end.add(Calendar.MONTH, 1);
		// commit() writes synchronously, so the values are in place before the activity is built.
		context.getSharedPreferences("userSettings", 0).edit()
				.putString("currentUserEmail", ME).putString("userName", "Me").putInt("appVersion", 1)
				.putString("subscriptionEndDate", new SimpleDateFormat("yyyy-MM-dd").format(end.getTime()))
				.putBoolean("checkSubscription", true).commit();
		shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		// The device has a notification sound, as a phone does.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, RingtoneManager.getDefaultUri(
				RingtoneManager.TYPE_NOTIFICATION)), new ShadowMediaPlayer.MediaInfo(500, 0));
		// A blank 200 by 200 bitmap compressed to PNG gives both contacts the same photo bytes.
		ByteArrayOutputStream photo = new ByteArrayOutputStream();
		Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, photo);
		db.addCloseContactToDB(BOB, BOB, "Bob", "Email", "enabled", "", "", photo.toByteArray());
		db.addCloseContactToDB(ANN, ANN, "Ann", "Email", "enabled", "", "", photo.toByteArray());
	}

	// Opens the conversation with Bob as the friends list's chat button does.
	void open() throws Exception {
		// Receiver, network id and display name all point at Bob on the Email network, with ME as
		// sender.
		Intent intent = new Intent(context, FindMyFriendsChatReplyActivity.class)
				.putExtra("receivedName", "Bob").putExtra("receiverEmail", BOB).putExtra("senderEmail", ME)
				.putExtra("receivedNetwork", "Email").putExtra("receivedNetworkId", BOB);
		// setup() takes the activity through create, start, resume and visible, so its startup
		// work is posted by the time the wait begins.
		controller = Robolectric.buildActivity(FindMyFriendsChatReplyActivity.class, intent).setup();
		chat = controller.get();
		// The send button turning visible marks the end of startup; if it never does, waitFor
		// fails after about ten seconds.
		waitFor(() -> chat.chatSendMessageBtn.getVisibility() == View.VISIBLE);
	}

	// Bob's own device has registered with the backend, so pushes can be queued for him.
	void bobHasTheApp() throws Exception {
		// Goes through the activity's own upload HTTP client, and the query registers Bob's
		// address and name.
		HttpResponse r = chat.mainHttpClientForUpload.execute(new HttpGet(
				"https://findmyfriends.example/findmyfriends/v1/upload_gcm_user_data.php?userEmail=" + BOB + "&userName=Bob"));
		// Consuming the entity releases the connection, so the shared client can serve the app's
		// later requests.
		r.getEntity().consumeContent();
	}

	// Waits for the one push the backend queues for Bob.
	static Map<String, String> pushToBob(BackendServer backend) throws Exception {
		List<Map<String, String>> pushes = new ArrayList<>();
		// addAll is true on the poll that first collects pushes. The isEmpty clause keeps the
		// condition true on waitFor's final re-check, when takePushes may hand back nothing.
		waitFor(() -> pushes.addAll(backend.takePushes(BOB)) || !pushes.isEmpty());
		// Exactly one push must have been collected once the wait ends, including anything the
		// final re-check picked up.
		assertEquals(1, pushes.size());
		return pushes.get(0);
	}

	/**
	 * Polls up to 400 times, idling the main looper and sleeping 25 ms between checks (about ten
	 * seconds), so work posted from other threads can land. It idles once more and asserts, so a
	 * condition that never holds fails the test.
	 */
	static void waitFor(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 400 && !condition.call(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(25);
		}
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(condition.call());
	}

	/**
	 * Collects every view under the root that is an instance of type, the root included, in
	 * depth-first child order. Results are appended to into, which is also returned.
	 */
	static <T extends View> List<T> views(View view, Class<T> type, List<T> into) {
		if (type.isInstance(view)) {
			into.add(type.cast(view));
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				views(((ViewGroup) view).getChildAt(i), type, into);
			}
		}
		return into;
	}

	/**
	 * Texts of all TextViews in the chat body in tree order; tests use this to check date headers,
	 * message texts and their order.
	 */
	List<String> shown() {
		List<String> texts = new ArrayList<>();
		for (TextView t : views(chat.chatBodyLayoutTmp, TextView.class, new ArrayList<>())) {
			texts.add(t.getText().toString());
		}
		return texts;
	}

	/**
	 * Reads column 2, the message text, of each stored chat between friend and ME. The loop never
	 * calls moveToFirst, so it expects getContactChats to return a cursor already on its first
	 * row. A null cursor yields an empty list.
	 */
	List<String> stored(String friend) {
		List<String> messages = new ArrayList<>();
		android.database.Cursor c = db.getContactChats(friend, ME);
		while (c != null && !c.isAfterLast()) {
			messages.add(c.getString(2));
			c.moveToNext();
		}
		if (c != null) {
			c.close();
		}
		return messages;
	}

	@After
	public void close() {
		// Skips tests that never opened a chat, and the one that already destroyed its activity
		// itself.
		if (controller != null && !chat.isDestroyed()) {
			controller.pause().stop().destroy();
		}
	}

	@Test
	public void openingAConversationShowsItsHistoryAndPostsTheChatNotification() throws Exception {
		signedIn();
		// Two messages one minute apart on one fixed day: the first from Bob, the second from ME.
		Calendar day = Calendar.getInstance();
		day.set(2024, Calendar.MARCH, 4, 10, 0);
		db.addChatToDB(BOB, ME, "Hi there", "Bob", "", "Email", "", day.getTimeInMillis());
		db.addChatToDB(ME, BOB, "Hello Bob", "Me", "", "Email", "", day.getTimeInMillis() + 60000);

		open();

		// Opening records Bob as an opened chat and titles the action bar with his name. It also
		// lays out a date header, then the messages.
		assertTrue(db.checkIfOpenedChatExists(BOB));
		assertEquals("Bob", chat.getSupportActionBar().getTitle());
		List<String> shown = shown();
		// The header joins the localized weekday name with the day in dd/MM/yyyy form. Index 0
		// means it precedes both messages, which follow in send order.
		assertEquals(context.getString(R.string.en_Monday) + ", 04/03/2024", shown.get(0));
		assertTrue(shown.toString(), shown.indexOf("Hi there") > 0 && shown.indexOf("Hello Bob") > shown.indexOf("Hi there"));
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// While the chat is open, the activity keeps an ongoing notification under its own id,
		// with the My Chats string as text.
		Notification ongoing = shadowOf(nm).getNotification(chat.chatActivityNotificationId);
		assertEquals(context.getString(R.string.en_MyChats), ongoing.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertTrue((ongoing.flags & Notification.FLAG_ONGOING_EVENT) != 0);
	}

	@Test
	public void aTextGoesThroughTheBackendToBobIsStoredAndShowsPending() throws Exception {
		BackendServer backend = BackendServer.start();
		signedIn();
		open();
		bobHasTheApp();

		// With the field empty, the click only shows the write-a-message toast; pushToBob below
		// then requires exactly one push, the one from the real send.
		chat.chatSendMessageBtn.performClick();
		assertEquals(context.getString(R.string.en_chatWriteMessage), chat.toastText.getText().toString());

		chat.chatReplyEditTextView.setText("See you at 8");
		chat.chatSendMessageBtn.performClick();
		// The push carries the text, the chat action, the sender address and an acknowledgement
		// id. That same id is the view id of the new message bubble.
		Map<String, String> push = pushToBob(backend);
		assertEquals("See you at 8", push.get("message"));
		assertEquals("chat", push.get("action"));
		assertEquals(ME, push.get("email"));
		waitFor(() -> chat.findViewById(Integer.parseInt(push.get("messageIdToAck"))) != null);
		// The bubble's tag stays pending until an acknowledgement for its id arrives.
		assertEquals("pending", chat.findViewById(Integer.parseInt(push.get("messageIdToAck"))).getTag());
		assertTrue(shown().contains("See you at 8"));
		assertEquals(List.of("See you at 8"), stored(BOB));
	}

	@Test
	public void aStickerAndAPlacePickedOnTheMapAreSent() throws Exception {
		BackendServer backend = BackendServer.start();
		signedIn();
		open();
		bobHasTheApp();

		// The first sticker in the panel is sent as a fixed prefix joined to that sticker's name.
		chat.chatSendStickerBtn.performClick();
		chat.chatStickersLayoutTmp.getChildAt(0).performClick();
		String sticker = "com.renvodex.findmyfriends.sticker_icon-" + chat.stickerNames.get(0);
		assertEquals(sticker, pushToBob(backend).get("message"));
		// The map is only used after the sticker send's progress bar has hidden.
		waitFor(() -> chat.chatProgressBarLayoutTmp.getVisibility() == View.GONE);

		chat.chatToggleMapBtn.performClick();
		// The map tap picks the place. With the typed name, the message becomes the location
		// prefix, lat,lng and the name, joined by dashes.
		chat.chatMapViewTmp.getOnMapClickListener().onMapClick(new LatLng(37.975, 23.735));
		chat.chatLocationNameEditTextView.setText("Cafe");
		chat.chatSendLocationBtn.performClick();
		String place = "com.renvodex.findmyfriends.location-37.975,23.735-Cafe";
		assertEquals(place, pushToBob(backend).get("message"));
		waitFor(() -> shown().contains("Cafe"));
		// Both messages are stored in send order in their encoded form, while the body shows the
		// place by name.
		assertEquals(List.of(sticker, place), stored(BOB));
	}

	@Test
	public void aMessageArrivesWhileOpenAndTheReceiptMarksTheSentOneDelivered() throws Exception {
		BackendServer backend = BackendServer.start();
		signedIn();
		open();
		bobHasTheApp();
		chat.chatReplyEditTextView.setText("Are you near?");
		chat.chatSendMessageBtn.performClick();
		// This id is both the bubble's view id and the id Bob's side must acknowledge later.
		int sentId = Integer.parseInt(pushToBob(backend).get("messageIdToAck"));
		waitFor(() -> chat.findViewById(sentId) != null);

		// Bob's answer comes as a push: stored, acknowledged to Bob and handed to the open screen.
		Pushes.send("userId", ME, "userEmail", BOB, "userName", "Bob", "action", "chat", "userMsg", "Two minutes away",
				"network", "Email", "senderNetworkId", BOB, "messageIdToAck", "5");
		Pushes.deliver(backend, ME);
		assertEquals(List.of("Are you near?", "Two minutes away"), stored(BOB));
		// The acknowledgement to Bob has the chat-ack action and echoes the messageIdToAck that
		// came with his message.
		Map<String, String> ack = pushToBob(backend);
		assertEquals("chat-ack", ack.get("action"));
		assertEquals("5", ack.get("messageAcked"));
		// Running the new-chat service with the intent recorded for it is the step that puts the
		// received message on the open screen.
		Robolectric.buildIntentService(FindMyFriendsNewChatService.class, Pushes.started(FindMyFriendsNewChatService.class))
				.create().startCommand(0, 1);
		waitFor(() -> shown().contains("Two minutes away"));

		// Bob's device acknowledges the sent message, as its push service does.
		Pushes.send("userId", ME, "userEmail", ME, "action", "chat-ack", "messageIdToAck", "0", "messageAcked", String.valueOf(sentId));
		// An ack whose messageAcked equals sentId changes that bubble's tag from pending to
		// received.
		Pushes.deliver(backend, ME);
		waitFor(() -> "received".equals(chat.findViewById(sentId).getTag()));
	}

	@Test
	public void switchingClearingAndLeavingKeepTheOpenedChats() throws Exception {
		signedIn();
		// Ann already has an opened chat with one stored message; the title check below shows she
		// is entry 0 in the chat list.
		db.addOpenedChatToDB(ANN, "Ann", "Email", ANN, "0");
		db.addChatToDB(ANN, ME, "Lunch?", "Ann", "", "Email", "", System.currentTimeMillis());
		open();

		// Menu item ids here are the drawable ids of their icons; the chat item opens a dialog
		// listing the opened chats.
		shadowOf(chat).clickMenuItem(R.drawable.chat);
		ListView list = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.customDialogListView);
		list.performItemClick(null, 0, 0);
		assertEquals("Ann", chat.getSupportActionBar().getTitle());
		waitFor(() -> shown().contains("Lunch?"));

		// The red close item asks for confirmation. Confirming deletes the stored messages with
		// Ann and empties the body.
		shadowOf(chat).clickMenuItem(R.drawable.close_box_red);
		Dialog confirm = ShadowDialog.getLatestDialog();
		confirm.findViewById(R.id.customDialogPositiveBtn).performClick();
		assertEquals(List.of(), stored(ANN));
		assertTrue(shown().isEmpty());

		// Back finishes the activity. After destroy, Bob's opened chat remains while Ann's,
		// cleared above, is gone.
		chat.onBackPressed();
		assertTrue(chat.isFinishing());
		// Destroyed here, so the @After hook skips this activity.
		controller.pause().stop().destroy();
		assertTrue(db.checkIfOpenedChatExists(BOB));
		assertTrue(!db.checkIfOpenedChatExists(ANN));
	}

	@Test
	public void placesWestOrSouthWithADashInTheNameKeepSignsAndName() throws Exception {
		BackendServer backend = BackendServer.start();
		signedIn();
		// Registers ME's device with the backend, so the push addressed to ME can be delivered.
		Pushes.request("upload_gcm_user_data", "userEmail", ME);
		// Bob's place, south and west, named with a dash, arrives while the screen is locked.
		shadowOf((KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE)).setinRestrictedInputMode(true);
		// With the keyguard in restricted input mode and overlays allowed, the received place is
		// handled by the locked-screen service started below.
		ShadowSettings.setCanDrawOverlays(true);
		// Both coordinates are negative, so a second dash follows the prefix dash, and the name
		// itself holds a dash; parsing must keep both signs and the whole name.
		Pushes.send("userId", ME, "userEmail", BOB, "userName", "Bob", "action", "chat",
				"userMsg", "com.renvodex.findmyfriends.location--9.216,-35.5-Sky-bar", "network", "Email");
		Pushes.deliver(backend, ME);
		Robolectric.buildService(FindMyFriendsLockedScreenService.class,
				Pushes.started(FindMyFriendsLockedScreenService.class)).create().startCommand(0, 1);
		// The locked-screen view shows the full name, dash included.
		assertEquals("Sky-bar", ((TextView) FindMyFriendsLockedScreenService.mView
				.findViewById(R.id.lockedScreenLocationStartMessageText)).getText().toString());
		// The second action of the first posted notification opens maps at the signed coordinates,
		// with the name in parentheses.
		Notification received = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
				.getAllNotifications().get(0);
		assertEquals("http://maps.google.com/maps?q=-9.216,-35.5(Sky-bar)",
				shadowOf(received.actions[1].actionIntent).getSavedIntent().getDataString());
		// A place of mine, west, whose name has a dash after a digit.
		db.addChatToDB(ME, BOB, "com.renvodex.findmyfriends.location-38.7,-9.1-Route 66-North", "Me", "", "Email", "",
				System.currentTimeMillis() + 60000);
		// The chat now holds Bob's place and ME's place, whose name has a dash right after a
		// digit. Both must show by full name.
		open();

		assertTrue(shown().toString(), shown().containsAll(List.of("Sky-bar", "Route 66-North")));
		List<String> opened = new ArrayList<>();
		// Each click starts one activity, read at once, so the collected order follows the buttons
		// in tree order, Bob's place first.
		for (FloatingActionButton place : views(chat.chatBodyLayoutTmp, FloatingActionButton.class, new ArrayList<>())) {
			place.performClick();
			opened.add(shadowOf(chat).getNextStartedActivity().getDataString());
		}
		assertEquals(List.of("http://maps.google.com/maps?q=-9.216,-35.5(Sky-bar)",
				"http://maps.google.com/maps?q=38.7,-9.1(Route 66-North)"), opened);
	}

	@Test
	public void aReceivedPlaceOpensInMapsAndAPickedPlaceIsSharedByEmailAndSms() throws Exception {
		signedIn();
		// A place received from Bob renders as a button whose click starts ACTION_VIEW on a maps
		// query of lat,lng and the name.
		db.addChatToDB(BOB, ME, "com.renvodex.findmyfriends.location-37.971,23.726-Acropolis", "Bob", "", "Email", "",
				System.currentTimeMillis());
		open();

		views(chat.chatBodyLayoutTmp, FloatingActionButton.class, new ArrayList<>()).get(0).performClick();
		Intent maps = shadowOf(chat).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, maps.getAction());
		assertEquals("http://maps.google.com/maps?q=37.971,23.726(Acropolis)", maps.getDataString());

		// A place picked on the map is offered for sharing: the first dialog button sends it by
		// email, the second by SMS. Each body begins with the maps query.
		chat.chatToggleMapBtn.performClick();
		chat.chatMapViewTmp.getOnMapClickListener().onMapClick(new LatLng(37.975, 23.735));
		chat.chatLocationNameEditTextView.setText("Cafe");
		chat.chatShareLocationBtn.performClick();
		Dialog share = ShadowDialog.getLatestDialog();
		share.findViewById(R.id.customDialogBtn1).performClick();
		// The started intent carries the email intent in EXTRA_INTENT, as a chooser does.
		Intent email = shadowOf(chat).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("message/rfc822", email.getType());
		assertTrue(email.getStringExtra(Intent.EXTRA_TEXT).startsWith("http://maps.google.com/maps?q=37.975,23.735(Cafe)"));
		share.findViewById(R.id.customDialogBtn2).performClick();
		Intent sms = shadowOf(chat).getNextStartedActivity();
		// The SMS intent addresses no number, leaving the recipient to the user.
		assertEquals("smsto:", sms.getDataString());
		assertTrue(sms.getStringExtra("sms_body").startsWith("http://maps.google.com/maps?q=37.975,23.735(Cafe)"));
		// The two share buttons started no further activity.
		assertNull(shadowOf(chat).getNextStartedActivity());
	}
}
