/*
 * Fills in the app's own slide of the intro once the host activity exists. It reads the stored
 * user name from the shared userSettings preferences and puts it in front of the title text. It
 * also sets the blue background, the typeface and the body text, and bounces the app icon.
 * onAttach must run first so the activity is set, and the views are found through the activity, so
 * they must already be in its hierarchy. The button gets a label but stays hidden.
 */
package com.renvodex.findmyfriends;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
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

public class FindMyFriendsIntroSlideFragmentFmF extends Fragment {
	
	/**
	 * Set in onAttach and used for the preferences, the application and every view lookup in
	 * onActivityCreated; it is null until the fragment is attached.
	 */
	AppCompatActivity mFriendsSlidesActivity;
	
	Typeface appFonts;
	RelativeLayout fmFslideRelativeLayoutTmp;
	TextView slideTitleTextViewTmp;
	ImageView slideIconTmp;
	Button slideFacebookButtonTmp;
	TextView slideBottomTextViewTmp;
	
	String tag = "FindMyFriendsIntroSlideFragmentFmF";
	
	SharedPreferences userSettings;
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		View rootView = inflater.inflate(R.layout.intro_slide_fmf, container, false);
		
        return rootView;
    }
	
	@Override
    public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		appFonts =  ((FindMyFriendsMainApplication)mFriendsSlidesActivity.getApplication()).tf;
		// The same preferences file the Facebook slide writes to; only userName is read here.
		userSettings = mFriendsSlidesActivity.getSharedPreferences("userSettings", Context.MODE_PRIVATE);
		fmFslideRelativeLayoutTmp = (RelativeLayout)mFriendsSlidesActivity.findViewById(R.id.fmFslideRelativeLayout);
		fmFslideRelativeLayoutTmp.setBackgroundResource(R.drawable.background_blue);
		
		slideTitleTextViewTmp = (TextView)mFriendsSlidesActivity.findViewById(R.id.fmFSlideTitleTextView);
		slideTitleTextViewTmp.setTypeface(appFonts);
		// A missing name gives an empty prefix, so the title is just the resource text. A stored
		// name is joined directly to that text, and the code adds no space between them.
		String tmpTitleText = userSettings.getString("userName", "") + getString(R.string.en_introSlideFmFTitle);
		slideTitleTextViewTmp.setText(tmpTitleText);
		
		slideIconTmp = (ImageView)mFriendsSlidesActivity.findViewById(R.id.fmFSlideIcon);
		slideIconTmp.setImageResource(R.drawable.app_icon_intro);
		YoYo.with(Techniques.Bounce)
			.duration(1000)
			.playOn(slideIconTmp);
		
		slideFacebookButtonTmp = (Button)mFriendsSlidesActivity.findViewById(R.id.fmFSlideFacebookButton);
		slideFacebookButtonTmp.setText(getString(R.string.en_introSlideFmFText));
		slideFacebookButtonTmp.setVisibility(View.GONE);
		
		slideBottomTextViewTmp = (TextView)mFriendsSlidesActivity.findViewById(R.id.fmFSlideBottomTextView);
		slideBottomTextViewTmp.setTypeface(appFonts);
		
		// The hidden button and this body text use the same string resource.
		slideBottomTextViewTmp.setText(getString(R.string.en_introSlideFmFText));
		slideBottomTextViewTmp.setVisibility(View.VISIBLE);
		
	}
	
	@Override
	public void onAttach(Activity activity) {
	    super.onAttach(activity);
	    mFriendsSlidesActivity = (AppCompatActivity)activity;
	}
	
	}
