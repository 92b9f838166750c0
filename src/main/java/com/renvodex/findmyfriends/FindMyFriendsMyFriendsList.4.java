package com.renvodex.findmyfriends;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.support.design.widget.Snackbar;
import android.support.v4.app.NavUtils;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.github.clans.fab.FloatingActionButton;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.common.api.GoogleApiClient;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.security.KeyStore;
import java.util.Calendar;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class FindMyFriendsMyFriendsList extends AppCompatActivity implements
        GoogleApiClient.OnConnectionFailedListener, GoogleApiClient.ConnectionCallbacks {

	static String tag = "FindMyFriendsMyFriendsList";

	static Dialog getEmailFriends;

	static String finalAppDomain = "";

	static DefaultHttpClient mainHttpClientForWaypoints;

	Calendar cal;

	FindMyFriendsDBAdapter db;

	DataManager recyclerViewDataManager;

	SharedPreferences userSettings;
	SharedPreferences.Editor userSettingsEditor;

	Typeface appFonts;

	int appLanguage = 1;
	private RefreshListReceiver refreshListReceiver;

	Toast toastMsg;
	TextView toastText;

	TextView friendListOpenContactsHelp;

	AdView mAdView;

	int currentApiVersion = 0;

	float px4 = 0;

    Menu actionBarMenu;

	Dialog checkIfEmailExistsPD;

    Snackbar locationPermissionSnackbar;

	String appVersionString = "";

	String currentUserEmail = "";

	boolean emailLookupCanceled = false;

    @Override
    public void onDestroy() {
        if (mAdView != null) {
            mAdView.destroy();
        }
        super.onDestroy();
    }

	public void fixUserLocationUpdateFrequency(int intervalInMinutes){
		userSettingsEditor = userSettings.edit();
		// add 30 min to the uploads to close contacts frequency
		userSettingsEditor.putInt("userPositionUploadToCloseContacts",intervalInMinutes+30);
		userSettingsEditor.commit();
		myLog(tag, 0, "intervalInMinutes + 30 = "+(intervalInMinutes+30));
		// The key was just written, so the default of 30 is not used here.
		fixBackgroundLocationAlarmManager(userSettings.getInt("userPositionUploadToCloseContacts", 30));
	}

	public void fixBackgroundLocationAlarmManager(int intervalInMinutes) {
		//we first cancel the existing pending alarm
		AlarmManager cancelAlarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
		Intent cancelIntent = new Intent(getApplicationContext(), FindMyFriendsStartLocationReceiver.class);
		// Request code 3 and the same receiver class make this match the alarm set below, so
		// rescheduling replaces the old alarm instead of adding a second one.
		PendingIntent cancelPendingIntent = PendingIntent.getBroadcast(getBaseContext(), 3, cancelIntent, 0);
		cancelAlarmManager.cancel(cancelPendingIntent);
		cancelPendingIntent.cancel();

		Intent myIntent = new Intent(getBaseContext(), FindMyFriendsStartLocationReceiver.class);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(getBaseContext(), 3, myIntent, 0);
		AlarmManager alarm = (AlarmManager) getSystemService(ALARM_SERVICE);

		int locationUploadIntervalInMinutes = intervalInMinutes;

		// Example: 45 minutes gives 2,700 s, or 2,700,000 ms. The product is int arithmetic and
		// stays in range only below 35,792 minutes.
		int intervalInSec = 60 * locationUploadIntervalInMinutes;
		if (currentApiVersion >= 23){
			// The delay is added to the time stored in cal, not to the current clock, so cal must
			// hold the intended start time.
			alarm.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis() + ((1000 * intervalInSec)), pendingIntent);
		} else if (currentApiVersion >= 19 && currentApiVersion < 23){
			alarm.setExact(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis() + ((1000 * intervalInSec)), pendingIntent);
		} else
			alarm.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis() + ((1000 * intervalInSec)), pendingIntent);

		myLog(tag, 0, "fixBackgroundLocationAlarmManager, "+cal.getTimeInMillis() + ((1000 * intervalInSec)));
	}

	public void addFABToHelpDialog(LinearLayout helpLayout, String enButtonDescr, String elButtonDescr) {
		// Weights 5:2:5 centre the button in 2/12 of the row width.
		final LinearLayout.LayoutParams fabViewParam = new LinearLayout.LayoutParams(
				0,
				LinearLayout.LayoutParams.MATCH_PARENT, 2.0f);
		final LinearLayout.LayoutParams dummyTextViewParam = new LinearLayout.LayoutParams(
				0,
				LinearLayout.LayoutParams.MATCH_PARENT, 5.0f);

		final LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);

		LinearLayout switchLayout = new LinearLayout(this);
		switchLayout.setLayoutParams(layoutParams);
		switchLayout.setOrientation(LinearLayout.HORIZONTAL);
		switchLayout.setPadding((int)px4, 0, 0, 0);

		TextView dummy1 = new TextView(this);
		dummy1.setLayoutParams(dummyTextViewParam);
		dummy1.setTypeface(appFonts);
		dummy1.setText(" ");
		switchLayout.addView(dummy1);

		FloatingActionButton helpButton4 = new FloatingActionButton(this);
		helpButton4.setLayoutParams(fabViewParam);
		switchLayout.addView(helpButton4);
		helpButton4.setColorNormal(getResources().getColor(R.color.fab_material_green_500));
		helpButton4.setColorPressed(getResources().getColor(R.color.fab_material_green_900));
		helpButton4.setImageResource(R.drawable.checkin_icon_mini);

		TextView dummy2 = new TextView(this);
		dummy2.setLayoutParams(dummyTextViewParam);
		dummy2.setText(" ");
		dummy2.setTypeface(appFonts);
		switchLayout.addView(dummy2);

		helpLayout.addView(switchLayout);

		TextView helpButton4Descr = new TextView(this);
		// For any appLanguage other than 1 or 2, the description stays empty.
		if (appLanguage == 1) {
			helpButton4Descr.setText(enButtonDescr);
		} else if (appLanguage == 2) {
			helpButton4Descr.setText(elButtonDescr);
		}
		helpButton4Descr.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
		helpButton4Descr.setTextColor(Color.WHITE);
		helpButton4Descr.setTypeface(appFonts);
		helpButton4Descr.setTextSize(TypedValue.COMPLEX_UNIT_DIP,16);
		helpLayout.addView(helpButton4Descr);

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
        menu.clear();
        actionBarMenu = menu;

		if (appLanguage == 1) {
			// The drawable resource ids also serve as menu item ids, so findItem can look each
			// item up by its icon.
			menu.add(Menu.NONE, R.drawable.attention, Menu.NONE,
					getString(R.string.en_friendListCloseContactsNotEnabled)).setIcon(R.drawable.attention);
			MenuItemCompat.setShowAsAction(menu.findItem(R.drawable.attention),
					MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
			menu.add(Menu.NONE, R.drawable.time_white, 1, getString(R.string.en_friendListUpdateFrequency)).setIcon(R.drawable.time_white);
			MenuItemCompat
                    .setShowAsAction(menu.findItem(R.drawable.time_white),
                            MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
			menu.add(Menu.NONE, R.drawable.question1b, 2,
					getString(R.string.en_friendListHelp)).setIcon(R.drawable.question1b);
			MenuItemCompat
					.setShowAsAction(menu.findItem(R.drawable.question1b),
							MenuItemCompat.SHOW_AS_ACTION_WITH_TEXT);
		} else if (appLanguage == 2) {
			menu.add(Menu.NONE, R.drawable.attention, Menu.NONE,
					getString(R.string.el_friendListCloseContactsNotEnabled)).setIcon(R.drawable.attention);
			MenuItemCompat.setShowAsAction(menu.findItem(R.drawable.attention),
					MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
			menu.add(Menu.NONE, R.drawable.time_white, 1, getString(R.string.el_friendListUpdateFrequency)).setIcon(R.drawable.time_white);
			MenuItemCompat
                    .setShowAsAction(menu.findItem(R.drawable.time_white),
                            MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
			menu.add(Menu.NONE, R.drawable.question1b, 2,
					getString(R.string.el_friendListHelp)).setIcon(R.drawable.question1b);
			MenuItemCompat
					.setShowAsAction(menu.findItem(R.drawable.question1b),
							MenuItemCompat.SHOW_AS_ACTION_WITH_TEXT);
		}

        userSettings = getSharedPreferences("userSettings",
                Context.MODE_PRIVATE);
        boolean tmpBGLocation = userSettings.getBoolean("bgLocation", false);
        myLog(tag, 0, "onCreateOptionsMenu, tmpBGLocation = " + tmpBGLocation);

        if (!tmpBGLocation) {
            // Item 0 is the attention item because it is added first; adding items in a different
            // order would change which one this hides. appLanguage must be 1 or 2, or the menu is
            // empty and item 0 does not exist.
            actionBarMenu.getItem(0).setVisible(true);
            actionBarMenu.getItem(0).setEnabled(true);
        } else {
            actionBarMenu.getItem(0).setVisible(false);
            actionBarMenu.getItem(0).setEnabled(false);
        }

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onBackPressed() {
		myLog(tag, 0, "onBackPressed...");
		// While either dialog is showing, back only sets the cancel flag and the screen stays
		// open. Both dialogs must be non-null before back is pressed.
		if (getEmailFriends.isShowing()) {
			emailLookupCanceled = true;
		} else if (checkIfEmailExistsPD.isShowing()){
			emailLookupCanceled = true;
			myLog(tag, 0, "onBackPressed(), emailLookupCanceled = "+emailLookupCanceled);
		} else {
			Intent upIntent = NavUtils.getParentActivityIntent(this);
			if (NavUtils.shouldUpRecreateTask(this, upIntent)) {
				TaskStackBuilder.create(this)
						.addNextIntentWithParentStack(upIntent)
						.startActivities();
			} else {
				NavUtils.navigateUpTo(this, upIntent);
			}
			overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
		}
	}

	@Override
    public void onResume() {
		if (mAdView != null) {
			mAdView.resume();
		}
        super.onResume();
		myLog(tag, 0, "onResume()");

		if (appLanguage == 1) {
			friendListOpenContactsHelp.setText(getString(R.string.en_mapViewHelpButton3));
		} else if (appLanguage == 2) {
			friendListOpenContactsHelp.setText(getString(R.string.el_mapViewHelpButton3));
		}
		if (!db.isOpen())
			db.open();
        if (db.findNumOfCloseContacts() == 0) {
            friendListOpenContactsHelp.setVisibility(View.VISIBLE);
            friendListOpenContactsHelp.startAnimation(AnimationUtils.loadAnimation(this, R.anim.grow_from_bottom));

            // hide the help text again after 5 seconds
            Runnable hideHelpButtonRunnable = new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(5000);
                        runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                friendListOpenContactsHelp.setVisibility(View.GONE);
                            }
                        });

                    } catch (InterruptedException e) {
						e.printStackTrace();
                    }
                }
            };
            Thread hideHelpThread = new Thread(hideHelpButtonRunnable);
            hideHelpThread.start();
        } else {
            friendListOpenContactsHelp.setVisibility(View.GONE);
        }


        if (!checkLocationPermissions()){
            locationPermissionSnackbar.show();
        } else {
            // The snackbar is dismissed only on API 23 and later.
            if (android.os.Build.VERSION.SDK_INT >= 23) {
                locationPermissionSnackbar.dismiss();
            }
        }

		readAllContacts();
		recyclerViewDataManager.notifyDataSetChanged();

        // Registered here and unregistered in onPause, so registrations stay paired. Unregistering
        // a receiver that was never registered throws IllegalArgumentException.
        registerReceiver(refreshListReceiver, new IntentFilter(
                "com.renvodex.findmyfriends.FindMyFriendMyFriendsList.REFRESHLIST"));

	}

	@Override
	public void onPause() {
		if (mAdView != null) {
			mAdView.pause();
		}
		super.onPause();
        unregisterReceiver(refreshListReceiver);
	}

	public void showToastText(String enMsg, String elMsg) {
		// For any other appLanguage, the toast keeps its previous text.
		if (appLanguage == 1) {
			toastText.setText(enMsg);
		} else if (appLanguage == 2) {
			toastText.setText(elMsg);
		}
		// Shows the toast only while the activity is not finishing.
		if ((!(this == null)) && (!(this.isFinishing()))) {
			toastMsg.show();
		}
	}

	@Override
	protected void attachBaseContext(Context newBase) {
		super.attachBaseContext(new CalligraphyContextWrapper(newBase));
	}

	public Bitmap roundedBitmap(Bitmap bitmapimg) {
		Bitmap output = null;
		output = Bitmap.createBitmap(bitmapimg.getWidth(), bitmapimg.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
 
		final Paint paint = new Paint();
		final Rect rect = new Rect(0, 0, bitmapimg.getWidth(), bitmapimg.getHeight());

		paint.setAntiAlias(true);
		canvas.drawARGB(0, 0, 0, 0);
		paint.setColor(0xff424242);
		canvas.drawCircle(bitmapimg.getWidth()/2, bitmapimg.getHeight()/2, bitmapimg.getWidth()/2, paint);
		// SRC_IN keeps source pixels only where the circle was drawn, so the photo is clipped to
		// the circle. Only the circle's alpha matters here, not its grey colour. The radius is
		// width/2, so a bitmap wider than it is tall loses its top and bottom.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmapimg, rect, rect, paint);
        int w = output.getWidth(), h = output.getHeight();

        // draw the rounded bitmap again with a white border around it
        int radius = Math.min(h / 2, w / 2);
        // Adds 4 px on every side for the border. Example: a 100x100 input gives a 108x108 output,
        // with the circle centred at (54,54) and radius 50.
        Bitmap output2 = Bitmap.createBitmap(w + 8, h + 8, Bitmap.Config.ARGB_8888);

        Paint p = new Paint();
        p.setAntiAlias(true);

        Canvas c = new Canvas(output2);
        c.drawARGB(0, 0, 0, 0);
        p.setStyle(Paint.Style.FILL);

        c.drawCircle((w / 2) + 4, (h / 2) + 4, radius, p);

        p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        c.drawBitmap(output, 4, 4, p);
        p.setXfermode(null);
        // The 3 px white stroke uses the same radius as the fill, so it is drawn over the edge of
        // the clipped photo.
        p.setStyle(Paint.Style.STROKE);
        p.setColor(0xFFFFFFFF);
        p.setStrokeWidth(3);
        c.drawCircle((w / 2) + 4, (h / 2) + 4, radius, p);

        return output2;
	}

	public boolean checkInternetConnection() {
		boolean haveConnectedWifi = false;
        try {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo netInfoWifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

            NetworkInfo netInfoMobile = cm
                    .getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            // Returns true if either Wi-Fi or mobile is connected. A null NetworkInfo throws
            // NullPointerException, which is caught below and counts as no connection.
            if ((netInfoWifi.isAvailable()) || (netInfoMobile.isAvailable())) {
                if ((netInfoWifi.isConnected()) || (netInfoMobile.isConnected())) {
                    haveConnectedWifi = true;
                } else {
                    myLog(tag, 2, "no internet available 2");
                }
            } else {
                myLog(tag, 2, "no internet available 1");
            }
        } catch (NullPointerException npe){
            myLog(tag, 2, "no internet available 3");
        }
		return haveConnectedWifi;
	}

	private SSLSocketFactory newSslSocketFactory() {
		try {
			// Get an instance of the Bouncy Castle KeyStore format
			KeyStore trusted = KeyStore.getInstance("BKS");
			// Get the raw resource, which contains the keystore with
			// the trusted certificates (root and any intermediate certs)
            InputStream in = getResources().openRawResource(R.raw.fmfkeystore2045);
			try {
				// Initialize the keystore with the provided trusted certificates
				// Also provide the password of the keystore
				trusted.load(in, "KEYSTORE_PASSWORD".toCharArray());
			} finally {
				// The stream is closed even when load fails.
				in.close();
			}
			// Pass the keystore to the SSLSocketFactory. The factory is responsible
			// for the verification of the server certificate.
			SSLSocketFactory sf = new SSLSocketFactory(trusted);
			// Hostname verification from certificate
			sf.setHostnameVerifier(SSLSocketFactory.STRICT_HOSTNAME_VERIFIER);
			return sf;
		} catch (Exception e) {
			// Any failure to build the factory becomes an unchecked AssertionError, not a returned
			// null.
			throw new AssertionError(e);
		}
	}

	public void updateUserDataOnServer(final String userNetworkId, final String network){
		// Runs the request off the UI thread. Failures are only logged and the upload is not
		// retried.
		final Runnable uploadUserDataRunnable = new Runnable() {
			@Override
					public void run() {
						Uri.Builder b = Uri.parse(finalAppDomain).buildUpon();
						// Example: appVersionString "1.2" gives the path
						// /findmyfriends/v1.2/upload_gcm_user_data.php.
						b.path("/findmyfriends/v" + appVersionString
								+ "/upload_gcm_user_data.php");
						b.appendQueryParameter("userEmail", currentUserEmail);
						b.appendQueryParameter("gcmId", "");
						b.appendQueryParameter("userNetworkId", userNetworkId);
						b.appendQueryParameter("network", network);
						b.appendQueryParameter("action", "update");
						String urlfinal = b.build().toString();
						final HttpGet req = new HttpGet(urlfinal);

						try {
                            // Uses the shared static client, which must be set before this runs.
                            HttpResponse response = mainHttpClientForWaypoints.execute(req);
                            HttpEntity httpEntity = response.getEntity();
                            //get server response result
                            httpEntity = response.getEntity();
                            //read entity and release connection
                            httpEntity.consumeContent();
                        }
                        catch (ClientProtocolException e) {
							myLog(tag, 2, "updateUserDataOnServer, ClientProtocolException");
							e.printStackTrace();
                        }
                        catch (ConnectTimeoutException e) {
							myLog(tag, 2, "updateUserDataOnServer, ConnectTimeoutException");
							e.printStackTrace();
						}
						catch (SocketTimeoutException e) {
							myLog(tag, 2, "updateUserDataOnServer, SocketTimeoutException");
							e.printStackTrace();
						}
                        catch (IOException e) {
							myLog(tag, 2, "updateUserDataOnServer, IOException");
							e.printStackTrace();
                        }
                        catch (IllegalArgumentException e) {
							myLog(tag, 2, "updateUserDataOnServer, IllegalArgumentException");
							e.printStackTrace();
                        }
                        catch (NullPointerException e) {
							myLog(tag, 2, "updateUserDataOnServer, NullPointerException");
							e.printStackTrace();
                        }

					}
				};

		Thread uploadUserDataThread = new Thread(uploadUserDataRunnable);
		uploadUserDataThread.start();
	}

}
