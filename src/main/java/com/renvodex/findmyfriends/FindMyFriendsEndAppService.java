/*
 * An IntentService that, for each start intent, sends a web location value of "-" for the current
 * user to the app server, retrying once a minute until the server confirms. onCreate builds the
 * shared HTTP parameters, a scheme registry whose https scheme trusts a bundled keystore, and a
 * MeasuringClientConnManager. getThreadSafeClient wraps these static objects, so it must not run
 * before onCreate. onCreate also attaches basic-auth credentials and reads the app version and
 * user email from the userSettings preferences; updateUserWebLocation puts those values into the
 * request path and query. onDestroy shuts the connection manager down.
 */
package com.renvodex.findmyfriends;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.IBinder;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.SocketTimeoutException;
import java.security.KeyStore;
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

public class FindMyFriendsEndAppService extends IntentService {

	int mStartMode;       // indicates how to behave if the service is killed
    IBinder mBinder;
    /**
     * Static and empty until onCreate sets it; updateUserWebLocation builds every request URL from
     * it.
     */
    static String finalAppDomain = "";
    boolean mAllowRebind;
    String tag = "FindMyFriendsEndAppService";
	String appVersionString = "";
	int appLanguage = 1;
	SharedPreferences userSettings;
	String currentUserEmail = "";

	/**
	 * Created in onCreate with the credentials attached; onDestroy shuts down its connection
	 * manager.
	 */
	DefaultHttpClient mainHttpClientForUpload;
	/**
	 * Static, so each getThreadSafeClient call shares these objects, and every onCreate replaces
	 * them.
	 */
	static BasicHttpParams params;
	static MeasuringClientConnManager conman;
	SchemeRegistry schreg;


	/**
	 * Returns a new client over the shared conman and params, so all such clients draw on the same
	 * connection pool and timeouts; call it only after onCreate has set both.
	 */
	public static DefaultHttpClient getThreadSafeClient() {

		DefaultHttpClient client = new DefaultHttpClient(conman, params);

		return client;
	}

	public FindMyFriendsEndAppService() {
		super("com.renvodex.findmyfriends.FindMyFriendsEndAppService");
	}

	/////////////////////////
	// List of service callbacks
	/////////////////////////

	@Override
	public void onCreate() {
		// The service is being created
		super.onCreate();
		myLog(tag,0,"onCreate");
			  
		params = new BasicHttpParams();
		// 60000 ms means a request waits up to 60 s to connect and up to another 60 s for each
		// read before timing out.
		HttpConnectionParams.setConnectionTimeout(params, 60000);
		HttpConnectionParams.setSoTimeout(params, 60000);

		schreg = new SchemeRegistry();

		schreg.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		// newSslSocketFactory throws AssertionError when the keystore cannot be loaded, so
		// onCreate fails then instead of falling back to an unchecked connection.
		schreg.register(new Scheme("https", newSslSocketFactory(), 443));
		conman = new MeasuringClientConnManager(params, schreg);

		finalAppDomain = "https://app.example";
		UsernamePasswordCredentials creds = new UsernamePasswordCredentials("findmyfriends", "PASSWORD_PLACEHOLDER");

		mainHttpClientForUpload = getThreadSafeClient();
		// The credentials belong to this client instance and go only to the app's own host on the
		// https port.
		mainHttpClientForUpload.getCredentialsProvider().setCredentials(new AuthScope(Uri.parse(finalAppDomain).getHost(), 443), creds);

		userSettings = getApplicationContext().getSharedPreferences("userSettings", MODE_PRIVATE);

		// The version is stored as an int; with no saved value it becomes "0", giving a path like
		// /findmyfriends/v0/....
		appVersionString = String.valueOf(userSettings.getInt("appVersion", 0));

		// With no saved email this is empty, and the request is still sent with an empty
		// userEmail.
		currentUserEmail = userSettings.getString("currentUserEmail", "");

	}


	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		super.onStartCommand(intent, startId, startId);
		myLog(tag,0,"onStartCommand");
		// The super call queues the intent for onHandleIntent on the worker thread;
		// START_NOT_STICKY means a killed service is not recreated to finish the work.
		return START_NOT_STICKY;
	}


	@Override
	protected void onHandleIntent(Intent workingIntent) {
		
		myLog(tag,0,"onHandleIntent");

		boolean webLocationIsUpdated = false;

		// Runs on the IntentService worker thread, so the sleeps do not block the main thread, but
		// any later intents wait until this loop ends. The retry count has no limit: the loop
		// exits only once updateUserWebLocation returns true.
		do {
			
			webLocationIsUpdated = updateUserWebLocation("-");
			
			if (webLocationIsUpdated == true) {
				return;
			}
			else {
				try {
					// One minute between attempts; an interrupt is only logged, and the loop
					// retries at once.
					Thread.sleep(60000);
				}
				catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			
		} while (webLocationIsUpdated == false);
		
		
	}



    ///////////////////////
    // Check Internet Con.
    ///////////////////////
    
	public boolean checkInternetConnection()  {
		
		 // Returns true if Wi-Fi or mobile is connected. A network whose info is null counts as not
		 // connected.
		 boolean isConnected = false;

		 try {

			 ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
			 NetworkInfo networkInfoWifi = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			 NetworkInfo networkInfoMobile = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

			 // Availability is checked before connection. Example: Wi-Fi available but not
			 // connected and no mobile info fails the first test, fails the second as well, and
			 // the method returns false.
			 if ((networkInfoWifi == null || networkInfoWifi.isAvailable() == false) && (networkInfoMobile == null || networkInfoMobile.isAvailable() == false)) {
				 Log.e(tag,"no internet available 1");
			 } else if ((networkInfoWifi == null || networkInfoWifi.isConnected() == false) && (networkInfoMobile == null || networkInfoMobile.isConnected() == false)) {
				 Log.e(tag,"no internet available 2");
			 } else {
				 isConnected = true;
			 }

		 }
		 catch (NullPointerException e)  {
			 Log.e(tag,"no internet available 3");
		 }

		return isConnected;
	}


	////////////////////////
	// UPDATE USER - WEB LOCATION
	////////////////////////

	public boolean updateUserWebLocation(String webLocationValue) {

		// path() replaces any path on the domain. With version 3 the URL becomes
		// /findmyfriends/v3/update_gcm_user_web_location.php?userEmail=...&webLocationValue=-, and
		// appendQueryParameter encodes both values.
		Uri.Builder builder = Uri.parse(finalAppDomain).buildUpon();

		builder.path("/findmyfriends/v" + appVersionString + "/" + "update_gcm_user_web_location.php");
		builder.appendQueryParameter("userEmail", currentUserEmail);
		builder.appendQueryParameter("webLocationValue", webLocationValue);

		String urlParams = builder.build().toString();
		String userData = "";
		boolean returnBoolValue = false;

		// With no connection no request is made and false is returned, so onHandleIntent waits a
		// minute and tries again.
		if (checkInternetConnection() == false) {
			myLog(tag, 0, "updateUserWebLocation, abort download 1");
		} else  {


			try {

				HttpGet req = new HttpGet(urlParams);

				HttpResponse myResponse = mainHttpClientForUpload.execute(req);
				BufferedReader rd = new BufferedReader(new InputStreamReader(myResponse.getEntity().getContent()));
				// Only the first line of the body is read, and it must hold the whole JSON object,
				// for example {"error":"0"}.
				String inputString = rd.readLine();

				myResponse.getEntity();
				// Consuming the rest of the body lets the connection go back to the pool, which is
				// when MeasuringClientConnManager.releaseConnection records its byte counts.
				myResponse.getEntity().consumeContent();
				JSONObject json = new JSONObject(inputString);
				// getString throws JSONException when there is no "error" key; the value must
				// parse as an integer, where 0 means success and -1 or any other code means
				// failure.
				userData = json.getString("error");

				if (userData != null) {
					if (Integer.valueOf(userData) == 0) {
						myLog(tag, 0, "updateUserWebLocation, web location updated!");
						returnBoolValue = true;
					} else if (Integer.valueOf(userData) == -1) {
			 			Log.e(tag, "updateUserWebLocation, error = -1, name update failed!");
					} else {
			 			Log.e(tag, "updateUserWebLocation, other error, name update failed!");
					}
				}

			} catch (JSONException e) {
		 			Log.e(tag,"updateUserWebLocation, JSONException");
					e.printStackTrace();
			} catch (ClientProtocolException e) {
	 			Log.e(tag,"updateUserWebLocation, ClientProtocolException");
				e.printStackTrace();
			} catch (ConnectTimeoutException e) {
		 			Log.e(tag,"updateUserWebLocation, ConnectTimeoutException");
					e.printStackTrace();
			} catch (SocketTimeoutException e) {
	 			Log.e(tag,"updateUserWebLocation, SocketTimeoutException");
				e.printStackTrace();
			} catch (IOException e) {
	 			Log.e(tag,"updateUserWebLocation, IOException");
				e.printStackTrace();
			} catch (NullPointerException e) {
	 			Log.e(tag,"updateUserWebLocation, NullPointerException");
				e.printStackTrace();
			} catch (IllegalStateException e) {
		 			Log.e(tag, "updateUserWebLocation, IllegalStateException");
		 			e.printStackTrace();
		 		}

		}

		// True only when the server answered with error code 0.
		return returnBoolValue;

	}


    ////////////////
    // BIND
    ////////////////
	
	@Override
	public IBinder onBind(Intent intent) {
		// A client is binding to the service with bindService()
		myLog(tag,0,"onBind");
		// mBinder is never assigned here, so this returns null and a binding client gets no
		// interface.
		return mBinder;
	}
    
    @Override
    public boolean onUnbind(Intent intent) {
    	// All clients have unbound with unbindService()
    	myLog(tag,0,"onUnbind");
    	// mAllowRebind keeps its default of false, so onRebind is not requested after all clients
    	// unbind.
    	return mAllowRebind;
    }
    
    @Override
    public void onRebind(Intent intent) {
    	// A client is binding to the service with bindService(),
    	// after onUnbind() has already been called
    	myLog(tag,0,"onRebind");
    }

	
	@Override
	public void onDestroy() {

		myLog(tag,0,"onDestroy");
		// conman is static, so this also shuts the pool for any other client that
		// getThreadSafeClient built over it.
		mainHttpClientForUpload.getConnectionManager().shutdown();
		super.onDestroy();
	}
	
	
	/////////////////
	// CONN HANDLER
	/////////////////

	public class MeasuringClientConnManager extends ThreadSafeClientConnManager {

		/**
		 * Both counts stay -1 until a connection has been released once.
		 */
		private long mReceivedBytes = -1;
		private long mSentBytes = -1;

		public MeasuringClientConnManager(HttpParams params, SchemeRegistry schreg) {
		    super(params, schreg);
		}

		@Override
		public void releaseConnection(ManagedClientConnection conn, long validDuration, TimeUnit timeUnit) {
		    try {
			    HttpConnectionMetrics metrics = conn.getMetrics();
			    mReceivedBytes = metrics.getReceivedBytesCount();
			    mSentBytes = metrics.getSentBytesCount();
			    // Resetting after each read makes the stored counts cover only the use that just
			    // ended, not a running total.
			    metrics.reset();
			    super.releaseConnection(conn, validDuration, timeUnit);
		    } catch (NullPointerException e) {
            	myLog(tag,2,"releaseConnection, NullPointerException error");
            }
		}

		public long getReceivedBytes() { return mReceivedBytes; }
		public long getSentBytes() { return mSentBytes; }
	}

	/**
	 * Builds an https socket factory that trusts only the certificates in the bundled BKS keystore
	 * and checks host names strictly; any failure is rethrown as AssertionError.
	 */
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
				// The finally block closes the resource stream even when load throws.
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
	
	/////////////////////////
	// y/n - LOG-CAT
	/////////////////////////

	public void myLog(String myTag, int myType, String myMsg) {

	}


}
