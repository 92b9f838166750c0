/*
 * Shows a two-language screen telling the user the app cannot run on this device. The launch extra
 * "message" picks the text variant. onCreate reads that value and, for message 1, prepares an
 * HTTPS GET that reports the device manufacturer and model to the app's server. That request uses
 * basic credentials and a certificate store bundled as a raw resource. onResume rebuilds the
 * buttons and texts from the current connectivity state. onBackPressed sends the prepared report
 * on a background thread when online, then closes the screen. The report can only be sent after
 * onCreate has built it.
 */
package com.renvodex.findmyfriends;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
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

public class FindMyFriendsNoSupportActivity extends AppCompatActivity {
	String tag = "FindMyFriendsNoSupportActivity";
	/**
	 * Stays 1 only when the launch intent has no extras at all. If extras exist but lack
	 * "message", getInt returns 0, so the non-1 text variant is shown and no report is prepared.
	 */
	int appMessage = 1;
	boolean networkOK = true;
	Resources r;
	/**
	 * 86dp converted to pixels for the toast's distance above the bottom edge. For example, at
	 * density 2.0 this is 172 px.
	 */
	float px86;
	View customToastLayout; 
	Toast toastMsg;
	TextView toastText;

	static String finalAppDomain = "";
	static String appVersionString = "";
	static int appVersion = 0;
	PackageInfo pInfo;
	String urlParams;
	ImageButton noSupportAppIconBtn;
	ImageButton noSupportLinkIconBtn;
	ImageButton noSupportMapsIconBtn;
	ImageButton noSupportEnableInternetIconBtn;

	TextView noSupportMessageEnTitleTextView;
	TextView noSupportMessageEnTextView;
	TextView noSupportMessageElTitleTextView;
	TextView noSupportMessageElTextView;

	/**
	 * These two are static, so getThreadSafeClient can use them. They are assigned only in
	 * onCreate and only when appMessage is 1.
	 */
	static BasicHttpParams params;
	SchemeRegistry schreg;
	static FindMyFriendsIntroSlideFragmentFacebook.MeasuringClientConnManager conman;
	DefaultHttpClient mainHttpClientForUpload;
	HttpGet req;

	/**
	 * Wraps the shared static connection manager and params. Call it only after onCreate has
	 * assigned both.
	 */
	public static DefaultHttpClient getThreadSafeClient() {  

		DefaultHttpClient client = new DefaultHttpClient(conman, params);  

		return client;  
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.no_support_layout);

		myLog(tag,0,"onCreate");

		r = getResources();

		// message type passed by the launching intent
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// getInt yields 0 when the key is absent, so any value other than 1, including 0,
			// selects the second message variant.
			appMessage = extras.getInt("message");
		}
		
		/***********************************************************************************
		 * Set up toast messages
		 ***********************************************************************************/
		px86 = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 86, r.getDisplayMetrics());

		toastMsg = new Toast(FindMyFriendsNoSupportActivity.this);
		toastMsg.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL,0,(int)px86);
		toastMsg.setDuration(Toast.LENGTH_LONG);

		LayoutInflater li = getLayoutInflater();
		customToastLayout = li.inflate(R.layout.custom_toast, (ViewGroup)findViewById(R.id.toast_layout_root));
		toastText = (TextView)customToastLayout.findViewById(R.id.toastText);
		toastMsg.setView(customToastLayout);
		customToastLayout.setBackgroundResource(R.drawable.rounded_background_blue_toast);

		// Serves both as the base of the report URL and as the host that receives the credentials.
		finalAppDomain = "https://service.example";
		
		try {
			pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			// versionCode becomes part of the request path. For example, 42 gives
			// "/findmyfriends/v42/upload_incompatible_device.php". If the package lookup fails,
			// the path becomes "/findmyfriends/v/upload_incompatible_device.php".
			appVersion = pInfo.versionCode;
			appVersionString = String.valueOf(appVersion);

		} catch (PackageManager.NameNotFoundException e1) {
			appVersionString =  "";
			myLog(tag,2,"appVersionString is empty!");
			e1.printStackTrace();
		}

		if (appMessage == 1) {
			/** 
			 * PREPARE THE REQUEST THAT UPLOADS THE DEVICE NAME
			 */
			params = new BasicHttpParams();

			// Plain sockets serve http on port 80. https on port 443 uses the factory backed by
			// the bundled keystore, so the server's certificate must chain to a certificate in
			// that file.
			schreg = new SchemeRegistry();
			schreg.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
			schreg.register(new Scheme("https", newSslSocketFactory(), 443));

			conman = new FindMyFriendsIntroSlideFragmentFacebook.MeasuringClientConnManager(params, schreg);
			UsernamePasswordCredentials creds  = new UsernamePasswordCredentials("findmyfriends", "PASSWORD_PLACEHOLDER");

			mainHttpClientForUpload = getThreadSafeClient();
			// The credentials go only to the app's own host on the https port.
			mainHttpClientForUpload.getCredentialsProvider().setCredentials(new AuthScope(Uri.parse(finalAppDomain).getHost(), 443), creds);

			// Every character outside A–Z, a–z and 0–9 is removed. For example, "A-B 12" becomes
			// "AB12".
			String deviceManufacturer = Build.MANUFACTURER.replaceAll("[^a-zA-Z0-9]","");
			String deviceModel = Build.MODEL.replaceAll("[^a-zA-Z0-9]","");

			myLog(tag,0,"deviceManufacturer = " + deviceManufacturer + ", deviceModel = " + deviceModel);

			Uri.Builder builder = Uri.parse(finalAppDomain).buildUpon();

			// path() replaces any path in the base URL, and appendQueryParameter encodes the
			// values.
			builder.path("/findmyfriends/v" + appVersionString + "/upload_incompatible_device.php");
			builder.appendQueryParameter("deviceManufacturer",deviceManufacturer);
			builder.appendQueryParameter("deviceModel",deviceModel);

			String urlParams = builder.build().toString();

			// Built only in this branch, so req and mainHttpClientForUpload stay null for other
			// message values. onBackPressed uses them under the same appMessage == 1 test.
			req = new HttpGet(urlParams);

		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// Re-checked on every resume, so the settings button and the text follow a connection the
		// user turned on elsewhere, for example after returning from the settings screen.
		networkOK = checkInternetConnection();

		myLog(tag,0,"appMessage = " + appMessage + ", networkOK = " + networkOK);

		noSupportAppIconBtn = (ImageButton)findViewById(R.id.noSupportAppIcon);
		noSupportAppIconBtn.setImageResource(R.drawable.app_icon);
		noSupportAppIconBtn.setBackgroundColor(0);

		noSupportLinkIconBtn = (ImageButton)findViewById(R.id.noSupportLinkIcon);
		noSupportLinkIconBtn.setBackgroundColor(0);

		noSupportMapsIconBtn = (ImageButton)findViewById(R.id.noSupportMapsIcon);
		noSupportMapsIconBtn.setImageResource(R.drawable.map);
		noSupportMapsIconBtn.setBackgroundColor(0);
		noSupportMapsIconBtn.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// Connectivity is checked again at click time instead of trusting networkOK from
				// the last resume.
				if (!checkInternetConnection()) {
					showToastText(getString(R.string.en_noInternet),getString(R.string.el_noInternet));
				} else {
					try {
						Intent goToMarketIntent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("market://details?id=com.google.android.apps.maps"));
						startActivity(goToMarketIntent);
					} catch (android.content.ActivityNotFoundException anfe) {
						Intent goToWebIntent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.google.android.apps.maps"));
						startActivity(goToWebIntent);
					}
				}
			}

		});

		noSupportEnableInternetIconBtn = (ImageButton)findViewById(R.id.noSupportEnableInternetIcon);
		noSupportEnableInternetIconBtn.setImageResource(R.drawable.settings);
		noSupportEnableInternetIconBtn.setBackgroundColor(0);
		noSupportEnableInternetIconBtn.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// Opens the top-level system settings screen, not a network-specific page.
				Intent networkOptionsIntent = new Intent(android.provider.Settings.ACTION_SETTINGS);
				startActivity(networkOptionsIntent);
			}

		});
		// The settings shortcut appears only while offline.
		if (!networkOK){
			noSupportEnableInternetIconBtn.setVisibility(View.VISIBLE);
		} else {
			noSupportEnableInternetIconBtn.setVisibility(View.GONE);
		}

		noSupportLinkIconBtn.setImageResource(R.drawable.question1b);
		noSupportLinkIconBtn.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				if (!checkInternetConnection()) {
					showToastText(getString(R.string.en_noInternet),getString(R.string.el_noInternet));
				} else {

					Intent stackoverflowIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://stackoverflow.com/questions/15807376/android-maps-exception-java-lang-noclassdeffounderror-android-security-messaged"));
					startActivity(stackoverflowIntent);
				}
			}

		});
		// The help link is hidden for message 1, so it appears only for the other variant.
		if (appMessage == 1){
			noSupportLinkIconBtn.setVisibility(View.GONE);
		}

		noSupportMessageEnTitleTextView = (TextView)findViewById(R.id.noSupportMessageEnTitleText);
		noSupportMessageEnTitleTextView.setTextColor(Color.BLACK);
		noSupportMessageEnTitleTextView.setText(R.string.en_language);

		noSupportMessageEnTextView = (TextView)findViewById(R.id.noSupportMessageEnText);
		noSupportMessageEnTextView.setTextColor(Color.BLACK);
		// Four texts result from variant × connectivity. Offline adds a space and the
		// enable-internet sentence before the signature. For example, message 0 while offline
		// gives en_AppNotSupported2b + " " + en_AppNotSupportedEnableInternet +
		// en_renvoDexSignature.
		if (appMessage == 1){
			if (!networkOK) {
				noSupportMessageEnTextView.setText(getString(R.string.en_AppNotSupported) + " " + getString(R.string.en_AppNotSupportedEnableInternet) + getString(R.string.en_renvoDexSignature));
			} else {
				noSupportMessageEnTextView.setText(getString(R.string.en_AppNotSupported) + getString(R.string.en_renvoDexSignature));
			}
		} else {
			if (!networkOK) {
				noSupportMessageEnTextView.setText(getString(R.string.en_AppNotSupported2b) + " " + getString(R.string.en_AppNotSupportedEnableInternet) + getString(R.string.en_renvoDexSignature));
			} else {
				noSupportMessageEnTextView.setText(getString(R.string.en_AppNotSupported2b) + getString(R.string.en_renvoDexSignature));
			}
		}

		noSupportMessageElTitleTextView = (TextView)findViewById(R.id.noSupportMessageElTitleText);
		noSupportMessageElTitleTextView.setTextColor(Color.BLACK);
		noSupportMessageElTitleTextView.setText(R.string.el_language);

		noSupportMessageElTextView = (TextView)findViewById(R.id.noSupportMessageElText);
		noSupportMessageElTextView.setTextColor(Color.BLACK);
		// Same selection as above, using the "el" strings.
		if (appMessage == 1){
			if (!networkOK) {
				noSupportMessageElTextView.setText(getString(R.string.el_AppNotSupported) + " " + getString(R.string.el_AppNotSupportedEnableInternet) + getString(R.string.el_renvoDexSignature));
			} else {
				noSupportMessageElTextView.setText(getString(R.string.el_AppNotSupported) + getString(R.string.el_renvoDexSignature));
			}
		} else {
			if (!networkOK) {
				noSupportMessageElTextView.setText(getString(R.string.el_AppNotSupported2b) + " " + getString(R.string.el_AppNotSupportedEnableInternet) + getString(R.string.el_renvoDexSignature));
			} else {
				noSupportMessageElTextView.setText(getString(R.string.el_AppNotSupported2b) + getString(R.string.el_renvoDexSignature));
			}
		}
	}

	@Override
	public void onBackPressed() {

		myLog(tag,0,"onBackPressed...");

		// Matches the onCreate branch that built req and the client. For any other message value
		// there is nothing to send.
		if (appMessage == 1) {
			/************************ 
			 * RUN ON SEPARATE THREAD
			 *************************/
			final Runnable uploadDeviceNameRunnable = new Runnable()  {
				public void run()
				{
					/************************** 
					 * DO THE UPLOAD
					 **************************/       			

					try {
						// execute blocks on the network, which is why this runs on its own thread
						// instead of the UI thread.
						final HttpResponse resp = mainHttpClientForUpload.execute(req);
						resp.getEntity();

						// close the http request
						resp.getEntity().consumeContent();
					} catch (ClientProtocolException f) {
						myLog(tag,2,"uploadDeviceNameRunnable, ClientProtocolException");
						f.printStackTrace();
					}  catch (ConnectTimeoutException f) {
						myLog(tag,2,"uploadDeviceNameRunnable, ConnectTimeoutException");
						f.printStackTrace();
					}  catch (SocketTimeoutException f) {
						myLog(tag,2,"uploadDeviceNameRunnable, SocketTimeoutException");
						f.printStackTrace();
					} catch (IOException f) {
						myLog(tag,2,"uploadDeviceNameRunnable, IOException");
						f.printStackTrace();
					} catch (IllegalArgumentException f) {
						myLog(tag,2,"uploadDeviceNameRunnable, IllegalArgumentException");
						f.printStackTrace();
					} catch (NullPointerException f) {
						myLog(tag,2,"uploadDeviceNameRunnable, NullPointerException");
						f.printStackTrace();
					}  
				}
			};

			// start thread
			if (checkInternetConnection()){
				Thread uploadDeviceNameThread = new Thread(uploadDeviceNameRunnable);
				uploadDeviceNameThread.start();
			}
		}
		// finish() does not wait for the upload thread, which keeps running after the screen
		// closes.
		finish();
	}

	public void showToastText(String msgEn, String msgEl) {

		// show toast text
		toastText.setText(msgEn + " - " + msgEl);
		// The text is updated either way, but the toast is shown only while the activity is not
		// finishing.
		if (FindMyFriendsNoSupportActivity.this != null && !FindMyFriendsNoSupportActivity.this.isFinishing()) {
			toastMsg.show();
		}

	}

	/** 
	 * INTERNET CONNECTION CHECK 
	 */
	public boolean checkInternetConnection() {

		// Returns true only when at least one of Wi-Fi or mobile is available and at least one of
		// them is connected. Both checks must pass.
		boolean haveInternet = false;

		try {
			ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

			NetworkInfo niWifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			NetworkInfo niMobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			// For example, with Wi-Fi unavailable and mobile available and connected, both tests
			// fail and the result is true.
			if ( !niWifi.isAvailable() && !niMobile.isAvailable()) {
				myLog(tag,2,"no internet available 1");
			} else if ( !niWifi.isConnected() && !niMobile.isConnected()) {
				myLog(tag,2,"no internet available 2");
			} else {
				haveInternet = true;
			}
		} catch (NullPointerException npe) {
			myLog(tag,2,"no internet available 3");
		}

		return haveInternet;
	}

	public void myLog(String tag, int type, String msg) {
		return;
	}

	/**
	 * Loads the BKS keystore from the raw resource and builds a socket factory that trusts only
	 * its certificates, with strict hostname checking. Any failure is rethrown as AssertionError,
	 * which ends onCreate for message 1.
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
				// The finally block closes the resource stream even when load fails.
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


}
