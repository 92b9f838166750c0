package com.renvodex.findmyfriends;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import com.github.clans.fab.FloatingActionButton;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class FindMyFriendsChatReplyActivity extends AppCompatActivity {
    String tag = "FindMyFriendsChatReplyActivity";

    float px2;
    float px5;
    Typeface appFonts;
    int appLanguage = 1;

    LinearLayout chatBodyLayoutTmp;
    ScrollView chatScrollViewTmp;

    HorizontalScrollView chatStickersScrollViewTmp;

    LinearLayout chatProgressBarLayoutTmp;
    LinearLayout chatStickersLayoutTmp;

    FloatingActionButton chatSendStickerBtn;
    EditText chatReplyEditTextView;

    SharedPreferences userSettings;
    FindMyFriendsDBAdapter db;
    String userName = "";
    boolean gcmMsgSent = false;

    String senderEmail = "";
    String receiverEmail = "";
    String receivedNetwork = "";

    String activeDate = "";

    /**
     * stickerNames and stickerIds are parallel lists; index i in one matches index i in the other.
     */
    ArrayList<String> stickerNames = new ArrayList<String>();
    ArrayList<Integer> stickerIds = new ArrayList<Integer>();
    String subscriptionEndDate = "";

    /**
     * Crops the central square of the bitmap and scales it to about desiredImageSize per side. For
     * example, 400x300 with size 100 scales by 100/300, cuts the 300x300 square from x = 50 and
     * yields about 100x100. A square input takes the portrait branch with start 0.
     */
    public Bitmap cropBitmapFromCenter(int desiredImageSize, Bitmap originalBitmap) {
        Bitmap tmpBitmap = null;
        float scale_factor;
        boolean landscape;
        if (originalBitmap.getWidth() > originalBitmap.getHeight()) { //landscape
            landscape = true;
        } else { //portrait
            landscape = false;
        }
        if (landscape) {
            scale_factor = (float) desiredImageSize / originalBitmap.getHeight();
        } else {
            scale_factor = (float) desiredImageSize / originalBitmap.getWidth();
        }
        Matrix matrix = new Matrix();
        matrix.postScale(scale_factor, scale_factor);
        if (landscape) {
            int start = (originalBitmap.getWidth() - originalBitmap.getHeight()) / 2;
            tmpBitmap = Bitmap.createBitmap(originalBitmap, start, 0, originalBitmap.getHeight(), originalBitmap.getHeight(), matrix, true);
        } else {
            int start = (originalBitmap.getHeight() - originalBitmap.getWidth()) / 2;
            tmpBitmap = Bitmap.createBitmap(originalBitmap, 0, start, originalBitmap.getWidth(), originalBitmap.getWidth(), matrix, true);
        }
        return tmpBitmap;
    }


    /**
     * Draws the overlay straight onto the given bitmap, so it is changed in place and must be
     * mutable, or the Canvas constructor throws. The offset applies to both x and y.
     */
    public Drawable putOverlay(Bitmap bitmap, Bitmap bitmapOverlay, int offset) {
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        canvas.drawBitmap(bitmapOverlay, offset, offset, paint);
        Drawable roundedImageDrawable = new BitmapDrawable(bitmap);
        return roundedImageDrawable;
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(new CalligraphyContextWrapper(newBase));
    }

    /**
     * Masks the bitmap to a rounded rectangle with corner radius given in pixels. The corners
     * outside the radius come out transparent.
     */
    public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, int pixels) {
        // Get the bitmap width and height
        int width, height;
        width = bitmap.getWidth();
        height = bitmap.getHeight();

        // Initialize a new Bitmap to draw the rounded corners on
        Bitmap finalBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        // Initialize a new Canvas instance
        Canvas canvas = new Canvas(finalBitmap);
        Paint paint = new Paint();
        Rect rect = new Rect(0, 0, width, height);
        final RectF rectF = new RectF(rect);
        final float roundPx = pixels;
        paint.setAntiAlias(true);
        // Clears to fully transparent so that only the rounded shape carries alpha.
        canvas.drawARGB(0, 0, 0, 0);
        // Only the alpha of this colour matters; SRC_IN keeps the bitmap's own pixels wherever the
        // rounded shape is opaque.
        paint.setColor(0xff424242);
        canvas.drawRoundRect(rectF, roundPx, roundPx, paint);
        // The mode must be set after the shape is drawn and before the bitmap, or the mask would
        // not apply.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);

        // Return the rounded-corner bitmap
        return finalBitmap;
    }

    /**
     * Adds an icon row and a description to the help layout. appLanguage 1 picks the en texts and
     * 2 the el texts. An icon label is added only when the text for the active language is
     * non-empty. For any other language value the description view is still added but has no text.
     */
    public void addButtonToHelpDialog(LinearLayout helpLayout, int drawPtr, String enButtonDescr, String elButtonDescr, String iconDescriptionEN, String iconDescriptionEL) {
        LinearLayout.LayoutParams iconTextLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);

        LinearLayout iconTextLayout = new LinearLayout(FindMyFriendsChatReplyActivity.this);
        iconTextLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        iconTextLayout.setLayoutParams(iconTextLayoutParams);
        iconTextLayout.setOrientation(LinearLayout.HORIZONTAL);

        ImageView button = new ImageView(FindMyFriendsChatReplyActivity.this);
        button.setImageResource(drawPtr);
        button.setPadding(0, (int) px2, 0, (int) px2);
        iconTextLayout.addView(button);


        if ((iconDescriptionEN.length() > 0) && (appLanguage == 1)) {
            TextView iconDescriptionTextView = new TextView(FindMyFriendsChatReplyActivity.this);
            iconDescriptionTextView.setTextColor(Color.WHITE);
            iconDescriptionTextView.setText(" - " + iconDescriptionEN.toUpperCase());
            iconDescriptionTextView.setGravity(Gravity.CENTER_VERTICAL);
            iconDescriptionTextView.setLayoutParams(textParams);
            iconDescriptionTextView.setTypeface(appFonts);
            iconTextLayout.addView(iconDescriptionTextView);
        }

        if ((iconDescriptionEL.length() > 0) && (appLanguage == 2)) {
            TextView iconDescriptionTextView = new TextView(FindMyFriendsChatReplyActivity.this);
            iconDescriptionTextView.setTextColor(Color.WHITE);
            iconDescriptionTextView.setText(" - " + iconDescriptionEL.toUpperCase());
            iconDescriptionTextView.setGravity(Gravity.CENTER_VERTICAL);
            iconDescriptionTextView.setLayoutParams(textParams);
            iconDescriptionTextView.setTypeface(appFonts);
            iconTextLayout.addView(iconDescriptionTextView);
        }

        helpLayout.addView(iconTextLayout);

        TextView buttonDescr = new TextView(FindMyFriendsChatReplyActivity.this);
        if (appLanguage == 1) {
            buttonDescr.setText(enButtonDescr);
        } else if (appLanguage == 2) {
            buttonDescr.setText(elButtonDescr);
        }

        buttonDescr.setGravity(Gravity.LEFT);
        buttonDescr.setTextColor(Color.WHITE);
        buttonDescr.setTypeface(appFonts);
        buttonDescr.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        helpLayout.addView(buttonDescr);
    }

    /**
     * day follows Calendar.DAY_OF_WEEK, where 1 is Sunday and 7 is Saturday. Values outside 1 to
     * 7, or a language other than 1 or 2, give "".
     */
    public String getDayName(int day) {
        String dayName = "";
        switch (day) {
            case 1:
                if (appLanguage == 1) {
                    dayName = getString(R.string.en_Sunday);
                } else if (appLanguage == 2) {
                    dayName = getString(R.string.el_Sunday);
                }
                break;
            case 2:
                if (appLanguage == 1) {
                    dayName = getString(R.string.en_Monday);
                } else if (appLanguage == 2) {
                    dayName = getString(R.string.el_Monday);
                }
                break;
            case 3:
                if (appLanguage == 1) {
                    dayName = getString(R.string.en_Tuesday);
                } else if (appLanguage == 2) {
                    dayName = getString(R.string.el_Tuesday);
                }
                break;
            case 4:
                if (appLanguage == 1) {
                    dayName = getString(R.string.en_Wednesday);
                } else if (appLanguage == 2) {
                    dayName = getString(R.string.el_Wednesday);
                }
                break;
            case 5:
                if (appLanguage == 1) {
                    dayName = getString(R.string.en_Thursday);
                } else if (appLanguage == 2) {
                    dayName = getString(R.string.el_Thursday);
                }
                break;
            case 6:
                if (appLanguage == 1) {
                    dayName = getString(R.string.en_Friday);
                } else if (appLanguage == 2) {
                    dayName = getString(R.string.el_Friday);
                }
                break;
            case 7:
                if (appLanguage == 1) {
                    dayName = getString(R.string.en_Saturday);
                } else if (appLanguage == 2) {
                    dayName = getString(R.string.el_Saturday);
                }
                break;
        }
        return dayName;
    }

    /**
     * Linear search by name; the first match wins and its id is taken from the same index of
     * stickerIds. Returns -1 when the name is absent.
     */
    public int getStickerId(String name) {
        int stickerIdx = -1;
        for (int i = 0; i < stickerNames.size(); i++) {
            if (stickerNames.get(i).equals(name)) {
                stickerIdx = i;
                break;
            }
        }
        if (stickerIdx >= 0) { //found
            return stickerIds.get(stickerIdx);
        } else { //NOT found
            return -1;
        }
    }

    /**
     * stickerNum is an index into both sticker lists, read now for the image and again on click
     * for the name.
     */
    public void addStickerToLayout(int stickerNum) {
        LinearLayout.LayoutParams stickerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        stickerParams.gravity = Gravity.CENTER;

        ImageButton sticker = new ImageButton(FindMyFriendsChatReplyActivity.this);
        sticker.setLayoutParams(stickerParams);
        sticker.setBackgroundColor(Color.TRANSPARENT);
        sticker.setImageResource(stickerIds.get(stickerNum));

        chatStickersLayoutTmp.addView(sticker);

        sticker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A visible progress bar means a send is still in flight; it is shown before the
                // worker thread starts and hidden only on the UI thread afterwards, which blocks
                // double sends.
                if (chatProgressBarLayoutTmp.getVisibility() == View.VISIBLE) {
                    showToastText(getString(R.string.en_chatWaitUntilMsgIsSent), getString(R.string.el_chatWaitUntilMsgIsSent));
                } else {
                    subscriptionEndDate = userSettings.getString("subscriptionEndDate", "");
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                    try {
                        // A missing or non yyyy-MM-dd end date makes parse throw, so the sticker
                        // is not sent and no toast is shown; only the stack trace is printed.
                        Date strDate = sdf.parse(subscriptionEndDate);
                        // The parsed date is midnight local time, so the stored end day already
                        // counts as expired. Both conditions must hold to block the send; with
                        // checkSubscription false, sending is always allowed.
                        if ((System.currentTimeMillis() > strDate.getTime()) && (userSettings.getBoolean("checkSubscription", false))) {
                            boolean appIsRunning = userSettings.getBoolean("appIsRunning", false);
                            if (appIsRunning) {
                                showToastText(getString(R.string.en_subscriptionExpiredShort2), getString(R.string.el_subscriptionExpiredShort2));
                            } else {
                                showToastText(getString(R.string.en_subscriptionExpiredShort2c), getString(R.string.el_subscriptionExpiredShort2c));
                            }
                        } else {
                            LinearLayout.LayoutParams chatDateLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                            chatDateLayoutParams.setMargins((int) px5, (int) px5, (int) px5, (int) px5);
                            chatDateLayoutParams.gravity = Gravity.CENTER;


                            String chatDate = getDate(System.currentTimeMillis(), "dd/MM/yyyy HH:mm:ss.SSS");
                            // The first 10 chars of the dd/MM/yyyy format are the date alone, for
                            // example "05/03/2024".
                            String chatDateSmall = chatDate.substring(0, 10);
                            String[] chatDateArray = chatDateSmall.split("/");
                            Calendar cal = Calendar.getInstance();
                            // Calendar months start at 0, hence the minus one. Only the date
                            // fields are set, so the time of day stays as now. For
                            // "05/03/2024"-shaped input the parts are day, month, year in that
                            // order.
                            cal.set(Integer.valueOf(chatDateArray[2]), Integer.valueOf(chatDateArray[1]) - 1, Integer.valueOf(chatDateArray[0]));
                            int day = cal.get(Calendar.DAY_OF_WEEK);
                            String dayStr = getDayName(day);

                            // A date header is added only when the day differs from the last one
                            // shown, so one header precedes each day's messages.
                            if (!activeDate.equals(chatDateSmall)) {
                                activeDate = chatDateSmall;
                                TextView chatDateView = new TextView(FindMyFriendsChatReplyActivity.this);
                                chatDateView.setBackgroundResource(R.drawable.rounded_background_white);
                                chatDateView.setTypeface(appFonts, Typeface.BOLD);
                                chatDateView.setLayoutParams(chatDateLayoutParams);
                                chatDateView.setGravity(Gravity.CENTER);
                                chatDateView.setText(dayStr + ", " + activeDate);
                                chatDateView.setTextColor(Color.BLACK);
                                chatDateView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
                                chatDateView.setPadding((int) px5, (int) px5, (int) px5, (int) px5);
                                chatBodyLayoutTmp.addView(chatDateView);
                            }

                            myLog(tag, 0, "send message");
                            // Shown before the thread starts so a second tap during the send hits
                            // the wait message.
                            chatProgressBarLayoutTmp.setVisibility(View.VISIBLE);
                            chatSendStickerBtn.setVisibility(View.GONE);

                            chatStickersScrollViewTmp.setVisibility(View.GONE);

                            //send GCM message to other user
                            Runnable GCMRunnable = new Runnable() {
                                @Override
                                public void run() {
                                    // The message body is the fixed prefix, a hyphen and the
                                    // sticker name. It is built from stickerNum when the thread
                                    // runs, so stickerNames must still hold that index.
                                    String tmpUserMsg = ("com.renvodex.findmyfriends.sticker_icon-" + stickerNames.get(stickerNum));
                                    String tmpUserImageURL;
                                    // A network name containing "Google" takes the Google image;
                                    // only an exact "Facebook" takes the Facebook one. Any other
                                    // value prefers a non-empty Facebook URL and falls back to the
                                    // Google one.
                                    if (receivedNetwork.contains("Google")) {
                                        tmpUserImageURL = userSettings.getString("googlePlusUserImageURL", "");
                                    } else if (receivedNetwork.equals("Facebook")) {
                                        tmpUserImageURL = userSettings.getString("facebookUserImageURL", "");
                                    } else {
                                        if (userSettings.getString("facebookUserImageURL", "").length() > 0) {
                                            tmpUserImageURL = userSettings.getString("facebookUserImageURL", "");
                                        } else {
                                            tmpUserImageURL = userSettings.getString("googlePlusUserImageURL", "");
                                        }
                                    }
                                    myLog(tag, 0, "tmpUserImageURL = " + tmpUserImageURL + ", receivedNetwork = " + receivedNetwork);

                                    // The same id goes to the send call and to showSenderChat, so
                                    // the local bubble and the sent message share it.
                                    int newChatId = getRandomId();
                                    // The send runs on the worker thread. The result is kept in
                                    // this final local so the UI runnable can read it; the field
                                    // of the same name is not set here.
                                    final boolean gcmMsgSent = sendGCMMsg(tmpUserMsg, userName, receiverEmail, senderEmail, "chat", receivedNetwork, tmpUserImageURL, newChatId);
                                    // Toasts, the db write and all view changes must run on the UI
                                    // thread, so they wait until the send returns.
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (gcmMsgSent) {
                                                showToastText(getString(R.string.en_gcmStickerSentSuccess), getString(R.string.el_gcmStickerSentSuccess));
                                                // The adapter may have been closed elsewhere, so it
                                                // is reopened before writing.
                                                if (!db.isOpen()) {
                                                    db.open();
                                                }
                                                db.addChatToDB(senderEmail, receiverEmail, tmpUserMsg, userName, "", receivedNetwork, "", System.currentTimeMillis());
                                                //adding also the msg string to the ChatReplyActivity view
                                                showSenderChat(tmpUserMsg, getDate(System.currentTimeMillis(), "dd/MM/yyyy HH:mm:ss.SSS"), newChatId);

                                                //scrolling the ScrollView layout to bottom
                                                chatScrollViewTmp.post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        chatScrollViewTmp.fullScroll(ScrollView.FOCUS_DOWN);
                                                    }
                                                });


                                            } else {
                                                showToastText(getString(R.string.en_gcmMsgSentFailure), getString(R.string.el_gcmMsgSentFailure));
                                            }

                                            chatProgressBarLayoutTmp.setVisibility(View.GONE);
                                            chatSendStickerBtn.setVisibility(View.VISIBLE);

                                            // This also clears any text typed into the reply box,
                                            // even though only a sticker was sent.
                                            chatReplyEditTextView.setText("");
                                            chatReplyEditTextView.clearFocus();
                                            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                            imm.hideSoftInputFromWindow(chatReplyEditTextView.getWindowToken(), 0);

                                        }
                                    });
                                }
                            };
                            Thread threadGCM = new Thread(GCMRunnable);
                            threadGCM.start();
                        }
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }

            }
        });


    }
}
