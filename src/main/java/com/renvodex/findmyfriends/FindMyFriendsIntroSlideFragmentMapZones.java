/*
 * Sets up the map zones slide of the intro tour. onAttach stores the host activity, onCreateView
 * inflates the slide layout, and onActivityCreated uses the stored host to find the slide's views.
 * It applies the shared app typeface, sets the title and icon, and plays a one-second bounce on
 * the icon each time it runs. The zones text goes to a hidden button and to the visible bottom
 * text view. The host must be stored before onActivityCreated reads it.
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

public class FindMyFriendsIntroSlideFragmentMapZones extends Fragment {
	
	String tag = "FindMyFriendsIntroSlideFragmentMapZones";
	/**
	 * Null until onAttach runs; every view lookup below goes through it.
	 */
	AppCompatActivity mFriendsSlidesActivity;
	
	TextView slideTitleTextViewTmp, slideBottomTextViewTmp;
	RelativeLayout mapZonesSlideRelativeLayoutTmp;
	ImageView slideIconTmp;
	Button slideFacebookButtonTmp;
		
	Typeface appFonts;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.intro_slide_map_zones, container, false);
        
        // Not attached here because the fragment framework places the returned view in the
        // container.
        return rootView;
    }
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		super.onActivityCreated(savedInstanceState);
		
		// Get the app Typeface
        appFonts = ((FindMyFriendsMainApplication) mFriendsSlidesActivity.getApplication()).tf;
        
        // Searched across the activity's whole hierarchy rather than rootView, which works only
        // while the mapZones ids are unique among the slides.
        mapZonesSlideRelativeLayoutTmp = (RelativeLayout) mFriendsSlidesActivity.findViewById(R.id.mapZonesSlideRelativeLayout);
        
        // Set Title Text and Typeface
        slideTitleTextViewTmp = (TextView) mFriendsSlidesActivity.findViewById(R.id.mapZonesSlideTitleTextView);
        slideTitleTextViewTmp.setTypeface(appFonts);
        
        slideTitleTextViewTmp.setText(getString(R.string.en_introSlideZonesTitle));
        
        // Set icon
        slideIconTmp = (ImageView) mFriendsSlidesActivity.findViewById(R.id.mapZonesSlideIcon);
        slideIconTmp.setImageResource(R.drawable.slides_map_zones_icon);
       
        
     // Animate the icon using YoYo.
        YoYo.with(Techniques.Bounce).duration(1000).playOn(slideIconTmp);
        
        slideFacebookButtonTmp = (Button) mFriendsSlidesActivity.findViewById(R.id.mapZonesSlideFacebookButton);
        // Plain getString, so the text shows as written with no HTML parsing; the button is hidden
        // at once.
        slideFacebookButtonTmp.setText(getString(R.string.en_introSlideZonesText));
        slideFacebookButtonTmp.setVisibility(View.GONE);
						
		
		slideBottomTextViewTmp = (TextView) mFriendsSlidesActivity.findViewById(R.id.mapZonesSlideBottomTextView);
		slideBottomTextViewTmp.setTypeface(appFonts);
		// The bottom text view is the visible copy of the zones text and is forced to VISIBLE
		// whatever the layout set.
		slideBottomTextViewTmp.setText(getString(R.string.en_introSlideZonesText));
		slideBottomTextViewTmp.setVisibility(View.VISIBLE);
					
	}
	
	@Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        
        // A host that is not an AppCompatActivity makes this cast throw ClassCastException.
        mFriendsSlidesActivity = (AppCompatActivity) activity;
     
    }
}
