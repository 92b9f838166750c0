/*
 * Prepares the parking slide shown in the intro tour. The host activity is kept in onAttach, the
 * slide layout is inflated in onCreateView, and onActivityCreated looks up the slide's views
 * through that host. It applies the app typeface, sets the title and icon, and plays a one-second
 * bounce on the icon each time it runs. The parking text is placed on a hidden button and on the
 * visible bottom text view. onActivityCreated depends on onAttach having stored the host first.
 */
package com.renvodex.findmyfriends;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;

public class FindMyFriendsIntroSlideFragmentParking extends Fragment {
	
	String tag = "FindMyFriendsIntroSlideFragmentParking";
	/**
	 * Assigned in onAttach; onActivityCreated would fail with a NullPointerException if it were
	 * still null.
	 */
	AppCompatActivity mFriendsSlidesActivity;
	
	TextView slideTitleTextViewTmp, slideBottomTextViewTmp;
	RelativeLayout parkingSlideRelativeLayoutTmp;
	ImageView slideIconTmp;
	Button slideFacebookButtonTmp;
		
	Typeface appFonts;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.intro_slide_parking, container, false);
        
        // attachToRoot is false since the framework attaches the returned view to the container.
        return rootView;
    }
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		super.onActivityCreated(savedInstanceState);
		
		// Get the app Typeface
        appFonts = ((FindMyFriendsMainApplication) mFriendsSlidesActivity.getApplication()).tf;
        
        // findViewById runs on the activity, so it returns the first view with this id across all
        // attached slides; the parking-specific ids keep the match on this slide.
        parkingSlideRelativeLayoutTmp = (RelativeLayout) mFriendsSlidesActivity.findViewById(R.id.parkingSlideRelativeLayout);
        
        // Set Title Text and Typeface
        slideTitleTextViewTmp = (TextView) mFriendsSlidesActivity.findViewById(R.id.parkingSlideTitleTextView);
        slideTitleTextViewTmp.setTypeface(appFonts);
        
        slideTitleTextViewTmp.setText(getString(R.string.en_introSlideParkingTitle));
        
        // Set icon
        slideIconTmp = (ImageView) mFriendsSlidesActivity.findViewById(R.id.parkingSlideIcon);
        slideIconTmp.setImageResource(R.drawable.slides_parking_icon);
        
        
     // Animate the icon using YoYo.
        YoYo.with(Techniques.Bounce).duration(1000).playOn(slideIconTmp);
        
        slideFacebookButtonTmp = (Button) mFriendsSlidesActivity.findViewById(R.id.parkingSlideFacebookButton);
        // The text is set and the button is hidden at once, leaving only the bottom text view to
        // show it.
        slideFacebookButtonTmp.setText(getString(R.string.en_introSlideParkingText));
        slideFacebookButtonTmp.setVisibility(View.GONE);
						
		
		slideBottomTextViewTmp = (TextView) mFriendsSlidesActivity.findViewById(R.id.parkingSlideBottomTextView);
		slideBottomTextViewTmp.setTypeface(appFonts);
		// Unlike the Google slide, the text is set from getString without HTML parsing.
		slideBottomTextViewTmp.setText(getString(R.string.en_introSlideParkingText));
		slideBottomTextViewTmp.setVisibility(View.VISIBLE);
					
	}
	
	@Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        
        // Throws ClassCastException when the host is not an AppCompatActivity.
        mFriendsSlidesActivity = (AppCompatActivity) activity;
     
    }
}
