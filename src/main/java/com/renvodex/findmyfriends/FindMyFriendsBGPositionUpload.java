/*
 * Uploads the device's current position once per start intent, then briefly shows a notification
 * with the result. onHandleIntent checks location settings, connectivity and, on API 23 and up,
 * runtime permissions. It then asks for a fix from the fused provider when Play services are
 * present, or from LocationManager when they are not. The first fix calls uploadPosition, whose
 * thread sends the coordinates and close-contact ids to the app server as an HTTPS GET. That
 * thread reports its outcome through newPositionSent, which onHandleIntent polls for up to 50
 * seconds before removing location updates and showing the notification.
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
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.plus.Plus;

import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.security.KeyStore;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpConnectionMetrics;
import org.apache.http.HttpEntity;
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

/**
 * Acts as the service, the Play services connection callback target and the fused location
 * listener, so all three paths write the same user* fields and status flags.
 */
public class FindMyFriendsBGPositionUpload extends IntentService implements GoogleApiClient.ConnectionCallbacks,
		GoogleApiClient.OnConnectionFailedListener, LocationListener {
	boolean googlePlayIsInstalled = true;
	float userAccuracy = 0;
	/**
	 * Coordinates in microdegrees, truncated toward zero by the int cast; for example a latitude
	 * of 37.9838 is stored as 37983800.
	 */
	int userLat = 0;
	int userLon = 0;
	boolean providerOK = true;
	boolean networkOK = true;
	// 2 = pending, 0 = uploaded, 1 = nothing to upload, -1 = not updated
	int newPositionSent = 2;
	/**
	 * Lets only the first fix of each intent start an upload thread; onHandleIntent resets it
	 * before requesting a fix.
	 */
	volatile boolean uploadStarted = false;
	String tag = "FindMyFriendsBGPositionUpload";
	/**
	 * Static flag set in onCreate and cleared in onDestroy; onHandleIntent shows its final
	 * notification only while it is still true.
	 */
	static boolean serviceIsRunning = true;
	LocationManager locationManager;
	Criteria criteria;
	GoogleApiClient mGoogleApiClient;
	LocationRequest locationrequest;
	android.location.LocationListener locationListener;
	
	SharedPreferences userSettings;
	SharedPreferences.Editor userSettingsEditor;
	/**
	 * Static, like conman, so getThreadSafeClient can use them; both are assigned in onCreate,
	 * which must run before any client is built.
	 */
	static BasicHttpParams params;
	DefaultHttpClient mainHttpClientForUpload;
	
	static String finalAppDomain = "";
	
	boolean mAllowRebind;
	IBinder mBinder;
	int mStartMode;
	int appVersion = 35;
	String locationProvider = "";
	SchemeRegistry schreg;
	int appLanguage = 1;
	long consumedBytes = 0;
	String appVersionString = "";
	int currentApiVersion = 0;
	private static final int MY_NOTIFICATION_ID = 1;
	float userSpeed = 0;
	double userAltitude = 0;
	NotificationManager mNotificationManager;
	static MeasuringClientConnManager conman;
	
	HttpGet req;
	
	public FindMyFriendsBGPositionUpload() {
		super("com.renvodex.findmyfriends.FindMyFriendsBGPositionUpload");
	}
	
	/**
	 * Every client built here shares the single static connection manager, which is how upload
	 * traffic reaches the byte counters.
	 */
	public static DefaultHttpClient getThreadSafeClient() {
	    DefaultHttpClient client = new DefaultHttpClient(conman, params);
	    return client;
	}
	
	 /**
	  * Keeps the byte counts of the most recently released connection, then zeroes that
	  * connection's metrics, so each reading covers only traffic since the previous release; both
	  * stay -1 until the first release.
	  */
	 public class MeasuringClientConnManager extends ThreadSafeClientConnManager {

		    private long mReceivedBytes = -1;
		    private long mSentBytes = -1;

		    public MeasuringClientConnManager(HttpParams params, SchemeRegistry schreg) {
		        super(params, schreg);
		    }

		    @Override
		    public void releaseConnection(ManagedClientConnection conn, long validDuration,
		            TimeUnit timeUnit) {
		    	try{
		        HttpConnectionMetrics metrics = conn.getMetrics();
		        mReceivedBytes = metrics.getReceivedBytesCount();
		        mSentBytes = metrics.getSentBytesCount();
		        metrics.reset();
		        super.releaseConnection(conn, validDuration, timeUnit);
		    	}catch(NullPointerException e){
		    		myLog(tag, 2, "releaseConnection, NullPointerException error");
		    	}
		    }

		    public long getReceivedBytes() {
		        return mReceivedBytes;
		    }

		    public long getSentBytes() {
		        return mSentBytes;
		    }
		}

	@Override
	public void onCreate() {
		// Runs once per service instance, so the HTTP stack and the database handle are reused
		// across intents. The order matters: params and schreg must exist before conman, and
		// conman before getThreadSafeClient.
		super.onCreate();
		myLog(tag, 0, "onCreate");
		
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		locationListener = new MyLocationListener();
		criteria = new Criteria();
		criteria.setAccuracy(Criteria.ACCURACY_FINE);
		userSettings = this.getApplicationContext().getSharedPreferences("userSettings", Context.MODE_PRIVATE);
		userSettingsEditor = userSettings.edit();
		params = new BasicHttpParams();
		// Connect and read timeouts of 60 seconds each, longer than the 50 second wait in
		// onHandleIntent, so the wait can end while a request is still pending.
		HttpConnectionParams.setConnectionTimeout (params, 60000);
		HttpConnectionParams.setSoTimeout (params, 60000);
		schreg = new SchemeRegistry();
		schreg.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		// HTTPS connections use the socket factory built from the bundled keystore.
		schreg.register(new Scheme("https", newSslSocketFactory(), 443));
		conman = new MeasuringClientConnManager(params, schreg);
		
		finalAppDomain = "https://appserver.example";
		UsernamePasswordCredentials creds = new UsernamePasswordCredentials("findmyfriends", "PASSWORD_PLACEHOLDER");
		mainHttpClientForUpload = getThreadSafeClient();
		// The credentials go only to the app's own host on the https port.
		mainHttpClientForUpload.getCredentialsProvider().setCredentials(new AuthScope(Uri.parse(finalAppDomain).getHost(), 443), creds);
		
		// Database adapter that the upload thread reads close contacts from.
		db = FindMyFriendsMainApplication.getDatabaseHelper();
		
		((FindMyFriendsMainApplication)getApplication()).getClass();
		
		mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		
		serviceIsRunning = true;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, startId, startId);
		
		myLog(tag, 0, "onStartCommand");
		
		// The system does not recreate the service after killing it and does not redeliver the
		// intent.
		return START_NOT_STICKY;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		myLog(tag, 0, "onHandleIntent");
		
		// Settings are read again for each intent, so changes made between runs take effect.
		googlePlayIsInstalled = userSettings.getBoolean("googlePlayIsInstalled", true);
		appLanguage = userSettings.getInt("appLanguage", 1);
		appVersionString = String.valueOf(userSettings.getInt("appVersion", 0));
		
		providerOK = getAvailableProvider();
		networkOK = checkInternetConnection();
		
		myLog(tag, 0, "googlePlayIsInstalled = " + googlePlayIsInstalled + ", providerOK = " + providerOK + ", networkOK = " + networkOK);
		
		// Below API 23 the runtime permission check is skipped. Otherwise every permission in
		// checkPermissions must pass, or the run ends with the -2 notification.
		if(android.os.Build.VERSION.SDK_INT < 23 || checkPermissions()){
		// Both flags are reset because one service instance can handle several intents in a row.
		newPositionSent = 2;
		uploadStarted = false;
		
		// A disabled location mode or a missing connection marks the run -1 before any fix is
		// requested, so the whole location branch is skipped.
		if(!providerOK)
			newPositionSent = -1;
		
		if(!networkOK)
			newPositionSent = -1;
		
		if(newPositionSent == 2){	
			// The Play services client is built once and reused. Later intents only reconnect it,
			// and the location request itself is made in onConnected.
			if(googlePlayIsInstalled && mGoogleApiClient == null){
				mGoogleApiClient = new GoogleApiClient.Builder(this)
				.addConnectionCallbacks(this)
				.addOnConnectionFailedListener(this)
				.addApi(Plus.API)
				.addApi(LocationServices.API)
				.addScope(Plus.SCOPE_PLUS_LOGIN)
				.build();	
			
				mGoogleApiClient.connect();
				
				myLog(tag, 0, "mGoogleApiClient connecting..");
			}else if(googlePlayIsInstalled && !mGoogleApiClient.isConnected()){
				mGoogleApiClient.connect();
			}
			
			// Without Play services, one platform fix is requested with fine-accuracy criteria,
			// delivered through MyLocationListener on the main looper.
			if(!googlePlayIsInstalled){
				try{
					locationManager.requestSingleUpdate(criteria, locationListener, Looper.getMainLooper());
				}catch(SecurityException e){
					myLog(tag, 0, "SecurityException 3");
				}
			}
			
			appVersion = userSettings.getInt("appVersion", 35);
			
			// the upload is given 50 seconds before giving up
			Runnable watchdogRunnable = new Runnable(){
				@Override
				public void run(){
					try {
						Thread.sleep(50000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			};
			Thread watchdogThread = new Thread(watchdogRunnable);
			watchdogThread.start();
			
			
			// Spins until the upload thread sets 0, 1 or -1, or until the timer thread ends. If no
			// fix arrives within 50 seconds, the value stays 2 and the run reports failure.
			while(newPositionSent == 2){
				if(!watchdogThread.isAlive()){
					Log.e(tag, "position NOT updated!");
					break;
				}
			}
			
			// Stops fused updates and disconnects. Clearing locationrequest lets the next
			// onConnected register a fresh request.
			if(googlePlayIsInstalled && mGoogleApiClient != null && mGoogleApiClient.isConnected()){
				try{
					LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
				}catch(SecurityException e){
			    	myLog(tag, 0, "SecurityException 2");
			    }
				mGoogleApiClient.disconnect();
				locationrequest = null;
				
				myLog(tag, 0, "mGoogleApiClient disconnected");
			}
			if(!googlePlayIsInstalled)
				locationManager.removeUpdates(locationListener);
						
		}
		
		myLog(tag, 0, "finished, newPositionSent = " + newPositionSent);
		
		// 0 shows the success text. -1 and a timed-out 2 share the failure text. 1 (no account
		// email or no close contacts) shows nothing.
		if(serviceIsRunning){
    		if(newPositionSent == 0){
    			showNotificationForPositionUpload(0);
    		}else if(newPositionSent == -1 || newPositionSent == 2){
    			showNotificationForPositionUpload(-1);
    		}
        }
			
		}else{
			myLog(tag, 0, "API " + Build.VERSION.SDK_INT + ", checkPermissions = false");
			// This notification blocks the worker thread for 15 seconds before it is cancelled.
			showNotificationForPositionUpload(-2);
		}
	}
	
	@Override
	public void onLocationChanged(Location loc) {
		if(loc != null){
			double lat = loc.getLatitude();
			double lng = loc.getLongitude();
			userLat = (int)(lat * 1E6);
			userLon = (int)(lng * 1E6);
			userAccuracy = loc.getAccuracy();
			userSpeed = loc.getSpeed();
			// Converts m/s to km/h; for example 10 m/s becomes 36.
			userSpeed = userSpeed * 3.6f;
			userAltitude = loc.getAltitude();
		
			myLog(tag, 0, "(API11+) locationClient: userLat = " + userLat + ", userLon = " + userLon + ", userAccuracy = " + userAccuracy);
	
			uploadPosition();
			
		}else{
			myLog(tag, 0, "locationClient: loc = null");
		}
		
	}
	
	@Override
	public void onConnectionFailed(ConnectionResult arg0) {
		myLog(tag, 0, "onConnectionFailed");
		
	}

	@Override
	public void onConnected(Bundle arg0) {
		myLog(tag, 0, "onConnected");
		// The null check keeps a repeated onConnected from registering a second request while one
		// is active.
		if(googlePlayIsInstalled && mGoogleApiClient != null && mGoogleApiClient.isConnected() && locationrequest == null){
			myLog(tag, 0, "onConnected(), locationClient started");
			
			locationrequest = LocationRequest.create();
			// One-second interval. Every fix calls uploadPosition, but only the first fix of a
			// run starts an upload thread.
			locationrequest.setInterval(1000);
			locationrequest.setFastestInterval(1000);
			locationrequest.setSmallestDisplacement(0);
			locationrequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
	        
	        try{
	        LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, locationrequest, this);
	        LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
	        }catch(SecurityException e){
		    	myLog(tag, 0, "SecurityException 1");
		    	// This call blocks for 5 seconds, so it runs on its own thread.
		    	new Thread(new Runnable(){
		    		@Override
		    		public void run(){
		    			showErrorPermissionsNotification();
		    		}
		    	}).start();
		    }
			
		}
	}
		
	@Override
	public void onConnectionSuspended(int arg0) {
	}

	public void onDisconnected(){
		myLog(tag, 0, "onDisconnected");
	}
	
	/**
	 * Returns false only when the system location mode is off. If the setting cannot be read,
	 * locationMode keeps its OFF default, so the result is also false.
	 */
	public boolean getAvailableProvider(){
		
		boolean result = true;
		int locationMode = Settings.Secure.LOCATION_MODE_OFF;
		
		try{
		locationMode = Settings.Secure.getInt(getContentResolver(), Settings.Secure.LOCATION_MODE);
		}catch(Settings.SettingNotFoundException e){
			e.printStackTrace();
		}
		
		if(locationMode == Settings.Secure.LOCATION_MODE_OFF)
			result = false;
		else
			result = true;
		
		return result;
	}	
	
	/**
	 * True only when Wi-Fi or mobile data reports connected. If getNetworkInfo returns null for
	 * either type, the NullPointerException is caught and the result stays false.
	 */
	public boolean checkInternetConnection(){
		boolean result = false;
		
		try{
			ConnectivityManager cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo networkInfoWifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			NetworkInfo networkInfoMobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		
			if(networkInfoWifi.isAvailable() || networkInfoMobile.isAvailable()){
				if(networkInfoWifi.isConnected() || networkInfoMobile.isConnected()){
					result = true;
				}else
					Log.e(tag, "no internet available 2");
			}else
				Log.e(tag, "no internet available 1");
			
		}catch(NullPointerException e){
			Log.e(tag, "no internet available 3");
		}
		
		return result;
	}
	
	/**
	 * Later calls in the same run return at once. The provider label is computed here on the
	 * caller's thread, from the accuracy of the fix that triggered the call.
	 */
	public void uploadPosition(){
		if(uploadStarted)
			return;
		uploadStarted = true;
		locationProvider = fixLocationProvider();
		Runnable uploadNetworkRelatedPositionRunnable = new Runnable(){
			@Override
			public void run(){
				String currentUserEmail = userSettings.getString("currentUserEmail", "");
				// No signed-in email means there is nothing to send, status 1.
				if(currentUserEmail.length() == 0){
					newPositionSent = 1;
				}else{
					try{
						// Reopens the adapter if it was closed since the previous run.
						if(!db.isOpen())
							db.open();
												
						String tmpAllFriendIds = db.findAllCloseContactsForUpload();
						myLog(tag, 0, "uploadNetworkRelatedPosition, tmpAllFriendIds = " + tmpAllFriendIds + ", currentUserEmail = " + currentUserEmail);
						
						// An empty close-contact list also ends with status 1, and no request is
						// made.
						if(tmpAllFriendIds.length() == 0){
							newPositionSent = 1;
							return;
						}else{

						String tmpUserStatusMsg = userSettings.getString("userStatusMsg", "");
					
						Uri.Builder b = Uri.parse(finalAppDomain).buildUpon();
						// The version from settings is part of the path; for example appVersion 35
						// gives /findmyfriends/v35/upload_user_data_db.php.
						b.path("/findmyfriends/" + "v" + appVersionString + "/" + "upload_user_data_db.php");
						b.appendQueryParameter("userDomainId", currentUserEmail);
						b.appendQueryParameter("userLatLon", userLat + "," + userLon);
						b.appendQueryParameter("userStatusMsg", tmpUserStatusMsg);
						b.appendQueryParameter("appVersion", appVersionString);
						b.appendQueryParameter("userLocationProvider", locationProvider);
						b.appendQueryParameter("userAccuracy", String.valueOf(userAccuracy));
						b.appendQueryParameter("allFriendIds", tmpAllFriendIds);	
						b.appendQueryParameter("userDestination", "0,0");
						b.appendQueryParameter("timestamp", String.valueOf(System.currentTimeMillis()));
						// Packs speed in km/h and altitude as "speed,altitude".
						b.appendQueryParameter("bundle", String.valueOf(userSpeed) + "," + String.valueOf(userAltitude));
										
						String urlParams = b.build().toString();
						
					    req = new HttpGet(urlParams);
				        HttpResponse response = mainHttpClientForUpload.execute(req);
				        HttpEntity resEntity = response.getEntity();
				        // Consuming the body releases the connection to conman, which is when the
				        // byte counters are captured; the read on the next line depends on this
				        // order.
				        resEntity.consumeContent();
				        
						// Adds this request's received bytes to the stored total; for example 1200
						// new bytes and a stored 5000 give 6200.
						consumedBytes = conman.getReceivedBytes() + userSettings.getLong("backgroundBytes", 0);
						userSettingsEditor.putLong("backgroundBytes", consumedBytes);
							    	
				    	userSettingsEditor.commit();	
				    	
						newPositionSent = 0;
						return;
						} //allFriendIds check
				    			
					}catch(ClientProtocolException e){
						Log.e(tag, "uploadNetworkRelatedPosition, ClientProtocolException");
						e.printStackTrace();
					}catch(ConnectTimeoutException e){
						Log.e(tag, "uploadNetworkRelatedPosition, ConnectTimeoutException");
						e.printStackTrace();
					}catch(SocketTimeoutException e){
						Log.e(tag, "uploadNetworkRelatedPosition, SocketTimeoutException");
						e.printStackTrace();
					}catch(IOException e){
						Log.e(tag, "uploadNetworkRelatedPosition, IOException");
						e.printStackTrace();
					}catch(IllegalArgumentException e){
						Log.e(tag, "uploadNetworkRelatedPosition, IllegalArgumentException");
						e.printStackTrace();
					}catch(NullPointerException e){
						Log.e(tag, "uploadNetworkRelatedPosition, NullPointerException");
						e.printStackTrace();
					}catch(IllegalStateException e){
						Log.e(tag, "uploadNetworkRelatedPosition, IllegalStateException");
						e.printStackTrace();
					}
					// Reached only after a caught exception, because the success path and the
					// empty-list path both return earlier.
					newPositionSent = -1;
				}
			}
		};
		
		Thread uploadNetworkRelatedPositionThread = new Thread(uploadNetworkRelatedPositionRunnable);
		uploadNetworkRelatedPositionThread.start();
	}
	
	
	FindMyFriendsDBAdapter db;
	
	/**
	 * Platform listener used only when Play services are absent. It applies the same unit
	 * conversions as the fused callback and feeds the same uploadPosition.
	 */
	public class MyLocationListener implements android.location.LocationListener{

		@Override
		public void onLocationChanged(Location loc) {
			if(loc != null){
				double lat = loc.getLatitude();
				double lng = loc.getLongitude();
				userLat = (int)(lat * 1E6);
				userLon = (int)(lng * 1E6);
				userAccuracy = loc.getAccuracy();
				userSpeed = loc.getSpeed();
				userSpeed = userSpeed * 3.6f;
				userAltitude = loc.getAltitude();
				
				myLog(tag, 0, "(API10) MyLocationListener: userLat = " + userLat + ", userLon = " + userLon + ", userAccuracy = " + userAccuracy);
		
				uploadPosition();
			}
		}

		@Override
		public void onProviderDisabled(String provider) {
			myLog(tag, 0, "onProviderDisabled");
			
		}

		@Override
		public void onProviderEnabled(String provider) {
			myLog(tag, 0, "onProviderEnabled");
			
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
			myLog(tag, 0, "onStatusChanged, provider = " + provider + ", status = " + status);
			
		}
		
	}
	
	/**
	 * Maps the code to text and icon: 0 success, -1 failure, -2 permissions. appLanguage 1 and 2
	 * select the string set, and any other value leaves the text empty. The method blocks its
	 * thread for the display time, then cancels ID 1, so each call replaces the previous one.
	 */
	public void showNotificationForPositionUpload(int validConnection){
		String tmpNotificationText = "";
		int notificationIcon = 0;
		
		if(validConnection == 0){
			if(appLanguage == 1)
				tmpNotificationText = getString(R.string.en_notificationLocationSentToCloseContacts);
			else if(appLanguage == 2)
				tmpNotificationText = getString(R.string.el_notificationLocationSentToCloseContacts);
			notificationIcon = R.drawable.checkin_icon;
		}else if(validConnection == -1){
			if(appLanguage == 1)
				tmpNotificationText = getString(R.string.en_notificationLocationNotSentToCloseContacts);
			else if(appLanguage == 2)
				tmpNotificationText = getString(R.string.el_notificationLocationNotSentToCloseContacts);
			notificationIcon = R.drawable.attention;
		}else if(validConnection == -2){
			if(appLanguage == 1)
				tmpNotificationText = getString(R.string.en_notificationCheckPermissions);
			else if(appLanguage == 2)
				tmpNotificationText = getString(R.string.el_notificationCheckPermissions);
			notificationIcon = R.drawable.block;
		}
		
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
	      .setContentTitle("Find My Friends")
	      .setContentText(tmpNotificationText)
	      .setSmallIcon(notificationIcon);
		Intent resultIntent = new Intent();
		PendingIntent cancelNotificationPendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		mBuilder.setContentIntent(cancelNotificationPendingIntent);
		mNotificationManager.notify(MY_NOTIFICATION_ID, mBuilder.build());
		
		try{
			// For example, a code of -2 keeps the notification up for 15 seconds, while 0 or -1
			// keeps it for 2.5.
			if(validConnection == -2) // the permission notification stays visible longer
				Thread.sleep(15000);
			else
				Thread.sleep(2500);
		}catch(InterruptedException e){
			e.printStackTrace();
		}
		
		mNotificationManager.cancel(MY_NOTIFICATION_ID);
	}
	
	/* Events */
		
		@Override
		public IBinder onBind(Intent intent) {
			myLog(tag, 0, "onBind");
			return mBinder;
		}
		@Override
		public boolean onUnbind(Intent intent) {
			myLog(tag, 0, "onUnbind");
			return mAllowRebind;			
		}
		
		@Override
		public void onRebind(Intent intent) {
			myLog(tag, 0, "onRebind");
			
		}
		
		@Override
		public void onDestroy() {
			myLog(tag, 0, "onDestroy");
			super.onDestroy();
			// Clearing the flag stops a handler that is still running from posting its result
			// notification. Shutting down the static manager closes its pooled connections, and
			// the next onCreate replaces it.
			serviceIsRunning = false;
			conman.shutdown();
		}

		/* Events-End */
		
		/* Special unique app Functions */
		
		private SSLSocketFactory newSslSocketFactory() {
			   
			// Loads the bundled BKS keystore and uses it as the trust store, so HTTPS accepts only
			// server certificates that chain to it, with strict hostname checks. Any failure
			// becomes an AssertionError thrown out of onCreate.
			try {
			    KeyStore trusted = KeyStore.getInstance("BKS");
			    InputStream in = getResources().openRawResource(R.raw.fmfkeystore2045);
			    try {
			        trusted.load(in, "KEYSTORE_PASSWORD".toCharArray());
			    } finally {
			        in.close();
			    }
			    SSLSocketFactory sf = new SSLSocketFactory(trusted);
				sf.setHostnameVerifier(SSLSocketFactory.STRICT_HOSTNAME_VERIFIER);
				return sf;
			
		   
				} catch (Exception e) {
				    throw new AssertionError(e);
				}
		   
		}
		
	    /**
	     * Checks run in a fixed order and stop at the first failure: coarse location, fine
	     * location, overlay drawing, contacts. Returns true only when all four pass.
	     * canDrawOverlays needs API 23, and onHandleIntent calls this method only on API 23 and
	     * up.
	     */
	    public boolean checkPermissions(){
	        boolean permissionsOK = false;
	        
	        if (ContextCompat.checkSelfPermission(this,Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_DENIED){
	        	myLog(tag, 0, "checkPermissions, ACCESS_COARSE_LOCATION = false");
	        }else if (ContextCompat.checkSelfPermission(this,Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_DENIED){
	        	myLog(tag, 0, "checkPermissions, ACCESS_FINE_LOCATION = false");
	        }else if(!Settings.canDrawOverlays(this)){
	        	Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
	                    Uri.parse("package:" + getPackageName()));
	        }else if (ContextCompat.checkSelfPermission(this,Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_DENIED){
	        	myLog(tag, 0, "checkPermissions, READ_CONTACTS = false");
	        }else{
	        	permissionsOK = true;
	        }
	        
	        return permissionsOK;
	    }
	    
	    /**
	     * Uses its own ID 100, so it never replaces the upload result notification. Any earlier
	     * copy is cancelled first, and the new one is shown for 5 seconds.
	     */
	    public void showErrorPermissionsNotification(){
	    	int MY_NOTIFICATION_ID = 100;
	    	NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
	    	mNotificationManager.cancel(MY_NOTIFICATION_ID);
	    	
	    	String tmpNotificationText = "";
			if(appLanguage == 1)
				tmpNotificationText = getString(R.string.en_notificationCheckPermissions);
			else if(appLanguage == 2)
				tmpNotificationText = getString(R.string.el_notificationCheckPermissions);

			int notificationIcon = R.drawable.block;
			
			NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
		      .setContentTitle("Find My Friends")
		      .setContentText(tmpNotificationText)
		      .setSmallIcon(notificationIcon);
			Intent resultIntent = new Intent();
			PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			mBuilder.setContentIntent(pendingIntent);
			mNotificationManager.notify(MY_NOTIFICATION_ID, mBuilder.build());
	    	
			try{
				Thread.sleep(5000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			
			mNotificationManager.cancel(MY_NOTIFICATION_ID);
	    }
		
		/// Special unique app Functions-End 
		
		/* Common app Functions */
		// logging is disabled in this build
		public void myLog(String tag, int intSelector, String toBeChecked){
		}
		
		/**
		 * With Play services, the label comes from accuracy thresholds: below 10 m is gps, 10 to
		 * under 100 m is wifi, and 100 m or more is 3g. The final else is reached only by NaN,
		 * where every comparison is false, giving wifi.
		 */
		public String fixLocationProvider(){
			String fixedLocationProvider = "";
			
			if(googlePlayIsInstalled){
			
			if(userAccuracy < 10)
				fixedLocationProvider = "gps";
			else if(userAccuracy >= 10 && userAccuracy < 100)
				fixedLocationProvider = "wifi";
			else if(userAccuracy >= 100)
				fixedLocationProvider = "3g";
			else
				fixedLocationProvider = "wifi";
			
			}else{
				// Without Play services, only the exact values 33, 50, 66 and 99 select a label;
				// every other accuracy falls back to wifi.
				if(userAccuracy == 33)
					fixedLocationProvider = "3g";
				else if(userAccuracy == 66 || userAccuracy == 50)
					fixedLocationProvider = "wifi";
				else if(userAccuracy == 99)
					fixedLocationProvider = "gps";
				else
					fixedLocationProvider = "wifi";
			}
					
			return fixedLocationProvider;
		}
		
		/* Common app Functions-End */
}
