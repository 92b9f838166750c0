package com.renvodex.findmyfriends;

import android.Manifest;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.github.clans.fab.FloatingActionButton;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.plus.PlusOneButton;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Random;

@SuppressWarnings("deprecation")
public class FindMyFriendsChatReplyActivity extends AppCompatActivity {

    String tag = "FindMyFriendsChatReplyActivity";
    //Language - 1:English, 2:Greek
    int appLanguage = 1;
    boolean deviceIsTablet = false;
    /**
     * Stays 0 until set; getEmailPicture treats 0 like any unlisted density.
     */
    int densityDpi = 0;
    EditText chatLocationNameEditTextView;
    @SuppressWarnings("FieldCanBeLocal")
    Typeface appFonts;
    FindMyFriendsDBAdapter db;
    Marker locationToSend;
    Random chatIdsGenerator;
    Snackbar locationPermissionSnackbar;
    ArrayList<String> stickerNames = new ArrayList<>();
    ArrayList<Integer> stickerIds = new ArrayList<>();
    /**
     * Names and ids are appended in pairs, so the same index in both lists refers to one sticker.
     * Calling this twice duplicates every entry.
     */
    public void fixAllStickers(){
        stickerNames.add("sticker_good_morning");
        stickerIds.add(R.drawable.sticker_good_morning);
        stickerNames.add("sticker_sweet_dreams");
        stickerIds.add(R.drawable.sticker_sweet_dreams);
        stickerNames.add("sticker_miss_you");
        stickerIds.add(R.drawable.sticker_miss_you);
        stickerNames.add("sticker_flower");
        stickerIds.add(R.drawable.sticker_flower);
        stickerNames.add("sticker_call_me");
        stickerIds.add(R.drawable.sticker_call_me);
        stickerNames.add("sticker_yes");
        stickerIds.add(R.drawable.sticker_yes);
        stickerNames.add("sticker_no");
        stickerIds.add(R.drawable.sticker_no);
        stickerNames.add("sticker_love");
        stickerIds.add(R.drawable.sticker_love);
        stickerNames.add("sticker_burger");
        stickerIds.add(R.drawable.sticker_burger);
        stickerNames.add("sticker_banana");
        stickerIds.add(R.drawable.sticker_banana);
        stickerNames.add("sticker_cool");
        stickerIds.add(R.drawable.sticker_cool);
        stickerNames.add("sticker_coffee");
        stickerIds.add(R.drawable.sticker_coffee);
        stickerNames.add("sticker_ice_cream");
        stickerIds.add(R.drawable.sticker_ice_cream);
        stickerNames.add("sticker_lol");
        stickerIds.add(R.drawable.sticker_lol);
        stickerNames.add("sticker_pizza");
        stickerIds.add(R.drawable.sticker_pizza);
        stickerNames.add("sticker_hi_there");
        stickerIds.add(R.drawable.sticker_hi_there);
        stickerNames.add("sticker_drink");
        stickerIds.add(R.drawable.sticker_drink);
        stickerNames.add("sticker_bye");
        stickerIds.add(R.drawable.sticker_bye);
    }
    /**
     * Draws until the value is strictly positive, so the result is in 1..Integer.MAX_VALUE and
     * never zero. About half of all draws are rejected. chatIdsGenerator must be set before this
     * is called.
     */
    public int getRandomId(){
        int chatIdToAck;
        while(true){
            chatIdToAck = chatIdsGenerator.nextInt();
            if ( chatIdToAck > 0){
                return chatIdToAck;
            }
        }
    }
    /**
     * Masks the image to a circle in two passes. The first keeps only pixels inside a circle of
     * radius width/2. The second copies that onto a canvas 8 px larger, clips to a circle of half
     * the shorter side, and strokes a 3 px white ring. For example, a 100x100 input gives a
     * 108x108 output with centre 54,54 and radius 50.
     */
    public Bitmap roundedBitmap(Bitmap bitmapimg) {
        int widthLight, heightLight;
        widthLight = bitmapimg.getWidth();
        heightLight = bitmapimg.getHeight();
        Bitmap bmpWithBorder = Bitmap.createBitmap(widthLight, heightLight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmpWithBorder);
        Paint paint = new Paint();
        Rect rect = new Rect(0, 0, bitmapimg.getWidth(), bitmapimg.getHeight());
        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(0xff424242);
        canvas.drawCircle(bitmapimg.getWidth() / 2, bitmapimg.getHeight() / 2, bitmapimg.getWidth() / 2, paint);
        // SRC_IN keeps source pixels only where the circle was already drawn, so the circle must
        // be on the canvas before this mode is set.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmapimg, rect, rect, paint);
        //Circular crop with a white border
        int w = bmpWithBorder.getWidth();
        int h = bmpWithBorder.getHeight();
        int radius;
        if (h > w) {
            radius = w / 2;
        } else {
            radius = h / 2;
        }
        Bitmap output = Bitmap.createBitmap(w + 8, h + 8, Bitmap.Config.ARGB_8888);
        Paint p = new Paint();
        p.setAntiAlias(true);
        Canvas c = new Canvas(output);
        c.drawARGB(0, 0, 0, 0);
        p.setStyle(Paint.Style.FILL);
        // Offsets of 4 centre the circle inside the 4 px margin added on each side of the output.
        c.drawCircle((w / 2) + 4, (h / 2) + 4, radius, p);
        p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        c.drawBitmap(bmpWithBorder, 4, 4, p);
        // The mode is cleared before drawing the ring; with SRC_IN still set, the stroke would
        // show only over pixels already present.
        p.setXfermode(null);
        p.setStyle(Paint.Style.STROKE);
        p.setColor(Color.WHITE);
        p.setStrokeWidth(3);
        c.drawCircle((w / 2) + 4, (h / 2) + 4, radius, p);
        return output;
    }

    /**
     * One pulse: grows to 107% over 750 ms, then shrinks back over 750 ms. The four-argument
     * ScaleAnimation pivots at the top-left corner, so the view grows toward the bottom-right.
     */
    public void animateSticker(final ImageButton sticker){
        ScaleAnimation growAnim = new ScaleAnimation(1.0f,1.07f,1.0f,1.07f);
        final ScaleAnimation shrinkAnim = new ScaleAnimation(1.07f,1.0f,1.07f,1.0f);
        growAnim.setDuration(750);
        shrinkAnim.setDuration(750);
        sticker.setAnimation(growAnim);
        growAnim.start();
        growAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {}
            @Override
            public void onAnimationRepeat(Animation animation) {}
            @Override
            public void onAnimationEnd(Animation animation) {
                //Animate Shrink
                sticker.setAnimation(shrinkAnim);
                shrinkAnim.start();
            }
        });
    }
    /**
     * Same single 1.5 s pulse as animateSticker, applied to a message layout.
     */
    public void animateLinearLayout(final LinearLayout messageLayout) {
        ScaleAnimation growAnim = new ScaleAnimation(1.0f, 1.07f, 1.0f, 1.07f);
        final ScaleAnimation shrinkAnim = new ScaleAnimation(1.07f, 1.0f, 1.07f, 1.0f);
        growAnim.setDuration(750);
        shrinkAnim.setDuration(750);
        messageLayout.setAnimation(growAnim);
        growAnim.start();
        growAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                //Animate Shrink
                messageLayout.setAnimation(shrinkAnim);
                shrinkAnim.start();
            }
        });
    }
    @SuppressWarnings("ConstantConditions")
    public void showShareDialog() {
        final Dialog inviteDialog = new Dialog(this);
        inviteDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        inviteDialog.setContentView(R.layout.custom_dialog_fabs_layout);
        //Top Image
        ImageView topImage = (ImageView) inviteDialog.findViewById(R.id.customDialogTopImage);
        topImage.setImageResource(R.drawable.share_white);
        //Title
        String title = "";
        // The title stays empty if appLanguage is neither 1 nor 2.
        if(appLanguage == 1){
            title = getString(R.string.en_appShareLocationTitle);
        } else if (appLanguage == 2){
            title = getString(R.string.el_appShareLocationTitle);
        }
        TextView tvTitle = (TextView) inviteDialog.findViewById(R.id.customDialogTitle);
        tvTitle.setText(title);
        //FAB 1(Email)
        FloatingActionButton emailOptionIcon = (FloatingActionButton) inviteDialog.findViewById(R.id.customDialogBtn1);
        emailOptionIcon.setColorNormal(getResources().getColor(R.color.fab_material_orange_500));
        emailOptionIcon.setColorPressed(getResources().getColor(R.color.fab_material_orange_900));
        if(!deviceIsTablet){
            emailOptionIcon.setImageResource(R.drawable.email_mini);
            emailOptionIcon.setButtonSize(FloatingActionButton.SIZE_MINI);
        } else {
            emailOptionIcon.setImageResource(R.drawable.email);
            emailOptionIcon.setButtonSize(FloatingActionButton.SIZE_NORMAL);
        }
        emailOptionIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                emailInvitation();
            }
        });
        //FAB 2(SMS)
        FloatingActionButton smsIcon = (FloatingActionButton) inviteDialog.findViewById(R.id.customDialogBtn2);
        smsIcon.setColorNormal(getResources().getColor(R.color.fab_material_green_500));
        smsIcon.setColorPressed(getResources().getColor(R.color.fab_material_green_900));
        if(!deviceIsTablet){
            smsIcon.setImageResource(R.drawable.sms_mini);
            smsIcon.setButtonSize(FloatingActionButton.SIZE_MINI);
        } else {
            smsIcon.setImageResource(R.drawable.sms);
            smsIcon.setButtonSize(FloatingActionButton.SIZE_NORMAL);
        }
        smsIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only a missing SMS app is caught here; locationToSend and
                // chatLocationNameEditTextView must be set before the button is pressed.
                try {
                    // The link has the form q=lat,lon(name), e.g. q=37.98,23.72(Home). The typed
                    // name is inserted as entered.
                    String locationLink = "http://maps.google.com/maps?q=" + locationToSend.getPosition().latitude + "," +
                            locationToSend.getPosition().longitude + "(" + chatLocationNameEditTextView.getText().toString() + ")";
                    Uri sms_uri = Uri.parse("smsto:");
                    Intent intent = new Intent(Intent.ACTION_SENDTO, sms_uri);
                    intent.putExtra("sms_body", locationLink + "\n\nExample Studio Applications" +
                            "\nGoogle play link:\nhttps://play.google.com/store/apps/details?id=com.example.findmyfriends" +
                            "\nwebsite link:\nexamplestudio.example");
                    startActivity(intent);
                } catch (ActivityNotFoundException ex) {
                    myLog(tag,2,"SMS, ActivityNotFoundException");
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showToastText(getString(R.string.en_noSMSApp), getString(R.string.el_noSMSApp));
                        }
                    });
                }
            }
        });
        //FAB 3
        FloatingActionButton extraBtnIcon1 = (FloatingActionButton) inviteDialog.findViewById(R.id.customDialogBtn3);
        // INVISIBLE rather than GONE, so the unused buttons still take up their space in the
        // dialog layout.
        extraBtnIcon1.setVisibility(View.INVISIBLE);
        //FAB4
        FloatingActionButton extraBtnIcon2 = (FloatingActionButton) inviteDialog.findViewById(R.id.customDialogBtn4);
        extraBtnIcon2.setVisibility(View.INVISIBLE);
        //Plus One
        PlusOneButton plusOneBtn =  (PlusOneButton) inviteDialog.findViewById(R.id.customDialogPlusOneBtn);
        plusOneBtn.setVisibility(View.INVISIBLE);
        //Show Dialog
        showMyDialog(this, inviteDialog);
    }
    /**
     * Nothing is started when appLanguage is neither 1 nor 2. message/rfc822 limits the chooser to
     * apps that handle email, and locationToSend must be set before this is called.
     */
    public void emailInvitation(){
        final Intent i = new Intent(Intent.ACTION_SEND);
        String locationLink = "http://maps.google.com/maps?q=" + locationToSend.getPosition().latitude + "," +
                locationToSend.getPosition().longitude + "(" + chatLocationNameEditTextView.getText().toString() + ")";
        i.setType("message/rfc822");
        i.putExtra(android.content.Intent.EXTRA_EMAIL, "");
        if(appLanguage ==1){
            i.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.en_chatLocationEmailSubject));
            i.putExtra(android.content.Intent.EXTRA_TEXT, locationLink + "\n\nExample Studio Applications" +
                    "\nGoogle play link:\nhttps://play.google.com/store/apps/details?id=com.example.findmyfriends" +
                    "\nwebsite link:\nexamplestudio.example");
            startActivity(Intent.createChooser(i, getString(R.string.en_settingsChooseEmailApp)));
        } else if(appLanguage == 2){
            i.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.el_chatLocationEmailSubject));
            i.putExtra(android.content.Intent.EXTRA_TEXT, locationLink + "\n\nExample Studio Applications" +
                    "\nGoogle play link:\nhttps://play.google.com/store/apps/details?id=com.example.findmyfriends" +
                    "\nwebsite link:\nexamplestudio.example");
            startActivity(Intent.createChooser(i, getString(R.string.el_settingsChooseEmailApp)));
        }
    }
    /**
     * Opens the database if it is closed and leaves it open afterwards; db must not be null.
     */
    public boolean contactIsCloseContact(String name){
        if(!db.isOpen()){
            db.open();
        }
        return db.checkIfCloseContactExistsByName(name);
    }

    /**
     * Shows the dialog only while the activity is alive, because showing it on a finishing or
     * destroyed activity throws. isDestroyed() exists only from API 17, hence the version split.
     * mContext must be an AppCompatActivity or the cast throws. The bounce starts after show() so
     * the top image is already attached.
     */
    public void showMyDialog(Context mContext, Dialog myDialog) {
        if((AppCompatActivity) mContext != null && !((AppCompatActivity) mContext).isFinishing()){
            if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN_MR1){
                if (!((AppCompatActivity) mContext).isDestroyed()){
                    myDialog.show();
                    YoYo.with(Techniques.Bounce).duration(1000).playOn(myDialog.findViewById(R.id.customDialogTopImage));
                }
            } else {
                myDialog.show();
                YoYo.with(Techniques.Bounce).duration(1000).playOn(myDialog.findViewById(R.id.customDialogTopImage));
            }
        }
    }
    /**
     * Returns false as soon as any of the four permissions is denied, and logs only that first
     * one. Below API 23 permissions are granted at install, so the result is always true there.
     */
    public boolean checkLocationPermissions(){
        boolean locationServiceIsRunning;
        locationServiceIsRunning = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_DENIED) {
                myLog(tag, 0, "checkPermissions, ACCESS_COARSE_LOCATION = false");
                locationServiceIsRunning = false;
            } else if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_DENIED) {
                myLog(tag, 0, "checkPermissions, ACCESS_FINE_LOCATION = false");
                locationServiceIsRunning = false;
            } else if (ContextCompat.checkSelfPermission(this, Manifest.permission.GET_ACCOUNTS) == PackageManager.PERMISSION_DENIED) {
                myLog(tag, 0, "checkPermissions, GET_ACCOUNTS = false");
                locationServiceIsRunning = false;
            } else if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_DENIED) {
                myLog(tag, 0, "checkPermissions, READ_CONTACTS = false");
                locationServiceIsRunning = false;
            }
        }
        return locationServiceIsRunning;
    }
    /**
     * Builds the snackbar but does not show it; the caller must call show(). LENGTH_INDEFINITE
     * keeps it up until it is dismissed.
     */
    public void fixLocationSnackbar(View masterLayout){
        String snackBarMsg = "";
        String snackBarButtonTxt = "";
        if(appLanguage == 1){
            snackBarMsg = getString(R.string.en_FmFneedsAccessToLocationSnackBarTitle);
            snackBarButtonTxt = getString(R.string.en_FmFneedsAccessToLocationSnackBarButtonText);
        } else if (appLanguage == 2){
            snackBarMsg = getString(R.string.el_FmFneedsAccessToLocationSnackBarTitle);
            snackBarButtonTxt = getString(R.string.el_FmFneedsAccessToLocationSnackBarButtonText);
        }
        locationPermissionSnackbar = Snackbar.make(masterLayout,"",Snackbar.LENGTH_INDEFINITE);
        locationPermissionSnackbar.setAction(snackBarButtonTxt, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens this app's system settings page in a new task, then finishAffinity()
                // closes this task's activities, so the user comes back by relaunching the app
                // after changing permissions.
                Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", getPackageName(), null));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finishAffinity();
            }
        });
        locationPermissionSnackbar.setActionTextColor(Color.WHITE);
        View snackbarView = locationPermissionSnackbar.getView();
        snackbarView.setBackgroundColor(Color.parseColor("#449def"));
        TextView textView = (TextView) snackbarView.findViewById(R.id.snackbar_text);
        textView.setTextColor(Color.WHITE);
        // Up to 5 lines so a long permission message is not cut off; the text is set after
        // styling.
        textView.setMaxLines(5);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        textView.setTypeface(appFonts);
        locationPermissionSnackbar.setText(snackBarMsg);
    }
    /**
     * Does nothing; callers in this class pass 0 for permission checks and 2 for caught errors.
     */
    public void myLog(String myTag, int messageNum, String message) {
    }
    /**
     * Loads a photo from a content URI and crops it to a size set by screen density: 120 gives 64,
     * 160 gives 96, 240 gives 128, and any other density, including an unset 0, gives 160. On a
     * NullPointerException or IOException the bundled phone_photo drawable is returned instead.
     */
    public Bitmap getEmailPicture(String tmpImageURL){
        Bitmap emailUserPhoto;
        try {
            //Decodes the stream to a bitmap object
            InputStream photo_stream = getContentResolver().openInputStream(Uri.parse(tmpImageURL));
            BufferedInputStream buf = new BufferedInputStream(photo_stream);
            emailUserPhoto = BitmapFactory.decodeStream(buf);
            //Close the streams
            photo_stream.close();
            buf.close();
            //Crops The Bitmap, To The Center
            if(densityDpi==120){
                emailUserPhoto = cropBitmapFromCenter(64,emailUserPhoto);
            } else if(densityDpi==160){
                emailUserPhoto = cropBitmapFromCenter(96,emailUserPhoto);
            } else if(densityDpi==240){
                emailUserPhoto = cropBitmapFromCenter(128,emailUserPhoto);
            } else {
                //Default size for all other densities
                emailUserPhoto = cropBitmapFromCenter(160,emailUserPhoto);
            }
            return emailUserPhoto;
        } catch (NullPointerException e) {
            e.printStackTrace();
            myLog(tag, 2, "getEmailPicture, NullPointerException");
        } catch (IOException e) {
            e.printStackTrace();
            myLog(tag,2,"getEmailPicture, IOException");
        }
        //Default Image If An Error Occurred...
        return BitmapFactory.decodeResource(getResources(), R.drawable.phone_photo);
    }
}
