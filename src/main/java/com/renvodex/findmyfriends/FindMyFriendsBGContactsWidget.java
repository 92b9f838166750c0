/*
 * Shows the user's close contacts from the local database as a card list and lets each card open
 * that contact's details or start a location request for it. onCreate reads the launch flags from
 * the intent, cancels the notification that opened it, and builds the waiting dialog, the shared
 * toast and the list. It then calls fixAllCloseContacts, which fills parallel arrays that the
 * DataManager adapter reads by position. A photo tap passes the contact to the details screen
 * through shared preferences. A record-button tap either opens the map screen or broadcasts to a
 * receiver, depending on the appIsRunning preference. Every visible text is picked from en_ or el_
 * strings according to appLanguage.
 */
package com.renvodex.findmyfriends;

import android.Manifest;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.Pair;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Base64;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.github.clans.fab.FloatingActionButton;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Holds its state in fields that onCreate fills and the inner adapters and click listeners read
 * later.
 */
public class FindMyFriendsBGContactsWidget extends AppCompatActivity {

    String tag = "FindMyFriendsBGContactsWidget";
    ActionBar actionBar;
    /**
     * Language selector read from preferences: 1 picks the en_ strings and 2 picks the el_
     * strings. Any other value leaves the texts as the layouts define them.
     */
    int appLanguage = 1;
    SharedPreferences userSettings;
    SharedPreferences.Editor userSettingsEditor;
    Typeface appFonts;
    String userName = "";
    /**
     * Parallel arrays filled by fixAllCloseContacts, one slot per cursor row, so index i in each
     * array describes the same contact. They stay null when no contacts were found.
     */
    String[] namesArray, domainsArray, contactIdsArray, contactEmailsArray;
    /**
     * Decoded photos in the same order as the name arrays. A slot is null when that row's Photo
     * blob is null.
     */
    Bitmap[] contactPhotoArray;
    View customToastLayout;
    Toast toastMsg;
    TextView toastText;
    Resources r;
    /**
     * Indeterminate progress dialog shown while a location request for a contact starts. It is
     * dismissed in onResume and onDestroy.
     */
    Dialog startingActivity;
    FindMyFriendsDBAdapter db;
    NotificationManager mNotificationManager;
    PackageInfo pInfo;
    int appVersion = 0;
    String appVersionString = "";
    RecyclerView bgContactsWidgetMainListTmp;
    boolean deviceIsTablet = false;
    DataManager recyclerViewDataManager;
    String currentUserEmail = "";

    /**
     * Dimensions converted from dp to pixels in onCreate for the current screen density. px86
     * lifts the toast above the bottom edge and px5 sets margins.
     */
    float px86, px5, px8;
    /**
     * Id of the notification to cancel on start. It stays 0 when the intent carries no
     * notificationId extra, and it is forwarded to the receiver as a string.
     */
    int notificationId = 0;
    /**
     * Static, so it is shared by all instances and overwritten on every onCreate.
     */
    static String finalAppDomain = "";
    /**
     * Notification-source flags copied from the launching intent and passed unchanged into the map
     * or receiver intents. launchedFromStart is reassigned in onCreate from the presence of its
     * extra, so its initial true value never reaches the click handlers.
     */
    boolean mapZonesNotification = false, proximityNotification = false, widgetNotification = false, launchedFromStart = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Reads isTablet from resources, so the value follows the device's resource qualifiers.
        super.onCreate(savedInstanceState);
        deviceIsTablet = getResources().getBoolean(R.bool.isTablet);

        // Uses reflection to set the private sHasPermanentMenuKey flag of ViewConfiguration to
        // false, so the action bar treats the device as having no hardware menu key and shows its
        // overflow button. Any exception, such as a missing field, is only printed, so creation
        // continues.
        try {
            ViewConfiguration config = ViewConfiguration.get(this);
            Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
            if (menuKeyField != null) {
                menuKeyField.setAccessible(true);
                menuKeyField.setBoolean(config, false);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        finalAppDomain = "https://appserver.example";
        appFonts = ((FindMyFriendsMainApplication) this.getApplication()).tf;

        userSettings = getSharedPreferences("userSettings", Context.MODE_PRIVATE);
        userSettingsEditor = userSettings.edit();

        // Reads the id only when the extra exists; otherwise the field keeps 0.
        if (getIntent().hasExtra("notificationId")) {
            notificationId = getIntent().getIntExtra("notificationId", 0);
        }

        // Each flag is true only when its extra is present, whatever value the extra holds.
        proximityNotification = getIntent().hasExtra("proximityNotification");
        mapZonesNotification = getIntent().hasExtra("mapZonesNotification");
        widgetNotification = getIntent().hasExtra("widgetNotification");
        myLog(tag, 0, "proximityNotification = " + proximityNotification + ", mapZonesNotification = " + mapZonesNotification + ", widgetNotification = " + widgetNotification);

        mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        // Removes the notification that launched this screen. Without a notificationId extra this
        // cancels id 0.
        mNotificationManager.cancel(notificationId);

        appLanguage = userSettings.getInt("appLanguage", 1);
        currentUserEmail = userSettings.getString("currentUserEmail", "");

        setContentView(R.layout.bg_contacts_widget);

        // Built once here and reused by every record-button tap, so the taps only call show() on
        // it.
        startingActivity = new Dialog(this);
        startingActivity.requestWindowFeature(Window.FEATURE_NO_TITLE);
        startingActivity.setContentView(R.layout.custom_dialog_progress_indeterminate_layout);
        ((ImageView) startingActivity.findViewById(R.id.customDialogTopImage)).setImageResource(R.drawable.attention);
        ((ProgressBar) startingActivity.findViewById(R.id.customDialogProgressIndeterminate)).getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.fab_material_blue_500), android.graphics.PorterDuff.Mode.SRC_IN);
        // For a language value other than 1 or 2, the dialog keeps the texts from its layout.
        if (appLanguage == 1) {
            ((TextView) startingActivity.findViewById(R.id.customDialogTitle)).setText(getString(R.string.en_WaitForLocationFix2));
            ((TextView) startingActivity.findViewById(R.id.customDialogMessage)).setText("");
        } else if (appLanguage == 2) {
            ((TextView) startingActivity.findViewById(R.id.customDialogTitle)).setText(getString(R.string.el_WaitForLocationFix2));
            ((TextView) startingActivity.findViewById(R.id.customDialogMessage)).setText("");
        }
        // Back or an outside touch cancels the dialog, which fires the listener below: it
        // dismisses the dialog and shows the "try later" toast.
        startingActivity.setCancelable(true);
        startingActivity.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (startingActivity != null) startingActivity.dismiss();
                showToastText(getString(R.string.en_TryLater), getString(R.string.el_TryLater));
            }
        });

        // Action Bar
        actionBar = getSupportActionBar();
        // getSupportActionBar is dereferenced without a check, so the activity theme must provide
        // an action bar.
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);

        // Sets the icon and a language-specific title; the up arrow enabled above is handled in
        // onOptionsItemSelected.
        actionBar.setIcon(R.drawable.navigate_right);

        if (appLanguage == 1) {
            actionBar.setTitle(getString(R.string.en_bgContactsWidgetTitle));
        } else if (appLanguage == 2) {
            actionBar.setTitle(getString(R.string.el_bgContactsWidgetTitle));
        }

        r = getResources();
        // applyDimension multiplies by the display density; at density 2.0, 86 dp gives 172.0 px
        // and 5 dp gives 10.0 px.
        px86 = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 86, r.getDisplayMetrics());
        px5 = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, r.getDisplayMetrics());
        px8 = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, r.getDisplayMetrics());

        // Uses the database helper held by the application class. Each database use in this class
        // first opens it if it is closed.
        db = FindMyFriendsMainApplication.getDatabaseHelper();

        // True only when the extra is present. When false, a record-button tap finishes this
        // activity after starting the request.
        launchedFromStart = getIntent().hasExtra("launchedFromStart");

        // One Toast with a custom view is reused for all messages, so showToastText only swaps its
        // text. Its position is bottom-centre, raised by px86.
        toastMsg = new Toast(this);
        toastMsg.setGravity((Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM), 0, (int) px86);
        toastMsg.setDuration(Toast.LENGTH_LONG);
        LayoutInflater inflater = this.getLayoutInflater();
        customToastLayout = inflater.inflate(R.layout.custom_toast, (ViewGroup) this.findViewById(R.id.toast_layout_root));
        toastText = (TextView) customToastLayout.findViewById(R.id.toastText);
        toastText.setTypeface(appFonts);
        toastMsg.setView(customToastLayout);
        // Background follows the appThemeColor preference, which defaults to blue. An unrecognised
        // colour leaves the background from the custom_toast layout.
        if (userSettings.getString("appThemeColor", "blue").equals("blue")) {
            customToastLayout.setBackgroundResource(R.drawable.rounded_background_blue_toast);
        } else if (userSettings.getString("appThemeColor", "blue").equals("red")) {
            customToastLayout.setBackgroundResource(R.drawable.rounded_background_red_toast);
        } else if (userSettings.getString("appThemeColor", "blue").equals("green")) {
            customToastLayout.setBackgroundResource(R.drawable.rounded_background_green_toast);
        } else if (userSettings.getString("appThemeColor", "blue").equals("orange")) {
            customToastLayout.setBackgroundResource(R.drawable.rounded_background_orange_toast);
        }

        // versionCode of the installed package. If the lookup fails, appVersion stays 0 and
        // appVersionString stays empty.
        try {
            pInfo = this.getPackageManager().getPackageInfo(getPackageName(), 0);
            appVersion = pInfo.versionCode;
            appVersionString = String.valueOf(appVersion);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        myLog(tag, 0, "appVersion = " + appVersion);

        // Vertical list whose rows come from DataManager. setHasFixedSize(false) lets the
        // RecyclerView size change with its content.
        bgContactsWidgetMainListTmp = (RecyclerView) findViewById(R.id.bgContactsWidgetMainList);
        LinearLayoutManager llm = new LinearLayoutManager(this);
        bgContactsWidgetMainListTmp.setLayoutManager(llm);
        bgContactsWidgetMainListTmp.setHasFixedSize(false);

        // The adapter is attached before its arrays exist; getItemCount reports 0 while they are
        // null. fixAllCloseContacts then fills them during onCreate, before the list's first
        // layout pass, so no change notification is sent.
        recyclerViewDataManager = new DataManager();
        bgContactsWidgetMainListTmp.setAdapter(recyclerViewDataManager);

        fixAllCloseContacts();
    }

    /**
     * Loads all close contacts into the parallel arrays and returns true. It returns false after
     * showing the "no close contacts" toast when the cursor has no rows or is null. The null case
     * shows up as a NullPointerException from getCount, which is caught. On either false path the
     * arrays stay null.
     */
    public boolean fixAllCloseContacts() {
        boolean result = false;
        Bitmap tmpContactPhoto = null;

        if (!db.isOpen()) db.open();

        Cursor myCloseContactsList = db.findAllCloseContacts();

        try {
            // Closes the cursor before the early return so it is not left open.
            if (myCloseContactsList.getCount() == 0) {
                myCloseContactsList.close();
                showToastText(getString(R.string.en_friendListFriendNoCloseContactsFound), getString(R.string.el_friendListFriendNoCloseContactsFound));
                return result;
            }
        } catch (NullPointerException ex) {
            ex.printStackTrace();
            showToastText(getString(R.string.en_friendListFriendNoCloseContactsFound), getString(R.string.el_friendListFriendNoCloseContactsFound));
            return result;
        }

        LinearLayout.LayoutParams textViewParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        textViewParams.setMargins((int) px5, (int) px5, (int) px5, (int) px5);

        // All five arrays share the cursor's row count, which is what lets getItemCount use any
        // one of their lengths.
        namesArray = new String[myCloseContactsList.getCount()];
        contactIdsArray = new String[myCloseContactsList.getCount()];
        domainsArray = new String[myCloseContactsList.getCount()];
        contactEmailsArray = new String[myCloseContactsList.getCount()];
        contactPhotoArray = new Bitmap[myCloseContactsList.getCount()];

        // Column positions are fixed: 0 is the contact id, 1 is the display name, 2 is the
        // network/domain and 4 is the email. Only the photo is looked up by column name.
        for (int i = 0; i < myCloseContactsList.getCount(); i++) {
            namesArray[i] = myCloseContactsList.getString(1);
            contactIdsArray[i] = myCloseContactsList.getString(0);
            domainsArray[i] = myCloseContactsList.getString(2);
            contactEmailsArray[i] = myCloseContactsList.getString(4);

            int columnIdx = myCloseContactsList.getColumnIndex("Photo");
            byte[] img = myCloseContactsList.getBlob(columnIdx);

            // A null blob gives a null bitmap slot, which onBindViewHolder shows as no image.
            if (img != null) {
                Bitmap temp = BitmapFactory.decodeByteArray(img, 0, img.length);
                tmpContactPhoto = temp;
            } else {
                tmpContactPhoto = null;
            }
            contactPhotoArray[i] = tmpContactPhoto;

            // Advances the cursor one row per pass, so array slot i matches the i-th step through
            // the result set.
            myCloseContactsList.moveToNext();
        }
        // Closed once all rows are copied; nothing outside the arrays refers to the cursor.
        myCloseContactsList.close();

        result = true;

        return result;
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

        // Closes the waiting dialog when the user returns here, for example after the map screen
        // opened by a record tap.
        startingActivity.dismiss();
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
        // Dismisses the dialog so no dialog window stays attached to a destroyed activity.
        startingActivity.dismiss();
    }

    @Override
    public void onBackPressed() {
        myLog(tag, 0, "onBackPressed...");
        finish();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    /**
     * Takes both language variants and shows the one that matches appLanguage. With any other
     * language value the previous text stays. The toast is shown only while the activity is not
     * finishing.
     */
    public void showToastText(String enMsg, String elMsg) {
        if (appLanguage == 1) {
            toastText.setText(enMsg);
        } else if (appLanguage == 2) {
            toastText.setText(elMsg);
        }
        if (this != null && !this.isFinishing()) {
            toastMsg.show();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the home (up) item acts: it closes the screen with the same slide as back. The
        // method returns true for every item.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Returns true when either the Wi-Fi or the mobile network is both available and connected.
     * Both flags are set together, so either one decides the result. A null NetworkInfo for a type
     * the device lacks raises the caught NullPointerException, and the method then returns false.
     */
    public boolean checkInternetConnection() { //check for internet connection
        boolean haveConnectedWifi = false;
        boolean haveConnectedMobile = false;
        try {
            ConnectivityManager cm = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo netInfoWifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            NetworkInfo netInfoMobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            if (netInfoWifi.isAvailable() || netInfoMobile.isAvailable()) {
                if (netInfoWifi.isConnected() || netInfoMobile.isConnected()) {
                    haveConnectedWifi = true;
                    haveConnectedMobile = true;
                } else {
                    myLog(tag, 2, "no internet available 2");
                }
            } else {
                myLog(tag, 2, "no internet available 1");
            }
        } catch (NullPointerException e) {
            myLog(tag, 2, "no internet available 3");
        }
        return haveConnectedWifi || haveConnectedMobile;
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(new CalligraphyContextWrapper(newBase));
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            return true; // Disable menu key
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Builds a circular avatar with a white ring. The argument must be non-null, because its width
     * is read first. The first pass draws a circle of radius width/2 centred in the image, then
     * draws the bitmap with SRC_IN, so only pixels inside the circle survive. The second pass pads
     * the image by 4 px on each side and repeats the mask with radius min(w/2, h/2). It then
     * strokes a 3 px white circle on the same centre. For a 100x100 input, the output is 108x108
     * with centre (54,54) and radius 50.
     */
    public Bitmap roundedBitmap(Bitmap bitmapimg) {
        Bitmap roundedBitmap = Bitmap.createBitmap(bitmapimg.getWidth(), bitmapimg.getHeight(), Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(roundedBitmap);
        Paint paint = new Paint();
        Rect rect = new Rect(0, 0, bitmapimg.getWidth(), bitmapimg.getHeight());

        paint.setAntiAlias(true);
        // Clears the canvas to fully transparent, so everything outside the circle stays
        // see-through after the SRC_IN draw.
        canvas.drawARGB(0, 0, 0, 0);

        // Only the alpha of this opaque circle matters: SRC_IN keeps the bitmap where the circle
        // was drawn.
        paint.setColor(0xff424242);
        canvas.drawCircle(bitmapimg.getWidth() / 2, bitmapimg.getHeight() / 2, bitmapimg.getWidth() / 2, paint);

        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

        canvas.drawBitmap(bitmapimg, rect, rect, paint);

        int w = roundedBitmap.getWidth();
        int h = roundedBitmap.getHeight();
        int radius = Math.min(h / 2, w / 2);
        // Adds 8 px to each dimension so the 4 px offset leaves room for the ring stroke on every
        // side.
        Bitmap output = Bitmap.createBitmap(w + 8, h + 8, Bitmap.Config.ARGB_8888);

        Paint p = new Paint();
        p.setAntiAlias(true);

        Canvas c = new Canvas(output);
        c.drawARGB(0, 0, 0, 0);

        p.setStyle(Paint.Style.FILL);

        c.drawCircle((w / 2) + 4, (h / 2) + 4, radius, p);

        p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

        c.drawBitmap(roundedBitmap, 4, 4, p);

        // Clears the transfer mode so the white ring is drawn over the image instead of being
        // masked by it.
        p.setXfermode(null);
        p.setStyle(Paint.Style.STROKE);
        p.setColor(Color.WHITE);
        p.setStrokeWidth(3);

        c.drawCircle((w / 2) + 4, (h / 2) + 4, radius, p);
        return output;
    }

    /**
     * Shows a dialog only while the given context, cast to AppCompatActivity, is not finishing. On
     * API 17 and above it must also not be destroyed, because isDestroyed exists only from that
     * level. After showing, it bounces the customDialogTopImage view for 1000 ms when the layout
     * has one. A context that is not an AppCompatActivity fails the cast with ClassCastException.
     */
    public void showMyDialog(Context mContext, Dialog myDialog) {
        if ((AppCompatActivity) mContext != null && !((AppCompatActivity) mContext).isFinishing()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                if (!((AppCompatActivity) mContext).isDestroyed()) {
                    myDialog.show();
                    if (myDialog.findViewById(R.id.customDialogTopImage) != null)
                        YoYo.with(Techniques.Bounce).duration(1000).playOn(myDialog.findViewById(R.id.customDialogTopImage));
                }
            } else {
                myDialog.show();
                if (myDialog.findViewById(R.id.customDialogTopImage) != null)
                    YoYo.with(Techniques.Bounce).duration(1000).playOn(myDialog.findViewById(R.id.customDialogTopImage));
            }
        }
    }

    /**
     * Checks permissions in a fixed order: coarse location, fine location, contacts, accounts. It
     * stops at the first one missing. Only a missing location permission opens the settings
     * dialog; missing contacts or accounts permissions only log. It returns true only when all
     * four are granted.
     */
    public boolean checkLocationPermissions() {
        boolean result = false;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            myLog(tag, 0, "checkPermissions, ACCESS_COARSE_LOCATION = false");

            showLocationPermissionDialog(this);
        } else if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            myLog(tag, 0, "checkPermissions, ACCESS_FINE_LOCATION = false");

            showLocationPermissionDialog(this);
        } else if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            myLog(tag, 0, "checkPermissions, READ_CONTACTS = false");
        } else if (ContextCompat.checkSelfPermission(this, Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED) {
            myLog(tag, 0, "checkPermissions, GET_ACCOUNTS = false");
        } else {
            result = true;
        }

        return result;
    }

    /**
     * Builds a two-button dialog explaining that location access is needed. The positive button
     * opens this app's system details page, where the user can grant permissions by hand.
     */
    public void showLocationPermissionDialog(Context mContext) {
        final Dialog accountPermissionDialog = new Dialog(mContext);
        //You need to call that method before adding any other items
        accountPermissionDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        // requestWindowFeature above must run before setContentView, or the no-title request is
        // rejected.
        accountPermissionDialog.setContentView(R.layout.custom_dialog_layout);
        ((ImageView) accountPermissionDialog.findViewById(R.id.customDialogTopImage)).setImageResource(R.drawable.attention_red_white);

        String title = "", message = "", settingsStr = "", cancelBtn = "";

        if (appLanguage == 1) {
            title = getString(R.string.en_FmFneedsAccessToLocationTitle);
            message = getString(R.string.en_FmFneedsAccessToLocation2);
            settingsStr = getString(R.string.en_Settings);
            cancelBtn = getString(R.string.en_Cancel);
        } else if (appLanguage == 2) {
            title = getString(R.string.el_FmFneedsAccessToLocationTitle);
            message = getString(R.string.el_FmFneedsAccessToLocation2);
            settingsStr = getString(R.string.el_Settings);
            cancelBtn = getString(R.string.el_Cancel);
        }

        ((TextView) accountPermissionDialog.findViewById(R.id.customDialogTitle)).setText(title);
        ((TextView) accountPermissionDialog.findViewById(R.id.customDialogMessage)).setText(message);
        ((TextView) accountPermissionDialog.findViewById(R.id.customDialogPositiveBtn)).setText(settingsStr.toUpperCase());
        ((TextView) accountPermissionDialog.findViewById(R.id.customDialogPositiveBtn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //this will navigate user to Application Details and there he can grant the needed permission manually.
                myLog(tag, 0, "customDialogPositiveBtn button");
                accountPermissionDialog.dismiss();
                // The package: URI built from getPackageName points the settings screen at this
                // app. FLAG_ACTIVITY_NEW_TASK opens it in its own task.
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", getPackageName(), null));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        });

        ((TextView) accountPermissionDialog.findViewById(R.id.customDialogNegativeBtn)).setText(cancelBtn.toUpperCase());
        ((TextView) accountPermissionDialog.findViewById(R.id.customDialogNegativeBtn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                myLog(tag, 0, "customDialogNegativeBtn button");
                accountPermissionDialog.dismiss();
            }
        });

        ((TextView) accountPermissionDialog.findViewById(R.id.customDialogNeutralBtn)).setVisibility(View.INVISIBLE);

        // Hides the neutral button with INVISIBLE, which keeps its space in the layout. The dialog
        // is shown through showMyDialog with this activity, not the passed context, so the
        // finishing and destroyed checks apply to this screen.
        showMyDialog(this, accountPermissionDialog);
    }

    /**
     * RecyclerView adapter that reads the outer activity's parallel arrays directly, so position i
     * maps to slot i in every array.
     */
    public class DataManager extends RecyclerView.Adapter<DataManager.RecyclerViewHolder> {

        /**
         * Caches the row's name, photo, card and record-button views, found once per inflated row.
         */
        public class RecyclerViewHolder extends RecyclerView.ViewHolder {
            TextView CONTACT_name;
            ImageView CONTACT_image;
            FloatingActionButton CONTACT_record;
            CardView CONTACT_layout;

            RecyclerViewHolder(View itemView) {
                super(itemView);

                CONTACT_name = (TextView) itemView.findViewById(R.id.CONTACT_name);
                CONTACT_image = (ImageView) itemView.findViewById(R.id.CONTACT_image);
                CONTACT_layout = (CardView) itemView.findViewById(R.id.CONTACT_layout);
                CONTACT_record = (FloatingActionButton) itemView.findViewById(R.id.CONTACT_record);
            }
        }

        public DataManager() {
            super();
        }

        @Override
        public FindMyFriendsBGContactsWidget.DataManager.RecyclerViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            // Inflates with the parent but attachToRoot false, as RecyclerView requires; the
            // layout params come from the parent while attaching is left to the RecyclerView.
            View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.bg_contacts_widget_recycler_view_row, viewGroup, false);
            RecyclerViewHolder pvh = new RecyclerViewHolder(v);
            return pvh;
        }

        @Override
        public void onAttachedToRecyclerView(RecyclerView recyclerView) {
            super.onAttachedToRecyclerView(recyclerView);
        }

        @Override
        public void onBindViewHolder(final RecyclerViewHolder viewHolder, final int i) {
            // Binds name and rounded photo. The null check keeps roundedBitmap from receiving a
            // null photo. The listeners capture the final position i, so each tap uses the slot
            // that was bound.
            viewHolder.CONTACT_name.setText(namesArray[i]);
            viewHolder.CONTACT_image.setImageBitmap(contactPhotoArray[i] == null ? null : roundedBitmap(contactPhotoArray[i]));
            viewHolder.CONTACT_image.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    //Launch contact details activity
                    showToastText(getString(R.string.en_loading2), getString(R.string.el_loading2));

                    // Shared-element transition on the photo under the name "friendIcon". The
                    // target view needs the same transition name for the animation to link the two
                    // views.
                    ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(FindMyFriendsBGContactsWidget.this, new Pair<View, String>(viewHolder.CONTACT_image, "friendIcon"));
                    ByteArrayOutputStream stream;
                    byte[] byteArray;
                    stream = new ByteArrayOutputStream();
                    // Re-encodes the rounded photo as PNG; PNG is lossless, so the quality value
                    // 100 has no effect. The bytes are then Base64-encoded into a string for the
                    // preference.
                    roundedBitmap(contactPhotoArray[i]).compress(Bitmap.CompressFormat.PNG, 100, stream);
                    byteArray = stream.toByteArray();

                    String encodedImage = Base64.encodeToString(byteArray, Base64.DEFAULT);

                    Intent intent = new Intent(FindMyFriendsBGContactsWidget.this, FindMyFriendsBGContactDetails.class);
                    userSettingsEditor.putString("friendsListToDetailsEncodedImage", encodedImage);

                    userSettingsEditor.putString("friendsListToDetailsTmpContactId", contactIdsArray[i]);
                    userSettingsEditor.putString("friendsListToDetailsTmpContactNickname", namesArray[i]);
                    userSettingsEditor.putString("friendsListToDetailsTmpContactDomain", domainsArray[i]);
                    if (!db.isOpen()) db.open();
                    // The status comes from the database by email at tap time, so it reflects the
                    // current stored value, not the value when the list was built.
                    userSettingsEditor.putString("friendsListToDetailsTmpContactStatus", db.getCloseContactStatus(contactEmailsArray[i]));
                    userSettingsEditor.putString("friendsListToDetailsTmpContactEmail", contactEmailsArray[i]);
                    // commit writes synchronously, so the values are on disk before the details
                    // activity starts and reads them.
                    userSettingsEditor.commit();

                    // The transition bundle is used only on API 21 and above; older devices get a
                    // plain slide animation.
                    if (Build.VERSION.SDK_INT >= 21) {
                        startActivity(intent, options.toBundle());
                    } else {
                        startActivity(intent);
                        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                    }
                }
            });

            // Card colour by network: an exact "Facebook" match, or any domain containing "Google"
            // or "Email". Other domains keep the colour already on the card.
            if (domainsArray[i].equals("Facebook")) {
                viewHolder.CONTACT_layout.setCardBackgroundColor(Color.parseColor("#3498DB"));
            } else if (domainsArray[i].contains("Google")) {
                viewHolder.CONTACT_layout.setCardBackgroundColor(Color.parseColor("#E74C3C"));
            } else if (domainsArray[i].contains("Email")) {
                viewHolder.CONTACT_layout.setCardBackgroundColor(Color.parseColor("#45BF55"));
            }
            viewHolder.CONTACT_record.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {
                    // Below Android M the permission check is skipped by short-circuit, because
                    // permissions there are granted at install time.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || checkLocationPermissions()) {
                        myLog(tag, 0, "i = " + i);

                        String tmpImageURL = "";

                        // An avatar URL is looked up only for exact "Google+" or "LinkedIn"
                        // domains. Every other domain sends an empty string.
                        if (domainsArray[i].equals("Google+")) {
                            tmpImageURL = db.getCloseContactGoogleURL(contactIdsArray[i]);
                        } else if (domainsArray[i].equals("LinkedIn")) {
                            tmpImageURL = db.getCloseContactLinkedInURL2(contactIdsArray[i]);
                        }

                        boolean appIsRunning = false;
                        // The appIsRunning preference, read from shared preferences, chooses the
                        // path. When it is false the map activity is started directly; otherwise
                        // the request goes by broadcast to
                        // FindMyFriendsAddContactToMapServiceReceiver.
                        appIsRunning = userSettings.getBoolean("appIsRunning", false);
                        myLog(tag, 0, "appIsRunning = " + appIsRunning);

                        if (!appIsRunning) {
                            Intent mapActivity = new Intent(FindMyFriendsBGContactsWidget.this, FindMyFriendsMapView.class);
                            // Passes notificationId as the string "1" here; the broadcast path
                            // sends the stored id as a string instead.
                            mapActivity.putExtra("notificationId", "1");
                            mapActivity.putExtra("contactNameToMap", namesArray[i]);
                            mapActivity.putExtra("contactEmailToMap", contactEmailsArray[i]);
                            mapActivity.putExtra("contactNetworkToMap", domainsArray[i]);
                            mapActivity.putExtra("contactActionToMap", "location");
                            mapActivity.putExtra("contactMessageToMap", "location_start");
                            mapActivity.putExtra("contactUserIdToMap", currentUserEmail);
                            mapActivity.putExtra("contactSenderIdToMap", contactIdsArray[i]);
                            mapActivity.putExtra("contactSenderImageURLToMap", tmpImageURL);
                            mapActivity.putExtra("phoneSent", false);
                            mapActivity.putExtra("proximityNotification", proximityNotification);
                            mapActivity.putExtra("mapZonesNotification", mapZonesNotification);
                            mapActivity.putExtra("widgetNotification", widgetNotification);
                            // A unique action per tap makes each intent differ in a way
                            // Intent.filterEquals notices. Extras alone do not count for that, so
                            // the unique action keeps taps apart.
                            mapActivity.setAction(Long.toString(System.currentTimeMillis()));
                            startActivity(mapActivity);

                            // Shows the waiting dialog on top of this screen; onResume dismisses
                            // it when the user comes back.
                            startingActivity.show();
                        } else {
                            Intent intent = new Intent(getApplicationContext(), FindMyFriendsAddContactToMapServiceReceiver.class);
                            intent.putExtra("contactNameToMap", namesArray[i]);
                            intent.putExtra("contactEmailToMap", contactEmailsArray[i]);
                            intent.putExtra("contactNetworkToMap", domainsArray[i]);
                            intent.putExtra("contactActionToMap", "location");
                            intent.putExtra("contactMessageToMap", "location_start");
                            intent.putExtra("contactUserIdToMap", currentUserEmail);
                            intent.putExtra("contactSenderIdToMap", contactIdsArray[i]);
                            intent.putExtra("contactSenderImageURLToMap", tmpImageURL);
                            // Carries the stored notification id as a string, plus
                            // waypointSent=false, which the map-activity path does not set.
                            intent.putExtra("notificationId", String.valueOf(notificationId));
                            intent.putExtra("waypointSent", false);
                            intent.putExtra("phoneSent", false);
                            intent.putExtra("proximityNotification", proximityNotification);
                            intent.putExtra("mapZonesNotification", mapZonesNotification);
                            intent.putExtra("widgetNotification", widgetNotification);
                            intent.setAction(Long.toString(System.currentTimeMillis()));
                            startingActivity.show();
                            // Request code 0 with FLAG_UPDATE_CURRENT would reuse and overwrite a
                            // matching PendingIntent. The unique action set above makes each one
                            // distinct. send() delivers the broadcast now with this same intent as
                            // fill-in, and a cancelled PendingIntent is only printed.
                            PendingIntent addContactPendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                            try {
                                addContactPendingIntent.send(getApplicationContext(), 0, intent);
                            } catch (PendingIntent.CanceledException ex) {
                                ex.printStackTrace();
                            }
                        }

                        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                        // Only screens opened without launchedFromStart close themselves after
                        // starting a request; otherwise the list stays underneath.
                        if (!launchedFromStart)
                            FindMyFriendsBGContactsWidget.this.finish();
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            // Arrays stay unset when no close contacts were found
            return contactPhotoArray == null ? 0 : contactPhotoArray.length;
        }

    }

    /**
     * ArrayAdapter that pairs each label with a bitmap in a parallel array of the same length. It
     * renders both the closed view and the drop-down rows with one layout.
     */
    public class MyContactsAdapter extends ArrayAdapter<String> {
        Bitmap[] adapterIcons;
        String[] adapterText;

        public MyContactsAdapter(Context context, int textViewResourceId, String[] objects, Bitmap[] objects2) {
            super(context, textViewResourceId, objects);
            adapterIcons = objects2;
            adapterText = objects;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            return getCustomView(position, convertView, parent);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return getCustomView(position, convertView, parent);
        }

        /**
         * Reuses convertView and its tagged holder when one is given, and inflates drawer_row only
         * for new rows. Each call rounds the icon again through roundedBitmap, so every entry in
         * adapterIcons must be non-null.
         */
        public View getCustomView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            LayoutInflater inflater = (LayoutInflater) FindMyFriendsBGContactsWidget.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (convertView == null) {
                // Inflated with a null parent, so layout params from the row's root element are
                // not applied against a parent.
                convertView = inflater.inflate(R.layout.drawer_row, null);
                holder = new ViewHolder();
                holder.txtTitle = (TextView) convertView.findViewById(R.id.drawer_label);
                holder.imageView = (ImageView) convertView.findViewById(R.id.drawer_icon);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.txtTitle.setText((String) adapterText[position]);
            holder.imageView.setImageBitmap(roundedBitmap(adapterIcons[position]));
            return convertView;
        }

        private class ViewHolder {
            TextView txtTitle;
            ImageView imageView;
        }
    }

    public void myLog(String tag, int what, String msg) {
    }
}
