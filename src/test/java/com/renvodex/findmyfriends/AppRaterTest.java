/*
 * Checks the rate-the-app prompt that the map screen shows when it launches. Six launches pass
 * with no dialog, and the seventh opens it. The never-again button then stores a flag in the
 * apprater preferences that keeps a later launch silent. A second case checks that the prompt's
 * theme does not give it a white background, so its white text stays readable.
 */
package com.renvodex.findmyfriends;

import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.util.TypedValue;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AppRaterTest {

	@Test
	public void ratingDialogShowsAtTheSeventhLaunchAndNoThanksStopsItForGood() {
		// Launches one to six each must leave no dialog behind, so a prompt that shows too early
		// fails here rather than at the seventh launch.
		for (int i = 1; i < 7; i++) {
			Robolectric.buildActivity(FindMyFriendsMapView.class).setup();
			assertNull(ShadowDialog.getLatestDialog());
		}
		Activity activity = Robolectric.buildActivity(FindMyFriendsMapView.class).setup().get();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertNotNull(dialog);
		assertTrue(dialog.isShowing());

		Button noThanks = Views.button(dialog.getWindow().getDecorView(), activity.getString(R.string.en_dontShowAgain));
		noThanks.performClick();
		assertTrue(activity.getSharedPreferences("apprater", 0).getBoolean("dontshowagain", false));

		// Clears the remembered latest dialog, so the null check below sees only what the next
		// launch opens.
		ShadowDialog.reset();
		Robolectric.buildActivity(FindMyFriendsMapView.class).setup();
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void ratingDialogsWhiteTextSitsOnADarkBackground() {
		// Seeding the launch counter at six makes the single launch below the seventh, which is
		// the launch the first case shows opening the prompt.
		RuntimeEnvironment.getApplication().getSharedPreferences("apprater", 0).edit().putLong("launch_count", 6).commit();
		Robolectric.buildActivity(FindMyFriendsMapView.class).setup();
		TypedValue background = new TypedValue();
		ShadowDialog.getLatestDialog().getContext().getTheme().resolveAttribute(android.R.attr.colorBackground, background, true);
		assertNotEquals(Color.WHITE, background.data);
	}
}
