/*
 * Receives push messages delivered through Google Cloud Messaging and turns each one into side
 * effects: an acknowledgement sent back to the app server, chat rows written to the local
 * database, broadcasts to the chat screens, a system notification with action buttons, and, for
 * some pushes, a locked-screen overlay service. onMessageReceived rebuilds the shared HTTP client,
 * copies the push extras into instance fields, sends the ack through sendGCMMsg, then filters by
 * network and blocked sender and picks localized text by action before calling showNotification.
 * showNotification reads those same fields, so it has to run after they are set for the current
 * push. MeasuringClientConnManager is the pooled connection manager behind that HTTP client.
 */
package com.renvodex.findmyfriends;

import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.gcm.GcmListenerService;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.security.KeyStore;
import java.util.List;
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
 * GcmListenerService subclass. Every push lands in onMessageReceived, which stores the push's
 * values in the instance fields below and then drives the other methods of this class from them.
 */
public class FindMyFriendsGetGCMMsgService extends GcmListenerService {
	GoogleCloudMessaging gcm;

	int mStartMode;
	boolean mAllowRebind;
	IBinder mBinder;

	boolean googlePlayIsInstalled = true;
	SharedPreferences userSettings;
	SharedPreferences.Editor userSettingsEditor;

	/**
	 * Static, so it is shared by every instance of this service. Each push shuts down the previous
	 * manager and installs a new one, and getThreadSafeClient reads whatever manager is current at
	 * the time it is called.
	 */
	static MeasuringClientConnManager conman; 
	/**
	 * Connect and read timeouts for the pooled client. Like conman, this is static and is replaced
	 * on every push.
	 */
	static BasicHttpParams params;
	SchemeRegistry schreg;
	/**
	 * Client that sendGCMMsg uses for its acknowledgement request. It is built in
	 * onMessageReceived and carries the basic-auth credentials for the app server host.
	 */
	DefaultHttpClient mainHttpClientForUpload;

	/**
	 * Database adapter obtained from the application class. Callers reopen it with open() whenever
	 * isOpen() reports that it is closed.
	 */
	FindMyFriendsDBAdapter db;
	String tag = "FindMyFriendsGetGCMMsgService";

	/**
	 * Base URL for server requests. sendGCMMsg replaces its path, so only the scheme, host and
	 * port are used.
	 */
	String finalAppDomain = "";
	/**
	 * Decimal form of the stored appVersion preference. sendGCMMsg puts it into the request path,
	 * so 0 gives "/findmyfriends/v0/...".
	 */
	String appVersionString = "";

	/**
	 * Set once per push by myAppIsRunning. showNotification reads it to choose between opening the
	 * map view and sending the add-contact broadcast.
	 */
	boolean appIsRunning = false;
	/**
	 * 1 selects the en_ string resources and 2 selects the el_ ones. Any other value leaves each
	 * text at its default, which is the raw push message or an empty label.
	 */
	int appLanguage = 1;

	/**
	 * These fields hold the extras of the push being handled. Each push overwrites them, and
	 * showNotification and the locked-screen intent read them, so they are meaningful only during
	 * one onMessageReceived call.
	 */
	String message = "";
	String name = "";
	String email = "";
	String action = "";
	String network = "";
	String messageType = "";
	String userId = "";
	String senderNetworkId = "";
	String imageURL = "";
	String messageIdToAck = "";
	String messageAcked = "";

	/**
	 * Builds a client on the static conman and params. Both must be assigned first, as
	 * onMessageReceived does, or the client is built on null or stale objects.
	 */
	public static DefaultHttpClient getThreadSafeClient() {
		DefaultHttpClient client = new DefaultHttpClient(conman, params);
		return client;
	}

	/**
	 * Handles one push. The order is: set up HTTP, read the extras, send the ack, filter by
	 * network and by blocked sender, choose the text and side effects by action, post the
	 * notification, then possibly start the overlay. A NullPointerException from a missing extra
	 * aborts the rest of the push and is only printed.
	 */
	@Override
	public void onMessageReceived(String from, Bundle data) {
		message = data.getString("message");
		myLog(tag, 0, "From: " + from);
		myLog(tag, 0, "Message: " + message);
		myLog(tag, 0, "onCreate");

		// Mode 0 is Context.MODE_PRIVATE. The editor is kept in a field so that showNotification
		// can commit the list of notification ids through it.
		userSettings = getApplicationContext().getSharedPreferences("userSettings", 0);
		userSettingsEditor = userSettings.edit();

		// These are process-wide system properties, read by the platform's java.net URL connection
		// code. The Apache client below does not use that code.
		System.setProperty("http.keepAlive", "false");
		System.setProperty("https.keepAlive", "false");

		// HTTP client with a thread-safe connection manager
		params = new BasicHttpParams();
		// 60000 ms, so both connecting and each blocking read give up after 60 seconds.
		HttpConnectionParams.setConnectionTimeout(params, 60000);
		HttpConnectionParams.setSoTimeout(params, 60000);
		schreg = new SchemeRegistry();
		// Scheme names and default ports let the pooled manager pick a socket factory from each
		// request URL: port 80 for http and port 443 for https.
		schreg.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		// newSslSocketFactory wraps any failure in an AssertionError. That error is not caught by
		// the NullPointerException handler below, so a keystore that cannot load ends the push
		// before any extras are read.
		schreg.register(new Scheme("https", newSslSocketFactory(), 443));
		// Shuts down the pool left by the previous push so its connections are closed before the
		// static field is replaced.
		if (conman != null) conman.shutdown();
		conman = new MeasuringClientConnManager(params, schreg);
		UsernamePasswordCredentials creds = new UsernamePasswordCredentials("USERNAME_PLACEHOLDER", "PASSWORD_PLACEHOLDER");
		// Must come after conman and params are assigned on the lines above, because
		// getThreadSafeClient reads both static fields.
		mainHttpClientForUpload = getThreadSafeClient();

		/* Domain Selection */
		FindMyFriendsMainApplication tmpCurrentApp = (FindMyFriendsMainApplication) this.getApplication();
		finalAppDomain = tmpCurrentApp.appDomain;
		// This literal overwrites the value read from the application on the previous line. It is
		// the value that supplies the credential host below and the base URL in sendGCMMsg.
		finalAppDomain = "https://app-server.example";
		// The credentials go only to the app's own host on the https port.
		mainHttpClientForUpload.getCredentialsProvider().setCredentials(new AuthScope(Uri.parse(finalAppDomain).getHost(), 443), creds);

		// Defaults to 0 when the preference was never written, which gives the path segment "v0".
		appVersionString = String.valueOf(userSettings.getInt("appVersion", 0));

		/* MESSAGE SEPARATED FROM TOPIC */
		if (from.startsWith("/topics/")) {
			/* Message received from a topic */
		}
		/* else Normal downstream message */

		try {
			// The database helper is shared through the application class. It is opened here if
			// closed, and chat handling below checks again before writing.
			db = FindMyFriendsMainApplication.getDatabaseHelper();
			if (!db.isOpen()) db.open();

			googlePlayIsInstalled = userSettings.getBoolean("googlePlayIsInstalled", true);
			// Computed once per push. The same value later decides both which pending intent the
			// OK button gets and whether the locked-screen overlay is considered.
			appIsRunning = myAppIsRunning(getApplicationContext());
			appLanguage = userSettings.getInt("appLanguage", 1);

			message = data.getString("message");
			name = data.getString("name");
			email = data.getString("email");
			action = data.getString("action");
			network = data.getString("network");
			userId = data.getString("userId");
			senderNetworkId = data.getString("senderNetworkId");
			imageURL = data.getString("imageURL");
			gcm = GoogleCloudMessaging.getInstance(this);
			messageIdToAck = data.getString("messageIdToAck");
			messageAcked = data.getString("messageAcked");

			myLog(tag, 0,
					"message = " + message + ", name = " + name + ", email = " + email + ", action = " + action + ", network = " + network + ", userId = " + userId + ", senderNetworkId = "
							+ senderNetworkId + ", imageURL = " + imageURL);
			myLog(tag, 0, "messageIdToAck = " + messageIdToAck + ", messageAcked = " + messageAcked);

			// A positive messageIdToAck asks this device to confirm receipt. For example, a chat
			// push with messageIdToAck "42" calls sendGCMMsg(email, 42, "chat-ack"), and the
			// server gets messageAcked=42. Any other action sends "ack". This runs before the
			// network and blocked-sender checks, so pushes that are dropped below are still
			// acknowledged.
			if (messageIdToAck != null && Integer.valueOf(messageIdToAck) > 0) {
				if (action.equals("chat")) sendGCMMsg(email, Integer.valueOf(messageIdToAck), "chat-ack");
				else {
					sendGCMMsg(email, Integer.valueOf(messageIdToAck), "ack");
				}
				myLog(tag, 0, "ack-ing message with id = " + messageIdToAck);
			}

			// A positive messageAcked marks this push as a confirmation from the other side. It is
			// only logged here, and the "chat-ack" branch below forwards the id to the chat
			// screen.
			if (messageAcked != null && Integer.valueOf(messageAcked) > 0) {
				/* Received new chat-ack */
				myLog(tag, 0, "message with id = " + messageAcked + " was received!");
			}

			/* fake message from phone contacts & LinkedIn */
			if (network != null && (network.contains("Phone contacts") || network.contains("LinkedIn"))) { // fake no Google Play, no response
				// Pushes whose network string names either of these two networks stop here.
				// Nothing is stored, broadcast or notified for them.
				myLog(tag, 1, "message from " + network + ", rejected!");
			}

			else {
				// Starts as the raw message. The action branches below swap in a localized string
				// when appLanguage is 1 or 2 and the action or message is recognized.
				String tmpMessageForNotification = message;

				if (email != null) {
					// A blocked sender gets no chat row, no broadcast and no notification.
					if (db.checkIfContactIsBlocked(email)) {
						myLog(tag, 0, "notification/chat/reply/waypoint is not delivered, sender is blocked");
					}

					else {
						// The id is the sum of the ASCII bytes of the email and the action. For
						// example, "a@b" gives 97+64+98=259 and "chat" gives 99+104+97+116=416, so
						// the id is 675. The same sender and action always yield the same id, so a
						// new push of that kind replaces the earlier notification.
						int notificationId = 0;
						try {
							byte[] emailBytes = email.getBytes("US-ASCII");
							// A null action throws here, before either loop runs, so the id stays
							// 0. The action.equals call further down then throws and ends the push
							// in the outer catch.
							byte[] actionBytes = action.getBytes("US-ASCII");
							int i = 0;
							for (i = 0; i < emailBytes.length; i++)
								notificationId += emailBytes[i];

							for (i = 0; i < actionBytes.length; i++)
								notificationId += actionBytes[i];

						} catch (UnsupportedEncodingException e1) {
							e1.printStackTrace();
						} catch (NullPointerException e1) {
							e1.printStackTrace();
						}

						myLog(tag, 0, "> action = " + action);

						// For location pushes the message carries a state keyword, not display
						// text. Each known keyword maps to a string resource, and an unknown
						// keyword leaves the raw message as the notification text.
						if (action.equals("location")) {
							if (message.equals("location_start")) {
								if (appLanguage == 1) tmpMessageForNotification = getString(R.string.en_friendListMapViewGCMMsg);
								else if (appLanguage == 2) tmpMessageForNotification = getString(R.string.el_friendListMapViewGCMMsg);
							} else if (message.equals("location_stop")) {
								if (appLanguage == 1) tmpMessageForNotification = getString(R.string.en_friendListMapViewGCMMsg2);
								else if (appLanguage == 2) tmpMessageForNotification = getString(R.string.el_friendListMapViewGCMMsg2);
							} else if (message.equals("location_acknowledged")) {
								if (appLanguage == 1) tmpMessageForNotification = getString(R.string.en_friendListMapViewGCMMsg4);
								else if (appLanguage == 2) tmpMessageForNotification = getString(R.string.el_friendListMapViewGCMMsg4);
							} else if (message.equals("location_paused")) {
								if (appLanguage == 1) tmpMessageForNotification = getString(R.string.en_friendListMapViewGCMMsg5);
								else if (appLanguage == 2) tmpMessageForNotification = getString(R.string.el_friendListMapViewGCMMsg5);
							} else if (message.equals("location_resumed")) {
								if (appLanguage == 1) tmpMessageForNotification = getString(R.string.en_friendListMapViewGCMMsg6);
								else if (appLanguage == 2) tmpMessageForNotification = getString(R.string.el_friendListMapViewGCMMsg6);
							}
						}

						else if (action.equals("waypoint")) {
							if (message.equals("new_waypoint")) {
								if (appLanguage == 1) tmpMessageForNotification = getString(R.string.en_friendListMapViewNewWaypointGCMMsg);
								else if (appLanguage == 2) tmpMessageForNotification = getString(R.string.el_friendListMapViewNewWaypointGCMMsg);
							}
						}

						else if (action.equals("phone_invitation")) {
							if (appLanguage == 1) tmpMessageForNotification = getString(R.string.en_notificationPhoneInvitation);
							else if (appLanguage == 2) tmpMessageForNotification = getString(R.string.el_notificationPhoneInvitation);
						}

						else if (action.equals("reply")) {
							if (appLanguage == 1) tmpMessageForNotification = getString(R.string.en_friendListMapViewLaterGCMMsg);
							else if (appLanguage == 2) tmpMessageForNotification = getString(R.string.el_friendListMapViewLaterGCMMsg);
						}

						else if (action.equals("oneshot") || action.equals("oneshot_direct")) {
							if (appLanguage == 1) tmpMessageForNotification = getString(R.string.en_friendListMapViewOneShotGCMMsg);
							else if (appLanguage == 2) tmpMessageForNotification = getString(R.string.el_friendListMapViewOneShotGCMMsg);
						}

						else if (action.equals("web_map")) {
							if (appLanguage == 1) tmpMessageForNotification = getString(R.string.en_friendListMapViewWebMapGCMMsg);
							else if (appLanguage == 2) tmpMessageForNotification = getString(R.string.el_friendListMapViewWebMapGCMMsg);
						}

						else if (action.equals("chat")) {
							// A chat push is stored locally and forwarded to the chat receiver
							// before the notification is built. The same fields then feed
							// showNotification.
							if (!db.isOpen()) db.open();

							// One timestamp for the stored row. It is read before the
							// close-contact lookup so that row and broadcast describe the same
							// arrival.
							long time = System.currentTimeMillis();
							Intent newChatReceivedIntent = new Intent(getApplicationContext(), FindMyFriendsNewChatServiceReceiver.class);
							// A non-empty domain means the sender is in the close-contacts table.
							// That table's name, image URL and id then take the place of the
							// values sent in the push.
							String tmpContactDomain = db.getCloseContactDomain(email); // check if it is a close contact
							myLog(tag, 0, "tmpContactDomain = " + tmpContactDomain);

							if (tmpContactDomain.length() > 0) {
								/* Chat from CLOSE contact */
								myLog(tag, 0, "chat from CLOSE contact");
								String tmpImageURL = "";
								// The image URL column is chosen by which network name the stored
								// domain contains. A domain containing neither leaves the URL
								// empty.
								if (tmpContactDomain.contains("Google")) tmpImageURL = db.getCloseContactGoogleURL2(email);
								else if (tmpContactDomain.contains("LinkedIn")) tmpImageURL = db.getCloseContactLinkedInURL2(email);
								String tmpCloseContactId = db.getCloseContactId(email);
								// Overwrites the field, so showNotification and the locked-screen
								// intent also show the stored close-contact name.
								name = db.getCloseContactName(email); // set as the close contact name instead of google's name

								myLog(tag, 0, "tmpCloseContactId = " + tmpCloseContactId + ", name = " + name + ", userId = " + userId + ", message = " + message);

								if (!db.isOpen()) db.open();
								db.addChatToDB(email, userId, message, name, tmpImageURL, tmpContactDomain, tmpCloseContactId, time);
								newChatReceivedIntent.putExtra("receivedImageURL", tmpImageURL);
								newChatReceivedIntent.putExtra("receivedNetwork", tmpContactDomain);
								newChatReceivedIntent.putExtra("receivedNetworkId", tmpCloseContactId);

								// Reads the stored visibility and writes it back with the current
								// domain and id, so the opened-chat record follows the
								// close-contact data while its visibility is kept.
								String tmpChatVisibility = db.getOpenedChatVisibility(email);
								db.updateOpenedChatToDB(email, tmpContactDomain, tmpCloseContactId, tmpChatVisibility);

							}

							else {
								/* Chat from NORMAL contact */
								myLog(tag, 0, "chat from normal contact");
								// Normal contacts are stored with the network, id and image URL
								// sent in the push.
								db.addChatToDB(email, userId, message, name, imageURL, network, senderNetworkId, time);
								newChatReceivedIntent.putExtra("receivedImageURL", imageURL);
								newChatReceivedIntent.putExtra("receivedNetwork", network);
								newChatReceivedIntent.putExtra("receivedNetworkId", senderNetworkId);
							}
							newChatReceivedIntent.putExtra("receivedName", name);
							// The receiver gets the same summed id that showNotification uses, so
							// it can cancel or update that notification.
							newChatReceivedIntent.putExtra("notificationId", notificationId);
							newChatReceivedIntent.putExtra("receiverEmail", email);
							newChatReceivedIntent.putExtra("receivedMessage", message);
							newChatReceivedIntent.putExtra("senderEmail", userId);
							newChatReceivedIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

							// Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent
							// for this receiver. Each chat push replaces its extras, and it is
							// sent right away below, so no older extras are delivered.
							PendingIntent newChatReceivedPendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, newChatReceivedIntent, PendingIntent.FLAG_UPDATE_CURRENT);

							try {
								// Sends the broadcast at once on this thread. The explicit intent
								// passed here is filled in over the stored one.
								newChatReceivedPendingIntent.send(getApplicationContext(), 0, newChatReceivedIntent);
							} catch (PendingIntent.CanceledException e) {
								e.printStackTrace();
							}
						}

						else if (action.equals("chat-ack")) {
							/* Send broadcast to chat to update the chat adapter's listview visibility */
							myLog(tag, 0, "sending broadcast to the chat activity..");
							// The chat screen listens for this action. It receives the confirmed
							// chat id so that it can mark that message as delivered.
							Intent i = new Intent("com.renvodex.findmyfriends.FindMyFriendsNewChatService.SHOWNEWCHAT");
							// messageAcked is parsed again here. A chat-ack push with no
							// messageAcked extra throws in Integer.valueOf.
							i.putExtra("chatIdAcked", Integer.valueOf(messageAcked));
							sendBroadcast(i);
						}

						else if (action.equals("push_message")) {
							myLog(tag, 0, "pushed message by the app team!");
							// The text holds both languages joined by a dash. For example,
							// "News-Nea" gives "News" for language 1 and "Nea" for language 2.
							String[] pushedMsg = message.split("-"); // ENGLISH - ELLHNIKA
							if (appLanguage == 1) tmpMessageForNotification = pushedMsg[0]; // ENGLISH
							else if (appLanguage == 2) tmpMessageForNotification = pushedMsg[1]; // ELLHNIKA
						}

						else if (action.equals("friend_notification")) {
							myLog(tag, 0, "friend notification");
							if (appLanguage == 1) tmpMessageForNotification = getString(R.string.en_friendListMapViewFriendNotification);
							else if (appLanguage == 2) tmpMessageForNotification = getString(R.string.el_friendListMapViewFriendNotification);
						}

						else {
							// Any action not matched above, including "ack", gets the
							// unrecognized-action text. For acknowledgements that text is never
							// shown because of the check below.
							if (appLanguage == 1) tmpMessageForNotification = getString(R.string.en_friendListMapViewUnrecognizedAction);
							else if (appLanguage == 2) tmpMessageForNotification = getString(R.string.el_friendListMapViewUnrecognizedAction);
						}

						myLog(tag, 0, "->> action = " + action);
						// Matches any action containing "ack", such as "ack" and "chat-ack", so
						// confirmations update state without a visible notification.
						if (action.contains("ack")) {
							// acknowledgements show no notification
						}

						else {
							// Defaults to true, so notifications show until the user turns them
							// off. When it is false, no notification is posted and the overlay is
							// not considered either.
							boolean notificationsEnabled = userSettings.getBoolean("notificationsEnabled", true);
							myLog(tag, 0, "->> notificationsEnabled = " + notificationsEnabled);

							if (notificationsEnabled) {
								showNotification(notificationId, tmpMessageForNotification, name, email, action, network);

								myLog(tag, 0, "->> appIsRunning = " + appIsRunning);

								// The overlay path runs only when the app is not in front, the
								// lockedScreenWindow setting is on (the default), and the chat
								// screen is not open.
								if (!appIsRunning) {
									// Whether the window is the locked screen window
									boolean lockedScreenWindow = userSettings.getBoolean("lockedScreenWindow", true);
									boolean chatActivityRunning = userSettings.getBoolean("chatActivityRunning", false);
									myLog(tag, 0, "->> lockedScreenWindow = " + lockedScreenWindow + ", chatActivityRunning = " + chatActivityRunning);

									if (lockedScreenWindow && !chatActivityRunning) {
										// The screen is checked for two states: locked behind the
										// keyguard, or not interactive. Either one allows the
										// overlay.
										KeyguardManager km = (KeyguardManager) this.getSystemService(Context.KEYGUARD_SERVICE);
										PowerManager pm = (PowerManager) this.getSystemService(Context.POWER_SERVICE);

										boolean isScreenOn = false;

										// PowerManager.isScreenOn is used through API 20. Newer
										// releases use isInteractive.
										if (Build.VERSION.SDK_INT <= 20) isScreenOn = pm.isScreenOn(); // deprecated

										else isScreenOn = pm.isInteractive();

										boolean screenLocked = km.inKeyguardRestrictedInputMode();

										myLog(tag, 0, "screenLocked = " + screenLocked + ", isScreenOn = " + isScreenOn + ", action = " + action + ", message = " + message);

										// Below API 23 no overlay permission exists, so the
										// service starts whenever the conditions match. On 23 and
										// above Settings.canDrawOverlays must be granted first.
										if (Build.VERSION.SDK_INT < 23) {
											// Only a location_start push or a chat push opens the
											// overlay. Other actions keep just the notification.
											if ((screenLocked || !isScreenOn) && ((action.equals("location") && message.equals("location_start")) || action.equals("chat"))) {

												// The overlay service gets the full push plus the
												// summed notification id, so it can act on the same
												// notification that was just posted.
												Intent lockedScreenService = new Intent(this, FindMyFriendsLockedScreenService.class);
												lockedScreenService.putExtra("name", name);
												lockedScreenService.putExtra("message", message);
												lockedScreenService.putExtra("email", email);
												lockedScreenService.putExtra("action", action);
												lockedScreenService.putExtra("network", network);
												lockedScreenService.putExtra("userId", userId);
												lockedScreenService.putExtra("senderNetworkId", senderNetworkId);
												lockedScreenService.putExtra("imageURL", imageURL);
												lockedScreenService.putExtra("notificationId", notificationId);
												startService(lockedScreenService);
											}
										} // if API < 23
										else {
											// M Permission checking
											boolean effectiveChatNotificationOverlay = false;
											// Without the overlay permission, the overlay is
											// replaced by a short notification asking the user to
											// check permissions.
											if (Settings.canDrawOverlays(this)) effectiveChatNotificationOverlay = true;

											if (effectiveChatNotificationOverlay) {
												if ((screenLocked || !isScreenOn) && ((action.equals("location") && message.equals("location_start")) || action.equals("chat"))) {

													Intent lockedScreenService = new Intent(this, FindMyFriendsLockedScreenService.class);
													lockedScreenService.putExtra("name", name);
													lockedScreenService.putExtra("message", message);
													lockedScreenService.putExtra("email", email);
													lockedScreenService.putExtra("action", action);
													lockedScreenService.putExtra("network", network);
													lockedScreenService.putExtra("userId", userId);
													lockedScreenService.putExtra("senderNetworkId", senderNetworkId);
													lockedScreenService.putExtra("imageURL", imageURL);
													lockedScreenService.putExtra("notificationId", notificationId);
													startService(lockedScreenService);
												}
											} // Settings.canDrawOverlays
											else {
												myLog(tag, 0, "Settings canDrawOverlays = false");
												// This call sleeps for five seconds on the thread
												// handling this push before it returns.
												showErrorPermissionsNotification();
											}
										}
									} // lockedScreenWindow=true

								}

							}
						}

					}
				}
			}
		} catch (NullPointerException e) {
			// Missing extras reach this handler when a string field is null and equals or contains
			// is called on it. The rest of the push is then skipped.
			e.printStackTrace();
			myLog(tag, 2, "GoogleCloudMessaging, NullPointerException");
		}
	}

	/**
	 * Builds and posts the notification for one push. msg is the display text, but the location
	 * branches test the message field, and the intents carry the userId, senderNetworkId and
	 * imageURL fields. Those fields must still hold the values of the current push. The name
	 * parameter shadows the field of the same name, so a change made here stays local.
	 */
	public void showNotification(int notificationId, String msg, String name, String email, String action, String network) {
		myLog(tag, 0, "notificationId = " + notificationId + ", name = " + name);
		// Appends the id to a space-separated list, without checking for duplicates. For example,
		// "" becomes " 675", and the same id again gives " 675 675". commit writes it before the
		// notification is posted.
		String notificationIdsToDelete = userSettings.getString("notificationIdsToDelete", "");
		notificationIdsToDelete = notificationIdsToDelete + " " + notificationId;
		userSettingsEditor.putString("notificationIdsToDelete", notificationIdsToDelete);
		userSettingsEditor.commit();

		/* cancel pending intent */
		Intent cancelNotificationIntent = new Intent();
		// An intent with no component or action. It is used as the content intent wherever a tap
		// should only dismiss the notification through auto-cancel.
		PendingIntent cancelNotificationPendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, cancelNotificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		/* Later pending intent */
		Intent replyLaterNotificationIntent = new Intent(getApplicationContext(), FindMyFriendsReplyServiceReceiver.class);
		replyLaterNotificationIntent.putExtra("replyType", "Later");
		replyLaterNotificationIntent.putExtra("email", email);
		replyLaterNotificationIntent.putExtra("name", name);
		replyLaterNotificationIntent.putExtra("action", "reply");
		replyLaterNotificationIntent.putExtra("network", network);
		replyLaterNotificationIntent.putExtra("notificationId", notificationId);
		// A timestamp action keeps these intents apart from an earlier push's, so FLAG_UPDATE_CURRENT
		// does not overwrite the extras of its still-pending notification. One push builds them all
		// in the same millisecond: those with the same target differ by request code instead (the
		// three AddContactToMap ones: 0, 1, 2).
		replyLaterNotificationIntent.setAction(Long.toString(System.currentTimeMillis()));
		PendingIntent replyLaterNotificationPendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, replyLaterNotificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		/* OK pending intent */
		Intent startAppIntent = new Intent(getApplicationContext(), FindMyFriendsMapView.class);
		// The id travels as a String here, but as an int in the reply, one-shot and chat intents.
		// Receivers have to read it with the matching type.
		startAppIntent.putExtra("notificationId", String.valueOf(notificationId));
		startAppIntent.putExtra("contactNameToMap", name);
		startAppIntent.putExtra("contactEmailToMap", email);
		startAppIntent.putExtra("contactNetworkToMap", network);
		startAppIntent.putExtra("contactActionToMap", action);
		startAppIntent.putExtra("contactMessageToMap", message);
		startAppIntent.putExtra("contactUserIdToMap", userId);
		startAppIntent.putExtra("contactSenderIdToMap", senderNetworkId);
		startAppIntent.putExtra("contactSenderImageURLToMap", imageURL);
		// Flags an invitation that arrived through a phone push, so the map view can handle it
		// differently.
		startAppIntent.putExtra("phoneSent", action.equals("phone_invitation"));
		startAppIntent.setAction(Long.toString(System.currentTimeMillis()));
		// Opens the map view with the sender's details. It is used for OK-style buttons when the
		// app is not in front.
		PendingIntent startAppPendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, startAppIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		/* Start App pending intent */
		Intent simpleStartAppIntent = new Intent(getApplicationContext(), FindMyFriendsMapView.class);
		// Plain launch of the map view with no extras and no timestamp action, so one shared
		// pending intent is reused.
		PendingIntent simpleStartAppPendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, simpleStartAppIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		/* AddContact pending intent */
		Intent addContactIntent = new Intent(getApplicationContext(), FindMyFriendsAddContactToMapServiceReceiver.class);
		// The same sender details as startAppIntent, but sent as a broadcast to the add-contact
		// receiver. It is chosen when the app is already in front.
		addContactIntent.putExtra("notificationId", String.valueOf(notificationId));
		addContactIntent.putExtra("contactNameToMap", name);
		addContactIntent.putExtra("contactEmailToMap", email);
		addContactIntent.putExtra("contactNetworkToMap", network);
		addContactIntent.putExtra("contactActionToMap", action);
		addContactIntent.putExtra("contactMessageToMap", message);
		addContactIntent.putExtra("contactUserIdToMap", userId);
		addContactIntent.putExtra("contactSenderIdToMap", senderNetworkId);
		addContactIntent.putExtra("contactSenderImageURLToMap", imageURL);
		addContactIntent.putExtra("waypointSent", action.equals("waypoint"));
		addContactIntent.putExtra("phoneSent", action.equals("phone_invitation"));
		addContactIntent.setAction(Long.toString(System.currentTimeMillis()));
		PendingIntent addContactPendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, addContactIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		/* AddContact to database pending intent */
		Intent addContactToDBIntent = new Intent(getApplicationContext(), FindMyFriendsAddContactToMapServiceReceiver.class);
		addContactToDBIntent.putExtra("notificationId", String.valueOf(notificationId));
		addContactToDBIntent.putExtra("contactNameToMap", name);
		addContactToDBIntent.putExtra("contactEmailToMap", email);
		addContactToDBIntent.putExtra("contactNetworkToMap", network);
		addContactToDBIntent.putExtra("contactActionToMap", action);
		addContactToDBIntent.putExtra("contactMessageToMap", message);
		addContactToDBIntent.putExtra("contactUserIdToMap", userId);
		addContactToDBIntent.putExtra("contactSenderIdToMap", senderNetworkId);
		addContactToDBIntent.putExtra("contactSenderImageURLToMap", imageURL);
		// Marks a friend-notification request. With request code 1 it differs from the add-contact
		// broadcasts that use codes 0 and 2.
		addContactToDBIntent.putExtra("friend_notification", true);
		addContactToDBIntent.setAction(Long.toString(System.currentTimeMillis()));
		PendingIntent addContactToDBPendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 1, addContactToDBIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		/* AddContact to database AND open FindOnMap pending intent */
		Intent addContactToDBAndOpenFindOnMapIntent = new Intent(getApplicationContext(), FindMyFriendsAddContactToMapServiceReceiver.class);
		addContactToDBAndOpenFindOnMapIntent.putExtra("notificationId", String.valueOf(notificationId));
		addContactToDBAndOpenFindOnMapIntent.putExtra("contactNameToMap", name);
		addContactToDBAndOpenFindOnMapIntent.putExtra("contactEmailToMap", email);
		addContactToDBAndOpenFindOnMapIntent.putExtra("contactNetworkToMap", network);
		addContactToDBAndOpenFindOnMapIntent.putExtra("contactActionToMap", action);
		addContactToDBAndOpenFindOnMapIntent.putExtra("contactMessageToMap", message);
		addContactToDBAndOpenFindOnMapIntent.putExtra("contactUserIdToMap", userId);
		addContactToDBAndOpenFindOnMapIntent.putExtra("contactSenderIdToMap", senderNetworkId);
		addContactToDBAndOpenFindOnMapIntent.putExtra("contactSenderImageURLToMap", imageURL);
		addContactToDBAndOpenFindOnMapIntent.putExtra("friend_notification", true);
		// Besides saving the contact, asks the receiver to open the find-on-map view afterwards.
		addContactToDBAndOpenFindOnMapIntent.putExtra("open_find_on_map", true);
		addContactToDBAndOpenFindOnMapIntent.setAction(Long.toString(System.currentTimeMillis()));
		PendingIntent addContactToDBAndOpenFindOnMapPendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 2, addContactToDBAndOpenFindOnMapIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);

		/* One Shot Location pending intent */
		Intent oneShotLocationUploadIntent = new Intent(getApplicationContext(), FindMyFriendsOneShotPositionUploadServiceReceiver.class);
		oneShotLocationUploadIntent.putExtra("email", email);
		oneShotLocationUploadIntent.putExtra("name", name);
		oneShotLocationUploadIntent.putExtra("notificationId", notificationId);
		oneShotLocationUploadIntent.putExtra("network", network);
		oneShotLocationUploadIntent.setAction(Long.toString(System.currentTimeMillis()));
		// Starts a single location upload for the sender. The location_start notification offers
		// it as a button.
		PendingIntent oneShotLocationUploadPendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, oneShotLocationUploadIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		/* Chat pending intent */
		Intent chatIntent = new Intent(getApplicationContext(), FindMyFriendsChatReplyActivity.class);
		// NEW_TASK is needed because the activity is started from outside any activity, through
		// the notification.
		chatIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		chatIntent.setAction(Long.toString(System.currentTimeMillis()));

		// The same close-contact check as in onMessageReceived. Its result also decides whether
		// the friend notification gets a save-contact button further down.
		String tmpContactDomain = db.getCloseContactDomain(email); // check if it is a close contact
		myLog(tag, 0, "-> tmpContactDomain = " + tmpContactDomain);

		if (tmpContactDomain.length() > 0) { // Chat from CLOSE contact
			myLog(tag, 0, "chat from CLOSE contact");
			String tmpImageURL = "";
			if (tmpContactDomain.contains("Google")) tmpImageURL = db.getCloseContactGoogleURL2(email);
			else if (tmpContactDomain.contains("LinkedIn")) tmpImageURL = db.getCloseContactLinkedInURL2(email);
			String tmpCloseContactId = db.getCloseContactId(email);

			chatIntent.putExtra("receivedNetwork", tmpContactDomain);
			chatIntent.putExtra("receivedNetworkId", tmpCloseContactId);
			chatIntent.putExtra("receivedImageURL", tmpImageURL);

			// Refreshes the opened-chat record from the close-contact data while keeping its
			// visibility. A chat push has already done this once in onMessageReceived.
			if (!db.isOpen()) db.open();
			String tmpChatVisibility = db.getOpenedChatVisibility(email);
			db.updateOpenedChatToDB(email, tmpContactDomain, tmpCloseContactId, tmpChatVisibility);
		}

		else { // Chat from NORMAL contact
			chatIntent.putExtra("receivedNetwork", network);
			chatIntent.putExtra("receivedNetworkId", senderNetworkId);
			chatIntent.putExtra("receivedImageURL", imageURL);
		}

		chatIntent.putExtra("receivedName", name);
		chatIntent.putExtra("receivedMessage", message);
		chatIntent.putExtra("senderEmail", userId);
		chatIntent.putExtra("receiverEmail", email);
		chatIntent.putExtra("notificationId", notificationId);

		// Opens the chat reply screen with the sender's details. It is used as a button on API 16+
		// and as the content intent below API 16.
		PendingIntent chatPendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, chatIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		/* OpenGoogleMaps pending intent */
		Uri uri = null;
		// Expected format: "...com.renvodex.findmyfriends.location-<lat>,<lng>-<name>". For
		// example, "...location-37.98,23.72-Home" gives q=37.98,23.72(Home). Otherwise uri stays
		// null and the view intent carries no data. Split only at the dashes after "location" and
		// after the longitude's last digit, so minus signs and dashes in the name stay.
		if (msg.contains("com.renvodex.findmyfriends.location")) {
			// The lookbehind splits only at a dash that follows "location" or a digit, and the
			// limit of 3 leaves everything after the second split in the name. For example,
			// "...location--33.86,151.2-My-Place" gives "-33.86,151.2" and "My-Place".
			String[] sep = msg.split("(?<=location|\\d)-", 3);
			String tmpReceivedLocation = sep[1];
			String[] tmpReceivedLocationCoordinates = tmpReceivedLocation.split(",");
			String tmpLocationName = sep[2];
			// Double.valueOf rejects a coordinate that is not numeric by throwing
			// NumberFormatException. Numeric values are printed in Java's double form, so "37.980"
			// is written as 37.98.
			uri = Uri.parse("http://maps.google.com/maps?q=" + Double.valueOf(tmpReceivedLocationCoordinates[0]) + "," + Double.valueOf(tmpReceivedLocationCoordinates[1]) + "("
					+ tmpLocationName + ")");
		}

		// With a null uri the view intent has an action but no data. It is only attached as a
		// button when msg contains the location marker, which is the case that sets the uri.
		Intent openGoogleMapsIntent = new Intent(Intent.ACTION_VIEW, uri);
		PendingIntent openGoogleMapsPendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, openGoogleMapsIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		/* Google play install pending intent */
		Intent updateAppIntent = new Intent(Intent.ACTION_VIEW,
				Uri.parse("https://play.google.com/store/apps/details?id=com.renvodex.findmyfriends"));
		// Opens the app's store page. Actions this build does not recognize offer it as a button
		// or as the content intent.
		PendingIntent updateAppPendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, updateAppIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		/* notification sound */
		Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		// One builder collects the icon, text, buttons, sound, priority and lights before the
		// single notify call below.
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(getApplicationContext());

		/* notification icon */
		if (!action.equals("oneshot")) {
			/* set the small icon according to the type of the notification */
			if (action.equals("location")) {
				// For location pushes the icon follows the state keyword in the message field. An
				// unknown keyword sets no small icon at all.
				if (message.equals("location_start")) mBuilder.setSmallIcon(R.drawable.checkin_icon_green);

				else if (message.equals("location_stop")) mBuilder.setSmallIcon(R.drawable.player_stop);

				else if (message.equals("location_acknowledged")) mBuilder.setSmallIcon(R.drawable.checkin_icon);

				else if (message.equals("location_paused")) mBuilder.setSmallIcon(R.drawable.player_pause_white);

				else if (message.equals("location_resumed")) mBuilder.setSmallIcon(R.drawable.checkin_icon);
			}

			else if (action.equals("chat")) mBuilder.setSmallIcon(R.drawable.send_gcm_callout_white);

			else if (action.equals("reply")) mBuilder.setSmallIcon(R.drawable.block);

			else if (action.equals("waypoint")) mBuilder.setSmallIcon(R.drawable.waypoint_menu_white);

			else if (action.equals("oneshot") || action.equals("oneshot_direct")) mBuilder.setSmallIcon(R.drawable.distance);

			else if (action.equals("phone_invitation")) mBuilder.setSmallIcon(R.drawable.phone_icon);

			else if (action.equals("friend_notification")) mBuilder.setSmallIcon(R.drawable.star_small_white);

			else if (action.equals("web_map")) {
				mBuilder.setSmallIcon(R.drawable.red_marker);
				// The web-map notification shows a fixed title instead of the sender. Because name
				// is a parameter here, the field keeps the sender's name.
				name = "Find My Friends";
			}

			else if (action.equals("push_message")) mBuilder.setSmallIcon(R.drawable.app_icon_notification);

			else mBuilder.setSmallIcon(R.drawable.app_icon_notification);
		} else {
			// A oneshot push always takes the distance icon through this branch.
			mBuilder.setSmallIcon(R.drawable.distance);
		}

		// Chat notifications stay until they are cancelled explicitly. All other notifications are
		// removed when tapped.
		if (action.equals("chat")) mBuilder.setAutoCancel(false);
		else mBuilder.setAutoCancel(true);

		/* notification text */
		if (Build.VERSION.SDK_INT >= 16) {
			/* Notification settings for API 16+ */
			mBuilder.setContentTitle("Find My Friends");

			// Chat bodies with the sticker or location marker are not shown as raw text. A
			// localized label under the sender's name takes their place. BigTextStyle lets
			// multi-line text expand.
			if (msg.contains("com.renvodex.findmyfriends.sticker_icon")) {
				String tmpSentSticker = "";
				if (appLanguage == 1) tmpSentSticker = getString(R.string.en_chatSentSticker);
				else if (appLanguage == 2) tmpSentSticker = getString(R.string.el_chatSentSticker);
				mBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(name + "\n" + tmpSentSticker));
				mBuilder.setContentText(name + "\n" + tmpSentSticker);

			} else if (msg.contains("com.renvodex.findmyfriends.location")) {
				String tmpSentSticker = "";
				if (appLanguage == 1) tmpSentSticker = getString(R.string.en_chatSentLocation);
				else if (appLanguage == 2) tmpSentSticker = getString(R.string.el_chatSentLocation);
				mBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(name + "\n" + tmpSentSticker));
				mBuilder.setContentText(name + "\n" + tmpSentSticker);
			}

			else {
				mBuilder.setContentText(name + "\n" + msg);
				mBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(name + "\n" + msg));
			}

			// Button labels default to empty. They are filled only for appLanguage 1 or 2.
			String tmpOK = "";
			String tmpLater = "";
			String tmpOneShot = "";
			String tmpGetWaypoint = "";
			String tmpUpdateApp = "";
			String tmpShowLocationOnMap = "";
			String tmpAddToMap = "";
			String tmpSaveContact = "";

			if (appLanguage == 1) {
				tmpOK = getApplicationContext().getString(R.string.en_notificationOK);
				tmpLater = getApplicationContext().getString(R.string.en_notificationLater);
				tmpOneShot = getApplicationContext().getString(R.string.en_notificationOneShot);
				tmpGetWaypoint = getApplicationContext().getString(R.string.en_notificationGetWaypoint);
				getApplicationContext().getString(R.string.en_notificationImportPhoneContact);
				getApplicationContext().getString(R.string.en_notificationImportAndFindPhoneContact);
				tmpUpdateApp = getApplicationContext().getString(R.string.en_friendListMapViewUpdateApp);
				tmpShowLocationOnMap = getApplicationContext().getString(R.string.en_chatShowLocationOnMap);
				getApplicationContext().getString(R.string.en_friendListMapViewFriendNotificationAddBack);
				tmpAddToMap = getApplicationContext().getString(R.string.en_friendListMapViewFriendNotificationFindOnMap);
				tmpSaveContact = getString(R.string.en_saveContact);

			} else if (appLanguage == 2) {
				tmpOK = getApplicationContext().getString(R.string.el_notificationOK);
				tmpLater = getApplicationContext().getString(R.string.el_notificationLater);
				tmpOneShot = getApplicationContext().getString(R.string.el_notificationOneShot);
				tmpGetWaypoint = getApplicationContext().getString(R.string.el_notificationGetWaypoint);
				getApplicationContext().getString(R.string.el_notificationImportPhoneContact);
				getApplicationContext().getString(R.string.el_notificationImportAndFindPhoneContact);
				tmpUpdateApp = getApplicationContext().getString(R.string.el_friendListMapViewUpdateApp);
				tmpShowLocationOnMap = getApplicationContext().getString(R.string.el_chatShowLocationOnMap);
				getApplicationContext().getString(R.string.el_friendListMapViewFriendNotificationAddBack);
				tmpAddToMap = getApplicationContext().getString(R.string.el_friendListMapViewFriendNotificationFindOnMap);
				tmpSaveContact = getApplicationContext().getString(R.string.el_saveContact);
			}

			myLog(tag, 0, "GoogleCloudMessaging, action = " + action + ", appIsRunning = " + appIsRunning + ", message = " + message);

			// Buttons are chosen per action on API 16+. Where the app is not in front, OK launches
			// the map view, and otherwise it sends the add-contact broadcast to the running app.
			if (action.equals("location")) {
				if (message.equals("location_start")) {
					if (!appIsRunning) mBuilder.addAction(R.drawable.checkin_icon, tmpOK, startAppPendingIntent);
					else mBuilder.addAction(R.drawable.checkin_icon, tmpOK, addContactPendingIntent);

					// A location_start push always offers three buttons: OK, Later (sends a reply
					// broadcast) and a one-shot location upload.
					mBuilder.addAction(R.drawable.block, tmpLater, replyLaterNotificationPendingIntent);
					mBuilder.addAction(R.drawable.distance, tmpOneShot, oneShotLocationUploadPendingIntent);
				} else if (message.equals("location_stop")) {
					mBuilder.setContentIntent(cancelNotificationPendingIntent);
				} else if (message.equals("location_acknowledged")) {
					mBuilder.setContentIntent(cancelNotificationPendingIntent);
				} else if (message.equals("location_paused")) {
					mBuilder.setContentIntent(cancelNotificationPendingIntent);
				} else if (message.equals("location_resumed")) {
					// Tapping a location_resumed notification launches the app only when it is not
					// already in front. Otherwise the tap just dismisses it.
					if (!appIsRunning) mBuilder.setContentIntent(simpleStartAppPendingIntent);
					else mBuilder.setContentIntent(cancelNotificationPendingIntent);
				}
			}

			else if (action.equals("oneshot_direct")) {
				if (!appIsRunning) mBuilder.addAction(R.drawable.checkin_icon, tmpOK, startAppPendingIntent);
				else mBuilder.addAction(R.drawable.checkin_icon, tmpOK, addContactPendingIntent);
			}

			else if (action.equals("waypoint")) {
				if (!appIsRunning) mBuilder.addAction(R.drawable.waypoint_menu_white, tmpGetWaypoint, startAppPendingIntent);
				else mBuilder.addAction(R.drawable.waypoint_menu_white, tmpGetWaypoint, addContactPendingIntent);
			}

			else if (action.equals("chat")) {
				myLog(tag, 0, "action = " + action + ", userId = " + userId + ", email = " + email + ", message = " + message);

				String tmpReply = "";
				if (appLanguage == 1) tmpReply = getString(R.string.en_ReplyMessage);
				else if (appLanguage == 2) tmpReply = getString(R.string.el_ReplyMessage);

				// The reply button opens the chat screen. A chat carrying a location gets a second
				// button that opens the map view intent with that location.
				mBuilder.addAction(R.drawable.chat_reply_white, tmpReply, chatPendingIntent);
				if (msg.contains("com.renvodex.findmyfriends.location")) {
					mBuilder.addAction(R.drawable.red_marker, tmpShowLocationOnMap, openGoogleMapsPendingIntent);
				}
			}

			else if (action.equals("web_map")) {
				mBuilder.setContentIntent(cancelNotificationPendingIntent);
			}

			else if (action.equals("oneshot") || action.equals("reply")) {
				// no action buttons
			}

			else if (action.equals("friend_notification")) {
				// Friend notifications always offer find-on-map. The save-contact button is added
				// only when the sender is not yet a close contact.
				mBuilder.addAction(R.drawable.waypoint_menu_white, tmpAddToMap, addContactToDBAndOpenFindOnMapPendingIntent);
				if (tmpContactDomain.length() == 0) mBuilder.addAction(R.drawable.import_icon, tmpSaveContact, addContactToDBPendingIntent);
			}

			else if (action.equals("push_message")) {
				// no action buttons
			}

			else {
				// Any action not matched above, including ones this build does not know, gets an
				// update-app button.
				mBuilder.addAction(R.drawable.google_play_icon_white, tmpUpdateApp, updateAppPendingIntent);
			}
		} // end Builder version 16+

		else {
			// Before API 16 there are no buttons or big text, so the sender becomes the title and
			// the markers are replaced by their localized labels.
			if (msg.contains("com.renvodex.findmyfriends.sticker_icon")) {
				if (appLanguage == 1) msg = getString(R.string.en_chatSentSticker);
				else if (appLanguage == 2) msg = getString(R.string.el_chatSentSticker);
			}

			else if (msg.contains("com.renvodex.findmyfriends.location")) {
				if (appLanguage == 1) msg = getString(R.string.en_chatSentLocation);
				else if (appLanguage == 2) msg = getString(R.string.el_chatSentLocation);
			}
			mBuilder.setContentTitle(name);
			mBuilder.setContentText(msg);
		}

		// Sound is on by default and uses the device's default notification sound.
		if (userSettings.getBoolean("soundsEnabled", true)) mBuilder.setSound(alarmSound);

		/* Notification settings for API <16 */

		if (Build.VERSION.SDK_INT < 16) {
			// Below API 16 the main tap takes the role the buttons have on newer releases. For
			// example, waypoint pushes open the map view or send the add-contact broadcast
			// depending on appIsRunning.
			if (action.equals("waypoint")) {
				if (!appIsRunning) mBuilder.setContentIntent(startAppPendingIntent);
				else mBuilder.setContentIntent(addContactPendingIntent);
			}

			else if (action.equals("location")) {
				if (message.equals("location_start")) {
					if (!appIsRunning) mBuilder.setContentIntent(startAppPendingIntent);
					else mBuilder.setContentIntent(addContactPendingIntent);
				} else if (message.equals("location_stop")) {
					mBuilder.setContentIntent(cancelNotificationPendingIntent);
				} else if (message.equals("location_acknowledged")) {
					mBuilder.setContentIntent(cancelNotificationPendingIntent);
				} else if (message.equals("location_paused")) {
					mBuilder.setContentIntent(cancelNotificationPendingIntent);
				} else if (message.equals("location_resumed")) {
					if (!appIsRunning) mBuilder.setContentIntent(simpleStartAppPendingIntent);
				}
			}

			else if (action.equals("oneshot_direct")) {
				if (!appIsRunning) mBuilder.setContentIntent(startAppPendingIntent);
				else mBuilder.setContentIntent(addContactPendingIntent);
			}

			else if (action.equals("chat")) {
				mBuilder.setContentIntent(chatPendingIntent);
			}

			else if (action.equals("web_map")) {
				mBuilder.setContentIntent(cancelNotificationPendingIntent);
			}

			else if (action.equals("oneshot")) {
				mBuilder.setContentIntent(cancelNotificationPendingIntent);
			}

			else if (action.equals("reply")) {
				mBuilder.setContentIntent(cancelNotificationPendingIntent);
			}

			else if (action.equals("push_message")) {
				mBuilder.setContentIntent(cancelNotificationPendingIntent);
			}

			else {
				// Unrecognized actions open the store page on tap, matching the API 16+ update
				// button.
				mBuilder.setContentIntent(updateAppPendingIntent);
			}

		} // end Builder version < 16

		if (Build.VERSION.SDK_INT >= 16) {
			// Maximum priority asks the system to rank this notification above others.
			mBuilder.setPriority(Notification.PRIORITY_MAX);
		}

		/* light color */
		mBuilder.setLights(Color.RED, 500, 500);

		// Gets an instance of the NotificationManager service
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// Builds the notification and issues it.
		mNotificationManager.cancel(notificationId);

		// When the chat screen is open, chat notifications are not posted. Other actions still
		// are. The cancel just before this line removes any earlier notification with this id in
		// both cases.
		if (!userSettings.getBoolean("chatActivityRunning", false)) mNotificationManager.notify(notificationId, mBuilder.build());
		else if (!action.equals("chat")) mNotificationManager.notify(notificationId, mBuilder.build());

		// An acknowledged-location notification is removed after about three seconds on a separate
		// thread, so this method returns without waiting.
		if (message.equals("location_acknowledged")) {
			Runnable removeACKNotificationRunnable = new Runnable() {
				@Override
				public void run() {
					try {
						Thread.sleep(3000);
						mNotificationManager.cancel(notificationId);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			};
			new Thread(removeACKNotificationRunnable).start();
		}
	}

	@Override
	public void onDestroy() {
		myLog(tag, 0, "onDestroy");
		super.onDestroy();
	}

	/**
	 * Sends an ack or chat-ack for chat id newChatId to the app server as a GET request. It
	 * returns true only when the first response line parses as JSON whose "error" is not "-1".
	 * Network, parse and null failures are logged and return false.
	 */
	public boolean sendGCMMsg(String userNetworkId, int newChatId, String action) {
		String[] friendData = new String[1];

		/************************************************* SEND THE DATA *******************************************/

		/* Create the path with the domain */
		Uri.Builder b = Uri.parse(finalAppDomain).buildUpon();
		// The path replaces any path of finalAppDomain. For example, appVersion 12 gives
		// "/findmyfriends/v12/send_msg_to_gcm.php".
		b.path("/findmyfriends/v" + appVersionString + "/send_msg_to_gcm.php");

		/* Add the query parameters */
		b.appendQueryParameter("userId", userNetworkId);
		b.appendQueryParameter("action", action);
		b.appendQueryParameter("userEmail", userNetworkId);
		b.appendQueryParameter("messageIdToAck", "0");
		b.appendQueryParameter("messageAcked", String.valueOf(newChatId));
		String urlParams = b.build().toString();

		/* Create the get request */
		HttpGet req = new HttpGet(urlParams);
		try {
			// Runs synchronously on the calling thread, limited by the 60 second timeouts set in
			// params.
			HttpResponse response = mainHttpClientForUpload.execute(req);

			// Only the first line of the body is read. The server's JSON object has to fit on that
			// line.
			BufferedReader rd = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
			String json = rd.readLine();

			response.getEntity();
			// Consuming the entity lets the connection be released back to conman, also when the
			// line does not parse.
			response.getEntity().consumeContent();
			// For example, {"error":"0"} returns true and {"error":"-1"} returns false. A missing
			// "error" key throws JSONException, which returns false.
			friendData[0] = new JSONObject(json).getString("error");

			myLog(tag, 0, "friendData[0] = " + friendData[0]);
			if (!friendData[0].equals("-1")) return true;

		} catch (ClientProtocolException e) {
			myLog(tag, 2, "sendGCMMsg, ClientProtocolException");
			e.printStackTrace();
		} catch (ConnectTimeoutException e1) {
			myLog(tag, 2, "sendGCMMsg, ConnectTimeoutException");
			e1.printStackTrace();
		} catch (SocketTimeoutException e1) {
			myLog(tag, 2, "sendGCMMsg, SocketTimeoutException");
			e1.printStackTrace();
		} catch (IOException e1) {
			myLog(tag, 2, "sendGCMMsg, IOException");
			e1.printStackTrace();
		} catch (IllegalArgumentException e2) {
			myLog(tag, 2, "sendGCMMsg, IllegalArgumentException");
			e2.printStackTrace();
		} catch (JSONException e2) {
			myLog(tag, 2, "sendGCMMsg, JSONException");
			e2.printStackTrace();
		} catch (NullPointerException e2) {
			myLog(tag, 2, "sendGCMMsg, NullPointerException");
			e2.printStackTrace();
		} catch (IllegalStateException e2) {
			myLog(tag, 2, "sendGCMMsg, IllegalStateException");
			e2.printStackTrace();
		}
		return false;
	}

	/**
	 * Builds an https socket factory that trusts only the certificates in the bundled BKS keystore
	 * and requires the server host name to match the certificate. Any failure is wrapped in
	 * AssertionError.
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
				// The finally block closes the resource stream whether load succeeds or throws.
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
	 * Shows a five-second notice asking the user to check permissions. It blocks the calling
	 * thread for those five seconds and then removes the notice.
	 */
	public void showErrorPermissionsNotification() {
		// Sets an ID for the notification
		int MY_NOTIFICATION_ID = 100;
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// The fixed id 100 means repeated calls replace one notice and do not stack.
		mNotificationManager.cancel(MY_NOTIFICATION_ID);

		String tmpNotificationText = "";
		if (appLanguage == 1) tmpNotificationText = getString(R.string.en_notificationCheckPermissions);
		else if (appLanguage == 2) tmpNotificationText = getString(R.string.el_notificationCheckPermissions);

		int notificationIcon = R.drawable.block;

		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this).setContentTitle("Find My Friends").setContentText(tmpNotificationText)
				.setSmallIcon(notificationIcon);

		/* Cancel pending intent */
		Intent cancelNotificationIntent = new Intent();
		// An empty intent, so tapping only dismisses the notice.
		PendingIntent cancelNotificationPendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, cancelNotificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		mBuilder.setContentIntent(cancelNotificationPendingIntent);
		mNotificationManager.notify(MY_NOTIFICATION_ID, mBuilder.build());
		try {
			// The notice stays visible only during this sleep. The cancel below removes it even if
			// the user never sees it.
			Thread.sleep(5000);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
		mNotificationManager.cancel(MY_NOTIFICATION_ID);
	}

	/** Helper functions */
	public void myLog(String myTag, int verbose, String msg) {
		// logging disabled
	}

	/**
	 * True when the top activity of the first returned task belongs to this package. No task
	 * returned means the app is not running.
	 */
	public static boolean myAppIsRunning(Context context) {
		ActivityManager m = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// Integer.MAX_VALUE asks for every task, but only the first task in the returned list is
		// examined.
		List runningTaskInfo = m.getRunningTasks(Integer.MAX_VALUE);
		if (runningTaskInfo.isEmpty()) return false;
		ComponentName componentInfo = ((ActivityManager.RunningTaskInfo) runningTaskInfo.get(0)).topActivity;
		// Compares package names without regard to case. A top activity from any other package
		// counts as not running.
		if (componentInfo.getPackageName().toString().equalsIgnoreCase(context.getPackageName().toString())) {
			return true;
		}
		return false;
	}

	/**
	 * Pooled Apache connection manager that records the bytes of each connection as it returns to
	 * the pool. It is an inner class, so each instance keeps a reference to the service instance
	 * that created it.
	 */
	public class MeasuringClientConnManager extends ThreadSafeClientConnManager {
		// These fields are initialized to -1 and not 0 so if they are
		// called before any connection we can return an "error" value
		private long mSentBytes = -1;
		private long mReceivedBytes = -1;

		public MeasuringClientConnManager(HttpParams params, SchemeRegistry schreg) {
			super(params, schreg);
		}

		/**
		 * Called by the pool when a connection is handed back, for example after sendGCMMsg
		 * consumes the response entity.
		 */
		@Override
		public void releaseConnection(ManagedClientConnection conn, long validDuration, TimeUnit timeUnit) {
			try {
				// Copies the counters and then resets them, so the fields hold the traffic of the
				// most recently released connection only, not a running total.
				HttpConnectionMetrics metrics = conn.getMetrics();
				mReceivedBytes = metrics.getReceivedBytesCount();
				mSentBytes = metrics.getSentBytesCount();
				metrics.reset();
				// Returns the connection to the pool only after its counters have been read.
				super.releaseConnection(conn, validDuration, timeUnit);
			} catch (NullPointerException e) {
				myLog(tag, 2, "releaseConnection, NullPointerException error");
			}
		}

		/**
		 * Bytes received by the last released connection, or -1 before any release.
		 */
		public long getReceivedBytes() {
			return mReceivedBytes;
		}

		/**
		 * Bytes sent by the last released connection, or -1 before any release.
		 */
		public long getSentBytes() {
			return mSentBytes;
		}
	}

}
