package com.renvodex.findmyfriends;

import android.app.Dialog;
import android.net.Uri;
import android.support.v7.app.AppCompatActivity;
import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphRequestBatch;
import com.facebook.GraphResponse;
import com.google.android.gms.common.api.GoogleApiClient;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FindMyFriendsMyFriendsList extends AppCompatActivity implements
        GoogleApiClient.OnConnectionFailedListener,
        GoogleApiClient.ConnectionCallbacks {

    static String tag = "FindMyFriendsMyFriendsList";

    static String finalAppDomain = "";
    String enabledDomain = "";

    String appVersionString = "";

    static DefaultHttpClient mainHttpClientForWaypoints;

    static Dialog getFacebookFriends;

    static JSONArray friendsListJSON = new JSONArray();

    ArrayList<String> contactNames = new ArrayList<String>();

    String onlineContacts = "";
    String totalContacts = "";
    String ONLINE_SYMBOL = "";

    private void requestFacebookFriends() {
        GraphRequestBatch batch = new GraphRequestBatch(
                GraphRequest.newMyFriendsRequest(
                        AccessToken.getCurrentAccessToken(),
                        new GraphRequest.GraphJSONArrayCallback() {

                            @Override
                            public void onCompleted(JSONArray jsonArray, GraphResponse response) {
                                myLog(tag, 0, "requestFacebookFriends, onCompleted");

                                // Sorting fixes the order in which friends are appended, and that
                                // order is what the server's reply is matched against by position.
                                jsonArray = sortJsonArray(jsonArray);
                                myLog(tag, 0, "jsonArray = " + jsonArray);

                                for (int i = 0; i < jsonArray.length(); i++) {
                                    try {
                                        JSONObject json_data = jsonArray.getJSONObject(i);

                                        // Construct a JSON Object to be passed into friendsListJSON
                                        JSONObject fbFriend = new JSONObject();
                                        fbFriend.put("network", "Facebook");
                                        fbFriend.put("uid", json_data.getString("id"));
                                        fbFriend.put("name", json_data.getString("name"));

                                        // friendsListJSON is static and is not cleared here, so
                                        // entries from earlier calls stay in it and are sent to
                                        // the server again.
                                        friendsListJSON.put(fbFriend);

                                    } catch (NullPointerException eNull) {
                                        eNull.printStackTrace();
                                        showToastText(getString(R.string.en_loginError), getString(R.string.el_loginError));
                                        if (getFacebookFriends != null) {
                                            getFacebookFriends.dismiss();
                                        }

                                    } catch (JSONException eJson) {
                                        eJson.printStackTrace();
                                        showToastText(getString(R.string.en_loginError), getString(R.string.el_loginError));
                                        if (getFacebookFriends != null) {
                                            getFacebookFriends.dismiss();
                                        }
                                    }

                                }

                                contactNames.clear();
                                onlineContacts = "";
                                totalContacts = "";

                                // whoIsAvailable blocks on an HTTP request, so it runs on its own
                                // thread and hands dialogs back through runOnUiThread.
                                Runnable whoIsAvailableRunnable = new Runnable() {

                                    @Override
                                    public void run() {
                                        myLog(tag, 0, "friendsListJSON = " + friendsListJSON);
                                        final String availableOnes = whoIsAvailable("Facebook", friendsListJSON);
                                        myLog(tag, 0, "availableOnes = " + availableOnes);

                                        int tmpArrayLength = friendsListJSON.length();
                                        for (int i = 0; i < tmpArrayLength; i++) {
                                            try {
                                                JSONObject tmpFriendFB = (JSONObject) friendsListJSON.get(i);

                                                if (availableOnes != null) {
                                                    // The reply holds one character per friend, in
                                                    // friendsListJSON order, and '1' means online. With
                                                    // 3 friends and the reply "101", the first and third
                                                    // names get ONLINE_SYMBOL. If the length differs,
                                                    // every name is shown without the marker.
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
                                                // Stops the worker after a bad entry. contactNames
                                                // stays partly filled, the counters stay empty and
                                                // no result dialog is shown.
                                                return;

                                            }
                                        }

                                        if (availableOnes != null) {
                                            // A reply of "101" gives onlineContacts "2" and
                                            // totalContacts "3". With a null reply both stay ""
                                            // from the reset above.
                                            onlineContacts = String.valueOf(StringUtils.countMatches(availableOnes, "1"));
                                            totalContacts = String.valueOf(tmpArrayLength);
                                        }

                                        if (getFacebookFriends != null) {
                                            getFacebookFriends.dismiss();
                                        }

                                        // Show the social network dialog when results arrive
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {

                                                // A null reply covers network errors, JSON errors
                                                // and an empty body, and all of them are reported as
                                                // no internet.
                                                if (availableOnes == null) {
                                                    showToastText(getString(R.string.en_noInternet), getString(R.string.el_noInternet));
                                                } else if (onlineContacts.length() > 0) {
                                                    if (Integer.valueOf(onlineContacts) > 0) {
                                                        showBGContactsDialog();
                                                    } else {
                                                        showContactNotFoundDialog(enabledDomain);
                                                    }
                                                } else {
                                                    showContactNotFoundDialog(enabledDomain);
                                                }
                                            }
                                        });

                                    }
                                };
                                Thread whoIsAvailableThread = new Thread(whoIsAvailableRunnable);
                                whoIsAvailableThread.start();

                            }

                        }
                )
        );
        // The batch callback only logs. The friend list is handled in the request callback above.
        batch.addCallback(new GraphRequestBatch.Callback() {
            @Override
            public void onBatchCompleted(GraphRequestBatch graphRequests) {
                myLog(tag, 0, "onBatchCompleted");
            }
        });
        batch.executeAsync();
    }

    // Asks the server which of the given contacts are online; returns the server's reply line, or null on error
    public String whoIsAvailable(String network, JSONArray netIds) {

        myLog(tag, 0, "whoIsAvailable, network = " + network + ", netIds = " + netIds);

        // Scheme and host come from finalAppDomain, and any path in it is replaced. With
        // appVersionString "2" the path is "/findmyfriends/v2/who_is_available.php/".
        Uri.Builder b = Uri.parse(finalAppDomain).buildUpon();
        b.path("/findmyfriends/v" + appVersionString + "/who_is_available.php/");
        String urlParams = b.build().toString();

        List<NameValuePair> urlParameters = new ArrayList<NameValuePair>();
        urlParameters.add(new BasicNameValuePair("network", network));

        int tmpArrayLength = netIds.length();
        // One "netIds[]" pair is added per entry, in array order, so the server's answer can be
        // matched by position.
        for (int i = 0; i < (tmpArrayLength); i++) {
            try {

                JSONObject tmpFriend = (JSONObject) netIds.get(i); // Friends
                if (network.equals("Facebook")) {
                    urlParameters.add(new BasicNameValuePair("netIds[]", tmpFriend.getString("uid")));
                } else if (network.equals("Google")) {
                    urlParameters.add(new BasicNameValuePair("netIds[]", tmpFriend.getString("id")));
                } else if (network.equals("Phone contacts")) {
                    // "+4917" is sent as "4917".
                    String tmpPhoneNr = tmpFriend.getString("phone").replace("+", "");
                    urlParameters.add(new BasicNameValuePair("netIds[]", tmpPhoneNr));
                } else if (network.equals("LinkedIn")) {
                    urlParameters.add(new BasicNameValuePair("netIds[]", tmpFriend.getString("id")));
                } else if (network.equals("Email")) {
                    urlParameters.add(new BasicNameValuePair("netIds[]", tmpFriend.getString("uid")));
                }
            } catch (JSONException e) {
                myLog(tag, 2, "whoIsAvailable, JSONException");
                e.printStackTrace();
                // One entry without its key cancels the whole request.
                return null;
            }
        }

        HttpPost post = new HttpPost(urlParams);
        myLog(tag, 0, "urlParameters = " + urlParameters);

        try {
            post.setEntity(new UrlEncodedFormEntity(urlParameters));
            // The form entity is built from a string and can be read again, so logging it does not
            // empty the body that is posted.
            myLog(tag, 0, "post.getEntity() = " + EntityUtils.toString(post.getEntity()));
            // execute HTTP post request
            HttpResponse response = mainHttpClientForWaypoints.execute(post);
            myLog(tag, 0, "response.getEntity() = " + response.getEntity());
            BufferedReader rd = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
            // Only the first line of the body is used. An empty body gives null, which callers
            // treat as a failure.
            String responseStr = rd.readLine();
            myLog(tag, 0, "responseStr = " + responseStr);

            // Releases the connection so the shared static client can reuse it.
            response.getEntity().consumeContent();
            return responseStr;
        } catch (ClientProtocolException e) {
            myLog(tag, 2, "whoIsAvailable, ClientProtocolException");
            e.printStackTrace();
            return null;
        } catch (IOException e) {
            myLog(tag, 2, "whoIsAvailable, IOException");
            e.printStackTrace();
            return null;
        }
    }
}
