package com.renvodex.findmyfriends;

import android.Manifest;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.NavUtils;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.NotificationCompat;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.github.clans.fab.FloatingActionButton;

import java.lang.reflect.Field;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class FindMyFriendsBGContactDetails extends AppCompatActivity
{
    String tag = "FindMyFriendsBGContactDetails";
    ActionBar actionBar;
    static String finalAppDomain = "";
    Toast toastMsg;
    View customToastLayout;
    TextView toastText;
    byte[] contactPhotoByteArray;
    Bitmap contactPhoto;
    Resources r;
    DisplayMetrics metrics;
    SharedPreferences userSettings;
    SharedPreferences.Editor userSettingsEditor;
    int appLanguage = 1;
    FindMyFriendsDBAdapter db;
    Typeface appFonts;
    PackageInfo pInfo;
    String userName = "";
    String version = "";
    ImageView bgContactDetailsImageBtn, bgContactDetailsWallPaper;
    RelativeLayout bgContactDetailsMasterLayout;
    TextView bgContactDetailsNameView; 
    float px86 = 0, px4 = 0, px30 = 0;
    boolean deviceIsTablet = false;
    float px50 = 0; // represents DP in px depending on phone resolution
    String tmpContactId = "", tmpContactNickname = "", tmpContactDomain = "", tmpContactStatus = "", tmpContactEmail = "";
    int contactsProximity = 0;
    FloatingActionButton bgContactDetailsChatFAB, bgContactDetailsMapZonesFAB, bgContactDetailsProximityFAB, bgContactDetailsRecordingsFAB, bgContactDetailsShortcutFAB;
    TextView bgContactDetailsProximityText, bgContactDetailsMapZonesText, bgContactDetailsRecordingsText, bgContactDetailsShortcutText;
    int densityDpi = 0;
    android.support.design.widget.Snackbar locationPermissionSnackbar;
    String subscriptionEndDate = "";

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bg_contact_details);

        // open the user's settings
        userSettings = getSharedPreferences("userSettings", 0);
        // open the editor to change user's settings
        userSettingsEditor = userSettings.edit();
        // get user's contact's photo
        String friendsListToDetailsEncodedImage  = userSettings.getString("friendsListToDetailsEncodedImage","");
        // An empty stored string decodes to zero bytes. decodeByteArray returns null for data it
        // cannot decode, and then the image view shows no photo. contactPhoto is also the base for
        // the shortcut icons.
        byte[] imageAsBytes = Base64.decode(friendsListToDetailsEncodedImage.getBytes(), Base64.DEFAULT);
        contactPhoto = BitmapFactory.decodeByteArray(imageAsBytes, 0, imageAsBytes.length);
        // get the contact's image button and set the contact's photo
        bgContactDetailsImageBtn = (ImageView)findViewById(R.id.bgContactDetailsImage);
        // set photo to image view
        bgContactDetailsImageBtn.setImageBitmap(contactPhoto);
        bgContactDetailsImageBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // use NavUtils for Android < 5
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
                {
                    // Before Lollipop, tapping the photo navigates up to the declared parent
                    // activity with a slide animation. On 5+, supportFinishAfterTransition runs
                    // the reverse activity transition before finishing.
                    Intent upIntent = NavUtils.getParentActivityIntent(FindMyFriendsBGContactDetails.this);
                    NavUtils.navigateUpTo(FindMyFriendsBGContactDetails.this, upIntent);
                    overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
                }
                // use finish for Android >= 5
                else
                {
                    // This matches onBackPressed and the home button, so all three exits leave the
                    // screen the same way.
                    supportFinishAfterTransition();
                }
            }
        });
        deviceIsTablet = getResources().getBoolean(R.bool.isTablet);
        Log.d(tag, "deviceIsTablet = " + deviceIsTablet);
        // try to force the Overflow menu to appear in custom Actionbar
        forceShowOverFlowMenu();
        // set app domain
        finalAppDomain = "https://app-domain.example";
        // get font type for the app
        appFonts = ((FindMyFriendsMainApplication) this.getApplication()).tf;
        // open the DB
    	db = FindMyFriendsMainApplication.getDatabaseHelper();
        // get user's contact_id
        tmpContactId = userSettings.getString("friendsListToDetailsTmpContactId", "");
        // get user's contact_Nickname
        tmpContactNickname = userSettings.getString("friendsListToDetailsTmpContactNickname", "");
        // get user's contact_Domain
        tmpContactDomain = userSettings.getString("friendsListToDetailsTmpContactDomain", "");
        // get user's contact_Status
        tmpContactStatus = userSettings.getString("friendsListToDetailsTmpContactStatus", "");
        // get user's contact_Email
        tmpContactEmail = userSettings.getString("friendsListToDetailsTmpContactEmail", "");
        Log.d(tag, "tmpContactId = " + tmpContactId + ", tmpContactNickname = " + tmpContactNickname + ", tmpContactDomain = " + tmpContactDomain + ", tmpContactStatus = " + tmpContactStatus + ", tmpContactEmail = " + tmpContactEmail);
        // get user's preferred language
		appLanguage = userSettings.getInt("appLanguage", 1);
        // get the master layout
        bgContactDetailsMasterLayout = (RelativeLayout)findViewById(R.id.bgContactDetailsMasterLayout);
        // set background color depending on contact's network
        if (tmpContactDomain.contains("Facebook"))
        {
            // The colour is chosen by substring match on the network name. A domain matching none
            // of the three keeps the layout's own background.
            bgContactDetailsMasterLayout.setBackgroundColor(Color.parseColor("#3498DB"));
        }
        else if (tmpContactDomain.contains("Google"))
        {
            bgContactDetailsMasterLayout.setBackgroundColor(Color.parseColor("#E74C3C"));
        }
        else if (tmpContactDomain.contains("Email"))
        {
            bgContactDetailsMasterLayout.setBackgroundColor(Color.parseColor("#45BF55"));
        }
        // get user's contact's name view
        bgContactDetailsNameView = (TextView)findViewById(R.id.bgContactDetailsName);
        // set the user's contact name
        bgContactDetailsNameView.setText(tmpContactNickname);
        // get the ActionBar
        actionBar = getSupportActionBar();
        // show title in ActionBar
        actionBar.setDisplayShowTitleEnabled(true);
        // enable back button in ActionBar
        actionBar.setDisplayHomeAsUpEnabled(true);
		// set title for ActionBar
		if(appLanguage == 1)
		{
            // set title for ActionBar
            actionBar.setTitle(getString(R.string.en_bgContactDetailsTitle));
		}
		else if (appLanguage == 2)
		{
            // set title for ActionBar
            actionBar.setTitle(getString(R.string.el_bgContactDetailsTitle));			
		}

        // get resources
        r = getResources();

        // get px 86dp
        px86 = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 86, r.getDisplayMetrics());
        // get px 4dp
        px4 = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, r.getDisplayMetrics());
        // get px 30dp
        px30 = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, r.getDisplayMetrics());
        // get px 50dp
        px50 = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, r.getDisplayMetrics());

        // get the device's metrics
        metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        // get DensityDpi
        densityDpi = metrics.densityDpi;
        if (densityDpi == 0)
        {
            densityDpi = (int) (metrics.density * 48f);
            myLog(tag, 1, "densityDpi was 0, now  " + densityDpi);
        }


        // initialize the Toast message
        toastMsg = new Toast(this);
        // set the gravity for the message
        toastMsg.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, (int) px86);
        // set the duration of the message
        toastMsg.setDuration(Toast.LENGTH_LONG);
        // get layout Inflater
        LayoutInflater inflater = getLayoutInflater();
        // get custom toast layout
        customToastLayout = inflater.inflate(R.layout.custom_toast, (ViewGroup) findViewById(R.id.toast_layout_root));
        // get view in toast layout to set the text
        toastText = (TextView)customToastLayout.findViewById(R.id.toastText);
        // set toast view as custom view
        toastMsg.setView(customToastLayout);

        // get custom drawable for ActionBar
        Drawable bGActionBarDrawable = getResources().getDrawable(R.drawable.background_blue);
        // set background of ActionBar
        actionBar.setBackgroundDrawable(bGActionBarDrawable);
        // get custom Toast background
        customToastLayout.setBackgroundResource(R.drawable.rounded_background_blue_toast);

        try
        {
            // get package info
            pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            // get app's version
            version = pInfo.versionName;
        }
        catch (PackageManager.NameNotFoundException e1)
        {
            e1.printStackTrace();
        }
        myLog(tag, 0, "version = " + version);

        // set background wallpaper
        bgContactDetailsWallPaper = (ImageView)(ImageView) findViewById(R.id.bgContactDetailsWallPaper);
        // if devise density is 120 (ldpi)
        if (densityDpi == 120)
        {
            // ldpi and mdpi share city_small, and hdpi uses city_med. Every other density value
            // uses city. The tablet flag does not change which image is chosen.
            bgContactDetailsWallPaper.setImageResource(R.drawable.city_small);
        }
        // density is 160 (mdpi)
        else if (densityDpi == 160)
        {
            bgContactDetailsWallPaper.setImageResource(R.drawable.city_small);
        }
        // density is 240 (hdpi)
        else if (densityDpi == 240)
        {
            // a phone
            if (deviceIsTablet == false)
            {
                bgContactDetailsWallPaper.setImageResource(R.drawable.city_med);
            }
            // a tablet
            else
            {
                bgContactDetailsWallPaper.setImageResource(R.drawable.city_med);
            }
        }
        // any other density
        else
        {
            // a phone
            if (deviceIsTablet == false)
            {
                bgContactDetailsWallPaper.setImageResource(R.drawable.city);
            }
            // a tablet
            else
            {
                bgContactDetailsWallPaper.setImageResource(R.drawable.city);
            }
        }

        bgContactDetailsChatFAB = (FloatingActionButton)findViewById(R.id.bgContactDetailsChatFAB);
        bgContactDetailsChatFAB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // The chat screen is opened only with Wi-Fi or mobile data connected. Otherwise
                // only the no-internet toast is shown.
                if (checkInternetConnection() == false)
                {
                    showToastText(getString(R.string.en_noInternet), getString(R.string.el_noInternet));			
                }
                else
                {
                    Intent intent = new Intent(FindMyFriendsBGContactDetails.this, FindMyFriendsChatReplyActivity.class);
                    intent.putExtra("receivedName", tmpContactNickname);
                    intent.putExtra("receiverEmail", tmpContactEmail);
                    intent.putExtra("senderEmail", userSettings.getString("currentUserEmail", ""));
                    intent.putExtra("receivedNetwork", tmpContactDomain);
                    intent.putExtra("receivedNetworkId", tmpContactId);

                    // Opening a chat keeps one opened-chat row per contact email. An existing row
                    // is updated instead of a second one being added, and both paths store the
                    // flag "1".
                    if (!db.checkIfOpenedChatExists(tmpContactEmail)) // add opened chat to DB
                    {
                        // add opened chat
                        db.addOpenedChatToDB(tmpContactEmail, tmpContactNickname, tmpContactDomain, tmpContactId, "1");		
                    }
                    else // update opened chat
                    {
                        db.updateOpenedChatToDB(tmpContactEmail, tmpContactDomain, tmpContactId, "1");
                    }
                    startActivity(intent);
                    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);				
                }
            }
        });

        bgContactDetailsMapZonesFAB = (FloatingActionButton)findViewById(R.id.bgContactDetailsMapZonesFAB);
        bgContactDetailsMapZonesFAB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                Intent intent = new Intent(FindMyFriendsBGContactDetails.this, FindMyFriendsMapZones.class);
                intent.putExtra("closeContactEmail", tmpContactEmail);
                intent.putExtra("closeContactDomain", tmpContactDomain);
                intent.putExtra("closeContactNetworkId", tmpContactId);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            }
        });

        bgContactDetailsProximityFAB = (FloatingActionButton)findViewById(R.id.bgContactDetailsProximityFAB);
        bgContactDetailsProximityFAB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                showProximityDialog(tmpContactNickname, tmpContactEmail);				
            }
        });

        bgContactDetailsRecordingsFAB = (FloatingActionButton)findViewById(R.id.bgContactDetailsRecordingsFAB);
        bgContactDetailsRecordingsFAB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                showRecordingsDialog(tmpContactEmail, tmpContactNickname, tmpContactId, tmpContactDomain);				
            }
        });

        bgContactDetailsShortcutFAB = (FloatingActionButton)findViewById(R.id.bgContactDetailsShortcutFAB);
        bgContactDetailsShortcutFAB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                showShortcutsDialog();
            }
        });

        bgContactDetailsProximityText = (TextView)findViewById(R.id.bgContactDetailsProximityText);
        bgContactDetailsMapZonesText = (TextView)findViewById(R.id.bgContactDetailsMapZonesText);
        bgContactDetailsRecordingsText = (TextView)findViewById(R.id.bgContactDetailsRecordingsText);
        bgContactDetailsShortcutText = (TextView)findViewById(R.id.bgContactDetailsShortcutText);

        // open the DB
        if (db.isOpen() == false)
        {
            db.open();           
        }
        // get contact's proximity
        int oldRange = Integer.valueOf(db.getCloseContactProximity(tmpContactEmail).split(":")[0]);
        contactsProximity = oldRange;

        if (appLanguage == 1)
        {
            String tmpProximityText = getString(R.string.en_bgContactDetailsProximity);

            // A range of 0 means proximity is off, so no distance is appended. For example, 250
            // gives the label text followed by " \n(250 m)".
            if (contactsProximity > 0)
            {
                tmpProximityText = tmpProximityText + " \n(" + String.valueOf(contactsProximity) + " m)";
            }

            bgContactDetailsProximityText.setText(tmpProximityText);
            bgContactDetailsMapZonesText.setText(R.string.en_bgContactDetailsZones);
            bgContactDetailsRecordingsText.setText(R.string.en_bgContactDetailsRecordings);
            bgContactDetailsShortcutText.setText(R.string.en_bgContactDetailsShortcuts);
        }
        else if (appLanguage == 2)
        {
            String tmpProximityText = getString(R.string.el_bgContactDetailsProximity);

            if (contactsProximity > 0)
            {
                tmpProximityText = tmpProximityText + " \n(" + String.valueOf(contactsProximity) + " m)";
            }

            bgContactDetailsProximityText.setText(tmpProximityText);
            bgContactDetailsMapZonesText.setText(R.string.el_bgContactDetailsZones);
            bgContactDetailsRecordingsText.setText(R.string.el_bgContactDetailsRecordings);
            bgContactDetailsShortcutText.setText(R.string.el_bgContactDetailsShortcuts);
        }


        // if Android >= 6, check permissions and show snackbar if permissions denied
        if (Build.VERSION.SDK_INT >= 23)
        {
            fixLocationSnackbar(findViewById(R.id.bgContactDetailsMasterLayout));
        }

        // get user's subscription end date
        subscriptionEndDate = userSettings.getString("subscriptionEndDate","");
    } // end onCreate


    /* Returns rounded bitmap
     * Takes a bitmap object to make rounded. */
    public Bitmap roundedBitmap(Bitmap bitmapimg)
    {
        // get a bitmap copy of bitmap image
        Bitmap roundedBitmap = Bitmap.createBitmap(bitmapimg.getWidth(), bitmapimg.getHeight(), Bitmap.Config.ARGB_8888);
        // The first pass masks the image to a circle of radius width/2, centred on the bitmap. For
        // a 100x100 input that is a circle of radius 50 at (50,50). Pixels outside the circle
        // become transparent.
        Canvas canvas = new Canvas(roundedBitmap);
        // set paint
        Paint paint = new Paint();
        Rect rect = new Rect(0, 0, bitmapimg.getWidth(), bitmapimg.getHeight());
        paint.setAntiAlias(true);
        // Clearing to fully transparent matters because SRC_IN keeps source pixels only where the
        // destination already has alpha.
        canvas.drawARGB(0, 0, 0, 0);
        // Only the alpha of this colour matters. The circle acts purely as a mask for the SRC_IN
        // draw.
        paint.setColor(0xff424242);
        canvas.drawCircle(bitmapimg.getWidth()/2, bitmapimg.getHeight()/2, bitmapimg.getWidth()/2, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmapimg, rect, rect, paint);


        // get bitmap dimensions
        int w = roundedBitmap.getWidth();
        // The output adds a 4 px margin on every side, so a 100x100 image gives a 108x108 bitmap.
        // The circle is centred at (54,54) with radius min(w,h)/2 = 50.
        int h = roundedBitmap.getHeight();

        // get radius
        int radius = Math.min(h / 2, w / 2);

        // get the output bitmap
        Bitmap output = Bitmap.createBitmap(w + 8, h + 8, Bitmap.Config.ARGB_8888);

        // get the final paint
        Paint p = new Paint();
        p.setAntiAlias(true);

        // get the canvas
        Canvas c = new Canvas(output);
        c.drawARGB(0, 0, 0, 0);
        p.setStyle(Paint.Style.FILL);

        // make the final canvas
        c.drawCircle((w / 2) + 4, (h / 2) + 4, radius, p);

        p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        // The masked image is offset by 4 px so it lines up with the circle drawn in the
        // margin-shifted centre.
        c.drawBitmap(roundedBitmap, 4, 4, p);


        // The transfer mode is cleared so the white border draws over the image instead of being
        // masked by it.
        p.setXfermode(null);
        p.setStyle(Paint.Style.STROKE);
        p.setColor(Color.WHITE);
        // The 3 px stroke is centred on the radius, so it extends 1.5 px outward and stays inside
        // the 4 px margin.
        p.setStrokeWidth(3);
        c.drawCircle((w / 2) + 4, (h / 2) + 4, radius, p);

        return output;
    } // end roundedBitmap



    @Override
    public void onStart()
    {
        super.onStart();
    }

    @Override
    public void onRestart()
    {
        super.onRestart();
    }

    @Override
    public void onResume()
    {
        // locationPermissionSnackbar is created only on API 23+, in onCreate.
        // checkLocationPermissions always returns true below 23, so show() is reached only where
        // the snackbar exists. dismiss() therefore needs its own version check.
        super.onResume();
        // if layout has no permissions for Location
        if (!checkLocationPermissions())
        {
            // show the snackbar with the message
            locationPermissionSnackbar.show();
        }
        else
        {
            // if Android >= 6
            if (Build.VERSION.SDK_INT >= 23)
            {
                // dismiss the snackbar
                locationPermissionSnackbar.dismiss();
            }
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public void onStop()
    {
        super.onStop();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    /* Go back to the parent activity */
    @Override
    public void onBackPressed()
    {
        myLog(tag, 0, "onBackPressed...");
        // use NavUtils for Android < 5
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
        {
            Intent upIntent = NavUtils.getParentActivityIntent(this);
            NavUtils.navigateUpTo(this, upIntent);
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        }
        // use supportFinishAfterTransition for Android >= 5
        else
        {
            supportFinishAfterTransition();
        }
    }

    // show Toast message
    public void showToastText(String enMsg, String elMsg)
    {
        // get the message to show
        // if device's language is en
        if(appLanguage ==1)
        {
            // When appLanguage is neither 1 nor 2, the toast keeps whatever text it last had.
            toastText.setText(enMsg);
        }
        // if device's language is gr
        else if(appLanguage == 2)
        {
            toastText.setText(elMsg);
        }

        // if activity is running
        if (this != null && !this.isFinishing())
        {
            // try to show Toast
            toastMsg.show();
        }

    }
    // end showToastText method

    /* When an Options menu item selected */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Get the item's id and handle clicks on action bar items
        int id = item.getItemId();

        // if Options item is home (back button)
        if (id == android.R.id.home)
        {
            // get activity's behind this
            Intent upIntent = NavUtils.getParentActivityIntent(this);

            // use NavUtils for Android < 5
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            {
                NavUtils.navigateUpTo(this, upIntent);
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
            }
            // use supportFinishAfterTransition for Android >= 5
            else
            {
                supportFinishAfterTransition();
            }
        }

        // Returning true for every item marks all menu selections as handled here, not only home.
        return true;
    }

    /* Override font in entire app */
    @Override
    protected void attachBaseContext(Context newBase)
    {
        // The Calligraphy wrapper must be applied in attachBaseContext so that views inflated by
        // this activity pick up the configured font.
        super.attachBaseContext(new CalligraphyContextWrapper(newBase));
    }

    public void showRecordingsDialog(final String contactEmail, final String contactName, final String contactNetworkId, final String contactNetwork)
    {
        // inflate dialog's Layout
        final Dialog recordingsDialog = new Dialog(this);
        recordingsDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        recordingsDialog.setContentView(R.layout.custom_dialog_layout);

        // get button text
        String startStopRec = "", showRecs = "", deleteRecs = "", title = "", message ="";
        // set the text for the views
        if (appLanguage == 1)
        {
            // open the DB
            if (db.isOpen() == false)
            {
                db.open();
            }
            // The label reflects the recording state when the dialog opens.
            if (db.checkIfCloseContactIsRecorded(contactEmail))
            {
                startStopRec = getString(R.string.en_recordingsDialogStopRec);
            }
            else
            {
                startStopRec = getString(R.string.en_recordingsDialogStartRec);
            }
            showRecs = getString(R.string.en_recordingsDialogViewRec);
            deleteRecs = getString(R.string.en_recordingsDialogDelRec);
            // en title
            title = getString(R.string.en_recordingsDialogTitle);
            // en message
            message = getString(R.string.en_recordingsDialogText) + " "+ contactName + " " +
                      getString(R.string.en_recordingsDialogText2) + " " + contactName + " " +
                      getString(R.string.en_recordingsDialogText3);
        }
        // set the text for the views
        else if (appLanguage == 2)
        {
            // open the DB
            if (db.isOpen() == false)
            {
                db.open();
            }
            if (db.checkIfCloseContactIsRecorded(contactEmail))
            {
                startStopRec = getString(R.string.el_recordingsDialogStopRec);
            }
            else
            {
                startStopRec = getString(R.string.el_recordingsDialogStartRec);
            }
            showRecs = getString(R.string.el_recordingsDialogViewRec);
            deleteRecs = getString(R.string.el_recordingsDialogDelRec);
            // el title
            title = getString(R.string.el_recordingsDialogTitle);
            // el message
            message = getString(R.string.el_recordingsDialogText) + " "+ contactName + " " +
                      getString(R.string.el_recordingsDialogText2) + " " + contactName + " " +
                      getString(R.string.el_recordingsDialogText3);
        }

        // set the top image view icon
        ((ImageView)recordingsDialog.findViewById(R.id.customDialogTopImage)).setImageResource(R.drawable.player_record_white);
        // set the title view
        ((TextView)recordingsDialog.findViewById(R.id.customDialogTitle)).setText(title);
        // set the message view
        ((TextView)recordingsDialog.findViewById(R.id.customDialogMessage)).setText(message);
        // set the button text
        ((TextView)recordingsDialog.findViewById(R.id.customDialogPositiveBtn)).setText(showRecs.toUpperCase());
        // set the onClickListener
        ((TextView)recordingsDialog.findViewById(R.id.customDialogPositiveBtn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                myLog(tag, 0, "customDialogPositiveBtn button");
                // dismiss the Dialog
                recordingsDialog.dismiss();
                // open the DB
                if (db.isOpen() == false)
                {
                    db.open();
                }
                // check if there are recordings for this contact
                if (db.getAllCloseContactRecordingDates(contactEmail) == null)
                {
                    showToastText(getString(R.string.en_recordingsNoRecsFound), getString(R.string.el_recordingsNoRecsFound));
                }
                // show the recordings for this contact
                else
                {
                    Intent intent = new Intent(FindMyFriendsBGContactDetails.this, FindMyFriendsRecordings.class);
                    intent.putExtra("closeContactEmail",contactEmail);
                    intent.putExtra("closeContactNickname", contactName);
                    intent.putExtra("closeContactNetworkId", contactNetworkId);
                    intent.putExtra("closeContactDomain", contactNetwork);
                    // start the new activity
                    startActivity(intent);
                }
            }
        });

        // set the button text
        ((TextView)recordingsDialog.findViewById(R.id.customDialogNegativeBtn)).setText(startStopRec.toUpperCase());
        // set the onClickListener
        ((TextView)recordingsDialog.findViewById(R.id.customDialogNegativeBtn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                myLog(tag, 0, "customDialogNegativeBtn button");
                // dismiss the Dialog
                recordingsDialog.dismiss();
                // open the DB
                if (db.isOpen() == false)
                {
                    db.open();
                }
                // check if contact is recorded
                if (db.checkIfCloseContactIsRecorded(contactEmail))
                {
                    // set contact not recorded
                    db.updateCloseContactRecording(contactEmail, "0");
                    // show to user recordings disabled for contact
                    showToastText(getString(R.string.en_recordingsDisabledForContact), getString(R.string.el_recordingsDisabledForContact));
                }
                // contact not recorded
                else
                {
                    // set contact recorded
                    db.updateCloseContactRecording(contactEmail, "1");
                    // show to user recordings enabled for contact
                    showToastText(getString(R.string.en_recordingsEnabledForContact), getString(R.string.el_recordingsEnabledForContact));
                }
            }
        });

        // set the button text
        ((TextView)recordingsDialog.findViewById(R.id.customDialogNeutralBtn)).setText(deleteRecs.toUpperCase());
        // set the onClickListener
        ((TextView)recordingsDialog.findViewById(R.id.customDialogNeutralBtn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                myLog(tag, 0, "customDialogNeutralBtn button");
                // dismiss the Dialog
                recordingsDialog.dismiss();
                // create Dialog
                final Dialog deletRecordingsDialog = new Dialog(FindMyFriendsBGContactDetails.this);
                deletRecordingsDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                deletRecordingsDialog.setContentView(R.layout.custom_dialog_layout);
                // set the top image view icon
                ((ImageView)deletRecordingsDialog.findViewById(R.id.customDialogTopImage)).setImageResource(R.drawable.player_record_white);                    
                // get button text
                String yesBtn = "", noBtn = "", title = "", message = "";
                // set the text for the views
                if (appLanguage == 1)
                {
                    yesBtn = getString(R.string.en_yes);
                    noBtn = getString(R.string.en_no);
                    title = getString(R.string.en_recordingsDialogDelRecConfirmationTitle);
                    message = getString(R.string.en_recordingsDialogDelRecConfirmationText);                        
                }
                // set the text for the views
                else if(appLanguage == 2)
                {
                    yesBtn = getString(R.string.el_yes);
                    noBtn = getString(R.string.el_no);
                    title = getString(R.string.el_recordingsDialogDelRecConfirmationTitle);
                    message = getString(R.string.el_recordingsDialogDelRecConfirmationText);
                }
                // set the title view
                ((TextView)deletRecordingsDialog.findViewById(R.id.customDialogTitle)).setText(title);
                // set the message view
                ((TextView)deletRecordingsDialog.findViewById(R.id.customDialogMessage)).setText(message);
                // set the button text
                ((TextView)deletRecordingsDialog.findViewById(R.id.customDialogPositiveBtn)).setText(yesBtn.toUpperCase());
                // set the onClickListener
                ((TextView)deletRecordingsDialog.findViewById(R.id.customDialogPositiveBtn)).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v)
                    {
                        myLog(tag, 0, "customDialogPositiveBtn button");
                        // dismiss the Dialog
                        deletRecordingsDialog.dismiss();
                        // open the DB
                        if (db.isOpen() == false)
                        {
                            db.open();
                        }
                        // delete recordings
                        db.deleteContactRecordings(contactEmail);
                        // show to user recordings deleted for contact
                        showToastText(getString(R.string.en_recordingsDeleted), getString(R.string.el_recordingsDeleted));

                    }
                });
                // set the button text
                ((TextView)deletRecordingsDialog.findViewById(R.id.customDialogNegativeBtn)).setText(noBtn.toUpperCase());
                // set the onClickListener
                ((TextView)deletRecordingsDialog.findViewById(R.id.customDialogNegativeBtn)).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v)
                    {
                        myLog(tag, 0, "customDialogNegativeBtn button");
                        // dismiss the Dialog
                        deletRecordingsDialog.dismiss();
                    }
                });
                // hide the neutral button
                ((TextView)deletRecordingsDialog.findViewById(R.id.customDialogNeutralBtn)).setVisibility(View.INVISIBLE);

                // show the YES/NO Dialog
                showMyDialog(FindMyFriendsBGContactDetails.this, deletRecordingsDialog);
            }
        });

        // show the recordings Dialog
        showMyDialog(FindMyFriendsBGContactDetails.this, recordingsDialog);
    } // end showRecordingsDialog


    // show dialog to set proximity alerts per contact
    public void showProximityDialog(String contactFullName, final String tmpContactEmail)
    {
        // inflate dialog's Layout
        final Dialog setProximityDialog = new Dialog(FindMyFriendsBGContactDetails.this);
        // set the title to be invisible
        setProximityDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // inflate Layout
        setProximityDialog.setContentView(R.layout.custom_dialog_seekbar_layout);
        // set the top image view icon
        ((ImageView)setProximityDialog.findViewById(R.id.customDialogTopImage)).setImageResource(R.drawable.radar_white);
        // set the title view
        String cancelStr="", title ="", message = "";

        // set the text for the views
        if (appLanguage == 1)
        {
            cancelStr = getString(R.string.en_Cancel);
            title = getString(R.string.en_friendListMapViewProximityTitle);
            message = getString(R.string.en_friendListMapViewProximityText1) + " " + contactFullName + " " + getString(R.string.en_friendListMapViewProximityText2);
        }
        // set the text for the views
        else if(appLanguage == 2)
        {
            cancelStr = getString(R.string.el_Cancel);
            title = getString(R.string.el_friendListMapViewProximityTitle);
            message = getString(R.string.el_friendListMapViewProximityText1) + " " + contactFullName + " " + getString(R.string.el_friendListMapViewProximityText2);
        }
        // set the title view
        ((TextView)setProximityDialog.findViewById(R.id.customDialogTitle)).setText(title);
        // set the message view
        ((TextView)setProximityDialog.findViewById(R.id.customDialogMessage)).setText(message);
        // open the DB if it's already closed
        if (db.isOpen() == false)
        {
            db.open();           
        }
        // get old proximity
        int oldRange = Integer.valueOf(db.getCloseContactProximity(tmpContactEmail).split(":")[0]);
        // set text view to get live seekbar's value
        final TextView seekBarValue = (TextView)setProximityDialog.findViewById(R.id.customDialogSeekbarProgress);
        // set text view
        seekBarValue.setText(String.valueOf(oldRange) + " m");
        // get the range seekbar
        final SeekBar rangeSetup = (SeekBar)setProximityDialog.findViewById(R.id.customDialogSeekbar);
        // The max must be raised before setProgress. With the ProgressBar default max of 100, a
        // stored 250 would be clamped to 100. With 5000, the slider covers 0 to 5000 m, and 0
        // means proximity is off.
        rangeSetup.setMax(5000);
        // set progress
        rangeSetup.setProgress(oldRange);
        // set seekbar color
        rangeSetup.getProgressDrawable().setColorFilter(getResources().getColor(R.color.fab_material_blue_500), PorterDuff.Mode.SRC_IN);
        // if Android >= JellyBean
        if (Build.VERSION.SDK_INT >= 16)
        {
            // set seekbar thumb color
            rangeSetup.getThumb().setColorFilter(getResources().getColor(R.color.fab_material_blue_900), PorterDuff.Mode.SRC_IN);
        }
        // set proximity as global variable in order to change it in the onSeekBarChangeListener
        contactsProximity = oldRange;
        // set listener on seekbar to get value
        rangeSetup.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // when seekbar's progress changes
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                // print seekbar's progress
                seekBarValue.setText(String.valueOf(progress) + " m");
                // set proximity
                contactsProximity = progress;
            }

            // when seekbar's touch starts
            @Override
            public void onStartTrackingTouch(SeekBar seekBar)
            {}

            // when seekbar's touch stops
            @Override
            public void onStopTrackingTouch(SeekBar seekBar)
            {}

        });

        // set the button text
        ((TextView)setProximityDialog.findViewById(R.id.customDialogPositiveBtn)).setText("OK".toUpperCase());
        // set the onClickListener
        ((TextView)setProximityDialog.findViewById(R.id.customDialogPositiveBtn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                myLog(tag, 0, "customDialogPositiveBtn button");
                // dismiss the Dialog
                setProximityDialog.dismiss();
                myLog(tag, 0, "rangeSetup.getProgress() = " + rangeSetup.getProgress());

                // open the DB if it's already closed
                if (db.isOpen() == false)
                {
                    db.open();           
                }
                // update proximity value in DB
                db.updateCloseContactProximity(tmpContactEmail, String.valueOf(contactsProximity) + ":" + "-");


                // if contacts's proximity enabled
                if (rangeSetup.getProgress() > 0)
                {
                    // show message to user that contacts's proximity enabled
                    showToastText(getString(R.string.en_friendListMapViewProximityEnabled), getString(R.string.el_friendListMapViewProximityEnabled));
                }
                else // if contacts's proximity disabled
                {			
                    // show message to user that contacts's proximity disabled
                    showToastText(getString(R.string.en_friendListMapViewProximityDisabled), getString(R.string.el_friendListMapViewProximityDisabled));
                }

                // update text
                if (contactsProximity == 0)
                {
                    // check what language is enabled
                    if (appLanguage == 1)
                    {
                        bgContactDetailsProximityText.setText(R.string.en_bgContactDetailsProximity);
                    }
                    else if (appLanguage == 2)
                    {
                        bgContactDetailsProximityText.setText(R.string.el_bgContactDetailsProximity);			
                    }					
                }
                else
                {
                    // check what language is enabled
                    if (appLanguage == 1)
                    {
                        String tmpProximityText = getString(R.string.en_bgContactDetailsProximity) + " \n(" + String.valueOf(contactsProximity) + " m)";
                        bgContactDetailsProximityText.setText(tmpProximityText);
                    }
                    else if (appLanguage == 2)
                    {
                        String tmpProximityText = getString(R.string.el_bgContactDetailsProximity) + " \n(" + String.valueOf(contactsProximity) + " m)";
                        bgContactDetailsProximityText.setText(tmpProximityText);			
                    }
                }
            }
        });

        // set the button text
        ((TextView)setProximityDialog.findViewById(R.id.customDialogNegativeBtn)).setText(cancelStr.toUpperCase());
        // set the onClickListener
        ((TextView)setProximityDialog.findViewById(R.id.customDialogNegativeBtn)).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                myLog(tag, 0, "customDialogNegativeBtn button");
                // dismiss the Dialog
                setProximityDialog.dismiss();
            }
        });

        // hide the neutral button
        ((TextView)setProximityDialog.findViewById(R.id.customDialogNeutralBtn)).setVisibility(View.INVISIBLE);

        // show the proximity Dialog
        showMyDialog(FindMyFriendsBGContactDetails.this, setProximityDialog);
    } // end showProximityDialog method


    // method to show dialogs
    public void showMyDialog(Context mContext, Dialog myDialog)
    {
        // if act instance exists and not finished
        if (((AppCompatActivity) mContext) != null && !((AppCompatActivity) mContext).isFinishing())
        {
            // Activity.isDestroyed exists only from API 17. Older versions rely on the isFinishing
            // check alone before showing the dialog.
            if (Build.VERSION.SDK_INT >= 17)
            {
                // if act instance is not destroyed
                if (!((AppCompatActivity) mContext).isDestroyed())
                {
                    // try to show the Dialog
                    myDialog.show();

                    // Only dialogs whose layout contains customDialogTopImage get the bounce
                    // animation. For other dialogs findViewById returns null and the animation is
                    // skipped.
                    if (myDialog.findViewById(R.id.customDialogTopImage) != null)
                    {
                        // set icon's animation
                        YoYo.with(Techniques.Bounce).duration(1000).playOn(myDialog.findViewById(R.id.customDialogTopImage));
                    }
                }
            }
            else
            {
                // try to show the Dialog
                myDialog.show();

                if (myDialog.findViewById(R.id.customDialogTopImage) != null)
                {
                    // set icon's animation
                    YoYo.with(Techniques.Bounce).duration(1000).playOn(myDialog.findViewById(R.id.customDialogTopImage));
                }
            }
        }
    }

    // force menu overflow to always appear in custom actionbar
    private void forceShowOverFlowMenu()
    {
        try {
            ViewConfiguration config = ViewConfiguration.get(this);
            // This reads the private ViewConfiguration field sHasPermanentMenuKey by reflection.
            // Setting it to false makes the action bar show the overflow menu even on devices with
            // a hardware menu key. If the field does not exist, getDeclaredField throws, the
            // exception is caught, and the default behaviour stays.
            Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
            if (menuKeyField != null) {
                menuKeyField.setAccessible(true);
                menuKeyField.setBoolean(config, false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // fix Snackbar
    public void fixLocationSnackbar(View masterLayout)
    {
        // Both strings stay empty when appLanguage is neither 1 nor 2. The snackbar then shows no
        // message and an empty action.
        String snackBarMsg = "", snackBarButtonTxt = "";

        // set the text for the views
        if (appLanguage == 1)
        {
            snackBarMsg = getString(R.string.en_FmFneedsAccessToLocationSnackBarTitle);
            snackBarButtonTxt = getString(R.string.en_FmFneedsAccessToLocationSnackBarButtonText);
        }
        // set the text for the views
        else if(appLanguage == 2)
        {
            snackBarMsg = getString(R.string.el_FmFneedsAccessToLocationSnackBarTitle);
            snackBarButtonTxt = getString(R.string.el_FmFneedsAccessToLocationSnackBarButtonText);
        }

        // create the indefinite snackbar shown when permissions are missing
        locationPermissionSnackbar = Snackbar.make(masterLayout, "", Snackbar.LENGTH_INDEFINITE)
                .setAction(snackBarButtonTxt, new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // show app's settings to change Location related settings
                        Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", getPackageName(), null));
                        // NEW_TASK opens the system app-details screen in its own task.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                        // finishAffinity closes this activity and those below it in the task with
                        // the same affinity, so returning from settings does not resume this
                        // screen.
                        finishAffinity();
                    }
                });
        // set action button text color
        locationPermissionSnackbar.setActionTextColor(Color.WHITE);
        // get the Snackbar's view
        View snackbarView = locationPermissionSnackbar.getView();
        // set background
        snackbarView.setBackgroundColor(Color.parseColor("#449def"));
        // get the textView inside the Snackbar's view
        TextView textView = (TextView)snackbarView.findViewById(R.id.snackbar_text);
        // set text color
        textView.setTextColor(Color.WHITE);
        // set number of lines
        textView.setMaxLines(5);
        // set text size
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        // set font to textview
        textView.setTypeface(appFonts);
        // set Snackbar text
        locationPermissionSnackbar.setText(snackBarMsg);
    }

    /**
     * Below API 23 this always returns true. On 23+ it returns false at the first denied
     * permission, in the order coarse location, fine location, GET_ACCOUNTS, READ_CONTACTS. Only
     * that first denied permission is logged.
     */
    public boolean checkLocationPermissions()
    {
        boolean result = true;

        // if Android >= 6
        if (Build.VERSION.SDK_INT >= 23)
        {
            // check proper permissions
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_DENIED)
            {
                myLog(tag, 0, "checkPermissions, ACCESS_COARSE_LOCATION = false");
                result = false;
            }
            else if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_DENIED)
            {
                myLog(tag, 0, "checkPermissions, ACCESS_FINE_LOCATION = false");
                result = false;
            }
            else if (ContextCompat.checkSelfPermission(this, Manifest.permission.GET_ACCOUNTS) == PackageManager.PERMISSION_DENIED)
            {
                myLog(tag, 0, "checkPermissions, GET_ACCOUNTS = false");
                result = false;
            }
            else if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_DENIED)
            {
                myLog(tag, 0, "checkPermissions, READ_CONTACTS = false");
                result = false;
            }
        }

        return result;
    }

    // show shortcuts dialog
    public void showShortcutsDialog()
    {
        myLog(tag, 0, "create shortcut");
        // inflate dialog's Layout
        final Dialog createShortcutsDialog = new Dialog(FindMyFriendsBGContactDetails.this);
        // set the title to be invisible
        createShortcutsDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // inflate Layout
        createShortcutsDialog.setContentView(R.layout.custom_dialog_layout);
        // set the top image view icon
        ((ImageView)createShortcutsDialog.findViewById(R.id.customDialogTopImage)).setImageResource(R.drawable.shortcut_white);
        // set the text for the views
        String homescreenBtn="", notificationBtn ="", title = "", message = "";
        // set the text for the views
        if (appLanguage == 1)
        {
            // get text for homescreen btn
            homescreenBtn = getString(R.string.en_createShortcutHome);
            // get text for notification btn
            notificationBtn = getString(R.string.en_createShortcutNotification);
            // get title text
            title = getString(R.string.en_createShortcutTitle);
            // get message text
            message = getString(R.string.en_createShortcutText);
        }
        // set the text for the views
        else if(appLanguage == 2)
        {
            // get text for homescreen btn
            homescreenBtn = getString(R.string.el_createShortcutHome);
            // get text for notification btn
            notificationBtn = getString(R.string.el_createShortcutNotification);
            // get title text
            title = getString(R.string.el_createShortcutTitle);
            // get message text
            message = getString(R.string.el_createShortcutText);
        }
        // set the title view
        ((TextView)createShortcutsDialog.findViewById(R.id.customDialogTitle)).setText(title);
        // set the message view
        ((TextView)createShortcutsDialog.findViewById(R.id.customDialogMessage)).setText(message);

        // set the button text
        ((TextView)createShortcutsDialog.findViewById(R.id.customDialogPositiveBtn)).setText(homescreenBtn.toUpperCase());
        // set the onClickListener
        ((TextView)createShortcutsDialog.findViewById(R.id.customDialogPositiveBtn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                myLog(tag, 0, "customDialogPositiveBtn button");
                // dismiss the Dialog
                createShortcutsDialog.dismiss();
                // create and show PD
                final Dialog tmpDialog = createAndShowPD();

                // The overlay bitmap is built off the UI thread. Every view, dialog and broadcast
                // step afterwards is posted back with runOnUiThread, because views may only be
                // touched on the UI thread.
                Runnable createShortcutRunnable = new Runnable()
                {
                    public void run()
                    {
                        // get shortcut icon
                        final Bitmap shortcutPhoto = overlay(contactPhoto, BitmapFactory.decodeResource(FindMyFriendsBGContactDetails.this.getResources(), R.drawable.app_icon_notification));

                        runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                // scaled shortcut icon
                                Bitmap scaledShortcutPhoto;
                                // if shortcutPhoto is not null
                                if (shortcutPhoto != null)
                                {
                                    // scale photo
                                    scaledShortcutPhoto = Bitmap.createScaledBitmap(shortcutPhoto, 128, 128, true);
                                }
                                // use app's default icon
                                else
                                {
                                    // use app's default icon
                                    scaledShortcutPhoto = BitmapFactory.decodeResource(FindMyFriendsBGContactDetails.this.getResources(), R.drawable.app_icon);
                                }

                                // get shortcut's intent
                                Intent shortcutNotificationIntent = new Intent(getApplicationContext(), FindMyFriendsShortcutActivity.class);
                                shortcutNotificationIntent.setAction(Intent.ACTION_MAIN);
                                shortcutNotificationIntent.putExtra("closeContactEmail", tmpContactEmail);

                                // get shortcut class intent to add to home screen
                                Intent installShortcutIntent = new Intent();
                                installShortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutNotificationIntent);
                                installShortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, tmpContactNickname);
                                installShortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON, scaledShortcutPhoto);
                                // The home-screen shortcut is requested by broadcasting the
                                // launcher's INSTALL_SHORTCUT action. The extras carry the intent
                                // to launch, the label and the icon.
                                installShortcutIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
                                // add shortcut to home screen
                                getApplicationContext().sendBroadcast(installShortcutIntent);

                                // The non-cancellable progress dialog is dismissed only after the
                                // broadcast has been sent.
                                tmpDialog.dismiss();
                                showToastText(getString(R.string.en_bgContactsShortcutCreated), getString(R.string.el_bgContactsShortcutCreated));
                            }
                        });
                    }
                };
                Thread createShortcutThread = new Thread(createShortcutRunnable);
                createShortcutThread.start();
            }
        });

        // set the button text
        ((TextView)createShortcutsDialog.findViewById(R.id.customDialogNegativeBtn)).setText(notificationBtn.toUpperCase());
        // set the onClickListener
        ((TextView)createShortcutsDialog.findViewById(R.id.customDialogNegativeBtn)).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                myLog(tag, 0, "customDialogNegativeBtn button");
                // dismiss the Dialog
                createShortcutsDialog.dismiss();
                // create and show PD
                final Dialog tmpDialog = createAndShowPD();

                Runnable createShortcutRunnable = new Runnable()
                {
                    public void run()
                    {
                        // get shortcut icon
                        final Bitmap overlaidPhoto = overlay(contactPhoto, BitmapFactory.decodeResource(FindMyFriendsBGContactDetails.this.getResources(), R.drawable.app_icon_notification));
                        // use app's default icon when there is no contact photo
                        final Bitmap shortcutPhoto = overlaidPhoto != null ? overlaidPhoto : BitmapFactory.decodeResource(FindMyFriendsBGContactDetails.this.getResources(), R.drawable.app_icon);

                        runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                // check if user already has a ShortcutToNotification
                                int tmpShortcutToNotification = userSettings.getInt("shortcutToNotificationId", 0);
                                // if shortcut to Notification does not exist
                                if (tmpShortcutToNotification == 0)
                                {
                                    // add new shortcut to notification
                                    createShortcutToNotification(tmpContactEmail, tmpContactNickname, shortcutPhoto, tmpDialog);
                                }
                                // do you want to replace shortcut ?
                                else
                                {
                                    // create notification shortcut change
                                    AlertDialog replaceShortcutsDialog = new AlertDialog.Builder(FindMyFriendsBGContactDetails.this, R.style.AppCompatAlertDialogStyle).create();
                                    // set dialog's icon
                                    replaceShortcutsDialog.setIcon(R.drawable.shortcut_white);
                                    // dialog's YES/NO triggers
                                    String yeStr="", noStr = "";

                                    // set the text for the views
                                    if (appLanguage == 1)
                                    {
                                        // get Yes/NO string
                                        yeStr = getString(R.string.en_yes);
                                        noStr = getString(R.string.en_no);
                                        // set Dialog's title
                                        replaceShortcutsDialog.setTitle(getString(R.string.en_createReplaceShortcutTitle));
                                        // set Dialog's Message
                                        replaceShortcutsDialog.setMessage(getString(R.string.en_createReplaceShortcutText) + " " + tmpContactNickname + "?");
                                    }
                                    // set the text for the views
                                    else if(appLanguage == 2)
                                    {
                                        // get Yes/NO string
                                        yeStr = getString(R.string.el_yes);
                                        noStr = getString(R.string.el_no);
                                        // set Dialog's title
                                        replaceShortcutsDialog.setTitle(getString(R.string.el_createReplaceShortcutTitle));
                                        // set Dialog's Message
                                        replaceShortcutsDialog.setMessage(getString(R.string.el_createReplaceShortcutText) + " " + tmpContactNickname + ";");
                                    }

                                    // Accepting goes through createShortcutToNotification. That
                                    // cancels the previous notification and dismisses the progress
                                    // dialog.
                                    replaceShortcutsDialog.setButton(AlertDialog.BUTTON_POSITIVE, yeStr, new DialogInterface.OnClickListener()
                                    {
                                        public void onClick(DialogInterface dialog, int which)
                                        {
                                            createShortcutToNotification(tmpContactEmail, tmpContactNickname, shortcutPhoto, tmpDialog);
                                        } // End of onClick(DialogInterface dialog, int whichButton)
                                    }); //End of alert.setButton
                                    // Declining must still dismiss the progress dialog, which
                                    // cannot be closed by back or outside taps.
                                    replaceShortcutsDialog.setButton(AlertDialog.BUTTON_NEGATIVE, noStr, new DialogInterface.OnClickListener()
                                    {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which)
                                        {
                                            // stop progress dialog
                                            tmpDialog.dismiss();
                                        } // End of onClick(DialogInterface dialog, int whichButton)
                                    }); //End of alert.setButton
                                    // show dialog
                                    replaceShortcutsDialog.show();

                                    // show Dialog using another method
                                    showMyDialog(FindMyFriendsBGContactDetails.this , replaceShortcutsDialog);
                                } // end else of if Shortcut to notification exists
                            }
                        });
                    }
                };
                Thread createShortcutThread = new Thread(createShortcutRunnable);
                createShortcutThread.start();
            }
        });

        // hide the neutral button
        ((TextView) createShortcutsDialog.findViewById(R.id.customDialogNeutralBtn)).setVisibility(View.INVISIBLE);

        // show the shortcuts Dialog
        showMyDialog(FindMyFriendsBGContactDetails.this , createShortcutsDialog);
    } // end showShortcutsDialog

    /**
     * Overlay bitmaps
     */
    private Bitmap overlay(Bitmap bmp1, Bitmap bmp2)
    {
        // The result takes the size and config of bmp1. bmp2 is drawn unscaled at the top-left
        // corner over bmp1, and any part beyond bmp1's bounds is cut off.
        if (bmp1 == null)
        {
            return null;
        }
        Bitmap bmOverlay = Bitmap.createBitmap(bmp1.getWidth(), bmp1.getHeight(), bmp1.getConfig());
        Canvas canvas = new Canvas(bmOverlay);
        canvas.drawBitmap(bmp1, new Matrix(), null);
        canvas.drawBitmap(bmp2, new Matrix(), null);
        return bmOverlay;
    }

    // fix ProgressDialog
    public ProgressDialog fixMyProgressDialog(Context mContext)
    {
        ProgressDialog mProgressDialog ;
        // if Android >= LOLLIPOP
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            // return normal PD
            mProgressDialog = new ProgressDialog(mContext, R.style.AppCompatAlertDialogStyle);
        }
        else
        {
            // return old fashioned PD
            mProgressDialog = new ProgressDialog(mContext);
        }

        return mProgressDialog;

    }

    /**
     * This posts one ongoing notification that opens FindMyFriendsShortcutActivity for the given
     * contact and first cancels the previous one. It also dismisses tmpDialog. shortcutPhoto must
     * not be null, because it is scaled without a check. The large icon is a 32 dp square per
     * density bucket: 24 px at 120 dpi (32*120/160), 32 px at 160, 48 px at 240, and 64 px for any
     * other density.
     */
    public void createShortcutToNotification(String tmpContactEmail, String tmpContactNickname, Bitmap shortcutPhoto, Dialog tmpDialog)
    {
        // get Notification Manager
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // create the Intent to trigger if Notification clicked
        Intent shortcutNotificationIntent = new Intent(getApplicationContext(), FindMyFriendsShortcutActivity.class);
        shortcutNotificationIntent.setAction(Intent.ACTION_MAIN);
        // Both PendingIntents below use request code 0 but target different activities, so they
        // stay distinct. FLAG_UPDATE_CURRENT replaces the extras of an existing matching
        // PendingIntent, so the notification opens the most recently chosen contact's email.
        shortcutNotificationIntent.putExtra("closeContactEmail", tmpContactEmail);
        // create the PendingIntent that will be executed when the Notification is clicked
        PendingIntent shortcutPendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, shortcutNotificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // create the Intent to trigger if the remove action is clicked
        Intent cancelShortcutNotificationIntent = new Intent(getApplicationContext(), FindMyFriendsRemoveNotificationShortcutActivity.class);
        // create the PendingIntent that will be executed when the remove action is clicked
        PendingIntent cancelShortcutNotificationPendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, cancelShortcutNotificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // create the NotificationBuilder for the contact's shortcut
        final NotificationCompat.Builder mContactShortcutNotificationBuilder = new NotificationCompat.Builder(this);
        // set the Small Icon
        mContactShortcutNotificationBuilder.setSmallIcon(R.drawable.app_icon_notification);

        // Make this notification ongoing so it can't be dismissed by the user
        mContactShortcutNotificationBuilder.setOngoing(true);

        // set notification button text
        String tmpRemoveShortcutStr = "";
        // With a language value other than 1 or 2, the remove action is added with an empty label.
        if (appLanguage == 1)
        {
            // set Notification button's text
            tmpRemoveShortcutStr = getString(R.string.en_settingsRemoveNotificationShortcut);
        }
        // if app language greek
        else if (appLanguage == 2)
        {
            // set Notification button's text
            tmpRemoveShortcutStr = getString(R.string.el_settingsRemoveNotificationShortcut);
        }

        // add action button
        mContactShortcutNotificationBuilder.addAction(R.drawable.close_box_red, tmpRemoveShortcutStr ,cancelShortcutNotificationPendingIntent);

        // scale shortcut icon depending on density
        Bitmap scaledShortcutPhoto;
        // if devise density is 120 (ldpi)
        if  (densityDpi == 120)
        {
            // scale photo
            scaledShortcutPhoto = Bitmap.createScaledBitmap(shortcutPhoto, 24, 24, true);
        }
        // density is 160 (mdpi)
        else if (densityDpi == 160)
        {
            // scale photo
            scaledShortcutPhoto = Bitmap.createScaledBitmap(shortcutPhoto, 32, 32, true);
        }
        // density is 240 (hdpi)
        else if(densityDpi == 240)
        {
            // scale photo
            scaledShortcutPhoto = Bitmap.createScaledBitmap(shortcutPhoto, 48, 48, true);
        }
        // any other density
        else
        {
            // scale photo
            scaledShortcutPhoto = Bitmap.createScaledBitmap(shortcutPhoto, 64, 64, true);
        }

        // set the icon if not null
        if (scaledShortcutPhoto != null)
        {
            // set the Large Icon
            mContactShortcutNotificationBuilder.setLargeIcon(scaledShortcutPhoto);
        }
        // set the Title
        mContactShortcutNotificationBuilder.setContentTitle("Find My Friends");
        // set the Text which represents the contact's nickname
        mContactShortcutNotificationBuilder.setContentText(tmpContactNickname);

        mContactShortcutNotificationBuilder.setContentIntent(shortcutPendingIntent);

        // if shortcutToNotificationId exists, delete it
        if (userSettings.contains("shortcutToNotificationId"))
        {
            // delete shortcut
            mNotificationManager.cancel(userSettings.getInt("shortcutToNotificationId", 0));
        }

        // create new shortcutToNotificationId
        int shortcutToNotificationId= (int)System.currentTimeMillis();
        // save new one
        userSettingsEditor.putInt("shortcutToNotificationId", shortcutToNotificationId);
        // save shortcutToNotificationCloseContactEmail
        userSettingsEditor.putString("shortcutToNotificationCloseContactEmail", tmpContactEmail);
        // The new id and email are committed synchronously before notify. The next call then finds
        // this id and cancels this notification first, so at most one shortcut notification is
        // tracked. A stored id of 0 is read elsewhere as "no notification shortcut".
        userSettingsEditor.commit();

        // show the notification
        mNotificationManager.notify(shortcutToNotificationId, mContactShortcutNotificationBuilder.build());

        // stop progress dialog
        tmpDialog.dismiss();

        showToastText(getString(R.string.en_bgContactsShortcutCreated), getString(R.string.el_bgContactsShortcutCreated));

    }

    // logging is disabled
    public void myLog(String myTag, int verbose, String msg)
    {
    }


	//check if there is internet connection
	public boolean checkInternetConnection()
	{
		boolean result = false;
		// getNetworkInfo gives null for a network type the device lacks, for example no mobile
		// radio. Calling isAvailable on that null lands in the catch and counts as no connection.
		try
		{
			ConnectivityManager cm = (ConnectivityManager) FindMyFriendsBGContactDetails.this.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo networkInfoWifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			NetworkInfo networkInfoMobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			
			// A network must be both available and connected for the result to be true. Available
			// but not connected gives false.
			if (networkInfoWifi.isAvailable() || networkInfoMobile.isAvailable() ) 
			{
			  //internet connection available
			  // check if available network is connected
			  if (networkInfoWifi.isConnected() || networkInfoMobile.isConnected() )
			  {
				 // if wifi or mobile data is connected
			    result = true;
			  }
			  // no connection to any network 
			  else
			  {	
				 result = false;
				Log.e(tag, "no internet available 2");
			  }
			}
			// no connection to network adapter
			else 
			{
				Log.e(tag, "no internet available 1");
				result = false;
			}
		}
		catch(NullPointerException e)
		{
			Log.e(tag, "no internet available 3");
			result = false;
		}
		return result;
	} // end method
	
	// show my ProgressDialog
	public Dialog createAndShowPD()
	{
		// create progress dialog
		final Dialog createShortcutPD = new Dialog(FindMyFriendsBGContactDetails.this);
		// set the title to be invisible
		createShortcutPD.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// inflate Layout
		createShortcutPD.setContentView(R.layout.custom_dialog_layout);
		// set the text for the views
		String title = "", message = "";
		// set the text for the views
		if (appLanguage == 1)
		{
			// getString for title
			title = getString(R.string.en_WaitForLocationFix2);
			// getString for message
			message = getString(R.string.en_bgContactsCreatingShortcut);
		}
		// set the text for the views
		else if(appLanguage == 2)
		{
			// getString for title
			title = getString(R.string.el_WaitForLocationFix2);
			// getString for message
			message = getString(R.string.el_bgContactsCreatingShortcut);
		}	
		// set not to be cancellable
		createShortcutPD.setCancelable(false);
		// set cancel listener
		createShortcutPD.setOnCancelListener(new DialogInterface.OnCancelListener() 
		{
		    @Override
		    public void onCancel(DialogInterface dialog) 
		    {
		    	// dismiss PD
		    	createShortcutPD.dismiss();
		    }
		});
		// set the top image view icon
        ((ImageView)createShortcutPD.findViewById(R.id.customDialogTopImage)).setImageResource(R.drawable.attention);
		// set the title view
		((TextView)createShortcutPD.findViewById(R.id.customDialogTitle)).setText(title);
		// set the message view
		((TextView)createShortcutPD.findViewById(R.id.customDialogMessage)).setText(message);
		// show the progress Dialog
		showMyDialog(FindMyFriendsBGContactDetails.this, createShortcutPD);
		// The caller owns the returned dialog and must dismiss it. Because it is not cancellable,
		// back presses and outside taps leave it open.
		return createShortcutPD;
	}
} // end FindMyFriendsBGContactDetails
