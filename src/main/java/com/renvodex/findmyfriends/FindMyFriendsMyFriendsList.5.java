package com.renvodex.findmyfriends;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.support.v7.app.AppCompatActivity;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.plus.People;
import com.google.android.gms.plus.Plus;
import com.google.android.gms.plus.model.people.PersonBuffer;
import java.util.HashMap;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FindMyFriendsMyFriendsList extends AppCompatActivity implements GoogleApiClient.OnConnectionFailedListener, GoogleApiClient.ConnectionCallbacks {



    static Dialog getGooglePlusFriends;

    GoogleApiClient mGoogleApiClient;
    SharedPreferences.Editor userSettingsEditor;
    String googlePlusUserId = "";




    static String tag = "FindMyFriendsMyFriendsList";






    //GetGooglePlusFriends-
    static JSONArray googlePlusListJSON = new JSONArray(); //Store Google+ user circle info
    HashMap googleImageURLs = new HashMap();
    /**
     * Loads the visible Google+ people, saves an id-to-image-URL map in preferences and shows the
     * contacts only if every entry was read. It needs a non-empty googlePlusUserId and a connected
     * client; otherwise it only shows a login toast.
     */
    public void getGooglePlusUserFriends() {
        if (googlePlusUserId.length()==0){
            showToastText(getString(R.string.en_friendListMapViewLoginToGooglePlus), getString(R.string.el_friendListMapViewLoginToGooglePlus));
        } else {
            showMyDialog(FindMyFriendsMyFriendsList.this, getGooglePlusFriends);
            if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
                // The result arrives asynchronously. The dialog shown above is dismissed here only
                // on the error paths.
                Plus.PeopleApi.loadVisible(mGoogleApiClient, null).setResultCallback(new ResultCallback<People.LoadPeopleResult>() {
                    @Override
                    public void onResult(People.LoadPeopleResult peopleData) {
                        myLog(tag,0,"onResult..");
                        if (peopleData.getStatus().getStatusCode() == CommonStatusCodes.SUCCESS) {
                            googleImageURLs.clear();
                            PersonBuffer personBuffer = peopleData.getPersonBuffer();
                            myLog(tag, 0, "onResult -> CommonStatusCodes.SUCCESS");
                            boolean errorOnReadingData = false;
                            int count = personBuffer.getCount();
                            // Entries are appended to the static list. Only the error paths below
                            // replace it with an empty array.
                            for (int i = 0; i < count; i++) {
                                try {
                                    JSONObject googlePlusFriend = new JSONObject();
                                    googlePlusFriend.put("name", personBuffer.get(i).getDisplayName());
                                    googlePlusFriend.put("id", personBuffer.get(i).getId());
                                    // A missing image URL becomes an empty string, so every entry
                                    // always carries an "image_url" key.
                                    if (personBuffer.get(i).getImage().getUrl()!=null) {
                                        googlePlusFriend.put("image_url", personBuffer.get(i).getImage().getUrl());
                                    } else {
                                        googlePlusFriend.put("image_url", "");
                                    }
                                    googlePlusListJSON.put(googlePlusFriend);

                                    //Images
                                    String tmpImageURL = personBuffer.get(i).getImage().getUrl();
                                    if (tmpImageURL ==null) tmpImageURL ="";
                                    // Keyed by person id, so a repeated id keeps the last URL
                                    // read.
                                    googleImageURLs.put(personBuffer.get(i).getId(),tmpImageURL);
                                } catch (JSONException e) {
                                    myLog(tag, 2, "onConnected, JSONException -> Error requesting visible circles: " + peopleData.getStatus());
                                    e.printStackTrace();
                                    // One failed entry marks the whole load as failed, but the
                                    // loop still reads the remaining people.
                                    errorOnReadingData = true;
                                }
                            }

                            // The URL map is saved even when an entry failed, including the
                            // entries read before and after it.
                            JSONObject jsonObject = new JSONObject(googleImageURLs);
                            String jsonString = jsonObject.toString();
                            userSettingsEditor.remove("googleImageURLs").commit();
                            userSettingsEditor.putString("googleImageURLs", jsonString);
                            userSettingsEditor.commit();

                            // Closed only after the loop and the map are done, since both read
                            // from the buffer.
                            personBuffer.close();
                            myLog(tag,0,"onResult -> googlePlusListJSON = " + googlePlusListJSON);

                            // A single failed entry discards everything collected by swapping in
                            // an empty list.
                            if (errorOnReadingData == false) {
                                showDomainContacts();
                            } else {
                                googlePlusListJSON = null;
                                googlePlusListJSON = new JSONArray();
                                showToastText(getString(R.string.en_errorOnGettingFriends), getString(R.string.el_errorOnGettingFriends));
                                if (getGooglePlusFriends != null) getGooglePlusFriends.dismiss();
                            }

                        } else {
                            myLog(tag, 2, "onConnected, Error requesting visible circles: " + peopleData.getStatus());
                            googlePlusListJSON = null;
                            googlePlusListJSON = new JSONArray();
                            showToastText(getString(R.string.en_errorOnGettingFriends), getString(R.string.el_errorOnGettingFriends));
                            if (getGooglePlusFriends != null) getGooglePlusFriends.dismiss();
                        }
                    }
                });
            } else {
                showToastText(getString(R.string.en_friendListMapViewLoginToGooglePlus), getString(R.string.el_friendListMapViewLoginToGooglePlus));

            }
        }
    }









}
