/*
 * Extends a stored subscription end date by one month and sends the new date to the app server,
 * showing progress in a foreground notification. onCreate builds one authenticated HTTP client
 * over a shared connection manager and posts the first notification. onHandleIntent then reads the
 * user settings, waits for a network, computes and saves the date, retries the upload, and finally
 * shows the result before removing the notification. A date that cannot be parsed, or that finds
 * no connection, is also saved under "pendingSubscriptionEndDate".
 */
package com.renvodex.findmyfriends;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.SocketTimeoutException;
import java.security.KeyStore;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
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
 * Being an IntentService, queued intents run one at a time on a single worker thread, so each
 * onHandleIntent call has the instance fields below to itself.
 */
public class FindMyFriendsAdClicksSubscriptionUpdateService extends IntentService 

{
	private static final int MY_NOTIFICATION_ID=1;
	NotificationCompat.Builder mAdClicksNotificationBuilder;
	NotificationManager mNotificationManager;

	String tag="FindMyFriendsAdClicksSubscriptionUpdateService";

	SharedPreferences userSettings;
	SharedPreferences.Editor userSettingsEditor;

	DefaultHttpClient mainHttpClientForUpload;
	int mStartMode;
	IBinder mBinder;      // interface for clients that bind
	boolean mAllowRebind; // indicates whether onRebind should be used
	int appLanguage=1;
	String appVersionString="";
	/**
	 * Static and assigned in onCreate; updateUserSubscription builds every request URL from it.
	 */
	static String finalAppDomain="";

	int notificationId=0;

	String currentUserEmail="";
	int currentApiVersion=0;




	String userName="";

	String adClicksTextStr="";

	 /**
	  * Shared by every client from getThreadSafeClient and reassigned on each onCreate, so a later
	  * service instance replaces the manager used by earlier clients.
	  */
	 static MeasuringClientConnManager conman;
	 static BasicHttpParams params;
	/**
	 * Needs onCreate to have assigned conman and params first; each call wraps the same static
	 * manager in a new client.
	 */
	public static DefaultHttpClient getThreadSafeClient() {

	    DefaultHttpClient client = new DefaultHttpClient(conman, params);

	    return client;
	}
	
	public FindMyFriendsAdClicksSubscriptionUpdateService() {
		super("com.renvodex.findmyfriends.FindMyFriendsAdClicksSubscriptionUpdateService");
	}

	@Override
    public void onCreate() 
	{

        super.onCreate();
		// Turns off keep-alive for the platform's http and https URL connections.
		System.setProperty("http.keepAlive", "false");
		System.setProperty("https.keepAlive", "false");
        // Mode 0 is MODE_PRIVATE; all the settings this service reads and writes live in this one
        // file.
        userSettings=this.getApplicationContext().getSharedPreferences("userSettings", 0);
        userSettingsEditor=userSettings.edit();


		params = new BasicHttpParams();

		// Connection and socket timeout of 60 seconds.
		HttpConnectionParams.setConnectionTimeout(params, 1 * 60 * 1000);
		// Both the connect and the read timeout are 1 * 60 * 1000 = 60000 ms.
		HttpConnectionParams.setSoTimeout(params, 1 * 60 * 1000);

		// Register standard protocols.
		 schreg = new SchemeRegistry();
		schreg.register(new Scheme("http",
	            PlainSocketFactory.getSocketFactory(), 80));
		// newSslSocketFactory throws AssertionError if the keystore cannot be loaded, which stops
		// onCreate here.
		schreg.register(new Scheme("https",
	            newSslSocketFactory(), 443));

		// Built only after both schemes are registered, since the manager takes the registry as it
		// stands.
		conman = new MeasuringClientConnManager(params, schreg);

        finalAppDomain = "https://app-server.example";
		UsernamePasswordCredentials creds = new UsernamePasswordCredentials("findmyfriends","PASSWORD_PLACEHOLDER");
		mainHttpClientForUpload = getThreadSafeClient();
		// The credentials are scoped to the server host on port 443 only, so they go with https
		// requests to that host.
		mainHttpClientForUpload.getCredentialsProvider().setCredentials(new AuthScope(Uri.parse(finalAppDomain).getHost(), 443), creds);

		mNotificationManager =(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		mAdClicksNotificationBuilder= new NotificationCompat.Builder(
				getApplicationContext());

		mAdClicksNotificationBuilder.setSmallIcon(android.R.drawable.stat_sys_upload);

		mAdClicksNotificationBuilder.setContentTitle("Find My Friends");

		//must be set to true in order to be in the foreground
		mAdClicksNotificationBuilder.setOngoing(true);

		// The current time in milliseconds serves as the notification id. It is stored so that
		// every later notify and cancel uses the same id, and each cast to int keeps its low 32
		// bits.
		long adClicksNotificationId=System.currentTimeMillis();

		userSettingsEditor.putLong("adClicksNotificationId", adClicksNotificationId).commit();

		startForeground((int) adClicksNotificationId, mAdClicksNotificationBuilder.build());
	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		super.onStartCommand(intent, startId, startId);
		return START_STICKY;
	}

	/**
	 * Shared by both retry loops in onHandleIntent and reset to 0 before each.
	 */
	int attempts=0;
	String subscriptionEndDate="";
	@Override
	protected void onHandleIntent(Intent intent) 
	{

        // The settings are read again on each intent, so changes made between runs take effect.
        appLanguage=userSettings.getInt("appLanguage",1);
        currentUserEmail=userSettings.getString("currentUserEmail", "");
        appVersionString=String.valueOf(userSettings.getInt("appVersion", 0));
        currentApiVersion=android.os.Build.VERSION.SDK_INT;
		subscriptionEndDate=userSettings.getString("subscriptionEndDate", "");
		// 1 picks the en_ strings and 2 the el_ strings. Any other value keeps the previous
		// adClicksTextStr, which is empty on the first run.
		if (appLanguage==1) {
			adClicksTextStr=getString(R.string.en_adClicksNotificationUpdatingSubscription);
		}
		else if (appLanguage==2) {
			adClicksTextStr=getString(R.string.el_adClicksNotificationUpdatingSubscription);
		}
		userName=userSettings.getString("userName", "");
		// BigTextStyle is applied only from Jelly Bean (API 16) on; older versions get the plain
		// content text.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN){
			mAdClicksNotificationBuilder.setStyle(
					new NotificationCompat.BigTextStyle().bigText(adClicksTextStr));
			mAdClicksNotificationBuilder.setContentText(adClicksTextStr);
		}
		else {
			mAdClicksNotificationBuilder.setContentTitle("Find My Friends");
			mAdClicksNotificationBuilder.setContentText(adClicksTextStr);
		}

		// Reusing the startForeground id replaces that notification's text instead of adding a
		// second one.
		mNotificationManager.notify((int) userSettings.getLong("adClicksNotificationId", 0), mAdClicksNotificationBuilder.build());

		attempts=0;
		// The && checks the connection before the counter, so this can make 11 checks with 10
		// sleeps of 5 s (50 s). Processing goes on whether or not a network appears.
		while (!checkInternetConnection()&&attempts<10) {
			try { Thread.sleep(5000); } catch (InterruptedException e) { e.printStackTrace(); }
			attempts++;
			Log.d(tag, "checkInternetConnection, attempts = " + attempts);
		}

		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		Calendar cal = Calendar.getInstance();

		// SimpleDateFormat parses at midnight, so today's date counts as past and the month is
		// added to now. Calendar clamps day overflow, so day 31 plus a month that has 30 days
		// gives day 30. An empty or malformed stored date throws ParseException and is kept
		// unchanged as the pending date.
		try {
			Date strDate = sdf.parse(subscriptionEndDate);
			if (strDate.getTime()>=System.currentTimeMillis()) {
				cal.setTime(strDate);
			}
			cal.add(Calendar.MONTH, 1);
			subscriptionEndDate=sdf.format(cal.getTime());
			// The new date is saved before any upload, so the local end date advances even if
			// every upload below fails.
			userSettingsEditor.putString("subscriptionEndDate", subscriptionEndDate).commit();
		} catch (ParseException e) {  Log.e(tag, "ParseException"); e.printStackTrace(); userSettingsEditor.putString("pendingSubscriptionEndDate", subscriptionEndDate).commit(); }


        // The connection is checked again because the wait loop above may have ended without one.
        if (checkInternetConnection())
	    {
			attempts=0;
			// As in the wait loop, the request runs before the counter test, so it is tried up to
			// 11 times with 5 s between tries. After that the date is not marked pending.
			while (!updateUserSubscription(subscriptionEndDate)&&attempts<10) {
				try { Thread.sleep(5000); } catch (InterruptedException e) { e.printStackTrace(); }
				attempts++;
				Log.d(tag, "updateUserSubscription, attempts = " + attempts);
			}
	    } else {
			// Without a connection no request is made, and the new date is marked pending instead.
			userSettingsEditor.putString("pendingSubscriptionEndDate", subscriptionEndDate).commit();
		}


		if (appLanguage==1) {
			// On ParseException the text shows the unparsed stored string, which may be empty.
			adClicksTextStr=getString(R.string.en_adClicksNotificationSubscriptionUpdated)+" "+subscriptionEndDate;
		}
		else if (appLanguage==2) {
			adClicksTextStr=getString(R.string.el_adClicksNotificationSubscriptionUpdated)+" "+subscriptionEndDate;
		}

		mAdClicksNotificationBuilder.setSmallIcon(R.drawable.extension_white);

		mAdClicksNotificationBuilder.setContentTitle("Find My Friends");

		// Once no longer ongoing, the user can dismiss the result notification.
		mAdClicksNotificationBuilder.setOngoing(false);

		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN){
			mAdClicksNotificationBuilder.setStyle(
					new NotificationCompat.BigTextStyle().bigText(adClicksTextStr));
			mAdClicksNotificationBuilder.setContentText(adClicksTextStr);
		}
		else {
			mAdClicksNotificationBuilder.setContentTitle("Find My Friends");
			mAdClicksNotificationBuilder.setContentText(adClicksTextStr);
		}

		mNotificationManager.notify((int) userSettings.getLong("adClicksNotificationId", 0), mAdClicksNotificationBuilder.build());

		// Keeps the result on screen for 10 s before it is removed.
		try { Thread.sleep(10 * 1000); } catch (InterruptedException e) { e.printStackTrace(); }

        mNotificationManager.cancel((int) userSettings.getLong("adClicksNotificationId", 0));

        // Passing true also removes the notification, though it was already cancelled on the line
        // above.
        stopForeground(true);

		Log.d(tag, "DONE");
	}



    /**
     * Returns true only when the server's JSON has an "error" field equal to 0. A missing field, a
     * parse failure, network errors and the other codes (-1 or anything else) all give false.
     */
    public boolean updateUserSubscription(String newDate) {
        boolean result=false;

		Uri.Builder b = Uri.parse(finalAppDomain).buildUpon();
		// This replaces any path in finalAppDomain; for example, an appVersion setting of 12 gives
		// "/findmyfriends/v12/upload_gcm_user_subscription.php". The default of 0 gives "v0".
		b.path("/findmyfriends/v" + appVersionString + "/upload_gcm_user_subscription.php");

		// Uri.Builder percent-encodes the email and date values.
		b.appendQueryParameter("userEmail", currentUserEmail);
		b.appendQueryParameter("subscription", newDate);

		String urlParams = b.build().toString();

		HttpResponse response;
		HttpGet req = null;
		String json=null;
        String userData = null;
		try {

			req = new HttpGet(urlParams);
			response = mainHttpClientForUpload.execute(req);

			BufferedReader rd = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));

			// Only the first line of the body is parsed, so the JSON object must sit on one line.
			json = rd.readLine();
			response.getEntity();
			// Consuming the entity hands the connection back to the manager, which is where
			// MeasuringClientConnManager records its byte counts.
			response.getEntity().consumeContent();
			userData = new JSONObject(json).getString("error");

	        if (userData!=null) {
	            if (Integer.valueOf(userData)==0) {
	                Log.d(tag, "updateUserSubscription, subscription updated!");
	                result=true;
	                // Writes the field subscriptionEndDate, which onHandleIntent passes in as
	                // newDate, so the stored value is the one just sent.
	                userSettingsEditor.putString("subscriptionEndDate", subscriptionEndDate).commit();
	            }
	            else if (Integer.valueOf(userData)==-1) {
	                Log.e(tag, "updateUserSubscription, error = -1, subscription failed!");
	                result=false;
	            }
	            else
	            {
	                Log.e(tag, "updateUserSubscription, other error, subscription failed!");
	                result = false;
	            }
	        }
		}

		catch (JSONException e) {  Log.e(tag, "updateUserSubscription, JSONException"); e.printStackTrace(); }
		catch (ClientProtocolException e) {  Log.e(tag, "updateUserSubscription, ClientProtocolException"); e.printStackTrace(); }
		catch (ConnectTimeoutException e) {  Log.e(tag, "updateUserSubscription, ConnectTimeoutException"); e.printStackTrace(); }
		catch (SocketTimeoutException e) {  Log.e(tag, "updateUserSubscription, SocketTimeoutException"); e.printStackTrace(); }
        catch (IOException e) {  Log.e(tag, "updateUserSubscription, IOException"); e.printStackTrace(); }
        catch (NullPointerException e) {  Log.e(tag, "updateUserSubscription, NullPointerException"); e.printStackTrace(); }
        catch (IllegalStateException e) {  Log.e(tag, "updateUserSubscription, IllegalStateException"); e.printStackTrace(); }

		return result;
    }
    
	/**
	 * Returns true only when Wi-Fi or mobile reports connected. If neither network is available,
	 * or one is available but not connected, it returns false. getNetworkInfo returns null for a
	 * type the device lacks, such as a device without a mobile radio; the resulting
	 * NullPointerException is caught and also gives false.
	 */
	public boolean checkInternetConnection() {
		boolean canConnect=false;
		try 
		{
			ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo netInfoWifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			NetworkInfo netInfoMobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			
			if (!netInfoWifi.isAvailable() && !netInfoMobile.isAvailable())//if no network is seen by the phone 
			{
				Log.e(tag, "no internet available 1");
				canConnect=false;
			}
			else if(netInfoWifi.isConnected()||netInfoMobile.isConnected())//there is a connection, either through wifi or mobile network
			{
				canConnect=true;
			}
			else
			{
				Log.e(tag, "no internet available 2");
				canConnect=false;
			}
		} catch (NullPointerException e) { Log.e(tag, "no internet available 3"); }
		return canConnect;
	}

	@Override
	public IBinder onBind(Intent intent) {
		Log.d(tag, "onBind");
		// mBinder is never assigned in this class, so binding gets null.
		return mBinder;
	}
	@Override
	public boolean onUnbind(Intent intent) {
		// All clients have unbound with unbindService()
		return mAllowRebind;
	}
	@Override
	public void onRebind(Intent intent) {
		// A client is binding to the service with bindService()
	}
	@Override
	public void onDestroy() 
	{
		// This shuts down the static manager that conman holds, so any other client built from it
		// loses its connections too.
		mainHttpClientForUpload.getConnectionManager().shutdown();
		super.onDestroy();
	}



	/**
	 * Trusts only the certificates in the BKS keystore from the raw resource, and checks host
	 * names strictly against the certificate. The stream is closed even if loading fails. Any
	 * failure is rethrown as AssertionError, an Error that the callers' Exception handlers do not
	 * catch.
	 */
	private SSLSocketFactory newSslSocketFactory() {
		try {
		    // Get an instance of the Bouncy Castle KeyStore format
		    KeyStore trusted = KeyStore.getInstance("BKS");
		    // Get the raw resource, which contains the keystore with
		    // your trusted certificates (root and any intermediate certs)
		    InputStream in = getResources().openRawResource(R.raw.fmfkeystore2045);
		    try {
		        // Initialize the keystore with the provided trusted certificates
		        // Also provide the password of the keystore
		        trusted.load(in, "KEYSTORE_PASSWORD".toCharArray());
		    } finally {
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
	 * getActiveNetworkInfo returns null when no network is active, which isConnectedFast checks.
	 */
	public NetworkInfo getNetworkInfo(Context context){
	    ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
	    return cm.getActiveNetworkInfo();
	}

	public boolean isConnectedFast(Context context){
	    NetworkInfo info = getNetworkInfo(context);
	    return (info != null && info.isConnected() && isConnectionFast(info.getType(),info.getSubtype()));
	}

	/** Check if the connection is fast */
	public boolean isConnectionFast(int type, int subType){
	    if(type==ConnectivityManager.TYPE_WIFI){
	        return true;
	    }else if(type==ConnectivityManager.TYPE_MOBILE){
	        // these network types are only considered from API level 11 on
	        if (currentApiVersion >= Build.VERSION_CODES.HONEYCOMB
	                && (subType == TelephonyManager.NETWORK_TYPE_EHRPD
	                || subType == TelephonyManager.NETWORK_TYPE_HSPAP
	                || subType == TelephonyManager.NETWORK_TYPE_LTE)) {
	            return true;
	        }
	        switch(subType){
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
	    }else{
	        return false;
	    }
	}
	/**
	 * An inner class, so its log calls use the service's tag. It records the byte counts of the
	 * most recently released connection; both stay -1 until the first release.
	 */
	public class MeasuringClientConnManager extends ThreadSafeClientConnManager {

	    private long mReceivedBytes = -1;
	    private long mSentBytes = -1;

	    public MeasuringClientConnManager(final HttpParams params, final SchemeRegistry schreg) {
	        super(params, schreg);
	    }

	    @Override
	    public void releaseConnection(final ManagedClientConnection conn, final long validDuration, final TimeUnit timeUnit) {
	    	try {
		        final HttpConnectionMetrics metrics = conn.getMetrics();
		        mReceivedBytes = metrics.getReceivedBytesCount();
		        mSentBytes = metrics.getSentBytesCount();
		        // Resetting after reading means each recorded count covers one use of the
		        // connection rather than a running total.
		        metrics.reset();
		
		        super.releaseConnection(conn, validDuration, timeUnit);
	    	} catch (NullPointerException e) { Log.e(tag, "releaseConnection, NullPointerException error"); }
	    }

	    public long getReceivedBytes() {
	        return mReceivedBytes;
	    }

	    public long getSentBytes() {
	        return mSentBytes;
	    }
	}	
	/**
	 * Assigned in onCreate before conman is built from it.
	 */
	SchemeRegistry schreg;

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		Log.e(tag, "onTaskRemoved");
		Intent restartService = new Intent(getApplicationContext(), this.getClass());
		restartService.setPackage(getPackageName());
		PendingIntent restartServicePI = PendingIntent.getService(getApplicationContext(), 1, restartService, PendingIntent.FLAG_ONE_SHOT);
		AlarmManager alarmService = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
		alarmService.set(AlarmManager.RTC, Calendar.getInstance().getTimeInMillis()+1000, restartServicePI);
	}
}
