/*
 * Shows the Facebook slide of the intro and links the user's Facebook account to the app's
 * backend. onActivityCreated sets things up in order: the views, a custom toast, the app version,
 * a shared HTTP client that trusts a bundled keystore, and the login manager wired to
 * mFacebookCallback. When the button is clicked and no token exists, login starts. Its result
 * comes back through onActivityResult to the callback manager. The success handler saves the
 * account data to SharedPreferences, then runs updateUserDataOnServer on a worker thread behind a
 * progress dialog. The HTTP client and its settings are static, so all instances share them and
 * each setup replaces them.
 */
package com.renvodex.findmyfriends;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.LoggingBehavior;
import com.facebook.Profile;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.SocketTimeoutException;
import java.security.KeyStore;
import java.util.Arrays;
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
import org.apache.http.params.HttpProtocolParams;
import org.json.JSONException;
import org.json.JSONObject;

public class FindMyFriendsIntroSlideFragmentFacebook extends Fragment {
	 
		AppCompatActivity mFriendsSlidesActivity;
		
		Typeface appFonts;
		RelativeLayout facebookSlideRelativeLayoutTmp;
		TextView slideTitleTextViewTmp;
		ImageView slideIconTmp;
		Button slideFacebookButtonTmp;
		ConnectivityManager conMan;
		TextView slideBottomTextViewTmp;
		String appThemeColor = "blue";
		
		/**
		 * Shown right after the upload thread starts and dismissed by that thread when the request
		 * returns.
		 */
		ProgressDialog updateUserDataPD;
		
		static String tag = "FindMyFriendsIntroSlideFragmentFacebook";
		
		Toast toastMsg;
		TextView toastText;
		PackageInfo pInfo;
		/**
		 * Becomes the version segment of the backend path in updateUserDataOnServer; it is filled
		 * from versionCode in onActivityCreated.
		 */
		String appVersionString = "";
		
		/**
		 * Static and built in onActivityCreated. If updateUserDataOnServer runs before that,
		 * execute on null throws a NullPointerException, which is caught, so friendData[0] stays
		 * null and the method returns -1.
		 */
		static DefaultHttpClient mainHttpClientForWaypoints;
		static String finalAppDomain = "";
		static BasicHttpParams params;
		static SchemeRegistry schreg ;
		/**
		 * Created before the client, so getThreadSafeClient can pass it to DefaultHttpClient; it
		 * also keeps the byte counts of the last released connection.
		 */
		static MeasuringClientConnManager conman ;
		
		SharedPreferences userSettings;
		/**
		 * Values put here are only saved by the commit in the login success handler.
		 */
		SharedPreferences.Editor userSettingsEditor;
		
		private CallbackManager facebookCallbackManager;
		private LoginManager facebookloginManager;
		AccessTokenTracker accessTokenTracker;
		 
		@Override
	    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View rootView = inflater.inflate(R.layout.intro_slide_facebook, container, false);
	        return rootView;
	    }
		
		@Override
	    public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
			appFonts =  ((FindMyFriendsMainApplication)mFriendsSlidesActivity.getApplication()).tf;
			
			facebookSlideRelativeLayoutTmp = (RelativeLayout)mFriendsSlidesActivity.findViewById(R.id.facebookSlideRelativeLayout);
			
			
			// Built before any login can start, because the success handler shows it.
			updateUserDataPD = fixMyProgressDialog(mFriendsSlidesActivity);
			updateUserDataPD.setMessage(getString(R.string.en_WaitForLocationFix2));
			
			// The FmF slide reads this same preferences file for the user's name, and
			// updateUserDataOnServer reads the stored email from it.
			userSettings = mFriendsSlidesActivity.getSharedPreferences("userSettings", Context.MODE_PRIVATE);
			userSettingsEditor = userSettings.edit();
			
			finalAppDomain = "https://app-backend.example";
			
			toastMsg = new Toast(mFriendsSlidesActivity);
	        toastMsg.setGravity(Gravity.BOTTOM | Gravity.CENTER, 0, 20);
			toastMsg.setDuration(Toast.LENGTH_LONG);
	        
	        LayoutInflater toastInflater = mFriendsSlidesActivity.getLayoutInflater();
	        View layout = toastInflater.inflate(R.layout.custom_toast, (ViewGroup) mFriendsSlidesActivity.findViewById(R.id.toast_layout_root));
	        toastText = (TextView) layout.findViewById(R.id.toastText);
	        toastMsg.setView(layout);
	        layout.setBackgroundResource(R.drawable.rounded_background_blue_toast);
	        
			try {
				// versionCode is an int, and as a string it selects the versioned backend path. If
				// the package is not found, a fixed string is used instead, so the path always
				// carries a version.
				pInfo = mFriendsSlidesActivity.getPackageManager().getPackageInfo(mFriendsSlidesActivity.getPackageName(), 0);
				appVersionString = String.valueOf(pInfo.versionCode);
			} catch (PackageManager.NameNotFoundException e1) {
				appVersionString= "67";
				myLog(tag, 2, "appVersionString is empty!");
				e1.printStackTrace();
			}
			
			// Basic credentials for the backend; the line below limits them to one host and port.
			UsernamePasswordCredentials creds = new UsernamePasswordCredentials("findmyfriends", "PASSWORD_PLACEHOLDER");
			
			params = new BasicHttpParams();
			HttpProtocolParams.setContentCharset(params, "UTF-8");
			HttpProtocolParams.setHttpElementCharset(params, "UTF-8");
			// The connect and read timeouts are both 60000 ms, so a stalled request keeps the
			// upload thread and the progress dialog waiting up to a minute per phase.
			HttpConnectionParams.setConnectionTimeout(params, 60000);
			HttpConnectionParams.setSoTimeout(params, 60000);
			
			// http on port 80 uses the default plain factory. https on 443 uses the factory built
			// from the bundled keystore, so only server chains that keystore trusts are accepted.
			schreg = new SchemeRegistry();
			schreg.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
			schreg.register(new Scheme("https", newSslSocketFactory(), 443));
			// The params and the registry must exist before this manager and the client are
			// created, since both take them at construction.
			conman = new MeasuringClientConnManager(params, schreg);
			
			mainHttpClientForWaypoints = getThreadSafeClient();
							
			// The credentials go only to the app's own host on the https port.
			mainHttpClientForWaypoints.getCredentialsProvider().setCredentials(new AuthScope(Uri.parse(finalAppDomain).getHost(), 443), creds);
			
			slideTitleTextViewTmp = (TextView)mFriendsSlidesActivity.findViewById(R.id.facebookSlideTitleTextView);
			slideTitleTextViewTmp.setTypeface(appFonts);
			slideTitleTextViewTmp.setText(Html.fromHtml(getString(R.string.en_introSlideFacebookTitle)));
			
			slideIconTmp = (ImageView)mFriendsSlidesActivity.findViewById(R.id.facebookSlideIcon);
			slideIconTmp.setImageResource(R.drawable.slides_facebook_icon);
			YoYo.with(Techniques.Bounce)
				.duration(1000)
				.playOn(slideIconTmp);
			
			slideFacebookButtonTmp = (Button)mFriendsSlidesActivity.findViewById(R.id.facebookSlideFacebookButton);
			slideFacebookButtonTmp.setText(getString(R.string.en_introSlideFacebookButtonText));
			slideFacebookButtonTmp.setVisibility(View.GONE);
			
			slideBottomTextViewTmp = (TextView)mFriendsSlidesActivity.findViewById(R.id.facebookSlideBottomTextView);
			slideBottomTextViewTmp.setTypeface(appFonts);
			slideBottomTextViewTmp.setText(Html.fromHtml(getString(R.string.en_introSlideFacebookText)));
			slideBottomTextViewTmp.setVisibility(View.VISIBLE);
			
			// facebook
			FacebookSdk.sdkInitialize(mFriendsSlidesActivity.getApplicationContext());
			// These SDK logging categories include access tokens and raw responses in the SDK's
			// debug output.
			FacebookSdk.addLoggingBehavior(LoggingBehavior.GRAPH_API_DEBUG_INFO);
			FacebookSdk.addLoggingBehavior(LoggingBehavior.DEVELOPER_ERRORS);
			FacebookSdk.addLoggingBehavior(LoggingBehavior.INCLUDE_ACCESS_TOKENS);
			FacebookSdk.addLoggingBehavior(LoggingBehavior.INCLUDE_RAW_RESPONSES);
			FacebookSdk.setApplicationId(getString(R.string.facebook_app_id));
			// The callback manager links onActivityResult to mFacebookCallback; login results
			// reach the callback only because onActivityResult forwards them here.
			facebookCallbackManager = CallbackManager.Factory.create();
			facebookloginManager = LoginManager.getInstance();
			facebookloginManager.registerCallback(facebookCallbackManager, mFacebookCallback);
			// Only logs token changes; nothing in the fragment reacts to them.
			accessTokenTracker = new AccessTokenTracker() {
			    @Override
			    protected void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken newAccessToken) {
			    	myLog(tag, 0, "onCurrentAccessTokenChanged");
			    }
			};
			
			slideFacebookButtonTmp.setOnClickListener(new View.OnClickListener() {
			    @Override
			    public void onClick(View v) {
			    	// With no current token, login starts with this fragment as the result target,
			    	// so the answer comes back through this fragment's onActivityResult. An
			    	// existing token only brings up the already-connected toast.
			    	if (AccessToken.getCurrentAccessToken() == null) {
			    		// go to fb app for profile details
			    		facebookloginManager.logInWithReadPermissions(FindMyFriendsIntroSlideFragmentFacebook.this, Arrays.asList("user_friends", "public_profile"));
	                } else {
	                	showToastText(getString(R.string.en_alreadyConnected));
	                }
			    }
			});
				
		}
		
		@Override
	    public void onActivityResult(int requestCode, int resultCode, Intent data) 
		{
		    super.onActivityResult(requestCode, resultCode, data);
		    myLog(tag, 0, "onActivityResult");
		    // Every result, whatever its requestCode, is forwarded; the callback manager handles
		    // only the login request it registered.
		    facebookCallbackManager.onActivityResult(requestCode, resultCode, data);
		}
		
		@Override
		public void onAttach(Activity activity) {
		    super.onAttach(activity);
		    mFriendsSlidesActivity = (AppCompatActivity)activity;
		}
		
	    /**
	     * One toast and one text view are reused, so a new message replaces the text of a toast
	     * that is still showing. Because it touches views, it must run on the UI thread.
	     */
	    public void showToastText(String enMsg) {
			
			toastText.setText(enMsg);
				
			toastMsg.show();
		}
		
		/**
		 * Each call makes a new client, but every client shares the static connection manager and
		 * params, so their connections come from one pool.
		 */
		public static DefaultHttpClient getThreadSafeClient() {

			DefaultHttpClient client = new DefaultHttpClient(conman, params);
			return client;
		 }
		
		 /**
		  * A pooling connection manager that reads each returned connection's traffic counts. Each
		  * release overwrites them, so they hold only the latest connection's numbers, not a
		  * total.
		  */
		 public static class MeasuringClientConnManager extends ThreadSafeClientConnManager {

		        /**
		         * -1 means no connection has been released yet.
		         */
		        private long mReceivedBytes = -1;
		        private long mSentBytes = -1;

		        public MeasuringClientConnManager(HttpParams params,
		                SchemeRegistry schreg) {
		            super(params, schreg);
		        }

		        @Override
		        public void releaseConnection(
		                ManagedClientConnection conn,
		                long validDuration, TimeUnit timeUnit) {

		        	try {
						// The counts are read and then reset, so each release reports only the
						// traffic since the last return. For example, a reused connection that
						// received 300 bytes before and 200 now reports 200.
						HttpConnectionMetrics metrics = conn.getMetrics();
						mReceivedBytes = metrics.getReceivedBytesCount();
						mSentBytes = metrics.getSentBytesCount();
						
						metrics.reset();
						// If reading the metrics throws a NullPointerException, this call is
						// skipped as well, and only the log call in the catch runs.
						super.releaseConnection(conn, validDuration, timeUnit);
					} catch (NullPointerException e) {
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

		 /**
		  * Sends the linked network id to the backend in one blocking GET and returns the error
		  * field of the first response line as an int. It returns -1 when nothing was read or the
		  * JSON fails. It is called from the worker thread in the login success handler.
		  */
		 public int updateUserDataOnServer(String userNetworkId, String network) {
				
			 	Uri.Builder b = Uri.parse(finalAppDomain).buildUpon();
				// For example, versionCode 70 gives the path
				// /findmyfriends/v70/upload_gcm_user_data.php on the backend host.
				b.path("/findmyfriends/v" + appVersionString + "/upload_gcm_user_data.php");
				
				// A missing stored email is sent as an empty value, and gcmId is always sent
				// empty.
				b.appendQueryParameter("userEmail", userSettings.getString("currentUserEmail", ""));
				b.appendQueryParameter("gcmId", "");
				b.appendQueryParameter("userNetworkId", userNetworkId);
				b.appendQueryParameter("network", network);
				b.appendQueryParameter("action", "update");
				
			    String urlParams = b.build().toString();
			    
				HttpGet req = new HttpGet(urlParams);
				
				// A one-element array, so the parsed field outlives the try block; it stays null
				// if any step before the assignment throws.
				String[] friendData = new String[1];
				
				try {
					 HttpResponse response = mainHttpClientForWaypoints.execute(req);
					 BufferedReader rd = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
					 // Only the first line of the body is read, and only that line is parsed as
					 // JSON.
					 String line = rd.readLine();
					response.getEntity();
					// Consuming the entity lets the connection go back to the manager for reuse,
					// also when the line does not parse.
					response.getEntity().consumeContent();
					 JSONObject json = new JSONObject (line);
					 // getString turns a numeric value into text, so {"error":0} yields "0". A
					 // missing key throws JSONException.
					 friendData[0]= json.getString("error");
					myLog(tag, 0, "friendData[0] = " + friendData[0]);
					
				} catch (ClientProtocolException e) {
					myLog(tag, 2, "updateUserDataOnServer, ClientProtocolException");
					e.printStackTrace();
				} catch (ConnectTimeoutException e) {
					myLog(tag, 2, "updateUserDataOnServer, ConnectTimeoutException");
					e.printStackTrace();
				} catch (SocketTimeoutException e) {
					myLog(tag, 2, "updateUserDataOnServer, SocketTimeoutException");
					e.printStackTrace();
				} catch (IOException e) {
					myLog(tag, 2, "updateUserDataOnServer, IOException");
					e.printStackTrace();
				} catch (IllegalArgumentException e) {
					myLog(tag, 2, "updateUserDataOnServer, IllegalArgumentException");
					e.printStackTrace();
				} catch (NullPointerException e) {
					myLog(tag, 2, "updateUserDataOnServer, NullPointerException");
					e.printStackTrace();
				} catch (JSONException e) {
					myLog(tag, 2, "sendRegistrationIdToServer, JSONException");
					e.printStackTrace();
					// Only a JSON failure returns at once; the other caught failures fall through
					// to the null check and also end in -1.
					return -1;
				}

				if(friendData[0] == null)
					{
						return -1;
					} else
						{
							// Integer.valueOf throws NumberFormatException for non-numeric text
							// such as "none". That exception is not caught here, so it reaches the
							// caller's thread.
							if(Integer.valueOf(friendData[0]) != null)
							{
								return Integer.valueOf(friendData[0]);
								
							} else {
								
								return -1;
							}
							
						}
}

		 /**
		  * Any failure to open, load or build the keystore is rethrown as an AssertionError, so
		  * onActivityCreated stops when the https scheme is registered.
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
						// Provide the password of the keystore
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
		 
		 public static void myLog(String myTag, int verbose, String msg) {
		 }

		 /**
		  * Chooses the dialog constructor by API level: below Lollipop it uses the default theme,
		  * and from Lollipop on the AppCompat alert style.
		  */
		 public ProgressDialog fixMyProgressDialog(Context mContext) {
		        ProgressDialog tmpPD = null;
		        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
		            tmpPD = new ProgressDialog(mContext);
		        } else {
		            tmpPD = new ProgressDialog(mContext, R.style.AppCompatAlertDialogStyle);
		        }
		        return tmpPD;
		    }
		
		/**
		 * Receives login outcomes from the callback manager registered in onActivityCreated.
		 */
		private FacebookCallback<LoginResult> mFacebookCallback = 
				new FacebookCallback<LoginResult>() 
		{
			
		@Override
		public void onSuccess(LoginResult loginResult) {
			myLog(tag, 0, "onSuccess");
			Profile profile = Profile.getCurrentProfile();
			myLog(tag, 0, "facebook user profile = " + profile);
			final String facebookUserId = loginResult.getAccessToken().getUserId();
			// Staged in the editor and saved together with the image URL and the token by the
			// commit below.
			userSettingsEditor.putString("facebookUserId", facebookUserId);
			String facebookAccessToken = loginResult.getAccessToken().getToken();
			myLog(tag, 0, "facebookUserId = " + facebookUserId + " facebookAccessToken = "+ facebookAccessToken);
	
			// the profile may not be loaded yet right after login
			myLog(tag, 0, "profile.getName() = " + (profile != null ? profile.getName() : null));
			// The picture URL depends only on the user id, so it does not wait for the profile to
			// load.
			userSettingsEditor.putString("facebookUserImageURL", "https://graph.facebook.com/v2.6/" + facebookUserId + "/picture?type=large");
			userSettingsEditor.putString("facebookAccessToken", facebookAccessToken);
			// commit writes synchronously on the UI thread, before the upload thread is started.
			userSettingsEditor.commit();
				
				Runnable uploadUserDataRunnable = new Runnable() {
					  public void run() {
						  // The return value is ignored, so the connected toast appears whatever
						  // the server answered, including -1.
						  updateUserDataOnServer(facebookUserId , "Facebook");
						  updateUserDataPD.dismiss();
						  mFriendsSlidesActivity.runOnUiThread(new Runnable() {
						        @Override
						        public void run() {
						        	// The toast touches views, so it is posted back to the UI
						        	// thread. The text comes from the activity, as the fragment may
						        	// be detached by now.
						        	showToastText(mFriendsSlidesActivity.getString(R.string.en_Connected));
						        }	
						  });
						  
						  
						  }
							};
							
							// The network call runs on a plain thread so it does not block the UI
							// thread; the dialog is shown right after the thread starts.
							Thread uploadUserDataThread = new Thread(uploadUserDataRunnable);
							uploadUserDataThread.start();
							updateUserDataPD.show();
		}

		@Override
		public void onCancel() {
			// A cancelled login changes nothing and shows no message.
			myLog(tag, 0, "facebook onCancel");
		}

		@Override
		public void onError(FacebookException e) {
			myLog(tag, 0, "facebook onError " + e);
			// getString needs the fragment to be attached; the user sees only a generic error
			// toast, with no detail from the exception.
			showToastText(getString(R.string.en_loginError));
		}


		
	};
	
	}
