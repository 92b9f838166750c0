/*
 * Shows no layout: reads closeContactEmail from its launch intent, passes it to
 * FindMyFriendsShortcutsService and finishes at once.
 */
package com.renvodex.findmyfriends;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public class FindMyFriendsShortcutActivity extends AppCompatActivity {

	String tag = "FindMyFriendsShortcutActivity";

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// The launch intent must carry extras; a missing key forwards null to the service.
		String closeContactEmail = getIntent().getExtras().getString("closeContactEmail");

		myLog(tag, 0, "closeContactEmail = " + closeContactEmail);

		Intent i = new Intent(getApplicationContext(), FindMyFriendsShortcutsService.class);
		i.putExtra("closeContactEmail", closeContactEmail);
		startService(i);

		finish();

	} // end onCreate


    public void myLog(String tag, int logLevel, String s) {
    }

} // end FindMyFriendsShortcutActivity
