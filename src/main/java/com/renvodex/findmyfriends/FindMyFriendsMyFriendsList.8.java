package com.renvodex.findmyfriends;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.ListViewCompat;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import com.google.android.gms.common.api.GoogleApiClient;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This activity lists the user's close contacts and lets the user add one from the contacts of the
 * enabled network (Facebook, Google+ or Email).
 */
public class FindMyFriendsMyFriendsList extends AppCompatActivity implements
        GoogleApiClient.OnConnectionFailedListener,
        GoogleApiClient.ConnectionCallbacks {

    static String tag = "FindMyFriendsMyFriendsList";
    /**
     * Any value other than 1 or 2 leaves the dialog texts empty.
     */
    int appLanguage = 1; //1 is English, 2 is Greek
    //-----------DB data------------------------------------
    FindMyFriendsDBAdapter db;
    SharedPreferences userSettings;
    //Common data-----------------------
    String enabledDomain = "";
    String phoneUserId = "";
    String googlePlusUserId = "";
    String facebookUserId = "";
    String userName = "";
    InputFilter filterSpecialCharacters;
    //BG Contacts-------------------------
    static JSONArray googlePlusListJSON = new JSONArray();
    static JSONArray emailListJSON = new JSONArray();
    static JSONArray friendsListJSON = new JSONArray();
    static JSONArray closeContactsListJSON = new JSONArray();
    //RecyclerView data----------------------------
    LinearLayoutManager llm;
    DataManager recyclerViewDataManager;
    /**
     * Cards are kept in name order, and new cards are inserted at their sorted position.
     */
    ArrayList<CloseContactCard> myCloseContactsArrayList = new ArrayList<CloseContactCard>();
    String tmpGooglePictureURL = "";
    /**
     * Both dialogs are static and must exist before a contact is picked, because the flow below
     * shows and dismisses them.
     */
    static Dialog savingCloseContactPD;
    static Dialog sendingNotification;
    //-------------------Dialog-------------------------------
    ArrayList<String> contactNames = new ArrayList<String>();
    String onlineContacts = "";
    String ONLINE_SYMBOL = "";
    String contactIdSelectedInDialog = "";
    /**
     * -1 means no contact is resolved yet.
     */
    int contactIdx = -1;
    /**
     * The choice lists below are parallel, with one entry per contact at the same index.
     */
    ArrayList<String> userChoices = new ArrayList<>();
    ArrayList<Integer> userChoicesStatusIcons = new ArrayList<>();
    ArrayList<Integer> userChoicesColors = new ArrayList<>();
    ArrayList<Integer> userChoicesTextColors = new ArrayList<>();
    ArrayList<String> userChoicesInitialText = new ArrayList<>();
    ArrayList<String> userChoicesNetworkIdText = new ArrayList<>();
    String currentUserEmail = "";

    /**
     * Builds the searchable contact picker for the enabled network. When a contact is picked, it
     * looks up the email and photo in the background, asks for a nickname, saves the close contact
     * and chat, inserts its card in name order and offers to send a notification.
     */
    public void showBGContactsDialog() {
        // The six choice lists are reused between calls and must stay index-aligned, so all of
        // them are cleared before they are rebuilt.
        userChoices.clear();
        userChoicesStatusIcons.clear();
        userChoicesColors.clear();
        userChoicesTextColors.clear();
        userChoicesInitialText.clear();
        userChoicesNetworkIdText.clear();
        // Row i of contactNames is assumed to match element i of the active network's JSON array;
        // the network id for each row is read from that array at the same index.
        for (int i = 0; i < contactNames.size(); i++) {
            // Names marked with ONLINE_SYMBOL get the check-in icon and green, and all other names
            // get the attention icon and red.
            if (contactNames.get(i).contains(ONLINE_SYMBOL)) {
                userChoicesStatusIcons.add(R.drawable.checkin_icon_mini);
                userChoicesColors.add(getResources()
                        .getColor(R.color.fab_material_green_500));
            } else {
                userChoicesStatusIcons.add(R.drawable.attention_red_white_mini);
                userChoicesColors.add(getResources()
                        .getColor(R.color.fab_material_red_500));
            }
            // The three circle backgrounds cycle by row: rows 0, 3, 6 are pink, rows 1, 4, 7
            // purple, and rows 2, 5, 8 orange.
            if (i % 3 == 0)
                userChoicesTextColors.add(R.drawable.pink_circle);
            else if (i % 3 == 1)
                userChoicesTextColors.add(R.drawable.purple_circle);
            else if (i % 3 == 2)
                userChoicesTextColors.add(R.drawable.orange_circle3);
            // The online marker is removed from the text that is displayed.
            userChoices.add(contactNames.get(i).replace(ONLINE_SYMBOL, ""));
            String tmpName = userChoices.get(i);
            // strip leading spaces
            int startingChar = 0;
            // Counts leading spaces. For "  Anna", startingChar is 2 and the name becomes "Anna".
            for (char c : userChoices.get(i).toCharArray()) {
                if (c != ' ')
                    break;
                startingChar++;
            }
            tmpName = tmpName.substring(startingChar, tmpName.length());
            userChoices.set(i, tmpName);
            // The first letter of the name fills the avatar circle. A name that is empty after
            // trimming would make substring(0, 1) throw StringIndexOutOfBoundsException.
            userChoicesInitialText.add(userChoices.get(i).substring(0, 1));
            // A missing id field or an index past the end of the array throws JSONException, which
            // is only logged.
            try {
                // The match here uses contains, so "Google" also covers "Google+".
                if (enabledDomain.contains("Facebook")) {
                    String tmpUserId = ((JSONObject) friendsListJSON.get(i)).getString("uid");
                    userChoicesNetworkIdText.add(tmpUserId);
                } else if (enabledDomain.contains("Google")) {
                    String tmpUserId = ((JSONObject) googlePlusListJSON.get(i)).getString("id");
                    userChoicesNetworkIdText.add(tmpUserId);
                } else if (enabledDomain.contains("Email")) {
                    String tmpUserId = ((JSONObject) emailListJSON.get(i)).getString("uid");
                    userChoicesNetworkIdText.add(tmpUserId);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Reset before every pick, so a failed lookup leaves -1 and leads to the "select contact"
        // toast.
        contactIdx = -1;
        myLog(tag, 0, "onCreateDialog, enabledDomain = " + enabledDomain);
        String dialogTitle = "";
        int menuIconTmp = 0;
        // When the online count is known, it is put in front of the title.
        if (appLanguage == 1) {
            if (onlineContacts != null && onlineContacts.length() > 0)
                dialogTitle = onlineContacts + " " + getString(R.string.en_mapViewSelectContact);
            else
                dialogTitle = getString(R.string.en_mapViewSelectContact2);
            getString(R.string.en_Cancel);
        } else if (appLanguage == 2) {
            if (onlineContacts != null && onlineContacts.length() > 0)
                dialogTitle = onlineContacts + " " + getString(R.string.el_mapViewSelectContact);
            else
                dialogTitle = getString(R.string.el_mapViewSelectContact2);
            getString(R.string.el_Cancel);
        }
        // The header icon is chosen by exact domain name. Any other value leaves menuIconTmp at 0.
        if (enabledDomain.equals("Facebook"))
            menuIconTmp = R.drawable.facebook_menu;
        else if (enabledDomain.equals("Google+"))
            menuIconTmp = R.drawable.google_plus_menu;
        else if (enabledDomain.equals("Email"))
            menuIconTmp = R.drawable.email2;

        // The adapter gets all six parallel lists, and its filter narrows them as the user types.
        final MyBGContactsAdapter contactsAdapter = new MyBGContactsAdapter(this, R.layout.bg_contacts_row, userChoices, userChoicesStatusIcons, userChoicesColors, userChoicesTextColors, userChoicesInitialText, userChoicesNetworkIdText);
        final Dialog bgContactsDialog = new Dialog(this);
        bgContactsDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        bgContactsDialog.setContentView(R.layout.custom_dialog_edittext_listview_layout);
        ((ImageView) bgContactsDialog.findViewById(R.id.customDialogTopImage)).setImageResource(menuIconTmp);
        ((TextView) bgContactsDialog.findViewById(R.id.customDialogTitle)).setText(dialogTitle);
        final ListViewCompat bgContactsList = (ListViewCompat) bgContactsDialog.findViewById(R.id.customDialogListView);
        final ProgressBar loadingPB = (ProgressBar) bgContactsDialog.findViewById(R.id.customDialogProgressIndeterminate);
        final EditText nameEditText = (EditText) bgContactsDialog.findViewById(R.id.customDialogEditText);
        nameEditText.setInputType(InputType.TYPE_CLASS_TEXT);
        nameEditText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16.0F);
        // Every edit filters the list again with the whole current text, passing the progress bar
        // and the list along with it.
        nameEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                String text = nameEditText.getText().toString();
                contactsAdapter.filter(text, loadingPB, bgContactsList);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }
        });

        // The progress bar starts hidden.
        loadingPB.setVisibility(View.GONE);

        // Universal Image Loader pauses loading only during a fling, not during a normal scroll.
        boolean pauseOnScroll = false;
        boolean pauseOnFling = true;
        PauseOnScrollListener listener = new PauseOnScrollListener(ImageLoader.getInstance(), pauseOnScroll, pauseOnFling);
        bgContactsList.setOnScrollListener(listener);

        // The adapter is set after the scroll listener, on the same list.
        bgContactsList.setAdapter(contactsAdapter);
        bgContactsList.setSelector(R.drawable.background_blue);
        // Positions refer to the filtered list once the user has typed a query, so the network id
        // is read from the tag on the row's name view and then searched for in the full JSON array
        // of the active network to get contactIdx.
        bgContactsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                myLog(tag, 0, "position = " + position);
                // Dismissing a dialog that is already dismissed has no effect, so the later
                // dismiss calls do no harm.
                bgContactsDialog.dismiss();
                TextView tmpContactNetworkIdTextView = (TextView) view.findViewById(R.id.bgContactNameRow);
                String tmpContactNetworkId = tmpContactNetworkIdTextView.getTag().toString();
                myLog(tag, 0, "tmpContactNetworkId = " + tmpContactNetworkId);
                try {
                    // Facebook is matched with equals here, and the other domains with contains.
                    if (enabledDomain.equals("Facebook")) {
                        for (int i = 0; i < friendsListJSON.length(); i++) {
                            if (((JSONObject) friendsListJSON.get(i)).getString("uid").equals(tmpContactNetworkId)) {
                                contactIdx = i;
                                break;
                            }
                        }
                    } else if (enabledDomain.contains("Google")) {
                        for (int i = 0; i < googlePlusListJSON.length(); i++) {
                            if (((JSONObject) googlePlusListJSON.get(i)).getString("id").equals(tmpContactNetworkId)) {
                                contactIdx = i;
                                break;
                            }
                        }
                    } else if (enabledDomain.contains("Email")) {
                        for (int i = 0; i < emailListJSON.length(); i++) {
                            if (((JSONObject) emailListJSON.get(i)).getString("uid").equals(tmpContactNetworkId)) {
                                contactIdx = i;
                                break;
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                myLog(tag, 0, "original contactIdx = " + contactIdx);
                // A missing connection is reported before the lookup result is checked.
                if (!checkInternetConnection()) {
                    showToastText(getString(R.string.en_noInternet), getString(R.string.el_noInternet));
                    bgContactsDialog.dismiss();
                } else if (contactIdx == -1)
                    showToastText(getString(R.string.en_friendListMapViewSelectContact), getString(R.string.el_friendListMapViewSelectContact));
                else {
                    // The selected id is read again from the array at contactIdx, using the same
                    // field as the row tag.
                    bgContactsDialog.dismiss();
                    if (enabledDomain.equals("Facebook")) {
                        try {
                            JSONObject friend = (JSONObject) friendsListJSON.get(contactIdx);
                            contactIdSelectedInDialog = friend.getString("uid");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else if (enabledDomain.equals("Google+")) {
                        try {
                            JSONObject friend = (JSONObject) googlePlusListJSON.get(contactIdx);
                            contactIdSelectedInDialog = friend.getString("id");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else if (enabledDomain.equals("Email")) {
                        try {
                            JSONObject friend = (JSONObject) emailListJSON.get(contactIdx);
                            contactIdSelectedInDialog = friend.getString("uid");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    // The id is copied into a final local so that the worker thread and the
                    // listeners can capture it.
                    final String tmpContactId = contactIdSelectedInDialog;
                    // The saving dialog is shown before the worker starts. Every outcome dismisses
                    // it: not found, nickname cancelled, contact saved, or already added/blocked.
                    showMyDialog(FindMyFriendsMyFriendsList.this, savingCloseContactPD);
                    // Server lookup and picture download run on a worker thread because Android
                    // forbids network access on the main thread.
                    Runnable addCloseClontactRunnable = new Runnable() {
                        @Override
                        public void run() {
                            // "-1" means the server did not find the contact. An empty result
                            // skips the blocked check below.
                            final String tmpContactEmail = getUserEmailFromServer(tmpContactId, enabledDomain);
                            myLog(tag, 0, "tmpContactEmail = " + tmpContactEmail + ", tmpContactId = " + tmpContactId + ", enabledDomain = " + enabledDomain);
                            Bitmap tmpContactPhoto = null;
                            if (enabledDomain.equals("Facebook")) {
                                tmpContactPhoto = getFacebookPicture(tmpContactId);
                            } else if (enabledDomain.equals("Google+")) {
                                try {
                                    JSONObject friend = (JSONObject) googlePlusListJSON.get(contactIdx);
                                    tmpContactPhoto = getGooglePlusPicture2(friend.getString("image_url"));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            } else if (enabledDomain.contains("Email")) {
                                try {
                                    JSONObject friend = (JSONObject) emailListJSON.get(contactIdx);
                                    tmpContactPhoto = getEmailPicture(friend.getString("image_url"));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                            final Bitmap tmpContactPhoto2 = tmpContactPhoto;
                            // The photo is stored as PNG bytes in the database. PNG is lossless,
                            // so the quality value 100 has no effect. compress needs a real bitmap
                            // from the domain branch above.
                            ByteArrayOutputStream stream = new ByteArrayOutputStream();
                            tmpContactPhoto2.compress(Bitmap.CompressFormat.PNG, 100, stream);
                            final byte[] tmpContactPhotoByteArray = stream.toByteArray();
                            // Database access, dialogs and list updates must run on the UI thread,
                            // so the results are handed back here.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (tmpContactEmail.equals("-1")) {
                                        savingCloseContactPD.dismiss();
                                        showContactNotFoundDialog2();
                                    } else {
                                        boolean tmpCheckIfCloseContactIsBlocked;
                                        // The blocked check is made only for a non-empty email. An
                                        // empty email counts as not blocked.
                                        if (tmpContactEmail.length() > 0)
                                            tmpCheckIfCloseContactIsBlocked = db.checkIfContactIsBlocked(tmpContactEmail);
                                        else
                                            tmpCheckIfCloseContactIsBlocked = false;
                                        boolean tmpCheckIfCloseContactIsAdded = db.checkIfCloseContactExists(tmpContactEmail);
                                        myLog(tag, 0, "tmpContactId = " + tmpContactId + ", enabledDomain = " + enabledDomain + ", tmpContactEmail = " + tmpContactEmail);
                                        // The nickname step is reached only when the user has a
                                        // name and the contact is neither already a close contact
                                        // nor blocked. Otherwise the else branch explains why.
                                        if (userName.length() > 0 && (tmpCheckIfCloseContactIsAdded == false && tmpCheckIfCloseContactIsBlocked == false)) {
                                            String originalCloseContactNameTmp = "";
                                            tmpGooglePictureURL = "";
                                            try {
                                                if (enabledDomain.equals("Email")) {
                                                    JSONObject friend = (JSONObject) emailListJSON.get(contactIdx);
                                                    originalCloseContactNameTmp = friend.getString("name");
                                                    myLog(tag, 0, "phoneUserId = " + phoneUserId);
                                                } else if (enabledDomain.equals("Facebook")) {
                                                    JSONObject friend = (JSONObject) friendsListJSON.get(contactIdx);
                                                    originalCloseContactNameTmp = friend.getString("name");
                                                    myLog(tag, 0, "facebookUserId = " + facebookUserId);
                                                } else if (enabledDomain.equals("Google+")) {
                                                    JSONObject friend = (JSONObject) googlePlusListJSON.get(contactIdx);
                                                    originalCloseContactNameTmp = friend.getString("name");
                                                    tmpGooglePictureURL = friend.getString("image_url");
                                                    myLog(tag, 0, "googlePlusUserId = " + googlePlusUserId + ", tmpGooglePictureURL = " + tmpGooglePictureURL);
                                                }
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            } catch (NullPointerException e) {
                                                e.printStackTrace();
                                            }
                                            myLog(tag, 0, "originalCloseContactNameTmp = " + originalCloseContactNameTmp);
                                            // Final copies let the button listeners below capture
                                            // these values.
                                            final String googleURL = tmpGooglePictureURL;
                                            final String originalCloseContactName = originalCloseContactNameTmp;
                                            final Dialog setNicknameDialog = new Dialog(FindMyFriendsMyFriendsList.this);
                                            setNicknameDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                            setNicknameDialog.setContentView(R.layout.custom_dialog_edit_text_layout);
                                            ((ImageView) setNicknameDialog.findViewById(R.id.customDialogTopImage)).setImageResource(R.drawable.text_icon_white);
                                            // The nickname dialog cannot be cancelled, so the user
                                            // has to press OK or Cancel. Both buttons close the
                                            // saving dialog and hide the keyboard.
                                            setNicknameDialog.setCancelable(false);
                                            String cancelTmp = "";
                                            String title = "";
                                            String message = "";

                                            if (appLanguage == 1) {
                                                title = getString(R.string.en_mapViewNicknameTitle);
                                                message = getString(R.string.en_friendListMapViewNickNameMsg);
                                                cancelTmp = getString(R.string.en_Cancel);
                                            } else if (appLanguage == 2) {
                                                title = getString(R.string.el_mapViewNicknameTitle);
                                                message = getString(R.string.el_friendListMapViewNickNameMsg);
                                                cancelTmp = getString(R.string.el_Cancel);
                                            }
                                            ((TextView) setNicknameDialog.findViewById(R.id.customDialogTitle)).setText(title);
                                            ((TextView) setNicknameDialog.findViewById(R.id.customDialogMessage)).setText(message);
                                            final EditText nicknameEditText = ((EditText) setNicknameDialog.findViewById(R.id.customDialogEditText));
                                            InputFilter[] FilterArray = new InputFilter[1];
                                            FilterArray[0] = new InputFilter.LengthFilter(25);
                                            nicknameEditText.setFilters(FilterArray);
                                            // The keyboard is forced visible while the nickname
                                            // field has focus. For that reason both buttons hide
                                            // it explicitly.
                                            nicknameEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                                                @Override
                                                public void onFocusChange(View v, boolean hasFocus) {
                                                    if (hasFocus) {
                                                        setNicknameDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                                                    }
                                                }
                                            });
                                            // The nickname field is pre-filled with the contact's
                                            // name from the network, which the user can edit.
                                            nicknameEditText.setText(originalCloseContactName);
                                            nicknameEditText.setInputType(InputType.TYPE_CLASS_TEXT);
                                            nicknameEditText.setFilters(new InputFilter[]{filterSpecialCharacters});
                                            ((TextView) setNicknameDialog.findViewById(R.id.customDialogNegativeBtn)).setText(cancelTmp.toUpperCase());
                                            ((TextView) setNicknameDialog.findViewById(R.id.customDialogNegativeBtn)).setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    myLog(tag, 0, "customDialogPositiveBtn button");
                                                    setNicknameDialog.dismiss();
                                                    // Cancel must also close the saving dialog, which
                                                    // would otherwise stay on screen.
                                                    savingCloseContactPD.dismiss();
                                                    nicknameEditText.clearFocus();
                                                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                                    imm.hideSoftInputFromWindow(nicknameEditText.getWindowToken(), 0);
                                                }
                                            });
                                            ((TextView) setNicknameDialog.findViewById(R.id.customDialogPositiveBtn)).setText("OK".toUpperCase());
                                            ((TextView) setNicknameDialog.findViewById(R.id.customDialogPositiveBtn)).setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    myLog(tag, 0, "customDialogPositiveBtn button");

                                                    setNicknameDialog.dismiss();
                                                    nicknameEditText.clearFocus();
                                                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                                    imm.hideSoftInputFromWindow(nicknameEditText.getWindowToken(), 0);
                                                    // The database is reopened if needed before any
                                                    // write.
                                                    if (!db.isOpen())
                                                        db.open();
                                                    // The contact is stored as "enabled", together with
                                                    // the PNG bytes encoded on the worker thread.
                                                    db.addCloseContactToDB(tmpContactId, tmpContactEmail, nicknameEditText.getText().toString(), enabledDomain, "enabled", "", googleURL, tmpContactPhotoByteArray);
                                                    // An existing opened chat keeps its visibility but
                                                    // is deleted and added again so that it carries the
                                                    // new nickname. A chat that is new here starts with
                                                    // visibility "0".
                                                    String openedChatVisibility = db.getOpenedChatVisibility(tmpContactEmail);
                                                    if (openedChatVisibility.length() > 0) {
                                                        db.deleteOpenedChat(tmpContactEmail);
                                                        db.addOpenedChatToDB(tmpContactEmail, nicknameEditText.getText().toString(), enabledDomain, tmpContactId, openedChatVisibility);
                                                    } else {
                                                        db.addOpenedChatToDB(tmpContactEmail, nicknameEditText.getText().toString(), enabledDomain, tmpContactId, "0");
                                                    }
                                                    String tmpImageURL = "";
                                                    // Only Google domains store a picture URL for the
                                                    // chat. Other domains pass an empty string.
                                                    if (enabledDomain.contains("Google")) {
                                                        tmpImageURL = googleURL;
                                                    }
                                                    db.updatedChatToDB(tmpContactEmail, enabledDomain, tmpContactId, tmpImageURL);
                                                    // The in-memory close contact JSON list mirrors the
                                                    // database row. It is re-sorted by name, and the
                                                    // sorted result replaces the static field.
                                                    JSONObject closeFriend = new JSONObject();
                                                    try {
                                                        closeFriend.put("name", nicknameEditText.getText().toString());
                                                        closeFriend.put("email", tmpContactEmail);
                                                        closeFriend.put("id", tmpContactId);
                                                        // "network" marks the entry as a close contact, and
                                                        // "original_network" keeps the domain the contact
                                                        // came from.
                                                        closeFriend.put("network", "Close contacts");
                                                        closeFriend.put("original_network", enabledDomain);
                                                        closeContactsListJSON.put(closeFriend);
                                                        closeContactsListJSON = sortJsonArrayWithField(closeContactsListJSON, "name");
                                                    } catch (JSONException e) {
                                                        e.printStackTrace();
                                                    }
                                                    CloseContactCard tmpCloseContact = new CloseContactCard(roundedBitmap(tmpContactPhoto2), nicknameEditText.getText().toString(), enabledDomain, "enabled", tmpContactEmail, tmpContactId);
                                                    // Insertion keeps myCloseContactsArrayList ordered
                                                    // by name. For names [Anna, Maria, Zoe] and a new
                                                    // "Nick", the first positive compareTo is at Zoe (k
                                                    // = 2), so the card goes in at index 2.
                                                    if (myCloseContactsArrayList.size() != 0) {
                                                        // insert the new card before the first name that sorts after it
                                                        boolean contactInserted = false;
                                                        for (int k = 0; k < myCloseContactsArrayList.size(); k++) {
                                                            myLog(tag, 0, "myCloseContactsArrayList(" + k + ") = " + myCloseContactsArrayList.get(k).getCContactName() + ", nicknameEditText = " + nicknameEditText.getText().toString());
                                                            // compareTo is case-sensitive and compares UTF-16
                                                            // code units, so "Zoe" sorts before "anna". A name
                                                            // equal to an existing one gives 0, not a positive
                                                            // result, so it goes after the equal name.
                                                            int tmpCompareResult = myCloseContactsArrayList.get(k).getCContactName().compareTo(nicknameEditText.getText().toString());
                                                            myLog(tag, 0, "tmpCompareResult = " + tmpCompareResult);
                                                            if (tmpCompareResult > 0) {
                                                                contactInserted = true;
                                                                myCloseContactsArrayList.add(k, tmpCloseContact);
                                                                // The new card is brought into view at its sorted
                                                                // position.
                                                                recyclerViewDataManager.notifyItemInserted(k);
                                                                recyclerViewDataManager.notifyDataSetChanged();
                                                                llm.scrollToPosition(k);
                                                                break;
                                                            }
                                                        }
                                                        myLog(tag, 0, "contactInserted = " + contactInserted);
                                                        // No existing name sorts after the new one, so it is
                                                        // appended at the end.
                                                        if (!contactInserted) {
                                                            myCloseContactsArrayList.add(tmpCloseContact);
                                                            recyclerViewDataManager.notifyDataSetChanged();
                                                            llm.scrollToPosition(myCloseContactsArrayList.size());
                                                        }
                                                    } else {
                                                        // When the list is empty, the card is simply added.
                                                        myCloseContactsArrayList.add(tmpCloseContact);
                                                        recyclerViewDataManager.notifyDataSetChanged();
                                                    }
                                                    // The saving dialog is closed only after the
                                                    // database, the JSON list and the card list have
                                                    // been updated.
                                                    savingCloseContactPD.dismiss();

                                                    // showToastText gets both the English and the Greek
                                                    // text.
                                                    showToastText(getString(R.string.en_closeContactSaved), getString(R.string.el_closeContactSaved));
                                                    final Dialog informNewContactDialog = new Dialog(FindMyFriendsMyFriendsList.this);
                                                    informNewContactDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                                    informNewContactDialog.setContentView(R.layout.custom_dialog_layout);
                                                    ((ImageView) informNewContactDialog.findViewById(R.id.customDialogTopImage)).setImageResource(R.drawable.send_gcm_callout_white);
                                                    String title = "";
                                                    String message = "";
                                                    String yesBtn = "";
                                                    String noBtn = "";
                                                    if (appLanguage == 1) {
                                                        title = getString(R.string.en_friendListMapViewSendInvitationTitle);
                                                        message = getString(R.string.en_friendListMapViewSendInvitationText) + " " + nicknameEditText.getText().toString() + " " + getString(R.string.en_friendListMapViewSendInvitationText2);
                                                        yesBtn = getString(R.string.en_yes);
                                                        noBtn = getString(R.string.en_no);
                                                    } else if (appLanguage == 2) {
                                                        title = getString(R.string.el_friendListMapViewSendInvitationTitle);
                                                        message = getString(R.string.el_friendListMapViewSendInvitationText) + " " + nicknameEditText.getText().toString() + " " + getString(R.string.el_friendListMapViewSendInvitationText2);
                                                        yesBtn = getString(R.string.el_yes);
                                                        noBtn = getString(R.string.el_no);
                                                    }
                                                    ((TextView) informNewContactDialog.findViewById(R.id.customDialogTitle)).setText(title);
                                                    ((TextView) informNewContactDialog.findViewById(R.id.customDialogMessage)).setText(message);
                                                    ((TextView) informNewContactDialog.findViewById(R.id.customDialogPositiveBtn)).setText(yesBtn.toUpperCase());
                                                    ((TextView) informNewContactDialog.findViewById(R.id.customDialogPositiveBtn)).setOnClickListener(new View.OnClickListener() {
                                                        @Override
                                                        public void onClick(View v) {
                                                            myLog(tag, 0, "customDialogPositiveBtn button");
                                                            informNewContactDialog.dismiss();
                                                            // Sending the notification is network work, so it
                                                            // runs on its own thread. The result is shown on the
                                                            // UI thread.
                                                            Runnable sendNotificationRunnable = new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    boolean gcmMsgSent;
                                                                    String imageURLToSend = "";
                                                                    // The sender's image URL comes from Facebook when
                                                                    // one is saved, otherwise from Google+. Google and
                                                                    // Email domains always use the Google+ URL.
                                                                    if (enabledDomain.contains("Facebook")) {
                                                                        String tmpFBImageURL = userSettings.getString("facebookUserImageURL", "");
                                                                        if (tmpFBImageURL.length() > 0)
                                                                            imageURLToSend = tmpFBImageURL;
                                                                        else
                                                                            imageURLToSend = userSettings.getString("googlePlusUserImageURL", "");
                                                                    } else if (enabledDomain.contains("Google"))
                                                                        imageURLToSend = userSettings.getString("googlePlusUserImageURL", "");
                                                                    else if (enabledDomain.contains("Email"))
                                                                        imageURLToSend = userSettings.getString("googlePlusUserImageURL", "");
                                                                    // sendGCMMsg reports success as a boolean, and this
                                                                    // decides which toast is shown.
                                                                    gcmMsgSent = sendGCMMsg("", userName, tmpContactEmail, currentUserEmail, "friend_notification", enabledDomain, imageURLToSend);
                                                                    final boolean finalGcmMsgSent = gcmMsgSent;
                                                                    runOnUiThread(new Runnable() {
                                                                        @Override
                                                                        public void run() {
                                                                            if (finalGcmMsgSent) {
                                                                                showToastText(getString(R.string.en_notificationSentSuccess), getString(R.string.el_notificationSentSuccess));
                                                                            } else {
                                                                                showToastText(getString(R.string.en_notificationSentFailure), getString(R.string.el_notificationSentFailure));
                                                                            }
                                                                            sendingNotification.dismiss();
                                                                        }
                                                                    });

                                                                }
                                                            };
                                                            Thread sendNotificationThread = new Thread(sendNotificationRunnable);
                                                            sendNotificationThread.start();
                                                            // sendingNotification is shared, so its message is
                                                            // set with the current nickname each time before it
                                                            // is shown.
                                                            if (appLanguage == 1)
                                                                ((TextView) sendingNotification.findViewById(R.id.customDialogMessage)).setText(getString(R.string.en_sendingNotification) + " " + nicknameEditText.getText().toString());
                                                            else if (appLanguage == 2)
                                                                ((TextView) sendingNotification.findViewById(R.id.customDialogMessage)).setText(getString(R.string.el_sendingNotification) + " " + nicknameEditText.getText().toString());
                                                            showMyDialog(FindMyFriendsMyFriendsList.this, sendingNotification);
                                                        }
                                                    });
                                                    ((TextView) informNewContactDialog.findViewById(R.id.customDialogNegativeBtn)).setText(noBtn.toUpperCase());
                                                    ((TextView) informNewContactDialog.findViewById(R.id.customDialogNegativeBtn)).setOnClickListener(new View.OnClickListener() {
                                                        @Override
                                                        public void onClick(View v) {
                                                            myLog(tag, 0, "customDialogNegativeBtn button");
                                                            informNewContactDialog.dismiss();
                                                        }
                                                    });
                                                    ((TextView) informNewContactDialog.findViewById(R.id.customDialogNeutralBtn)).setVisibility(View.INVISIBLE);
                                                    showMyDialog(FindMyFriendsMyFriendsList.this, informNewContactDialog);
                                                }
                                            });
                                            ((TextView) setNicknameDialog.findViewById(R.id.customDialogNeutralBtn)).setVisibility(View.INVISIBLE);
                                            // Shown through the shared showMyDialog helper, like
                                            // the other dialogs here.
                                            showMyDialog(FindMyFriendsMyFriendsList.this, setNicknameDialog);
                                        } else {
                                            // Neither branch below runs when the user name is
                                            // empty, so only the saving dialog is closed.
                                            savingCloseContactPD.dismiss();
                                            // "Already added" is reported before "blocked" when
                                            // both apply.
                                            if (tmpCheckIfCloseContactIsAdded) {
                                                if (!db.isOpen())
                                                    db.open();
                                                // The stored network value is mapped to a localized
                                                // label. A value other than the three known ones is
                                                // shown unchanged.
                                                String tmpNetwork = db.getCloseContactDomain(tmpContactEmail);
                                                if (appLanguage == 1) {
                                                    if (tmpNetwork.equals("Facebook"))
                                                        tmpNetwork = getString(R.string.en_Facebook);
                                                    else if (tmpNetwork.equals("Google+"))
                                                        tmpNetwork = getString(R.string.en_GooglePlus);
                                                    else if (tmpNetwork.equals("Email"))
                                                        tmpNetwork = getString(R.string.en_email);
                                                } else if (appLanguage == 2) {
                                                    if (tmpNetwork.equals("Facebook"))
                                                        tmpNetwork = getString(R.string.el_Facebook);
                                                    else if (tmpNetwork.equals("Google+"))
                                                        tmpNetwork = getString(R.string.el_GooglePlus);
                                                    else if (tmpNetwork.equals("Email"))
                                                        tmpNetwork = getString(R.string.el_email);
                                                }
                                                showToastText(getString(R.string.en_friendListMapViewCloseContactAlreadyAdded) + " " + tmpNetwork, getString(R.string.el_friendListMapViewCloseContactAlreadyAdded) + " " + tmpNetwork);
                                            } else if (tmpCheckIfCloseContactIsBlocked) {
                                                if (!db.isOpen())
                                                    db.open();
                                                String tmpNetwork = db.getBlockedContactDomain(tmpContactEmail);
                                                if (appLanguage == 1) {
                                                    if (tmpNetwork.equals("Facebook"))
                                                        tmpNetwork = getString(R.string.en_Facebook);
                                                    else if (tmpNetwork.equals("Google+"))
                                                        tmpNetwork = getString(R.string.en_GooglePlus);
                                                    else if (tmpNetwork.equals("Email"))
                                                        tmpNetwork = getString(R.string.en_email);
                                                } else if (appLanguage == 2) {
                                                    if (tmpNetwork.equals("Facebook"))
                                                        tmpNetwork = getString(R.string.el_Facebook);
                                                    else if (tmpNetwork.equals("Google+"))
                                                        tmpNetwork = getString(R.string.el_GooglePlus);
                                                    else if (tmpNetwork.equals("Email"))
                                                        tmpNetwork = getString(R.string.el_email);
                                                }
                                                showToastText(getString(R.string.en_friendListMapViewContactIsBlocked) + " " + tmpNetwork, getString(R.string.el_friendListMapViewContactIsBlocked) + " " + tmpNetwork);
                                            }
                                        }
                                    }
                                }
                            });
                        }
                    };
                    Thread addCloseClontactThread = new Thread(addCloseClontactRunnable);
                    addCloseClontactThread.start();
                }
            }
        });
        // Back or a touch outside closes the picker. The cancel listener is empty, so nothing else
        // happens.
        bgContactsDialog.setCancelable(true);
        bgContactsDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
            }
        });
        // The picker is shown only after the adapter and all listeners are attached.
        showMyDialog(FindMyFriendsMyFriendsList.this, bgContactsDialog);
    }
}
