package com.renvodex.findmyfriends;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.support.design.widget.Snackbar;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.InputFilter;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.animation.Animation;
import android.widget.TextView;
import android.widget.Toast;
import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.Profile;
import com.facebook.ProfileTracker;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.json.JSONArray;

/**
 * Friends-list screen. It also receives Google API client connection callbacks and connection
 * failures.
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
	 */
	static DefaultHttpClient mainHttpClientForWaypoints;
	static MeasuringClientConnManager conman;
	static BasicHttpParams params;
	static SchemeRegistry schreg;

	SharedPreferences userSettings;
	SharedPreferences.Editor userSettingsEditor;

	FindMyFriendsDBAdapter db;

	DataManager recyclerViewDataManager;

	/**
	 * Static dialogs outlive any single activity instance, so a dialog may still belong to an
	 * earlier instance.
	 */
	static Dialog sendingNotification, savingCloseContactPD, getFacebookFriends, getGooglePlusFriends, getEmailFriends, getEmailFriends2;

	String phoneUserId = "", googlePlusUserId  = "", facebookUserId = "", activeFriendsEmails = "";
	static String tag = "FindMyFriendsMyFriendsList", finalAppDomain = "";
	String userName = "", subscriptionEndDate = "";

	private RefreshListReceiver refreshListReceiver;

	/**
	 * Static lists keep their contents across activity recreation until the process ends or they
	 * are reassigned.
	 */
	static JSONArray googlePlusListJSON = new JSONArray(), emailListJSON = new JSONArray(), friendsListJSON = new JSONArray(), closeContactsListJSON = new JSONArray();

	private static final int CLOSE_CONTACTS_SERVICE_ID = 3;

	String tmpGooglePictureURL = "", appVersionString = "";
	int appVersion = 0;

	ArrayList<CloseContactCard> myCloseContactsArrayList = new ArrayList<CloseContactCard>();
	ArrayList<String> contactNames = new ArrayList<String>();

	String onlineContacts = "", totalContacts = "", ONLINE_SYMBOL = "";
	Cursor myCloseContactsList;

	String contactIdSelectedInDialog = "";
	ArrayList<String> userChoices = new ArrayList<String>(),  userChoicesInitialText = new ArrayList<String>(), userChoicesNetworkIdText = new ArrayList<String>();
	ArrayList<Integer> userChoicesStatusIcons = new ArrayList<Integer>(), userChoicesColors = new ArrayList<Integer>(), userChoicesTextColors = new ArrayList<Integer>();
	/**
	 * -1 means no contact is selected or waiting to be swiped.
	 */
	int contactIdx  = -1, bgContactToUpdatePhotoIdx = 0, contactIdxToBeSwiped = -1;
	int densityDpi = 0;

	float px80, px86, px4 = 0, px2 = 0;

	String bgContactToUpdatePhoto = "",currentUserEmail = "";

	RecyclerView friendListBodyBGContactsLayout;
	LinearLayoutManager llm;

	NotificationManager mNotificationManager;

	private static final int APP_INVITE_CODE = 250;
	View customToastLayout;
	Toast toastMsg;
	TextView toastText;

	boolean listWasEmpty = true;

	AdView mAdView;

	private Animation mEnterAnimation;
	private Animation mExitAnimation;

	private CallbackManager facebookCallbackManager;
	private LoginManager facebookLoginManager;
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

						String facebookUserId = loginResult.getAccessToken().getUserId();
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

				String facebookUserId = loginResult.getAccessToken().getUserId();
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

	int appLanguage = 1;

	boolean emailLookupCanceled = false;

	String enabledDomain = "";

	HashMap googleImageURLs = new HashMap();

	PackageInfo pInfo;
}  // end of class
