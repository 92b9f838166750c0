/*
 * Holds one friend's data and map state for the Google Map: names, network ids, position,
 * accuracy, picture, marker and circle, together with many public flags and view references that
 * callers read and write directly. The constructor stores the context, map and layer bitmap, picks
 * a balloon drawable from the theme color, loads the grow animation and builds an input filter
 * that keeps only letters, digits and spaces. showToastText picks the English or the
 * second-language message from appLanguage. setFriendData changes only the id, network and name
 * fields.
 */
package com.renvodex.findmyfriends;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.InputFilter;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.maps.GeoPoint;

public class FindMyFriendsItemization {
	// define variables
	String tag = "FindMyFriendsItemization";
	/**
	 * String fields start empty rather than null, so callers can compare them without null checks.
	 */
	String userName = "";
	public String currentFriendId = "";
	public String currentFriendNetworkId = "";
	public String currentFriendNetwork = "";
	public String currentFriendName = "";
	public String currentFriendFullName = "";
	/**
	 * Language selector for showToastText: 1 chooses the English message and 2 the second one; any
	 * other value leaves the toast text unchanged.
	 */
	public int appLanguage = 1;
	/**
	 * Stays "N/A" until a caller sets a real time.
	 */
	public String currentFriendTime = "N/A";
	public String currentFriendDistance = "";
	public double currentFriendLat = 0;
	public double currentFriendLon = 0;
	public String currentFriendAccuracy = "";
	/**
	 * Numeric accuracy, kept next to the string form in currentFriendAccuracy.
	 */
	public float currentFriendAccuracyInMeters = 0;
	public String currentFriendOriginalNetworkId = "";
	
	//Balloon properties
	private static final int FONT_SIZE = 15;
	private static final int TITLE_MARGIN = 3;
	/**
	 * The bitmap passed to the constructor and returned unchanged by getLayerBitmap.
	 */
	private Bitmap layerDrawable;
	
	public TextView activeFriendDistanceTextView;
	public ProgressBar activeFriendDistanceProgressBar;
	
	public TextView toastText;
	public Toast toastMsg;
	
	public LinearLayout activeFriendMasterLayoutTmp;
	public LinearLayout mapViewActiveFriendLayoutTmp;
	public ScrollView mapViewScrollVerticalLayoutTmp;
	public HorizontalScrollView mapViewScrollLayoutTmp;
	
	/**
	 * The map passed to the constructor.
	 */
	private GoogleMap map;	
	
	GeoPoint currentPoint, currentUserPoint;
	
	public Marker friendMarker;
	public Circle friendCircle;
	
	private int markerHeight;
	
	Context mContext;
	
	public float px8;
	
	public Bitmap currentFriendPicture;
	
	public String currentFriendStatusMsg = "";
	
	/**
	 * Display switches that start true, so the balloon and circle are shown unless a caller turns
	 * them off.
	 */
	public boolean showFriendBalloon = true;
	public boolean showFriendCircle = true;
	public boolean userMapLayer = false;
	
	public boolean updateDetailsViews = true;
	
	public boolean checkInBubbleVisible = false;
	
	boolean checkInBallonAnimated = false;
	
	public boolean settingHomeLocation = false;
	
	boolean ballonAnimated = false;
	
	public String tmpAddress = "";
	
	boolean drawUserCircle = true;
	
	public LatLng waypointLocation;
	String waypointName = "";
	
	boolean markerDropped = false;
	
	boolean mapZonesVisible = false;
	
	public String markerType = "";
	
	public String titleEN = "", titleEL = "";
	public String sinppetEN = "", sinppetEL = "";
	
	public boolean animateMarker = true;
	
	public boolean showRoute = false;
	public boolean showOnMap = true;
	
	public String waypointAddress = "";
	
	public long friendTimeStamp = 0;
	public boolean newTimeStamp = false;
	
	public int routeProgressBarId = 0;
	public int routeBtnId = 0;
	public int routeBtnBWId = 0;
	public int mapZonesBtnId = 0;
	
	/**
	 * Set in the constructor only for blue, red, green or orange; any other theme string leaves it
	 * null.
	 */
	public Drawable viewDrawable;
	
	
	/**
	 * Loaded once in the constructor from the grow-from-bottom animation resource.
	 */
	Animation growPopUpAnim;
	
	/**
	 * Built in the constructor; it is null if an exception ends the constructor before reaching
	 * it.
	 */
	InputFilter filterSpecialCharacters;
	
	/**
	 * Steps run in order inside one try block, so a NullPointerException at any point, such as a
	 * null appThemeColor, skips the remaining setup and goes to the catch.
	 */
	public FindMyFriendsItemization(Bitmap layer, Context mContextFromMainActivity, GoogleMap theMap, String appThemeColor) {
		
		try {
			showFriendBalloon = true;
			mContext = mContextFromMainActivity;
			layerDrawable = layer;
			map = theMap;
			
			//  Now, let's define the balloon according to user selection (blue, red, green or orange)
			if(appThemeColor.equals("blue")){
				// Each theme color maps to its own balloon drawable; only these four exact
				// lowercase strings match.
				viewDrawable = mContext.getResources().getDrawable(R.drawable.blue_balloon);
		    } else if(appThemeColor.equals("red")){
		    	viewDrawable = mContext.getResources().getDrawable(R.drawable.red_balloon);
		    } else if(appThemeColor.equals("green")){
		    	viewDrawable = mContext.getResources().getDrawable(R.drawable.green_balloon);
		    } else if(appThemeColor.equals("orange")){
		    	viewDrawable = mContext.getResources().getDrawable(R.drawable.orange_balloon);
		    }
			
						
			//  Load the marker grow from bottom anim
			growPopUpAnim = AnimationUtils.loadAnimation(mContext, R.anim.grow_from_bottom);
			
			
			//  Filter for special chars
			filterSpecialCharacters = new InputFilter(){
				
				// Returns the text to insert in place of source[start, end); only letters, digits
				// and space characters are kept.
				@Override
				public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
					
					    // Spannable input is edited in place so its spans stay attached to the
					    // characters that remain.
					    if (source instanceof SpannableStringBuilder) {
					        SpannableStringBuilder sourceAsSpannableBuilder = (SpannableStringBuilder)source;
					        // Walks backwards so a deletion does not shift the indices still to be
					        // checked; for example "a-b" has "-" removed at index 1 while "a" at
					        // index 0 is still unvisited.
					        for (int i = end - 1; i >= start; i--) { 
					            char currentChar = source.charAt(i);
					            if (!Character.isLetterOrDigit(currentChar) && !Character.isSpaceChar(currentChar)) {
					                sourceAsSpannableBuilder.delete(i, i+1);
					            }     
					        }
					        // Returns the same builder, now holding only the kept characters.
					        return source;
					    } else {
					        // Other inputs are copied into a new string; for example "hi!" yields
					        // "hi".
					        StringBuilder filteredStringBuilder = new StringBuilder();
					        // The copy runs from index 0 up to end, not from start.
					        for (int i = 0; i < end; i++) { 
					            char currentChar = source.charAt(i);
					            if (Character.isLetterOrDigit(currentChar) || Character.isSpaceChar(currentChar)) {
					                filteredStringBuilder.append(currentChar);
					            }    
					        }
					        return filteredStringBuilder.toString();
					    }
					
				}
			};
			
		} catch (NullPointerException e){
    		
			// The try-later message is shown through showToastText, in the language chosen by
			// appLanguage.
			showToastText(mContext.getString(R.string.en_TryLater2), mContext.getString(R.string.el_TryLater2));
    		
    	}
		
	}
	
	//  Show text msg to user
	public void showToastText(String enMsg, String elMsg){
		
		//  show text msg 
		if(appLanguage == 1){
			
			// toastText and toastMsg are never assigned in this class; a caller must set both
			// before calling this method.
			toastText.setText(enMsg);
			
		} else if(appLanguage == 2){
			
			toastText.setText(elMsg);
			
		}
		
		//  Show the msg only while the activity is not finishing
		if(mContext != null && !((Activity) mContext).isFinishing()){
			// mContext must be an Activity for this cast; the toast is skipped while that activity
			// is finishing.
			toastMsg.show();
		}
	
	}
	
	/**
	 * Only the id, network and short name change; the distance, position, picture and other friend
	 * fields keep their earlier values.
	 */
	public void setFriendData(String theID, String theNetwork, String theFriendName){
		
		currentFriendId = theID;
    	currentFriendNetwork = theNetwork;
    	currentFriendName = theFriendName;
	}

	/**
	 * Returns the bitmap given to the constructor, not a copy.
	 */
	public Bitmap getLayerBitmap() {
		return layerDrawable;
	}
	
}
