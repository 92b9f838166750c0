/*
 * Lets the user choose a home location on a map, either by long-pressing a point or by taking the
 * current fused-location fix from the action bar, and stores it in the userSettings preferences as
 * homeLat/homeLon integers in millionths of a degree. onCreate sets everything up: theme, toast,
 * map, two marker data entries in mapFriendsData (index 0 for home, index 1 for the user), the
 * Google API client whose connection leads to onConnected and then to onLocationChanged, a
 * signal-strength listener, and the ad setup driven by subscriptionEndDate. onLocationChanged
 * creates the user marker and accuracy circle on the first fix, and animateMarker then glides the
 * marker to each later fix. Leaving by back or up on the same-task path saves the home coordinates
 * and stops location updates and the signal listener; onDestroy repeats that teardown and sets the
 * static destroyed flag that the ad thread polls.
 */
package com.renvodex.findmyfriends;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.design.widget.Snackbar;
import android.support.v4.app.NavUtils;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.github.clans.fab.FloatingActionButton;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.plus.Plus;

import java.lang.reflect.Field;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class FindMyFriendsShowHomeLocation extends AppCompatActivity
implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        LocationListener {
    /**
     * Tag passed to every myLog call in this activity.
     */
    String tag = "FindMyFriendsShowHomeLocation";
    /**
     * Private preferences file "userSettings". This activity reads appLanguage, userName, homeLat,
     * homeLon, appThemeColor, subscriptionEndDate and locationRequestPolicy from it, and writes
     * only homeLat and homeLon.
     */
    SharedPreferences userSettings;
    /**
     * Created once in onCreate and reused by the long-press handler and by the back and up paths,
     * each of which ends with a synchronous commit.
     */
    SharedPreferences.Editor userSettingsEditor;
    /**
     * Value 1 selects the en_ strings and value 2 the el_ strings. With any other value, the
     * titles, dialog texts and marker titles chosen by the if/else-if blocks stay empty or unset.
     */
    int appLanguage = 1;
    String appThemeColor = "blue";
    /**
     * Custom-layout toast whose text view (toastText) showToastText fills. Both marker data
     * objects also receive it.
     */
    Toast toastMsg;
    TextView toastText;
    String userName = "";
    //User's location as returned by the Location Service
    Location location;
    /**
     * Latest fused-location fix. It is null until the first onLocationChanged, and the focus
     * button and the home menu item check for null before using it.
     */
    Location mCurrentLocation;
    Menu actionBarMenu;
    RelativeLayout showHomeLocationMainRelativeLayoutTmp;
    /**
     * Map behind every marker, circle and camera move. onCreate obtains it synchronously, and the
     * rest of the activity assumes it is non-null.
     */
    GoogleMap showHomeLocationMapViewTmp;
    /**
     * Static, so every instance of this activity shares it. onCreate resets it to false, and the
     * very end of onDestroy sets it to true. The interstitial wait thread polls it to stop looping
     * and to avoid showing an ad after the activity is gone.
     */
    static boolean showHomeActivityIsDestroyed = false;
    Bitmap userLocationBitmap,homeLocationBitmap;
    Drawable userLocationDrawable,homeLocationDrawable;
    /**
     * Marker data kept by position. Index 0 holds the home entry and index 1 the user entry,
     * because onCreate adds them in that order; every access uses get(0) or get(1) directly.
     */
    ArrayList<FindMyFriendsItemization> mapFriendsData;
    ConnectivityManager connectivityManager;
    NetworkInfo networkInfo;
    Snackbar snackbar;

    LocationManager locationManager;

    Thread statusCheckThread;
    int beachLatitude,beachLongitude;
    double distanceRange;
    /**
     * Accuracy circle around the user, added on the first fix in onLocationChanged. animateMarker
     * moves it and resizes it on every later fix, so it must exist before animateMarker runs.
     */
    Circle userCircle;

    /**
     * Result of the Play Services check in onCreate. It decides whether a GoogleApiClient is built
     * and what the googlePlayIcon click shows.
     */
    boolean googlePlayIsInstalled = true;

    /**
     * Created empty in onCreate. showNoProviderDialog fills in its title, message and buttons each
     * time before showing it.
     */
    AlertDialog noProviderDialog;
    String locProvider = "";
    boolean satViewEnabled = false;
    boolean connectionEnabled = false;

    /**
     * Written on the UI thread by the polling runnable and read by the background wait thread as
     * its loop condition.
     */
    boolean interstitialLoaded = false;

    boolean deviceIsTablet = false;
    /**
     * Cycles NORMAL → HYBRID → SATELLITE → TERRAIN → NORMAL through the satellite menu item. It
     * starts at NORMAL to match the setMapType call in onCreate.
     */
    int mapTypeEnabled = 1;//MAP_TYPE_NORMAL by default
    /**
     * Home latitude and longitude in millionths of a degree; for example, 37.975° is stored as
     * 37975000. A stored 0 in either one means onCreate draws no home marker.
     */
    int homeLat = 0;
    int homeLon = 0;
    GoogleApiClient mGoogleApiClient;
    /**
     * Stays null until onConnected builds it. onConnected checks for null so that updates are
     * registered only once per activity, even if the client connects again.
     */
    LocationRequest locationrequest;
    /**
     * The dp values 2, 4, 15 and 65 converted to pixels for this screen. They are used for padding
     * and for the focus button margins.
     */
    float px2,px4,px15,px65;
    /**
     * Status flags read by the icon click handlers in fixErrorsDialog. SignalStrengthListener
     * writes goodSignal, and isConnectionFast writes wifiIsOn.
     */
    boolean providersOK = false;
    boolean networkOK = false;

    boolean fastConnection = true;
    boolean goodSignal = true;
    boolean wifiIsOn = false;
    WifiManager wifiManager;
    /**
     * Built by noInternetDialog() in onCreate. checkInternetConnection shows it only when asked to
     * and only when it is non-null.
     */
    Dialog noInternetDialog;
    ProgressBar gettingAppStatus;
    AdView mAdView;
    boolean activityFinished = false;
    int currentApiVersion = 0;
    /**
     * Subscription end date as a yyyy-MM-dd string. The empty default cannot be parsed, so it
     * takes each ParseException path.
     */
    String subscriptionEndDate = "";
    FloatingActionButton showHomeFocusOnUserBtn;
    /**
     * Accuracy in metres of the latest fix. animateMarker uses it as the circle radius.
     */
    float mPositionAccuracy = 0;
    Typeface appFonts;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The flag is static, so an earlier instance's onDestroy may have left it true. Without
        // this reset, the ad wait thread below would exit after one poll and never show the
        // interstitial.
        showHomeActivityIsDestroyed = false;
        deviceIsTablet = getResources().getBoolean(R.bool.isTablet);
        myLog(tag, 0, "deviceIsTablet = " + deviceIsTablet);
        //retrieve the base info from sharedprefs
        userSettings = getSharedPreferences("userSettings", MODE_PRIVATE);

        //global fonts for my application
        appFonts = ((FindMyFriendsMainApplication)getApplication()).tf;

        // Window features have to be requested before setContentView, or Android throws; that is
        // why this call comes first.
        supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.show_home_location_layout);
        setProgressBarIndeterminateVisibility(true);

        userSettingsEditor = userSettings.edit();
        subscriptionEndDate = userSettings.getString("subscriptionEndDate", "");

        currentApiVersion = Build.VERSION.SDK_INT;
        myLog(tag, 0, "currentApiVersion = " + currentApiVersion);

        wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        noProviderDialog = new AlertDialog.Builder(this,R.style.AppCompatAlertDialogStyle).create();
        TelephonyManager telephonyManager;
        // force overflow menu
        try
        {
            // Sets the private ViewConfiguration flag sHasPermanentMenuKey to false through
            // reflection, so the action bar shows an overflow button even on devices with a
            // hardware menu key. Any failure, such as the field not existing, is caught and
            // printed, and the default behaviour stays.
            ViewConfiguration config = ViewConfiguration.get(this);
            Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
            if(menuKeyField != null)
            {
                menuKeyField.setAccessible(true);
                menuKeyField.setBoolean(config, false);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        //reference our Toolbar Widget
        actionBar = getSupportActionBar();
        // Set the logo icon
        actionBar.setDisplayShowTitleEnabled(true);
        // The up arrow arrives in onOptionsItemSelected as android.R.id.home.
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setIcon(R.drawable.home_action_bar);

        setProgressBarIndeterminateVisibility(true);
        // Also records whether Play Services is usable; a GoogleApiClient is built below only if
        // this is true.
        googlePlayIsInstalled = isGooglePlayServicesAvailable();

        // Only values 1 and 2 are handled below; English until Settings stores a choice.
        appLanguage = userSettings.getInt("appLanguage",1);
        userName = userSettings.getString("userName", "");
        // Both default to 0, which leaves the home marker undrawn until the user picks a location.
        homeLat = userSettings.getInt("homeLat", 0);
        homeLon = userSettings.getInt("homeLon", 0);

        // The null checks on mAdView throughout the activity cover a layout without this view.
        mAdView = (AdView) findViewById(R.id.showHomeAdView);

        if (appLanguage == 1) {
            actionBar.setTitle(getString(R.string.en_HomeLocation));
        }
        else if(appLanguage == 2) {
            actionBar.setTitle(getString(R.string.el_HomeLocation));
        }
        //reference the map element
        showHomeLocationMapViewTmp = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.showHomeLocationMapView)).getMap();

        showHomeLocationMainRelativeLayoutTmp = (RelativeLayout) findViewById(R.id.showHomeLocationMainRelativeLayout);
        // Keeps the display awake while the map is open. The back and up paths turn this off
        // before leaving.
        showHomeLocationMainRelativeLayoutTmp.setKeepScreenOn(true);

        // enable zoom functions
        showHomeLocationMapViewTmp.getUiSettings().setZoomControlsEnabled(true);

        // Long-pressing any map point makes it the new home. The point is converted to millionths
        // of a degree with truncation toward zero; for example, latitude 40.64012345 becomes
        // 40640123 and longitude -3.7038 becomes -3703800. The handler then redraws the home
        // marker, pans there at the current zoom, opens the info window and commits at once.
        showHomeLocationMapViewTmp.setOnMapLongClickListener(new GoogleMap.OnMapLongClickListener()
        {
            @Override
            public void onMapLongClick(LatLng point)
            {
                myLog(tag,0,"onMapLongClick...");

                //user has selected a new location to use as home location
                homeLat = (int) (point.latitude * 1E6);
                homeLon = (int) (point.longitude * 1E6);
                //refresh the marker location
                if (mapFriendsData.get(0).friendMarker != null) {
                    mapFriendsData.get(0).friendMarker.remove();
                }
                //paint new home marker on map
                mapFriendsData.get(0).friendMarker = addMarkerToMap(mapFriendsData.get(0), showHomeLocationMapViewTmp, homeLat, homeLon, homeLocationBitmap, mapFriendsData.get(0).showFriendBalloon);
                // Move and Zoom the Camera
                CameraPosition cameraPosition = new CameraPosition.Builder()
                        .target(point)
                        .zoom(showHomeLocationMapViewTmp.getCameraPosition().zoom)
                        .build();
                // A 1500 ms animated pan. The zoom is read from the current camera, so the user's
                // zoom level is kept.
                showHomeLocationMapViewTmp.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition), 1500, null);
                //make the home marker info visible
                mapFriendsData.get(0).friendMarker.showInfoWindow();
                //save new data to the persistent storage manager
                userSettingsEditor.putInt("homeLat", homeLat);
                userSettingsEditor.putInt("homeLon", homeLon);
                // commit writes synchronously, so the long-press choice survives however the
                // activity is later left.
                userSettingsEditor.commit();

            }
        });

        //initialize the custom Toast message
        toastMsg = new Toast(this);
        //User-friendly styling.
        toastMsg.setGravity(Gravity.BOTTOM | Gravity.CENTER, 0, 20);
        toastMsg.setDuration(Toast.LENGTH_LONG);
        LayoutInflater inflater = getLayoutInflater();
        View layout = inflater.inflate(R.layout.custom_toast, (ViewGroup) findViewById(R.id.toast_layout_root));
        toastText = (TextView) layout.findViewById(R.id.toastText);
        toastMsg.setView(layout);

        // Read again here; the theme chain below reads the same key three more times.
        appThemeColor = userSettings.getString("appThemeColor","blue");

        Resources resources = getResources();

        // Matches the initial mapTypeEnabled value, so the first satellite menu press moves to
        // HYBRID.
        showHomeLocationMapViewTmp.setMapType(GoogleMap.MAP_TYPE_NORMAL);

        // Custom info windows get the app font, theme colour and language, so their text follows
        // the same appLanguage rule.
        showHomeLocationMapViewTmp.setInfoWindowAdapter(new MarkerInfoWindowAdapter(this,appFonts,appThemeColor,appLanguage));


        Drawable bGActionBarDrawable;
        // Chooses the action bar and toast backgrounds by theme name. A name other than blue, red,
        // green or orange leaves both at their layout defaults.
        if (userSettings.getString("appThemeColor", "blue").equals("blue")){
            // ActionBar background
            bGActionBarDrawable = getResources().getDrawable(R.drawable.background_blue);
            actionBar.setBackgroundDrawable(bGActionBarDrawable);
            //show show toast msg background
            layout.setBackgroundResource(R.drawable.rounded_background_blue_toast);
        }
        else if (userSettings.getString("appThemeColor", "blue").equals("red")) {
            // ActionBar background
            bGActionBarDrawable = getResources().getDrawable(R.drawable.background_red);
            actionBar.setBackgroundDrawable(bGActionBarDrawable);
            //show custom toast msg background
            layout.setBackgroundResource(R.drawable.rounded_background_red_toast);
        }
        else if (userSettings.getString("appThemeColor", "blue").equals("green")) {
            // ActionBar background
            bGActionBarDrawable = getResources().getDrawable(R.drawable.background_green);
            actionBar.setBackgroundDrawable(bGActionBarDrawable);
            //show custom toast msg background
            layout.setBackgroundResource(R.drawable.rounded_background_green_toast);
        }
        else if (userSettings.getString("appThemeColor", "blue").equals("orange")) {
            // ActionBar background
            bGActionBarDrawable = getResources().getDrawable(R.drawable.background_orange);
            actionBar.setBackgroundDrawable(bGActionBarDrawable);
            //show custom toast msg background
            layout.setBackgroundResource(R.drawable.rounded_background_orange_toast);

        }
        // dp to pixel conversion for the display density; for example, at density 2.0, 15 dp gives
        // 30 px and 65 dp gives 130 px.
        px2 = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, resources.getDisplayMetrics());
        px4 = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, resources.getDisplayMetrics());
        px15 = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, resources.getDisplayMetrics());
        px65 = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 65, resources.getDisplayMetrics());

        // initialize the Location Manager
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        userLocationDrawable = getResources().getDrawable(R.drawable.user);
        // Marker icons need a Bitmap, so each drawable is rendered or unwrapped once here and
        // reused for every marker.
        userLocationBitmap = drawableToBitmap(userLocationDrawable);

        homeLocationDrawable = getResources().getDrawable(R.drawable.home_marker);
        homeLocationBitmap = drawableToBitmap(homeLocationDrawable);

        // define an arraylist to holll the map markers data
        mapFriendsData = new ArrayList<FindMyFriendsItemization>();

        // Home entry for index 0 of mapFriendsData. Its titles come from the homeSweetHome strings
        // and its marker type is "home".
        FindMyFriendsItemization mapHomeData = new FindMyFriendsItemization(homeLocationBitmap, this, showHomeLocationMapViewTmp,appThemeColor);
        mapHomeData.toastMsg = toastMsg;
        mapHomeData.toastText = toastText;
        mapHomeData.appLanguage = appLanguage;
        mapHomeData.titleEL = getString(R.string.el_homeSweetHome);
        mapHomeData.titleEN = getString(R.string.en_homeSweetHome);
        mapHomeData.markerType = "home";
        // Draws the stored home only when both coordinates are nonzero; a 0 in either one is
        // treated as no home saved.
        if (homeLat != 0 && homeLon != 0) {
            mapHomeData.friendMarker = addMarkerToMap(mapHomeData, showHomeLocationMapViewTmp, homeLat, homeLon, homeLocationBitmap, mapHomeData.showFriendBalloon);
            // Move the camera instantly cameraPosition with a zoom of 10.
            CameraPosition cameraPosition = new CameraPosition.Builder().target(new LatLng(((double) homeLat) / 1E6, ((double) homeLon) / 1E6)).zoom(10).build();
            showHomeLocationMapViewTmp.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
        }
        // Must be added before the user entry, because the rest of the class uses get(0) for home.
        mapFriendsData.add(mapHomeData);
        //initialize the marker data object for the current userlocation
        //to the current location of the user
        //this will be used to paint the user marker on map and populate its info window
        FindMyFriendsItemization mapUserData = new FindMyFriendsItemization(userLocationBitmap, this, showHomeLocationMapViewTmp,appThemeColor);
        mapUserData.userName = userName;
        mapUserData.toastMsg = toastMsg;
        mapUserData.toastText = toastText;
        mapUserData.appLanguage = appLanguage;
        mapUserData.titleEN = getString(R.string.en_showHomeLocationInstructions);
        mapUserData.titleEL = getString(R.string.el_showHomeLocationInstructions);
        mapUserData.markerType = "user";
        mapFriendsData.add(mapUserData);
        showHomeFocusOnUserBtn = (FloatingActionButton)findViewById(R.id.showHomeFocusOnUser);
        // Pans to the latest fix at the current zoom. Before the first fix it shows the
        // waiting-for-fix toast instead.
        showHomeFocusOnUserBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mCurrentLocation != null){
                    CameraPosition cameraPosition = new CameraPosition.Builder()
                            .target(new LatLng(mCurrentLocation.getLatitude(),mCurrentLocation.getLongitude()))
                            .zoom(showHomeLocationMapViewTmp.getCameraPosition().zoom)
                            .build();
                    showHomeLocationMapViewTmp.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition),1500,null);
                }
                else{
                    showToastText(getString(R.string.en_WaitingLocationFix),getString(R.string.el_WaitingLocationFix));
                }
            }
        });
        // Builds errorsDialog and its status rows but does not show it.
        fixErrorsDialog();
        // check signal strength
        signalStrengthListener = new SignalStrengthListener();
        // Starts GSM signal-strength callbacks that keep goodSignal current for the network status
        // row.
        telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // The listener stays registered until the user leaves by back or up on the same-task path,
        // or until onDestroy, where it is set to LISTEN_NONE.
        telephonyManager.listen(signalStrengthListener, signalStrengthListener.LISTEN_SIGNAL_STRENGTHS);
        //prepare the "no internet" dialog
        noInternetDialog();
        // Passing true shows the no-provider dialog when location is switched off. With location
        // off or Play Services unusable, no client is built, no fix ever arrives, and
        // mCurrentLocation stays null.
        if (getAvailableProvider(true) && googlePlayIsInstalled) {
            // Create an instance of GoogleAPIClient.
            if (mGoogleApiClient == null) {
                mGoogleApiClient = new GoogleApiClient.Builder(this)
                        .addConnectionCallbacks(this)
                        .addOnConnectionFailedListener(this)
                        .addApi(LocationServices.API)
                        .addApi(Plus.API)
                        .addScope(Plus.SCOPE_PLUS_LOGIN)
                        .build();
                // connect() is asynchronous; location requests start later in onConnected.
                mGoogleApiClient.connect();
                myLog(tag,0,"mGoogleApiClient connecting..");
            }
        }
        subscriptionEndDate = userSettings.getString("subscriptionEndDate", "");
        myLog(tag, 0, "toggle map, subscriptionEndDate = " + subscriptionEndDate);
        // Parses the subscription end date. An empty or malformed value throws ParseException, and
        // this block then skips the interstitial entirely.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        try {
            Date strDate = sdf.parse(subscriptionEndDate);
            //check if the current time has passed the subscriptionEndDate
            if (System.currentTimeMillis() > (strDate.getTime())) {
                // Create an interstitial
                final InterstitialAd interstitial = new InterstitialAd(FindMyFriendsShowHomeLocation.this);
                interstitial.setAdUnitId(getString(R.string.show_home_location_interstitial_id));
                AdRequest interstitialRequest = new AdRequest.Builder().build();
                interstitial.loadAd(interstitialRequest);
                // Waits off the UI thread for the interstitial to load. Every 500 ms it posts a
                // read of isLoaded() to the UI thread. The loop ends when the ad has loaded or the
                // activity is destroyed.
                Runnable waitForInterstitialRunnable = new Runnable() {
                    @Override
                    public void run() {
                        try {
                            do {
                                Thread.sleep(500);
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        interstitialLoaded = interstitial.isLoaded();
                                    }
                                });
                            } while (!interstitialLoaded && !showHomeActivityIsDestroyed);
                            // Skips show() when the loop ended because the activity was destroyed.
                            if (!showHomeActivityIsDestroyed){
                                // Show interstitial ad
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        interstitial.show();
                                    }
                                });
                            }
                        } catch (InterruptedException e) {e.printStackTrace();
                        }
                    }
                };
                new Thread(waitForInterstitialRunnable).start();
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // Second parse of the same date, this time for the banner and the focus button layout.
        try {
            Date strDate = sdf.parse(subscriptionEndDate);
            //check if the current time has passed the subscriptionEndDate
            if (System.currentTimeMillis() > (strDate.getTime())) {
                AdRequest adRequest = new AdRequest.Builder().build();
                if (mAdView!=null){
                    mAdView.setEnabled(true);
                    mAdView.setVisibility(View.VISIBLE);
                    mAdView.loadAd(adRequest);
                    mAdView.setAdListener(new AdListener(){
                        @Override
                        public void onAdLoaded() {
                            if (mAdView!=null){
                                //adjust the map position (so that it is not hidden behind the ad banner)
                                showHomeLocationMapViewTmp.setPadding(0, 0, 0, mAdView.getMeasuredHeight());
                            }
                        }
                    });
                    // Places the focus button at the bottom-left, 15 dp from the left and 65 dp
                    // from the bottom, so it clears the banner.
                    RelativeLayout.LayoutParams fabParams = new RelativeLayout.LayoutParams( ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    myLog(tag,0,"showHomeFocusOnUserBtn = " + showHomeFocusOnUserBtn + ", fabParams = " + fabParams);
                    //keep 15dp away from the left side and 65dp from the bottom (above the ad banner)
                    fabParams.setMargins((int)px15, 0, 0, (int)px65);
                    fabParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                    fabParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    showHomeFocusOnUserBtn.setLayoutParams(fabParams);
                }
            }
            else{
                //the user has an open subscription, hide the ads banner view in this activity
                if (mAdView!=null){
                    mAdView.setVisibility(View.GONE);
                }
                // With an open subscription there is no banner, so the button sits 15 dp from both
                // the left and bottom edges.
                RelativeLayout.LayoutParams fabParams = new RelativeLayout.LayoutParams( ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                myLog(tag,0,"showHomeFocusOnUserBtn = " + showHomeFocusOnUserBtn + ", fabParams = " + fabParams);
                //keep 15dp away from the left side and the bottom side
                fabParams.setMargins((int)px15, 0, 0, (int)px15);
                fabParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                fabParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                showHomeFocusOnUserBtn.setLayoutParams(fabParams);
            }
            //just to be on the safe side (ads management), if something goes REALLY wrong (uknown...)
        } catch (ParseException e) {
            e.printStackTrace();
            if (mAdView!=null){
                mAdView.setVisibility(View.GONE);
            }
        }
        // The permission snackbar is built only on API 23 and above, where runtime location
        // permissions exist.
        if (currentApiVersion >= 23){
            fixSnackbar(findViewById(R.id.showHomeLocationMainRelativeLayout));
        }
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
        // Resumes the banner, then rechecks the subscription in case it changed while this
        // activity was paused.
        if (mAdView!=null){
            mAdView.resume();
        }
        super.onResume();
        myLog(tag, 0, "onResume()");
        updateAdViews();
        // Below API 23, checkLocationPermissions always returns true, so show() runs only where
        // fixSnackbar built the snackbar. It stays indefinite until permissions are granted and
        // the activity resumes.
        if (!checkLocationPermissions()){
            snackbar.show();
        }
        else{
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                snackbar.dismiss();
            }
        }
    }
    /**
     * Hides and disables the banner while the subscription is still open, meaning the end date is
     * at or after now. It never shows the banner; onCreate handles that.
     */
    public void updateAdViews(){
        subscriptionEndDate = userSettings.getString("subscriptionEndDate","");
        myLog(tag,0,"updateAdViews, subscriptionEndDate = " + subscriptionEndDate);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        try {
            Date strDate = sdf.parse(subscriptionEndDate);
            // The opposite of onCreate's test: onCreate shows ads only when now is strictly after
            // the end date.
            if (strDate.getTime() >= System.currentTimeMillis()){
                //the user has an open subscription, hide the ads banner view in this activity
                if (mAdView!=null){
                    mAdView.setEnabled(false);
                    mAdView.setVisibility(View.GONE);
                }
            }
        } catch (ParseException e) {
            myLog(tag, 2, "ParseException");
            e.printStackTrace();
        }
    }
    @Override
    public void onPause() {
        // Pauses the banner before the activity pauses, the mirror of onResume.
        if (mAdView!=null){
            mAdView.pause();
        }
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }
    @Override
    public void onDestroy() {
        // Tears down in the reverse order of onCreate: ads, then location updates and the client,
        // then the signal listener. The static flag is set last, which stops the ad wait thread.
        if (mAdView!=null){
            mAdView.destroy();
        }
        if (mGoogleApiClient!=null){
            if (mGoogleApiClient.isConnected()){
                try {
                    // removeLocationUpdates requires a connected client, which is why isConnected
                    // is checked first; disconnect runs either way.
                    LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
                }
                catch (SecurityException se){
                    se.printStackTrace();
                }
            }
            mGoogleApiClient.disconnect();
        }
        if (signalStrengthListener!=null){
            TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            telephonyManager.listen(signalStrengthListener,signalStrengthListener.LISTEN_NONE);
        }
        super.onDestroy();
        showHomeActivityIsDestroyed = true;
    }

    @Override
    public void onBackPressed() {
        myLog(tag, 0, "onBackPressed...");
        // Marks the activity as leaving and stops keeping the screen on before navigating away.
        activityFinished = true;
        // stop keeping the screen on
        showHomeLocationMainRelativeLayoutTmp.setKeepScreenOn(false);
        Intent upIntent = NavUtils.getParentActivityIntent(this);
        // When the parent is not in this task, the back stack is rebuilt from the manifest parent.
        // This branch does not write homeLat/homeLon; teardown is left to onDestroy.
        if (NavUtils.shouldUpRecreateTask(this, upIntent)) {
            // This activity is NOT part of this app's task, so create a new task
            // when navigating up, with a synthesized back stack.
            TaskStackBuilder.create(this)
                    .addNextIntentWithParentStack(upIntent)
                    .startActivities();
        } else {
            myLog(tag, 0, "homeLat = " + homeLat + ", homeLon = " + homeLon);
            // Saves the home location held in memory, which is the only place a home chosen
            // through the menu item gets persisted.
            userSettingsEditor.putInt("homeLat", homeLat);
            userSettingsEditor.putInt("homeLon", homeLon);
            userSettingsEditor.commit();
            //kill now the GoogleApiClient running thread (if alive)
            if (mGoogleApiClient!=null && mGoogleApiClient.isConnected()){
                try {
                    LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
                }
                catch (SecurityException se){
                    myLog(tag,0,"SecurityException 1");
                    se.printStackTrace();
                }
                mGoogleApiClient.disconnect();
                myLog(tag, 0, "mGoogleApiClient disconnected");

            }
            //remove the signal strength Listener
            if (signalStrengthListener!=null){
                TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                // Unregisters the signal listener that onCreate registered. This happens on this
                // same-task exit path and again in onDestroy.
                telephonyManager.listen(signalStrengthListener,signalStrengthListener.LISTEN_NONE);
            }
            // This activity is part of the same task as the main activity of this app.
            // so navigate up with NavUtils.navigateUpTo(this, upIntent).
            NavUtils.navigateUpTo(this, upIntent);
        }
        // The slide-out animation applies after either branch.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    /**
     * Returns true when either the Wi-Fi or the mobile network is connected. It checks
     * availability first and then connection; both failing cases, and a NullPointerException from
     * either lookup, return false and optionally show noInternetDialog.
     */
    public boolean checkInternetConnection(boolean showDialog){
        boolean connected = false;
        try {
            final ConnectivityManager cm =
                    (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfoWifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            NetworkInfo networkInfoMobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            // Neither network is available at all, as opposed to the next branch, where one is
            // available but not connected.
            if(!networkInfoWifi.isAvailable() && !networkInfoMobile.isAvailable()) {
                if (showDialog){
                    if (noInternetDialog != null) {
                        showMyDialog(this, noInternetDialog);
                    }
                }
                myLog(tag, 2, "no internet available 1");
            }
            else if(!networkInfoWifi.isConnected() && !networkInfoMobile.isConnected()) {
                if (showDialog){
                    if (noInternetDialog != null) {
                        showMyDialog(this, noInternetDialog);
                    }
                }


                myLog(tag, 2, "no internet available 2");
            }
            else{
                connected = true;

            }
        }
        catch (NullPointerException npe){
            if (showDialog) {
                if (noInternetDialog != null) {
                    showMyDialog(this, noInternetDialog);
                }
            }
            myLog(tag, 2, "no internet available 3");

        }
        return connected;
    }

    /**
     * Builds a three-button dialog. The positive button opens the general device Settings, and the
     * negative and neutral buttons only dismiss. For an appLanguage other than 1 or 2, every text
     * stays empty.
     */
    public void noInternetDialog(){
        noInternetDialog = new Dialog(this);
        noInternetDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        noInternetDialog.setContentView(R.layout.custom_dialog_layout);
        String title = "";
        String message = "";
        String cancelStr = "";
        String waitStr = "";
        String enableConnection = "";

        if (appLanguage == 1) {
            title = getString(R.string.en_ShowHomeLocationNoInternetConnectionTitle);
            message = getString(R.string.en_ShowHomeLocationNoInternetConnection);
            cancelStr = getString(R.string.en_Cancel);
            waitStr = getString(R.string.en_ShowHomeLocationNoWaitInternetConnection);
            enableConnection = getString(R.string.en_ShowHomeLocationNoEnableInternetConnection);
        }
        else if(appLanguage == 2) {
            title = getString(R.string.el_ShowHomeLocationNoInternetConnectionTitle);
            message = getString(R.string.el_ShowHomeLocationNoInternetConnection);
            cancelStr = getString(R.string.el_Cancel);
            waitStr = getString(R.string.el_ShowHomeLocationNoWaitInternetConnection);
            enableConnection = getString(R.string.el_ShowHomeLocationNoEnableInternetConnection);
        }
        ((TextView)noInternetDialog.findViewById(R.id.customDialogTitle)).setText(title);
        ((TextView)noInternetDialog.findViewById(R.id.customDialogMessage)).setText(message);
        ((TextView)noInternetDialog.findViewById(R.id.customDialogPositiveBtn)).setText(enableConnection.toUpperCase());
        ((TextView)noInternetDialog.findViewById(R.id.customDialogPositiveBtn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                myLog(tag,0,"customDialogPositiveBtn button");
                noInternetDialog.dismiss();
                // show the device Settings
                Intent networkOptionsIntent = new Intent(android.provider.Settings.ACTION_SETTINGS);
                startActivity(networkOptionsIntent);
            }
        });
        ((TextView)noInternetDialog.findViewById(R.id.customDialogNegativeBtn)).setText(cancelStr.toUpperCase());
        ((TextView)noInternetDialog.findViewById(R.id.customDialogNegativeBtn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                myLog(tag,0,"customDialogNegativeBtn button");
                noInternetDialog.dismiss();
            }
        });

        ((TextView)noInternetDialog.findViewById(R.id.customDialogNeutralBtn)).setText(waitStr.toUpperCase());
        ((TextView)noInternetDialog.findViewById(R.id.customDialogNeutralBtn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                myLog(tag,0,"customDialogNegativeBtn button");
                noInternetDialog.dismiss();
            }
        });
    }
    /**
     * Sets the text for the current language and shows the shared toast only if the activity is
     * not finishing. For other appLanguage values, the previous text is shown again.
     */
    public void showToastText(String enMsg,String elMsg){
        if (appLanguage == 1) {
            toastText.setText(enMsg);
        }
        else if(appLanguage == 2) {
            toastText.setText(elMsg);
        }
        if ((this != null) && !isFinishing()) {
            toastMsg.show();
        }
    }
    ActionBar actionBar;
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        actionBarMenu = menu;
        // Drawable resource ids double as menu item ids, and onOptionsItemSelected matches them
        // the same way. Home is always shown as an action; the map toggle and help go to the
        // overflow. For an appLanguage other than 1 or 2, the menu is empty.
        if (appLanguage == 1) {
            menu.add(0, R.drawable.home, 0, getString(R.string.en_showHomeLocationHomeLocation)).setIcon(R.drawable.home);
            MenuItemCompat.setShowAsAction(menu.findItem(R.drawable.home), MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
            menu.add(0, R.drawable.satelite, 1, getString(R.string.en_showHomeLocationToggleMap)).setIcon(R.drawable.satelite);
            MenuItemCompat.setShowAsAction(menu.findItem(R.drawable.satelite), MenuItemCompat.SHOW_AS_ACTION_NEVER);
            menu.add(0, R.drawable.question1b, 2, getString(R.string.en_showHomeLocationHelp)).setIcon(R.drawable.question1b);
            MenuItemCompat.setShowAsAction(menu.findItem(R.drawable.question1b), MenuItemCompat.SHOW_AS_ACTION_NEVER);
        }
        else if(appLanguage == 2) {
            menu.add(0, R.drawable.home, 0, getString(R.string.el_showHomeLocationHomeLocation)).setIcon(R.drawable.home);
            MenuItemCompat.setShowAsAction(menu.findItem(R.drawable.home), MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
            menu.add(0, R.drawable.satelite, 1, getString(R.string.el_showHomeLocationToggleMap)).setIcon(R.drawable.satelite);
            MenuItemCompat.setShowAsAction(menu.findItem(R.drawable.satelite), MenuItemCompat.SHOW_AS_ACTION_NEVER);
            menu.add(0, R.drawable.question1b, 2, getString(R.string.el_showHomeLocationHelp)).setIcon(R.drawable.question1b);
            MenuItemCompat.setShowAsAction(menu.findItem(R.drawable.question1b), MenuItemCompat.SHOW_AS_ACTION_NEVER);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow follows the same path as onBackPressed: save home, stop updates and the
        // listener, then navigate to the parent.
        if (item.getItemId() == android.R.id.home) {
            activityFinished = true;
            // stop keeping the screen on
            showHomeLocationMainRelativeLayoutTmp.setKeepScreenOn(false);
            Intent upIntent = NavUtils.getParentActivityIntent(this);
            if (NavUtils.shouldUpRecreateTask(this, upIntent)) {
                // This activity is NOT part of this app's task, so create a new task
                // when navigating up, with a synthesized back stack.
                TaskStackBuilder.create(this)
                        .addNextIntentWithParentStack(upIntent)
                        .startActivities();
            } else {
                myLog(tag, 0, "homeLat = " + homeLat + ", homeLon = " + homeLon);
                userSettingsEditor.putInt("homeLat", homeLat);
                userSettingsEditor.putInt("homeLon", homeLon);
                userSettingsEditor.commit();
                //kill now the GoogleApiClient running thread (if alive)
                if (mGoogleApiClient!=null && mGoogleApiClient.isConnected()){
                    try {
                        LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
                    }
                    catch (SecurityException se){
                        myLog(tag,0,"SecurityException 2");
                        se.printStackTrace();
                    }
                    mGoogleApiClient.disconnect();
                    myLog(tag, 0, "mGoogleApiClient disconnected");
                }
                //remove the signal strength Listener
                if (signalStrengthListener!=null){
                    TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                    telephonyManager.listen(signalStrengthListener,signalStrengthListener.LISTEN_NONE);
                }
                // This activity is part of the same task as the main activity of this app.
                // so navigate up with NavUtils.navigateUpTo(this, upIntent).
                NavUtils.navigateUpTo(this, upIntent);
            }
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        }
        else if (item.getItemId() == R.drawable.home) {
            // Needs a connection first; when offline, checkInternetConnection(true) shows the
            // no-internet dialog and nothing else happens.
            if (checkInternetConnection(true)){
                if (mCurrentLocation == null) {
                    // no location fix yet
                    showToastText(getString(R.string.en_WaitingLocationFix),getString(R.string.el_WaitingLocationFix));
                }
                else {
                    //user has selected the current location to use as home location
                    homeLat = (int) (mCurrentLocation.getLatitude() * 1E6);
                    homeLon = (int) (mCurrentLocation.getLongitude() * 1E6);
                    //refresh the marker location
                    if (mapFriendsData.get(0).friendMarker != null) {
                        mapFriendsData.get(0).friendMarker.remove();
                    }
                    //paint new home marker on map
                    mapFriendsData.get(0).friendMarker = addMarkerToMap(mapFriendsData.get(0), showHomeLocationMapViewTmp, homeLat, homeLon, homeLocationBitmap, mapFriendsData.get(0).showFriendBalloon);
                    // Move and Zoom the Camera
                    CameraPosition cameraPosition = new CameraPosition.Builder()
                            .target(new LatLng(mCurrentLocation.getLatitude(),mCurrentLocation.getLongitude()))
                            .zoom(showHomeLocationMapViewTmp.getCameraPosition().zoom)
                            .build();
                    showHomeLocationMapViewTmp.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition), 1500, null);
                    //make the home marker info visible
                    mapFriendsData.get(0).friendMarker.showInfoWindow();
                }
            }
        }
         else if (item.getItemId() == R.drawable.satelite) {
            // Each press moves one step through the four-type cycle.
            if (mapTypeEnabled == GoogleMap.MAP_TYPE_NORMAL){
                showHomeLocationMapViewTmp.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                mapTypeEnabled = GoogleMap.MAP_TYPE_HYBRID;
            }
            else if (mapTypeEnabled == GoogleMap.MAP_TYPE_HYBRID){
                showHomeLocationMapViewTmp.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                mapTypeEnabled = GoogleMap.MAP_TYPE_SATELLITE;
            }
            else if (mapTypeEnabled == GoogleMap.MAP_TYPE_SATELLITE){
                showHomeLocationMapViewTmp.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
                mapTypeEnabled = GoogleMap.MAP_TYPE_TERRAIN;
            }
            else if (mapTypeEnabled == GoogleMap.MAP_TYPE_TERRAIN){
                showHomeLocationMapViewTmp.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                mapTypeEnabled = GoogleMap.MAP_TYPE_NORMAL;
            }
        }
        else if (item.getItemId() == R.drawable.question1b) {

            // Opens the help page in whatever app handles ACTION_VIEW for the link.
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://help.example/?p=5420"));
            startActivity(browserIntent);
        }


        // Returns true for every item, including ones not matched above.
        return true;
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        // The null check on locationrequest makes sure updates are requested only once, even if
        // the client reconnects.
        if (isGooglePlayServicesAvailable() && mGoogleApiClient != null && mGoogleApiClient.isConnected() && locationrequest == null) {
            myLog(tag, 0, "onConnected(), locationClient started");
            locationrequest = LocationRequest.create();
            // Asks for a fix every 1000 ms and accepts none faster. animateMarker's 500 ms glide
            // therefore normally finishes before the next fix.
            locationrequest.setInterval(1000);
            locationrequest.setFastestInterval(1000);
            // Priority comes from the stored locationRequestPolicy, with high accuracy as the
            // default.
            locationrequest.setPriority(userSettings.getInt("locationRequestPolicy",LocationRequest.PRIORITY_HIGH_ACCURACY));
            try {
                LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, locationrequest, this);
            }
            catch (SecurityException se){
                // Without location permission the request throws SecurityException, and the
                // snackbar offers the app settings instead.
                snackbar.show();
            }
        }
    }
    public void onDisconnected() {
    }

    /**
     * Returns true only for ConnectionResult.SUCCESS. For other codes it creates the error dialog
     * only to decide whether to log; the dialog is not shown.
     */
    private boolean isGooglePlayServicesAvailable() {
      /* Check that Google Play services is available
       */
        int resultCode = GooglePlayServicesUtil.
                isGooglePlayServicesAvailable(this);
        // If Google Play services is available
        if (ConnectionResult.SUCCESS == resultCode) {
            myLog(tag, 0, "google play service is available");
            return true;
        }
        else {
            // In debug mode, log the status
            Dialog dialog = GooglePlayServicesUtil.getErrorDialog(resultCode,this, 0);
            if (dialog != null) {
                myLog(tag, 2, "google play service is unavailable");
            }
            return false;
        }
    }
    AlertDialog errorsDialog;

    /**
     * Reports whether device location is on at all, not which provider is active. On KitKat and
     * later it reads LOCATION_MODE; before that, it reads the allowed-providers list. When
     * showDialog is true and location is off, it also shows the no-provider dialog.
     */
    public boolean getAvailableProvider(boolean showDialog) {
        boolean locationEnabled = false;
        // Do the check depending on version of Android
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            int locationMode = 0;
            try {
                // If the setting is missing, locationMode stays 0, which equals LOCATION_MODE_OFF,
                // so location counts as off.
                locationMode = Settings.Secure.getInt(this.getContentResolver(), Settings.Secure.LOCATION_MODE);
            }
            catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
            }
            if (locationMode != Settings.Secure.LOCATION_MODE_OFF) {
                locationEnabled = true;
            }
            else {
                locationEnabled = false;
            }
        }
        else {
            String locationProviders;
            // A comma-separated provider list; an empty or null string means no provider is
            // allowed.
            locationProviders = Settings.Secure.getString(this.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            if (!TextUtils.isEmpty(locationProviders)) {
                locationEnabled = true;
            }
            else {
                locationEnabled = false;
            }
        }
        if (!locationEnabled && showDialog) {
            showNoProviderDialog();
        }
        return locationEnabled;
    }
    /**
     * Does nothing if the dialog is null or already showing, so repeated calls never stack
     * dialogs. Otherwise it refills the texts and buttons for the current language and shows the
     * dialog.
     */
    public void showNoProviderDialog() {

        if (noProviderDialog == null){
            myLog(tag,2,"noProviderDialog is null!");
        }
        else if (noProviderDialog.isShowing()){
            myLog(tag,1,"noProviderDialog is already showing!");
        }
        else{
            noProviderDialog.setIcon(R.drawable.attention);
            setProgressBarIndeterminateVisibility(true);
            if (appLanguage == 1) {
                noProviderDialog.setTitle(R.string.en_noProviderEnabledTitle);
                noProviderDialog.setMessage(getString(R.string.en_noProviderEnabledMsg));
                noProviderDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.en_showProviders), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // show the device Settings
                        Intent gpsOptionsIntent = new Intent(android.provider.Settings.ACTION_SETTINGS);
                        startActivity(gpsOptionsIntent);
                    }
                });
                // No action is needed here, because AlertDialog buttons dismiss the dialog on
                // their own.
                noProviderDialog.setButton(AlertDialog.BUTTON_NEUTRAL, getString(R.string.en_providersEnabled), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
            }
            else if(appLanguage == 2) {
                noProviderDialog.setTitle(R.string.el_noProviderEnabledTitle);
                noProviderDialog.setMessage(getString(R.string.el_noProviderEnabledMsg));
                noProviderDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.el_showProviders), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // show the device Settings
                        Intent gpsOptionsIntent = new Intent(android.provider.Settings.ACTION_SETTINGS);
                        startActivity(gpsOptionsIntent);
                    }
                });
                noProviderDialog.setButton(AlertDialog.BUTTON_NEUTRAL, getString(R.string.el_providersEnabled), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
            }
            showMyDialog(this, noProviderDialog);
        }
    }
    /**
     * One-button notice that Play Services is missing. The other two buttons are INVISIBLE rather
     * than GONE, so the layout keeps their space.
     */
    public void showGooglePlayDialog(){
        Dialog googlePlayDialog = new Dialog(FindMyFriendsShowHomeLocation.this);
        googlePlayDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        googlePlayDialog.setContentView(R.layout.custom_dialog_layout);
        ((ImageView)googlePlayDialog.findViewById(R.id.customDialogTopImage)).setImageResource(R.drawable.google_play_icon_white);
        String title = "";
        String message = "";

        if (appLanguage == 1) {
            title = getString(R.string.en_noGooglePlayTitle);
            message = getString(R.string.en_noGooglePlay);
        }
        else if(appLanguage == 2) {
            title = getString(R.string.el_noGooglePlayTitle);
            message = getString(R.string.el_noGooglePlay);
        }
        ((TextView)googlePlayDialog.findViewById(R.id.customDialogTitle)).setText(title);
        ((TextView)googlePlayDialog.findViewById(R.id.customDialogMessage)).setText(message);
        ((TextView)googlePlayDialog.findViewById(R.id.customDialogPositiveBtn)).setText("OK".toUpperCase());
        ((TextView)googlePlayDialog.findViewById(R.id.customDialogPositiveBtn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                myLog(tag,0,"customDialogPositiveBtn button");
                googlePlayDialog.dismiss();
            }
        });
        ((TextView)googlePlayDialog.findViewById(R.id.customDialogNegativeBtn)).setVisibility(View.INVISIBLE);

        ((TextView)googlePlayDialog.findViewById(R.id.customDialogNeutralBtn)).setVisibility(View.INVISIBLE);
        showMyDialog(this, googlePlayDialog);
    }
    TextView providerMsg;
    ImageButton providerIcon;
    TextView googlePlayMsg;
    ImageButton googlePlayIcon;
    TextView networkMsg;
    ImageButton networkIcon;

    /**
     * Builds errorsDialog as a scrollable column: a progress bar, then three rows for location
     * provider, Play services and network. Each row has a label and an icon button. Texts and
     * icons are not set here. The click handlers read providersOK, googlePlayIsInstalled and
     * networkOK at click time, so they always reflect the latest flag values.
     */
    public void fixErrorsDialog(){

        LinearLayout.LayoutParams dialogLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Row weights of 3 for the text and 1 for the button split each row's width 3:1, which is
        // 75% and 25%.
        LinearLayout.LayoutParams buttonLayoutParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT,1);

        LinearLayout.LayoutParams textViewLayoutParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT,3);
        LinearLayout.LayoutParams progressBarLayoutParams = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        errorsDialog = new AlertDialog.Builder(this,R.style.AppCompatAlertDialogStyle).create();

        errorsDialog.setIcon(R.drawable.settings);

        gettingAppStatus = new ProgressBar(this);
        progressBarLayoutParams.gravity = Gravity.CENTER;
        gettingAppStatus.setLayoutParams(progressBarLayoutParams);
        //prepare scrollView
        ScrollView dialogScrollView = new ScrollView(this);
        dialogScrollView.setLayoutParams(dialogLayoutParams);

        LinearLayout errorListLayout = new LinearLayout(this);
        errorListLayout.setOrientation(LinearLayout.VERTICAL);
        errorListLayout.setPadding((int) px4, 0, 0, 0);
        errorListLayout.setLayoutParams(dialogLayoutParams);
        errorListLayout.addView(gettingAppStatus);

        //LOCATION PROVIDER ONLINE
        LinearLayout providerLayout = new LinearLayout(this);
        providerLayout.setOrientation(LinearLayout.HORIZONTAL);
        providerLayout.setLayoutParams(dialogLayoutParams);

        providerMsg = new TextView(this);
        providerMsg.setLayoutParams(textViewLayoutParams);
        providerMsg.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        providerMsg.setTextColor(Color.WHITE);
        providerMsg.setTypeface(appFonts);

    providerIcon = new ImageButton(this);
        providerIcon.setLayoutParams(buttonLayoutParams);
        providerIcon.setBackgroundColor(0x00000000);

        providerIcon.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // When the provider is already fine, this only confirms; otherwise it opens device
            // Settings.
            if (providersOK){
                showToastText(getString(R.string.en_providerEnabled),getString(R.string.el_providerEnabled));
            }
            else{
                Intent gpsOptionsIntent = new Intent(Settings.ACTION_SETTINGS);
                startActivity(gpsOptionsIntent);
            }
        }
    });

        providerLayout.addView(providerMsg);
        providerLayout.addView(providerIcon);
        errorListLayout.addView(providerLayout);

        //GOOGLE PLAY ONLINE
        LinearLayout googlePlayLayout = new LinearLayout(this);
        googlePlayLayout.setOrientation(LinearLayout.HORIZONTAL);
        googlePlayLayout.setLayoutParams(dialogLayoutParams);

        googlePlayMsg = new TextView(this);
        googlePlayMsg.setLayoutParams(textViewLayoutParams);
        googlePlayMsg.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        googlePlayMsg.setTextColor(Color.WHITE);
        googlePlayMsg.setTypeface(appFonts);

        googlePlayIcon = new ImageButton(this);
        googlePlayIcon.setLayoutParams(buttonLayoutParams);
        googlePlayIcon.setBackgroundColor(0x00000000);

        googlePlayIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (googlePlayIsInstalled){
                    showToastText(getString(R.string.en_GooglePlayIsOK),getString(R.string.el_GooglePlayIsOK));
                }
                else {
                    showGooglePlayDialog();
                }
            }
        });

        googlePlayLayout.addView(googlePlayMsg);
        googlePlayLayout.addView(googlePlayIcon);
        errorListLayout.addView(googlePlayLayout);

        //NETWORK CONNECTION ONLINE
        LinearLayout networkLayout = new LinearLayout(this);
        networkLayout.setOrientation(LinearLayout.HORIZONTAL);
        networkLayout.setLayoutParams(dialogLayoutParams);

        networkMsg = new TextView(this);
        networkMsg.setLayoutParams(textViewLayoutParams);
        networkMsg.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        networkMsg.setTextColor(Color.WHITE);
        networkMsg.setTypeface(appFonts);

        networkIcon = new ImageButton(this);
        networkIcon.setLayoutParams(buttonLayoutParams);
        networkIcon.setBackgroundColor(0x00000000);

        networkIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On Wi-Fi, quality means RSSI above the threshold in isWifiSignalGood; on mobile,
                // it means a fast network type and a good GSM signal. When networkOK is false, the
                // connection check shows the no-internet dialog.
                if (networkOK){
                    if (wifiIsOn){
                        if (isWifiSignalGood()){
                            showToastText(getString(R.string.en_internetEnabled),getString(R.string.el_internetEnabled));
                        }
                        else{
                            showToastText(getString(R.string.en_internetIsSlow),getString(R.string.el_internetIsSlow));
                        }
                    }
                    else {
                        if (fastConnection && goodSignal) {
                            showToastText(getString(R.string.en_internetEnabled), getString(R.string.el_internetEnabled));
                        } else {
                            showToastText(getString(R.string.en_internetIsSlow), getString(R.string.el_internetIsSlow));
                        }
                    }
                } else {
                    checkInternetConnection(true);
                }
            }
        });
        networkLayout.addView(networkMsg);
        networkLayout.addView(networkIcon);
        errorListLayout.addView(networkLayout);

        errorsDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        dialogScrollView.addView(errorListLayout);
        errorsDialog.setView(dialogScrollView);
    }

    /**
     * Active network, which is null when no network is active; isConnectedFast checks for that
     * null.
     */
    public NetworkInfo getNetworkInfo(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo();
    }
    public boolean isConnectedFast(Context context){
        NetworkInfo info = getNetworkInfo(context);
        return (info != null && info.isConnected() && isConnectionFast(info.getType(),info.getSubtype()));
    }
    /**
     * Check if there is fast connectivity
     */
    public boolean isConnectionFast(int type, int subType){
        boolean fastConnection = false;
        if(type==ConnectivityManager.TYPE_WIFI){
            wifiIsOn = true;
            fastConnection = true;
        }else if(type==ConnectivityManager.TYPE_MOBILE){
            wifiIsOn = false;
            // The two switches differ only in LTE, EHRPD and HSPAP, which count as fast from API
            // 11. Below that, they fall to default and count as slow.
            if (Build.VERSION.SDK_INT >= 11) {
                switch (subType) {
                    case TelephonyManager.NETWORK_TYPE_GPRS: //  ~ 100 kbps
                        fastConnection = false;
                        break;
                    case TelephonyManager.NETWORK_TYPE_EDGE: //  ~ 50-100 kbps
                        fastConnection = false;
                        break;
                    case TelephonyManager.NETWORK_TYPE_UMTS: //  ~ 400-7000 kbps
                        fastConnection = true;
                        break;
                    case TelephonyManager.NETWORK_TYPE_CDMA: //  ~ 14-64 kbps
                        fastConnection = false;
                        break;
                    case TelephonyManager.NETWORK_TYPE_EVDO_0: //  ~ 400-1000 kbps
                        fastConnection = true;
                        break;
                    case TelephonyManager.NETWORK_TYPE_EVDO_A: //  ~ 600-1400 kbps
                        fastConnection = true;
                        break;
                    case TelephonyManager.NETWORK_TYPE_1xRTT: //  ~ 50-100 kbps
                        fastConnection = false;
                        break;
                    case TelephonyManager.NETWORK_TYPE_HSDPA: // ~ 2-14 Mbps
                        fastConnection = true;
                        break;
                    case TelephonyManager.NETWORK_TYPE_HSPA: // ~ 700-1700 kbps
                        fastConnection = true;
                        break;
                    case TelephonyManager.NETWORK_TYPE_HSUPA: // ~ 1-23 Mbps
                        fastConnection = true;
                        break;
                    case TelephonyManager.NETWORK_TYPE_IDEN:
                        fastConnection = false;
                        break;
                    case TelephonyManager.NETWORK_TYPE_EVDO_B:
                        fastConnection = true;
                        break;
                    case TelephonyManager.NETWORK_TYPE_LTE:
                        fastConnection = true;
                        break;
                    case TelephonyManager.NETWORK_TYPE_EHRPD:
                        fastConnection = true;
                        break;
                    case TelephonyManager.NETWORK_TYPE_HSPAP:
                        fastConnection = true;
                        break;
                    case TelephonyManager.NETWORK_TYPE_UNKNOWN: // ?
                        fastConnection = false;
                        break;
                    default:
                        fastConnection = false;
                        break;
                }
            }
            else {
                switch (subType) {
                    case TelephonyManager.NETWORK_TYPE_GPRS: //  ~ 100 kbps
                        fastConnection = false;
                        break;
                    case TelephonyManager.NETWORK_TYPE_EDGE: //  ~ 50-100 kbps
                        fastConnection = false;
                        break;
                    case TelephonyManager.NETWORK_TYPE_UMTS: //  ~ 400-7000 kbps
                        fastConnection = true;
                        break;
                    case TelephonyManager.NETWORK_TYPE_CDMA: //  ~ 14-64 kbps
                        fastConnection = false;
                        break;
                    case TelephonyManager.NETWORK_TYPE_EVDO_0: //  ~ 400-1000 kbps
                        fastConnection = true;
                        break;
                    case TelephonyManager.NETWORK_TYPE_EVDO_A: //  ~ 600-1400 kbps
                        fastConnection =  true;
                        break;
                    case TelephonyManager.NETWORK_TYPE_1xRTT: //  ~ 50-100 kbps
                        fastConnection =  false;
                        break;
                    case TelephonyManager.NETWORK_TYPE_HSDPA: // ~ 2-14 Mbps
                        fastConnection =  true;
                        break;
                    case TelephonyManager.NETWORK_TYPE_HSPA: // ~ 700-1700 kbps
                        fastConnection =  true;
                        break;
                    case TelephonyManager.NETWORK_TYPE_HSUPA: // ~ 1-23 Mbps
                        fastConnection =  true;
                        break;
                    case TelephonyManager.NETWORK_TYPE_IDEN:
                        fastConnection =  false;
                        break;
                    case TelephonyManager.NETWORK_TYPE_EVDO_B:
                        fastConnection =  true;
                        break;
                    case TelephonyManager.NETWORK_TYPE_UNKNOWN: // ?
                        fastConnection =  false;
                        break;
                    default:
                        fastConnection =  false;
                        break;
                }
            }
        }
        else{
            // Any other type, such as Ethernet or Bluetooth, counts as slow and leaves wifiIsOn
            // unchanged.
            fastConnection = false;
        }
        return fastConnection;
    }
    /**
     * Signal is good at -70 dBm or stronger; for example, -65 counts as good, -70 as good, and -75
     * as slow.
     */
    public boolean isWifiSignalGood(){
        boolean goodWifiSignal = true;
        WifiInfo wifiInfo;
        int linkRSSI;
        wifiInfo = wifiManager.getConnectionInfo();
        linkRSSI = wifiInfo.getRssi(); //dBm
        if (linkRSSI<-70){
            goodWifiSignal = false;
        }
        else{
            goodWifiSignal = true;
        }
        return goodWifiSignal;
    }
    SignalStrengthListener signalStrengthListener;
    /**
     * Updates goodSignal from GSM strength in ASU, valid 0 to 31 with 99 meaning unknown. Values
     * below 10 count as poor, so 99 counts as good.
     */
    private class SignalStrengthListener extends PhoneStateListener {
        @Override
        public void onSignalStrengthsChanged(SignalStrength signalStrength) {
            int strengthAmplitude = signalStrength.getGsmSignalStrength();
            if (strengthAmplitude<10){
                goodSignal = false;
            }
            else{
                goodSignal = true;
            }
            super.onSignalStrengthsChanged(signalStrength);
        }
    }
    protected boolean isRouteDisplayed() {
        return false;
    }
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(new CalligraphyContextWrapper(newBase));
    }
    // convert a drawable to a bitmap (used for the marker icons)
    public static Bitmap drawableToBitmap (Drawable drawable) {
        Bitmap bitmap = null;

        if (drawable instanceof BitmapDrawable) {
            BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
            return bitmapDrawable.getBitmap();
        }
        bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }
    /**
     * Turns integer millionths of a degree back into degrees, for example 40640100 → 40.6401. It
     * picks the title and snippet for the current language, adds the marker, and opens or hides
     * its info window according to showBallon. For other appLanguage values, the title and snippet
     * stay empty.
     */
    public Marker addMarkerToMap(FindMyFriendsItemization friendData,GoogleMap map,int lat,int lon,Bitmap markerIcon,boolean showBallon) {
        String titleTmp = "";
        String snippetTmp = "";

        if (appLanguage == 1) {
            titleTmp = friendData.titleEN;
            snippetTmp = friendData.sinppetEN;
        }
        else if(appLanguage == 2) {
            titleTmp = friendData.titleEL;
            snippetTmp = friendData.sinppetEL;
        }

        MarkerOptions markerOptions = new MarkerOptions()
                .position(new LatLng(((double) lat / 1E6), ((double) lon / 1E6)))
                .title(titleTmp).snippet(snippetTmp);
        markerOptions.icon(BitmapDescriptorFactory.fromBitmap(markerIcon));
        Marker marker = map.addMarker(markerOptions);
        if (showBallon) {
            marker.showInfoWindow();
        }
        else {
            marker.hideInfoWindow();
        }
        return marker;
    }

    @Override
    public void onConnectionSuspended(int cause) {
    }

    @Override
    public void onLocationChanged(Location loc) {
        // Stored before the null check, so a null callback also clears the last fix and the focus
        // button goes back to waiting.
        mCurrentLocation = loc;
        if (mCurrentLocation == null) {
            myLog(tag,2,"mCurrentLocation = null!");
        }
        else{
            double lat = loc.getLatitude();
            double lng = loc.getLongitude();
            mPositionAccuracy = loc.getAccuracy();
            // The first fix creates the user marker at the fix position, pans there at the current
            // zoom, and adds the accuracy circle. Later fixes only animate the existing marker.
            if (mapFriendsData.get(1).friendMarker == null) {
                mapFriendsData.get(1).friendMarker = addMarkerToMap(mapFriendsData.get(1), showHomeLocationMapViewTmp, (int) (1E6 * lat), (int) (1E6 * lng), userLocationBitmap, mapFriendsData.get(1).showFriendBalloon);
                CameraPosition cameraPosition = new CameraPosition.Builder()
                        .target(new LatLng(lat, lng))
                        .zoom(showHomeLocationMapViewTmp.getCameraPosition().zoom)
                        .build();
                showHomeLocationMapViewTmp.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition),1500,null);
                mapFriendsData.get(1).friendMarker.showInfoWindow();
                // Clamps the stored accuracy to zero or more. The circle below still starts with
                // the raw getAccuracy value, and animateMarker then switches its radius to the
                // clamped one.
                if (mPositionAccuracy<0){
                    mPositionAccuracy = 0;
                }
                //draw a circle around the user's location (indicating the location accuracy)
                userCircle = showHomeLocationMapViewTmp.addCircle(new CircleOptions()
                        .center(new LatLng(lat, lng))
                        .radius(loc.getAccuracy())
                        .strokeColor(Color.BLUE)
                        .fillColor(0x400000FF)
                        .strokeWidth(0));
            }
            //move the user marker to the new location
            animateMarker(mapFriendsData.get(1).friendMarker,mCurrentLocation);
        }
    }

    /**
     * Moves the marker linearly from its current position to the fix over 500 ms, reposting itself
     * about every 16 ms, which is roughly 31 frames. At 250 ms, t = 0.5 and the marker is halfway.
     * Rotation blends toward the fix bearing the same way. The circle jumps straight to the end
     * point and the current accuracy on every frame. The Handler runs on the looper of the thread
     * that calls this method.
     */
    public void animateMarker(final Marker marker, final Location location) {
        final Handler handler = new Handler();
        final long start = SystemClock.uptimeMillis();
        final LatLng startLatLng = marker.getPosition();
        final double startRotation = marker.getRotation();
        final long duration = 500;//in millis
        final LatLng endLatLng = new LatLng(location.getLatitude(), location.getLongitude());
        final Interpolator interpolator = new LinearInterpolator();
        handler.post(new Runnable() {
            @Override
            public void run() {
                long elapsed = (SystemClock.uptimeMillis() - start);
                float t = interpolator.getInterpolation((float) elapsed / duration);
                double lng = t * location.getLongitude() + (1 - t) * startLatLng.longitude;
                double lat = t * location.getLatitude() + (1 - t) * startLatLng.latitude;
                float rotation = (float) (t *location.getBearing() + (1 - t) * startRotation);
                marker.setPosition(new LatLng(lat, lng));
                marker.setRotation(rotation);
                userCircle.setCenter(endLatLng);
                userCircle.setRadius(mPositionAccuracy);
                // Reposting stops on the first frame whose elapsed time reaches 500 ms, where t is
                // 1 or slightly above.
                if (t < 1.0) {
                    // Post again 16ms later.
                    handler.postDelayed(this, 16);
                }
            }
        });
    }
    /**
     * Shows the dialog only while the activity is not finishing and, on API 17 and later, not
     * destroyed. If the dialog's layout has a top image, it bounces that image for 1000 ms.
     */
    public void showMyDialog(Context mContext,Dialog myDialog){
        if (((AppCompatActivity)mContext != null) && !((AppCompatActivity)mContext).isFinishing()){
            if (Build.VERSION.SDK_INT >= 17) {
                if (!((AppCompatActivity) mContext).isDestroyed()) {
                    myDialog.show();
                    if (myDialog.findViewById(R.id.customDialogTopImage) != null){
                        YoYo.with(Techniques.Bounce)
                                .duration(1000)
                                .playOn(myDialog.findViewById(R.id.customDialogTopImage));
                    }
                }
            }
            else {
                myDialog.show();
                if (myDialog.findViewById(R.id.customDialogTopImage) != null){
                    YoYo.with(Techniques.Bounce)
                            .duration(1000)
                            .playOn(myDialog.findViewById(R.id.customDialogTopImage));
                }
            }
        }
    }
    /**
     * Builds an indefinite snackbar that asks for location access. Its action opens this app's
     * details page in Settings as a new task, and finishAffinity closes this activity along with
     * those below it in the task that share its affinity. onResume decides when to show or dismiss
     * the snackbar.
     */
    public void fixSnackbar(View masterLayout){
        String snackBarMsg = "";
        String snackBarButtonTxt = "";
        if (appLanguage == 1) {
            snackBarMsg = getString(R.string.en_FmFneedsAccessToLocationSnackBarTitle);
            snackBarButtonTxt = getString(R.string.en_FmFneedsAccessToLocationSnackBarButtonText);
        }
        else if(appLanguage == 2) {
            snackBarMsg = getString(R.string.el_FmFneedsAccessToLocationSnackBarTitle);
            snackBarButtonTxt = getString(R.string.el_FmFneedsAccessToLocationSnackBarButtonText);
        }
        snackbar = Snackbar.make(masterLayout, "", Snackbar.LENGTH_INDEFINITE);
        snackbar.setAction(snackBarButtonTxt, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(
                        Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.fromParts("package", getPackageName(), null));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finishAffinity();
            }
        });
        snackbar.setActionTextColor(Color.WHITE);
        View snackbarView = snackbar.getView();
        snackbarView.setBackgroundColor(Color.parseColor("#449def"));
        TextView textView = (TextView) snackbarView.findViewById(R.id.snackbar_text);
        textView.setTextColor(Color.WHITE);
        // Allows up to five lines so the long permission message is not cut to one line.
        textView.setMaxLines(5);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP,16);
        textView.setTypeface(appFonts);
        snackbar.setText(snackBarMsg);
    }
    /*
  Routine to check location permissions
   */
    public boolean checkLocationPermissions(){
        boolean haveAllPermissions = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_DENIED) {
                myLog(tag,0,"checkPermissions, ACCESS_COARSE_LOCATION = false");
                haveAllPermissions = false;
            }
            else if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_DENIED) {
                myLog(tag,0,"checkPermissions, ACCESS_FINE_LOCATION = false");
                haveAllPermissions = false;
            }
            else if (ContextCompat.checkSelfPermission(this, Manifest.permission.GET_ACCOUNTS) == PackageManager.PERMISSION_DENIED) {
                myLog(tag,0,"checkPermissions, GET_ACCOUNTS = false");
                haveAllPermissions = false;
            }
            else if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_DENIED) {
                myLog(tag,0,"checkPermissions, READ_CONTACTS = false");
                haveAllPermissions = false;
            }
        }
        return haveAllPermissions;
    }

    /**
     * Every diagnostic line goes through here with a tag, a level (0, 1 and 2 are used) and a
     * message.
     */
    public void myLog(String myTag, int verbose, String msg) {
    }
}
