/*
 * Gets one location fix per incoming intent, then either uploads it to the backend and sends a
 * message request, or just saves it in shared preferences. onCreate builds a shared HTTP client
 * whose connection manager counts the bytes of each released connection. onHandleIntent reads the
 * intent and settings, checks location settings and connectivity, and starts fused updates through
 * GoogleApiClient, native LocationManager updates, or both. It then spins until a location
 * callback sets newPositionSent, after which it removes the updates. The callbacks write the
 * position fields and start uploadPosition on its own thread, so that upload can still be running
 * when sendGCMMsg is called.
 */
package com.renvodex.findmyfriends;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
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
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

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
import org.json.JSONException;
import org.json.JSONObject;

public class FindMyFriendsOneShotPositionUploadService extends IntentService implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener {

		/**
		 * Static and shared by every client from getThreadSafeClient, so onCreate must build it
		 * (and params) before the first client is made.
		 */
		static MeasuringClientConnManager conman;
		/**
		 * Base URL for every request and the host the credentials are scoped to.
		 */
		static String finalAppDomain = "";
		static BasicHttpParams params;
		
		FindMyFriendsDBAdapter db;
		DefaultHttpClient mainHttpClientForUpload;
		LocationManager locationManager;
		Criteria criteria;
		android.location.LocationListener locationListener;
		/**
		 * userLat and userLon are microdegrees, truncated toward zero: a latitude of 37.5 is
		 * stored as 37500000.
		 */
		int mStartMode, userLat, userLon, appVersion, appLanguage, currentApiVersion;  // userLat, userLon are the user's current location's geographical coordinates
		IBinder mBinder;
		boolean mAllowRebind, googlePlayIsInstalled, providerOK, networkOK, simpleLocationUpdate, oneShotDirect;
		// Set by the location callbacks on another thread while onHandleIntent spins on it.
		volatile boolean newPositionSent;
		String tag, locationProvider, appVersionString,
			   friendEmailToUploadPosition, friendNameToUploadPosition, friendNetworkToUploadPosition,
			   senderImageURL, senderNetworkId, senderEmail, senderAction, senderMessage;
		/**
		 * userSpeed is in km/h after conversion, so 10 m/s becomes 36.0.
		 */
		float userAccuracy, userSpeed;
		double userAltitude;
		/**
		 * Running total of received bytes, persisted under "backgroundBytes".
		 */
		long consumedBytes;
		SharedPreferences userSettings;
		SharedPreferences.Editor userSettingsEditor;
		SchemeRegistry schreg; 
		GoogleApiClient mGoogleApiClient;
		private final static int MY_NOTIFICATION_ID = 1;
		int notificationId;
		LocationRequest locationrequest;
		
		/**
		 * Every client built here shares the one static connection manager and its parameters, so
		 * byte counts from all of them land in the same manager.
		 */
		public static DefaultHttpClient getThreadSafeClient() {
	        DefaultHttpClient client = new DefaultHttpClient(conman, params);
	        return client;
	    }
		
		/**
		 * Keeps the byte counts of the most recently released connection only, not a running
		 * total; both counts read -1 until the first release.
		 */
		public class MeasuringClientConnManager extends ThreadSafeClientConnManager {
	        private long mSentBytes = -1;
	        private long mReceivedBytes = -1;

	        public MeasuringClientConnManager(HttpParams params, SchemeRegistry schreg) {
	            super(params,schreg);
	        }

	        @Override
	        public void releaseConnection(ManagedClientConnection conn, long validDuration, TimeUnit timeUnit) {
	        	
	        	try{	        		
	        		// The counts are read and then reset, so the next release reports only the
	        		// traffic since this one. Releasing happens when a response entity is
	        		// consumed.
	        		HttpConnectionMetrics metrics = conn.getMetrics();
		            mReceivedBytes = metrics.getReceivedBytesCount();
		            mSentBytes = metrics.getSentBytesCount();
		            metrics.reset();
		            super.releaseConnection(conn, validDuration, timeUnit);	       		
	        	}
	        	catch(NullPointerException e){
	        		myLog(tag, 2, "releaseConnection, NullPointerException error");
	        	}
	        }

	        public long getReceivedBytes() { return mReceivedBytes; }
	        public long getSentBytes() { return mSentBytes; }
	    }    
		
		// Native location listener, used when Google Play services are missing or on API levels below 11
		public class MyLocationListener implements android.location.LocationListener {

	        @Override
	        public void onStatusChanged(String provider, int status, Bundle extras) {
	        	myLog(tag, 0, "onStatusChanged, provider = " + provider + ", status = " + status);
	        }

	        @Override
	        public void onProviderEnabled(String provider) {
	        	myLog(tag, 0, "onProviderEnabled");
	        }

	        @Override
	        public void onProviderDisabled(String provider) {
	        	myLog(tag, 0, "onProviderDisabled");
	        }

	        @Override
	        public void onLocationChanged(Location loc) {
	        	if (loc != null) {	
	        		double lat = loc.getLatitude();
	 	        	double lng = loc.getLongitude();
	 	        	// We use the following fields as soon as we have new coordinates
	 	        	userLat = (int)(lat * 1000000);
	 				userLon = (int)(lng * 1000000);
	 				userAccuracy = loc.getAccuracy();
	 				userSpeed = loc.getSpeed();
	 				userSpeed = userSpeed * 3.6F;  // m/s to km/h
	 				userAltitude = loc.getAltitude();
	 				myLog(tag, 0, "(API10) MyLocationListener: userLat = " + userLat +", userLon = " + userLon + ", userAccuracy = " + userAccuracy);
	 				// The flag is set right after the upload thread starts, not after the HTTP
	 				// request ends, so the wait in onHandleIntent ends at once.
	 				if(!simpleLocationUpdate)
	 					uploadPosition();
	 				newPositionSent = true;
	        	}
	        }	        
	    }	    
	    
	    /**
	     * The name passed to IntentService becomes the name of its worker thread.
	     */
	    public FindMyFriendsOneShotPositionUploadService(){
	    	super("com.renvodex.findmyfriends.FindMyFriendsOneShotPositionUploadService");
	    }
	    
		public void onCreate(){
			super.onCreate();
			tag = "FindMyFriendsOneShotPositionUploadService";
			googlePlayIsInstalled = true;
			currentApiVersion = 0;				
			userAccuracy = 0;
			userLat = userLon = 0;
			providerOK = true;
			networkOK = true;
			appVersion = 35;			
			locationProvider = "";
			appLanguage = 1;
			consumedBytes = 0;
			appVersionString = "";
			friendEmailToUploadPosition = "";
			friendNameToUploadPosition = "";
			friendNetworkToUploadPosition = "";
			senderImageURL = "";
			oneShotDirect = false;
			userSpeed = 0; 
			notificationId = 0;
			senderNetworkId = "";
			senderEmail = "";
			senderAction = "";
			senderMessage = "";
			simpleLocationUpdate = false;
			currentApiVersion = 0;
			
			myLog(tag, 0, "onCreate");
			
			// The fine-accuracy Criteria is used later by getBestProvider to pick the native
			// provider.
			locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
	        locationListener = new MyLocationListener();
            
            criteria = new Criteria();
            criteria.setAccuracy(Criteria.ACCURACY_FINE);

            // Grab the Shared Preferences reference and input the current values
        	userSettings = getApplicationContext().getSharedPreferences("userSettings", 0);
        	// The same editor is used from the worker thread, the upload thread and the fallback
        	// paths.
        	userSettingsEditor = userSettings.edit();
			
						
	// START OF HTTPS  & METRICS--------------------------------------------------------------------------------------------------------------		  
        	  params = new BasicHttpParams();
              HttpConnectionParams.setConnectionTimeout(params, 60 * 1000);
              HttpConnectionParams.setSoTimeout(params, 60 * 1000); 
              // Plain sockets serve http on port 80; https on port 443 uses the factory built from
              // the bundled keystore.
              schreg = new SchemeRegistry();
              schreg.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
              schreg.register(new Scheme("https", newSslSocketFactory(), 443));
              // Connection manager that measures the consumed bytes on every position update
              conman = new MeasuringClientConnManager(params, schreg);
			  finalAppDomain = "https://backend.example";
              UsernamePasswordCredentials creds = new UsernamePasswordCredentials("HTTP_AUTH_USER", "HTTP_AUTH_PASSWORD");	
				
			  // The credentials are attached to this client only, scoped to the host parsed from
			  // finalAppDomain on port 443.
			  mainHttpClientForUpload = getThreadSafeClient();
	          // The credentials go only to the app's own host on the https port.
	          mainHttpClientForUpload.getCredentialsProvider().setCredentials(new AuthScope(Uri.parse(finalAppDomain).getHost(), 443), creds);
		 // END OF HTTPS  & METRICS--------------------------------------------------------------------------------------------------------------	
		
        	db = FindMyFriendsMainApplication.getDatabaseHelper();
	 			
	 		((FindMyFriendsMainApplication)getApplication()).getClass();
		}
		
		@Override
		public int onStartCommand(Intent intent, int flags, int startId){
			// Hands the intent to IntentService, which queues it for onHandleIntent on the worker
			// thread.
			super.onStartCommand(intent, startId, startId);
			myLog(tag, 0, "onStartCommand");			
			// Not sticky: if the process is killed, the service is not recreated just to run again
			// with a null intent.
			return Service.START_NOT_STICKY;
		}
		
		@Override
		protected void onHandleIntent(Intent intent) {
			// Runs on the single worker thread, one intent at a time, so resetting the per-intent
			// fields here cannot race with another intent.
			myLog(tag, 0,  "onHandleIntent");	
			   // Each intent waits for a fix of its own, asked for anew below.
			   newPositionSent = false;
			   locationrequest = null;
			   mGoogleApiClient = null;
			   senderNetworkId = "";
			
			   googlePlayIsInstalled = userSettings.getBoolean("googlePlayIsInstalled", true);
			   appLanguage = userSettings.getInt("appLanguage", 1);
			   // The stored version becomes part of each request path: 35 gives
			   // "/findmyfriends/v35/…"; a missing key gives "v0".
			   appVersionString = String.valueOf(userSettings.getInt("appVersion", 0));
			   currentApiVersion = Build.VERSION.SDK_INT; 
			   myLog(tag, 0,  "currentApiVersion = " + currentApiVersion);

			   
			   // Only the presence of the extra counts, whatever its value.
			   simpleLocationUpdate = intent.hasExtra("simpleLocationUpdate");
			   // we don't need the following to be checked if we only want a local update of the location
			   if(!simpleLocationUpdate){				   
				   friendEmailToUploadPosition = intent.getExtras().getString("email");	
				   friendNameToUploadPosition = intent.getExtras().getString("name");
				   friendNetworkToUploadPosition = intent.getExtras().getString("network");  
				   // The presence of "senderImageURL" selects direct mode. Only senderNetworkId is
				   // cleared per intent, so the other sender fields keep earlier values. The plain
				   // path does not pass them on.
				   oneShotDirect = intent.hasExtra("senderImageURL");
				   if(oneShotDirect){
					   senderImageURL = intent.getExtras().getString("senderImageURL");
					   senderNetworkId = intent.getExtras().getString("senderNetworkId");
					   senderEmail = intent.getExtras().getString("senderEmail");
					   senderAction = intent.getExtras().getString("senderAction");
					   senderMessage = intent.getExtras().getString("senderMessage");
				   }
				   myLog(tag, 0,  "friendEmailToUploadPosition = " + friendEmailToUploadPosition + ", friendNameToUploadPosition = " + friendNameToUploadPosition 
							   + ", friendNetworkToUploadPosition = " + friendNetworkToUploadPosition);				   
				   myLog(tag, 0,  "senderImageURL = " + senderImageURL + ", senderNetworkId = " + senderNetworkId + ", senderEmail = " + senderEmail
						   + ", senderAction = " + senderAction + ", senderMessage = " + senderMessage);
				    
					 // if the intent has no extras, the NullPointerException is caught below
					 try{
						 // getInt returns 0 when the key is missing, so notification 0 is
						 // cancelled in that case.
						 notificationId = intent.getExtras().getInt("notificationId");
						 myLog(tag, 0, "notificationId = " + notificationId);
				         NotificationManager mNotificationManager = (NotificationManager) 
						         getSystemService(Context.NOTIFICATION_SERVICE);
						 mNotificationManager.cancel(notificationId);
					 }
					 catch(NullPointerException e){
						 myLog(tag, 0, "no notificationId found");
					 }
			   }
				
		     
		       // If either check fails, a failure notice is shown for 2.5 seconds and no location
		       // is requested.
		       providerOK = getAvailableProvider();		       
		       networkOK = checkInternetConnection(); 
		       myLog(tag, 0, "googlePlayIsInstalled = " + googlePlayIsInstalled +  ", providerOK = " + providerOK + ", networkOK = " + networkOK);
		       if(!providerOK){		    	   
		    	   showNotificationForPositionUpload(false);
		       }
		       else if(!networkOK){
		    	   showNotificationForPositionUpload(false);
		       }
		       else{		    	   
		    	   // On Play devices below API 11 the native listener is started as well, and
		    	   // whichever reports first ends the wait.
		    	   if(googlePlayIsInstalled){
		    		   // Built and connected anew for each intent (onHandleIntent clears it): one left from an
		    		   // earlier intent is disconnected and would never report a fix.
		    		   if (mGoogleApiClient == null) {
		    			   mGoogleApiClient = new GoogleApiClient.Builder(this)
		    			   					.addConnectionCallbacks(this)
		    			   					.addOnConnectionFailedListener(this)
		    			   					.addApi(LocationServices.API)
		    			   					.addApi(Plus.API)
		                                    .addScope(Plus.SCOPE_PLUS_LOGIN)
		    			   					.build();	    			
		    			   // connect is asynchronous; onConnected registers the fused request once
		    			   // the client is ready.
		    			   mGoogleApiClient.connect();
		    			   myLog(tag, 0, "mGoogleApiClient connecting..");
		    		   }
		    		   if(currentApiVersion<11){
		    			   myLog(tag, 0, "locationManager connecting..");	
		        		   // Get the name of the best provider
						   String provider = locationManager.getBestProvider(criteria, true);
						   // Start updates from the location manager, delivered on the main looper
				           locationManager.requestLocationUpdates(provider, 0, 0, locationListener, Looper.getMainLooper());
		    		   }
		    		   
		    	   }
		    	   else{
		    		   myLog(tag, 0, "locationManager connecting..");		    		   
	        		   // Get the name of the best provider
					   String provider = locationManager.getBestProvider(criteria, true);
					   // Start updates from the location manager, delivered on the main looper
			           locationManager.requestLocationUpdates(provider, 0, 0, locationListener, Looper.getMainLooper());
		    	   }			       			       
			       
			        // Read into the field only; the request paths use appVersionString from above.
			        appVersion = userSettings.getInt("appVersion", 35);
			       			    
				    // wait until a location has been received by one of the listeners
				    while(true){
				    	if(newPositionSent){	
				    		break;
				    	}
				    }		    
				    // When the Play client never connected, for example after onConnectionFailed
				    // started the native fallback, the else branch removes the native listener
				    // instead.
				    if(googlePlayIsInstalled == true && mGoogleApiClient != null && mGoogleApiClient.isConnected()){
				    	LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
				        // after sending, disconnect from google play location service
				        mGoogleApiClient.disconnect();
				        myLog(tag, 0, "mGoogleApiClient disconnected");
				        if(currentApiVersion<11){
					    	locationManager.removeUpdates(locationListener);					    	
							myLog(tag, 0, "location listener: removeUpdates..");
					    }
				    }
				    else{						
				    	locationManager.removeUpdates(locationListener);
						myLog(tag, 0, "location listener: removeUpdates..");
				    }
				    
				    // The boolean result of sendGCMMsg is not used; the upload thread started by
				    // the callback may still be running at this point.
				    if(!simpleLocationUpdate){												
							 if(!oneShotDirect){
								 // Plain one-shot: empty message and network, this user's own email,
								 // action "oneshot". sendGCMMsg takes senderNetworkId from the field and
								 // the image URL from its imageURL argument.
								 sendGCMMsg("", userSettings.getString("userName", ""),friendEmailToUploadPosition,userSettings.getString("currentUserEmail", ""),"oneshot","", "");
							 }
							 else{
								 // Direct mode forwards the sender's message, email, action,
								 // network and image URL; sendGCMMsg adds senderNetworkId from the
								 // field.
								 sendGCMMsg(senderMessage, userSettings.getString("userName", ""),friendEmailToUploadPosition,senderEmail, senderAction, friendNetworkToUploadPosition, senderImageURL); 
							}						
					}
					else{
						// We save the new location on the shared preferences
						userSettingsEditor.putInt("userLatForWaypoint", userLat);
		        		userSettingsEditor.putInt("userLonForWaypoint", userLon);			        		
		        		userSettingsEditor.commit();
					}
		       } 
		}
	   		
		/**
		 * Fused-location callback; it converts the fields the same way as MyLocationListener and
		 * then releases the wait in onHandleIntent.
		 */
		@Override
		public void onLocationChanged(Location loc) {
    		if (loc != null) {
    			double lat = loc.getLatitude();
	        	double lng = loc.getLongitude();
	        	// We use the following fields as soon as we have new coordinates
	        	userLat = (int)(lat * 1000000);
				userLon = (int)(lng * 1000000);
				userAccuracy = loc.getAccuracy();				
				userSpeed = loc.getSpeed();
				userSpeed = userSpeed * 3.6F;  // m/s to km/h
				userAltitude = loc.getAltitude();
				myLog(tag, 0, "(API11+) locationClient: userLat = " + userLat +", userLon = " + userLon + ", userAccuracy = " + userAccuracy);	
				if(!simpleLocationUpdate)
					uploadPosition();
				newPositionSent = true;	
    		}
    		else{
				// A null fix leaves the flag unset, so onHandleIntent keeps waiting for the next
				// callback.
				myLog(tag, 0, "locationClient: loc = null");
			}
			
		}	    	
	    
	   /**
	    * Passing true to getBestProvider restricts the choice to enabled providers; updates arrive
	    * on the main looper as on the other native paths.
	    */
	   @Override
	   public void onConnectionFailed(ConnectionResult connectionResult) {
        	myLog(tag, 0, "onConnectionFailed");
        	// Fall back to the native listener so the wait in onHandleIntent still ends.
        	locationManager.requestLocationUpdates(locationManager.getBestProvider(criteria, true), 0, 0, locationListener, Looper.getMainLooper());
       }
	   
	   @Override
	    public void onConnected(Bundle bundle) {		
	    	myLog(tag, 0, "onConnected");	
	    	// Registers at most once per intent (locationrequest is only created while null). A
	    	// 1000 ms interval and 0 m displacement mean any fix qualifies.
	    	if (googlePlayIsInstalled && mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
	    		// locationrequest is cleared per intent in onHandleIntent, so a repeated
	    		// onConnected for the same intent does not register twice.
	    		if(locationrequest==null){
		            myLog(tag, 0, "onConnected(), locationClient started");
		        	locationrequest = LocationRequest.create();
		            locationrequest.setInterval(1000);
		            locationrequest.setFastestInterval(1000);
		            locationrequest.setSmallestDisplacement(0f);
		            // The priority comes from settings and defaults to high accuracy.
		            int userSettingLocationRequestPolicy = userSettings.getInt("locationRequestPolicy", LocationRequest.PRIORITY_HIGH_ACCURACY);
		            locationrequest.setPriority(userSettingLocationRequestPolicy);
		            LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, locationrequest, this);	        
				    Location currentLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);	  				    
	    		}
	        }   	
	    }
	    
	    public void onDisconnected() {
	    	myLog(tag, 0, "onDisconnected");	
	    }
	    
	    /**
	     * From API 19 the location mode setting is read; a mode of 0, or a missing setting (logged
	     * and left at 0), counts as off. Below 19 the allowed-providers string must be non-empty.
	     */
	    public boolean getAvailableProvider()
	    {
	          boolean enabled;
			if(android.os.Build.VERSION.SDK_INT >= 19){	// api19+
			    int locationMode = 0;
			    try {
			        locationMode = Settings.Secure.getInt(getContentResolver(), Settings.Secure.LOCATION_MODE);
			
			    } catch (Settings.SettingNotFoundException e) {
			        e.printStackTrace();
			    }
			    if(locationMode!=0){
			    	enabled = true;
			    }
			    else{
			    	enabled = false;
			    }
			}
			else{		
		        String provider = Settings.Secure.getString(getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
		        if (!TextUtils.isEmpty(provider)) {
		        	enabled = true;
		        } else {
		        	enabled = false;
		        }
			}
			return enabled;
	    }
		
	    /**
	     * True only when wifi or mobile is available and at least one of them is connected. A null
	     * NetworkInfo, such as for a type the device lacks, counts as that type being
	     * unavailable.
	     */
	    public boolean checkInternetConnection(){
	    	boolean tmpIsConnectionAvailable = true;
	    	
	    	try {
			    ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE); 
			    NetworkInfo networkInfoWifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			    NetworkInfo networkInfoMobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			    
			    // Example: wifi available but not connected and no mobile info. The first test
			    // fails because wifi is available, the second passes because nothing is connected,
			    // so the result is false.
			    if ((networkInfoWifi == null || !networkInfoWifi.isAvailable()) && (networkInfoMobile == null || !networkInfoMobile.isAvailable())) {
			    	myLog(tag,2,"no internet available 1");
			    	tmpIsConnectionAvailable = false;
			    } 
			    else if ((networkInfoWifi == null || !networkInfoWifi.isConnected()) && (networkInfoMobile == null || !networkInfoMobile.isConnected())) {
			    	myLog(tag,2,"no internet available 2");
			    	tmpIsConnectionAvailable = false;
			    }
			    else{
			    	tmpIsConnectionAvailable = true;
			    }		    
			} catch (NullPointerException e) {
				tmpIsConnectionAvailable = false;
				myLog(tag, 2, "no internet available 3");
			}
			
	    	return tmpIsConnectionAvailable;
	    }

		/**
		 * Called from location callbacks. The provider label is fixed on the calling thread, while
		 * the request itself runs on a new thread and reads the position fields when it starts.
		 */
		public void uploadPosition(){
			locationProvider = fixLocationProvider();
			
			Runnable uploadNetworkRelatedPositionRunnable = new Runnable(){
				@Override
				public void run() {
					String currentUserEmail = userSettings.getString("currentUserEmail", "");
					// With no stored user email, or below with an empty friend list, nothing is
					// sent and no notification is shown.
					if(currentUserEmail.length() != 0 ){
					if(db.isOpen() == false)
						db.open(); 
					
					String tmpAllFriendIds = friendEmailToUploadPosition;
					myLog(tag, 0, "uploadNetworkRelatedPosition, tmpAllFriendIds = " + tmpAllFriendIds + ", currentUserEmail = " + currentUserEmail);
					
					if(tmpAllFriendIds != null && tmpAllFriendIds.length() != 0 ){
						
					String tmpUserStatusMsg = userSettings.getString("userStatusMsg", "");

					Uri.Builder uriBuilder = Uri.parse(finalAppDomain).buildUpon();
					uriBuilder.path("/findmyfriends/v" + appVersionString + "/upload_user_data_db.php");
					uriBuilder.appendQueryParameter("userDomainId", currentUserEmail);
					// Coordinates go as "lat,lon" in microdegrees, e.g. "37500000,23750000".
					uriBuilder.appendQueryParameter("userLatLon", userLat + "," + userLon);	
					uriBuilder.appendQueryParameter("userStatusMsg", tmpUserStatusMsg);
					uriBuilder.appendQueryParameter("appVersion", appVersionString);	
					uriBuilder.appendQueryParameter("userLocationProvider", locationProvider);	
					uriBuilder.appendQueryParameter("userAccuracy", String.valueOf(userAccuracy));	
					uriBuilder.appendQueryParameter("allFriendIds", tmpAllFriendIds);	
					uriBuilder.appendQueryParameter("userDestination", "0,0");	
					uriBuilder.appendQueryParameter("timestamp", String.valueOf(System.currentTimeMillis()));	
					// "bundle" carries speed in km/h and altitude in metres, e.g. "36.0,120.5".
					uriBuilder.appendQueryParameter("bundle", String.valueOf(userSpeed) + "," +  String.valueOf(userAltitude));	
					String urlParams = uriBuilder.build().toString();
					HttpGet request = new HttpGet(urlParams);
									

					try {
						HttpResponse response = mainHttpClientForUpload.execute(request);
						HttpEntity entity = response.getEntity();

						// Releases the connection, so the manager records this request's counts.
						entity.consumeContent();
						// Adds this response's received bytes to the stored total: a stored 1000
						// plus 450 gives 1450. If no release has been recorded yet, -1 is added.
						consumedBytes = conman.getReceivedBytes() + userSettings.getLong("backgroundBytes", 0);
						userSettingsEditor.putLong("backgroundBytes",consumedBytes);
						userSettingsEditor.commit();
						
						// after sending the current location, notify the user that it has been sent
						showNotificationForPositionUpload(true);
					} catch (ClientProtocolException e) {
						myLog(tag, 2, "uploadNetworkRelatedPosition, ClientProtocolException");
						e.printStackTrace();
						showNotificationForPositionUpload(false);
					} catch (ConnectTimeoutException e) {
						myLog(tag, 2, "uploadNetworkRelatedPosition, ConnectTimeoutException");
						e.printStackTrace();
						showNotificationForPositionUpload(false);
					} catch (SocketTimeoutException e) {
						myLog(tag, 2, "uploadNetworkRelatedPosition, SocketTimeoutException");
						e.printStackTrace();
						showNotificationForPositionUpload(false);
					} catch (IOException e) {
						myLog(tag, 2, "uploadNetworkRelatedPosition, IOException");
						e.printStackTrace();
						showNotificationForPositionUpload(false);
					} catch (IllegalArgumentException e) {
						myLog(tag, 2, "uploadNetworkRelatedPosition, IllegalArgumentException");
						e.printStackTrace();
					}
					catch (NullPointerException e) {
						myLog(tag, 2, "uploadNetworkRelatedPosition, NullPointerException");
						e.printStackTrace();
					}
					}
					}
				}				
				};
				Thread uploadNetworkRelatedPositionThread = new Thread(uploadNetworkRelatedPositionRunnable);
				uploadNetworkRelatedPositionThread.start();
			}
			
			// Derives the provider name from the accuracy of the last location
			public String fixLocationProvider(){
				if(googlePlayIsInstalled){
					if(userAccuracy < 10)
						return "gps";
					else if ((userAccuracy >= 10) && (userAccuracy < 100))
						return "wifi";
					else if (userAccuracy >= 100)
						return "3g";
					else
						return "wifi";
				}
				else{ // native listener: map the native accuracy values
					// Only the exact values 33, 66, 50 and 99 are mapped; any other accuracy, such
					// as 12.5, gives "wifi".
					if(userAccuracy == 33)
						return "3g";
					else if (userAccuracy == 66)
						return "wifi";
					else if(userAccuracy == 50)
						return "wifi";
					else if (userAccuracy == 99)
						return "gps";
					else
						return "wifi";
				}		
			}
			
			/**
			 * Language 1 and 2 pick a string resource; any other value leaves the text empty. Both
			 * outcomes use the fixed id MY_NOTIFICATION_ID, so each call replaces the previous
			 * notice.
			 */
			public void showNotificationForPositionUpload(boolean validConnection){
				String tmpNotificationText = "";
				int notificationIcon;
				if(validConnection){
					if(appLanguage == 1){						
						tmpNotificationText = getString(R.string.en_notificationLocationSentToUser) + " " + friendNameToUploadPosition;
					}
					else if (appLanguage == 2){						
						tmpNotificationText = getString(R.string.el_notificationLocationSentToUser) + " " + friendNameToUploadPosition;
					}				
					notificationIcon = android.R.drawable.stat_sys_upload;
				}
				else{					
					if(appLanguage == 1){
						tmpNotificationText = getString(R.string.en_notificationLocationNotSentToUser);
					}
					else if (appLanguage == 2){
						tmpNotificationText = getString(R.string.el_notificationLocationNotSentToUser);
					}					
					notificationIcon =  R.drawable.close_box_red;
				}							
				
				NotificationCompat.Builder mBuilder =
				        new NotificationCompat.Builder(this)
				        .setContentTitle("Find My Friends")
				        .setContentText(tmpNotificationText)
				        .setSmallIcon(notificationIcon);
								
			    PendingIntent cancelNotificationPendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, 
			    new Intent(), PendingIntent.FLAG_UPDATE_CURRENT);
			    mBuilder.setContentIntent(cancelNotificationPendingIntent);
			  
				  NotificationManager mNotificationManager =
				    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
				  mNotificationManager.notify(MY_NOTIFICATION_ID, mBuilder.build());
				  try {
						// The calling thread, either the upload thread or the worker thread, is
						// blocked for 2.5 seconds before the notice is removed.
						Thread.sleep(2500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				  mNotificationManager.cancel(MY_NOTIFICATION_ID);
			}
			
			/**
			 * Runs synchronously on the worker thread. Returns false when the server's "error"
			 * field is "-1" or when any listed exception occurs, and true for any other "error"
			 * value.
			 */
			public boolean sendGCMMsg(String userMsg, String name, String userNetworkId, String email, String action, String network, String imageURL){ 
				  String tmpNetworkName = "";
				  
				  // "Google+" is sent as "Google"; every other network name goes through
				  // unchanged.
				  if(network.equals("Google+"))
					  tmpNetworkName = "Google";
				  else
					  tmpNetworkName = network;
				  
					String[] friendData = new String[1];
					
					Uri.Builder uriBuilder = Uri.parse(finalAppDomain).buildUpon();

					uriBuilder.path("/findmyfriends/v" + appVersionString + "/send_msg_to_gcm.php");
					uriBuilder.appendQueryParameter("userMsg", userMsg);
					uriBuilder.appendQueryParameter("userName", name);
					// The userNetworkId argument goes out as "userId"; both callers pass
					// friendEmailToUploadPosition here.
					uriBuilder.appendQueryParameter("userId", userNetworkId);
					uriBuilder.appendQueryParameter("userEmail", email);
					uriBuilder.appendQueryParameter("action", action);
					uriBuilder.appendQueryParameter("network", tmpNetworkName);
					uriBuilder.appendQueryParameter("senderNetworkId", senderNetworkId);
					uriBuilder.appendQueryParameter("imageURL", imageURL);

					String urlParams = uriBuilder.build().toString();
					HttpGet request = new HttpGet(urlParams);
					
					try{
			            HttpResponse response = mainHttpClientForUpload.execute(request);
			           
			            BufferedReader rd = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
			                
			            String line = "";
			            // Only the first line of the body is read and parsed as JSON; anything
			            // after it is discarded when the entity is consumed.
			            line = rd.readLine();
			            // Releases the connection before the line is parsed.
			            response.getEntity().consumeContent();
			            // the server answers with a JSON object holding an "error" field
			      	  	JSONObject jObject = new JSONObject(line);
		            	friendData[0] = jObject.getString("error");
			      	  	
			            myLog(tag, 0, "friendData[0] = " + friendData[0]);
			            // Example: {"error":"-1"} returns false, while {"error":"0"} returns true.
			            if(friendData[0].equals("-1")){				
							return false;
						}
						
						else{
				        	return true;
						}		            
					} 
					catch (ClientProtocolException e) {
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
					}
			    	catch (NullPointerException e) {
			    		myLog(tag, 2, "sendGCMMsg, NullPointerException");
			    		e.printStackTrace();
			    	}
			        return false;
				}
			
			
		@Override
		public IBinder onBind(Intent intent) {
			myLog(tag, 0, "onBind");  
			return mBinder;
		}
		
		@Override
		public boolean onUnbind(Intent intent) {
			// All clients have unbound with unbindService()
			myLog(tag, 0, "onUnbind");
			// mAllowRebind is false unless set elsewhere, in which case onRebind is not called
			// after all clients unbind.
			return mAllowRebind;
		}
		@Override
		public void onRebind(Intent intent) {
			// A client is binding to the service with bindService(),
			// after onUnbind() has already been called
			myLog(tag, 0, "onRebind");
		}
		@Override
		public void onDestroy() {
			myLog(tag, 0, "onDestroy");
			super.onDestroy();
		}
		
		/**
		 * The body is empty, so every myLog call in this class has no effect.
		 */
		public void myLog(String tag2, int level, String string) {
    	}

    	/**
    	 * Builds the https socket factory from a BKS keystore in a raw resource, so server
    	 * certificates are checked against that keystore. Host names are checked strictly. Any
    	 * failure becomes an AssertionError, which makes onCreate fail.
    	 */
    	private SSLSocketFactory newSslSocketFactory() {
    	  try {
    	    // Get an instance of the Bouncy Castle KeyStore format
    	    KeyStore trusted = KeyStore.getInstance("BKS");
    	    // Get the raw resource, which contains the keystore with
    	    // the trusted certificates
    	    InputStream in = getResources().openRawResource(R.raw.fmfkeystore2045);
    	    try {
    	      // Initialize the keystore with the provided trusted certificates
    	      // and the password of the keystore
    	    	trusted.load(in, "KEYSTORE_PASSWORD".toCharArray());
    	    } finally {
    	      // The resource stream is closed even when loading the keystore throws.
    	      in.close();
    	    }
    	    // Pass the keystore to the SSLSocketFactory. The factory is responsible
    	    // for the verification of the server certificate.
    	    SSLSocketFactory sf = new SSLSocketFactory(trusted);
    	    // Hostname verification from certificate
    	    sf.setHostnameVerifier(SSLSocketFactory.STRICT_HOSTNAME_VERIFIER);
    	    return sf;
    	  } catch (Exception e) {
    	    throw new AssertionError(e);
    	  }
    	}
    	/**
    	 * Nothing is re-registered here; the wait in onHandleIntent continues until some listener
    	 * delivers a fix.
    	 */
    	@Override
    	public void onConnectionSuspended(int cause) {
           
        }
}
