/*
 * Relays a broadcast to FindMyFriendsReplyService: it copies the replyType, email, name, action,
 * network and notificationId extras into an explicit intent for that service and starts it,
 * leaving the server request and notification cancelling to the service. A missing string key is
 * forwarded as null and a missing notificationId as 0.
 */
package com.renvodex.findmyfriends;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class FindMyFriendsReplyServiceReceiver extends BroadcastReceiver {

    String tag = "FindMyFriendsReplyServiceReceiver";
    String replyType = "";
    String email = "";
    String name = "";
    String action = "";
    String network = "";
    int notificationId = 0;

    @Override
    public void onReceive(Context mContext, Intent intent) {

        myLog(tag, 0, "onReceive");

        // The fields are overwritten on every broadcast, so nothing carries over from one reply to
        // the next.
        replyType = intent.getExtras().getString("replyType");
        email = intent.getExtras().getString("email");
        name = intent.getExtras().getString("name");
        action = intent.getExtras().getString("action");
        network = intent.getExtras().getString("network");
        notificationId = intent.getExtras().getInt("notificationId");

        Intent myStartServiceIntent = new Intent(mContext, FindMyFriendsReplyService.class);

        myStartServiceIntent.putExtra("replyType", replyType);
        myStartServiceIntent.putExtra("email", email);
        myStartServiceIntent.putExtra("name", name);
        myStartServiceIntent.putExtra("action", action);
        myStartServiceIntent.putExtra("network", network);
        myStartServiceIntent.putExtra("notificationId", notificationId);

        // onReceive returns right after this, and the service does the work on its own worker
        // thread.
        mContext.startService(myStartServiceIntent);

    } // end onReceive

    public void myLog(String tag, int logLevel, String s) {
    }

} // end class
