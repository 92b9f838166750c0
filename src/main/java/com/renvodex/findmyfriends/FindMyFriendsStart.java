/*
 * Decides where the app starts. When no user email is stored or the device is not registered, it
 * takes the first Google account on the device and signs in on a background thread before
 * continuing on the UI thread. With no account it opens the system add-account screen instead.
 * openNext then picks the permissions screen, the intro slides, or, through openMap, the map or
 * the unsupported-device screen. Every route ends in next(), which starts the chosen screen and
 * finishes this one.
 */
package com.renvodex.findmyfriends;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * The launcher: each time it runs it sends the user on to the first step still missing
 * (sign-in, permissions, intro slides, Play services) and then to the main map, and finishes.
 */
public class FindMyFriendsStart extends AppCompatActivity {

	static String tag = "FindMyFriendsStart";
	SharedPreferences userSettings;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		userSettings = getSharedPreferences("userSettings", MODE_PRIVATE);

		// Either a missing email or a failed registration triggers a fresh sign-in.
		if (userSettings.getString("currentUserEmail", "").isEmpty()
				|| !userSettings.getBoolean("deviceRegistered", false)) {
			Account[] accounts = AccountManager.get(this).getAccountsByType("com.google");
			if (accounts.length == 0) {
				// next() finishes this activity, so the launcher has to be run again after an
				// account is added.
				next(new Intent(Settings.ACTION_ADD_ACCOUNT));
				return;
			}
			// Only the first Google account is used.
			final String email = accounts[0].name;
			new Thread(new Runnable() {
				public void run() {
					// signIn does network I/O, so it runs off the UI thread; openNext follows
					// whether or not sign-in succeeded, since signIn catches every exception.
					signIn(email);
					runOnUiThread(new Runnable() {
						public void run() {
							openNext();
						}
					});
				}
			}).start();
		} else {
			openNext();
		}
	}

	void openNext() {
		// Runtime grants and the overlay check apply only from API 23, so older devices skip
		// straight to the slides check.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !permissionsGranted()) {
			next(new Intent(this, FindMyFriendsPermissions.class));
		} else if (!userSettings.getBoolean("slidesShown", false)) {
			next(new Intent(this, FindMyFriendsIntroSlides.class));
		} else {
			openMap();
		}
	}

	boolean permissionsGranted() {
		// All three runtime permissions and the draw-over-apps permission must be held; any one
		// missing sends the user to the permissions screen.
		return ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
				&& ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
				&& ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED
				&& Settings.canDrawOverlays(this);
	}

	void openMap() {
		// Without usable Play services the map cannot run, so the unsupported screen is shown with
		// message 1.
		if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(this) != ConnectionResult.SUCCESS) {
			next(new Intent(this, FindMyFriendsNoSupportActivity.class).putExtra("message", 1));
		} else {
			next(new Intent(this, FindMyFriendsMapView.class));
		}
	}

	void next(Intent intent) {
		startActivity(intent);
		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
		// Finishing here keeps Back from returning to the launcher.
		finish();
	}

	// Registers the device's Google account and its push token with the backend, and keeps the
	// subscription end date (yyyy-MM-dd) and whether to check it from the reply.
	void signIn(String email) {
		try {
			String gcmId = InstanceID.getInstance(this).getToken(getString(R.string.gcm_sender_id),
					GoogleCloudMessaging.INSTANCE_ID_SCOPE);
			int appVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
			String userName = email.substring(0, email.indexOf('@') > 0 ? email.indexOf('@') : email.length());

			Uri.Builder b = Uri.parse(((FindMyFriendsMainApplication) getApplication()).appDomain).buildUpon();
			// path() replaces any path in appDomain; versionCode 12, for example, gives
			// /findmyfriends/v12/upload_gcm_user_data.php.
			b.path("/findmyfriends/v" + appVersion + "/upload_gcm_user_data.php");
			b.appendQueryParameter("userEmail", email);
			b.appendQueryParameter("gcmId", gcmId);
			b.appendQueryParameter("userNetworkId", email);
			b.appendQueryParameter("network", "Email");
			b.appendQueryParameter("action", "register");
			b.appendQueryParameter("userName", userName);

			HttpResponse response = FindMyFriendsMapView.newHttpClient(this).execute(new HttpGet(b.build().toString()));
			JSONObject reply = new JSONObject(EntityUtils.toString(response.getEntity()));
			// Only an error of "0" stores anything; otherwise deviceRegistered stays false and the
			// next launch signs in again.
			if (Integer.valueOf(reply.getString("error")) == 0) {
				// commit() writes synchronously, so the stored values are in place before openNext
				// runs on the UI thread.
				userSettings.edit().putString("currentUserEmail", email).putString("userName", userName)
						.putString("subscriptionEndDate", reply.getString("subscriptionEndDate"))
						.putBoolean("checkSubscription", "1".equals(reply.getString("checkSubscription")))
						.putString("gcmId", gcmId).putBoolean("deviceRegistered", true)
						.putInt("appVersion", appVersion)
						.putBoolean("googlePlayIsInstalled", GooglePlayServicesUtil.isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS)
						.commit();
			}
		} catch (Exception e) {
			// Token, network, package and JSON failures all end here and are only logged.
			Log.e(tag, "signIn", e);
		}
	}
}
