/*
 * Runs the first-launch intro tour as an AppTour activity. init builds the nine slides in display
 * order with their background colors, styles the tour buttons, prepares one custom toast and
 * records in shared preferences that the slides were shown. Back presses do nothing. Both
 * onSkipPressed and onDonePressed start FindMyFriendsStart with a slide-in transition and finish
 * this activity; onDonePressed also shows a loading toast first. showToastText depends on the
 * toast that init builds.
 */
package com.renvodex.findmyfriends;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.vlonjatg.android.apptourlibrary.AppTour;

public class FindMyFriendsIntroSlides extends AppTour {

	static String tag = "FindMyFriendsIntroSlides";
	
	Typeface appFonts;
	
	TextView toastText;
	/**
	 * Built once in init with a custom view and reused by every showToastText call.
	 */
	Toast toastMsg;
	
	SharedPreferences userSettings;
	SharedPreferences.Editor userSettingsEditor;

	@Override
	public void init(Bundle savedInstanceState) {
		
		// Get the app Typeface
        appFonts = ((FindMyFriendsMainApplication) getApplication()).tf;
        
        // Get the shared preferences for this app
        userSettings = getSharedPreferences("userSettings", Context.MODE_PRIVATE);
        // The editor is kept so the slidesShown flag below can be written through it.
        userSettingsEditor = userSettings.edit();

		// Slide 1
		FindMyFriendsIntroSlideFragmentFmF fmfCustomSlide = new FindMyFriendsIntroSlideFragmentFmF();
		// Slides appear in the order addSlide is called, and the second argument is that slide's
		// background color.
		addSlide(fmfCustomSlide, Color.parseColor("#449def"));
		
		// Slide 2
		FindMyFriendsIntroSlideFragmentFacebook facebookCustomSlide = new FindMyFriendsIntroSlideFragmentFacebook();
		addSlide(facebookCustomSlide, Color.parseColor("#3498DB"));
		
		// Slide 3
		FindMyFriendsIntroSlideFragmentGoogle googleCustomSlide = new FindMyFriendsIntroSlideFragmentGoogle();
		addSlide(googleCustomSlide, Color.parseColor("#E74C3C"));
		
		// Fourth slide; the five slides that follow keep the same add-in-order pattern.
		FindMyFriendsIntroSlideFragmentEmail emailCustomSlide = new FindMyFriendsIntroSlideFragmentEmail();
		addSlide(emailCustomSlide, Color.parseColor("#1b5e20"));
		
		FindMyFriendsIntroSlideFragmentBGContacts bgCustomSlide = new FindMyFriendsIntroSlideFragmentBGContacts();
		addSlide(bgCustomSlide, Color.parseColor("#7B52AB"));
		
		FindMyFriendsIntroSlideFragmentMapZones mapZonesCustomSlide = new FindMyFriendsIntroSlideFragmentMapZones();
		addSlide(mapZonesCustomSlide, Color.parseColor("#FF822E"));
		
		FindMyFriendsIntroSlideFragmentProximity proximityCustomSlide = new FindMyFriendsIntroSlideFragmentProximity();
		addSlide(proximityCustomSlide, Color.parseColor("#0097A7"));
		
		FindMyFriendsIntroSlideFragmentParking parkingCustomSlide = new FindMyFriendsIntroSlideFragmentParking();
		addSlide(parkingCustomSlide, Color.parseColor("#F0788C"));
		
		FindMyFriendsIntroSlideFragmentDone doneCustomSlide = new FindMyFriendsIntroSlideFragmentDone();
		// Added last, so this is the final slide of the tour.
		addSlide(doneCustomSlide, Color.parseColor("#45BF55"));
		

		// Colors
		setSkipButtonTextColor(Color.WHITE);
		// The next button has no color argument; the library method sets it to white.
		setNextButtonColorToWhite();
		setDoneButtonTextColor(Color.WHITE);
		
		//  Setup a custom toast msg
    	toastMsg = new Toast(this);
    	
    	// Set the custom toast layout
    	toastMsg.setGravity(Gravity.BOTTOM | Gravity.CENTER, 0, 20);
		// Placed at the bottom centre, 20 pixels up, shown for the long duration.
		toastMsg.setDuration(Toast.LENGTH_LONG);
		
		LayoutInflater inflater = getLayoutInflater();
		// If no view with this id is in the activity, the root is null and inflate returns the new
		// toast layout itself, which is then used as the toast's view.
		View layout = inflater.inflate(R.layout.custom_toast, (ViewGroup) findViewById(R.id.toast_layout_root));

		toastText = (TextView) layout.findViewById(R.id.toastText);
		// The app typeface from the application object is applied to the toast text.
		toastText.setTypeface(appFonts);
		
		toastMsg.setView(layout);
		// The rounded background is set on the layout; setView takes the view object, so setting
		// it afterwards still changes the shown toast.
		layout.setBackgroundResource(R.drawable.rounded_background_blue_toast);
		
		// Remember that the intro slides have been shown
		userSettingsEditor.putBoolean("slidesShown", true);
		// commit writes synchronously, and the flag is set as soon as the tour starts, so it
		// counts as shown even if the user leaves before Done.
		userSettingsEditor.commit();
		
		// The skip button is hidden, so moving on is done through the Done button.
		hideSkip();

	}

	/**
	 * Left empty so the back button cannot leave the tour.
	 */
	@Override
	public void onBackPressed() {

		//Do not do anything
		
	}

	@Override
	public void onSkipPressed() {
		// The start, transition and finish steps are posted to the UI thread.
		runOnUiThread(new Runnable() {
	        @Override
	        public void run() {
	        	//  Start the next activity
	        	Intent intent = new Intent(FindMyFriendsIntroSlides.this, FindMyFriendsStart.class);
	        	FindMyFriendsIntroSlides.this.startActivity(intent);
	        	
	        	// Change activities
	        	overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
	        	
	        	// Exit
	        	finish();
	        }
		});
	}

	/**
	 * The same start, transition and finish sequence as skip, run directly and preceded by a
	 * loading toast.
	 */
	@Override
	public void onDonePressed() {
		
		// Show msg to user
    	showToastText(getString(R.string.en_loading));
		
    	//  Start the next activity
    	Intent intent = new Intent(FindMyFriendsIntroSlides.this, FindMyFriendsStart.class);
    	// overridePendingTransition is called right after startActivity so that the slide
    	// animations apply to this switch.
    	FindMyFriendsIntroSlides.this.startActivity(intent);
    	
    	// Change activities
    	overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    	
    	// Exit
    	finish();
	}
	
	//  Show text msg to user
	public void showToastText(String enMsg){
		
		//  show text msg 
		toastText.setText(enMsg);
		// Uses toastText and toastMsg from init, so calling this before init throws a
		// NullPointerException.
		toastMsg.show();
	
	}
}
