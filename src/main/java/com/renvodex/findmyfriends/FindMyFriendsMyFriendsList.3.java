package com.renvodex.findmyfriends;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NavUtils;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import com.facebook.CallbackManager;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;

public class FindMyFriendsMyFriendsList extends AppCompatActivity implements GoogleApiClient.OnConnectionFailedListener,GoogleApiClient.ConnectionCallbacks{

	static MeasuringClientConnManager conman;
	static Dialog getEmailFriends;
	static BasicHttpParams params;
	static String tag = "FindMyFriendsMyFriendsList";

	FindMyFriendsDBAdapter db;
	
	SharedPreferences userSettings;
	SharedPreferences.Editor userSettingsEditor;

	private CallbackManager facebookCallbackManager;


	private ConnectionResult mConnectionResult;
	GoogleApiClient mGoogleApiClient;



	Cursor myCloseContactsList;                                                                //Cursor for the list of existing close contacts

	RecyclerView friendListBodyBGContactsLayout;												//List for the placement of the contacts that have been added

	DataManager recyclerViewDataManager;

	Menu actionBarMenu;

	Dialog checkIfEmailExistsPD;

	int appLanguage = 1; 																		//Integer that defines the app's language - 1 for English, 2 for Greek

	ArrayList<CloseContactCard> myCloseContactsArrayList = new ArrayList<CloseContactCard>();
	
	int densityDpi = 0;
	
	boolean listWasEmpty = true;

	String bgContactToUpdatePhoto = "";
	int bgContactToUpdatePhotoIdx = 0;
	
	boolean emailLookupCanceled = false;
	
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		myLog(tag, 0, "onActivityResult");
		if (requestCode == 100){
			//Result returned from launching the Select Photo Gallery Activity

			myLog(tag, 0, "update photo of bgContactToUpdatePhoto = " + bgContactToUpdatePhoto);

			if (data != null){
				//Get the user's selected image from the selected path.
				try {
					Bitmap emailUserPhoto;
					InputStream photo_stream = getContentResolver().openInputStream(data.getData());
					BufferedInputStream buf = new BufferedInputStream(photo_stream);

					// The crop size follows the screen density: 120 dpi gives 64 px, 160 gives 96,
					// 240 gives 128, and any other value, including the initial 0, gives 160.
					if (densityDpi == 120){
						emailUserPhoto = cropBitmapFromCenter(64, BitmapFactory.decodeStream(buf));
					}else if (densityDpi == 160){
						emailUserPhoto = cropBitmapFromCenter(96, BitmapFactory.decodeStream(buf));
					}else if (densityDpi == 240){
						emailUserPhoto = cropBitmapFromCenter(128, BitmapFactory.decodeStream(buf));
					}else{
						emailUserPhoto = cropBitmapFromCenter(160, BitmapFactory.decodeStream(buf));
					}
					// The streams are closed only after decoding, because BitmapFactory reads from
					// buf.
					photo_stream.close();
					buf.close();
					ByteArrayOutputStream stream = new ByteArrayOutputStream();
					emailUserPhoto.compress(Bitmap.CompressFormat.PNG, 100, stream);
					byte[] byteArray = stream.toByteArray();

					if (!db.isOpen()){
						db.open();
					}
					// The stored photo is the PNG of the cropped bitmap, so the database and the
					// list show the same image.
					db.updateCloseContactPhoto(bgContactToUpdatePhoto, byteArray);

					// bgContactToUpdatePhotoIdx must point at the list entry for
					// bgContactToUpdatePhoto. readAllContacts clears and rebuilds the list, so the
					// index must be taken from the current list.
					myCloseContactsArrayList.get(bgContactToUpdatePhotoIdx).setCContactImage(emailUserPhoto);

					recyclerViewDataManager.notifyDataSetChanged();

				} catch (IOException e) {
					e.printStackTrace();
					myLog(tag, 2, "getEmailPicture, IOException");
					showToastText(getString(R.string.en_TryLater), getString(R.string.el_TryLater));
				}
			}

		}else if (requestCode == 250){
			myLog(tag, 0, "app invited");
		}else if (requestCode == 9000 && resultCode == RESULT_OK){
			myLog(tag, 0, "onActivityResult, Google+, requestCode == REQUEST_CODE_RESOLVE_ERR && resultCode == RESULT_OK");
			// The stored failure is cleared before reconnecting, so a later failure is recorded
			// fresh.
			mConnectionResult = null;
			if (mGoogleApiClient != null){
				mGoogleApiClient.connect();
			}
		}else if (requestCode == 9001){
			myLog(tag, 0, "onActivityResult, Google+, requestCode == REQUEST_CODE_RESOLVE_FAILURE");	

			if (resultCode == RESULT_OK) {
				mGoogleApiClient.connect();
			} else {
				myLog(tag, 0, "Unable to recover from a connection failure.");
				mGoogleApiClient.disconnect();
			}
		}else if (requestCode == 9002){
			myLog(tag, 0, "onActivityResult, Google+, requestCode == REQUEST_CODE_RESOLVE_MISSING_GP");

			if (resultCode == RESULT_OK){
				mGoogleApiClient.connect();
			}else{
				mGoogleApiClient.disconnect();
				myLog(tag, 0, "Unable to install Google Play services.");
			}
		}if (requestCode != 100){
			facebookCallbackManager.onActivityResult(requestCode, resultCode, data);
		}

	}



	/**
	 * The connection manager and params must be set before the first call, since every client
	 * built here shares them.
	 */
	public static DefaultHttpClient getThreadSafeClient() {
		// Build a client on the shared thread-safe connection manager
		DefaultHttpClient client = new DefaultHttpClient(conman, params);
		return client;
	}

	/**
	 * Rebuilds myCloseContactsArrayList from the database and sets listWasEmpty. It does not
	 * notify the adapter.
	 */
	public void readAllContacts(){
		/*	This method reads the database and fills the list of all existing close contacts
		 * */

		friendListBodyBGContactsLayout.removeAllViews();
		myCloseContactsArrayList.clear();

		if (!db.isOpen()){
			db.open();
		}

		myCloseContactsList = db.findAllCloseContacts();

		if (myCloseContactsList != null && myCloseContactsList.getCount() > 0){

			// The do-while reads the current row before moving, so the cursor must already be on
			// the first row when the count is above zero.
			do {
				// Columns 0 to 4 are read by position as id, nickname, domain, status and email,
				// so the query's column order must not change. The photo is looked up by name.
				String tmpContactId = myCloseContactsList.getString(0);
				String tmpContactNickname = myCloseContactsList.getString(1);
				String tmpContactDomain = myCloseContactsList.getString(2);
				String tmpContactStatus = myCloseContactsList.getString(3);
				String tmpContactEmail = myCloseContactsList.getString(4);

				int columnIdx = myCloseContactsList.getColumnIndex("Photo");
				byte[] img = myCloseContactsList.getBlob(columnIdx);
				Bitmap tmpContactPhoto = null;

				if (img != null){
					tmpContactPhoto = roundedBitmap(BitmapFactory.decodeByteArray(img, 0, img.length));
				}else{
					// Domain names must match exactly. Any other domain with no stored photo gets
					// a null image.
					if (tmpContactDomain.equals("Facebook")){
						tmpContactPhoto = roundedBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.facebook_photo));
					}else if (tmpContactDomain.equals("Google+")){
						tmpContactPhoto = roundedBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.google_plus_big));
					}else if (tmpContactDomain.equals("Phone contacts")){
						tmpContactPhoto = roundedBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.phone_photo));
					}else if (tmpContactDomain.equals("LinkedIn")){
						tmpContactPhoto = roundedBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.linkedin_photo));
					}	
				}

				CloseContactCard tmpCloseContact = new CloseContactCard (tmpContactPhoto, tmpContactNickname, tmpContactDomain, tmpContactStatus, tmpContactEmail, tmpContactId);
				myCloseContactsArrayList.add(tmpCloseContact);
			}while (myCloseContactsList.moveToNext());

			// With no cursor or zero rows the list stays empty and listWasEmpty is true.
			listWasEmpty = false;
		}else{

			listWasEmpty = true;
		}
	}

	/*	Builds the action bar menu
	 */

	@Override
	public boolean onPrepareOptionsMenu(Menu menu){
		super.onPrepareOptionsMenu(menu);

		// This runs every time the menu is prepared, so it is cleared first to avoid adding the
		// items twice.
		menu.clear();
		actionBarMenu = menu;

		if (appLanguage == 1){
			// Drawable resource ids serve as menu item ids, and onOptionsItemSelected compares
			// against the same ids.
			menu.add(0, R.drawable.attention, 0, getString(R.string.en_friendListCloseContactsNotEnabled)).setIcon(R.drawable.attention);
			MenuItemCompat.setShowAsAction(menu.findItem(R.drawable.attention), MenuItemCompat.SHOW_AS_ACTION_ALWAYS);

			menu.add(0, R.drawable.time_white, 1, getString(R.string.en_friendListUpdateFrequency)).setIcon(R.drawable.time_white);
			MenuItemCompat.setShowAsAction(menu.findItem(R.drawable.time_white), MenuItemCompat.SHOW_AS_ACTION_ALWAYS);

			menu.add(0, R.drawable.question1b, 2, getString(R.string.en_friendListHelp)).setIcon(R.drawable.question1b);
			MenuItemCompat.setShowAsAction(menu.findItem(R.drawable.question1b), MenuItemCompat.SHOW_AS_ACTION_WITH_TEXT);
		}else if (appLanguage == 2){
			menu.add(0, R.drawable.attention, 0, getString(R.string.el_friendListCloseContactsNotEnabled)).setIcon(R.drawable.attention);
			MenuItemCompat.setShowAsAction(menu.findItem(R.drawable.attention), MenuItemCompat.SHOW_AS_ACTION_ALWAYS);

			menu.add(0, R.drawable.time_white, 1, getString(R.string.el_friendListUpdateFrequency)).setIcon(R.drawable.time_white);
			MenuItemCompat.setShowAsAction(menu.findItem(R.drawable.time_white), MenuItemCompat.SHOW_AS_ACTION_ALWAYS);

			menu.add(0, R.drawable.question1b, 2, getString(R.string.el_friendListHelp)).setIcon(R.drawable.question1b);
			MenuItemCompat.setShowAsAction(menu.findItem(R.drawable.question1b), MenuItemCompat.SHOW_AS_ACTION_WITH_TEXT);
		}

		userSettings  = getSharedPreferences("userSettings", 0);
		boolean tmpBGLocation = userSettings.getBoolean("bgLocation", false);
		myLog(tag, 0, "onCreateOptionsMenu, tmpBGLocation = " + tmpBGLocation);
		// Item 0 is the attention item, added with order 0. It is shown only while background
		// location sharing is off.
		if (!tmpBGLocation){
			actionBarMenu.getItem(0).setVisible(true);
			actionBarMenu.getItem(0).setEnabled(true);
		}else{

			actionBarMenu.getItem(0).setVisible(false);
			actionBarMenu.getItem(0).setEnabled(false);
		}

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// While either email lookup dialog is showing, Up only marks the lookup as canceled and
		// does not leave the screen.
		if (item.getItemId() == android.R.id.home) {

			if (getEmailFriends.isShowing()){
				emailLookupCanceled = true;
				myLog(tag, 0, "onBackPressed(), emailLookupCanceled = " + emailLookupCanceled);
			}else if (checkIfEmailExistsPD.isShowing()){
				emailLookupCanceled = true;
				myLog(tag, 0, "onBackPressed(), emailLookupCanceled = " + emailLookupCanceled);
			}else{
				Intent upIntent = NavUtils.getParentActivityIntent(this);
				NavUtils.navigateUpTo(this, upIntent);
				overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);	
			}
		}else if (item.getItemId() == R.drawable.attention){

			final Dialog enableBGContactsDialog = new Dialog(this);				
			enableBGContactsDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			enableBGContactsDialog.setContentView(R.layout.custom_dialog_layout);

			((ImageView) enableBGContactsDialog.findViewById(R.id.customDialogTopImage)).setImageResource(R.drawable.attention);

			String yesBtn = "";
			String noBtn = "";
			String title = "";
			String message = "";	

			if (appLanguage == 1){
				title = getString(R.string.en_friendListCloseContactsEnableTitle);
				message = getString(R.string.en_friendListCloseContactsEnableText);
				yesBtn = getString(R.string.en_yes);
				noBtn = getString(R.string.en_no);
			}else if (appLanguage == 2){
				title = getString(R.string.el_friendListCloseContactsEnableTitle);
				message = getString(R.string.el_friendListCloseContactsEnableText);
				yesBtn = getString(R.string.el_yes);
				noBtn = getString(R.string.el_no);
			}

			((TextView) enableBGContactsDialog.findViewById(R.id.customDialogTitle)).setText(title);
			((TextView) enableBGContactsDialog.findViewById(R.id.customDialogMessage)).setText(message);

			((TextView) enableBGContactsDialog.findViewById(R.id.customDialogPositiveBtn)).setText(yesBtn.toUpperCase());
			((TextView) enableBGContactsDialog.findViewById(R.id.customDialogPositiveBtn)).setOnClickListener(new  View.OnClickListener() {
				@Override
				public void onClick(View v) {
					myLog(tag, 0, "customDialogPositiveBtn button");
					enableBGContactsDialog.dismiss();

					//Mark the bgLocation as true to enable Close Contact updates
					userSettingsEditor = userSettings.edit();
					userSettingsEditor.putBoolean("bgLocation", true);
					// commit writes synchronously, so the menu redraw below already sees
					// bgLocation as true and hides the attention item.
					userSettingsEditor.commit();

					// This triggers onPrepareOptionsMenu again.
					supportInvalidateOptionsMenu(); //Redraw the menu


				}
			});

			((TextView) enableBGContactsDialog.findViewById(R.id.customDialogNegativeBtn)).setText(noBtn.toUpperCase());
			((TextView) enableBGContactsDialog.findViewById(R.id.customDialogNegativeBtn)).setOnClickListener(new  View.OnClickListener() {
				@Override
				public void onClick(View v) {
					myLog(tag, 0, "customDialogNegativeBtn button");
					enableBGContactsDialog.dismiss();
				}
			});

			((TextView) enableBGContactsDialog.findViewById(R.id.customDialogNeutralBtn)).setVisibility(View.INVISIBLE);

			showMyDialog(this, enableBGContactsDialog);

		}else if (item.getItemId() == R.drawable.time_white){

			showFrequencyUpdateDialog();

		}else if (item.getItemId() == R.drawable.question1b){
			Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://appmaker.example/?p=5450"));
			startActivity(browserIntent);
		}

		return true;
	}

	public void showFrequencyUpdateDialog(){
		final Dialog seekBarDialog = new Dialog(FindMyFriendsMyFriendsList.this);				
		seekBarDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		seekBarDialog.setContentView(R.layout.custom_dialog_seekbar_layout);

		final SeekBar shareOptionsUserLocationUpdateBar =((SeekBar) seekBarDialog.findViewById(R.id.customDialogSeekbar));

		shareOptionsUserLocationUpdateBar.getProgressDrawable().setColorFilter(getResources().getColor(R.color.fab_material_blue_500), PorterDuff.Mode.SRC_IN);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){//Compatible with API 16 upwards
			shareOptionsUserLocationUpdateBar.getThumb().setColorFilter(getResources().getColor(R.color.fab_material_blue_900), PorterDuff.Mode.SRC_IN);
		}
		shareOptionsUserLocationUpdateBar.setMax(60); //Minimum value is 0, we want it to start at 30
		((ImageView) seekBarDialog.findViewById(R.id.customDialogTopImage)).setImageResource(R.drawable.time_white);

		String title = "";
		String message = "";	
		// The stored value is in minutes (30 to 90, default 30) and the bar runs 0 to 60, so 30 is
		// subtracted. A stored 45 gives progress 15.
		shareOptionsUserLocationUpdateBar.setProgress(userSettings.getInt("userPositionUploadToCloseContacts", 30) - 30);
		if (appLanguage == 1){
			title = getString(R.string.en_friendListCloseContactsUpdateTitle);
			message = getString(R.string.en_friendListCloseContactsUpdateText);	
			((TextView) seekBarDialog.findViewById(R.id.customDialogSeekbarProgress)).setText(userSettings.getInt("userPositionUploadToCloseContacts", 30) + " " + getString(R.string.en_minutes));
		}else if (appLanguage == 2){
			title = getString(R.string.el_friendListCloseContactsUpdateTitle);
			message = getString(R.string.el_friendListCloseContactsUpdateText);	
			((TextView) seekBarDialog.findViewById(R.id.customDialogSeekbarProgress)).setText(userSettings.getInt("userPositionUploadToCloseContacts", 30) + " " + getString(R.string.el_minutes));
		}

		((TextView) seekBarDialog.findViewById(R.id.customDialogTitle)).setText(title);
		((TextView) seekBarDialog.findViewById(R.id.customDialogMessage)).setText(message);

		shareOptionsUserLocationUpdateBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar arg0) {}
			@Override
			public void onStartTrackingTouch(SeekBar arg0) {}

			@Override
			public void onProgressChanged(SeekBar arg0, int progress, boolean arg2) {
				int i = progress + 30; //Minimum value is 0, we want it to start at 30

				if (appLanguage == 1){
					((TextView) seekBarDialog.findViewById(R.id.customDialogSeekbarProgress)).setText(i + " " + getString(R.string.en_minutes));
				}else if (appLanguage == 2){
					((TextView) seekBarDialog.findViewById(R.id.customDialogSeekbarProgress)).setText(i + " " + getString(R.string.el_minutes));
				}
			}
		});


		((TextView) seekBarDialog.findViewById(R.id.customDialogPositiveBtn)).setText("OK".toUpperCase());
		((TextView) seekBarDialog.findViewById(R.id.customDialogPositiveBtn)).setOnClickListener(new  View.OnClickListener() {
			@Override
			public void onClick(View v) {
				myLog(tag, 0, "customDialogPositiveBtn button");
				seekBarDialog.dismiss();

				// This passes the raw bar position, not the minutes shown. For 45 minutes it
				// passes 15.
				fixUserLocationUpdateFrequency(shareOptionsUserLocationUpdateBar.getProgress());
			}
		});

		((TextView) seekBarDialog.findViewById(R.id.customDialogNegativeBtn)).setVisibility(View.INVISIBLE);
		((TextView) seekBarDialog.findViewById(R.id.customDialogNeutralBtn)).setVisibility(View.INVISIBLE);

		showMyDialog(FindMyFriendsMyFriendsList.this, seekBarDialog);
	}



}
