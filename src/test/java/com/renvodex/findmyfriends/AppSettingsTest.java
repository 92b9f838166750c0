/*
 * Drives the settings screen the way a user does and checks what each choice leaves behind: values
 * in the userSettings preferences, translated titles, posted notifications and started activities.
 * Every test first calls open, which reaches the screen through the map's menu and keeps the
 * activity controller and its preference fragment in fields. The helpers tap, tapInDialog and
 * title then work on that fragment and on the latest dialog. After clicks the main looper is run
 * idle, so posted work and menu rebuilds have finished before anything is asserted.
 */
package com.renvodex.findmyfriends;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceFragment;
import android.provider.Settings;
import android.view.Menu;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class AppSettingsTest {

	/**
	 * Robolectric gives each test a fresh application, so the userSettings preferences read here
	 * start empty in every test.
	 */
	Application context = RuntimeEnvironment.getApplication();
	SharedPreferences userSettings = context.getSharedPreferences("userSettings", 0);
	ActivityController<FindMyFriendsAppSettings> controller;
	PreferenceFragment screen;

	// Opens the settings as the map's menu entry does, with the permissions the screen asks for.
	void open() {
		shadowOf(context).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
				Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.GET_ACCOUNTS, Manifest.permission.READ_CONTACTS);
		// Item 0 of the map's menu is the settings entry, and its intent is reused so the screen
		// starts with whatever the menu puts into that intent.
		Intent intent = menu(Robolectric.buildActivity(FindMyFriendsMapView.class).setup().get()).getItem(0).getIntent();
		controller = Robolectric.buildActivity(FindMyFriendsAppSettings.class, intent).setup();
		// Lets pending main-thread work, such as a fragment transaction, run before the fragment
		// is looked up below.
		shadowOf(Looper.getMainLooper()).idle();
		screen = (PreferenceFragment) controller.get().getFragmentManager().findFragmentById(android.R.id.content);
	}

	static Menu menu(Activity activity) {
		// Invalidating and then idling rebuilds the menu, so its titles follow the language stored
		// at that moment rather than the one in force at setup.
		activity.invalidateOptionsMenu();
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(activity).getOptionsMenu();
	}

	// Taps the preference's row in the list.
	void tap(String key) {
		ListView list = (ListView) screen.getView().findViewById(android.R.id.list);
		ListAdapter rows = list.getAdapter();
		// Rows are matched by identity with the preference object. A key with no row leads to no
		// click at all, and the test then fails on a later assertion instead of here.
		for (int i = 0; i < rows.getCount(); i++) {
			if (rows.getItem(i) == screen.findPreference(key)) {
				list.performItemClick(null, i, rows.getItemId(i));
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Works on the most recently shown dialog, so it must follow the tap that opened the wanted
	 * dialog, with no other dialog shown in between.
	 */
	static void tapInDialog(int id) {
		ShadowDialog.getLatestDialog().findViewById(id).performClick();
	}

	String title(String key) {
		return screen.findPreference(key).getTitle().toString();
	}

	@Test
	public void greekIsStoredAsTwoAndTheScreensShowGreekTextsUntilEnglishIsChosen() {
		open();
		tap("languagesPreference");
		// The second box of the language dialog picks Greek, stored as 2. The first box, tapped
		// further down, picks English, stored as 1.
		tapInDialog(R.id.customDialogCheckBox2);
		assertEquals(2, userSettings.getInt("appLanguage", 0));
		assertEquals(context.getString(R.string.el_settingsLocationRequestTitle), title("gpsPreference"));
		assertEquals(context.getString(R.string.el_Settings), controller.get().getSupportActionBar().getTitle());
		// A newly built map screen must also show Greek menu titles, which shows the choice is
		// read back from storage and not held only by the settings screen.
		Menu mapMenu = menu(Robolectric.buildActivity(FindMyFriendsMapView.class).setup().get());
		assertEquals(context.getString(R.string.el_Settings), mapMenu.getItem(0).getTitle());
		assertEquals(context.getString(R.string.el_donateWelcomeDialogTitle), mapMenu.getItem(1).getTitle());

		tap("languagesPreference");
		tapInDialog(R.id.customDialogCheckBox1);
		assertEquals(1, userSettings.getInt("appLanguage", 0));
		assertEquals(context.getString(R.string.en_settingsLocationRequestTitle), title("gpsPreference"));
		assertEquals(context.getString(R.string.en_Settings), controller.get().getSupportActionBar().getTitle());
	}

	@Test
	public void eachChoiceIsStoredUnderTheKeyTheAppReads() {
		open();
		tap("gpsPreference");
		// The second box of the location dialog is stored as 102 under locationRequestPolicy.
		tapInDialog(R.id.customDialogCheckBox2);
		assertEquals(102, userSettings.getInt("locationRequestPolicy", 0));

		tap("usernamePreference");
		((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.customDialogEditText)).setText("Anna");
		tapInDialog(R.id.customDialogPositiveBtn);
		// One typed name must land under all three keys.
		assertEquals("Anna", userSettings.getString("userName", ""));
		assertEquals("Anna", userSettings.getString("settingsUserName", ""));
		assertEquals("Anna", userSettings.getString("settingsPhoneName", ""));

		tap("soundsPreference");
		// Each default passed here is the opposite of the expected value, so a key that was never
		// written fails the check. Sounds start on and one tap turns them off; the trail starts
		// off and one tap turns it on.
		assertFalse(userSettings.getBoolean("soundsEnabled", true));
		tap("trailingRoutePreference");
		assertTrue(userSettings.getBoolean("trailEnabled", false));

		// Turning contact notifications off asks first.
		tap("contactsNotificationsPreference");
		tapInDialog(R.id.customDialogPositiveBtn);
		assertFalse(userSettings.getBoolean("notificationsEnabled", true));
		tap("contactsNotificationsPreference");
		// Switching notifications back on takes effect at once, with no confirmation dialog in
		// between.
		assertTrue(userSettings.getBoolean("notificationsEnabled", false));

		// The lock-screen popup: each tap opens the overlay permission screen, whose answer decides.
		tap("lockNotificationsPreference");
		// Before the permission screen answers, the stored value is false.
		assertFalse(userSettings.getBoolean("lockedScreenWindow", true));
		overlayPermissionScreen(true);
		assertTrue(((CheckBoxPreference) screen.findPreference("lockNotificationsPreference")).isChecked());
		assertTrue(userSettings.getBoolean("lockedScreenWindow", false));
		tap("lockNotificationsPreference");
		overlayPermissionScreen(false);
		assertFalse(((CheckBoxPreference) screen.findPreference("lockNotificationsPreference")).isChecked());
		assertFalse(userSettings.getBoolean("lockedScreenWindow", true));
	}

	// The system screen covers the settings until the user comes back with the permission granted or not.
	void overlayPermissionScreen(boolean granted) {
		// The settings screen must have asked for the system's overlay permission screen through
		// startActivityForResult.
		Intent asked = shadowOf(controller.get()).getNextStartedActivityForResult().intent;
		assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, asked.getAction());
		// Pausing before the answer and resuming after it mirrors the system screen covering the
		// settings, so a check done on resume also sees the new permission.
		controller.pause();
		// The result code delivered is always RESULT_CANCELED, so the settings screen has to learn
		// the answer by asking whether overlays may be drawn, which this shadow setting controls.
		ShadowSettings.setCanDrawOverlays(granted);
		shadowOf(controller.get()).receiveResult(asked, Activity.RESULT_CANCELED, null);
		controller.resume();
	}

	@Test
	public void contactsToNotificationPostsTheWidgetsMapChatAndRecordingsActions() throws Exception {
		// Adds one enabled close contact before the screen opens, whose quick list the first
		// action opens below.
		FindMyFriendsMainApplication.getDatabaseHelper().addCloseContactToDB("bob@example.com", "bob@example.com",
				"Bob", "Email", "enabled", "", "", null);
		open();
		tap("contactsToNotificationPreference");
		assertTrue(userSettings.getBoolean("contactsToNotification", false));

		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification id is not fixed: the screen stores the id it used under
		// contactsToNotificationAssignedId, and the test looks it up there.
		Notification ongoing = shadowOf(nm).getNotification(userSettings.getInt("contactsToNotificationAssignedId", 0));
		assertTrue((ongoing.flags & Notification.FLAG_ONGOING_EVENT) != 0);
		String[] words = {"bg_contacts", "chat", "recordings"};
		String[] opened = {FindMyFriendsBGContactsWidget.class.getName(), null, FindMyFriendsMapView.class.getName()};
		assertEquals(3, ongoing.actions.length);
		for (int i = 0; i < 3; i++) {
			// getSavedIntent reads the intent that the pending intent wraps, without sending it.
			Intent sent = shadowOf(ongoing.actions[i].actionIntent).getSavedIntent();
			// Each action is ACTION_CLICKED joined with bg_contacts, chat and recordings in turn,
			// so the order of the actions is checked as well.
			assertEquals(FindMyFriendsWidgetActivity.ACTION_CLICKED + words[i], sent.getAction());
			// The widget answers: Bob's quick list, a hint as no chat is open, the map as no recordings run.
			ongoing.actions[i].actionIntent.send();
			shadowOf(Looper.getMainLooper()).idle();
			Intent next = shadowOf(context).getNextStartedActivity();
			// The chat action starts no activity, so null is expected when nothing was started.
			assertEquals(opened[i], next == null ? null : next.getComponent().getClassName());
		}

		tap("contactsToNotificationPreference");
		assertFalse(userSettings.getBoolean("contactsToNotification", true));
		// Switching off must remove every notification, not only clear the flag.
		assertEquals(0, shadowOf(nm).size());

		// Posted again, then Bob leaves the close contacts: switching off still takes it away.
		tap("contactsToNotificationPreference");
		// Deleting the only close contact before switching off checks that removing the
		// notification does not depend on the contact list.
		FindMyFriendsMainApplication.getDatabaseHelper().deleteCloseContact("bob@example.com");
		tap("contactsToNotificationPreference");
		assertFalse(userSettings.getBoolean("contactsToNotification", true));
		assertEquals(0, shadowOf(nm).size());
	}

	@Test
	public void withNoNameOkWithoutTypingSavesNoNameAndUpIsRefused() {
		open();
		tap("usernamePreference");
		tapInDialog(R.id.customDialogPositiveBtn);
		// Confirming an untouched field stores the empty string as the name.
		assertEquals("", userSettings.getString("userName", ""));

		shadowOf(controller.get()).clickMenuItem(android.R.id.home);
		// Up is refused: the activity stays open and a toast asks for a name instead.
		assertFalse(controller.get().isFinishing());
		assertEquals(context.getString(R.string.en_settingsPleaseAddName), ((TextView) org.robolectric.shadows.ShadowToast
				.getLatestToast().getView().findViewById(R.id.toastText)).getText().toString());
	}

	@Test
	public void afterTheProcessWasKilledTheScreenComesBackInTheStoredLanguage() {
		userSettings.edit().putInt("appLanguage", 2).commit();
		open();
		android.os.Bundle state = new android.os.Bundle();
		// Saving state, tearing the activity down and then clearing the static actionBar
		// reproduces a restore into a new process, where only the stored preferences and the saved
		// bundle remain.
		controller.saveInstanceState(state).pause().stop().destroy();
		// A new process starts with the static fields unset.
		FindMyFriendsAppSettings.actionBar = null;
		// The same intent and the saved bundle are handed back, as the system does when it
		// restores the screen.
		controller = Robolectric.buildActivity(FindMyFriendsAppSettings.class, controller.getIntent()).setup(state);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(context.getString(R.string.el_Settings), controller.get().getSupportActionBar().getTitle());
	}

	@Test
	public void setHomeOpensTheHomeScreenPolicyAndFindUsOnlineGiveBrowserIntentsAboutShowsItsDialog() {
		open();
		tap("setHomePreference");
		assertEquals(FindMyFriendsShowHomeLocation.class.getName(),
				shadowOf(context).getNextStartedActivity().getComponent().getClassName());
		tap("appPolicyPreference");
		Intent policy = shadowOf(context).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, policy.getAction());
		assertEquals("http://www.apps.example/policy.html", policy.getDataString());

		tap("appInfoPreference");
		Dialog about = ShadowDialog.getLatestDialog();
		assertTrue(about.isShowing());
		// Only the start of the title is checked, so the text after the app name can change.
		assertTrue(((TextView) about.findViewById(R.id.customDialogTitle)).getText().toString().startsWith("Find My Friends"));
		int[] buttons = {R.id.customDialogBtn1, R.id.customDialogBtn2, R.id.customDialogBtn3};
		String[] pages = {"https://www.facebook.com/exampleapps", "https://plus.google.com/+exampleapps",
				"https://twitter.com/exampleapps"};
		// Each of the three buttons must open its own page with a view intent, in the order the
		// two arrays list them.
		for (int i = 0; i < 3; i++) {
			about.findViewById(buttons[i]).performClick();
			Intent page = shadowOf(context).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, page.getAction());
			assertEquals(pages[i], page.getDataString());
		}
	}
}
