/*
 * Supplies the map's info window for a marker, choosing its content and balloon background from
 * words in the marker's snippet. The checks run in order: "arrowhead", "zone", "parking",
 * "friend", then a fallback. An "arrowhead" snippet opens a dialog instead. A background thread
 * then geocodes the marker's position once a second and posts the result to the dialog on the UI
 * thread. It stops when an address is found or when FindMyFriendsMapView.runTimer is 0.
 */
package com.renvodex.findmyfriends;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Typeface;
import android.location.Address;
import android.location.Geocoder;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class MarkerInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {
	
    private Context mContext;
    private Typeface mAppFonts;
    /**
     * The constructor overwrites this. Only "blue", "red", "green" and "orange" select a balloon;
     * any other value keeps the layout's default background.
     */
    private String mAppColor = "blue";
    private int mAppLanguage = 1;
    String tag = "MarkerInfoWindowAdapter";
    
    public MarkerInfoWindowAdapter (Context context, Typeface appFonts, String appColor, int appLanguage) {
        mContext = context;
        mAppFonts = appFonts;
        mAppColor = appColor;
        mAppLanguage = appLanguage;
    }

    @Override
    public View getInfoContents(Marker marker) {
        // Returning null here, when getInfoWindow has also returned null, makes the map show its
        // default window.
        return null;
    }

    @Override
    public View getInfoWindow(Marker marker) {
    	
    	LayoutInflater mInflater = LayoutInflater.from(mContext.getApplicationContext());
    	
    	View v = mInflater.inflate(R.layout.custom_info_window, null);
    	
    	LinearLayout windowLayout = (LinearLayout) v
    	.findViewById(R.id.custom_window_layout);

    	TextView windowTitle = (TextView) v
    	.findViewById(R.id.custom_window_title);
    	
    	// The marker must carry a snippet, because contains is called on it directly. Since the
    	// first matching word wins, a snippet such as "friend-zone" takes the zone branch.
    	String tmpMarkerSnippet = marker.getSnippet();
    	
    	TextView windowSnippet = (TextView) v
    	.findViewById(R.id.custom_window_snippet);
    	
    	windowTitle.setTypeface(mAppFonts, Typeface.BOLD);
    	
    	windowSnippet.setTypeface(mAppFonts, Typeface.BOLD);
    	
    	final double tmpMarkerLat = marker.getPosition().latitude;
    	final double tmpMarkerLon = marker.getPosition().longitude;
    	
    	if (tmpMarkerSnippet.contains("arrowhead")) {
    		
    		// The dialog and the later runOnUiThread calls need mContext to be an Activity; the
    		// cast below fails otherwise.
    		final AlertDialog arrowHeadAddressDialog = new AlertDialog.Builder(mContext).create();
    		if (mAppLanguage == 1) {
        		
        		arrowHeadAddressDialog.setMessage(mContext.getString(R.string.en_friendListMapViewReceivingLocation));
        	}
        	else if (mAppLanguage == 2) {
        		
        		arrowHeadAddressDialog.setMessage(mContext.getString(R.string.el_friendListMapViewReceivingLocation));
        	}
    		arrowHeadAddressDialog.show();
    	    final Geocoder geo = new Geocoder(mContext.getApplicationContext(), Locale.getDefault());
    	    
    	    //retry the address lookup every second until it succeeds or the map timer stops
    	    Runnable updateArrowHeadAddressRunnable = new Runnable () {
    	    	
	    		@Override
				public void run() {
					
	    			boolean validAddress = false;
	    			
	    			do {
	    				
		    	    	try {
		    	    		List<Address> addresses = geo.getFromLocation(tmpMarkerLat, tmpMarkerLon, 1);
		    	    		if (addresses == null) {
		    	    			// An empty list makes get(0) throw IndexOutOfBoundsException,
		    	    			// which is caught below. So a null result is retried just like no
		    	    			// result.
		    	    			addresses = Collections.emptyList();
		    	    		}
		    				
		    				String tmpAddress = "";
		    	                
		    				// Each present field goes on its own line. A full result gives four
		    				// lines: the address line, the locality, the admin area and the
		    				// country.
		    				if (addresses.get(0).getAddressLine(0) != null) {
		    					
		    					tmpAddress += addresses.get(0).getAddressLine(0);
		    				}
		    				if (addresses.get(0).getLocality() != null) {
		    					
		    					tmpAddress += "\n" + addresses.get(0).getLocality();
		    				}
		    				
		    				if (addresses.get(0).getAdminArea() != null) {
		    					
		    					tmpAddress += "\n" + addresses.get(0).getAdminArea();
		    				}
		    				if (addresses.get(0).getCountryName() != null) {
		    					
		    					tmpAddress += "\n" + addresses.get(0).getCountryName();
		    				}
		    				
		    				final String tmpAddress2 = tmpAddress;
		    				//only update the dialog if address is not null
		    				if (tmpAddress2 != null) {
	    	    	    		
		    					// The first address found ends the loop, even one with no filled
		    					// fields, which leaves an empty message.
		    					validAddress = true;
		    					((Activity) mContext).runOnUiThread(new Runnable() {
	        						
	        						@Override
	        						public void run() {
	        							
	        							arrowHeadAddressDialog.setMessage(tmpAddress2);
	        						}
	        					});
	        	    		}
		    	    	}catch (IOException e) {
	    					
	    					((Activity) mContext).runOnUiThread(new Runnable() {
        						
        						@Override
        						public void run() {
        							
        							if (mAppLanguage == 1) {
        								
        								arrowHeadAddressDialog.setMessage(mContext.getString(R.string.en_friendListMapViewReceivingLocation));
        							}
        				        	else if (mAppLanguage == 2) {
        				        		
        				        		arrowHeadAddressDialog.setMessage(mContext.getString(R.string.el_friendListMapViewReceivingLocation));
        				        	}
        						}
        					});
	    					e.printStackTrace();
	    				}
    					catch (IndexOutOfBoundsException e) {
	    					
	    					((Activity) mContext).runOnUiThread(new Runnable() {
        						
        						@Override
        						public void run() {
        							
        							if (mAppLanguage == 1) {
        								
        								arrowHeadAddressDialog.setMessage(mContext.getString(R.string.en_friendListMapViewReceivingLocation));
        							}
        				        	else if (mAppLanguage == 2) {
        				        		
        				        		arrowHeadAddressDialog.setMessage(mContext.getString(R.string.el_friendListMapViewReceivingLocation));
        				        	}
        						}
        					});
	    					e.printStackTrace();
						}
		    	    	
		    	    	try {
		    	    		
		    	    		// One second between attempts keeps the loop from calling the geocoder
		    	    		// continuously.
		    	    		Thread.sleep(1000);
		    	    	} catch (InterruptedException e) {
		    				e.printStackTrace();
		    	    	}
	    			}while (!validAddress && FindMyFriendsMapView.runTimer != 0);
	    			myLog (tag, 0, "MarkerInfoWindowAdapter stopped");
				}
			};
			
    		Thread updateArrowHeadAddressThread = new Thread (updateArrowHeadAddressRunnable);
    		updateArrowHeadAddressThread.start();
    		// Null here makes the map fall back to getInfoContents, which also returns null, so
    		// the default window appears alongside the dialog.
    		return null;
    	}
    	else if (tmpMarkerSnippet.contains("zone")) {
    	
    		// Only green and orange zones get a colored balloon; other zones keep the layout's
    		// default background.
    		if (tmpMarkerSnippet.contains("green")) {
    			
    			windowLayout.setBackgroundResource(R.drawable.green_balloon);
    		}
    		else if (tmpMarkerSnippet.contains("orange")) {
    			
    			windowLayout.setBackgroundResource(R.drawable.orange_balloon);
    		}
    		
    		windowTitle.setText(marker.getTitle());
    		windowSnippet.setText(marker.getSnippet());
    	}
    	else if (tmpMarkerSnippet.contains("parking")) {
    		
    		windowTitle.setText(marker.getTitle());
    		windowSnippet.setText(marker.getSnippet());
    		
    	}
    	else if (tmpMarkerSnippet.contains("friend")) {
    		
    		// A friend snippet needs a "-" with a second part, since element 1 is read directly.
    		// For example, "friend-old" splits to ["friend", "old"] and gets the gray balloon.
    		String []mTmpArr = tmpMarkerSnippet.split("-");
    		if (mTmpArr[1].equals("old")) {
    			
    			windowLayout.setBackgroundResource(R.drawable.balloon_gray_down);
    		}
    		else {
    			 
    			// A friend whose location is not old gets the balloon of the app colour, the same
    			// choice the fallback branch makes.
    			if (mAppColor.equals("blue")) {
        			
        			windowLayout.setBackgroundResource(R.drawable.blue_balloon);
        		}
        		else if (mAppColor.equals("red")) {
        			
        			windowLayout.setBackgroundResource(R.drawable.red_balloon);	
        		}
        		else if (mAppColor.equals("green")) {
        			
        			windowLayout.setBackgroundResource(R.drawable.green_balloon);	
        		}
        		else if (mAppColor.equals("orange")) {
        			
        			windowLayout.setBackgroundResource(R.drawable.orange_balloon);	
        		}
    		}
   		
    		windowTitle.setText(marker.getTitle());
    		windowSnippet.setText(marker.getSnippet());
    	}
    	else {
    		
    		if (mAppColor.equals("blue")) {
    			
    			windowLayout.setBackgroundResource(R.drawable.blue_balloon);
    		}
    		else if (mAppColor.equals("red")) {
    			
    			windowLayout.setBackgroundResource(R.drawable.red_balloon);	
    		}
    		else if (mAppColor.equals("green")) {
    			
    			windowLayout.setBackgroundResource(R.drawable.green_balloon);	
    		}
    		else if (mAppColor.equals("orange")) {
    			
    			windowLayout.setBackgroundResource(R.drawable.orange_balloon);	
    		}
    		
    		windowTitle.setText(marker.getTitle());
    		windowSnippet.setText(marker.getSnippet());
    	}
    	
    	return v;
    }
    
    /**
     * The body is empty, so the "stopped" message is never logged.
     */
    public void myLog (String myTag, int verbose, String msg) {
	}
}
