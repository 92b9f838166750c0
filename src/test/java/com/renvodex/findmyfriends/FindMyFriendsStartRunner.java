/*
 * Walks from the launcher intent through each screen it leads to, on a device given a Google
 * account and a GPS position. Each pass loads the intent's component class and builds it visible.
 * It then performs the step that screen needs and polls for the activity the screen starts next.
 * The walk ends on the first screen that starts nothing while still open.
 */
package com.renvodex.findmyfriends;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSettings;

import java.io.FileOutputStream;

import backend.BackendServer;

/**
 * The host's part of a start (README, "Start the app"): starts the backend stand-in, launches the
 * activity the manifest marks MAIN/LAUNCHER on a device with a Google account and a position, goes
 * on through the screens a first run shows, as a user would, and prints the last screen's visible
 * texts and writes its screenshot to target/screenshot.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FindMyFriendsStartRunner {

	@Test
	public void start() throws Exception {
		BackendServer.start();
		Context context = RuntimeEnvironment.getApplication();
		// The Google account gives the start screen an address to sign in with.
		shadowOf(AccountManager.get(context)).addAccount(new Account("user@example.com", "com.google"));
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(37.9838);
		here.setLongitude(23.7275);
		// Gives the location manager a GPS position near the coordinates set above.
		shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE))
				.simulateLocation(here);

		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		Activity screen = null;
		while (intent != null) {
			// The component's class is loaded by name so any screen the app starts can be built; a
			// class that is not an Activity makes asSubclass throw ClassCastException.
			Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			System.out.println("screen: " + cls.getSimpleName());
			if (cls == FindMyFriendsPermissions.class) {
				// The user grants them in the system's settings; the screen then shows its start button.
				shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
						Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_CONTACTS);
				ShadowSettings.setCanDrawOverlays(true);
			}
			// visible() attaches the window, so the decor view can be measured, read and drawn at
			// the end.
			screen = Robolectric.buildActivity(cls, intent).setup().visible().get();
			if (screen instanceof FindMyFriendsPermissions) {
				screen.findViewById(R.id.startAppPermissionButton).performClick();
			} else if (screen instanceof FindMyFriendsIntroSlides) {
				// Next is pressed until a Done button exists, which happens on the last slide.
				while (Views.button(screen.getWindow().getDecorView(), "Done") == null) {
					Views.button(screen.getWindow().getDecorView(), "Next").performClick();
				}
				Views.button(screen.getWindow().getDecorView(), "Done").performClick();
			}
			intent = null;
			// Polling continues only while the screen is finishing, or is the start screen, which
			// can forward without finishing. Any other open screen is taken as the last one,
			// leaving intent null to end the outer loop. Each screen gets at most 100 polls of 50
			// ms.
			for (int i = 0; i < 100 && intent == null && (screen.isFinishing() || screen instanceof FindMyFriendsStart); i++) {
				shadowOf(Looper.getMainLooper()).idle();
				intent = shadowOf(screen).getNextStartedActivity();
				Thread.sleep(50);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();

		View root = screen.getWindow().getDecorView();
		printTexts(root);
		// Sizes are clamped to at least 1 because createBitmap rejects zero, for example from a
		// view never laid out.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screenshot: target/screenshot.png");
	}

	/**
	 * Prints the non-empty texts of shown views depth first, indented by two spaces; a hidden
	 * view's whole subtree is skipped.
	 */
	static void printTexts(View view) {
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
