/*
 * Shows a map screen for saving, showing, sharing and clearing one parking spot, next to the
 * user's live position and an optional home marker. onCreate sets up the map, buttons, theme and
 * ads, draws any stored spot, and connects an API client whose onConnected starts fused location
 * updates. onLocationChanged then creates the user marker that the park actions need. Saving runs
 * saveParkingDialog, then showParkingNotesDialog, then saveParkingSpot, which writes the spot as
 * one '-' separated string in the "userSettings" preferences. Leaving by back or up posts an
 * ongoing notification whose id is kept in those preferences so it can be cancelled later.
 */
package com.renvodex.findmyfriends;

import android.Manifest;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.design.widget.Snackbar;
import android.support.v4.app.NavUtils;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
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
import com.google.android.gms.plus.PlusOneButton;

import java.io.IOException;
import java.lang.reflect.Field;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class FindMyFriendsParking extends AppCompatActivity implements GoogleApiClient.ConnectionCallbacks,
GoogleApiClient.OnConnectionFailedListener, LocationListener {
	/**
	 * Static, so every instance shares it, as do the interstitial wait thread and the address
	 * lookup threads. onCreate clears it and onDestroy sets it after super.onDestroy(), which lets
	 * those background loops stop.
	 */
	static boolean parkingActivityIsDestroyed = false;
	/**
	 * Set true in onResume and false in onPause. The interstitial thread waits on it, so the ad
	 * appears only while an instance is resumed.
	 */
	static boolean parkingActivityReadyToShowInterstitial = false;
	GoogleMap parkingMapViewTmp;
	String tag = "FindMyFriendsParking";
	SharedPreferences userSettings;
	SharedPreferences.Editor userSettingsEditor;
	/**
	 * Accuracy of the latest fix in meters, and -1 until onLocationChanged runs. It sizes the
	 * accuracy circle and triggers the low accuracy warning when it is above 10 after a save from
	 * the current fix.
	 */
	float mPositionAccuracy = -1.0f;
	/**
	 * 1 selects the en_ strings and 2 the el_ strings everywhere in this class. With any other
	 * value most titles and messages stay empty.
	 */
	int appLanguage = 1;
	String userName = "";
	FindMyFriendsDBAdapter db;
	Menu actionBarMenu;
	ActionBar actionBar;
	String appThemeColor = "blue";
	Toast toastMsg;
	TextView toastText;
	/**
	 * The user's own marker, which stays null until the first fix. Both park actions return early
	 * while it is null, and a save from the current fix reads its position.
	 */
	Marker mPositionMarker;
	RelativeLayout parkingMainRelativeLayoutTmp;
	LinearLayout parkingMapViewButtonsLayoutTmp;
	boolean deviceIsTablet = false;
	/**
	 * Holds the map type set last. It starts at 1 to match onCreate, and the map type menu item
	 * moves it through 1, 4, 2, 3 and back to 1.
	 */
	int mapTypeEnabled = 1;
	/**
	 * Pixel values of 2, 4, 15, 20, 40 and 65 dp on this display, computed in onCreate. px15 and
	 * px65 become the bottom margins of the button layout.
	 */
	float px2, px4, px15, px20, px40, px65;
	FloatingActionButton parkingSetParingFAB;
	FloatingActionButton parkingFocousOnUserFAB;
	/**
	 * Pin with the car drawn over it, built by fixCarMarker. It must exist before showParkingSpot
	 * or saveParkingSpot uses it as a marker icon.
	 */
	Bitmap finalCarMarkerBitmap;
	Location mCurrentLocation;
	AdView mAdView;
	/**
	 * Created together with the user marker on the first fix, and moved and resized by
	 * animateMarker on each later fix.
	 */
	Circle circle;
	GoogleApiClient mGoogleApiClient;
	/**
	 * Stays null until onConnected builds it. onResume requests updates again only once it exists.
	 */
	LocationRequest locationrequest;
	NotificationManager mNotificationManager;
	DisplayMetrics metrics;
	/**
	 * Marker of the saved spot. Each load or save replaces it, and the unpark action removes it.
	 */
	Marker parkingMarker;
	LocationManager locationManager;
	/**
	 * Created once here and reused by showNoProviderDialog, whose isShowing check stops repeated
	 * calls from stacking copies.
	 */
	Dialog noProviderDialog;
	/**
	 * Home coordinates as integers in millionths of a degree. A 0 in either one means no home is
	 * set, so no home marker is drawn.
	 */
	int homeLat = 0, homeLon = 0;
	Snackbar locationPermissionSnackbar;
	int densityDpi = 0;
	String parkingGeoAddress = "";
	/**
	 * Last value read from "subscriptionEndDate", in yyyy-MM-dd form. An empty or malformed value
	 * fails to parse, which hides the banner.
	 */
	String subscriptionEndDate = "";
	Typeface appFonts;

	/**
	 * Builds the screen in a fixed order: preferences and layout, then the map and its listeners,
	 * then buttons, toast and theme, then the home marker, car icon and stored spot, and finally
	 * ads, notification cleanup and the location client. fixLocationSnackbar must run here because
	 * onResume shows or dismisses that snackbar on API 23 and later.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		db = FindMyFriendsMainApplication.getDatabaseHelper();
		deviceIsTablet = getResources().getBoolean(R.bool.isTablet);
		myLog(tag,0,"deviceIsTablet = "+deviceIsTablet);
		// Every setting this activity reads comes from the private "userSettings" preferences,
		// which also hold the stored spot and the notification id.
		userSettings = getSharedPreferences("userSettings", MODE_PRIVATE);		
		appFonts = ((FindMyFriendsMainApplication) this.getApplication()).tf; 	
		// Clearing this static flag matters because an earlier instance's onDestroy may have set
		// it, and that would stop this instance's waiting threads at once.
		parkingActivityIsDestroyed=false;
		supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.parking_layout);
		userSettingsEditor = userSettings.edit();
		// Writes false into ViewConfiguration's private sHasPermanentMenuKey field through
		// reflection. If the field is missing or cannot be written, the exception is printed and
		// setup continues.
		try {
			ViewConfiguration config = ViewConfiguration.get(this);
			Field menuKeyField = ViewConfiguration.class
					.getDeclaredField("sHasPermanentMenuKey");
			if (menuKeyField != null) {
				menuKeyField.setAccessible(true);
				menuKeyField.setBoolean(config, false);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		actionBar = getSupportActionBar();	
		mAdView = (AdView) findViewById(R.id.parkingAdView);
		parkingMapViewButtonsLayoutTmp = (LinearLayout) findViewById(R.id.parkingMapViewButtonsLayout);
		noProviderDialog = new Dialog(FindMyFriendsParking.this);
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setIcon(R.drawable.parking);
		appLanguage = userSettings.getInt("appLanguage", 1);	
		userName = userSettings.getString("userName", "");
		// The title follows the language setting. Values other than 1 and 2 keep the layout's
		// default title.
		if (appLanguage == 1) {
			actionBar.setTitle(getString(R.string.en_parkingTitle));
		} else if (appLanguage == 2) {
			actionBar.setTitle(getString(R.string.el_parkingTitle));
		}
		metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		densityDpi = metrics.densityDpi;
		// When the display reports 0, it falls back to density times 48, so a density of 2.0 gives
		// 96. fixCarMarker reads metrics.densityDpi directly, not this field.
		if (densityDpi==0){
			densityDpi=(int) (metrics.density*48f);    
			myLog(tag,1,"densityDpi was 0, now  "+densityDpi);
		}
		SupportMapFragment myParkingMapFragment = (SupportMapFragment) getSupportFragmentManager()
				.findFragmentById(R.id.parkingMapView);
		// getMap() hands back the map at once, and all of the setup below runs on that instance.
		parkingMapViewTmp = myParkingMapFragment.getMap();
		parkingMapViewTmp.setMapType(1);
		parkingMapViewTmp.getUiSettings().setCompassEnabled(true);
		parkingMapViewTmp.getUiSettings().setRotateGesturesEnabled(false);
		parkingMapViewTmp.getUiSettings().setMyLocationButtonEnabled(false);
		parkingMapViewTmp.setTrafficEnabled(true);
		parkingMapViewTmp.setMyLocationEnabled(false);
		// A long press saves the pressed point rather than the current fix, so a spot can be saved
		// with no location fix at all.
		parkingMapViewTmp.setOnMapLongClickListener(new GoogleMap.OnMapLongClickListener(){
			public void onMapLongClick(LatLng point){ 
			    	myLog(tag,0,"onMapLongClick...");
			    	saveParkingDialog(false,point);
			    }
		});
		parkingMapViewTmp.getUiSettings().setZoomControlsEnabled(true);
		locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
		// Tapping a marker opens a dialog with its reverse geocoded address. Tapping an info
		// window offers directions to that marker.
		parkingMapViewTmp.setOnMarkerClickListener(new MyMarkerClickListener());
		parkingMapViewTmp
				.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
					public void onInfoWindowClick(Marker marker) {
						showDirectionsDialog(marker);
					}
				});
		// When the map view's static subscription flag is -1, the map's bottom padding is set to
		// the banner's measured height so map controls sit above it.
		if (FindMyFriendsMapView.subscriptionOK==-1){
			if (mAdView != null) {
			parkingMapViewTmp.setPadding(0, 0, 0, mAdView.getMeasuredHeight());
			}
		} 
		parkingMainRelativeLayoutTmp = (RelativeLayout) findViewById(R.id.parkingMainRelativeLayout);
		// Keeps the screen on while this activity is visible. Back and up turn this off before
		// leaving.
		parkingMainRelativeLayoutTmp.setKeepScreenOn(true);
		parkingSetParingFAB = (FloatingActionButton) findViewById(R.id.parkingSetParingFAB);
		parkingSetParingFAB.setOnClickListener(new View.OnClickListener(){
		    public void onClick(View v){
		    	myLog(tag,0,"save parking spot");
		    	// With no fix yet there is no position to save, so the tap does nothing.
		    	if (mPositionMarker==null) return;
		    	saveParkingDialog(true,null);
		    }
		});
		parkingFocousOnUserFAB = (FloatingActionButton) findViewById(R.id.parkingFocousOnUserFAB);
		parkingFocousOnUserFAB.setOnClickListener(new View.OnClickListener(){
		    public void onClick(View v){
		    	// Re-centers on the last fix at the current zoom over 1500 ms. Before any fix it
		    	// only shows a waiting toast.
		    	if (mCurrentLocation!=null){
			   		CameraPosition cameraPosition = new CameraPosition.Builder().target(new LatLng(mCurrentLocation.getLatitude(),mCurrentLocation.getLongitude()))
			   																	.zoom(parkingMapViewTmp.getCameraPosition().zoom).build();
			   		parkingMapViewTmp.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition), 1500, null);
		    	} else {
		    		showToastText(getString(R.string.en_WaitingLocationFix),getString(R.string.el_WaitingLocationFix));
		    	}
		    }
		});
		// One Toast with a custom layout is reused by showToastText. Each call only changes its
		// text.
		toastMsg = new Toast(this);
		toastMsg.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 20);
		toastMsg.setDuration(Toast.LENGTH_LONG);
		LayoutInflater inflater = getLayoutInflater();
		View layout = inflater.inflate(R.layout.custom_toast,
				(ViewGroup) findViewById(R.id.toast_layout_root));
		toastText = (TextView) layout.findViewById(R.id.toastText);
		toastMsg.setView(layout);
		appThemeColor = userSettings.getString("appThemeColor", "blue");
		Resources r = getResources();
		parkingMapViewTmp.setMapType(1);
		// The info window adapter receives the fonts, theme color and language, so marker info
		// windows follow the same settings.
		parkingMapViewTmp.setInfoWindowAdapter(new MarkerInfoWindowAdapter(this,appFonts,appThemeColor,appLanguage));
		// Colors the action bar and the toast background by theme name. An unknown name keeps the
		// defaults.
		if (userSettings.getString("appThemeColor", "blue").equals("blue")) {
			Drawable bGActionBarDrawable = getResources().getDrawable(R.drawable.background_blue);
			actionBar.setBackgroundDrawable(bGActionBarDrawable);
			layout.setBackgroundResource(R.drawable.rounded_background_blue_toast);
		} else if (userSettings.getString("appThemeColor", "blue").equals("red")) {
			Drawable bGActionBarDrawable = getResources().getDrawable(R.drawable.background_red);
			actionBar.setBackgroundDrawable(bGActionBarDrawable);
			layout.setBackgroundResource(R.drawable.rounded_background_red_toast);
		} else if (userSettings.getString("appThemeColor", "blue").equals("green")) {
			Drawable bGActionBarDrawable = getResources().getDrawable(R.drawable.background_green);
			actionBar.setBackgroundDrawable(bGActionBarDrawable);
			layout.setBackgroundResource(R.drawable.rounded_background_green_toast);
		} else if (userSettings.getString("appThemeColor", "blue").equals("orange")) {
			Drawable bGActionBarDrawable = getResources().getDrawable(R.drawable.background_orange);
			actionBar.setBackgroundDrawable(bGActionBarDrawable);
			layout.setBackgroundResource(R.drawable.rounded_background_orange_toast);
		}
		px2 = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, r.getDisplayMetrics());
		px20 = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, r.getDisplayMetrics());
		px4 = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, r.getDisplayMetrics());
		px40 = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, r.getDisplayMetrics());
		px15 = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, r.getDisplayMetrics());
		px65 = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 65, r.getDisplayMetrics());
		homeLat = userSettings.getInt("homeLat",0);
		homeLon = userSettings.getInt("homeLon",0);
		// Both coordinates must be nonzero. For example, stored values 37980000 and 23720000
		// become 37.98 and 23.72 degrees after dividing by 1E6.
		if (homeLat!=0 && homeLon!=0) {
    		String homeMarkerTitle = "";
    		if (appLanguage == 1) {
    			homeMarkerTitle = getString(R.string.en_homeSweetHome);
    		} else if (appLanguage == 2) {
    			homeMarkerTitle = getString(R.string.el_homeSweetHome);
    		}
			MarkerOptions homeMarkerOptions = new MarkerOptions()
					.position(new LatLng(homeLat/1E6, homeLon/1E6))
					.title(homeMarkerTitle)
					.snippet("home");
			homeMarkerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.home_marker));
			parkingMapViewTmp.addMarker(homeMarkerOptions);
    	}
		// Order matters here: showParkingSpot builds its marker from the bitmap that fixCarMarker
		// has just made.
		fixCarMarker();
		showParkingSpot();
		subscriptionEndDate = userSettings.getString("subscriptionEndDate","");
		myLog(tag,0,"parking, subscriptionEndDate = "+subscriptionEndDate);
		boolean startedFromWidget = false;
		// Only the presence of the extra counts; its value is ignored.
		if (getIntent().hasExtra("startedFromWidget")) {
			startedFromWidget = true;
		} 
		myLog(tag,0,"startedFromWidget = "+startedFromWidget);
    	// The end date parses to the start of that day in the default time zone. So the
    	// subscription counts as expired from the first moment of the end date onward.
    	SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
    	try {
    		Date strDate = sdf.parse(subscriptionEndDate);
    		if (System.currentTimeMillis()>strDate.getTime()){
    			if (mAdView != null) {
    				parkingMapViewTmp.setPadding(0, 0, 0, mAdView.getMeasuredHeight());
    			}
    		}
    		// The interstitial is loaded only when the subscription has expired and the screen was
    		// opened with the widget extra.
    		if (System.currentTimeMillis()>strDate.getTime()){
    			if (startedFromWidget){
    	    	    final InterstitialAd interstitial = new InterstitialAd(this);
    	    	    interstitial.setAdUnitId(getString(R.string.parking_interstitial_id));
    	    		AdRequest interstitialRequest = new AdRequest.Builder().build();
    	    		interstitial.loadAd(interstitialRequest);

    	    	    interstitial.setAdListener(new AdListener() {
    	    	    	 public void onAdLoaded() {
    	    	    		 // The wait runs on a new thread and loops until onResume sets the
    	    	    		 // ready flag or onDestroy sets the destroyed flag. It then shows the
    	    	    		 // ad on the UI thread, and on API 23 and later only when
    	    	    		 // checkLocationPermissions passes.
    	    	    		 Runnable waitForInterstitialRunnable = new Runnable() {
    	    	    			 public void run() {
    	    	    				 while (!parkingActivityReadyToShowInterstitial && !parkingActivityIsDestroyed){};
    	    	    					if (!parkingActivityIsDestroyed) {
    							            runOnUiThread(new Runnable() {
    										public void run() {
    											if (Build.VERSION.SDK_INT >= 23) {
    												if (checkLocationPermissions()){
    													interstitial.show();
    								        		}
    								    		} else {
    								    			interstitial.show();
    								    		}
    										}
    							            });  
    		     		    	    		}
    			    	     		 								}
						    		      	  	      	  							    		      	  	      	  };
							   	    		Thread waitForInterstitialThread = new Thread(waitForInterstitialRunnable);  
							   	    		waitForInterstitialThread.start();    	    	    	 
    	    	    	 }
    	    	    	@Override
    	    	    	    public void onAdFailedToLoad(int i) {
    	    	    	    }


    	    	    	  @Override
    	    	    	    public void onAdClosed() {                
    	    	    	    }
    	    	    
    	    	    	});    	    		
    		    }
    		}
    	} catch (ParseException e) {
    		// An empty or malformed end date lands here, which skips both the padding and the
    		// interstitial.
    		e.printStackTrace();
    	}					   		   	
		//get the notification manager
		mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		//cancel any existing parking notification
        int parkingNotificationId = userSettings.getInt("parkingNotificationId", 0);
		myLog(tag,0,"parkingNotificationId = "+parkingNotificationId);
        // Cancels the notification posted by an earlier back or up exit. With no stored id, the
        // default 0 is passed.
        mNotificationManager.cancel(parkingNotificationId);
        // The client is built only when location is on and Play Services are available. If
        // location is off, getAvailableProvider(true) shows the settings dialog instead, and this
        // instance gets no location updates.
        if (getAvailableProvider(true)) {
        	if (isGooglePlayServicesAvailable()) {
				if (mGoogleApiClient==null){
					mGoogleApiClient = new GoogleApiClient.Builder(this)
							.addConnectionCallbacks(this)
							.addOnConnectionFailedListener(this)
							.addApi(LocationServices.API)
							.addApi(Plus.API)
							.addScope(Plus.SCOPE_PLUS_LOGIN)
							.build();
					mGoogleApiClient.connect();
					myLog(tag,0,"mGoogleApiClient connecting..");
				}
			}
		}
		// A second parse of the same date decides the banner. If expired, the banner is shown and
		// loaded and the buttons sit 65 dp up. If not expired, it is hidden and the margin is 15
		// dp. A parse failure only hides it.
		try {
    		Date strDate = sdf.parse(subscriptionEndDate);
    		if (System.currentTimeMillis()>strDate.getTime()){
    			AdRequest adRequest = new AdRequest.Builder().build();
    			if (mAdView != null) {
    				mAdView.setEnabled(true);
    				mAdView.setVisibility(View.VISIBLE);
    				mAdView.loadAd(adRequest);
    				mAdView.setAdListener(new AdListener() {
    					public void onAdLoaded() {
    						if (mAdView != null) {
    							// Padding is applied again once the ad loads, using the banner's
    							// height at that moment.
    							parkingMapViewTmp.setPadding(0, 0, 0, mAdView.getMeasuredHeight());
    						}					
    					}
    				});						
    				//set new margins to the activity layout
    				RelativeLayout.LayoutParams fabParams = new RelativeLayout.LayoutParams(
    					    RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
    				fabParams.setMargins((int)px15,0,0,(int) px65);
    				fabParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
    				parkingMapViewButtonsLayoutTmp.setLayoutParams(fabParams);
    			}
    		} else {
    			if (mAdView != null) {
    				mAdView.setEnabled(false);
    				mAdView.setVisibility(View.GONE);
    			}
    			//set new margins to the activity layout
				RelativeLayout.LayoutParams fabParams = new RelativeLayout.LayoutParams(
					    RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				fabParams.setMargins((int)px15,0,0,(int) px15);
				fabParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				parkingMapViewButtonsLayoutTmp.setLayoutParams(fabParams);
    		} 
		} catch (ParseException e) {
			e.printStackTrace();
			if (mAdView != null) {
				mAdView.setEnabled(false);
				mAdView.setVisibility(View.GONE);
			}
		}
		// The permission snackbar is created only on API 23 and later.
		if (Build.VERSION.SDK_INT >= 23) {
			View masterLayout = findViewById(R.id.parkingMainRelativeLayout);
			fixLocationSnackbar(masterLayout);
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
	
 	/**
 	 * Resumes the banner and marks the activity ready for the interstitial. It re-hides the banner
 	 * if the subscription is now valid and restarts the updates that onPause removed. That restart
 	 * needs a connected client and a request already built by onConnected.
 	 */
 	@Override
    public void onResume() {
    	if (mAdView != null) {
    		mAdView.resume();
    	}
		super.onResume();
		myLog(tag, 0, "onResume()");
		// Releases an interstitial thread that is already waiting on a loaded ad.
		parkingActivityReadyToShowInterstitial = true;
		updateAdViews();
		if (mGoogleApiClient!=null && mGoogleApiClient.isConnected() && locationrequest!=null){
			try{
				LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, locationrequest, FindMyFriendsParking.this);
			} catch (SecurityException e){
				myLog(tag,0,"SecurityException 3");
			}
		}
		// Below API 23, checkLocationPermissions always returns true and the else branch needs API
		// 23. So the snackbar, which exists only there, is never touched on older versions.
		if (!checkLocationPermissions()){
			locationPermissionSnackbar.show();
		} else if (Build.VERSION.SDK_INT>=23){
			locationPermissionSnackbar.dismiss();
		}
    }
 	
 	/**
 	 * Only hides the banner, and only while the current time is at or before the start of the end
 	 * date. It never shows the banner.
 	 */
 	public void updateAdViews(){
 		subscriptionEndDate = userSettings.getString("subscriptionEndDate", "");
		myLog(tag,0,"updateAdViews, subscriptionEndDate = "+subscriptionEndDate);
    	SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		try {
			Date strDate = sdf.parse(subscriptionEndDate);
			if (System.currentTimeMillis() <= strDate.getTime()) {
				if (mAdView != null) {
					mAdView.setEnabled(false);
					mAdView.setVisibility(View.GONE);
				}		
			}
		} catch (ParseException e) {
			myLog(tag,2,"ParseException");
			e.printStackTrace();
		}
 	}
 	
    
 	/**
 	 * Stops location updates and pauses the banner before super.onPause(). It then clears the
 	 * ready flag so a waiting interstitial thread keeps waiting until the next onResume.
 	 */
 	@Override
    public void onPause() {
 		if (mGoogleApiClient!=null && mGoogleApiClient.isConnected()){
 			try{
 				LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, FindMyFriendsParking.this);
 			} catch (SecurityException e){
 				myLog(tag,0,"SecurityException 4");
 			}
 		}
 		if (mAdView != null) {
 			mAdView.pause();
 		}
 		super.onPause();
 		parkingActivityReadyToShowInterstitial = false;
    }
    
 	@Override
    public void onStop() {
		super.onStop();
    }
    
    /**
     * Disconnects the client and destroys the banner before super.onDestroy(). It then sets the
     * static destroyed flag, which ends the background wait and geocoding loops.
     */
    @Override
    public void onDestroy() {
    	if (mGoogleApiClient!=null && mGoogleApiClient.isConnected()){
    		mGoogleApiClient.disconnect();
    	}
	    if (mAdView != null) {
	      mAdView.destroy();
	    }
    	super.onDestroy();
    	parkingActivityIsDestroyed = true;
    }
 
 	/**
 	 * If a spot is stored, posts an ongoing notification that reopens this screen and carries a
 	 * remove action. It then stops location updates, disconnects the client and navigates up with
 	 * a slide transition.
 	 */
 	@Override
	public void onBackPressed() {
		myLog(tag, 0, "onBackPressed...");
		parkingMainRelativeLayoutTmp.setKeepScreenOn(false);
		String parkingSpot = userSettings.getString("parkingSpot","");
		if (parkingSpot.length()>0){
			// The title is the first '-' separated field. Splitting on every '-' is enough here
			// because the notes filter and the time format put no '-' into the title.
			String[] parkingSpotData = parkingSpot.split("-");
			Intent parkingNotificationIntent = new Intent(getApplicationContext(), FindMyFriendsParking.class);
			parkingNotificationIntent.setAction(Intent.ACTION_MAIN);
			// Request code 0 with FLAG_UPDATE_CURRENT means each exit updates the same
			// PendingIntent rather than adding another one.
			PendingIntent parkingPendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, parkingNotificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			Intent cancelParkingNotificationIntent = new Intent(getApplicationContext(), FindMyFriendsRemoveNotificationParkingActivity.class);
			PendingIntent cancelParkingNotificationPendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, 
					cancelParkingNotificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			NotificationCompat.Builder mParkingNotificationBuilder = new NotificationCompat.Builder(this);
			mParkingNotificationBuilder.setSmallIcon(R.drawable.parking);
			// Ongoing, so the notification stays until it is cancelled by its id, which happens on
			// the next onCreate or on unpark.
			mParkingNotificationBuilder.setOngoing(true);
			String tmpRemoveParkingStr = "";
			String tmpParkingNotificationStr = "";
			if (appLanguage == 1){
				tmpRemoveParkingStr = getString(R.string.en_parkingSpotRemoveParkingNotification);
				tmpParkingNotificationStr = getString(R.string.en_parkingSpotShowParkingNotification)+ " " +parkingSpotData[0];
			} else if (appLanguage == 2){
				tmpRemoveParkingStr = getString(R.string.el_parkingSpotRemoveParkingNotification);
				tmpParkingNotificationStr = getString(R.string.el_parkingSpotShowParkingNotification)+ " " + parkingSpotData[0];
			}
			mParkingNotificationBuilder.addAction(R.drawable.close_box_red, tmpRemoveParkingStr, cancelParkingNotificationPendingIntent);
			mParkingNotificationBuilder.setContentTitle("Find My Friends");
			mParkingNotificationBuilder.setContentText(tmpParkingNotificationStr);
			mParkingNotificationBuilder.setContentIntent(parkingPendingIntent);
			// The id is the current time cut to an int. It is stored so onCreate and unpark can
			// cancel exactly this notification, and commit() writes it synchronously before
			// notify.
			int parkingNotificationId = (int) System.currentTimeMillis();
			userSettingsEditor.putInt("parkingNotificationId", parkingNotificationId);
			userSettingsEditor.commit();
			mNotificationManager.notify(parkingNotificationId, mParkingNotificationBuilder.build());
		}
		// Updates are removed before the disconnect.
		if (mGoogleApiClient!=null){
			if (mGoogleApiClient.isConnected()){
				try{
					LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, FindMyFriendsParking.this); 
				} catch (SecurityException e){
					myLog(tag,0,"SecurityException 2");
				}
				mGoogleApiClient.disconnect();
				myLog(tag,0,"mGoogleApiClient disconnected");
			}
		}
		// When NavUtils reports the parent is not in this task, a new parent stack is started.
		// Otherwise the existing parent is brought back.
		Intent upIntent = NavUtils.getParentActivityIntent(this);
		if (NavUtils.shouldUpRecreateTask(this, upIntent)) {
			TaskStackBuilder.create(this)
			.addNextIntentWithParentStack(upIntent)
			.startActivities();
		} else {
			NavUtils.navigateUpTo(this, upIntent);
		}
		overridePendingTransition(R.anim.slide_in_left,
				R.anim.slide_out_right);
	}
 	
	/**
	 * Uses enMsg for language 1 and elMsg for language 2, then shows the shared toast unless the
	 * activity is finishing. For other language values the previous text is shown again.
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
	
	/**
	 * Menu item ids are drawable resource ids, and onOptionsItemSelected compares against them.
	 * The park item is always hidden here. Unpark and share appear only while a non-empty spot is
	 * stored, and unpark stores "" instead of deleting the key, so both the contains and the
	 * length checks are needed.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		myLog(tag, 0, "onCreateOptionsMenu()");
		menu.clear();
		actionBarMenu = menu;
		if (appLanguage == 1) {
			menu.add(0, R.drawable.checkin_icon, 0,getString(R.string.en_parkingPark)).setIcon(R.drawable.checkin_icon);
			MenuItemCompat.setShowAsAction(menu.findItem(R.drawable.checkin_icon),MenuItem.SHOW_AS_ACTION_ALWAYS);		
			menu.add(0, R.drawable.close_box_red, 1, getString(R.string.en_parkingUnpark)).setIcon(R.drawable.close_box_red);
			MenuItemCompat.setShowAsAction(menu.findItem(R.drawable.close_box_red),MenuItem.SHOW_AS_ACTION_ALWAYS);
			menu.add(0, R.drawable.share_white, 2, getString(R.string.en_parkingUShareLocation)).setIcon(R.drawable.share_white);
			MenuItemCompat.setShowAsAction(menu.findItem(R.drawable.share_white),MenuItem.SHOW_AS_ACTION_ALWAYS);
			menu.add(0, R.drawable.satelite, 3, getString(R.string.en_showHomeLocationToggleMap)).setIcon(R.drawable.satelite);
			MenuItemCompat.setShowAsAction(menu.findItem(R.drawable.satelite),MenuItem.SHOW_AS_ACTION_NEVER);
			menu.add(0, R.drawable.question1b, 4, getString(R.string.en_showHomeLocationHelp)).setIcon(R.drawable.question1b);
			MenuItemCompat.setShowAsAction(menu.findItem(R.drawable.question1b),MenuItem.SHOW_AS_ACTION_NEVER);
		} else if (appLanguage == 2) {
			menu.add(0, R.drawable.checkin_icon, 0,getString(R.string.el_parkingPark)).setIcon(R.drawable.checkin_icon);
			MenuItemCompat.setShowAsAction(menu.findItem(R.drawable.checkin_icon),MenuItem.SHOW_AS_ACTION_ALWAYS);		
			menu.add(0, R.drawable.close_box_red, 1, getString(R.string.el_parkingUnpark)).setIcon(R.drawable.close_box_red);
			MenuItemCompat.setShowAsAction(menu.findItem(R.drawable.close_box_red),MenuItem.SHOW_AS_ACTION_ALWAYS);
			menu.add(0, R.drawable.share_white, 2, getString(R.string.el_parkingUShareLocation)).setIcon(R.drawable.share_white);
			MenuItemCompat.setShowAsAction(menu.findItem(R.drawable.share_white),MenuItem.SHOW_AS_ACTION_ALWAYS);
			menu.add(0, R.drawable.satelite, 3, getString(R.string.el_showHomeLocationToggleMap)).setIcon(R.drawable.satelite);
			MenuItemCompat.setShowAsAction(menu.findItem(R.drawable.satelite),MenuItem.SHOW_AS_ACTION_NEVER);
			menu.add(0, R.drawable.question1b, 4, getString(R.string.el_showHomeLocationHelp)).setIcon(R.drawable.question1b);
			MenuItemCompat.setShowAsAction(menu.findItem(R.drawable.question1b),MenuItem.SHOW_AS_ACTION_NEVER);
		}
		actionBarMenu.findItem(R.drawable.checkin_icon).setVisible(false);
		if (userSettings.contains("parkingSpot")){
			if (userSettings.getString("parkingSpot", "").length()>0){
				actionBarMenu.findItem(R.drawable.close_box_red).setVisible(true);
				actionBarMenu.findItem(R.drawable.share_white).setVisible(true);
			} else {
				actionBarMenu.findItem(R.drawable.close_box_red).setVisible(false);
				actionBarMenu.findItem(R.drawable.share_white).setVisible(false);
			}
		} else {
			actionBarMenu.findItem(R.drawable.close_box_red).setVisible(false);
			actionBarMenu.findItem(R.drawable.share_white).setVisible(false);
		}
		return true;	
	}
	
	/**
	 * Draws overlayBitmap onto overlayThisBitmap at an offset of n by n pixels, changing the first
	 * bitmap in place, and wraps the result in a drawable. The first bitmap must be mutable, which
	 * is why fixCarMarker passes a mutable copy.
	 */
	public Drawable putOverlay(Bitmap overlayThisBitmap, Bitmap overlayBitmap, int n) {
		Canvas canvas = new Canvas(overlayThisBitmap);
		Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
		canvas.drawBitmap(overlayBitmap, n, n,paint);
		return new BitmapDrawable(overlayThisBitmap);
	}
	
	/**
	 * Rebuilds the menu exactly as onCreateOptionsMenu does. So supportInvalidateOptionsMenu after
	 * a save or removal refreshes whether unpark and share are shown.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		myLog(tag, 0, "onPrepareOptionsMenu()");
		menu.clear();
		actionBarMenu = menu;
		if (appLanguage == 1) {
			menu.add(0, R.drawable.checkin_icon, 0,getString(R.string.en_parkingPark)).setIcon(R.drawable.checkin_icon);
			MenuItemCompat.setShowAsAction(menu.findItem(R.drawable.checkin_icon),MenuItem.SHOW_AS_ACTION_ALWAYS);		
			menu.add(0, R.drawable.close_box_red, 1, getString(R.string.en_parkingUnpark)).setIcon(R.drawable.close_box_red);
			MenuItemCompat.setShowAsAction(menu.findItem(R.drawable.close_box_red),MenuItem.SHOW_AS_ACTION_ALWAYS);
			menu.add(0, R.drawable.share_white, 2, getString(R.string.en_parkingUShareLocation)).setIcon(R.drawable.share_white);
			MenuItemCompat.setShowAsAction(menu.findItem(R.drawable.share_white),MenuItem.SHOW_AS_ACTION_ALWAYS);
			menu.add(0, R.drawable.satelite, 3, getString(R.string.en_showHomeLocationToggleMap)).setIcon(R.drawable.satelite);
			MenuItemCompat.setShowAsAction(menu.findItem(R.drawable.satelite),MenuItem.SHOW_AS_ACTION_NEVER);
			menu.add(0, R.drawable.question1b, 4, getString(R.string.en_showHomeLocationHelp)).setIcon(R.drawable.question1b);
			MenuItemCompat.setShowAsAction(menu.findItem(R.drawable.question1b),MenuItem.SHOW_AS_ACTION_NEVER);
		} else if (appLanguage == 2) {
			menu.add(0, R.drawable.checkin_icon, 0,getString(R.string.el_parkingPark)).setIcon(R.drawable.checkin_icon);
			MenuItemCompat.setShowAsAction(menu.findItem(R.drawable.checkin_icon),MenuItem.SHOW_AS_ACTION_ALWAYS);		
			menu.add(0, R.drawable.close_box_red, 1, getString(R.string.el_parkingUnpark)).setIcon(R.drawable.close_box_red);
			MenuItemCompat.setShowAsAction(menu.findItem(R.drawable.close_box_red),MenuItem.SHOW_AS_ACTION_ALWAYS);
			menu.add(0, R.drawable.share_white, 2, getString(R.string.el_parkingUShareLocation)).setIcon(R.drawable.share_white);
			MenuItemCompat.setShowAsAction(menu.findItem(R.drawable.share_white),MenuItem.SHOW_AS_ACTION_ALWAYS);
			menu.add(0, R.drawable.satelite, 3, getString(R.string.el_showHomeLocationToggleMap)).setIcon(R.drawable.satelite);
			MenuItemCompat.setShowAsAction(menu.findItem(R.drawable.satelite),MenuItem.SHOW_AS_ACTION_NEVER);
			menu.add(0, R.drawable.question1b, 4, getString(R.string.el_showHomeLocationHelp)).setIcon(R.drawable.question1b);
			MenuItemCompat.setShowAsAction(menu.findItem(R.drawable.question1b),MenuItem.SHOW_AS_ACTION_NEVER);
		}
		actionBarMenu.findItem(R.drawable.checkin_icon).setVisible(false);
		if (userSettings.contains("parkingSpot")){
			if (userSettings.getString("parkingSpot", "").length()>0){
				actionBarMenu.findItem(R.drawable.close_box_red).setVisible(true);
				actionBarMenu.findItem(R.drawable.share_white).setVisible(true);
			} else {
				actionBarMenu.findItem(R.drawable.close_box_red).setVisible(false);
				actionBarMenu.findItem(R.drawable.share_white).setVisible(false);
			}
		} else {
			actionBarMenu.findItem(R.drawable.close_box_red).setVisible(false);
			actionBarMenu.findItem(R.drawable.share_white).setVisible(false);
		}
		return true;	
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Up behaves like back: it posts the parking notification, stops location updates and
		// navigates up with the same transition.
		if (item.getItemId() == android.R.id.home) {
			parkingMainRelativeLayoutTmp.setKeepScreenOn(false);
			String parkingSpot = userSettings.getString("parkingSpot","");
			if (parkingSpot.length()>0){
				String[] parkingSpotData = parkingSpot.split("-");
				Intent parkingNotificationIntent = new Intent(getApplicationContext(), FindMyFriendsParking.class);
				parkingNotificationIntent.setAction(Intent.ACTION_MAIN);
				PendingIntent parkingPendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, parkingNotificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
				Intent cancelParkingNotificationIntent = new Intent(getApplicationContext(), FindMyFriendsRemoveNotificationParkingActivity.class);
				PendingIntent cancelParkingNotificationPendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, 
						cancelParkingNotificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
				NotificationCompat.Builder mParkingNotificationBuilder = new NotificationCompat.Builder(this);
				mParkingNotificationBuilder.setSmallIcon(R.drawable.parking);
				mParkingNotificationBuilder.setOngoing(true);
				String tmpRemoveParkingStr = "";
				String tmpParkingNotificationStr = "";
				if (appLanguage == 1){
					tmpRemoveParkingStr = getString(R.string.en_parkingSpotRemoveParkingNotification);
					tmpParkingNotificationStr = getString(R.string.en_parkingSpotShowParkingNotification)+ " " +parkingSpotData[0];
				} else if (appLanguage == 2){
					tmpRemoveParkingStr = getString(R.string.el_parkingSpotRemoveParkingNotification);
					tmpParkingNotificationStr = getString(R.string.el_parkingSpotShowParkingNotification)+ " " + parkingSpotData[0];
				}
				mParkingNotificationBuilder.addAction(R.drawable.close_box_red, tmpRemoveParkingStr, cancelParkingNotificationPendingIntent);
				mParkingNotificationBuilder.setContentTitle("Find My Friends");
				mParkingNotificationBuilder.setContentText(tmpParkingNotificationStr);
				mParkingNotificationBuilder.setContentIntent(parkingPendingIntent);
				int parkingNotificationId = (int) System.currentTimeMillis();
				userSettingsEditor.putInt("parkingNotificationId", parkingNotificationId);
				userSettingsEditor.commit();
				mNotificationManager.notify(parkingNotificationId, mParkingNotificationBuilder.build());
			}
			if (mGoogleApiClient!=null){
				if (mGoogleApiClient.isConnected()){
					try{
						LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, FindMyFriendsParking.this);	
					} catch (SecurityException e){
						myLog(tag,0,"SecurityException 1");
					}					
					mGoogleApiClient.disconnect();
					myLog(tag,0,"mGoogleApiClient disconnected");
				}
			}
			Intent upIntent = NavUtils.getParentActivityIntent(this);
			if (NavUtils.shouldUpRecreateTask(this, upIntent)) {
				TaskStackBuilder.create(this)
				.addNextIntentWithParentStack(upIntent)
				.startActivities();
			} else {
				NavUtils.navigateUpTo(this, upIntent);
			}
			overridePendingTransition(R.anim.slide_in_left,R.anim.slide_out_right);
		} else if (item.getItemId() == R.drawable.checkin_icon) {
			myLog(tag,0,"save parking spot");
		    if (mPositionMarker==null) return true;
	    	saveParkingDialog(true,null);
		} else if (item.getItemId() == R.drawable.close_box_red) {
			myLog(tag,0,"remove parking spot");
			if (userSettings.contains("parkingSpot")){
				String parkingSpot = userSettings.getString("parkingSpot","");
				if (parkingSpot.length()>0){
					String yesStr = "";
					String cancelStr = "";
					final Dialog removeSpotDialog = new Dialog(FindMyFriendsParking.this);
					removeSpotDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
					removeSpotDialog.setContentView(R.layout.custom_dialog_layout);
					ImageView customDialogTopImageTmp = (ImageView) removeSpotDialog.findViewById(R.id.customDialogTopImage);
					customDialogTopImageTmp.setImageResource(R.drawable.attention);		
					String title = "";
					String message = "";
					if (appLanguage == 1) {
						cancelStr = getString(R.string.en_Cancel);
						yesStr = getString(R.string.en_yes);
						title = getString(R.string.en_parkingSpotRemoveSpotTitle);
						message = getString(R.string.en_parkingSpotRemoveSpotText);
					} else if (appLanguage == 2) {
						cancelStr = getString(R.string.el_Cancel);
						yesStr = getString(R.string.el_yes);
						title = getString(R.string.el_parkingSpotRemoveSpotTitle);
						message = getString(R.string.el_parkingSpotRemoveSpotText);
					}
					TextView newCanDateTitleTmp = (TextView) removeSpotDialog.findViewById(R.id.customDialogTitle);
					newCanDateTitleTmp.setText(title);
					TextView newCanDateTextTmp = (TextView) removeSpotDialog.findViewById(R.id.customDialogMessage);
					newCanDateTextTmp.setText(message);			
					final TextView positiveBtn = (TextView) removeSpotDialog.findViewById(R.id.customDialogPositiveBtn);
					positiveBtn.setText(yesStr.toUpperCase());
					positiveBtn.setOnClickListener(new OnClickListener() {
						public void onClick(View v) {
							myLog(tag,0,"customDialogPositiveBtn button");
							removeSpotDialog.dismiss();
							// The whole removal is skipped when no spot marker is on the map, even
							// if a spot string is stored. Otherwise it clears the spot to "",
							// cancels the notification, resets its id to 0 and rebuilds the menu.
							if (parkingMarker!=null){
								parkingMarker.remove();
								userSettingsEditor.putString("parkingSpot", "");
								userSettingsEditor.commit();
								showToastText(getString(R.string.en_parkingSpotDeleted),getString(R.string.el_parkingSpotDeleted));
								int parkingNotificationId = userSettings.getInt("parkingNotificationId", 0);
								mNotificationManager.cancel(parkingNotificationId);
								userSettingsEditor.putInt("parkingNotificationId", 0);
								userSettingsEditor.commit();
								supportInvalidateOptionsMenu(); 	
							}
						}
					});
					final TextView negativeBtn = (TextView) removeSpotDialog.findViewById(R.id.customDialogNegativeBtn);
					negativeBtn.setText(cancelStr.toUpperCase());
					negativeBtn.setOnClickListener(new OnClickListener() {
						public void onClick(View v) {
							myLog(tag,0,"customDialogNegativeBtn button");
							removeSpotDialog.dismiss();
						}
					});
					TextView neutralBtn = (TextView) removeSpotDialog.findViewById(R.id.customDialogNeutralBtn);
					neutralBtn.setVisibility(View.INVISIBLE);
					showMyDialog(this,removeSpotDialog);
				}
			}
		} else if (item.getItemId() == R.drawable.share_white) {
			// With nothing stored, it shows a toast and returns false, so no share dialog opens.
			if (userSettings.getString("parkingSpot", "").length()==0){
				showToastText( getString(R.string.en_parkingNoSavedParkingSpot),getString(R.string.el_parkingNoSavedParkingSpot));
				return false;
			}
			showShareDialog();
		} else if (item.getItemId() == R.drawable.satelite) {
			// Each selection moves the map type one step through 1, 4, 2, 3 and back to 1, and
			// mapTypeEnabled tracks the step.
			if (mapTypeEnabled==1){
				parkingMapViewTmp.setMapType(4);
				mapTypeEnabled=4;
			} else if (mapTypeEnabled==4){
				parkingMapViewTmp.setMapType(2);
				mapTypeEnabled=2;
			} else if (mapTypeEnabled==2){
				parkingMapViewTmp.setMapType(3);
				mapTypeEnabled=3;
			} else if (mapTypeEnabled==3){
				parkingMapViewTmp.setMapType(1);
				mapTypeEnabled=1;
			}
		} else if (item.getItemId() == R.drawable.question1b) {
	        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://apps.example/?p=5560"));
	        startActivity(browserIntent);			
		}
		return true;	
	}
	
	/**
	 * Wraps the base context in CalligraphyContextWrapper so the calligraphy library can apply its
	 * fonts to views this activity inflates.
	 */
	@Override
	protected void attachBaseContext(Context newBase) {
		super.attachBaseContext(new CalligraphyContextWrapper(newBase));
	}
     
    /**
     * A BitmapDrawable hands back its own bitmap. Any other drawable is drawn into a new ARGB_8888
     * bitmap of its intrinsic width and height, so it needs a positive intrinsic size.
     */
    public static Bitmap drawableToBitmap (Drawable drawable) {
		Bitmap bitmap;
		if (drawable instanceof BitmapDrawable) {
			bitmap = ((BitmapDrawable) drawable).getBitmap();
		} else { 
			bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap); 
			drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
			drawable.draw(canvas);
		}
		return bitmap; 
	}
     
	/**
	 * Scales so the shorter side equals desiredImageSize, then cuts a centered square. For
	 * example, 400x300 with a size of 100 is landscape: the scale is 100/300, start is (400-300)/2
	 * = 50, and the 300x300 square from x = 50 comes out as 100x100.
	 */
	public Bitmap cropBitmapFromCenter(int desiredImageSize, Bitmap originalBitmap){
		boolean landscape;
		if (originalBitmap.getWidth() > originalBitmap.getHeight()){
			landscape = true;
		} else {
			landscape = false;
		}
		float scale_factor; 
		if (landscape){
			scale_factor = (float)desiredImageSize/(float)originalBitmap.getHeight();
		} else {
			scale_factor = (float)desiredImageSize/(float)originalBitmap.getWidth();
		}
		Matrix matrix = new Matrix();
		matrix.postScale(scale_factor, scale_factor);
		Bitmap croppedBitmap = null; 
		if (landscape){
			int start = (originalBitmap.getWidth() - originalBitmap.getHeight()) / 2;
			croppedBitmap = Bitmap.createBitmap(originalBitmap,start, 0,originalBitmap.getHeight(),originalBitmap.getHeight(), matrix, true);
		} else {
			int start = (originalBitmap.getHeight() - originalBitmap.getWidth()) / 2;
			croppedBitmap = Bitmap.createBitmap(originalBitmap, 0, start,originalBitmap.getWidth(),originalBitmap.getWidth(), matrix, true);
		}
		return croppedBitmap;
	}
	 
	/**
	 * Formats a millisecond timestamp with the given SimpleDateFormat pattern in the default time
	 * zone. An example pattern is "HH:mm, dd/MM/yyyy", which the spot title uses.
	 */
	public String getDate(long milliSeconds, String dateFormat)
	{
	    SimpleDateFormat formatter = new SimpleDateFormat(dateFormat);
	    Calendar calendar = Calendar.getInstance();
	    calendar.setTimeInMillis(milliSeconds);
	    return formatter.format(calendar.getTime());
	}
	 
	/**
	 * Replaces any spot marker with one at latLng. Its title is the notes, if any, above the
	 * current time and date, and empty notes give a title of only the time and date. It then opens
	 * the info window, pans there at the current zoom, saves the spot and rebuilds the menu.
	 */
	public void saveParkingSpot(LatLng latLng,String parkingNotes){
		if (parkingMarker!=null){
			parkingMarker.remove();
		}
		parkingMarker = parkingMapViewTmp.addMarker(new MarkerOptions()
				.position(latLng)
				.icon(BitmapDescriptorFactory.fromBitmap(finalCarMarkerBitmap)));
		String tmpParkingDate = "";
		if (parkingNotes.length()>0){
			tmpParkingDate = parkingNotes + "\n" + getDate(System.currentTimeMillis(), "HH:mm, dd/MM/yyyy");
		} else {
			tmpParkingDate = getDate(System.currentTimeMillis(), "HH:mm, dd/MM/yyyy");
		}
		parkingMarker.setTitle(tmpParkingDate);
		parkingMarker.setDraggable(false);
		parkingMarker.setSnippet("parking");
		parkingMarker.showInfoWindow();
		CameraPosition cameraPosition = new CameraPosition.Builder().target(latLng).zoom(parkingMapViewTmp.getCameraPosition().zoom).build();
		parkingMapViewTmp.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition), 1500, null);
		// Persisted layout is "<title>-<latitude>-<longitude>", where the title is the notes, a
		// newline, then "HH:mm, dd/MM/yyyy". For example, "Level 2\n<time, date>-37.98-23.72"
		// splits on '-' into the title, "37.98" and "23.72"; a '-' right after another is a minus
		// sign ("...-38.71--9.14"). Every reader of "parkingSpot" depends on this order.
		userSettingsEditor.putString("parkingSpot", tmpParkingDate+ "-" +parkingMarker.getPosition().latitude+
															"-"+parkingMarker.getPosition().longitude); 
		userSettingsEditor.commit();
		supportInvalidateOptionsMenu(); 
	}
		
	/**
	 * Restores the stored spot when the screen is created and zooms to 12. The split skips a '-'
	 * that follows another '-', so "t--33.86-151.2" gives "t", "-33.86" and "151.2".
	 */
	public void showParkingSpot(){
		if (userSettings.contains("parkingSpot")){
			String parkingSpot = userSettings.getString("parkingSpot","");
			if (parkingSpot.length()>0){
				String[] parkingSpotData = parkingSpot.split("(?<!-)-");
				if (parkingSpotData[1].length()>0 && parkingSpotData[2].length()>0){
					LatLng parkingSpotLatLng = new LatLng(Double.valueOf(parkingSpotData[1]),Double.valueOf(parkingSpotData[2]));
					if (parkingMarker!=null){
						parkingMarker.remove();
					}
					parkingMarker = parkingMapViewTmp.addMarker(new MarkerOptions()
							.position(parkingSpotLatLng)
							.icon(BitmapDescriptorFactory.fromBitmap(finalCarMarkerBitmap)));
					parkingMarker.setTitle(parkingSpotData[0]);
					parkingMarker.setDraggable(false);
					parkingMarker.setSnippet("parking");
					parkingMarker.showInfoWindow();
					CameraPosition cameraPosition = new CameraPosition.Builder().target(parkingSpotLatLng).zoom(12f).build();
					parkingMapViewTmp.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition), 1500, null);
				}
			}
		}
	}
	
	/**
	 * locationFromProvider true saves the current fix, while false saves parkingSpotLatLng from a
	 * long press. With a non-empty stored spot the user first confirms the replacement. Otherwise,
	 * including a missing key or "", the notes dialog opens directly.
	 */
	public void saveParkingDialog(final boolean locationFromProvider,final LatLng parkingSpotLatLng){
		if (userSettings.contains("parkingSpot")){
			String parkingSpot = userSettings.getString("parkingSpot","");
			if (parkingSpot.length()>0){
				String yesStr = "";
				String cancelStr = "";
				final Dialog replaceSpotDialog = new Dialog(FindMyFriendsParking.this);
				replaceSpotDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				replaceSpotDialog.setContentView(R.layout.custom_dialog_layout);
				ImageView customDialogTopImageTmp = (ImageView) replaceSpotDialog.findViewById(R.id.customDialogTopImage);
				customDialogTopImageTmp.setImageResource(R.drawable.attention);		
				String title = "";
				String message = "";
				if (appLanguage == 1) {
					cancelStr = getString(R.string.en_Cancel);
					yesStr = getString(R.string.en_yes);
					title = getString(R.string.en_parkingSpotReplaceSpotTitle);
					message = getString(R.string.en_parkingSpotReplaceSpotText);
				} else if (appLanguage == 2) {
					cancelStr = getString(R.string.el_Cancel);
					yesStr = getString(R.string.el_yes);
					title = getString(R.string.el_parkingSpotReplaceSpotTitle);
					message = getString(R.string.el_parkingSpotReplaceSpotText);
				}
				TextView newCanDateTitleTmp = (TextView) replaceSpotDialog.findViewById(R.id.customDialogTitle);
				newCanDateTitleTmp.setText(title);
				TextView newCanDateTextTmp = (TextView) replaceSpotDialog.findViewById(R.id.customDialogMessage);
				newCanDateTextTmp.setText(message);			
				final TextView positiveBtn = (TextView) replaceSpotDialog.findViewById(R.id.customDialogPositiveBtn);
				positiveBtn.setText(yesStr.toUpperCase());
				positiveBtn.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						myLog(tag,0,"customDialogPositiveBtn button");
						replaceSpotDialog.dismiss();
						showParkingNotesDialog(locationFromProvider,parkingSpotLatLng);
					}
				});
				final TextView negativeBtn = (TextView) replaceSpotDialog.findViewById(R.id.customDialogNegativeBtn);
				negativeBtn.setText(cancelStr.toUpperCase());
				negativeBtn.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						myLog(tag,0,"customDialogNegativeBtn button");
						replaceSpotDialog.dismiss();
					}
				});
				TextView neutralBtn = (TextView) replaceSpotDialog.findViewById(R.id.customDialogNeutralBtn);
				neutralBtn.setVisibility(View.INVISIBLE);
				showMyDialog(FindMyFriendsParking.this,replaceSpotDialog);
			} else {
				showParkingNotesDialog(locationFromProvider,parkingSpotLatLng);
			}
		} else {
			showParkingNotesDialog(locationFromProvider,parkingSpotLatLng);
		}
	}
	
    /**
     * Draws the car icon over a mutable copy of the pin. The offset is 3, 8 and 10 px at 120, 160
     * and 240 dpi, and 15 px at any other density, including 0.
     */
    public void fixCarMarker() {
    	Bitmap blueMarkerIcon = BitmapFactory.decodeResource(getResources(), R.drawable.blue_marker);
    	Bitmap blueMarkerMutableIcon = blueMarkerIcon.copy(Bitmap.Config.ARGB_8888, true);
    	Bitmap carIconBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.car_marker);
		if (metrics.densityDpi ==120) {
			finalCarMarkerBitmap = drawableToBitmap(putOverlay(blueMarkerMutableIcon, carIconBitmap, 3));
		} else if (metrics.densityDpi ==160) {
			finalCarMarkerBitmap = drawableToBitmap(putOverlay(blueMarkerMutableIcon, carIconBitmap, 8));
		} else if (metrics.densityDpi ==240) {
			finalCarMarkerBitmap = drawableToBitmap(putOverlay(blueMarkerMutableIcon, carIconBitmap, 10));
		} else {
			finalCarMarkerBitmap = drawableToBitmap(putOverlay(blueMarkerMutableIcon, carIconBitmap, 15));
		}
    }
	
    /**
     * Offers one button that opens a maps URL at the marker's position, with its title in
     * parentheses. If no app can handle the URL, a toast says so.
     */
    public void showDirectionsDialog(final Marker marker){
		final Dialog getDirectionsDialog = new Dialog(FindMyFriendsParking.this);
		getDirectionsDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		getDirectionsDialog.setContentView(R.layout.custom_dialog_layout);
		ImageView customDialogTopImageTmp = (ImageView) getDirectionsDialog.findViewById(R.id.customDialogTopImage);
		customDialogTopImageTmp.setImageResource(R.drawable.directions);
		String title = "";
		String message = "";
		String googleMapsStr="";
		if (appLanguage == 1) {
			googleMapsStr = getString(R.string.en_parkingGetDirectionsDialogShowGoogleMaps);
			title = getString(R.string.en_parkingGetDirectionsDialogTitle);
			message = getString(R.string.en_parkingGetDirectionsDialogText);
		} else if (appLanguage == 2) {
			googleMapsStr = getString(R.string.el_parkingGetDirectionsDialogShowGoogleMaps);
			title = getString(R.string.el_parkingGetDirectionsDialogTitle);
			message = getString(R.string.el_parkingGetDirectionsDialogText);
		}
		TextView newCanDateTitleTmp = (TextView) getDirectionsDialog.findViewById(R.id.customDialogTitle);
		newCanDateTitleTmp.setText(title);
		TextView newCanDateTextTmp = (TextView) getDirectionsDialog.findViewById(R.id.customDialogMessage);
		newCanDateTextTmp.setText(message);			
		final TextView positiveBtn = (TextView) getDirectionsDialog.findViewById(R.id.customDialogPositiveBtn);
		positiveBtn.setText(googleMapsStr.toUpperCase());
		positiveBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				myLog(tag,0,"customDialogPositiveBtn button");
				getDirectionsDialog.dismiss();
             	// The title must not be null here. Newlines become '-' and spaces become %20, so
             	// "Level 2\nHH:mm, dd/MM/yyyy" turns into "Level%202-HH:mm,%20dd/MM/yyyy".
             	String tmpDetails = marker.getTitle().replace("\n", "-").replace(" ","%20");
            	myLog(tag,0,"tmpDetails = "+tmpDetails);
				String format = "http://maps.google.com/maps?q="+marker.getPosition().latitude+","+marker.getPosition().longitude+"("+tmpDetails+")";
				Uri uri = Uri.parse(format);
				Intent intent = new Intent(android.content.Intent.ACTION_VIEW, uri);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException e2){
					myLog(tag,2,"ACTION_VIEW, ActivityNotFoundException");
					showToastText(getString(R.string.en_noAppFound),getString(R.string.el_noAppFound));
				}
			}
		});
		TextView negativeBtn = (TextView) getDirectionsDialog.findViewById(R.id.customDialogNegativeBtn);
		negativeBtn.setVisibility(View.INVISIBLE);
		TextView neutralBtn = (TextView) getDirectionsDialog.findViewById(R.id.customDialogNeutralBtn);
		neutralBtn.setVisibility(View.INVISIBLE);
		showMyDialog(FindMyFriendsParking.this,getDirectionsDialog);
    }
	    
    /**
     * Offers email and SMS buttons: mini size with mini icons on phones, normal size on tablets.
     * The layout's other two buttons and its plus-one button are hidden.
     */
    public void showShareDialog() {
		final Dialog inviteDialog = new Dialog(FindMyFriendsParking.this);
		inviteDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		inviteDialog.setContentView(R.layout.custom_dialog_fabs_layout);
		ImageView customDialogTopImageTmp = (ImageView) inviteDialog.findViewById(R.id.customDialogTopImage);
		customDialogTopImageTmp.setImageResource(R.drawable.share_white);
		String title = "";
		if (appLanguage == 1) {
			title = getString(R.string.en_appShareLocationTitle);
		} else if (appLanguage == 2) {
			title = getString(R.string.el_appShareLocationTitle);
		}
		TextView newCanDateTitleTmp = (TextView) inviteDialog.findViewById(R.id.customDialogTitle);
		newCanDateTitleTmp.setText(title);
		FloatingActionButton emailOptionIcon = (FloatingActionButton) inviteDialog.findViewById(R.id.customDialogBtn1);
		emailOptionIcon.setColorNormal(getResources().getColor(R.color.fab_material_orange_500));
		emailOptionIcon.setColorPressed(getResources().getColor(R.color.fab_material_orange_900));
		if (!deviceIsTablet){
	        emailOptionIcon.setImageResource(R.drawable.email_mini);
	        emailOptionIcon.setButtonSize(FloatingActionButton.SIZE_MINI);
		} else {
	        emailOptionIcon.setImageResource(R.drawable.email);
	        emailOptionIcon.setButtonSize(FloatingActionButton.SIZE_NORMAL);
	    }
		emailOptionIcon.setOnClickListener(new View.OnClickListener(){
		    public void onClick(View v){
		    	emailInvitation();
		    }
		});
		FloatingActionButton smsIcon = (FloatingActionButton) inviteDialog.findViewById(R.id.customDialogBtn2);
		smsIcon.setColorNormal(getResources().getColor(R.color.fab_material_green_500));
		smsIcon.setColorPressed(getResources().getColor(R.color.fab_material_green_900));
		if (!deviceIsTablet){
	        smsIcon.setImageResource(R.drawable.sms_mini);
	        smsIcon.setButtonSize(FloatingActionButton.SIZE_MINI);
		} else {
	        smsIcon.setImageResource(R.drawable.sms);
	        smsIcon.setButtonSize(FloatingActionButton.SIZE_NORMAL);
	    }
		smsIcon.setOnClickListener(new View.OnClickListener(){
		    public void onClick(View v){
				if (userSettings.contains("parkingSpot")){
					String parkingSpot = userSettings.getString("parkingSpot","");
					if (parkingSpot.length()>0){
						// The SMS body holds a maps link built from the stored coordinates and
						// encoded title. If no SMS app can take the intent, a toast is shown
						// instead.
						String[] parkingSpotData = parkingSpot.split("(?<!-)-");
						try{
							String tmpDetails = parkingSpotData[0].replace("\n", "-").replace(" ","%20");
			            	myLog(tag,0,"tmpDetails = "+tmpDetails);
							String locationLink = "Parking: http://maps.google.com/maps?q="+parkingSpotData[1]+","+parkingSpotData[2]+"("+tmpDetails+")";
							Uri sms_uri = Uri.parse("smsto:");
							Intent intent = new Intent(android.content.Intent.ACTION_SENDTO, sms_uri);
							intent.putExtra("sms_body", locationLink+"\n\nExampleApps Applications\nGoogle play link:\n"+
																"https://play.google.com/store/apps/details?id=com.renvodex.findmyfriends"+
																"\nwebsite link:\n"+"apps.example");					
							startActivity(intent);
						} catch (ActivityNotFoundException e2){
							myLog(tag,2,"SMS, ActivityNotFoundException");
							runOnUiThread(new Runnable() {
					            public void run() {
					            	showToastText(getString(R.string.en_noSMSApp),getString(R.string.el_noSMSApp));
					            }
					        });			            	
						}
					}
				}
			}
		});
		FloatingActionButton mapIcon = (FloatingActionButton) inviteDialog.findViewById(R.id.customDialogBtn3);
		mapIcon.setVisibility(View.INVISIBLE);
		FloatingActionButton dropboxICon = (FloatingActionButton) inviteDialog.findViewById(R.id.customDialogBtn4);
		dropboxICon.setVisibility(View.INVISIBLE);
		
		PlusOneButton customPlusOneBtn = (PlusOneButton) inviteDialog.findViewById(R.id.customDialogPlusOneBtn);
		customPlusOneBtn.setVisibility(View.INVISIBLE);
		showMyDialog(FindMyFriendsParking.this,inviteDialog);
	}
    
    /**
     * Sends the stored spot as a maps link, with the title encoded as in showDirectionsDialog,
     * through an email chooser. Nothing happens when no spot is stored or the language is neither
     * 1 nor 2.
     */
    public void emailInvitation(){
		if (userSettings.contains("parkingSpot")){
			String parkingSpot = userSettings.getString("parkingSpot","");
			if (parkingSpot.length()>0){
				String[] parkingSpotData = parkingSpot.split("(?<!-)-");
            	String tmpDetails = parkingSpotData[0].replace("\n", "-").replace(" ","%20");
            	myLog(tag,0,"tmpDetails = "+tmpDetails);
				Intent i = new Intent(Intent.ACTION_SEND);
				String locationLink = "http://maps.google.com/maps?q="+parkingSpotData[1]+","+parkingSpotData[2]+"("+tmpDetails+")";
				i.setType("message/rfc822");	      	 
				i.putExtra(Intent.EXTRA_EMAIL, "");
				if (appLanguage==1) {
					i.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.en_parkingEmailSubject));
					i.putExtra(Intent.EXTRA_TEXT, locationLink+"\n\nExampleApps Applications\nGoogle play link:\n"+
													"https://play.google.com/store/apps/details?id=com.renvodex.findmyfriends"+
													"\nwebsite link:\n"+"apps.example");
					startActivity(Intent.createChooser(i, getString(R.string.en_settingsChooseEmailApp)));
				} else if (appLanguage==2) {
					i.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.el_parkingEmailSubject));
					i.putExtra(Intent.EXTRA_TEXT, locationLink+"\n\nExampleApps Applications\nGoogle play link:\n"+
													"https://play.google.com/store/apps/details?id=com.renvodex.findmyfriends"+
													"\nwebsite link:\n"+"apps.example");
					startActivity(Intent.createChooser(i, getString(R.string.el_settingsChooseEmailApp)));
				}
			}
		}
    }

    /**
     * Asks for optional notes, then saves either the current fix or the long-press point. A save
     * from the current fix with accuracy above 10 shows a warning instead of the saved toast. With
     * no point available, a toast appears only while location is on, because otherwise
     * getAvailableProvider(true) opens its own dialog.
     */
    public void showParkingNotesDialog(final boolean locationFromProvider,final LatLng parkingSpotLatLng){
		final Dialog parkingNotesDialog = new Dialog(FindMyFriendsParking.this);
		parkingNotesDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		parkingNotesDialog.setContentView(R.layout.custom_dialog_edit_text_layout);
		ImageView customDialogTopImageTmp = (ImageView) parkingNotesDialog.findViewById(R.id.customDialogTopImage);
		customDialogTopImageTmp.setImageResource(R.drawable.parking);
		String title = "";
		String message = "";
		String saveParkingSpot = "";
		if (appLanguage == 1) {
			title = getString(R.string.en_parkingParkingNotesTitle);
			message = getString(R.string.en_parkingParkingNotesText);
			saveParkingSpot = getString(R.string.en_parkingPark);
		} else if (appLanguage == 2) {
			title = getString(R.string.el_parkingParkingNotesTitle);
			message = getString(R.string.el_parkingParkingNotesText);
			saveParkingSpot = getString(R.string.el_parkingPark);
		}
		TextView newCanDateTitleTmp = (TextView) parkingNotesDialog.findViewById(R.id.customDialogTitle);
		newCanDateTitleTmp.setText(title);
		TextView newCanDateTextTmp = (TextView) parkingNotesDialog.findViewById(R.id.customDialogMessage);
		newCanDateTextTmp.setText(message);	
		// Keeps only letters, digits and space characters. This also keeps '-' out of the title,
		// so the stored spot still splits correctly.
		InputFilter filterSpecialCharacters = new InputFilter(){            
		    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend){
		        // An editable source is edited in place from the end backward, so each delete
		        // shifts only characters already checked. Returning the source puts that filtered
		        // text into the field.
		        if (source instanceof SpannableStringBuilder){
		        	SpannableStringBuilder sourceAsSpannableBuilder = (SpannableStringBuilder)source;
		        	for (int i = end - 1; i >= start ; i--) { 
		        		char currentChar = source.charAt(i);
		            	if (!Character.isLetterOrDigit(currentChar) && !Character.isSpaceChar(currentChar)){    
		            		sourceAsSpannableBuilder.delete(i,i+1); 
		            	}         
		            }   
		            return source; 
		        }else{
		            // Any other source is copied into a new string that holds only the allowed
		            // characters.
		            StringBuilder filteredStringBuilder = new StringBuilder();
		            for (int i = 0; i < end; i++){ 
		            	char currentChar = source.charAt(i);
		            	if (Character.isLetterOrDigit(currentChar) || Character.isSpaceChar(currentChar)){    
		            		filteredStringBuilder.append(currentChar); 
		            	}
		            }   
		            return filteredStringBuilder.toString(); 
		        }
		    }
		};
		final EditText parkingNotesEditText = (EditText) parkingNotesDialog.findViewById(R.id.customDialogEditText);
		parkingNotesEditText.setTypeface(appFonts);
		parkingNotesEditText.setGravity(Gravity.LEFT);
		// Single-line input, and the filter drops '\n', so the only newline in a title is the one
		// saveParkingSpot adds before the time.
		parkingNotesEditText.setInputType(InputType.TYPE_CLASS_TEXT );
		parkingNotesEditText.setFilters(new InputFilter[]{filterSpecialCharacters});
		final TextView positiveBtn = (TextView) parkingNotesDialog.findViewById(R.id.customDialogPositiveBtn);
		positiveBtn.setText(saveParkingSpot.toUpperCase());
		positiveBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				myLog(tag,0,"customDialogPositiveBtn button");
				parkingNotesDialog.dismiss();
				LatLng parkingSpot = null;
				// The position is read when the button is pressed, not when the dialog opened, so
				// a fix that arrived in between is used.
				if (locationFromProvider){
					parkingSpot = mPositionMarker.getPosition();
				} else {
					parkingSpot = parkingSpotLatLng;
				}
				if (parkingSpot == null) {
					if (getAvailableProvider(true)) {
						showToastText(getString(R.string.en_parkingNoLocation),getString(R.string.el_parkingNoLocation));
					}
				} else {
					saveParkingSpot(parkingSpot,parkingNotesEditText.getText().toString());
					if (locationFromProvider){
						// Uses the last fix's accuracy in meters: for example, 25 shows the
						// warning and 8 shows the saved toast.
						if (mPositionAccuracy>10){
							final Dialog warningDialog = new Dialog(FindMyFriendsParking.this);
							warningDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
							warningDialog.setContentView(R.layout.custom_dialog_layout);
							ImageView customDialogTopImageTmp = (ImageView) warningDialog.findViewById(R.id.customDialogTopImage);
							customDialogTopImageTmp.setImageResource(R.drawable.attention);		
							warningDialog.setCancelable(true);;
							String title = "";
							String message = "";
							if (appLanguage == 1) {
								title = getString(R.string.en_parkingSpotLowAccuracyTitle);
								message = getString(R.string.en_parkingSpotLowAccuracyText);
							} else if (appLanguage == 2) {
								title = getString(R.string.el_parkingSpotLowAccuracyTitle);
								message = getString(R.string.el_parkingSpotLowAccuracyText);
							}
							TextView newCanDateTitleTmp = (TextView) warningDialog.findViewById(R.id.customDialogTitle);
							newCanDateTitleTmp.setText(title);
							TextView newCanDateTextTmp = (TextView) warningDialog.findViewById(R.id.customDialogMessage);
							newCanDateTextTmp.setText(message);			
							final TextView positiveBtn = (TextView) warningDialog.findViewById(R.id.customDialogPositiveBtn);
							positiveBtn.setText("OK".toUpperCase());
							positiveBtn.setOnClickListener(new OnClickListener() {
								public void onClick(View v) {
									myLog(tag,0,"customDialogPositiveBtn button");
									warningDialog.dismiss();
								}
							});
							TextView negativeBtn = (TextView) warningDialog.findViewById(R.id.customDialogNegativeBtn);
							negativeBtn.setVisibility(View.INVISIBLE);
							TextView neutralBtn = (TextView) warningDialog.findViewById(R.id.customDialogNeutralBtn);
							neutralBtn.setVisibility(View.INVISIBLE);
							showMyDialog(FindMyFriendsParking.this,warningDialog);
						} else {
							showToastText(getString(R.string.en_parkingSpotSaved),getString(R.string.el_parkingSpotSaved));
						}
					} else {
						showToastText(getString(R.string.en_parkingSpotSaved),getString(R.string.el_parkingSpotSaved));
					}
					// Clears focus and hides the keyboard that the notes field raised.
					parkingNotesEditText.clearFocus();
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(parkingNotesEditText.getWindowToken(), 0);
				} 
			}
		});
		TextView negativeBtn = (TextView) parkingNotesDialog.findViewById(R.id.customDialogNegativeBtn);
		negativeBtn.setVisibility(View.INVISIBLE);
		TextView neutralBtn = (TextView) parkingNotesDialog.findViewById(R.id.customDialogNeutralBtn);
		neutralBtn.setVisibility(View.INVISIBLE);
		showMyDialog(FindMyFriendsParking.this,parkingNotesDialog);
    }
	
    /**
     * On API 19 and later, reads LOCATION_MODE. A missing setting leaves the mode at 0, the same
     * as LOCATION_MODE_OFF. Before 19, location counts as on when the allowed-providers string is
     * non-empty. With showDialog set and location off, it also opens the no-provider dialog.
     */
    public boolean getAvailableProvider(boolean showDialog) {
    	boolean locationEnabled = true;
    	if (Build.VERSION.SDK_INT >= 19) {
    		int locationMode = 0;
    		try {
    			locationMode = Settings.Secure.getInt(getContentResolver(), Settings.Secure.LOCATION_MODE);
    		} catch (Settings.SettingNotFoundException e) {
    			e.printStackTrace();
    		}
    		locationEnabled = (locationMode != Settings.Secure.LOCATION_MODE_OFF);	
    	} else{
    		String locationProviders = Settings.Secure.getString(getContentResolver(), 
    				Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
    		locationEnabled = !TextUtils.isEmpty(locationProviders);
    	}
    	if (!locationEnabled && showDialog) {
    		showNoProviderDialog();
    	}   
    	return locationEnabled;
    }
	    
    /**
     * Fills in and shows the single reused dialog unless it is already showing. Back cannot cancel
     * it, the first button opens system settings, and the second button only closes it.
     */
    public void showNoProviderDialog() {
    	if (noProviderDialog==null){
    		myLog(tag,2,"noProviderDialog is null!");
    	} else if (noProviderDialog.isShowing()){
    		myLog(tag,1,"noProviderDialog is already showing!");
    	} else {
	    	 noProviderDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
	    	 noProviderDialog.setContentView(R.layout.custom_dialog_layout);		    	
	    	 String title ="";
	    	 String message ="";
	    	 String showProviders = "";
	    	 String providersEnabled ="";
	    	 noProviderDialog.setCancelable(false);;
	    	 if (appLanguage == 1) {
	    		 title = getString(R.string.en_noProviderEnabledTitle);
	    		 message= getString(R.string.en_noProviderEnabledMsg);
	    		 showProviders = getString(R.string.en_showProviders);
	    		 providersEnabled = getString(R.string.en_providersEnabled);
	    	 } else if (appLanguage == 2) {
	    		 title = getString(R.string.el_noProviderEnabledTitle);
	    		 message= getString(R.string.el_noProviderEnabledMsg);
	    		 showProviders = getString(R.string.el_showProviders);	
	    		 providersEnabled = getString(R.string.el_providersEnabled);
	    	 }
	  		 // Turns on the indeterminate progress indicator that onCreate requested for this
	  		 // window.
	  		 setProgressBarIndeterminateVisibility(true);
	 		 TextView newCanDateTitleTmp = (TextView) noProviderDialog.findViewById(R.id.customDialogTitle);
	 		 newCanDateTitleTmp.setText(title);
	 		 TextView newCanDateTextTmp = (TextView) noProviderDialog.findViewById(R.id.customDialogMessage);
	 		 newCanDateTextTmp.setText(message);	
	 		 
	 		 TextView positiveBtn = (TextView) noProviderDialog.findViewById(R.id.customDialogPositiveBtn);
	 		 positiveBtn.setText(showProviders.toUpperCase());
	 		 positiveBtn.setOnClickListener(new OnClickListener() {
		    	 public void onClick(View v) {
		    		myLog(tag,0,"customDialogPositiveBtn button");
		    		noProviderDialog.dismiss();
				    Intent gpsOptionsIntent = new Intent(android.provider.Settings.ACTION_SETTINGS);
				    startActivity(gpsOptionsIntent);
		    	 }
	 		 });
	 		 TextView neutralBtn = (TextView) noProviderDialog.findViewById(R.id.customDialogNeutralBtn);
	 		 neutralBtn.setText(providersEnabled.toUpperCase());
	 		 neutralBtn.setOnClickListener(new OnClickListener() {
		    	 public void onClick(View v) {
		    		myLog(tag,0,"customDialogNegativeBtn button");
		    		noProviderDialog.dismiss();
		    	 }
	 		 });
	 		 TextView negativeBtn = (TextView) noProviderDialog.findViewById(R.id.customDialogNegativeBtn);
	 		 negativeBtn.setVisibility(View.INVISIBLE);
	 		 showMyDialog(FindMyFriendsParking.this,noProviderDialog);
    	}
    }

	/**
	 * Returns true only for ConnectionResult.SUCCESS. For other codes the error dialog is fetched
	 * and only checked for null to pick a log line.
	 */
	private boolean isGooglePlayServicesAvailable() {
		boolean result = false;
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		if (resultCode == ConnectionResult.SUCCESS) {
			myLog(tag, 0, "google play service is available");
			result = true;
		} else {
			Dialog dialog = GooglePlayServicesUtil.getErrorDialog(resultCode, this, 0);
			if (dialog!=null){
				myLog(tag, 2, "google play service is unavailable");	
			}
		}
		return result;
	}   
	
	/**
	 * Runs on any marker tap. It shows a message-only dialog, then starts a thread that reverse
	 * geocodes the marker's position every 500 ms. The loop ends when an address is found, the
	 * activity is destroyed or the dialog is closed. Returning false leaves the map's default
	 * marker tap behavior in place.
	 */
	private class MyMarkerClickListener implements GoogleMap.OnMarkerClickListener{
		@Override
		public boolean onMarkerClick(final Marker marker) {
			// The Geocoder uses the default locale, so the address text follows the device
			// language, not appLanguage.
			Geocoder geo = new Geocoder(getApplicationContext(), Locale
					.getDefault());
			final double tmpUserLat = marker.getPosition().latitude;
			final double tmpUserLon = marker.getPosition().longitude;
			final Dialog showSpotAddressDialog = new Dialog(FindMyFriendsParking.this);
			showSpotAddressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			showSpotAddressDialog.setContentView(R.layout.custom_dialog_message_only);
			ImageView customDialogTopImageTmp = (ImageView) showSpotAddressDialog.findViewById(R.id.customDialogTopImage);
			customDialogTopImageTmp.setImageResource(R.drawable.directions);
			String message = "";
			if (appLanguage == 1) {
				message = getString(R.string.en_friendListMapViewReceivingLocation);	
			} else if (appLanguage == 2) {
				message = getString(R.string.el_friendListMapViewReceivingLocation); 	
			}
			TextView newCanDateTextTmp = (TextView) showSpotAddressDialog
					.findViewById(R.id.customDialogMessage);
			newCanDateTextTmp.setText(message);
			showMyDialog(FindMyFriendsParking.this,showSpotAddressDialog);
			Runnable updateDetailsDialogRunnable = new Runnable() {
				public void run() {
					List<Address> addresses_;
					String geoAddress = "";
					do {
						try {
							addresses_ = geo.getFromLocation(tmpUserLat,
									tmpUserLon, 1);		
							// A null result becomes an empty list, so get(0) below throws
							// IndexOutOfBoundsException. That is caught, the waiting text is
							// restored and the loop tries again.
							if (addresses_ == null) {
								addresses_ = Collections.emptyList();
							}
							geoAddress = "";
							// The address joins up to four parts with newlines: the first address
							// line, locality, admin area and country, each skipped when null.
							if (addresses_.get(0).getAddressLine(0) != null){
								geoAddress = geoAddress + addresses_.get(0).getAddressLine(0);
							}
							if (addresses_.get(0).getLocality() != null){
								geoAddress = geoAddress+ "\n" + addresses_.get(0).getLocality();
							}
							if (addresses_.get(0).getAdminArea() != null){
								geoAddress = geoAddress+ "\n" +  addresses_.get(0).getAdminArea();
							}
							if (addresses_.get(0).getCountryName() != null){
								geoAddress = geoAddress+ "\n" +  addresses_.get(0).getCountryName();
							}
							if (geoAddress!=null) {
								final String shownAddress = geoAddress;
								runOnUiThread(new Runnable() {
									public void run() {
										TextView newCanDateTextTmp = (TextView) showSpotAddressDialog
										.findViewById(R.id.customDialogMessage);
										newCanDateTextTmp.setText(shownAddress);
									}
								});
							}
						} catch (IOException e) {
							// An IOException from the geocoder also restores the waiting text and
							// leads to a retry.
							runOnUiThread(new Runnable() {
								public void run() {
									String message ="";
									if (appLanguage == 1) {
										message = getString(R.string.en_friendListMapViewReceivingLocation);	
									} else if (appLanguage == 2) {
										message = getString(R.string.el_friendListMapViewReceivingLocation); 	
									}
									TextView newCanDateTextTmp = (TextView) showSpotAddressDialog
											.findViewById(R.id.customDialogMessage);
									newCanDateTextTmp.setText(message); 	
								}
							});
							e.printStackTrace();
						} catch (IndexOutOfBoundsException e) {
							runOnUiThread(new Runnable() {
								public void run() {
									String message ="";
									if (appLanguage == 1) {
										message = getString(R.string.en_friendListMapViewReceivingLocation);	
									} else if (appLanguage == 2) {
										message = getString(R.string.el_friendListMapViewReceivingLocation); 	
									}
									TextView newCanDateTextTmp = (TextView) showSpotAddressDialog
											.findViewById(R.id.customDialogMessage);
									newCanDateTextTmp.setText(message); 	
								}
							});
							e.printStackTrace();
						}
						try {
							// The 500 ms pause spaces out retries while the dialog stays open.
							Thread.sleep(500);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					} while ((geoAddress.length()==0) && 
							(!parkingActivityIsDestroyed) && showSpotAddressDialog.isShowing());
				};
			};
			Thread updateDetailsDialogThread = new Thread(
					updateDetailsDialogRunnable);
			updateDetailsDialogThread.start();
			//true: to cancel any default behavior
			return false;
		}    	
    }
    
   /////////////////////////////////////////////////////////////////////// Google Play Services Connection callbacks!!///////////////////////////////////////////////////////////////////////
	   
    @Override
	public void onConnected(Bundle arg0) {
		try{
			if (isGooglePlayServicesAvailable() && mGoogleApiClient !=null){
				// The null check on locationrequest means onConnected builds and requests it once per
				// activity instance; onResume requests it again after a pause. The interval is 1 s, and the priority
				// comes from the "locationRequestPolicy" setting, with high accuracy as the
				// default.
				if (mGoogleApiClient.isConnected() && locationrequest==null){
					myLog(tag,0,"onConnected(), locationClient started");
					locationrequest = LocationRequest.create();
					locationrequest.setInterval(1000);
					locationrequest.setFastestInterval(1000);
					locationrequest.setPriority(userSettings.getInt("locationRequestPolicy", LocationRequest.PRIORITY_HIGH_ACCURACY));
					LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, locationrequest, FindMyFriendsParking.this);
				}
			}
		}catch (SecurityException e){
			myLog(tag,0,"SecurityException 1");
			// A missing location permission shows up here as a SecurityException and brings up the
			// settings snackbar.
			locationPermissionSnackbar.show();
		}
	}

	public void onDisconnected() {
	}
	
	@Override
    public void onConnectionSuspended(int arg0) {
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {

	}
	
    /**
     * Stores the fix and its accuracy. The first fix creates a flat, centered user marker, zooms
     * to 12 and adds the accuracy circle. Every fix, including the first, then animates the marker
     * and circle.
     */
    @Override
    public void onLocationChanged(Location location) {
    	myLog(tag,0,"onLocationChanged, location = "+location);
		if (location!=null){
	    	LatLng loc = new LatLng(location.getLatitude(),location.getLongitude());
	    	mPositionAccuracy = location.getAccuracy(); 
    		mCurrentLocation = location;
    		// Only the first fix adds the marker and circle, so the circle already exists whenever
    		// animateMarker runs.
    		if (mPositionMarker==null){
				mPositionMarker = parkingMapViewTmp.addMarker(new MarkerOptions()
				.flat(true)
				.icon(
						BitmapDescriptorFactory
								.fromResource(R.drawable.user))
				.anchor(0.5f, 0.5f)
				.snippet("user")
				.title(userName)
				.position(
						new LatLng(location
								.getLatitude(),
								location
										.getLongitude())));
				//zoom camera to user location
				CameraPosition cameraPosition = new CameraPosition.Builder().target(new LatLng(location.getLatitude(),location.getLongitude()))
																			.zoom(12).build();
				parkingMapViewTmp.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition), 1500, null);	
				// A negative accuracy is clamped to 0 before it becomes the circle's radius.
				if (mPositionAccuracy<0){
					mPositionAccuracy = 0;
				}
				circle = parkingMapViewTmp.addCircle(new CircleOptions()
				.center(loc)
				.radius(mPositionAccuracy)
				.strokeColor(Color.BLUE)
				.fillColor(0x400000FF)
				.strokeWidth(0f));
			}
			animateMarker(mPositionMarker,location);
		}
	}  
    
	/**
	 * Moves the marker in a straight line from its current position and rotation to the fix and
	 * its bearing over 500 ms, one step per post. The circle jumps straight to the end point and
	 * takes the current accuracy on every step.
	 */
	public void animateMarker(final Marker marker, final Location location) {
		final Handler handler = new Handler();
		final long start = SystemClock.uptimeMillis();
		final LatLng startLatLng = marker.getPosition();
		final double startRotation = marker.getRotation();
		final long duration = 500;
		final LatLng endLatLng = new LatLng(location.getLatitude(),location.getLongitude());
		final Interpolator interpolator = new LinearInterpolator();

		handler.post(new Runnable() {
			@Override
			public void run() {
				long elapsed = SystemClock.uptimeMillis() - start;
				// LinearInterpolator returns its input, so t is the fraction of time elapsed. For
				// example, 250 ms gives 0.5 and puts the marker halfway.
				float t = interpolator.getInterpolation((float) elapsed / duration);
				double lng = t * location.getLongitude() + (1 - t)
						* startLatLng.longitude;
				double lat = t * location.getLatitude() + (1 - t)
						* startLatLng.latitude;
				float rotation = (float) (t * location.getBearing() + (1 - t)
						* startRotation);
				marker.setPosition(new LatLng(lat, lng));
				marker.setRotation(rotation);
				circle.setCenter(endLatLng);
				circle.setRadius(mPositionAccuracy);
				if (t < 1.0) {
					// Post again 16ms later.
					handler.postDelayed(this, 16);
				} 
			}
		});
	}
    
    /**
     * Shows the dialog only when the activity is not finishing and, on API 17 and later, not
     * destroyed. It then bounces the top image for 1000 ms if the layout has one.
     */
    public void showMyDialog(Context mContext, Dialog myDialog){
		if ((AppCompatActivity) mContext != null){
			if (!((AppCompatActivity) mContext).isFinishing()){
				if (Build.VERSION.SDK_INT >= 17) {
					if (!((AppCompatActivity) mContext).isDestroyed()){
						myDialog.show();
						if (myDialog.findViewById(R.id.customDialogTopImage) != null){
							YoYo.with(Techniques.Bounce).duration(1000)
					    	.playOn(myDialog.findViewById(R.id.customDialogTopImage));
						}
					}
				} else {
					myDialog.show();
					if (myDialog.findViewById(R.id.customDialogTopImage) != null){
						YoYo.with(Techniques.Bounce).duration(1000)
				    	.playOn(myDialog.findViewById(R.id.customDialogTopImage));
					}
				}
			}
		}
	}
    
	/**
	 * Builds the indefinite permission snackbar that onResume and onConnected show. Its action
	 * opens this app's details page in the system settings.
	 */
	public void fixLocationSnackbar(View masterLayout) {
		String snackBarMsg = "";
		String snackBarButtonTxt = "";
		if (appLanguage == 1) {
			snackBarMsg = getString(R.string.en_FmFneedsAccessToLocationSnackBarTitle);
			snackBarButtonTxt = getString(R.string.en_FmFneedsAccessToLocationSnackBarButtonText);
		} else if (appLanguage == 2) {
			snackBarMsg = getString(R.string.el_FmFneedsAccessToLocationSnackBarTitle);
			snackBarButtonTxt = getString(R.string.el_FmFneedsAccessToLocationSnackBarButtonText);
		}
		locationPermissionSnackbar = Snackbar
		.make(masterLayout, "",Snackbar.LENGTH_INDEFINITE);
		locationPermissionSnackbar.setAction(snackBarButtonTxt, new View.OnClickListener() {
			        @Override
			        public void onClick(View v) {
			        	Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
				                   Uri.fromParts("package", getPackageName(), null)
				           );
		                // A new task is needed because finishAffinity() then closes this activity
		                // and the ones below it in its task.
		                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		                startActivity(intent);
		                finishAffinity();
					}
		});
		locationPermissionSnackbar.setActionTextColor(Color.WHITE);
		View snackbarView = locationPermissionSnackbar.getView();	
		snackbarView.setBackgroundColor(Color.parseColor("#449def"));
		// Styles the snackbar's message view: white text, up to five lines, 16 dp size, and the
		// app font.
		TextView textView = (TextView) snackbarView.findViewById(R.id.snackbar_text);
		textView.setTextColor(Color.WHITE);
		textView.setMaxLines(5);
		textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
		textView.setTypeface(appFonts);
		locationPermissionSnackbar.setText(snackBarMsg);
	}
	
	/**
	 * On API 23 and later, returns false if coarse location, fine location, get-accounts or
	 * read-contacts is denied, logging the first denied one. Below 23 it always returns true.
	 */
	public boolean checkLocationPermissions(){
		boolean result = true;
		if (Build.VERSION.SDK_INT >= 23) {
            if(ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_DENIED){
            	myLog(tag,0,"checkPermissions, ACCESS_COARSE_LOCATION = false");
            	result = false;
            } else if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_DENIED){
            	myLog(tag,0,"checkPermissions, ACCESS_FINE_LOCATION = false");
            	result = false;
            } else if (ContextCompat.checkSelfPermission(this, Manifest.permission.GET_ACCOUNTS) == PackageManager.PERMISSION_DENIED){
            	myLog(tag,0,"checkPermissions, GET_ACCOUNTS = false");
            	result = false;
            } else if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_DENIED){
            	myLog(tag,0,"checkPermissions, READ_CONTACTS = false");
            	result = false;
        	}
		} 
        return result;
	}
	
	
	public void myLog(String myTag, int verbose, String msg) {
	}
    
}
