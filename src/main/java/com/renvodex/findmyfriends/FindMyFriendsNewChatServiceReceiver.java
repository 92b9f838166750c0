/*
 * Receives a broadcast carrying a chat message and hands it to FindMyFriendsNewChatService. All
 * eight extras are copied under unchanged keys into an explicit service intent, and the service
 * rebroadcasts them inside the app. The fields hold only the most recent message. They are
 * overwritten on each onReceive.
 */
package com.renvodex.findmyfriends;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class FindMyFriendsNewChatServiceReceiver extends BroadcastReceiver {
	String tag = "FindMyFriendsNewChatServiceReceiver";
	String receivedMessage = "";
	String receivedName = "";
	String senderEmail = "";
	String receivedImageURL = "";
	String receivedNetwork = "";
	String receiverEmail = "";
	String receivedNetworkId = "";
	int notificationId = 0;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		myLog(tag,0,"onReceive");
		
        // getExtras() must not be null, or these lines throw. Absent string keys become null, and
        // an absent notificationId becomes 0. These values are passed on unchanged.
        receivedMessage = intent.getExtras().getString("receivedMessage");
        receivedName = intent.getExtras().getString("receivedName");
        senderEmail = intent.getExtras().getString("senderEmail");
        receivedImageURL = intent.getExtras().getString("receivedImageURL");
        receivedNetwork = intent.getExtras().getString("receivedNetwork");
        receiverEmail = intent.getExtras().getString("receiverEmail");
        receivedNetworkId = intent.getExtras().getString("receivedNetworkId");
        notificationId = intent.getExtras().getInt("notificationId");
		
        // An explicit component intent, so only FindMyFriendsNewChatService receives the copied
        // extras.
        Intent service1 = new Intent(context, FindMyFriendsNewChatService.class);
        service1.putExtra("receivedMessage",receivedMessage);
        service1.putExtra("receivedName",receivedName);
        service1.putExtra("senderEmail",senderEmail);
        service1.putExtra("receivedImageURL",receivedImageURL);
        service1.putExtra("receivedNetwork",receivedNetwork);
        service1.putExtra("receiverEmail",receiverEmail);
        service1.putExtra("receivedNetworkId",receivedNetworkId);
        service1.putExtra("notificationId",notificationId);
        context.startService(service1);
	}
	
	/**
	 * Empty logger: calls have no effect.
	 */
	public void myLog(String tag, int type, String msg) {
		return;
	}
	
}
