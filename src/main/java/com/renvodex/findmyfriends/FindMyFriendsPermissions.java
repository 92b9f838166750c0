/*
 * Shows four permission cards (coarse location, fine location, reading contacts and drawing over
 * other apps) and leads the user to grant each one before moving on. onCreate reads the current
 * grant state into each card's checkbox and background colour, and for the three runtime
 * permissions into a boolean flag. The checkbox and status-button listeners then ask the system
 * through requestPermissions or the overlay settings page. Answers arrive in
 * onRequestPermissionsResult or onActivityResult, which repaint the card, update the flag and show
 * the start button only when checkPermissions finds all four granted. Leaving through Back or a
 * dialog's exit button clears stored account settings with abortInitialization before finishing.
 */
package com.renvodex.findmyfriends;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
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
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.CardView;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.github.clans.fab.FloatingActionButton;

import java.lang.reflect.Field;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Implements the compat permission callback so that answers to ActivityCompat.requestPermissions
 * made here are delivered to onRequestPermissionsResult below.
 */
public class FindMyFriendsPermissions extends AppCompatActivity implements ActivityCompat.OnRequestPermissionsResultCallback {

    String tag = "FindMyFriendsPermissions";
    /**
     * Language selector read from userSettings in onCreate. showToastText uses the first text for
     * 1 and the second for 2; for any other value the toast shows whatever text it last held.
     */
    int appLanguage = 1;
    /**
     * Static, so the value assigned in onCreate is shared by every instance of this activity and
     * can be read without one.
     */
    static String finalAppDomain = "";
    String userName = "";
    int layouIds = 1;
    int switchIds = 100;
    SharedPreferences userSettings;
    SharedPreferences.Editor userSettingsEditor;
    int appVersion = 0;
    String appVersionString = "";
    Toast toastMsg;
    PackageInfo pInfo;
    View customToastLayout;
    TextView toastText;
    boolean deviceIsTablet = false;
    String currentUserEmail = "";
    ActionBar actionBar;
    /**
     * Set in onCreate from 86, 5 and 8 dp at the device density. For example, at a density of 2.0
     * px86 becomes 172 pixels, which is the toast's vertical offset from the bottom.
     */
    float px86, px5 = 0, px8 = 0;
    Resources r;
    int notificationId = 0;

    Button startAppPermissionButton;

    CardView locationPermissionLayout;
    TextView locationPermissionName;
    AppCompatCheckBox locationPermissionSwitch;
    FloatingActionButton locationPermissionStatusFAB;

    CardView gpsPermissionLayout;
    TextView gpsPermissionName;
    AppCompatCheckBox gpsPermissionSwitch;
    FloatingActionButton gpsPermissionStatusFAB;

    CardView readContactsPermissionLayout;
    TextView readContactsPermissionName;
    AppCompatCheckBox readContactsPermissionSwitch;
    FloatingActionButton readContactsPermissionStatusFAB;

    CardView alertWindowPermissionLayout;
    TextView alertWindowPermissionName;
    AppCompatCheckBox alertWindowPermissionSwitch;
    FloatingActionButton alertWindowPermissionStatusFAB;

    FloatingActionButton alertWindowPermissionHelpButton;
    FloatingActionButton readContactsPermissionHelpButton;

    /**
     * Request codes that route answers back. The three runtime codes arrive in
     * onRequestPermissionsResult and the overlay code in onActivityResult, so each must stay
     * distinct.
     */
    private static final int REQUEST_READ_CONTACTS = 251;
    private static final int REQUEST_SYSTEM_ALERT_WINDOW = 252;
    private static final int REQUEST_GPS = 253;
    private static final int REQUEST_LOCATION = 254;

    /**
     * Mirror the runtime grant state for checkPermissions. They are set in onCreate from
     * checkSelfPermission and afterwards changed only by onRequestPermissionsResult. The overlay
     * permission has no flag and is read live instead.
     */
    boolean locationGranted = false;
    boolean gpsGranted = false;
    boolean readContactsGranted = false;

    /**
     * Typeface taken from the application object and applied to the custom toast text.
     */
    Typeface appFonts;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Read from a boolean resource, so the value comes from whichever resource qualifier
        // matches the device.
        deviceIsTablet = getResources().getBoolean(R.bool.isTablet); //true on tablet, false on smartphones

        // hide the permanent menu key flag so the action bar shows its overflow button
        try {
            final ViewConfiguration config = ViewConfiguration.get(this);
            // Reflection on a private framework field. If the field is absent or cannot be
            // written, the exception is caught and printed, and onCreate carries on with the
            // default menu-key behaviour.
            final Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
            if (menuKeyField != null) {
                // The field is private, so it must be made accessible before setBoolean can change
                // it on this context's ViewConfiguration.
                menuKeyField.setAccessible(true);
                menuKeyField.setBoolean(config, false);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // The cast requires the running application object to be a FindMyFriendsMainApplication;
        // any other class throws ClassCastException here.
        FindMyFriendsMainApplication app = (FindMyFriendsMainApplication) getApplication();
        finalAppDomain = "https://apps.example";
        appFonts = app.tf;

        // Mode 0 is MODE_PRIVATE. The editor is kept in a field so that abortInitialization can
        // write through it later.
        userSettings = getSharedPreferences("userSettings", 0);
        userSettingsEditor = userSettings.edit();

        appLanguage = userSettings.getInt("appLanguage", 1); //1 is default for English
        currentUserEmail = userSettings.getString("currentUserEmail", "");

        // The layout must be set before any findViewById below; otherwise every lookup returns
        // null and the following setters throw.
        setContentView(R.layout.permissions_layout);

        // getSupportActionBar returns null when the theme provides no action bar, and the next
        // line would then throw.
        actionBar = this.getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setIcon(R.drawable.player_record_white);

        actionBar.setTitle(getString(R.string.en_FmFneedsAccessPermissions));

        r = getResources();
        px86 = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 86, r.getDisplayMetrics());
        px5 = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, r.getDisplayMetrics());
        px8 = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, r.getDisplayMetrics());

        // A single reusable toast with a custom view; showToastText only swaps its text and shows
        // it again.
        toastMsg = new Toast(this);
        toastMsg.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, (int) px86);
        toastMsg.setDuration(Toast.LENGTH_LONG);
        LayoutInflater inflater = getLayoutInflater();
        customToastLayout = inflater.inflate(R.layout.custom_toast,
                (ViewGroup) findViewById(R.id.toast_layout_root));
        toastText = (TextView) customToastLayout.findViewById(R.id.toastText);
        toastText.setTypeface(appFonts);
        toastMsg.setView(customToastLayout);

        startAppPermissionButton = (Button) findViewById(R.id.startAppPermissionButton);
        startAppPermissionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                myLog(tag, 0, "startAppPermissionButton");
                Intent mainActivityIntent;
                //start the Slides if the user has not seen them
                if (userSettings.getBoolean("slidesShown", false) == false) {
                    mainActivityIntent = new Intent(FindMyFriendsPermissions.this, FindMyFriendsIntroSlides.class);
                } else {
                    mainActivityIntent = new Intent(FindMyFriendsPermissions.this, FindMyFriendsStart.class);
                }
                startActivity(mainActivityIntent);
                // Called right after startActivity to replace the default transition with a slide
                // from the right.
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                // Finishing removes this screen from the back stack, so Back on the next screen
                // does not return here.
                finish();
            }
        });

        //Location Permission
        locationPermissionLayout = (CardView) findViewById(R.id.locationPermissionLayout);

        locationPermissionName = (TextView) findViewById(R.id.locationPermissionName);
        locationPermissionName.setText(R.string.en_FmFneedsAccessToLocationTitle);

        locationPermissionSwitch = (AppCompatCheckBox) findViewById(R.id.locationPermissionSwitch);

        // The checkbox, the colour and locationGranted start from the real grant state.
        if (ContextCompat.checkSelfPermission(FindMyFriendsPermissions.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_DENIED) {
            locationPermissionSwitch.setChecked(false);
            locationPermissionLayout.setBackgroundResource(R.color.fab_material_grey_500);
        } else {
            locationPermissionSwitch.setChecked(true);
            locationPermissionLayout.setBackgroundResource(R.color.fab_material_green_500);
            locationGranted = true;
        }

        locationPermissionSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                myLog(tag, 0, "locationPermissionSwitch");

                // By the time onClick runs, the checkbox has already toggled, so isChecked reports
                // the new state. Checked means the user wants the permission, so it is requested.
                if (locationPermissionSwitch.isChecked()) {
                    ActivityCompat.requestPermissions(FindMyFriendsPermissions.this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                            REQUEST_LOCATION);
                } else {
                    // If the box was unticked and the permission is not held, it is requested
                    // again. If the box was unticked over a granted permission, the app cannot
                    // revoke it, so the box is re-ticked and the user is pointed to system
                    // settings.
                    if (locationGranted == false) {
                        ActivityCompat.requestPermissions(FindMyFriendsPermissions.this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                                REQUEST_LOCATION);
                    } else {
                        showMyDialog2(getString(R.string.en_FmFneedsAccessRevokePermissionViaSettingsTitle), getString(R.string.en_FmFneedsAccessRevokePermissionViaSettings));
                        // Restores the tick that the click just removed, so the box keeps matching
                        // the real grant.
                        locationPermissionSwitch.setChecked(true);
                    }
                }
            }
        });

        locationPermissionStatusFAB = (FloatingActionButton) findViewById(R.id.locationPermissionStatusFAB);
        locationPermissionStatusFAB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                myLog(tag, 0, "locationPermissionStatusFAB");

                // Shows the explanation dialog. Its OK button requests the same permission with
                // REQUEST_LOCATION, so the answer lands in the location branch of
                // onRequestPermissionsResult.
                showPermissionDialog(R.drawable.navigate_right, getString(R.string.en_FmFneedsAccessToLocationTitle),
                        getString(R.string.en_FmFneedsAccessToLocation), Manifest.permission.ACCESS_COARSE_LOCATION, REQUEST_LOCATION);
            }
        });

        //GPS Permission
        gpsPermissionLayout = (CardView) findViewById(R.id.gpsPermissionLayout);

        gpsPermissionName = (TextView) findViewById(R.id.gpsPermissionName);
        gpsPermissionName.setText(R.string.en_FmFneedsAccessToGPSTitle);

        gpsPermissionSwitch = (AppCompatCheckBox) findViewById(R.id.gpsPermissionSwitch);

        // Same pattern as the location card, for fine location under REQUEST_GPS and the
        // gpsGranted flag.
        if (ContextCompat.checkSelfPermission(FindMyFriendsPermissions.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_DENIED) {
            gpsPermissionSwitch.setChecked(false);
            gpsPermissionLayout.setBackgroundResource(R.color.fab_material_grey_500);
        } else {
            gpsPermissionSwitch.setChecked(true);
            gpsPermissionLayout.setBackgroundResource(R.color.fab_material_green_500);
            gpsGranted = true;
        }

        gpsPermissionSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                myLog(tag, 0, "gpsPermissionSwitch");

                if (gpsPermissionSwitch.isChecked()) {
                    ActivityCompat.requestPermissions(FindMyFriendsPermissions.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                            REQUEST_GPS);
                } else {
                    if (gpsGranted == false) {
                        ActivityCompat.requestPermissions(FindMyFriendsPermissions.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                REQUEST_GPS);
                    } else {
                        showMyDialog2(getString(R.string.en_FmFneedsAccessRevokePermissionViaSettingsTitle), getString(R.string.en_FmFneedsAccessRevokePermissionViaSettings));
                        gpsPermissionSwitch.setChecked(true);
                    }
                }
            }
        });

        gpsPermissionStatusFAB = (FloatingActionButton) findViewById(R.id.gpsPermissionStatusFAB);
        gpsPermissionStatusFAB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                myLog(tag, 0, "gpsPermissionStatusFAB");

                showPermissionDialog(R.drawable.globe, getString(R.string.en_FmFneedsAccessToGPSTitle),
                        getString(R.string.en_FmFneedsAccessToGPS), Manifest.permission.ACCESS_FINE_LOCATION, REQUEST_GPS);
            }
        });

        //Read Contacts Permission
        readContactsPermissionLayout = (CardView) findViewById(R.id.readContactsPermissionLayout);

        readContactsPermissionName = (TextView) findViewById(R.id.readContactsPermissionName);
        readContactsPermissionName.setText(R.string.en_FmFneedsAccessToReadContactsTitle);

        readContactsPermissionSwitch = (AppCompatCheckBox) findViewById(R.id.readContactsPermissionSwitch);

        // Same pattern again, for READ_CONTACTS under REQUEST_READ_CONTACTS and the
        // readContactsGranted flag.
        if (ContextCompat.checkSelfPermission(FindMyFriendsPermissions.this, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_DENIED) {
            readContactsPermissionSwitch.setChecked(false);
            readContactsPermissionLayout.setBackgroundResource(R.color.fab_material_grey_500);
        } else {
            readContactsPermissionSwitch.setChecked(true);
            readContactsPermissionLayout.setBackgroundResource(R.color.fab_material_green_500);
            readContactsGranted = true;
        }

        readContactsPermissionSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                myLog(tag, 0, "readContactsPermissionSwitch");

                if (readContactsPermissionSwitch.isChecked()) {
                    ActivityCompat.requestPermissions(FindMyFriendsPermissions.this, new String[]{Manifest.permission.READ_CONTACTS},
                            REQUEST_READ_CONTACTS);
                } else {
                    if (readContactsGranted == false) {
                        ActivityCompat.requestPermissions(FindMyFriendsPermissions.this, new String[]{Manifest.permission.READ_CONTACTS},
                                REQUEST_READ_CONTACTS);
                    } else {
                        showMyDialog2(getString(R.string.en_FmFneedsAccessRevokePermissionViaSettingsTitle), getString(R.string.en_FmFneedsAccessRevokePermissionViaSettings));
                        readContactsPermissionSwitch.setChecked(true);
                    }
                }
            }
        });

        readContactsPermissionStatusFAB = (FloatingActionButton) findViewById(R.id.readContactsPermissionStatusFAB);
        readContactsPermissionStatusFAB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                myLog(tag, 0, "readContactsPermissionStatusFAB");

                showPermissionDialog(R.drawable.contacts, getString(R.string.en_FmFneedsAccessToReadContactsTitle),
                        getString(R.string.en_FmFneedsAccessToReadContacts), Manifest.permission.READ_CONTACTS, REQUEST_READ_CONTACTS);
            }
        });

        //Notfications Permission

        alertWindowPermissionLayout = (CardView) findViewById(R.id.alertWindowPermissionLayout);

        alertWindowPermissionName = (TextView) findViewById(R.id.alertWindowPermissionName);
        alertWindowPermissionName.setText(R.string.en_FmFneedsAccessToNotificationsTitle);

        alertWindowPermissionSwitch = (AppCompatCheckBox) findViewById(R.id.alertWindowPermissionSwitch);

        // Drawing over other apps is not a runtime permission. Settings.canDrawOverlays gives its
        // state, and no boolean flag is kept for it.
        if (!Settings.canDrawOverlays(FindMyFriendsPermissions.this)) {
            alertWindowPermissionSwitch.setChecked(false);
            alertWindowPermissionLayout.setBackgroundResource(R.color.fab_material_grey_500);
        } else {
            alertWindowPermissionSwitch.setChecked(true);
            alertWindowPermissionLayout.setBackgroundResource(R.color.fab_material_green_500);
        }

        alertWindowPermissionSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                myLog(tag, 0, "alertWindowPermissionSwitch");

                if (alertWindowPermissionSwitch.isChecked()) {
                    // This permission is granted on a system settings page opened for this
                    // package. The outcome comes back through onActivityResult with
                    // REQUEST_SYSTEM_ALERT_WINDOW, not through the permission callback.
                    Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                            Uri.parse("package:" + getPackageName()));
                    startActivityForResult(intent, REQUEST_SYSTEM_ALERT_WINDOW);
                } else {
                    // Re-checks the live setting rather than a flag, because this permission has
                    // none.
                    if (!Settings.canDrawOverlays(FindMyFriendsPermissions.this)) {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                Uri.parse("package:" + getPackageName()));
                        startActivityForResult(intent, REQUEST_SYSTEM_ALERT_WINDOW);
                    } else {
                        showMyDialog2(getString(R.string.en_FmFneedsAccessRevokePermissionViaSettingsTitle), getString(R.string.en_FmFneedsAccessRevokePermissionViaSettings));
                        alertWindowPermissionSwitch.setChecked(true);
                    }
                }
            }
        });

        alertWindowPermissionStatusFAB = (FloatingActionButton) findViewById(R.id.alertWindowPermissionStatusFAB);
        alertWindowPermissionStatusFAB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                myLog(tag, 0, "alertWindowPermissionStatusFAB");

                // The empty permission string is not used: for REQUEST_SYSTEM_ALERT_WINDOW,
                // showPermissionDialog opens the settings page instead of calling
                // requestPermissions.
                showPermissionDialog(R.drawable.attention, getString(R.string.en_FmFneedsAccessToNotificationsTitle),
                        getString(R.string.en_FmFneedsAccessToNotifications), "", REQUEST_SYSTEM_ALERT_WINDOW);
            }
        });

        alertWindowPermissionHelpButton = (FloatingActionButton) findViewById(R.id.alertWindowPermissionHelpButton);
        alertWindowPermissionHelpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                myLog(tag, 0, "alertWindowPermissionHelpButton");

                // Reuses the description dialog that onCreate shows on entry.
                showMyDialog2(getString(R.string.en_FmFneedsAccessDescriptionTitle), getString(R.string.en_FmFneedsAccessDescription));
            }
        });

        customToastLayout.setBackgroundResource(R.drawable.rounded_background_blue_toast);

        // Covers the case where all four permissions were already held on entry. Otherwise the
        // button keeps its layout visibility until a result callback changes it.
        if (checkPermissions()) startAppPermissionButton.setVisibility(View.VISIBLE);

        //Version Code
        try {
            // versionCode is only logged here. On NameNotFoundException, appVersion stays 0 and
            // appVersionString stays empty.
            pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            appVersion = pInfo.versionCode;
            appVersionString = String.valueOf(appVersion);
        } catch (PackageManager.NameNotFoundException e1) {
            e1.printStackTrace();
        }

        myLog(tag, 0, "appVersion = " + appVersion);

        // Shown at the end of onCreate, after every card is filled in, so the dialog opens over a
        // complete screen.
        showMyDialog2(getString(R.string.en_FmFneedsAccessDescriptionTitle), getString(R.string.en_FmFneedsAccessDescription));

    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context so that Calligraphy can apply its font handling to views inflated
        // by this activity. This has to happen here, because the base context is attached before
        // onCreate runs.
        super.attachBaseContext(new CalligraphyContextWrapper(newBase));
    }

    /**
     * Picks the English or the second-language text by appLanguage, then shows the shared toast
     * unless the activity is finishing.
     */
    public void showToastText(String enMsg, String elMsg) {
        if (appLanguage == 1) toastText.setText(enMsg);
        else if (appLanguage == 2) toastText.setText(elMsg);
        if ((this != null) && !(isFinishing())) toastMsg.show();
    }

    public void abortInitialization() {
        // When called on the UI thread, as both callers here do, runOnUiThread runs the block at
        // once rather than posting it.
        runOnUiThread(new Runnable() {
            public void run() {

                myLog(tag, 0, "abortInitialization...");

                // Clears the stored identity, photo and registration values, and sets
                // appFirstRunV6 back to true for the next launch.
                userSettingsEditor.putString("googlePlusUserId", "");
                userSettingsEditor.putString("googlePlusUserImageURL", "");
                userSettingsEditor.putString("userName", "");
                userSettingsEditor.putString("currentUserEmail", "");
                userSettingsEditor.putString("userBigPhotoBitmapString", "");
                userSettingsEditor.putString("userPhotoBitmapString", "");

                userSettingsEditor.putBoolean("deviceRegistered", false);
                userSettingsEditor.putBoolean("facebookSDK4migrated", false);
                userSettingsEditor.putBoolean("appFirstRunV6", true);
                userSettingsEditor.putString("gcmId", "");

                // commit writes synchronously. Because the block runs immediately on the UI
                // thread, the values are saved before the caller's finish.
                userSettingsEditor.commit();
            }
        });
    }

    /**
     * The body is empty, so every myLog call in this class produces no output, whatever tag or
     * level is passed. The Log.i calls in the result callbacks write to the log directly.
     */
    public void myLog(String myTag, int verbose, String msg) {
    }

    /**
     * Callback received when a permissions request has been completed.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // In each branch, anything other than exactly one PERMISSION_GRANTED result counts as a
        // refusal. This includes an empty array, which the system delivers when a request is
        // interrupted.
        if (requestCode == REQUEST_LOCATION) {
            Log.i(tag, "Received response for location permission request.");

            // Check if the only required permission has been granted
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Log.i(tag, "location permission has now been granted. Showing preview.");
                locationPermissionSwitch.setChecked(true);
                locationPermissionLayout.setBackgroundResource(R.color.fab_material_green_500);
                locationPermissionStatusFAB.setImageResource(R.drawable.checkin_icon_mini);

                locationGranted = true;

                // The start button is recomputed from all four conditions after each grant, so it
                // appears only once the last missing permission arrives.
                if (checkPermissions()) startAppPermissionButton.setVisibility(View.VISIBLE);
                else startAppPermissionButton.setVisibility(View.GONE);

            } else {
                Log.i(tag, "location permission was NOT granted.");
                // A refusal reopens the explanation dialog at once, offering to ask again, exit
                // the app or cancel.
                showPermissionDialog(R.drawable.navigate_right, getString(R.string.en_FmFneedsAccessToLocationTitle),
                        getString(R.string.en_FmFneedsAccessToLocation), Manifest.permission.ACCESS_COARSE_LOCATION, REQUEST_LOCATION);

                locationPermissionSwitch.setChecked(false);
                locationPermissionLayout.setBackgroundResource(R.color.fab_material_grey_500);

                // A refusal hides the start button directly, since checkPermissions must now be
                // false.
                startAppPermissionButton.setVisibility(View.GONE);
                locationPermissionStatusFAB.setImageResource(R.drawable.permissions_help_mini);

                locationGranted = false;
            }

        } else if (requestCode == REQUEST_GPS) {
            Log.i(tag, "Received response for gps permission request.");

            // Check if the only required permission has been granted
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Log.i(tag, "gps permission has now been granted. Showing preview.");
                gpsPermissionSwitch.setChecked(true);
                gpsPermissionLayout.setBackgroundResource(R.color.fab_material_green_500);
                gpsPermissionStatusFAB.setImageResource(R.drawable.checkin_icon_mini);

                gpsGranted = true;

                if (checkPermissions()) startAppPermissionButton.setVisibility(View.VISIBLE);
                else startAppPermissionButton.setVisibility(View.GONE);

            } else {
                Log.i(tag, "gps permission was NOT granted.");
                showPermissionDialog(R.drawable.globe, getString(R.string.en_FmFneedsAccessToGPSTitle),
                        getString(R.string.en_FmFneedsAccessToGPS), Manifest.permission.ACCESS_FINE_LOCATION, REQUEST_GPS);

                gpsPermissionSwitch.setChecked(false);
                gpsPermissionLayout.setBackgroundResource(R.color.fab_material_grey_500);

                startAppPermissionButton.setVisibility(View.GONE);
                gpsPermissionStatusFAB.setImageResource(R.drawable.permissions_help_mini);

                gpsGranted = false;
            }
        } else if (requestCode == REQUEST_READ_CONTACTS) {
            Log.i(tag, "Received response for read contacts permission request.");

            // Check if the only required permission has been granted
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Log.i(tag, "read contacts permission has now been granted. Showing preview.");
                readContactsPermissionSwitch.setChecked(true);
                readContactsPermissionLayout.setBackgroundResource(R.color.fab_material_green_500);
                readContactsPermissionStatusFAB.setImageResource(R.drawable.checkin_icon_mini);

                readContactsGranted = true;

                if (checkPermissions()) startAppPermissionButton.setVisibility(View.VISIBLE);
                else startAppPermissionButton.setVisibility(View.GONE);

            } else {
                Log.i(tag, "read contacts permission was NOT granted.");
                showPermissionDialog(R.drawable.contacts, getString(R.string.en_FmFneedsAccessToReadContactsTitle),
                        getString(R.string.en_FmFneedsAccessToReadContacts), Manifest.permission.READ_CONTACTS, REQUEST_READ_CONTACTS);

                readContactsPermissionSwitch.setChecked(false);
                readContactsPermissionLayout.setBackgroundResource(R.color.fab_material_grey_500);

                startAppPermissionButton.setVisibility(View.GONE);
                readContactsPermissionStatusFAB.setImageResource(R.drawable.permissions_help_mini);

                readContactsGranted = false;
            }
        } else {
            // Other request codes go to the superclass, so fragments and other requesters still
            // receive their results.
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // resultCode and data are not read; whether the overlay permission was granted is taken
        // from canDrawOverlays after returning from settings.
        if (requestCode == REQUEST_SYSTEM_ALERT_WINDOW) {
            Log.i(tag, "Received response for notifications permission request.");

            // Check if the overlay permission has been granted
            if (Settings.canDrawOverlays(FindMyFriendsPermissions.this)) {
                Log.i(tag, "notifications permission has now been granted. Showing preview.");
                alertWindowPermissionSwitch.setChecked(true);
                alertWindowPermissionLayout.setBackgroundResource(R.color.fab_material_green_500);
                alertWindowPermissionStatusFAB.setImageResource(R.drawable.checkin_icon_mini);

                if (checkPermissions()) startAppPermissionButton.setVisibility(View.VISIBLE);
                else startAppPermissionButton.setVisibility(View.GONE);

            } else {
                Log.i(tag, "notifications permission was NOT granted.");
                // Because the code is REQUEST_SYSTEM_ALERT_WINDOW, this dialog's OK button reopens
                // the settings page, and the permission string passed is not used on that path.
                showPermissionDialog(R.drawable.attention, getString(R.string.en_FmFneedsAccessToNotificationsTitle),
                        getString(R.string.en_FmFneedsAccessToNotifications), Manifest.permission.SYSTEM_ALERT_WINDOW, REQUEST_SYSTEM_ALERT_WINDOW);

                alertWindowPermissionSwitch.setChecked(false);
                alertWindowPermissionLayout.setBackgroundResource(R.color.fab_material_grey_500);

                startAppPermissionButton.setVisibility(View.GONE);
                alertWindowPermissionStatusFAB.setImageResource(R.drawable.permissions_help_mini);
            }
        }
    }

    /**
     * Builds a three-button dialog from custom_dialog_layout. OK asks again: for
     * REQUEST_SYSTEM_ALERT_WINDOW it opens the overlay settings page, and otherwise it calls
     * requestPermissions with the given permission and code, so the answer reaches the matching
     * result branch. Exit clears settings and closes the activity; Cancel only dismisses the
     * dialog.
     */
    public void showPermissionDialog(int icon, String title, String message,
                                     final String requestedPermission, final int permissionReqCode) {

        final Dialog accountPermissionDialog = new Dialog(FindMyFriendsPermissions.this);
        // Must come before setContentView, because window features cannot be requested once
        // content has been added.
        accountPermissionDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        accountPermissionDialog.setContentView(R.layout.custom_dialog_layout);

        ImageView topImage = (ImageView) accountPermissionDialog.findViewById(R.id.customDialogTopImage);
        topImage.setImageResource(icon);

        TextView dialogTitle = (TextView) accountPermissionDialog.findViewById(R.id.customDialogTitle);
        dialogTitle.setText(title);

        TextView dialogMessage = (TextView) accountPermissionDialog.findViewById(R.id.customDialogMessage);
        dialogMessage.setText(message);

        String cancelBtn = getString(R.string.en_Cancel);
        String exitBtn = getString(R.string.en_exitApp);

        ((TextView) accountPermissionDialog.findViewById(R.id.customDialogPositiveBtn)).setText("OK".toUpperCase());
        ((TextView) accountPermissionDialog.findViewById(R.id.customDialogPositiveBtn)).setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                myLog(tag, 0, "customDialogPositiveBtn button");
                // Dismissed first, so that a refusal which opens a new dialog from the result
                // callback does not stack on top of this one.
                accountPermissionDialog.dismiss();

                // the overlay permission is granted via the system settings screen
                if (permissionReqCode == REQUEST_SYSTEM_ALERT_WINDOW) {
                    Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                            Uri.parse("package:" + getPackageName()));
                    startActivityForResult(intent, REQUEST_SYSTEM_ALERT_WINDOW);
                } else {
                    ActivityCompat.requestPermissions(FindMyFriendsPermissions.this, new String[]{requestedPermission}, permissionReqCode);
                }
            }
        });

        ((TextView) accountPermissionDialog.findViewById(R.id.customDialogNeutralBtn)).setText(exitBtn.toUpperCase());
        ((TextView) accountPermissionDialog.findViewById(R.id.customDialogNeutralBtn)).setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                myLog(tag, 0, "customDialogNeutralBtn button");
                accountPermissionDialog.dismiss();
                // The same exit path as onBackPressed: stored settings are cleared, then the
                // activity finishes.
                abortInitialization();
                finish();
            }
        });

        ((TextView) accountPermissionDialog.findViewById(R.id.customDialogNegativeBtn)).setText(cancelBtn.toUpperCase());
        ((TextView) accountPermissionDialog.findViewById(R.id.customDialogNegativeBtn)).setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                myLog(tag, 0, "customDialogNegativeBtn button");
                accountPermissionDialog.dismiss();
            }
        });

        // Goes through showMyDialog, which skips showing if the activity is finishing or
        // destroyed.
        showMyDialog(FindMyFriendsPermissions.this, accountPermissionDialog);
    }

    /**
     * A single-button information dialog with the settings icon. Only OK is active, and it just
     * dismisses.
     */
    public void showMyDialog2(String title, String message) {
        final Dialog accountPermissionDialog = new Dialog(FindMyFriendsPermissions.this);
        accountPermissionDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        accountPermissionDialog.setContentView(R.layout.custom_dialog_layout);

        ImageView topImage = (ImageView) accountPermissionDialog.findViewById(R.id.customDialogTopImage);
        topImage.setImageResource(R.drawable.settings);

        TextView dialogTitle = (TextView) accountPermissionDialog.findViewById(R.id.customDialogTitle);
        dialogTitle.setText(title);

        TextView dialogMessage = (TextView) accountPermissionDialog.findViewById(R.id.customDialogMessage);
        dialogMessage.setText(message);

        ((TextView) accountPermissionDialog.findViewById(R.id.customDialogPositiveBtn)).setText("OK".toUpperCase());
        ((TextView) accountPermissionDialog.findViewById(R.id.customDialogPositiveBtn)).setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                myLog(tag, 0, "customDialogPositiveBtn button");
                accountPermissionDialog.dismiss();
            }
        });

        ((TextView) accountPermissionDialog.findViewById(R.id.customDialogNegativeBtn)).setVisibility(View.INVISIBLE);
        ((TextView) accountPermissionDialog.findViewById(R.id.customDialogNeutralBtn)).setVisibility(View.INVISIBLE);

        showMyDialog(FindMyFriendsPermissions.this, accountPermissionDialog);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onRestart() {
        super.onRestart();
    }

    @Override
    public void onResume() {
        super.onResume();
        myLog(tag, 0, "onResume()");
    }

    @Override
    public void onPause() {
        super.onPause();
        myLog(tag, 0, "onPause()");
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        myLog(tag, 0, "onBackPressed...");
        abortInitialization();
        finish();
    }

    /**
     * Returns true when at least one of Wi-Fi or mobile reports available and at least one reports
     * connected; each test is an OR over both networks. getNetworkInfo can return null for a
     * network type the device lacks, and the NullPointerException is caught so the result stays
     * false.
     */
    public boolean checkInternetConnection() {
        boolean connected = false;
        try {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkInfo networkInfoWifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            NetworkInfo networkInfoMobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            if (networkInfoWifi.isAvailable() || networkInfoMobile.isAvailable()) {
                if (networkInfoWifi.isConnected() || networkInfoMobile.isConnected()) {
                    connected = true;
                } else {
                    myLog(tag, 2, "no internet available 2");
                }
            } else {
                myLog(tag, 2, "no internet available 1");
            }
        } catch (NullPointerException e) {
            myLog(tag, 2, "no internet available 3");
        }

        return connected;
    }

    /**
     * Returning true for MENU stops the framework from handling the hardware menu key; all other
     * keys fall through to the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            return true; //override MENU button for showing ACTION BAR
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Shows the dialog only while the activity is alive: not finishing and, from API 17 where
     * isDestroyed exists, not destroyed. Showing a dialog for a dead activity's window would
     * throw. If the dialog has a top image, it then bounces for 1000 ms. mContext must be an
     * AppCompatActivity, or the cast throws.
     */
    public void showMyDialog(final Context mContext, final Dialog myDialog) {

        if ((AppCompatActivity) mContext != null && !((AppCompatActivity) mContext).isFinishing()) {
            if (Build.VERSION.SDK_INT >= 17) {// Jelly
                if (!((AppCompatActivity) mContext).isDestroyed()) {
                    myDialog.show();

                    if (myDialog.findViewById(R.id.customDialogTopImage) != null)
                        YoYo.with(Techniques.Bounce)
                                .duration(1000)
                                .playOn(myDialog.findViewById(R.id.customDialogTopImage));
                }
            } else {
                myDialog.show();

                if (myDialog.findViewById(R.id.customDialogTopImage) != null)
                    YoYo.with(Techniques.Bounce)
                            .duration(1000)
                            .playOn(myDialog.findViewById(R.id.customDialogTopImage));
            }
        }

    }

    /**
     * Uses the same liveness guard as showMyDialog, for a ProgressDialog. After show, it slides
     * the first child of the dialog's decor view in from the right using the slide_in_right
     * animation.
     */
    public void showMyProgressDialog(final Context mContext, final ProgressDialog myDialog) {

        if ((AppCompatActivity) mContext != null && !((AppCompatActivity) mContext).isFinishing()) {
            if (Build.VERSION.SDK_INT >= 17) {// Jelly
                if (!((AppCompatActivity) mContext).isDestroyed()) {
                    myDialog.show();

                    ((ViewGroup) myDialog.getWindow().getDecorView())
                            .getChildAt(0)
                            .startAnimation(AnimationUtils.loadAnimation(mContext, R.anim.slide_in_right));
                }
            } else {
                myDialog.show();

                ((ViewGroup) myDialog.getWindow().getDecorView())
                        .getChildAt(0)
                        .startAnimation(AnimationUtils.loadAnimation(mContext, R.anim.slide_in_right));
            }
        }

    }

    /**
     * Works in two passes. First it clips the source to a circle of radius width/2 in a same-sized
     * bitmap. Then it copies that into a bitmap 8 px larger on each axis, clipped to radius
     * min(w,h)/2 at a 4 px offset, and strokes a white ring. For a 100 by 80 image, the first
     * circle has radius 50 and spills past the top and bottom; the result is 108 by 88, with the
     * final circle of radius 40 centred at (54, 44).
     */
    public Bitmap roundedBitmap(Bitmap bitmapimg) {
        // crop the image to a circle
        Bitmap output = Bitmap.createBitmap(bitmapimg.getWidth(),
                bitmapimg.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, bitmapimg.getWidth(), bitmapimg.getHeight());

        paint.setAntiAlias(true);
        // Starts fully transparent, so everything outside the circle stays clear.
        canvas.drawARGB(0, 0, 0, 0);
        // Only the circle's alpha matters. Under SRC_IN, source pixels are kept only where this
        // circle left coverage, so the grey itself never shows.
        paint.setColor(0xff424242);

        canvas.drawCircle(bitmapimg.getWidth() / 2,
                bitmapimg.getHeight() / 2, bitmapimg.getWidth() / 2, paint);

        // SRC_IN keeps the image only inside the opaque circle drawn just before, which is why the
        // circle must be drawn first.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmapimg, rect, rect, paint);

        // draw the circle on a 4px margin and add a white border
        int w = output.getWidth();
        int h = output.getHeight();
        int radius = Math.min(h / 2, w / 2);
        Bitmap output2 = Bitmap.createBitmap(w + 8, h + 8, Bitmap.Config.ARGB_8888);
        Paint p = new Paint();
        p.setAntiAlias(true);
        Canvas c = new Canvas(output2);

        c.drawARGB(0, 0, 0, 0);
        p.setStyle(Paint.Style.FILL);

        // This circle only serves as the mask for the SRC_IN copy below; the paint's default
        // opaque colour supplies the coverage.
        c.drawCircle((w / 2) + 4, (h / 2) + 4, radius, p);

        p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        // Offset by 4 px on both axes, so the first-pass image sits centred in the enlarged
        // bitmap.
        c.drawBitmap(output, 4, 4, p);
        // Clearing the transfer mode before the border lets the white ring draw normally instead
        // of being masked.
        p.setXfermode(null);
        p.setStyle(Paint.Style.STROKE);
        p.setColor(Color.WHITE);
        // The 3 px stroke is centred on the radius, so about half of it lies outside the circle,
        // within the 4 px margin.
        p.setStrokeWidth(3);
        c.drawCircle((w / 2) + 4, (h / 2) + 4, radius, p);
        return output2;
    }

    /**
     * All four must hold: the three runtime flags (set in onCreate and by the result callback),
     * and the overlay permission read live from the system.
     */
    public boolean checkPermissions() {
        boolean check = false;

        // The three runtime flags are tested first, so the live overlay query runs only when those
        // already hold.
        if (locationGranted && gpsGranted && readContactsGranted) {
            if (!Settings.canDrawOverlays(FindMyFriendsPermissions.this)) {
                myLog(tag, 0, "checkPermissions, ACTION_MANAGE_OVERLAY_PERMISSION = false");
            } else {
                check = true;
            }
        }

        return check;
    }

}
