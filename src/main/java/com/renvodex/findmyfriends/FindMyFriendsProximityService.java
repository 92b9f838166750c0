/*
 * Runs one background pass for each started intent, comparing the device's position with the
 * positions of the user's close contacts and turning the result into notifications, database
 * updates and log broadcasts. onCreate builds an HTTP client whose connection manager and
 * parameters are static fields. onHandleIntent reads settings, shows a progress notification and
 * connects the location client, then polls for up to four minutes until onLocationChanged stores a
 * fix in userLat and userLon. With a fix, it downloads contact positions through
 * downloadCloseContactProximitiesWithPHP and runs, in order, the proximity check, the map zone
 * check and the recording step, each gated by a flag read from the database adapter. The progress
 * notification is then cancelled by a result notification, or it is given a status text and
 * removed by cancelInitialNotification on a separate thread. Contact and device positions travel
 * as integer microdegrees, so 37.5 degrees is held as 37500000.
 */
package com.renvodex.findmyfriends;

import android.Manifest;
import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;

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
import java.net.UnknownHostException;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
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
 * IntentService queues started intents and hands them one at a time to onHandleIntent on a single
 * worker thread. By default the location client delivers onConnected and onLocationChanged on the
 * main thread, so they run while the worker thread sleeps in its wait loop. Fields keep their
 * values across runs of the same instance, which is why onHandleIntent resets its per-run flags
 * before each check.
 */
public class FindMyFriendsProximityService extends IntentService implements
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener {

    //Symbols
    private static final String TICK_SYMBOL = "\u2714";
    /**
     * WARNING_SYMBOL prefixes map zone lines for zone types containing "orange", as TICK_SYMBOL
     * does for types containing "green"; both appear in notification text and in log messages.
     */
    private static final String WARNING_SYMBOL = "\u26A0";
    private static final String LEFT_ARROW_SYMBOL = "\u21e6";
    private static final String RIGHT_ARROW_SYMBOL = "\u21e8";
    /**
     * Every use of mGoogleApiClient checks this flag first: creation, connect, the location
     * request in onConnected, and the final removal of updates and disconnect.
     */
    boolean googlePlayIsInstalled = true;
    /**
     * Holds the result notification of the proximity check. A new one is built on each run that
     * finds at least one newly close contact.
     */
    NotificationCompat.Builder proximityNotificationBuilder;
    /**
     * Builder behind the progress notification that uses id checkingProximitiesNotificationId. It
     * is kept in a field because cancelInitialNotification reuses it to swap in a status text, so
     * it must be built before any status Runnable runs.
     */
    NotificationCompat.Builder proximityNotificationBuilder2;
    /**
     * Rebuilt on each run in which the map zone check reports an entry or an exit.
     */
    NotificationCompat.Builder mapZonesNotificationBuilder;
    //location variables
    LocationManager locationManager;
    Criteria criteria;
    float userAccuracy = 0;
    /**
     * Device position from the latest onLocationChanged call, as degrees times one million
     * truncated to int. Both stay 0 until the first fix. The proximity check divides them by
     * 1000000 to get degrees back for Location.distanceTo.
     */
    int userLat = 0, userLon = 0;
    /**
     * Result of getAvailableProvider for the current run. A false value ends the run with the
     * no-provider status text.
     */
    boolean providerOK = true;
    String locationProvider = "";
    /**
     * Set to true by onLocationChanged and polled by the wait loop in onHandleIntent. It is reset
     * to false at the start of each run, so a fix from an earlier run does not end the new wait.
     */
    boolean newLocationAvailable = false;
    String tag = "FindMyFriendsProximityService";
    /**
     * Overwritten at the start of every run from the "appVersion" setting, with 35 as the default.
     */
    int appVersion = 35;
    /**
     * Any other value leaves every localized text empty. It also makes the status Runnables skip
     * cancelInitialNotification, which leaves the progress notification in place.
     */
    int appLanguage = 1; // 1 = English, 2 = Greek
    /**
     * The "appVersion" setting as text, defaulting to "0". It becomes the version segment of the
     * download path, so 35 gives "/findmyfriends/v35/download_proximities.php".
     */
    String appVersionString = "";
    boolean mAllowRebind;
    IBinder mBinder;
    //initialization variables
    SharedPreferences userSettings;
    SharedPreferences.Editor userSettingsEditor;
    /**
     * Shared adapter taken from the application object in onCreate. Every use here is preceded by
     * an isOpen test that reopens it, and that pattern needs to stay when new queries are added.
     */
    FindMyFriendsDBAdapter myDBHelper;
    /**
     * Posts and cancels the progress and result notifications. showErrorPermissionsNotification
     * fetches its own manager instead of using this field.
     */
    NotificationManager mNotificationManager;
    int notificationId = 0;
    /**
     * Cursor of close contacts with proximity settings. The proximity check reads its columns by
     * index and closes it when the check ends.
     */
    Cursor closeContactsProximities;
    /**
     * Cursor for the recording step. Its columns are email, name and domain in that order, which
     * differs from the proximity cursor.
     */
    Cursor closeContactsRecordings;
    String currentUserEmail = "";
    int currentApiVersion = 0;
    String userName = "";
    GoogleApiClient mGoogleApiClient;
    LocationRequest locationrequest;
    boolean proximitiesEnabled = false, mapZonesEnabled = false, recordingsEnabled = false;
    /**
     * One fixed id shared by the progress notification, its status update and every cancel call.
     * Result notifications use this id to remove the progress notification before they appear.
     */
    int checkingProximitiesNotificationId = 1;
    /**
     * Per-run outcome flags. The two show flags record that a result notification was built, and
     * errorOnGettingData records a failed download. Together they choose which status text closes
     * the run.
     */
    boolean showProximityNotification = false, showMapZonesNotification = false, errorOnGettingData = false;
    //http variables
    DefaultHttpClient mainHttpClientForUpload;
    SchemeRegistry schreg;
    /**
     * These fields are static, so each onCreate replaces the manager and parameters that
     * getThreadSafeClient hands to every caller in the process.
     */
    static MeasuringClientConnManager conman;
    static BasicHttpParams params;
    /**
     * Base URL set in onCreate. The download URL takes its scheme and host from this value, and
     * the credential scope takes its host.
     */
    static String finalAppDomain = "";

    /**
     * IntentService uses the name passed here to name its worker thread.
     */
    public FindMyFriendsProximityService( ) {
        super( "com.renvodex.findmyfriends.FindMyFriendsProximityService" );
    }

    /**
     * Builds a client over the static conman and params, so it only has a working setup after
     * onCreate has assigned both. Clients made by separate calls share one connection pool and one
     * set of timeouts.
     */
    public static DefaultHttpClient getThreadSafeClient( ) {


        DefaultHttpClient client = new DefaultHttpClient( conman, params );

        return client;
    }

    @Override
    public void onCreate( ) {
        super.onCreate( );

        // These are process-wide system properties, so they apply to any connection code in the
        // process that reads them, not only to this service.
        System.setProperty( "http.keepAlive", "false" );
        System.setProperty( "https.keepAlive", "false" );

        locationManager = (LocationManager) getSystemService( LOCATION_SERVICE );
        criteria = new Criteria( );
        criteria.setAccuracy( Criteria.ACCURACY_FINE );

        // Mode 0 is private mode. This "userSettings" file supplies the language, user, version,
        // sound and location priority values read later.
        userSettings = this.getApplicationContext( ).getSharedPreferences(
                "userSettings",
                0 );
        userSettingsEditor = userSettings.edit( );

        //http related stuff
        //http timeouts
        params = new BasicHttpParams( );
        // Set the timeout in milliseconds until a connection is established.
        // The default value is zero, that means the timeout is not used.
        int timeoutConnection = 15000 * 4; //60 seconds
        // 15000 * 4 gives 60000 ms both for opening a connection and for the gap between received
        // data. A stalled download can therefore hold the worker thread for up to a minute at each
        // stage.
        HttpConnectionParams.setConnectionTimeout( params, timeoutConnection );

        // Set the default socket timeout (SO_TIMEOUT)
        // in milliseconds which is the timeout for waiting for data.
        int timeoutSocket = 15000 * 4; //60 seconds
        HttpConnectionParams.setSoTimeout( params, timeoutSocket );

        // Maps each URL scheme to a socket factory and default port: http on 80 with plain
        // sockets, and https on 443 with the keystore-backed factory. If the keystore fails to
        // load, onCreate ends with an AssertionError.
        schreg = new SchemeRegistry( );
        schreg.register( new Scheme( "http", PlainSocketFactory.getSocketFactory( ), 80 ) );
        schreg.register( new Scheme( "https", newSslSocketFactory( ), 443 ) );

        // The manager records the byte counts of the most recently released connection (see
        // MeasuringClientConnManager). It receives the timeouts set above.
        conman = new MeasuringClientConnManager( params,
                schreg );

        // Must be assigned before the AuthScope below reads its host, and before any download
        // builds a URL from it.
        finalAppDomain = "https://service-host.example";

        UsernamePasswordCredentials creds = new UsernamePasswordCredentials(
                "findmyfriends",
                "PASSWORD_PLACEHOLDER"
        );
        // Called only after params and conman exist, because getThreadSafeClient reads both static
        // fields.
        mainHttpClientForUpload = getThreadSafeClient( );
        // The credentials go only to finalAppDomain's host on the https port.
        mainHttpClientForUpload.getCredentialsProvider( ).setCredentials(
                new AuthScope(
                        Uri.parse( finalAppDomain ).getHost( ),
                        443
                ),
                creds
        );

        myDBHelper = FindMyFriendsMainApplication.getDatabaseHelper( );

        // Fetched once here and reused by every notify and cancel call in onHandleIntent and
        // cancelInitialNotification.
        mNotificationManager = (NotificationManager) getSystemService( Context.NOTIFICATION_SERVICE );
    }

    /**
     * START_NOT_STICKY means the system does not recreate the service after killing it unless new
     * intents are started. The call to super still queues the intent for onHandleIntent.
     */
    @Override
    public int onStartCommand( Intent intent,
                               int flags,
                               int startId ) {

        super.onStartCommand( intent,
                startId,
                startId );
        return START_NOT_STICKY;
    }

    /**
     * Runs on the worker thread once for each started intent; the intent itself is not read.
     * Settings are reloaded on each run, so changes made between runs take effect at the next
     * check.
     */
    @Override
    protected void onHandleIntent( Intent intent ) {

        // Language 1 is the default, so a missing setting selects the en_ strings.
        appLanguage = userSettings.getInt( "appLanguage",
                1 );
        currentUserEmail = userSettings.getString( "currentUserEmail",
                "" );
        appVersionString = String.valueOf( userSettings.getInt( "appVersion",
                0 ) );
        // The SDK level is read again from Build wherever it matters, so this field only records
        // it.
        currentApiVersion = android.os.Build.VERSION.SDK_INT;
        userName = userSettings.getString( "userName",
                "" );

        // Same "appVersion" key as above, but read as an int with default 35, while
        // appVersionString falls back to "0".
        appVersion = userSettings.getInt(
                "appVersion",
                35 );

        // Opens the adapter before the first query of the run.
        if ( !myDBHelper.isOpen( ) ) {
            myDBHelper.open( );
        }

        // With no close contacts the run ends here, before any notification is shown or the
        // location client is touched.
        if ( myDBHelper.findNumOfCloseContacts( ) == 0 ) {
            myLog( tag,
                    1,
                    "no close contacts" );
        }
        else {

            if ( !myDBHelper.isOpen( ) ) {
                myDBHelper.open( );
            }

            // Each flag enables one of the three checks below. When all three are false the run
            // ends without a notification.
            proximitiesEnabled = myDBHelper.checkIfProximitiesAreEnabled( );
            myLog( tag,
                    0,
                    "proximitiesEnabled = " + proximitiesEnabled );
            mapZonesEnabled = myDBHelper.mapZonesExist( );
            myLog( tag,
                    0,
                    "mapZonesEnabled = " + mapZonesEnabled );
            recordingsEnabled = myDBHelper.checkIfRecordingsAreEnabled( );
            myLog( tag,
                    0,
                    "recordingsEnabled = " + recordingsEnabled );

            if ( proximitiesEnabled || mapZonesEnabled || recordingsEnabled ) {


                // checkPermissions calls Settings.canDrawOverlays, which exists only from API 23.
                // The SDK test comes first, so older devices skip checkPermissions entirely and go
                // straight to the check.
                if ( Build.VERSION.SDK_INT >= 23 && !checkPermissions( ) ) {

                    myLog( tag,
                            0,
                            "API " + Build.VERSION.SDK_INT + ", checkPermissions = false" );

                }
                else {

                    // Left empty if appLanguage is neither 1 nor 2.
                    String tmpNotificationText = "";
                    if ( appLanguage == 1 ) {
                        tmpNotificationText = getString( R.string.en_proximityCheckingCloseContacts );
                    }
                    else if ( appLanguage == 2 ) {
                        tmpNotificationText = getString( R.string.el_proximityCheckingCloseContacts );
                    }

                    // Built once per run, before any status path can pass it to
                    // cancelInitialNotification.
                    proximityNotificationBuilder2 = new NotificationCompat.Builder( this.getApplicationContext( ) );
                    proximityNotificationBuilder2.setSmallIcon( R.drawable.radar_white );
                    proximityNotificationBuilder2.setContentTitle( "Find My Friends" );
                    // From API 16, BigTextStyle lets the text wrap over several lines when the
                    // notification is expanded. Below 16 only the title is set again.
                    if ( android.os.Build.VERSION.SDK_INT >= 16 ) {
                        proximityNotificationBuilder2.setStyle( new NotificationCompat.BigTextStyle( ).bigText( tmpNotificationText ) );
                    }
                    else {
                        //this method doesn't exist on api lower than 16...
                        proximityNotificationBuilder2.setContentTitle( "Find My Friends" );
                    }
                    proximityNotificationBuilder2.setContentText( tmpNotificationText );
                    // The content intent wraps an Intent with no component or action, and uses
                    // request code 0 with FLAG_UPDATE_CURRENT.
                    Intent cancelNotificationIntent = new Intent( );
                    PendingIntent cancelNotificationPendingIntent = PendingIntent.getActivity(
                            this.getApplicationContext( ),
                            0,
                            cancelNotificationIntent,
                            PendingIntent.FLAG_UPDATE_CURRENT );
                    proximityNotificationBuilder2.setContentIntent( cancelNotificationPendingIntent );
                    // Progress notification shown while the location and data are fetched. Later
                    // it is either cancelled by a result notification or given a status text by
                    // cancelInitialNotification.
                    mNotificationManager.notify( checkingProximitiesNotificationId,
                            proximityNotificationBuilder2.build( ) );

                    // Checked before the location client is involved, so a device without a
                    // connected network never connects it on this run.
                    if ( !checkInternetConnection( ) ) {
                        myLog( tag,
                                1,
                                "no internet connection" );
                        // Runs on its own thread because cancelInitialNotification sleeps 3
                        // seconds before cancelling. onHandleIntent returns without waiting for
                        // it.
                        Runnable removeNotificationRunnable = new Runnable( ) {
                            public void run( ) {
                                if ( appLanguage == 1 ) {
                                    cancelInitialNotification( getString( R.string.en_proximityNoInternet ) );
                                }
                                else if ( appLanguage == 2 ) {
                                    cancelInitialNotification( getString( R.string.el_proximityNoInternet ) );
                                }
                            }
                        };
                        new Thread( removeNotificationRunnable ).start( );
                    }
                    else {

                        // Only asks whether location is switched on in system settings. It does
                        // not check that a fix can be obtained.
                        providerOK = getAvailableProvider( );

                        if ( providerOK ) {
                            // These fields survive between intents on the same instance, so each
                            // run starts from clean values. Clearing locationrequest makes
                            // onConnected issue a new request.
                            newLocationAvailable = false;
                            showProximityNotification = false;
                            showMapZonesNotification = false;
                            errorOnGettingData = false;
                            locationrequest = null;
                            // The client is built only while the field is null and is connected
                            // whenever it is not. connect() returns at once, and the location
                            // request is made later in onConnected.
                            if ( googlePlayIsInstalled && mGoogleApiClient == null ) {

                                // The client carries the location API plus Plus.API with its login
                                // scope, and reports to this service's connection callbacks.
                                mGoogleApiClient = new GoogleApiClient.Builder( this )
                                        .addConnectionCallbacks( this )
                                        .addOnConnectionFailedListener( this )
                                        .addApi( LocationServices.API )
                                        .addApi( Plus.API )
                                        .addScope( Plus.SCOPE_PLUS_LOGIN )
                                        .build( );

                            }
                            // Each completed run disconnects the client at its end but keeps the
                            // object. Later runs therefore reach this branch with an existing,
                            // disconnected client, which is why isConnected is tested and not only
                            // null.
                            if ( googlePlayIsInstalled && mGoogleApiClient != null && !mGoogleApiClient.isConnected( ) ) {

                                mGoogleApiClient.connect( );

                            }

                            // Polls every 5000 ms for at most 4 * 60 * 1000 = 240000 ms, which is
                            // 48 checks, while onConnected and onLocationChanged run on the main
                            // thread. An interrupted sleep only ends that 5-second slot early; the
                            // counter still advances by 5000.
                            for ( int i = 0;
                                  i < 4 * 60 * 1000;
                                  i += 5000 ) {
                                if ( newLocationAvailable ) {
                                    myLog( tag,
                                            0,
                                            "newLocationAvailable = true" );
                                    break;
                                }
                                else {
                                    try {
                                        Thread.sleep( 5000 );
                                    }
                                    catch ( InterruptedException e ) {
                                        e.printStackTrace( );
                                    }
                                }
                            }


                            // Reached when all 48 slots pass without a fix. The user then gets the
                            // no-location status text.
                            if ( !newLocationAvailable ) {

                                myLog( tag,
                                        1,
                                        "failed to get a new location after 4', newLocationAvailable = false" );
                                Runnable removeNotificationRunnable = new Runnable( ) {
                                    public void run( ) {
                                        if ( appLanguage == 1 ) {
                                            cancelInitialNotification( getString( R.string.en_proximityNoLocationAvailable ) );
                                        }
                                        else if ( appLanguage == 2 ) {
                                            cancelInitialNotification( getString( R.string.el_proximityNoLocationAvailable ) );
                                        }
                                    }
                                };
                                new Thread( removeNotificationRunnable ).start( );
                                // Returns at once, so the removal of location updates and the
                                // disconnect at the end of the provider branch are not reached on
                                // this path.
                                return;

                            }
                            else {

                                // Localized word placed after each contact name in proximity
                                // lines. It is empty if appLanguage is neither 1 nor 2.
                                String closebyStr = "";
                                if ( appLanguage == 1 ) {
                                    closebyStr = getString( R.string.en_closeby );
                                }
                                else if ( appLanguage == 2 ) {
                                    closebyStr = getString( R.string.el_closeby );
                                }

                                //01. Proximity check
                                if ( proximitiesEnabled ) {
                                    // Column 0 holds "distance:state", for example "500:no".
                                    // Column 1 is the name, 2 the email, 3 the domain id and 4 the
                                    // domain.
                                    closeContactsProximities = myDBHelper.getCloseContactProximities( );
                                    if ( closeContactsProximities != null ) {

                                        // All four arrays are sized from the cursor count, so
                                        // index i refers to row i throughout the check.
                                        String[] closeContactsNames = new String[ closeContactsProximities.getCount( ) ];
                                        String[] closeContactsEmails = new String[ closeContactsProximities.getCount( ) ];
                                        String[] closeContactsDomain = new String[ closeContactsProximities.getCount( ) ];
                                        String[] closeContactsDomainIds = new String[ closeContactsProximities.getCount( ) ];
                                        // The first pass copies the columns into the arrays. The
                                        // second pass below moves the cursor from the first row
                                        // again and reads column 0.
                                        closeContactsProximities.moveToFirst( );
                                        for ( int i = 0; i < closeContactsProximities.getCount( ); i++ ) {

                                            closeContactsNames[ i ] = closeContactsProximities.getString( 1 );
                                            closeContactsEmails[ i ] = closeContactsProximities.getString( 2 );
                                            closeContactsDomainIds[ i ] = closeContactsProximities.getString( 3 );
                                            closeContactsDomain[ i ] = closeContactsProximities.getString( 4 );
                                            closeContactsProximities.moveToNext( );
                                        }

                                        // Result entry i belongs to email i. The arrays and the
                                        // second cursor pass must keep the same row order for
                                        // positions to land on the right contact.
                                        String[] closeContactsLocations = downloadCloseContactProximitiesWithPHP( closeContactsEmails );
                                        if ( closeContactsLocations != null ) {


                                            String notificationText = "";
                                            Location closeContactLocation = new Location( "close contact location" );
                                            Location userCurrentLocation = new Location( "user location" );
                                            // Converts the stored microdegrees back to degrees,
                                            // for example 37500000 / 1000000 = 37.5.
                                            userCurrentLocation.setLatitude( (double) userLat / 1000000 );
                                            userCurrentLocation.setLongitude( (double) userLon / 1000000 );

                                            // i advances exactly once per row in both branches,
                                            // keeping the cursor position and the array index
                                            // together.
                                            int i = 0;
                                            if ( closeContactsProximities != null ) {

                                                closeContactsProximities.moveToFirst( );
                                                do {
                                                    // Each entry is "lat,lon,timestamp" with coordinates
                                                    // in microdegrees and a timestamp that getDate reads
                                                    // as milliseconds.
                                                    String[] closeContactsLocationData = closeContactsLocations[ i ].split(
                                                            "," );
                                                    //data = distance:proxVar
                                                    String[] data = closeContactsProximities.getString( 0 ).split(
                                                            ":" );

                                                    // A latitude of 0 is treated as no access. The
                                                    // stored state becomes "-", so "500:yes" turns into
                                                    // "500:-", and the next visible position inside the
                                                    // range counts as a new arrival.
                                                    if ( Integer.valueOf( closeContactsLocationData[ 0 ] ) == 0 ) {

                                                        myLog( tag,
                                                                2,
                                                                "no access to " + closeContactsNames[ i ] + " location" );

                                                        if ( !myDBHelper.isOpen( ) ) {
                                                            myDBHelper.open( );
                                                        }
                                                        myDBHelper.updateCloseContactProximity( closeContactsEmails[ i ],
                                                                data[ 0 ] + ":" + "-" );
                                                        i++;
                                                    }
                                                    else {

                                                        // Same scaling as the device position, so both
                                                        // points are in degrees before distanceTo compares
                                                        // them.
                                                        closeContactLocation.setLatitude(
                                                                (double) Integer.valueOf( closeContactsLocationData[ 0 ] ) / 1000000 );
                                                        closeContactLocation.setLongitude(
                                                                (double) Integer.valueOf( closeContactsLocationData[ 1 ] ) / 1000000 );

                                                        // Distance in metres between the two points. It is
                                                        // compared below with the threshold in the first
                                                        // half of column 0.
                                                        double distance = userCurrentLocation.distanceTo( closeContactLocation );

                                                        //checking if the contact is within or out of range...
                                                        if ( distance < Double.valueOf( data[ 0 ] ) ) {

                                                            // Example: with "500:no" and a distance of 320 m,
                                                            // 320 < 500 and the state is not "yes", so the
                                                            // contact is reported and stored as "500:yes". On
                                                            // the next run at 320 m the stored "yes" leads only
                                                            // to the still-within message.
                                                            if ( !data[ 1 ].contains( "yes" ) ) {
                                                                //was not close before, triggering notification
                                                                if ( data[ 1 ].contains( "no" ) || data[ 1 ].contains(
                                                                        "-" ) ) {

                                                                    // Reached when the state holds "no" or "-"; a state
                                                                    // holding neither is not reported.
                                                                    myLog( tag,
                                                                            0,
                                                                            closeContactsNames[ i ] + " is close by!" );
                                                                    // Several newly close contacts share one
                                                                    // notification, one line each.
                                                                    if ( notificationText.length( ) > 0 ) {
                                                                        notificationText += "\n";
                                                                    }
                                                                    // Each line reads "name closeby-text (dd/MM/yyyy
                                                                    // HH:mm)". The time comes from the contact's
                                                                    // position timestamp, not from the current clock.
                                                                    notificationText += closeContactsNames[ i ] + " "
                                                                            + closebyStr
                                                                            + " (" + getDate(
                                                                            Long.valueOf(
                                                                                    closeContactsLocationData[ 2 ] ),
                                                                            "dd/MM/yyyy HH:mm" ) + ")";

                                                                    if ( !myDBHelper.isOpen( ) ) {
                                                                        myDBHelper.open( );
                                                                    }
                                                                    // Writes "yes" under the same threshold, so the
                                                                    // contact is not reported again until it leaves the
                                                                    // range.
                                                                    myDBHelper.updateCloseContactProximity(
                                                                            closeContactsEmails[ i ],
                                                                            data[ 0 ] + ":" + "yes" );


                                                                    //mark for notification
                                                                    showProximityNotification = true;

                                                                    //recording to log
                                                                    if ( !myDBHelper.isOpen( ) ) {
                                                                        myDBHelper.open( );
                                                                    }

                                                                    // The log row is stamped with the current time,
                                                                    // while its message keeps the contact's position
                                                                    // time.
                                                                    long tmpCurentTime = System.currentTimeMillis( );
                                                                    // The row is stored with seen set to "no", the same
                                                                    // value the broadcast below carries.
                                                                    myDBHelper.addNewLog(
                                                                            "proximity",
                                                                            closeContactsEmails[ i ],
                                                                            closeContactsNames[ i ],
                                                                            closeContactsDomain[ i ],
                                                                            closeContactsDomainIds[ i ],
                                                                            tmpCurentTime,
                                                                            closeContactsNames[ i ] + " " + closebyStr
                                                                                    + " (" + getDate(
                                                                                    Long.valueOf(
                                                                                            closeContactsLocationData[ 2 ] ),
                                                                                    "dd/MM/yyyy HH:mm" ) + ")",
                                                                            "no"
                                                                    );

                                                                    //live updating My Log GUI
                                                                    Intent sendBroadcastToMyLog = new Intent(
                                                                            "com.renvodex.findmyfriends.FindMyFriendsMyLog.SHOWNEWACTIVITY" );
                                                                    // The broadcast repeats the fields of the log row,
                                                                    // but its "message" is the accumulated
                                                                    // notificationText, which also includes lines for
                                                                    // contacts reported earlier in this loop.
                                                                    sendBroadcastToMyLog.putExtra( "logType",
                                                                            "proximity" );
                                                                    sendBroadcastToMyLog.putExtra( "email",
                                                                            closeContactsEmails[ i ] );
                                                                    sendBroadcastToMyLog.putExtra( "nickname",
                                                                            closeContactsNames[ i ] );
                                                                    sendBroadcastToMyLog.putExtra( "domain",
                                                                            closeContactsDomain[ i ] );
                                                                    sendBroadcastToMyLog.putExtra( "domainId",
                                                                            closeContactsDomainIds[ i ] );
                                                                    sendBroadcastToMyLog.putExtra( "timestamp",
                                                                            tmpCurentTime );
                                                                    sendBroadcastToMyLog.putExtra( "message",
                                                                            notificationText );
                                                                    sendBroadcastToMyLog.putExtra( "seen",
                                                                            "no" );
                                                                    // An implicit broadcast, delivered to any receiver
                                                                    // registered for this action string.
                                                                    sendBroadcast( sendBroadcastToMyLog );

                                                                }
                                                            }
                                                            else {
                                                                // The stored state stays "yes", so nothing is
                                                                // written for a contact that remains inside its
                                                                // range.
                                                                myLog( tag,
                                                                        0,
                                                                        closeContactsNames[ i ] + " is still within the range" );
                                                            }

                                                        }
                                                        else {

                                                            //contact exited the max proximity range so the user id back on standby
                                                            myLog( tag,
                                                                    1,
                                                                    closeContactsNames[ i ] + " is out of range now..." );
                                                            if ( !myDBHelper.isOpen( ) ) {
                                                                myDBHelper.open( );
                                                            }
                                                            // Leaving the range resets the state to "no", which
                                                            // re-arms the report for the next entry. For
                                                            // example, 720 m against "500:yes" stores "500:no".
                                                            myDBHelper.updateCloseContactProximity( closeContactsEmails[ i ],
                                                                    data[ 0 ] + ":" + "no" );
                                                        }
                                                        i++;
                                                    }

                                                } while ( closeContactsProximities.moveToNext( ) );


                                                // Built once after the loop, so all newly close
                                                // contacts appear together in one notification.
                                                if ( showProximityNotification ) {

                                                    // Cancelling the progress notification here also
                                                    // sets up the end of the run: because a show flag is
                                                    // now true, no status text follows.
                                                    mNotificationManager.cancel( checkingProximitiesNotificationId );

                                                    //create and show notification
                                                    Uri alarmSound = RingtoneManager.getDefaultUri(
                                                            RingtoneManager.TYPE_NOTIFICATION );

                                                    proximityNotificationBuilder = new NotificationCompat.Builder(
                                                            this.getApplicationContext( ) );
                                                    proximityNotificationBuilder.setSmallIcon( R.drawable.radar_white );
                                                    // The current time truncated to int serves as the
                                                    // id, so each result notification gets its own slot
                                                    // instead of replacing the previous one.
                                                    int tmpNotificationId = (int) System.currentTimeMillis( );

                                                    proximityNotificationBuilder.setContentTitle( "Find My Friends" );
                                                    Intent notificationIntent = new Intent( this.getApplicationContext( ),
                                                            FindMyFriendsBGContactsWidget.class );
                                                    // also pass in a notification ID so you can update the notification later
                                                    notificationIntent.putExtra( "notificationId",
                                                            tmpNotificationId );
                                                    // Tells the opened activity that the tap came from a
                                                    // proximity result. The map zone notification sets
                                                    // its own extra instead.
                                                    notificationIntent.putExtra( "proximityNotification",
                                                            true );
                                                    // add this so when the user taps back from the map we
                                                    // go back to the widgets overview page
                                                    notificationIntent.setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP );
                                                    // Request code 0 with FLAG_UPDATE_CURRENT reuses one
                                                    // PendingIntent for intents that differ only in
                                                    // extras and overwrites those extras. The proximity
                                                    // and map zone notifications therefore share it, and
                                                    // tapping an older one delivers the newest extras.
                                                    PendingIntent notificationPendingIntent = PendingIntent.getActivity(
                                                            this.getApplicationContext( ),
                                                            0,
                                                            notificationIntent,
                                                            PendingIntent.FLAG_UPDATE_CURRENT );
                                                    proximityNotificationBuilder.setContentIntent( notificationPendingIntent );
                                                    // The text is set in both branches. On API 16 and up
                                                    // it also goes into BigTextStyle so multiple lines
                                                    // show when expanded.
                                                    if ( android.os.Build.VERSION.SDK_INT >= 16 ) {
                                                        proximityNotificationBuilder.setStyle( new NotificationCompat.BigTextStyle( ).bigText(
                                                                notificationText ) );
                                                        proximityNotificationBuilder.setContentText( notificationText );
                                                    }
                                                    else {
                                                        //this method doesn't exist on api lower than 16...
                                                        proximityNotificationBuilder.setContentTitle( "Find My Friends" );
                                                        proximityNotificationBuilder.setContentText( notificationText );
                                                    }

                                                    // Sound plays unless "soundsEnabled" is stored as
                                                    // false.
                                                    if ( userSettings.getBoolean( "soundsEnabled",
                                                            true ) ) {
                                                        proximityNotificationBuilder.setSound( alarmSound );
                                                    }
                                                    mNotificationManager.notify( tmpNotificationId,
                                                            proximityNotificationBuilder.build( ) );
                                                }

                                            }


                                        }
                                        else {
                                            // A failed download skips the whole proximity
                                            // evaluation. The stored states stay unchanged, and
                                            // the run ends with the no-internet text.
                                            errorOnGettingData = true;
                                        }
                                        // Closed on both the success and failure paths, because
                                        // the close sits outside the download test.
                                        closeContactsProximities.close( );
                                    }
                                    else {
                                        myLog( tag,
                                                1,
                                                "closeContactsProximities = null" );
                                    }
                                }
                                //01. Proximity check - done

                                //02. Map zones check
                                if ( mapZonesEnabled ) {

                                    // Emails of contacts that have zones. This order fixes the
                                    // order of notificationTexts and of the download results.
                                    String[] closeContactsEmails = myDBHelper.getAllCloseContactsWithZones( );

                                    // Filled with empty strings so the length tests below can tell
                                    // which contacts produced text.
                                    String[] notificationTexts = new String[ closeContactsEmails.length ];
                                    for ( int i = 0; i < notificationTexts.length; i++ ) {
                                        notificationTexts[ i ] = "";
                                    }

                                    // One download covers all contacts with zones; a null result
                                    // skips the whole zone check.
                                    String[] closeContactsLocations = downloadCloseContactProximitiesWithPHP( closeContactsEmails );
                                    if ( closeContactsLocations != null ) {
                                        String notificationText = "";
                                        Location closeContactLocation = new Location( "close contact location" );
                                        Location zoneLocation = new Location( "zone location" );
                                        String tmpCloseContactName = "";
                                        String previousMapZoneName = "";

                                        String tmpWithinZoneStr = "";
                                        String tmpLeftZoneStr = "";

                                        // Localized phrases for entering and leaving a zone. Both
                                        // stay empty if appLanguage is neither 1 nor 2.
                                        if ( appLanguage == 1 ) { //english
                                            tmpWithinZoneStr = getString( R.string.en_mapZonesContactWithinZone );
                                            tmpLeftZoneStr = getString( R.string.en_mapZonesContactLeftZone );
                                        }
                                        else if ( appLanguage == 2 ) { //greek
                                            tmpWithinZoneStr = getString( R.string.el_mapZonesContactWithinZone );
                                            tmpLeftZoneStr = getString( R.string.el_mapZonesContactLeftZone );
                                        }

                                        //comparing active close contact with each active map zone radius
                                        for ( int i = 0; i < closeContactsEmails.length; i++ ) {

                                            // Name used for log rows and broadcasts, while
                                            // notification text uses the nickname from the zone
                                            // cursor.
                                            tmpCloseContactName = myDBHelper.getCloseContactName( closeContactsEmails[ i ] );
                                            String[] closeContactsLocationData = closeContactsLocations[ i ].split( "," );
                                            // Contacts with no access are skipped, and their zone
                                            // state is left untouched. The proximity check, by
                                            // contrast, writes "-" in this case.
                                            if ( Integer.valueOf( closeContactsLocationData[ 0 ] ) == 0 ) {
                                                myLog( tag,
                                                        1,
                                                        "no access to " + closeContactsEmails[ i ] + " location" );
                                            }
                                            else {
                                                //checking map zones of the contact...
                                                closeContactLocation.setLatitude( (double) Integer.valueOf(
                                                        closeContactsLocationData[ 0 ] ) / 1000000 );
                                                closeContactLocation.setLongitude( (double) Integer.valueOf(
                                                        closeContactsLocationData[ 1 ] ) / 1000000 );

                                                // Reopens the adapter before the last-seen lookup
                                                // and the zone query.
                                                if ( !myDBHelper.isOpen( ) ) {
                                                    myDBHelper.open( );
                                                }

                                                //checking if the contact was on the same zone before, avoiding
                                                //that way constant notifications
                                                previousMapZoneName = myDBHelper.getMapZoneWhereContactWasLastSeen( closeContactsEmails[ i ] );
                                                // Zone rows for this contact, with columns 0 zone
                                                // name, 1 nickname, 2 zone type, 3 centre and 4
                                                // radius in metres.
                                                Cursor closeContactZoneData = myDBHelper.getCloseContactZoneData(
                                                        closeContactsEmails[ i ] );
                                                // For an empty cursor moveToFirst returns false and
                                                // the loop is skipped. The cursor is still closed
                                                // below.
                                                if ( closeContactZoneData != null && closeContactZoneData.moveToFirst( ) ) {
                                                    do {
                                                        String tmpZoneName = closeContactZoneData.getString( 0 );
                                                        String tmpContactNickName = closeContactZoneData.getString( 1 );
                                                        String tmpZoneType = closeContactZoneData.getString( 2 );
                                                        //zone center is stored as "lat,lng"
                                                        String tmpZoneCenter = closeContactZoneData.getString( 3 );
                                                        String tmpZoneRadius = closeContactZoneData.getString( 4 );

                                                        // Unlike contact positions, the centre is stored in
                                                        // plain degrees, so "37.5,23.7" gives 37.5 and 23.7
                                                        // with no scaling.
                                                        String[] tmpZoneCoord = tmpZoneCenter.split( "," );
                                                        zoneLocation.setLatitude( Double.valueOf( tmpZoneCoord[ 0 ] ) );
                                                        zoneLocation.setLongitude( Double.valueOf( tmpZoneCoord[ 1 ] ) );

                                                        // An empty last-seen name means no zone is on
                                                        // record. The first zone that contains the contact
                                                        // is stored as "yes", and the scan stops there.
                                                        if ( previousMapZoneName.length( ) == 0 ) {
                                                            //first time checking contact for a zone
                                                            //if contact is the same zone that it was first time added to
                                                            //and the first time... it never was close to a zone
                                                            //==> becomes close for the first time
                                                            if ( zoneLocation.distanceTo( closeContactLocation ) < Double.valueOf( tmpZoneRadius ) ) {
                                                                myLog( tag,
                                                                        1,
                                                                        tmpContactNickName + " is NOW WITHIN zone " + tmpZoneName );
                                                                //update the zone == store "yes"
                                                                if ( !myDBHelper.isOpen( ) ) {
                                                                    myDBHelper.open( );
                                                                }
                                                                myDBHelper.updateMapZoneLastSeen( closeContactsEmails[ i ],
                                                                        tmpZoneName,
                                                                        "yes" );

                                                                //mark notification
                                                                showMapZonesNotification = true;

                                                                //create notification
                                                                notificationTexts[ i ] = tmpContactNickName + "\n";
                                                                // A zone type containing neither "green" nor
                                                                // "orange" still gets the nickname line, but no log
                                                                // row or broadcast.
                                                                if ( tmpZoneType.contains( "green" ) ) {
                                                                    notificationTexts[ i ] += TICK_SYMBOL + " " + tmpWithinZoneStr + " " + tmpZoneName;

                                                                    //green zone
                                                                    //recording to log
                                                                    long tmpCurentTime = System.currentTimeMillis( );
                                                                    // Domain and id are looked up again from the email
                                                                    // for each log row and each broadcast.
                                                                    myDBHelper.addNewLog( "map zone green",
                                                                            closeContactsEmails[ i ],
                                                                            tmpCloseContactName,
                                                                            myDBHelper.getCloseContactDomain( closeContactsEmails[ i ] ),
                                                                            myDBHelper.getCloseContactId( closeContactsEmails[ i ] ),
                                                                            tmpCurentTime,
                                                                            TICK_SYMBOL + " " + tmpWithinZoneStr + " " + tmpZoneName,
                                                                            "no"
                                                                    );
                                                                    //live updating My Log GUI
                                                                    Intent sendBroadcastToMyLog = new Intent(
                                                                            "com.renvodex.findmyfriends.FindMyFriendsMyLog.SHOWNEWACTIVITY" );
                                                                    // Carries the same type, email, name, domain, id and
                                                                    // time as the log row. The message is this contact's
                                                                    // text so far.
                                                                    sendBroadcastToMyLog.putExtra( "logType",
                                                                            "map zone green" );
                                                                    sendBroadcastToMyLog.putExtra( "email",
                                                                            closeContactsEmails[ i ] );
                                                                    sendBroadcastToMyLog.putExtra( "nickname",
                                                                            tmpCloseContactName );
                                                                    sendBroadcastToMyLog.putExtra( "domain",
                                                                            myDBHelper.getCloseContactDomain( closeContactsEmails[ i ] ) );
                                                                    sendBroadcastToMyLog.putExtra( "domainId",
                                                                            myDBHelper.getCloseContactId( closeContactsEmails[ i ] ) );
                                                                    sendBroadcastToMyLog.putExtra( "timestamp",
                                                                            tmpCurentTime );
                                                                    sendBroadcastToMyLog.putExtra( "message",
                                                                            notificationTexts[ i ] );
                                                                    sendBroadcastToMyLog.putExtra( "seen",
                                                                            "no" );
                                                                    sendBroadcast( sendBroadcastToMyLog );


                                                                }
                                                                else if ( tmpZoneType.contains( "orange" ) ) {

                                                                    notificationTexts[ i ] += WARNING_SYMBOL + " " + tmpWithinZoneStr + " " + tmpZoneName;

                                                                    //orange zone
                                                                    //recording to log
                                                                    long tmpCurentTime = System.currentTimeMillis( );
                                                                    // Same record as the green case, with the orange log
                                                                    // type and WARNING_SYMBOL.
                                                                    myDBHelper.addNewLog( "map zone orange",
                                                                            closeContactsEmails[ i ],
                                                                            tmpCloseContactName,
                                                                            myDBHelper.getCloseContactDomain( closeContactsEmails[ i ] ),
                                                                            myDBHelper.getCloseContactId( closeContactsEmails[ i ] ),
                                                                            tmpCurentTime,
                                                                            WARNING_SYMBOL + " " + tmpWithinZoneStr + " " + tmpZoneName,
                                                                            "no"
                                                                    );
                                                                    //live updating My Log GUI
                                                                    Intent sendBroadcastToMyLog = new Intent(
                                                                            "com.renvodex.findmyfriends.FindMyFriendsMyLog.SHOWNEWACTIVITY" );
                                                                    sendBroadcastToMyLog.putExtra( "logType",
                                                                            "map zone orange" );
                                                                    sendBroadcastToMyLog.putExtra( "email",
                                                                            closeContactsEmails[ i ] );
                                                                    sendBroadcastToMyLog.putExtra( "nickname",
                                                                            tmpCloseContactName );
                                                                    sendBroadcastToMyLog.putExtra( "domain",
                                                                            myDBHelper.getCloseContactDomain( closeContactsEmails[ i ] ) );
                                                                    sendBroadcastToMyLog.putExtra( "domainId",
                                                                            myDBHelper.getCloseContactId( closeContactsEmails[ i ] ) );
                                                                    sendBroadcastToMyLog.putExtra( "timestamp",
                                                                            tmpCurentTime );
                                                                    sendBroadcastToMyLog.putExtra( "message",
                                                                            notificationTexts[ i ] );
                                                                    sendBroadcastToMyLog.putExtra( "seen",
                                                                            "no" );
                                                                    sendBroadcast( sendBroadcastToMyLog );

                                                                }

                                                                // Ends the zone scan for this contact, so a first
                                                                // check reports a single zone even if several zones
                                                                // overlap.
                                                                break;
                                                            }
                                                        }
                                                        else {
                                                            // The zone on record is tested for an exit. Every
                                                            // other zone in the cursor goes to the else branch
                                                            // further down and is tested for an entry.
                                                            if ( previousMapZoneName.equals( tmpZoneName ) ) {
                                                                //checking if the contact was on the same zone before
                                                                //ok... so comparing current position with that zone...
                                                                if ( zoneLocation.distanceTo( closeContactLocation ) < Double.valueOf(
                                                                        tmpZoneRadius ) ) {
                                                                    myLog( tag,
                                                                            0,
                                                                            tmpContactNickName + " is still within the same zone (" + previousMapZoneName + ")" );
                                                                    // Staying inside the recorded zone ends the scan, so
                                                                    // other zones of this contact are not tested on this
                                                                    // run.
                                                                    break;
                                                                }
                                                                else {
                                                                    // The contact was in the recorded zone and is now
                                                                    // outside its radius.
                                                                    myLog( tag,
                                                                            1,
                                                                            tmpContactNickName + " HAS LEFT zone " + tmpZoneName );
                                                                    //contact left zone
                                                                    if ( !myDBHelper.isOpen( ) ) {
                                                                        myDBHelper.open( );
                                                                    }
                                                                    //update the zone == store "no"
                                                                    myDBHelper.updateMapZoneLastSeen( closeContactsEmails[ i ],
                                                                            tmpZoneName,
                                                                            "no" );

                                                                    //mark notification
                                                                    showMapZonesNotification = true;

                                                                    // A contact can collect several lines in one run.
                                                                    // For example, leaving the recorded zone and then
                                                                    // entering another gives the nickname, the leave
                                                                    // line and the enter line, separated by newlines.
                                                                    if ( notificationTexts[ i ].length( ) == 0 ) {
                                                                        notificationTexts[ i ] = tmpContactNickName + "\n";
                                                                    }
                                                                    else {
                                                                        notificationTexts[ i ] += "\n";
                                                                    }


                                                                    // Leave lines use tmpLeftZoneStr, with the same
                                                                    // symbol per zone type as the enter lines.
                                                                    if ( tmpZoneType.contains( "green" ) ) {
                                                                        notificationTexts[ i ] += TICK_SYMBOL + " " + tmpLeftZoneStr + " " + tmpZoneName;

                                                                        //green zone
                                                                        //recording to log
                                                                        if ( !myDBHelper.isOpen( ) ) {
                                                                            myDBHelper.open( );
                                                                        }
                                                                        long tmpCurentTime = System.currentTimeMillis( );
                                                                        // The log type stays "map zone green" for both
                                                                        // entries and exits; only the message text tells
                                                                        // them apart.
                                                                        myDBHelper.addNewLog( "map zone green",
                                                                                closeContactsEmails[ i ],
                                                                                tmpCloseContactName,
                                                                                myDBHelper.getCloseContactDomain( closeContactsEmails[ i ] ),
                                                                                myDBHelper.getCloseContactId( closeContactsEmails[ i ] ),
                                                                                tmpCurentTime,
                                                                                TICK_SYMBOL + " " + tmpLeftZoneStr + " " + tmpZoneName,
                                                                                "no"
                                                                        );
                                                                        //live updating My Log GUI
                                                                        Intent sendBroadcastToMyLog = new Intent(
                                                                                "com.renvodex.findmyfriends.FindMyFriendsMyLog.SHOWNEWACTIVITY" );
                                                                        sendBroadcastToMyLog.putExtra( "logType",
                                                                                "map zone green" );
                                                                        sendBroadcastToMyLog.putExtra( "email",
                                                                                closeContactsEmails[ i ] );
                                                                        sendBroadcastToMyLog.putExtra( "nickname",
                                                                                tmpCloseContactName );
                                                                        sendBroadcastToMyLog.putExtra( "domain",
                                                                                myDBHelper.getCloseContactDomain( closeContactsEmails[ i ] ) );
                                                                        sendBroadcastToMyLog.putExtra( "domainId",
                                                                                myDBHelper.getCloseContactId( closeContactsEmails[ i ] ) );
                                                                        sendBroadcastToMyLog.putExtra( "timestamp",
                                                                                tmpCurentTime );
                                                                        sendBroadcastToMyLog.putExtra( "message",
                                                                                notificationTexts[ i ] );
                                                                        sendBroadcastToMyLog.putExtra( "seen",
                                                                                "no" );
                                                                        sendBroadcast( sendBroadcastToMyLog );

                                                                    }
                                                                    else if ( tmpZoneType.contains( "orange" ) ) {

                                                                        notificationTexts[ i ] += WARNING_SYMBOL + " " + tmpLeftZoneStr + " " + tmpZoneName;

                                                                        //orange zone
                                                                        //recording to log
                                                                        if ( !myDBHelper.isOpen( ) ) {
                                                                            myDBHelper.open( );
                                                                        }
                                                                        long tmpCurentTime = System.currentTimeMillis( );
                                                                        // Same record as the green exit, with the orange log
                                                                        // type and WARNING_SYMBOL.
                                                                        myDBHelper.addNewLog( "map zone orange",
                                                                                closeContactsEmails[ i ],
                                                                                tmpCloseContactName,
                                                                                myDBHelper.getCloseContactDomain( closeContactsEmails[ i ] ),
                                                                                myDBHelper.getCloseContactId( closeContactsEmails[ i ] ),
                                                                                tmpCurentTime,
                                                                                WARNING_SYMBOL + " " + tmpLeftZoneStr + " " + tmpZoneName,
                                                                                "no"
                                                                        );
                                                                        //live updating My Log GUI
                                                                        Intent sendBroadcastToMyLog = new Intent(
                                                                                "com.renvodex.findmyfriends.FindMyFriendsMyLog.SHOWNEWACTIVITY" );
                                                                        sendBroadcastToMyLog.putExtra( "logType",
                                                                                "map zone orange" );
                                                                        sendBroadcastToMyLog.putExtra( "email",
                                                                                closeContactsEmails[ i ] );
                                                                        sendBroadcastToMyLog.putExtra( "nickname",
                                                                                tmpCloseContactName );
                                                                        sendBroadcastToMyLog.putExtra( "domain",
                                                                                myDBHelper.getCloseContactDomain( closeContactsEmails[ i ] ) );
                                                                        sendBroadcastToMyLog.putExtra( "domainId",
                                                                                myDBHelper.getCloseContactId( closeContactsEmails[ i ] ) );
                                                                        sendBroadcastToMyLog.putExtra( "timestamp",
                                                                                tmpCurentTime );
                                                                        sendBroadcastToMyLog.putExtra( "message",
                                                                                notificationTexts[ i ] );
                                                                        sendBroadcastToMyLog.putExtra( "seen",
                                                                                "no" );
                                                                        sendBroadcast( sendBroadcastToMyLog );

                                                                    }

                                                                }

                                                            }
                                                            else {
                                                                // Another zone now contains the contact, so it is
                                                                // stored as "yes". With no break here the scan
                                                                // continues, and more zones can add lines to the
                                                                // same text.
                                                                if ( zoneLocation.distanceTo( closeContactLocation ) < Double.valueOf(
                                                                        tmpZoneRadius ) ) {

                                                                    myLog( tag,
                                                                            1,
                                                                            "> " + tmpContactNickName + " is NOW WITHIN zone "
                                                                                    + tmpZoneName );
                                                                    //was not on that zone lately but now he is inside the same zone that was checking
                                                                    //update the zone == store "yes"
                                                                    if ( !myDBHelper.isOpen( ) ) {
                                                                        myDBHelper.open( );
                                                                    }
                                                                    myDBHelper.updateMapZoneLastSeen( closeContactsEmails[ i ],
                                                                            tmpZoneName,
                                                                            "yes" );

                                                                    //mark notification
                                                                    showMapZonesNotification = true;

                                                                    //create notification
                                                                    if ( notificationTexts[ i ].length( ) == 0 ) {
                                                                        notificationTexts[ i ] = tmpContactNickName + "\n";
                                                                    }
                                                                    else {
                                                                        notificationTexts[ i ] += "\n";
                                                                    }

                                                                    // Entry lines for a zone that is not on record
                                                                    // follow the same green and orange rules as a first
                                                                    // check.
                                                                    if ( tmpZoneType.contains( "green" ) ) {
                                                                        notificationTexts[ i ] += TICK_SYMBOL + " " + tmpWithinZoneStr + " " + tmpZoneName;

                                                                        //green zone
                                                                        //recording to log
                                                                        if ( !myDBHelper.isOpen( ) ) {
                                                                            myDBHelper.open( );
                                                                        }


                                                                        long tmpCurentTime = System.currentTimeMillis( );
                                                                        // Logged with the current time and seen "no", like
                                                                        // every other zone event.
                                                                        myDBHelper.addNewLog( "map zone green",
                                                                                closeContactsEmails[ i ],
                                                                                tmpCloseContactName,
                                                                                myDBHelper.getCloseContactDomain( closeContactsEmails[ i ] ),
                                                                                myDBHelper.getCloseContactId( closeContactsEmails[ i ] ),
                                                                                tmpCurentTime,
                                                                                TICK_SYMBOL + " " + tmpWithinZoneStr + " " + tmpZoneName,
                                                                                "no"
                                                                        );
                                                                        //live updating My Log GUI
                                                                        Intent sendBroadcastToMyLog = new Intent(
                                                                                "com.renvodex.findmyfriends.FindMyFriendsMyLog.SHOWNEWACTIVITY" );
                                                                        sendBroadcastToMyLog.putExtra( "logType",
                                                                                "map zone green" );
                                                                        sendBroadcastToMyLog.putExtra( "email",
                                                                                closeContactsEmails[ i ] );
                                                                        sendBroadcastToMyLog.putExtra( "nickname",
                                                                                tmpCloseContactName );
                                                                        sendBroadcastToMyLog.putExtra( "domain",
                                                                                myDBHelper.getCloseContactDomain( closeContactsEmails[ i ] ) );
                                                                        sendBroadcastToMyLog.putExtra( "domainId",
                                                                                myDBHelper.getCloseContactId( closeContactsEmails[ i ] ) );
                                                                        sendBroadcastToMyLog.putExtra( "timestamp",
                                                                                tmpCurentTime );
                                                                        sendBroadcastToMyLog.putExtra( "message",
                                                                                notificationTexts[ i ] );
                                                                        sendBroadcastToMyLog.putExtra( "seen",
                                                                                "no" );
                                                                        sendBroadcast( sendBroadcastToMyLog );

                                                                    }
                                                                    else if ( tmpZoneType.contains( "orange" ) ) {

                                                                        notificationTexts[ i ] += WARNING_SYMBOL + " " + tmpWithinZoneStr + " " + tmpZoneName;

                                                                        //orange zone
                                                                        //recording to log
                                                                        if ( !myDBHelper.isOpen( ) ) {
                                                                            myDBHelper.open( );
                                                                        }


                                                                        long tmpCurentTime = System.currentTimeMillis( );
                                                                        // Same record as the green case just above, with the
                                                                        // orange log type and WARNING_SYMBOL.
                                                                        myDBHelper.addNewLog( "map zone orange",
                                                                                closeContactsEmails[ i ],
                                                                                tmpCloseContactName,
                                                                                myDBHelper.getCloseContactDomain( closeContactsEmails[ i ] ),
                                                                                myDBHelper.getCloseContactId( closeContactsEmails[ i ] ),
                                                                                tmpCurentTime,
                                                                                WARNING_SYMBOL + " " + tmpWithinZoneStr + " " + tmpZoneName,
                                                                                "no"
                                                                        );
                                                                        //live updating My Log GUI
                                                                        Intent sendBroadcastToMyLog = new Intent(
                                                                                "com.renvodex.findmyfriends.FindMyFriendsMyLog.SHOWNEWACTIVITY" );
                                                                        sendBroadcastToMyLog.putExtra( "logType",
                                                                                "map zone orange" );
                                                                        sendBroadcastToMyLog.putExtra( "email",
                                                                                closeContactsEmails[ i ] );
                                                                        sendBroadcastToMyLog.putExtra( "nickname",
                                                                                tmpCloseContactName );
                                                                        sendBroadcastToMyLog.putExtra( "domain",
                                                                                myDBHelper.getCloseContactDomain( closeContactsEmails[ i ] ) );
                                                                        sendBroadcastToMyLog.putExtra( "domainId",
                                                                                myDBHelper.getCloseContactId( closeContactsEmails[ i ] ) );
                                                                        sendBroadcastToMyLog.putExtra( "timestamp",
                                                                                tmpCurentTime );
                                                                        sendBroadcastToMyLog.putExtra( "message",
                                                                                notificationTexts[ i ] );
                                                                        sendBroadcastToMyLog.putExtra( "seen",
                                                                                "no" );
                                                                        sendBroadcast( sendBroadcastToMyLog );


                                                                    }

                                                                }

                                                            }
                                                        }


                                                    }
                                                    while ( closeContactZoneData.moveToNext( ) );
                                                }
                                                // Closed even when the cursor had no rows, since the
                                                // test only guards against null.
                                                if ( closeContactZoneData != null ) {
                                                    closeContactZoneData.close( );
                                                }

                                            }
                                        }

                                        // Per-contact texts are joined with newlines and empty
                                        // entries are skipped. For example, ["A\nline", "",
                                        // "C\nline"] becomes "A\nline\nC\nline".
                                        if ( showMapZonesNotification ) {

                                            // As in the proximity check, cancelling here means no
                                            // closing status text follows for this run.
                                            mNotificationManager.cancel( checkingProximitiesNotificationId );

                                            //create and show notification
                                            for ( int j = 0; j < notificationTexts.length; j++ ) {
                                                if ( notificationTexts[ j ].length( ) > 0 ) {
                                                    if ( notificationText.length( ) > 0 ) {
                                                        notificationText += "\n";
                                                    }
                                                    notificationText += notificationTexts[ j ];
                                                }
                                            }

                                            // This goes straight to android.util.Log, unlike the
                                            // other messages in this class, which pass through
                                            // myLog.
                                            Log.i( tag, "notificationText = " + notificationText );

                                            Uri alarmSound = RingtoneManager.getDefaultUri(
                                                    RingtoneManager.TYPE_NOTIFICATION );

                                            mapZonesNotificationBuilder = new NotificationCompat.Builder(
                                                    this.getApplicationContext( ) );
                                            // Uses a different small icon from the proximity
                                            // notification, so the two kinds can be told apart.
                                            mapZonesNotificationBuilder.setSmallIcon( R.drawable.circles );
                                            // Same truncated-time id scheme as the proximity
                                            // notification, giving each result its own slot.
                                            int tmpNotificationId = (int) System.currentTimeMillis( );

                                            mapZonesNotificationBuilder.setContentTitle( "Find My Friends" );
                                            Intent notificationIntent = new Intent( this.getApplicationContext( ),
                                                    FindMyFriendsBGContactsWidget.class );
                                            // also pass in a notification ID so you can update the notification later
                                            notificationIntent.putExtra( "notificationId",
                                                    tmpNotificationId );
                                            // Tells the opened activity that the tap came from a
                                            // map zone result.
                                            notificationIntent.putExtra( "mapZonesNotification",
                                                    true );
                                            // add this so when the user taps back from the map we
                                            // go back to the widgets overview page
                                            notificationIntent.setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP );
                                            PendingIntent notificationPendingIntent = PendingIntent.getActivity(
                                                    this.getApplicationContext( ),
                                                    0,
                                                    notificationIntent,
                                                    PendingIntent.FLAG_UPDATE_CURRENT );
                                            mapZonesNotificationBuilder.setContentIntent( notificationPendingIntent );
                                            // The text is set before the SDK test and again inside
                                            // both branches.
                                            mapZonesNotificationBuilder.setContentText( notificationText );
                                            if ( android.os.Build.VERSION.SDK_INT >= 16 ) {
                                                mapZonesNotificationBuilder.setStyle( new NotificationCompat.BigTextStyle( ).bigText(
                                                        notificationText ) );
                                                mapZonesNotificationBuilder.setContentText( notificationText );
                                            }
                                            else {
                                                //this method doesn't exist on api lower than 16...
                                                mapZonesNotificationBuilder.setContentTitle( "Find My Friends" );
                                                mapZonesNotificationBuilder.setContentText( notificationText );
                                            }

                                            if ( userSettings.getBoolean( "soundsEnabled",
                                                    true ) ) {
                                                mapZonesNotificationBuilder.setSound( alarmSound );
                                            }
                                            mNotificationManager.notify( tmpNotificationId,
                                                    mapZonesNotificationBuilder.build( ) );
                                        }


                                    }
                                    else {
                                        // A failed zone download marks the run, so it closes with
                                        // the no-internet text.
                                        errorOnGettingData = true;
                                    }
                                }
                                //02. Map zones check - done

                                //03. Recording contact's log
                                if ( recordingsEnabled ) {

                                    // Recording rows, with columns 0 email, 1 name and 2 domain.
                                    closeContactsRecordings = myDBHelper.getCloseContactRecordings( );
                                    if ( closeContactsRecordings != null ) {

                                        String[] closeContactsEmails = new String[ closeContactsRecordings.getCount( ) ];
                                        String[] closeContactsNames = new String[ closeContactsRecordings.getCount( ) ];
                                        String[] closeContactsDomains = new String[ closeContactsRecordings.getCount( ) ];
                                        closeContactsRecordings.moveToFirst( );
                                        for ( int i = 0; i < closeContactsRecordings.getCount( ); i++ ) {

                                            closeContactsNames[ i ] = closeContactsRecordings.getString( 1 );
                                            closeContactsEmails[ i ] = closeContactsRecordings.getString( 0 );
                                            closeContactsDomains[ i ] = closeContactsRecordings.getString( 2 );

                                            closeContactsRecordings.moveToNext( );
                                        }

                                        // Downloads positions for the recording contacts. A null
                                        // result skips the step and marks the run as failed.
                                        String[] closeContactsLocations = downloadCloseContactProximitiesWithPHP( closeContactsEmails );
                                        if ( closeContactsLocations != null ) {

                                            if ( closeContactsRecordings != null ) {

                                                // i advances once per row in both branches, keeping
                                                // the cursor and arrays aligned as in the proximity
                                                // check.
                                                int i = 0;
                                                closeContactsRecordings.moveToFirst( );
                                                do {
                                                    // Index 3 is read below, so entries used for
                                                    // recordings carry a fourth field after lat, lon and
                                                    // timestamp.
                                                    String[] closeContactsLocationData = closeContactsLocations[ i ].split(
                                                            "," );

                                                    // Contacts without access get no recording on this
                                                    // run.
                                                    if ( Integer.valueOf( closeContactsLocationData[ 0 ] ) == 0 ) {
                                                        myLog( tag,
                                                                2,
                                                                "no access to " + closeContactsNames[ i ] + " location" );
                                                        if ( !myDBHelper.isOpen( ) ) {
                                                            myDBHelper.open( );
                                                        }
                                                        i++;
                                                    }
                                                    else {

                                                        if ( !myDBHelper.isOpen( ) ) {
                                                            myDBHelper.open( );
                                                        }
                                                        // Stores the timestamp text, "lat,lon" in
                                                        // microdegrees, the fourth field as it arrived, and
                                                        // a day key formatted "yyyy/MM/dd" in local time
                                                        // from the same timestamp.
                                                        myDBHelper.addRecording(
                                                                closeContactsEmails[ i ],
                                                                closeContactsNames[ i ],
                                                                closeContactsDomains[ i ],
                                                                closeContactsLocationData[ 2 ],
                                                                closeContactsLocationData[ 0 ] + "," + closeContactsLocationData[ 1 ],
                                                                closeContactsLocationData[ 3 ],
                                                                getDate( Long.valueOf( closeContactsLocationData[ 2 ] ),
                                                                        "yyyy/MM/dd" )
                                                        );
                                                        i++;
                                                    }

                                                } while ( closeContactsRecordings.moveToNext( ) );

                                            }
                                        }
                                        else {
                                            errorOnGettingData = true;
                                        }
                                        // Closed on both the success and failure paths of the
                                        // download.
                                        closeContactsRecordings.close( );
                                    }
                                }
                                //03. Recording contact's log - done

                                if ( !errorOnGettingData ) {
                                    //remove initial notification
                                    Runnable removeNotificationRunnable = new Runnable( ) {
                                        // Runs only when every download succeeded. The text
                                        // reports no updates and is completed with the next check
                                        // time by cancelInitialNotification.
                                        public void run( ) {
                                            if ( appLanguage == 1 ) {
                                                cancelInitialNotification( getString( R.string.en_proximityNoUpdates ) );
                                            }
                                            else if ( appLanguage == 2 ) {
                                                cancelInitialNotification( getString( R.string.el_proximityNoUpdates ) );
                                            }
                                        }
                                    };

                                    // When a result notification was shown, the progress
                                    // notification is already cancelled, so no status text is
                                    // started.
                                    if ( !showMapZonesNotification && !showProximityNotification ) {
                                        new Thread( removeNotificationRunnable ).start( );
                                    }

                                }
                                else {
                                    // Any failed download, even with a connected network, ends the
                                    // run with the no-internet text.
                                    Runnable removeNotificationRunnable = new Runnable( ) {
                                        public void run( ) {
                                            if ( appLanguage == 1 ) {
                                                cancelInitialNotification( getString( R.string.en_proximityNoInternet ) );
                                            }
                                            else if ( appLanguage == 2 ) {
                                                cancelInitialNotification( getString( R.string.el_proximityNoInternet ) );
                                            }
                                        }
                                    };
                                    new Thread( removeNotificationRunnable ).start( );
                                }


                            }


                            // After all checks, location updates are removed and the client is
                            // disconnected. The next run then connects again and onConnected
                            // issues a fresh request.
                            if ( googlePlayIsInstalled && mGoogleApiClient != null && mGoogleApiClient.isConnected( ) ) {
                                try {
                                    // Removal can throw SecurityException when the location
                                    // permission has been withdrawn.
                                    LocationServices.FusedLocationApi.removeLocationUpdates( mGoogleApiClient,
                                            this );
                                }
                                catch ( SecurityException se ) {
                                    myLog( tag,
                                            0,
                                            "SecurityException 2" );
                                }
                                // The client object is kept in the field, so the next run reuses
                                // it instead of building a new one.
                                mGoogleApiClient.disconnect( );
                                myLog( tag,
                                        0,
                                        "FusedLocationApi disconnected" );
                            }

                            myLog( tag,
                                    0,
                                    "DONE" );


                        }
                        else {
                            // Location is switched off in system settings, so no connect or wait
                            // takes place.
                            myLog( tag,
                                    1,
                                    "providerOK = false" );

                            Runnable removeNotificationRunnable = new Runnable( ) {
                                public void run( ) {
                                    if ( appLanguage == 1 ) {
                                        cancelInitialNotification( getString( R.string.en_proximityNoLocationProvider ) );
                                    }
                                    else if ( appLanguage == 2 ) {
                                        cancelInitialNotification( getString( R.string.el_proximityNoLocationProvider ) );
                                    }
                                }
                            };
                            new Thread( removeNotificationRunnable ).start( );
                        }

                    }
                }
            }
            else {
                // None of the three checks is enabled, so no notification is shown on this run.
                myLog( tag,
                        1,
                        "no proximities, no zones, no recordings - aborting.." );
            }
        }
    }

    /**
     * Returns true when either Wi-Fi or mobile reports connected. getNetworkInfo returns null for
     * a network type the device lacks, such as mobile on a Wi-Fi-only tablet. The
     * NullPointerException that follows is caught, and the result is then false.
     */
    public boolean checkInternetConnection( ) {

        boolean networkFound = false;

        try {
            ConnectivityManager cm = (ConnectivityManager) getSystemService( Context.CONNECTIVITY_SERVICE );
            NetworkInfo networkInfoWifi = cm.getNetworkInfo( ConnectivityManager.TYPE_WIFI );
            NetworkInfo networkInfoMobile = cm.getNetworkInfo( ConnectivityManager.TYPE_MOBILE );

            // Availability is tested first only to choose which message is logged. The result
            // itself depends on isConnected.
            if ( networkInfoWifi.isAvailable( ) || networkInfoMobile.isAvailable( ) ) {

                if ( networkInfoWifi.isConnected( ) || networkInfoMobile.isConnected( ) ) {
                    networkFound = true;
                }
                else {
                    myLog( tag,
                            2,
                            "no internet available 2" );
                }
            }
            else {
                myLog( tag,
                        2,
                        "no internet available 1" );
            }

        }
        catch ( NullPointerException e ) {
            myLog( tag,
                    2,
                    "no internet available 3" );
        }

        return networkFound;

    }

    /**
     * Binding does not start a check; only started intents reach onHandleIntent.
     */
    @Override
    public IBinder onBind( Intent intent ) {
        myLog( tag,
                0,
                "onBind" );
        return mBinder;
    }

    /**
     * The boolean returned here tells the system whether onRebind should be called for later
     * clients.
     */
    @Override
    public boolean onUnbind( Intent intent ) {
        return mAllowRebind;
    }

    @Override
    public void onRebind( Intent intent ) {
    }

    /**
     * Shuts down the connection manager behind mainHttpClientForUpload, which is the static
     * conman. Any client from getThreadSafeClient stays unusable until an onCreate builds a new
     * manager.
     */
    @Override
    public void onDestroy( ) {

        mainHttpClientForUpload.getConnectionManager( ).shutdown( );
        super.onDestroy( );

    }

    /**
     * Builds an https socket factory that trusts the certificates in the bundled BKS keystore
     * resource and checks host names strictly, so a server certificate that does not chain to
     * those entries fails the handshake. Any exception is turned into an AssertionError, which
     * ends onCreate.
     */
    private SSLSocketFactory newSslSocketFactory( ) {
        try {
            // Get an instance of the Bouncy Castle KeyStore format
            KeyStore trusted = KeyStore.getInstance( "BKS" );
            // Get the raw resource, which contains the keystore with
            // your trusted certificates (root and any intermediate certs)
            InputStream in = getResources( ).openRawResource( R.raw.fmfkeystore2045 );
            try {
                // Initialize the keystore with the provided trusted certificates
                // Also provide the password of the keystore
                trusted.load( in,
                        "KEYSTORE_PASSWORD".toCharArray( ) );
            }
            finally {
                // The resource stream is closed whether load succeeds or throws.
                in.close( );
            }
            // Pass the keystore to the SSLSocketFactory. The factory is responsible
            // for the verification of the server certificate.
            SSLSocketFactory sf = new SSLSocketFactory( trusted );
            // Hostname verification from certificate
            sf.setHostnameVerifier( SSLSocketFactory.STRICT_HOSTNAME_VERIFIER );
            return sf;
        }
        catch ( Exception e ) {
            throw new AssertionError( e );
        }
    }

    /**
     * Sends one GET with all ids joined and reads one JSON line back. Returns an array aligned
     * with friendIds, or null when any caught exception occurs, including a key missing for a
     * single id. Callers treat null as a failed download for the whole step.
     */
    public String[] downloadCloseContactProximitiesWithPHP( String[] friendIds ) {

        int closeContactsNum = friendIds.length;
        String[] closeContactsData = new String[ closeContactsNum ];

        String friendIdsStr = "";
        // Joins ids with commas and no trailing comma, so ["a@x", "b@y"] gives "a@x,b@y" and an
        // empty array gives "".
        for ( int i = 0; i < closeContactsNum; i++ ) {
            if ( i == closeContactsNum - 1 ) {
                friendIdsStr += friendIds[ i ];
            }
            else {
                friendIdsStr += friendIds[ i ] + ",";
            }
        }

        // Keeps the scheme and host of finalAppDomain and replaces the path. appendQueryParameter
        // encodes the values, so "@" is sent as "%40".
        Uri.Builder b = Uri.parse( finalAppDomain ).buildUpon( );
        b.path( "/findmyfriends/v" + appVersionString + "/download_proximities.php" );
        b.appendQueryParameter( "currentUserId",
                currentUserEmail );
        b.appendQueryParameter( "closeContactIds",
                friendIdsStr );
        String urlParams = b.build( ).toString( );
        try {
            // Executed through mainHttpClientForUpload, so the basic credentials and the 60-second
            // timeouts apply.
            HttpGet req = new HttpGet( urlParams );

            HttpResponse response = mainHttpClientForUpload.execute( req );
            BufferedReader rd = new BufferedReader( new InputStreamReader( response.getEntity( ).getContent( ) ) );
            // Only the first line of the body is read, so the JSON reply must fit on one line.
            String json = rd.readLine( );

            response.getEntity( );
            // Drains the entity so the connection can go back to the manager through
            // releaseConnection, also when the reply does not parse.
            response.getEntity( ).consumeContent( );

            JSONObject jObj = new JSONObject( json );

            for ( int i = 0; i < closeContactsNum; i++ ) {
                // Keys are the ids exactly as sent. getString turns non-string values into text
                // and throws JSONException when a key is absent.
                closeContactsData[ i ] = jObj.getString( friendIds[ i ] );
            }

        }
        catch ( JSONException e ) {
            myLog( tag,
                    2,
                    "downloadCloseContactProximitiesWithPHP, JSONException" );
            // Discards any entries already filled, so callers never see a partial result.
            closeContactsData = null;
        }
        catch ( ClientProtocolException e ) {
            myLog( tag,
                    2,
                    "downloadCloseContactProximitiesWithPHP, ClientProtocolException" );
            e.printStackTrace( );
            closeContactsData = null;
        }
        catch ( ConnectTimeoutException e ) {
            myLog( tag,
                    2,
                    "downloadCloseContactProximitiesWithPHP, ConnectTimeoutException" );
            e.printStackTrace( );
            closeContactsData = null;
        }
        catch ( SocketTimeoutException e ) {
            myLog( tag,
                    2,
                    "downloadCloseContactProximitiesWithPHP, SocketTimeoutException" );
            e.printStackTrace( );
            closeContactsData = null;
        }
        catch ( UnknownHostException e ) {
            myLog( tag,
                    2,
                    "downloadCloseContactProximitiesWithPHP, UnknownHostException" );
            e.printStackTrace( );
            closeContactsData = null;
        }
        catch ( IOException e ) {
            myLog( tag,
                    2,
                    "downloadCloseContactProximitiesWithPHP, IOException" );
            e.printStackTrace( );
            closeContactsData = null;
        }
        catch ( NullPointerException e ) {
            myLog( tag,
                    2,
                    "downloadCloseContactProximitiesWithPHP, NullPointerException" );
            e.printStackTrace( );
            closeContactsData = null;
        }
        catch ( IllegalStateException e ) {
            myLog( tag,
                    2,
                    "downloadCloseContactProximitiesWithPHP, IllegalStateException" );
            e.printStackTrace( );
            closeContactsData = null;
        }
        return closeContactsData;

    }

    /**
     * Stores each fix as microdegrees truncated toward zero, so 37.5 degrees becomes 37500000. An
     * int is wide enough because 180 * 1000000 is below 2^31. Setting newLocationAvailable then
     * ends the wait loop in onHandleIntent.
     */
    @Override
    public void onLocationChanged( Location loc ){
        if ( loc != null ) {
            double lat = loc.getLatitude( );
            double lng = loc.getLongitude( );
            userLat = (int) ( lat * 1E6 );
            userLon = (int) ( lng * 1E6 );
            // Kept for the log message only; the checks do not read the accuracy.
            userAccuracy = loc.getAccuracy( );
            myLog( tag,
                    0,
                    "(API11+) locationClient: userLat = " + userLat + ", userLon = " + userLon + ", userAccuracy = "
                            + userAccuracy );
            newLocationAvailable = true;
        }
        else {
            myLog( tag,
                    0,
                    "locationClient: loc = null" );
        }
    }



    /**
     * Called after connect() from onHandleIntent has finished connecting, while the worker thread
     * is sleeping in its wait loop.
     */
    @Override
    public void onConnected( Bundle bundle ) {

        // Confirms the connection again before requesting updates, since the callback runs some
        // time after connect() returned.
        if ( googlePlayIsInstalled && mGoogleApiClient != null && mGoogleApiClient.isConnected( ) ) {

            // The request is created only while locationrequest is null. A 1000 ms interval with 0
            // m displacement asks for a fix as soon as one exists. The priority comes from the
            // "locationRequestPolicy" setting and defaults to balanced power. A SecurityException
            // shows the permissions notification on its own thread.
            if ( locationrequest == null ) {
                locationrequest = LocationRequest.create( )
                        .setInterval( 1000 )
                        .setFastestInterval( 1000 )
                        .setSmallestDisplacement( 0 )
                        .setPriority( userSettings.getInt( "locationRequestPolicy",
                                LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY ) );

                try {
                    LocationServices.FusedLocationApi.requestLocationUpdates( mGoogleApiClient,
                            locationrequest,
                            this );
                }
                catch ( SecurityException se ) {
                    myLog( tag,
                            0,
                            "SecurityException 1" );
                    // This call blocks for 5 seconds, so it runs on its own thread.
                    new Thread( new Runnable( ) {
                        @Override
                        public void run( ) {
                            // Shows the permissions notification for 5 seconds. Meanwhile the
                            // worker thread keeps waiting for a fix, which cannot arrive without
                            // an active request.
                            showErrorPermissionsNotification( );
                        }
                    } ).start( );
                }
            }
        }
    }

    public void onDisconnected( ) {
        myLog( tag,
                0,
                "onDisconnected" );
    }

    @Override
    public void onConnectionSuspended( int cause ) {

    }

    @Override
    public void onConnectionFailed( ConnectionResult connectionResult ) {

    }

    /**
     * Returns whether location is on at all. From API 19 this is LOCATION_MODE; on older releases
     * it is whether the list of allowed providers is non-empty.
     */
    public boolean getAvailableProvider( ) {

        boolean locationEnabled = false;

        // LOCATION_MODE exists from API 19. Older releases expose a comma-separated list of
        // enabled providers instead.
        if ( android.os.Build.VERSION.SDK_INT >= 19 ) {
            int locationMode = Settings.Secure.LOCATION_MODE_OFF;
            try {
                locationMode = Settings.Secure.getInt( getContentResolver( ),
                        Settings.Secure.LOCATION_MODE );
            }
            catch ( Settings.SettingNotFoundException e ) {
                // A missing setting leaves locationMode at LOCATION_MODE_OFF, so the result is
                // false.
                e.printStackTrace( );
            }

            locationEnabled = locationMode != Settings.Secure.LOCATION_MODE_OFF;
        }
        else {
            String locationProviders = Settings.Secure.getString( getContentResolver( ),
                    Settings.Secure.LOCATION_PROVIDERS_ALLOWED );

            // Any non-empty provider list counts as enabled, whichever providers it names.
            if ( !TextUtils.isEmpty( locationProviders ) ) {
                locationEnabled = true;
            }
        }

        return locationEnabled;

    }

    /**
     * Formats with the default locale and time zone. For example, "HH:mm" for a time 15 minutes
     * after 09:50 local gives "10:05".
     */
    public String getDate( long milliSeconds,
                           String dateFormat ) {
        // Create a DateFormatter object for displaying date in specified format.
        SimpleDateFormat formatter = new SimpleDateFormat( dateFormat );

        // Create a calendar object that will convert the date and time value in milliseconds to date.
        Calendar calendar = Calendar.getInstance( );
        calendar.setTimeInMillis( milliSeconds );

        return formatter.format( calendar.getTime( ) );
    }

    /**
     * Sets the status text on the progress notification, keeps it visible for 3 seconds and then
     * cancels it. Every caller runs it on a new thread, and it needs proximityNotificationBuilder2
     * to be built beforehand.
     */
    public void cancelInitialNotification( String notificationText ) {

        try {
            // Appends the clock time 15 minutes from now, so a status shown at 14:50 ends with "
            // 15:05.".
            notificationText = notificationText + " " + getDate( System.currentTimeMillis( ) + 15 * 60 * 1000, "HH:mm" ) + ".";

            if ( android.os.Build.VERSION.SDK_INT >= 16 ) {

                // From API 16 the text goes into both the plain text and BigTextStyle, so an
                // expanded notification shows the full message.
                proximityNotificationBuilder2.setContentText( notificationText );
                proximityNotificationBuilder2.setStyle( new NotificationCompat.BigTextStyle( ).bigText(
                        notificationText ) );
            }
            else {
                //this method doesn't exist on api lower than 16...
                proximityNotificationBuilder2.setContentText( notificationText );
            }

            // Uses the same id as the progress notification, so this replaces its text rather than
            // adding a new entry.
            mNotificationManager.notify( checkingProximitiesNotificationId,
                    proximityNotificationBuilder2.build( ) );
            // The sleep blocks the calling thread for 3 seconds, which is why callers start this
            // method on a new thread.
            Thread.sleep( 3000 );
        }
        catch ( InterruptedException e ) {
            e.printStackTrace( );
        }

        // The cancel sits after the try block, so it also runs when the sleep is interrupted.
        mNotificationManager.cancel( checkingProximitiesNotificationId );

    }

    /**
     * Returns true only when coarse location, fine location and contacts are granted and overlay
     * drawing is allowed. Tests run in that order and stop at the first failure.
     * Settings.canDrawOverlays needs API 23, which the caller's SDK test ensures.
     */
    public boolean checkPermissions( ) {

        boolean result = false;

        if ( ContextCompat.checkSelfPermission( this,
                Manifest.permission.ACCESS_COARSE_LOCATION ) == PackageManager.PERMISSION_DENIED ) {

            myLog( tag,
                    0,
                    "checkPermissions, ACCESS_COARSE_LOCATION = false" );

        }
        else if ( ContextCompat.checkSelfPermission( this,
                Manifest.permission.ACCESS_FINE_LOCATION ) == PackageManager.PERMISSION_DENIED ) {

            myLog( tag,
                    0,
                    "checkPermissions, ACCESS_FINE_LOCATION = false" );
        }
        else if ( !Settings.canDrawOverlays( this ) ) {

            Intent intent = new Intent( Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse( "package:" + getPackageName( ) ) );

        }
        else if ( ContextCompat.checkSelfPermission( this,
                Manifest.permission.READ_CONTACTS ) == PackageManager.PERMISSION_DENIED ) {

            myLog( tag,
                    0,
                    "checkPermissions, READ_CONTACTS = false" );

        }
        else {

            result = true;
        }

        return result;

    }//end checkPermissions

    /**
     * Shows the permissions error for 5 seconds and then removes it, blocking the calling thread
     * meanwhile. onConnected therefore runs it on a new thread.
     */
    public void showErrorPermissionsNotification( ) {

        // A fixed id of 100, so a new error notification replaces an earlier one. The cancel just
        // below first clears any left from a previous call.
        final int MY_NOTIFICATION_ID = 100;
        NotificationManager mNotificationManager = (NotificationManager) getSystemService( Context.NOTIFICATION_SERVICE );
        mNotificationManager.cancel( MY_NOTIFICATION_ID );

        String tmpNotificationText = "";
        if ( appLanguage == 1 ) {
            tmpNotificationText = getString( R.string.en_notificationCheckPermissions );
        }
        else if ( appLanguage == 2 ) {
            tmpNotificationText = getString( R.string.el_notificationCheckPermissions );
        }

        // The block icon tells this notification apart from the progress and result notifications.
        int notificationIcon = R.drawable.block;

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder( this ).setContentTitle( "Find My Friends" )
                        .setContentText( tmpNotificationText )
                        .setSmallIcon( notificationIcon );

        // Like the progress notification, the content intent wraps an Intent with no component or
        // action, using request code 0.
        Intent cancelNotificationIntent = new Intent( );
        PendingIntent cancelNotificationPendingIntent = PendingIntent.getActivity(
                this.getApplicationContext( ),
                0,
                cancelNotificationIntent,
                PendingIntent.FLAG_UPDATE_CURRENT );

        mBuilder.setContentIntent( cancelNotificationPendingIntent );

        mNotificationManager.notify( MY_NOTIFICATION_ID,
                mBuilder.build( ) );
        try {
            // Keeps the error visible for 5 seconds before the cancel below. An interrupted sleep
            // shortens that time.
            Thread.sleep( 5000 );
        }
        catch ( InterruptedException e ) {
            e.printStackTrace( );
        }

        mNotificationManager.cancel( MY_NOTIFICATION_ID );

    }

    public void myLog( String tag, int level, String command ) {

    }


    /**
     * Connection pool that records the byte counts of the most recently released connection. It is
     * a non-static inner class, so it needs a service instance, which onCreate supplies.
     */
    public class MeasuringClientConnManager extends ThreadSafeClientConnManager {

        /**
         * Both counts stay -1 until the first connection is released, which lets readers tell no
         * release apart from a release that moved no bytes.
         */
        private long mReceivedBytes = -1;

        private long mSentBytes = -1;


        public MeasuringClientConnManager( HttpParams myParams,
                                           SchemeRegistry schreg ) {
            super( myParams,
                    schreg );
        }

        @Override
        public void releaseConnection( ManagedClientConnection conn,
                                       long validDuration,
                                       TimeUnit timeUnit ) {

            try {

                // Reads the counts and then resets the connection's metrics, so the next release
                // reports only traffic since this one. A reused connection that moved 2048 bytes
                // therefore shows 2048, not a running total.
                HttpConnectionMetrics metrics = conn.getMetrics( );
                mReceivedBytes = metrics.getReceivedBytesCount( );
                mSentBytes = metrics.getSentBytesCount( );
                metrics.reset( );

                // If conn or its metrics are null, the NullPointerException also skips this call,
                // and the connection is not handed back to the pool.
                super.releaseConnection( conn,
                        validDuration,
                        timeUnit );

            }
            catch ( NullPointerException e ) {
                myLog( tag,
                        2,
                        "releaseConnection, NullPointerException error" );
            }
        }

        /**
         * Both getters report only the last released connection, not a total across requests.
         */
        public long getReceivedBytes( ) {
            return mReceivedBytes;
        }

        public long getSentBytes( ) {
            return mSentBytes;
        }
    }


}
