/*
 * Runs the screen where the user turns on time-limited sharing of their location to a web page,
 * changes how many minutes remain with a seek bar, and sends the page link through Facebook,
 * Google+, email or SMS. The on/off state lives in locationToBrowserExpire, which is mirrored in
 * the "userSettings" preferences and in the button tag "enabled" or "disabled". Enabling runs
 * updateLocationToBrowserSessionId(true) on a worker thread. That thread draws a random session
 * id, registers it with the server through updateUserWebLocation, then starts
 * FindMyFriendsLocationToBrowserService. Disabling clears the id and waits until the
 * "webLocationServiceDisabled" preference turns true. While the screen is resumed, a thread
 * refreshes the countdown text and seek bar once a second until onPause, and widget instances are
 * told of each on/off change by broadcast.
 */
package com.renvodex.findmyfriends;

import android.Manifest;
import android.app.Dialog;
import android.app.Notification;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.design.widget.Snackbar;
import android.support.v4.app.NavUtils;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.github.clans.fab.FloatingActionButton;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.plus.PlusOneButton;
import com.google.android.gms.plus.PlusShare;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.SocketTimeoutException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpConnectionMetrics;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.ManagedClientConnection;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class FindMyFriendsLocationToBrowser extends AppCompatActivity {

    String tag = "FindMyFriendsLocationToBrowser";
    int appLanguage = 1;
    String userName = "";
    /**
     * Package version code read in onCreate. Its string form, appVersionString, names the
     * versioned server path in both the update request and the shared link. It stays "" if the
     * lookup fails.
     */
    int appVersion = 0;
    String appVersionString = "";
    PackageInfo pInfo;
    /**
     * 86 dp converted to pixels for this display; used as the toast's offset from the bottom edge.
     */
    float px86;
    /**
     * Refresh thread most recently started by onResume. A running refresh thread exits once it
     * sees it is no longer this one, so only the newest keeps looping.
     */
    Thread updateDurationTextThread;
    Resources resources;

    /**
     * Static so the static getThreadSafeClient can reach it. Each onCreate replaces it together
     * with params, and a client built earlier keeps the manager it was given.
     */
    static MeasuringClientConnManager conman;
    /**
     * Connection and socket timeouts of 60 s each, set in onCreate before conman is built from
     * them.
     */
    static BasicHttpParams params;
    SchemeRegistry schreg;
    /**
     * Sole client used by updateUserWebLocation. It carries the server credentials, scoped to the
     * app host on port 443.
     */
    DefaultHttpClient mainHttpClientForUpload;

    /**
     * Custom toast layout inflated once in onCreate and reused. showToastText only changes
     * toastText and shows toastMsg again.
     */
    View customToastLayout;
    Toast toastMsg;
    TextView toastText;
    /**
     * Base URL set in onCreate. Its host scopes the credentials, and updateUserWebLocation builds
     * its request on it.
     */
    static String finalAppDomain = "";
    static boolean LTBActivityIsDestroyed = false;
    ActionBar actionBar;

    /**
     * Built only by fixLocationSnackbar, which onCreate calls on API 23 and up. onResume reads it
     * only when checkLocationPermissions is false or the API is 23 and up. Below 23 that check
     * always returns true, so the field is never read while null.
     */
    Snackbar locationPermissionSnackbar;

    /**
     * Read from a boolean resource. It picks normal-size buttons with larger icons on tablets and
     * mini buttons on phones in the invitation dialog.
     */
    boolean deviceIsTablet = false;

    SharedPreferences userSettings;
    SharedPreferences.Editor userSettingsEditor;
    /**
     * Epoch milliseconds at which sharing ends; any value not in the future means off. It is 0
     * when nothing is stored, -2 when onCreate finds it already past, -3 after the confirm dialog
     * disables sharing, and -7 after the seek bar reaches 0. Each write is followed by a commit to
     * the "locationToBrowserExpire" preference.
     */
    long locationToBrowserExpire = 0;

    /**
     * 0 lets the button work. -1 means the stored end date has passed; together with a true
     * "checkSubscription" preference, it turns each button click into only disabling the seek bar.
     */
    int subscriptionOK = 0;

    FloatingActionButton locationToBrowserButtonTmp;
    SeekBar locationToBrowserSeekBarTmp;
    LinearLayout locationToBrowserSeekBarLayoutTmp;
    /**
     * Set by onPause and cleared by onResume. The refresh thread checks it after each one-second
     * sleep and exits when it is true.
     */
    boolean locationToBrowserPaused = false;
    /**
     * True between onStartTrackingTouch and onStopTrackingTouch, so the refresh loop does not
     * overwrite the label and progress while the user drags.
     */
    boolean userUpdatingDuration = false;
    boolean webLocationUpdateResult = false;
    TextView locationToBrowserDurationTextView,locationToBrowserSendLinkTextView;
    Random webSessionGenerator;
    /**
     * Current session id in hex, or "-" when sharing is off. It is restored from preferences in
     * onCreate and sent as the afid query value of the shared link.
     */
    String webSessionIdStr = "-";
    /**
     * Sent as the userEmail query parameter when the session id is registered. It is "" if none is
     * stored.
     */
    String currentUserEmail = "";
    float px5 = 0;
    /**
     * Typeface taken from the application object and applied to the toast text, the duration
     * label, the send-link label and the snackbar text.
     */
    Typeface appFonts;
    boolean intersitialLoaded = false;

    /**
     * Wraps the static conman and params in a new client, so a client built here shares that
     * connection pool. onCreate assigns both before its single call here.
     */
    public static DefaultHttpClient getThreadSafeClient() {

        DefaultHttpClient client = new DefaultHttpClient(conman, params);
        return client;
    }

    /**
     * Reads the stored language, session id, expiry and subscription date first, because they
     * decide the title, button colors, seek bar state and label text set below. The HTTP stack is
     * built before the upload client is created from it. The expiry check and the first
     * setProgress run before the seek bar listener is attached near the end, so they cannot
     * trigger its progress-0 disable path.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        deviceIsTablet = getResources().getBoolean(R.bool.isTablet);

        /////////////////////////// remove Android 4+ menu buttons bar /////////////////////
        try
        {
            // Forces ViewConfiguration.hasPermanentMenuKey() to report false by writing the
            // private sHasPermanentMenuKey field through reflection. This makes the action bar
            // show its overflow button even where a hardware menu key exists. getDeclaredField
            // throws rather than returning null, so a missing field ends up in the catch below and
            // the screen carries on unchanged.
            ViewConfiguration config = ViewConfiguration.get(this);
            Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
            if(menuKeyField != null)
            {
                menuKeyField.setAccessible(true);
                menuKeyField.setBoolean(config, false);
            }
        }
        catch (Exception ex){
            // A reflection failure is only printed; nothing later in this class depends on the
            // field change.
            ex.printStackTrace();
        }
        /////////////////////////// remove Android 4+ menu buttons bar /////////////////////

        finalAppDomain = "https://findmyfriends.example";
        // The cast requires the application class to be FindMyFriendsMainApplication. Its tf field
        // supplies the typeface used across this screen.
        appFonts = ((FindMyFriendsMainApplication) this.getApplication()).tf;
        // the session id is a capability token embedded in the shared link
        webSessionGenerator = new SecureRandom();
        // Private preferences file opened by name. Every value this class keeps across launches
        // goes through it and its single editor, and so do the flags polled from the worker
        // threads.
        userSettings = getSharedPreferences("userSettings", Context.MODE_PRIVATE);
        userSettingsEditor = userSettings.edit();
        // Restoring the stored id lets a link sent after reopening the screen still carry the live
        // session's id.
        webSessionIdStr = userSettings.getString("webSessionIdStr","-");
        // 1 selects en_ strings and 2 selects el_ strings throughout this class; English until
        // Settings stores a choice.
        appLanguage = userSettings.getInt("appLanguage", 1);
        currentUserEmail = userSettings.getString("currentUserEmail","");
        locationToBrowserExpire = userSettings.getLong("locationToBrowserExpire",0);

        setContentView(R.layout.location_to_browser);
        actionBar = getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setIcon(R.drawable.red_marker);
        // Titles exist for languages 1 and 2 only; any other stored value leaves the action bar
        // title unchanged.
        if(appLanguage == 1) {
            actionBar.setTitle(getString(R.string.en_MapViewLocationToBrowser));
        }
        else if(appLanguage == 2) {
            actionBar.setTitle(getString(R.string.el_MapViewLocationToBrowser));
        }


        resources = getResources();
        // applyDimension scales by the display density. For example, 86 dp on a screen with
        // density 2.0 gives 172 px.
        px86 = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 86, resources.getDisplayMetrics());
        px5 = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, resources.getDisplayMetrics());

        toastMsg = new Toast(this);
        // Anchors the toast bottom-centre, lifted px86 pixels from the bottom edge, and keeps it
        // up for the long duration.
        toastMsg.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM, 0, (int) px86);
        toastMsg.setDuration(Toast.LENGTH_LONG);

        // INFLATE A CUSTOM TOAST LAYOUT
        LayoutInflater inflater = getLayoutInflater();

        // The toast layout is built once here, and showToastText reuses it for every message.
        customToastLayout = inflater.inflate(R.layout.custom_toast, (ViewGroup) findViewById(R.id.toast_layout_root));
        toastText = (TextView) customToastLayout.findViewById(R.id.toastText);
        toastText.setTypeface(appFonts);
        toastMsg.setView(customToastLayout);

        customToastLayout.setBackgroundResource(R.drawable.rounded_background_blue_toast);

        // GET THE APP VERSION
        try {
            // On NameNotFoundException the version stays 0 and appVersionString stays "". The
            // server path and shared link are then built with a bare "v".
            pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            appVersion = pInfo.versionCode;
            appVersionString = String.valueOf(appVersion);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        myLog(tag, 0, "appVersion = " + appVersion);

        locationToBrowserDurationTextView = (TextView)findViewById(R.id.locationToBrowserDurationText);
        locationToBrowserDurationTextView.setTypeface(appFonts);

        locationToBrowserSeekBarTmp = (SeekBar) findViewById(R.id.locationToBrowserSeekBar);
        // Tints the track blue. The thumb is tinted only from API 16, where SeekBar.getThumb
        // exists.
        locationToBrowserSeekBarTmp.getProgressDrawable().setColorFilter(getResources().getColor(R.color.fab_material_blue_500), PorterDuff.Mode.SRC_IN);
        if (Build.VERSION.SDK_INT >= 16){
            locationToBrowserSeekBarTmp.getThumb().setColorFilter(getResources().getColor(R.color.fab_material_blue_900), PorterDuff.Mode.SRC_IN);
        }

        locationToBrowserButtonTmp = (FloatingActionButton)findViewById(R.id.locationToBrowserButton);
        locationToBrowserSeekBarLayoutTmp = (LinearLayout)findViewById(R.id.locationToBrowserSeekBarLayout);

        // The default "-" fails to parse, and the ParseException branch sets subscriptionOK to 0,
        // so a missing date never blocks the button.
        String subscriptionEndDate = userSettings.getString("subscriptionEndDate","-");
        myLog(tag, 0, "subscriptionEndDate = " + subscriptionEndDate);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        Date strDate = null;
        try {
            // parse yields midnight at the start of the stored day in the device time zone, so the
            // check passes only until that instant. From then on, including during that day,
            // subscriptionOK is -1.
            strDate = sdf.parse(subscriptionEndDate);
            if (System.currentTimeMillis() <= strDate.getTime()) {
                subscriptionOK = 0;
            }
            else {
                subscriptionOK = -1;
            }
        } catch (ParseException e) {
            e.printStackTrace();
            subscriptionOK = 0;
        }

        // 60000 ms both for connecting and for waiting on reads. A stalled request can therefore
        // hold the worker thread, and its progress dialog, for up to about a minute per phase.
        params = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(params, 60000);
        HttpConnectionParams.setSoTimeout(params, 60000);

        schreg = new SchemeRegistry();
        // Plain HTTP on 80 and HTTPS on 443 through the keystore-backed factory. A failure to load
        // that keystore throws AssertionError here and aborts onCreate.
        schreg.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        schreg.register(new Scheme("https", newSslSocketFactory(), 443));
        conman = new MeasuringClientConnManager(params, schreg);

        // ADD THE SERVER's USERNAME AND PASSWORD
        UsernamePasswordCredentials creds = new UsernamePasswordCredentials("USERNAME_PLACEHOLDER", "PASSWORD_PLACEHOLDER");
        // Built only after conman and params are assigned above, since getThreadSafeClient reads
        // both statics.
        mainHttpClientForUpload = getThreadSafeClient();
        // The credentials go only to the app's own host on the https port.
        mainHttpClientForUpload.getCredentialsProvider().
                setCredentials(new AuthScope(Uri.parse(finalAppDomain).getHost(), 443), creds);

        // Any stored expiry not in the future, including the 0 default and the negative markers,
        // is normalised to -2. The screen then starts in the off state: green button, bar disabled
        // at 0.
        if(locationToBrowserExpire < System.currentTimeMillis()) {
            locationToBrowserSeekBarTmp.setEnabled(false);
            locationToBrowserButtonTmp.setTag("disabled");
            locationToBrowserButtonTmp.setColorNormal(getResources().getColor(R.color.fab_material_green_500));
            locationToBrowserButtonTmp.setColorPressed(getResources().getColor(R.color.fab_material_green_900));
            locationToBrowserSeekBarTmp.setProgress(0);
            locationToBrowserExpire = -2;
            userSettingsEditor.putLong("locationToBrowserExpire", locationToBrowserExpire);
            userSettingsEditor.commit();
        }
        else {
            locationToBrowserSeekBarTmp.setEnabled(true);
            locationToBrowserButtonTmp.setTag("enabled");
            locationToBrowserButtonTmp.setColorNormal(getResources().getColor(R.color.fab_material_red_500));
            locationToBrowserButtonTmp.setColorPressed(getResources().getColor(R.color.fab_material_red_900));
            // Remaining whole minutes, truncated. For example, an expiry 90 s away gives 90000 /
            // 60000 = 1.
            locationToBrowserSeekBarTmp.setProgress((int)((locationToBrowserExpire - System.currentTimeMillis()) / (60000)));
        }

        // Toggles sharing. With the tag "enabled" it asks for confirmation before disabling;
        // otherwise it enables sharing for 30 minutes once location permissions are in place.
        locationToBrowserButtonTmp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // An expired subscription plus a true "checkSubscription" flag makes the click
                // only disable the seek bar. The tag, colors, expiry and server state stay as they
                // are.
                if(subscriptionOK == -1 && userSettings.getBoolean("checkSubscription",false)) {
                    locationToBrowserSeekBarTmp.setEnabled(false);
                }
                else {
                String prevButtonTag = locationToBrowserButtonTmp.getTag().toString();
                if (prevButtonTag.equals("enabled")) {
                    // Non-cancelable, so back or an outside touch cannot dismiss it; only the two
                    // buttons close it.
                    final Dialog disableLocationToBrowserDialog = new Dialog(FindMyFriendsLocationToBrowser.this);
                    disableLocationToBrowserDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    disableLocationToBrowserDialog.setContentView(R.layout.custom_dialog_layout);

                    ImageView topImage = (ImageView) disableLocationToBrowserDialog.findViewById(R.id.customDialogTopImage); //set top image dynamically
                    topImage.setImageResource(R.drawable.red_marker);
                    disableLocationToBrowserDialog.setCancelable(false);

                    String yesStr = "", noStr = "", title = "", message = "";
                    // Strings exist for language 1 or 2 only; any other value leaves the dialog
                    // texts and button labels empty.
                    if (appLanguage == 1) {
                        yesStr = getString(R.string.en_yes);
                        noStr = getString(R.string.en_no);
                        title = getString(R.string.en_MapViewLocationToBrowserDisableTitle);
                        message = getString(R.string.en_MapViewLocationToBrowserDisableText);
                    } else if (appLanguage == 2) {
                        yesStr = getString(R.string.el_yes);
                        noStr = getString(R.string.el_no);
                        title = getString(R.string.el_MapViewLocationToBrowserDisableTitle);
                        message = getString(R.string.el_MapViewLocationToBrowserDisableText);
                    }

                    ((TextView) disableLocationToBrowserDialog.findViewById(R.id.customDialogTitle)).setText(title);
                    ((TextView) disableLocationToBrowserDialog.findViewById(R.id.customDialogMessage)).setText(message);

                    ((TextView) disableLocationToBrowserDialog.findViewById(R.id.customDialogPositiveBtn)).setText(yesStr.toUpperCase());
                    ((TextView) disableLocationToBrowserDialog.findViewById(R.id.customDialogPositiveBtn)).setOnClickListener(new View.OnClickListener() {
                        // Confirms disabling. It tells the widgets, switches the screen to off,
                        // stores -3, then clears the server session through
                        // updateLocationToBrowserSessionId(false). That call waits for the
                        // "webLocationServiceDisabled" preference to turn true and then finishes
                        // this activity.
                        @Override
                        public void onClick(View v) {
                            myLog(tag, 0, "customDialogPositiveBtn button");
                            disableLocationToBrowserDialog.dismiss();
                            // SEND AN INTENT WITH ACTION LTB_DISABLED IN ORDER TO DISABLE THE BWLTB ICON IN WIDGET
                            Intent returnToWidgetIntent = new Intent(FindMyFriendsLocationToBrowser.this, FindMyFriendsWidgetActivity.class);
                            returnToWidgetIntent.setAction("com.renvodex.findmyfriends.LTB_DISABLED");
                            // Targets all instances of the widget provider, so each placed widget
                            // receives the change.
                            int ids[] = AppWidgetManager.getInstance(FindMyFriendsLocationToBrowser.this.getApplication()).getAppWidgetIds(new ComponentName(FindMyFriendsLocationToBrowser.this.getApplication(), FindMyFriendsWidgetActivity.class));
                            returnToWidgetIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
                            sendBroadcast(returnToWidgetIntent);

                            locationToBrowserButtonTmp.setTag("disabled");
                            locationToBrowserButtonTmp.setColorNormal(getResources().getColor(R.color.fab_material_green_500));
                            locationToBrowserButtonTmp.setColorPressed(getResources().getColor(R.color.fab_material_green_900));
                            locationToBrowserSeekBarTmp.setEnabled(false);
                            locationToBrowserExpire = -3;
                            userSettingsEditor.putLong("locationToBrowserExpire", locationToBrowserExpire);
                            userSettingsEditor.commit();
                            // Runs after setEnabled(false) above. The seek bar listener's
                            // progress-0 branch needs an enabled bar, so it does not also run and
                            // overwrite -3 with -7.
                            locationToBrowserSeekBarTmp.setProgress(0);
                            if (appLanguage == 1) {
                                locationToBrowserDurationTextView.setText(R.string.en_locationToBrowserDisabled);
                            } else if (appLanguage == 2) {
                                locationToBrowserDurationTextView.setText(R.string.el_locationToBrowserDisabled);
                            }
                            locationToBrowserSeekBarTmp.setEnabled(false);

                            updateLocationToBrowserSessionId(false);
                        }
                    });

                    ((TextView) disableLocationToBrowserDialog.findViewById(R.id.customDialogNegativeBtn)).setText(noStr.toUpperCase());
                    ((TextView) disableLocationToBrowserDialog.findViewById(R.id.customDialogNegativeBtn)).setOnClickListener(new View.OnClickListener() {
                        // Declining keeps sharing on and reapplies red, the colors of the enabled
                        // state.
                        @Override
                        public void onClick(View v) {
                            myLog(tag, 0, "customDialogNegativeBtn button");
                            disableLocationToBrowserDialog.dismiss();
                            locationToBrowserButtonTmp.setColorNormal(getResources().getColor(R.color.fab_material_red_500));
                            locationToBrowserButtonTmp.setColorPressed(getResources().getColor(R.color.fab_material_red_900));
                        }
                    });

                    ((TextView) disableLocationToBrowserDialog.findViewById(R.id.customDialogNeutralBtn)).setVisibility(View.INVISIBLE);
                    showMyDialog(FindMyFriendsLocationToBrowser.this, disableLocationToBrowserDialog);
                }
                else {
                    // Below API 23, permissions are granted at install. From 23,
                    // checkLocationPermissions may open a dialog, and when it returns false the
                    // click does nothing more.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || checkLocationPermissions()){
                    // SEND AN INTENT WITH ACTION LTB_ENABLED IN ORDER TO ENABLE THE BWLTB ICON IN WIDGET
                    Intent returnToWidgetIntent = new Intent(FindMyFriendsLocationToBrowser.this, FindMyFriendsWidgetActivity.class);
                    // Counterpart of the disable broadcast, so widgets show sharing as on.
                    returnToWidgetIntent.setAction("com.renvodex.findmyfriends.LTB_ENABLED");
                    int ids[] = AppWidgetManager.getInstance(FindMyFriendsLocationToBrowser.this.getApplication()).getAppWidgetIds(new ComponentName(FindMyFriendsLocationToBrowser.this.getApplication(), FindMyFriendsWidgetActivity.class));
                    returnToWidgetIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
                    sendBroadcast(returnToWidgetIntent);

                    // The tag flips to "enabled" before the worker registers the session. The UI
                    // shows on while the server call is still pending behind the progress dialog.
                    locationToBrowserButtonTmp.setTag("enabled");
                    locationToBrowserSeekBarTmp.setEnabled(true);
                    locationToBrowserButtonTmp.setColorNormal(getResources().getColor(R.color.fab_material_red_500));
                    locationToBrowserButtonTmp.setColorPressed(getResources().getColor(R.color.fab_material_red_900));
                    // For example, a click at time T stores T + 1,800,000.
                    locationToBrowserExpire = System.currentTimeMillis() + (30 * 60 * 1000); // 30 mins in msec
                    myLog(tag, 0, "locationToBrowserExpire = " + locationToBrowserExpire);
                    userSettingsEditor.putLong("locationToBrowserExpire", locationToBrowserExpire);
                    userSettingsEditor.commit();
                    // Right after the store, (1,800,000 minus a few ms) / 60000 truncates to 29,
                    // plus 1 gives 30, so the label reads 30 minutes.
                    String tmpPredefinedTimeStr = getRemainingTime(locationToBrowserExpire)[0];
                    locationToBrowserDurationTextView.setText(tmpPredefinedTimeStr);
                    // The listener is attached by now. Progress 30 is non-zero, so only its label
                    // preview runs.
                    locationToBrowserSeekBarTmp.setProgress(30);

                    NotificationCompat.Builder mLocationToBrowserNotificationBuilder = new NotificationCompat.Builder(getApplicationContext());
                    mLocationToBrowserNotificationBuilder.setSmallIcon(R.drawable.globe);
                    mLocationToBrowserNotificationBuilder.setContentTitle("Find My Friends");
                    mLocationToBrowserNotificationBuilder.setOngoing(true);
                    Intent notificationIntent = new Intent(getApplicationContext(), FindMyFriendsLocationToBrowser.class);
                    notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    PendingIntent notificationPendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                    Notification notification = mLocationToBrowserNotificationBuilder.build();
                    notification.flags |= Notification.FLAG_NO_CLEAR;
                    mLocationToBrowserNotificationBuilder.setContentIntent(notificationPendingIntent);
                    String locationToBrowserStr = ""; // update notificationText dynamically

                    // The +1 rounds a partial minute up. For example, 29.99 minutes left gives 29
                    // + 1 = 30.
                    long remainingMinutes = (locationToBrowserExpire - System.currentTimeMillis()) / (60000) + 1;

                    if (appLanguage == 1) {
                        locationToBrowserStr = getString(R.string.en_MapViewLocationToBrowserNotificationText) + " " + remainingMinutes + "'";
                    } else if (appLanguage == 2) {
                        locationToBrowserStr = getString(R.string.el_MapViewLocationToBrowserNotificationText) + " " + remainingMinutes + "'";
                    }

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        mLocationToBrowserNotificationBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(locationToBrowserStr)); // multi-line capability
                        mLocationToBrowserNotificationBuilder.setContentText(locationToBrowserStr);
                    } else {
                        mLocationToBrowserNotificationBuilder.setContentTitle("Find My Friends");
                        mLocationToBrowserNotificationBuilder.setContentText(locationToBrowserStr);
                    }

                    // Registration and the service start run off the UI thread behind a progress
                    // dialog; nothing after this call in the handler waits for them.
                    updateLocationToBrowserSessionId(true);
                }
                }
            }}
        });

        locationToBrowserSendLinkTextView = (TextView)findViewById(R.id.locationToBrowserSendLinkText);
        locationToBrowserSendLinkTextView.setTypeface(appFonts);
        locationToBrowserSendLinkTextView.setClickable(true);
        // Tapping the label goes through sendLink, which opens the share options only while the
        // button tag is "enabled".
        locationToBrowserSendLinkTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendLink();
            }
        });

        // Label rule: zero or below means disabled, a past positive time means expired, and
        // anything else shows the countdown text from getRemainingTime.
        if(appLanguage == 1) {
            locationToBrowserSendLinkTextView.setText(R.string.en_SendLocationByNetworks);

            if(locationToBrowserExpire <= 0){
                locationToBrowserDurationTextView.setText(R.string.en_locationToBrowserDisabled);
            }
            else if(locationToBrowserExpire < System.currentTimeMillis()) {
                locationToBrowserDurationTextView.setText(R.string.en_locationToBrowserIsExpired);
            }
            else {
                String[] tmpPredefinedTime = getRemainingTime(locationToBrowserExpire);
                String tmpPredefinedTimeStr = tmpPredefinedTime[0];
                locationToBrowserDurationTextView.setText(tmpPredefinedTimeStr);
            }
        }
        else if(appLanguage == 2) {
            locationToBrowserSendLinkTextView.setText(R.string.el_SendLocationByNetworks);

            if(locationToBrowserExpire <= 0){
                locationToBrowserDurationTextView.setText(R.string.el_locationToBrowserDisabled);
            }
            else if(locationToBrowserExpire < System.currentTimeMillis()) {
                locationToBrowserDurationTextView.setText(R.string.el_locationToBrowserIsExpired);
            }
            else {
                String[] tmpPredefinedTime = getRemainingTime(locationToBrowserExpire);
                String tmpPredefinedTimeStr = tmpPredefinedTime[0];
                locationToBrowserDurationTextView.setText(tmpPredefinedTimeStr);
            }
        }

        // Previews the duration while dragging, treats reaching 0 on an enabled bar as switching
        // sharing off, and commits the chosen duration when the drag ends.
        locationToBrowserSeekBarTmp.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // For example, progress 10 gives now + 600,000 ms. getRemainingTime then shows 10
                // (599,999 / 60000 = 9, plus 1). It shows 11 when both clock reads fall in the
                // same millisecond (600,000 / 60000 = 10, plus 1).
                long tmpExpireTimeInMillisecs = progress * (60000) + System.currentTimeMillis(); // minutes to ms
                String tmpRemainingTime = getRemainingTime(tmpExpireTimeInMillisecs)[0];
                locationToBrowserDurationTextView.setText(tmpRemainingTime);

                // fromUser is not checked. A programmatic setProgress(0) that moves the bar from a
                // non-zero value also takes this disable path. -7 is non-positive, so the resume
                // loop treats it as expired and onCreate shows the disabled text. A bar that is
                // already disabled, as after the confirm dialog, skips it.
                if(progress == 0 && seekBar.isEnabled()) {
                    locationToBrowserExpire = -7;
                    userSettingsEditor.putLong("locationToBrowserExpire", locationToBrowserExpire);
                    userSettingsEditor.commit();

                    // The progress dialog is non-cancelable and stays up until the worker below
                    // sees the flag.
                    final Dialog tmpPD = createAndShowPD();

                    // wait for location service to disable
                    Runnable waitForServiceToFinishRunnable = new Runnable() {
                        @Override
                        public void run() {
                            boolean webLocationServiceDisabled = false;

                            // Polls the "webLocationServiceDisabled" preference every 2 s, off the
                            // UI thread. Within this class only false is ever written to it, so
                            // the loop ends once another writer of the same preferences sets it
                            // true.
                            while (!webLocationServiceDisabled) {
                                webLocationServiceDisabled = userSettings.getBoolean("webLocationServiceDisabled", false);
                                try {
                                    Thread.sleep(2000);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }

                            tmpPD.dismiss();
                            // UI work goes back to the main thread: widget broadcast, toast, then
                            // finish with the slide-out animation.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // SEND AN INTENT WITH ACTION LTB_DISABLED IN ORDER TO DISABLE THE BWLTB ICON IN WIDGET
                                    Intent returnToWidgetIntent = new Intent(FindMyFriendsLocationToBrowser.this, FindMyFriendsWidgetActivity.class);
                                    returnToWidgetIntent.setAction("com.renvodex.findmyfriends.LTB_DISABLED");
                                    int ids[] = AppWidgetManager.getInstance(FindMyFriendsLocationToBrowser.this.getApplication()).getAppWidgetIds(new ComponentName(FindMyFriendsLocationToBrowser.this.getApplication(), FindMyFriendsWidgetActivity.class));
                                    returnToWidgetIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
                                    sendBroadcast(returnToWidgetIntent);

                                    showToastText(getString(R.string.en_webLocationDisabled), getString(R.string.el_webLocationDisabled));
                                    finish();
                                    overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
                                }
                            });
                        }
                    };
                    Thread waitForServiceToFinishThread = new Thread(waitForServiceToFinishRunnable);
                    waitForServiceToFinishThread.start();
                }
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Clearing the drag flag lets the refresh loop update the label and bar again from
                // the committed expiry.
                userUpdatingDuration = false;
                // For example, releasing at 15 stores now + 900,000 ms. The refresh loop then
                // shows 15, because (900,000 minus under a second) / 60000 = 14, plus 1.
                locationToBrowserExpire = (seekBar.getProgress() * 60000) + System.currentTimeMillis(); // minutes to ms
                myLog(tag, 0, "locationToBrowserSeekBarTmp, locationToBrowserExpire = " + locationToBrowserExpire);
                userSettingsEditor.putLong("locationToBrowserExpire", locationToBrowserExpire);
                userSettingsEditor.commit();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                userUpdatingDuration = true;
            }
        });

        // The permission snackbar is built only on API 23 and up, the same guard onResume relies
        // on.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            fixLocationSnackbar(findViewById(R.id.locationToBrowserMainLayout));
        }
    }

    /**
     * Rebuilt on every preparation, so the single help item always carries the current language.
     * Its item id reuses the drawable id, which onOptionsItemSelected matches. For a language
     * other than 1 or 2 the menu stays empty.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        menu.clear();
        if(appLanguage == 1) {
            (menu.add(0, R.drawable.question1b, 0, getString(R.string.en_settingsHelp))).setIcon(R.drawable.question1b);
            MenuItemCompat.setShowAsAction(menu.findItem(R.drawable.question1b), MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        }
        else if(appLanguage == 2){
            (menu.add(0, R.drawable.question1b, 0, getString(R.string.el_settingsHelp))).setIcon(R.drawable.question1b);
            MenuItemCompat.setShowAsAction(menu.findItem(R.drawable.question1b), MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        }
        return true;
    }

    /**
     * Adds the same single help item as onPrepareOptionsMenu when the menu is first created.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.clear();
        if(appLanguage == 1) {
            (menu.add(0, R.drawable.question1b, 0, getString(R.string.en_settingsHelp))).setIcon(R.drawable.question1b);
            MenuItemCompat.setShowAsAction(menu.findItem(R.drawable.question1b), MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        }
        else if(appLanguage == 2){
            (menu.add(0, R.drawable.question1b, 0, getString(R.string.el_settingsHelp))).setIcon(R.drawable.question1b);
            MenuItemCompat.setShowAsAction(menu.findItem(R.drawable.question1b), MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        }
        return true;
    }

    /**
     * Builds the shared link from the version and the current session id, then opens the
     * invitation dialog. While the tag is not "enabled", it only shows a toast asking to enable
     * sharing first.
     */
    public void sendLink() {
        if(!locationToBrowserButtonTmp.getTag().equals("enabled")) {
            showToastText(getString(R.string.en_MapViewLocationToBrowserEnable), getString(R.string.el_MapViewLocationToBrowserEnable));
        }
        else {

            String captionStr = "", descriptionStr = "", descriptionStrFB = "", linkURL = "", emailSubjectStr = "", emailBodyStr = "", dialogTitle = "";

            // The link carries the version twice, in the path and as av, and the session id as
            // afid. With no session, afid is "-".
            linkURL = "https://findmyfriends.example/v" + appVersionString + "/web_map.html?av="+appVersionString+"&afid="+webSessionIdStr;

            // Both languages assemble the same texts. These are a caption, a body used for
            // Google+, a Facebook body, an email subject and an email body that also feeds SMS;
            // each body embeds the link.
            if(appLanguage == 1) {
                captionStr = getString(R.string.en_MapViewLocationToBrowserEmailTitle);
                descriptionStr = getString(R.string.en_MapViewLocationToBrowserEmailText) +
                        "\n\n" + "https://findmyfriends.example/v" + appVersionString + "/web_map.html?av="+appVersionString+"&afid="+webSessionIdStr +
                        "\n\n" + "Acme Software - Find My Friends" + "\n" + "www.findmyfriends.example" + "";
                descriptionStrFB = getString(R.string.en_MapViewLocationToBrowserEmailTextFB) +
                        "\n\n" + "https://findmyfriends.example/v" + appVersionString + "/web_map.html?av="+appVersionString+"&afid="+webSessionIdStr +
                        "\n\n" + "Acme Software - Find My Friends" + "\n" + "www.findmyfriends.example" + "";
                emailSubjectStr = getString(R.string.en_MapViewLocationToBrowserEmailTitle);
                emailBodyStr = getString(R.string.en_MapViewLocationToBrowserEmailText) +
                        "\n\n" + "https://findmyfriends.example/v" + appVersionString + "/web_map.html?av="+appVersionString+"&afid="+webSessionIdStr +
                        "\n\n" + "Acme Software - Find My Friends" + "\n" + "www.findmyfriends.example" + "";
                dialogTitle = getString(R.string.en_MapViewLocationDialogTitle);
            }
            else if(appLanguage == 2) {
                captionStr = getString(R.string.el_MapViewLocationToBrowserEmailTitle);
                descriptionStr = getString(R.string.el_MapViewLocationToBrowserEmailText) +
                        "\n\n" + "https://findmyfriends.example/v" + appVersionString + "/web_map.html?av="+appVersionString+"&afid="+webSessionIdStr +
                        "\n\n" + "Acme Software - Find My Friends" + "\n" + "www.findmyfriends.example" + "";
                descriptionStrFB = getString(R.string.el_MapViewLocationToBrowserEmailTextFB) +
                        "\n\n" + "https://findmyfriends.example/v" + appVersionString + "/web_map.html?av="+appVersionString+"&afid="+webSessionIdStr +
                        "\n\n" + "Acme Software - Find My Friends" + "\n" + "www.findmyfriends.example" + "";
                emailSubjectStr = getString(R.string.el_MapViewLocationToBrowserEmailTitle);
                emailBodyStr = getString(R.string.el_MapViewLocationToBrowserEmailText) +
                        "\n\n" + "https://findmyfriends.example/v" + appVersionString + "/web_map.html?av="+appVersionString+"&afid="+webSessionIdStr +
                        "\n\n" + "Acme Software - Find My Friends" + "\n" + "www.findmyfriends.example" + "";
                dialogTitle = getString(R.string.el_MapViewLocationDialogTitle);
            }

            showInvitationDialog(dialogTitle,captionStr,descriptionStr,descriptionStrFB,linkURL,emailSubjectStr,emailBodyStr);
        }
    }

    /**
     * Runs the server update on a worker thread behind a progress dialog. With createNewId true,
     * it draws and stores a new id, registers it, saves the expiry and starts the service, then
     * shows an explanatory dialog; on failure it shows a no-internet toast. With false, it stores
     * "-", skips the server, waits for the stopped flag, then finishes the activity.
     */
    public void updateLocationToBrowserSessionId(final boolean createNewId) {
        // Shown on the calling thread, which must be the UI thread; the worker dismisses it when
        // done.
        final Dialog tmpPD = createAndShowPD();
        Runnable updateWebLocationRunnable = new Runnable() {
            @Override
            public void run() {

                myLog(tag, 0, "updateWebLocationThread started");

                long tmpLocationToBrowserExpire = 0;
                // This local shadows the field of the same name; only the local decides the
                // outcome below.
                boolean webLocationUpdateResult;

                // Makes one attempt. When enabling, success ends the loop once the service starts,
                // and a failure ends it after one sleep. When disabling, the first pass counts
                // as success and the loop ends after one sleep.
                while(true) {
                    if(createNewId) {
                        long webSessionId;
                        // Redraws until the value is non-negative, so the hex text has no minus
                        // sign; for example, 255 becomes "ff". Each draw comes from the
                        // SecureRandom set up in onCreate.
                        do {
                            webSessionId = webSessionGenerator.nextLong();
                        } while (webSessionId < 00);
                        webSessionIdStr = Long.toString(webSessionId, 16);
                    }
                    else{
                        // "-" is the no-session marker, also the default read in onCreate and the
                        // afid a link carries when nothing is registered.
                        webSessionIdStr = "-";
                    }

                    // The id is stored before the server call. A failed attempt leaves the last
                    // drawn id in preferences until the next enable or disable overwrites it.
                    userSettingsEditor.putString("webSessionIdStr",webSessionIdStr);
                    userSettingsEditor.commit();

                    if (createNewId) {
                        // Only enabling talks to the server. Disabling counts as success without a
                        // request.
                        webLocationUpdateResult = updateUserWebLocation(webSessionIdStr);
                    }
                    else {
                        webLocationUpdateResult = true;
                    }

                    if (webLocationUpdateResult) {
                        if(createNewId) {
                            // persist the expiry time until it can be read back
                            while(true) {
                                // Rewrites and rereads the expiry every 200 ms until a non-zero
                                // value reads back. The enable click already set a future time, so
                                // the first pass normally ends the loop.
                                userSettingsEditor.putLong("locationToBrowserExpire", locationToBrowserExpire);
                                userSettingsEditor.commit();

                                tmpLocationToBrowserExpire = userSettings.getLong("locationToBrowserExpire", 0);

                                try {
                                    Thread.sleep(200);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }

                                myLog(tag, 0, "updateWebLocationThread, tmpLocationToBrowserExpire = " + tmpLocationToBrowserExpire);
                                if (tmpLocationToBrowserExpire != 0) {
                                    // start the service that updates the web location
                                    startService(new Intent(FindMyFriendsLocationToBrowser.this, FindMyFriendsLocationToBrowserService.class));
                                    // reset the flag the service sets once it stops
                                    userSettingsEditor.putBoolean("webLocationServiceDisabled", false);
                                    userSettingsEditor.commit();
                                    // Leaves the write-back loop. The outer break right after it
                                    // skips the 2 s pause.
                                    break;
                                }
                            }
                            break;
                        }
                    }

                    try {
                        // Reached on an enable failure and on every disable pass. The condition
                        // below then always ends the loop, so at most one attempt is made.
                        Thread.sleep(2000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    if(webLocationUpdateResult || createNewId) {
                        break;
                    }
                }

                myLog(tag, 0, "updateWebLocationThread stopped");

                // Disabling waits for the flag in 2 s steps before the activity closes, and the
                // progress dialog stays up until then.
                if(!createNewId) {
                    boolean webLocationServiceDisabled = false;
                    while(!webLocationServiceDisabled) {
                        webLocationServiceDisabled = userSettings.getBoolean("webLocationServiceDisabled", false);
                        try {
                            Thread.sleep(2000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }

                tmpPD.dismiss();
                // For disabling the result is always true, so that path always ends in the toast
                // and finish.
                if(webLocationUpdateResult) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (createNewId) {
                                // After a successful enable, fills the title, message and four
                                // status captions of the ltb dialog layout in the current
                                // language.
                                final Dialog LTBNoteDialog = new Dialog(FindMyFriendsLocationToBrowser.this);
                                LTBNoteDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                LTBNoteDialog.setContentView(R.layout.custom_dialog_ltb_layout);

                                ImageView topImage = (ImageView) LTBNoteDialog.findViewById(R.id.customDialogTopImage); //set top image dynamically
                                topImage.setImageResource(R.drawable.attention);

                                String LTBNoteDialogTitle = "", LTBNoteDialogMessage = "", LTBWorkingDescriptionText = "", LTBSlowDescriptionText = "", LTBEndingDescriptionText = "", LTBErrorDescriptionText = "";

                                if (appLanguage == 1) {
                                    LTBNoteDialogTitle = getString(R.string.en_locationToBrowserNoteTitle);
                                    LTBNoteDialogMessage = getString(R.string.en_locationToBrowserNoteText);
                                    LTBWorkingDescriptionText = getString(R.string.en_locationToBrowserNoteLTBWorking);
                                    LTBSlowDescriptionText = getString(R.string.en_locationToBrowserNoteLTBSlow);
                                    LTBEndingDescriptionText = getString(R.string.en_locationToBrowserNoteLTBEnding);
                                    LTBErrorDescriptionText = getString(R.string.en_locationToBrowserNoteLTBError);
                                } else if (appLanguage == 2) {
                                    LTBNoteDialogTitle = getString(R.string.el_locationToBrowserNoteTitle);
                                    LTBNoteDialogMessage = getString(R.string.el_locationToBrowserNoteText);
                                    LTBWorkingDescriptionText = getString(R.string.el_locationToBrowserNoteLTBWorking);
                                    LTBSlowDescriptionText = getString(R.string.el_locationToBrowserNoteLTBSlow);
                                    LTBEndingDescriptionText = getString(R.string.el_locationToBrowserNoteLTBEnding);
                                    LTBErrorDescriptionText = getString(R.string.el_locationToBrowserNoteLTBError);
                                }

                                ((TextView) LTBNoteDialog.findViewById(R.id.customDialogTitle)).setText(LTBNoteDialogTitle);
                                ((TextView) LTBNoteDialog.findViewById(R.id.customDialogMessage)).setText(LTBNoteDialogMessage);
                                ((TextView) LTBNoteDialog.findViewById(R.id.customDialogLTBIconLTBWorkingText)).setText(LTBWorkingDescriptionText);
                                ((TextView) LTBNoteDialog.findViewById(R.id.customDialogLTBIconLTBSlowText)).setText(LTBSlowDescriptionText);
                                ((TextView) LTBNoteDialog.findViewById(R.id.customDialogLTBIconLTBStopText)).setText(LTBEndingDescriptionText);
                                ((TextView) LTBNoteDialog.findViewById(R.id.customDialogLTBIconLTBNoConnectionText)).setText(LTBErrorDescriptionText);

                                // The dialog is cancelable by default, so back or an outside touch
                                // fires this listener and shows the adjust-time toast.
                                LTBNoteDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        showToastText(getString(R.string.en_locationToBrowserAdjustTime), getString(R.string.el_locationToBrowserAdjustTime));
                                    }
                                });

                                showMyDialog(FindMyFriendsLocationToBrowser.this, LTBNoteDialog);

                            } else {
                                showToastText(getString(R.string.en_webLocationDisabled), getString(R.string.el_webLocationDisabled));
                                finish();
                                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
                            }
                        }
                    });

                }
                else{
                    // Enabling failed, so only the no-internet toast is shown.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showToastText(getString(R.string.en_noInternet), getString(R.string.el_noInternet));
                        }
                    });

                }
            }
        };
        // Unnamed worker. Its non-cancelable progress dialog keeps the user from starting another
        // until it ends.
        Thread updateWebLocationThread = new Thread(updateWebLocationRunnable);
        updateWebLocationThread.start();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onRestart() {
        super.onRestart();
    }

    /**
     * Each resume starts a fresh refresh thread. One left over from an earlier resume exits at its
     * next check, because updateDurationTextThread no longer points to it.
     */
    @Override
    public void onResume() {
        super.onResume();
        myLog(tag, 0, "onResume()");
        Runnable updateDurationTextRunnable = new Runnable() {
            @Override
            public void run() {

                while (true) {
                    // While sharing is active, the countdown is posted unless the user is
                    // dragging. Past times and marker values post the off state instead.
                    if(locationToBrowserExpire > System.currentTimeMillis()) {
                        if (!userUpdatingDuration) {

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    String[] duration = getRemainingTime(locationToBrowserExpire);
                                    locationToBrowserDurationTextView.setText(duration[0]);
                                    // duration[1] never drops below 1 while the expiry is ahead.
                                    // For example, 30 s left gives 30000 / 60000 = 0, plus 1, so
                                    // the bar reads 1 and the label shows the few-seconds text.
                                    locationToBrowserSeekBarTmp.setProgress(Integer.valueOf(duration[1]));
                                }
                            });
                        } else {
                            myLog(tag, 0, "userUpdatingDuration = " + userUpdatingDuration);
                        }
                    }
                    else {
                        // Posted every second while sharing is off. Once the bar is disabled at 0,
                        // the repeats change nothing visible.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                locationToBrowserSeekBarTmp.setProgress(0);
                                locationToBrowserButtonTmp.setTag("disabled");
                                locationToBrowserButtonTmp.setColorNormal(getResources().getColor(R.color.fab_material_green_500));
                                locationToBrowserButtonTmp.setColorPressed(getResources().getColor(R.color.fab_material_green_900));
                                locationToBrowserSeekBarTmp.setEnabled(false);
                                if (appLanguage == 1) {
                                    locationToBrowserDurationTextView.setText(R.string.en_locationToBrowserDisabled);
                                } else if (appLanguage == 2) {
                                    locationToBrowserDurationTextView.setText(R.string.el_locationToBrowserDisabled);
                                }
                            }
                        });
                    }
                    try {
                        // One refresh per second. The pause and identity checks run only after
                        // this sleep, so a paused screen can receive one more update.
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    // A thread replaced by a later onResume also stops.
                    if(locationToBrowserPaused || Thread.currentThread() != updateDurationTextThread) {
                        break;
                    }

                }
                myLog(tag, 0, "updateDurationTextThread, stopped");
            }
        };
        // Cleared before the new thread starts, and the field is assigned before start(), so the
        // new thread's identity check matches itself.
        locationToBrowserPaused = false;
        updateDurationTextThread = new Thread(updateDurationTextRunnable);
        updateDurationTextThread.start();

        // checkLocationPermissions may also open the permission dialog here, on each resume where
        // a location permission is denied.
        if (!checkLocationPermissions()) {
            locationPermissionSnackbar.show();
        }
        else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            locationPermissionSnackbar.dismiss();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        myLog(tag, 0, "onPause()");
        // The refresh thread notices within about a second; no thread is interrupted.
        locationToBrowserPaused = true;
        myLog(tag, 0, "onPause(), locationToBrowserPaused = " + locationToBrowserPaused);
    }

    @Override
    public void onStop(){
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back always finishes with the slide animation instead of the default transition.
        myLog(tag, 0, "onBackPressed...");
        finish();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    /**
     * Picks the message for language 1 or 2; for any other value, the previous toast text is
     * reused. The single toast instance is shown again unless the activity is finishing.
     */
    public void showToastText(String enMsg, String elMsg) {
        if (appLanguage == 1) {
            toastText.setText(enMsg);
        } else if (appLanguage == 2) {
            toastText.setText(elMsg);
        }
        if (this != null && !isFinishing()) {
            toastMsg.show();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up recreates the parent stack when this screen was opened outside the app's task;
        // otherwise it navigates to the parent in place. Either way it uses the slide animation.
        if (item.getItemId() == android.R.id.home) {

            Intent upIntent = NavUtils.getParentActivityIntent(this);
            if (NavUtils.shouldUpRecreateTask(this, upIntent)) {
                // This activity is NOT part of this app's task, so create a new task
                // when navigating up, with a synthesized back stack.
                TaskStackBuilder.create(this)
                        // Add all of this activity's parents to the back stack
                        .addNextIntentWithParentStack(upIntent)
                                // Navigate up to the closest parent
                        .startActivities();
            } else {
                // This activity is part of this app's task, so simply
                // navigate up to the logical parent activity.
                NavUtils.navigateUpTo(this, upIntent);
            }
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        }
        else if (item.getItemId() == R.drawable.question1b) {
            // The help item opens a fixed help page in a browser.
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://findmyfriends.example/?p=5487"));
            startActivity(browserIntent);
        }
        // Returns true for every item, handled or not.
        return true;
    }

    /**
     * Returns {label, minutes}, where minutes is the whole minutes left, truncated, plus 1. For
     * example, 90 s left gives 1 + 1 = 2. Anything under a minute left, or under a minute past,
     * gives 1 and the few-seconds text. 90 s past gives -1 + 1 = 0, since Java division truncates
     * toward zero.
     */
    public String[] getRemainingTime(long expireTimeInMillisecs) {

        String[] duration = new String[2];
        String stopsInStr = "";

        long remainingMinutes = (expireTimeInMillisecs - System.currentTimeMillis()) / (60000) + 1;

        // More than one minute shows the count followed by an apostrophe. A language other than 1
        // or 2 gives just " N'".
        if(remainingMinutes > 1) {
            if(appLanguage == 1) {
                stopsInStr = getString(R.string.en_locationToBrowserExpires);
            }
            else if(appLanguage == 2){
                stopsInStr = getString(R.string.el_locationToBrowserExpires);
            }
            stopsInStr = stopsInStr + " " + remainingMinutes + "'";
        }
        else{
            if(appLanguage == 1) {
                stopsInStr = getString(R.string.en_locationToBrowserExpiresFewSecs);
            }
            else if(appLanguage == 2){
                stopsInStr = getString(R.string.el_locationToBrowserExpiresFewSecs);
            }
        }
        duration[0] = stopsInStr;
        // The minute count as text; onResume parses it back with Integer.valueOf to set the bar.
        duration[1] = String.valueOf(remainingMinutes);
        return duration;
    }

    /**
     * Registers webLocationValue for currentUserEmail with a GET over mainHttpClientForUpload. It
     * reports success only when the reply's "error" field is 0. No connection, a non-zero code and
     * each caught exception all give false.
     */
    public boolean updateUserWebLocation(String webLocationValue) {

        // For example, version 12 gives the path
        // "/findmyfriends/v12/update_gcm_user_web_location.php" on the app host, with userEmail
        // and webLocationValue as encoded query parameters.
        final Uri.Builder builder = Uri.parse(finalAppDomain).buildUpon();
        builder.path("/findmyfriends/v" + appVersionString + "/update_gcm_user_web_location.php");
        builder.appendQueryParameter("userEmail", currentUserEmail);
        builder.appendQueryParameter("webLocationValue", webLocationValue);
        final String urlParams = builder.build().toString();

        // Checked before any request, so an offline device fails at once instead of waiting on the
        // 60 s timeouts.
        if (!checkInternetConnection()) {
            myLog(tag, 0, "updateUserWebLocation, abort download 1");
            return false;
        }
        else {

            try {
                HttpGet req = new HttpGet(urlParams);
                HttpResponse response = mainHttpClientForUpload.execute(req);
                BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
                // Only the first line of the body is parsed, so the server's JSON reply must fit
                // on one line.
                String json = reader.readLine();
                response.getEntity();
                // Consuming the entity returns the connection to the manager. That release is
                // where MeasuringClientConnManager records byte counts. It happens before parsing.
                response.getEntity().consumeContent();
                JSONObject jObj = new JSONObject(json);

                // getString turns a numeric value into text. For example, {"error":0} gives "0",
                // which Integer.valueOf reads as 0, so the method returns true.
                String userData = jObj.getString("error");

                if(userData == null) {
                    return false;
                }
                else {
                    if (Integer.valueOf(userData) == 0) {
                        myLog(tag, 0, "updateUserWebLocation, web location updated!");
                        return true;
                    } else if (Integer.valueOf(userData) == -1) {
                        myLog(tag, 2, "updateUserWebLocation, error = -1, name update failed!");
                        return false;
                    } else {
                        myLog(tag, 2, "updateUserWebLocation, other error, name update failed!");
                        return false;
                    }
                }
            } catch (JSONException e) {
                // Each listed failure maps to false, which updateLocationToBrowserSessionId
                // reports as the no-internet toast.
                myLog(tag, 2, "updateUserWebLocation, JSONException");
                e.printStackTrace();
                return false;
            } catch (ClientProtocolException e) {
                myLog(tag, 2, "updateUserWebLocation, ClientProtocolException");
                e.printStackTrace();
                return false;
            } catch (ConnectTimeoutException e) {
                myLog(tag, 2, "updateUserWebLocation, ConnectTimeoutException");
                e.printStackTrace();
                return false;
            } catch (SocketTimeoutException e) {
                myLog(tag, 2, "updateUserWebLocation, SocketTimeoutException");
                e.printStackTrace();
                return false;
            } catch (IOException e) {
                myLog(tag, 2, "updateUserWebLocation, IOException");
                e.printStackTrace();
                return false;
            } catch(NullPointerException e) {
                myLog(tag, 2, "updateUserWebLocation, NullPointerException");
                e.printStackTrace();
                return false;
            }catch (IllegalStateException e) {
                myLog(tag, 2, "updateUserWebLocation, IllegalStateException");
                e.printStackTrace();
                return false;
            }
        }
    }

    /**
     * Returns true when at least one of wifi and mobile is available and either of them is
     * connected. For example, idle wifi plus connected mobile gives true. If either NetworkInfo is
     * null, the NullPointerException is caught and the result stays false.
     */
    public boolean checkInternetConnection() {

        boolean connected = false;

        try {
            ConnectivityManager cm = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfoWifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            NetworkInfo networkInfoMobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

            if (!networkInfoWifi.isAvailable() && !networkInfoMobile.isAvailable()) {
                myLog(tag, 2, "no internet available 1");
            } else {
                if (networkInfoWifi.isConnected() || networkInfoMobile.isConnected()) {
                    connected = true;
                } else {
                    myLog(tag, 2, "no internet available 2");
                }
            }
        }catch(NullPointerException e) {
            myLog(tag, 2, "no internet available 3");
        }

        return connected;
    }

    /**
     * Loads the BKS trust store bundled as a raw resource and builds a socket factory that
     * validates server chains against it, with strict hostname checks. Any failure becomes an
     * AssertionError, which stops onCreate.
     */
    private SSLSocketFactory newSslSocketFactory() {
        try {
            // Get an instance of the Bouncy Castle KeyStore format
            KeyStore trusted = KeyStore.getInstance("BKS");
            // Get the raw resource, which contains the keystore with
            // the trusted certificates (root and any intermediate certs)
            InputStream inputStream = this.getResources().openRawResource(R.raw.fmfkeystore2045);
            try {
                // Initialize the keystore with the provided trusted certificates
                // Also provide the password of the keystore
                trusted.load(inputStream, "KEYSTORE_PASSWORD".toCharArray());
            } finally {
                // Closed in finally, so the stream is released even when load throws.
                inputStream.close();
            }
            // Pass the keystore to the SSLSocketFactory. The factory is responsible
            // for the verification of the server certificate.
            SSLSocketFactory sf = new SSLSocketFactory(trusted);
            // Hostname verification from certificate
            sf.setHostnameVerifier(SSLSocketFactory.STRICT_HOSTNAME_VERIFIER);
            return sf;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Builds the share dialog with four round buttons wired to Facebook, Google+, email and SMS.
     * The buttons are mini on phones and normal size on tablets, and the layout's +1 button is
     * hidden. No button dismisses the dialog, so it stays open after one is used.
     */
    public void showInvitationDialog(String dialogTitle, final String caption, final String description, final String descriptionFB, final String linkURL, final String emailSubject, final String emailBody) {
        final Dialog inviteDialog = new Dialog(this);
        inviteDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        inviteDialog.setContentView(R.layout.custom_dialog_fabs_layout);

        ImageView topImage = (ImageView) inviteDialog.findViewById(R.id.customDialogTopImage); //set top image dynamically
        topImage.setImageResource(R.drawable.invite_white);

        String title = "";
        if (appLanguage == 1) {
            title = getString(R.string.en_SendLocationByNetworks);
        } else if (appLanguage == 2) {
            title = getString(R.string.el_SendLocationByNetworks);
        }

        ((TextView) inviteDialog.findViewById(R.id.customDialogTitle)).setText(title);


        FloatingActionButton facebookOptionIcon = (FloatingActionButton) inviteDialog.findViewById(R.id.customDialogBtn1);
        facebookOptionIcon.setColorNormal(getResources().getColor(R.color.fab_material_blue_500));
        facebookOptionIcon.setColorPressed(getResources().getColor(R.color.fab_material_blue_900));
        if (!deviceIsTablet) {
            facebookOptionIcon.setImageResource(R.drawable.facebook_white_mini);
            facebookOptionIcon.setButtonSize(FloatingActionButton.SIZE_MINI);
        } else {
            facebookOptionIcon.setImageResource(R.drawable.facebook);
            facebookOptionIcon.setButtonSize(FloatingActionButton.SIZE_NORMAL);
        }

        facebookOptionIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                facebookInvitation(caption,descriptionFB,linkURL);
            }
        });

        FloatingActionButton googleOptionIcon = (FloatingActionButton) inviteDialog.findViewById(R.id.customDialogBtn2);
        googleOptionIcon.setColorNormal(getResources().getColor(R.color.fab_material_red_500));
        googleOptionIcon.setColorPressed(getResources().getColor(R.color.fab_material_red_900));
        if (!deviceIsTablet) {
            googleOptionIcon.setImageResource(R.drawable.google_plus_white_mini);
            googleOptionIcon.setButtonSize(FloatingActionButton.SIZE_MINI);
        } else {
            googleOptionIcon.setImageResource(R.drawable.google_plus_white_mini);
            googleOptionIcon.setButtonSize(FloatingActionButton.SIZE_NORMAL);
        }

        googleOptionIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                googleInvitation(description,linkURL);
            }
        });

        FloatingActionButton emailOptionIcon = (FloatingActionButton) inviteDialog.findViewById(R.id.customDialogBtn3);
        emailOptionIcon.setColorNormal(getResources().getColor(R.color.fab_material_orange_500));
        emailOptionIcon.setColorPressed(getResources().getColor(R.color.fab_material_orange_900));
        if (!deviceIsTablet) {
            emailOptionIcon.setImageResource(R.drawable.email_mini);
            emailOptionIcon.setButtonSize(FloatingActionButton.SIZE_MINI);
        } else {
            emailOptionIcon.setImageResource(R.drawable.email);
            emailOptionIcon.setButtonSize(FloatingActionButton.SIZE_NORMAL);
        }

        emailOptionIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                emailInvitation(emailSubject,emailBody);
            }
        });

        FloatingActionButton smsIcon = (FloatingActionButton) inviteDialog.findViewById(R.id.customDialogBtn4);
        smsIcon.setColorNormal(getResources().getColor(R.color.fab_material_green_500));
        smsIcon.setColorPressed(getResources().getColor(R.color.fab_material_green_900));
        if (!deviceIsTablet) {
            smsIcon.setImageResource(R.drawable.sms_mini);
            smsIcon.setButtonSize(FloatingActionButton.SIZE_MINI);
        } else {
            smsIcon.setImageResource(R.drawable.sms);
            smsIcon.setButtonSize(FloatingActionButton.SIZE_NORMAL);
        }

        smsIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // SMS reuses the email body, which already contains the link.
                smsInvitation(emailBody);
            }
        });

        ((PlusOneButton)inviteDialog.findViewById(R.id.customDialogPlusOneBtn)).setVisibility(View.INVISIBLE);

        showMyDialog(this, inviteDialog);
    }

    /**
     * smsto: with no recipient opens a composer with the body filled in and lets the user pick the
     * recipient. With no SMS app, a toast is shown instead.
     */
    public void smsInvitation(final String smsBody) {
        try {
            Uri sms_uri = Uri.parse("smsto:");
            Intent intent = new Intent(Intent.ACTION_SENDTO, sms_uri);
            intent.putExtra("sms_body", smsBody);
            startActivity(intent);
        }
        catch (ActivityNotFoundException e) {
            myLog(tag, 2, "SMS, ActivityNotFoundException");
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showToastText(getString(R.string.en_noSMSApp), getString(R.string.el_noSMSApp));
                }
            });
        }
    }

    public void emailInvitation(final String subjectStr, final String bodyStr) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        // message/rfc822 limits the chooser to apps that handle email. The chooser title follows
        // the language; for any other language value, nothing is started.
        intent.setType("message/rfc822");
        intent.putExtra(Intent.EXTRA_EMAIL, "");
        intent.putExtra(Intent.EXTRA_SUBJECT, subjectStr);
        intent.putExtra(Intent.EXTRA_TEXT, bodyStr);

        if(appLanguage == 1) {
            startActivity(Intent.createChooser(intent, getString(R.string.en_settingsChooseEmailApp)));
        }
        else if(appLanguage == 2) {
            startActivity(Intent.createChooser(intent, getString(R.string.el_settingsChooseEmailApp)));
        }
    }

    public void googleInvitation(final String description, final String linkURL) {

        // Without Google Play services a toast is shown instead. Otherwise the Google+ share
        // intent with the text and link is started with request code 0.
        if(!isGooglePlayServicesAvailable()) {
            showToastText(getString(R.string.en_friendListMapViewInstallGooglePlus),getString(R.string.el_friendListMapViewInstallGooglePlus));
        }
        else{
            Intent shareIntent = new PlusShare.Builder(this)
                    .setType("text/plain")
                    .setText(description)
                    .setContentUrl(Uri.parse(linkURL))
                    .getIntent();

            startActivityForResult(shareIntent, 0);
        }
    }

    public void facebookInvitation(final String caption, final String description, final String linkURL) {

        ShareDialog shareDialog = new ShareDialog(this);

        // The preview image address is fixed. The title and description come from sendLink's
        // caption and Facebook body.
        ShareLinkContent content = new ShareLinkContent.Builder()
                .setContentUrl(Uri.parse(linkURL))
                .setImageUrl(Uri.parse("http://findmyfriends.example/images/fmf_logo_hd.png"))
                .setContentTitle(caption)
                .setContentDescription(description)
                .build();
        // The wait toast appears before the share dialog opens.
        showToastText(getString(R.string.en_waitAMoment), getString(R.string.el_waitAMoment));

        // When the share dialog cannot show link content, the user is offered the store page
        // instead.
        if (ShareDialog.canShow(ShareLinkContent.class)) {
            shareDialog.show(content);
        }
        else {
            installFBMessenger();
        }
    }

    /**
     * Two-button dialog: OK opens the store listing, Later only dismisses it, and the neutral
     * button is hidden.
     */
    public void installFBMessenger() {

        final Dialog askToInstallMessengerDialog = new Dialog(this);
        askToInstallMessengerDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        askToInstallMessengerDialog.setContentView(R.layout.custom_dialog_layout);

        ImageView topImage = (ImageView) askToInstallMessengerDialog.findViewById(R.id.customDialogTopImage); //set top image dynamically
        topImage.setImageResource(R.drawable.facebook_messenger);

        String laterStr = "";
        String title = "";
        String message = "";

        if (appLanguage == 1) {
            title = getString(R.string.en_friendListMapViewInstallFBMessengerTitle);
            message = getString(R.string.en_friendListMapViewInstallFBMessengerText);
            laterStr = getString(R.string.en_notificationLater);
        }
        else if (appLanguage == 2) {
            title = getString(R.string.el_friendListMapViewInstallFBMessengerTitle);
            message = getString(R.string.el_friendListMapViewInstallFBMessengerText);
            laterStr = getString(R.string.el_notificationLater);
        }

        ((TextView) askToInstallMessengerDialog.findViewById(R.id.customDialogTitle)).setText(title);
        ((TextView) askToInstallMessengerDialog.findViewById(R.id.customDialogMessage)).setText(message);

        ((TextView) askToInstallMessengerDialog.findViewById(R.id.customDialogPositiveBtn)).setText("OK".toUpperCase());
        ((TextView) askToInstallMessengerDialog.findViewById(R.id.customDialogPositiveBtn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                myLog(tag, 0, "customDialogPositiveBtn button");
                askToInstallMessengerDialog.dismiss();
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.facebook.orca"));
                startActivity(browserIntent);
            }
        });

        ((TextView) askToInstallMessengerDialog.findViewById(R.id.customDialogNegativeBtn)).setText(laterStr.toUpperCase());
        ((TextView) askToInstallMessengerDialog.findViewById(R.id.customDialogNegativeBtn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                myLog(tag, 0, "customDialogNegativeBtn button");
                askToInstallMessengerDialog.dismiss();

            }
        });

        ((TextView) askToInstallMessengerDialog.findViewById(R.id.customDialogNeutralBtn)).setVisibility(View.INVISIBLE);
        showMyDialog(this, askToInstallMessengerDialog);
    }

    /**
     * Returns true only for ConnectionResult.SUCCESS; any other code yields false.
     */
    private boolean isGooglePlayServicesAvailable() {
        boolean available = false;
        // Check that Google Play services is available
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        // If Google Play services is available
        if (resultCode == ConnectionResult.SUCCESS) {
            myLog(tag, 0, "google play service is available");

            available = true;
        } else {
            // Get the error dialog from Google Play services
            Dialog dialog = GooglePlayServicesUtil.getErrorDialog(resultCode, this, 0);
            if (dialog != null) {
                myLog(tag, 2, "google play service is unavailable");
            }
        }
        return available;
    }

    /**
     * Wrapping the base context lets Calligraphy apply custom fonts to views inflated in this
     * activity.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(new CalligraphyContextWrapper(newBase));
    }

    /**
     * The context must be an AppCompatActivity because of the casts. The dialog is shown only
     * while that activity is not finishing and, from API 17 where isDestroyed exists, not
     * destroyed, since adding a window to a dead activity fails. After showing, its
     * customDialogTopImage bounces for 1000 ms.
     */
    public void showMyDialog(Context mContext, Dialog myDialog){
        if (mContext != null && !((AppCompatActivity) mContext).isFinishing()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                if (!((AppCompatActivity) mContext).isDestroyed()) {
                    myDialog.show();
                    YoYo.with(Techniques.Bounce)
                            .duration(1000)
                            .playOn(myDialog.findViewById(R.id.customDialogTopImage));
                }
            }
            else {
                myDialog.show();
                YoYo.with(Techniques.Bounce)
                        .duration(1000)
                        .playOn(myDialog.findViewById(R.id.customDialogTopImage));
            }
        }
    }

    /**
     * Builds, but does not show, an indefinite snackbar asking for location access; onResume shows
     * or dismisses it. Its action opens this app's system settings page in a new task and calls
     * finishAffinity.
     */
    public void fixLocationSnackbar(View masterLayout){

        String snackBarMsg="";
        String snackBarButtonTxt="";
        if(appLanguage == 1) {
            snackBarMsg = getString(R.string.en_FmFneedsAccessToLocationSnackBarTitle);
            snackBarButtonTxt = getString(R.string.en_FmFneedsAccessToLocationSnackBarButtonText);
        }
        else if(appLanguage == 2) {
            snackBarMsg = getString(R.string.el_FmFneedsAccessToLocationSnackBarTitle);
            snackBarButtonTxt = getString(R.string.el_FmFneedsAccessToLocationSnackBarButtonText);
        }
        // Created with empty text and given its message only after its view is styled.
        locationPermissionSnackbar = Snackbar.make(masterLayout, "", Snackbar.LENGTH_INDEFINITE);
        locationPermissionSnackbar.setAction(snackBarButtonTxt, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", getPackageName(), null));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finishAffinity();
            }
        });
        locationPermissionSnackbar.setActionTextColor(Color.WHITE);
        View snackbarView = locationPermissionSnackbar.getView();
        snackbarView.setBackgroundColor(Color.parseColor("#449def"));
        TextView textView = (TextView) snackbarView.findViewById(R.id.snackbar_text);
        textView.setTextColor(Color.WHITE);
        // Up to five lines, so the longer permission message is not cut short.
        textView.setMaxLines(5);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16f);
        textView.setTypeface(appFonts);
        locationPermissionSnackbar.setText(snackBarMsg);
    }

    /**
     * On API 23 and up, returns false at the first denied permission in this order: coarse
     * location, fine location, accounts, contacts. Only the two location cases also open the
     * permission dialog. Below 23 it returns true without checking.
     */
    public boolean checkLocationPermissions() {

        boolean locationPermissionsGranted = true;

        if(Build.VERSION.SDK_INT >= 23) { // Marshmallow 	API 23 	6.0
            if (ContextCompat.checkSelfPermission(FindMyFriendsLocationToBrowser.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_DENIED) {
                myLog(tag, 0, "checkPermissions, ACCESS_COARSE_LOCATION = false");
                showLocationPermissionDialog(FindMyFriendsLocationToBrowser.this);
                locationPermissionsGranted = false;
            }
            else if (ContextCompat.checkSelfPermission(FindMyFriendsLocationToBrowser.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_DENIED) {
                myLog(tag, 0, "checkPermissions, ACCESS_FINE_LOCATION = false");
                showLocationPermissionDialog(FindMyFriendsLocationToBrowser.this);
                locationPermissionsGranted = false;
            }
            else if (ContextCompat.checkSelfPermission(FindMyFriendsLocationToBrowser.this, Manifest.permission.GET_ACCOUNTS) == PackageManager.PERMISSION_DENIED) {
                myLog(tag, 0, "checkPermissions, GET_ACCOUNTS = false");
                locationPermissionsGranted = false;
            }
            else if (ContextCompat.checkSelfPermission(FindMyFriendsLocationToBrowser.this, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_DENIED) {
                myLog(tag, 0, "checkPermissions, READ_CONTACTS = false");
                locationPermissionsGranted = false;
            }
        }
        return locationPermissionsGranted;
    }

    /**
     * Settings opens this app's details page in a new task and finishes the activities of this
     * affinity. Cancel only closes the dialog.
     */
    public void showLocationPermissionDialog(Context mContext) {
        AlertDialog accountPermissionDialog = new AlertDialog.Builder(mContext, R.style.AppCompatAlertDialogStyle).create();
        accountPermissionDialog.setIcon(R.drawable.attention_red_white);

        String title = "";
        String message = "";
        String settingsStr = "";
        String cancelBtn = "";

        if(appLanguage == 1) {
            title = getString(R.string.en_FmFneedsAccessToLocationTitle);
            message = getString(R.string.en_FmFneedsAccessToLocation2);
            settingsStr = getString(R.string.en_Settings);
            cancelBtn = getString(R.string.en_Cancel);
        }
        else if(appLanguage == 2) {
            title = getString(R.string.el_FmFneedsAccessToLocationTitle);
            message = getString(R.string.el_FmFneedsAccessToLocation2);
            settingsStr = getString(R.string.el_Settings);
            cancelBtn = getString(R.string.el_Cancel);
        }

        accountPermissionDialog.setTitle(title);
        accountPermissionDialog.setMessage(message);
        accountPermissionDialog.setButton(AlertDialog.BUTTON_POSITIVE, settingsStr, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", getPackageName(), null));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finishAffinity();
            }
        });
        accountPermissionDialog.setButton(AlertDialog.BUTTON_NEGATIVE, cancelBtn, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        showMyDialog(FindMyFriendsLocationToBrowser.this, accountPermissionDialog);
    }

    // logging is disabled in this build
    public void myLog(String myTag, int verbose, String msg) {
    }

    /**
     * Builds and shows an indeterminate progress dialog with the enabling texts, so it must be
     * called on the UI thread. The caller keeps the returned dialog and must dismiss it.
     */
    public Dialog createAndShowPD(){
        final Dialog updatingLocationToBrowserIdBar = new Dialog(FindMyFriendsLocationToBrowser.this);
        updatingLocationToBrowserIdBar.requestWindowFeature(Window.FEATURE_NO_TITLE);
        updatingLocationToBrowserIdBar.setContentView(R.layout.custom_dialog_progress_indeterminate_layout);
        ImageView topImage = (ImageView) updatingLocationToBrowserIdBar.findViewById(R.id.customDialogTopImage);
        topImage.setImageResource(R.drawable.attention);
        ProgressBar pbar = (ProgressBar)updatingLocationToBrowserIdBar.findViewById(R.id.customDialogProgressIndeterminate);
        pbar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.fab_material_blue_500), PorterDuff.Mode.SRC_IN);
        String title = "";
        String message = "";
        if (appLanguage == 1) {
            title = getString(R.string.en_WaitForLocationFix2);
            message = getString(R.string.en_locationToBrowserEnabling);
        } else if (appLanguage == 2) {
            title = getString(R.string.el_WaitForLocationFix2);
            message = getString(R.string.el_locationToBrowserEnabling);
        }

        ((TextView) updatingLocationToBrowserIdBar.findViewById(R.id.customDialogTitle)).setText(title);
        ((TextView) updatingLocationToBrowserIdBar.findViewById(R.id.customDialogMessage)).setText(message);

        // Non-cancelable, so back cannot dismiss it while a worker is polling.
        updatingLocationToBrowserIdBar.setCancelable(false);

        updatingLocationToBrowserIdBar.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                updatingLocationToBrowserIdBar.dismiss();
            }
        });
        updatingLocationToBrowserIdBar.show();
        return updatingLocationToBrowserIdBar;
    }
    
    
    /**
     * Connection manager that records the sent and received byte counts of each connection as it
     * is handed back. It then resets the counters, so the next request on that connection starts
     * from zero. It is a non-static inner class, so an instance can only be built from an activity
     * instance, as onCreate does.
     */
    public class MeasuringClientConnManager extends ThreadSafeClientConnManager {
        /**
         * Both counts stay -1 until the first release.
         */
        private long mReceivedBytes = -1;
        private long mSentBytes = -1;

        public MeasuringClientConnManager(HttpParams params, SchemeRegistry schreg) {
            super(params, schreg);
        }

        /**
         * Reads the metrics before the superclass gets the connection back, since after that the
         * connection may be reused or closed.
         */
        @Override
        public void releaseConnection(ManagedClientConnection conn, long validDuration,
                                      TimeUnit timeUnit) {

            try {
                HttpConnectionMetrics metrics = conn.getMetrics();
                mReceivedBytes = metrics.getReceivedBytesCount();
                mSentBytes = metrics.getSentBytesCount();
                metrics.reset();

                super.releaseConnection(conn, validDuration, timeUnit);
            }
            catch(NullPointerException e){
                myLog(tag, 2, "releaseConnection, NullPointerException error");
            }
        }

        // call these methods after you getContent() and execute
        public long getReceivedBytes() {
            // Holds the count from the most recently released connection, or -1 before any
            // release.
            return mReceivedBytes;
        }

        public long getSentBytes() {
            return mSentBytes;
        }
    }

}
