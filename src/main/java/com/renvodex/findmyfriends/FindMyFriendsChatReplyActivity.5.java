package com.renvodex.findmyfriends;

import android.app.Dialog;
import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import com.google.android.gms.ads.AdView;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class FindMyFriendsChatReplyActivity extends AppCompatActivity {

    String tag = "FindMyFriendsChatReplyActivity";
    FindMyFriendsDBAdapter db;
    LinearLayout chatBodyLayoutTmp;
    static boolean chatActivityIsDeStroyed = false;
    EditText chatReplyEditTextView;
    SharedPreferences userSettings;
    SharedPreferences.Editor userSettingsEditor;

    int appLanguage = 1;
    String senderEmail = "";
    String receiverEmail = "";
    String receivedName = "";
    String receivedImageURL = "";
    String receivedNetwork = "";
    String receivedNetworkId = "";
    Bitmap roundedSenderPhoto = null;
    String CHAT_SYMBOL = "";
    String activeDate = "";

    ArrayList<String> chatUserNames = new ArrayList<String>();
    ArrayList<String> chatUserEmails = new ArrayList<String>();
    ArrayList<String> chatUserNetworks = new ArrayList<String>();
    ArrayList<String> chatUserNetworkIds = new ArrayList<String>();
    ArrayList<String> chatUserVisibilities = new ArrayList<String>();
    ArrayList<Integer> chatUserUnseenChats = new ArrayList<Integer>();

    ActionBar actionBar;
    int densityDpi = 0;
    NotificationManager mNotificationManager;
    int chatActivityNotificationId = 0;
    String subscriptionEndDate = "";

    AdView mAdView;
    boolean savingEmailContact = false;
    KeyguardManager.KeyguardLock keyguardLock;
    boolean lockedScreen = false;
    private NewChatReceiver showNewChatReceiver;
    PowerManager.WakeLock wl;

    /**
     * Opens a picker of every open chat. The six chatUser lists are parallel: index i in each one
     * describes the same contact, so they must always have the same length and order.
     */
    public void showAvailableChats() {
        chatReplyEditTextView.clearFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(
                Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(chatReplyEditTextView.getWindowToken(), 0);
        String availableChats[] = chatUserNames.toArray(new String[chatUserNames.size()]);
        Bitmap availableNamesBitmaps[] = new Bitmap[chatUserNames.size()];
        // Stays 0 when receiverEmail matches no entry, so the first row is used as the current
        // chat.
        int currentChatIdx = 0;
        for (int i = 0; i < chatUserEmails.size(); i++) {
            if (chatUserEmails.get(i).equals(receiverEmail)) {
                currentChatIdx = i;
                break;
            }
        }
        for (int i = 0; i < availableChats.length; i++) {
            if (chatUserUnseenChats.get(i) > 0) {
                // A contact with 3 unseen messages is shown as "name (3 " + CHAT_SYMBOL + ")".
                availableChats[i] = availableChats[i] + " (" + String.valueOf(chatUserUnseenChats.get(i)) + " " + CHAT_SYMBOL + ")";
            }
            Bitmap tmpContactPhoto;
            // The adapter may have been closed elsewhere, so it is reopened before each photo
            // lookup.
            if (!db.isOpen()) {
                db.open();
            }
            tmpContactPhoto = db.getCloseContactPhoto(chatUserEmails.get(i));
            // A stored contact photo wins. Otherwise a network placeholder is used: "Facebook"
            // must match exactly, while "Google+" only needs to appear in the network text. Any
            // other network leaves the photo null.
            if (tmpContactPhoto != null) {
                tmpContactPhoto = roundedBitmap(tmpContactPhoto);
            } else {
                if (chatUserNetworks.get(i).equals("Facebook")) {
                    tmpContactPhoto = BitmapFactory.decodeResource(getResources(),
                            R.drawable.facebook_photo);
                    tmpContactPhoto = roundedBitmap(tmpContactPhoto);
                } else if (chatUserNetworks.get(i).contains("Google+")) {
                    tmpContactPhoto = BitmapFactory.decodeResource(getResources(),
                            R.drawable.google_plus_big);
                    tmpContactPhoto = roundedBitmap(tmpContactPhoto);
                }
            }
            // Crop size follows screen density: low is 64, medium is 96, high is 128. Every other
            // density, including all above high, gets 160.
            if (densityDpi == DisplayMetrics.DENSITY_LOW) {
                availableNamesBitmaps[i] = cropBitmapFromCenter(64, tmpContactPhoto);
            } else if (densityDpi == DisplayMetrics.DENSITY_MEDIUM) {
                availableNamesBitmaps[i] = cropBitmapFromCenter(96, tmpContactPhoto);
            } else if (densityDpi == DisplayMetrics.DENSITY_HIGH) {
                availableNamesBitmaps[i] = cropBitmapFromCenter(128, tmpContactPhoto);
            } else {
                availableNamesBitmaps[i] = cropBitmapFromCenter(160, tmpContactPhoto);
            }
        }

        final MyChatContactsAdapter contactsAdapter = new MyChatContactsAdapter(this,
                R.layout.bg_contacts_listrow_custom_dialog, availableChats,
                availableNamesBitmaps);

        final Dialog availableChatUsers = new Dialog(this);
        availableChatUsers.requestWindowFeature(Window.FEATURE_NO_TITLE);
        availableChatUsers.setContentView(R.layout.custom_dialog_listview_layout);
        // With cancel disabled and all buttons hidden below, the dialog closes only when a row is
        // picked.
        availableChatUsers.setCancelable(false);

        String title = "";
        if (appLanguage == 1) {
            title = getString(R.string.en_switchChats);
        } else if (appLanguage == 2) {
            title = getString(R.string.el_switchChats);
        }

        ImageView topImageView = (ImageView) availableChatUsers.findViewById(R.id.customDialogTopImage);
        topImageView.setImageResource(R.drawable.chat);

        TextView dialogTextView = (TextView) availableChatUsers.findViewById(R.id.customDialogTitle);
        dialogTextView.setText(title);

        ListView availableusersList = (ListView) availableChatUsers.findViewById(R.id.customDialogListView);
        availableusersList.setAdapter(contactsAdapter);

        availableusersList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                final int selectedPosition = position;
                availableChatUsers.dismiss();
                // Picking the chat that is already open only dismisses the dialog.
                if (!chatUserEmails.get(selectedPosition).equals(receiverEmail)) {
                    // Per-contact state is cleared so nothing from the previous contact carries
                    // over into the newly selected chat.
                    activeDate = "";
                    receiverEmail = chatUserEmails.get(selectedPosition);
                    receivedNetworkId = chatUserNetworkIds.get(selectedPosition);
                    receivedName = chatUserNames.get(selectedPosition);
                    receivedNetwork = chatUserNetworks.get(selectedPosition);
                    chatUserUnseenChats.set(selectedPosition, 0);
                    roundedSenderPhoto = null;
                    receivedImageURL = "";

                    myLog(tag, 0, "Dialog: receivedName = " + receivedName +
                            ", receiverEmail = " + receiverEmail +
                            ", receivedNetworkId = " + receivedNetworkId +
                            ", receivedNetwork = " + receivedNetwork);

                    String tmpName = receivedName;
                    actionBar.setTitle(tmpName);
                    actionBar.setIcon(R.drawable.send_gcm_callout);

                    // Exactly one entry is marked "1", the selected one. All others become "0".
                    for (int i = 0; i < chatUserEmails.size(); i++) {
                        if (i != selectedPosition) {
                            chatUserVisibilities.set(i, "0");
                        } else {
                            chatUserVisibilities.set(i, "1");
                        }
                    }

                    showCurrentChat();
                }
            }

        });

        // The title uses the row label, so it includes the unseen-count suffix built above.
        actionBar.setTitle(availableChats[currentChatIdx]);

        TextView button1 = (TextView) availableChatUsers.findViewById(R.id.customDialogPositiveBtn);
        button1.setVisibility(View.GONE);
        TextView button2 = (TextView) availableChatUsers.findViewById(R.id.customDialogNeutralBtn);
        button2.setVisibility(View.GONE);
        TextView button3 = (TextView) availableChatUsers.findViewById(R.id.customDialogNegativeBtn);
        button3.setVisibility(View.GONE);
        View separatorView = (View) availableChatUsers.findViewById(R.id.customDialogSeparatorView);
        separatorView.setVisibility(View.GONE);

        // A dialog is shown only for a live activity. isDestroyed() exists only from API 17, so
        // older devices check isFinishing() alone.
        if (this != null && !this.isFinishing()) {
            if (Build.VERSION.SDK_INT >= 17) {
                if (!this.isDestroyed()) {
                    availableChatUsers.show();
                }
            } else {
                availableChatUsers.show();
            }
        }
    }

    /**
     * Menu item ids here are compared against drawable resource ids, so the menu items must be
     * created with those ids.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            if (savingEmailContact) {
                // The wait below runs on its own thread so the UI thread is not blocked. Every
                // view change is posted back with runOnUiThread.
                Runnable saveDataRunnable = new Runnable() {

                    @Override
                    public void run() {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                createAndShowPD();
                            }
                        });

                        // wait until the contact has been saved
                        while (savingEmailContact) {
                        }

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Keyguard and wake lock are restored only when this screen turned
                                // them off, and this must happen before finishing.
                                if (lockedScreen) {
                                    keyguardLock.reenableKeyguard();
                                    wl.release();
                                }
                                // The keyboard is hidden first so it does not stay open after the
                                // activity closes.
                                chatReplyEditTextView.clearFocus();
                                InputMethodManager imm = (InputMethodManager) getSystemService(
                                        Context.INPUT_METHOD_SERVICE);
                                imm.hideSoftInputFromWindow(chatReplyEditTextView.getWindowToken(), 0);
                                finish();
                                // overridePendingTransition applies to this exit only when called
                                // right after finish().
                                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
                            }
                        });
                    }
                };
                Thread t = new Thread(saveDataRunnable);
                t.start();
            } else {
                if (lockedScreen) {
                    keyguardLock.reenableKeyguard();
                    wl.release();
                }
                chatReplyEditTextView.clearFocus();
                InputMethodManager imm = (InputMethodManager) getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(chatReplyEditTextView.getWindowToken(), 0);
                finish();
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
            }
        } else if (item.getItemId() == R.drawable.chat) {
            showAvailableChats();
        } else if (item.getItemId() == R.drawable.close_box_red) {
            final Dialog clearChatDialog = new Dialog(this);
            clearChatDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            clearChatDialog.setContentView(R.layout.custom_dialog_title_only);

            ImageView topImageView = (ImageView) clearChatDialog.findViewById(R.id.customDialogTopImage);
            topImageView.setImageResource(R.drawable.close_box_red);

            String title = "";
            String positive = "";
            String negative = "";
            if (appLanguage == 1) {
                positive = getString(R.string.en_yes);
                negative = getString(R.string.en_no);
                title = getString(R.string.en_chatClearHistory);
            } else if (appLanguage == 2) {
                positive = getString(R.string.el_yes);
                negative = getString(R.string.el_no);
                title = getString(R.string.el_chatClearHistory);
            }


            TextView dialogTextView = (TextView) clearChatDialog.findViewById(R.id.customDialogTitle);
            dialogTextView.setText(title);
            TextView positiveBtn = (TextView) clearChatDialog.findViewById(R.id.customDialogPositiveBtn);
            positiveBtn.setText(positive.toUpperCase());
            positiveBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    myLog(tag, 0, "customDialogPositiveBtn button");
                    clearChatDialog.dismiss();
                    if (!db.isOpen()) {
                        db.open();
                    }
                    // Stored messages for this sender/receiver pair are deleted first. The contact
                    // is then removed at the same index from every parallel list to keep them
                    // aligned.
                    db.deleteContactChats(senderEmail, receiverEmail);
                    chatBodyLayoutTmp.removeAllViews();
                    int tmpFriendIdx = chatUserEmails.indexOf(receiverEmail);
                    chatUserEmails.remove(tmpFriendIdx);
                    chatUserNames.remove(tmpFriendIdx);
                    chatUserNetworks.remove(tmpFriendIdx);
                    chatUserNetworkIds.remove(tmpFriendIdx);
                    chatUserVisibilities.remove(tmpFriendIdx);
                    chatUserUnseenChats.remove(tmpFriendIdx);
                    if (appLanguage == 1) {
                        actionBar.setTitle(getString(R.string.en_noOpenChat));
                    } else if (appLanguage == 2) {
                        actionBar.setTitle(getString(R.string.el_noOpenChat));
                    }
                    // Clearing the last chat closes the screen. Otherwise the picker reopens so
                    // another chat can be chosen, since the title now says no chat is open.
                    if (chatUserEmails.size() == 0) {
                        finish();
                    } else {
                        showAvailableChats();
                    }
                }
            });
            TextView negativeBtn = (TextView) clearChatDialog.findViewById(R.id.customDialogNegativeBtn);
            negativeBtn.setText(negative.toUpperCase());
            negativeBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    myLog(tag, 0, "customDialogNegativeBtn button");
                    clearChatDialog.dismiss();
                }
            });
            TextView neutralBtn = (TextView) clearChatDialog.findViewById(R.id.customDialogNeutralBtn);
            // INVISIBLE rather than GONE keeps the button's space, so the other two stay in place.
            neutralBtn.setVisibility(View.INVISIBLE);
            showMyDialog(this, clearChatDialog);
        } else if (item.getItemId() == R.drawable.question1b) {
            Intent browserIntent = new Intent("android.intent.action.VIEW", Uri.parse(
                    "http://app-help.example/?p=5359"));
            startActivity(browserIntent);
        }
        return true;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onRestart() {
        super.onRestart();
    }

    @Override
    public void onResume() {
        // The ad view is resumed before super.onResume(), mirroring onPause, where it is paused
        // before super.onPause().
        if (mAdView != null) {
            mAdView.resume();
        }
        super.onResume();
        myLog(tag, 0, "onResume()");
        // The subscription is rechecked on every resume.
        updateAdViews();
    }

    /**
     * Hides ads while the stored subscription end date, in yyyy-MM-dd form, has not yet begun. It
     * parses to midnight at the start of that day in the default time zone, so ads are hidden only
     * until that day starts. Nothing here makes ads visible again once hidden. A missing setting
     * or text in any other form throws ParseException, which is logged and leaves the ads
     * unchanged.
     */
    public void updateAdViews() {
        subscriptionEndDate = userSettings.getString("subscriptionEndDate", "");
        myLog(tag, 0, "updateAdViews, subscriptionEndDate = " + subscriptionEndDate);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        try {
            if (sdf.parse(subscriptionEndDate).getTime() >= System.currentTimeMillis()) {
                if (mAdView != null) {
                    mAdView.setEnabled(false);
                    mAdView.setVisibility(View.GONE);
                }
            }
        } catch (ParseException e) {
            myLog(tag, 2, "ParseException");
            e.printStackTrace();
        }
    }

    @Override
    public void onPause() {
        if (mAdView != null) {
            mAdView.pause();
        }
        super.onPause();
        myLog(tag, 0, "onPause()");
        // The chat notification is removed only when the activity is closing, not when it merely
        // goes to the background.
        if (isFinishing()) {
            mNotificationManager.cancel(chatActivityNotificationId);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Saves the chat user lists, sets the static destroyed flag and unregisters the receiver. It
     * then records that the chat activity is no longer running; commit() writes synchronously, so
     * the flag is stored before this method returns.
     */
    @Override
    public void onDestroy() {
        if (mAdView != null) {
            mAdView.destroy();
        }
        super.onDestroy();
        storeChatUsers();
        chatActivityIsDeStroyed = true;
        unregisterReceiver(showNewChatReceiver);
        userSettingsEditor.putBoolean("chatActivityRunning", false);
        userSettingsEditor.commit();
    }

    /**
     * Formats a millisecond timestamp with the given pattern in the default time zone and locale.
     * For example, "HH:mm" gives the hour and minute of that instant.
     */
    public String getDate(long milliSeconds, String dateFormat) {
        // Create a DateFormatter object for displaying date in specified
        // format.
        SimpleDateFormat formatter = new SimpleDateFormat(dateFormat);

        // Create a calendar object that will convert the date and time value in
        // milliseconds to date.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(milliSeconds);
        return formatter.format(calendar.getTime());
    }

}
