/*
 * Fills in the email slide of the intro once the host activity exists. It finds the slide's views
 * in the activity, applies the application-wide typeface, sets the title and body text from string
 * resources, and bounces the icon. onAttach must run before onActivityCreated, because the setup
 * reads the activity saved there. The views are looked up through the activity, not the inflated
 * root, so they must already be in the activity's hierarchy by then. The button gets a label but
 * stays hidden.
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

public class FindMyFriendsIntroSlideFragmentEmail extends Fragment {
	
	/**
	 * Set in onAttach and used for every view lookup and for the application in onActivityCreated;
	 * it is null until the fragment is attached.
	 */
	AppCompatActivity mFriendsSlidesActivity;
	
	Typeface appFonts;
	RelativeLayout emailSlideRelativeLayoutTmp;
	TextView slideTitleTextViewTmp;
	ImageView slideIconTmp;
	Button slideFacebookButtonTmp;
	TextView slideBottomTextViewTmp;
	
	String tag = "FindMyFriendsIntroSlideFragmentEmail";
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		// attachToRoot is false because the fragment manager adds the returned view to container
		// itself.
		View rootView = inflater.inflate(R.layout.intro_slide_email, container, false);
		
        return rootView;
    }
	
	@Override
    public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		appFonts =  ((FindMyFriendsMainApplication)mFriendsSlidesActivity.getApplication()).tf;
		emailSlideRelativeLayoutTmp = (RelativeLayout)mFriendsSlidesActivity.findViewById(R.id.emailSlideRelativeLayout);
		
		slideTitleTextViewTmp = (TextView)mFriendsSlidesActivity.findViewById(R.id.emailSlideTitleTextView);
		slideTitleTextViewTmp.setTypeface(appFonts);
		slideTitleTextViewTmp.setText(getString(R.string.en_introSlideEmailTitle));
		
		slideIconTmp = (ImageView)mFriendsSlidesActivity.findViewById(R.id.emailSlideIcon);
		slideIconTmp.setImageResource(R.drawable.slides_email_icon);
		YoYo.with(Techniques.Bounce)
			.duration(1000)
			.playOn(slideIconTmp);
		
		slideFacebookButtonTmp = (Button)mFriendsSlidesActivity.findViewById(R.id.emailSlideFacebookButton);
		// The label is parsed as HTML, so markup in the string resource shows as styled text; the
		// button is gone either way.
		slideFacebookButtonTmp.setText(Html.fromHtml(getString(R.string.en_introSlideGoogleText)));
		slideFacebookButtonTmp.setVisibility(View.GONE);
		
		slideBottomTextViewTmp = (TextView)mFriendsSlidesActivity.findViewById(R.id.emailSlideBottomTextView);
		slideBottomTextViewTmp.setTypeface(appFonts);
		slideBottomTextViewTmp.setText(Html.fromHtml(getString(R.string.en_introSlideEmailText)));
		slideBottomTextViewTmp.setVisibility(View.VISIBLE);
		
	}
	
	@Override
	public void onAttach(Activity activity) {
	    super.onAttach(activity);
	    mFriendsSlidesActivity = (AppCompatActivity)activity;
	}
	
}
