package com.renvodex.findmyfriends;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.github.clans.fab.FloatingActionButton;
import java.util.ArrayList;

/**
 * Shows received chat messages (stickers, shared locations, plain text) in chatBodyLayoutTmp and
 * keeps the open chat users in step with the database through db.
 */
public class FindMyFriendsChatReplyActivity extends AppCompatActivity {
	String tag="FindMyFriendsChatReplyActivity";

	EditText chatReplyEditTextView;

	FindMyFriendsDBAdapter db;

	//user settings
	int appLanguage=1; //1:EN, 2:ΕΛ

	/**
	 * Margins and paddings below are cast to int, so any fraction in these values is dropped.
	 */
	float px5, px10;

	//screen size
	int screenWidth=0;

	Typeface appFonts;

	//application toast
	Toast toastMsg;
	TextView toastText;

	//sender photo
	Bitmap roundedSenderPhoto=null;

	//Menu
	Menu actionBarMenu;

    LinearLayout chatBodyLayoutTmp;


	//chat users
	ArrayList<String> chatUserNames=new ArrayList<>();
	/**
	 * These lists run in parallel with chatUserNames: index i in each one describes the same chat
	 * user. storeChatUsers reads them by a shared index, so all of them must hold at least as many
	 * entries as chatUserEmails.
	 */
	ArrayList<String> chatUserEmails=new ArrayList<>();
	ArrayList<String> chatUserNetworks=new ArrayList<>();
	ArrayList<String> chatUserNetworkIds=new ArrayList<>();
	ArrayList<String> chatUserVisibilities=new ArrayList<>();
	ArrayList<Integer> chatUserUnseenChats=new ArrayList<>();

    /**
     * Adds one received message and its date below the existing chat body. It may be called from
     * any thread because the views are built in a Runnable on the UI thread. chatBodyLayoutTmp
     * must already be set when that Runnable runs.
     */
    public void showReceivedChat(final String receivedChat, final String receivedDate, final boolean highlightChat) {

        //build the chat views on the UI thread
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                LinearLayout.LayoutParams chatLayoutParams=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
                LinearLayout.LayoutParams textViewParamsLocationName=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
                textViewParamsLocationName.gravity= Gravity.LEFT;
                chatLayoutParams.setMargins((int) px10, (int) px5, (int) px10, (int) px5);

                LinearLayout.LayoutParams textViewParams=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
                LinearLayout.LayoutParams textViewParamsLocation=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);

                LinearLayout.LayoutParams textViewParamsTextView=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
                textViewParamsTextView.setMargins((int) px5,0,0,0);

                //start at the left of the chat layout
                textViewParams.gravity=Gravity.CENTER_VERTICAL|Gravity.LEFT;
                textViewParams.setMargins((int) px10, (int) px5, (int) px10, (int) px5);

                LinearLayout.LayoutParams senderPhotoParams=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                senderPhotoParams.gravity=Gravity.TOP|Gravity.LEFT;

                LinearLayout tmpChatLayout=new LinearLayout(FindMyFriendsChatReplyActivity.this);
                tmpChatLayout.setLayoutParams(chatLayoutParams);
                tmpChatLayout.setOrientation(LinearLayout.VERTICAL);
                tmpChatLayout.setGravity(Gravity.CENTER_VERTICAL|Gravity.LEFT);

                ImageButton senderPhoto = new ImageButton(FindMyFriendsChatReplyActivity.this);
                senderPhoto.setBackgroundColor(Color.TRANSPARENT);
                if(roundedSenderPhoto!=null) {
                    senderPhoto.setImageBitmap(roundedSenderPhoto);
                }
                senderPhoto.setLayoutParams(senderPhotoParams);
                senderPhoto.setVisibility(View.GONE);

                //add in the beginning of the layout
                tmpChatLayout.addView(senderPhoto);

                LinearLayout tmpChatText=new LinearLayout(FindMyFriendsChatReplyActivity.this);
                tmpChatText.setLayoutParams(textViewParams);
                tmpChatText.setOrientation(LinearLayout.VERTICAL);

                ImageButton tmpChatLocationSticker=new ImageButton(FindMyFriendsChatReplyActivity.this);
                FloatingActionButton tmpSenderLocationIcon=new FloatingActionButton(FindMyFriendsChatReplyActivity.this);

                TextView newSenderChatText = new TextView(FindMyFriendsChatReplyActivity.this);
                //check if the chat is a sticker code and get the correct sticker by drawable id
                if(receivedChat.contains("com.renvodex.findmyfriends.sticker_icon")) {

                    //get drawable id of the sent sticker
                    String[] sep = receivedChat.split("-");
                    int tmpStickerId=-1;
                    if(sep.length>1) {
                        String tmpStickerCode=sep[1];
                        tmpStickerId=getStickerId(tmpStickerCode);
                    }
                    // Only a non-negative id counts as a known sticker. Any other value falls
                    // through to the text prompt.
                    if(tmpStickerId>=0) {
                        //set chat sticker properties
                        tmpChatLocationSticker.setBackgroundColor(Color.TRANSPARENT);
                        tmpChatLocationSticker.setLayoutParams(textViewParamsTextView);
                        tmpChatLocationSticker.setImageResource(tmpStickerId);

                        tmpChatText.addView(tmpChatLocationSticker);
                    }
                    else {
                        //set chat textView properties
                        newSenderChatText.setBackgroundResource(R.drawable.blue_balloon_left2);
                        newSenderChatText.setLayoutParams(textViewParamsTextView);
                        newSenderChatText.setTypeface(appFonts);

                        //sticker is unknown to this version of the app
                        if (appLanguage == 1) {
                            newSenderChatText.setText(getString(R.string.en_chatUpdateAppToGetSticker));
                        } else if (appLanguage == 2) {
                            newSenderChatText.setText(getString(R.string.el_chatUpdateAppToGetSticker));
                        }

                        newSenderChatText.setTextColor(Color.WHITE);
                        //set textView font size in SP (not DP) so it will take the correct size according on the screen size of the device
                        newSenderChatText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                        // The cast happens before the doubling, so the left padding is twice the
                        // truncated px10.
                        newSenderChatText.setPadding((int) px10*2, (int) px10, (int) px10, (int) px10);

                        tmpChatText.addView(newSenderChatText);
                    }
                }
                //received message is a location
                else if (receivedChat.contains("com.renvodex.findmyfriends.location")){
                    //use a set constant width so that the location icon and name will not overlap
                    textViewParams.width=(int)(screenWidth*0.6f);
                    tmpChatText.setLayoutParams(textViewParams);

                    // The expected layout is marker-coordinates-name. A missing piece becomes "",
                    // and a name that contains '-' keeps only the part before its first '-'.
                    String[] sep = receivedChat.split("-");
                    final String tmpReceivedLocation=(sep.length>1) ? sep[1] : "";
                    final String tmpLocationName=(sep.length>2) ? sep[2] : "";

                    //setup Location name
                    TextView tmpChatLavelText = new TextView(FindMyFriendsChatReplyActivity.this);
                    tmpChatLavelText.setTypeface(appFonts, Typeface.BOLD);
                    tmpChatLavelText.setLayoutParams(textViewParamsLocationName);
                    tmpChatLavelText.setText(tmpLocationName);
                    tmpChatLavelText.setTextColor(Color.WHITE);
                    tmpChatLavelText.setGravity(Gravity.CENTER_VERTICAL);
                    //set textView font size in SP (not DP) so it will take the correct size according on the screen size of the device
                    tmpChatLavelText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                    tmpChatLavelText.setPadding((int) px5, (int) px5, (int) px5, (int) px5);
                    tmpChatLavelText.setBackgroundResource(R.drawable.rounded_background_blue);

                    //add in the beginning of the layout
                    tmpChatText.addView(tmpChatLavelText);

                    //setup Location coordinates
                    final String[] tmpReceivedLocationCoordinates=tmpReceivedLocation.split(",");

                    tmpSenderLocationIcon.setBackgroundColor(Color.TRANSPARENT);
                    //set here layoutParam for the location icon
                    tmpSenderLocationIcon.setLayoutParams(textViewParamsLocation);

                    tmpSenderLocationIcon.setColorNormal(getResources().getColor(R.color.fab_material_blue_500));
                    tmpSenderLocationIcon.setColorPressed(getResources().getColor(R.color.fab_material_blue_900));

                    tmpSenderLocationIcon.setImageResource(R.drawable.checkin_icon_green);

                    tmpChatText.addView(tmpSenderLocationIcon);

                    tmpSenderLocationIcon.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (tmpReceivedLocationCoordinates.length < 2) {
                                return;
                            }
                            String uri;
                            // Double.valueOf makes sure both parts are numbers before the URI is
                            // built. A part that is not a number stops the click silently.
                            try {
                                // The location name is added as a map label only above SDK 10.
                                // Older builds get the bare coordinates.
                                if (Build.VERSION.SDK_INT > 10) {
                                    uri = "http://maps.google.com/maps?q=" + Double.valueOf(tmpReceivedLocationCoordinates[0]) + "," + Double.valueOf(tmpReceivedLocationCoordinates[1]) + "(" + tmpLocationName + ")";
                                } else {
                                    uri = "http://maps.google.com/maps?q=" + Double.valueOf(tmpReceivedLocationCoordinates[0]) + "," + Double.valueOf(tmpReceivedLocationCoordinates[1]);
                                }
                            } catch (NumberFormatException e) {
                                return;
                            }
                            Uri gmmIntentUri = Uri.parse(uri);
                            Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                            mapIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                            // If no app can handle the map link, the error is logged and a toast
                            // is shown instead of crashing.
                            try {
                                startActivity(mapIntent);
                            } catch (ActivityNotFoundException e) {
                                myLog(tag, 2, "ACTION_VIEW, ActivityNotFoundException");
                                showToastText(getString(R.string.en_noAppFound), getString(R.string.el_noAppFound));
                            }
                        }
                    });
                }
                else {
                    //use a set constant width for the text message
                    textViewParams.width=(int)(screenWidth*0.6f);
                    tmpChatText.setLayoutParams(textViewParams);

                    //normal text message
                    //set chat textView properties
                    newSenderChatText.setBackgroundResource(R.drawable.blue_balloon_left2);
                    newSenderChatText.setLayoutParams(textViewParamsTextView);
                    newSenderChatText.setTypeface(appFonts);
                    newSenderChatText.setText(receivedChat);
                    newSenderChatText.setTextColor(Color.WHITE);
                    //set textView font size in SP (not DP) so it will take the correct size according on the screen size of the device
                    newSenderChatText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                    newSenderChatText.setPadding((int) px10 * 2, (int) px10, (int) px10, (int) px10);

                    tmpChatText.addView(newSenderChatText);
                }

                TextView newSenderChatDate = new TextView(FindMyFriendsChatReplyActivity.this);
                //set chat textView properties- add trailing spaces to have a small predefined space between the time and the chat edge
                newSenderChatDate.setLayoutParams(textViewParamsTextView);
                newSenderChatDate.setTypeface(appFonts, Typeface.BOLD_ITALIC);
                // The last four characters of the date are dropped. A 10-character date keeps its
                // first 6, a date of exactly 4 characters becomes empty, and a shorter one is
                // shown unchanged.
                String newSenderChatDateString=(receivedDate.length()>=4) ? receivedDate.substring(0, (receivedDate.length()-4)) : receivedDate;
                newSenderChatDate.setText(newSenderChatDateString+"  ");
                newSenderChatDate.setTextColor(Color.BLACK);
                //set textView font size in SP (not DP) so it will take the correct size according on the screen size of the device
                newSenderChatDate.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                newSenderChatDate.setGravity(Gravity.CENTER_VERTICAL|Gravity.LEFT);
                newSenderChatDate.setPadding((int) px5, 0, (int) px5, (int) px5*3);

                //add in the bottom of the chat body layout
                chatBodyLayoutTmp.addView(tmpChatText);
                chatBodyLayoutTmp.addView(newSenderChatDate);

                //call also the animation effect
                if(highlightChat) {
                    if (receivedChat.contains("com.renvodex.findmyfriends.sticker_icon")) {
                        animateSticker(tmpChatLocationSticker);
                    }
                    else if (receivedChat.contains("com.renvodex.findmyfriends.location")){
                        animateSticker(tmpSenderLocationIcon);
                    }
                    else{
                        animateLinearLayout(tmpChatText);
                    }
                }
            }
        });
	}

	/**
	 * If appLanguage is neither 1 nor 2, the toast keeps whatever text it had before. The toast is
	 * not shown while the activity is finishing.
	 */
	public void showToastText(String msgEn, String msgEl) {
		if(appLanguage==1) {
			toastText.setText(msgEn);
		}
		else if(appLanguage==2) {
			toastText.setText(msgEl);
		}

		if(this != null && !isFinishing()) {
			toastMsg.show();
		}
	}

    /**
     * This builds the same menu as onCreateOptionsMenu, so a change to one must be made in both.
     * clear() comes first so repeated calls do not stack duplicate items. The item ids are the
     * drawable ids, so click handling must match on those same ids. An unknown language leaves the
     * menu empty, but true is still returned.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        menu.clear();
        actionBarMenu=menu;

        if (appLanguage == 1) {
            menu.add(0, R.drawable.chat, 0, getString(R.string.en_switchChats)).setIcon(R.drawable.chat);
            MenuItemCompat.setShowAsAction(menu.findItem(R.drawable.chat), MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
            menu.add(0, R.drawable.close_box_red, 1, getString(R.string.en_clearChats)).setIcon(R.drawable.close_box_red);
            MenuItemCompat.setShowAsAction(menu.findItem(R.drawable.close_box_red), MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
            menu.add(0, R.drawable.question1b, 2, getString(R.string.en_settingsHelp)).setIcon(R.drawable.question1b);
            MenuItemCompat.setShowAsAction(menu.findItem(R.drawable.question1b), MenuItemCompat.SHOW_AS_ACTION_WITH_TEXT);
        }
        else if (appLanguage == 2) {
            menu.add(0, R.drawable.chat, 0, getString(R.string.el_switchChats)).setIcon(R.drawable.chat);
            MenuItemCompat.setShowAsAction(menu.findItem(R.drawable.chat), MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
            menu.add(0, R.drawable.close_box_red, 1, getString(R.string.el_clearChats)).setIcon(R.drawable.close_box_red);
            MenuItemCompat.setShowAsAction(menu.findItem(R.drawable.close_box_red), MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
            menu.add(0, R.drawable.question1b, 2, getString(R.string.el_settingsHelp)).setIcon(R.drawable.question1b);
            MenuItemCompat.setShowAsAction(menu.findItem(R.drawable.question1b), MenuItemCompat.SHOW_AS_ACTION_WITH_TEXT);
        }
        return true;
    }

    /**
     * clear() runs first so that a rebuilt menu does not repeat its items. The item ids double as
     * the icon drawable ids.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.clear();
        actionBarMenu=menu;

        if(appLanguage==1) {
            menu.add(0, R.drawable.chat, 0, getString(R.string.en_switchChats)).setIcon(R.drawable.chat);
            MenuItemCompat.setShowAsAction(menu.findItem(R.drawable.chat), MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
            menu.add(0, R.drawable.close_box_red, 1, getString(R.string.en_clearChats)).setIcon(R.drawable.close_box_red);
            MenuItemCompat.setShowAsAction(menu.findItem(R.drawable.close_box_red), MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
            menu.add(0, R.drawable.question1b, 2, getString(R.string.en_settingsHelp)).setIcon(R.drawable.question1b);
            MenuItemCompat.setShowAsAction(menu.findItem(R.drawable.question1b), MenuItemCompat.SHOW_AS_ACTION_WITH_TEXT);
        }
        else if(appLanguage==2) {
            menu.add(0, R.drawable.chat, 0, getString(R.string.el_switchChats)).setIcon(R.drawable.chat);
            MenuItemCompat.setShowAsAction(menu.findItem(R.drawable.chat), MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
            menu.add(0, R.drawable.close_box_red, 1, getString(R.string.el_clearChats)).setIcon(R.drawable.close_box_red);
            MenuItemCompat.setShowAsAction(menu.findItem(R.drawable.close_box_red), MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
            menu.add(0, R.drawable.question1b, 2, getString(R.string.el_settingsHelp)).setIcon(R.drawable.question1b);
            MenuItemCompat.setShowAsAction(menu.findItem(R.drawable.question1b), MenuItemCompat.SHOW_AS_ACTION_WITH_TEXT);
        }
        return true;
    }

    /**
     * Replaces every stored open chat with the current lists. Unseen counts are not stored, and
     * the order of the arguments must match the column order that loadChatUsers reads back.
     */
    public void storeChatUsers() {
        if(db.isOpen()==false) {
            db.open();
        }
        //delete all and then store again
        db.deleteAllOpenedChats();

        //for all chats add all users participated in this chat
        for(int i=0; i<chatUserEmails.size(); i++){
            //add user to DB
            db.addOpenedChatToDB(chatUserEmails.get(i),chatUserNames.get(i),chatUserNetworks.get(i),chatUserNetworkIds.get(i),chatUserVisibilities.get(i));
        }
    }

    /**
     * Reloads the open chat users from the database into the parallel lists and returns how many
     * rows were read. The keyboard is hidden first, and every unseen count restarts at 0.
     */
    public int loadChatUsers() {
        chatReplyEditTextView.clearFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(chatReplyEditTextView.getWindowToken(), 0);

        //load chat users
        chatUserEmails.clear();
        chatUserNames.clear();
        chatUserNetworks.clear();
        chatUserNetworkIds.clear();
        chatUserVisibilities.clear();
        chatUserUnseenChats.clear();

        if(db.isOpen()==false) {
            db.open();
        }

        // Columns are read by position: 0 email, 1 name, 2 network, 3 network id, 4 visibility.
        Cursor usersCursor = db.getOpenedChats();
        int openedChatsCount=0;
        // A null cursor leaves every list empty and returns 0.
        if(usersCursor!=null) {
            if (usersCursor.moveToFirst()) {
                for (int i = 0; i < usersCursor.getCount(); i++) {
                    chatUserEmails.add(usersCursor.getString(0));
                    chatUserNames.add(usersCursor.getString(1));
                    chatUserNetworks.add(usersCursor.getString(2));
                    chatUserNetworkIds.add(usersCursor.getString(3));
                    chatUserVisibilities.add(usersCursor.getString(4));
                    chatUserUnseenChats.add(0);
                    usersCursor.moveToNext();
                }
            }
            openedChatsCount=usersCursor.getCount();
        }

        return openedChatsCount;
    }
}
