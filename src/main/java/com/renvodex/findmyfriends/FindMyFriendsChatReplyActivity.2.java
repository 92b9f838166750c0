package com.renvodex.findmyfriends;

import android.app.Dialog;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.ContactsContract;
import android.support.design.widget.Snackbar;
import android.support.v4.app.NotificationCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.InputFilter;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import com.github.clans.fab.FloatingActionButton;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import java.io.ByteArrayOutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

public class FindMyFriendsChatReplyActivity extends AppCompatActivity{

    ActionBar actionBar;
    int currentApiVersion = 0;
    GoogleMap chatMapViewTmp;
    ScrollView chatScrollViewTmp;
    HorizontalScrollView chatStickersScrollViewTmp;
    String receivedName = "";
    String receivedMessage = "";
    String receivedImageURL = "";
    String receivedNetwork = "";
    String receivedNetworkId = "";
    String senderEmail = "";
    EditText chatReplyEditTextView, chatLocationNameEditTextView;
    String receiverEmail = "";
    String userName = "";
    String currentUserEmail = "";
    Toast  toastMsg;
    View customToastLayout;
    TextView toastText;
    FloatingActionButton chatSendMessageBtn, chatSendLocationBtn, chatToggleMapBtn, chatSendStickerBtn, chatShareLocationBtn;
    boolean gcmMsgSent = false;
    int notificationId = 0;
    NotificationManager mNotificationManager;
    FindMyFriendsDBAdapter db;
    LinearLayout chatBodyLayoutTmp, chatMapLayoutTmp;
    String CHAT_SYMBOL = "";
    int appLanguage = 1;
    boolean deviceIsTablet = false;
    SharedPreferences userSettings;
    SharedPreferences.Editor userSettingsEditor;
    SchemeRegistry schreg;
    DisplayMetrics metrics;
    static MeasuringClientConnManager conman;
    String appVersionString = "";
    Resources r;
    float px10, px86, px5, px2;
    DefaultHttpClient mainHttpClientForUpload;
    String tag = "FindMyFriendsChatReplyActivity";
    String activeDate = "";
    ArrayList<String> chatUserNames = new ArrayList<>();
    ArrayList<String> chatUserEmails = new ArrayList<>();
    ArrayList<String> chatUserNetworks = new ArrayList<>();
    ArrayList<String> chatUserNetworkIds = new ArrayList<>();
    ArrayList<String> chatUserVisibilities = new ArrayList<>();
    LinearLayout chatProgressBarLayoutTmp, chatStickersLayoutTmp;
    ProgressBar chatProgressBarTmp;
    NotificationCompat.Builder mChatNotificationBuilder;
    Marker locationToSend;
    int screenHeight = 0;
    int screenWidth = 0;
    AdView mAdView;
    String appThemeColor = "";
    int densityDpi = 0;
    Typeface appFonts;
    Snackbar locationPermissionSnackbar;
    Random chatIdsGenerator;
    Dialog savingEmailContactPD;
    Ringtone mRingerTone;
    static BasicHttpParams params;
    String subscriptionEndDate = "";
    static String finalAppDomain = "";
    private NewChatReceiver showNewChatReceiver;
    static boolean chatActivityIsDeStroyed = false;
    int chatActivityNotificationId = 0;
    ArrayList<String> stickerNames = new ArrayList<>();
    boolean interstitialLoaded = false;
    boolean savingEmailContact = false;
    PowerManager.WakeLock wl;
    KeyguardManager.KeyguardLock keyguardLock;
    boolean lockedScreen = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        userSettings = getSharedPreferences("userSettings",Context.MODE_PRIVATE);
        deviceIsTablet = getResources().getBoolean(R.bool.isTablet);

        // These are JVM-wide system properties, so they turn off keep-alive for HttpURLConnection
        // in the whole process, not just this activity.
        System.setProperty("http.keepAlive", "false");
        System.setProperty("https.keepAlive", "false");

        chatActivityIsDeStroyed = false;

        supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.chat_reply_layout);

        mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        mRingerTone = RingtoneManager.getRingtone(getApplicationContext(), alarmSound);

        metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        densityDpi = metrics.densityDpi;

        // If the display reports no density, a value is derived from the scale factor. For
        // example, density 2.0 gives 96.
        if (densityDpi == 0) {
            densityDpi = (int) (metrics.density * 48);
            myLog(tag, 1, "densityDpi was 0, now  " + densityDpi);
        }

        screenHeight = metrics.heightPixels;
        screenWidth = metrics.widthPixels;

        //get app wide font
        FindMyFriendsMainApplication myApplication = (FindMyFriendsMainApplication) getApplication();
        appFonts = myApplication.tf;

        userSettingsEditor = userSettings.edit();
        //mark the chat activity as running
        userSettingsEditor.putBoolean("chatActivityRunning", true);
        userSettingsEditor.commit();

        appLanguage = userSettings.getInt("appLanguage", 1);

        myLog(tag, 0, "deviceIsTablet = " + deviceIsTablet);

        currentApiVersion = Build.VERSION.SDK_INT;
        myLog(tag, 0, "currentApiVersion = " + currentApiVersion);

        chatIdsGenerator= new Random();

        mChatNotificationBuilder = new NotificationCompat.Builder(getApplicationContext());
        mChatNotificationBuilder.setSmallIcon(R.drawable.send_gcm_callout_white);
        mChatNotificationBuilder.setContentTitle("Find My Friends");
        String chatStr = "";

        // Language 1 selects the en_ strings and 2 selects the el_ strings. Any other value leaves
        // the text empty.
        if (appLanguage == 1) {
            chatStr = getString(R.string.en_MyChats);
        } else if (appLanguage == 2) {
            chatStr = getString(R.string.el_MyChats);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            mChatNotificationBuilder.setContentText(chatStr);
            mChatNotificationBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(chatStr));
        } else {
            //for < android 4.1
            mChatNotificationBuilder.setContentTitle("Find My Friends");
            mChatNotificationBuilder.setContentText(chatStr);
        }

        // An ongoing notification stays in the shade while the chat is open. Its intent uses
        // CLEAR_TOP and SINGLE_TOP, so tapping it returns to the running instance instead of
        // stacking a new one.
        mChatNotificationBuilder.setOngoing(true);

        mAdView = (AdView) findViewById(R.id.chatAdView);

        chatActivityNotificationId =  userSettings.getInt("chatActivityNotificationId", 0);
        // This removes the ongoing notification left by the previous run, using the id that run
        // stored. On the first run the stored value is 0.
        mNotificationManager.cancel(chatActivityNotificationId);

        Intent notificationIntent = new Intent(getApplicationContext(), FindMyFriendsChatReplyActivity.class);
        notificationIntent.setAction(Intent.ACTION_MAIN);
        notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        PendingIntent notificationPendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        mChatNotificationBuilder.build().flags |= Notification.FLAG_NO_CLEAR;
        mChatNotificationBuilder.setContentIntent(notificationPendingIntent);

        chatActivityNotificationId = (int)System.currentTimeMillis();
        userSettingsEditor.putInt("chatActivityNotificationId", chatActivityNotificationId);
        userSettingsEditor.commit();

        mNotificationManager.notify(chatActivityNotificationId, mChatNotificationBuilder.build());

        actionBar = getSupportActionBar();

        actionBar.setDisplayShowTitleEnabled(true);

        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setIcon(R.drawable.send_gcm_callout);

        fixAllStickers();

        // API 19 and later gets one symbol code point and older versions get another.
        if (currentApiVersion >= 19) {
            CHAT_SYMBOL = new String(Character.toChars(0x1F4AC));
        }
        else {
            CHAT_SYMBOL = new String(Character.toChars(0x2709));
        }

        r = getResources();

        // dp is converted to pixels for the current screen. At density 2.0, 86 dp becomes 172 px.
        px86 = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 86, r.getDisplayMetrics());
        px10 = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, r.getDisplayMetrics());
        px5 = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, r.getDisplayMetrics());
        px2 = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, r.getDisplayMetrics());

        // params and conman are static, so every onCreate replaces the instances shared by all
        // instances of this activity.
        params = new BasicHttpParams();
        // Both the connect and read timeouts are 60000 ms, which is 60 seconds.
        HttpConnectionParams.setConnectionTimeout(params, 60000);
        HttpConnectionParams.setSoTimeout(params, 60000);

        //register http and https schemes
        schreg = new SchemeRegistry();
        schreg.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        schreg.register(new Scheme("https", newSslSocketFactory(), 443));

        conman = new MeasuringClientConnManager(params, schreg);

        //http client with basic auth credentials
        UsernamePasswordCredentials creds = new UsernamePasswordCredentials("USERNAME_PLACEHOLDER", "PASSWORD_PLACEHOLDER");

        mainHttpClientForUpload = getThreadSafeClient();
        mainHttpClientForUpload.getCredentialsProvider().setCredentials(new AuthScope(AuthScope.ANY_HOST, AuthScope.ANY_PORT), creds);

        db = FindMyFriendsMainApplication.getDatabaseHelper();
        finalAppDomain = "https://findmyfriends.example";
        appVersionString = String.valueOf(userSettings.getInt("appVersion", 0));
        userName = userSettings.getString("userName", "");
        currentUserEmail = userSettings.getString("currentUserEmail", "");

        chatReplyEditTextView  = (EditText)findViewById(R.id.chatSendMessageEditText);
        // One length filter is shared by both fields, so both the reply and the location name are
        // capped at 200 characters.
        InputFilter[] FilterArray = new InputFilter[1];
        FilterArray[0] = new InputFilter.LengthFilter(200);
        chatReplyEditTextView.setFilters(FilterArray);
        chatReplyEditTextView.setTextColor(Color.BLACK);
        chatReplyEditTextView.setTypeface(appFonts);

        chatLocationNameEditTextView = (EditText)findViewById(R.id.chatLocationNameEditText);
        chatLocationNameEditTextView.setFilters(FilterArray);
        chatLocationNameEditTextView.setTextColor(Color.BLACK);
        chatLocationNameEditTextView.setTypeface(appFonts);
        // Touching the name field clears it, which removes the placeholder set when the map opens.
        chatLocationNameEditTextView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                chatLocationNameEditTextView.setText("");
                return false;
            }
        });

        // The map panel is half the screen height, for example 960 px on a 1920 px screen.
        LinearLayout.LayoutParams chatMapLayoutParams =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int)(screenHeight * 0.5f));

        chatMapLayoutTmp = (LinearLayout)findViewById
                (R.id.chatMapLayout);
        chatMapLayoutTmp.setLayoutParams(chatMapLayoutParams);
        chatMapLayoutTmp.setVisibility(View.GONE);

        chatReplyEditTextView.clearFocus();

        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(chatReplyEditTextView.getWindowToken(), 0);

        chatReplyEditTextView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Once the reply field gains focus, the keyboard is kept visible for this window.
                if (hasFocus) {
                    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                }
            }
        });

        chatBodyLayoutTmp = (LinearLayout)findViewById(R.id.chatBodyLayout);
        chatScrollViewTmp = (ScrollView)findViewById(R.id.chatScrollView);
        chatProgressBarTmp = (ProgressBar)findViewById(R.id.chatProgressBar);
        chatProgressBarLayoutTmp = (LinearLayout)findViewById(R.id.chatProgressBarLayout);

        // When opened over the lock screen, the activity holds a full wake lock that turns the
        // screen on, and it disables the keyguard.
        if (this.getIntent().hasExtra("lockedScreen")) {
            lockedScreen = true;
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            wl = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "chatWakeLock");
            wl.acquire();

            KeyguardManager mKeyGuardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
            keyguardLock =  mKeyGuardManager.newKeyguardLock("chatKeyguardLock");
            keyguardLock.disableKeyguard();
        }

        //get current receiver from the intent extras
        if (this.getIntent().hasExtra("senderEmail")) {
            senderEmail = this.getIntent().getExtras().getString("senderEmail");
            receiverEmail = this.getIntent().getExtras().getString("receiverEmail");
            receivedName = this.getIntent().getExtras().getString("receivedName");
            receivedNetwork = this.getIntent().getExtras().getString("receivedNetwork");
            receivedNetworkId = this.getIntent().getExtras().getString("receivedNetworkId");

            if (!db.isOpen()) {
                db.open();
            }

            // Adding only when absent keeps one opened-chat row per receiver email.
            if (!db.checkIfOpenedChatExists(receiverEmail)) {
                db.addOpenedChatToDB(receiverEmail, receivedName, receivedNetwork, receivedNetworkId, "1");
            }

            loadChatUsers();
        } else {
            senderEmail = userSettings.getString("currentUserEmail", "");

            if (loadChatUsers() > 0) {
                //get first visible
                int tmpVisibleChatIdx = 0;

                // The first chat whose visibility is "1" is opened. If none is visible, index 0 is
                // used. If loadChatUsers returns 0, the receiver fields keep their empty defaults.
                for (int i = 0; i < chatUserVisibilities.size(); i++) {
                    if (chatUserVisibilities.get(i).equals("1")) {
                        tmpVisibleChatIdx = i;
                        break;
                    }
                }

                receiverEmail = chatUserEmails.get(tmpVisibleChatIdx);
                receivedName = chatUserNames.get(tmpVisibleChatIdx);
                receivedNetwork = chatUserNetworks.get(tmpVisibleChatIdx);
                receivedNetworkId = chatUserNetworkIds.get(tmpVisibleChatIdx);
            }
        }

        // The notification that launched this activity is cancelled, and its message and image URL
        // are kept.
        if (this.getIntent().hasExtra("notificationId")) {
            notificationId = this.getIntent().getExtras().getInt("notificationId");
            receivedMessage = this.getIntent().getExtras().getString("receivedMessage");
            receivedImageURL = this.getIntent().getExtras().getString("receivedImageURL");

            mNotificationManager.cancel(notificationId);
        }

        myLog(tag, 0, "receivedName = " + receivedName + ", receiverEmail = " + receiverEmail + ", senderEmail = " + senderEmail + ", receivedImageURL = " + receivedImageURL + ", receivedNetwork = " + receivedNetwork + ", receivedNetworkId = " + receivedNetworkId);

        // An unknown receiver is saved as a close contact on a background thread.
        // savingEmailContact stays true until that thread finishes.
        if (!db.checkIfCloseContactExistsByEmail(receiverEmail)) {
            savingEmailContact = true;

            myLog(tag, 0, "adding close contact to db, receivedName = " + receivedName + ", receivedNetwork = " + receivedNetwork + ", savingEmailContact = " + savingEmailContact);

            Runnable saveContactToDBRunnable = new Runnable() {
                @Override
                public void run() {
                    //retrieve contact photo

                    String tmpGoogleURLToStore = "";
                    Bitmap tmpContactPhoto = null;

                    // The network is matched by substring. A value containing both "Facebook" and
                    // "Google" takes the Facebook branch.
                    if (receivedNetwork.contains("Facebook")) {
                        tmpContactPhoto = getFacebookPicture(receivedNetworkId);
                    } else if (receivedNetwork.contains("Google")) {
                        tmpGoogleURLToStore = receivedImageURL;
                        tmpContactPhoto = getGooglePlusPicture(tmpGoogleURLToStore);
                    } else if (receivedNetwork.contains("Email")) {
                        ContentResolver cr = getContentResolver();
                        Cursor cur = cr.query(ContactsContract.Contacts.CONTENT_URI,
                                null, null, null, null);
                        boolean contactFound = false;

                        if (cur.getCount() > 0) {
                            // Every phone contact is scanned, with a separate email query for each
                            // one.
                            while (cur.moveToNext()) {

                                String id = cur.getString(
                                        cur.getColumnIndex(ContactsContract.Contacts._ID));

                                Cursor cur1 = cr.query(
                                        ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                                        null,
                                        ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?",
                                        new String[]{id}, null);
                                while (cur1.moveToNext()) {
                                    String email = cur1.getString(cur1.getColumnIndex(
                                            ContactsContract.CommonDataKinds.Email.DATA));

                                    if (email.equals(receiverEmail)) {
                                        String photoURI = cur1.getString(cur1.getColumnIndex(
                                                ContactsContract.CommonDataKinds.Email.PHOTO_URI));

                                        tmpContactPhoto = getEmailPicture(photoURI);

                                        contactFound = true;
                                        // This break leaves only the email loop. The outer contact
                                        // scan keeps going, so a later contact with the same email
                                        // replaces the photo.
                                        break;
                                    }
                                }

                                cur1.close();
                            }
                        }

                        // Without a matching phone contact, the bundled phone picture is stored
                        // instead.
                        if (!contactFound) {
                            myLog(tag, 1, "adding close contact to db from new chat, network = email, name = " + receivedName);
                            //default phone contact picture
                            tmpContactPhoto = BitmapFactory.decodeResource(getResources(),
                            R.drawable.phone_photo);
                        }
                    }

                    ByteArrayOutputStream stream = new ByteArrayOutputStream();

                    // PNG is lossless, so the quality value 100 has no effect on the bytes.
                    tmpContactPhoto.compress(Bitmap.CompressFormat.PNG, 100, stream);

                    byte[] tmpContactPhotoByteArray = stream.toByteArray();
                    if (!db.isOpen()) {
                        db.open();
                    }
                    db.addCloseContactToDB(receivedNetworkId, receiverEmail, receivedName, receivedNetwork, "enabled", "", tmpGoogleURLToStore, tmpContactPhotoByteArray);

                    if (savingEmailContactPD != null) {
                        savingEmailContactPD.dismiss();
                    }

                    savingEmailContact = false;
                }
            };

            new Thread(saveContactToDBRunnable).start();
        }

        String tmpName = receivedName;

        actionBar.setTitle(tmpName);

        if (Build.VERSION.SDK_INT >= 23) {
            fixLocationSnackbar(findViewById(R.id.chatMasterLayout));
        }

        chatMapViewTmp = ((SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.chatMapView)).getMap();
        chatMapViewTmp.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        chatMapViewTmp.getUiSettings().setCompassEnabled(true);
        chatMapViewTmp.getUiSettings().setRotateGesturesEnabled(false);
        chatMapViewTmp.setTrafficEnabled(true);

        // On API 23 and later, enabling the location layer throws SecurityException when
        // permission is missing. In that case the permission snackbar is shown instead.
        if (currentApiVersion >= 23) { //android >= 6.0
            try {
                chatMapViewTmp.setMyLocationEnabled(true);
            } catch (SecurityException e) {
                e.printStackTrace();
                //no location permission available, so ask for it
                locationPermissionSnackbar.show();
            }
        } else { //pre-marshmallow
            chatMapViewTmp.setMyLocationEnabled(true);
        }

        chatMapViewTmp.setOnMapClickListener(new GoogleMap.OnMapClickListener() {

            @Override
            public void onMapClick(LatLng latLng) {
                myLog(tag, 0, "onMapClick...");
                // Only one picked location exists at a time. The previous marker is removed before
                // the new one is placed.
                if (locationToSend != null) {
                    locationToSend.remove();
                }
                locationToSend = chatMapViewTmp.addMarker(new MarkerOptions()
                        .position(latLng)
                        .icon(BitmapDescriptorFactory
                                .defaultMarker(BitmapDescriptorFactory.HUE_RED))
                        .snippet("chat location"));

                // The camera centres on the tap but keeps the current zoom.
                CameraPosition cameraPosition = new CameraPosition.Builder()
                        .target(latLng)
                        .zoom(chatMapViewTmp.getCameraPosition().zoom)
                        .build();

                chatMapViewTmp.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition), 1500, null);
            }
        });

        chatMapViewTmp.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {

            @Override
            public boolean onMarkerClick(Marker marker) {
                boolean eventConsumed = false;

                // Clicking the picked location marker returns true. This consumes the event, so no
                // info window or camera move follows. Other markers fall through to the default
                // handling, and only markers with a "home" snippet open their info window here.
                if (locationToSend != null) {
                    if (marker.equals(locationToSend)) {
                        marker.hideInfoWindow();
                        eventConsumed = true;
                    } else {
                        if (marker.getSnippet().contains("home")) {
                            marker.showInfoWindow();
                        }

                    }
                } else {
                    if (marker.getSnippet().contains("home")) {
                        marker.showInfoWindow();
                    }
                }

                return eventConsumed;
            }
        });

        // Home is stored as integer microdegrees, so 37975000 means 37.975. The marker is drawn
        // only when both values are nonzero, which means a home with latitude or longitude exactly
        // 0 is not shown.
        int homeLat = userSettings.getInt("homeLat", 0);
        int homeLon = userSettings.getInt("homeLon", 0);

        if ((homeLat != 0) && (homeLon != 0)) {
            String homeMarkerTitle = "";

            if (appLanguage == 1) {
                homeMarkerTitle = getString(R.string.en_homeSweetHome);
            } else if (appLanguage == 2) {
                homeMarkerTitle = getString(R.string.el_homeSweetHome);
            }
            // Dividing by 1E6 turns the stored microdegrees back into degrees.
            MarkerOptions homeMarkerOptions = new MarkerOptions()
                    .position(new LatLng((double) homeLat / 1E6, (double) homeLon / 1E6))
                    .title(homeMarkerTitle)
                    .snippet("home");

            homeMarkerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.home_marker));

            chatMapViewTmp.addMarker(homeMarkerOptions);

            CameraPosition cameraPosition = new CameraPosition.Builder()
                    .target(new LatLng((double) homeLat / 1E6, (double) homeLon / 1E6))
                    .zoom(12)
                    .build();

            chatMapViewTmp.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition), 1500, null);
        }

        //create custom toast
        toastMsg = new Toast(this);
        toastMsg.setGravity(Gravity.BOTTOM | Gravity.CENTER, 0, (int) px86);
        toastMsg.setDuration(Toast.LENGTH_LONG);

        LayoutInflater inflater = getLayoutInflater();
        customToastLayout = inflater.inflate(R.layout.custom_toast,
                (ViewGroup) findViewById(R.id.toast_layout_root));
        toastText = (TextView) customToastLayout.findViewById(R.id.toastText);
        toastMsg.setView(customToastLayout);

        appThemeColor = userSettings.getString("appThemeColor", "blue");

        // A theme value other than the four listed leaves the default action bar and toast
        // backgrounds in place.
        if ((userSettings.getString("appThemeColor", "blue")).equals("blue")) {
            Drawable bGActionBarDrawable = getResources().getDrawable(R.drawable.background_blue);
            actionBar.setBackgroundDrawable(bGActionBarDrawable);
            customToastLayout.setBackgroundResource(R.drawable.rounded_background_blue_toast);
        } else if ((userSettings.getString("appThemeColor", "blue")).equals("red")) {
            Drawable bGActionBarDrawable = getResources().getDrawable(R.drawable.background_red);
            actionBar.setBackgroundDrawable(bGActionBarDrawable);
            customToastLayout.setBackgroundResource(R.drawable.rounded_background_red_toast);
        } else if ((userSettings.getString("appThemeColor", "blue")).equals("green")) {
            Drawable bGActionBarDrawable = getResources().getDrawable(R.drawable.background_green);
            actionBar.setBackgroundDrawable(bGActionBarDrawable);
            customToastLayout.setBackgroundResource(R.drawable.rounded_background_green_toast);
        } else if ((userSettings.getString("appThemeColor", "blue")).equals("orange")) {
            Drawable bGActionBarDrawable = getResources().getDrawable(R.drawable.background_orange);
            actionBar.setBackgroundDrawable(bGActionBarDrawable);
            customToastLayout.setBackgroundResource(R.drawable.rounded_background_orange_toast);
        }

        chatMapViewTmp.setInfoWindowAdapter(new MarkerInfoWindowAdapter(this, appFonts, appThemeColor, appLanguage));

        chatSendStickerBtn = (FloatingActionButton) findViewById(R.id.chatSendSticker);

        chatShareLocationBtn = (FloatingActionButton) findViewById(R.id.chatShareLocation);
        chatShareLocationBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (locationToSend == null) {
                    showToastText(getString(R.string.en_chatSelectLocation), getString(R.string.el_chatSelectLocation));
                } else if (chatLocationNameEditTextView.length() == 0) {
                    showToastText(getString(R.string.en_chatWriteLocationName), getString(R.string.el_chatWriteLocationName));
                } else { //map point selected and named
                    if (appLanguage == 1) {
                        // The placeholder text is real text in the field, so a name equal to the
                        // placeholder counts as no name.
                        if (chatLocationNameEditTextView.getText().toString().equals(getString(R.string.en_chatWriteLocationNameHere))) {
                            showToastText(getString(R.string.en_chatWriteLocationName), getString(R.string.el_chatWriteLocationName));
                            return;
                        }
                    } else if (appLanguage == 2) {
                        if (chatLocationNameEditTextView.getText().toString().equals(getString(R.string.el_chatWriteLocationNameHere))) {
                            showToastText(getString(R.string.en_chatWriteLocationName), getString(R.string.el_chatWriteLocationName));
                            return;
                        }
                    }

                    showShareDialog();
                }
            }
        });

        chatStickersScrollViewTmp = (HorizontalScrollView) findViewById(R.id.chatStickersScrollView);
        chatStickersLayoutTmp = (LinearLayout) findViewById(R.id.chatStickersLayout);

        for (int i = 0; i < stickerNames.size(); i++) {
            addStickerToLayout(i); //i is the index of the sticker
        }

        chatSendStickerBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Opening stickers closes the map, so at most one panel shows at a time.
                if (chatMapLayoutTmp.getVisibility() == View.VISIBLE) {
                    chatMapLayoutTmp.setVisibility(View.GONE);
                }

                if (chatStickersScrollViewTmp.getVisibility() == View.VISIBLE) {
                    chatStickersScrollViewTmp.setVisibility(View.GONE);
                } else {
                    chatStickersScrollViewTmp.setVisibility(View.VISIBLE);
                }

            }
        });

        chatSendLocationBtn = (FloatingActionButton) findViewById(R.id.chatSendLocation);
        chatSendLocationBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                myLog(tag, 0, "send location");

                LinearLayout.LayoutParams chatDateLayoutParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                chatDateLayoutParams.setMargins((int) px5, (int) px5, (int) px5, (int) px5);
                chatDateLayoutParams.gravity = Gravity.CENTER;

                String chatDate = getDate(System.currentTimeMillis(), "dd/MM/yyyy HH:mm:ss.SSS");
                // The first 10 characters of "dd/MM/yyyy HH:mm:ss.SSS" are the date alone. This
                // string is both the day key and the header text.
                String chatDateSmall = chatDate.substring(0, 10);
                String[] chatDateArray = chatDateSmall.split("/");

                Calendar cal = Calendar.getInstance();
                // The "dd/MM/yyyy" pieces are year at index 2, month at index 1 and day at index
                // 0. The month is reduced by 1 because Calendar months start at 0.
                cal.set(Integer.valueOf(chatDateArray[2]), Integer.valueOf(chatDateArray[1]) - 1, Integer.valueOf(chatDateArray[0]));
                int day = cal.get(Calendar.DAY_OF_WEEK);
                //convert int day to string day
                String dayStr = getDayName(day);

                // A day header is added only when the day differs from the last header shown.
                // Messages sent on the same day therefore share one header.
                if (!activeDate.equals(chatDateSmall)) {
                    activeDate = chatDateSmall;

                    TextView chatDateView = new TextView(FindMyFriendsChatReplyActivity.this);
                    chatDateView.setBackgroundResource(R.drawable.rounded_background_white);
                    chatDateView.setTypeface(appFonts, Typeface.BOLD);
                    chatDateView.setLayoutParams(chatDateLayoutParams);
                    chatDateView.setGravity(Gravity.CENTER);
                    chatDateView.setText(dayStr + ", " + activeDate);
                    chatDateView.setTextColor(Color.BLACK);
                    chatDateView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
                    chatDateView.setPadding((int) px5, (int) px5, (int) px5, (int) px5);

                    chatBodyLayoutTmp.addView(chatDateView);
                }


                if (locationToSend == null) {
                    showToastText(getString(R.string.en_chatSelectLocation), getString(R.string.el_chatSelectLocation));
                } else if (chatLocationNameEditTextView.length() == 0) {
                    showToastText(getString(R.string.en_chatWriteLocationName), getString(R.string.el_chatWriteLocationName));
                } else { //map point selected and named
                    if (appLanguage == 1) {
                        if (chatLocationNameEditTextView.getText().toString().equals(getString(R.string.en_chatWriteLocationNameHere))) {
                            showToastText(getString(R.string.en_chatWriteLocationName), getString(R.string.el_chatWriteLocationName));
                            return;
                        }
                    } else if (appLanguage == 2) {
                        if (chatLocationNameEditTextView.getText().toString().equals(getString(R.string.el_chatWriteLocationNameHere))) {
                            showToastText(getString(R.string.en_chatWriteLocationName), getString(R.string.el_chatWriteLocationName));
                            return;
                        }
                    }

                    // While this progress layout is visible, it works as the busy flag: the map
                    // toggle and send buttons refuse to act until it is hidden again.
                    chatProgressBarLayoutTmp.setVisibility(View.VISIBLE);
                    chatToggleMapBtn.setVisibility(View.GONE);
                    chatMapLayoutTmp.setVisibility(View.GONE);

                    final double tmpLocationLat = locationToSend.getPosition().latitude;
                    final double tmpLocationLon = locationToSend.getPosition().longitude;

                    //sending happens on a background thread
                    Runnable GCMRunnable = new Runnable() {
                        @Override
                        public void run() {
                            String tmpLocationName = chatLocationNameEditTextView.getText().toString();

                            // An empty name becomes a single space, so the name segment after the
                            // last dash is never empty.
                            if (tmpLocationName.length() == 0) {
                                tmpLocationName = " ";
                            }

                            // The location is sent as one string: the fixed prefix, then
                            // "lat,lon", a dash, then the name. For example, 40.5, 22.9 and "Cafe"
                            // give "com.renvodex.findmyfriends.location-40.5,22.9-Cafe".
                            final String tmpUserMsg = "com.renvodex.findmyfriends.location-" + tmpLocationLat + "," + tmpLocationLon + "-" + tmpLocationName;
                            String tmpUserImageURL;

                            // This chooses the sender picture sent to the receiver. Google
                            // networks match by substring, while Facebook needs an exact match.
                            // Any other network uses the Facebook picture when one is set,
                            // otherwise the Google one.
                            if (receivedNetwork.contains("Google")) {
                                tmpUserImageURL = userSettings.getString("googlePlusUserImageURL", "");
                            } else if (receivedNetwork.equals("Facebook")) {
                                tmpUserImageURL = userSettings.getString("facebookUserImageURL", "");
                            } else { //from email
                                if (userSettings.getString("facebookUserImageURL", "").length() > 0) { //facebook image preferred if set
                                    tmpUserImageURL = userSettings.getString("facebookUserImageURL", "");
                                } else {
                                    tmpUserImageURL = userSettings.getString("googlePlusUserImageURL", "");
                                }
                            }

                            myLog(tag, 0, "tmpUserImageURL = " + tmpUserImageURL + ", receivedNetwork = " + receivedNetwork);

                            final int newChatId = getRandomId();

                            final boolean gcmMsgSent = sendGCMMsg(tmpUserMsg, userName, receiverEmail, senderEmail, "chat", receivedNetwork, tmpUserImageURL, newChatId);

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // A send is saved and drawn only on success, and newChatId is
                                    // the random id the receiver also gets. A failure shows only a
                                    // toast.
                                    if (gcmMsgSent) {
                                        showToastText(getString(R.string.en_chatLocationSent), getString(R.string.el_chatLocationSent));

                                        if (!db.isOpen()) {
                                            db.open();
                                        }

                                        db.addChatToDB(senderEmail, receiverEmail, tmpUserMsg, userName, "", receivedNetwork, "", System.currentTimeMillis());

                                        showSenderChat(tmpUserMsg, getDate(System.currentTimeMillis(), "dd/MM/yyyy HH:mm:ss.SSS"), newChatId);

                                        chatScrollViewTmp.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                chatScrollViewTmp.fullScroll(View.FOCUS_DOWN);
                                            }
                                        });
                                    } else {

                                        showToastText(getString(R.string.en_gcmMsgSentFailure), getString(R.string.el_gcmMsgSentFailure));
                                    }

                                    chatProgressBarLayoutTmp.setVisibility(View.GONE);
                                    chatToggleMapBtn.setVisibility(View.VISIBLE);

                                    chatReplyEditTextView.setText("");
                                    chatReplyEditTextView.clearFocus();
                                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                    imm.hideSoftInputFromWindow(chatReplyEditTextView.getWindowToken(), 0);
                                }
                            });
                        }
                    };

                    new Thread(GCMRunnable).start();
                }
            }
        });

        chatToggleMapBtn = (FloatingActionButton) findViewById(R.id.chatToggleMap);

        chatToggleMapBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The map cannot be toggled while a send is in flight.
                if (chatProgressBarLayoutTmp.getVisibility() == View.VISIBLE) {
                    showToastText(getString(R.string.en_chatWaitUntilMsgIsSent), getString(R.string.el_chatWaitUntilMsgIsSent));
                } else {
                    // Opening the map closes the sticker strip, so at most one panel shows at a
                    // time.
                    if (chatStickersScrollViewTmp.getVisibility() == View.VISIBLE) {
                        chatStickersScrollViewTmp.setVisibility(View.GONE);
                    }

                    //check subscriptionEndDate
                    subscriptionEndDate = userSettings.getString("subscriptionEndDate", "");

                    myLog(tag, 0, "toggle map, subscriptionEndDate = " + subscriptionEndDate);

                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");// will help convert the given String to Date
                    Date strDate = null;

                    try {
                        // This check has the same rules as the send button: a parse failure leaves
                        // the map panel unchanged, and expiry blocks the panel only when
                        // checkSubscription is set.
                        strDate = sdf.parse(subscriptionEndDate);

                        if ((System.currentTimeMillis() > strDate.getTime()) && userSettings.getBoolean("checkSubscription", false)) {
                            boolean appIsRunning = userSettings.getBoolean("appIsRunning", false);

                            if (appIsRunning) {
                                showToastText(getString(R.string.en_subscriptionExpiredShort2), getString(R.string.el_subscriptionExpiredShort2));
                            } else {
                                showToastText(getString(R.string.en_subscriptionExpiredShort2c), getString(R.string.el_subscriptionExpiredShort2c));
                            }
                        } else {
                            if (chatMapLayoutTmp.getVisibility() == View.GONE) {
                                chatMapLayoutTmp.setVisibility(View.VISIBLE);

                                if (appLanguage == 1) {
                                    chatLocationNameEditTextView.setText(getString(R.string.en_chatWriteLocationNameHere));
                                } else if (appLanguage == 2) {
                                    chatLocationNameEditTextView.setText(getString(R.string.el_chatWriteLocationNameHere));
                                }

                                // The keyboard is forced open only if the name field actually took
                                // focus.
                                if (chatLocationNameEditTextView.requestFocus()) { //show keyboard
                                    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                                }

                            } else {
                                chatMapLayoutTmp.setVisibility(View.GONE);
                            }
                        }
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        chatSendMessageBtn = (FloatingActionButton) findViewById(R.id.chatSendMessage);
        chatSendMessageBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // A visible progress layout means a send is still running, so a second send is
                // refused.
                if (chatProgressBarLayoutTmp.getVisibility() == View.VISIBLE) {
                    showToastText(getString(R.string.en_chatWaitUntilMsgIsSent), getString(R.string.el_chatWaitUntilMsgIsSent));
                } else {
                    //check subscriptionEndDate
                    subscriptionEndDate = userSettings.getString("subscriptionEndDate", "");

                    myLog(tag, 0, "send message, subscriptionEndDate = " + subscriptionEndDate);

                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");// will help convert the given String to Date
                    Date strDate = null;

                    try {
                        // An empty or badly formatted subscriptionEndDate throws ParseException
                        // here. The click then does nothing but print the stack trace, so no
                        // message is sent.
                        strDate = sdf.parse(subscriptionEndDate);

                        // A message is blocked only when the end date has passed and
                        // checkSubscription is true. With checkSubscription false, an expired date
                        // still allows sending.
                        if ((System.currentTimeMillis() > strDate.getTime()) && userSettings.getBoolean("checkSubscription", false)) {
                            boolean appIsRunning = userSettings.getBoolean("appIsRunning", false);

                            if (appIsRunning) {
                                showToastText(getString(R.string.en_subscriptionExpiredShort2), getString(R.string.el_subscriptionExpiredShort2));
                            } else {
                                showToastText(getString(R.string.en_subscriptionExpiredShort2c), getString(R.string.el_subscriptionExpiredShort2c));
                            }
                        } else {

                            if (chatReplyEditTextView.getText().toString().length() == 0) {
                                showToastText(getString(R.string.en_chatWriteMessage), getString(R.string.el_chatWriteMessage));
                            } else {

                                LinearLayout.LayoutParams chatDateLayoutParams = new LinearLayout.LayoutParams(
                                        LinearLayout.LayoutParams.WRAP_CONTENT,
                                        LinearLayout.LayoutParams.WRAP_CONTENT);
                                chatDateLayoutParams.setMargins((int) px5, (int) px5, (int) px5, (int) px5);
                                chatDateLayoutParams.gravity = Gravity.CENTER;

                                String chatDate = getDate(System.currentTimeMillis(), "dd/MM/yyyy HH:mm:ss.SSS");
                                String chatDateSmall = chatDate.substring(0, 10);
                                String[] chatDateArray = chatDateSmall.split("/");

                                Calendar cal = Calendar.getInstance();
                                cal.set(Integer.valueOf(chatDateArray[2]), Integer.valueOf(chatDateArray[1]) - 1, Integer.valueOf(chatDateArray[0]));
                                int day = cal.get(Calendar.DAY_OF_WEEK);
                                //convert int day to string day
                                String dayStr = getDayName(day);

                                // This uses the same rule as the location sender: a new day header
                                // appears only on the first message of a new day.
                                if (!activeDate.equals(chatDateSmall)) {
                                    activeDate = chatDateSmall;

                                    TextView chatDateView = new TextView(FindMyFriendsChatReplyActivity.this);
                                    chatDateView.setBackgroundResource(R.drawable.rounded_background_white);
                                    chatDateView.setTypeface(appFonts, Typeface.BOLD);
                                    chatDateView.setLayoutParams(chatDateLayoutParams);
                                    chatDateView.setGravity(Gravity.CENTER);
                                    chatDateView.setText(dayStr + ", " + activeDate);
                                    chatDateView.setTextColor(Color.BLACK);
                                    chatDateView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
                                    chatDateView.setPadding((int) px5, (int) px5, (int) px5, (int) px5);

                                    chatBodyLayoutTmp.addView(chatDateView);
                                }

                                myLog(tag, 0, "send message");

                                chatProgressBarLayoutTmp.setVisibility(View.VISIBLE);
                                chatSendMessageBtn.setVisibility(View.GONE);

                                Runnable GCMRunnable = new Runnable() {
                                    @Override
                                    public void run() {
                                        final String tmpUserMsg = chatReplyEditTextView.getText().toString();

                                        String tmpUserImageURL;

                                        // This uses the same picture rule as the location sender:
                                        // Google by substring, Facebook by exact match, and for
                                        // other networks the Facebook picture first.
                                        if (receivedNetwork.contains("Google")) {
                                            tmpUserImageURL = userSettings.getString("googlePlusUserImageURL", "");
                                        } else if (receivedNetwork.equals("Facebook")) {
                                            tmpUserImageURL = userSettings.getString("facebookUserImageURL", "");
                                        } else { //from email
                                            if (userSettings.getString("facebookUserImageURL", "").length() > 0) { //facebook image preferred if set
                                                tmpUserImageURL = userSettings.getString("facebookUserImageURL", "");
                                            } else {
                                                tmpUserImageURL = userSettings.getString("googlePlusUserImageURL", "");
                                            }
                                        }

                                        myLog(tag, 0, "tmpUserImageURL = " + tmpUserImageURL + ", receivedNetwork = " + receivedNetwork);

                                        final int newChatId = getRandomId();

                                        final boolean gcmMsgSent = sendGCMMsg(tmpUserMsg, userName, receiverEmail, senderEmail, "chat", receivedNetwork, tmpUserImageURL, newChatId);

                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // On success the message is stored and drawn with
                                                // the same random id that was sent. On failure
                                                // nothing is stored.
                                                if (gcmMsgSent) {
                                                    showToastText(getString(R.string.en_gcmMsgSentSuccess), getString(R.string.el_gcmMsgSentSuccess));

                                                    if (!db.isOpen()) {
                                                        db.open();
                                                    }

                                                    db.addChatToDB(senderEmail, receiverEmail, tmpUserMsg, userName, "", receivedNetwork, "", System.currentTimeMillis());

                                                    showSenderChat(tmpUserMsg, getDate(System.currentTimeMillis(), "dd/MM/yyyy HH:mm:ss.SSS"), newChatId);

                                                    chatScrollViewTmp.post(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            chatScrollViewTmp.fullScroll(View.FOCUS_DOWN);
                                                        }
                                                    });
                                                } else {

                                                    showToastText(getString(R.string.en_gcmMsgSentFailure), getString(R.string.el_gcmMsgSentFailure));
                                                }

                                                chatProgressBarLayoutTmp.setVisibility(View.GONE);
                                                chatSendMessageBtn.setVisibility(View.VISIBLE);

                                                //hide keyboard
                                                chatReplyEditTextView.setText("");
                                                chatReplyEditTextView.clearFocus();
                                                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                                imm.hideSoftInputFromWindow(chatReplyEditTextView.getWindowToken(), 0);
                                            }
                                        });
                                    }
                                };

                                new Thread(GCMRunnable).start();

                            }

                        }
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }

            }
        });

        showCurrentChat();

        // The broadcast receiver is registered only after the current chat has been drawn.
        showNewChatReceiver = new NewChatReceiver();
        this.registerReceiver(showNewChatReceiver, new IntentFilter("com.renvodex.findmyfriends.FindMyFriendsNewChatService.SHOWNEWCHAT"));

        //subscription check - start - get the subscriptionEndDate
        subscriptionEndDate = userSettings.getString("subscriptionEndDate", "");

        myLog(tag, 0, "chat, subscriptionEndDate = " + subscriptionEndDate);

        boolean startedFromWidget = this.getIntent().hasExtra("startedFromWidget");

        myLog(tag, 0, "startedFromWidget = " + startedFromWidget);

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");// will help convert the given String to Date
        Date strDate = null;

        //show an interstitial ad when subscription has expired and the chat was started from the widget
        try {
            strDate = sdf.parse(subscriptionEndDate);

            // The interstitial needs both an expired end date and a widget launch. Unlike the send
            // buttons, it ignores the checkSubscription setting.
            if ((System.currentTimeMillis() > strDate.getTime()) && startedFromWidget) {

                final InterstitialAd interstitial = new InterstitialAd(this);
                interstitial.setAdUnitId(getString(R.string.chat_interstitial_id));
                AdRequest interstitialRequest = new AdRequest.Builder().build();

                interstitial.loadAd(interstitialRequest);

                //poll until the interstitial is loaded or the activity is destroyed
                Runnable waitForInterstitialRunnable = new Runnable() {

                    @Override
                    public void run() {
                        try {
                            // This polls every 500 ms. isLoaded is read on the UI thread, and the
                            // loop leaves only when the ad has loaded or chatActivityIsDeStroyed
                            // turns true. chatActivityIsDeStroyed is static and is reset at the
                            // top of onCreate, so this thread can end only through that flag or
                            // the load.
                            do {
                                Thread.sleep(500);

                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        interstitialLoaded = interstitial.isLoaded();
                                    }
                                });
                            } while (!interstitialLoaded && !chatActivityIsDeStroyed);

                            // The ad is shown only if the activity was not destroyed while the
                            // loop waited.
                            if (!chatActivityIsDeStroyed) {
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        interstitial.show();
                                    }
                                });
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                };

                new Thread(waitForInterstitialRunnable).start();
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }


        //load banner ad or not, depending on subscription
        try {
            strDate = sdf.parse(subscriptionEndDate);

            // The banner depends on the end date alone. An empty or unparsable date takes the
            // catch branch below and hides the banner.
            if ((System.currentTimeMillis() > strDate.getTime())) {
                AdRequest adRequest = new AdRequest.Builder().build();

                if (mAdView != null) {
                    mAdView.setEnabled(true);
                    mAdView.setVisibility(View.VISIBLE);
                    mAdView.loadAd(adRequest);
                    mAdView.setAdListener(new AdListener() {});
                }
            } else {
                if (mAdView != null) {
                    mAdView.setEnabled(false);
                    mAdView.setVisibility(View.GONE);
                }
            }
        } catch (ParseException e) {
            e.printStackTrace();

            if (mAdView != null) {
                mAdView.setEnabled(false);
                mAdView.setVisibility(View.GONE);
            }
        }
        //subscription check - end
    }
}
