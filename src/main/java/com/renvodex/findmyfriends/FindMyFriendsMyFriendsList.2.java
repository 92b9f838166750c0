package com.renvodex.findmyfriends;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ContentResolver;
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
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.ContactsContract;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.facebook.CallbackManager;
import com.facebook.FacebookSdk;
import com.facebook.LoggingBehavior;
import com.facebook.login.LoginManager;
import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.plus.Plus;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpProtocolParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen listing the user's close contacts. The FAB menu adds contacts from Facebook, Google+ or a
 * typed or listed email, and swiping a row either way deletes it. This activity receives the
 * connection callbacks of the GoogleApiClient built in onCreate.
 */
public class FindMyFriendsMyFriendsList extends AppCompatActivity
        implements GoogleApiClient.OnConnectionFailedListener,
        GoogleApiClient.ConnectionCallbacks {
    static String tag = "FindMyFriendsMyFriendsList";

    FindMyFriendsDBAdapter db;
    SharedPreferences userSettings;
    SharedPreferences.Editor userSettingsEditor;
    Typeface appFonts;
    int appLanguage = 1;
    String appThemeColor = "blue";
    /**
     * Pixel values of the dp sizes in their names, computed once in onCreate from the display
     * density. At density 2.0: px86 = 172, px80 = 160, px65 = 130, px50 = 100, px15 = 30, px4 = 8,
     * px2 = 4.
     */
    float px86;
    float px80;
    float px15;
    float px50;
    float px65;
    float px4;
    float px2;
    RecyclerView friendListBodyBGContactsLayout;
    DataManager recyclerViewDataManager;
    LinearLayoutManager llm;
    View customToastLayout;
    Toast toastMsg;
    TextView toastText;
    PackageInfo pInfo;
    int currentApiVersion = 0;
    boolean deviceIsTablet = false;
    /**
     * Static fields belong to the class, not to one screen. They are reassigned on every onCreate
     * and outlive this activity within the process.
     */
    static String finalAppDomain = "";
    static DefaultHttpClient mainHttpClientForWaypoints;
    FloatingActionMenu closeContactsAddContactFABMenu;
    FloatingActionButton closeContactsFacebookContacts;
    /**
     * Static progress dialogs are created anew in every onCreate. After the activity is recreated,
     * they point to the newest instance's dialogs.
     */
    static Dialog getFacebookFriends;
    /**
     * These lists are static, so contacts fetched once stay cached for later instances of this
     * activity in the same process.
     */
    static JSONArray googlePlusListJSON = new JSONArray();
    static JSONArray emailListJSON = new JSONArray();
    static JSONArray closeContactsListJSON = new JSONArray();
    NotificationManager mNotificationManager;

    private CallbackManager facebookCallbackManager;
    private LoginManager facebookLoginManager;
    AccessTokenTracker accessTokenTracker;
    GoogleApiClient mGoogleApiClient;
    AdView mAdView;
    static BasicHttpParams params;
    static SchemeRegistry schreg;
    static MeasuringClientConnManager conman;
    static Dialog sendingNotification;
    String enabledDomain = "";
    FloatingActionButton closeContactsGoogleContacts;
    FloatingActionButton closeContactsEmailContacts;
    Resources r;
    DisplayMetrics metrics;
    Integer[] navigationItemsImages = new Integer[3];
    Dialog noInternetDialog;
    String baseDirSD = "";
    static ActionBar mActionBar;
    HashMap googleImageURLs = new HashMap();
    String phoneUserId = "";
    String googlePlusUserId = "";
    String facebookUserId = "";
    String activeFriendsEmails = "";
    String userName = "";
    String subscriptionEndDate = "";
    Calendar cal;
    TextView friendListOpenContactsHelp;
    static Dialog getEmailFriends;
    static Dialog getEmailFriends2;
    Dialog checkIfEmailExistsPD;
    static Dialog savingCloseContactPD;
    static Dialog getGooglePlusFriends;
    InputFilter filterSpecialCharacters;
    /**
     * Backs the RecyclerView. Every add or remove must be followed by a notify call on
     * recyclerViewDataManager.
     */
    ArrayList<CloseContactCard> myCloseContactsArrayList = new ArrayList<>();

    String appVersionString = "";
    int appVersion = 0;
    String ONLINE_SYMBOL = "";
    int densityDpi = 0;
    /**
     * Holds -1 until canSwipe reports a row. The swipe handlers delete the contact at this index.
     */
    int contactIdxToBeSwiped = -1;
    boolean listWasEmpty = true;
    String currentUserEmail = "";
    /**
     * Set to true by the cancel listeners of the email dialogs. The contact scan clears it again
     * when it aborts.
     */
    boolean emailLookupCanceled = false;

    private Animation mEnterAnimation;
    private Animation mExitAnimation;

    private RefreshListReceiver refreshListReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Read from a boolean resource, so the value follows the device's resource qualifiers.
        deviceIsTablet = getResources().getBoolean(R.bool.isTablet);

        userSettings = getSharedPreferences("userSettings", Context.MODE_PRIVATE);
        userSettingsEditor = userSettings.edit();
        // The layout must be set before any findViewById below, or they return null.
        setContentView(R.layout.friends_list_layout);

        myLog(tag, 0, "deviceIsTablet = " + deviceIsTablet);

        // appLanguage 1 loads the en_ strings and 2 loads the el_ strings. For any other value the
        // if/else-if blocks set no text, and titles and messages stay empty.
        appLanguage = userSettings.getInt("appLanguage", 1);
        appThemeColor = userSettings.getString("appThemeColor", "blue");

        cal = Calendar.getInstance();

        metrics = new DisplayMetrics();
        densityDpi = metrics.densityDpi;
        if (densityDpi == 0) {
            densityDpi = (int) (metrics.density * 48.0F);
            myLog(tag, 1, "densityDpi was 0, now  " + densityDpi);
        }

        currentApiVersion = android.os.Build.VERSION.SDK_INT;
        myLog(tag, 0, "currentApiVersion = " + currentApiVersion);

        // One database helper shared through the application. Code that writes to it first checks
        // isOpen and opens it when needed.
        db = FindMyFriendsMainApplication.getDatabaseHelper();
        appFonts = ((FindMyFriendsMainApplication)getApplication()).tf;

        friendListBodyBGContactsLayout = (RecyclerView) findViewById(R.id.friendListBodyBGContactsLayout);
        finalAppDomain = "https://findmyfriends.example";

        llm = new LinearLayoutManager(this);
        friendListBodyBGContactsLayout.setLayoutManager(llm);
        // The list grows and shrinks as contacts are added and swiped away, so its size is not
        // fixed.
        friendListBodyBGContactsLayout.setHasFixedSize(false);

        recyclerViewDataManager = new DataManager();
        friendListBodyBGContactsLayout.setAdapter(recyclerViewDataManager);

        friendListOpenContactsHelp = (TextView)findViewById(R.id.friendListOpenContactsHelp);

        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .addApi(Plus.API)
                .addScope(Plus.SCOPE_PLUS_LOGIN)
                .build();

        // connect is asynchronous. The result arrives later through this activity's
        // ConnectionCallbacks or OnConnectionFailedListener methods.
        mGoogleApiClient.connect();
        noInternetDialog();

        // globe emoji from KitKat on, a plain triangle on older versions
        if (currentApiVersion >= android.os.Build.VERSION_CODES.KITKAT) {
            ONLINE_SYMBOL = "\uD83C\uDF0D";
        } else {
            ONLINE_SYMBOL = "\u25B6";
        }

        r = getResources();
        // COMPLEX_UNIT_DIP multiplies by the display density. At density 3.0, 86 dp becomes 258
        // px.
        px86 = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                86,
                r.getDisplayMetrics());
        px80 = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                80,
                r.getDisplayMetrics());
        px15 = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                15,
                r.getDisplayMetrics());
        px50 = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                50,
                r.getDisplayMetrics());
        px65 = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                65,
                r.getDisplayMetrics());
        px4 = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                4,
                r.getDisplayMetrics());
        px2 = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                2,
                r.getDisplayMetrics());

        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        toastMsg = new Toast(FindMyFriendsMyFriendsList.this);
        // The custom toast is centered horizontally, 86 dp above the bottom edge, so it stays
        // clear of the FAB menu.
        toastMsg.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, (int) px86);
        toastMsg.setDuration(Toast.LENGTH_LONG);

        LayoutInflater inflater = getLayoutInflater();
        customToastLayout = inflater.inflate(R.layout.custom_toast,
                (ViewGroup) findViewById(R.id.toast_layout_root));
        toastText = (TextView) customToastLayout.findViewById(R.id.toastText);

        toastMsg.setView(customToastLayout);
        customToastLayout.setBackgroundResource(R.drawable.rounded_background_blue_toast);

        try {
            // Only versionCode is used. If the package lookup fails, appVersion stays 0 and
            // appVersionString is empty.
            pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            appVersion = pInfo.versionCode;
            appVersionString = String.valueOf(appVersion);
        } catch (PackageManager.NameNotFoundException ex) {
            appVersionString = "";
            myLog(tag, 2, "appVersionString is empty!");
            ex.printStackTrace();
        }

        currentApiVersion = android.os.Build.VERSION.SDK_INT;
        myLog(tag, 0, "currentApiVersion = " + currentApiVersion + ", appVersionString = " + appVersionString);

        // Base folder for the app's files on external storage. This only builds the path and
        // creates nothing.
        baseDirSD = Environment.getExternalStorageDirectory().getAbsolutePath() + "/FindMyFriendsData";
        mAdView = (AdView) findViewById(R.id.closeContactsAdView);

        // This uses reflection on a private ViewConfiguration field. Setting sHasPermanentMenuKey
        // to false makes the action bar show its overflow menu even on devices with a hardware
        // menu key. If the field does not exist, the exception is printed and onCreate continues.
        try {
            ViewConfiguration config = ViewConfiguration.get(this);
            Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
            if(menuKeyField != null) {
                menuKeyField.setAccessible(true);
                menuKeyField.setBoolean(config, false);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        currentApiVersion = android.os.Build.VERSION.SDK_INT;
        myLog(tag, 0, "currentApiVersion = " + currentApiVersion);

        // The action bar is static so other code can reach it. Like the dialogs, it is replaced on
        // every onCreate.
        mActionBar = getSupportActionBar();
        mActionBar.setIcon(R.drawable.users_action_bar);
        mActionBar.setDisplayHomeAsUpEnabled(true);
        mActionBar.setDisplayShowTitleEnabled(true);

        // Fixed at three entries, indexes 0 to 2.
        navigationItemsImages[0] = R.drawable.phone_icon;
        navigationItemsImages[1] = R.drawable.star_small;
        navigationItemsImages[2] = R.drawable.block;
        Drawable bGActionBarDrawable = getResources().getDrawable(R.drawable.background_blue);
        mActionBar.setBackgroundDrawable(bGActionBarDrawable);

        if (appLanguage == 1) {
            mActionBar.setTitle(getString(R.string.en_friendListShowBGContacts));
        } else if (appLanguage == 2) {
            mActionBar.setTitle(getString(R.string.el_friendListShowBGContacts));
        }

        Intent intent = getIntent();
        userName = userSettings.getString("userName", "");
        phoneUserId = userSettings.getString("phoneUserId", "");
        googlePlusUserId = userSettings.getString("googlePlusUserId", "");
        facebookUserId = userSettings.getString("facebookUserId", "");
        currentUserEmail = userSettings.getString("currentUserEmail", "");

        // Extras are read only when present. Otherwise activeFriendsEmails stays empty and
        // googleImageURLs stays the empty map created with the field.
        if ((intent != null) && (intent.hasExtra("activeFriendsEmails"))) {
            activeFriendsEmails = intent.getStringExtra("activeFriendsEmails");
        }

        if ((intent != null) && (intent.hasExtra("googleImageURLs"))) {
            // The extra is cast to HashMap. A serializable of another type would throw here.
            googleImageURLs = (HashMap) intent.getSerializableExtra("googleImageURLs");
        }

        closeContactsAddContactFABMenu = (FloatingActionMenu)findViewById(R.id.closeContactsAddContactFABMenu);
        // The FAB menu slides in from the right and slides out to the right.
        closeContactsAddContactFABMenu.setMenuButtonShowAnimation(AnimationUtils.loadAnimation(this,
                R.anim.fab_slide_in_from_right));
        closeContactsAddContactFABMenu.setMenuButtonHideAnimation(AnimationUtils.loadAnimation(this,
                R.anim.fab_slide_out_to_right));

        subscriptionEndDate = userSettings.getString("subscriptionEndDate", "");

        myLog(tag, 0, "toggle map, subscriptionEndDate = " + subscriptionEndDate);

        // check if user has active subscription
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

        Date strDate = null;
        try {
            strDate = sdf.parse(subscriptionEndDate);
            // Expired: the banner ad is shown. The FAB menu, the list and the help text are moved
            // up so the ad does not cover them.
            if (System.currentTimeMillis()  > strDate.getTime()) {
                AdRequest adRequest = new AdRequest.Builder()
                        .build();

                if (mAdView != null) {
                    mAdView.setEnabled(true);
                    mAdView.setVisibility(View.VISIBLE);
                    // Start loading the ad in the background.
                    mAdView.loadAd(adRequest);
                    mAdView.setAdListener(new AdListener() {
                    });
                }
                RelativeLayout.LayoutParams fabParams = new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                );
                myLog(tag, 0, "closeContactsAddContactFABMenu = "
                        + closeContactsAddContactFABMenu + ", fabParams = " + fabParams);
                // The FAB is placed 15 dp from the right and 65 dp from the bottom. At density 2.0
                // that is 30 px and 130 px.
                fabParams.setMargins((int) 0, (int) 0, (int) px15, (int) px65);
                fabParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                fabParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                closeContactsAddContactFABMenu.setLayoutParams(fabParams);

                RelativeLayout.LayoutParams scrollViewParams = new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
                );
                myLog(tag, 0, "friendListBodyBGContactsLayout = " + friendListBodyBGContactsLayout
                        + ", scrollViewParams = " + scrollViewParams);
                // The 50 dp bottom margin (100 px at density 2.0) keeps the last rows of the list
                // above the ad.
                scrollViewParams.setMargins((int) 0, (int) 0, (int) 0, (int) px50);
                friendListBodyBGContactsLayout.setLayoutParams(scrollViewParams);

                RelativeLayout.LayoutParams textViewParams = new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                );
                // Each value is cast to int before adding. At density 2.0 this is 100 + 30 * 2 =
                // 160 px above the bottom.
                textViewParams.setMargins((int) 0, (int) 0, (int) 0, (int) px50 + (int) px15 * 2);
                textViewParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                textViewParams.addRule(RelativeLayout.LEFT_OF, R.id.closeContactsAddContactFABMenu);
                friendListOpenContactsHelp.setLayoutParams(textViewParams);
            } else {
                if (mAdView != null) {
                    mAdView.setVisibility(View.GONE);
                }

                RelativeLayout.LayoutParams fabParams = new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                );
                myLog(tag, 0, "closeContactsAddContactFABMenu = "
                        + closeContactsAddContactFABMenu + ", fabParams = " + fabParams);
                fabParams.setMargins((int) 0, (int) 0, (int) px15, (int) px15);
                fabParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                fabParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                closeContactsAddContactFABMenu.setLayoutParams(fabParams);

                RelativeLayout.LayoutParams scrollViewParams = new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
                );
                myLog(tag, 0, "friendListBodyBGContactsLayout = " + friendListBodyBGContactsLayout
                        + ", scrollViewParams = " + scrollViewParams);
                scrollViewParams.setMargins((int) 0, (int) 0, (int) 0, (int) 0);
                friendListBodyBGContactsLayout.setLayoutParams(scrollViewParams);
            }
        } catch (ParseException e) {
            e.printStackTrace();

            if (mAdView != null) {
                mAdView.setVisibility(View.GONE);
            }
        }

        closeContactsFacebookContacts = (FloatingActionButton)findViewById(R.id.closeContactsFacebookContacts);
        closeContactsFacebookContacts.setOnClickListener(new FloatingActionButton.OnClickListener() {

            @Override
            public void onClick(View v) {
                closeContactsAddContactFABMenu.close(true);

                // checkInternetConnection is called with true. When it reports no connection, only
                // the toast is shown and nothing is loaded. showToastText receives both language
                // variants in either branch.
                if (!checkInternetConnection(true)) {
                    if (appLanguage == 1) {
                        showToastText(getString(R.string.en_noInternet), getString(R.string.el_noInternet));
                    } else {
                        showToastText(getString(R.string.en_noInternet), getString(R.string.el_noInternet));
                    }
                } else {
                    // With no current access token the user is sent to log in first. With a token,
                    // the Facebook friends are shown straight away.
                    if (AccessToken.getCurrentAccessToken() == null) {
                        // facebookLoginManager is assigned later in onCreate. This handler only
                        // runs on a click, which cannot happen before onCreate returns, so the
                        // field is set by then. The login result is delivered through
                        // facebookCallbackManager to mFacebookCallback, not here.
                        facebookLoginManager.logInWithReadPermissions(FindMyFriendsMyFriendsList.this, Arrays.asList("user_friends", "public_profile"));
                    } else {
                        enabledDomain = "Facebook";
                        showDomainContacts();
                    }
                }
            }
        });

        sendingNotification = new Dialog(FindMyFriendsMyFriendsList.this);
        sendingNotification.requestWindowFeature(Window.FEATURE_NO_TITLE);
        sendingNotification.setContentView(R.layout.custom_dialog_progress_indeterminate_layout);
        ((ImageView) sendingNotification.findViewById(R.id.customDialogTopImage)).
                setImageResource(R.drawable.attention);
        ((ProgressBar) sendingNotification.findViewById(R.id.customDialogProgressIndeterminate))
                .getIndeterminateDrawable()
                .setColorFilter(getResources().getColor(R.color.fab_material_blue_500),
                        PorterDuff.Mode.SRC_IN);

        if (appLanguage == 1) {
            ((TextView) sendingNotification.findViewById(R.id.customDialogTitle)).setText(getString(R.string.en_WaitForLocationFix2));
            ((TextView) sendingNotification.findViewById(R.id.customDialogMessage)).setText(getString(R.string.en_sendingNotification));
        } else if (appLanguage == 2) {
            ((TextView) sendingNotification.findViewById(R.id.customDialogTitle)).setText(getString(R.string.el_WaitForLocationFix2));
            ((TextView) sendingNotification.findViewById(R.id.customDialogMessage)).setText(getString(R.string.el_sendingNotification));
        }

        // Cannot be cancelled, so the dialog stays up until the send thread dismisses it.
        sendingNotification.setCancelable(false);

        getEmailFriends = new Dialog(FindMyFriendsMyFriendsList.this);
        getEmailFriends.requestWindowFeature(Window.FEATURE_NO_TITLE);
        getEmailFriends.setContentView(R.layout.custom_dialog_progress_horizontal_layout);
        ((ImageView) getEmailFriends.findViewById(R.id.customDialogTopImage)).
                setImageResource(R.drawable.attention);

        if (appLanguage == 1) {
            ((TextView) getEmailFriends.findViewById(R.id.customDialogTitle)).setText(getString(R.string.en_WaitForLocationFix2));
            ((TextView) getEmailFriends.findViewById(R.id.customDialogMessage)).setText(getString(R.string.en_GettingFriendsList9));
        } else if (appLanguage == 2) {
            ((TextView) getEmailFriends.findViewById(R.id.customDialogTitle)).setText(getString(R.string.el_WaitForLocationFix2));
            ((TextView) getEmailFriends.findViewById(R.id.customDialogMessage)).setText(getString(R.string.el_GettingFriendsList9));
        }

        // Cancelling also sets emailLookupCanceled, which stops a contact scan that is running.
        getEmailFriends.setCancelable(true);
        getEmailFriends.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                if (getEmailFriends != null) {
                    getEmailFriends.dismiss();
                }

                if (appLanguage == 1) {
                    showToastText(getString(R.string.en_TryLater), getString(R.string.el_TryLater));
                } else {
                    showToastText(getString(R.string.en_TryLater), getString(R.string.el_TryLater));
                }

                emailLookupCanceled = true;
                myLog(tag, 0, "getEmailFriends, emailLookupCanceled = " + emailLookupCanceled);
            }
        });

        getEmailFriends2 = new Dialog(FindMyFriendsMyFriendsList.this);
        getEmailFriends2.requestWindowFeature(Window.FEATURE_NO_TITLE);
        getEmailFriends2.setContentView(R.layout.custom_dialog_progress_indeterminate_layout);
        ((ImageView) getEmailFriends2.findViewById(R.id.customDialogTopImage)).
                setImageResource(R.drawable.attention);
        ((ProgressBar) getEmailFriends2.findViewById(R.id.customDialogProgressIndeterminate))
                .getIndeterminateDrawable()
                .setColorFilter(getResources().getColor(R.color.fab_material_blue_500),
                        PorterDuff.Mode.SRC_IN);

        if (appLanguage == 1) {
            ((TextView) getEmailFriends2.findViewById(R.id.customDialogTitle)).setText(getString(R.string.en_WaitForLocationFix2));
            ((TextView) getEmailFriends2.findViewById(R.id.customDialogMessage)).setText(getString(R.string.en_GettingFriendsList9));
        } else if (appLanguage == 2) {
            ((TextView) getEmailFriends2.findViewById(R.id.customDialogTitle)).setText(getString(R.string.el_WaitForLocationFix2));
            ((TextView) getEmailFriends2.findViewById(R.id.customDialogMessage)).setText(getString(R.string.el_GettingFriendsList9));
        }

        // Same cancel behavior as getEmailFriends: toast plus emailLookupCanceled.
        getEmailFriends2.setCancelable(true);
        getEmailFriends2.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                if (getEmailFriends2 != null) {
                    getEmailFriends2.dismiss();
                }

                if (appLanguage == 1) {
                    showToastText(getString(R.string.en_TryLater), getString(R.string.el_TryLater));
                } else {
                    showToastText(getString(R.string.en_TryLater), getString(R.string.el_TryLater));
                }

                emailLookupCanceled = true;
                myLog(tag, 0, "getEmailFriends2, emailLookupCanceled = " + emailLookupCanceled);
            }
        });

        closeContactsGoogleContacts = (FloatingActionButton)findViewById(R.id.closeContactsGoogleContacts);
        closeContactsGoogleContacts.setOnClickListener(new FloatingActionButton.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeContactsAddContactFABMenu.close(true);

                if (!checkInternetConnection(true)) {
                    if (appLanguage == 1) {
                        showToastText(getString(R.string.en_noInternet), getString(R.string.el_noInternet));
                    } else {
                        showToastText(getString(R.string.en_noInternet), getString(R.string.el_noInternet));
                    }
                } else {
                    enabledDomain = "Google+";

                    // An empty googlePlusListJSON means nothing has been fetched yet, so the
                    // friends are requested. A non-empty or null list goes straight to
                    // showDomainContacts with the progress dialog shown. The list is static, so a
                    // fetched list is reused by later instances of this activity in the same
                    // process.
                    if (googlePlusListJSON != null) {
                        if (googlePlusListJSON.length() == 0) {
                            getGooglePlusUserFriends();
                        } else {
                            // getGooglePlusFriends is created near the end of onCreate. Like the
                            // other dialogs used inside click handlers, it exists by the time any
                            // click arrives.
                            showMyDialog(FindMyFriendsMyFriendsList.this, getGooglePlusFriends);
                            showDomainContacts();
                        }
                    } else {
                        showMyDialog(FindMyFriendsMyFriendsList.this, getGooglePlusFriends);
                        showDomainContacts();
                    }
                }
            }
        });

        closeContactsEmailContacts = (FloatingActionButton)findViewById(R.id.closeContactsEmailContacts);
        closeContactsEmailContacts.setOnClickListener(new FloatingActionButton.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeContactsAddContactFABMenu.close(true);

                if (!checkInternetConnection(true)) {
                    if (appLanguage == 1) {
                        showToastText(getString(R.string.en_noInternet), getString(R.string.el_noInternet));
                    } else {
                        showToastText(getString(R.string.en_noInternet), getString(R.string.el_noInternet));
                    }
                } else {
                    enabledDomain = "Email";

                    // Three choices: positive types one address, negative builds the list from the
                    // contacts, and neutral cancels.
                    final Dialog importMethodDialog = new Dialog(FindMyFriendsMyFriendsList.this);
                    importMethodDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    importMethodDialog.setContentView(R.layout.custom_dialog_layout);
                    ((ImageView) importMethodDialog.findViewById(R.id.customDialogTopImage)).
                            setImageResource(R.drawable.email2);
                    String title = "";
                    String message = "";
                    String cancelStr = "";
                    String writeEmailStr = "";
                    String makeListStr = "";

                    if (appLanguage == 1) {
                        title = getString(R.string.en_bgContactsImportEmailContactTitle);
                        message = getString(R.string.en_bgContactsImportEmailContact);
                        writeEmailStr = getString(R.string.en_bgContactsImportEmailWriteEmail);
                        makeListStr = getString(R.string.en_bgContactsImportEmailCreateList);
                        cancelStr = getString(R.string.en_Cancel);
                    } else if (appLanguage == 2) {
                        title = getString(R.string.el_bgContactsImportEmailContactTitle);
                        message = getString(R.string.el_bgContactsImportEmailContact);
                        writeEmailStr = getString(R.string.el_bgContactsImportEmailWriteEmail);
                        makeListStr = getString(R.string.el_bgContactsImportEmailCreateList);
                        cancelStr = getString(R.string.el_Cancel);
                    }

                    ((TextView) importMethodDialog.findViewById(R.id.customDialogTitle)).
                            setText(title);
                    ((TextView) importMethodDialog.findViewById(R.id.customDialogMessage)).
                            setText(message);
                    ((TextView) importMethodDialog.findViewById(R.id.customDialogPositiveBtn)).
                            setText(writeEmailStr.toUpperCase());
                    ((TextView) importMethodDialog.findViewById(R.id.customDialogPositiveBtn))
                            .setOnClickListener(new TextView.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    myLog(tag, 0, "customDialogPositiveBtn button");
                                    importMethodDialog.dismiss();

                                    final Dialog writeEmailDialog = new Dialog(FindMyFriendsMyFriendsList.this);
                                    // The write-email dialog cannot be cancelled. Back returns to
                                    // importMethodDialog, and Cancel just closes the dialog and
                                    // the keyboard.
                                    writeEmailDialog.setCancelable(false);
                                    writeEmailDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                    writeEmailDialog.setContentView(R.layout.custom_dialog_edit_text_layout);
                                    ((ImageView) writeEmailDialog.findViewById(R.id.customDialogTopImage)).
                                            setImageResource(R.drawable.text_icon_white);

                                    String cancelTmp = "";
                                    String backlTmp = "";
                                    String title = "";
                                    String message = "";

                                    if (appLanguage == 1) {
                                        title = getString(R.string.en_bgContactsImportEmailWriteEmailDialogTitle);
                                        message = getString(R.string.en_bgContactsImportEmailWriteEmailDialogText);
                                        cancelTmp = getString(R.string.en_Cancel);
                                        backlTmp = getString(R.string.en_back);
                                    } else if (appLanguage == 2) {
                                        title = getString(R.string.el_bgContactsImportEmailWriteEmailDialogTitle);
                                        message = getString(R.string.el_bgContactsImportEmailWriteEmailDialogText);
                                        cancelTmp = getString(R.string.el_Cancel);
                                        backlTmp = getString(R.string.el_back);
                                    }

                                    ((TextView) writeEmailDialog.findViewById(R.id.customDialogTitle)).
                                            setText(title);
                                    ((TextView) writeEmailDialog.findViewById(R.id.customDialogMessage)).
                                            setText(message);

                                    final EditText writeEmailEditText = (EditText) writeEmailDialog.findViewById(R.id.customDialogEditText);
                                    writeEmailEditText.setOnFocusChangeListener(new EditText.OnFocusChangeListener() {
                                        @Override
                                        public void onFocusChange(View v, boolean hasFocus) {
                                            if (hasFocus) {
                                                writeEmailDialog.getWindow().setSoftInputMode(
                                                        WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                                            }
                                        }
                                    });
                                    // Email keyboard variation for the address field.
                                    writeEmailEditText.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);

                                    ((TextView) writeEmailDialog.findViewById(R.id.customDialogNeutralBtn)).
                                            setText(backlTmp.toUpperCase());
                                    ((TextView) writeEmailDialog.findViewById(R.id.customDialogNeutralBtn))
                                            .setOnClickListener(new TextView.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    myLog(tag, 0, "customDialogNeutralBtn button");
                                                    writeEmailDialog.dismiss();
                                                    writeEmailEditText.clearFocus();
                                                    // hide keyboard
                                                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                                                    imm.hideSoftInputFromWindow(writeEmailEditText.getWindowToken(), 0);
                                                    // Back reopens the import-method choice, which was
                                                    // only dismissed and still holds its texts and
                                                    // listeners.
                                                    showMyDialog(FindMyFriendsMyFriendsList.this, importMethodDialog);
                                                }
                                            });

                                    ((TextView) writeEmailDialog.findViewById(R.id.customDialogNegativeBtn)).
                                            setText(cancelTmp.toUpperCase());
                                    ((TextView) writeEmailDialog.findViewById(R.id.customDialogNegativeBtn))
                                            .setOnClickListener(new TextView.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    myLog(tag, 0, "customDialogNegativeBtn button");
                                                    writeEmailDialog.dismiss();
                                                    writeEmailEditText.clearFocus();
                                                    // hide keyboard
                                                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                                                    imm.hideSoftInputFromWindow(writeEmailEditText.getWindowToken(), 0);
                                                }
                                            });

                                    ((TextView) writeEmailDialog.findViewById(R.id.customDialogPositiveBtn)).
                                            setText("OK".toUpperCase());
                                    ((TextView) writeEmailDialog.findViewById(R.id.customDialogPositiveBtn))
                                            .setOnClickListener(new TextView.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    myLog(tag, 0, "customDialogPositiveBtn button");
                                                    writeEmailDialog.dismiss();

                                                    // The write-email dialog closes before the check. An
                                                    // empty address shows a toast and starts no lookup.
                                                    if (writeEmailEditText.getText().toString().length() == 0) {
                                                        if (appLanguage == 1) {
                                                            showToastText(getString(R.string.en_emailIsNotCorrect), getString(R.string.el_emailIsNotCorrect));
                                                        } else {
                                                            showToastText(getString(R.string.en_emailIsNotCorrect), getString(R.string.el_emailIsNotCorrect));
                                                        }
                                                    } else {
                                                        if (appLanguage == 1) {
                                                            ((TextView) checkIfEmailExistsPD.findViewById(R.id.customDialogTitle)).setText(getString(R.string.en_friendListWaitAMoment));
                                                            ((TextView) checkIfEmailExistsPD.findViewById(R.id.customDialogMessage)).setText(getString(R.string.en_friendListFriendCheckingEmail));
                                                        } else if (appLanguage == 2) {
                                                            ((TextView) checkIfEmailExistsPD.findViewById(R.id.customDialogTitle)).setText(getString(R.string.el_friendListWaitAMoment));
                                                            ((TextView) checkIfEmailExistsPD.findViewById(R.id.customDialogMessage)).setText(getString(R.string.el_friendListFriendCheckingEmail));
                                                        }

                                                        // checkIfEmailExistsPD is created later in onCreate.
                                                        // The title and message are set here on every use
                                                        // because the dialog is built without them.
                                                        showMyDialog(FindMyFriendsMyFriendsList.this, checkIfEmailExistsPD);

                                                        Runnable checkEmailRunnable = new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                // This runs on checkEmailThread, off the UI thread.
                                                                // As the branches below use the reply: null is
                                                                // reported as no internet, element 0 equal to "-1"
                                                                // as an incorrect address, and anything else accepts
                                                                // the address and logs element 1.
                                                                final String[] tmpReply = checkUserEmail(writeEmailEditText.getText().toString());

                                                                String[] tmpReply2 = tmpReply;

                                                                myLog(tag, 0, "tmpReply2 = " + tmpReply2);

                                                                // No reply. The no-internet toast is shown and the
                                                                // user is returned to the import-method choice.
                                                                if (tmpReply == null) {
                                                                    runOnUiThread(new Runnable() {
                                                                        @Override
                                                                        public void run() {
                                                                            if (appLanguage == 1) {
                                                                                showToastText(getString(R.string.en_noInternet), getString(R.string.el_noInternet));
                                                                            } else {
                                                                                showToastText(getString(R.string.en_noInternet), getString(R.string.el_noInternet));
                                                                            }

                                                                            checkIfEmailExistsPD.dismiss();
                                                                            showMyDialog(FindMyFriendsMyFriendsList.this, importMethodDialog);
                                                                        }
                                                                    });
                                                                } else if (!tmpReply[0].equals("-1")) {
                                                                    myLog(tag, 0, "tmpReply2[0] = " + tmpReply2[0]
                                                                            + ", tmpReply2[1] = " + tmpReply2[1]);

                                                                    // Views may only be changed on the UI thread, so the
                                                                    // progress message is updated through runOnUiThread
                                                                    // while the scan continues on this thread.
                                                                    runOnUiThread(new Runnable() {
                                                                        @Override
                                                                        public void run() {
                                                                            if (appLanguage == 1) {
                                                                                ((TextView) checkIfEmailExistsPD.findViewById(R.id.customDialogMessage)).setText(getString(R.string.en_friendListFriendCheckingIfEmailIsLocal));
                                                                            } else if (appLanguage == 2) {
                                                                                ((TextView) checkIfEmailExistsPD.findViewById(R.id.customDialogMessage)).setText(getString(R.string.el_friendListFriendCheckingIfEmailIsLocal));
                                                                            }
                                                                        }
                                                                    });

                                                                    // search the email in the phone contacts
                                                                    Bitmap tmpContactPhoto = null;
                                                                    ContentResolver cr = getContentResolver();
                                                                    // Every contact is read first, and then one email
                                                                    // query is made per contact. The cost of the scan
                                                                    // grows with the size of the address book.
                                                                    Cursor cur = cr.query(ContactsContract.Contacts.CONTENT_URI,
                                                                            null, null, null, null);
                                                                    boolean contactFound = false;

                                                                    if (cur.getCount() > 0) {
                                                                        while (cur.moveToNext()) {
                                                                            // The flag is set by the cancel listeners of
                                                                            // checkIfEmailExistsPD, getEmailFriends and
                                                                            // getEmailFriends2. It is checked before each
                                                                            // contact and each email row. On abort it is
                                                                            // cleared, so the next lookup starts uncanceled, and
                                                                            // emailListJSON is emptied. Cancelling during
                                                                            // checkUserEmail does not stop that call; the scan
                                                                            // that follows stops at its first row.
                                                                            if (emailLookupCanceled) {
                                                                                emailLookupCanceled = false;
                                                                                emailListJSON = new JSONArray();

                                                                                myLog(tag, 0,
                                                                                        "aborting email iteration..., emailLookupCanceled = "
                                                                                                + emailLookupCanceled);
                                                                                return;
                                                                            }

                                                                            String id = cur.getString(
                                                                                    cur.getColumnIndex(ContactsContract.Contacts._ID));
                                                                            Cursor cur1 = cr.query(
                                                                                    ContactsContract.CommonDataKinds.Email.CONTENT_URI, null,
                                                                                    ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?",
                                                                                    new String[]{id}, null);
                                                                            while (cur1.moveToNext()) {
                                                                                // Same cancel check inside the email rows of one
                                                                                // contact, so a contact with many addresses can also
                                                                                // be interrupted.
                                                                                if (emailLookupCanceled) {
                                                                                    emailLookupCanceled = false;
                                                                                    emailListJSON = new JSONArray();

                                                                                    myLog(tag, 0,
                                                                                            "aborting email iteration..., emailLookupCanceled = "
                                                                                                    + emailLookupCanceled);
                                                                                    return;
                                                                                }
                                                                                String email = cur1.getString(
                                                                                        cur1.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));

                                                                                // This is an exact, case-sensitive comparison with
                                                                                // the typed text, so "Ann@x" does not match "ann@x".
                                                                                if (email.equals(writeEmailEditText.getText().toString())) {
                                                                                    String photoURI = cur1.getString(
                                                                                            cur1.getColumnIndex(ContactsContract.CommonDataKinds.Email.PHOTO_URI));
                                                                                    tmpContactPhoto = getEmailPicture(photoURI);
                                                                                    contactFound = true;
                                                                                    // break leaves only this contact's email loop. The
                                                                                    // outer loop keeps going, so a later contact with
                                                                                    // the same address replaces tmpContactPhoto.
                                                                                    break;
                                                                                }
                                                                            }
                                                                            cur1.close();
                                                                        }
                                                                        cur.close();
                                                                    }

                                                                    // No contact with this address was found, so the
                                                                    // bundled phone_photo drawable becomes the picture.
                                                                    if (!contactFound) {
                                                                        myLog(tag, 1, "adding close contact to db from new chat, network = email");
                                                                        tmpContactPhoto = BitmapFactory.decodeResource(getResources(),
                                                                                R.drawable.phone_photo);
                                                                    }

                                                                    // A final copy lets the UI-thread runnable and the
                                                                    // nickname handler below capture the chosen photo.
                                                                    final Bitmap foundContactPhoto = tmpContactPhoto;

                                                                    runOnUiThread(new Runnable() {
                                                                        @Override
                                                                        public void run() {
                                                                            if (appLanguage == 1) {
                                                                                showToastText(getString(R.string.en_emailIsCorrect), getString(R.string.el_emailIsCorrect));
                                                                            } else {
                                                                                showToastText(getString(R.string.en_emailIsCorrect), getString(R.string.el_emailIsCorrect));
                                                                            }

                                                                            checkIfEmailExistsPD.dismiss();
                                                                            writeEmailEditText.clearFocus();
                                                                            // hide keyboard
                                                                            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                                                                            imm.hideSoftInputFromWindow(writeEmailEditText.getWindowToken(), 0);

                                                                            // This check is keyed by the typed email. An address
                                                                            // already stored as a close contact is not added
                                                                            // again; the toast names the network it was saved
                                                                            // under.
                                                                            boolean tmpCheckIfCloseContactIsAdded = db.checkIfCloseContactExists(writeEmailEditText.getText().toString());

                                                                            if (tmpCheckIfCloseContactIsAdded == false) {
                                                                                // The nickname dialog cannot be cancelled by back or
                                                                                // outside taps. Only its two buttons close it.
                                                                                final Dialog setNicknameDialog = new Dialog(FindMyFriendsMyFriendsList.this);
                                                                                setNicknameDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                                                                setNicknameDialog.setContentView(R.layout.custom_dialog_edit_text_layout);
                                                                                ((ImageView) setNicknameDialog.findViewById(R.id.customDialogTopImage)).
                                                                                        setImageResource(R.drawable.text_icon_white);

                                                                                setNicknameDialog.setCancelable(false);
                                                                                String cancelTmp = "";
                                                                                String title = "";
                                                                                String message = "";

                                                                                if (appLanguage == 1) {
                                                                                    title = getString(R.string.en_mapViewNicknameTitle);
                                                                                    message = getString(R.string.en_friendListMapViewNickNameMsg);
                                                                                    cancelTmp = getString(R.string.en_Cancel);
                                                                                } else if (appLanguage == 2) {
                                                                                    title = getString(R.string.el_mapViewNicknameTitle);
                                                                                    message = getString(R.string.el_friendListMapViewNickNameMsg);
                                                                                    cancelTmp = getString(R.string.el_Cancel);
                                                                                }

                                                                                ((TextView) setNicknameDialog.findViewById(R.id.customDialogTitle)).
                                                                                        setText(title);
                                                                                ((TextView) setNicknameDialog.findViewById(R.id.customDialogMessage)).
                                                                                        setText(message);

                                                                                final EditText nicknameEditText = (EditText) setNicknameDialog.findViewById(R.id.customDialogEditText);
                                                                                InputFilter[] FilterArray = new InputFilter[1];
                                                                                FilterArray[0] = new InputFilter.LengthFilter(25);
                                                                                nicknameEditText.setFilters(FilterArray);
                                                                                nicknameEditText.setOnFocusChangeListener(new EditText.OnFocusChangeListener() {
                                                                                    @Override
                                                                                    public void onFocusChange(View v, boolean hasFocus) {
                                                                                        if (hasFocus) {
                                                                                            setNicknameDialog.getWindow().setSoftInputMode(
                                                                                                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                                                                                        }
                                                                                    }
                                                                                });
                                                                                nicknameEditText.setInputType(InputType.TYPE_CLASS_TEXT);
                                                                                // setFilters replaces the whole filter array. After
                                                                                // this line, filterSpecialCharacters is the only
                                                                                // filter on nicknameEditText.
                                                                                nicknameEditText.setFilters(new InputFilter[]{filterSpecialCharacters});

                                                                                ((TextView) setNicknameDialog.findViewById(R.id.customDialogNegativeBtn)).
                                                                                        setText(cancelTmp.toUpperCase());
                                                                                ((TextView) setNicknameDialog.findViewById(R.id.customDialogNegativeBtn))
                                                                                        .setOnClickListener(new TextView.OnClickListener() {
                                                                                            @Override
                                                                                            public void onClick(View v) {
                                                                                                myLog(tag, 0, "customDialogNegativeBtn button");
                                                                                                setNicknameDialog.dismiss();
                                                                                                savingCloseContactPD.dismiss();
                                                                                                nicknameEditText.clearFocus();
                                                                                                // hide keyboard
                                                                                                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                                                                                                imm.hideSoftInputFromWindow(nicknameEditText.getWindowToken(), 0);
                                                                                            }
                                                                                        });

                                                                                ((TextView) setNicknameDialog.findViewById(R.id.customDialogPositiveBtn)).
                                                                                        setText("OK".toUpperCase());
                                                                                ((TextView) setNicknameDialog.findViewById(R.id.customDialogPositiveBtn))
                                                                                        .setOnClickListener(new TextView.OnClickListener() {
                                                                                            @Override
                                                                                            public void onClick(View v) {
                                                                                                myLog(tag, 0, "customDialogPositiveBtn button");
                                                                                                // The dialog closes before the nickname is checked.
                                                                                                // An empty nickname shows a toast and saves nothing,
                                                                                                // so the user has to start the email flow again.
                                                                                                setNicknameDialog.dismiss();

                                                                                                if (nicknameEditText.getText().toString().length() == 0) {
                                                                                                    if (appLanguage == 1) {
                                                                                                        showToastText(getString(R.string.en_friendListFriendEditNameMsg),
                                                                                                                getString(R.string.el_friendListFriendEditNameMsg));
                                                                                                    } else {
                                                                                                        showToastText(getString(R.string.en_friendListFriendEditNameMsg),
                                                                                                                getString(R.string.el_friendListFriendEditNameMsg));
                                                                                                    }
                                                                                                } else {
                                                                                                    final Bitmap tmpContactPhoto2 = foundContactPhoto;

                                                                                                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                                                                                                    // PNG is lossless, so the quality argument of 100
                                                                                                    // has no effect. The full-size photo is stored, and
                                                                                                    // the rounded version is used only for the card.
                                                                                                    tmpContactPhoto2.compress(Bitmap.CompressFormat.PNG, 100, stream);
                                                                                                    byte[] tmpContactPhotoByteArray = stream.toByteArray();

                                                                                                    // The shared database may have been closed
                                                                                                    // elsewhere, so it is reopened before any write.
                                                                                                    if (!db.isOpen()) {
                                                                                                        db.open();
                                                                                                    }
                                                                                                    // The email is passed as both the id and the email
                                                                                                    // of the close contact. That is why the same address
                                                                                                    // can later be used to look it up and delete it.
                                                                                                    db.addCloseContactToDB(writeEmailEditText.getText().toString(),
                                                                                                            writeEmailEditText.getText().toString(),
                                                                                                            nicknameEditText.getText().toString(),
                                                                                                            enabledDomain,
                                                                                                            "enabled", "", "", tmpContactPhotoByteArray);
                                                                                                    String openedChatVisibility = db.getOpenedChatVisibility(writeEmailEditText.getText().toString());

                                                                                                    // If an opened chat already exists for this address,
                                                                                                    // it is replaced but keeps its visibility value. A
                                                                                                    // new entry starts with "0".
                                                                                                    if (openedChatVisibility.length() > 0) {
                                                                                                        db.deleteOpenedChat(writeEmailEditText.getText().toString());
                                                                                                        db.addOpenedChatToDB(writeEmailEditText.getText().toString(),
                                                                                                                nicknameEditText.getText().toString(),
                                                                                                                enabledDomain,
                                                                                                                writeEmailEditText.getText().toString(),
                                                                                                                openedChatVisibility);
                                                                                                    } else {
                                                                                                        db.addOpenedChatToDB(writeEmailEditText.getText().toString(),
                                                                                                                nicknameEditText.getText().toString(),
                                                                                                                enabledDomain,
                                                                                                                writeEmailEditText.getText().toString(),
                                                                                                                "0");
                                                                                                    }

                                                                                                    // A JSONException only skips the JSON entry. The
                                                                                                    // database row and the list card are still added
                                                                                                    // below.
                                                                                                    JSONObject closeFriend = new JSONObject();
                                                                                                    try {
                                                                                                        closeFriend.put("name", nicknameEditText.getText().toString());
                                                                                                        closeFriend.put("email", writeEmailEditText.getText().toString());
                                                                                                        closeFriend.put("id", writeEmailEditText.getText().toString());
                                                                                                        // network is always "Close contacts". The source
                                                                                                        // (Facebook, Google+ or Email) is kept in
                                                                                                        // original_network.
                                                                                                        closeFriend.put("network", "Close contacts");
                                                                                                        closeFriend.put("original_network", enabledDomain);
                                                                                                        closeContactsListJSON.put(closeFriend);
                                                                                                        // The JSON list is re-sorted by "name" after every
                                                                                                        // addition, so closeContactsListJSON stays ordered
                                                                                                        // like the on-screen list.
                                                                                                        closeContactsListJSON = sortJsonArrayWithField(closeContactsListJSON, "name");
                                                                                                    } catch (JSONException e) {
                                                                                                        e.printStackTrace();
                                                                                                    }

                                                                                                    CloseContactCard tmpCloseContact = new CloseContactCard(
                                                                                                            roundedBitmap(tmpContactPhoto2),
                                                                                                            nicknameEditText.getText().toString(),
                                                                                                            enabledDomain,
                                                                                                            "enabled",
                                                                                                            writeEmailEditText.getText().toString(),
                                                                                                            writeEmailEditText.getText().toString());

                                                                                                    // insert at the sorted position
                                                                                                    if (myCloseContactsArrayList.size() != 0) {
                                                                                                        boolean contactInserted = false;

                                                                                                        for (int k = 0; k < myCloseContactsArrayList.size(); k++) {
                                                                                                            myLog(tag, 0, "myCloseContactsArrayList(" + k + ") = "
                                                                                                                    + myCloseContactsArrayList.get(k).getCContactName()
                                                                                                                    + ", nicknameEditText = " + nicknameEditText.getText().toString());
                                                                                                            // New cards go before the first existing name that
                                                                                                            // compares greater, which keeps
                                                                                                            // myCloseContactsArrayList in name order. Example:
                                                                                                            // the list is ["Anna", "Chris"] and the new name is
                                                                                                            // "Bob". k=0 gives "Anna" < "Bob", k=1 gives "Chris"
                                                                                                            // > "Bob", so "Bob" is inserted at 1.
                                                                                                            // String.compareTo is case-sensitive, so "bob" would
                                                                                                            // sort after "Zoe".
                                                                                                            int tmpCompareResult =
                                                                                                                    myCloseContactsArrayList.get(k).getCContactName().
                                                                                                                            compareTo(nicknameEditText.getText().toString());
                                                                                                            myLog(tag, 0, "tmpCompareResult = " + tmpCompareResult);

                                                                                                            // Only a strictly greater name stops the scan. A new
                                                                                                            // card with a name equal to an existing one
                                                                                                            // therefore lands after all cards with that name.
                                                                                                            if (tmpCompareResult > 0) {
                                                                                                                myCloseContactsArrayList.add(k, tmpCloseContact);
                                                                                                                recyclerViewDataManager.notifyItemInserted(k);
                                                                                                                recyclerViewDataManager.notifyDataSetChanged();
                                                                                                                llm.scrollToPosition(k);
                                                                                                                contactInserted = true;
                                                                                                                break;
                                                                                                            }
                                                                                                        }

                                                                                                        myLog(tag, 0, "contactInserted = " + contactInserted);

                                                                                                        // No existing name sorts after the new one, so the
                                                                                                        // card goes at the end.
                                                                                                        if (!contactInserted) {
                                                                                                            myCloseContactsArrayList.add(tmpCloseContact);
                                                                                                            recyclerViewDataManager.notifyDataSetChanged();
                                                                                                            llm.scrollToPosition(myCloseContactsArrayList.size());
                                                                                                        }
                                                                                                    } else {
                                                                                                        // An empty list needs no search; the first card is
                                                                                                        // simply appended.
                                                                                                        myCloseContactsArrayList.add(tmpCloseContact);
                                                                                                        recyclerViewDataManager.notifyDataSetChanged();
                                                                                                    }

                                                                                                    // This dismisses savingCloseContactPD whether or not
                                                                                                    // it is showing.
                                                                                                    savingCloseContactPD.dismiss();

                                                                                                    if (appLanguage == 1) {
                                                                                                        showToastText(getString(R.string.en_closeContactSaved),
                                                                                                                getString(R.string.el_closeContactSaved));
                                                                                                    } else {
                                                                                                        showToastText(getString(R.string.en_closeContactSaved),
                                                                                                                getString(R.string.el_closeContactSaved));
                                                                                                    }

                                                                                                    // show dialog about informing new close contact
                                                                                                    final Dialog informNewContactDialog = new Dialog(FindMyFriendsMyFriendsList.this);
                                                                                                    informNewContactDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                                                                                    informNewContactDialog.setContentView(R.layout.custom_dialog_layout);
                                                                                                    ((ImageView) informNewContactDialog.findViewById(R.id.customDialogTopImage)).
                                                                                                            setImageResource(R.drawable.send_gcm_callout_white);

                                                                                                    String yesBtn = "";
                                                                                                    String noBtn = "";
                                                                                                    String title = "";
                                                                                                    String message = "";

                                                                                                    if (appLanguage == 1) {
                                                                                                        title = getString(R.string.en_friendListMapViewSendInvitationTitle);
                                                                                                        message = getString(R.string.en_friendListMapViewSendInvitationText)
                                                                                                                + " " + nicknameEditText.getText().toString() + " "
                                                                                                                + getString(R.string.en_friendListMapViewSendInvitationText2);
                                                                                                        yesBtn = getString(R.string.en_yes);
                                                                                                        noBtn = getString(R.string.en_no);
                                                                                                    } else if (appLanguage == 2) {
                                                                                                        title = getString(R.string.el_friendListMapViewSendInvitationTitle);
                                                                                                        message = getString(R.string.el_friendListMapViewSendInvitationText)
                                                                                                                + " " + nicknameEditText.getText().toString() + " "
                                                                                                                + getString(R.string.el_friendListMapViewSendInvitationText2);
                                                                                                        yesBtn = getString(R.string.el_yes);
                                                                                                        noBtn = getString(R.string.el_no);
                                                                                                    }

                                                                                                    ((TextView) informNewContactDialog.findViewById(R.id.customDialogTitle)).
                                                                                                            setText(title);
                                                                                                    ((TextView) informNewContactDialog.findViewById(R.id.customDialogMessage)).
                                                                                                            setText(message);
                                                                                                    ((TextView) informNewContactDialog.findViewById(R.id.customDialogPositiveBtn)).
                                                                                                            setText(yesBtn.toUpperCase());
                                                                                                    ((TextView) informNewContactDialog.findViewById(R.id.customDialogPositiveBtn))
                                                                                                            .setOnClickListener(new TextView.OnClickListener() {
                                                                                                                @Override
                                                                                                                public void onClick(View v) {
                                                                                                                    myLog(tag, 0, "customDialogPositiveBtn button");
                                                                                                                    // The invitation is sent on its own thread because
                                                                                                                    // sendGCMMsg works over the network. The result
                                                                                                                    // toast and the dismissal of sendingNotification are
                                                                                                                    // posted back to the UI thread.
                                                                                                                    informNewContactDialog.dismiss();

                                                                                                                    Runnable sendNotificationRunnable = new Runnable() {
                                                                                                                        @Override
                                                                                                                        public void run() {
                                                                                                                            String imageURLToSend = "";


                                                                                                                            // enabledDomain is read when this thread runs, not
                                                                                                                            // when the button was tapped. Facebook prefers the
                                                                                                                            // Facebook picture and falls back to the Google+
                                                                                                                            // one. Google+ and Email send the Google+ picture.
                                                                                                                            // Any other domain sends an empty URL.
                                                                                                                            if (enabledDomain.contains("Facebook")) {
                                                                                                                                String tmpFBImageURL = userSettings.getString("facebookUserImageURL", "");

                                                                                                                                if (tmpFBImageURL.length() > 0) {
                                                                                                                                    imageURLToSend = tmpFBImageURL;
                                                                                                                                } else {
                                                                                                                                    imageURLToSend = userSettings.getString("googlePlusUserImageURL", "");
                                                                                                                                }
                                                                                                                            } else if (enabledDomain.contains("Google")) {
                                                                                                                                imageURLToSend = userSettings.getString("googlePlusUserImageURL", "");
                                                                                                                            } else if (enabledDomain.contains("Email")) {
                                                                                                                                imageURLToSend = userSettings.getString("googlePlusUserImageURL", "");
                                                                                                                            }

                                                                                                                            final boolean gcmMsgSent = sendGCMMsg("", userName,
                                                                                                                                    writeEmailEditText.getText().toString(),
                                                                                                                                    currentUserEmail, "friend_notification",
                                                                                                                                    enabledDomain, imageURLToSend);

                                                                                                                            runOnUiThread(new Runnable() {
                                                                                                                                @Override
                                                                                                                                public void run() {
                                                                                                                                    if (gcmMsgSent == true) {
                                                                                                                                        if (appLanguage == 1) {
                                                                                                                                            showToastText(getString(R.string.en_notificationSentSuccess),
                                                                                                                                                    getString(R.string.el_notificationSentSuccess));
                                                                                                                                        } else {
                                                                                                                                            showToastText(getString(R.string.en_notificationSentSuccess),
                                                                                                                                                    getString(R.string.el_notificationSentSuccess));
                                                                                                                                        }
                                                                                                                                    } else {
                                                                                                                                        if (appLanguage == 1) {
                                                                                                                                            showToastText(getString(R.string.en_notificationSentFailure),
                                                                                                                                                    getString(R.string.el_notificationSentFailure));
                                                                                                                                        } else {
                                                                                                                                            showToastText(getString(R.string.en_notificationSentFailure),
                                                                                                                                                    getString(R.string.el_notificationSentFailure));
                                                                                                                                        }
                                                                                                                                    }

                                                                                                                                    // The progress dialog is closed on both success and
                                                                                                                                    // failure.
                                                                                                                                    sendingNotification.dismiss();
                                                                                                                                }
                                                                                                                            });
                                                                                                                        }
                                                                                                                    };

                                                                                                                    Thread t = new Thread(sendNotificationRunnable);
                                                                                                                    t.start();

                                                                                                                    // The message names the invited nickname. It is set
                                                                                                                    // after the thread starts but on the UI thread, so
                                                                                                                    // it is in place before the dialog appears.
                                                                                                                    if (appLanguage == 1) {
                                                                                                                        ((TextView) sendingNotification.findViewById(R.id.customDialogMessage)).setText(
                                                                                                                                getString(R.string.en_sendingNotification)
                                                                                                                                        + " " + nicknameEditText.getText().toString());
                                                                                                                    } else if (appLanguage == 2) {
                                                                                                                        ((TextView) sendingNotification.findViewById(R.id.customDialogMessage)).setText(
                                                                                                                                getString(R.string.el_sendingNotification)
                                                                                                                                        + " " + nicknameEditText.getText().toString());
                                                                                                                    }

                                                                                                                    showMyDialog(FindMyFriendsMyFriendsList.this, sendingNotification);
                                                                                                                }
                                                                                                            });

                                                                                                    ((TextView) informNewContactDialog.findViewById(R.id.customDialogNegativeBtn)).
                                                                                                            setText(noBtn.toUpperCase());
                                                                                                    ((TextView) informNewContactDialog.findViewById(R.id.customDialogNegativeBtn))
                                                                                                            .setOnClickListener(new TextView.OnClickListener() {
                                                                                                                @Override
                                                                                                                public void onClick(View v) {
                                                                                                                    myLog(tag, 0, "customDialogNegativeBtn button");
                                                                                                                    informNewContactDialog.dismiss();
                                                                                                                }
                                                                                                            });

                                                                                                    ((TextView) informNewContactDialog.findViewById(R.id.customDialogNeutralBtn)).setVisibility(View.INVISIBLE);

                                                                                                    showMyDialog(FindMyFriendsMyFriendsList.this, informNewContactDialog);
                                                                                                }
                                                                                            }
                                                                                        });

                                                                                ((TextView) setNicknameDialog.findViewById(R.id.customDialogNeutralBtn)).setVisibility(View.INVISIBLE);

                                                                                showMyDialog(FindMyFriendsMyFriendsList.this, setNicknameDialog);
                                                                            } else {
                                                                                String tmpNetwork = "";

                                                                                if (!db.isOpen()) {
                                                                                    db.open();
                                                                                }

                                                                                // The stored domain is mapped to a localized label.
                                                                                // A value other than Facebook, Google+ or Email is
                                                                                // shown as stored. An appLanguage other than 1 or 2
                                                                                // leaves the stored value too.
                                                                                tmpNetwork = db.getCloseContactDomain(writeEmailEditText.getText().toString());

                                                                                if (appLanguage == 1) {
                                                                                    if (tmpNetwork.equals("Facebook")) {
                                                                                        tmpNetwork = getString(R.string.en_Facebook);
                                                                                    } else if (tmpNetwork.equals("Google+")) {
                                                                                        tmpNetwork = getString(R.string.en_GooglePlus);
                                                                                    } else if (tmpNetwork.equals("Email")) {
                                                                                        tmpNetwork = getString(R.string.en_email);
                                                                                    }
                                                                                } else if (appLanguage == 2) {
                                                                                    if (tmpNetwork.equals("Facebook")) {
                                                                                        tmpNetwork = getString(R.string.el_Facebook);
                                                                                    } else if (tmpNetwork.equals("Google+")) {
                                                                                        tmpNetwork = getString(R.string.el_GooglePlus);
                                                                                    } else if (tmpNetwork.equals("Email")) {
                                                                                        tmpNetwork = getString(R.string.el_email);
                                                                                    }
                                                                                }

                                                                                if (appLanguage == 1) {
                                                                                    showToastText(getString(R.string.en_friendListMapViewCloseContactAlreadyAdded) + " " + tmpNetwork,
                                                                                            getString(R.string.el_friendListMapViewCloseContactAlreadyAdded) + " " + tmpNetwork);
                                                                                } else {
                                                                                    showToastText(getString(R.string.en_friendListMapViewCloseContactAlreadyAdded) + " " + tmpNetwork,
                                                                                            getString(R.string.el_friendListMapViewCloseContactAlreadyAdded) + " " + tmpNetwork);
                                                                                }
                                                                            }

                                                                        }
                                                                    });
                                                                } else {
                                                                    runOnUiThread(new Runnable() {
                                                                        @Override
                                                                        public void run() {
                                                                            if (appLanguage == 1) {
                                                                                showToastText(getString(R.string.en_emailIsNotCorrect), getString(R.string.el_emailIsNotCorrect));
                                                                            } else {
                                                                                showToastText(getString(R.string.en_emailIsNotCorrect), getString(R.string.el_emailIsNotCorrect));
                                                                            }

                                                                            checkIfEmailExistsPD.dismiss();
                                                                            showMyDialog(FindMyFriendsMyFriendsList.this, importMethodDialog);
                                                                        }
                                                                    });
                                                                }
                                                            }
                                                        };

                                                        Thread checkEmailThread = new Thread(checkEmailRunnable);
                                                        checkEmailThread.start();
                                                    }
                                                }
                                            });
                                    showMyDialog(FindMyFriendsMyFriendsList.this, writeEmailDialog);
                                }
                            });

                    ((TextView) importMethodDialog.findViewById(R.id.customDialogNegativeBtn)).
                            setText(makeListStr.toUpperCase());
                    ((TextView) importMethodDialog.findViewById(R.id.customDialogNegativeBtn))
                            .setOnClickListener(new TextView.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    myLog(tag, 0, "customDialogNegativeBtn button");
                                    // "Make list" loads the email friends list behind the
                                    // horizontal-progress dialog, which may be cancelled.
                                    importMethodDialog.dismiss();
                                    showMyDialog(FindMyFriendsMyFriendsList.this, getEmailFriends);
                                    showDomainContacts();
                                }
                            });

                    ((TextView) importMethodDialog.findViewById(R.id.customDialogNeutralBtn)).
                            setText(cancelStr.toUpperCase());
                    ((TextView) importMethodDialog.findViewById(R.id.customDialogNeutralBtn))
                            .setOnClickListener(new TextView.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    myLog(tag, 0, "customDialogNeutralBtn button");
                                    importMethodDialog.dismiss();
                                }
                            });

                    showMyDialog(FindMyFriendsMyFriendsList.this, importMethodDialog);
                }
            }
        });

        // apache code
        UsernamePasswordCredentials creds = new UsernamePasswordCredentials("findmyfriends", "PASSWORD_PLACEHOLDER");

        // http params
        params = new BasicHttpParams();
        // Request and response text are handled as UTF-8.
        HttpProtocolParams.setContentCharset(params, "UTF-8");
        HttpProtocolParams.setHttpElementCharset(params, "UTF-8");
        // Both timeouts are 60000 ms, which is 60 s: one to open the connection, one to wait
        // between incoming data.
        HttpConnectionParams.setConnectionTimeout(params, 60000);
        HttpConnectionParams.setSoTimeout(params, 60000);

        // set protocol registers
        schreg = new SchemeRegistry();
        // http goes to port 80 with plain sockets and https to port 443 through
        // newSslSocketFactory.
        schreg.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        schreg.register(new Scheme("https", newSslSocketFactory(), 443));

        // The manager is built from params and schreg, so both must be filled in before this line.
        conman = new MeasuringClientConnManager(params, schreg);

        mainHttpClientForWaypoints = getThreadSafeClient();
        // The credentials apply to every host and every port the client connects to.
        mainHttpClientForWaypoints.getCredentialsProvider().setCredentials(
                new AuthScope(AuthScope.ANY_HOST, AuthScope.ANY_PORT), creds);

        // The SDK is initialized before the application id is set and before
        // LoginManager.getInstance is called.
        FacebookSdk.sdkInitialize(getApplicationContext());
        // These three behaviors add Graph API debug info, developer errors and raw responses to
        // the Facebook SDK log.
        FacebookSdk.addLoggingBehavior(LoggingBehavior.GRAPH_API_DEBUG_INFO);
        FacebookSdk.addLoggingBehavior(LoggingBehavior.DEVELOPER_ERRORS);
        FacebookSdk.addLoggingBehavior(LoggingBehavior.INCLUDE_RAW_RESPONSES);

        FacebookSdk.setApplicationId(getString(R.string.facebook_app_id));
        facebookCallbackManager = CallbackManager.Factory.create();
        facebookLoginManager = LoginManager.getInstance();
        // Login results reach mFacebookCallback only through facebookCallbackManager.
        facebookLoginManager.registerCallback(facebookCallbackManager, mFacebookCallback);

        // This tracker only logs token changes. It does not reload any list.
        accessTokenTracker = new AccessTokenTracker() {
            @Override
            protected void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken newAccessToken) {
                myLog(tag, 0, "onCurrentAccessTokenChanged");
            }
        };

        savingCloseContactPD = new Dialog(FindMyFriendsMyFriendsList.this);
        savingCloseContactPD.requestWindowFeature(Window.FEATURE_NO_TITLE);
        savingCloseContactPD.setContentView(R.layout.custom_dialog_progress_indeterminate_layout);
        ((ImageView) savingCloseContactPD.findViewById(R.id.customDialogTopImage)).
                setImageResource(R.drawable.attention);
        ((ProgressBar) savingCloseContactPD.findViewById(R.id.customDialogProgressIndeterminate))
                .getIndeterminateDrawable()
                .setColorFilter(getResources().getColor(R.color.fab_material_blue_500),
                        PorterDuff.Mode.SRC_IN);

        if (appLanguage == 1) {
            ((TextView) savingCloseContactPD.findViewById(R.id.customDialogTitle)).setText(getString(R.string.en_WaitForLocationFix2));
            ((TextView) savingCloseContactPD.findViewById(R.id.customDialogMessage)).setText(getString(R.string.en_settingCloseContact));
        } else if (appLanguage == 2) {
            ((TextView) savingCloseContactPD.findViewById(R.id.customDialogTitle)).setText(getString(R.string.el_WaitForLocationFix2));
            ((TextView) savingCloseContactPD.findViewById(R.id.customDialogMessage)).setText(getString(R.string.el_settingCloseContact));
        }

        // Cancelable with no cancel listener, so backing out only hides the dialog.
        savingCloseContactPD.setCancelable(true);

        // keeps only letters, digits and spaces
        filterSpecialCharacters = new InputFilter() {
            // Standard InputFilter contract: return source to keep the typed text unchanged, or
            // another CharSequence to replace it. Character.isSpaceChar accepts Unicode space
            // separators but not tabs or line breaks. Character.isLetterOrDigit accepts non-Latin
            // letters too. Example: "Ann-Marie!" becomes "AnnMarie".
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                if (source instanceof SpannableStringBuilder) {
                    SpannableStringBuilder sourceAsSpannableBuilder = (SpannableStringBuilder)source;

                    // When the editor passes a SpannableStringBuilder, the characters to drop are
                    // deleted in place. Walking from end-1 down to start means each delete moves
                    // only characters that have already been checked.
                    for (int i = end - 1; i >= start; i--) {
                        char currentChar = source.charAt(i);

                        if (!Character.isLetterOrDigit(currentChar) && !Character.isSpaceChar(currentChar)) {
                            sourceAsSpannableBuilder.delete(i, i+1);
                        }
                    }
                } else {
                    // For any other CharSequence, a new string holding only the kept characters is
                    // returned and replaces the inserted text.
                    StringBuilder filteredStringBuilder = new StringBuilder();
                    for (int i = 0; i < end; i++) {
                        char currentChar = source.charAt(i);

                        if (Character.isLetterOrDigit(currentChar) || Character.isSpaceChar(currentChar)) {
                            filteredStringBuilder.append(currentChar);
                        }
                    }

                    return filteredStringBuilder.toString();
                }

                // The in-place branch has already stripped source, so returning it inserts the
                // filtered text.
                return source;
            }
        };

        getFacebookFriends = new Dialog(FindMyFriendsMyFriendsList.this);
        getFacebookFriends.requestWindowFeature(Window.FEATURE_NO_TITLE);
        getFacebookFriends.setContentView(R.layout.custom_dialog_progress_indeterminate_layout);
        ((ImageView) getFacebookFriends.findViewById(R.id.customDialogTopImage)).
                setImageResource(R.drawable.attention);
        ((ProgressBar) getFacebookFriends.findViewById(R.id.customDialogProgressIndeterminate))
                .getIndeterminateDrawable()
                .setColorFilter(getResources().getColor(R.color.fab_material_blue_500),
                        PorterDuff.Mode.SRC_IN);

        if (appLanguage == 1) {
            ((TextView) getFacebookFriends.findViewById(R.id.customDialogTitle)).setText(getString(R.string.en_WaitForLocationFix2));
            ((TextView) getFacebookFriends.findViewById(R.id.customDialogMessage)).setText(getString(R.string.en_GettingFriendsList));
        } else if (appLanguage == 2) {
            ((TextView) getFacebookFriends.findViewById(R.id.customDialogTitle)).setText(getString(R.string.el_WaitForLocationFix2));
            ((TextView) getFacebookFriends.findViewById(R.id.customDialogMessage)).setText(getString(R.string.el_GettingFriendsList));
        }

        // Cancelling shows a toast. A running Facebook request is not stopped, and no flag is set.
        getFacebookFriends.setCancelable(true);
        getFacebookFriends.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                if (getFacebookFriends != null) {
                    getFacebookFriends.dismiss();
                }

                if (appLanguage == 1) {
                    showToastText(getString(R.string.en_TryLater), getString(R.string.el_TryLater));
                } else {
                    showToastText(getString(R.string.en_TryLater), getString(R.string.el_TryLater));
                }
            }
        });

        checkIfEmailExistsPD = new Dialog(FindMyFriendsMyFriendsList.this);
        checkIfEmailExistsPD.requestWindowFeature(Window.FEATURE_NO_TITLE);
        checkIfEmailExistsPD.setContentView(R.layout.custom_dialog_progress_indeterminate_layout);
        ((ImageView) checkIfEmailExistsPD.findViewById(R.id.customDialogTopImage)).
                setImageResource(R.drawable.attention);
        ((ProgressBar) checkIfEmailExistsPD.findViewById(R.id.customDialogProgressIndeterminate))
                .getIndeterminateDrawable()
                .setColorFilter(getResources().getColor(R.color.fab_material_blue_500),
                        PorterDuff.Mode.SRC_IN);
        // Used while checking a typed address. Cancelling sets emailLookupCanceled so the contact
        // scan after the server check stops at its next row.
        checkIfEmailExistsPD.setCancelable(true);
        checkIfEmailExistsPD.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                checkIfEmailExistsPD.dismiss();

                if (appLanguage == 1) {
                    showToastText(getString(R.string.en_TryLater), getString(R.string.el_TryLater));
                } else {
                    showToastText(getString(R.string.en_TryLater), getString(R.string.el_TryLater));
                }

                emailLookupCanceled = true;
                myLog(tag, 0, "getEmailFriends, emailLookupCanceled = " + emailLookupCanceled);
            }
        });

        // custom dialog
        getGooglePlusFriends = new Dialog(FindMyFriendsMyFriendsList.this);
        getGooglePlusFriends.requestWindowFeature(Window.FEATURE_NO_TITLE);
        getGooglePlusFriends.setContentView(R.layout.custom_dialog_progress_indeterminate_layout);
        ((ImageView) getGooglePlusFriends.findViewById(R.id.customDialogTopImage)).
                setImageResource(R.drawable.attention);
        ((ProgressBar) getGooglePlusFriends.findViewById(R.id.customDialogProgressIndeterminate))
                .getIndeterminateDrawable()
                .setColorFilter(getResources().getColor(R.color.fab_material_blue_500),
                        PorterDuff.Mode.SRC_IN);

        if (appLanguage == 1) {
            ((TextView) getGooglePlusFriends.findViewById(R.id.customDialogTitle)).setText(getString(R.string.en_WaitForLocationFix2));
            ((TextView) getGooglePlusFriends.findViewById(R.id.customDialogMessage)).setText(getString(R.string.en_GettingFriendsList2));
        } else if (appLanguage == 2) {
            ((TextView) getGooglePlusFriends.findViewById(R.id.customDialogTitle)).setText(getString(R.string.el_WaitForLocationFix2));
            ((TextView) getGooglePlusFriends.findViewById(R.id.customDialogMessage)).setText(getString(R.string.el_GettingFriendsList2));
        }

        // Like the Facebook dialog, cancelling only closes the dialog and shows a toast.
        getGooglePlusFriends.setCancelable(true);
        getGooglePlusFriends.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                if (getGooglePlusFriends != null) {
                    getGooglePlusFriends.dismiss();
                }

                if (appLanguage == 1) {
                    showToastText(getString(R.string.en_TryLater), getString(R.string.el_TryLater));
                } else {
                    showToastText(getString(R.string.en_TryLater), getString(R.string.el_TryLater));
                }
            }
        });

        // Swipe-to-delete for the close-contacts list. Swiping left and swiping right do the same
        // thing. A row is removed from the list only after deleteCloseContact reports success. If
        // it fails, a toast is shown and the list stays as it was.
        SwipeableRecyclerViewTouchListener swipeTouchListener = new SwipeableRecyclerViewTouchListener(
                friendListBodyBGContactsLayout,
                new SwipeableRecyclerViewTouchListener.SwipeListener() {
                    @Override
                    public boolean canSwipe(int position) {
                        // This records the row under the finger. Both dismiss handlers read it
                        // back to choose which contact to delete, so it must be set before they
                        // run. canSwipe always returns true, so every row can be swiped.
                        contactIdxToBeSwiped = position;

                        myLog(tag, 0, "canSwipe, contactIdxToBeSwiped = " + contactIdxToBeSwiped);

                        return true;
                    }

                    @Override
                    public void onDismissedBySwipeLeft(RecyclerView recyclerView, final int[] reverseSortedPositions) {
                        // The contact's email, name and domain id are all taken from
                        // contactIdxToBeSwiped, the position last passed to canSwipe, not from
                        // reverseSortedPositions.
                        boolean closeContactRemoved = deleteCloseContact(
                                myCloseContactsArrayList.get(contactIdxToBeSwiped).getCContactEmail(),
                                myCloseContactsArrayList.get(contactIdxToBeSwiped).getCContactName(),
                                myCloseContactsArrayList.get(contactIdxToBeSwiped).getCContactDomainId());

                        if (!closeContactRemoved) {
                            showToastText(getString(R.string.en_removeContactFromMap) + " "
                                            + myCloseContactsArrayList.get(contactIdxToBeSwiped).getCContactName(),
                                    getString(R.string.el_removeContactFromMap) + " "
                                            + myCloseContactsArrayList.get(contactIdxToBeSwiped).getCContactName()
                            );
                        } else {
                            // reverseSortedPositions arrive highest first, so each removal leaves
                            // the lower indexes still to be removed where they were. For example,
                            // {5, 2} removes index 5 and then index 2. In ascending order,
                            // removing 2 first would move the old 5 down to 4.
                            for (int position : reverseSortedPositions) {
                                myCloseContactsArrayList.remove(position);
                                recyclerViewDataManager.notifyItemRemoved(position);
                            }

                            if (myCloseContactsArrayList.size() == 0) {
                                // Becomes true when the last contact is swiped away. Nothing here
                                // sets it back to false.
                                listWasEmpty = true;
                            }

                            recyclerViewDataManager.notifyDataSetChanged();
                        }
                    }

                    @Override
                    public void onDismissedBySwipeRight(RecyclerView recyclerView, final int[] reverseSortedPositions) {
                        // Same as the left-swipe handler: delete by contactIdxToBeSwiped, then
                        // remove from the list only on success.
                        boolean closeContactRemoved = deleteCloseContact(
                                myCloseContactsArrayList.get(contactIdxToBeSwiped).getCContactEmail(),
                                myCloseContactsArrayList.get(contactIdxToBeSwiped).getCContactName(),
                                myCloseContactsArrayList.get(contactIdxToBeSwiped).getCContactDomainId());

                        if (!closeContactRemoved) {
                            showToastText(getString(R.string.en_removeContactFromMap) + " "
                                            + myCloseContactsArrayList.get(contactIdxToBeSwiped).getCContactName(),
                                    getString(R.string.el_removeContactFromMap) + " "
                                            + myCloseContactsArrayList.get(contactIdxToBeSwiped).getCContactName()
                            );
                        } else {
                            for (int position : reverseSortedPositions) {
                                myCloseContactsArrayList.remove(position);
                                recyclerViewDataManager.notifyItemRemoved(position);
                            }

                            if (myCloseContactsArrayList.size() == 0) {
                                listWasEmpty = true;
                            }

                            recyclerViewDataManager.notifyDataSetChanged();
                        }
                    }
                });

        friendListBodyBGContactsLayout.addOnItemTouchListener(swipeTouchListener);

        // If both instruction extras are present, both dialogs are opened, one after the other.
        // Only their OK button is visible.
        if (getIntent().hasExtra("showInstructions")) {
            final Dialog showInstructionsForWidgetDialog = new Dialog(FindMyFriendsMyFriendsList.this);
            showInstructionsForWidgetDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            showInstructionsForWidgetDialog.setContentView(R.layout.custom_dialog_layout);
            ((ImageView)showInstructionsForWidgetDialog.findViewById(R.id.customDialogTopImage)).
                    setImageResource(R.drawable.attention);

            String title = "";
            String message = "";

            if (appLanguage == 1) {
                title = getString(R.string.en_bgContactsWidgetInstructionsTitle);
                message = getString(R.string.en_bgContactsWidgetInstructionsText);
            } else if (appLanguage == 2) {
                title = getString(R.string.el_bgContactsWidgetInstructionsTitle);
                message = getString(R.string.el_bgContactsWidgetInstructionsText);
            }

            ((TextView) showInstructionsForWidgetDialog.findViewById(R.id.customDialogTitle)).
                    setText(title);
            ((TextView) showInstructionsForWidgetDialog.findViewById(R.id.customDialogMessage)).
                    setText(message);
            ((TextView) showInstructionsForWidgetDialog.findViewById(R.id.customDialogPositiveBtn)).
                    setText("OK".toUpperCase());
            ((TextView) showInstructionsForWidgetDialog.findViewById(R.id.customDialogPositiveBtn))
                    .setOnClickListener(new TextView.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            myLog(tag, 0, "customDialogPositiveBtn button");

                            showInstructionsForWidgetDialog.dismiss();
                        }
                    });

            ((TextView) showInstructionsForWidgetDialog.findViewById(R.id.customDialogNeutralBtn)).setVisibility(View.INVISIBLE);
            ((TextView) showInstructionsForWidgetDialog.findViewById(R.id.customDialogNegativeBtn)).setVisibility(View.INVISIBLE);

            showMyDialog(FindMyFriendsMyFriendsList.this, showInstructionsForWidgetDialog);
        }

        // Same dialog as above with the recordings widget texts and icon.
        if (getIntent().hasExtra("showInstructionsRecordings")) {
            final Dialog showInstructionsForWidgetDialog = new Dialog(FindMyFriendsMyFriendsList.this);
            showInstructionsForWidgetDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            showInstructionsForWidgetDialog.setContentView(R.layout.custom_dialog_layout);
            ((ImageView)showInstructionsForWidgetDialog.findViewById(R.id.customDialogTopImage)).
                    setImageResource(R.drawable.player_record_white);

            String title = "";
            String message = "";

            if (appLanguage == 1) {
                title = getString(R.string.en_recordingsWidgetInstructionsTitle);
                message = getString(R.string.en_recordingsWidgetInstructionsText);
            } else if (appLanguage == 2) {
                title = getString(R.string.el_recordingsWidgetInstructionsTitle);
                message = getString(R.string.el_recordingsWidgetInstructionsText);
            }

            ((TextView) showInstructionsForWidgetDialog.findViewById(R.id.customDialogTitle)).
                    setText(title);
            ((TextView) showInstructionsForWidgetDialog.findViewById(R.id.customDialogMessage)).
                    setText(message);
            ((TextView) showInstructionsForWidgetDialog.findViewById(R.id.customDialogPositiveBtn)).
                    setText("OK".toUpperCase());
            ((TextView) showInstructionsForWidgetDialog.findViewById(R.id.customDialogPositiveBtn))
                    .setOnClickListener(new TextView.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            myLog(tag, 0, "customDialogPositiveBtn button");

                            showInstructionsForWidgetDialog.dismiss();
                        }
                    });

            ((TextView) showInstructionsForWidgetDialog.findViewById(R.id.customDialogNeutralBtn)).setVisibility(View.INVISIBLE);
            ((TextView) showInstructionsForWidgetDialog.findViewById(R.id.customDialogNegativeBtn)).setVisibility(View.INVISIBLE);

            showMyDialog(FindMyFriendsMyFriendsList.this, showInstructionsForWidgetDialog);
        }

        // get user position upload to close contacts interval
        int userPositionUploadToCloseContacts =
                userSettings.getInt("userPositionUploadToCloseContacts", 30);
        fixBackgroundLocationAlarmManager(userPositionUploadToCloseContacts);

        // 600 ms fades in and out. fillAfter keeps the final alpha after the animation ends
        // instead of snapping back.
        mEnterAnimation = new AlphaAnimation(0f, 1f);
        mEnterAnimation.setDuration(600);
        mEnterAnimation.setFillAfter(true);
        mExitAnimation = new AlphaAnimation(1f, 0f);
        mExitAnimation.setDuration(600);
        mExitAnimation.setFillAfter(true);

        // Only on API level 23 and above.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            // Code for Marshmallow
            fixLocationSnackbar(findViewById(R.id.friendListMasterLayout));
        }

        // Created here; this method does not register it with any broadcast.
        refreshListReceiver = new RefreshListReceiver();
    }
}
