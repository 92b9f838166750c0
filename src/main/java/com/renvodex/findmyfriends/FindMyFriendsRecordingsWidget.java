/*
 * Shows a list of close contacts that have location recordings and lets the user open either a
 * contact's details or that contact's recordings. onCreate sets up the language, toast, progress
 * dialog and action bar, attaches the DataManager adapter, and then fills parallel arrays (email,
 * name, domain, id, photo) from the database in fixAllRecordedCloseContacts. The adapter reads
 * those arrays by row position through getItemCount and onBindViewHolder. Tapping a photo stores
 * the contact in shared preferences and opens the details screen. Tapping the record button checks
 * location permission and stored recordings, then starts the recordings screen and shows a
 * progress dialog that onResume or onDestroy dismisses.
 */
package com.renvodex.findmyfriends;

import android.Manifest;
import android.app.Dialog;
import android.app.NotificationManager;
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

public class FindMyFriendsRecordingsWidget extends AppCompatActivity {
    /**
     * Log tag handed to myLog in every call from this class.
     */
    String tag = "FindMyFriendsRecordingsWidget";
    /**
     * Progress dialog shown right after the recordings screen is launched; onResume and onDestroy
     * dismiss it, and cancelling it shows a try-later toast.
     */
    Dialog startingActivity;
    int appLanguage = 1;
    /**
     * Parallel arrays sharing one index per list row; fixAllRecordedCloseContacts fills them in
     * cursor order. They stay null when no recorded contact is found.
     */
    String namesArray[], currentUserEmail = "", contactEmailsArray[], contactIdsArray[], domainsArray[];
    String userName = "";
    int appVersion = 0;
    String appVersionString = "";
    /**
     * launchedFromStart is true only when the launching intent carries the "launchedFromStart"
     * extra; its value is never read.
     */
    boolean launchedFromStart = true, deviceIsTablet = false;
    SharedPreferences userSettings;
    SharedPreferences.Editor userSettingsEditor;
    RecyclerView recordingsWidgetMainList;
    Bitmap contactPhotoArray[];
    ActionBar actionBar;
    Resources r;
    /**
     * Pixel sizes converted from 86, 5 and 8 dp for this screen's density in onCreate.
     */
    float px86, px5, px8;
    FindMyFriendsDBAdapter db;
    int notificationId;
    NotificationManager mNotificationManager;
    /**
     * Static, so every instance of the class shares it; onCreate overwrites it on each launch.
     */
    static String finalAppDomain = "";
    PackageInfo pInfo;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        deviceIsTablet = getResources().getBoolean(R.bool.isTablet);

        // Force the overflow menu icon even on devices with a hardware menu key
        try {
            ViewConfiguration config = ViewConfiguration.get(this);
            // The private field is looked up by name, so any failure, such as a missing field,
            // lands in the catch below and the activity carries on with the default menu
            // behaviour.
            Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
            if(menuKeyField != null) {
                menuKeyField.setAccessible(true);
                menuKeyField.setBoolean(config, false);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        finalAppDomain = "https://app-domain.example";
        // Typeface comes from the application object and is used for the toast text.
        appFonts = ((FindMyFriendsMainApplication)getApplication()).tf;
        notificationId = 0;
        userSettings = getSharedPreferences("userSettings", MODE_PRIVATE);
        userSettingsEditor = userSettings.edit();
        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Cancels the notification with id 0 on every launch of this screen.
        mNotificationManager.cancel(notificationId);

        // Text is chosen by appLanguage: 1 selects the en_ strings and 2 the el_ strings. Any
        // other value leaves the texts at their layout defaults.
        appLanguage = userSettings.getInt("appLanguage",1);
        currentUserEmail = userSettings.getString("currentUserEmail","");

        setContentView(R.layout.recordings_widget);

        // Built once here and reused; the record button's click handler shows it after starting
        // the recordings activity.
        startingActivity = new Dialog(this);
        startingActivity.requestWindowFeature(Window.FEATURE_NO_TITLE);
        startingActivity.setContentView(R.layout.custom_dialog_progress_indeterminate_layout);
        ((ImageView) startingActivity.findViewById(R.id.customDialogTopImage)).setImageResource(R.drawable.attention);
        ((ProgressBar) startingActivity.findViewById(R.id.customDialogProgressIndeterminate)).getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.fab_material_blue_500), PorterDuff.Mode.SRC_IN);
        if(appLanguage == 1) {
            ((TextView)startingActivity.findViewById(R.id.customDialogTitle)).setText(getString(R.string.en_WaitForLocationFix2));
            ((TextView)startingActivity.findViewById(R.id.customDialogMessage)).setText("");
        } else if(appLanguage == 2) {
            ((TextView)startingActivity.findViewById(R.id.customDialogTitle)).setText(getString(R.string.el_WaitForLocationFix2));
            ((TextView)startingActivity.findViewById(R.id.customDialogMessage)).setText("");
        }
        startingActivity.setCancelable(true);
        // Cancelling by back or an outside tap dismisses the dialog and tells the user to try
        // later.
        startingActivity.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if(startingActivity != null) { startingActivity.dismiss(); }
                showToastText(getString(R.string.en_TryLater), getString(R.string.el_TryLater));
            }
        });

        actionBar = getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setIcon(R.drawable.player_record_white);

        if(appLanguage == 1) {
            actionBar.setTitle(getString(R.string.en_recordingsWidgetTitle));
        } else if(appLanguage == 2) {
            actionBar.setTitle(getString(R.string.el_recordingsWidgetTitle));
        }

        r = getResources();
        px86 = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 86, r.getDisplayMetrics());
        px5 = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, r.getDisplayMetrics());
        px8 = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, r.getDisplayMetrics());

        db = FindMyFriendsMainApplication.getDatabaseHelper();
        // Read before the list is built because the record-button handler uses it to decide
        // whether to finish this screen.
        launchedFromStart = getIntent().hasExtra("launchedFromStart");

        // One Toast instance with a custom view is reused by showToastText, so each message
        // replaces the text on the same toast, raised 86 dp from the bottom.
        toastMsg = new Toast(FindMyFriendsRecordingsWidget.this);
        toastMsg.setGravity(Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL, 0, (int)px86);
        toastMsg.setDuration(Toast.LENGTH_LONG);
        LayoutInflater inflater = getLayoutInflater();
        customToastLayout = inflater.inflate(R.layout.custom_toast, (ViewGroup)findViewById(R.id.toast_layout_root));
        toastText = (TextView)customToastLayout.findViewById(R.id.toastText);
        toastText.setTypeface(appFonts);
        toastMsg.setView(customToastLayout);
        customToastLayout.setBackgroundResource(R.drawable.rounded_background_blue_toast);

        try {
            // If the package lookup fails, appVersion stays 0 and appVersionString stays empty.
            pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            appVersion = pInfo.versionCode;
            appVersionString = String.valueOf(appVersion);
        } catch (PackageManager.NameNotFoundException e1) {
            e1.printStackTrace();
        }
        myLog(tag, 0,"appVersion = "+appVersion);

        recordingsWidgetMainList = (RecyclerView) findViewById(R.id.recordingsWidgetMainList);
        LinearLayoutManager llm = new LinearLayoutManager(this);
        recordingsWidgetMainList.setLayoutManager(llm);
        recordingsWidgetMainList.setHasFixedSize(false);
        // The adapter is attached before the arrays are filled; it reads them only through
        // getItemCount and onBindViewHolder, and getItemCount returns 0 while they are null.
        recyclerViewDataManager = new DataManager();
        recordingsWidgetMainList.setAdapter(recyclerViewDataManager);

        fixAllRecordedCloseContacts();
    }

    /**
     * Loads every close contact with recordings into the parallel arrays and returns true, or
     * shows a no-contacts toast and returns false when the cursor is empty or null.
     */
    public boolean fixAllRecordedCloseContacts() {
        boolean  result = false;
        Cursor myCloseContactsList;
        byte[] EncodedString;
        Bitmap tmpContactPhoto;
        int i, columnIdx;

        if(!db.isOpen()) { db.open(); }
        // The cursor is read from its current position without an explicit moveToFirst, so row
        // order depends on the cursor the helper returns.
        myCloseContactsList = db.getCloseContactRecordings();
        try {
            if(myCloseContactsList.getCount() == 0) {
                myCloseContactsList.close();
                showToastText(getString(R.string.en_recordingsWidgetNoRecordingContactsFound), getString(R.string.el_recordingsWidgetNoRecordingContactsFound));
                return result;
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
            showToastText(getString(R.string.en_recordingsWidgetNoRecordingContactsFound), getString(R.string.el_recordingsWidgetNoRecordingContactsFound));
            return result;
        }
        LinearLayout.LayoutParams textViewParams= new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        textViewParams.setMargins((int)px5, (int)px5, (int)px5,(int)px5);

        // All five arrays take the cursor's row count, so index i refers to the same contact in
        // each one.
        contactEmailsArray = new String[myCloseContactsList.getCount()];
        namesArray = new String[myCloseContactsList.getCount()];
        domainsArray = new String[myCloseContactsList.getCount()];
        contactIdsArray = new String[myCloseContactsList.getCount()];
        contactPhotoArray = new Bitmap[myCloseContactsList.getCount()];
        for(i=0;i<myCloseContactsList.getCount();i++) {
            // Columns 0 to 3 are read by position as email, name, domain and id; the photo column
            // is looked up by its name.
            contactEmailsArray[i] = myCloseContactsList.getString(0);
            namesArray[i] = myCloseContactsList.getString(1);
            domainsArray[i] = myCloseContactsList.getString(2);
            contactIdsArray[i] = myCloseContactsList.getString(3);
            columnIdx = myCloseContactsList.getColumnIndex("Photo");
            EncodedString = myCloseContactsList.getBlob(columnIdx);
            // A null blob gives a null photo; onBindViewHolder then shows no image for that row.
            if(EncodedString != null) {
                tmpContactPhoto = BitmapFactory.decodeByteArray(EncodedString, 0, EncodedString.length);
            } else {
                tmpContactPhoto = null;
            }
            contactPhotoArray[i] = tmpContactPhoto;
            // Advances one row per loop pass so each array slot gets its own record.
            myCloseContactsList.moveToNext();
        }
        myCloseContactsList.close();
        result = true;
        return result;
    }

    @Override
    public void onStart() { super.onStart(); }

    @Override
    public void onRestart() { super.onRestart(); }

    @Override
    public void onResume() {
        super.onResume();
        myLog(tag, 0,"onResume()");
        // Hides the progress dialog left showing when the recordings screen was launched, once the
        // user comes back here.
        startingActivity.dismiss();
    }

    @Override
    public void onPause() {
        super.onPause();
        myLog(tag, 0,"onPause()");
    }

    @Override
    public void onStop() { super.onStop(); }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dismisses the dialog when the activity ends so its window is not left attached.
        startingActivity.dismiss();
    }

    public void onBackPressed() {
        myLog(tag, 0,"onBackPressed...");
        finish();
        // The slide animation must follow finish() to replace the default exit transition.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    /**
     * Shows enMsg or elMsg on the shared toast according to appLanguage. For any other language
     * value the toast keeps its previous text.
     */
    public void showToastText(String enMsg, String elMsg) {
        if (appLanguage == 1) {
            toastText.setText(enMsg);
        } else if (appLanguage == 2) {
            toastText.setText(elMsg);
        }
        // isFinishing keeps the toast from appearing while the activity is closing.
        if(this != null && !isFinishing()) {
            toastMsg.show();
        }
    }

    View customToastLayout;
    TextView toastText;
    Toast toastMsg;

    /**
     * Returns true for every item; only the Up (home) button acts, finishing with the same
     * slide-out as back.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
            finish();
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        }
        return true;
    }

    /**
     * Returns true only when Wi-Fi or mobile is available and one of them is connected. A null
     * NetworkInfo, for a network type the device lacks, throws here and is counted as no
     * connection.
     */
    public boolean checkInternetConnection() {
        boolean result = false;
        boolean hasActiveInternet = false;
        ConnectivityManager cm;
        NetworkInfo networkInfoWifi, networkInfoMobile;

        try {
            cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            networkInfoWifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            networkInfoMobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            // Availability is checked first and connection second, so each failing stage logs its
            // own message (1 or 2, with 3 for the exception).
            if (networkInfoWifi.isAvailable() || networkInfoMobile.isAvailable()) {
                if (networkInfoWifi.isConnected() || networkInfoMobile.isConnected()) {
                    hasActiveInternet = true;
                } else {
                    myLog(tag, 2,"no internet available 2");
                }
            } else {
                myLog(tag, 2,"no internet available 1");
            }
        } catch (NullPointerException n) {
            hasActiveInternet = false;
            myLog(tag, 2,"no internet available 3");
        }
        if (hasActiveInternet) {
            result = true;
        }

        return result;
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with Calligraphy so the activity's views can use its custom
        // fonts.
        super.attachBaseContext(new CalligraphyContextWrapper(newBase));
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Consume the hardware menu key
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    Typeface appFonts;
    DataManager recyclerViewDataManager;

    /**
     * RecyclerView adapter that takes its row data from the outer activity's parallel arrays, one
     * row per contact index.
     */
    public class DataManager extends RecyclerView.Adapter<DataManager.RecyclerViewHolder> {
        @Override
        public void onAttachedToRecyclerView(RecyclerView recyclerView) {
            super.onAttachedToRecyclerView(recyclerView);
        }
        @Override
        public RecyclerViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.widget_recycler_view_row, viewGroup, false);
            return new RecyclerViewHolder(v);
        }
        @Override
        public void onBindViewHolder(final RecyclerViewHolder viewHolder, final int i) {
            viewHolder.CONTACT_name.setText(namesArray[i]);
            // Photos are drawn as ringed circles through roundedBitmap; rows without a photo get a
            // cleared image.
            viewHolder.CONTACT_image.setImageBitmap(contactPhotoArray[i] != null ? roundedBitmap(contactPhotoArray[i]) : null);
            viewHolder.CONTACT_image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showToastText(getString(R.string.en_loading2), getString(R.string.el_loading2));
                    ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(FindMyFriendsRecordingsWidget.this,
                            new Pair<View, String>(viewHolder.CONTACT_image, "friendIcon"));

                    // The rounded photo goes through PNG compression and Base64 into a string, so
                    // it can be stored as a shared-preferences value for the details screen.
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    roundedBitmap(contactPhotoArray[i]).compress(Bitmap.CompressFormat.PNG, 100, stream);
                    byte[] byteArray = stream.toByteArray();
                    String encodedImage = Base64.encodeToString(byteArray, Base64.DEFAULT);
                    Intent intent = new Intent(FindMyFriendsRecordingsWidget.this, FindMyFriendsBGContactDetails.class);
                    // Contact data is passed through shared preferences, not intent extras.
                    // commit() writes synchronously, so the values are saved before the details
                    // activity starts.
                    userSettingsEditor.putString("friendsListToDetailsEncodedImage", encodedImage);
                    userSettingsEditor.putString("friendsListToDetailsTmpContactId", contactIdsArray[i]);
                    userSettingsEditor.putString("friendsListToDetailsTmpContactNickname", namesArray[i]);
                    userSettingsEditor.putString("friendsListToDetailsTmpContactDomain", domainsArray[i]);
                    if(!db.isOpen()) { db.open(); }
                    // The contact's status is read from the database at tap time, not cached with
                    // the other arrays.
                    userSettingsEditor.putString("friendsListToDetailsTmpContactStatus", db.getCloseContactStatus(contactEmailsArray[i]));
                    userSettingsEditor.putString("friendsListToDetailsTmpContactEmail", contactEmailsArray[i]);
                    userSettingsEditor.commit();
                    // From Lollipop, the photo is a shared element named "friendIcon" in the scene
                    // transition; older versions use a slide animation.
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                        startActivity(intent, options.toBundle());
                    } else {
                        startActivity(intent);
                        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                    }
                }
            });
            // Facebook needs an exact match while Google and Email match as substrings. Any other
            // domain leaves the card's background colour as it was.
            if (domainsArray[i].equals("Facebook")) {
                viewHolder.CONTACT_layout.setCardBackgroundColor(Color.parseColor("#3498DB"));
            } else if (domainsArray[i].contains("Google")) {
                viewHolder.CONTACT_layout.setCardBackgroundColor(Color.parseColor("#E74C3C"));
            } else if (domainsArray[i].contains("Email")) {
                viewHolder.CONTACT_layout.setCardBackgroundColor(Color.parseColor("#45BF55"));
            }
            viewHolder.CONTACT_record.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Runtime location permission exists only from API 23. When it is missing,
                    // checkLocationPermissions has already shown the settings dialog, so the click
                    // simply stops.
                    if (Build.VERSION.SDK_INT >= 23) {
                        if (!checkLocationPermissions()) {
                            return;
                        }
                    }
                    myLog(tag, 0,"i = "+i);
                    boolean appIsRunning = userSettings.getBoolean("appIsRunning", false);
                    myLog(tag, 0,"appIsRunning = "+appIsRunning);
                    if(!db.isOpen()) { db.open(); }
                    // The recordings screen opens only for a contact that has stored recordings;
                    // otherwise a wait-for-first-recording toast is shown.
                    if(db.checkIfCloseContactHasRecordings(contactEmailsArray[i])) {
                        Intent recordingsActivity = new Intent(FindMyFriendsRecordingsWidget.this, FindMyFriendsRecordings.class);
                        recordingsActivity.putExtra("closeContactEmail",contactEmailsArray[i]);
                        recordingsActivity.putExtra("closeContactNickname",namesArray[i]);
                        recordingsActivity.putExtra("closeContactDomain",domainsArray[i]);
                        recordingsActivity.putExtra("closeContactNetworkId",contactIdsArray[i]);
                        recordingsActivity.putExtra("startedFromWidget", true);
                        startActivity(recordingsActivity);
                        // The progress dialog is shown after startActivity and is dismissed by
                        // onResume when the user returns.
                        startingActivity.show();
                        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                        // When opened without the launchedFromStart extra, this screen closes
                        // after handing over, so back from the recordings screen skips it.
                        if(!launchedFromStart) {
                            finish();
                        }
                    } else {
                        showToastText(getString(R.string.en_recordingsWidgetWaitForFirstRec), getString(R.string.el_recordingsWidgetWaitForFirstRec));
                    }
                }
            });
        }
        @Override
        public int getItemCount() {
            // Arrays stay unset when no recorded contacts were found
            return contactPhotoArray == null ? 0 : contactPhotoArray.length;
        }
        /**
         * Holds the four row views found once per inflated row, so binding avoids repeated
         * findViewById calls.
         */
        public class RecyclerViewHolder extends RecyclerView.ViewHolder {
            TextView CONTACT_name;
            ImageView CONTACT_image;
            CardView CONTACT_layout;
            FloatingActionButton CONTACT_record;

            RecyclerViewHolder(View itemView) {
                super(itemView);
                CONTACT_name = (TextView) itemView.findViewById(R.id.CONTACT_name);
                CONTACT_image = (ImageView) itemView.findViewById(R.id.CONTACT_image);
                CONTACT_layout = (CardView) itemView.findViewById(R.id.CONTACT_layout);
                CONTACT_record = (FloatingActionButton) itemView.findViewById(R.id.CONTACT_record);
            }
        }
    }

    /**
     * Crops the bitmap to a circle, then redraws it on a canvas 8 px larger with a 3 px white
     * ring. For a 100x80 input, the first circle has radius 50 and centre (50,40); the output is
     * 108x88 with a radius-40 circle centred at (54,44).
     */
    public Bitmap roundedBitmap(Bitmap bitmapimg) {
        Bitmap roundedBitmap = Bitmap.createBitmap(bitmapimg.getWidth(), bitmapimg.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(roundedBitmap);
        Paint paint = new Paint();
        Rect rect = new Rect(0, 0, bitmapimg.getWidth(), bitmapimg.getHeight());

        paint.setAntiAlias(true);
        // Clears the new bitmap to fully transparent so pixels outside the circle stay
        // see-through.
        canvas.drawARGB(0, 0, 0, 0);

        paint.setColor(0xff424242);
        // The mask radius is half the width, so for a wider-than-tall image the circle overflows
        // the top and bottom and only the sides are rounded; the second pass uses the smaller
        // half-side to get a true circle.
        canvas.drawCircle(bitmapimg.getWidth() / 2, bitmapimg.getHeight() / 2, bitmapimg.getWidth() / 2, paint);

        // With SRC_IN, the photo is kept only where the circle was drawn, so the circle's colour
        // does not matter, only its coverage.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmapimg, rect, rect, paint);

        int w = roundedBitmap.getWidth();
        int h = roundedBitmap.getHeight();
        int radius = Math.min(h / 2, w / 2);

        // The 4 px margin on each side leaves room for the stroke, which is centred on the
        // circle's edge and reaches past it.
        Bitmap output = Bitmap.createBitmap(w + 8, h + 8, Bitmap.Config.ARGB_8888);
        Paint p = new Paint();
        p.setAntiAlias(true);

        Canvas c = new Canvas(output);
        c.drawARGB(0, 0, 0, 0);
        p.setStyle(Paint.Style.FILL);

        // This mask circle uses the paint's default fill; as before, only its coverage decides
        // what SRC_IN keeps.
        c.drawCircle((w / 2) + 4, (h / 2) + 4, radius, p);

        p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        c.drawBitmap(roundedBitmap, 4, 4, p);

        // The transfer mode is cleared so the white ring is drawn normally over the cropped photo
        // and not masked by it.
        p.setXfermode(null);
        p.setStyle(Paint.Style.STROKE);
        p.setColor(Color.WHITE);
        p.setStrokeWidth(3);

        c.drawCircle((w / 2) + 4, (h / 2) + 4, radius, p);
        return output;
    }

/**
 * Returns true only when neither coarse nor fine location checks return -1. Otherwise it shows the
 * settings dialog for the first check that fails and returns false.
 */
public boolean checkLocationPermissions() {
    boolean result = false;
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == -1) {
        myLog(tag, 0,"checkPermissions, ACCESS_COARSE_LOCATION = false");
        showLocationPermissionDialog(this);
    } else if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == -1) {
        myLog(tag, 0,"checkPermissions, ACCESS_FINE_LOCATION = false");
        showLocationPermissionDialog(this);
    } else {
        result = true;
    }
    return result;
}
    /**
     * Builds a new dialog on every call that explains the need for location access. The positive
     * button opens this app's system settings page, and the negative button only dismisses.
     */
    public void showLocationPermissionDialog(Context mContext) {
        Dialog accountPermissionDialog = new Dialog(mContext);
        accountPermissionDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        accountPermissionDialog.setContentView(R.layout.custom_dialog_layout);
        ((ImageView) accountPermissionDialog.findViewById(R.id.customDialogTopImage)).setImageResource(R.drawable.attention_red_white);
        // For an appLanguage other than 1 or 2, these stay empty and the dialog shows blank text
        // and buttons.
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
                myLog(tag, 0,"customDialogPositiveBtn button");
                accountPermissionDialog.dismiss();
                Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", getPackageName(), null));
                // FLAG_ACTIVITY_NEW_TASK starts the system settings page in its own task.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        });
        ((TextView) accountPermissionDialog.findViewById(R.id.customDialogNegativeBtn)).setText(cancelBtn.toUpperCase());
        ((TextView) accountPermissionDialog.findViewById(R.id.customDialogNegativeBtn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                myLog(tag, 0,"customDialogNegativeBtn button");
                accountPermissionDialog.dismiss();
            }
        });
        ((TextView) accountPermissionDialog.findViewById(R.id.customDialogNeutralBtn)).setVisibility(View.INVISIBLE);
        showMyDialog(this, accountPermissionDialog);
    }

    /**
     * Shows the dialog only while the activity is not finishing and, from API 17 where isDestroyed
     * exists, not destroyed. When the dialog has a top image, that image then bounces for 1000 ms.
     */
    public void showMyDialog(Context mContext, Dialog myDialog) {
        if ((AppCompatActivity) mContext != null && !((AppCompatActivity) mContext).isFinishing()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                if (!((AppCompatActivity) mContext).isDestroyed()) {
                    myDialog.show();
                    if(myDialog.findViewById(R.id.customDialogTopImage) != null) {
                        YoYo.with(Techniques.Bounce).duration(1000).playOn(myDialog.findViewById(R.id.customDialogTopImage));
                    }
                }
            } else {
                myDialog.show();
                if(myDialog.findViewById(R.id.customDialogTopImage) != null) {
                    YoYo.with(Techniques.Bounce).duration(1000).playOn(myDialog.findViewById(R.id.customDialogTopImage));
                }
            }
        }
    }

    /**
     * Every log call in this class ends here, and the empty body discards the message.
     */
    public void myLog(String myTag, int verbose, String msg) {
    }
}
