/*
 * Sends a user's reply from a notification to the app server and then removes that notification.
 * Each intent queued to this IntentService carries email, action and other extras; onHandleIntent
 * checks connectivity, builds a GET request to the versioned send_msg_to_gcm.php endpoint through
 * sendGCMMsg and cancels the notification id it was given. onCreate must run first: it fills the
 * static params and connection manager, registers an https scheme whose certificates are checked
 * against a keystore bundled as a raw resource with strict hostname checks, and attaches username
 * and password credentials for the server host. With no network, nothing is sent and the
 * notification stays; onDestroy shuts the shared connection manager down.
 */
package com.renvodex.findmyfriends;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Criteria;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.IBinder;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.SocketTimeoutException;
import java.security.KeyStore;

import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.json.JSONException;
import org.json.JSONObject;

public class FindMyFriendsReplyService extends IntentService {

    /**
     * Left at its default null, so onBind returns null and a binding client gets no interface.
     */
    IBinder mBinder;	// interface for clients that bind
    boolean mAllowRebind; // indicates whether onRebind should be used

    SharedPreferences userSettings;
    SharedPreferences.Editor userSettingsEditor;

    HttpGet req;

    boolean networkOK = true;
    boolean newPositionSent = false;
    DefaultHttpClient mainHttpClientForUpload;
    /**
     * Static and shared by every client that getThreadSafeClient builds; each onCreate replaces
     * it, and onDestroy shuts it down.
     */
    static FindMyFriendsIntroSlideFragmentFacebook.MeasuringClientConnManager conman;
    /**
     * 60000 ms, i.e. 60 seconds, to open a connection; timeoutSocket gives the same limit for
     * waiting on reads.
     */
    static final int timeoutConnection = 60000;
    static final int timeoutSocket = 60000;
    static BasicHttpParams params;
    SchemeRegistry schreg;

    String tag = "FindMyFriendsReplyService";
    /**
     * Base URL set in onCreate; sendGCMMsg keeps its scheme and host and replaces only the path.
     */
    static String finalAppDomain = "";

    String appVersionString = "";
    String urlParams;

    String replyType = "";
    String email = "";
    String name = "";
    String action = "";
    String network = "";
    String userName = "";

    Criteria criteria;

    int notificationId = 0;

    public FindMyFriendsReplyService() {
        super("com.renvodex.findmyfriends.FindMyFriendsReplyService");
    }

    /**
     * Wraps the static conman and params in a new client, so it needs onCreate to have filled both
     * first; before that they are null.
     */
    public static DefaultHttpClient getThreadSafeClient() {

        DefaultHttpClient client = new DefaultHttpClient(conman, params);

        return client;
    }

    @Override
    public void onCreate() {

        super.onCreate();

        myLog(tag, 0, "onCreate");

        criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_FINE);


        // preferences
        userSettings = getApplicationContext().getSharedPreferences("userSettings", Context.MODE_PRIVATE);
        userSettingsEditor = userSettings.edit();

        // Defaults to 0 when unset, which sends requests to /findmyfriends/v0/send_msg_to_gcm.php.
        appVersionString = String.valueOf(userSettings.getInt("appVersion", 0));


        // prepare secure http client for uploads
        params = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(params, timeoutConnection);
        HttpConnectionParams.setSoTimeout(params, timeoutSocket);

        schreg = new SchemeRegistry();
        // Plain http on port 80 and https on 443; the https factory throws AssertionError if the
        // keystore cannot be loaded, which fails onCreate.
        schreg.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        schreg.register(new Scheme("https", newSslSocketFactory(), 443));
        conman = new FindMyFriendsIntroSlideFragmentFacebook.MeasuringClientConnManager(params, schreg);

        finalAppDomain = "https://app-server.example";
        UsernamePasswordCredentials creds = new UsernamePasswordCredentials("findmyfriends", "API_PASSWORD");

        mainHttpClientForUpload = getThreadSafeClient();
        // The credentials go only to the app's own host on the https port.
        mainHttpClientForUpload.getCredentialsProvider().setCredentials(new AuthScope(Uri.parse(finalAppDomain).getHost(), 443), creds);   // Set login credentials for the server

    } // end onCreate

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // The superclass call queues the intent for onHandleIntent on the worker thread;
        // START_NOT_STICKY means a killed service is not restarted just to deliver it again.
        super.onStartCommand(intent, startId, startId);
        myLog(tag, 0, "onStartCommand");

        return Service.START_NOT_STICKY;

    }

    @Override
    protected void onHandleIntent(Intent intent) {

        myLog(tag, 0, "onHandleIntent");

        // Only this result decides whether anything happens; on false the method ends with no
        // request and no notification cancelled.
        networkOK = checkInternetConnection();

        userName = userSettings.getString("userName", "");

        // Each getString returns null for a key the intent does not carry.
        replyType = intent.getExtras().getString("replyType");
        email = intent.getExtras().getString("email");
        name = intent.getExtras().getString("name");
        action = intent.getExtras().getString("action");
        network = intent.getExtras().getString("network");

        myLog(tag, 0, "replyType = " + replyType + ", email = " + email + ", name = " + name + ", action = " + action + ", network = " + network);

        if (networkOK) {

            // The recipient email goes in as userNetworkId, this user's own as the sender's email;
            // network is passed empty, so the Google+ mapping in sendGCMMsg does not apply here.
            sendGCMMsg("", userName, email, userSettings.getString("currentUserEmail", ""), action, "");

            try {
                // getInt gives 0 when the key is absent, so a reply without an id cancels
                // notification id 0.
                notificationId = intent.getExtras().getInt("notificationId");
                myLog(tag, 0, "notificationId = " + notificationId);
                NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                mNotificationManager.cancel(notificationId);
            }
            catch (NullPointerException e) {
                myLog(tag, 0, "no notificationId found");
            }

        }

    } // end onHandleIntent


    /**
     * Builds the request from the base domain, a path carrying the app version and six encoded
     * query parameters, runs it on the shared client and parses only the first line of the body as
     * JSON. Returns true unless the JSON "error" value is "-1"; any network, protocol, parse or
     * null failure inside the try is logged and gives false.
     */
    public boolean sendGCMMsg (String userMsg, String name, String userNetworkId, String email, String action, String network) {

        boolean msgSentOK = false;
        String networkString = "";
        String errorCode = "0";

        // Only the exact label "Google+" becomes "Google"; any other value, empty included, passes
        // through as it is. This test runs before the try, so a null network is not caught below.
        if (network.equals("Google+")) {
            networkString = "Google";
        }
        else {
            networkString = network;
        }

        // Builds URL parameters
        Uri.Builder builder = Uri.parse(finalAppDomain).buildUpon();
        // path() replaces whatever path the base URL had; with appVersion 3 the request goes to
        // /findmyfriends/v3/send_msg_to_gcm.php.
        builder.path("/findmyfriends/v" + appVersionString + "/send_msg_to_gcm.php");
        // appendQueryParameter percent-encodes each value, so spaces and @ in names and emails are
        // escaped.
        builder.appendQueryParameter("userMsg", userMsg);
        builder.appendQueryParameter("userName", name);
        builder.appendQueryParameter("userId", userNetworkId);
        builder.appendQueryParameter("userEmail", email);
        builder.appendQueryParameter("action", action);
        builder.appendQueryParameter("network", networkString);

        String urlParams = builder.build().toString();
        HttpGet req = new HttpGet(urlParams);

        try {

            final HttpResponse httpResponse = mainHttpClientForUpload.execute(req);
            BufferedReader rd = null;
            rd = new BufferedReader(new InputStreamReader(httpResponse.getEntity().getContent()));

            // Only line one is read, so the server's whole JSON object must sit on the first line
            // of the body.
            String jsonString = rd.readLine();

            // Consuming the entity releases the connection to the shared manager, so later
            // requests are not held up, also when the line does not parse.
            httpResponse.getEntity().consumeContent();

            JSONObject jsonResult = new JSONObject(jsonString);
            String[] friendData = new String[1];

            errorCode = jsonResult.getString("error"); 	// result transferred in "error"
            friendData[0] = errorCode;

            httpResponse.getEntity();

            myLog(tag, 0, "friendData[0] = " + friendData[0]);

            // Any other code, for example "0", counts as sent.
            if (!friendData[0].equals("-1")) { // -1 means error
                msgSentOK = true;
            }

        } // end try
        catch (ClientProtocolException e) {
            // ConnectTimeoutException, SocketTimeoutException and ClientProtocolException are all
            // IOException subclasses, so they have to be caught before the general IOException
            // handler to get their own log lines.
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
        }

        return msgSentOK;

    } // end sendGCMMsg


    /**
     * Returns true when Wi-Fi or mobile data is connected. The first branch gives false when
     * neither type is available, the second when neither is connected; for example, Wi-Fi
     * available but disconnected with mobile connected gives true. getNetworkInfo returns null for
     * a type the device lacks, and the resulting NullPointerException is reported as no network.
     */
    public boolean checkInternetConnection() {

        boolean networkOK = false;

        try {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfoWifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            NetworkInfo networkInfoMobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

            if ((!networkInfoWifi.isAvailable()) && (!networkInfoMobile.isAvailable())) {
                networkOK = false;	// no internet!
                myLog(tag, 2, "no internet available 1");
            }
            else if ((!networkInfoWifi.isConnected()) && (!networkInfoMobile.isConnected())){
                networkOK = false;
                myLog(tag, 2, "no internet available 2");
            }
            else {
                networkOK = true;
            }

        }
        catch (NullPointerException e) {
            networkOK = false;
            myLog(tag, 2, "no internet available 3");
        }

        return networkOK;

    } // end checkInternetConnection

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
        // Shuts down the static manager behind conman; the next onCreate builds a new one before
        // any request runs.
        mainHttpClientForUpload.getConnectionManager().shutdown();
        super.onDestroy();
    }

    /**
     * Loads the BKS keystore from the raw resource and builds a factory that trusts the
     * certificates it holds, with strict hostname checks. Any failure, such as a missing resource,
     * wrong password or bad format, is rethrown as AssertionError.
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
                // Closed in finally, so the resource stream is released even when loading fails.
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
     * Empty body: every log call in this class is dropped, whatever its level.
     */
    public void myLog(String tag, int logLevel, String s) {
    }

} // end class
