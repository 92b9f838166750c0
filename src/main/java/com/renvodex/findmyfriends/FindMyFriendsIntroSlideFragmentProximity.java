/*
 * Configures the proximity slide of the intro tour. onAttach saves the host activity, onCreateView
 * inflates the proximity layout, and onActivityCreated uses the saved host to find the slide's
 * views. It applies the app typeface, sets the title and icon, and plays a one-second bounce on
 * the icon each time it runs. The proximity text is put on a button that is then hidden and on the
 * bottom text view, which is made visible. onAttach must run before onActivityCreated reads the
 * host.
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

public class FindMyFriendsIntroSlideFragmentProximity extends Fragment {
	
	String tag = "FindMyFriendsIntroSlideFragmentProximity";
	/**
	 * Filled by onAttach before onActivityCreated runs, and used there for the typeface and all
	 * view lookups.
	 */
	AppCompatActivity mFriendsSlidesActivity;
	
	TextView slideTitleTextViewTmp, slideBottomTextViewTmp;
	RelativeLayout proximitySlideRelativeLayoutTmp;
	ImageView slideIconTmp;
	Button slideFacebookButtonTmp;
		
	Typeface appFonts;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.intro_slide_proximity, container, false);
        
        // The framework attaches the returned view to the container, so the inflate passes false.
        return rootView;
    }
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		super.onActivityCreated(savedInstanceState);
		
		// Get the app Typeface
        appFonts = ((FindMyFriendsMainApplication) mFriendsSlidesActivity.getApplication()).tf;
        
        // Found through the activity rather than rootView; the proximity-prefixed ids must stay
        // unique because the first match in the hierarchy is returned.
        proximitySlideRelativeLayoutTmp = (RelativeLayout) mFriendsSlidesActivity.findViewById(R.id.proximitySlideRelativeLayout);
        
        // Set Title Text and Typeface
        slideTitleTextViewTmp = (TextView) mFriendsSlidesActivity.findViewById(R.id.proximitySlideTitleTextView);
        slideTitleTextViewTmp.setTypeface(appFonts);
        
        slideTitleTextViewTmp.setText(getString(R.string.en_introSlideProximityTitle));
        
        // Set icon
        slideIconTmp = (ImageView) mFriendsSlidesActivity.findViewById(R.id.proximitySlideIcon);
        slideIconTmp.setImageResource(R.drawable.slides_proximity_icon);
        
        
     // Animate the icon using YoYo.
        YoYo.with(Techniques.Bounce).duration(1000).playOn(slideIconTmp);
        
        slideFacebookButtonTmp = (Button) mFriendsSlidesActivity.findViewById(R.id.proximitySlideFacebookButton);
        // Plain string text with no HTML parsing; the button carrying it is hidden on the next
        // line.
        slideFacebookButtonTmp.setText(getString(R.string.en_introSlideProximityText));
        slideFacebookButtonTmp.setVisibility(View.GONE);
						
		
		slideBottomTextViewTmp = (TextView) mFriendsSlidesActivity.findViewById(R.id.proximitySlideBottomTextView);
		slideBottomTextViewTmp.setTypeface(appFonts);
		// This visible text view carries the proximity text; the earlier call also applied the app
		// typeface to it.
		slideBottomTextViewTmp.setText(getString(R.string.en_introSlideProximityText));
		slideBottomTextViewTmp.setVisibility(View.VISIBLE);
					
	}
	
	@Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        
        // If the host is not an AppCompatActivity, this cast throws ClassCastException.
        mFriendsSlidesActivity = (AppCompatActivity) activity;
     
    }
}
