package com.renvodex.findmyfriends;

import android.app.Dialog;
import android.content.ContentResolver;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.support.v7.app.AppCompatActivity;
import android.widget.ProgressBar;
import com.google.android.gms.common.api.GoogleApiClient;
import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * Activity that lists friends from different networks (Facebook, Google+ and email).
 * The friend list for the chosen domain is built on background threads and the UI
 * is updated afterwards.
 */
public class FindMyFriendsMyFriendsList extends AppCompatActivity implements
        GoogleApiClient.OnConnectionFailedListener,
        GoogleApiClient.ConnectionCallbacks {

    /**
     * These are per-domain progress dialogs. The Email branch uses getEmailFriends2 for the second
     * phase, the availability lookup.
     */
    static Dialog getFacebookFriends;
    static Dialog getGooglePlusFriends;
    static Dialog getEmailFriends;
    static Dialog getEmailFriends2;

    static String tag = "FindMyFriendsMyFriendsList";
    /**
     * These static arrays keep each network's friend list across calls and across instances of
     * this activity.
     */
    static JSONArray googlePlusListJSON = new JSONArray();
    static JSONArray emailListJSON = new JSONArray();
    static JSONArray friendsListJSON = new JSONArray();

    String enabledDomain = "";

    ArrayList<String> contactNames = new ArrayList<String>();
    String onlineContacts="";
    String totalContacts="";
    String ONLINE_SYMBOL="";
    /**
     * This is set from outside the worker to stop the contact scan. The worker resets it to false
     * when it stops.
     */
    boolean emailLookupCanceled = false;

    /**
     * Shows the friends of the domain in enabledDomain ("Facebook", "Google+" or "Email"). Any
     * other value does nothing. Each branch builds contactNames on a new thread and posts the
     * result dialog or toast back with runOnUiThread.
     */
    public void showDomainContacts() {
        if (enabledDomain.equals("Facebook")) {
            myLog(tag, 0, "show facebook friends...");
            showMyDialog(FindMyFriendsMyFriendsList.this, getFacebookFriends);

            // An empty list has not been fetched yet, so it is requested and the dialog stays
            // shown. Otherwise the cached list is only re-checked for who is online.
            if (friendsListJSON.length()==0) {
                requestFacebookFriends();
            } else {
                Runnable refreshDialogChoices = new Runnable() {

                    @Override
                    public void run() {

                        // These are reset at the start of every run, so one domain's result never
                        // mixes with a previous run.
                        contactNames.clear();
                        onlineContacts = "";
                        totalContacts = "";

                        final String availableOnes = whoIsAvailable("Facebook", friendsListJSON);
                        JSONObject tmpFriendFB;
                        final int tmpArrayLength = friendsListJSON.length();
                        for (int i = 0; i < tmpArrayLength; i++) {
                            try {
                                tmpFriendFB = (JSONObject) friendsListJSON.get(i);
                                if (availableOnes != null) {
                                    // Online markers are used only when the status string has
                                    // exactly one character per friend, so charAt(i) lines up with
                                    // entry i. Any other length lists every name unmarked.
                                    if (availableOnes.length() == tmpArrayLength) {
                                        if (availableOnes.charAt(i) == '1') {
                                            contactNames.add(ONLINE_SYMBOL + " " + tmpFriendFB.getString("name"));
                                        } else {
                                            contactNames.add(tmpFriendFB.getString("name"));
                                        }
                                    } else {
                                        contactNames.add(tmpFriendFB.getString("name"));
                                    }
                                } else {
                                    contactNames.add(tmpFriendFB.getString("name"));
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        showToastText(getString(R.string.en_loginError), getString(R.string.el_loginError));
                                        if (getFacebookFriends != null) {
                                            getFacebookFriends.dismiss();
                                        }
                                    }
                                });
                                // Stops building at the first unreadable entry. Names added before
                                // it stay in contactNames.
                                return;
                            }
                        }

                        if (availableOnes != null) {
                            // The count is taken from the whole status string. For example, "0110"
                            // for four friends gives onlineContacts "2" and totalContacts "4".
                            // Both stay empty when availableOnes is null.
                            onlineContacts = String.valueOf(StringUtils.countMatches(availableOnes, "1"));
                            totalContacts = String.valueOf(tmpArrayLength);
                        }

                        if (getFacebookFriends!=null) {
                            getFacebookFriends.dismiss();
                        }

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                getFacebookFriends.dismiss();
                                if (availableOnes == null) {
                                    showToastText(getString(R.string.en_noInternet), getString(R.string.el_noInternet));
                                } else if (onlineContacts.length() > 0 && (Integer.valueOf(onlineContacts) > 0)) {
                                    showBGContactsDialog();
                                } else {
                                    showContactNotFoundDialog(enabledDomain);
                                }
                            }
                        });
                    }
                };

                // The work runs off the UI thread, and every dialog and toast change is posted
                // back with runOnUiThread.
                Thread t = new Thread(refreshDialogChoices);
                t.start();
            }

        } else if (enabledDomain.equals("Google+")) {

            Runnable getGooglePlusFriendsThread = new Runnable() {
                @Override
                public void run() {

                    contactNames.clear();
                    onlineContacts = "";
                    totalContacts = "";

                    final String availableOnes = whoIsAvailable("Google", googlePlusListJSON);
                    JSONObject tmpFriendFB;
                    int tmpArrayLength = googlePlusListJSON.length();
                    myLog(tag, 0, "enabledDomain = " + enabledDomain + ", tmpArrayLength = " + tmpArrayLength + ", availableOnes = " + availableOnes);

                    for (int i = 0; i < tmpArrayLength; i++) {
                        try {
                            tmpFriendFB = (JSONObject) googlePlusListJSON.get(i);
                            if (availableOnes != null) {
                                if (availableOnes.length() == tmpArrayLength) {
                                    if (availableOnes.charAt(i) == '1') {
                                        contactNames.add(ONLINE_SYMBOL + " " + tmpFriendFB.getString("name"));
                                    } else {
                                        contactNames.add(tmpFriendFB.getString("name"));
                                    }
                                } else {
                                    contactNames.add(tmpFriendFB.getString("name"));
                                }
                            } else {
                                contactNames.add(tmpFriendFB.getString("name"));
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    showToastText(getString(R.string.en_loginError), getString(R.string.el_loginError));
                                    if (getGooglePlusFriends != null) {
                                        getGooglePlusFriends.dismiss();
                                    }
                                }
                            });
                            return;
                        }
                    }

                    if (availableOnes != null) {
                        onlineContacts = String.valueOf(StringUtils.countMatches(availableOnes, "1"));
                        totalContacts = String.valueOf(tmpArrayLength);
                    }

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (getGooglePlusFriends != null) {
                                getGooglePlusFriends.dismiss();
                            }
                            if (availableOnes == null) {
                                showToastText(getString(R.string.en_noInternet), getString(R.string.el_noInternet));
                            } else if (onlineContacts.length() > 0 && (Integer.valueOf(onlineContacts) > 0)) {
                                showBGContactsDialog();
                            } else {
                                showContactNotFoundDialog(enabledDomain);
                            }
                        }
                    });
                }
            };

            Thread t = new Thread(getGooglePlusFriendsThread);
            t.start();

        } else if (enabledDomain.equals("Email")) {

            ((ProgressBar) getEmailFriends.findViewById(R.id.customDialogProgressHorizontal)).setProgress(0);
            // The bar is reset to 0 just before this, so the dialog never opens showing the last
            // run's progress.
            showMyDialog(FindMyFriendsMyFriendsList.this, getEmailFriends);

            Runnable getEmailFriendsThread = new Runnable() {
                @Override
                public void run() {

                    contactNames.clear();
                    onlineContacts = "";
                    totalContacts = "";

                    JSONObject emailFriend;

                    // The email list is built from the device contacts only once, while the static
                    // array is empty. Later calls reuse it and go straight to the availability
                    // lookup.
                    if (emailListJSON.length() == 0) {
                        ContentResolver cr = getContentResolver();
                        Cursor cur = cr.query(ContactsContract.Contacts.CONTENT_URI,
                                null, null, null, null);

                        if (cur.getCount() > 0) {
                            int i = 0;
                            // This local int shadows the String field totalContacts, which this
                            // loop never sets. It is only the divisor for the progress bar.
                            final int totalContacts = cur.getCount();

                            while (cur.moveToNext()) {

                                // Cancellation is checked once per contact and again once per
                                // email row. It clears the flag and discards the partial list, so
                                // the next call rebuilds it from scratch instead of reusing a half
                                // list.
                                if (emailLookupCanceled) {
                                    emailLookupCanceled = false;
                                    emailListJSON = new JSONArray();

                                    myLog(tag, 0, "aborting email iteration..., emailLookupCanceled = " + emailLookupCanceled);

                                    return;

                                } else {

                                    // This is copied into a final local because the posted
                                    // Runnable runs later, after i has moved on.
                                    final int curIdx = i;
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            ((ProgressBar) getEmailFriends.findViewById(R.id.customDialogProgressHorizontal)).setProgress(curIdx*100/totalContacts);
                                        }
                                    });

                                    String id = cur.getString(
                                            cur.getColumnIndex(ContactsContract.Contacts._ID));

                                    Cursor cur1 = cr.query(
                                            ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                                            null,
                                            ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?",
                                            new String[]{id}, null

                                    );

                                    // Each email address becomes its own entry with the address as
                                    // uid. A contact with two addresses therefore appears twice,
                                    // and a contact with none is skipped.
                                    while (cur1.moveToNext()) {

                                        if (emailLookupCanceled) {
                                            emailLookupCanceled = false;
                                            emailListJSON = new JSONArray();

                                            myLog(tag, 0, "aborting email iteration..., emailLookupCanceled = " + emailLookupCanceled);

                                            return;

                                        } else {

                                            String email = cur1.getString(cur1.getColumnIndex(
                                                    ContactsContract.CommonDataKinds.Email.DATA));

                                            // Rows without an address are left out of the list.
                                            if (email != null) {

                                                try {
                                                    emailFriend = new JSONObject();
                                                    emailFriend.put("network", "Email");
                                                    emailFriend.put("uid", email);
                                                    emailFriend.put("name", cur1.getString(cur1.getColumnIndex(ContactsContract.CommonDataKinds.Email.DISPLAY_NAME)));
                                                    String photoURI = cur1.getString(cur1.getColumnIndex(ContactsContract.CommonDataKinds.Email.PHOTO_URI));
                                                    // When there is no photo, image_url is stored as ""
                                                    // so that every entry carries the key.
                                                    if (photoURI != null) {
                                                        emailFriend.put("image_url", photoURI);
                                                    } else {
                                                        emailFriend.put("image_url", "");
                                                    }
                                                    emailListJSON.put(emailFriend);
                                                } catch (NullPointerException e) {
                                                    e.printStackTrace();
                                                    showToastText(getString(R.string.en_TryLater), getString(R.string.el_TryLater));
                                                    if (getEmailFriends != null) {
                                                        getEmailFriends.dismiss();
                                                    }
                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                    showToastText(getString(R.string.en_TryLater), getString(R.string.el_TryLater));
                                                    if (getEmailFriends != null) {
                                                        getEmailFriends.dismiss();
                                                    }
                                                }
                                            }

                                        }
                                    }
                                    cur1.close();
                                    // i counts contacts, not email rows, so it matches the cursor
                                    // count used for the percentage.
                                    i++;
                                }
                            }
                            cur.close();
                        }
                    }

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            // The progress dialog gives way to getEmailFriends2 once the contact
                            // scan ends, or at once when the cached list is reused. The second
                            // dialog stays up during the availability lookup.
                            getEmailFriends.dismiss();
                            showMyDialog(FindMyFriendsMyFriendsList.this, getEmailFriends2);

                        }
                    });

                    String availableOnes = whoIsAvailable("Email", emailListJSON);

                    // an error reply is retried once
                    if (availableOnes != null && availableOnes.contains("DOC")) {
                        myLog(tag, 2, "error, availableOnes = " + availableOnes);
                        availableOnes = whoIsAvailable("Email", emailListJSON);
                    }

                    // This is a final copy for the UI Runnable, because availableOnes may be
                    // reassigned by the retry above.
                    final String finalAvailableOnes = availableOnes;
                    JSONObject tmpFriendFB;
                    final int tmpArrayLength = emailListJSON.length();
                    myLog(tag, 0, "enabledDomain = " + enabledDomain + ", tmpArrayLength = " + tmpArrayLength + ", availableOnes2 = " + finalAvailableOnes);

                    try {
                        // contactNames keeps the order of emailListJSON, so list position i is the
                        // same friend as status character i.
                        for (int i = 0; i < tmpArrayLength; i++) {
                            tmpFriendFB = (JSONObject) emailListJSON.get(i);
                            if (finalAvailableOnes != null) {
                                if (finalAvailableOnes.length() == tmpArrayLength) {
                                    if (finalAvailableOnes.charAt(i) == '1') {
                                        contactNames.add(ONLINE_SYMBOL + " " + tmpFriendFB.getString("name"));
                                    } else {
                                        contactNames.add(tmpFriendFB.getString("name"));
                                    }
                                } else {
                                    contactNames.add(tmpFriendFB.getString("name"));
                                }
                            } else {
                                contactNames.add(tmpFriendFB.getString("name"));
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showToastText(getString(R.string.en_loginError), getString(R.string.el_loginError));
                                if (getEmailFriends2 != null) {
                                    getEmailFriends2.dismiss();
                                }
                            }
                        });
                        return;
                    }
                    if (availableOnes != null) {
                        onlineContacts = String.valueOf(StringUtils.countMatches(availableOnes, "1"));
                        totalContacts = String.valueOf(tmpArrayLength);
                    }

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (getEmailFriends2 != null) {
                                getEmailFriends2.dismiss();
                            }
                            // A null status means the lookup got no reply and is reported as no
                            // connection. It is checked before the online count, which stays empty
                            // in that case.
                            if (finalAvailableOnes == null) {
                                showToastText(getString(R.string.en_noInternet), getString(R.string.el_noInternet));
                            } else if (onlineContacts.length() > 0 && (Integer.valueOf(onlineContacts) > 0)) {
                                showBGContactsDialog();
                            } else if (finalAvailableOnes.contains("DOC")) {
                                showToastText(getString(R.string.en_TryLater), getString(R.string.el_TryLater));
                            } else {
                                showContactNotFoundDialog(enabledDomain);
                            }

                        }
                    });

                }
            };
            Thread t = new Thread(getEmailFriendsThread);
            t.start();

        }
    }
}
