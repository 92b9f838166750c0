/*
 * Covers the launcher-to-map path of a first run under Robolectric. The start screen routes to
 * permissions, intro slides or map depending on granted permissions and stored settings. The
 * slides lead back to start, which registers the device with the backend before opening the map.
 * Each step builds the next activity from the intent the previous one started, found by next(),
 * which idles the main looper and polls. Other tests cover the permissions screen's back and
 * overlay handling, slide paging, and the no-support screen's report and texts.
 */
package com.renvodex.findmyfriends;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;

import java.text.SimpleDateFormat;
import java.util.Date;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class FirstRunTest {

	Context context;
	SharedPreferences settings;

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		settings = context.getSharedPreferences("userSettings", 0);
	}

	/**
	 * Grants the three runtime permissions plus overlay drawing, the set after which start leads
	 * past the permissions screen.
	 */
	void grantPermissions() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
				Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_CONTACTS);
		ShadowSettings.setCanDrawOverlays(true);
	}

	/**
	 * The intent of the manifest's launcher entry, so start opens as it would from the home
	 * screen.
	 */
	Intent launcher() {
		return context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
	}

	/**
	 * Polls up to 200 times, idling the main looper and sleeping 50 ms between tries (about ten
	 * seconds), for the next activity the given one starts. A screen that starts nothing fails
	 * with an AssertionError.
	 */
	static Intent next(Activity activity) throws InterruptedException {
		for (int i = 0; i < 200; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent next = shadowOf(activity).getNextStartedActivity();
			if (next != null) {
				return next;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("no screen started");
	}

	/**
	 * The intent only names its component, so the check compares class names.
	 */
	static void assertOpens(Class<?> screen, Intent intent) {
		assertEquals(screen.getName(), intent.getComponent().getClassName());
	}

	@Test
	public void firstRunGoesThroughTheSlidesRegistersAndOpensTheMap() throws Exception {
		BackendServer backend = BackendServer.start();
		grantPermissions();
		shadowOf(AccountManager.get(context)).addAccount(new Account("lena@example.com", "com.google"));

		// With permissions granted and an account present, the first start goes to the slides.
		Activity start = Robolectric.buildActivity(FindMyFriendsStart.class, launcher()).setup().get();
		Intent slidesIntent = next(start);
		assertOpens(FindMyFriendsIntroSlides.class, slidesIntent);
		Activity slides = Robolectric.buildActivity(FindMyFriendsIntroSlides.class, slidesIntent).setup().get();
		// The slide title greets the user by the part of the account address before the @, then a
		// comma.
		assertTrue(((TextView) slides.findViewById(R.id.fmFSlideTitleTextView)).getText().toString().startsWith("lena,"));
		// Eight Next taps reach the last slide, where Done appears.
		for (int i = 0; i < 8; i++) {
			Views.button(slides.getWindow().getDecorView(), "Next").performClick();
		}
		Views.button(slides.getWindow().getDecorView(), "Done").performClick();

		// Back on start with the slides seen, start stores the account address, the registered
		// flag and a registration id matching the backend's record. It also stores a subscription
		// end of today, then opens the map.
		start = Robolectric.buildActivity(FindMyFriendsStart.class, next(slides)).setup().get();
		Intent map = next(start);
		assertOpens(FindMyFriendsMapView.class, map);
		assertEquals("lena@example.com", settings.getString("currentUserEmail", ""));
		assertTrue(settings.getBoolean("deviceRegistered", false));
		assertFalse(settings.getString("gcmId", "").isEmpty());
		assertEquals(settings.getString("gcmId", ""), backend.gcmIdOf("lena@example.com"));
		assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(new Date()), settings.getString("subscriptionEndDate", ""));
		assertTrue(settings.getBoolean("checkSubscription", false));
		Robolectric.buildActivity(FindMyFriendsMapView.class, map).setup();

		// A second launch goes straight to the map during setup, so it is read without polling.
		start = Robolectric.buildActivity(FindMyFriendsStart.class, launcher()).setup().get();
		assertOpens(FindMyFriendsMapView.class, shadowOf(start).getNextStartedActivity());
	}

	@Test
	public void permissionsScreenLeadsOnOnceGrantedAndExitClearsTheAccount() throws Exception {
		// Without permissions, start still stores the account address, then sends the user to the
		// permissions screen.
		BackendServer.start();
		shadowOf(AccountManager.get(context)).addAccount(new Account("lena@example.com", "com.google"));
		Activity start = Robolectric.buildActivity(FindMyFriendsStart.class, launcher()).setup().get();
		Intent permissionsIntent = next(start);
		assertOpens(FindMyFriendsPermissions.class, permissionsIntent);
		assertEquals("lena@example.com", settings.getString("currentUserEmail", ""));

		grantPermissions();
		Activity permissions = Robolectric.buildActivity(FindMyFriendsPermissions.class, permissionsIntent).setup().get();
		// Once granted, the start button leads on to the slides.
		permissions.findViewById(R.id.startAppPermissionButton).performClick();
		assertOpens(FindMyFriendsIntroSlides.class, next(permissions));

		// A fresh screen from the same intent handles back by clearing the address, registration
		// flag and id, then finishing. The non-default fallbacks in the asserts prove the keys
		// were written, not just absent.
		permissions = Robolectric.buildActivity(FindMyFriendsPermissions.class, permissionsIntent).setup().get();
		permissions.onBackPressed();
		assertEquals("", settings.getString("currentUserEmail", "x"));
		assertFalse(settings.getBoolean("deviceRegistered", true));
		assertEquals("", settings.getString("gcmId", "x"));
		assertTrue(permissions.isFinishing());
	}

	@Test
	public void permissionsGrantedEarlierCountAndTheOverlayAloneShowsTheStartButton() {
		// Only the runtime permissions are granted, so the start button stays hidden until the
		// overlay switch's result returns with overlays allowed.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
				Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_CONTACTS);
		Activity permissions = Robolectric.buildActivity(FindMyFriendsPermissions.class).setup().get();
		assertEquals(View.GONE, permissions.findViewById(R.id.startAppPermissionButton).getVisibility());
		// The switch starts the overlay settings screen for result; a RESULT_OK coming back after
		// overlays became allowed shows the button.
		permissions.findViewById(R.id.alertWindowPermissionSwitch).performClick();
		Intent overlay = shadowOf(permissions).getNextStartedActivityForResult().intent;
		ShadowSettings.setCanDrawOverlays(true);
		shadowOf(permissions).receiveResult(overlay, Activity.RESULT_OK, null);
		assertEquals(View.VISIBLE, permissions.findViewById(R.id.startAppPermissionButton).getVisibility());
	}

	@Test
	public void introSlidesPageForwardStoreThatTheyWereShownAndDoneOpensStart() throws Exception {
		// Creating the slides alone stores slidesShown.
		Activity slides = Robolectric.buildActivity(FindMyFriendsIntroSlides.class).setup().get();
		assertTrue(settings.getBoolean("slidesShown", false));
		android.support.v4.view.ViewPager pager = (android.support.v4.view.ViewPager) slides.findViewById(0x0a7f0001);
		// One Next tap moves the pager to page 1, and Done is not yet shown.
		Views.button(slides.getWindow().getDecorView(), "Next").performClick();
		assertEquals(1, pager.getCurrentItem());
		assertTrue(Views.button(slides.getWindow().getDecorView(), "Done") == null);
		// Seven more taps make eight in all, bringing up Done, which then opens start.
		for (int i = 1; i < 8; i++) {
			Views.button(slides.getWindow().getDecorView(), "Next").performClick();
		}
		Views.button(slides.getWindow().getDecorView(), "Done").performClick();
		assertOpens(FindMyFriendsStart.class, next(slides));
	}

	@Test
	public void unsupportedDeviceIsReportedOnBackAndAMapsProblemShowsTheMapsText() throws Exception {
		BackendServer backend = BackendServer.start();
		// Reports are counted per manufacturer-plus-model string, so the count is taken first and
		// compared after.
		String device = Build.MANUFACTURER + " " + Build.MODEL;
		int before = backend.incompatibleReports(device);
		grantPermissions();
		// Stored address, registration and slidesShown take start past those steps. The property
		// set below is then what routes it to the no-support screen.
		settings.edit().putString("currentUserEmail", "lena@example.com").putBoolean("deviceRegistered", true)
				.putBoolean("slidesShown", true).commit();
		System.setProperty("stubs.playServicesMissing", "true");
		Intent intent;
		// The property is cleared in finally, so it cannot leak into later tests even when no
		// screen starts.
		try {
			intent = next(Robolectric.buildActivity(FindMyFriendsStart.class, launcher()).setup().get());
		} finally {
			System.clearProperty("stubs.playServicesMissing");
		}
		assertOpens(FindMyFriendsNoSupportActivity.class, intent);
		Activity noSupport = Robolectric.buildActivity(FindMyFriendsNoSupportActivity.class, intent).setup().get();
		assertTrue(((TextView) noSupport.findViewById(R.id.noSupportMessageEnText)).getText().toString()
				.startsWith(context.getString(R.string.en_AppNotSupported)));
		// Back sends one incompatible-device report, and the count is polled up to 100 times, 50
		// ms apart, until it rises.
		noSupport.onBackPressed();
		for (int i = 0; i < 100 && backend.incompatibleReports(device) == before; i++) {
			Thread.sleep(50);
		}
		assertEquals(before + 1, backend.incompatibleReports(device));

		// Extra message 2 switches the screen from the default not-supported text to the
		// maps-problem text.
		intent.putExtra("message", 2);
		noSupport = Robolectric.buildActivity(FindMyFriendsNoSupportActivity.class, intent).setup().get();
		assertTrue(((TextView) noSupport.findViewById(R.id.noSupportMessageEnText)).getText().toString()
				.startsWith(context.getString(R.string.en_AppNotSupported2b)));
	}
}
