/*
 * Decides on each app launch whether to show a rate-the-app prompt and builds that prompt in code.
 * app_launched counts launches and records the first-launch time in the apprater shared
 * preferences, and returns at once when dontshowagain is set. After enough launches it passes the
 * same editor to showRateDialog, whose buttons later write dontshowagain through it. The dialog
 * text follows the static appLanguage value.
 */
package com.renvodex.findmyfriends;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

public class FindMyFriendsAppRater {
    private final static String APP_TITLE = "Find My Friends";// App Name
    private final static String APP_PNAME = "com.renvodex.findmyfriends";// Package Name

    /**
     * With zero days the time check passes whenever the clock has not moved back past the stored
     * first-launch time, so the launch count alone gates the prompt.
     */
    private final static int DAYS_UNTIL_PROMPT = 0;//Min number of days
    /**
     * The prompt first appears on the seventh recorded launch, and again on every later launch
     * until dontshowagain is stored.
     */
    private final static int LAUNCHES_UNTIL_PROMPT = 7;//Min number of launches
    
   	/**
   	 * 1 selects the en_ strings and 2 the el_ strings; any other value leaves the title, message
   	 * and button labels unset.
   	 */
   	public static int appLanguage = 1;
   	Typeface appFonts;

    public static void app_launched(Context mContext, Typeface appFonts) {
        SharedPreferences prefs = mContext.getSharedPreferences("apprater", 0);
        if (prefs.getBoolean("dontshowagain", false)) { return ; }
         
        SharedPreferences.Editor editor = prefs.edit();
         
        // Increment launch counter
        long launch_count = prefs.getLong("launch_count", 0) + 1;
        // The new count is persisted only by the commit at the end of this method.
        editor.putLong("launch_count", launch_count);

        // Get date of first launch
        Long date_firstLaunch = prefs.getLong("date_firstlaunch", 0);
        // 0 is the default for a missing key, so the first call stores the current time as the
        // first launch.
        if (date_firstLaunch == 0) {
            date_firstLaunch = System.currentTimeMillis();
            editor.putLong("date_firstlaunch", date_firstLaunch);
        }  
         
        // Wait at least n days before opening
        if (launch_count >= LAUNCHES_UNTIL_PROMPT) {
            // The day product is computed in int, so it stays in range only while
            // DAYS_UNTIL_PROMPT is at most 24; 24 days is 2,073,600,000 ms, and 25 would exceed
            // the int limit.
            if (System.currentTimeMillis() >= date_firstLaunch + 
                    (DAYS_UNTIL_PROMPT * 24 * 60 * 60 * 1000)) {
            	showRateDialog(mContext, editor, appFonts);
            }
        }
         
        // Runs after the dialog is shown but before any button is tapped. The buttons later commit
        // through the same editor, which also saves anything still pending on it.
        editor.commit();
    }   
     
    /**
     * Builds five star images, a message and three buttons in a vertical layout inside a
     * ScrollView, used as the dialog's custom view. Rate now opens the store page and sets
     * dontshowagain. Later only dismisses. The third button sets dontshowagain without opening
     * anything. With a null editor, no preference is written.
     */
    public static void showRateDialog(final Context mContext, final SharedPreferences.Editor editor, Typeface appFonts) {
        final AlertDialog dialog = new AlertDialog.Builder(mContext, R.style.AppCompatAlertDialogStyleDark).create();
        dialog.setIcon(R.drawable.star_small_white);
        
        if(appLanguage==1){
        	dialog.setTitle(mContext.getString(R.string.en_rateAppTitle));
    	}
    	else if(appLanguage==2){
    		dialog.setTitle(mContext.getString(R.string.el_rateAppTitle));
    	}
    	
    	LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
    			LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        LinearLayout ll = new LinearLayout(mContext);
        // Weight 1 lets the five star images share the horizontal row equally.
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(
    			LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        LinearLayout.LayoutParams buttonParams2 = new LinearLayout.LayoutParams(
    			LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Side and bottom margins in pixels keep the three coloured buttons from touching the
        // dialog edges and each other.
        buttonParams2.setMargins(10, 0, 10, 10);
        ll.setOrientation(LinearLayout.VERTICAL);
        layoutParams.setMargins(5, 5, 5, 5);
        ll.setLayoutParams(layoutParams);
        
        LinearLayout ll2 = new LinearLayout(mContext);
        ll2.setOrientation(LinearLayout.HORIZONTAL);
        ll2.setLayoutParams(layoutParams);
        
        ImageView button1 = new ImageView(mContext);
        button1.setImageResource(R.drawable.star);
        button1.setPadding(0, 5, 0, 5);
        button1.setLayoutParams(buttonParams);
        ll2.addView(button1);
        ImageView button2 = new ImageView(mContext);
        button2.setImageResource(R.drawable.star);
        button2.setPadding(0, 5, 0, 5);
        button2.setLayoutParams(buttonParams);
        ll2.addView(button2);
        ImageView button3 = new ImageView(mContext);
        button3.setImageResource(R.drawable.star);
        button3.setPadding(0, 5, 0, 5);
        button3.setLayoutParams(buttonParams);
        ll2.addView(button3);
        ImageView button4 = new ImageView(mContext);
        button4.setImageResource(R.drawable.star);
        button4.setPadding(0, 5, 0, 5);
        button4.setLayoutParams(buttonParams);
        ll2.addView(button4);
        ImageView button5 = new ImageView(mContext);
        button5.setImageResource(R.drawable.star);
        button5.setPadding(0, 5, 0, 5);
        button5.setLayoutParams(buttonParams);
        ll2.addView(button5);
        
        ll.addView(ll2);
        
        TextView tv = new TextView(mContext);
        if(appLanguage==1){
        	tv.setText(mContext.getString(R.string.en_rateAppText));
    	}
    	else if(appLanguage==2){
    		tv.setText(mContext.getString(R.string.el_rateAppText));
    	}
        tv.setPadding(4, 0, 4, 10);
        tv.setTypeface(appFonts);
        tv.setTextColor(Color.WHITE);
        tv.setLayoutParams(layoutParams);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        ll.addView(tv);
        LinearLayout button1Layout = new LinearLayout(mContext);
        button1Layout.setPadding(0, 5, 0, 5);
        button1Layout.setLayoutParams(buttonParams);
        Button b1 = new Button(mContext); 
        if(appLanguage==1){
        	b1.setText(mContext.getString(R.string.en_rateNow)+" Find My Friends");
    	}
    	else if(appLanguage==2){
    		b1.setText(mContext.getString(R.string.el_rateNow)+" Find My Friends");
    	}
        b1.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        b1.setTextColor(Color.WHITE);
        b1.setBackgroundColor(mContext.getResources().getColor(R.color.fab_material_green_500));
        b1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    // Tries the store app's market: scheme first and falls back to the web page
                    // when no activity can handle it.
                    mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + APP_PNAME)));
                } catch (ActivityNotFoundException anfe) {
                    mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + APP_PNAME)));
                }
                if(editor != null){
                    editor.putBoolean("dontshowagain", true);
                    editor.commit();
                }
                dialog.dismiss();
            }
        });
        b1.setLayoutParams(buttonParams2);
        button1Layout.addView(b1);
        ll.addView(button1Layout);

        LinearLayout button2Layout = new LinearLayout(mContext);
        button2Layout.setPadding(0, 5, 0, 5);
        button2Layout.setLayoutParams(buttonParams);
        Button b2 = new Button(mContext);
        if(appLanguage==1){
        	b2.setText(mContext.getString(R.string.en_rateLater));
    	}
    	else if(appLanguage==2){
    		b2.setText(mContext.getString(R.string.el_rateLater));
    	}
        b2.setLayoutParams(buttonParams2);
        b2.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        b2.setTextColor(Color.WHITE);
        b2.setBackgroundColor(mContext.getResources().getColor(R.color.fab_material_orange_500));
        b2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        button2Layout.addView(b2);
        ll.addView(button2Layout);

        LinearLayout button3Layout = new LinearLayout(mContext);
        button3Layout.setPadding(0, 5, 0, 5);
        button3Layout.setLayoutParams(buttonParams);
        Button b3 = new Button(mContext);
        if(appLanguage==1){
        	b3.setText(mContext.getString(R.string.en_dontShowAgain));
    	}
    	else if(appLanguage==2){
    		b3.setText(mContext.getString(R.string.el_dontShowAgain));
    	}
        b3.setLayoutParams(buttonParams2);
        b3.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        b3.setTextColor(Color.WHITE);
        b3.setBackgroundColor(mContext.getResources().getColor(R.color.fab_material_red_500));
        b3.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (editor != null) {
                    editor.putBoolean("dontshowagain", true);
                    editor.commit();
                }
                dialog.dismiss();
            }
        });
        button3Layout.addView(b3);
        ll.addView(button3Layout);
        
        // The ScrollView keeps the buttons reachable when the content is taller than the dialog.
        ScrollView dialogScrollView = new ScrollView(mContext);
        dialogScrollView.setLayoutParams(layoutParams);
        dialogScrollView.addView(ll);
        dialog.setView(dialogScrollView);        
        dialog.show();
    }
}
