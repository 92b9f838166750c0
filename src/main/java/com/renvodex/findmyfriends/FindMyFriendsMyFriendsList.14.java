package com.renvodex.findmyfriends;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.provider.MediaStore;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.util.Pair;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import com.google.android.gms.common.api.GoogleApiClient;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen listing the user's close contacts, each as a card with rename, photo, map, delete, chat
 * and location-sharing controls.
 */
public class FindMyFriendsMyFriendsList extends AppCompatActivity implements GoogleApiClient.OnConnectionFailedListener, GoogleApiClient.ConnectionCallbacks {

    static String tag = "FindMyFriendsMyFriendsList";

    SharedPreferences userSettings;
    SharedPreferences.Editor userSettingsEditor;

    FindMyFriendsDBAdapter db;

    String currentUserEmail = "";

    InputFilter filterSpecialCharacters;

    /**
     * Backing list for the adapter, and the single source for each row's current name and status
     * after a rename or switch change.
     */
    ArrayList<CloseContactCard> myCloseContactsArrayList = new ArrayList<>();

    /**
     * Starts true, and is set back to true whenever a delete empties the list. The tour guide is
     * shown only while it is true.
     */
    boolean listWasEmpty = true;

    /**
     * Adapter over myCloseContactsArrayList. Every listener captures the position i from bind
     * time, so a row's listeners stay correct only while that row is rebound after any shift in
     * positions.
     */
    public class DataManager extends RecyclerView.Adapter<DataManager.RecyclerViewHolder> {

        @Override
        public void onBindViewHolder(RecyclerViewHolder viewHolder, final int i) {

            myLog(tag, 0, "onBindViewHolder, myCloseContactsArrayList = " + myCloseContactsArrayList.get(i).getCContactName());

            // Domain, id and email are copied once per bind. Name and status are read again from
            // the list inside listeners because rename and the switch change them after binding.
            final String tmpContactDomain = myCloseContactsArrayList.get(i).getCContactDomain();
            final String tmpContactId = myCloseContactsArrayList.get(i).getCContactDomainId();
            final String tmpContactName = myCloseContactsArrayList.get(i).getCContactName();
            final String tmpContactEmail = myCloseContactsArrayList.get(i).getCContactEmail();
            final String tmpContactStatus = myCloseContactsArrayList.get(i).getCContactStatus();
            Bitmap tmpContactImage = myCloseContactsArrayList.get(i).getCContactImage();

            viewHolder.CONTACT_name.setText(tmpContactName);
            viewHolder.CONTACT_name.setMaxLines(1);
            viewHolder.CONTACT_name.setSingleLine(true);
            viewHolder.CONTACT_name.setEllipsize(TextUtils.TruncateAt.END);
            viewHolder.CONTACT_name.setOnClickListener(new android.view.View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    myLog(tag, 0, "CONTACT_name = " + viewHolder.CONTACT_name.getText().toString());

                    final Dialog editNameDialog = new Dialog(FindMyFriendsMyFriendsList.this);
                    editNameDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    editNameDialog.setContentView(R.layout.custom_dialog_edit_text_layout);
                    ((ImageView) editNameDialog.findViewById(R.id.customDialogTopImage)).setImageResource(R.drawable.text_icon_white);
                    String cancelBtn = "";
                    String title = "";
                    String message = "";

                    // 1 selects the en_ strings and 2 the el_ strings. Any other value leaves the
                    // title, message and cancel label empty.
                    if (appLanguage == 1) {
                        cancelBtn = getString(R.string.en_Cancel);
                        title  = getString(R.string.en_friendListFriendEditName);
                        message  = getString(R.string.en_friendListFriendEditNameText);
                    } else if (appLanguage == 2) {
                        cancelBtn = getString(R.string.el_Cancel);
                        title  = getString(R.string.el_friendListFriendEditName);
                        message  = getString(R.string.el_friendListFriendEditNameText);
                    }

                    ((TextView) editNameDialog.findViewById(R.id.customDialogTitle)).setText(title);
                    ((TextView) editNameDialog.findViewById(R.id.customDialogMessage)).setText(message);

                    final EditText nameEditText = (EditText) editNameDialog.findViewById(R.id.customDialogEditText);
                    nameEditText.setText(viewHolder.CONTACT_name.getText().toString());
                    nameEditText.setInputType(InputType.TYPE_CLASS_TEXT);
                    nameEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                        @Override
                        public void onFocusChange(View v, boolean hasFocus) {
                            if (hasFocus) {
                                // Forces the keyboard open while the field has focus, since a
                                // Dialog window does not show it by default.
                                editNameDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                            }
                        }
                    });
                    // Replaces any filters already on the field, so filterSpecialCharacters is the
                    // only filter applied.
                    nameEditText.setFilters(new InputFilter[]{filterSpecialCharacters});

                    ((TextView) editNameDialog.findViewById(R.id.customDialogPositiveBtn)).setText("OK".toUpperCase());
                    ((TextView) editNameDialog.findViewById(R.id.customDialogPositiveBtn)).setOnClickListener(new android.view.View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            myLog(tag, 0, "customDialogPositiveBtn button");

                            // The dialog is dismissed first, so an empty name closes it and only
                            // shows a toast.
                            editNameDialog.dismiss();

                            // An empty name is rejected. The DB, the row and the JSON mirror are
                            // left unchanged.
                            if (!nameEditText.getText().toString().equals("")) {
                                String tmpOldName = viewHolder.CONTACT_name.getText().toString();
                                String tmpNewName = nameEditText.getText().toString();

                                myLog(tag, 0, "tmpOldName = " + tmpOldName + ", tmpNewName = " + tmpNewName);

                                if (!db.isOpen()) {
                                    db.open();
                                }
                                // The DB is updated before the row and the list, so the stored
                                // name changes even if the JSON sync below fails.
                                db.updateCloseContactNameToDB(tmpContactId, tmpOldName, tmpNewName);

                                viewHolder.CONTACT_name.setText(tmpNewName);
                                // Keeps the list in step with the view, because later listeners
                                // read the name from the list, not from the TextView.
                                myCloseContactsArrayList.get(i).setCContactName(tmpNewName);

                                // Mirrors the rename into closeContactsListJSON. Facebook entries
                                // are keyed by "uid" and all other networks by "id", and both are
                                // compared against the same contact id.
                                try {
                                    for (int k = 0; k < closeContactsListJSON.length(); k++) {
                                        String entryId = "";
                                        if (((JSONObject) closeContactsListJSON.get(k)).getString("network").equals("Facebook")) {
                                            entryId = ((JSONObject) closeContactsListJSON.get(k)).getString("uid");
                                        } else {
                                            entryId = ((JSONObject) closeContactsListJSON.get(k)).getString("id");
                                        }

                                        if (entryId.equals(tmpContactId)) {
                                            ((JSONObject) closeContactsListJSON.get(k)).put("name", tmpNewName);
                                            // Stops at the first match, so only one entry is
                                            // renamed if ids repeat.
                                            break;
                                        }
                                    }

                                    // Re-sorted because the rename can change the entry's place in
                                    // name order. Only the JSON copy is re-sorted, not
                                    // myCloseContactsArrayList.
                                    closeContactsListJSON = sortJsonArrayWithField(closeContactsListJSON, "name");

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                            } else {
                                showToastText(getString(R.string.en_friendListFriendEditNameMsg), getString(R.string.en_friendListFriendEditNameMsg));
                            }

                            // Clears focus and hides the keyboard after dismissing, since
                            // SOFT_INPUT_STATE_ALWAYS_VISIBLE could otherwise leave it on screen.
                            nameEditText.clearFocus();
                            InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(nameEditText.getWindowToken(), 0);

                        }
                    });

                    ((TextView) editNameDialog.findViewById(R.id.customDialogNegativeBtn)).setText(cancelBtn.toUpperCase());
                    ((TextView) editNameDialog.findViewById(R.id.customDialogNegativeBtn)).setOnClickListener(new android.view.View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            myLog(tag, 0, "customDialogNegativeBtn button");

                            editNameDialog.dismiss();

                            nameEditText.clearFocus();
                            InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(nameEditText.getWindowToken(), 0);
                        }
                    });

                    ((TextView) editNameDialog.findViewById(R.id.customDialogNeutralBtn)).setVisibility(View.INVISIBLE);

                    showMyDialog(FindMyFriendsMyFriendsList.this, editNameDialog);
                }
            });

            viewHolder.CONTACT_image.setImageBitmap(tmpContactImage);
            // Transition names exist only from API 21. The same "friendIcon" name is used in the
            // Pair below.
            if (Build.VERSION.SDK_INT >= 21) {
                viewHolder.CONTACT_image.setTransitionName("friendIcon");
            }

            viewHolder.CONTACT_image.setOnClickListener(new android.view.View.OnClickListener() {
                public void onClick(View view) {
                    myLog(tag, 0, "CONTACT_image");

                    showToastText(getString(R.string.en_loading2), getString(R.string.el_loading2));

                    ActivityOptionsCompat options = ActivityOptionsCompat.
                            makeSceneTransitionAnimation(FindMyFriendsMyFriendsList.this, new Pair<View, String>(viewHolder.CONTACT_image, "friendIcon"));

                    // PNG is lossless, so the quality argument 100 has no effect. Base64.DEFAULT
                    // output contains line breaks, so the decoder must accept them.
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    tmpContactImage.compress(Bitmap.CompressFormat.PNG, 100, stream);
                    byte[] byteArray = stream.toByteArray();
                    String encodedImage = Base64.encodeToString(byteArray, Base64.DEFAULT);

                    Intent intent = new Intent(FindMyFriendsMyFriendsList.this, FindMyFriendsBGContactDetails.class);
                    // The image and the contact fields go through SharedPreferences, not Intent
                    // extras. Only the activity options are attached to the launch.
                    userSettingsEditor.putString("friendsListToDetailsEncodedImage", encodedImage);
                    userSettingsEditor.putString("friendsListToDetailsTmpContactId", tmpContactId);
                    userSettingsEditor.putString("friendsListToDetailsTmpContactNickname", myCloseContactsArrayList.get(i).getCContactName());
                    userSettingsEditor.putString("friendsListToDetailsTmpContactDomain", tmpContactDomain);
                    userSettingsEditor.putString("friendsListToDetailsTmpContactStatus", myCloseContactsArrayList.get(i).getCContactStatus());
                    userSettingsEditor.putString("friendsListToDetailsTmpContactEmail", tmpContactEmail);
                    // commit() writes synchronously, so the values are stored before the next
                    // activity starts.
                    userSettingsEditor.commit();

                    // Below API 21 there is no shared-element transition, so a plain slide
                    // animation is used instead.
                    if (Build.VERSION.SDK_INT >= 21) {
                        startActivity(intent, options.toBundle());
                    } else {
                        startActivity(intent);
                        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                    }

                }
            });

            viewHolder.CONTACT_image.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {

                    myLog(tag, 0, "CONTACT_image, onLongClick");

                    // activeFriendsEmails is one String, so this is a substring test. Any email
                    // contained in that text counts as active.
                    if (activeFriendsEmails.contains(tmpContactEmail)) {
                        showToastText(getString(R.string.en_removeContactFromMap) + " " + myCloseContactsArrayList.get(i).getCContactName(), getString(R.string.el_removeContactFromMap) + " " + myCloseContactsArrayList.get(i).getCContactName());
                    } else {
                        showToastText(getString(R.string.en_friendListOpeningImageGallery), getString(R.string.el_friendListOpeningImageGallery));

                        Intent galleryIntent = new Intent(Intent.ACTION_PICK,
                                MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                        // Request code 100 identifies the gallery result. The two fields below
                        // tell the result handler which contact gets the photo.
                        startActivityForResult(galleryIntent, 100);

                        // Setting these after startActivityForResult still works, because the
                        // result is delivered only after this handler returns.
                        bgContactToUpdatePhoto = tmpContactEmail;
                        // Stores a position, so it must still match the same row when the result
                        // arrives.
                        bgContactToUpdatePhotoIdx = i;
                    }

                    return true;
                }
            });

            viewHolder.CONTACT_findOnMap.setOnClickListener(new android.view.View.OnClickListener() {
                public void onClick(View view) {
                    myLog(tag, 0, "CONTACT_findOnMap");

                    // When offline, only a toast is shown and no dialog opens.
                    boolean checkInternet = checkInternetConnection(true);
                    if (!checkInternet) {
                        showToastText(getString(R.string.en_noInternet), getString(R.string.el_noInternet));
                    } else {
                        final Dialog askToAddContactOnMapDialog = new Dialog(FindMyFriendsMyFriendsList.this);
                        askToAddContactOnMapDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        askToAddContactOnMapDialog.setContentView(R.layout.custom_dialog_layout);
                        ((ImageView) askToAddContactOnMapDialog.findViewById(R.id.customDialogTopImage)).setImageResource(R.drawable.navigate_right);
                        String yesBtn = "";
                        String noBtn = "";
                        String title = "";
                        String message = "";

                        if (appLanguage == 1) {
                            yesBtn = getString(R.string.en_yes);
                            noBtn = getString(R.string.en_no);
                            title  = getString(R.string.en_returnToMapViewTitle);
                            message = getString(R.string.en_returnToMapViewMessage) + " " + myCloseContactsArrayList.get(i).getCContactName() + " " + getString(R.string.en_returnToMapViewMessage2);
                        } else if (appLanguage == 2) {
                            yesBtn = getString(R.string.el_yes);
                            noBtn = getString(R.string.el_no);
                            title  = getString(R.string.el_returnToMapViewTitle);
                            message = getString(R.string.el_returnToMapViewMessage) + " " + myCloseContactsArrayList.get(i).getCContactName() + ";";
                        }

                        ((TextView) askToAddContactOnMapDialog.findViewById(R.id.customDialogTitle)).setText(title);
                        ((TextView) askToAddContactOnMapDialog.findViewById(R.id.customDialogMessage)).setText(message);

                        ((TextView) askToAddContactOnMapDialog.findViewById(R.id.customDialogPositiveBtn)).setText(yesBtn.toUpperCase());
                        ((TextView) askToAddContactOnMapDialog.findViewById(R.id.customDialogPositiveBtn)).setOnClickListener(new android.view.View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                myLog(tag, 0, "customDialogPositiveBtn button");

                                askToAddContactOnMapDialog.dismiss();
                                // These quickActionAddContactToMap values are read through
                                // SharedPreferences after this activity finishes, so all of them
                                // are committed before the map opens.
                                userSettingsEditor.putBoolean("quickActionAddContactToMap", true);
                                userSettingsEditor.putString("quickActionAddContactToMapSenderName", myCloseContactsArrayList.get(i).getCContactName());
                                userSettingsEditor.putString("quickActionAddContactToMapSenderEmail", tmpContactEmail);
                                userSettingsEditor.putString("quickActionAddContactToMapSenderNetwork", tmpContactDomain);
                                userSettingsEditor.putString("quickActionAddContactToMapSenderAction", "location");
                                userSettingsEditor.putString("quickActionAddContactToMapSenderMessage", "location_start");
                                // The receiver email comes from the stored "currentUserEmail"
                                // setting, not from the currentUserEmail field.
                                userSettingsEditor.putString("quickActionAddContactToMapReceiverEmail", userSettings.getString("currentUserEmail", ""));
                                userSettingsEditor.putString("quickActionAddContactToMapSenderId", tmpContactId);

                                if (!db.isOpen()) {
                                    db.open();
                                }
                                String tmpImageURL = "";
                                // An image URL is looked up only for Google+ and LinkedIn. Every
                                // other domain stores an empty string.
                                if (tmpContactDomain.equals("Google+")) {
                                    tmpImageURL = db.getCloseContactGoogleURL(tmpContactId);
                                } else if (tmpContactDomain.equals("LinkedIn")) {
                                    tmpImageURL = db.getCloseContactLinkedInURL2(tmpContactId);
                                }
                                userSettingsEditor.putString("quickActionAddContactToMapSenderImageURL", tmpImageURL);

                                userSettingsEditor.commit();

                                Intent intent = new Intent(FindMyFriendsMyFriendsList.this, FindMyFriendsMapView.class);
                                startActivity(intent);
                                // Finishing removes this list from the back stack, so the map
                                // becomes the screen the user returns to.
                                finish();
                                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                            }
                        });

                        ((TextView) askToAddContactOnMapDialog.findViewById(R.id.customDialogNegativeBtn)).setText(noBtn.toUpperCase());
                        ((TextView) askToAddContactOnMapDialog.findViewById(R.id.customDialogNegativeBtn)).setOnClickListener(new android.view.View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                myLog(tag, 0, "customDialogNegativeBtn button");

                                askToAddContactOnMapDialog.dismiss();
                            }
                        });

                        ((TextView) askToAddContactOnMapDialog.findViewById(R.id.customDialogNeutralBtn)).setVisibility(View.INVISIBLE);

                        showMyDialog(FindMyFriendsMyFriendsList.this, askToAddContactOnMapDialog);
                    }
                }
            });

            viewHolder.CONTACT_delete.setOnClickListener(new android.view.View.OnClickListener() {
                public void onClick(View view) {
                    myLog(tag, 0, "CONTACT_delete");

                    if (activeFriendsEmails.contains(tmpContactEmail)) {
                        showToastText(getString(R.string.en_removeContactFromMap) + " " + myCloseContactsArrayList.get(i).getCContactName(), getString(R.string.el_removeContactFromMap) + " " + myCloseContactsArrayList.get(i).getCContactName());
                    } else {
                        final Dialog deletEntryDialog = new Dialog(FindMyFriendsMyFriendsList.this);
                        deletEntryDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        deletEntryDialog.setContentView(R.layout.custom_dialog_layout);
                        ((ImageView) deletEntryDialog.findViewById(R.id.customDialogTopImage)).setImageResource(R.drawable.close_box_red);
                        String yesBtn = "";
                        String noBtn = "";
                        String title = "";
                        String message = "";

                        if (appLanguage == 1) {
                            yesBtn = getString(R.string.en_yes);
                            noBtn = getString(R.string.en_no);
                            title  = getString(R.string.en_friendListFriendDeleteEntry);
                            message = getString(R.string.en_friendListFriendDeleteEntryText) + " " + myCloseContactsArrayList.get(i).getCContactName() + " " + getString(R.string.en_friendListFriendDeleteEntryText2);
                        } else if (appLanguage == 2) {
                            yesBtn = getString(R.string.el_yes);
                            noBtn = getString(R.string.el_no);
                            title  = getString(R.string.el_friendListFriendDeleteEntry);
                            message = getString(R.string.el_friendListFriendDeleteEntryText) + " " + myCloseContactsArrayList.get(i).getCContactName() + " " + getString(R.string.el_friendListFriendDeleteEntryText2);
                        }

                        ((TextView) deletEntryDialog.findViewById(R.id.customDialogTitle)).setText(title);
                        ((TextView) deletEntryDialog.findViewById(R.id.customDialogMessage)).setText(message);

                        ((TextView) deletEntryDialog.findViewById(R.id.customDialogPositiveBtn)).setText(yesBtn.toUpperCase());
                        ((TextView) deletEntryDialog.findViewById(R.id.customDialogPositiveBtn)).setOnClickListener(new android.view.View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                myLog(tag, 0, "customDialogPositiveBtn button");

                                deletEntryDialog.dismiss();

                                // The name is read from the list so that a rename since binding is
                                // passed on.
                                boolean deleted = deleteCloseContact(tmpContactEmail, myCloseContactsArrayList.get(i).getCContactName(), tmpContactId);
                                if (deleted) {
                                    runOnUiThread(new Runnable() {
                                        public void run() {
                                            // Removes by position, so i must still be this row's
                                            // index. The range notification below keeps that true
                                            // for later rows.
                                            myCloseContactsArrayList.remove(i);
                                            if (myCloseContactsArrayList.size() == 0) {
                                                // Resets the flag so the tour guide shows again when
                                                // the next first contact is bound.
                                                listWasEmpty = true;
                                            }
                                            // notifyItemRemoved alone would leave the later rows
                                            // holding their old i. For example, deleting index 2
                                            // of 5 leaves rows 3 and 4 pointing one past their new
                                            // positions.
                                            recyclerViewDataManager.notifyItemRemoved(i);
                                            // Rebinds from i to the end, so every shifted row
                                            // captures its new position.
                                            recyclerViewDataManager.notifyItemRangeChanged(i, myCloseContactsArrayList.size());
                                        }
                                    });
                                }
                            }
                        });

                        ((TextView) deletEntryDialog.findViewById(R.id.customDialogNegativeBtn)).setText(noBtn.toUpperCase());
                        ((TextView) deletEntryDialog.findViewById(R.id.customDialogNegativeBtn)).setOnClickListener(new android.view.View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                myLog(tag, 0, "customDialogNegativeBtn button");

                                deletEntryDialog.dismiss();
                            }
                        });

                        ((TextView) deletEntryDialog.findViewById(R.id.customDialogNeutralBtn)).setVisibility(View.INVISIBLE);

                        showMyDialog(FindMyFriendsMyFriendsList.this, deletEntryDialog);
                    }
                }
            });

            viewHolder.CONTACT_chat.setOnClickListener(new android.view.View.OnClickListener() {
                public void onClick(View view) {
                    myLog(tag, 0, "CONTACT_chat");

                    boolean checkInternet = checkInternetConnection(true);
                    if (!checkInternet) {
                        showToastText(getString(R.string.en_noInternet), getString(R.string.el_noInternet));
                    } else {
                        Intent intent = new Intent(FindMyFriendsMyFriendsList.this, FindMyFriendsChatReplyActivity.class);
                        intent.putExtra("receivedName", myCloseContactsArrayList.get(i).getCContactName());
                        intent.putExtra("receiverEmail", tmpContactEmail);
                        intent.putExtra("senderEmail", currentUserEmail);
                        intent.putExtra("receivedNetwork", tmpContactDomain);
                        intent.putExtra("receivedNetworkId", tmpContactId);
                        // Creates the opened-chat record the first time and updates it afterwards.
                        // Both paths pass "1".
                        if (!db.checkIfOpenedChatExists(tmpContactEmail)) {
                            db.addOpenedChatToDB(tmpContactEmail, myCloseContactsArrayList.get(i).getCContactName(), tmpContactDomain, tmpContactId, "1");
                        } else {
                            db.updateOpenedChatToDB(tmpContactEmail, tmpContactDomain, tmpContactId, "1");
                        }

                        startActivity(intent);
                        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                    }
                }
            });

            // A substring test. "disabled" does not contain "enabled", so the two stored values
            // are told apart.
            viewHolder.CONTACT_switch.setChecked(tmpContactStatus.contains("enabled"));
            viewHolder.CONTACT_switch.setOnClickListener(new android.view.View.OnClickListener() {
                public void onClick(View view) {
                    myLog(tag, 0, "CONTACT_switch");

                    String locationNoteDialogTitle = "";
                    String locationNoteDialogMsg = "";
                    String tmpFrequency = "";

                    if (appLanguage == 1) {
                        locationNoteDialogTitle  = getString(R.string.en_friendListLocationToCloseContactTitle);
                        tmpFrequency  = getString(R.string.en_friendListFrequency);
                    } else if (appLanguage == 2) {
                        locationNoteDialogTitle  = getString(R.string.el_friendListLocationToCloseContactTitle);
                        tmpFrequency  = getString(R.string.el_friendListFrequency);
                    }

                    final Dialog locationNoteDialog = new Dialog(FindMyFriendsMyFriendsList.this);
                    locationNoteDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    locationNoteDialog.setContentView(R.layout.custom_dialog_layout);

                    ((TextView) locationNoteDialog.findViewById(R.id.customDialogPositiveBtn)).setText("OK".toUpperCase());
                    ((TextView) locationNoteDialog.findViewById(R.id.customDialogPositiveBtn)).setOnClickListener(new android.view.View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            myLog(tag, 0, "customDialogPositiveBtn button");

                            locationNoteDialog.dismiss();
                        }
                    });

                    ((TextView) locationNoteDialog.findViewById(R.id.customDialogTitle)).setText(locationNoteDialogTitle);

                    // By the time onClick runs, the switch has already toggled, so isChecked()
                    // gives the new state the user chose.
                    if (viewHolder.CONTACT_switch.isChecked()) {
                        if (!db.isOpen()) {
                            db.open();
                        }
                        db.updateCloseContactStatusToDB(tmpContactId, "enabled");
                        // Falls back to 30 when the setting was never saved. The value is only
                        // shown in the message.
                        int tmpLocationUpdate = userSettings.getInt("userPositionUploadToCloseContacts", 30);

                        // Updates the list as well as the DB, because later clicks on this row
                        // read the status from the list.
                        myCloseContactsArrayList.get(i).setCContactStatus("enabled");

                        if (appLanguage == 1) {
                            locationNoteDialogMsg = getString(R.string.en_friendListLocationToCloseContactEnabled) + " " + myCloseContactsArrayList.get(i).getCContactName() + getString(R.string.en_friendListLocationToCloseContactEnabled2) + " " + myCloseContactsArrayList.get(i).getCContactName() + " " + getString(R.string.en_friendListLocationToCloseContactEnabled3) + " " + tmpLocationUpdate + "'.";
                        } else if (appLanguage == 2) {
                            locationNoteDialogMsg = getString(R.string.el_friendListLocationToCloseContactEnabled) + " " + myCloseContactsArrayList.get(i).getCContactName() + getString(R.string.el_friendListLocationToCloseContactEnabled2) + " " + myCloseContactsArrayList.get(i).getCContactName() + " " + getString(R.string.el_friendListLocationToCloseContactEnabled3) + " " + tmpLocationUpdate + "'.";
                        }

                        ((ImageView) locationNoteDialog.findViewById(R.id.customDialogTopImage)).setImageResource(R.drawable.upload_white);

                        ((TextView) locationNoteDialog.findViewById(R.id.customDialogNeutralBtn)).setText(tmpFrequency.toUpperCase());
                        ((TextView) locationNoteDialog.findViewById(R.id.customDialogNeutralBtn)).setOnClickListener(new android.view.View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                myLog(tag, 0, "customDialogNeutralBtn button");

                                locationNoteDialog.dismiss();

                                showFrequencyUpdateDialog();
                            }
                        });

                        ((TextView) locationNoteDialog.findViewById(R.id.customDialogNegativeBtn)).setVisibility(View.INVISIBLE);

                    } else {
                        if (!db.isOpen()) {
                            db.open();
                        }
                        db.updateCloseContactStatusToDB(tmpContactId, "disabled");

                        myCloseContactsArrayList.get(i).setCContactStatus("disabled");

                        if (appLanguage == 1) {
                            locationNoteDialogMsg = getString(R.string.en_friendListLocationToCloseContactDisabled) + " " + myCloseContactsArrayList.get(i).getCContactName() + " " + getString(R.string.en_friendListLocationToCloseContactDisabled2);
                        } else if (appLanguage == 2) {
                            locationNoteDialogMsg = getString(R.string.el_friendListLocationToCloseContactDisabled) + " " + myCloseContactsArrayList.get(i).getCContactName() + " " + getString(R.string.el_friendListLocationToCloseContactDisabled2);
                        }

                        ((TextView) locationNoteDialog.findViewById(R.id.customDialogMessage)).setText(locationNoteDialogMsg);

                        ((ImageView) locationNoteDialog.findViewById(R.id.customDialogTopImage)).setImageResource(R.drawable.block);

                        ((TextView) locationNoteDialog.findViewById(R.id.customDialogNegativeBtn)).setVisibility(View.INVISIBLE);
                        ((TextView) locationNoteDialog.findViewById(R.id.customDialogNeutralBtn)).setVisibility(View.INVISIBLE);
                    }

                    ((TextView) locationNoteDialog.findViewById(R.id.customDialogMessage)).setText(locationNoteDialogMsg);

                    showMyDialog(FindMyFriendsMyFriendsList.this, locationNoteDialog);
                }
            });

            // "Google" also matches "Google+". Any domain not listed here leaves the card colour
            // as it was.
            if (tmpContactDomain.contains("Facebook")) {
                viewHolder.CONTACT_layout.setCardBackgroundColor(Color.parseColor("#3498DB"));
            } else if (tmpContactDomain.contains("Google")) {
                viewHolder.CONTACT_layout.setCardBackgroundColor(Color.parseColor("#E74C3C"));
            } else if (tmpContactDomain.contains("Email")) {
                viewHolder.CONTACT_layout.setCardBackgroundColor(Color.parseColor("#45BF55"));
            }

            myLog(tag, 0, "listWasEmpty = " + listWasEmpty);
            // The tour guide runs only when the first and only contact is bound while listWasEmpty
            // is still true.
            if (myCloseContactsArrayList != null && myCloseContactsArrayList.size() == 1 && i == 0) {
                if (listWasEmpty) {
                    showTourGuide(viewHolder, i);
                }
            }
        }
    }

    /**
     * The contact whose photo the gallery pick will replace. It is set only from the long-click
     * handler.
     */
    String bgContactToUpdatePhoto = "";
    /**
     * Row position of that contact at the time of the long click.
     */
    int bgContactToUpdatePhotoIdx = 0;

    /**
     * Static, so every instance of this activity shares it. The rename replaces it with a sorted
     * copy.
     */
    static JSONArray closeContactsListJSON = new JSONArray();

    /**
     * 1 selects en_ strings and 2 selects el_ strings. Other values leave dialog texts empty.
     */
    int appLanguage = 1;

    /**
     * Tested with String.contains, so it works as a substring match over the whole text.
     */
    String activeFriendsEmails = "";

    /**
     * The adapter instance used for the remove and range-change notifications.
     */
    DataManager recyclerViewDataManager;

}
