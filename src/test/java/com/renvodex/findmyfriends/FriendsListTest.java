/*
 * Robolectric tests drive the friends-list activity end to end. open() seeds the signed-in user's
 * preferences, clears the static friend-list arrays, installs an in-test address book and then
 * launches the activity. Tests seed rows through the shared database adapter and act through
 * buttons, menu items and whatever dialog ShadowDialog showed last. They then check the database,
 * preferences, started intents and the pushes the backend recorded. Work that finishes on other
 * threads is awaited with waitFor, which idles the main looper between polls; tests that reach the
 * backend start it before open() and before register(), whose HTTP call needs it running.
 */
package com.renvodex.findmyfriends;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.graphics.Color;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.json.JSONArray;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import backend.BackendServer;
import com.facebook.share.model.ShareContent;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;

@RunWith(RobolectricTestRunner.class)
public class FriendsListTest {

	/**
	 * Gives each test a fresh directory, removed afterwards, for the social.properties file the
	 * invite test writes.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private FindMyFriendsMyFriendsList open(Intent extras) {
		RuntimeEnvironment.getApplication().getSharedPreferences("userSettings", 0).edit()
				.putString("currentUserEmail", "alex@example.com").putString("userName", "Alex").commit();
		// Each test starts as a fresh process would, with no friend lists fetched yet.
		FindMyFriendsMyFriendsList.friendsListJSON = new JSONArray();
		FindMyFriendsMyFriendsList.googlePlusListJSON = new JSONArray();
		FindMyFriendsMyFriendsList.emailListJSON = new JSONArray();
		ProviderInfo contacts = new ProviderInfo();
		contacts.authority = ContactsContract.AUTHORITY;
		Robolectric.buildContentProvider(PhoneContacts.class).create(contacts);
		for (String[] row : PhoneContacts.ROWS) {
			Shadows.shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
					.registerInputStreamSupplier(PhoneContacts.photo(row), () -> new ByteArrayInputStream(png(8)));
		}
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), FindMyFriendsMyFriendsList.class);
		if (extras != null) {
			intent.putExtras(extras);
		}
		FindMyFriendsMyFriendsList list = Robolectric.buildActivity(FindMyFriendsMyFriendsList.class, intent).setup().get();
		ShadowLooper.idleMainLooper();
		return list;
	}

	/**
	 * Facebook cards are expected in #3498DB and Email cards in #45BF55, and the rows come back in
	 * insertion order, Maria first.
	 */
	@Test
	public void listShowsTheCloseContactsAsCardsColouredByNetwork() {
		FindMyFriendsDBAdapter db = FindMyFriendsMainApplication.getDatabaseHelper();
		db.addCloseContactToDB("1000002", "maria@example.com", "Maria", "Facebook", "enabled", "", "", null);
		db.addCloseContactToDB("nikos@example.com", "nikos@example.com", "Nikos", "Email", "enabled", "", "", null);

		FindMyFriendsMyFriendsList list = open(null);
		RecyclerView rows = (RecyclerView) list.findViewById(R.id.friendListBodyBGContactsLayout);
		// Without a measure and layout the RecyclerView creates no child views, so getChildAt
		// would return null.
		rows.measure(0, 0);
		rows.layout(0, 0, 1000, 2000);
		assertEquals(2, rows.getAdapter().getItemCount());
		// The help hint is hidden as soon as one contact exists; the next test covers the empty
		// case.
		assertEquals(View.GONE, list.findViewById(R.id.friendListOpenContactsHelp).getVisibility());
		CardView maria = (CardView) rows.getChildAt(0).findViewById(R.id.CONTACT_layout);
		assertEquals("Maria", ((TextView) rows.getChildAt(0).findViewById(R.id.CONTACT_name)).getText().toString());
		assertEquals(Color.parseColor("#3498DB"), maria.getCardBackgroundColor().getDefaultColor());
		CardView nikos = (CardView) rows.getChildAt(1).findViewById(R.id.CONTACT_layout);
		assertEquals(Color.parseColor("#45BF55"), nikos.getCardBackgroundColor().getDefaultColor());
	}

	/**
	 * With no close contacts the hint is visible; with appLanguage unset, the
	 * en_mapViewHelpButton3 text is expected.
	 */
	@Test
	public void emptyListShowsTheHelpHint() {
		FindMyFriendsMyFriendsList list = open(null);
		TextView hint = (TextView) list.findViewById(R.id.friendListOpenContactsHelp);
		assertEquals(View.VISIBLE, hint.getVisibility());
		assertEquals(list.getString(R.string.en_mapViewHelpButton3), hint.getText().toString());
	}

	@Test
	public void typedEmailOfAUserIsSavedAndTheContactIsNotified() throws Exception {
		BackendServer backend = BackendServer.start();
		FindMyFriendsMyFriendsList list = open(null);
		register("maria@example.com", "Maria", "Email", "maria@example.com");

		typeEmail(list, "nobody@example.com");
		waitFor(() -> list.getString(R.string.en_emailIsNotCorrect).equals(list.toastText.getText().toString()));

		typeEmail(list, "maria@example.com");
		waitFor(() -> list.getString(R.string.en_mapViewNicknameTitle).equals(text(latest(), R.id.customDialogTitle)));
		((EditText) latest().findViewById(R.id.customDialogEditText)).setText("Maria");
		click(latest(), R.id.customDialogPositiveBtn);
		// The second positive click answers the dialog that follows the nickname one; the database
		// checks below need both clicks.
		click(latest(), R.id.customDialogPositiveBtn);
		FindMyFriendsDBAdapter db = FindMyFriendsMainApplication.getDatabaseHelper();
		assertTrue(db.checkIfCloseContactExists("maria@example.com"));
		assertTrue(db.checkIfOpenedChatExists("maria@example.com"));
		assertEquals("Maria", list.myCloseContactsArrayList.get(0).getCContactName());
		// The push goes out asynchronously, so the success toast is awaited before the recorded
		// pushes are taken.
		waitFor(() -> list.getString(R.string.en_notificationSentSuccess).equals(list.toastText.getText().toString()));
		List<Map<String, String>> pushes = backend.takePushes("maria@example.com");
		assertEquals(1, pushes.size());
		assertEquals("friend_notification", pushes.get(0).get("action"));
		assertEquals("alex@example.com", pushes.get(0).get("email"));
	}

	/**
	 * Here the first dialog of the e-mail button is answered with its negative button, which leads
	 * to a picker built from the PhoneContacts address book rather than the typed-address dialog
	 * that typeEmail uses. Of the two contacts only Maria is registered, so the picker's title
	 * starts with 1.
	 */
	@Test
	public void phoneContactUsingTheAppIsPickedFromTheListAndSaved() throws Exception {
		BackendServer.start();
		FindMyFriendsMyFriendsList list = open(null);
		register("maria@example.com", "Maria", "Email", "maria@example.com");

		list.closeContactsEmailContacts.performClick();
		click(latest(), R.id.customDialogNegativeBtn);
		waitFor(() -> latest() != null && latest().findViewById(R.id.customDialogListView) != null);
		// A fling pauses the picker's image loading.
		((ListView) latest().findViewById(R.id.customDialogListView)).fling(5000);
		pick(latest(), "Maria Example");
		waitFor(() -> list.getString(R.string.en_mapViewNicknameTitle).equals(text(latest(), R.id.customDialogTitle)));
		// The nickname field is prefilled with the address-book display name, not the name
		// registered with the backend.
		assertEquals("Maria Example", ((EditText) latest().findViewById(R.id.customDialogEditText)).getText().toString());
		click(latest(), R.id.customDialogPositiveBtn);
		assertTrue(FindMyFriendsMainApplication.getDatabaseHelper().checkIfCloseContactExists("maria@example.com"));
		assertEquals("Email", list.myCloseContactsArrayList.get(0).getCContactDomain());
	}

	/**
	 * After login the user's own Facebook id, 1000001, is stored under facebookUserId, and the
	 * picker lists friends registered under network Facebook. The push sent on saving carries that
	 * id as senderNetworkId.
	 */
	@Test
	public void facebookFriendUsingTheAppIsPickedAfterLoginAndSaved() throws Exception {
		BackendServer backend = BackendServer.start();
		FindMyFriendsMyFriendsList list = open(null);
		register("maria@example.com", "Maria", "Facebook", "1000002");

		list.closeContactsFacebookContacts.performClick();
		waitFor(() -> latest() != null && latest().findViewById(R.id.customDialogListView) != null);
		pick(latest(), "Maria Example");
		waitFor(() -> list.getString(R.string.en_mapViewNicknameTitle).equals(text(latest(), R.id.customDialogTitle)));
		click(latest(), R.id.customDialogPositiveBtn);
		click(latest(), R.id.customDialogPositiveBtn);
		FindMyFriendsDBAdapter db = FindMyFriendsMainApplication.getDatabaseHelper();
		assertTrue(db.checkIfCloseContactExists("maria@example.com"));
		assertEquals("Facebook", db.getCloseContactDomain("maria@example.com"));
		assertEquals("1000001", list.userSettings.getString("facebookUserId", ""));
		waitFor(() -> list.getString(R.string.en_notificationSentSuccess).equals(list.toastText.getText().toString()));
		assertEquals("1000001", backend.takePushes("maria@example.com").get(0).get("senderNetworkId"));
	}

	/**
	 * Nikos is registered under network Google but saved with domain Google+, as the last
	 * assertion expects.
	 */
	@Test
	public void googlePlusPersonUsingTheAppIsPickedAndSaved() throws Exception {
		BackendServer.start();
		// The map signs in to Google+ and registers the user's Google id.
		RuntimeEnvironment.getApplication().getSharedPreferences("userSettings", 0).edit()
				.putString("currentUserEmail", "alex@example.com").commit();
		Robolectric.buildActivity(FindMyFriendsMapView.class).setup();
		ChatReplyTest.waitFor(() -> Pushes.request("get_gcm_user_data", "network", "Google", "userNetworkId", "1000001")
				.contains("alex@example.com"));
		FindMyFriendsMyFriendsList list = open(null);
		register("nikos@example.com", "Nikos", "Google", "1000003");

		list.closeContactsGoogleContacts.performClick();
		waitFor(() -> latest() != null && latest().findViewById(R.id.customDialogListView) != null);
		pick(latest(), "Nikos Example");
		waitFor(() -> list.getString(R.string.en_mapViewNicknameTitle).equals(text(latest(), R.id.customDialogTitle)));
		click(latest(), R.id.customDialogPositiveBtn);
		FindMyFriendsDBAdapter db = FindMyFriendsMainApplication.getDatabaseHelper();
		assertTrue(db.checkIfCloseContactExists("nikos@example.com"));
		assertEquals("Google+", db.getCloseContactDomain("nikos@example.com"));
	}

	/**
	 * The stubs.social property points the social stub at a file that gives the account one
	 * friend, 1000099, whom the backend does not know, so the Facebook button reports no available
	 * contacts and offers an invite. appLanguage 2 switches the dialogs to the el_ strings. The
	 * property is cleared in finally so later tests do not see this stub.
	 */
	@Test
	public void inviteDialogSharesTheAppWhenNoFriendUsesIt() throws Exception {
		BackendServer.start();
		File social = folder.newFile("social.properties");
		Files.write(social.toPath(), "account.id=1000001\naccount.name=Alex Example\nfriend.1.id=1000099\nfriend.1.name=Petros Example\n"
				.getBytes(StandardCharsets.UTF_8));
		System.setProperty("stubs.social", social.getPath());
		RuntimeEnvironment.getApplication().getSharedPreferences("userSettings", 0).edit().putInt("appLanguage", 2).commit();
		try {
			FindMyFriendsMyFriendsList list = open(null);
			list.closeContactsFacebookContacts.performClick();
			waitFor(() -> latest() != null && list.getString(R.string.el_mapViewNoAvailableContactsTitle).equals(text(latest(), R.id.customDialogTitle)));
			// The invite button's label is the el_invite string in upper case.
			assertEquals(list.getString(R.string.el_invite).toUpperCase(), text(latest(), R.id.customDialogPositiveBtn));
			click(latest(), R.id.customDialogPositiveBtn);
			Dialog invite = latest();
			String link = "https://play.google.com/store/apps/details?id=com.renvodex.findmyfriends";

			// Each of the four invite buttons hands on the Play Store link: as a Facebook link
			// share, an ACTION_SEND, an ACTION_SEND started for a result, and an SMS with no
			// recipient.
			click(invite, R.id.customDialogBtn1);
			List<ShareContent> shared = ShareDialog.getShown();
			assertEquals(link, ((ShareLinkContent) shared.get(shared.size() - 1)).getContentUrl().toString());

			// The Play Store package is installed before the second button is pressed; the
			// assertions then expect an ACTION_SEND from it.
			Shadows.shadowOf(list.getPackageManager()).installPackage(playStore());
			click(invite, R.id.customDialogBtn2);
			Intent plus = Shadows.shadowOf(list).getNextStartedActivity();
			assertEquals(Intent.ACTION_SEND, plus.getAction());
			assertTrue(plus.getStringExtra(Intent.EXTRA_TEXT).endsWith(link));

			click(invite, R.id.customDialogBtn3);
			Intent appInvite = Shadows.shadowOf(list).getNextStartedActivityForResult().intent;
			assertEquals(Intent.ACTION_SEND, appInvite.getAction());
			assertTrue(appInvite.getStringExtra(Intent.EXTRA_TEXT).endsWith(link));

			click(invite, R.id.customDialogBtn4);
			Intent sms = Shadows.shadowOf(list).getNextStartedActivity();
			assertEquals(Intent.ACTION_SENDTO, sms.getAction());
			assertEquals("smsto:", sms.getDataString());
			assertTrue(sms.getStringExtra("sms_body").contains(link));
		} finally {
			System.clearProperty("stubs.social");
		}
	}

	/**
	 * A rename, a status switch and a gallery photo each land in the database; the 200x200 picked
	 * image is expected to be stored 160 pixels wide.
	 */
	@Test
	public void rowRenamesSwitchesSharingAndTakesAPhotoFromTheGallery() throws Exception {
		FindMyFriendsDBAdapter db = FindMyFriendsMainApplication.getDatabaseHelper();
		db.addCloseContactToDB("1000002", "maria@example.com", "Maria", "Facebook", "enabled", "", "", null);
		FindMyFriendsMyFriendsList list = open(null);
		// row() is called again before each action because renaming or switching rebinds the
		// adapter, and the RecyclerView may replace the row view.
		View row = row(list, "Maria");

		row.findViewById(R.id.CONTACT_name).performClick();
		((EditText) latest().findViewById(R.id.customDialogEditText)).setText("Mary");
		click(latest(), R.id.customDialogPositiveBtn);
		assertEquals("Mary", db.getCloseContactName("maria@example.com"));
		assertEquals("Mary", list.myCloseContactsArrayList.get(0).getCContactName());

		row(list, "Mary").findViewById(R.id.CONTACT_switch).performClick();
		// The switch flips the stored status from enabled to disabled.
		assertEquals("disabled", db.getCloseContactStatus("maria@example.com"));

		row(list, "Mary").findViewById(R.id.CONTACT_image).performLongClick();
		// The long press starts a gallery pick for a result; receiveResult below plays back its
		// answer with the URI registered to a PNG stream.
		Intent gallery = Shadows.shadowOf(list).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, gallery.getAction());
		Uri picked = Uri.parse("content://media/external/images/media/7");
		Shadows.shadowOf(list.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(png(200)));
		Shadows.shadowOf(list).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(picked));
		assertEquals(160, db.getCloseContactPhoto("maria@example.com").getWidth());
	}

	/**
	 * Each qualifier string sets a screen size before open(), so the card is laid out 320dp and
	 * then 411dp wide, and each of the four buttons is checked with Views.assertShownWhole on
	 * both.
	 */
	@Test
	public void rowShowsEveryButtonOnNarrowAndWideScreens() {
		FindMyFriendsMainApplication.getDatabaseHelper()
				.addCloseContactToDB("1000002", "maria@example.com", "Maria", "Facebook", "enabled", "", "", null);
		for (String screen : new String[] {"w320dp-h640dp", "w411dp-h800dp"}) {
			RuntimeEnvironment.setQualifiers(screen);
			View row = open(null).friendListBodyBGContactsLayout.getChildAt(0);
			for (int button : new int[] {R.id.CONTACT_findOnMap, R.id.CONTACT_chat, R.id.CONTACT_switch, R.id.CONTACT_delete}) {
				Views.assertShownWhole(row.findViewById(button));
			}
		}
	}

	/**
	 * Tapping the photo stores the contact's e-mail and id under the friendsListToDetails keys
	 * before opening the details screen. The chat button passes receiver, sender and network id as
	 * extras. The map button asks for confirmation, sets the quickAction preferences, opens the
	 * map and finishes the list.
	 */
	@Test
	public void rowOpensDetailsChatAndTheMap() throws Exception {
		FindMyFriendsDBAdapter db = FindMyFriendsMainApplication.getDatabaseHelper();
		db.addCloseContactToDB("1000002", "maria@example.com", "Maria", "Facebook", "enabled", "", "", null);
		FindMyFriendsMyFriendsList list = open(null);

		row(list, "Maria").findViewById(R.id.CONTACT_image).performClick();
		assertEquals(FindMyFriendsBGContactDetails.class.getName(),
				Shadows.shadowOf(list).getNextStartedActivity().getComponent().getClassName());
		assertEquals("maria@example.com", list.userSettings.getString("friendsListToDetailsTmpContactEmail", ""));
		assertEquals("1000002", list.userSettings.getString("friendsListToDetailsTmpContactId", ""));

		row(list, "Maria").findViewById(R.id.CONTACT_chat).performClick();
		Intent chat = Shadows.shadowOf(list).getNextStartedActivity();
		assertEquals(FindMyFriendsChatReplyActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals("maria@example.com", chat.getStringExtra("receiverEmail"));
		assertEquals("alex@example.com", chat.getStringExtra("senderEmail"));
		assertEquals("1000002", chat.getStringExtra("receivedNetworkId"));

		row(list, "Maria").findViewById(R.id.CONTACT_findOnMap).performClick();
		click(latest(), R.id.customDialogPositiveBtn);
		assertEquals(FindMyFriendsMapView.class.getName(),
				Shadows.shadowOf(list).getNextStartedActivity().getComponent().getClassName());
		assertTrue(list.userSettings.getBoolean("quickActionAddContactToMap", false));
		assertEquals("maria@example.com", list.userSettings.getString("quickActionAddContactToMapSenderEmail", ""));
		assertTrue(list.isFinishing());
	}

	/**
	 * Each contact gets a close-contact row plus an opened chat, one message, a map zone and a
	 * recording, so assertGone can check that deleting one removes all five kinds of record and
	 * leaves the other contact's alone. The delete button asks for confirmation, while the swipe
	 * removes the row with no dialog click.
	 */
	@Test
	public void rowIsDeletedByItsButtonAndBySwipeWithItsChatsZonesAndRecordings() throws Exception {
		FindMyFriendsDBAdapter db = FindMyFriendsMainApplication.getDatabaseHelper();
		for (String name : new String[] {"Maria", "Nikos"}) {
			String email = name.toLowerCase() + "@example.com";
			db.addCloseContactToDB(email, email, name, "Email", "enabled", "", "", null);
			db.addOpenedChatToDB(email, name, "Email", email, "1");
			db.addChatToDB(email, "alex@example.com", "hi", name, "", "Email", email, 1L);
			db.addMapZone(email, name, "Email", "home", "in", "37000000,23000000", "100");
			db.addRecording(email, name, "Email", "1", "37000000,23000000", "10", "2024/01/01");
		}
		FindMyFriendsMyFriendsList list = open(null);

		row(list, "Maria").findViewById(R.id.CONTACT_delete).performClick();
		click(latest(), R.id.customDialogPositiveBtn);
		assertGone(db, "maria@example.com");
		assertTrue(db.checkIfCloseContactExists("nikos@example.com"));

		View nikos = row(list, "Nikos");
		// Swipes through the vertical middle of Nikos's row; for example, top 120 and height 100
		// give y = 170.
		swipe(list.friendListBodyBGContactsLayout, nikos.getTop() + nikos.getHeight() / 2);
		assertGone(db, "nikos@example.com");
		assertEquals(0, list.myCloseContactsArrayList.size());
	}

	/**
	 * Opened with openCloseContacts, the map starts the list at once, and passing that started
	 * intent to open() makes the list show the widget instructions dialog. The action-bar item
	 * with id R.drawable.users_action_bar starts the list with an activeFriendsEmails extra.
	 */
	@Test
	public void mapOpensTheListFromItsMenuAndWithTheWidgetsInstructions() {
		Intent fromWidget = new Intent(RuntimeEnvironment.getApplication(), FindMyFriendsMapView.class)
				.putExtra("openCloseContacts", true);
		FindMyFriendsMapView map = Robolectric.buildActivity(FindMyFriendsMapView.class, fromWidget).setup().get();
		Intent withInstructions = Shadows.shadowOf(map).getNextStartedActivity();
		assertEquals(FindMyFriendsMyFriendsList.class.getName(), withInstructions.getComponent().getClassName());
		FindMyFriendsMyFriendsList list = open(withInstructions);
		assertEquals(list.getString(R.string.en_bgContactsWidgetInstructionsTitle), text(latest(), R.id.customDialogTitle));

		assertTrue(Shadows.shadowOf(map).clickMenuItem(R.drawable.users_action_bar));
		Intent fromMenu = Shadows.shadowOf(map).getNextStartedActivity();
		assertEquals(FindMyFriendsMyFriendsList.class.getName(), fromMenu.getComponent().getClassName());
		assertTrue(fromMenu.hasExtra("activeFriendsEmails"));
	}

	/**
	 * The attention item turns on background location and is then hidden. In the frequency dialog,
	 * seekbar progress 15 is expected to read and save as 45 minutes. An alarm for
	 * FindMyFriendsStartLocationReceiver is expected 45 * 60000 = 2,700,000 ms after the click,
	 * give or take one minute.
	 */
	@Test
	public void menuEnablesBackgroundLocationAndSetsTheUploadFrequencyWithItsAlarm() {
		FindMyFriendsMyFriendsList list = open(null);

		assertTrue(Shadows.shadowOf(list).clickMenuItem(R.drawable.attention));
		click(latest(), R.id.customDialogPositiveBtn);
		assertTrue(list.userSettings.getBoolean("bgLocation", false));
		assertTrue(!Shadows.shadowOf(list).getOptionsMenu().findItem(R.drawable.attention).isVisible());

		assertTrue(Shadows.shadowOf(list).clickMenuItem(R.drawable.time_white));
		((SeekBar) latest().findViewById(R.id.customDialogSeekbar)).setProgress(15);
		assertEquals("45 " + list.getString(R.string.en_minutes), text(latest(), R.id.customDialogSeekbarProgress));
		// Taken before the click, so the alarm time checked below can only be later than this base
		// by the delay plus processing time.
		long before = System.currentTimeMillis();
		click(latest(), R.id.customDialogPositiveBtn);
		assertEquals(45, list.userSettings.getInt("userPositionUploadToCloseContacts", 0));
		AlarmManager alarms = (AlarmManager) list.getSystemService(Context.ALARM_SERVICE);
		ShadowAlarmManager.ScheduledAlarm alarm = Shadows.shadowOf(alarms).getNextScheduledAlarm();
		assertEquals(FindMyFriendsStartLocationReceiver.class.getName(),
				Shadows.shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
		assertTrue(Math.abs(alarm.getTriggerAtMs() - before - 45 * 60000L) < 60000L);
	}

	@Test
	public void refreshBroadcastReloadsTheList() {
		FindMyFriendsMyFriendsList list = open(null);
		assertEquals(0, list.friendListBodyBGContactsLayout.getAdapter().getItemCount());
		FindMyFriendsMainApplication.getDatabaseHelper()
				.addCloseContactToDB("1000002", "maria@example.com", "Maria", "Facebook", "enabled", "", "", null);

		// Android hands a receiver registered by an activity that activity as its context;
		// Robolectric's own delivery would hand it the base context.
		Intent refresh = new Intent("com.renvodex.findmyfriends.FindMyFriendMyFriendsList.REFRESHLIST");
		List<BroadcastReceiver> receivers = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(refresh);
		// Exactly one receiver is expected for the refresh action: the one the activity
		// registered.
		assertEquals(1, receivers.size());
		receivers.get(0).onReceive(list, refresh);
		assertEquals(1, list.friendListBodyBGContactsLayout.getAdapter().getItemCount());
		row(list, "Maria");
	}

	/**
	 * Checks that no record of the contact remains among the five kinds seeded by the delete test;
	 * getContactChats is expected to return null, not an empty result, once the chats are gone.
	 */
	private static void assertGone(FindMyFriendsDBAdapter db, String email) {
		assertTrue(!db.checkIfCloseContactExists(email));
		assertTrue(!db.checkIfOpenedChatExists(email));
		assertEquals(null, db.getContactChats(email, "alex@example.com"));
		assertTrue(!db.closeContactHasMapZones(email));
		assertTrue(!db.checkIfCloseContactHasRecordings(email));
	}

	// A finger drawn across the row at this height, from left to right.
	private static void swipe(RecyclerView rows, int y) {
		// All events share one base time: the down at x 50, nine moves at x 100 to 900 spaced 10
		// ms apart, and the up at x 900, 100 ms after the down. The 5-second idle lets delayed
		// work posted by the swipe run before the assertions.
		long t = SystemClock.uptimeMillis();
		touch(rows, t, MotionEvent.ACTION_DOWN, 50, y);
		for (int x = 100; x <= 900; x += 100) {
			touch(rows, t + x / 10, MotionEvent.ACTION_MOVE, x, y);
		}
		touch(rows, t + 100, MotionEvent.ACTION_UP, 900, y);
		ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
	}

	// The swipe listener places a touch by its screen coordinates.
	private static void touch(View view, long time, int action, int x, int y) {
		// MotionEvent.obtain sets both raw and local coordinates to the screen position, and
		// offsetLocation then moves only the local ones back. Listeners reading raw coordinates
		// see screen positions; for example, a view at screen y 100 and a local y of 170 give a
		// raw y of 270.
		int[] at = new int[2];
		view.getLocationOnScreen(at);
		MotionEvent event = MotionEvent.obtain(time, time, action, x + at[0], y + at[1], 0);
		event.offsetLocation(-at[0], -at[1]);
		view.dispatchTouchEvent(event);
	}

	// The laid-out row of the card with this name.
	private static View row(FindMyFriendsMyFriendsList list, String name) {
		RecyclerView rows = list.friendListBodyBGContactsLayout;
		// Idles first so pending adapter changes are applied; exact 1000x2000 specs then give
		// every card a real position before the names are compared.
		ShadowLooper.idleMainLooper();
		rows.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
		rows.layout(0, 0, 1000, 2000);
		for (int i = 0; i < rows.getChildCount(); i++) {
			View row = rows.getChildAt(i);
			if (name.equals(((TextView) row.findViewById(R.id.CONTACT_name)).getText().toString())) {
				return row;
			}
		}
		throw new AssertionError(name + " has no card");
	}

	private static byte[] png(int size) {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// A blank bitmap of size by size pixels is compressed to PNG; the quality argument does
		// not affect PNG output.
		Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		return png.toByteArray();
	}

	private static PackageInfo playStore() {
		// Only the package names are filled in, enough for the package manager to list the Play
		// Store as installed.
		PackageInfo store = new PackageInfo();
		store.packageName = "com.android.vending";
		store.applicationInfo = new ApplicationInfo();
		store.applicationInfo.packageName = store.packageName;
		return store;
	}

	// Taps this contact's row in the picker, whose title counts the contacts that use the app.
	private static void pick(Dialog picker, String name) {
		// The title must start with "1 ", meaning one contact uses the app. Items are matched by
		// their trimmed toString, and the click goes through performItemClick with a freshly bound
		// row view.
		assertTrue(text(picker, R.id.customDialogTitle).startsWith("1 "));
		ListView rows = (ListView) picker.findViewById(R.id.customDialogListView);
		for (int i = 0; i < rows.getAdapter().getCount(); i++) {
			if (rows.getAdapter().getItem(i).toString().trim().equals(name)) {
				rows.performItemClick(rows.getAdapter().getView(i, null, rows), i, 0);
				ShadowLooper.idleMainLooper();
				return;
			}
		}
		throw new AssertionError(name + " is not in the picker");
	}

	private static void typeEmail(FindMyFriendsMyFriendsList list, String email) {
		// Takes the positive branch of the e-mail button's first dialog, which leads to the
		// address field; the reply to the submitted address arrives asynchronously, so callers
		// wait for it.
		list.closeContactsEmailContacts.performClick();
		click(latest(), R.id.customDialogPositiveBtn);
		((EditText) latest().findViewById(R.id.customDialogEditText)).setText(email);
		click(latest(), R.id.customDialogPositiveBtn);
	}

	// Registers a user of the app with the backend, as that user's own app does.
	private static void register(String email, String name, String network, String id) throws Exception {
		// The response body is read to the end so the registration has completed before the test
		// goes on.
		EntityUtils.toString(FindMyFriendsMyFriendsList.mainHttpClientForWaypoints.execute(new HttpGet(
				"https://findmyfriends.example/findmyfriends/v1/upload_gcm_user_data.php?userEmail=" + email
						+ "&userName=" + name + "&network=" + network + "&userNetworkId=" + id)).getEntity());
	}

	private static Dialog latest() {
		return ShadowDialog.getLatestDialog();
	}

	private static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	private static void click(Dialog dialog, int id) {
		dialog.findViewById(id).performClick();
		ShadowLooper.idleMainLooper();
	}

	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		// Polls up to 200 times at 50 ms, about 10 seconds, idling the main looper after each
		// sleep so that callbacks posted by background threads run; the final assertion fails the
		// test if the condition never held.
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
		}
		assertTrue(done.getAsBoolean());
	}

	// The phone's address book, the device's part: two contacts with an e-mail address each.
	public static class PhoneContacts extends ContentProvider {
		/**
		 * Each row holds the contact id, display name and e-mail address, in that order.
		 */
		static final String[][] ROWS = {{"1", "Maria Example", "maria@example.com"}, {"2", "Eleni Example", "eleni@example.com"}};

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// A query on Email.CONTENT_URI returns only the contact whose id equals args[0], with
			// id, address, name and photo URI; any other URI lists every contact's id. For
			// example, args {"2"} gives Eleni's row alone. E-mail queries therefore need a
			// selection argument.
			boolean emails = uri.equals(Email.CONTENT_URI);
			MatrixCursor rows = new MatrixCursor(emails ? new String[] {Email.CONTACT_ID, Email.DATA, Email.DISPLAY_NAME,
					Email.PHOTO_URI} : new String[] {ContactsContract.Contacts._ID});
			for (String[] row : ROWS) {
				if (!emails) {
					rows.addRow(new Object[] {row[0]});
				} else if (row[0].equals(args[0])) {
					rows.addRow(new Object[] {row[0], row[2], row[1], photo(row)});
				}
			}
			return rows;
		}

		static Uri photo(String[] row) {
			// Row "1" gives the Contacts content URI with 1/photo appended, the same URI that
			// open() registers a PNG stream for.
			return Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, row[0] + "/photo");
		}

		@Override
		public boolean onCreate() {
			// Returning true marks the provider as loaded; the write methods below do nothing.
			return true;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}
}
