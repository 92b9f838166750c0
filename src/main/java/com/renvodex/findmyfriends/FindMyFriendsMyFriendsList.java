package com.renvodex.findmyfriends;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.app.NavUtils;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.Pair;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.ListViewCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphRequestBatch;
import com.facebook.GraphResponse;
import com.facebook.LoggingBehavior;
import com.facebook.Profile;
import com.facebook.ProfileTracker;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.github.brnunes.swipeablerecyclerview.SwipeableRecyclerViewTouchListener;
import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.appinvite.AppInviteInvitation;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.plus.People;
import com.google.android.gms.plus.Plus;
import com.google.android.gms.plus.PlusOneButton;
import com.google.android.gms.plus.PlusShare;
import com.google.android.gms.plus.model.people.PersonBuffer;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.squareup.picasso.Picasso;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.security.KeyStore;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpConnectionMetrics;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.ManagedClientConnection;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import tourguide.tourguide.Overlay;
import tourguide.tourguide.Sequence;
import tourguide.tourguide.ToolTip;
import tourguide.tourguide.TourGuide;
import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Friends-list screen. It also receives Google API client connection callbacks and connection
 * failures.
 *
 * Screen listing the user's close contacts. The FAB menu adds contacts from Facebook, Google+ or a
 * typed or listed email, and swiping a row either way deletes it. This activity receives the
 * connection callbacks of the GoogleApiClient built in onCreate.
 *
 * Activity that lists friends from different networks (Facebook, Google+ and email).
 * The friend list for the chosen domain is built on background threads and the UI
 * is updated afterwards.
 *
 * This activity lists the user's close contacts and lets the user add one from the contacts of the
 * enabled network (Facebook, Google+ or Email).
 *
 * Activity that also receives GoogleApiClient connection callbacks. The methods here build the
 * contact-not-found dialog and load contact pictures as centre-cropped squares sized to screen
 * density.
 *
 * Screen that lists close contacts and offers invitations through Facebook, Google+, e-mail and
 * SMS. It is its own GoogleApiClient callback listener, and mGoogleApiClient may still be null,
 * which googleInvitation checks.
 *
 * Screen listing the user's close contacts, each as a card with rename, photo, map, delete, chat
 * and location-sharing controls.
 *
 * Activity that lists close contacts and reloads them when a REFRESHLIST broadcast is received.
 */
public class FindMyFriendsMyFriendsList extends AppCompatActivity implements GoogleApiClient.OnConnectionFailedListener,
		   GoogleApiClient.ConnectionCallbacks {

	/**
	 * Request codes must stay distinct from each other and from RESULT_GALLERY (100) and
	 * APP_INVITE_CODE (250), so each returned result can be told apart.
	 */
	private static final int REQUEST_CODE_RESOLVE_ERR = 9000;
	private static final int REQUEST_CODE_RESOLVE_FAILURE = 9001;
	private static final int REQUEST_CODE_RESOLVE_MISSING_GP = 9002;

	GoogleApiClient mGoogleApiClient;

	private ConnectionResult mConnectionResult;

	Menu actionBarMenu;

	public static final int RESULT_GALLERY = 100;

	private static final int DIALOG_SINGLE_CHOICE = 5;

	int currentApiVersion = 0;

	static ActionBar mActionBar;
	ActionBar.Tab tab;


	boolean deviceIsTablet = false;
	String[] navigationItemsText = new String[3];
	Integer[] navigationItemsImages = new Integer[3];
	Typeface appFonts;
	String appThemeColor = "blue";

	/**
	 * These are static, so one HTTP client and its connection setup are shared by every instance
	 * of this activity for as long as the process lives.
	 *
	 * Static, so it is shared by every instance and must be assigned before getUserEmailFromServer
	 * is called.
	 *
	 * Static, so it is shared by every instance of this activity and must be set before
	 * checkUserEmail() runs.
	 */
	/* Define and initialize variables and objects */
	static DefaultHttpClient mainHttpClientForWaypoints;
	static MeasuringClientConnManager conman;
	static BasicHttpParams params;
	static SchemeRegistry schreg;

	SharedPreferences userSettings;
	SharedPreferences.Editor userSettingsEditor;

	//-----------DB data------------------------------------
	FindMyFriendsDBAdapter db;

	/**
	 * The adapter instance used for the remove and range-change notifications.
	 *
	 * Adapter for the contacts RecyclerView. RefreshListReceiver notifies it after each reload.
	 */
	DataManager recyclerViewDataManager;

	/**
	 * Static dialogs outlive any single activity instance, so a dialog may still belong to an
	 * earlier instance.
	 *
	 * Static progress dialogs are created anew in every onCreate. After the activity is recreated,
	 * they point to the newest instance's dialogs.
	 *
	 * These are per-domain progress dialogs. The Email branch uses getEmailFriends2 for the second
	 * phase, the availability lookup.
	 *
	 * Both dialogs are static and must exist before a contact is picked, because the flow below
	 * shows and dismisses them.
	 */
	static Dialog sendingNotification, savingCloseContactPD, getFacebookFriends, getGooglePlusFriends, getEmailFriends, getEmailFriends2;

	/**
	 * Tested with String.contains, so it works as a substring match over the whole text.
	 */
	String phoneUserId = "", googlePlusUserId  = "", facebookUserId = "", activeFriendsEmails = "";
	/**
	 * Static fields belong to the class, not to one screen. They are reassigned on every onCreate
	 * and outlive this activity within the process.
	 *
	 * globals
	 */
	static String tag = "FindMyFriendsMyFriendsList", finalAppDomain = "";
	String userName = "", subscriptionEndDate = "";

	private RefreshListReceiver refreshListReceiver;

	/**
	 * Static lists keep their contents across activity recreation until the process ends or they
	 * are reassigned.
	 *
	 * These lists are static, so contacts fetched once stay cached for later instances of this
	 * activity in the same process.
	 *
	 * These static arrays keep each network's friend list across calls and across instances of
	 * this activity.
	 *
	 * Static, so the contact list outlives this activity instance. Edits from deleteCloseContact()
	 * are seen by every instance.
	 *
	 * Entries need "id" and "image_url". The array is static, so every instance of this activity
	 * reads the same list.
	 *
	 * Entries need "uid" and "image_url". Like googlePlusListJSON, it is shared by every instance.
	 *
	 * Static, so every instance of this activity shares it. The rename replaces it with a sorted
	 * copy.
	 */
	//GetGooglePlusFriends-
	//BG Contacts-------------------------
	static JSONArray googlePlusListJSON = new JSONArray(), emailListJSON = new JSONArray(), friendsListJSON = new JSONArray(), closeContactsListJSON = new JSONArray();

	private static final int CLOSE_CONTACTS_SERVICE_ID = 3;

	String tmpGooglePictureURL = "", appVersionString = "";
	int appVersion = 0;

	/***********************************************************************************************
	 *
	 * Array list which holds the close contacts details.
	 *
	 ***********************************************************************************************/
	/**
	 * Backs the RecyclerView. Every add or remove must be followed by a notify call on
	 * recyclerViewDataManager.
	 *
	 * Cards are kept in name order, and new cards are inserted at their sorted position.
	 *
	 * findEntryIdx expects this list sorted ascending by contact name.
	 *
	 * Backing list for the adapter, and the single source for each row's current name and status
	 * after a rename or switch change.
	 */
	ArrayList<CloseContactCard> myCloseContactsArrayList = new ArrayList<CloseContactCard>();
	//-------------------Dialog-------------------------------
	ArrayList<String> contactNames = new ArrayList<String>();

	String onlineContacts = "", totalContacts = "", ONLINE_SYMBOL = "";
	Cursor myCloseContactsList;

	String contactIdSelectedInDialog = "";
	/**
	 * The choice lists below are parallel, with one entry per contact at the same index.
	 */
	ArrayList<String> userChoices = new ArrayList<String>(),  userChoicesInitialText = new ArrayList<String>(), userChoicesNetworkIdText = new ArrayList<String>();
	ArrayList<Integer> userChoicesStatusIcons = new ArrayList<Integer>(), userChoicesColors = new ArrayList<Integer>(), userChoicesTextColors = new ArrayList<Integer>();
	/**
	 * -1 means no contact is selected or waiting to be swiped.
	 *
	 * Holds -1 until canSwipe reports a row. The swipe handlers delete the contact at this index.
	 *
	 * -1 means no contact is resolved yet.
	 *
	 * Row position of that contact at the time of the long click.
	 */
	int contactIdx  = -1, bgContactToUpdatePhotoIdx = 0, contactIdxToBeSwiped = -1;
	/**
	 * The default of 0 matches no bucket, so pictures fall to the 160 px branch.
	 *
	 * 0 means no density has been set yet, and it takes the largest image sizes in every density
	 * branch.
	 */
	int densityDpi = 0;

	/**
	 * Pixel values of the dp sizes in their names, computed once in onCreate from the display
	 * density. At density 2.0: px86 = 172, px80 = 160, px65 = 130, px50 = 100, px15 = 30, px4 = 8,
	 * px2 = 4.
	 */
	float px80, px86, px4 = 0, px2 = 0;

	/**
	 * The contact whose photo the gallery pick will replace. It is set only from the long-click
	 * handler.
	 */
	String bgContactToUpdatePhoto = "",currentUserEmail = "";

	RecyclerView friendListBodyBGContactsLayout;
	//RecyclerView data----------------------------
	LinearLayoutManager llm;

	NotificationManager mNotificationManager;

	private static final int APP_INVITE_CODE = 250;
	View customToastLayout;
	Toast toastMsg;
	TextView toastText;
	TextView friendListOpenContactsHelp;

	/**
	 * Starts true, and is set back to true whenever a delete empties the list. The tour guide is
	 * shown only while it is true.
	 */
	boolean listWasEmpty = true;

	AdView mAdView;

	private Animation mEnterAnimation;
	private Animation mExitAnimation;

	private CallbackManager facebookCallbackManager;
	private LoginManager facebookLoginManager;
	AccessTokenTracker accessTokenTracker;
	AccessToken parcelableFacebookAccessToken;

	/**
	 * Both login branches store the same settings and then refresh contacts, so a change to one
	 * branch must be made in the other as well.
	 */
	private FacebookCallback<LoginResult> mFacebookCallback = new FacebookCallback<LoginResult>() {
		Profile mProfile;
		private ProfileTracker mProfileTracker;

		@Override
		public void onSuccess(final LoginResult loginResult) {

			myLog(tag,0,"onSuccess");

			// Right after login the profile may not be loaded yet, so the work waits for the
			// tracker's first profile change.
			if (Profile.getCurrentProfile() == null) {
				// wait until the Facebook profile has been loaded
				mProfileTracker = new ProfileTracker() {
					@Override
					protected void onCurrentProfileChanged(Profile oldProfile, Profile currentProfile) {
						Log.v("facebook - profile", currentProfile.getFirstName());

						// Stopping here makes the tracker fire once. Otherwise every later profile
						// change would resend user data and reload contacts.
						mProfileTracker.stopTracking();

						mProfile = currentProfile;

						myLog(tag,0,"facebook user profile = "+mProfile);

						facebookUserId = loginResult.getAccessToken().getUserId();
						userSettingsEditor.putString("facebookUserId",facebookUserId);

						String facebookAccessToken = loginResult.getAccessToken().getToken();

						myLog(tag,0,"facebookUserId = "+facebookUserId);

						myLog(tag,0,"profile.getName() = "+mProfile.getName());

						String tmpImageURL = "https://graph.facebook.com/v2.6/"+facebookUserId+"/picture?type=large";

						userSettingsEditor.putString("facebookUserImageURL", tmpImageURL);

						userSettingsEditor.putString("facebookAccessToken",facebookAccessToken);

						// commit() writes synchronously, so the id, picture URL and token are
						// stored before the server update and contact reload run.
						userSettingsEditor.commit();

						// update user new data on server
						updateUserDataOnServer(facebookUserId,"Facebook");

						showToastText(getString(R.string.en_Connected), getString(R.string.el_Connected));

						// Set before showDomainContacts() so the domain is already Facebook when
						// that call runs.
						enabledDomain = "Facebook";

						showDomainContacts();
					}

				};

				mProfileTracker.startTracking();
			}
			else {
				mProfile = Profile.getCurrentProfile();

				myLog(tag,0,"facebook user profile = "+mProfile);

				facebookUserId = loginResult.getAccessToken().getUserId();
				userSettingsEditor.putString("facebookUserId",facebookUserId);

				String facebookAccessToken = loginResult.getAccessToken().getToken();

				myLog(tag,0,"facebookUserId = "+facebookUserId);

				myLog(tag,0,"profile.getName() = "+mProfile.getName());

				String tmpImageURL = "https://graph.facebook.com/v2.6/"+facebookUserId+"/picture?type=large";

				userSettingsEditor.putString("facebookUserImageURL", tmpImageURL);

				userSettingsEditor.putString("facebookAccessToken",facebookAccessToken);

				userSettingsEditor.commit();

				// update user new data on server
				updateUserDataOnServer(facebookUserId,"Facebook");

				showToastText(getString(R.string.en_Connected), getString(R.string.el_Connected));

				enabledDomain = "Facebook";

				showDomainContacts();
			}
		}

		@Override
		public void onCancel() {
			// A cancelled login only logs, and settings and the enabled domain stay as they were.
			myLog(tag,0,"facebook onCancel");
		}

		@Override
		public void onError(FacebookException exception) {
			myLog(tag,0,"facebook onError "+exception);
			showToastText(getString(R.string.en_loginError), getString(R.string.el_loginError));
		}
	};

	boolean goodSignal, wifiIsOn;

	private static final String STATE_SELECTED_NAVIGATION_ITEM = "selected_navigation_item";

	Snackbar locationPermissionSnackbar;

	String baseDirSD = "";

	InputFilter filterSpecialCharacters;

	DisplayMetrics metrics;
	Resources r;

	private static final int UPDATE_FREQ_MAX_VALUE_IN_MINUTES = 90;

	private static final int UPDATE_FREQ_MIN_VALUE_IN_MINUTES = 30;

	/**
	 * The span between the limits is 90 - 30 = 60 minutes.
	 */
	private static final int PROGRESS_BAR_MAX_VALUE = UPDATE_FREQ_MAX_VALUE_IN_MINUTES - UPDATE_FREQ_MIN_VALUE_IN_MINUTES;

	Calendar cal;

	float px15 = 0, px65 = 0, px50 = 0;

	ConnectivityManager conMan;

	Dialog checkIfEmailExistsPD, noInternetDialog;


	FloatingActionMenu closeContactsAddContactFABMenu;
	FloatingActionButton closeContactsFacebookContacts, closeContactsGoogleContacts, closeContactsEmailContacts;

	/**
	 * Any value other than 1 or 2 leaves the dialog texts empty.
	 *
	 * 1 selects the en_ strings and 2 the el_ strings; other values leave dialog texts empty.
	 *
	 * 1 selects en_ strings and 2 selects el_ strings. Other values leave dialog texts empty.
	 *
	 * Selects which language's string resources the dialogs use. The receiver only handles the
	 * values 1 and 2.
	 */
	int appLanguage = 1;

	/**
	 * Set to true by the cancel listeners of the email dialogs. The contact scan clears it again
	 * when it aborts.
	 *
	 * This is set from outside the worker to stop the contact scan. The worker resets it to false
	 * when it stops.
	 */
	boolean emailLookupCanceled = false;

	//Common data-----------------------
	/**
	 * Compared case-sensitively against "Facebook", "Google+" and "Email"; the empty default
	 * matches none of them.
	 */
	String enabledDomain = "";

	HashMap googleImageURLs = new HashMap();

	PackageInfo pInfo;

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
                        @Override
                        public void onAdLeftApplication() {
                            startService(new Intent(FindMyFriendsMyFriendsList.this, FindMyFriendsAdClicksSubscriptionUpdateService.class));
                        }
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
        // The credentials go only to the app's own host on the https port.
        mainHttpClientForWaypoints.getCredentialsProvider().setCredentials(
                new AuthScope(Uri.parse(finalAppDomain).getHost(), 443), creds);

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
	
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		myLog(tag, 0, "onActivityResult");
		if (requestCode == 100){
			//Result returned from launching the Select Photo Gallery Activity

			myLog(tag, 0, "update photo of bgContactToUpdatePhoto = " + bgContactToUpdatePhoto);

			if (data != null){
				//Get the user's selected image from the selected path.
				try {
					Bitmap emailUserPhoto;
					InputStream photo_stream = getContentResolver().openInputStream(data.getData());
					BufferedInputStream buf = new BufferedInputStream(photo_stream);

					// The crop size follows the screen density: 120 dpi gives 64 px, 160 gives 96,
					// 240 gives 128, and any other value, including the initial 0, gives 160.
					if (densityDpi == 120){
						emailUserPhoto = cropBitmapFromCenter(64, BitmapFactory.decodeStream(buf));
					}else if (densityDpi == 160){
						emailUserPhoto = cropBitmapFromCenter(96, BitmapFactory.decodeStream(buf));
					}else if (densityDpi == 240){
						emailUserPhoto = cropBitmapFromCenter(128, BitmapFactory.decodeStream(buf));
					}else{
						emailUserPhoto = cropBitmapFromCenter(160, BitmapFactory.decodeStream(buf));
					}
					// The streams are closed only after decoding, because BitmapFactory reads from
					// buf.
					photo_stream.close();
					buf.close();
					ByteArrayOutputStream stream = new ByteArrayOutputStream();
					emailUserPhoto.compress(Bitmap.CompressFormat.PNG, 100, stream);
					byte[] byteArray = stream.toByteArray();

					if (!db.isOpen()){
						db.open();
					}
					// The stored photo is the PNG of the cropped bitmap, so the database and the
					// list show the same image.
					db.updateCloseContactPhoto(bgContactToUpdatePhoto, byteArray);

					// bgContactToUpdatePhotoIdx must point at the list entry for
					// bgContactToUpdatePhoto. readAllContacts clears and rebuilds the list, so the
					// index must be taken from the current list.
					myCloseContactsArrayList.get(bgContactToUpdatePhotoIdx).setCContactImage(emailUserPhoto);

					recyclerViewDataManager.notifyDataSetChanged();

				} catch (IOException e) {
					e.printStackTrace();
					myLog(tag, 2, "getEmailPicture, IOException");
					showToastText(getString(R.string.en_TryLater), getString(R.string.el_TryLater));
				}
			}

		}else if (requestCode == 250){
			myLog(tag, 0, "app invited");
		}else if (requestCode == 9000 && resultCode == RESULT_OK){
			myLog(tag, 0, "onActivityResult, Google+, requestCode == REQUEST_CODE_RESOLVE_ERR && resultCode == RESULT_OK");
			// The stored failure is cleared before reconnecting, so a later failure is recorded
			// fresh.
			mConnectionResult = null;
			if (mGoogleApiClient != null){
				mGoogleApiClient.connect();
			}
		}else if (requestCode == 9001){
			myLog(tag, 0, "onActivityResult, Google+, requestCode == REQUEST_CODE_RESOLVE_FAILURE");	

			if (resultCode == RESULT_OK) {
				mGoogleApiClient.connect();
			} else {
				myLog(tag, 0, "Unable to recover from a connection failure.");
				mGoogleApiClient.disconnect();
			}
		}else if (requestCode == 9002){
			myLog(tag, 0, "onActivityResult, Google+, requestCode == REQUEST_CODE_RESOLVE_MISSING_GP");

			if (resultCode == RESULT_OK){
				mGoogleApiClient.connect();
			}else{
				mGoogleApiClient.disconnect();
				myLog(tag, 0, "Unable to install Google Play services.");
			}
		}if (requestCode != 100){
			facebookCallbackManager.onActivityResult(requestCode, resultCode, data);
		}

	}



	/**
	 * The connection manager and params must be set before the first call, since every client
	 * built here shares them.
	 */
	public static DefaultHttpClient getThreadSafeClient() {
		// Build a client on the shared thread-safe connection manager
		DefaultHttpClient client = new DefaultHttpClient(conman, params);
		return client;
	}

	/**
	 * Rebuilds myCloseContactsArrayList from the database and sets listWasEmpty. It does not
	 * notify the adapter.
	 */
	public void readAllContacts(){
		/*	This method reads the database and fills the list of all existing close contacts
		 * */

		friendListBodyBGContactsLayout.removeAllViews();
		myCloseContactsArrayList.clear();

		if (!db.isOpen()){
			db.open();
		}

		myCloseContactsList = db.findAllCloseContacts();

		if (myCloseContactsList != null && myCloseContactsList.getCount() > 0){

			// The do-while reads the current row before moving, so the cursor must already be on
			// the first row when the count is above zero.
			do {
				// Columns 0 to 4 are read by position as id, nickname, domain, status and email,
				// so the query's column order must not change. The photo is looked up by name.
				String tmpContactId = myCloseContactsList.getString(0);
				String tmpContactNickname = myCloseContactsList.getString(1);
				String tmpContactDomain = myCloseContactsList.getString(2);
				String tmpContactStatus = myCloseContactsList.getString(3);
				String tmpContactEmail = myCloseContactsList.getString(4);

				int columnIdx = myCloseContactsList.getColumnIndex("Photo");
				byte[] img = myCloseContactsList.getBlob(columnIdx);
				Bitmap tmpContactPhoto = null;

				if (img != null){
					tmpContactPhoto = roundedBitmap(BitmapFactory.decodeByteArray(img, 0, img.length));
				}else{
					// Domain names must match exactly. Any other domain with no stored photo gets
					// a null image.
					if (tmpContactDomain.equals("Facebook")){
						tmpContactPhoto = roundedBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.facebook_photo));
					}else if (tmpContactDomain.equals("Google+")){
						tmpContactPhoto = roundedBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.google_plus_big));
					}else if (tmpContactDomain.equals("Phone contacts")){
						tmpContactPhoto = roundedBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.phone_photo));
					}else if (tmpContactDomain.equals("LinkedIn")){
						tmpContactPhoto = roundedBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.linkedin_photo));
					}	
				}

				CloseContactCard tmpCloseContact = new CloseContactCard (tmpContactPhoto, tmpContactNickname, tmpContactDomain, tmpContactStatus, tmpContactEmail, tmpContactId);
				myCloseContactsArrayList.add(tmpCloseContact);
			}while (myCloseContactsList.moveToNext());

			// With no cursor or zero rows the list stays empty and listWasEmpty is true.
			listWasEmpty = false;
		}else{

			listWasEmpty = true;
		}
	}

	/*	Builds the action bar menu
	 */

	@Override
	public boolean onPrepareOptionsMenu(Menu menu){
		super.onPrepareOptionsMenu(menu);

		// This runs every time the menu is prepared, so it is cleared first to avoid adding the
		// items twice.
		menu.clear();
		actionBarMenu = menu;

		if (appLanguage == 1){
			// Drawable resource ids serve as menu item ids, and onOptionsItemSelected compares
			// against the same ids.
			menu.add(0, R.drawable.attention, 0, getString(R.string.en_friendListCloseContactsNotEnabled)).setIcon(R.drawable.attention);
			MenuItemCompat.setShowAsAction(menu.findItem(R.drawable.attention), MenuItemCompat.SHOW_AS_ACTION_ALWAYS);

			menu.add(0, R.drawable.time_white, 1, getString(R.string.en_friendListUpdateFrequency)).setIcon(R.drawable.time_white);
			MenuItemCompat.setShowAsAction(menu.findItem(R.drawable.time_white), MenuItemCompat.SHOW_AS_ACTION_ALWAYS);

			menu.add(0, R.drawable.question1b, 2, getString(R.string.en_friendListHelp)).setIcon(R.drawable.question1b);
			MenuItemCompat.setShowAsAction(menu.findItem(R.drawable.question1b), MenuItemCompat.SHOW_AS_ACTION_WITH_TEXT);
		}else if (appLanguage == 2){
			menu.add(0, R.drawable.attention, 0, getString(R.string.el_friendListCloseContactsNotEnabled)).setIcon(R.drawable.attention);
			MenuItemCompat.setShowAsAction(menu.findItem(R.drawable.attention), MenuItemCompat.SHOW_AS_ACTION_ALWAYS);

			menu.add(0, R.drawable.time_white, 1, getString(R.string.el_friendListUpdateFrequency)).setIcon(R.drawable.time_white);
			MenuItemCompat.setShowAsAction(menu.findItem(R.drawable.time_white), MenuItemCompat.SHOW_AS_ACTION_ALWAYS);

			menu.add(0, R.drawable.question1b, 2, getString(R.string.el_friendListHelp)).setIcon(R.drawable.question1b);
			MenuItemCompat.setShowAsAction(menu.findItem(R.drawable.question1b), MenuItemCompat.SHOW_AS_ACTION_WITH_TEXT);
		}

		userSettings  = getSharedPreferences("userSettings", 0);
		boolean tmpBGLocation = userSettings.getBoolean("bgLocation", false);
		myLog(tag, 0, "onCreateOptionsMenu, tmpBGLocation = " + tmpBGLocation);
		// Item 0 is the attention item, added with order 0. It is shown only while background
		// location sharing is off.
		if (!tmpBGLocation){
			actionBarMenu.getItem(0).setVisible(true);
			actionBarMenu.getItem(0).setEnabled(true);
		}else{

			actionBarMenu.getItem(0).setVisible(false);
			actionBarMenu.getItem(0).setEnabled(false);
		}

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// While either email lookup dialog is showing, Up only marks the lookup as canceled and
		// does not leave the screen.
		if (item.getItemId() == android.R.id.home) {

			if (getEmailFriends.isShowing()){
				emailLookupCanceled = true;
				myLog(tag, 0, "onBackPressed(), emailLookupCanceled = " + emailLookupCanceled);
			}else if (checkIfEmailExistsPD.isShowing()){
				emailLookupCanceled = true;
				myLog(tag, 0, "onBackPressed(), emailLookupCanceled = " + emailLookupCanceled);
			}else{
				Intent upIntent = NavUtils.getParentActivityIntent(this);
				NavUtils.navigateUpTo(this, upIntent);
				overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);	
			}
		}else if (item.getItemId() == R.drawable.attention){

			final Dialog enableBGContactsDialog = new Dialog(this);				
			enableBGContactsDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			enableBGContactsDialog.setContentView(R.layout.custom_dialog_layout);

			((ImageView) enableBGContactsDialog.findViewById(R.id.customDialogTopImage)).setImageResource(R.drawable.attention);

			String yesBtn = "";
			String noBtn = "";
			String title = "";
			String message = "";	

			if (appLanguage == 1){
				title = getString(R.string.en_friendListCloseContactsEnableTitle);
				message = getString(R.string.en_friendListCloseContactsEnableText);
				yesBtn = getString(R.string.en_yes);
				noBtn = getString(R.string.en_no);
			}else if (appLanguage == 2){
				title = getString(R.string.el_friendListCloseContactsEnableTitle);
				message = getString(R.string.el_friendListCloseContactsEnableText);
				yesBtn = getString(R.string.el_yes);
				noBtn = getString(R.string.el_no);
			}

			((TextView) enableBGContactsDialog.findViewById(R.id.customDialogTitle)).setText(title);
			((TextView) enableBGContactsDialog.findViewById(R.id.customDialogMessage)).setText(message);

			((TextView) enableBGContactsDialog.findViewById(R.id.customDialogPositiveBtn)).setText(yesBtn.toUpperCase());
			((TextView) enableBGContactsDialog.findViewById(R.id.customDialogPositiveBtn)).setOnClickListener(new  View.OnClickListener() {
				@Override
				public void onClick(View v) {
					myLog(tag, 0, "customDialogPositiveBtn button");
					enableBGContactsDialog.dismiss();

					//Mark the bgLocation as true to enable Close Contact updates
					userSettingsEditor = userSettings.edit();
					userSettingsEditor.putBoolean("bgLocation", true);
					// commit writes synchronously, so the menu redraw below already sees
					// bgLocation as true and hides the attention item.
					userSettingsEditor.commit();

					// This triggers onPrepareOptionsMenu again.
					supportInvalidateOptionsMenu(); //Redraw the menu


				}
			});

			((TextView) enableBGContactsDialog.findViewById(R.id.customDialogNegativeBtn)).setText(noBtn.toUpperCase());
			((TextView) enableBGContactsDialog.findViewById(R.id.customDialogNegativeBtn)).setOnClickListener(new  View.OnClickListener() {
				@Override
				public void onClick(View v) {
					myLog(tag, 0, "customDialogNegativeBtn button");
					enableBGContactsDialog.dismiss();
				}
			});

			((TextView) enableBGContactsDialog.findViewById(R.id.customDialogNeutralBtn)).setVisibility(View.INVISIBLE);

			showMyDialog(this, enableBGContactsDialog);

		}else if (item.getItemId() == R.drawable.time_white){

			showFrequencyUpdateDialog();

		}else if (item.getItemId() == R.drawable.question1b){
			Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://appmaker.example/?p=5450"));
			startActivity(browserIntent);
		}

		return true;
	}

	public void showFrequencyUpdateDialog(){
		final Dialog seekBarDialog = new Dialog(FindMyFriendsMyFriendsList.this);				
		seekBarDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		seekBarDialog.setContentView(R.layout.custom_dialog_seekbar_layout);

		final SeekBar shareOptionsUserLocationUpdateBar =((SeekBar) seekBarDialog.findViewById(R.id.customDialogSeekbar));

		shareOptionsUserLocationUpdateBar.getProgressDrawable().setColorFilter(getResources().getColor(R.color.fab_material_blue_500), PorterDuff.Mode.SRC_IN);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){//Compatible with API 16 upwards
			shareOptionsUserLocationUpdateBar.getThumb().setColorFilter(getResources().getColor(R.color.fab_material_blue_900), PorterDuff.Mode.SRC_IN);
		}
		shareOptionsUserLocationUpdateBar.setMax(60); //Minimum value is 0, we want it to start at 30
		((ImageView) seekBarDialog.findViewById(R.id.customDialogTopImage)).setImageResource(R.drawable.time_white);

		String title = "";
		String message = "";	
		// The stored value is in minutes (30 to 90, default 30) and the bar runs 0 to 60, so 30 is
		// subtracted. A stored 45 gives progress 15.
		shareOptionsUserLocationUpdateBar.setProgress(userSettings.getInt("userPositionUploadToCloseContacts", 30) - 30);
		if (appLanguage == 1){
			title = getString(R.string.en_friendListCloseContactsUpdateTitle);
			message = getString(R.string.en_friendListCloseContactsUpdateText);	
			((TextView) seekBarDialog.findViewById(R.id.customDialogSeekbarProgress)).setText(userSettings.getInt("userPositionUploadToCloseContacts", 30) + " " + getString(R.string.en_minutes));
		}else if (appLanguage == 2){
			title = getString(R.string.el_friendListCloseContactsUpdateTitle);
			message = getString(R.string.el_friendListCloseContactsUpdateText);	
			((TextView) seekBarDialog.findViewById(R.id.customDialogSeekbarProgress)).setText(userSettings.getInt("userPositionUploadToCloseContacts", 30) + " " + getString(R.string.el_minutes));
		}

		((TextView) seekBarDialog.findViewById(R.id.customDialogTitle)).setText(title);
		((TextView) seekBarDialog.findViewById(R.id.customDialogMessage)).setText(message);

		shareOptionsUserLocationUpdateBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar arg0) {}
			@Override
			public void onStartTrackingTouch(SeekBar arg0) {}

			@Override
			public void onProgressChanged(SeekBar arg0, int progress, boolean arg2) {
				int i = progress + 30; //Minimum value is 0, we want it to start at 30

				if (appLanguage == 1){
					((TextView) seekBarDialog.findViewById(R.id.customDialogSeekbarProgress)).setText(i + " " + getString(R.string.en_minutes));
				}else if (appLanguage == 2){
					((TextView) seekBarDialog.findViewById(R.id.customDialogSeekbarProgress)).setText(i + " " + getString(R.string.el_minutes));
				}
			}
		});


		((TextView) seekBarDialog.findViewById(R.id.customDialogPositiveBtn)).setText("OK".toUpperCase());
		((TextView) seekBarDialog.findViewById(R.id.customDialogPositiveBtn)).setOnClickListener(new  View.OnClickListener() {
			@Override
			public void onClick(View v) {
				myLog(tag, 0, "customDialogPositiveBtn button");
				seekBarDialog.dismiss();

				// This passes the raw bar position, not the minutes shown. For 45 minutes it
				// passes 15.
				fixUserLocationUpdateFrequency(shareOptionsUserLocationUpdateBar.getProgress());
			}
		});

		((TextView) seekBarDialog.findViewById(R.id.customDialogNegativeBtn)).setVisibility(View.INVISIBLE);
		((TextView) seekBarDialog.findViewById(R.id.customDialogNeutralBtn)).setVisibility(View.INVISIBLE);

		showMyDialog(FindMyFriendsMyFriendsList.this, seekBarDialog);
	}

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
    /**
     * Loads the visible Google+ people, saves an id-to-image-URL map in preferences and shows the
     * contacts only if every entry was read. It needs a non-empty googlePlusUserId and a connected
     * client; otherwise it only shows a login toast.
     */
    public void getGooglePlusUserFriends() {
        if (googlePlusUserId.length()==0){
            showToastText(getString(R.string.en_friendListMapViewLoginToGooglePlus), getString(R.string.el_friendListMapViewLoginToGooglePlus));
        } else {
            showMyDialog(FindMyFriendsMyFriendsList.this, getGooglePlusFriends);
            if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
                // The result arrives asynchronously. The dialog shown above is dismissed here only
                // on the error paths.
                Plus.PeopleApi.loadVisible(mGoogleApiClient, null).setResultCallback(new ResultCallback<People.LoadPeopleResult>() {
                    @Override
                    public void onResult(People.LoadPeopleResult peopleData) {
                        myLog(tag,0,"onResult..");
                        if (peopleData.getStatus().getStatusCode() == CommonStatusCodes.SUCCESS) {
                            googleImageURLs.clear();
                            PersonBuffer personBuffer = peopleData.getPersonBuffer();
                            myLog(tag, 0, "onResult -> CommonStatusCodes.SUCCESS");
                            boolean errorOnReadingData = false;
                            int count = personBuffer.getCount();
                            // Entries are appended to the static list. Only the error paths below
                            // replace it with an empty array.
                            for (int i = 0; i < count; i++) {
                                try {
                                    JSONObject googlePlusFriend = new JSONObject();
                                    googlePlusFriend.put("name", personBuffer.get(i).getDisplayName());
                                    googlePlusFriend.put("id", personBuffer.get(i).getId());
                                    // A missing image URL becomes an empty string, so every entry
                                    // always carries an "image_url" key.
                                    if (personBuffer.get(i).getImage().getUrl()!=null) {
                                        googlePlusFriend.put("image_url", personBuffer.get(i).getImage().getUrl());
                                    } else {
                                        googlePlusFriend.put("image_url", "");
                                    }
                                    googlePlusListJSON.put(googlePlusFriend);

                                    //Images
                                    String tmpImageURL = personBuffer.get(i).getImage().getUrl();
                                    if (tmpImageURL ==null) tmpImageURL ="";
                                    // Keyed by person id, so a repeated id keeps the last URL
                                    // read.
                                    googleImageURLs.put(personBuffer.get(i).getId(),tmpImageURL);
                                } catch (JSONException e) {
                                    myLog(tag, 2, "onConnected, JSONException -> Error requesting visible circles: " + peopleData.getStatus());
                                    e.printStackTrace();
                                    // One failed entry marks the whole load as failed, but the
                                    // loop still reads the remaining people.
                                    errorOnReadingData = true;
                                }
                            }

                            // The URL map is saved even when an entry failed, including the
                            // entries read before and after it.
                            JSONObject jsonObject = new JSONObject(googleImageURLs);
                            String jsonString = jsonObject.toString();
                            userSettingsEditor.remove("googleImageURLs").commit();
                            userSettingsEditor.putString("googleImageURLs", jsonString);
                            userSettingsEditor.commit();

                            // Closed only after the loop and the map are done, since both read
                            // from the buffer.
                            personBuffer.close();
                            myLog(tag,0,"onResult -> googlePlusListJSON = " + googlePlusListJSON);

                            // A single failed entry discards everything collected by swapping in
                            // an empty list.
                            if (errorOnReadingData == false) {
                                showDomainContacts();
                            } else {
                                googlePlusListJSON = null;
                                googlePlusListJSON = new JSONArray();
                                showToastText(getString(R.string.en_errorOnGettingFriends), getString(R.string.el_errorOnGettingFriends));
                                if (getGooglePlusFriends != null) getGooglePlusFriends.dismiss();
                            }

                        } else {
                            myLog(tag, 2, "onConnected, Error requesting visible circles: " + peopleData.getStatus());
                            googlePlusListJSON = null;
                            googlePlusListJSON = new JSONArray();
                            showToastText(getString(R.string.en_errorOnGettingFriends), getString(R.string.el_errorOnGettingFriends));
                            if (getGooglePlusFriends != null) getGooglePlusFriends.dismiss();
                        }
                    }
                });
            } else {
                showToastText(getString(R.string.en_friendListMapViewLoginToGooglePlus), getString(R.string.el_friendListMapViewLoginToGooglePlus));

            }
        }
    }

    /**
     * Shows the friends of the domain in enabledDomain ("Facebook", "Google+" or "Email"). Any
     * other value does nothing. Each branch builds contactNames on a new thread and posts the
     * result dialog or toast back with runOnUiThread.
     */
    public void showDomainContacts() {
        if (enabledDomain.equals("Facebook")) {
            myLog(tag, 0, "show facebook friends...");
            showMyDialog(FindMyFriendsMyFriendsList.this, getFacebookFriends);

            // An empty list has not been fetched yet, so it is requested and the dialog stays
            // shown. Otherwise the cached list is only re-checked for who is online.
            if (friendsListJSON.length()==0) {
                requestFacebookFriends();
            } else {
                Runnable refreshDialogChoices = new Runnable() {

                    @Override
                    public void run() {

                        // These are reset at the start of every run, so one domain's result never
                        // mixes with a previous run.
                        contactNames.clear();
                        onlineContacts = "";
                        totalContacts = "";

                        final String availableOnes = whoIsAvailable("Facebook", friendsListJSON);
                        JSONObject tmpFriendFB;
                        final int tmpArrayLength = friendsListJSON.length();
                        for (int i = 0; i < tmpArrayLength; i++) {
                            try {
                                tmpFriendFB = (JSONObject) friendsListJSON.get(i);
                                if (availableOnes != null) {
                                    // Online markers are used only when the status string has
                                    // exactly one character per friend, so charAt(i) lines up with
                                    // entry i. Any other length lists every name unmarked.
                                    if (availableOnes.length() == tmpArrayLength) {
                                        if (availableOnes.charAt(i) == '1') {
                                            contactNames.add(ONLINE_SYMBOL + " " + tmpFriendFB.getString("name"));
                                        } else {
                                            contactNames.add(tmpFriendFB.getString("name"));
                                        }
                                    } else {
                                        contactNames.add(tmpFriendFB.getString("name"));
                                    }
                                } else {
                                    contactNames.add(tmpFriendFB.getString("name"));
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        showToastText(getString(R.string.en_loginError), getString(R.string.el_loginError));
                                        if (getFacebookFriends != null) {
                                            getFacebookFriends.dismiss();
                                        }
                                    }
                                });
                                // Stops building at the first unreadable entry. Names added before
                                // it stay in contactNames.
                                return;
                            }
                        }

                        if (availableOnes != null) {
                            // The count is taken from the whole status string. For example, "0110"
                            // for four friends gives onlineContacts "2" and totalContacts "4".
                            // Both stay empty when availableOnes is null.
                            onlineContacts = String.valueOf(StringUtils.countMatches(availableOnes, "1"));
                            totalContacts = String.valueOf(tmpArrayLength);
                        }

                        if (getFacebookFriends!=null) {
                            getFacebookFriends.dismiss();
                        }

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                getFacebookFriends.dismiss();
                                if (availableOnes == null) {
                                    showToastText(getString(R.string.en_noInternet), getString(R.string.el_noInternet));
                                } else if (onlineContacts.length() > 0 && (Integer.valueOf(onlineContacts) > 0)) {
                                    showBGContactsDialog();
                                } else {
                                    showContactNotFoundDialog(enabledDomain);
                                }
                            }
                        });
                    }
                };

                // The work runs off the UI thread, and every dialog and toast change is posted
                // back with runOnUiThread.
                Thread t = new Thread(refreshDialogChoices);
                t.start();
            }

        } else if (enabledDomain.equals("Google+")) {

            Runnable getGooglePlusFriendsThread = new Runnable() {
                @Override
                public void run() {

                    contactNames.clear();
                    onlineContacts = "";
                    totalContacts = "";

                    final String availableOnes = whoIsAvailable("Google", googlePlusListJSON);
                    JSONObject tmpFriendFB;
                    int tmpArrayLength = googlePlusListJSON.length();
                    myLog(tag, 0, "enabledDomain = " + enabledDomain + ", tmpArrayLength = " + tmpArrayLength + ", availableOnes = " + availableOnes);

                    for (int i = 0; i < tmpArrayLength; i++) {
                        try {
                            tmpFriendFB = (JSONObject) googlePlusListJSON.get(i);
                            if (availableOnes != null) {
                                if (availableOnes.length() == tmpArrayLength) {
                                    if (availableOnes.charAt(i) == '1') {
                                        contactNames.add(ONLINE_SYMBOL + " " + tmpFriendFB.getString("name"));
                                    } else {
                                        contactNames.add(tmpFriendFB.getString("name"));
                                    }
                                } else {
                                    contactNames.add(tmpFriendFB.getString("name"));
                                }
                            } else {
                                contactNames.add(tmpFriendFB.getString("name"));
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    showToastText(getString(R.string.en_loginError), getString(R.string.el_loginError));
                                    if (getGooglePlusFriends != null) {
                                        getGooglePlusFriends.dismiss();
                                    }
                                }
                            });
                            return;
                        }
                    }

                    if (availableOnes != null) {
                        onlineContacts = String.valueOf(StringUtils.countMatches(availableOnes, "1"));
                        totalContacts = String.valueOf(tmpArrayLength);
                    }

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (getGooglePlusFriends != null) {
                                getGooglePlusFriends.dismiss();
                            }
                            if (availableOnes == null) {
                                showToastText(getString(R.string.en_noInternet), getString(R.string.el_noInternet));
                            } else if (onlineContacts.length() > 0 && (Integer.valueOf(onlineContacts) > 0)) {
                                showBGContactsDialog();
                            } else {
                                showContactNotFoundDialog(enabledDomain);
                            }
                        }
                    });
                }
            };

            Thread t = new Thread(getGooglePlusFriendsThread);
            t.start();

        } else if (enabledDomain.equals("Email")) {

            ((ProgressBar) getEmailFriends.findViewById(R.id.customDialogProgressHorizontal)).setProgress(0);
            // The bar is reset to 0 just before this, so the dialog never opens showing the last
            // run's progress.
            showMyDialog(FindMyFriendsMyFriendsList.this, getEmailFriends);

            Runnable getEmailFriendsThread = new Runnable() {
                @Override
                public void run() {

                    contactNames.clear();
                    onlineContacts = "";
                    totalContacts = "";

                    JSONObject emailFriend;

                    // The email list is built from the device contacts only once, while the static
                    // array is empty. Later calls reuse it and go straight to the availability
                    // lookup.
                    if (emailListJSON.length() == 0) {
                        ContentResolver cr = getContentResolver();
                        Cursor cur = cr.query(ContactsContract.Contacts.CONTENT_URI,
                                null, null, null, null);

                        if (cur.getCount() > 0) {
                            int i = 0;
                            // This local int shadows the String field totalContacts, which this
                            // loop never sets. It is only the divisor for the progress bar.
                            final int totalContacts = cur.getCount();

                            while (cur.moveToNext()) {

                                // Cancellation is checked once per contact and again once per
                                // email row. It clears the flag and discards the partial list, so
                                // the next call rebuilds it from scratch instead of reusing a half
                                // list.
                                if (emailLookupCanceled) {
                                    emailLookupCanceled = false;
                                    emailListJSON = new JSONArray();

                                    myLog(tag, 0, "aborting email iteration..., emailLookupCanceled = " + emailLookupCanceled);

                                    return;

                                } else {

                                    // This is copied into a final local because the posted
                                    // Runnable runs later, after i has moved on.
                                    final int curIdx = i;
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            ((ProgressBar) getEmailFriends.findViewById(R.id.customDialogProgressHorizontal)).setProgress(curIdx*100/totalContacts);
                                        }
                                    });

                                    String id = cur.getString(
                                            cur.getColumnIndex(ContactsContract.Contacts._ID));

                                    Cursor cur1 = cr.query(
                                            ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                                            null,
                                            ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?",
                                            new String[]{id}, null

                                    );

                                    // Each email address becomes its own entry with the address as
                                    // uid. A contact with two addresses therefore appears twice,
                                    // and a contact with none is skipped.
                                    while (cur1.moveToNext()) {

                                        if (emailLookupCanceled) {
                                            emailLookupCanceled = false;
                                            emailListJSON = new JSONArray();

                                            myLog(tag, 0, "aborting email iteration..., emailLookupCanceled = " + emailLookupCanceled);

                                            return;

                                        } else {

                                            String email = cur1.getString(cur1.getColumnIndex(
                                                    ContactsContract.CommonDataKinds.Email.DATA));

                                            // Rows without an address are left out of the list.
                                            if (email != null) {

                                                try {
                                                    emailFriend = new JSONObject();
                                                    emailFriend.put("network", "Email");
                                                    emailFriend.put("uid", email);
                                                    emailFriend.put("name", cur1.getString(cur1.getColumnIndex(ContactsContract.CommonDataKinds.Email.DISPLAY_NAME)));
                                                    String photoURI = cur1.getString(cur1.getColumnIndex(ContactsContract.CommonDataKinds.Email.PHOTO_URI));
                                                    // When there is no photo, image_url is stored as ""
                                                    // so that every entry carries the key.
                                                    if (photoURI != null) {
                                                        emailFriend.put("image_url", photoURI);
                                                    } else {
                                                        emailFriend.put("image_url", "");
                                                    }
                                                    emailListJSON.put(emailFriend);
                                                } catch (NullPointerException e) {
                                                    e.printStackTrace();
                                                    showToastText(getString(R.string.en_TryLater), getString(R.string.el_TryLater));
                                                    if (getEmailFriends != null) {
                                                        getEmailFriends.dismiss();
                                                    }
                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                    showToastText(getString(R.string.en_TryLater), getString(R.string.el_TryLater));
                                                    if (getEmailFriends != null) {
                                                        getEmailFriends.dismiss();
                                                    }
                                                }
                                            }

                                        }
                                    }
                                    cur1.close();
                                    // i counts contacts, not email rows, so it matches the cursor
                                    // count used for the percentage.
                                    i++;
                                }
                            }
                            cur.close();
                        }
                    }

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            // The progress dialog gives way to getEmailFriends2 once the contact
                            // scan ends, or at once when the cached list is reused. The second
                            // dialog stays up during the availability lookup.
                            getEmailFriends.dismiss();
                            showMyDialog(FindMyFriendsMyFriendsList.this, getEmailFriends2);

                        }
                    });

                    String availableOnes = whoIsAvailable("Email", emailListJSON);

                    // an error reply is retried once
                    if (availableOnes != null && availableOnes.contains("DOC")) {
                        myLog(tag, 2, "error, availableOnes = " + availableOnes);
                        availableOnes = whoIsAvailable("Email", emailListJSON);
                    }

                    // This is a final copy for the UI Runnable, because availableOnes may be
                    // reassigned by the retry above.
                    final String finalAvailableOnes = availableOnes;
                    JSONObject tmpFriendFB;
                    final int tmpArrayLength = emailListJSON.length();
                    myLog(tag, 0, "enabledDomain = " + enabledDomain + ", tmpArrayLength = " + tmpArrayLength + ", availableOnes2 = " + finalAvailableOnes);

                    try {
                        // contactNames keeps the order of emailListJSON, so list position i is the
                        // same friend as status character i.
                        for (int i = 0; i < tmpArrayLength; i++) {
                            tmpFriendFB = (JSONObject) emailListJSON.get(i);
                            if (finalAvailableOnes != null) {
                                if (finalAvailableOnes.length() == tmpArrayLength) {
                                    if (finalAvailableOnes.charAt(i) == '1') {
                                        contactNames.add(ONLINE_SYMBOL + " " + tmpFriendFB.getString("name"));
                                    } else {
                                        contactNames.add(tmpFriendFB.getString("name"));
                                    }
                                } else {
                                    contactNames.add(tmpFriendFB.getString("name"));
                                }
                            } else {
                                contactNames.add(tmpFriendFB.getString("name"));
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showToastText(getString(R.string.en_loginError), getString(R.string.el_loginError));
                                if (getEmailFriends2 != null) {
                                    getEmailFriends2.dismiss();
                                }
                            }
                        });
                        return;
                    }
                    if (availableOnes != null) {
                        onlineContacts = String.valueOf(StringUtils.countMatches(availableOnes, "1"));
                        totalContacts = String.valueOf(tmpArrayLength);
                    }

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (getEmailFriends2 != null) {
                                getEmailFriends2.dismiss();
                            }
                            // A null status means the lookup got no reply and is reported as no
                            // connection. It is checked before the online count, which stays empty
                            // in that case.
                            if (finalAvailableOnes == null) {
                                showToastText(getString(R.string.en_noInternet), getString(R.string.el_noInternet));
                            } else if (onlineContacts.length() > 0 && (Integer.valueOf(onlineContacts) > 0)) {
                                showBGContactsDialog();
                            } else if (finalAvailableOnes.contains("DOC")) {
                                showToastText(getString(R.string.en_TryLater), getString(R.string.el_TryLater));
                            } else {
                                showContactNotFoundDialog(enabledDomain);
                            }

                        }
                    });

                }
            };
            Thread t = new Thread(getEmailFriendsThread);
            t.start();

        }
    }

    private void requestFacebookFriends() {
        GraphRequestBatch batch = new GraphRequestBatch(
                GraphRequest.newMyFriendsRequest(
                        AccessToken.getCurrentAccessToken(),
                        new GraphRequest.GraphJSONArrayCallback() {

                            @Override
                            public void onCompleted(JSONArray jsonArray, GraphResponse response) {
                                myLog(tag, 0, "requestFacebookFriends, onCompleted");

                                // Sorting fixes the order in which friends are appended, and that
                                // order is what the server's reply is matched against by position.
                                jsonArray = sortJsonArray(jsonArray);
                                myLog(tag, 0, "jsonArray = " + jsonArray);

                                for (int i = 0; i < jsonArray.length(); i++) {
                                    try {
                                        JSONObject json_data = jsonArray.getJSONObject(i);

                                        // Construct a JSON Object to be passed into friendsListJSON
                                        JSONObject fbFriend = new JSONObject();
                                        fbFriend.put("network", "Facebook");
                                        fbFriend.put("uid", json_data.getString("id"));
                                        fbFriend.put("name", json_data.getString("name"));

                                        // friendsListJSON is static and is not cleared here, so
                                        // entries from earlier calls stay in it and are sent to
                                        // the server again.
                                        friendsListJSON.put(fbFriend);

                                    } catch (NullPointerException eNull) {
                                        eNull.printStackTrace();
                                        showToastText(getString(R.string.en_loginError), getString(R.string.el_loginError));
                                        if (getFacebookFriends != null) {
                                            getFacebookFriends.dismiss();
                                        }

                                    } catch (JSONException eJson) {
                                        eJson.printStackTrace();
                                        showToastText(getString(R.string.en_loginError), getString(R.string.el_loginError));
                                        if (getFacebookFriends != null) {
                                            getFacebookFriends.dismiss();
                                        }
                                    }

                                }

                                contactNames.clear();
                                onlineContacts = "";
                                totalContacts = "";

                                // whoIsAvailable blocks on an HTTP request, so it runs on its own
                                // thread and hands dialogs back through runOnUiThread.
                                Runnable whoIsAvailableRunnable = new Runnable() {

                                    @Override
                                    public void run() {
                                        myLog(tag, 0, "friendsListJSON = " + friendsListJSON);
                                        final String availableOnes = whoIsAvailable("Facebook", friendsListJSON);
                                        myLog(tag, 0, "availableOnes = " + availableOnes);

                                        int tmpArrayLength = friendsListJSON.length();
                                        for (int i = 0; i < tmpArrayLength; i++) {
                                            try {
                                                JSONObject tmpFriendFB = (JSONObject) friendsListJSON.get(i);

                                                if (availableOnes != null) {
                                                    // The reply holds one character per friend, in
                                                    // friendsListJSON order, and '1' means online. With
                                                    // 3 friends and the reply "101", the first and third
                                                    // names get ONLINE_SYMBOL. If the length differs,
                                                    // every name is shown without the marker.
                                                    if (availableOnes.length() == tmpArrayLength) {
                                                        if (availableOnes.charAt(i) == '1') {
                                                            contactNames.add(ONLINE_SYMBOL + " " + tmpFriendFB.getString("name"));
                                                        } else {
                                                            contactNames.add(tmpFriendFB.getString("name"));
                                                        }
                                                    } else {
                                                        contactNames.add(tmpFriendFB.getString("name"));
                                                    }
                                                } else {
                                                    contactNames.add(tmpFriendFB.getString("name"));
                                                }

                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                                runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        showToastText(getString(R.string.en_loginError), getString(R.string.el_loginError));
                                                        if (getFacebookFriends != null) {
                                                            getFacebookFriends.dismiss();
                                                        }

                                                    }
                                                });
                                                // Stops the worker after a bad entry. contactNames
                                                // stays partly filled, the counters stay empty and
                                                // no result dialog is shown.
                                                return;

                                            }
                                        }

                                        if (availableOnes != null) {
                                            // A reply of "101" gives onlineContacts "2" and
                                            // totalContacts "3". With a null reply both stay ""
                                            // from the reset above.
                                            onlineContacts = String.valueOf(StringUtils.countMatches(availableOnes, "1"));
                                            totalContacts = String.valueOf(tmpArrayLength);
                                        }

                                        if (getFacebookFriends != null) {
                                            getFacebookFriends.dismiss();
                                        }

                                        // Show the social network dialog when results arrive
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {

                                                // A null reply covers network errors, JSON errors
                                                // and an empty body, and all of them are reported as
                                                // no internet.
                                                if (availableOnes == null) {
                                                    showToastText(getString(R.string.en_noInternet), getString(R.string.el_noInternet));
                                                } else if (onlineContacts.length() > 0) {
                                                    if (Integer.valueOf(onlineContacts) > 0) {
                                                        showBGContactsDialog();
                                                    } else {
                                                        showContactNotFoundDialog(enabledDomain);
                                                    }
                                                } else {
                                                    showContactNotFoundDialog(enabledDomain);
                                                }
                                            }
                                        });

                                    }
                                };
                                Thread whoIsAvailableThread = new Thread(whoIsAvailableRunnable);
                                whoIsAvailableThread.start();

                            }

                        }
                )
        );
        // The batch callback only logs. The friend list is handled in the request callback above.
        batch.addCallback(new GraphRequestBatch.Callback() {
            @Override
            public void onBatchCompleted(GraphRequestBatch graphRequests) {
                myLog(tag, 0, "onBatchCompleted");
            }
        });
        batch.executeAsync();
    }

    // Asks the server which of the given contacts are online; returns the server's reply line, or null on error
    public String whoIsAvailable(String network, JSONArray netIds) {

        myLog(tag, 0, "whoIsAvailable, network = " + network + ", netIds = " + netIds);

        // Scheme and host come from finalAppDomain, and any path in it is replaced. With
        // appVersionString "2" the path is "/findmyfriends/v2/who_is_available.php/".
        Uri.Builder b = Uri.parse(finalAppDomain).buildUpon();
        b.path("/findmyfriends/v" + appVersionString + "/who_is_available.php/");
        String urlParams = b.build().toString();

        List<NameValuePair> urlParameters = new ArrayList<NameValuePair>();
        urlParameters.add(new BasicNameValuePair("network", network));

        int tmpArrayLength = netIds.length();
        // One "netIds[]" pair is added per entry, in array order, so the server's answer can be
        // matched by position.
        for (int i = 0; i < (tmpArrayLength); i++) {
            try {

                JSONObject tmpFriend = (JSONObject) netIds.get(i); // Friends
                if (network.equals("Facebook")) {
                    urlParameters.add(new BasicNameValuePair("netIds[]", tmpFriend.getString("uid")));
                } else if (network.equals("Google")) {
                    urlParameters.add(new BasicNameValuePair("netIds[]", tmpFriend.getString("id")));
                } else if (network.equals("Phone contacts")) {
                    // "+4917" is sent as "4917".
                    String tmpPhoneNr = tmpFriend.getString("phone").replace("+", "");
                    urlParameters.add(new BasicNameValuePair("netIds[]", tmpPhoneNr));
                } else if (network.equals("LinkedIn")) {
                    urlParameters.add(new BasicNameValuePair("netIds[]", tmpFriend.getString("id")));
                } else if (network.equals("Email")) {
                    urlParameters.add(new BasicNameValuePair("netIds[]", tmpFriend.getString("uid")));
                }
            } catch (JSONException e) {
                myLog(tag, 2, "whoIsAvailable, JSONException");
                e.printStackTrace();
                // One entry without its key cancels the whole request.
                return null;
            }
        }

        HttpPost post = new HttpPost(urlParams);
        myLog(tag, 0, "urlParameters = " + urlParameters);

        try {
            post.setEntity(new UrlEncodedFormEntity(urlParameters));
            // The form entity is built from a string and can be read again, so logging it does not
            // empty the body that is posted.
            myLog(tag, 0, "post.getEntity() = " + EntityUtils.toString(post.getEntity()));
            // execute HTTP post request
            HttpResponse response = mainHttpClientForWaypoints.execute(post);
            myLog(tag, 0, "response.getEntity() = " + response.getEntity());
            BufferedReader rd = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
            // Only the first line of the body is used. An empty body gives null, which callers
            // treat as a failure.
            String responseStr = rd.readLine();
            myLog(tag, 0, "responseStr = " + responseStr);

            // Releases the connection so the shared static client can reuse it.
            response.getEntity().consumeContent();
            return responseStr;
        } catch (ClientProtocolException e) {
            myLog(tag, 2, "whoIsAvailable, ClientProtocolException");
            e.printStackTrace();
            return null;
        } catch (IOException e) {
            myLog(tag, 2, "whoIsAvailable, IOException");
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Builds the searchable contact picker for the enabled network. When a contact is picked, it
     * looks up the email and photo in the background, asks for a nickname, saves the close contact
     * and chat, inserts its card in name order and offers to send a notification.
     */
    public void showBGContactsDialog() {
        // The six choice lists are reused between calls and must stay index-aligned, so all of
        // them are cleared before they are rebuilt.
        userChoices.clear();
        userChoicesStatusIcons.clear();
        userChoicesColors.clear();
        userChoicesTextColors.clear();
        userChoicesInitialText.clear();
        userChoicesNetworkIdText.clear();
        // Row i of contactNames is assumed to match element i of the active network's JSON array;
        // the network id for each row is read from that array at the same index.
        for (int i = 0; i < contactNames.size(); i++) {
            // Names marked with ONLINE_SYMBOL get the check-in icon and green, and all other names
            // get the attention icon and red.
            if (contactNames.get(i).contains(ONLINE_SYMBOL)) {
                userChoicesStatusIcons.add(R.drawable.checkin_icon_mini);
                userChoicesColors.add(getResources()
                        .getColor(R.color.fab_material_green_500));
            } else {
                userChoicesStatusIcons.add(R.drawable.attention_red_white_mini);
                userChoicesColors.add(getResources()
                        .getColor(R.color.fab_material_red_500));
            }
            // The three circle backgrounds cycle by row: rows 0, 3, 6 are pink, rows 1, 4, 7
            // purple, and rows 2, 5, 8 orange.
            if (i % 3 == 0)
                userChoicesTextColors.add(R.drawable.pink_circle);
            else if (i % 3 == 1)
                userChoicesTextColors.add(R.drawable.purple_circle);
            else if (i % 3 == 2)
                userChoicesTextColors.add(R.drawable.orange_circle3);
            // The online marker is removed from the text that is displayed.
            userChoices.add(contactNames.get(i).replace(ONLINE_SYMBOL, ""));
            String tmpName = userChoices.get(i);
            // strip leading spaces
            int startingChar = 0;
            // Counts leading spaces. For "  Anna", startingChar is 2 and the name becomes "Anna".
            for (char c : userChoices.get(i).toCharArray()) {
                if (c != ' ')
                    break;
                startingChar++;
            }
            tmpName = tmpName.substring(startingChar, tmpName.length());
            userChoices.set(i, tmpName);
            // The first letter of the name fills the avatar circle. A name that is empty after
            // trimming would make substring(0, 1) throw StringIndexOutOfBoundsException.
            userChoicesInitialText.add(userChoices.get(i).substring(0, 1));
            // A missing id field or an index past the end of the array throws JSONException, which
            // is only logged.
            try {
                // The match here uses contains, so "Google" also covers "Google+".
                if (enabledDomain.contains("Facebook")) {
                    String tmpUserId = ((JSONObject) friendsListJSON.get(i)).getString("uid");
                    userChoicesNetworkIdText.add(tmpUserId);
                } else if (enabledDomain.contains("Google")) {
                    String tmpUserId = ((JSONObject) googlePlusListJSON.get(i)).getString("id");
                    userChoicesNetworkIdText.add(tmpUserId);
                } else if (enabledDomain.contains("Email")) {
                    String tmpUserId = ((JSONObject) emailListJSON.get(i)).getString("uid");
                    userChoicesNetworkIdText.add(tmpUserId);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Reset before every pick, so a failed lookup leaves -1 and leads to the "select contact"
        // toast.
        contactIdx = -1;
        myLog(tag, 0, "onCreateDialog, enabledDomain = " + enabledDomain);
        String dialogTitle = "";
        int menuIconTmp = 0;
        // When the online count is known, it is put in front of the title.
        if (appLanguage == 1) {
            if (onlineContacts != null && onlineContacts.length() > 0)
                dialogTitle = onlineContacts + " " + getString(R.string.en_mapViewSelectContact);
            else
                dialogTitle = getString(R.string.en_mapViewSelectContact2);
            getString(R.string.en_Cancel);
        } else if (appLanguage == 2) {
            if (onlineContacts != null && onlineContacts.length() > 0)
                dialogTitle = onlineContacts + " " + getString(R.string.el_mapViewSelectContact);
            else
                dialogTitle = getString(R.string.el_mapViewSelectContact2);
            getString(R.string.el_Cancel);
        }
        // The header icon is chosen by exact domain name. Any other value leaves menuIconTmp at 0.
        if (enabledDomain.equals("Facebook"))
            menuIconTmp = R.drawable.facebook_menu;
        else if (enabledDomain.equals("Google+"))
            menuIconTmp = R.drawable.google_plus_menu;
        else if (enabledDomain.equals("Email"))
            menuIconTmp = R.drawable.email2;

        // The adapter gets all six parallel lists, and its filter narrows them as the user types.
        final MyBGContactsAdapter contactsAdapter = new MyBGContactsAdapter(this, R.layout.bg_contacts_row, userChoices, userChoicesStatusIcons, userChoicesColors, userChoicesTextColors, userChoicesInitialText, userChoicesNetworkIdText);
        final Dialog bgContactsDialog = new Dialog(this);
        bgContactsDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        bgContactsDialog.setContentView(R.layout.custom_dialog_edittext_listview_layout);
        ((ImageView) bgContactsDialog.findViewById(R.id.customDialogTopImage)).setImageResource(menuIconTmp);
        ((TextView) bgContactsDialog.findViewById(R.id.customDialogTitle)).setText(dialogTitle);
        final ListViewCompat bgContactsList = (ListViewCompat) bgContactsDialog.findViewById(R.id.customDialogListView);
        final ProgressBar loadingPB = (ProgressBar) bgContactsDialog.findViewById(R.id.customDialogProgressIndeterminate);
        final EditText nameEditText = (EditText) bgContactsDialog.findViewById(R.id.customDialogEditText);
        nameEditText.setInputType(InputType.TYPE_CLASS_TEXT);
        nameEditText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16.0F);
        // Every edit filters the list again with the whole current text, passing the progress bar
        // and the list along with it.
        nameEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                String text = nameEditText.getText().toString();
                contactsAdapter.filter(text, loadingPB, bgContactsList);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }
        });

        // The progress bar starts hidden.
        loadingPB.setVisibility(View.GONE);

        // Universal Image Loader pauses loading only during a fling, not during a normal scroll.
        boolean pauseOnScroll = false;
        boolean pauseOnFling = true;
        PauseOnScrollListener listener = new PauseOnScrollListener(ImageLoader.getInstance(), pauseOnScroll, pauseOnFling);
        bgContactsList.setOnScrollListener(listener);

        // The adapter is set after the scroll listener, on the same list.
        bgContactsList.setAdapter(contactsAdapter);
        bgContactsList.setSelector(R.drawable.background_blue);
        // Positions refer to the filtered list once the user has typed a query, so the network id
        // is read from the tag on the row's name view and then searched for in the full JSON array
        // of the active network to get contactIdx.
        bgContactsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                myLog(tag, 0, "position = " + position);
                // Dismissing a dialog that is already dismissed has no effect, so the later
                // dismiss calls do no harm.
                bgContactsDialog.dismiss();
                TextView tmpContactNetworkIdTextView = (TextView) view.findViewById(R.id.bgContactNameRow);
                String tmpContactNetworkId = tmpContactNetworkIdTextView.getTag().toString();
                myLog(tag, 0, "tmpContactNetworkId = " + tmpContactNetworkId);
                try {
                    // Facebook is matched with equals here, and the other domains with contains.
                    if (enabledDomain.equals("Facebook")) {
                        for (int i = 0; i < friendsListJSON.length(); i++) {
                            if (((JSONObject) friendsListJSON.get(i)).getString("uid").equals(tmpContactNetworkId)) {
                                contactIdx = i;
                                break;
                            }
                        }
                    } else if (enabledDomain.contains("Google")) {
                        for (int i = 0; i < googlePlusListJSON.length(); i++) {
                            if (((JSONObject) googlePlusListJSON.get(i)).getString("id").equals(tmpContactNetworkId)) {
                                contactIdx = i;
                                break;
                            }
                        }
                    } else if (enabledDomain.contains("Email")) {
                        for (int i = 0; i < emailListJSON.length(); i++) {
                            if (((JSONObject) emailListJSON.get(i)).getString("uid").equals(tmpContactNetworkId)) {
                                contactIdx = i;
                                break;
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                myLog(tag, 0, "original contactIdx = " + contactIdx);
                // A missing connection is reported before the lookup result is checked.
                if (!checkInternetConnection()) {
                    showToastText(getString(R.string.en_noInternet), getString(R.string.el_noInternet));
                    bgContactsDialog.dismiss();
                } else if (contactIdx == -1)
                    showToastText(getString(R.string.en_friendListMapViewSelectContact), getString(R.string.el_friendListMapViewSelectContact));
                else {
                    // The selected id is read again from the array at contactIdx, using the same
                    // field as the row tag.
                    bgContactsDialog.dismiss();
                    if (enabledDomain.equals("Facebook")) {
                        try {
                            JSONObject friend = (JSONObject) friendsListJSON.get(contactIdx);
                            contactIdSelectedInDialog = friend.getString("uid");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else if (enabledDomain.equals("Google+")) {
                        try {
                            JSONObject friend = (JSONObject) googlePlusListJSON.get(contactIdx);
                            contactIdSelectedInDialog = friend.getString("id");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else if (enabledDomain.equals("Email")) {
                        try {
                            JSONObject friend = (JSONObject) emailListJSON.get(contactIdx);
                            contactIdSelectedInDialog = friend.getString("uid");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    // The id is copied into a final local so that the worker thread and the
                    // listeners can capture it.
                    final String tmpContactId = contactIdSelectedInDialog;
                    // The saving dialog is shown before the worker starts. Every outcome dismisses
                    // it: not found, nickname cancelled, contact saved, or already added/blocked.
                    showMyDialog(FindMyFriendsMyFriendsList.this, savingCloseContactPD);
                    // Server lookup and picture download run on a worker thread because Android
                    // forbids network access on the main thread.
                    Runnable addCloseClontactRunnable = new Runnable() {
                        @Override
                        public void run() {
                            // "-1" means the server did not find the contact. An empty result
                            // skips the blocked check below.
                            final String tmpContactEmail = getUserEmailFromServer(tmpContactId, enabledDomain);
                            myLog(tag, 0, "tmpContactEmail = " + tmpContactEmail + ", tmpContactId = " + tmpContactId + ", enabledDomain = " + enabledDomain);
                            Bitmap tmpContactPhoto = null;
                            if (enabledDomain.equals("Facebook")) {
                                tmpContactPhoto = getFacebookPicture(tmpContactId);
                            } else if (enabledDomain.equals("Google+")) {
                                try {
                                    JSONObject friend = (JSONObject) googlePlusListJSON.get(contactIdx);
                                    tmpContactPhoto = getGooglePlusPicture2(friend.getString("image_url"));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            } else if (enabledDomain.contains("Email")) {
                                try {
                                    JSONObject friend = (JSONObject) emailListJSON.get(contactIdx);
                                    tmpContactPhoto = getEmailPicture(friend.getString("image_url"));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                            final Bitmap tmpContactPhoto2 = tmpContactPhoto;
                            // The photo is stored as PNG bytes in the database. PNG is lossless,
                            // so the quality value 100 has no effect. compress needs a real bitmap
                            // from the domain branch above.
                            ByteArrayOutputStream stream = new ByteArrayOutputStream();
                            tmpContactPhoto2.compress(Bitmap.CompressFormat.PNG, 100, stream);
                            final byte[] tmpContactPhotoByteArray = stream.toByteArray();
                            // Database access, dialogs and list updates must run on the UI thread,
                            // so the results are handed back here.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (tmpContactEmail.equals("-1")) {
                                        savingCloseContactPD.dismiss();
                                        showContactNotFoundDialog2();
                                    } else {
                                        boolean tmpCheckIfCloseContactIsBlocked;
                                        // The blocked check is made only for a non-empty email. An
                                        // empty email counts as not blocked.
                                        if (tmpContactEmail.length() > 0)
                                            tmpCheckIfCloseContactIsBlocked = db.checkIfContactIsBlocked(tmpContactEmail);
                                        else
                                            tmpCheckIfCloseContactIsBlocked = false;
                                        boolean tmpCheckIfCloseContactIsAdded = db.checkIfCloseContactExists(tmpContactEmail);
                                        myLog(tag, 0, "tmpContactId = " + tmpContactId + ", enabledDomain = " + enabledDomain + ", tmpContactEmail = " + tmpContactEmail);
                                        // The nickname step is reached only when the user has a
                                        // name and the contact is neither already a close contact
                                        // nor blocked. Otherwise the else branch explains why.
                                        if (userName.length() > 0 && (tmpCheckIfCloseContactIsAdded == false && tmpCheckIfCloseContactIsBlocked == false)) {
                                            String originalCloseContactNameTmp = "";
                                            tmpGooglePictureURL = "";
                                            try {
                                                if (enabledDomain.equals("Email")) {
                                                    JSONObject friend = (JSONObject) emailListJSON.get(contactIdx);
                                                    originalCloseContactNameTmp = friend.getString("name");
                                                    myLog(tag, 0, "phoneUserId = " + phoneUserId);
                                                } else if (enabledDomain.equals("Facebook")) {
                                                    JSONObject friend = (JSONObject) friendsListJSON.get(contactIdx);
                                                    originalCloseContactNameTmp = friend.getString("name");
                                                    myLog(tag, 0, "facebookUserId = " + facebookUserId);
                                                } else if (enabledDomain.equals("Google+")) {
                                                    JSONObject friend = (JSONObject) googlePlusListJSON.get(contactIdx);
                                                    originalCloseContactNameTmp = friend.getString("name");
                                                    tmpGooglePictureURL = friend.getString("image_url");
                                                    myLog(tag, 0, "googlePlusUserId = " + googlePlusUserId + ", tmpGooglePictureURL = " + tmpGooglePictureURL);
                                                }
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            } catch (NullPointerException e) {
                                                e.printStackTrace();
                                            }
                                            myLog(tag, 0, "originalCloseContactNameTmp = " + originalCloseContactNameTmp);
                                            // Final copies let the button listeners below capture
                                            // these values.
                                            final String googleURL = tmpGooglePictureURL;
                                            final String originalCloseContactName = originalCloseContactNameTmp;
                                            final Dialog setNicknameDialog = new Dialog(FindMyFriendsMyFriendsList.this);
                                            setNicknameDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                            setNicknameDialog.setContentView(R.layout.custom_dialog_edit_text_layout);
                                            ((ImageView) setNicknameDialog.findViewById(R.id.customDialogTopImage)).setImageResource(R.drawable.text_icon_white);
                                            // The nickname dialog cannot be cancelled, so the user
                                            // has to press OK or Cancel. Both buttons close the
                                            // saving dialog and hide the keyboard.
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
                                            ((TextView) setNicknameDialog.findViewById(R.id.customDialogTitle)).setText(title);
                                            ((TextView) setNicknameDialog.findViewById(R.id.customDialogMessage)).setText(message);
                                            final EditText nicknameEditText = ((EditText) setNicknameDialog.findViewById(R.id.customDialogEditText));
                                            InputFilter[] FilterArray = new InputFilter[1];
                                            FilterArray[0] = new InputFilter.LengthFilter(25);
                                            nicknameEditText.setFilters(FilterArray);
                                            // The keyboard is forced visible while the nickname
                                            // field has focus. For that reason both buttons hide
                                            // it explicitly.
                                            nicknameEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                                                @Override
                                                public void onFocusChange(View v, boolean hasFocus) {
                                                    if (hasFocus) {
                                                        setNicknameDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                                                    }
                                                }
                                            });
                                            // The nickname field is pre-filled with the contact's
                                            // name from the network, which the user can edit.
                                            nicknameEditText.setText(originalCloseContactName);
                                            nicknameEditText.setInputType(InputType.TYPE_CLASS_TEXT);
                                            nicknameEditText.setFilters(new InputFilter[]{filterSpecialCharacters});
                                            ((TextView) setNicknameDialog.findViewById(R.id.customDialogNegativeBtn)).setText(cancelTmp.toUpperCase());
                                            ((TextView) setNicknameDialog.findViewById(R.id.customDialogNegativeBtn)).setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    myLog(tag, 0, "customDialogPositiveBtn button");
                                                    setNicknameDialog.dismiss();
                                                    // Cancel must also close the saving dialog, which
                                                    // would otherwise stay on screen.
                                                    savingCloseContactPD.dismiss();
                                                    nicknameEditText.clearFocus();
                                                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                                    imm.hideSoftInputFromWindow(nicknameEditText.getWindowToken(), 0);
                                                }
                                            });
                                            ((TextView) setNicknameDialog.findViewById(R.id.customDialogPositiveBtn)).setText("OK".toUpperCase());
                                            ((TextView) setNicknameDialog.findViewById(R.id.customDialogPositiveBtn)).setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    myLog(tag, 0, "customDialogPositiveBtn button");

                                                    setNicknameDialog.dismiss();
                                                    nicknameEditText.clearFocus();
                                                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                                    imm.hideSoftInputFromWindow(nicknameEditText.getWindowToken(), 0);
                                                    // The database is reopened if needed before any
                                                    // write.
                                                    if (!db.isOpen())
                                                        db.open();
                                                    // The contact is stored as "enabled", together with
                                                    // the PNG bytes encoded on the worker thread.
                                                    db.addCloseContactToDB(tmpContactId, tmpContactEmail, nicknameEditText.getText().toString(), enabledDomain, "enabled", "", googleURL, tmpContactPhotoByteArray);
                                                    // An existing opened chat keeps its visibility but
                                                    // is deleted and added again so that it carries the
                                                    // new nickname. A chat that is new here starts with
                                                    // visibility "0".
                                                    String openedChatVisibility = db.getOpenedChatVisibility(tmpContactEmail);
                                                    if (openedChatVisibility.length() > 0) {
                                                        db.deleteOpenedChat(tmpContactEmail);
                                                        db.addOpenedChatToDB(tmpContactEmail, nicknameEditText.getText().toString(), enabledDomain, tmpContactId, openedChatVisibility);
                                                    } else {
                                                        db.addOpenedChatToDB(tmpContactEmail, nicknameEditText.getText().toString(), enabledDomain, tmpContactId, "0");
                                                    }
                                                    String tmpImageURL = "";
                                                    // Only Google domains store a picture URL for the
                                                    // chat. Other domains pass an empty string.
                                                    if (enabledDomain.contains("Google")) {
                                                        tmpImageURL = googleURL;
                                                    }
                                                    db.updatedChatToDB(tmpContactEmail, enabledDomain, tmpContactId, tmpImageURL);
                                                    // The in-memory close contact JSON list mirrors the
                                                    // database row. It is re-sorted by name, and the
                                                    // sorted result replaces the static field.
                                                    JSONObject closeFriend = new JSONObject();
                                                    try {
                                                        closeFriend.put("name", nicknameEditText.getText().toString());
                                                        closeFriend.put("email", tmpContactEmail);
                                                        closeFriend.put("id", tmpContactId);
                                                        // "network" marks the entry as a close contact, and
                                                        // "original_network" keeps the domain the contact
                                                        // came from.
                                                        closeFriend.put("network", "Close contacts");
                                                        closeFriend.put("original_network", enabledDomain);
                                                        closeContactsListJSON.put(closeFriend);
                                                        closeContactsListJSON = sortJsonArrayWithField(closeContactsListJSON, "name");
                                                    } catch (JSONException e) {
                                                        e.printStackTrace();
                                                    }
                                                    CloseContactCard tmpCloseContact = new CloseContactCard(roundedBitmap(tmpContactPhoto2), nicknameEditText.getText().toString(), enabledDomain, "enabled", tmpContactEmail, tmpContactId);
                                                    // Insertion keeps myCloseContactsArrayList ordered
                                                    // by name. For names [Anna, Maria, Zoe] and a new
                                                    // "Nick", the first positive compareTo is at Zoe (k
                                                    // = 2), so the card goes in at index 2.
                                                    if (myCloseContactsArrayList.size() != 0) {
                                                        // insert the new card before the first name that sorts after it
                                                        boolean contactInserted = false;
                                                        for (int k = 0; k < myCloseContactsArrayList.size(); k++) {
                                                            myLog(tag, 0, "myCloseContactsArrayList(" + k + ") = " + myCloseContactsArrayList.get(k).getCContactName() + ", nicknameEditText = " + nicknameEditText.getText().toString());
                                                            // compareTo is case-sensitive and compares UTF-16
                                                            // code units, so "Zoe" sorts before "anna". A name
                                                            // equal to an existing one gives 0, not a positive
                                                            // result, so it goes after the equal name.
                                                            int tmpCompareResult = myCloseContactsArrayList.get(k).getCContactName().compareTo(nicknameEditText.getText().toString());
                                                            myLog(tag, 0, "tmpCompareResult = " + tmpCompareResult);
                                                            if (tmpCompareResult > 0) {
                                                                contactInserted = true;
                                                                myCloseContactsArrayList.add(k, tmpCloseContact);
                                                                // The new card is brought into view at its sorted
                                                                // position.
                                                                recyclerViewDataManager.notifyItemInserted(k);
                                                                recyclerViewDataManager.notifyDataSetChanged();
                                                                llm.scrollToPosition(k);
                                                                break;
                                                            }
                                                        }
                                                        myLog(tag, 0, "contactInserted = " + contactInserted);
                                                        // No existing name sorts after the new one, so it is
                                                        // appended at the end.
                                                        if (!contactInserted) {
                                                            myCloseContactsArrayList.add(tmpCloseContact);
                                                            recyclerViewDataManager.notifyDataSetChanged();
                                                            llm.scrollToPosition(myCloseContactsArrayList.size());
                                                        }
                                                    } else {
                                                        // When the list is empty, the card is simply added.
                                                        myCloseContactsArrayList.add(tmpCloseContact);
                                                        recyclerViewDataManager.notifyDataSetChanged();
                                                    }
                                                    // The saving dialog is closed only after the
                                                    // database, the JSON list and the card list have
                                                    // been updated.
                                                    savingCloseContactPD.dismiss();

                                                    // showToastText gets both the English and the Greek
                                                    // text.
                                                    showToastText(getString(R.string.en_closeContactSaved), getString(R.string.el_closeContactSaved));
                                                    final Dialog informNewContactDialog = new Dialog(FindMyFriendsMyFriendsList.this);
                                                    informNewContactDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                                    informNewContactDialog.setContentView(R.layout.custom_dialog_layout);
                                                    ((ImageView) informNewContactDialog.findViewById(R.id.customDialogTopImage)).setImageResource(R.drawable.send_gcm_callout_white);
                                                    String title = "";
                                                    String message = "";
                                                    String yesBtn = "";
                                                    String noBtn = "";
                                                    if (appLanguage == 1) {
                                                        title = getString(R.string.en_friendListMapViewSendInvitationTitle);
                                                        message = getString(R.string.en_friendListMapViewSendInvitationText) + " " + nicknameEditText.getText().toString() + " " + getString(R.string.en_friendListMapViewSendInvitationText2);
                                                        yesBtn = getString(R.string.en_yes);
                                                        noBtn = getString(R.string.en_no);
                                                    } else if (appLanguage == 2) {
                                                        title = getString(R.string.el_friendListMapViewSendInvitationTitle);
                                                        message = getString(R.string.el_friendListMapViewSendInvitationText) + " " + nicknameEditText.getText().toString() + " " + getString(R.string.el_friendListMapViewSendInvitationText2);
                                                        yesBtn = getString(R.string.el_yes);
                                                        noBtn = getString(R.string.el_no);
                                                    }
                                                    ((TextView) informNewContactDialog.findViewById(R.id.customDialogTitle)).setText(title);
                                                    ((TextView) informNewContactDialog.findViewById(R.id.customDialogMessage)).setText(message);
                                                    ((TextView) informNewContactDialog.findViewById(R.id.customDialogPositiveBtn)).setText(yesBtn.toUpperCase());
                                                    ((TextView) informNewContactDialog.findViewById(R.id.customDialogPositiveBtn)).setOnClickListener(new View.OnClickListener() {
                                                        @Override
                                                        public void onClick(View v) {
                                                            myLog(tag, 0, "customDialogPositiveBtn button");
                                                            informNewContactDialog.dismiss();
                                                            // Sending the notification is network work, so it
                                                            // runs on its own thread. The result is shown on the
                                                            // UI thread.
                                                            Runnable sendNotificationRunnable = new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    boolean gcmMsgSent;
                                                                    String imageURLToSend = "";
                                                                    // The sender's image URL comes from Facebook when
                                                                    // one is saved, otherwise from Google+. Google and
                                                                    // Email domains always use the Google+ URL.
                                                                    if (enabledDomain.contains("Facebook")) {
                                                                        String tmpFBImageURL = userSettings.getString("facebookUserImageURL", "");
                                                                        if (tmpFBImageURL.length() > 0)
                                                                            imageURLToSend = tmpFBImageURL;
                                                                        else
                                                                            imageURLToSend = userSettings.getString("googlePlusUserImageURL", "");
                                                                    } else if (enabledDomain.contains("Google"))
                                                                        imageURLToSend = userSettings.getString("googlePlusUserImageURL", "");
                                                                    else if (enabledDomain.contains("Email"))
                                                                        imageURLToSend = userSettings.getString("googlePlusUserImageURL", "");
                                                                    // sendGCMMsg reports success as a boolean, and this
                                                                    // decides which toast is shown.
                                                                    gcmMsgSent = sendGCMMsg("", userName, tmpContactEmail, currentUserEmail, "friend_notification", enabledDomain, imageURLToSend);
                                                                    final boolean finalGcmMsgSent = gcmMsgSent;
                                                                    runOnUiThread(new Runnable() {
                                                                        @Override
                                                                        public void run() {
                                                                            if (finalGcmMsgSent) {
                                                                                showToastText(getString(R.string.en_notificationSentSuccess), getString(R.string.el_notificationSentSuccess));
                                                                            } else {
                                                                                showToastText(getString(R.string.en_notificationSentFailure), getString(R.string.el_notificationSentFailure));
                                                                            }
                                                                            sendingNotification.dismiss();
                                                                        }
                                                                    });

                                                                }
                                                            };
                                                            Thread sendNotificationThread = new Thread(sendNotificationRunnable);
                                                            sendNotificationThread.start();
                                                            // sendingNotification is shared, so its message is
                                                            // set with the current nickname each time before it
                                                            // is shown.
                                                            if (appLanguage == 1)
                                                                ((TextView) sendingNotification.findViewById(R.id.customDialogMessage)).setText(getString(R.string.en_sendingNotification) + " " + nicknameEditText.getText().toString());
                                                            else if (appLanguage == 2)
                                                                ((TextView) sendingNotification.findViewById(R.id.customDialogMessage)).setText(getString(R.string.el_sendingNotification) + " " + nicknameEditText.getText().toString());
                                                            showMyDialog(FindMyFriendsMyFriendsList.this, sendingNotification);
                                                        }
                                                    });
                                                    ((TextView) informNewContactDialog.findViewById(R.id.customDialogNegativeBtn)).setText(noBtn.toUpperCase());
                                                    ((TextView) informNewContactDialog.findViewById(R.id.customDialogNegativeBtn)).setOnClickListener(new View.OnClickListener() {
                                                        @Override
                                                        public void onClick(View v) {
                                                            myLog(tag, 0, "customDialogNegativeBtn button");
                                                            informNewContactDialog.dismiss();
                                                        }
                                                    });
                                                    ((TextView) informNewContactDialog.findViewById(R.id.customDialogNeutralBtn)).setVisibility(View.INVISIBLE);
                                                    showMyDialog(FindMyFriendsMyFriendsList.this, informNewContactDialog);
                                                }
                                            });
                                            ((TextView) setNicknameDialog.findViewById(R.id.customDialogNeutralBtn)).setVisibility(View.INVISIBLE);
                                            // Shown through the shared showMyDialog helper, like
                                            // the other dialogs here.
                                            showMyDialog(FindMyFriendsMyFriendsList.this, setNicknameDialog);
                                        } else {
                                            // Neither branch below runs when the user name is
                                            // empty, so only the saving dialog is closed.
                                            savingCloseContactPD.dismiss();
                                            // "Already added" is reported before "blocked" when
                                            // both apply.
                                            if (tmpCheckIfCloseContactIsAdded) {
                                                if (!db.isOpen())
                                                    db.open();
                                                // The stored network value is mapped to a localized
                                                // label. A value other than the three known ones is
                                                // shown unchanged.
                                                String tmpNetwork = db.getCloseContactDomain(tmpContactEmail);
                                                if (appLanguage == 1) {
                                                    if (tmpNetwork.equals("Facebook"))
                                                        tmpNetwork = getString(R.string.en_Facebook);
                                                    else if (tmpNetwork.equals("Google+"))
                                                        tmpNetwork = getString(R.string.en_GooglePlus);
                                                    else if (tmpNetwork.equals("Email"))
                                                        tmpNetwork = getString(R.string.en_email);
                                                } else if (appLanguage == 2) {
                                                    if (tmpNetwork.equals("Facebook"))
                                                        tmpNetwork = getString(R.string.el_Facebook);
                                                    else if (tmpNetwork.equals("Google+"))
                                                        tmpNetwork = getString(R.string.el_GooglePlus);
                                                    else if (tmpNetwork.equals("Email"))
                                                        tmpNetwork = getString(R.string.el_email);
                                                }
                                                showToastText(getString(R.string.en_friendListMapViewCloseContactAlreadyAdded) + " " + tmpNetwork, getString(R.string.el_friendListMapViewCloseContactAlreadyAdded) + " " + tmpNetwork);
                                            } else if (tmpCheckIfCloseContactIsBlocked) {
                                                if (!db.isOpen())
                                                    db.open();
                                                String tmpNetwork = db.getBlockedContactDomain(tmpContactEmail);
                                                if (appLanguage == 1) {
                                                    if (tmpNetwork.equals("Facebook"))
                                                        tmpNetwork = getString(R.string.en_Facebook);
                                                    else if (tmpNetwork.equals("Google+"))
                                                        tmpNetwork = getString(R.string.en_GooglePlus);
                                                    else if (tmpNetwork.equals("Email"))
                                                        tmpNetwork = getString(R.string.en_email);
                                                } else if (appLanguage == 2) {
                                                    if (tmpNetwork.equals("Facebook"))
                                                        tmpNetwork = getString(R.string.el_Facebook);
                                                    else if (tmpNetwork.equals("Google+"))
                                                        tmpNetwork = getString(R.string.el_GooglePlus);
                                                    else if (tmpNetwork.equals("Email"))
                                                        tmpNetwork = getString(R.string.el_email);
                                                }
                                                showToastText(getString(R.string.en_friendListMapViewContactIsBlocked) + " " + tmpNetwork, getString(R.string.el_friendListMapViewContactIsBlocked) + " " + tmpNetwork);
                                            }
                                        }
                                    }
                                }
                            });
                        }
                    };
                    Thread addCloseClontactThread = new Thread(addCloseClontactRunnable);
                    addCloseClontactThread.start();
                }
            }
        });
        // Back or a touch outside closes the picker. The cancel listener is empty, so nothing else
        // happens.
        bgContactsDialog.setCancelable(true);
        bgContactsDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
            }
        });
        // The picker is shown only after the adapter and all listeners are attached.
        showMyDialog(FindMyFriendsMyFriendsList.this, bgContactsDialog);
    }

    /**
     * domainName must equal one of the five literal network names; any other value leaves the
     * message empty. A null domainName throws NullPointerException. An appLanguage other than 1 or
     * 2 leaves all three texts empty.
     */
    public void showContactNotFoundDialog(final String domainName)
    {
        final Dialog contactNotFoundDialog = new Dialog(FindMyFriendsMyFriendsList.this);

        contactNotFoundDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        contactNotFoundDialog.setContentView(R.layout.custom_dialog_layout);

        ImageView customDialogTopImage = (ImageView) contactNotFoundDialog.findViewById(R.id.customDialogTopImage);
        customDialogTopImage.setImageResource(R.drawable.share_white);

        String tmpText1 = "";
        String tmpText2 = "";
        String tmpText3 = "";

        if(appLanguage == 1)
        {
            tmpText1 = getString(R.string.en_mapViewNoAvailableContactsTitle);
            tmpText3 = getString(R.string.en_invite);

            if(domainName.equals("Facebook"))
            {
                tmpText2 = getString(R.string.en_mapViewNoAvailableContactsTextNetworkFacebookBG);
            }
            else if(domainName.equals("Google+"))
            {
                tmpText2 = getString(R.string.en_mapViewNoAvailableContactsTextNetworkGoogleBG);
            }
            else if(domainName.equals("LinkedIn"))
            {
                tmpText2 = getString(R.string.en_mapViewNoAvailableContactsTextNetworkLinkedInBG);
            }
            else if(domainName.equals("Phone contacts"))
            {
                tmpText2 = getString(R.string.en_mapViewNoAvailableContactsTextPhoneBG);
            }
            else if(domainName.equals("Email"))
            {
                tmpText2 = getString(R.string.en_mapViewNoAvailableContactsTextNetworkEmailBG);
            }
        }
        else if(appLanguage == 2)
        {
            tmpText1 = getString(R.string.el_mapViewNoAvailableContactsTitle);
            tmpText3 = getString(R.string.el_invite);
            contactNotFoundDialog.setTitle(R.string.el_mapViewContactNotFoundTitle);

            if(domainName.equals("Facebook"))
            {
                tmpText2 = getString(R.string.el_mapViewNoAvailableContactsTextNetworkFacebookBG);
            }
            else if(domainName.equals("Google+"))
            {
                tmpText2 = getString(R.string.el_mapViewNoAvailableContactsTextNetworkGoogleBG);
            }
            else if(domainName.equals("LinkedIn"))
            {
                tmpText2 = getString(R.string.el_mapViewNoAvailableContactsTextNetworkLinkedInBG);
            }
            else if(domainName.equals("Phone contacts"))
            {
                tmpText2 = getString(R.string.el_mapViewNoAvailableContactsTextPhoneBG);
            }
            else if(domainName.equals("Email"))
            {
                tmpText2 = getString(R.string.el_mapViewNoAvailableContactsTextNetworkEmailBG);
            }
        }

        TextView tmpTV = (TextView) contactNotFoundDialog.findViewById(R.id.customDialogTitle);
        tmpTV.setText(tmpText1);

        tmpTV = (TextView) contactNotFoundDialog.findViewById(R.id.customDialogMessage);
        tmpTV.setText(tmpText2);

        tmpTV = (TextView) contactNotFoundDialog.findViewById(R.id.customDialogPositiveBtn);
        tmpTV.setText(tmpText3.toUpperCase());
        tmpTV = (TextView) contactNotFoundDialog.findViewById(R.id.customDialogPositiveBtn);
        tmpTV.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                myLog(tag, 0, "customDialogPositiveBtn button");

                // The first dialog is dismissed before the invitation dialog opens, so the two are
                // never shown together.
                contactNotFoundDialog.dismiss();

                String captionStr = "";
                String descriptionStr = "";
                String linkURL = "https://play.google.com/store/apps/details?id=com.renvodex.findmyfriends";

                String emailSubjectStr = "";
                String emailBodyStr = "";

                String dialogTitle = "";

                if(appLanguage == 1)
                {
                    captionStr = getString(R.string.en_appDescription2);
                    descriptionStr =  getString(R.string.en_appDescription1);

                    emailSubjectStr = "Sample Studio - Find My Friends app";
                    emailBodyStr = getString(R.string.en_appDescription1)
                            + "\n\nhttps://play.google.com/store/apps/details?id=com.renvodex.findmyfriends"
                            + "\n\nsamplestudio.example";

                    dialogTitle = getString(R.string.en_appInviteTitle);
                }
                else if(appLanguage == 2)
                {
                    captionStr = getString(R.string.el_appDescription2);
                    descriptionStr =  getString(R.string.el_appDescription1);

                    emailSubjectStr = "Sample Studio - Find My Friends";
                    emailBodyStr = getString(R.string.el_appDescription1)
                            + "\n\nhttps://play.google.com/store/apps/details?id=com.renvodex.findmyfriends"
                            + "\n\nsamplestudio.example";

                    dialogTitle = getString(R.string.el_appInviteTitle);
                }

                showInvitationDialog(dialogTitle, captionStr,
                        descriptionStr, descriptionStr, linkURL, emailSubjectStr, emailBodyStr);
            }
        });

        tmpTV = (TextView) contactNotFoundDialog.findViewById(R.id.customDialogNegativeBtn);
        // INVISIBLE rather than GONE keeps the space of the hidden buttons, so the positive button
        // stays where the layout puts it.
        tmpTV.setVisibility(View.INVISIBLE);

        tmpTV = (TextView) contactNotFoundDialog.findViewById(R.id.customDialogNeutralBtn);
        tmpTV.setVisibility(View.INVISIBLE);

        showMyDialog(FindMyFriendsMyFriendsList.this, contactNotFoundDialog);
    }

    /**
     * Returns a new sorted array; the input array is left unchanged.
     */
    public static JSONArray sortJsonArray(JSONArray array)
    {
        List<JSONObject> jsons = new ArrayList<JSONObject>();

        try
        {
            // If an element is not an object, collection stops there and only the elements read so
            // far are sorted and returned.
            for (int i = 0; i < array.length(); i++)
            {
                jsons.add(array.getJSONObject(i));
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        // Orders entries by String.compareTo on "name", which is case-sensitive, so "Zoe" sorts
        // before "adam". If either entry has no string "name", the comparison returns -1.
        Collections.sort(jsons, new Comparator<JSONObject>()
        {
            @Override
            public int compare(JSONObject lhs, JSONObject rhs)
            {
                int lid = -1;

                try
                {

                    String lid1 = lhs.getString("name");
                    String rid1 = rhs.getString("name");
                    lid = lid1.compareTo(rid1);
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
                return lid;
            }
        });

        JSONArray result = new JSONArray(jsons);

        return result;
    }

    /**
     * Returns "" on every caught failure, so an empty result means no address could be fetched.
     * The blocking HTTP call must not run on the Android main thread. A null
     * mainHttpClientForWaypoints ends in the NullPointerException catch and also yields "".
     */
    public String getUserEmailFromServer(String userNetworkId, String network)
    {
        String[] friendData = new String[1];

        if(network.equals("Google+"))
        {
            // The server is sent "Google" where the UI uses "Google+".
            network = "Google";
        }

        // Every "+" is removed from the id before it is sent.
        userNetworkId = userNetworkId.replace("+", "");

        Uri.Builder builder = Uri.parse(finalAppDomain).buildUpon();
        // path() replaces any path already in finalAppDomain. With appVersionString "1.2" this
        // becomes /findmyfriends/v1.2/get_gcm_user_data.php.
        builder.path("/findmyfriends/v" + appVersionString + "/get_gcm_user_data.php");
        builder.appendQueryParameter("userNetworkId", userNetworkId);
        builder.appendQueryParameter("network", network);

        String urlParams = builder.build().toString();

        HttpGet httpget = new HttpGet(urlParams);

        try
        {
            HttpResponse response = mainHttpClientForWaypoints.execute(httpget);
            BufferedReader httpIn = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
            // Only the first line of the response body is parsed as the JSON object.
            String json = httpIn.readLine();
            response.getEntity();
            response.getEntity().consumeContent();

            JSONObject jObject = new JSONObject(json);

            friendData[0] = jObject.getString("user_email");

            return friendData[0];
        }
        catch (ClientProtocolException e)
        {
            myLog(tag, 2, "getUserEmailFromServer, ClientProtocolException");
            e.printStackTrace();
        }
        catch (ConnectTimeoutException e)
        {
            myLog(tag, 2, "getUserEmailFromServer, ConnectTimeoutException");
            e.printStackTrace();
        }
        catch (SocketTimeoutException e)
        {
            myLog(tag, 2, "getUserEmailFromServer, SocketTimeoutException");
            e.printStackTrace();
        }
        catch (IOException e)
        {
            myLog(tag, 2, "getUserEmailFromServer, IOException");
            e.printStackTrace();
        }
        catch (IllegalArgumentException e)
        {
            myLog(tag, 2, "getUserEmailFromServer, IllegalArgumentException");
            e.printStackTrace();
        }
        catch (NullPointerException e)
        {
            myLog(tag, 2, "getUserEmailFromServer, NullPointerException");
            e.printStackTrace();
        }
        catch (JSONException e)
        {
            myLog(tag, 2, "getUserEmailFromServer, JSONException");
            e.printStackTrace();
        }

        return "";
    }

    /**
     * Any failure, including an undecodable response, returns the bundled facebook_photo instead
     * of null.
     */
    public Bitmap getFacebookPicture(String userId)
    {
        Bitmap mIcon1b;

        try
        {
            URL img_value;
            Bitmap mIcon1;

            // Density buckets map to a requested size and crop side: 120 to small and 64, 160 to
            // normal and 96, 240 to large and 128, anything else to large and 160. getEmailPicture
            // and getGooglePlusPicture2 use the same side lengths.
            if(densityDpi == 120)
            {
                img_value = new URL("https://graph.facebook.com/v2.6/" + userId + "/picture?type=small");
                mIcon1 = BitmapFactory.decodeStream(img_value.openConnection().getInputStream());
                mIcon1b = cropBitmapFromCenter(64, mIcon1);
            }
            else if(densityDpi == 160)
            {
                img_value = new URL("https://graph.facebook.com/v2.6/" + userId + "/picture?type=normal");
                mIcon1 = BitmapFactory.decodeStream(img_value.openConnection().getInputStream());
                mIcon1b = cropBitmapFromCenter(96, mIcon1);
            }
            else if(densityDpi == 240)
            {
                img_value = new URL("https://graph.facebook.com/v2.6/" + userId + "/picture?type=large");
                mIcon1 = BitmapFactory.decodeStream(img_value.openConnection().getInputStream());
                mIcon1b = cropBitmapFromCenter(128, mIcon1);
            }
            else
            {
                img_value = new URL("https://graph.facebook.com/v2.6/" + userId + "/picture?type=large");
                mIcon1 = BitmapFactory.decodeStream(img_value.openConnection().getInputStream());
                mIcon1b = cropBitmapFromCenter(160, mIcon1);
            }
        }
        catch (MalformedURLException e)
        {
            myLog(tag, 2, "getFacebookPicture, MalformedURLException");
            e.printStackTrace();
            mIcon1b = BitmapFactory.decodeResource(getResources(), R.drawable.facebook_photo);
        }
        catch (IOException e)
        {
            myLog(tag, 2, "getFacebookPicture, IOException");
            e.printStackTrace();
            mIcon1b = BitmapFactory.decodeResource(getResources(), R.drawable.facebook_photo);
        }
        catch (NullPointerException e)
        {
            e.printStackTrace();
            myLog(tag, 2, "getFacebookPicture, NullPointerException");
            mIcon1b = BitmapFactory.decodeResource(getResources(), R.drawable.facebook_photo);
        }

        return mIcon1b;
    }

    /**
     * Returns a desiredImageSize-sided square cut from the centre of the original. A null
     * originalBitmap throws NullPointerException here. The picture loaders catch it, so an
     * undecodable download ends up as their placeholder image.
     */
    public Bitmap cropBitmapFromCenter(int desiredImageSize, Bitmap originalBitmap)
    {
        boolean landscape = false;
        if(originalBitmap.getWidth() > originalBitmap.getHeight())
        {
            landscape = true;
        }

        Bitmap croppedBitmap;

        float scale_factor;

        if(landscape)
        {
            // Scaling by the shorter side makes it exactly desiredImageSize. A 200x100 original at
            // 128 gives scale 1.28.
            scale_factor = (float) desiredImageSize / originalBitmap.getHeight();
        }
        else
        {
            scale_factor = (float) desiredImageSize / originalBitmap.getWidth();
        }

        Matrix matrix = new Matrix();

        matrix.postScale(scale_factor, scale_factor);

        if(landscape)
        {
            // For 200x100, start is (200-100)/2 = 50, so the 100x100 square from x=50 becomes
            // 128x128 after the matrix scale. A square original takes the other branch with start
            // 0.
            int start = (originalBitmap.getWidth() - originalBitmap.getHeight()) / 2;

            croppedBitmap = Bitmap.createBitmap(originalBitmap, start, 0, originalBitmap.getHeight(),
                    originalBitmap.getHeight(), matrix, true);
        }
        else
        {
            int start = (originalBitmap.getHeight() - originalBitmap.getWidth()) / 2;

            croppedBitmap = Bitmap.createBitmap(originalBitmap, 0, start, originalBitmap.getWidth(),
                    originalBitmap.getWidth(), matrix, true);
        }

        return croppedBitmap;
    }

    /**
     * tmpImageURL is resolved through the ContentResolver, so it must be a URI the resolver can
     * open. A null stream or an undecodable image ends in the NullPointerException catch and
     * returns phone_photo.
     */
    public Bitmap getEmailPicture(String tmpImageURL)
    {
        try
        {
            InputStream photo_stream = getContentResolver().openInputStream(Uri.parse(tmpImageURL));
            BufferedInputStream buf = new BufferedInputStream(photo_stream);

            // Decoding finishes before the streams are closed and before cropping, so the crop
            // works on a bitmap already in memory.
            Bitmap emailUserPhoto = BitmapFactory.decodeStream(buf);

            photo_stream.close();
            buf.close();

            if(densityDpi == 120)
            {
                emailUserPhoto = cropBitmapFromCenter(64, emailUserPhoto);
            }
            else if(densityDpi == 160)
            {
                emailUserPhoto = cropBitmapFromCenter(96, emailUserPhoto);
            }
            else if(densityDpi == 240)
            {
                emailUserPhoto = cropBitmapFromCenter(128, emailUserPhoto);
            }
            else
            {
                emailUserPhoto = cropBitmapFromCenter(160, emailUserPhoto);
            }

            return emailUserPhoto;
        }
        catch (NullPointerException e)
        {
            e.printStackTrace();
            myLog(tag, 2, "getEmailPicture, NullPointerException");
            return BitmapFactory.decodeResource(getResources(), R.drawable.phone_photo);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            myLog(tag, 2, "getEmailPicture, IOException");
            return BitmapFactory.decodeResource(getResources(), R.drawable.phone_photo);
        }
    }

    /**
     * Probes tmpImageURL once, then downloads a sized variant. Every failure path returns the
     * bundled google_plus_big image.
     */
    public Bitmap getGooglePlusPicture2(String tmpImageURL)
    {
        Bitmap googleScaledPhoto;

        try
        {
            myLog(tag, 0, "tmpImageURL = " + tmpImageURL);

            HttpURLConnection huc = (HttpURLConnection) new URL(tmpImageURL).openConnection();

            huc.setRequestMethod("GET");
            huc.connect();

            int code = huc.getResponseCode();

            myLog(tag, 0, "code = " + code);

            // Only a 404 from this first request switches to the bundled placeholder. Any other
            // status goes on to fetch the sized image, and that fetch's own IOException still
            // falls back to the placeholder.
            if(code != 404)
            {
                // the last two characters of the URL are replaced by the wanted size
                String tmpStr1;
                // At 240 dpi, a URL ending in "50" ends in "128" instead. A URL shorter than two
                // characters throws StringIndexOutOfBoundsException here, which none of the
                // catches below handle.
                tmpStr1 = tmpImageURL.substring(0, tmpImageURL.length() - 2);

                URL img_value = null;
                Bitmap mIcon1 = null;

                if(densityDpi == 120)
                {
                    img_value = new URL(tmpStr1 + "64");
                    mIcon1 = BitmapFactory.decodeStream(img_value.openConnection().getInputStream());
                    googleScaledPhoto = cropBitmapFromCenter(64, mIcon1);
                }
                else if(densityDpi == 160)
                {
                    img_value = new URL(tmpStr1 + "96");
                    mIcon1 = BitmapFactory.decodeStream(img_value.openConnection().getInputStream());
                    googleScaledPhoto = cropBitmapFromCenter(96, mIcon1);
                }
                else if(densityDpi == 240)
                {
                    img_value = new URL(tmpStr1 + "128");
                    mIcon1 = BitmapFactory.decodeStream(img_value.openConnection().getInputStream());
                    googleScaledPhoto= cropBitmapFromCenter(128, mIcon1);
                }
                else
                {
                    img_value = new URL(tmpStr1 + "160");
                    mIcon1 = BitmapFactory.decodeStream(img_value.openConnection().getInputStream());
                    googleScaledPhoto = cropBitmapFromCenter(160, mIcon1);
                }
            }
            else
            {
                googleScaledPhoto = BitmapFactory.decodeResource(getResources(), R.drawable.google_plus_big);
            }
        }
        catch (MalformedURLException e)
        {
            myLog(tag, 2, "getGooglePlusPicture, MalformedURLException");
            e.printStackTrace();
            googleScaledPhoto = BitmapFactory.decodeResource(getResources(), R.drawable.google_plus_big);
        }
        catch (IOException e)
        {
            myLog(tag, 2, "getGooglePlusPicture, IOException");
            e.printStackTrace();
            googleScaledPhoto = BitmapFactory.decodeResource(getResources(), R.drawable.google_plus_big);
        }
        catch (NullPointerException e)
        {
            e.printStackTrace();
            myLog(tag, 2, "getGooglePlusPicture, NullPointerException");
            googleScaledPhoto = BitmapFactory.decodeResource(getResources(), R.drawable.google_plus_big);
        }

        return googleScaledPhoto;
    }


    //--------------------------------------------------
    // Invitation Dialog
    //--------------------------------------------------
    public void showContactNotFoundDialog2() {
        String title="";
        String message="";
        String inviteBtn="";

        final Dialog contactNotFoundDialog = new Dialog(this);
        // no title
        contactNotFoundDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        contactNotFoundDialog.setContentView(R.layout.custom_dialog_layout);
        ImageView customDialogTopImage=(ImageView)contactNotFoundDialog.findViewById(R.id.customDialogTopImage);
        customDialogTopImage.setImageResource(R.drawable.attention);


        // Only appLanguage 1 and 2 are handled; any other value leaves title, message and button
        // text empty. An enabledDomain other than exactly "Facebook", "Google+" or "Email"
        // likewise leaves the message empty.
        if(appLanguage==1){
            title=getString(R.string.en_mapViewContactNotFoundTitle);
            inviteBtn=getString(R.string.en_invite);
            if(enabledDomain.equals("Facebook")){
                message=getString(R.string.en_mapViewContactNotFoundOnFacebookCloseContacts2);
            }
            else if(enabledDomain.equals("Google+")){
                message=getString(R.string.en_mapViewContactNotFoundOnGoogleCloseContacts2);
            }
            else if(enabledDomain.equals("Email")){
                message=getString(R.string.en_mapViewContactNotFoundOnEmailCloseContacts2);
            }
        }
        else if(appLanguage==2){
            title=getString(R.string.el_mapViewContactNotFoundTitle);
            inviteBtn=getString(R.string.el_invite);
            if(enabledDomain.equals("Facebook")){
                message=getString(R.string.el_mapViewContactNotFoundOnFacebookCloseContacts2);
            }
            else if(enabledDomain.equals("Google+")){
                message=getString(R.string.el_mapViewContactNotFoundOnGoogleCloseContacts2);
            }
            else if(enabledDomain.equals("Email")){
                message=getString(R.string.el_mapViewContactNotFoundOnEmailCloseContacts2);
            }
        }

        TextView dialogTitle=(TextView)contactNotFoundDialog.findViewById(R.id.customDialogTitle);
        dialogTitle.setText(title);

        TextView dialogMessage=(TextView)contactNotFoundDialog.findViewById(R.id.customDialogMessage);
        dialogMessage.setText(message);

        TextView positiveBtn=(TextView)contactNotFoundDialog.findViewById(R.id.customDialogPositiveBtn);
        positiveBtn.setText(inviteBtn.toUpperCase());
        positiveBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                myLog(tag, 0, "customDialogPositiveBtn button");
                // Dismissed before the invitation dialog opens, so the two dialogs are not shown
                // together.
                contactNotFoundDialog.dismiss();
                String captionStr="";
                String descriptionStr="";
                String linkURL="https://play.google.com/store/apps/details?id=com.renvodex.findmyfriends";
                String emailSubjectStr="";
                String emailBodyStr="";
                String dialogTitle="";
                if(appLanguage == 1){
                    captionStr=getString(R.string.en_appDescription2);
                    descriptionStr=getString(R.string.en_appDescription1);
                    emailSubjectStr="SampleApps - Find My Friends app";
                    emailBodyStr=getString(R.string.en_appDescription1)+"\n\n"+"https://play.google.com/store/apps/details?id=com.renvodex.findmyfriends\n\napps.example";
                    dialogTitle=getString(R.string.en_appInviteTitle);
                }
                else if(appLanguage == 2){
                    captionStr=getString(R.string.el_appDescription2);
                    descriptionStr=getString(R.string.el_appDescription1);
                    emailSubjectStr="SampleApps - Find My Friends";
                    emailBodyStr=getString(R.string.el_appDescription1)+"\n\n"+"https://play.google.com/store/apps/details?id=com.renvodex.findmyfriends\n\napps.example";
                    dialogTitle=getString(R.string.el_appInviteTitle);
                }
                // The same description is passed for both the Google+ text and the Facebook text.
                showInvitationDialog(dialogTitle,captionStr,descriptionStr,descriptionStr,linkURL,emailSubjectStr,emailBodyStr);
            }
        });
        TextView negativeBtn=(TextView)contactNotFoundDialog.findViewById(R.id.customDialogNegativeBtn);
        // INVISIBLE rather than GONE, so the hidden buttons still take up their space in the
        // layout.
        negativeBtn.setVisibility(View.INVISIBLE);

        TextView neutralBtn=(TextView)contactNotFoundDialog.findViewById(R.id.customDialogNeutralBtn);
        neutralBtn.setVisibility(View.INVISIBLE);

        showMyDialog(this, contactNotFoundDialog);

    }
    /**
     * Builds the invite dialog with four channels: Facebook, Google+, app invite with an e-mail
     * fallback, and SMS. Each channel gets only the arguments it uses, and the SMS text reuses
     * emailBody.
     */
    public void showInvitationDialog(final String dialogTitle, final String caption, final String description, final String descriptionFB, final String linkURL, final String emailSubject, final String emailBody) {

        final Dialog inviteDialog = new Dialog(this);
        // no title
        inviteDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        inviteDialog.setContentView(R.layout.custom_dialog_fabs_layout);
        ImageView customDialogTopImage=(ImageView)inviteDialog.findViewById(R.id.customDialogTopImage);
        customDialogTopImage.setImageResource(R.drawable.invite_white);

        com.github.clans.fab.FloatingActionButton facebookOptionIcon=(com.github.clans.fab.FloatingActionButton)inviteDialog.findViewById(R.id.customDialogBtn1);
        facebookOptionIcon.setColorNormal(getResources().getColor(R.color.fab_material_blue_500));
        facebookOptionIcon.setColorPressed(getResources().getColor(R.color.fab_material_blue_900));
        // Phones get mini buttons with the _mini icons, while tablets get normal-size buttons with
        // the larger icons. The same rule repeats for every channel below.
        if(deviceIsTablet==false) {
            facebookOptionIcon.setImageResource(R.drawable.facebook_white_mini);
            facebookOptionIcon.setButtonSize(com.github.clans.fab.FloatingActionButton.SIZE_MINI);
        }
        else{
            facebookOptionIcon.setImageResource(R.drawable.facebook);
            facebookOptionIcon.setButtonSize(com.github.clans.fab.FloatingActionButton.SIZE_NORMAL);
        }

        facebookOptionIcon.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                facebookInvitation(caption, descriptionFB, linkURL);
            }
        });


        com.github.clans.fab.FloatingActionButton googleOptionIcon=(com.github.clans.fab.FloatingActionButton)inviteDialog.findViewById(R.id.customDialogBtn2);
        googleOptionIcon.setColorNormal(getResources().getColor(R.color.fab_material_red_500));
        googleOptionIcon.setColorPressed(getResources().getColor(R.color.fab_material_red_900));
        if(deviceIsTablet==false) {
            googleOptionIcon.setImageResource(R.drawable.google_plus_white_mini);
            googleOptionIcon.setButtonSize(com.github.clans.fab.FloatingActionButton.SIZE_MINI);
        }
        else{
            googleOptionIcon.setImageResource(R.drawable.google_plus);
            googleOptionIcon.setButtonSize(com.github.clans.fab.FloatingActionButton.SIZE_NORMAL);
        }

        googleOptionIcon.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                googleInvitation(description, linkURL);
            }
        });


        com.github.clans.fab.FloatingActionButton emailOptionIcon=(com.github.clans.fab.FloatingActionButton)inviteDialog.findViewById(R.id.customDialogBtn3);
        emailOptionIcon.setColorNormal(getResources().getColor(R.color.fab_material_orange_500));
        emailOptionIcon.setColorPressed(getResources().getColor(R.color.fab_material_orange_900));
        if(deviceIsTablet==false) {
            emailOptionIcon.setImageResource(R.drawable.email_mini);
            emailOptionIcon.setButtonSize(com.github.clans.fab.FloatingActionButton.SIZE_MINI);
        }
        else{
            emailOptionIcon.setImageResource(R.drawable.email);
            emailOptionIcon.setButtonSize(com.github.clans.fab.FloatingActionButton.SIZE_NORMAL);
        }
        emailOptionIcon.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                try {
                    String invitattionTitle="";
                    if(appLanguage == 1){
                        invitattionTitle=getString(R.string.en_sendInvitationTitle);
                    }
                    else if(appLanguage == 2){
                        invitattionTitle=getString(R.string.el_sendInvitationTitle);
                    }
                    Intent intent = new AppInviteInvitation.IntentBuilder(invitattionTitle)
                            .setMessage("SampleApps - Find My Friends app")
                            .setDeepLink(Uri.parse("https://play.google.com/store/apps/details?id=com.renvodex.findmyfriends"))
                            .build();
                    // Request code 250 keeps this result apart from the Google+ share, which is
                    // started with 0.
                    startActivityForResult(intent, 250);

                }
                catch (ActivityNotFoundException ac){
                    // fall back to a plain e-mail when app invites are unavailable
                    ac.printStackTrace();
                    // Reached when no activity can handle the invite intent; the same subject and
                    // body then go through the e-mail chooser.
                    emailInvitation(emailSubject, emailBody);
                }
            }
        });

        com.github.clans.fab.FloatingActionButton smsIcon=(com.github.clans.fab.FloatingActionButton)inviteDialog.findViewById(R.id.customDialogBtn4);
        smsIcon.setColorNormal(getResources().getColor(R.color.fab_material_green_500));
        smsIcon.setColorPressed(getResources().getColor(R.color.fab_material_green_900));
        if(deviceIsTablet==false) {
            smsIcon.setImageResource(R.drawable.sms_mini);
            smsIcon.setButtonSize(com.github.clans.fab.FloatingActionButton.SIZE_MINI);
        }
        else{
            smsIcon.setImageResource(R.drawable.sms);
            smsIcon.setButtonSize(com.github.clans.fab.FloatingActionButton.SIZE_NORMAL);
        }
        smsIcon.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                smsInvitation(emailBody);
            }
        });

        TextView dialogTitleTv=(TextView)inviteDialog.findViewById(R.id.customDialogTitle);
        dialogTitleTv.setText(dialogTitle);


        PlusOneButton plusOneButton=(PlusOneButton) inviteDialog.findViewById(R.id.customDialogPlusOneBtn);
        // Hidden with INVISIBLE, so the layout keeps its space.
        plusOneButton.setVisibility(View.INVISIBLE);

        showMyDialog(this, inviteDialog);
    }
    public void smsInvitation(String smsBody){
        try {
            // "smsto:" with no number leaves the recipient for the user to pick, and "sms_body"
            // carries the prefilled text.
            Uri sms_uri = Uri.parse("smsto:");
            Intent intent = new Intent(
                    Intent.ACTION_SENDTO, sms_uri);
            intent.putExtra("sms_body", smsBody);
            startActivity(intent);
        } catch (ActivityNotFoundException e1) {
            myLog(tag, 2, "SMS, ActivityNotFoundException");
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // showToastText receives both the en_ and the el_ variant of the message, as
                    // at every call in this class.
                    showToastText(getString(R.string.en_noSMSApp), getString(R.string.el_noSMSApp));
                }
            });
        }
    }

    public void emailInvitation(String subjectStr,String bodyStr){
        Intent i = new Intent(Intent.ACTION_SEND);
        // "message/rfc822" limits the chooser to apps that handle e-mail.
        i.setType("message/rfc822");
        i.putExtra(Intent.EXTRA_EMAIL, "");
        i.putExtra(Intent.EXTRA_SUBJECT, subjectStr);
        i.putExtra(Intent.EXTRA_TEXT, bodyStr);
        // With an appLanguage other than 1 or 2 no chooser is started and the call does nothing.
        if(appLanguage == 1) {
            startActivity(Intent.createChooser(i, getString(R.string.en_settingsChooseEmailApp)));
        }
        else if(appLanguage == 2) {
            startActivity(Intent.createChooser(i, getString(R.string.el_settingsChooseEmailApp)));
        }
    }

    public void googleInvitation(String description, String linkURL){
        // Play availability is checked before the client. A null client counts the same as a
        // disconnected one, and the share starts only when both checks pass.
        if(googlePlayIsInstalled()==false){
            showToastText(getString(R.string.en_friendListMapViewInstallGooglePlus), getString(R.string.el_friendListMapViewInstallGooglePlus));
        }
        else if(mGoogleApiClient==null || mGoogleApiClient.isConnected()==false) {
            showToastText(getString(R.string.en_friendListMapViewLoginToGooglePlus), getString(R.string.el_friendListMapViewLoginToGooglePlus));
        }
        else{
            Intent shareIntent=new PlusShare.Builder(this)
                    .setType("text/plain")
                    .setText(description)
                    .setContentUrl(Uri.parse(linkURL))
                    .getIntent();
            startActivityForResult(shareIntent, 0);
        }
    }
    public void facebookInvitation(String caption,String description,String linkURL){

        ShareDialog shareDialog = new ShareDialog(this);
        ShareLinkContent content = new ShareLinkContent.Builder()
                .setContentUrl(Uri.parse(linkURL))
                .setImageUrl(Uri.parse("http://apps.example/images/fmf_logo_hd.png"))
                .setContentTitle(caption)
                .setContentDescription(description)
                .build();
        // Shown before the canShow check, so the toast appears whether the share dialog or the
        // install prompt follows.
        showToastText(getString(R.string.en_waitAMoment), getString(R.string.el_waitAMoment));
        // When the Facebook share dialog cannot show link content, the user is offered the store
        // page from installFBMessenger instead.
        if(ShareDialog.canShow(ShareLinkContent.class)){
            shareDialog.show(content);
        }
        else{
            installFBMessenger();
        }
    }
    public void installFBMessenger(){
        String title="";
        String message="";
        String laterStr="";
        final Dialog askToInstallMessengerDialog = new Dialog(this);
        // no title
        askToInstallMessengerDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        askToInstallMessengerDialog.setContentView(R.layout.custom_dialog_layout);
        ImageView customDialogTopImage=(ImageView)askToInstallMessengerDialog.findViewById(R.id.customDialogTopImage);
        customDialogTopImage.setImageResource(R.drawable.facebook_messenger);

        if(appLanguage == 1) {
            title =getString(R.string.en_friendListMapViewInstallFBMessengerTitle);
            message =getString(R.string.en_friendListMapViewInstallFBMessengerText);
            laterStr=getString(R.string.en_notificationLater);
        }
        else if(appLanguage == 2) {
            title =getString(R.string.el_friendListMapViewInstallFBMessengerTitle);
            message =getString(R.string.el_friendListMapViewInstallFBMessengerText);
            laterStr=getString(R.string.el_notificationLater);
        }

        TextView dialogTitle=(TextView)askToInstallMessengerDialog.findViewById(R.id.customDialogTitle);
        dialogTitle.setText(title);

        TextView dialogMessage=(TextView)askToInstallMessengerDialog.findViewById(R.id.customDialogMessage);
        dialogMessage.setText(message);

        TextView positiveBtn=(TextView)askToInstallMessengerDialog.findViewById(R.id.customDialogPositiveBtn);
        // "OK" is not taken from the language strings, so it reads the same for both languages.
        positiveBtn.setText("OK".toUpperCase());
        positiveBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                myLog(tag, 0, "customDialogPositiveBtn button");
                askToInstallMessengerDialog.dismiss();
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.facebook.orca"));
                startActivity(browserIntent);
            }
        });
        TextView negativeBtn=(TextView)askToInstallMessengerDialog.findViewById(R.id.customDialogNegativeBtn);
        negativeBtn.setText(laterStr.toUpperCase());
        negativeBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                myLog(tag, 0, "customDialogNegativeBtn button");
                askToInstallMessengerDialog.dismiss();
            }
        });

        TextView neutralBtn=(TextView)askToInstallMessengerDialog.findViewById(R.id.customDialogNeutralBtn);
        neutralBtn.setVisibility(View.INVISIBLE);

        showMyDialog(this, askToInstallMessengerDialog);
    }

    /**
     * Returns a new map ordered by contact name, ascending when order is true and descending when
     * false. Keys stay paired with their cards and the input map is left unchanged.
     * Collections.sort is stable, so cards with equal names keep their input order. A null name
     * throws NullPointerException.
     */
    private static LinkedHashMap<Integer, CloseContactCard> sortByComparator(LinkedHashMap<Integer, CloseContactCard> unsortMap, final boolean order)
    {
        List<Map.Entry<Integer, CloseContactCard>> list = new LinkedList<Map.Entry<Integer, CloseContactCard>>(unsortMap.entrySet());

        // Sorting the list based on values
        Collections.sort(list, new Comparator<Map.Entry<Integer, CloseContactCard>>()
        {
            public int compare(Map.Entry<Integer, CloseContactCard> o1,
                               Map.Entry<Integer, CloseContactCard> o2)
            {
                if (order)
                {
                    // compareTo orders by UTF-16 code unit, so every uppercase ASCII letter comes
                    // before any lowercase one: "Zoe" sorts ahead of "bob".
                    return o1.getValue().getCContactName().compareTo(o2.getValue().getCContactName());

                }
                else
                {
                    return o2.getValue().getCContactName().compareTo(o1.getValue().getCContactName());

                }
            }
        });

        // LinkedHashMap keeps the sorted order of the entries
        LinkedHashMap<Integer, CloseContactCard> sortedMap = new LinkedHashMap<Integer, CloseContactCard>();
        for (Map.Entry<Integer, CloseContactCard> entry : list)
        {
            sortedMap.put(entry.getKey(), entry.getValue());
        }

        return sortedMap;
    }
    /**
     * Returns the index of the entry just before the first name that sorts after contactName,
     * using case-sensitive String.compareTo. Two edge results break that rule. When no name sorts
     * after contactName, including an empty list, it returns 0. When the very first name already
     * sorts after it, it returns -1. The scan assumes the list is sorted ascending by name but
     * does not check that.
     */
    public int findEntryIdx(String contactName) {
        int retVal = 0;
        int myCloseContactsArrayListSize = myCloseContactsArrayList.size();

        // index of the entry just before the first name that sorts after contactName
        for (int i = 0; i < myCloseContactsArrayListSize; i++) {
            // For names "Anna", "Bob", "Carl": "Bill" first meets a greater name at i = 1 and
            // yields 0. "Zed" never does and also yields 0. "Aa" stops at i = 0 and yields -1.
            if (myCloseContactsArrayList.get(i).getCContactName().compareTo(contactName) > 0) {
                retVal = i - 1;
                break;
            }
        }
        return retVal;
    }
    /**
     * Logs every contact name with its index, in list order, at verbose level.
     */
    public void printContactsList(){
        int myCloseContactsArrayListSize =  myCloseContactsArrayList.size();
        for (int i = 0; i < myCloseContactsArrayListSize; i++) {
            myLog(tag, Log.VERBOSE,"i:"+i+" = "+myCloseContactsArrayList.get(i).getCContactName());
        }
    }

	/**
	 * Deletes a close contact and everything stored for it, unless the contact is active on the
	 * map. Returns false and changes nothing in that case, and true otherwise. A failed JSON
	 * removal still returns true.
	 */
	public boolean deleteCloseContact(String tmpContactEmail,
			String tmpContactName, String tmpContactId) {

		boolean closeFriendDeletionResult = false;

		// check if this contact is marked as 'active friend' in the map
		if (this.activeFriendsEmails.contains(tmpContactEmail)) {

			// The toast asks the user to remove the contact from the map first, and the method
			// returns false.
			showToastText(
					getString(R.string.en_removeContactFromMap) + " "
							+ tmpContactName, getString(R.string.el_removeContactFromMap) 
							+ " " + tmpContactName);

		} else {
			
			myLog(tag, 0, "tmpContactId = " + tmpContactId);

			// open database
			if (!db.isOpen()) {
				// The deletes below need an open database, so it is opened here if it is not
				// already.
				db.open();
			}

			// delete contact info
			db.deleteCloseContact(tmpContactId);

			// delete opened chats with this contact
			db.deleteOpenedChat(tmpContactEmail);

			// delete contact's chats
			db.deleteContactChats2(tmpContactEmail);

			// delete contact's geofences
			db.deleteContactZones(tmpContactEmail);

			// delete contact's voice recordings
			db.deleteContactRecordings(tmpContactEmail);

			// check if a shortcut notification exists for this contact, and if yes remove it...
			if (userSettings.contains("shortcutToNotificationId")) {

				// The notification is cancelled and the keys cleared only when the stored email
				// matches this contact. A notification for another contact is left alone.
				String phoneNumberWithExtras = userSettings.getString("shortcutToNotificationCloseContactEmail", "");

				if (phoneNumberWithExtras.equals(tmpContactEmail)) {
					// remove notification with this notification id
					mNotificationManager
							.cancel(userSettings.getInt("shortcutToNotificationId", 0));
					// reset ShortcutData variables...
					userSettingsEditor.putInt("shortcutToNotificationId", 0);
					userSettingsEditor.putString("shortcutToNotificationCloseContactEmail", "");
					// commit() writes synchronously, so the cleared keys are saved before the
					// shortcut broadcast below.
					userSettingsEditor.commit();
				}
			}

			// delete contact launcher shortcut
			// ------------------------------------------------

			Intent shortcutNotificationIntent = new Intent(
					getApplicationContext(),
					FindMyFriendsShortcutActivity.class);

			// The launcher finds a shortcut to remove by its name and target intent. The action,
			// component and name here must stay the same as when the shortcut was created, or
			// nothing is removed.
			shortcutNotificationIntent.setAction(Intent.ACTION_MAIN);

			Intent uninstallShortcutIntent = new Intent();

			uninstallShortcutIntent.putExtra(
					Intent.EXTRA_SHORTCUT_INTENT,
					shortcutNotificationIntent);

			uninstallShortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME,
					tmpContactName);

			uninstallShortcutIntent
					.setAction("com.android.launcher.action.UNINSTALL_SHORTCUT");

			getApplicationContext().sendBroadcast(uninstallShortcutIntent);
			
			// remove from json
			try {
				// Only the first entry with this email is removed. The loop breaks because the
				// array is replaced and index i no longer points into it.
				for (int i = 0; i < closeContactsListJSON.length(); i++) {

					JSONObject cObj = (JSONObject) closeContactsListJSON.get(i);

					String tmpUserName = cObj.getString("email"); // get contact's email
					if (tmpUserName.equals(tmpContactEmail)) {
						closeContactsListJSON = removeObjectFromJSONArray(
								closeContactsListJSON, i);
						break;
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

			closeFriendDeletionResult = true;
		}
		
		return closeFriendDeletionResult;
	}
	
//	help methods
	
	public void showMyDialog(Context mContext, Dialog myDialog) {
		// show dialog
		if ((((AppCompatActivity) mContext) != null) && !(((AppCompatActivity) mContext).isFinishing())) {

			// isDestroyed() exists only from API 17. Older versions check isFinishing() alone.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
				if (!((AppCompatActivity) mContext).isDestroyed()) {

					// The dialog is shown only while the activity is alive, because showing a
					// dialog on a finishing or destroyed activity throws.
					myDialog.show();

					// The bounce plays only when the dialog layout has a top image.
					if (myDialog.findViewById(R.id.customDialogTopImage) != null) {
						YoYo.with(Techniques.Bounce).duration(1000)
								.playOn(myDialog.findViewById(R.id.customDialogTopImage));
					}
				}
			} 
			else {
				myDialog.show();
				
				if (myDialog.findViewById(R.id.customDialogTopImage) != null) {
					YoYo.with(Techniques.Bounce).duration(1000)
							.playOn(myDialog.findViewById(R.id.customDialogTopImage));
				}
			}
		}
	}

    public NetworkInfo getNetworkInfo(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Returns null when there is no active network. Callers must check for that.
        return cm.getActiveNetworkInfo();
    }

    public boolean isConnectedFast(Context context) {
        NetworkInfo info = getNetworkInfo(context);
        // No network, or a network that is not connected, counts as not fast.
        return (info != null && info.isConnected() && isConnectionFast(info.getType(), info.getSubtype()));
    }

    /**
     * Also sets wifiIsOn as a side effect, but only for Wi-Fi or mobile. Any other type returns
     * false and leaves wifiIsOn unchanged.
     */
    public boolean isConnectionFast(int type, int subType) {
        // Wi-Fi counts as fast whatever its signal strength. isWifiSignalGood() checks the signal
        // separately.
        if (type == ConnectivityManager.TYPE_WIFI) {
            wifiIsOn = true;
            return true;
        } else if (type == ConnectivityManager.TYPE_MOBILE) {
            wifiIsOn = false;
            // eHRPD, HSPA+ and LTE count as fast only from API level 11 on
            if (currentApiVersion >= 11
                    && (subType == TelephonyManager.NETWORK_TYPE_EHRPD
                    || subType == TelephonyManager.NETWORK_TYPE_HSPAP
                    || subType == TelephonyManager.NETWORK_TYPE_LTE)) {
                return true;
            }
            switch (subType) {
                case TelephonyManager.NETWORK_TYPE_1xRTT:
                    return false;
                case TelephonyManager.NETWORK_TYPE_CDMA:
                    return false;
                case TelephonyManager.NETWORK_TYPE_EDGE:
                    return false;
                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                    return true;
                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                    return true;
                case TelephonyManager.NETWORK_TYPE_GPRS:
                    return false;
                case TelephonyManager.NETWORK_TYPE_HSDPA:
                    return true;
                case TelephonyManager.NETWORK_TYPE_HSPA:
                    return true;
                case TelephonyManager.NETWORK_TYPE_HSUPA:
                    return true;
                case TelephonyManager.NETWORK_TYPE_UMTS:
                    return true;
                case TelephonyManager.NETWORK_TYPE_EVDO_B:
                    return true;
                case TelephonyManager.NETWORK_TYPE_IDEN:
                    return false;
                // Unknown
                case TelephonyManager.NETWORK_TYPE_UNKNOWN:
                default:
                    return false;
            }
        } else {
            return false;
        }
    }

    public boolean isWifiSignalGood() {

        // RSSI is in dBm and closer to zero is stronger. For example, -65 passes and -75 fails.
        int GOOD_WIFI_SIGNAL_THRESHOLD = -70;

        WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);

        WifiInfo wifiInfo = wifiManager.getConnectionInfo();

        int rssi = wifiInfo.getRssi();

        return rssi >= GOOD_WIFI_SIGNAL_THRESHOLD;
    }

    public boolean checkLocationPermissions() {

        boolean gotPermissions = true;

        // Below Android M, permissions are granted at install, so the method returns true.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {

            // The checks stop at the first denied permission, so only that one is logged.
            if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_DENIED) {
                myLog(tag, 0, "checkPermissions, ACCESS_COARSE_LOCATION = false");
                gotPermissions = false;
            } else if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_DENIED) {
                myLog(tag, 0, "checkPermissions, ACCESS_FINE_LOCATION = false");
                gotPermissions = false;
            }
            else if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.GET_ACCOUNTS) == PackageManager.PERMISSION_DENIED) {
                myLog(tag, 0, "checkPermissions, GET_ACCOUNTS = false");
                gotPermissions = false;
            }
            else if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_DENIED) {
                myLog(tag, 0, "checkPermissions, READ_CONTACTS = false");
                gotPermissions = false;
            }
        }

        return gotPermissions;
    }

    public void fixLocationSnackbar(View masterLayout) {

        String snackBarMsg = "";
        String snackBarButtonTxt = "";

        // appLanguage 1 picks the en_ strings and 2 the el_ strings. Any other value leaves the
        // message and button text empty.
        if (this.appLanguage == 1) {
            snackBarMsg = getString(R.string.en_FmFneedsAccessToLocationSnackBarTitle);
            snackBarButtonTxt = getString(R.string.en_FmFneedsAccessToLocationSnackBarButtonText);
        } else if (this.appLanguage == 2) {
            snackBarMsg = getString(R.string.el_FmFneedsAccessToLocationSnackBarTitle);
            snackBarButtonTxt = getString(R.string.el_FmFneedsAccessToLocationSnackBarButtonText);
        }

        // The Snackbar is created with empty text, and the message is set after styling.
        // LENGTH_INDEFINITE keeps it up until dismissed, and the caller still has to show() it.
        this.locationPermissionSnackbar = Snackbar.make(masterLayout, "", Snackbar.LENGTH_INDEFINITE);
        this.locationPermissionSnackbar.setAction(snackBarButtonTxt, new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // open app permissions menu
                Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.fromParts("package", getPackageName(), null));
                // The settings screen opens in a new task so that it stays open when
                // finishAffinity() closes this app's activities.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);

                // close all activities
                FindMyFriendsMyFriendsList.this.finishAffinity(); // close all activities

            }
        });
        this.locationPermissionSnackbar.setActionTextColor(Color.WHITE);
        View snackbarView = this.locationPermissionSnackbar.getView();
        snackbarView.setBackgroundColor(Color.parseColor("#449def"));
        TextView textView = (TextView) snackbarView.findViewById(R.id.snackbar_text);
        textView.setTextColor(Color.WHITE);
        // Allows up to five lines so that a long permission message is not cut short.
        textView.setMaxLines(5);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        textView.setTypeface(this.appFonts);
        this.locationPermissionSnackbar.setText(snackBarMsg);
    }

	/**
	 * The body is empty, so logging produces no output. Callers still build their message strings.
	 */
	public static void myLog (String myTag, int verbose, String msg) {
	}

    /**
     * Plays a five-step tour on the row at position i. i must be a valid index into
     * myCloseContactsArrayList.
     */
    public void showTourGuide(DataManager.RecyclerViewHolder viewHolder, final int i) {

        this.listWasEmpty = false;

        // The leading space separates the name from the text before it.
        String tmpContactNameForTour = " " + myCloseContactsArrayList.get(i).getCContactName();

        String tourImageTitle = "";
        String tourImageText = "";

        String tourFindOnMapTitle = "";
        String tourFindOnMapText = "";

        String tourChatTitle = "";
        String tourChatText = "";

        String tourDeleteTitle = "";
        String tourDeleteText = "";

        String tourSwitchTitle = "";
        String tourSwitchText = "";

        String tourSwipeTitle = "";
        String tourSwipeText = "";

        if (this.appLanguage == 1) {

            tourImageTitle = getString(R.string.en_tourGuideBGContactImageTitle);
            tourImageText = getString(R.string.en_tourGuideBGContactImageText1) + tmpContactNameForTour + " "
                    + getString(R.string.en_tourGuideBGContactImageText2);

            tourFindOnMapTitle = getString(R.string.en_tourGuideBGContactFindOnMapTitle);
            tourFindOnMapText = getString(R.string.en_tourGuideBGContactFindOnMapText) + tmpContactNameForTour;

            tourChatTitle = getString(R.string.en_tourGuideBGContactChatTitle);
            tourChatText = getString(R.string.en_tourGuideBGContactChatText) + tmpContactNameForTour;

            tourSwitchTitle = getString(R.string.en_tourGuideBGContactSwitchTitle);
            tourSwitchText = getString(R.string.en_tourGuideBGContactSwitchText) + tmpContactNameForTour;

            tourDeleteTitle = getString(R.string.en_tourGuideBGContactDeleteTitle);
            tourDeleteText = getString(R.string.en_tourGuideBGContactDeleteText1)
                    + tmpContactNameForTour + " " + getString(R.string.en_tourGuideBGContactDeleteText2);

            tourSwipeTitle = getString(R.string.en_tourGuideBGContactSwipeTitle);
            tourSwipeText = getString(R.string.en_tourGuideBGContactSwipeText) + tmpContactNameForTour + " "
                    + getString(R.string.en_tourGuideBGContactSwipeText2);

        } else if (this.appLanguage == 2) {

            tourImageTitle = getString(R.string.el_tourGuideBGContactImageTitle);
            tourImageText = getString(R.string.el_tourGuideBGContactImageText1) + tmpContactNameForTour + " "
                    + getString(R.string.el_tourGuideBGContactImageText2);

            tourFindOnMapTitle = getString(R.string.el_tourGuideBGContactFindOnMapTitle);
            tourFindOnMapText = getString(R.string.el_tourGuideBGContactFindOnMapText) + tmpContactNameForTour;

            tourChatTitle = getString(R.string.el_tourGuideBGContactChatTitle);
            tourChatText = getString(R.string.el_tourGuideBGContactChatText) + tmpContactNameForTour;

            tourSwitchTitle = getString(R.string.el_tourGuideBGContactSwitchTitle);
            tourSwitchText = getString(R.string.el_tourGuideBGContactSwitchText) + tmpContactNameForTour;

            tourSwipeTitle = getString(R.string.el_tourGuideBGContactSwipeTitle);
            tourSwipeText = getString(R.string.el_tourGuideBGContactSwipeText)
                    + tmpContactNameForTour + " " + getString(R.string.el_tourGuideBGContactSwipeText2);

            tourDeleteTitle = getString(R.string.el_tourGuideBGContactDeleteTitle);
            tourDeleteText = getString(R.string.el_tourGuideBGContactDeleteText1)
                    + tmpContactNameForTour + " " + getString(R.string.el_tourGuideBGContactDeleteText2);
        }

        // Show tooltip in UI
        TourGuide mTGOnImage = TourGuide.init(this)
                .setToolTip(new ToolTip()
                    .setTitle(tourImageTitle)
                    .setDescription(tourImageText)
                    .setGravity(Gravity.BOTTOM)
                ).playLater(viewHolder.CONTACT_image);

        // show tooltip for findOnMap button
        TourGuide mTGFindOnMapButton = TourGuide.init(this)
                .setToolTip(new ToolTip()
                    .setTitle(tourFindOnMapTitle)
                    .setDescription(tourFindOnMapText)
                    .setGravity(Gravity.BOTTOM)
                ).playLater(viewHolder.CONTACT_findOnMap);

        // show tooltip for chat button
        TourGuide mTGChatButton = TourGuide.init(this)
                .setToolTip(new ToolTip()
                    .setTitle(tourChatTitle)
                    .setDescription(tourChatText)
                    .setGravity(Gravity.BOTTOM)
                ).playLater(viewHolder.CONTACT_chat);

        // show tooltip for toggleButton
        TourGuide mTGSwitchButton = TourGuide.init(this)
                .setToolTip(new ToolTip()
                    .setTitle(tourSwitchTitle)
                    .setDescription(tourSwitchText)
                    .setGravity(Gravity.BOTTOM)
                ).playLater(viewHolder.CONTACT_dummyView);

        // show tooltip for swipe
        TourGuide mTGSwipeButton = TourGuide.init(this)
                .setToolTip(new ToolTip()
                        .setTitle(tourSwipeTitle)
                        .setDescription(tourSwipeText)
                        .setGravity(Gravity.BOTTOM)
                ).playLater(viewHolder.CONTACT_layout);

        // The tooltips play in this order. ContinueMethod.Overlay advances to the next step when
        // the overlay is tapped, and the null default pointer shows none.
        Sequence sequence = new Sequence.SequenceBuilder()
                .add(
                        mTGOnImage,
                        mTGFindOnMapButton,
                        mTGChatButton,
                        mTGSwitchButton,
                        mTGSwipeButton
                )
                .setDefaultOverlay(new Overlay()
                        .setEnterAnimation(mEnterAnimation)
                        .setExitAnimation(mExitAnimation)
                )
                .setDefaultPointer(null)
                .setContinueMethod(Sequence.ContinueMethod.Overlay)
                .build();

        TourGuide.init(this).playInSequence(sequence);
    }

    @Override
    public void onConnected(Bundle arg0) {
        myLog(tag, 0, "onConnected()...");
    }

    @Override
    public void onConnectionSuspended(int arg0) {
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {

        this.mConnectionResult = result;

        myLog(tag, 0, "onConnectionFailed()...");

        if (mConnectionResult.hasResolution()) {

            myLog(tag, 0, "onConnectionFailed(), result.hasResolution");

            try {
                // The resolution result comes back to onActivityResult with request code 9000.
                mConnectionResult.startResolutionForResult(this, 9000);
            } catch (IntentSender.SendIntentException e) {
                // Error with resolution, try calling connect() again
                myLog(tag, 0, "onConnectionFailed() SendIntentException");
                // If the resolution intent cannot be sent, the client simply tries to connect
                // again.
                mGoogleApiClient.connect();
            }
        }
        this.mConnectionResult = result;
    }

    /**
     * Asks the server about an email. Returns {user_email, user_name} from the reply, or null on
     * any of the failures caught below.
     */
    public String[] checkUserEmail(String email) {

        String[] friendData = new String[2];

        String urlParams = "";

        Uri.Builder b = Uri.parse(finalAppDomain).buildUpon();

        // path() replaces any path in finalAppDomain. For example, appVersionString "3" gives
        // /findmyfriends/v3/check_email.php.
        b.path("/findmyfriends/v" + this.appVersionString + "/check_email.php");

        b.appendQueryParameter("email", email);

        urlParams = b.build().toString();

        myLog(tag, 0, "checkUserEmail, urlParams = " + urlParams);

        HttpGet httpGet = new HttpGet(urlParams);

        try {
            // Making HTTP Request
            HttpResponse response = mainHttpClientForWaypoints.execute(httpGet);

            BufferedReader rd = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
            // Only the first line is read, so the reply must be JSON on a single line. An empty
            // body gives null here, which ends in the NullPointerException branch.
            String json = rd.readLine();

            response.getEntity();

            // Consume content to release the connection, before the reply is parsed
            response.getEntity().consumeContent();

            JSONObject jObj = new JSONObject(json);

            // Both keys must be present. A missing one throws JSONException, and the method
            // returns null.
            friendData[0] = jObj.getString("user_email");
            friendData[1] = jObj.getString("user_name");

            return friendData;

        } catch (ClientProtocolException e) {
            myLog(tag, 2, "checkUserEmail, ClientProtocolException");
            e.printStackTrace();
        } catch (ConnectTimeoutException e) {
            myLog(tag, 2, "checkUserEmail, ConnectTimeoutException");
            e.printStackTrace();
        } catch (SocketTimeoutException e) {
            myLog(tag, 2, "checkUserEmail, SocketTimeoutException");
            e.printStackTrace();
        } catch (IOException e) {
            myLog(tag, 2, "checkUserEmail, IOException");
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            myLog(tag, 2, "checkUserEmail, IllegalArgumentException");
            e.printStackTrace();
        } catch (NullPointerException e) {
            myLog(tag, 2, "checkUserEmail, NullPointerException");
            e.printStackTrace();
        } catch (JSONException e) {
            myLog(tag, 2, "checkUserEmail, JSONException");
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Returns a new array sorted by a field and leaves jsonArr unchanged.
     */
    public static JSONArray sortJsonArrayWithField(JSONArray jsonArr, final String field) {

        List<JSONObject> jsons = new ArrayList<JSONObject>();
        try {
            for (int i = 0; i < jsonArr.length(); i++) {
                jsons.add(jsonArr.getJSONObject(i));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Collections.sort(jsons, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject lhs, JSONObject rhs) {

                String lid = "";
                String rid = "";

                // compare the field values as strings
                try {
                    lid = lhs.getString(field);
                    rid = rhs.getString(field);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Values compare as strings, so "10" sorts before "9".
                return lid.compareTo(rid);

            }
        });

        return new JSONArray(jsons);
    }

	/*
	  * method sendGCMMsg
	  * @params userMsg, name, userNetworkId, email, action, network, imageURL
	  * Sends GCM message
	  */
	public boolean sendGCMMsg(String userMsg, String name, String userNetworkId,
							  String email, String action,
							  String network, String imageURL) {
		// Any network name containing "Google" is collapsed to plain "Google", so the server
		// receives one fixed value and the sender-id branch below picks googlePlusUserId.
		if (network.contains("Google")) {
			network = "Google";
		}
		String friendData[] = new String[1];
		// path() replaces any path already in finalAppDomain, so only its scheme and host survive.
		// With appVersionString "3" the URL path is /findmyfriends/v3/send_msg_to_gcm.php.
		Uri.Builder b = Uri.parse(finalAppDomain).buildUpon();
		b.path("/findmyfriends/v" + appVersionString + "/send_msg_to_gcm.php");
		b.appendQueryParameter("userMsg", userMsg);
		b.appendQueryParameter("userName", name);
		b.appendQueryParameter("userId", userNetworkId);
		b.appendQueryParameter("userEmail", email);
		b.appendQueryParameter("action", action);
		b.appendQueryParameter("network", network);

		// Only these four network values add senderNetworkId; for any other value the request goes
		// out without it.
		if (network.equals("Facebook")) {
			b.appendQueryParameter("senderNetworkId", facebookUserId);
		} else if (network.contains("Google")) {
			b.appendQueryParameter("senderNetworkId", googlePlusUserId);
		} else if (network.equals("Phone contacts")) {
			b.appendQueryParameter("senderNetworkId", phoneUserId);
		} else if (network.equals("Email")) {
			b.appendQueryParameter("senderNetworkId", currentUserEmail);
		}

		b.appendQueryParameter("imageURL", imageURL);
		String urlParams = b.build().toString();

		myLog(tag, 0, "sendGCMMsg, urlParams = " + urlParams);
		HttpGet req = new HttpGet(urlParams);
		try {
			HttpResponse mainResponseForWaypoints = mainHttpClientForWaypoints.execute(req);
			BufferedReader rd = new BufferedReader
					(new InputStreamReader(mainResponseForWaypoints.getEntity().getContent()));
			// Only the first line of the body is parsed, so the server must return the whole JSON
			// object on a single line.
			String json = rd.readLine();
			mainResponseForWaypoints.getEntity();
			// Consumes the rest of the entity so the shared static client can reuse its connection
			// for the next request, even when the reply does not parse.
			mainResponseForWaypoints.getEntity().consumeContent();
			JSONObject jObject = new JSONObject(json);
			friendData[0] = jObject.getString("error");
			myLog(tag, 0, "friendData[0] = " + friendData[0]);
			// Only an "error" value of "-1" counts as failure; any other string counts as sent. A
			// missing "error" key throws JSONException and ends in false.
			if (!friendData[0].equals("-1")) {
				return true;
			}
		} catch (ClientProtocolException e) {
			myLog(tag, 2, "sendGCMMsg, ClientProtocolException");
			e.printStackTrace();
		} catch (ConnectTimeoutException e) {
			myLog(tag, 2, "sendGCMMsg, ConnectTimeoutException");
			e.printStackTrace();
		} catch (SocketTimeoutException e) {
			myLog(tag, 2, "sendGCMMsg, SocketTimeoutException");
			e.printStackTrace();
		} catch (IOException e) {
			myLog(tag, 2, "sendGCMMsg, IOException");
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			myLog(tag, 2, "sendGCMMsg, IllegalArgumentException");
			e.printStackTrace();
		} catch (JSONException e) {
			myLog(tag, 2, "sendGCMMsg, JSONException");
			e.printStackTrace();
		} catch (NullPointerException e) {
			myLog(tag, 2, "sendGCMMsg, NullPointerException");
			e.printStackTrace();
		} catch (IllegalStateException e) {
			myLog(tag, 2, "sendGCMMsg, IllegalStateException");
			e.printStackTrace();
		}
		// Every caught failure is logged and reported as false; none of them reach the caller.
		return false;
	}

	/*
	  * method checkInternetConnection
	  * @params showDialog
	  * Checks if internet connection exists
	  */
	public boolean checkInternetConnection(boolean showDialog) {
		// getNetworkInfo can return null when the device lacks that network type, such as a
		// Wi-Fi-only tablet. The resulting NullPointerException is handled as "no internet".
		try {
			ConnectivityManager cm =
					(ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

			NetworkInfo networkInfoWifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			NetworkInfo networkInfoMobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			// Availability is tested before connection, so the two log messages tell an absent
			// network apart from one that is present but not connected.
			if (!(networkInfoWifi.isAvailable()) && !(networkInfoMobile.isAvailable())) {
				// The dialog exists only after noInternetDialog() has run. Until then, failures
				// are only logged.
				if (showDialog && noInternetDialog != null) {
					showMyDialog(this,noInternetDialog);
				}
				myLog(tag, 2, "no internet available 1");
				return false;
			} else if (!(networkInfoWifi.isConnected()) && !(networkInfoMobile.isConnected())) {
				if (showDialog && noInternetDialog != null) {
					showMyDialog(this,noInternetDialog);
				}
				myLog(tag, 2, "no internet available 2");
				return false;
			}
			return true;
		} catch (NullPointerException e) {
			if (showDialog && noInternetDialog != null) {
				showMyDialog(this,noInternetDialog);
			}
			myLog(tag, 2, "no internet available 3");
		}
		return false;
	}

	/**
	 *
	 * method noInternetDialog
	 */
	public void noInternetDialog() {
		noInternetDialog = new Dialog(this);
		noInternetDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		noInternetDialog.setContentView(R.layout.custom_dialog_layout);

		String title = "";
		String message = "";
		String cancelStr = "";
		String waitStr = "";
		String enableConnection = "";

		// Only language codes 1 and 2 fill the texts; any other value leaves the title, message
		// and buttons empty.
		if (appLanguage == 1) {
			title = getString(R.string.en_ShowHomeLocationNoInternetConnectionTitle);
			message = getString(R.string.en_ShowHomeLocationNoInternetConnection);
			cancelStr = getString(R.string.en_Cancel);
			waitStr = getString(R.string.en_ShowHomeLocationNoWaitInternetConnection);
			enableConnection = getString(R.string.en_ShowHomeLocationNoEnableInternetConnection);
		} else if (appLanguage == 2) {
			title = getString(R.string.el_ShowHomeLocationNoInternetConnectionTitle);
			message = getString(R.string.el_ShowHomeLocationNoInternetConnection);
			cancelStr = getString(R.string.el_Cancel);
			waitStr = getString(R.string.el_ShowHomeLocationNoWaitInternetConnection);
			enableConnection = getString(R.string.el_ShowHomeLocationNoEnableInternetConnection);
		}

		((TextView) noInternetDialog.findViewById(R.id.customDialogTitle)).setText(title);
		((TextView) noInternetDialog.findViewById(R.id.customDialogMessage)).setText(message);

		((TextView) noInternetDialog.findViewById(R.id.customDialogPositiveBtn)).
				setText(enableConnection.toUpperCase());
		((TextView) noInternetDialog.findViewById(R.id.customDialogPositiveBtn)).
				setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						myLog(tag, 0, "customDialogPositiveBtn button");
						noInternetDialog.dismiss();
						// Opens the general settings screen rather than a network-specific page.
						Intent networkOptionsIntent = new Intent(android.provider.Settings.ACTION_SETTINGS);
						startActivity(networkOptionsIntent);
					}
				});

		((TextView) noInternetDialog.findViewById(R.id.customDialogNegativeBtn)).
				setText(cancelStr.toUpperCase());
		((TextView) noInternetDialog.findViewById(R.id.customDialogNegativeBtn)).
				setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						myLog(tag, 0, "customDialogNegativeBtn button");
						noInternetDialog.dismiss();
					}
				});

		((TextView) noInternetDialog.findViewById(R.id.customDialogNeutralBtn)).
				setText(waitStr.toUpperCase());
		((TextView) noInternetDialog.findViewById(R.id.customDialogNeutralBtn)).
				setOnClickListener(new View.OnClickListener() {
					// The neutral "wait" button only dismisses, just like cancel.
					@Override
					public void onClick(View view) {
						myLog(tag, 0, "customDialogNegativeBtn button");
						noInternetDialog.dismiss();
					}
				});
	}

	/**
	 *
	 * method googlePlayIsInstalled
	 */
	public boolean googlePlayIsInstalled() {
		// GET_UNINSTALLED_PACKAGES also lists apps removed with their data kept, so a store
		// removed that way still yields true.
		List<PackageInfo> list = getApplication().getPackageManager().getInstalledPackages(PackageManager.GET_UNINSTALLED_PACKAGES);
		for (PackageInfo packageInfo : list) {
			if (packageInfo.packageName.equals("com.google.market") ||
					packageInfo.packageName.equals("com.android.vending")) {
				return true;
			}
		}
		return false;
	}


	/**
	 * Returns a new array, and jArray is left as it is. Every element must be a JSONObject. With
	 * three items and idx 1, the result holds items 0 and 2. An idx out of range returns a copy of
	 * all items.
	 */
	public JSONArray removeObjectFromJSONArray(JSONArray jArray, int idx) {
		JSONArray tmpList = new JSONArray();
		myLog(tag, 0, "BEFORE: jArray = " + jArray);
		for (int i = 0; i < jArray.length(); i++) {
			if (i != idx) {
				try {
					JSONObject tmpFriend = new JSONObject();
					tmpFriend = (JSONObject) jArray.get(i);
					tmpList.put(tmpFriend);
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (NullPointerException e) {
					myLog(tag, 2, "removeObjectFromJSONArray - NullPointerException, idx = " + idx);
					e.printStackTrace();
				}
			}
		}
		myLog(tag, 0, "AFTER: tmpList = " + tmpList);
		return tmpList;
	}

	private class SignalStrengthListener extends PhoneStateListener {

		@Override
		public void onSignalStrengthsChanged(SignalStrength signalStrength) {
			// GSM strength is in ASU, 0 to 31, with 99 meaning unknown. Below 10 counts as poor,
			// so 99 counts as good.
			if (signalStrength.getGsmSignalStrength() < 10) {
				goodSignal = false;
			} else {
				goodSignal = true;
			}
			super.onSignalStrengthsChanged(signalStrength);
		}
	}


	public class MyBGContactsAdapter extends BaseAdapter {

		ArrayList<Integer> adapterIcons = new ArrayList<Integer>();
		ArrayList<Integer> adapterColors = new ArrayList<Integer>();
		ArrayList<Integer> adapterTextColors = new ArrayList<Integer>();
		ArrayList<String> adapterText = new ArrayList<String>();
		ArrayList<String> adapterInitialNames = new ArrayList<String>();
		ArrayList<String> adapterNetworkIdText = new ArrayList<String>();

		public MyBGContactsAdapter(Context context, int textViewResourceId, ArrayList<String> objectNames,
								   ArrayList<Integer> objectIcons, ArrayList<Integer> objectColors,
								   ArrayList<Integer> objectTextColors, ArrayList<String> objectInitialNames,
								   ArrayList<String> objectNetworkIdText) {
			// The lists are copied, so later changes to the caller's lists do not reach the
			// adapter. All six lists are expected to be the same length.
			adapterIcons.addAll(objectIcons);
			adapterText.addAll(objectNames);
			adapterColors.addAll(objectColors);
			adapterTextColors.addAll(objectTextColors);
			adapterInitialNames.addAll(objectInitialNames);
			adapterNetworkIdText.addAll(objectNetworkIdText);
		}

		@Override
		public int getCount() {
			// An empty list gives a count of 0.
			int count = 0;
			try {
				if (adapterText.size() != 0) {
					count = adapterText.size();
				}
			} catch (NullPointerException npe) {

			}

			return count;
		}

		@Override
		public String getItem(int i) {
			return adapterText.get(i);
		}

		@Override
		public long getItemId(int i) {
			// Every row reports the same id.
			return 0;
		}

		// This view starts when we click the spinner.
		@Override
		public View getDropDownView(int position, View convertView, ViewGroup parent) {
			return getCustomView(position, convertView, parent);
		}

		// And this view starts when the activity loads for the first time
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			return getCustomView(position, convertView, parent);
		}

        public View getCustomView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.bg_contacts_row_fab, null);
                holder = new ViewHolder();
                holder.txtTitle = (TextView) convertView.findViewById(R.id.bgContactNameRow);
                holder.imageView = (ImageView) convertView.findViewById(R.id.bgContactIconRow);
                holder.bgContactImage = (ImageView) convertView.findViewById(R.id.bgContactImage);
                holder.bgContactInitialName = (TextView) convertView.findViewById(R.id.bgContactInitialName);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.txtTitle.setText(adapterText.get(position));
            // The row title carries the contact's network id as its tag.
            holder.txtTitle.setTag(adapterNetworkIdText.get(position).toString());
            holder.imageView.setImageResource(adapterIcons.get(position));
            holder.imageView.setBackgroundColor(adapterColors.get(position));
            // adapterTextColors holds resource ids passed to setBackgroundResource, unlike
            // adapterColors on the line above, which holds color ints.
            holder.bgContactInitialName.setBackgroundResource(adapterTextColors.get(position));
            holder.bgContactInitialName.setText(adapterInitialNames.get(position));
            String tmpUserPhotoURL = "";
            // Checks run Facebook, then Google, then Email, so an enabledDomain that contains
            // several names is treated as Facebook. An empty enabledDomain matches none of them,
            // no photo is loaded, and the image is cleared.
            if (enabledDomain.contains("Facebook")) {
                // Facebook picture types follow density: 120 gives small, 160 gives normal, and
                // 240 or any other value, including the unset 0, gives large.
                if (densityDpi == 120) {
                    tmpUserPhotoURL = "https://graph.facebook.com/v2.6/" + adapterNetworkIdText.get(position).toString() + "/picture?type=small";
                } else if (densityDpi == 160) {
                    tmpUserPhotoURL = "https://graph.facebook.com/v2.6/" + adapterNetworkIdText.get(position).toString() + "/picture?type=normal";
                } else if (densityDpi == 240) {
                    tmpUserPhotoURL = "https://graph.facebook.com/v2.6/" + adapterNetworkIdText.get(position).toString() + "/picture?type=large";
                } else {
                    tmpUserPhotoURL = "https://graph.facebook.com/v2.6/" + adapterNetworkIdText.get(position).toString() + "/picture?type=large";
                }
            }
            else if (enabledDomain.contains("Google")) {
                try {
                    // Contacts are found by a linear scan on "id". The first match wins, and no
                    // match leaves the URL empty.
                    for (int i = 0; i < googlePlusListJSON.length(); i++) {
                        String tmpGoogleUserId = ((JSONObject)googlePlusListJSON.get(i)).getString("id");
                        if (tmpGoogleUserId.equals(adapterNetworkIdText.get(position).toString())) {
                            tmpUserPhotoURL = ((JSONObject)googlePlusListJSON.get(i)).getString("image_url");
                            if (tmpUserPhotoURL.length() > 0) {
                                if (densityDpi == 120) {
                                    // The last two characters of image_url are replaced by the
                                    // pixel size, so a URL ending in "50" ends in "96" at
                                    // densityDpi 160; any URL whose size suffix is not exactly two
                                    // characters long gets a malformed size.
                                    tmpUserPhotoURL =  tmpUserPhotoURL.substring(0, tmpUserPhotoURL.length() - 2) + "64";
                                } else if (densityDpi == 160) {
                                    tmpUserPhotoURL =  tmpUserPhotoURL.substring(0, tmpUserPhotoURL.length() - 2) + "96";
                                } else if (densityDpi == 240) {
                                    tmpUserPhotoURL =  tmpUserPhotoURL.substring(0, tmpUserPhotoURL.length() - 2) + "128";
                                } else {
                                    tmpUserPhotoURL =  tmpUserPhotoURL.substring(0, tmpUserPhotoURL.length() - 2) + "160";
                                }
                            }
                            break;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            else if (enabledDomain.contains("Email")) {
                try {
                    // Email contacts are matched on "uid" and their image_url is used unchanged,
                    // with no density resizing.
                    for (int i = 0; i < emailListJSON.length(); i++) {
                        String tmpEmailUserId = ((JSONObject)emailListJSON.get(i)).getString("uid");
                        if (tmpEmailUserId.equals(adapterNetworkIdText.get(position).toString())) {
                            tmpUserPhotoURL = ((JSONObject)emailListJSON.get(i)).getString("image_url");
                            break;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            if (tmpUserPhotoURL.length() > 0) {
                if (enabledDomain.contains("Facebook")) {
                    // px80 is truncated to whole pixels before the photo is resized and
                    // center-cropped to a square.
                    Picasso.with(FindMyFriendsMyFriendsList.this).load(tmpUserPhotoURL).placeholder(R.drawable.facebook_photo).error(R.drawable.facebook_photo).resize((int)px80, (int)px80).centerCrop().into(holder.bgContactImage);
                } else if (enabledDomain.contains("Google")) {
                    Picasso.with(FindMyFriendsMyFriendsList.this).load(tmpUserPhotoURL).placeholder(R.drawable.google_plus_big).error(R.drawable.google_plus_big).resize((int)px80, (int)px80).centerCrop().into(holder.bgContactImage);
                } else if (enabledDomain.contains("Email")) {
                    // An email photo that fails to load shows the Google placeholder, not
                    // phone_photo.
                    Picasso.with(FindMyFriendsMyFriendsList.this).load(tmpUserPhotoURL).placeholder(R.drawable.phone_photo).error(R.drawable.google_plus_big).resize((int)px80, (int)px80).centerCrop().into(holder.bgContactImage);
                }
                // The white background fills whatever area around the loaded photo it does not
                // cover.
                holder.bgContactImage.setBackgroundColor(Color.WHITE);
            } else {
                Bitmap loadedImage = null;
                // Cropping a null bitmap fails; the catch falls back to the network's default picture
                try {
                    if (densityDpi == 120) {
                        loadedImage = roundedBitmap(cropBitmapFromCenter(64, loadedImage));
                    } else if (densityDpi == 160) {
                        loadedImage = roundedBitmap(cropBitmapFromCenter(96, loadedImage));
                    } else if (densityDpi == 240) {
                        loadedImage = roundedBitmap(cropBitmapFromCenter(128, loadedImage));
                    } else {
                        loadedImage = roundedBitmap(cropBitmapFromCenter(160, loadedImage));
                    }
                } catch (NullPointerException e) {e.printStackTrace();
                    // The bundled picture for the enabled network is cropped to the same density
                    // sizes as the remote photos: 64, 96, 128 or 160.
                    if (enabledDomain.contains("Facebook")) {
                        if (densityDpi == 120) {
                            loadedImage = roundedBitmap(cropBitmapFromCenter(64, BitmapFactory.decodeResource(getResources(), R.drawable.facebook_photo)));
                        } else if (densityDpi == 160) {
                            loadedImage = roundedBitmap(cropBitmapFromCenter(96, BitmapFactory.decodeResource(getResources(), R.drawable.facebook_photo)));
                        } else if (densityDpi == 240) {
                            loadedImage = roundedBitmap(cropBitmapFromCenter(128, BitmapFactory.decodeResource(getResources(), R.drawable.facebook_photo)));
                        } else {
                            loadedImage = roundedBitmap(cropBitmapFromCenter(160, BitmapFactory.decodeResource(getResources(), R.drawable.facebook_photo)));
                        }
                    } else if (enabledDomain.contains("Google")) {
                        if (densityDpi == 120) {
                            loadedImage = roundedBitmap(cropBitmapFromCenter(64, BitmapFactory.decodeResource(getResources(), R.drawable.google_plus_big)));
                        } else if (densityDpi == 160) {
                            loadedImage = roundedBitmap(cropBitmapFromCenter(96, BitmapFactory.decodeResource(getResources(), R.drawable.google_plus_big)));
                        } else if (densityDpi == 240) {
                            loadedImage = roundedBitmap(cropBitmapFromCenter(128, BitmapFactory.decodeResource(getResources(), R.drawable.google_plus_big)));
                        } else {
                            loadedImage = roundedBitmap(cropBitmapFromCenter(160, BitmapFactory.decodeResource(getResources(), R.drawable.google_plus_big)));
                        }
                    } else if (enabledDomain.contains("Email")) {
                        if (densityDpi == 120) {
                            loadedImage = roundedBitmap(cropBitmapFromCenter(64, BitmapFactory.decodeResource(getResources(), R.drawable.phone_photo)));
                        } else if (densityDpi == 160) {
                            loadedImage = roundedBitmap(cropBitmapFromCenter(96, BitmapFactory.decodeResource(getResources(), R.drawable.phone_photo)));
                        } else if (densityDpi == 240) {
                            loadedImage = roundedBitmap(cropBitmapFromCenter(128, BitmapFactory.decodeResource(getResources(), R.drawable.phone_photo)));
                        } else {
                            loadedImage = roundedBitmap(cropBitmapFromCenter(160, BitmapFactory.decodeResource(getResources(), R.drawable.phone_photo)));
                        }
                    }
                }
                holder.bgContactImage.setImageBitmap(loadedImage);
            }
            return convertView;
        }
        public void filter(final String charText, ProgressBar loadingMsg, ListViewCompat bgContactsList) {
            loadingMsg.setVisibility(View.VISIBLE);
            bgContactsList.setVisibility(View.INVISIBLE);
            String charTextTmp = charText.toLowerCase(Locale.getDefault());
            // All six adapter lists are cleared together so that getCustomView can read every list
            // at the same position.
            adapterIcons.clear();
            adapterColors.clear();
            adapterTextColors.clear();
            adapterText.clear();
            adapterInitialNames.clear();
            adapterNetworkIdText.clear();
            // An empty query restores every contact in its original order.
            if (charTextTmp.length() == 0) {
                adapterText.addAll(userChoices);
                adapterIcons.addAll(userChoicesStatusIcons);
                adapterColors.addAll(userChoicesColors);
                adapterTextColors.addAll(userChoicesTextColors);
                adapterInitialNames.addAll(userChoicesInitialText);
                adapterNetworkIdText.addAll(userChoicesNetworkIdText);
            } else {
                // Index i selects the same contact in all six userChoices lists, so those lists
                // must stay the same length and in the same order.
                for (int i = 0; i < userChoices.size(); i++) {
                    if (userChoices.get(i).toLowerCase().contains(charText.toLowerCase())) {
                        adapterText.add(userChoices.get(i));
                        adapterIcons.add(userChoicesStatusIcons.get(i));
                        adapterColors.add(userChoicesColors.get(i));
                        adapterTextColors.add(userChoicesTextColors.get(i));
                        adapterInitialNames.add(userChoicesInitialText.get(i));
                        adapterNetworkIdText.add(userChoicesNetworkIdText.get(i));
                    }
                }
            }
            // The whole filter runs inside this one call, so on return loadingMsg is always GONE
            // and the list is always VISIBLE.
            notifyDataSetChanged();
            loadingMsg.setVisibility(View.GONE);
            bgContactsList.setVisibility(View.VISIBLE);
        }
        private class ViewHolder {
            ImageView imageView;
            ImageView bgContactImage;
            TextView txtTitle;
            TextView bgContactInitialName;
        }
    }

    public class MySingleChoiceAdapter extends ArrayAdapter<String> {
        String[] adapterText;
        public MySingleChoiceAdapter(Context context, int textViewResourceId, String[] objectNames) {
            super(context, textViewResourceId, objectNames);
            adapterText = objectNames;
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
         * The closed spinner and its dropdown share this one row layout, and a recycled row reuses
         * its stored TextView.
         */
        public View getCustomView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (convertView == null) {
                // With a null parent, the layout_ attributes on the row's root are not applied.
                convertView = inflater.inflate(R.layout.single_choice_dialog_row, null);
                holder = new ViewHolder();
                holder.txtTitle = (TextView) convertView.findViewById(R.id.single_choice_textview);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.txtTitle.setText(adapterText[position]);
            return convertView;
        }
        private class ViewHolder {
            TextView txtTitle;
        }
    }

    public static class MeasuringClientConnManager extends ThreadSafeClientConnManager {

        /**
         * -1 means no connection has been released yet, or every release so far threw before the
         * counters were set.
         */
        private long mReceivedBytes = -1;
        private long mSentBytes = -1;

        public MeasuringClientConnManager(HttpParams params, SchemeRegistry schreg) {
            super(params, schreg);
        }

        @Override
        public void releaseConnection(ManagedClientConnection conn,
                                      long validDuration, TimeUnit timeUnit) {
            try {
                HttpConnectionMetrics metrics = conn.getMetrics();
                // Only the most recently released connection is counted; each release overwrites
                // both totals instead of adding to them.
                mReceivedBytes = metrics.getReceivedBytesCount();
                mSentBytes = metrics.getSentBytesCount();
                // Resetting after the read means the next release of this pooled connection
                // reports only the bytes moved since this one.
                metrics.reset();
                super.releaseConnection(conn, validDuration, timeUnit);
            } catch (NullPointerException e) {
                myLog(tag, Log.VERBOSE, "releaseConnection, NullPointerException error");
            }
        }

        public long getReceivedBytes() {
            return mReceivedBytes;
        }

        public long getSentBytes() {
            return mSentBytes;
        }

    }

    public class ContactNameComparator implements Comparator<CloseContactCard> {
        @Override
        public int compare(CloseContactCard left, CloseContactCard right) {
            // String.compareTo orders by character code, so the comparison is case-sensitive and
            // "Zoe" sorts before "adam".
            return left.getCContactName().compareTo(right.getCContactName());
        }
    }

    /**
     * Adapter over myCloseContactsArrayList. Every listener captures the position i from bind
     * time, so a row's listeners stay correct only while that row is rebound after any shift in
     * positions.
     */
    /**
     * Adapter whose item count follows myCloseContactsArrayList directly. Any change to that list
     * must be followed by a notify call so the RecyclerView stays in step.
     */
    public class DataManager extends RecyclerView.Adapter<DataManager.RecyclerViewHolder> {
        @Override
        public RecyclerViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            // Passing the parent with attachToRoot false gives the row RecyclerView layout params,
            // while leaving the attaching to RecyclerView.
            View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.close_contacts_recycler_view_row, viewGroup, false);
            RecyclerViewHolder pvh = new RecyclerViewHolder(v);
            return pvh;
        }

        @Override
        public void onAttachedToRecyclerView(RecyclerView recyclerView) {
            super.onAttachedToRecyclerView(recyclerView);
        }

        @Override
        public void onBindViewHolder(RecyclerViewHolder viewHolder, final int i) {

            myLog(tag, 0, "onBindViewHolder, myCloseContactsArrayList = " + myCloseContactsArrayList.get(i).getCContactName());

            // Domain, id and email are copied once per bind. Name and status are read again from
            // the list inside listeners because rename and the switch change them after binding.
            final String tmpContactDomain = myCloseContactsArrayList.get(i).getCContactDomain();
            final String tmpContactId = myCloseContactsArrayList.get(i).getCContactDomainId();
            final String tmpContactName = myCloseContactsArrayList.get(i).getCContactName();
            final String tmpContactEmail = myCloseContactsArrayList.get(i).getCContactEmail();
            final String tmpContactStatus = myCloseContactsArrayList.get(i).getCContactStatus();
            Bitmap tmpContactImage = myCloseContactsArrayList.get(i).getCContactImage();

            viewHolder.CONTACT_name.setText(tmpContactName);
            viewHolder.CONTACT_name.setMaxLines(1);
            viewHolder.CONTACT_name.setSingleLine(true);
            viewHolder.CONTACT_name.setEllipsize(TextUtils.TruncateAt.END);
            viewHolder.CONTACT_name.setOnClickListener(new android.view.View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    myLog(tag, 0, "CONTACT_name = " + viewHolder.CONTACT_name.getText().toString());

                    final Dialog editNameDialog = new Dialog(FindMyFriendsMyFriendsList.this);
                    editNameDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    editNameDialog.setContentView(R.layout.custom_dialog_edit_text_layout);
                    ((ImageView) editNameDialog.findViewById(R.id.customDialogTopImage)).setImageResource(R.drawable.text_icon_white);
                    String cancelBtn = "";
                    String title = "";
                    String message = "";

                    // 1 selects the en_ strings and 2 the el_ strings. Any other value leaves the
                    // title, message and cancel label empty.
                    if (appLanguage == 1) {
                        cancelBtn = getString(R.string.en_Cancel);
                        title  = getString(R.string.en_friendListFriendEditName);
                        message  = getString(R.string.en_friendListFriendEditNameText);
                    } else if (appLanguage == 2) {
                        cancelBtn = getString(R.string.el_Cancel);
                        title  = getString(R.string.el_friendListFriendEditName);
                        message  = getString(R.string.el_friendListFriendEditNameText);
                    }

                    ((TextView) editNameDialog.findViewById(R.id.customDialogTitle)).setText(title);
                    ((TextView) editNameDialog.findViewById(R.id.customDialogMessage)).setText(message);

                    final EditText nameEditText = (EditText) editNameDialog.findViewById(R.id.customDialogEditText);
                    nameEditText.setText(viewHolder.CONTACT_name.getText().toString());
                    nameEditText.setInputType(InputType.TYPE_CLASS_TEXT);
                    nameEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                        @Override
                        public void onFocusChange(View v, boolean hasFocus) {
                            if (hasFocus) {
                                // Forces the keyboard open while the field has focus, since a
                                // Dialog window does not show it by default.
                                editNameDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                            }
                        }
                    });
                    // Replaces any filters already on the field, so filterSpecialCharacters is the
                    // only filter applied.
                    nameEditText.setFilters(new InputFilter[]{filterSpecialCharacters});

                    ((TextView) editNameDialog.findViewById(R.id.customDialogPositiveBtn)).setText("OK".toUpperCase());
                    ((TextView) editNameDialog.findViewById(R.id.customDialogPositiveBtn)).setOnClickListener(new android.view.View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            myLog(tag, 0, "customDialogPositiveBtn button");

                            // The dialog is dismissed first, so an empty name closes it and only
                            // shows a toast.
                            editNameDialog.dismiss();

                            // An empty name is rejected. The DB, the row and the JSON mirror are
                            // left unchanged.
                            if (!nameEditText.getText().toString().equals("")) {
                                String tmpOldName = viewHolder.CONTACT_name.getText().toString();
                                String tmpNewName = nameEditText.getText().toString();

                                myLog(tag, 0, "tmpOldName = " + tmpOldName + ", tmpNewName = " + tmpNewName);

                                if (!db.isOpen()) {
                                    db.open();
                                }
                                // The DB is updated before the row and the list, so the stored
                                // name changes even if the JSON sync below fails.
                                db.updateCloseContactNameToDB(tmpContactId, tmpOldName, tmpNewName);

                                viewHolder.CONTACT_name.setText(tmpNewName);
                                // Keeps the list in step with the view, because later listeners
                                // read the name from the list, not from the TextView.
                                myCloseContactsArrayList.get(i).setCContactName(tmpNewName);

                                // Mirrors the rename into closeContactsListJSON. Facebook entries
                                // are keyed by "uid" and all other networks by "id", and both are
                                // compared against the same contact id.
                                try {
                                    for (int k = 0; k < closeContactsListJSON.length(); k++) {
                                        String entryId = "";
                                        if (((JSONObject) closeContactsListJSON.get(k)).getString("network").equals("Facebook")) {
                                            entryId = ((JSONObject) closeContactsListJSON.get(k)).getString("uid");
                                        } else {
                                            entryId = ((JSONObject) closeContactsListJSON.get(k)).getString("id");
                                        }

                                        if (entryId.equals(tmpContactId)) {
                                            ((JSONObject) closeContactsListJSON.get(k)).put("name", tmpNewName);
                                            // Stops at the first match, so only one entry is
                                            // renamed if ids repeat.
                                            break;
                                        }
                                    }

                                    // Re-sorted because the rename can change the entry's place in
                                    // name order. Only the JSON copy is re-sorted, not
                                    // myCloseContactsArrayList.
                                    closeContactsListJSON = sortJsonArrayWithField(closeContactsListJSON, "name");

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                            } else {
                                showToastText(getString(R.string.en_friendListFriendEditNameMsg), getString(R.string.en_friendListFriendEditNameMsg));
                            }

                            // Clears focus and hides the keyboard after dismissing, since
                            // SOFT_INPUT_STATE_ALWAYS_VISIBLE could otherwise leave it on screen.
                            nameEditText.clearFocus();
                            InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(nameEditText.getWindowToken(), 0);

                        }
                    });

                    ((TextView) editNameDialog.findViewById(R.id.customDialogNegativeBtn)).setText(cancelBtn.toUpperCase());
                    ((TextView) editNameDialog.findViewById(R.id.customDialogNegativeBtn)).setOnClickListener(new android.view.View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            myLog(tag, 0, "customDialogNegativeBtn button");

                            editNameDialog.dismiss();

                            nameEditText.clearFocus();
                            InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(nameEditText.getWindowToken(), 0);
                        }
                    });

                    ((TextView) editNameDialog.findViewById(R.id.customDialogNeutralBtn)).setVisibility(View.INVISIBLE);

                    showMyDialog(FindMyFriendsMyFriendsList.this, editNameDialog);
                }
            });

            viewHolder.CONTACT_image.setImageBitmap(tmpContactImage);
            // Transition names exist only from API 21. The same "friendIcon" name is used in the
            // Pair below.
            if (Build.VERSION.SDK_INT >= 21) {
                viewHolder.CONTACT_image.setTransitionName("friendIcon");
            }

            viewHolder.CONTACT_image.setOnClickListener(new android.view.View.OnClickListener() {
                public void onClick(View view) {
                    myLog(tag, 0, "CONTACT_image");

                    showToastText(getString(R.string.en_loading2), getString(R.string.el_loading2));

                    ActivityOptionsCompat options = ActivityOptionsCompat.
                            makeSceneTransitionAnimation(FindMyFriendsMyFriendsList.this, new Pair<View, String>(viewHolder.CONTACT_image, "friendIcon"));

                    // PNG is lossless, so the quality argument 100 has no effect. Base64.DEFAULT
                    // output contains line breaks, so the decoder must accept them.
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    tmpContactImage.compress(Bitmap.CompressFormat.PNG, 100, stream);
                    byte[] byteArray = stream.toByteArray();
                    String encodedImage = Base64.encodeToString(byteArray, Base64.DEFAULT);

                    Intent intent = new Intent(FindMyFriendsMyFriendsList.this, FindMyFriendsBGContactDetails.class);
                    // The image and the contact fields go through SharedPreferences, not Intent
                    // extras. Only the activity options are attached to the launch.
                    userSettingsEditor.putString("friendsListToDetailsEncodedImage", encodedImage);
                    userSettingsEditor.putString("friendsListToDetailsTmpContactId", tmpContactId);
                    userSettingsEditor.putString("friendsListToDetailsTmpContactNickname", myCloseContactsArrayList.get(i).getCContactName());
                    userSettingsEditor.putString("friendsListToDetailsTmpContactDomain", tmpContactDomain);
                    userSettingsEditor.putString("friendsListToDetailsTmpContactStatus", myCloseContactsArrayList.get(i).getCContactStatus());
                    userSettingsEditor.putString("friendsListToDetailsTmpContactEmail", tmpContactEmail);
                    // commit() writes synchronously, so the values are stored before the next
                    // activity starts.
                    userSettingsEditor.commit();

                    // Below API 21 there is no shared-element transition, so a plain slide
                    // animation is used instead.
                    if (Build.VERSION.SDK_INT >= 21) {
                        startActivity(intent, options.toBundle());
                    } else {
                        startActivity(intent);
                        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                    }

                }
            });

            viewHolder.CONTACT_image.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {

                    myLog(tag, 0, "CONTACT_image, onLongClick");

                    // activeFriendsEmails is one String, so this is a substring test. Any email
                    // contained in that text counts as active.
                    if (activeFriendsEmails.contains(tmpContactEmail)) {
                        showToastText(getString(R.string.en_removeContactFromMap) + " " + myCloseContactsArrayList.get(i).getCContactName(), getString(R.string.el_removeContactFromMap) + " " + myCloseContactsArrayList.get(i).getCContactName());
                    } else {
                        showToastText(getString(R.string.en_friendListOpeningImageGallery), getString(R.string.el_friendListOpeningImageGallery));

                        Intent galleryIntent = new Intent(Intent.ACTION_PICK,
                                MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                        // Request code 100 identifies the gallery result. The two fields below
                        // tell the result handler which contact gets the photo.
                        startActivityForResult(galleryIntent, 100);

                        // Setting these after startActivityForResult still works, because the
                        // result is delivered only after this handler returns.
                        bgContactToUpdatePhoto = tmpContactEmail;
                        // Stores a position, so it must still match the same row when the result
                        // arrives.
                        bgContactToUpdatePhotoIdx = i;
                    }

                    return true;
                }
            });

            viewHolder.CONTACT_findOnMap.setOnClickListener(new android.view.View.OnClickListener() {
                public void onClick(View view) {
                    myLog(tag, 0, "CONTACT_findOnMap");

                    // When offline, only a toast is shown and no dialog opens.
                    boolean checkInternet = checkInternetConnection(true);
                    if (!checkInternet) {
                        showToastText(getString(R.string.en_noInternet), getString(R.string.el_noInternet));
                    } else {
                        final Dialog askToAddContactOnMapDialog = new Dialog(FindMyFriendsMyFriendsList.this);
                        askToAddContactOnMapDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        askToAddContactOnMapDialog.setContentView(R.layout.custom_dialog_layout);
                        ((ImageView) askToAddContactOnMapDialog.findViewById(R.id.customDialogTopImage)).setImageResource(R.drawable.navigate_right);
                        String yesBtn = "";
                        String noBtn = "";
                        String title = "";
                        String message = "";

                        if (appLanguage == 1) {
                            yesBtn = getString(R.string.en_yes);
                            noBtn = getString(R.string.en_no);
                            title  = getString(R.string.en_returnToMapViewTitle);
                            message = getString(R.string.en_returnToMapViewMessage) + " " + myCloseContactsArrayList.get(i).getCContactName() + " " + getString(R.string.en_returnToMapViewMessage2);
                        } else if (appLanguage == 2) {
                            yesBtn = getString(R.string.el_yes);
                            noBtn = getString(R.string.el_no);
                            title  = getString(R.string.el_returnToMapViewTitle);
                            message = getString(R.string.el_returnToMapViewMessage) + " " + myCloseContactsArrayList.get(i).getCContactName() + ";";
                        }

                        ((TextView) askToAddContactOnMapDialog.findViewById(R.id.customDialogTitle)).setText(title);
                        ((TextView) askToAddContactOnMapDialog.findViewById(R.id.customDialogMessage)).setText(message);

                        ((TextView) askToAddContactOnMapDialog.findViewById(R.id.customDialogPositiveBtn)).setText(yesBtn.toUpperCase());
                        ((TextView) askToAddContactOnMapDialog.findViewById(R.id.customDialogPositiveBtn)).setOnClickListener(new android.view.View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                myLog(tag, 0, "customDialogPositiveBtn button");

                                askToAddContactOnMapDialog.dismiss();
                                // These quickActionAddContactToMap values are read through
                                // SharedPreferences after this activity finishes, so all of them
                                // are committed before the map opens.
                                userSettingsEditor.putBoolean("quickActionAddContactToMap", true);
                                userSettingsEditor.putString("quickActionAddContactToMapSenderName", myCloseContactsArrayList.get(i).getCContactName());
                                userSettingsEditor.putString("quickActionAddContactToMapSenderEmail", tmpContactEmail);
                                userSettingsEditor.putString("quickActionAddContactToMapSenderNetwork", tmpContactDomain);
                                userSettingsEditor.putString("quickActionAddContactToMapSenderAction", "location");
                                userSettingsEditor.putString("quickActionAddContactToMapSenderMessage", "location_start");
                                // The receiver email comes from the stored "currentUserEmail"
                                // setting, not from the currentUserEmail field.
                                userSettingsEditor.putString("quickActionAddContactToMapReceiverEmail", userSettings.getString("currentUserEmail", ""));
                                userSettingsEditor.putString("quickActionAddContactToMapSenderId", tmpContactId);

                                if (!db.isOpen()) {
                                    db.open();
                                }
                                String tmpImageURL = "";
                                // An image URL is looked up only for Google+ and LinkedIn. Every
                                // other domain stores an empty string.
                                if (tmpContactDomain.equals("Google+")) {
                                    tmpImageURL = db.getCloseContactGoogleURL(tmpContactId);
                                } else if (tmpContactDomain.equals("LinkedIn")) {
                                    tmpImageURL = db.getCloseContactLinkedInURL2(tmpContactId);
                                }
                                userSettingsEditor.putString("quickActionAddContactToMapSenderImageURL", tmpImageURL);

                                userSettingsEditor.commit();

                                Intent intent = new Intent(FindMyFriendsMyFriendsList.this, FindMyFriendsMapView.class);
                                startActivity(intent);
                                // Finishing removes this list from the back stack, so the map
                                // becomes the screen the user returns to.
                                finish();
                                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                            }
                        });

                        ((TextView) askToAddContactOnMapDialog.findViewById(R.id.customDialogNegativeBtn)).setText(noBtn.toUpperCase());
                        ((TextView) askToAddContactOnMapDialog.findViewById(R.id.customDialogNegativeBtn)).setOnClickListener(new android.view.View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                myLog(tag, 0, "customDialogNegativeBtn button");

                                askToAddContactOnMapDialog.dismiss();
                            }
                        });

                        ((TextView) askToAddContactOnMapDialog.findViewById(R.id.customDialogNeutralBtn)).setVisibility(View.INVISIBLE);

                        showMyDialog(FindMyFriendsMyFriendsList.this, askToAddContactOnMapDialog);
                    }
                }
            });

            viewHolder.CONTACT_delete.setOnClickListener(new android.view.View.OnClickListener() {
                public void onClick(View view) {
                    myLog(tag, 0, "CONTACT_delete");

                    if (activeFriendsEmails.contains(tmpContactEmail)) {
                        showToastText(getString(R.string.en_removeContactFromMap) + " " + myCloseContactsArrayList.get(i).getCContactName(), getString(R.string.el_removeContactFromMap) + " " + myCloseContactsArrayList.get(i).getCContactName());
                    } else {
                        final Dialog deletEntryDialog = new Dialog(FindMyFriendsMyFriendsList.this);
                        deletEntryDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        deletEntryDialog.setContentView(R.layout.custom_dialog_layout);
                        ((ImageView) deletEntryDialog.findViewById(R.id.customDialogTopImage)).setImageResource(R.drawable.close_box_red);
                        String yesBtn = "";
                        String noBtn = "";
                        String title = "";
                        String message = "";

                        if (appLanguage == 1) {
                            yesBtn = getString(R.string.en_yes);
                            noBtn = getString(R.string.en_no);
                            title  = getString(R.string.en_friendListFriendDeleteEntry);
                            message = getString(R.string.en_friendListFriendDeleteEntryText) + " " + myCloseContactsArrayList.get(i).getCContactName() + " " + getString(R.string.en_friendListFriendDeleteEntryText2);
                        } else if (appLanguage == 2) {
                            yesBtn = getString(R.string.el_yes);
                            noBtn = getString(R.string.el_no);
                            title  = getString(R.string.el_friendListFriendDeleteEntry);
                            message = getString(R.string.el_friendListFriendDeleteEntryText) + " " + myCloseContactsArrayList.get(i).getCContactName() + " " + getString(R.string.el_friendListFriendDeleteEntryText2);
                        }

                        ((TextView) deletEntryDialog.findViewById(R.id.customDialogTitle)).setText(title);
                        ((TextView) deletEntryDialog.findViewById(R.id.customDialogMessage)).setText(message);

                        ((TextView) deletEntryDialog.findViewById(R.id.customDialogPositiveBtn)).setText(yesBtn.toUpperCase());
                        ((TextView) deletEntryDialog.findViewById(R.id.customDialogPositiveBtn)).setOnClickListener(new android.view.View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                myLog(tag, 0, "customDialogPositiveBtn button");

                                deletEntryDialog.dismiss();

                                // The name is read from the list so that a rename since binding is
                                // passed on.
                                boolean deleted = deleteCloseContact(tmpContactEmail, myCloseContactsArrayList.get(i).getCContactName(), tmpContactId);
                                if (deleted) {
                                    runOnUiThread(new Runnable() {
                                        public void run() {
                                            // Removes by position, so i must still be this row's
                                            // index. The range notification below keeps that true
                                            // for later rows.
                                            myCloseContactsArrayList.remove(i);
                                            if (myCloseContactsArrayList.size() == 0) {
                                                // Resets the flag so the tour guide shows again when
                                                // the next first contact is bound.
                                                listWasEmpty = true;
                                            }
                                            // notifyItemRemoved alone would leave the later rows
                                            // holding their old i. For example, deleting index 2
                                            // of 5 leaves rows 3 and 4 pointing one past their new
                                            // positions.
                                            recyclerViewDataManager.notifyItemRemoved(i);
                                            // Rebinds from i to the end, so every shifted row
                                            // captures its new position.
                                            recyclerViewDataManager.notifyItemRangeChanged(i, myCloseContactsArrayList.size());
                                        }
                                    });
                                }
                            }
                        });

                        ((TextView) deletEntryDialog.findViewById(R.id.customDialogNegativeBtn)).setText(noBtn.toUpperCase());
                        ((TextView) deletEntryDialog.findViewById(R.id.customDialogNegativeBtn)).setOnClickListener(new android.view.View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                myLog(tag, 0, "customDialogNegativeBtn button");

                                deletEntryDialog.dismiss();
                            }
                        });

                        ((TextView) deletEntryDialog.findViewById(R.id.customDialogNeutralBtn)).setVisibility(View.INVISIBLE);

                        showMyDialog(FindMyFriendsMyFriendsList.this, deletEntryDialog);
                    }
                }
            });

            viewHolder.CONTACT_chat.setOnClickListener(new android.view.View.OnClickListener() {
                public void onClick(View view) {
                    myLog(tag, 0, "CONTACT_chat");

                    boolean checkInternet = checkInternetConnection(true);
                    if (!checkInternet) {
                        showToastText(getString(R.string.en_noInternet), getString(R.string.el_noInternet));
                    } else {
                        Intent intent = new Intent(FindMyFriendsMyFriendsList.this, FindMyFriendsChatReplyActivity.class);
                        intent.putExtra("receivedName", myCloseContactsArrayList.get(i).getCContactName());
                        intent.putExtra("receiverEmail", tmpContactEmail);
                        intent.putExtra("senderEmail", currentUserEmail);
                        intent.putExtra("receivedNetwork", tmpContactDomain);
                        intent.putExtra("receivedNetworkId", tmpContactId);
                        // Creates the opened-chat record the first time and updates it afterwards.
                        // Both paths pass "1".
                        if (!db.checkIfOpenedChatExists(tmpContactEmail)) {
                            db.addOpenedChatToDB(tmpContactEmail, myCloseContactsArrayList.get(i).getCContactName(), tmpContactDomain, tmpContactId, "1");
                        } else {
                            db.updateOpenedChatToDB(tmpContactEmail, tmpContactDomain, tmpContactId, "1");
                        }

                        startActivity(intent);
                        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                    }
                }
            });

            // A substring test. "disabled" does not contain "enabled", so the two stored values
            // are told apart.
            viewHolder.CONTACT_switch.setChecked(tmpContactStatus.contains("enabled"));
            viewHolder.CONTACT_switch.setOnClickListener(new android.view.View.OnClickListener() {
                public void onClick(View view) {
                    myLog(tag, 0, "CONTACT_switch");

                    String locationNoteDialogTitle = "";
                    String locationNoteDialogMsg = "";
                    String tmpFrequency = "";

                    if (appLanguage == 1) {
                        locationNoteDialogTitle  = getString(R.string.en_friendListLocationToCloseContactTitle);
                        tmpFrequency  = getString(R.string.en_friendListFrequency);
                    } else if (appLanguage == 2) {
                        locationNoteDialogTitle  = getString(R.string.el_friendListLocationToCloseContactTitle);
                        tmpFrequency  = getString(R.string.el_friendListFrequency);
                    }

                    final Dialog locationNoteDialog = new Dialog(FindMyFriendsMyFriendsList.this);
                    locationNoteDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    locationNoteDialog.setContentView(R.layout.custom_dialog_layout);

                    ((TextView) locationNoteDialog.findViewById(R.id.customDialogPositiveBtn)).setText("OK".toUpperCase());
                    ((TextView) locationNoteDialog.findViewById(R.id.customDialogPositiveBtn)).setOnClickListener(new android.view.View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            myLog(tag, 0, "customDialogPositiveBtn button");

                            locationNoteDialog.dismiss();
                        }
                    });

                    ((TextView) locationNoteDialog.findViewById(R.id.customDialogTitle)).setText(locationNoteDialogTitle);

                    // By the time onClick runs, the switch has already toggled, so isChecked()
                    // gives the new state the user chose.
                    if (viewHolder.CONTACT_switch.isChecked()) {
                        if (!db.isOpen()) {
                            db.open();
                        }
                        db.updateCloseContactStatusToDB(tmpContactId, "enabled");
                        // Falls back to 30 when the setting was never saved. The value is only
                        // shown in the message.
                        int tmpLocationUpdate = userSettings.getInt("userPositionUploadToCloseContacts", 30);

                        // Updates the list as well as the DB, because later clicks on this row
                        // read the status from the list.
                        myCloseContactsArrayList.get(i).setCContactStatus("enabled");

                        if (appLanguage == 1) {
                            locationNoteDialogMsg = getString(R.string.en_friendListLocationToCloseContactEnabled) + " " + myCloseContactsArrayList.get(i).getCContactName() + getString(R.string.en_friendListLocationToCloseContactEnabled2) + " " + myCloseContactsArrayList.get(i).getCContactName() + " " + getString(R.string.en_friendListLocationToCloseContactEnabled3) + " " + tmpLocationUpdate + "'.";
                        } else if (appLanguage == 2) {
                            locationNoteDialogMsg = getString(R.string.el_friendListLocationToCloseContactEnabled) + " " + myCloseContactsArrayList.get(i).getCContactName() + getString(R.string.el_friendListLocationToCloseContactEnabled2) + " " + myCloseContactsArrayList.get(i).getCContactName() + " " + getString(R.string.el_friendListLocationToCloseContactEnabled3) + " " + tmpLocationUpdate + "'.";
                        }

                        ((ImageView) locationNoteDialog.findViewById(R.id.customDialogTopImage)).setImageResource(R.drawable.upload_white);

                        ((TextView) locationNoteDialog.findViewById(R.id.customDialogNeutralBtn)).setText(tmpFrequency.toUpperCase());
                        ((TextView) locationNoteDialog.findViewById(R.id.customDialogNeutralBtn)).setOnClickListener(new android.view.View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                myLog(tag, 0, "customDialogNeutralBtn button");

                                locationNoteDialog.dismiss();

                                showFrequencyUpdateDialog();
                            }
                        });

                        ((TextView) locationNoteDialog.findViewById(R.id.customDialogNegativeBtn)).setVisibility(View.INVISIBLE);

                    } else {
                        if (!db.isOpen()) {
                            db.open();
                        }
                        db.updateCloseContactStatusToDB(tmpContactId, "disabled");

                        myCloseContactsArrayList.get(i).setCContactStatus("disabled");

                        if (appLanguage == 1) {
                            locationNoteDialogMsg = getString(R.string.en_friendListLocationToCloseContactDisabled) + " " + myCloseContactsArrayList.get(i).getCContactName() + " " + getString(R.string.en_friendListLocationToCloseContactDisabled2);
                        } else if (appLanguage == 2) {
                            locationNoteDialogMsg = getString(R.string.el_friendListLocationToCloseContactDisabled) + " " + myCloseContactsArrayList.get(i).getCContactName() + " " + getString(R.string.el_friendListLocationToCloseContactDisabled2);
                        }

                        ((TextView) locationNoteDialog.findViewById(R.id.customDialogMessage)).setText(locationNoteDialogMsg);

                        ((ImageView) locationNoteDialog.findViewById(R.id.customDialogTopImage)).setImageResource(R.drawable.block);

                        ((TextView) locationNoteDialog.findViewById(R.id.customDialogNegativeBtn)).setVisibility(View.INVISIBLE);
                        ((TextView) locationNoteDialog.findViewById(R.id.customDialogNeutralBtn)).setVisibility(View.INVISIBLE);
                    }

                    ((TextView) locationNoteDialog.findViewById(R.id.customDialogMessage)).setText(locationNoteDialogMsg);

                    showMyDialog(FindMyFriendsMyFriendsList.this, locationNoteDialog);
                }
            });

            // "Google" also matches "Google+". Any domain not listed here leaves the card colour
            // as it was.
            if (tmpContactDomain.contains("Facebook")) {
                viewHolder.CONTACT_layout.setCardBackgroundColor(Color.parseColor("#3498DB"));
            } else if (tmpContactDomain.contains("Google")) {
                viewHolder.CONTACT_layout.setCardBackgroundColor(Color.parseColor("#E74C3C"));
            } else if (tmpContactDomain.contains("Email")) {
                viewHolder.CONTACT_layout.setCardBackgroundColor(Color.parseColor("#45BF55"));
            }

            myLog(tag, 0, "listWasEmpty = " + listWasEmpty);
            // The tour guide runs only when the first and only contact is bound while listWasEmpty
            // is still true.
            if (myCloseContactsArrayList != null && myCloseContactsArrayList.size() == 1 && i == 0) {
                if (listWasEmpty) {
                    showTourGuide(viewHolder, i);
                }
            }
        }

        public class RecyclerViewHolder extends RecyclerView.ViewHolder{
            TextView CONTACT_name;
            ImageView CONTACT_image;
            CardView CONTACT_layout;
            FloatingActionButton CONTACT_findOnMap;
            FloatingActionButton CONTACT_chat;
            SwitchCompat CONTACT_switch;
            FloatingActionButton CONTACT_delete;
            View CONTACT_dummyView;

            /**
             * Views are looked up once per holder so binding a row does not repeat the
             * findViewById searches.
             */
            RecyclerViewHolder(View itemView) {
                super (itemView);
                CONTACT_name = (TextView) itemView.findViewById(R.id.CONTACT_name);
                CONTACT_image = (ImageView) itemView.findViewById(R.id.CONTACT_image);
                CONTACT_layout = (CardView) itemView.findViewById(R.id.CONTACT_layout);
                CONTACT_findOnMap = (FloatingActionButton) itemView.findViewById(R.id.CONTACT_findOnMap);
                CONTACT_chat = (FloatingActionButton) itemView.findViewById(R.id.CONTACT_chat);
                CONTACT_switch = (SwitchCompat) itemView.findViewById(R.id.CONTACT_switch);
                CONTACT_delete = (FloatingActionButton) itemView.findViewById(R.id.CONTACT_delete);
                CONTACT_dummyView = (View) itemView.findViewById(R.id.CONTACT_dummyView);

            }
        }


        @Override
        public int getItemCount() {
            // Reads the outer activity's list each time, not a copy.
            return myCloseContactsArrayList.size();
        }
    }// end public class DATAMANAGER extends RecyclerView.Adapter<DATAMANAGER.RecyclerViewHolder>

    /***********************************************************************************************
     *
     * CREATE THE CLOSE CONTACT CARD OBJECT MODEL.
     * Class to hold the close contact objects in order to be passed to the Close Contact array list.
     * Each object includes the close contact details.
     *
     ***********************************************************************************************/

    public class CloseContactCard {
        /******************************************************************
         *
         * Variables
         *
         ******************************************************************/
        private Bitmap mCContactImage;
        private String mCContactName;

        private String mCContactDomain;
        private String mCContactStatus;
        private String mCContactEmail;
        private String mCContactDomainId;


        /******************************************************************
         *
         * Constructor
         *
         ******************************************************************/

        CloseContactCard(Bitmap CContactImage, String CContactName, String CContactDomain, String CContactStatus, String CContactEmail, String CContactDomainId) {
            mCContactImage = CContactImage;
            mCContactName = CContactName;
            mCContactDomain = CContactDomain;
            mCContactStatus = CContactStatus;
            mCContactEmail = CContactEmail;
            mCContactDomainId = CContactDomainId;

        }

        /******************************************************************
         *
         * GETTERS AND SETTERS
         *
         ******************************************************************/
        public String getCContactName() {
            return mCContactName;
        }

        public void setCContactName(String CContactName) {
            mCContactName = CContactName;
        }

        public Bitmap getCContactImage() {
            return mCContactImage;
        }

        public void setCContactImage(Bitmap CContactImage) {
            mCContactImage = CContactImage;
        }

        public String getCContactDomain() {
            return mCContactDomain;
        }

        public void setCContactDomain(String mCContactDomain) {
            this.mCContactDomain = mCContactDomain;
        }

        public String getCContactStatus() {
            return mCContactStatus;
        }

        public void setCContactStatus(String mCContactStatus) {
            this.mCContactStatus = mCContactStatus;
        }

        public String getCContactEmail() {
            return mCContactEmail;
        }

        public void setCContactEmail(String mCContactEmail) {
            this.mCContactEmail = mCContactEmail;
        }

        public String getCContactDomainId() {
            return mCContactDomainId;
        }

        public void setCContactDomainId(String CContactDomainId) {
            mCContactDomainId = CContactDomainId;
        }
    }// end public class CloseContactCard

    /*****************************************************************************************
     *
     * Receiver. Reloads the contacts list while a progress dialog is shown.
     *
     *****************************************************************************************/
    public class RefreshListReceiver extends BroadcastReceiver {

        /**
         * Senders must use this exact action string. It is written out by hand and is not built
         * from the class name.
         */
        public static final String ACTION_RESP =
                "com.renvodex.findmyfriends.FindMyFriendMyFriendsList.REFRESHLIST";

        @Override
        public void onReceive(Context context, Intent intent) {

            myLog(tag,0,"RefreshListReceiver, onReceive");

            // A new dialog is built for every broadcast, using the context passed to the receiver.
            Dialog refreshListDialog;
            refreshListDialog = new Dialog(context);
            refreshListDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            refreshListDialog.setContentView(R.layout.custom_dialog_progress_indeterminate_layout);

            ImageView customDialogImageView = (ImageView) refreshListDialog.findViewById(R.id.customDialogTopImage);
            customDialogImageView.setImageResource(R.drawable.attention);

            ProgressBar customDialog_progressBarIndeterminate = (ProgressBar) refreshListDialog.findViewById(R.id.customDialogProgressIndeterminate);
            // SRC_IN keeps the spinner's shape and alpha but replaces its colour with the given
            // blue.
            customDialog_progressBarIndeterminate.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.fab_material_blue_500), PorterDuff.Mode.SRC_IN);

            TextView customDialogText1 = (TextView) refreshListDialog.findViewById(R.id.customDialogTitle);

            TextView customDialogText2 = (TextView) refreshListDialog.findViewById(R.id.customDialogMessage);

            // Value 1 selects the en_ strings and value 2 the el_ strings. Any other value leaves
            // the title and message text as the layout defines them.
            if (appLanguage == 1) {
                customDialogText1.setText(getString(R.string.en_WaitForLocationFix2));
                customDialogText2.setText(getString(R.string.en_refreshingList));
            } else if (appLanguage == 2) {
                customDialogText1.setText(getString(R.string.el_WaitForLocationFix2));
                customDialogText2.setText(getString(R.string.el_refreshingList));
            }

            // Back presses and outside touches cannot close this dialog, so the dismiss call below
            // is the only way it closes.
            refreshListDialog.setCancelable(false);
            showMyDialog(context,refreshListDialog);

            // The list must be reloaded before notifyDataSetChanged runs, because the adapter
            // reads the size of myCloseContactsArrayList at the moment it is notified.
            readAllContacts();
            // recyclerViewDataManager must already be assigned when a broadcast arrives, or this
            // call throws a NullPointerException.
            recyclerViewDataManager.notifyDataSetChanged();

            refreshListDialog.dismiss();


        }

    }
}  // end of class
