/*
 * Shows where one close contact was recorded, one day at a time. It reads the contact's email and
 * nickname from the launching intent and loads that contact's recording dates from the shared
 * database adapter. It lists the dates and draws the newest day as markers on the map. Tapping a
 * date redraws the map for that day. The menu's delete action asks for confirmation, deletes the
 * day held in shownDate, then reloads the dates, and the activity finishes once none are left.
 * Every user-visible text is taken from the en_ or el_ string resources according to appLanguage.
 */
package com.renvodex.findmyfriends;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/* The recorded positions of one close contact: the days with recordings, the chosen day's
 * positions on the map, and deleting a day. FindMyFriendsProximityService records them. */
public class FindMyFriendsRecordings extends AppCompatActivity
{
    String tag = "FindMyFriendsRecordings";
    ActionBar actionBar;
    SharedPreferences userSettings;
    /**
     * 1 selects the en_ strings and 2 the el_ strings; any other value leaves titles unset and
     * toast text unchanged.
     */
    int appLanguage = 1;
    Toast toastMsg;
    TextView toastText;
    FindMyFriendsDBAdapter db;
    GoogleMap recordingsMap;
    ListView recordingsDatesList;
    /**
     * shownDate is the day currently drawn; the delete dialog reads it, so showDay must have set
     * it before the menu can act.
     */
    String closeContactEmail = "", closeContactNickname = "", shownDate = "";
    /**
     * The list adapter and the click positions both index this array, so it is replaced only
     * together with the adapter in showDates.
     */
    String[] recordingDates;
    /**
     * Markers of the shown day, kept so the next showDay can remove them from the map before
     * drawing another day.
     */
    ArrayList<Marker> dayMarkers = new ArrayList<Marker>();

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.recordings_layout);
        // open the user's settings
        userSettings = getSharedPreferences("userSettings", 0);
        // A missing setting falls back to 1, the en_ strings.
        appLanguage = userSettings.getInt("appLanguage", 1);
        // the contact whose recordings are shown
        closeContactEmail = getIntent().getStringExtra("closeContactEmail");
        // The nickname is used only in the subtitle and the delete dialog's message.
        closeContactNickname = getIntent().getStringExtra("closeContactNickname");
        // open the DB
        db = FindMyFriendsMainApplication.getDatabaseHelper();

        // set the ActionBar
        actionBar = getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.background_blue));
        if (appLanguage == 1)
        {
            actionBar.setTitle(getString(R.string.en_recordingsWidgetTitle));
        }
        else if (appLanguage == 2)
        {
            actionBar.setTitle(getString(R.string.el_recordingsWidgetTitle));
        }

        // initialize the Toast message
        toastMsg = new Toast(this);
        toastMsg.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 20);
        toastMsg.setDuration(Toast.LENGTH_LONG);
        LayoutInflater inflater = getLayoutInflater();
        View customToastLayout = inflater.inflate(R.layout.custom_toast, (ViewGroup) findViewById(R.id.toast_layout_root));
        toastText = (TextView)customToastLayout.findViewById(R.id.toastText);
        customToastLayout.setBackgroundResource(R.drawable.rounded_background_blue_toast);
        toastMsg.setView(customToastLayout);

        // reference the map element
        recordingsMap = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.recordingsMapView)).getMap();
        // The map must be set here before showDates runs, because showDay adds markers to it
        // straight away.
        recordingsMap.getUiSettings().setZoomControlsEnabled(true);

        // a tap on a date shows that day on the map
        recordingsDatesList = (ListView)findViewById(R.id.recordingsDatesList);
        recordingsDatesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // position matches recordingDates because showDates builds the adapter from that
                // same array.
                showDay(recordingDates[position]);
            }
        });
        // Called last, after the map and the list listener exist, since it draws the first day at
        // once.
        showDates();
    } // end onCreate

    // list the days with recordings and show the newest one
    public void showDates()
    {
        // The adapter is shared app-wide and may have been closed elsewhere, so every database use
        // here reopens it first.
        if (db.isOpen() == false)
        {
            db.open();
        }
        // "yyyy/MM/dd", newest first; null when nothing is left
        recordingDates = db.getAllCloseContactRecordingDates(closeContactEmail);
        if (recordingDates == null)
        {
            // The toast comes before finish(), because showToastText skips showing it once the
            // activity is finishing.
            showToastText(getString(R.string.en_recordingsNoRecsFound), getString(R.string.el_recordingsNoRecsFound));
            finish();
            // Returning here keeps recordingDates[0] from being read on a null array.
            return;
        }
        recordingsDatesList.setAdapter(new ArrayAdapter<String>(this, R.layout.single_choice_dialog_row, R.id.single_choice_textview, recordingDates));
        // Index 0 is the newest day, given the ordering the date query returns.
        showDay(recordingDates[0]);
    }

    // put a marker on every position recorded on the date
    public void showDay(String date)
    {
        // Set first so that a later delete targets the day now on screen.
        shownDate = date;
        actionBar.setSubtitle(closeContactNickname + ", " + date);
        // Old markers are removed from the map and the list emptied, so two days never overlap.
        for (Marker marker : dayMarkers)
        {
            marker.remove();
        }
        dayMarkers.clear();
        if (db.isOpen() == false)
        {
            db.open();
        }
        // columns: Timestamp (ms), Location ("latE6,lonE6"), Accuracy (m)
        Cursor dayRecordings = db.getDayRecordings(closeContactEmail, date);
        // 24-hour clock in the device's default time zone.
        SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
        LatLng position = null;
        // A null cursor means no rows; the do-while reads the current row before its first
        // moveToNext, so it relies on a non-null cursor already standing on a row.
        if (dayRecordings != null)
        {
            do
            {
                String[] location = dayRecordings.getString(1).split(",");
                // Dividing by the double 1E6 avoids integer truncation: "37975432,23734567" gives
                // latitude 37.975432 and longitude 23.734567.
                position = new LatLng(Integer.valueOf(location[0]) / 1E6, Integer.valueOf(location[1]) / 1E6);
                // Each marker's title is the recording time, e.g. "14:05", and its snippet the
                // accuracy, e.g. "± 25 m".
                dayMarkers.add(recordingsMap.addMarker(new MarkerOptions().position(position)
                        .title(timeFormat.format(new Date(Long.valueOf(dayRecordings.getString(0)))))
                        .snippet("± " + dayRecordings.getString(2) + " m")
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.blue_marker))));
            } while (dayRecordings.moveToNext());
            dayRecordings.close();
        }
        // move the camera to the day's positions
        if (position != null)
        {
            // position holds the last row read, so the camera centres on the day's last recording
            // at zoom 13; with no rows the camera stays where it was.
            recordingsMap.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder().target(position).zoom(13).build()));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // the item id is its drawable's id
        if (appLanguage == 1)
        {
            // One delete item, titled in the current language; onOptionsItemSelected recognises it
            // by this id.
            menu.add(0, R.drawable.close_box_red, 0, getString(R.string.en_recordingsDeleteDay)).setIcon(R.drawable.close_box_red);
        }
        else if (appLanguage == 2)
        {
            menu.add(0, R.drawable.close_box_red, 0, getString(R.string.el_recordingsDeleteDay)).setIcon(R.drawable.close_box_red);
        }
        // Always shown as an action-bar icon rather than in the overflow menu.
        MenuItemCompat.setShowAsAction(menu.findItem(R.drawable.close_box_red), MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // go back to where the screen was opened from
        if (item.getItemId() == android.R.id.home)
        {
            finish();
            // The slide animation reverses the one used to open the screen, and matches
            // onBackPressed.
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        }
        else if (item.getItemId() == R.drawable.close_box_red)
        {
            showDeleteDayDialog();
        }
        // Returns true for every item, matched or not.
        return true;
    }

    @Override
    public void onBackPressed()
    {
        // Finishes directly instead of calling super, so the custom slide animation can be
        // applied.
        finish();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    // ask before deleting the shown day's recordings
    public void showDeleteDayDialog()
    {
        // A title-less custom dialog; the shared layout's views are filled in below.
        final Dialog deleteDayDialog = new Dialog(this);
        deleteDayDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        deleteDayDialog.setContentView(R.layout.custom_dialog_layout);
        ((ImageView)deleteDayDialog.findViewById(R.id.customDialogTopImage)).setImageResource(R.drawable.player_record_white);
        // These stay empty when appLanguage is neither 1 nor 2.
        String yesBtn = "", noBtn = "", title = "";
        if (appLanguage == 1)
        {
            yesBtn = getString(R.string.en_yes);
            noBtn = getString(R.string.en_no);
            title = getString(R.string.en_recordingsDeleteDayTitle);
        }
        else if (appLanguage == 2)
        {
            yesBtn = getString(R.string.el_yes);
            noBtn = getString(R.string.el_no);
            title = getString(R.string.el_recordingsDeleteDayTitle);
        }
        ((TextView)deleteDayDialog.findViewById(R.id.customDialogTitle)).setText(title);
        ((TextView)deleteDayDialog.findViewById(R.id.customDialogMessage)).setText(closeContactNickname + ", " + shownDate);
        ((TextView)deleteDayDialog.findViewById(R.id.customDialogPositiveBtn)).setText(yesBtn.toUpperCase());
        ((TextView)deleteDayDialog.findViewById(R.id.customDialogPositiveBtn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // Dismissed before the delete so the dialog is gone even if the screen then
                // finishes.
                deleteDayDialog.dismiss();
                if (db.isOpen() == false)
                {
                    db.open();
                }
                db.deleteContactDateRecordings(closeContactEmail, shownDate);
                showToastText(getString(R.string.en_recordingsDeleted), getString(R.string.el_recordingsDeleted));
                // show what is left
                showDates();
            }
        });
        ((TextView)deleteDayDialog.findViewById(R.id.customDialogNegativeBtn)).setText(noBtn.toUpperCase());
        ((TextView)deleteDayDialog.findViewById(R.id.customDialogNegativeBtn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                deleteDayDialog.dismiss();
            }
        });
        ((TextView)deleteDayDialog.findViewById(R.id.customDialogNeutralBtn)).setVisibility(View.INVISIBLE);
        showMyDialog(this, deleteDayDialog);
    }

    // show Toast message
    public void showToastText(String enMsg, String elMsg)
    {
        if (appLanguage == 1)
        {
            toastText.setText(enMsg);
        }
        else if (appLanguage == 2)
        {
            toastText.setText(elMsg);
        }
        // A finishing activity does not show the toast.
        if (!isFinishing())
        {
            toastMsg.show();
        }
    }

    // method to show dialogs
    public void showMyDialog(Context mContext, Dialog myDialog)
    {
        // show it only while the activity is alive
        if (!((AppCompatActivity) mContext).isFinishing() && (Build.VERSION.SDK_INT < 17 || !((AppCompatActivity) mContext).isDestroyed()))
        {
            // mContext is cast to AppCompatActivity, so callers must pass an activity; isDestroyed
            // is consulted only from API 17, where it exists.
            myDialog.show();
            // The top image bounces for 1000 ms once the dialog is on screen.
            YoYo.with(Techniques.Bounce).duration(1000).playOn(myDialog.findViewById(R.id.customDialogTopImage));
        }
    }

    /* Override font in entire app */
    @Override
    protected void attachBaseContext(Context newBase)
    {
        // Wrapping the base context lets Calligraphy apply its font to the views this activity
        // inflates.
        super.attachBaseContext(new CalligraphyContextWrapper(newBase));
    }
}
