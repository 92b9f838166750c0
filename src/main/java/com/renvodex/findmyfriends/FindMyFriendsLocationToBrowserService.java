/*
 * Keeps sending the device's position to the app's server while a stored expiry time lies ahead,
 * as a foreground intent service with an ongoing status notification. onCreate builds one HTTP
 * client over a byte-counting connection manager and a keystore-backed SSL factory. onHandleIntent
 * reloads settings, connects the Google Play services client when settings allow it, and polls
 * every 2.5 seconds. Once connected, onConnected requests one-second fused updates. uploadPosition
 * sends each non-null fix on its own thread and raises newLocationAvailable so the polling loop
 * refreshes the notification. After expiry, updates are removed and the web location is cleared
 * with retries before the service stops.
 */
package com.renvodex.findmyfriends;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.telephony.TelephonyManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.plus.Plus;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.SocketTimeoutException;
import java.security.KeyStore;
import java.util.Calendar;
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

/**
 * The service itself is the target of both the API client's connection callbacks and its location
 * updates, so all location state lives in the fields below.
 */
public class FindMyFriendsLocationToBrowserService extends IntentService implements
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener {
    /* Client used to interact with Google APIs. */
    GoogleApiClient mGoogleApiClient;
    /**
     * Acts as the "updates requested" marker: onConnected builds a request only while this is
     * null, and the teardown sets it back to null so a later connection requests updates again.
     */
    LocationRequest locationrequest;
    /**
     * Reloaded from settings at the start of each onHandleIntent, defaulting to true. It decides
     * whether the API client is built at all and which rule set fixLocationProvider uses.
     */
    boolean googlePlayIsInstalled=true;

    /**
     * Both of these are static and assigned in onCreate, so getThreadSafeClient only works after
     * onCreate has run.
     */
    static BasicHttpParams params;
    static MeasuringClientConnManager conman;
    SchemeRegistry schreg;
    /**
     * The single client shared by uploadPosition and updateUserWebLocation. It carries the server
     * credentials set in onCreate.
     */
    DefaultHttpClient mainHttpClientForUpload;

    /**
     * Latest fix, written by onLocationChanged and read by the upload thread when it builds the
     * query.
     */
    float userAccuracy = 0;
    /**
     * Latitude and longitude are kept as integer microdegrees, degrees times one million.
     */
    int userLat = 0;
    int userLon = 0;

    LocationManager locationManager;
	Criteria criteria;
    boolean providerOK = true;

    FindMyFriendsDBAdapter db;

    SharedPreferences userSettings;
    SharedPreferences.Editor userSettingsEditor;

    String tag = "FindMyFriendsLocationToBrowserService";
    int appVersion = 35;
    String locationProvider = "";
    int appLanguage = 1; // 1 for English, 2 for Greek
    /**
     * Running byte total, last written in uploadPosition as the stored background total plus the
     * bytes of the latest response.
     */
    long consumedBytes = 0;
    String appVersionString = "";
    /**
     * Computed only in the loop's new-location branch, but read by each upload thread for its
     * status message. An upload uses whatever the last refresh stored; before any refresh it is 0,
     * which selects the few-seconds message.
     */
    long remainingMinutes = 0;
    /**
     * Static base URL assigned in onCreate. Both request builders keep its scheme and host and
     * replace its path.
     */
    static String finalAppDomain = "";

    private static final int MY_NOTIFICATION_ID = 1;   // Notification ID to cancel notification
    NotificationManager mNotificationManager;
    NotificationCompat.Builder mLocationToBrowserNotificationBuilder;
    
    int notificationId = 0;
    /**
     * Wall-clock milliseconds; the polling loop keeps running while this is not earlier than the
     * current time.
     */
    long locationToBrowserExpire = 0;
    
    String currentUserEmail = "";
    int currentApiVersion = 0;
    String userName= "";
    /**
     * Raised by uploadPosition and lowered by the polling loop, so each batch of fixes triggers
     * one notification refresh.
     */
    boolean newLocationAvailable = false;

    // Constructor
	public FindMyFriendsLocationToBrowserService() {	
		// IntentService uses this name for its worker thread, on which onHandleIntent runs.
		super("com.renvodex.findmyfriends.FindMyFriendsLocationToBrowserService");
	}

    /**
     * Every client made here shares the static connection manager and parameters, so connection
     * pooling and byte counts are common to all of them.
     */
    public static DefaultHttpClient getThreadSafeClient() {
        DefaultHttpClient client = new DefaultHttpClient(conman, params);
        return client;
    }

	@Override
	public void onCreate(){
		super.onCreate();

        // These are process-wide properties for the platform's URL connection classes. The Apache
        // client built below takes its settings from params.
        System.setProperty("http.keepAlive", "false");
        System.setProperty("https.keepAlive", "false");

        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_FINE);
        
        userSettings = getApplicationContext().getSharedPreferences("userSettings", MODE_PRIVATE);
		userSettingsEditor = userSettings.edit();

        // Connect and read timeouts of 60 seconds each, so a stalled upload or web location call
        // can block its thread for up to a minute per phase before the timeout exceptions caught
        // below are thrown.
        params = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(params, 60000);
        HttpConnectionParams.setSoTimeout(params, 60000);

        schreg = new SchemeRegistry();
        // Plain HTTP goes to port 80. HTTPS goes to port 443 through a factory that trusts only
        // the certificates in the bundled keystore.
        schreg.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        // newSslSocketFactory wraps any failure in an AssertionError, so a keystore that cannot be
        // loaded makes onCreate throw.
        schreg.register(new Scheme("https", newSslSocketFactory(), 443));
        conman = new MeasuringClientConnManager(params, schreg);

        finalAppDomain = "https://app.example";
        // DefaultHttpClient offers these credentials when the server answers with an
        // authentication challenge.
        final UsernamePasswordCredentials creds = new UsernamePasswordCredentials("findmyfriends", "API_PASSWORD");
        mainHttpClientForUpload = getThreadSafeClient();
        // The credentials go only to the app's own host on the https port.
        mainHttpClientForUpload.getCredentialsProvider().setCredentials(new AuthScope(Uri.parse(finalAppDomain).getHost(), 443), creds);
        
    	db = FindMyFriendsMainApplication.getDatabaseHelper();

        // Put notification into the notification tray
        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The builder is kept in a field and reused for every later notify. Icon, text and style
        // set in the loop persist into later builds until overwritten.
        mLocationToBrowserNotificationBuilder = new NotificationCompat.Builder(getApplicationContext());
        mLocationToBrowserNotificationBuilder.setSmallIcon(R.drawable.service_notification_ok);
        mLocationToBrowserNotificationBuilder.setContentTitle("Find My Friends");
        mLocationToBrowserNotificationBuilder.setOngoing(true);

        Intent notificationIntent = new Intent(getApplicationContext(), FindMyFriendsLocationToBrowser.class);
        // With these flags, tapping the notification brings an existing activity instance to the
        // top instead of stacking a new one.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent notificationPendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        Notification myLocationToBrowserNotification = mLocationToBrowserNotificationBuilder.build();
        myLocationToBrowserNotification.flags |= Notification.FLAG_NO_CLEAR; // Make sure this notification cannot be cleared (swiped out)
        // The content intent is set before the foreground build below, so the posted notification
        // opens the activity when tapped.
        mLocationToBrowserNotificationBuilder.setContentIntent(notificationPendingIntent);

        // lets make this unique by using the current time (make sure using the same value when calling cancel(int) function)
        long locationToBrowserNotificationId = System.currentTimeMillis();
        // The id is stored so that each notify in onHandleIntent reuses it and replaces the
        // foreground notification instead of posting a second one. The cast to int keeps only the
        // low 32 bits, and the loop applies the same cast, so both sides get the same number.
        userSettingsEditor.putLong("locationToBrowserNotificationId", locationToBrowserNotificationId);
        userSettingsEditor.commit();

        // Make this Service a forground Service in order to avoid being killed when there are few memory available
        startForeground((int)locationToBrowserNotificationId, mLocationToBrowserNotificationBuilder.build());
	}

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {    	
        // The superclass queues the intent for onHandleIntent on the worker thread.
        super.onStartCommand(intent,startId,startId);
        
        // Restart service in case it is killed
        return START_STICKY;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Settings are re-read for every intent, so values changed by other parts of the app take
        // effect on the next start.
        googlePlayIsInstalled = userSettings.getBoolean("googlePlayIsInstalled", true);
    	appLanguage = userSettings.getInt("appLanguage", 1); // 1 for English, 2 for Greek
        currentUserEmail = userSettings.getString("currentUserEmail","");
        appVersionString = String.valueOf(userSettings.getInt("appVersion", 0));
        currentApiVersion = Build.VERSION.SDK_INT;
        userName = userSettings.getString("userName", "");

        providerOK = getAvailableProvider();
        // Create an instance of GoogleAPIClient.
        if (googlePlayIsInstalled && mGoogleApiClient == null) {
            mGoogleApiClient = new GoogleApiClient.Builder(this)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(LocationServices.API)
                    .addApi(Plus.API)
                    .addScope(Plus.SCOPE_PLUS_LOGIN)
                    .build();
        }
        // connect returns at once and onConnected arrives later. The loop below starts without
        // waiting. When Play services are off in settings, no fixes arrive and the loop only
        // reports connection problems.
        if (googlePlayIsInstalled && !mGoogleApiClient.isConnected()) {
            // Initiate connection to the Google Play services APIs.
            mGoogleApiClient.connect();
        }

        appVersion = userSettings.getInt("appVersion", 35);

        String locationToBrowserStr = "";

        // Read once before the loop. Inside, the field is refreshed only when a new location has
        // arrived, so an expiry changed elsewhere is seen by the loop condition only after the
        // next fix.
        locationToBrowserExpire = userSettings.getLong("locationToBrowserExpire", 0);
        myLog(tag,0,"starting, locationToBrowserExpire = "+locationToBrowserExpire);
        // A do-while, so the body runs once even when the stored expiry has already passed.
        do {
            if (newLocationAvailable) { // if new location is available then update notification immediately
                newLocationAvailable = false;

                locationToBrowserExpire = userSettings.getLong("locationToBrowserExpire",0);
                // Integer division truncates toward zero, and the +1 rounds up. For example,
                // 150,000 ms left gives 2 + 1 = 3 minutes, and 30,000 ms left gives 0 + 1 = 1.
                // 30,000 ms past expiry gives 0 + 1 = 1.
                remainingMinutes = ((locationToBrowserExpire - System.currentTimeMillis()) / 60000) + 1;
                // The priority is: no internet shows the warning icon; otherwise a slow link shows
                // the slow icon; only a fast link shows the remaining time.
                if (!checkInternetConnection()) { // no Internet connection available
                    mLocationToBrowserNotificationBuilder.setSmallIcon(R.drawable.service_notification_warning);
                    if (appLanguage == 1) locationToBrowserStr = getString(R.string.en_noInternet);
                    else if (appLanguage == 2) locationToBrowserStr = getString(R.string.el_noInternet);
                }
                else { // we have Internet connection
                    if (isConnectedFast(getApplicationContext())) { // connection speed is OK
                        // A value above 1 needs at least 60,000 ms left. Exactly 60,000 ms gives 1
                        // + 1 = 2 and shows "2'", while 59,999 ms falls to the few-seconds text.
                        if (remainingMinutes>1) {
                            mLocationToBrowserNotificationBuilder.setSmallIcon(R.drawable.service_notification_ok);
                            if (appLanguage == 1)
                                locationToBrowserStr = getString(R.string.en_MapViewLocationToBrowserNotificationText) + " " + remainingMinutes + "'";
                            else if (appLanguage == 2)
                                locationToBrowserStr = getString(R.string.el_MapViewLocationToBrowserNotificationText) + " " + remainingMinutes + "'";
                        } else { // remainingMinutes <= 1
                            mLocationToBrowserNotificationBuilder.setSmallIcon(R.drawable.service_notification_time);
                            if (appLanguage == 1)
                                locationToBrowserStr = getString(R.string.en_MapViewLocationToBrowserNotificationFewSecsText);
                            else if (appLanguage == 2)
                                locationToBrowserStr = getString(R.string.el_MapViewLocationToBrowserNotificationFewSecsText);
                        }
                    } else { // connection speed is not OK
                        mLocationToBrowserNotificationBuilder.setSmallIcon(R.drawable.service_notification_slow);
                        if (appLanguage == 1)
                            locationToBrowserStr = getString(R.string.en_locationToBrowserPoorConnection);
                        else if (appLanguage == 2)
                            locationToBrowserStr = getString(R.string.el_locationToBrowserPoorConnection);
                    }
                }
                // BigTextStyle is applied only from Jelly Bean onward. Both branches set the
                // content text, so the collapsed view shows it too.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    mLocationToBrowserNotificationBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(locationToBrowserStr));
                    mLocationToBrowserNotificationBuilder.setContentText(locationToBrowserStr);
                } else { // older API versions must include the text without styling
                    mLocationToBrowserNotificationBuilder.setContentTitle("Find My Friends");
                    mLocationToBrowserNotificationBuilder.setContentText(locationToBrowserStr);
                }
                // The id stored in onCreate, read back so this notify replaces the foreground
                // notification.
                long locationToBrowserNotificationId = userSettings.getLong("locationToBrowserNotificationId", 0);
                mNotificationManager.notify((int) locationToBrowserNotificationId, mLocationToBrowserNotificationBuilder.build());
            } else { // there is no new location value, only report connection problems
                if (!checkInternetConnection()) {
                    mLocationToBrowserNotificationBuilder.setSmallIcon(R.drawable.service_notification_warning);
                    if (appLanguage == 1) locationToBrowserStr = getString(R.string.en_noInternet);
                    else if (appLanguage == 2) locationToBrowserStr = getString(R.string.el_noInternet);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        mLocationToBrowserNotificationBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(locationToBrowserStr));
                        mLocationToBrowserNotificationBuilder.setContentText(locationToBrowserStr);
                    } else { // older API versions must include the text without styling
                        mLocationToBrowserNotificationBuilder.setContentTitle("Find My Friends");
                        mLocationToBrowserNotificationBuilder.setContentText(locationToBrowserStr);
                    }
                    long locationToBrowserNotificationId = userSettings.getLong("locationToBrowserNotificationId", 0);
                    mNotificationManager.notify((int) locationToBrowserNotificationId, mLocationToBrowserNotificationBuilder.build());
                }
                else {
                    if (!isConnectedFast(getApplicationContext())) { // Connection speed is poor
                        mLocationToBrowserNotificationBuilder.setSmallIcon(R.drawable.service_notification_slow);
                        if (appLanguage == 1) locationToBrowserStr = getString(R.string.en_locationToBrowserPoorConnection);
                        else if (appLanguage == 2) locationToBrowserStr = getString(R.string.el_locationToBrowserPoorConnection);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            mLocationToBrowserNotificationBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(locationToBrowserStr));
                            mLocationToBrowserNotificationBuilder.setContentText(locationToBrowserStr);
                        } else { // older API versions must include the text without styling
                            mLocationToBrowserNotificationBuilder.setContentTitle("Find My Friends");
                            mLocationToBrowserNotificationBuilder.setContentText(locationToBrowserStr);
                        }
                        long locationToBrowserNotificationId = userSettings.getLong("locationToBrowserNotificationId", 0);
                        mNotificationManager.notify((int) locationToBrowserNotificationId, mLocationToBrowserNotificationBuilder.build());
                    }
                }
            }
            // wait 2.5 seconds before checking again
            try {
                // The polling interval. It also bounds how long after expiry the loop keeps
                // running: up to 2.5 seconds plus the time one pass takes.
                Thread.sleep(2500);
            } catch (InterruptedException e1) {
                e1.printStackTrace();
            }

        } while (locationToBrowserExpire >= System.currentTimeMillis());

        // disconnect location services
        if(googlePlayIsInstalled && mGoogleApiClient != null){
            if (mGoogleApiClient.isConnected()) {
                try {
                    // Updates are removed before disconnecting, so no callback arrives for this
                    // listener after teardown.
                    LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient,this);
                } catch (SecurityException e) {
                    myLog(tag,1,"onConnected, SecurityException 2");
                }
                mGoogleApiClient.disconnect();
                // Clearing the request lets the next onConnected request updates again.
                locationrequest = null;
                myLog(tag, 0, "mGoogleApiClient disconnected");
            }
        }

        // The expiry is re-read from settings rather than taken from the field. If it was extended
        // after the loop ended, teardown is skipped and the handler just returns.
        if (userSettings.getLong("locationToBrowserExpire",0) < System.currentTimeMillis() ) { // time to quit service
            boolean webLocationServiceDisabled;
            // There is no retry limit. Each pass sends "-" and stops only when the server reports
            // success. Without internet, updateUserWebLocation fails at once and the loop repeats
            // every half second; with internet, each attempt can block for the client timeouts.
            while (true) {
                webLocationServiceDisabled = updateUserWebLocation("-");
                // retry every 0.5 seconds until the web location is cleared
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                }
                if (webLocationServiceDisabled) break;
            }
            myLog(tag, 0, "webLocationServiceDisabled = " + webLocationServiceDisabled);
            // Stored so other components can see that the browser session has been shut down.
            userSettingsEditor.putBoolean("webLocationServiceDisabled", true);
            userSettingsEditor.commit();
            // Passing true also removes the ongoing notification before the service stops.
            stopForeground(true); // Stop "forground" mode
            stopSelf();
        }
        myLog(tag,0,"DONE");
    }

    @Override
    public void onLocationChanged(Location loc) {
        // Upload the new location
        if (loc != null) {
            double lat = loc.getLatitude();
            double lng = loc.getLongitude();
            // Degrees become integer microdegrees, with the cast truncating toward zero. For
            // example, 37.9838 becomes 37983800 and -23.55 becomes -23550000. The full ±180 degree
            // range fits in an int.
            userLat = (int) (lat * 1E6);
            userLon = (int) (lng * 1E6);
            userAccuracy = loc.getAccuracy();
            // Derives a provider label from the accuracy just stored.
            locationProvider = fixLocationProvider();
            myLog(tag, 0, "locationClient: userLat = " + userLat + ", userLon = " + userLon + ", userAccuracy = " + userAccuracy);

            // Each fix starts its own upload thread. At the one-second interval requested in
            // onConnected, that is about one upload per second.
            uploadPosition();

        }
        else myLog(tag, 0, "locationClient: loc = null");
    }

    @Override
    public void onConnectionFailed(ConnectionResult arg0) {
    }

    @Override
    public void onConnected(Bundle arg0) {
        try {

            // Get location
            if (googlePlayIsInstalled && mGoogleApiClient != null) {
                // The null check means updates are requested only once per connection.
                if (mGoogleApiClient.isConnected() && locationrequest == null) {
                    locationrequest = LocationRequest.create();
                    // Interval and fastest interval are both one second, and the zero displacement
                    // delivers fixes even when the device has not moved.
                    locationrequest.setInterval(1000); // 1 second, in milliseconds
                    locationrequest.setFastestInterval(1000); // 1 second, in milliseconds
                    locationrequest.setSmallestDisplacement(0);
                    // The priority comes from settings and defaults to high accuracy.
                    locationrequest.setPriority(userSettings.getInt("locationRequestPolicy", LocationRequest.PRIORITY_HIGH_ACCURACY));
                    LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, locationrequest, this);
                }
            }
        } catch (SecurityException e) {
            // locationrequest was assigned before the call threw, so later onConnected callbacks
            // skip the request until teardown resets it.
            myLog(tag,1,"onConnected, SecurityException 1");
            // This call blocks for 5 seconds, so it runs on its own thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    showErrorPermissionsNotification(); // show location permission error notification
                }
            }).start();
        }
    }

    public void onDisconnected( ) {
        myLog(tag,0,"onDisconnected");
    }

	/**
	 * Returns true unless the system location mode is off. If the setting is missing, mode stays
	 * 0, which equals LOCATION_MODE_OFF, and the result is false.
	 */
	public boolean getAvailableProvider(){
        boolean providerOKTest = false;
        // location is available unless the location mode is off
        int mode = 0;
        try {
            mode = Settings.Secure.getInt(getContentResolver(), Settings.Secure.LOCATION_MODE);
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }
        if (mode != Settings.Secure.LOCATION_MODE_OFF) {
            providerOKTest = true;
        }
        return providerOKTest;
    }

    /**
     * Returns true when Wi-Fi or mobile is connected. It returns false when neither is available,
     * when neither is connected, or when either getNetworkInfo call returns null, because the
     * dereference then throws and the catch reports no internet.
     */
    public boolean checkInternetConnection() {
        try {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfoWifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            NetworkInfo networkInfoMobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            if ( !(networkInfoWifi.isAvailable()) && !(networkInfoMobile.isAvailable()) ) {
                myLog(tag,2,"no internet available 1");
                return false;
            } else if (!(networkInfoWifi.isConnected()) && !(networkInfoMobile.isConnected()) ) {
                myLog(tag,2,"no internet available 2");
                return false;
            }
        } catch(NullPointerException e) {
            myLog(tag,2,"no internet available 3");
            return false;
        }
        return true;
    }

    /**
     * The flag is raised before the upload thread starts, so the polling loop refreshes the
     * notification whether or not the upload later succeeds.
     */
    public void uploadPosition() {
        // Create thread to upload data to server
        // send the current position to upload_location_to_browser.php
        Runnable uploadNetworkRelatedPositionRunnable = new Runnable() {
            @Override
            public void run() {
                Uri.Builder b = Uri.parse(finalAppDomain).buildUpon();
                // The path includes the version number read from settings. An unset version yields
                // "v0".
                b.path("/findmyfriends/v"+appVersionString+"/upload_location_to_browser.php");
                b.appendQueryParameter("userDomainId", currentUserEmail); // send email for now
                // Both values are integer microdegrees joined by a comma, for example
                // "37983800,23727500".
                b.appendQueryParameter("userLatLon",userLat+","+userLon);
                String tmpUserStatusMsg="";
                // Uses the same more-than-one-minute rule as the notification, with the
                // remainingMinutes left by the last refresh.
                if (remainingMinutes>1) {
                    if (appLanguage == 1)
                        tmpUserStatusMsg= getString(R.string.en_locationToBrowserWillStopIn) + " " + remainingMinutes + "'";
                    else if (appLanguage == 2)
                        tmpUserStatusMsg= getString(R.string.el_locationToBrowserWillStopIn) + " " + remainingMinutes + "'";
                } else {
                    if (appLanguage == 1)
                        tmpUserStatusMsg= getString(R.string.en_locationToBrowserWillStopInFewSecs);
                    else if (appLanguage == 2)
                        tmpUserStatusMsg= getString(R.string.el_locationToBrowserWillStopInFewSecs);
                }
                b.appendQueryParameter("userStatusMsg", tmpUserStatusMsg);
                b.appendQueryParameter("appVersion", appVersionString);
                b.appendQueryParameter("userLocationProvider", locationProvider);
                b.appendQueryParameter("userAccuracy", String.valueOf(userAccuracy));
                b.appendQueryParameter("userDestination", "0,0"); // for now send 0,0 as destination latitude,longitude
                // The request carries the current wall-clock milliseconds, so the server sees when
                // each fix was sent.
                b.appendQueryParameter("timestamp", String.valueOf(System.currentTimeMillis()));
                String urlParams = b.build().toString();
                HttpGet req = new HttpGet(urlParams);

                try {
                    HttpResponse response = mainHttpClientForUpload.execute(req);
                    response.getEntity();

                    // Consuming the content releases this response's connection, which stores its
                    // received count in the manager. The lock keeps other uploads from replacing
                    // that count or the stored total before it is added.
                    synchronized (FindMyFriendsLocationToBrowserService.this) {
                        response.getEntity().consumeContent();
                        // The count stays -1 until the first connection is released, so the check
                        // skips adding when nothing has been measured. For example, a stored total
                        // of 5,000 plus an 800-byte response stores 5,800.
                        long receivedBytes = conman.getReceivedBytes();
                        if (receivedBytes > 0) {
                            consumedBytes = receivedBytes + userSettings.getLong("backgroundBytes", 0);
                            userSettingsEditor.putLong("backgroundBytes", consumedBytes);
                            userSettingsEditor.commit();
                        }
                    }
                }
                catch (ClientProtocolException e) {
                    myLog(tag,2,"uploadNetworkRelatedPosition, ClientProtocolException");
                    e.printStackTrace();
                }
                catch (ConnectTimeoutException e) {
                    myLog(tag,2,"uploadNetworkRelatedPosition, ConnectTimeoutException");
                    e.printStackTrace();
                }
                catch (SocketTimeoutException e) {
                    myLog(tag,2,"uploadNetworkRelatedPosition, SocketTimeoutException");
                    e.printStackTrace();
                }
                catch (IOException e) {
                    myLog(tag,2,"uploadNetworkRelatedPosition, IOException");
                    e.printStackTrace();
                }
                catch(IllegalArgumentException e) {
                    myLog(tag,2,"uploadNetworkRelatedPosition, IllegalArgumentException");
                    e.printStackTrace();
                }
                catch(NullPointerException e) {
                    myLog(tag,2,"uploadNetworkRelatedPosition, NullPointerException");
                    e.printStackTrace();
                }
                catch(IllegalStateException e) {
                    myLog(tag,2,"uploadNetworkRelatedPosition, IllegalStateException");
                    e.printStackTrace();
                }
            }
        };
        newLocationAvailable = true;
        Thread uploadNetworkRelatedPositionThread = new Thread(uploadNetworkRelatedPositionRunnable);
        uploadNetworkRelatedPositionThread.start();
    }

    /**
     * With Play services, the label follows accuracy in metres: 5 gives "gps", 40 gives "wifi" and
     * 150 gives "3g". Without them, only the exact values 33, 50, 66 and 99 map to a label other
     * than the default "wifi".
     */
    public String fixLocationProvider() {
        // This local shadows the field of the same name. The caller assigns the returned value to
        // the field.
        String locationProvider = "wifi";

        if (googlePlayIsInstalled) { // set provider according to the current accuracy
            if (userAccuracy < 10) locationProvider = "gps";
            else if (userAccuracy >= 10 && userAccuracy < 100) locationProvider = "wifi";
            else if (userAccuracy >= 100) locationProvider = "3g";
            else locationProvider = "wifi";
        }
        else { // google play is not installed, set provider according to fixed accuracy values
            if (userAccuracy == 33) locationProvider = "3g";
            else if (userAccuracy == 66 || userAccuracy == 50) locationProvider = "wifi";
            else if (userAccuracy == 99) locationProvider = "gps";
            else locationProvider = "wifi";
        }
        return locationProvider;
    }

	@Override
    public IBinder onBind(Intent intent) {
    	myLog(tag,0,"onBind");
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return mAllowRebind;
    }

    @Override
    public void onRebind(Intent intent) {
    }

    @Override
    public void onDestroy() {
    	super.onDestroy();
    }

    IBinder mBinder;      // interface for clients that bind
    boolean mAllowRebind; // indicates whether onRebind should be used
    
    int mStartMode;       // indicates how to behave if the service is killed

    /**
     * Holds the byte counts of only the most recently released connection, in one slot shared by
     * all threads. A concurrent release overwrites it, which is why uploadPosition reads it under
     * a lock.
     */
    public class MeasuringClientConnManager extends ThreadSafeClientConnManager {

        /**
         * -1 means no connection has been released yet.
         */
        private long mReceivedBytes = -1;
        private long mSentBytes = -1;

        public MeasuringClientConnManager(HttpParams params, SchemeRegistry schreg) {
            super(params, schreg);
        }

        @Override
        public void releaseConnection(ManagedClientConnection conn, long validDuration, TimeUnit timeUnit) {
            try {
                // Counts are read and then reset before the connection goes back to the pool, so
                // the next release reports only the bytes since this one.
                HttpConnectionMetrics metrics = conn.getMetrics();
                this.mReceivedBytes = metrics.getReceivedBytesCount();
                this.mSentBytes = metrics.getSentBytesCount();
                metrics.reset();
                super.releaseConnection(conn, validDuration, timeUnit);
            } catch (NullPointerException e) {
                myLog(tag,2,"releaseConnection, NullPointerException error");
            }
        }

        public long getReceivedBytes() {
            return mReceivedBytes;
        }
        public long getSentBytes() {
            return mSentBytes;
        }
    }
    
    /**
     * Builds an HTTPS socket factory whose trust store is the BKS keystore in the raw resource.
     * The finally block closes the stream even when loading fails. Any exception, such as a
     * missing resource or a wrong keystore password, becomes an unchecked AssertionError.
     */
    private SSLSocketFactory newSslSocketFactory() {
        try {
        	// Get an instance of the Bouncy Castle KeyStore format
        	KeyStore trusted = KeyStore.getInstance("BKS");
        	// Get the raw resource, which contains the keystore with your trusted certificates (root and any intermediate certs)
 
        	InputStream in = getResources().openRawResource(R.raw.fmfkeystore2045);
        	try {
        	// Initialize the keystore with the provided trusted certificates
        		// Provide the password of the keystore
        		trusted.load(in, "KEYSTORE_PASSWORD".toCharArray());
        	} finally {
        		in.close();
        	}

            SSLSocketFactory sf = new SSLSocketFactory(trusted);
        	// Strict checking requires the server certificate's name to match the requested host.
        	sf.setHostnameVerifier(SSLSocketFactory.STRICT_HOSTNAME_VERIFIER);
        	return sf;
        } 
        catch (  Exception e ) {
        	throw new AssertionError(e);
        }
    }  
    
    /**
     * Sets the user's web location on the server and returns true only when the first line of the
     * response is JSON whose "error" field is 0. A "-1" or any other code returns false, as does
     * any caught exception. On success, the value sent is also stored as webSessionIdStr.
     */
    public boolean updateUserWebLocation(String webLocationValue) {
    	
    	Uri.Builder b = Uri.parse(finalAppDomain).buildUpon();
    	b.path("/findmyfriends/v"+appVersionString+"/update_gcm_user_web_location.php");
    	b.appendQueryParameter("userEmail", currentUserEmail);
    	b.appendQueryParameter("webLocationValue", webLocationValue);
    	String urlParams = b.build().toString();

        // The URL is built before this check, but no request is sent without a connection, and the
        // caller's retry loop just tries again.
        if (!checkInternetConnection()) { // no Internet connection
            myLog(tag,0,"updateUserWebLocation, abort download 1");
            return false;
        } else { // we have Internet connection
            // get json data from update_gcm_user_web_location.php and process them
            try {
                HttpGet req = new HttpGet(urlParams);
                HttpResponse response = mainHttpClientForUpload.execute(req);

                BufferedReader rd = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
                // Only the first line of the body is parsed as JSON.
                String respData = rd.readLine();

                response.getEntity();
                // Consuming the rest of the body releases the connection to the manager, which
                // also records its byte counts.
                response.getEntity().consumeContent();

                JSONObject jSonObj = new JSONObject(respData);
                // getString throws a JSONException when the key is absent, which the catch below
                // turns into false.
                String userData = jSonObj.getString("error");

                if (userData != null) {
                    if ( Integer.valueOf(userData) == 0) {
                        myLog(tag,0,"updateUserWebLocation, web location updated!");
                        userSettingsEditor.putString("webSessionIdStr", webLocationValue);
                        userSettingsEditor.commit();
                        return true;
                    } else if ( Integer.valueOf(userData) == -1) {
                        myLog(tag,2,"updateUserWebLocation, error = -1, name update failed!");
                        return false;
                    } else {
                        myLog(tag,2,"updateUserWebLocation, other error, name update failed!");
                        return false;
                    }
                }
            }
            catch (JSONException e) {
                myLog(tag,2,"updateUserWebLocation, JSONException");
                e.printStackTrace();
            }
            catch (ClientProtocolException e) {
                myLog(tag,2,"updateUserWebLocation, ClientProtocolException");
                e.printStackTrace();
            }
            catch (ConnectTimeoutException e) {
                myLog(tag,2,"updateUserWebLocation, ConnectTimeoutException");
                e.printStackTrace();
            }
            catch (SocketTimeoutException e) {
                myLog(tag,2,"updateUserWebLocation, SocketTimeoutException");
                e.printStackTrace();
            }
            catch (IOException e) {
                myLog(tag,2,"updateUserWebLocation, IOException");
                e.printStackTrace();
            }
            catch(NullPointerException e) {
                myLog(tag,2,"updateUserWebLocation, NullPointerException");
                e.printStackTrace();
            }
            catch(IllegalStateException e) {
                myLog(tag,2,"updateUserWebLocation, IllegalStateException");
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Returns the active network. This may be null when nothing is active, which isConnectedFast
     * checks for.
     */
    public NetworkInfo getNetworkInfo(Context context){
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo();
    }

    /**
     * True only for an active, connected network that isConnectionFast accepts.
     */
    public boolean isConnectedFast(Context context){
        NetworkInfo info = getNetworkInfo(context);
        return (info != null && info.isConnected() && isConnectionFast(info.getType(),info.getSubtype()));
    }

    /**
     * Wi-Fi always counts as fast. Mobile subtypes are judged by the rough speeds noted beside
     * each case, and any other network type is slow.
     */
    public boolean isConnectionFast(int type, int subType){
        if(type==ConnectivityManager.TYPE_WIFI){
            return true;
        }else if(type==ConnectivityManager.TYPE_MOBILE){
            switch(subType){
                case TelephonyManager.NETWORK_TYPE_1xRTT:
                    return false; // ~ 50-100 kbps
                case TelephonyManager.NETWORK_TYPE_CDMA:
                    return false; // ~ 14-64 kbps
                case TelephonyManager.NETWORK_TYPE_EDGE:
                    return false; // ~ 50-100 kbps
                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                    return true; // ~ 400-1000 kbps
                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                    return true; // ~ 600-1400 kbps
                case TelephonyManager.NETWORK_TYPE_GPRS:
                    return false; // ~ 100 kbps
                case TelephonyManager.NETWORK_TYPE_HSDPA:
                    return true; // ~ 2-14 Mbps
                case TelephonyManager.NETWORK_TYPE_HSPA:
                    return true; // ~ 700-1700 kbps
                case TelephonyManager.NETWORK_TYPE_HSUPA:
                    return true; // ~ 1-23 Mbps
                case TelephonyManager.NETWORK_TYPE_UMTS:
                    return true; // ~ 400-7000 kbps
                // these types are only treated as fast on API level 11 and higher
                case TelephonyManager.NETWORK_TYPE_EHRPD: // ~ 1-2 Mbps
                case TelephonyManager.NETWORK_TYPE_HSPAP: // ~ 10-20 Mbps
                case TelephonyManager.NETWORK_TYPE_LTE: // ~ 10+ Mbps
                    return currentApiVersion >= 11;
                case TelephonyManager.NETWORK_TYPE_EVDO_B:
                    return true; // ~ 5 Mbps
                case TelephonyManager.NETWORK_TYPE_IDEN:
                    return false; // ~25 kbps
                // Unknown
                case TelephonyManager.NETWORK_TYPE_UNKNOWN:
                // Unknown and unlisted subtypes count as slow.
                default:
                    return false;
            }
        }else{
            return false;
        }
    }

    /**
     * The body is empty, so every call in this class, whatever its severity of 0, 1 or 2, has no
     * effect.
     */
    public void myLog(String tag,int severity,String msg) {
        // logging is disabled
    }
    
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Runs when the app's task is removed from the recent-apps list.
        myLog(tag,2,"onTaskRemoved");
        
        // restart service after one second
        Intent restartService = new Intent(getApplicationContext(), this.getClass());
        restartService.setPackage(getPackageName());
        // FLAG_ONE_SHOT lets the pending intent be used once. Request code 1 keeps it apart from
        // other pending intents for this service.
        PendingIntent restartServicePI = PendingIntent.getService(getApplicationContext(), 1, restartService, PendingIntent.FLAG_ONE_SHOT);
        AlarmManager alarmService = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
        Calendar cal = Calendar.getInstance();
        // RTC alarms do not wake a sleeping device. From API 23 the allow-while-idle variant can
        // fire during idle mode. On API 19 to 22, setExact keeps the one-second timing, and below
        // 19 plain set is already exact.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) { // API 23+
            alarmService.setExactAndAllowWhileIdle(AlarmManager.RTC, cal.getTimeInMillis() + (1000), restartServicePI);
        } else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT && android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M) { // API 19+
            alarmService.setExact(AlarmManager.RTC, cal.getTimeInMillis() + (1000), restartServicePI);
        } else { // API < 19
            alarmService.set(AlarmManager.RTC, cal.getTimeInMillis() + (1000), restartServicePI);
        }

    }

    @Override
    public void onConnectionSuspended(int i) {
    }

    /**
     * Posts a permission warning under id 100, sleeps five seconds, then cancels it. The caller's
     * thread is blocked for that time. A language code other than 1 or 2 leaves the text empty.
     */
    public void showErrorPermissionsNotification() {
        final int MY_NOTIFICATION_ID = 100;
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Cancelling first replaces any earlier warning still showing under the same id.
        mNotificationManager.cancel(MY_NOTIFICATION_ID);
        String tmpNotificationText="";
        if (appLanguage == 1) tmpNotificationText = getString(R.string.en_notificationCheckPermissions);
        else if (appLanguage == 2) tmpNotificationText = getString(R.string.el_notificationCheckPermissions);
        int notificationIcon = R.drawable.block;
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
                .setContentTitle("Find My Friends")
                .setContentText(tmpNotificationText)
                .setSmallIcon(notificationIcon);
        // empty intent, clicking the notification opens nothing
        PendingIntent cancelNotificationPendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, new Intent(), PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentIntent(cancelNotificationPendingIntent);
        mNotificationManager.notify(MY_NOTIFICATION_ID, mBuilder.build());
        // remove the notification after 5 seconds
        try {
            Thread.sleep(5000);
        } catch (InterruptedException e1) {
            e1.printStackTrace();
        }
        mNotificationManager.cancel(MY_NOTIFICATION_ID);
    }

}
