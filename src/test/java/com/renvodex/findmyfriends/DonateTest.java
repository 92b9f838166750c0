/*
 * Exercises the donate screen under Robolectric, reaching it through the map screen's menu intent
 * with location granted. The first test walks four steps: the first-visit welcome, sign-in to the
 * games service, the no-ads dialogs for a video and an interstitial, and the daily cap on
 * interstitials. The second seeds a leaderboard score, checks that opening copies it into
 * settings, and checks the intents the leaderboard and achievement menu items start. Dialog texts
 * are read from the latest dialog Robolectric recorded.
 */
package com.renvodex.findmyfriends;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.TextView;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class DonateTest {

	Application context = RuntimeEnvironment.getApplication();
	SharedPreferences userSettings = context.getSharedPreferences("userSettings", 0);

	// Opens the screen as the map's menu entry does.
	FindMyFriendsDonate open() {
		// Location is granted so the map screen sets up. The donate intent is taken from its menu
		// item at index 1.
		shadowOf(context).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
		Intent intent = AppSettingsTest.menu(Robolectric.buildActivity(FindMyFriendsMapView.class).setup().get())
				.getItem(1).getIntent();
		FindMyFriendsDonate donate = Robolectric.buildActivity(FindMyFriendsDonate.class, intent).setup().get();
		// Idling runs work the screen posts during setup, such as the welcome dialog the first
		// test expects.
		shadowOf(Looper.getMainLooper()).idle();
		return donate;
	}

	/**
	 * Reads the text of a TextView inside a dialog by view id.
	 */
	static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	@Test
	public void signedInAVideoOrAnInterstitialEndsInTheNoAdsMessage() {
		FindMyFriendsDonate donate = open();
		// The first visit welcomes the user; yes signs in to the games service.
		assertEquals(context.getString(R.string.en_donateWelcomeDialogTitle), text(ShadowDialog.getLatestDialog(), R.id.customDialogTitle));
		AppSettingsTest.tapInDialog(R.id.customDialogPositiveBtn);
		shadowOf(Looper.getMainLooper()).idle();

		// Pass 0 taps the video button and pass 1 the interstitial. With no ad available, each
		// shows the no-ads title and text, and the dialog is dismissed before the next tap.
		for (int i = 0; i < 2; i++) {
			(i == 0 ? donate.donateWatchVideo : donate.donateWatchInterstitial).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			Dialog noAds = ShadowDialog.getLatestDialog();
			assertEquals(context.getString(R.string.en_donateNoAdsCurrentlyAvailableTitle), text(noAds, R.id.customDialogTitle));
			assertEquals(context.getString(R.string.en_donateNoAdsCurrentlyAvailableText), text(noAds, R.id.customDialogMessage));
			noAds.findViewById(R.id.customDialogPositiveBtn).performClick();
		}
		// Four more interstitials make five today; the sixth is refused.
		for (int i = 0; i < 5; i++) {
			donate.donateWatchInterstitial.performClick();
			shadowOf(Looper.getMainLooper()).idle();
		}
		// One interstitial tap in the loop above plus five here makes six; after them, the latest
		// dialog carries the abuse-avoidance title.
		assertEquals(context.getString(R.string.en_donateNoAdsAvoidAbuseTitle), text(ShadowDialog.getLatestDialog(), R.id.customDialogTitle));
	}

	@Test
	public void theScoreDialogShowsTheStoredScoreLeaderboardAndAchievementsGiveTheirIntents() {
		// The player has 120 points on the leaderboard from an earlier visit.
		String board = context.getString(R.string.play_console_leaderboard_id);
		// The score is submitted before the screen exists, and firstDonateRun is set false.
		// Opening then loads 120 into userLocalScore.
		Games.Leaderboards.submitScore(new GoogleApiClient.Builder(context).addApi(Games.API).build(), board, 120);
		userSettings.edit().putBoolean("firstDonateRun", false).commit();
		FindMyFriendsDonate donate = open();
		assertEquals(120, userSettings.getLong("userLocalScore", 0));

		donate.donateUserScore.performClick();
		// The score dialog shows the stored local score as plain digits.
		assertEquals("120", text(ShadowDialog.getLatestDialog(), R.id.customDialogMessage));

		// Menu items are clicked by their icons' drawable ids. The crown starts the leaderboard
		// for result with the board id and the local score.
		shadowOf(donate).clickMenuItem(R.drawable.crown);
		Intent leaderboard = shadowOf(donate).getNextStartedActivityForResult().intent;
		assertEquals(board, leaderboard.getStringExtra("leaderboardId"));
		assertEquals(120, leaderboard.getLongExtra("score", 0));
		shadowOf(donate).clickMenuItem(R.drawable.achievement);
		// The achievements intent lists the two unlocked achievements, dedicated user then
		// supporter.
		Intent achievements = shadowOf(donate).getNextStartedActivityForResult().intent;
		assertEquals("com.google.android.gms.games.SHOW_ACHIEVEMENTS", achievements.getAction());
		assertArrayEquals(new String[] {context.getString(R.string.achievement_dedicated_user),
				context.getString(R.string.achievement_supporter)}, achievements.getStringArrayExtra("unlocked"));
	}
}
