/*
 * Fills in the Google slide of the intro tour once its host activity exists. onAttach keeps the
 * host, onCreateView inflates the slide layout, and onActivityCreated then finds this slide's
 * views through the host. It applies the app typeface, title and icon, plays a one-second bounce
 * on the icon each time it runs, hides the button and shows the slide text in the bottom text
 * view. onActivityCreated reads the host stored by onAttach, which the fragment lifecycle calls
 * first.
 */
package com.renvodex.findmyfriends;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;

public class FindMyFriendsIntroSlideFragmentGoogle extends Fragment {
	
	String tag = "FindMyFriendsIntroSlideFragmentGoogle";
	/**
	 * Set in onAttach and null before it, so onActivityCreated relies on attach having already
	 * run.
	 */
	AppCompatActivity mFriendsSlidesActivity;
	
	TextView slideTitleTextViewTmp, slideBottomTextViewTmp;
	RelativeLayout googleSlideRelativeLayoutTmp;
	ImageView slideIconTmp;
	Button slideFacebookButtonTmp;
		
	Typeface appFonts;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.intro_slide_google, container, false);
        
        // Inflated with attachToRoot false because the fragment framework adds the returned view
        // to the container itself.
        return rootView;
    }
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		super.onActivityCreated(savedInstanceState);
		
		// Get the app Typeface
        appFonts = ((FindMyFriendsMainApplication) mFriendsSlidesActivity.getApplication()).tf;
        
        // Lookups search the whole activity, not rootView, and findViewById returns the first
        // match, so these ids must belong only to this slide.
        googleSlideRelativeLayoutTmp = (RelativeLayout) mFriendsSlidesActivity.findViewById(R.id.googleSlideRelativeLayout);
        
        // Set Title Text and Typeface
        slideTitleTextViewTmp = (TextView) mFriendsSlidesActivity.findViewById(R.id.googleSlideTitleTextView);
        slideTitleTextViewTmp.setTypeface(appFonts);
        
        slideTitleTextViewTmp.setText(getString(R.string.en_introSlideGoogleTitle));
        
        // Set icon
        slideIconTmp = (ImageView) mFriendsSlidesActivity.findViewById(R.id.googleSlideIcon);
        slideIconTmp.setImageResource(R.drawable.slides_google_icon);
        
     // Animate the icon using YoYo.
        YoYo.with(Techniques.Bounce).duration(1000).playOn(slideIconTmp);
        
        slideFacebookButtonTmp = (Button) mFriendsSlidesActivity.findViewById(R.id.googleSlideFacebookButton);
        // Html.fromHtml renders markup in the string resource as styled text; the button is hidden
        // right after, so the bottom text view shows this text instead.
        slideFacebookButtonTmp.setText(Html.fromHtml(getString(R.string.en_introSlideGoogleText)));
        slideFacebookButtonTmp.setVisibility(View.GONE);
						
		
		slideBottomTextViewTmp = (TextView) mFriendsSlidesActivity.findViewById(R.id.googleSlideBottomTextView);
		slideBottomTextViewTmp.setTypeface(appFonts);
		slideBottomTextViewTmp.setText(Html.fromHtml(getString(R.string.en_introSlideGoogleText)));
		slideBottomTextViewTmp.setVisibility(View.VISIBLE);
					
	}
	
	@Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        
        // The cast throws ClassCastException unless the host is an AppCompatActivity.
        mFriendsSlidesActivity = (AppCompatActivity) activity;
     
    }
}
