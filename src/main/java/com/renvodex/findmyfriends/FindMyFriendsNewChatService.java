/*
 * Forwards a chat message from the intent that started this service to the rest of the app as a
 * SHOWNEWCHAT broadcast. FindMyFriendsNewChatServiceReceiver starts the service with eight extras.
 * onHandleIntent runs on the IntentService worker thread, reads each extra into a field and copies
 * it under the same key into the outgoing broadcast. The broadcast is limited to this app's
 * package. Binding is declared, but mBinder is never assigned in this class, so onBind returns
 * null.
 */
package com.renvodex.findmyfriends;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.view.View;

/***************************************************************************************************************************
 * 
 * Forward a received chat message as a SHOWNEWCHAT broadcast
 * 
 ***************************************************************************************************************************/
public class FindMyFriendsNewChatService extends IntentService {
	int mStartMode;
	IBinder mBinder;      			// interface for clients that bind
	boolean mAllowRebind; 			// indicates whether onRebind should be used
	String tag = "FindMyFriendsNewChatService";
	String appVersionString = "";
	String appThemeColor = "";
	String receivedMessage = "";
	String receivedName = "";
	String senderEmail = "";
	String receivedImageURL = "";
	String receivedNetwork = "";
	String receiverEmail = "";
	String receivedNetworkId = "";
	int notificationId = 0;
	View customToastLayout;
	SharedPreferences userSettings;
	static String finalAppDomain = "";

	public FindMyFriendsNewChatService() {
		super("com.renvodex.findmyfriends.FindMyFriendsNewChatService");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		myLog(tag,0,"onCreate");

		// The "userSettings" preferences file is opened with mode 0, which makes it private to the
		// app.
		userSettings = getApplicationContext().getSharedPreferences("userSettings",0);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, startId, startId);

		myLog(tag,0,"onStartCommand");

		// The super call queues the intent for onHandleIntent. START_NOT_STICKY means the system
		// does not recreate the service after its process is killed, so any chat messages still
		// queued at that point are lost.
		return START_NOT_STICKY;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		myLog(tag,0,"onHandleIntent");

		// The starting intent must carry extras, or getExtras() returns null and these calls
		// throw. A missing string key gives null, and a missing notificationId gives 0, which is
		// then forwarded as-is.
		receivedMessage = intent.getExtras().getString("receivedMessage");
		receivedName = intent.getExtras().getString("receivedName");
		senderEmail = intent.getExtras().getString("senderEmail");
		receivedImageURL = intent.getExtras().getString("receivedImageURL");
		receivedNetwork = intent.getExtras().getString("receivedNetwork");
		receiverEmail = intent.getExtras().getString("receiverEmail");
		receivedNetworkId = intent.getExtras().getString("receivedNetworkId");
		notificationId = intent.getExtras().getInt("notificationId");

		Intent i = new Intent("com.renvodex.findmyfriends.FindMyFriendsNewChatService.SHOWNEWCHAT");
		i.putExtra("receivedMessage",receivedMessage);
		i.putExtra("receivedName",receivedName);
		i.putExtra("senderEmail",senderEmail);
		i.putExtra("receivedImageURL",receivedImageURL);
		i.putExtra("receivedNetwork",receivedNetwork);
		i.putExtra("receiverEmail",receiverEmail);
		i.putExtra("receivedNetworkId",receivedNetworkId);
		i.putExtra("notificationId",notificationId);
		// With the package set, only receivers inside this app get the broadcast, even though it
		// uses an implicit action string.
		i.setPackage(getPackageName());
		sendBroadcast(i);
	}

	@Override
	public IBinder onBind(Intent intent) {

		// mBinder is never set in this class, so this returns null, and bindService clients get no
		// interface.
		return mBinder;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// All clients have unbound with unbindService()
		return mAllowRebind;
	}

	@Override
	public void onRebind(Intent intent) {
		// A client is binding to the service with bindService(), after
		// onUnbind() has already been called
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * The empty body makes every myLog call in this service a no-op.
	 */
	public void myLog(String tag, int type, String msg) {
	}

}
