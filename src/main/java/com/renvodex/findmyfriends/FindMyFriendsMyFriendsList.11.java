package com.renvodex.findmyfriends;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.widget.TextView;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tourguide.tourguide.Overlay;
import tourguide.tourguide.Sequence;
import tourguide.tourguide.ToolTip;
import tourguide.tourguide.TourGuide;

public class FindMyFriendsMyFriendsList extends AppCompatActivity 
		implements GoogleApiClient.OnConnectionFailedListener, GoogleApiClient.ConnectionCallbacks {
	
	/*
	 * globals
	 */
	
	static String tag = "FindMyFriendsMyFriendsList";

	int appLanguage = 1;
	int currentApiVersion = 0;

	FindMyFriendsDBAdapter db;

    String activeFriendsEmails = "";
	
	ArrayList<CloseContactCard> myCloseContactsArrayList = new ArrayList<CloseContactCard>();

    String appVersionString = "";

	boolean listWasEmpty = true;

	NotificationManager mNotificationManager;

	SharedPreferences userSettings;
	SharedPreferences.Editor userSettingsEditor;

	private Animation mEnterAnimation;
	private Animation mExitAnimation;

    Typeface appFonts;

    Snackbar locationPermissionSnackbar;

	/**
	 * Deletes a close contact and everything stored for it, unless the contact is active on the
	 * map. Returns false and changes nothing in that case, and true otherwise. A failed JSON
	 * removal still returns true.
	 */
	public boolean deleteCloseContact(String tmpContactEmail,
			String tmpContactName, String tmpContactId) {

		boolean closeFriendDeletionResult = false;

		// check if this contact is marked as 'active friend' in the map
		if (this.activeFriendsEmails.contains(tmpContactEmail)) {

			// The toast asks the user to remove the contact from the map first, and the method
			// returns false.
			showToastText(
					getString(R.string.en_removeContactFromMap) + " "
							+ tmpContactName, getString(R.string.el_removeContactFromMap) 
							+ " " + tmpContactName);

		} else {
			
			myLog(tag, 0, "tmpContactId = " + tmpContactId);

			// open database
			if (!db.isOpen()) {
				// The deletes below need an open database, so it is opened here if it is not
				// already.
				db.open();
			}

			// delete contact info
			db.deleteCloseContact(tmpContactId);

			// delete opened chats with this contact
			db.deleteOpenedChat(tmpContactEmail);

			// delete contact's chats
			db.deleteContactChats2(tmpContactEmail);

			// delete contact's geofences
			db.deleteContactZones(tmpContactEmail);

			// delete contact's voice recordings
			db.deleteContactRecordings(tmpContactEmail);

			// check if a shortcut notification exists for this contact, and if yes remove it...
			if (userSettings.contains("shortcutToNotificationId")) {

				// The notification is cancelled and the keys cleared only when the stored email
				// matches this contact. A notification for another contact is left alone.
				String phoneNumberWithExtras = userSettings.getString("shortcutToNotificationCloseContactEmail", "");

				if (phoneNumberWithExtras.equals(tmpContactEmail)) {
					// remove notification with this notification id
					mNotificationManager
							.cancel(userSettings.getInt("shortcutToNotificationId", 0));
					// reset ShortcutData variables...
					userSettingsEditor.putInt("shortcutToNotificationId", 0);
					userSettingsEditor.putString("shortcutToNotificationCloseContactEmail", "");
					// commit() writes synchronously, so the cleared keys are saved before the
					// shortcut broadcast below.
					userSettingsEditor.commit();
				}
			}

			// delete contact launcher shortcut
			// ------------------------------------------------

			Intent shortcutNotificationIntent = new Intent(
					getApplicationContext(),
					FindMyFriendsShortcutActivity.class);

			// The launcher finds a shortcut to remove by its name and target intent. The action,
			// component and name here must stay the same as when the shortcut was created, or
			// nothing is removed.
			shortcutNotificationIntent.setAction(Intent.ACTION_MAIN);

			Intent uninstallShortcutIntent = new Intent();

			uninstallShortcutIntent.putExtra(
					Intent.EXTRA_SHORTCUT_INTENT,
					shortcutNotificationIntent);

			uninstallShortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME,
					tmpContactName);

			uninstallShortcutIntent
					.setAction("com.android.launcher.action.UNINSTALL_SHORTCUT");

			getApplicationContext().sendBroadcast(uninstallShortcutIntent);
			
			// remove from json
			try {
				// Only the first entry with this email is removed. The loop breaks because the
				// array is replaced and index i no longer points into it.
				for (int i = 0; i < closeContactsListJSON.length(); i++) {

					JSONObject cObj = (JSONObject) closeContactsListJSON.get(i);

					String tmpUserName = cObj.getString("email"); // get contact's email
					if (tmpUserName.equals(tmpContactEmail)) {
						closeContactsListJSON = removeObjectFromJSONArray(
								closeContactsListJSON, i);
						break;
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

			closeFriendDeletionResult = true;
		}
		
		return closeFriendDeletionResult;
	}
	
//	help methods
	
	public void showMyDialog(Context mContext, Dialog myDialog) {
		// show dialog
		if ((((AppCompatActivity) mContext) != null) && !(((AppCompatActivity) mContext).isFinishing())) {

			// isDestroyed() exists only from API 17. Older versions check isFinishing() alone.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
				if (!((AppCompatActivity) mContext).isDestroyed()) {

					// The dialog is shown only while the activity is alive, because showing a
					// dialog on a finishing or destroyed activity throws.
					myDialog.show();

					// The bounce plays only when the dialog layout has a top image.
					if (myDialog.findViewById(R.id.customDialogTopImage) != null) {
						YoYo.with(Techniques.Bounce).duration(1000)
								.playOn(myDialog.findViewById(R.id.customDialogTopImage));
					}
				}
			} 
			else {
				myDialog.show();
				
				if (myDialog.findViewById(R.id.customDialogTopImage) != null) {
					YoYo.with(Techniques.Bounce).duration(1000)
							.playOn(myDialog.findViewById(R.id.customDialogTopImage));
				}
			}
		}
	}

    public NetworkInfo getNetworkInfo(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Returns null when there is no active network. Callers must check for that.
        return cm.getActiveNetworkInfo();
    }

    public boolean isConnectedFast(Context context) {
        NetworkInfo info = getNetworkInfo(context);
        // No network, or a network that is not connected, counts as not fast.
        return (info != null && info.isConnected() && isConnectionFast(info.getType(), info.getSubtype()));
    }

    boolean wifiIsOn;

    /**
     * Also sets wifiIsOn as a side effect, but only for Wi-Fi or mobile. Any other type returns
     * false and leaves wifiIsOn unchanged.
     */
    public boolean isConnectionFast(int type, int subType) {
        // Wi-Fi counts as fast whatever its signal strength. isWifiSignalGood() checks the signal
        // separately.
        if (type == ConnectivityManager.TYPE_WIFI) {
            wifiIsOn = true;
            return true;
        } else if (type == ConnectivityManager.TYPE_MOBILE) {
            wifiIsOn = false;
            // eHRPD, HSPA+ and LTE count as fast only from API level 11 on
            if (currentApiVersion >= 11
                    && (subType == TelephonyManager.NETWORK_TYPE_EHRPD
                    || subType == TelephonyManager.NETWORK_TYPE_HSPAP
                    || subType == TelephonyManager.NETWORK_TYPE_LTE)) {
                return true;
            }
            switch (subType) {
                case TelephonyManager.NETWORK_TYPE_1xRTT:
                    return false;
                case TelephonyManager.NETWORK_TYPE_CDMA:
                    return false;
                case TelephonyManager.NETWORK_TYPE_EDGE:
                    return false;
                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                    return true;
                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                    return true;
                case TelephonyManager.NETWORK_TYPE_GPRS:
                    return false;
                case TelephonyManager.NETWORK_TYPE_HSDPA:
                    return true;
                case TelephonyManager.NETWORK_TYPE_HSPA:
                    return true;
                case TelephonyManager.NETWORK_TYPE_HSUPA:
                    return true;
                case TelephonyManager.NETWORK_TYPE_UMTS:
                    return true;
                case TelephonyManager.NETWORK_TYPE_EVDO_B:
                    return true;
                case TelephonyManager.NETWORK_TYPE_IDEN:
                    return false;
                // Unknown
                case TelephonyManager.NETWORK_TYPE_UNKNOWN:
                default:
                    return false;
            }
        } else {
            return false;
        }
    }

    public boolean isWifiSignalGood() {

        // RSSI is in dBm and closer to zero is stronger. For example, -65 passes and -75 fails.
        int GOOD_WIFI_SIGNAL_THRESHOLD = -70;

        WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);

        WifiInfo wifiInfo = wifiManager.getConnectionInfo();

        int rssi = wifiInfo.getRssi();

        return rssi >= GOOD_WIFI_SIGNAL_THRESHOLD;
    }

    public boolean checkLocationPermissions() {

        boolean gotPermissions = true;

        // Below Android M, permissions are granted at install, so the method returns true.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {

            // The checks stop at the first denied permission, so only that one is logged.
            if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_DENIED) {
                myLog(tag, 0, "checkPermissions, ACCESS_COARSE_LOCATION = false");
                gotPermissions = false;
            } else if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_DENIED) {
                myLog(tag, 0, "checkPermissions, ACCESS_FINE_LOCATION = false");
                gotPermissions = false;
            }
            else if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.GET_ACCOUNTS) == PackageManager.PERMISSION_DENIED) {
                myLog(tag, 0, "checkPermissions, GET_ACCOUNTS = false");
                gotPermissions = false;
            }
            else if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_DENIED) {
                myLog(tag, 0, "checkPermissions, READ_CONTACTS = false");
                gotPermissions = false;
            }
        }

        return gotPermissions;
    }

    public void fixLocationSnackbar(View masterLayout) {

        String snackBarMsg = "";
        String snackBarButtonTxt = "";

        // appLanguage 1 picks the en_ strings and 2 the el_ strings. Any other value leaves the
        // message and button text empty.
        if (this.appLanguage == 1) {
            snackBarMsg = getString(R.string.en_FmFneedsAccessToLocationSnackBarTitle);
            snackBarButtonTxt = getString(R.string.en_FmFneedsAccessToLocationSnackBarButtonText);
        } else if (this.appLanguage == 2) {
            snackBarMsg = getString(R.string.el_FmFneedsAccessToLocationSnackBarTitle);
            snackBarButtonTxt = getString(R.string.el_FmFneedsAccessToLocationSnackBarButtonText);
        }

        // The Snackbar is created with empty text, and the message is set after styling.
        // LENGTH_INDEFINITE keeps it up until dismissed, and the caller still has to show() it.
        this.locationPermissionSnackbar = Snackbar.make(masterLayout, "", Snackbar.LENGTH_INDEFINITE);
        this.locationPermissionSnackbar.setAction(snackBarButtonTxt, new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // open app permissions menu
                Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.fromParts("package", getPackageName(), null));
                // The settings screen opens in a new task so that it stays open when
                // finishAffinity() closes this app's activities.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);

                // close all activities
                FindMyFriendsMyFriendsList.this.finishAffinity(); // close all activities

            }
        });
        this.locationPermissionSnackbar.setActionTextColor(Color.WHITE);
        View snackbarView = this.locationPermissionSnackbar.getView();
        snackbarView.setBackgroundColor(Color.parseColor("#449def"));
        TextView textView = (TextView) snackbarView.findViewById(R.id.snackbar_text);
        textView.setTextColor(Color.WHITE);
        // Allows up to five lines so that a long permission message is not cut short.
        textView.setMaxLines(5);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        textView.setTypeface(this.appFonts);
        this.locationPermissionSnackbar.setText(snackBarMsg);
    }

	/**
	 * The body is empty, so logging produces no output. Callers still build their message strings.
	 */
	public static void myLog (String myTag, int verbose, String msg) {
	}

    /**
     * Plays a five-step tour on the row at position i. i must be a valid index into
     * myCloseContactsArrayList.
     */
    public void showTourGuide(DataManager.RecyclerViewHolder viewHolder, final int i) {

        this.listWasEmpty = false;

        // The leading space separates the name from the text before it.
        String tmpContactNameForTour = " " + myCloseContactsArrayList.get(i).getCContactName();

        String tourImageTitle = "";
        String tourImageText = "";

        String tourFindOnMapTitle = "";
        String tourFindOnMapText = "";

        String tourChatTitle = "";
        String tourChatText = "";

        String tourDeleteTitle = "";
        String tourDeleteText = "";

        String tourSwitchTitle = "";
        String tourSwitchText = "";

        String tourSwipeTitle = "";
        String tourSwipeText = "";

        if (this.appLanguage == 1) {

            tourImageTitle = getString(R.string.en_tourGuideBGContactImageTitle);
            tourImageText = getString(R.string.en_tourGuideBGContactImageText1) + tmpContactNameForTour + " "
                    + getString(R.string.en_tourGuideBGContactImageText2);

            tourFindOnMapTitle = getString(R.string.en_tourGuideBGContactFindOnMapTitle);
            tourFindOnMapText = getString(R.string.en_tourGuideBGContactFindOnMapText) + tmpContactNameForTour;

            tourChatTitle = getString(R.string.en_tourGuideBGContactChatTitle);
            tourChatText = getString(R.string.en_tourGuideBGContactChatText) + tmpContactNameForTour;

            tourSwitchTitle = getString(R.string.en_tourGuideBGContactSwitchTitle);
            tourSwitchText = getString(R.string.en_tourGuideBGContactSwitchText) + tmpContactNameForTour;

            tourDeleteTitle = getString(R.string.en_tourGuideBGContactDeleteTitle);
            tourDeleteText = getString(R.string.en_tourGuideBGContactDeleteText1)
                    + tmpContactNameForTour + " " + getString(R.string.en_tourGuideBGContactDeleteText2);

            tourSwipeTitle = getString(R.string.en_tourGuideBGContactSwipeTitle);
            tourSwipeText = getString(R.string.en_tourGuideBGContactSwipeText) + tmpContactNameForTour + " "
                    + getString(R.string.en_tourGuideBGContactSwipeText2);

        } else if (this.appLanguage == 2) {

            tourImageTitle = getString(R.string.el_tourGuideBGContactImageTitle);
            tourImageText = getString(R.string.el_tourGuideBGContactImageText1) + tmpContactNameForTour + " "
                    + getString(R.string.el_tourGuideBGContactImageText2);

            tourFindOnMapTitle = getString(R.string.el_tourGuideBGContactFindOnMapTitle);
            tourFindOnMapText = getString(R.string.el_tourGuideBGContactFindOnMapText) + tmpContactNameForTour;

            tourChatTitle = getString(R.string.el_tourGuideBGContactChatTitle);
            tourChatText = getString(R.string.el_tourGuideBGContactChatText) + tmpContactNameForTour;

            tourSwitchTitle = getString(R.string.el_tourGuideBGContactSwitchTitle);
            tourSwitchText = getString(R.string.el_tourGuideBGContactSwitchText) + tmpContactNameForTour;

            tourSwipeTitle = getString(R.string.el_tourGuideBGContactSwipeTitle);
            tourSwipeText = getString(R.string.el_tourGuideBGContactSwipeText)
                    + tmpContactNameForTour + " " + getString(R.string.el_tourGuideBGContactSwipeText2);

            tourDeleteTitle = getString(R.string.el_tourGuideBGContactDeleteTitle);
            tourDeleteText = getString(R.string.el_tourGuideBGContactDeleteText1)
                    + tmpContactNameForTour + " " + getString(R.string.el_tourGuideBGContactDeleteText2);
        }

        // Show tooltip in UI
        TourGuide mTGOnImage = TourGuide.init(this)
                .setToolTip(new ToolTip()
                    .setTitle(tourImageTitle)
                    .setDescription(tourImageText)
                    .setGravity(Gravity.BOTTOM)
                ).playLater(viewHolder.CONTACT_image);

        // show tooltip for findOnMap button
        TourGuide mTGFindOnMapButton = TourGuide.init(this)
                .setToolTip(new ToolTip()
                    .setTitle(tourFindOnMapTitle)
                    .setDescription(tourFindOnMapText)
                    .setGravity(Gravity.BOTTOM)
                ).playLater(viewHolder.CONTACT_findOnMap);

        // show tooltip for chat button
        TourGuide mTGChatButton = TourGuide.init(this)
                .setToolTip(new ToolTip()
                    .setTitle(tourChatTitle)
                    .setDescription(tourChatText)
                    .setGravity(Gravity.BOTTOM)
                ).playLater(viewHolder.CONTACT_chat);

        // show tooltip for toggleButton
        TourGuide mTGSwitchButton = TourGuide.init(this)
                .setToolTip(new ToolTip()
                    .setTitle(tourSwitchTitle)
                    .setDescription(tourSwitchText)
                    .setGravity(Gravity.BOTTOM)
                ).playLater(viewHolder.CONTACT_dummyView);

        // show tooltip for swipe
        TourGuide mTGSwipeButton = TourGuide.init(this)
                .setToolTip(new ToolTip()
                        .setTitle(tourSwipeTitle)
                        .setDescription(tourSwipeText)
                        .setGravity(Gravity.BOTTOM)
                ).playLater(viewHolder.CONTACT_layout);

        // The tooltips play in this order. ContinueMethod.Overlay advances to the next step when
        // the overlay is tapped, and the null default pointer shows none.
        Sequence sequence = new Sequence.SequenceBuilder()
                .add(
                        mTGOnImage,
                        mTGFindOnMapButton,
                        mTGChatButton,
                        mTGSwitchButton,
                        mTGSwipeButton
                )
                .setDefaultOverlay(new Overlay()
                        .setEnterAnimation(mEnterAnimation)
                        .setExitAnimation(mExitAnimation)
                )
                .setDefaultPointer(null)
                .setContinueMethod(Sequence.ContinueMethod.Overlay)
                .build();

        TourGuide.init(this).playInSequence(sequence);
    }

    @Override
    public void onConnected(Bundle arg0) {
        myLog(tag, 0, "onConnected()...");
    }

    @Override
    public void onConnectionSuspended(int arg0) {
    }

    private ConnectionResult mConnectionResult;

    @Override
    public void onConnectionFailed(ConnectionResult result) {

        this.mConnectionResult = result;

        myLog(tag, 0, "onConnectionFailed()...");

        if (mConnectionResult.hasResolution()) {

            myLog(tag, 0, "onConnectionFailed(), result.hasResolution");

            try {
                // The resolution result comes back to onActivityResult with request code 9000.
                mConnectionResult.startResolutionForResult(this, 9000);
            } catch (IntentSender.SendIntentException e) {
                // Error with resolution, try calling connect() again
                myLog(tag, 0, "onConnectionFailed() SendIntentException");
                // If the resolution intent cannot be sent, the client simply tries to connect
                // again.
                mGoogleApiClient.connect();
            }
        }
        this.mConnectionResult = result;
    }

    GoogleApiClient mGoogleApiClient;

    /**
     * Static, so it is shared by every instance of this activity and must be set before
     * checkUserEmail() runs.
     */
    static DefaultHttpClient mainHttpClientForWaypoints;

    static String finalAppDomain = "";

    /**
     * Static, so the contact list outlives this activity instance. Edits from deleteCloseContact()
     * are seen by every instance.
     */
    static JSONArray closeContactsListJSON = new JSONArray();

    /**
     * Asks the server about an email. Returns {user_email, user_name} from the reply, or null on
     * any of the failures caught below.
     */
    public String[] checkUserEmail(String email) {

        String[] friendData = new String[2];

        String urlParams = "";

        Uri.Builder b = Uri.parse(finalAppDomain).buildUpon();

        // path() replaces any path in finalAppDomain. For example, appVersionString "3" gives
        // /findmyfriends/v3/check_email.php.
        b.path("/findmyfriends/v" + this.appVersionString + "/check_email.php");

        b.appendQueryParameter("email", email);

        urlParams = b.build().toString();

        myLog(tag, 0, "checkUserEmail, urlParams = " + urlParams);

        HttpGet httpGet = new HttpGet(urlParams);

        try {
            // Making HTTP Request
            HttpResponse response = mainHttpClientForWaypoints.execute(httpGet);

            BufferedReader rd = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
            // Only the first line is read, so the reply must be JSON on a single line. An empty
            // body gives null here, which ends in the NullPointerException branch.
            String json = rd.readLine();

            JSONObject jObj = new JSONObject(json);

            // Both keys must be present. A missing one throws JSONException, and the method
            // returns null.
            friendData[0] = jObj.getString("user_email");
            friendData[1] = jObj.getString("user_name");

            response.getEntity();

            // Consume content to release the connection
            response.getEntity().consumeContent();

            return friendData;

        } catch (ClientProtocolException e) {
            myLog(tag, 2, "checkUserEmail, ClientProtocolException");
            e.printStackTrace();
        } catch (ConnectTimeoutException e) {
            myLog(tag, 2, "checkUserEmail, ConnectTimeoutException");
            e.printStackTrace();
        } catch (SocketTimeoutException e) {
            myLog(tag, 2, "checkUserEmail, SocketTimeoutException");
            e.printStackTrace();
        } catch (IOException e) {
            myLog(tag, 2, "checkUserEmail, IOException");
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            myLog(tag, 2, "checkUserEmail, IllegalArgumentException");
            e.printStackTrace();
        } catch (NullPointerException e) {
            myLog(tag, 2, "checkUserEmail, NullPointerException");
            e.printStackTrace();
        } catch (JSONException e) {
            myLog(tag, 2, "checkUserEmail, JSONException");
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Returns a new array sorted by a field and leaves jsonArr unchanged.
     */
    public static JSONArray sortJsonArrayWithField(JSONArray jsonArr, final String field) {

        List<JSONObject> jsons = new ArrayList<JSONObject>();
        try {
            for (int i = 0; i < jsonArr.length(); i++) {
                jsons.add(jsonArr.getJSONObject(i));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Collections.sort(jsons, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject lhs, JSONObject rhs) {

                String lid = "";
                String rid = "";

                // compare the field values as strings
                try {
                    lid = lhs.getString(field);
                    rid = rhs.getString(field);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Values compare as strings, so "10" sorts before "9".
                return lid.compareTo(rid);

            }
        });

        return new JSONArray(jsons);
    }

}// end main activity
