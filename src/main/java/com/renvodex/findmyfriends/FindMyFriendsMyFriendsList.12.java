package com.renvodex.findmyfriends;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.support.v7.app.AppCompatActivity;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.TextView;
import com.google.android.gms.common.api.GoogleApiClient;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FindMyFriendsMyFriendsList extends AppCompatActivity
		implements GoogleApiClient.OnConnectionFailedListener,
		GoogleApiClient.ConnectionCallbacks{

	/* Define and initialize variables and objects */
	static DefaultHttpClient mainHttpClientForWaypoints;

	static String tag = "FindMyFriendsMyFriendsList";
	static String finalAppDomain = "";

	Dialog noInternetDialog;

	int appLanguage = 1;

	String phoneUserId = "";

	String googlePlusUserId = "";

	String facebookUserId = "";

	String appVersionString = "";
	String currentUserEmail = "";

	boolean goodSignal;

	/*
	  * method sendGCMMsg
	  * @params userMsg, name, userNetworkId, email, action, network, imageURL
	  * Sends GCM message
	  */
	public boolean sendGCMMsg(String userMsg, String name, String userNetworkId,
							  String email, String action,
							  String network, String imageURL) {
		// Any network name containing "Google" is collapsed to plain "Google", so the server
		// receives one fixed value and the sender-id branch below picks googlePlusUserId.
		if (network.contains("Google")) {
			network = "Google";
		}
		String friendData[] = new String[1];
		// path() replaces any path already in finalAppDomain, so only its scheme and host survive.
		// With appVersionString "3" the URL path is /findmyfriends/v3/send_msg_to_gcm.php.
		Uri.Builder b = Uri.parse(finalAppDomain).buildUpon();
		b.path("/findmyfriends/v" + appVersionString + "/send_msg_to_gcm.php");
		b.appendQueryParameter("userMsg", userMsg);
		b.appendQueryParameter("userName", name);
		b.appendQueryParameter("userId", userNetworkId);
		b.appendQueryParameter("userEmail", email);
		b.appendQueryParameter("action", action);
		b.appendQueryParameter("network", network);

		// Only these four network values add senderNetworkId; for any other value the request goes
		// out without it.
		if (network.equals("Facebook")) {
			b.appendQueryParameter("senderNetworkId", facebookUserId);
		} else if (network.contains("Google")) {
			b.appendQueryParameter("senderNetworkId", googlePlusUserId);
		} else if (network.equals("Phone contacts")) {
			b.appendQueryParameter("senderNetworkId", phoneUserId);
		} else if (network.equals("Email")) {
			b.appendQueryParameter("senderNetworkId", currentUserEmail);
		}

		b.appendQueryParameter("imageURL", imageURL);
		String urlParams = b.build().toString();

		myLog(tag, 0, "sendGCMMsg, urlParams = " + urlParams);
		HttpGet req = new HttpGet(urlParams);
		try {
			HttpResponse mainResponseForWaypoints = mainHttpClientForWaypoints.execute(req);
			BufferedReader rd = new BufferedReader
					(new InputStreamReader(mainResponseForWaypoints.getEntity().getContent()));
			// Only the first line of the body is parsed, so the server must return the whole JSON
			// object on a single line.
			String json = rd.readLine();
			JSONObject jObject = new JSONObject(json);
			friendData[0] = jObject.getString("error");
			mainResponseForWaypoints.getEntity();
			// Consumes the rest of the entity so the shared static client can reuse its connection
			// for the next request.
			mainResponseForWaypoints.getEntity().consumeContent();
			myLog(tag, 0, "friendData[0] = " + friendData[0]);
			// Only an "error" value of "-1" counts as failure; any other string counts as sent. A
			// missing "error" key throws JSONException and ends in false.
			if (!friendData[0].equals("-1")) {
				return true;
			}
		} catch (ClientProtocolException e) {
			myLog(tag, 2, "sendGCMMsg, ClientProtocolException");
			e.printStackTrace();
		} catch (ConnectTimeoutException e) {
			myLog(tag, 2, "sendGCMMsg, ConnectTimeoutException");
			e.printStackTrace();
		} catch (SocketTimeoutException e) {
			myLog(tag, 2, "sendGCMMsg, SocketTimeoutException");
			e.printStackTrace();
		} catch (IOException e) {
			myLog(tag, 2, "sendGCMMsg, IOException");
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			myLog(tag, 2, "sendGCMMsg, IllegalArgumentException");
			e.printStackTrace();
		} catch (JSONException e) {
			myLog(tag, 2, "sendGCMMsg, JSONException");
			e.printStackTrace();
		} catch (NullPointerException e) {
			myLog(tag, 2, "sendGCMMsg, NullPointerException");
			e.printStackTrace();
		} catch (IllegalStateException e) {
			myLog(tag, 2, "sendGCMMsg, IllegalStateException");
			e.printStackTrace();
		}
		// Every caught failure is logged and reported as false; none of them reach the caller.
		return false;
	}

	/*
	  * method checkInternetConnection
	  * @params showDialog
	  * Checks if internet connection exists
	  */
	public boolean checkInternetConnection(boolean showDialog) {
		// getNetworkInfo can return null when the device lacks that network type, such as a
		// Wi-Fi-only tablet. The resulting NullPointerException is handled as "no internet".
		try {
			ConnectivityManager cm =
					(ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

			NetworkInfo networkInfoWifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			NetworkInfo networkInfoMobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			// Availability is tested before connection, so the two log messages tell an absent
			// network apart from one that is present but not connected.
			if (!(networkInfoWifi.isAvailable()) && !(networkInfoMobile.isAvailable())) {
				// The dialog exists only after noInternetDialog() has run. Until then, failures
				// are only logged.
				if (showDialog && noInternetDialog != null) {
					showMyDialog(this,noInternetDialog);
				}
				myLog(tag, 2, "no internet available 1");
				return false;
			} else if (!(networkInfoWifi.isConnected()) && !(networkInfoMobile.isConnected())) {
				if (showDialog && noInternetDialog != null) {
					showMyDialog(this,noInternetDialog);
				}
				myLog(tag, 2, "no internet available 2");
				return false;
			}
			return true;
		} catch (NullPointerException e) {
			if (showDialog && noInternetDialog != null) {
				showMyDialog(this,noInternetDialog);
			}
			myLog(tag, 2, "no internet available 3");
		}
		return false;
	}

	/**
	 *
	 * method noInternetDialog
	 */
	public void noInternetDialog() {
		noInternetDialog = new Dialog(this);
		noInternetDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		noInternetDialog.setContentView(R.layout.custom_dialog_layout);

		String title = "";
		String message = "";
		String cancelStr = "";
		String waitStr = "";
		String enableConnection = "";

		// Only language codes 1 and 2 fill the texts; any other value leaves the title, message
		// and buttons empty.
		if (appLanguage == 1) {
			title = getString(R.string.en_ShowHomeLocationNoInternetConnectionTitle);
			message = getString(R.string.en_ShowHomeLocationNoInternetConnection);
			cancelStr = getString(R.string.en_Cancel);
			waitStr = getString(R.string.en_ShowHomeLocationNoWaitInternetConnection);
			enableConnection = getString(R.string.en_ShowHomeLocationNoEnableInternetConnection);
		} else if (appLanguage == 2) {
			title = getString(R.string.el_ShowHomeLocationNoInternetConnectionTitle);
			message = getString(R.string.el_ShowHomeLocationNoInternetConnection);
			cancelStr = getString(R.string.el_Cancel);
			waitStr = getString(R.string.el_ShowHomeLocationNoWaitInternetConnection);
			enableConnection = getString(R.string.el_ShowHomeLocationNoEnableInternetConnection);
		}

		((TextView) noInternetDialog.findViewById(R.id.customDialogTitle)).setText(title);
		((TextView) noInternetDialog.findViewById(R.id.customDialogMessage)).setText(message);

		((TextView) noInternetDialog.findViewById(R.id.customDialogPositiveBtn)).
				setText(enableConnection.toUpperCase());
		((TextView) noInternetDialog.findViewById(R.id.customDialogPositiveBtn)).
				setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						myLog(tag, 0, "customDialogPositiveBtn button");
						noInternetDialog.dismiss();
						// Opens the general settings screen rather than a network-specific page.
						Intent networkOptionsIntent = new Intent(android.provider.Settings.ACTION_SETTINGS);
						startActivity(networkOptionsIntent);
					}
				});

		((TextView) noInternetDialog.findViewById(R.id.customDialogNegativeBtn)).
				setText(cancelStr.toUpperCase());
		((TextView) noInternetDialog.findViewById(R.id.customDialogNegativeBtn)).
				setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						myLog(tag, 0, "customDialogNegativeBtn button");
						noInternetDialog.dismiss();
					}
				});

		((TextView) noInternetDialog.findViewById(R.id.customDialogNeutralBtn)).
				setText(waitStr.toUpperCase());
		((TextView) noInternetDialog.findViewById(R.id.customDialogNeutralBtn)).
				setOnClickListener(new View.OnClickListener() {
					// The neutral "wait" button only dismisses, just like cancel.
					@Override
					public void onClick(View view) {
						myLog(tag, 0, "customDialogNegativeBtn button");
						noInternetDialog.dismiss();
					}
				});
	}

	/**
	 *
	 * method googlePlayIsInstalled
	 */
	public boolean googlePlayIsInstalled() {
		// GET_UNINSTALLED_PACKAGES also lists apps removed with their data kept, so a store
		// removed that way still yields true.
		List<PackageInfo> list = getApplication().getPackageManager().getInstalledPackages(PackageManager.GET_UNINSTALLED_PACKAGES);
		for (PackageInfo packageInfo : list) {
			if (packageInfo.packageName.equals("com.google.market") ||
					packageInfo.packageName.equals("com.android.vending")) {
				return true;
			}
		}
		return false;
	}


	/**
	 * Returns a new array, and jArray is left as it is. Every element must be a JSONObject. With
	 * three items and idx 1, the result holds items 0 and 2. An idx out of range returns a copy of
	 * all items.
	 */
	public JSONArray removeObjectFromJSONArray(JSONArray jArray, int idx) {
		JSONArray tmpList = new JSONArray();
		myLog(tag, 0, "BEFORE: jArray = " + jArray);
		for (int i = 0; i < jArray.length(); i++) {
			if (i != idx) {
				try {
					JSONObject tmpFriend = new JSONObject();
					tmpFriend = (JSONObject) jArray.get(i);
					tmpList.put(tmpFriend);
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (NullPointerException e) {
					myLog(tag, 2, "removeObjectFromJSONArray - NullPointerException, idx = " + idx);
					e.printStackTrace();
				}
			}
		}
		myLog(tag, 0, "AFTER: tmpList = " + tmpList);
		return tmpList;
	}

	private class SignalStrengthListener extends PhoneStateListener {

		@Override
		public void onSignalStrengthsChanged(SignalStrength signalStrength) {
			// GSM strength is in ASU, 0 to 31, with 99 meaning unknown. Below 10 counts as poor,
			// so 99 counts as good.
			if (signalStrength.getGsmSignalStrength() < 10) {
				goodSignal = false;
			} else {
				goodSignal = true;
			}
			super.onSignalStrengthsChanged(signalStrength);
		}
	}


	public class MyBGContactsAdapter extends BaseAdapter {

		ArrayList<Integer> adapterIcons = new ArrayList<Integer>();
		ArrayList<Integer> adapterColors = new ArrayList<Integer>();
		ArrayList<Integer> adapterTextColors = new ArrayList<Integer>();
		ArrayList<String> adapterText = new ArrayList<String>();
		ArrayList<String> adapterInitialNames = new ArrayList<String>();
		ArrayList<String> adapterNetworkIdText = new ArrayList<String>();

		public MyBGContactsAdapter(Context context, int textViewResourceId, ArrayList<String> objectNames,
								   ArrayList<Integer> objectIcons, ArrayList<Integer> objectColors,
								   ArrayList<Integer> objectTextColors, ArrayList<String> objectInitialNames,
								   ArrayList<String> objectNetworkIdText) {
			// The lists are copied, so later changes to the caller's lists do not reach the
			// adapter. All six lists are expected to be the same length.
			adapterIcons.addAll(objectIcons);
			adapterText.addAll(objectNames);
			adapterColors.addAll(objectColors);
			adapterTextColors.addAll(objectTextColors);
			adapterInitialNames.addAll(objectInitialNames);
			adapterNetworkIdText.addAll(objectNetworkIdText);
		}

		@Override
		public int getCount() {
			// An empty list gives a count of 0.
			int count = 0;
			try {
				if (adapterText.size() != 0) {
					count = adapterText.size();
				}
			} catch (NullPointerException npe) {

			}

			return count;
		}

		@Override
		public String getItem(int i) {
			return adapterText.get(i);
		}

		@Override
		public long getItemId(int i) {
			// Every row reports the same id.
			return 0;
		}

		// This view starts when we click the spinner.
		@Override
		public View getDropDownView(int position, View convertView, ViewGroup parent) {
			return getCustomView(position, convertView, parent);
		}

		// And this view starts when the activity loads for the first time
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			return getCustomView(position, convertView, parent);
		}
	}

}
