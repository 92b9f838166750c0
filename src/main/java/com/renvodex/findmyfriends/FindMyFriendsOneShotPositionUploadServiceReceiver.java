/*
 * Receives a broadcast with email, name, network and notificationId extras and starts
 * FindMyFriendsOneShotPositionUploadService. Those four extras are copied under the same keys. The
 * replyType and action fields are not set or used here.
 */
package com.renvodex.findmyfriends;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class FindMyFriendsOneShotPositionUploadServiceReceiver extends BroadcastReceiver {
	
	String tag = "FindMyFriendsOneShotPositionUploadServiceReceiver";
	String replyType = "";
	String email = "";
	String name = "";
	String action = "";
	String network = "";
	int notificationId = 0;
	
	@Override
	public void onReceive(Context context, Intent intent) {
        
		myLog(tag,0,"onReceive");
		
        // The intent must carry extras, or getExtras() returns null and these calls throw. Missing
        // strings become null and a missing notificationId becomes 0. The service receives them
        // that way.
        email = intent.getExtras().getString("email");
        name = intent.getExtras().getString("name");
        network = intent.getExtras().getString("network");
        notificationId = intent.getExtras().getInt("notificationId");
        
        Intent service1 = new Intent(context, FindMyFriendsOneShotPositionUploadService.class);
        service1.putExtra("email",email);
        service1.putExtra("name",name);
        service1.putExtra("network",network);
        service1.putExtra("notificationId",notificationId);
        context.startService(service1);			
		
	}
	
	/**
	 * No-op logger.
	 */
	public void myLog(String tag, int type, String msg) {
		
		return;

	}
	
}
