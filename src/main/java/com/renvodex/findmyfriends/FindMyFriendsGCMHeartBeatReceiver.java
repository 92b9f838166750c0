/*
 * Receives a broadcast and, when a network is connected, starts FindMyFriendsGCMHeartBeatService
 * with a networkProviderConnected extra that names that network. Wi-Fi state is checked first,
 * then mobile state. If neither is connected, on API 17 and up the network type in the intent's
 * networkType extra is checked; below 17 nothing is started. The service later uses that extra to
 * choose its heartbeat interval.
 */
package com.renvodex.findmyfriends;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Log;

public class FindMyFriendsGCMHeartBeatReceiver extends BroadcastReceiver {

	String tag = "FindMyFriendsGCMHeartBeatReceiver";
    String replyType = "";
    String email = "";
    String name = "";
    String action = "";
    String network = "";
    int notificationId = 0;
    ConnectivityManager connectivityManager;
    /**
     * Stays null when the mobile lookup below throws.
     */
    NetworkInfo.State mobile;
    NetworkInfo.State wifi;
    boolean isWiFi = false;
    boolean isMobile = false;
    
	@Override
	public void onReceive(Context context, Intent intent) {

		connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		
		Intent intentService = new Intent(context, FindMyFriendsGCMHeartBeatService.class);

		try {
            // getNetworkInfo returns null on a device without a mobile radio; the resulting
            // NullPointerException is caught, and mobile keeps its earlier value.
            mobile = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).getState();
        } catch (NullPointerException e) {	        
        	e.printStackTrace();
        }

		wifi = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState();

		// Wi-Fi wins when both are connected, so the service is told "wifi" and uses its shorter
		// interval.
		if (wifi != null && wifi == NetworkInfo.State.CONNECTED) {
            myLog(tag,1,"wifi - CONNECTED");
            intentService.putExtra("networkProviderConnected", "wifi");
            context.startService(intentService);
        } else  if (mobile != null && mobile == NetworkInfo.State.CONNECTED) {
        	myLog(tag,1,"mobile - CONNECTED");
            intentService.putExtra("networkProviderConnected", "mobile");
            context.startService(intentService);
        } else {

        	// API17+: check the network type sent with the broadcast
        	if (Build.VERSION.SDK_INT >= 17) {        		
        		
        		// getInt returns 0 when the extra is absent, and 0 equals TYPE_MOBILE, so a
        		// missing extra is treated as mobile.
        		int type = intent.getExtras().getInt("networkType");
        		
        		// These locals shadow the fields of the same name, which this method leaves false.
        		boolean isWiFi = false;
        		boolean isMobile = false;
        		
        		if (type == ConnectivityManager.TYPE_WIFI) {
        			isWiFi = true;
        		}
        		if (type == ConnectivityManager.TYPE_MOBILE) {
        			isMobile = true;
        		}
        		
        		NetworkInfo networkInfo = connectivityManager.getNetworkInfo(type);
        		
        		if (networkInfo != null) {
	        		boolean isConnected = networkInfo.isConnected();
	        		
	        		if (isWiFi) {
	        			if (isConnected) {
                            myLog(tag, 1, "(API17+) Wi-Fi - CONNECTED");
                            intentService.putExtra("networkProviderConnected", "wifi");
                            context.startService(intentService);
	        			} else {
                            Log.i(tag, "(API17+)Wi-Fi - DISCONNECTED");
	        			}
	        		} else if (isMobile) {
	        			if (isConnected) {
                            myLog(tag, 1, "(API17+) Mobile - CONNECTED");
                            // "Mobile" is capitalised here; the service tests only for the
                            // substring "wifi", so any other name picks its 6-minute interval.
                            intentService.putExtra("networkProviderConnected", "Mobile");
                            context.startService(intentService);
	        			} else {
                            Log.i(tag, "(API17+) Mobile - DISCONNECTED");
	        			}
	        		} else {
	        			if (isConnected) {
                            myLog(tag, 1, "(API17+) " + networkInfo.getTypeName() + " - CONNECTED");
                            // Other network types pass their type name, and a name without "wifi"
                            // also gets the 6-minute interval.
                            intentService.putExtra("networkProviderConnected", networkInfo.getTypeName());
                            context.startService(intentService);
	        			} else {
                            myLog(tag, 1, "(API17+) " + networkInfo.getTypeName() + " - DISCONNECTED");
	        			}        			
	        		}
	        		
        		} else {
        			myLog(tag,1,"(API17+) networkInfo = null :-(");
        		}
	        	
        	} else {
        		myLog(tag,1,"(API 16-) unknown network provider..");
        	}           
        }

		
		
	}
	
	/////////////////////////
	// y/n - LOG-CAT
	/////////////////////////

	public void myLog(String myTag, int myType, String myMsg) {

	}
	
}
