/*
 * One intro slide: onCreateView inflates intro_slide_bg_contacts, and onActivityCreated fills in
 * the slide. It looks up the slide's views through the host activity and applies the typeface held
 * by FindMyFriendsMainApplication. It then sets the title and icon, bounces the icon for one
 * second, hides the button and shows the bottom text. onAttach stores the host activity before
 * onActivityCreated runs, and onActivityCreated depends on it.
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

public class FindMyFriendsIntroSlideFragmentBGContacts extends Fragment {		
	
	RelativeLayout bGSlideRelativeLayoutTmp;
	TextView slideTitleTextViewTmp;
	TextView slideBottomTextViewTmp;
	Button slideFacebookButtonTmp;
	ImageView slideIconTmp;
	/**
	 * Set in onAttach; a host that is not an AppCompatActivity makes that cast throw
	 * ClassCastException.
	 */
	AppCompatActivity mFriendsSlidesActivity;
	Typeface appFonts;

	String tag = "FindMyFriendsIntroSlideFragmentBGContacts";
			
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		// inflate layout
		View rootView = inflater.inflate(R.layout.intro_slide_bg_contacts, container, false);

		return rootView;
		
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		
		super.onActivityCreated(savedInstanceState);
		
		// app font
        FindMyFriendsMainApplication applicationDomain = (FindMyFriendsMainApplication) mFriendsSlidesActivity.getApplication();
		appFonts = applicationDomain.tf;
		
		// get xml views
		bGSlideRelativeLayoutTmp = (RelativeLayout) mFriendsSlidesActivity.findViewById(R.id.bGSlideRelativeLayout);
		slideTitleTextViewTmp = (TextView) mFriendsSlidesActivity.findViewById(R.id.bGSlideTitleTextView);
		slideTitleTextViewTmp.setTypeface(appFonts);
		slideTitleTextViewTmp.setText(getString(R.string.en_introSlideBGTitle));
		slideIconTmp = (ImageView) mFriendsSlidesActivity.findViewById(R.id.bGSlideIcon);
		slideIconTmp.setImageResource(R.drawable.slides_bg_contacts);
		
		// The 1000 ms bounce plays each time onActivityCreated runs, including when the fragment
		// is recreated.
		YoYo.with(Techniques.Bounce)
		.duration(1000)
		.playOn(slideIconTmp);
		
		slideFacebookButtonTmp = (Button) mFriendsSlidesActivity.findViewById(R.id.bGSlideFacebookButton);
		slideFacebookButtonTmp.setText(getString(R.string.en_introSlideBGText));
		// The button gets its text but stays hidden, so the bottom TextView below carries that
		// text instead.
		slideFacebookButtonTmp.setVisibility(View.GONE); // hidden

		slideBottomTextViewTmp = (TextView) mFriendsSlidesActivity.findViewById(R.id.bGSlideBottomTextView);
		slideBottomTextViewTmp.setTypeface(appFonts);
		slideBottomTextViewTmp.setText(getString(R.string.en_introSlideBGText));
		slideBottomTextViewTmp.setVisibility(View.VISIBLE);
		
		
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
			// Stored here because onActivityCreated uses this reference for every view lookup and
			// for the application.
			mFriendsSlidesActivity = (AppCompatActivity) activity;
	}
	
	
}
