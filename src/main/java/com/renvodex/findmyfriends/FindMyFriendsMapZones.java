/*
 * Reads the contact's e-mail and domain from the launching intent and its nickname from the
 * database shared through the application, then paints each stored zone and keeps its circle under
 * its marker so both can go together. A long press leads through two dialogs, name and type, then
 * radius, and the zone reaches the database and the map only after both dialogs' checks pass.
 * Deleting goes by the marker's title, which works because a name is refused when the contact
 * already has a zone of that name.
 */
package com.renvodex.findmyfriends;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.HashMap;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/* The map zones of one close contact: each zone is a circle on the map, a long press adds one
 * and a tap on a zone's name deletes it. FindMyFriendsProximityService alerts when the contact
 * enters or leaves them. */
public class FindMyFriendsMapZones extends AppCompatActivity
{
    String tag = "FindMyFriendsMapZones";
    ActionBar actionBar;
    SharedPreferences userSettings;
    int appLanguage = 1;
    /**
     * One Toast is built once in onCreate and reused by showToastText, which only swaps the text
     * in toastText before showing it again.
     */
    Toast toastMsg;
    TextView toastText;
    /**
     * The single adapter opened by the application; each use below reopens it first when isOpen
     * reports it closed.
     */
    FindMyFriendsDBAdapter db;
    GoogleMap mapZonesMap;
    /**
     * Email and domain come from the intent extras and the nickname from the database; all three
     * are written with every new zone in addMapZone.
     */
    String closeContactEmail = "", closeContactDomain = "", closeContactNickname = "";
    // the circle of every zone shown, by the zone's marker
    HashMap<Marker, Circle> zoneCircles = new HashMap<Marker, Circle>();

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.map_zones_layout);
        // open the user's settings
        userSettings = getSharedPreferences("userSettings", 0);
        // 1 selects the en_ strings and 2 the el_ strings throughout; any other value leaves
        // titles and texts empty.
        appLanguage = userSettings.getInt("appLanguage", 1);
        // the contact whose zones are shown
        closeContactEmail = getIntent().getStringExtra("closeContactEmail");
        closeContactDomain = getIntent().getStringExtra("closeContactDomain");
        // open the DB
        db = FindMyFriendsMainApplication.getDatabaseHelper();
        // The adapter is shared with other screens, so it is reopened here if it is closed before
        // the nickname and zones are read.
        if (db.isOpen() == false)
        {
            db.open();
        }
        // the caller passes no nickname, so it comes from the contact's row
        closeContactNickname = db.getCloseContactName(closeContactEmail);

        // set the ActionBar
        actionBar = getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.background_blue));
        actionBar.setSubtitle(closeContactNickname);
        // With any other appLanguage the action bar keeps its default title.
        if (appLanguage == 1)
        {
            actionBar.setTitle(getString(R.string.en_bgContactDetailsZones));
        }
        else if (appLanguage == 2)
        {
            actionBar.setTitle(getString(R.string.el_bgContactDetailsZones));
        }

        // initialize the Toast message
        toastMsg = new Toast(this);
        toastMsg.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 20);
        toastMsg.setDuration(Toast.LENGTH_LONG);
        LayoutInflater inflater = getLayoutInflater();
        // The toast view is inflated once and reused by every showToastText call, which only
        // changes toastText.
        View customToastLayout = inflater.inflate(R.layout.custom_toast, (ViewGroup) findViewById(R.id.toast_layout_root));
        toastText = (TextView)customToastLayout.findViewById(R.id.toastText);
        customToastLayout.setBackgroundResource(R.drawable.rounded_background_blue_toast);
        toastMsg.setView(customToastLayout);

        // reference the map element
        mapZonesMap = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.mapZonesMapView)).getMap();
        mapZonesMap.getUiSettings().setZoomControlsEnabled(true);
        // a long press chooses the centre of a new zone
        mapZonesMap.setOnMapLongClickListener(new GoogleMap.OnMapLongClickListener() {
            @Override
            public void onMapLongClick(LatLng point)
            {
                showNewZoneDialog(point);
            }
        });
        // a tap on a zone's name offers to delete the zone
        mapZonesMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
            @Override
            public void onInfoWindowClick(Marker marker)
            {
                showDeleteZoneDialog(marker);
            }
        });

        // paint the stored zones, green ones first
        LatLng lastCenter = null;
        String[] zoneTypes = {"green", "orange"};
        // Only the types green and orange are read back, the same two that showNewZoneDialog can
        // create.
        for (String zoneType : zoneTypes)
        {
            // columns: Zone_Name, Type, Coordinates, Radius
            Cursor zones = db.getAllZones(closeContactEmail, zoneType);
            if (zones != null)
            {
                // The do-while reads a row before it moves, so it relies on getAllZones returning
                // null when there are no zones and otherwise a cursor already on its first row.
                do
                {
                    // The Coordinates column holds "lat,lon" in degrees, as written in
                    // showZoneRadiusDialog, so index 0 is latitude and index 1 longitude.
                    String[] center = zones.getString(2).split(",");
                    lastCenter = new LatLng(Double.valueOf(center[0]), Double.valueOf(center[1]));
                    // Radius is stored as text, so it is parsed back to an int here, for example
                    // "200" gives a circle of 200 m.
                    addZoneToMap(zones.getString(0), zoneType, lastCenter, Integer.valueOf(zones.getString(3)));
                } while (zones.moveToNext());
                zones.close();
            }
        }
        // move the camera to a zone
        if (lastCenter != null)
        {
            // lastCenter is the last zone painted, so the camera goes to the last orange zone when
            // there is one, otherwise the last green; with no zones the camera is not moved.
            mapZonesMap.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder().target(lastCenter).zoom(13).build()));
        }
        // Both strings are passed and showToastText picks the one for appLanguage.
        showToastText(getString(R.string.en_mapZonesInstructions), getString(R.string.el_mapZonesInstructions));
    } // end onCreate

    // paint a zone as a circle with its name on a marker in the centre
    public void addZoneToMap(String zoneName, String zoneType, LatLng center, int radius)
    {
        // Both colours are opaque hex values, so the alpha byte is FF before the fill masks it.
        int zoneColor = zoneType.equals("green") ? Color.parseColor("#45BF55") : Color.parseColor("#FF9800");
        // The fill keeps the RGB of the stroke and sets alpha to 0x40 (64 of 255, about a
        // quarter), for example #45BF55 becomes 0x4045BF55, so the map stays visible under the
        // circle.
        Circle circle = mapZonesMap.addCircle(new CircleOptions().center(center).radius(radius)
                .strokeColor(zoneColor).fillColor((zoneColor & 0x00FFFFFF) | 0x40000000).strokeWidth(2));
        // The title is the zone name, which delete uses as its key; the snippet shows the radius,
        // e.g. "200 m".
        Marker marker = mapZonesMap.addMarker(new MarkerOptions().position(center).title(zoneName).snippet(radius + " m")
                .icon(BitmapDescriptorFactory.fromResource(zoneType.equals("green") ? R.drawable.green_balloon : R.drawable.orange_balloon)));
        // The map lookup here is how showDeleteZoneDialog finds the circle of a tapped marker.
        zoneCircles.put(marker, circle);
    }

    // ask for the new zone's name and type
    public void showNewZoneDialog(final LatLng center)
    {
        final Dialog newZoneDialog = new Dialog(this);
        newZoneDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        newZoneDialog.setContentView(R.layout.custom_dialog_edit_text_layout);
        ((ImageView)newZoneDialog.findViewById(R.id.customDialogTopImage)).setImageResource(R.drawable.circles);
        final EditText zoneNameEditText = (EditText)newZoneDialog.findViewById(R.id.customDialogEditText);
        // Left empty when appLanguage is neither 1 nor 2.
        String title = "", message = "", greenStr = "", orangeStr = "", cancelStr = "";
        if (appLanguage == 1)
        {
            title = getString(R.string.en_mapZonesNewZoneTitle);
            message = getString(R.string.en_mapZonesNewZoneText);
            greenStr = getString(R.string.en_mapZonesGreen);
            orangeStr = getString(R.string.en_mapZonesOrange);
            cancelStr = getString(R.string.en_Cancel);
        }
        else if (appLanguage == 2)
        {
            title = getString(R.string.el_mapZonesNewZoneTitle);
            message = getString(R.string.el_mapZonesNewZoneText);
            greenStr = getString(R.string.el_mapZonesGreen);
            orangeStr = getString(R.string.el_mapZonesOrange);
            cancelStr = getString(R.string.el_Cancel);
        }
        ((TextView)newZoneDialog.findViewById(R.id.customDialogTitle)).setText(title);
        ((TextView)newZoneDialog.findViewById(R.id.customDialogMessage)).setText(message);
        // the positive button makes a green zone, the negative an orange one
        View.OnClickListener typeListener = new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // The name is trimmed, so a name of spaces only counts as empty and the same name
                // with extra spaces counts as a duplicate.
                String zoneName = zoneNameEditText.getText().toString().trim();
                if (zoneName.length() == 0)
                {
                    showToastText(getString(R.string.en_mapZonesNoName), getString(R.string.el_mapZonesNoName));
                    // Returning before dismiss keeps the dialog open so the user can type a name.
                    return;
                }
                if (db.isOpen() == false)
                {
                    db.open();
                }
                // a name is used once per contact
                if (db.zoneNameExists(closeContactEmail, zoneName))
                {
                    // This check keeps names unique for the contact, which deleting by title
                    // depends on.
                    showToastText(getString(R.string.en_mapZonesNameExists), getString(R.string.el_mapZonesNameExists));
                    return;
                }
                newZoneDialog.dismiss();
                // One listener serves both buttons; the pressed view's id picks the type, positive
                // for green and anything else for orange.
                showZoneRadiusDialog(center, zoneName, v.getId() == R.id.customDialogPositiveBtn ? "green" : "orange");
            }
        };
        ((TextView)newZoneDialog.findViewById(R.id.customDialogPositiveBtn)).setText(greenStr.toUpperCase());
        ((TextView)newZoneDialog.findViewById(R.id.customDialogPositiveBtn)).setOnClickListener(typeListener);
        ((TextView)newZoneDialog.findViewById(R.id.customDialogNegativeBtn)).setText(orangeStr.toUpperCase());
        ((TextView)newZoneDialog.findViewById(R.id.customDialogNegativeBtn)).setOnClickListener(typeListener);
        ((TextView)newZoneDialog.findViewById(R.id.customDialogNeutralBtn)).setText(cancelStr.toUpperCase());
        ((TextView)newZoneDialog.findViewById(R.id.customDialogNeutralBtn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                newZoneDialog.dismiss();
            }
        });
        // The dialog is shown only while the activity is alive; see showMyDialog.
        showMyDialog(this, newZoneDialog);
    }

    // ask for the new zone's radius, then store the zone unless it overlaps another one
    public void showZoneRadiusDialog(final LatLng center, final String zoneName, final String zoneType)
    {
        final Dialog zoneRadiusDialog = new Dialog(this);
        zoneRadiusDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        zoneRadiusDialog.setContentView(R.layout.custom_dialog_seekbar_layout);
        ((ImageView)zoneRadiusDialog.findViewById(R.id.customDialogTopImage)).setImageResource(R.drawable.circles);
        String title = "", cancelStr = "";
        if (appLanguage == 1)
        {
            title = getString(R.string.en_mapZonesRadiusTitle);
            cancelStr = getString(R.string.en_Cancel);
        }
        else if (appLanguage == 2)
        {
            title = getString(R.string.el_mapZonesRadiusTitle);
            cancelStr = getString(R.string.el_Cancel);
        }
        ((TextView)zoneRadiusDialog.findViewById(R.id.customDialogTitle)).setText(title);
        ((TextView)zoneRadiusDialog.findViewById(R.id.customDialogMessage)).setText(zoneName);
        // Label under the seek bar that shows the chosen radius in metres.
        final TextView seekBarValue = (TextView)zoneRadiusDialog.findViewById(R.id.customDialogSeekbarProgress);
        // the radius goes from 50 to 5000 m
        final SeekBar radiusSetup = (SeekBar)zoneRadiusDialog.findViewById(R.id.customDialogSeekbar);
        // The seek bar starts at 0, so max 4950 plus the offset of 50 gives 50 to 5000 m.
        radiusSetup.setMax(4950);
        radiusSetup.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                // Progress 0 shows "50 m" and progress 4950 shows "5000 m".
                seekBarValue.setText(String.valueOf(progress + 50) + " m");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar)
            {}

            @Override
            public void onStopTrackingTouch(SeekBar seekBar)
            {}
        });
        // Set after the listener is attached, so onProgressChanged fires and the label starts at
        // "200 m" (150 + 50).
        radiusSetup.setProgress(150);
        ((TextView)zoneRadiusDialog.findViewById(R.id.customDialogPositiveBtn)).setText("OK");
        ((TextView)zoneRadiusDialog.findViewById(R.id.customDialogPositiveBtn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // The same 50 m offset as the label, so the stored radius matches what the user
                // saw.
                String zoneRadius = String.valueOf(radiusSetup.getProgress() + 50);
                if (db.isOpen() == false)
                {
                    db.open();
                }
                // a contact's zones must not overlap
                String overlappingZones = db.checkIfZoneOverlaps(closeContactEmail, center, zoneRadius, zoneName);
                // The overlap check hands back the names of the zones hit; an empty string means
                // none overlap.
                if (overlappingZones.length() > 0)
                {
                    // The names are appended to the message, and the return keeps the radius
                    // dialog open so a smaller radius can be tried.
                    showToastText(getString(R.string.en_mapZonesOverlaps) + " " + overlappingZones, getString(R.string.el_mapZonesOverlaps) + " " + overlappingZones);
                    return;
                }
                // Dismissed only after the overlap check passes; the zone is then stored before it
                // is painted.
                zoneRadiusDialog.dismiss();
                // the centre is stored as "lat,lon" in degrees
                db.addMapZone(closeContactEmail, closeContactNickname, closeContactDomain, zoneName, zoneType,
                        String.valueOf(center.latitude) + "," + String.valueOf(center.longitude), zoneRadius);
                // Radius goes back to an int for the circle, the same parse as when zones are
                // loaded in onCreate.
                addZoneToMap(zoneName, zoneType, center, Integer.valueOf(zoneRadius));
                showToastText(getString(R.string.en_mapZonesSaved), getString(R.string.el_mapZonesSaved));
            }
        });
        ((TextView)zoneRadiusDialog.findViewById(R.id.customDialogNegativeBtn)).setText(cancelStr.toUpperCase());
        ((TextView)zoneRadiusDialog.findViewById(R.id.customDialogNegativeBtn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                zoneRadiusDialog.dismiss();
            }
        });
        ((TextView)zoneRadiusDialog.findViewById(R.id.customDialogNeutralBtn)).setVisibility(View.INVISIBLE);
        showMyDialog(this, zoneRadiusDialog);
    }

    // ask before deleting the zone of the tapped marker
    public void showDeleteZoneDialog(final Marker marker)
    {
        // Confirmation dialog that shows the tapped zone's name, taken from the marker's title.
        final Dialog deleteZoneDialog = new Dialog(this);
        deleteZoneDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        deleteZoneDialog.setContentView(R.layout.custom_dialog_layout);
        ((ImageView)deleteZoneDialog.findViewById(R.id.customDialogTopImage)).setImageResource(R.drawable.circles);
        String yesBtn = "", noBtn = "", title = "";
        if (appLanguage == 1)
        {
            yesBtn = getString(R.string.en_yes);
            noBtn = getString(R.string.en_no);
            title = getString(R.string.en_mapZonesDeleteTitle);
        }
        else if (appLanguage == 2)
        {
            yesBtn = getString(R.string.el_yes);
            noBtn = getString(R.string.el_no);
            title = getString(R.string.el_mapZonesDeleteTitle);
        }
        ((TextView)deleteZoneDialog.findViewById(R.id.customDialogTitle)).setText(title);
        ((TextView)deleteZoneDialog.findViewById(R.id.customDialogMessage)).setText(marker.getTitle());
        ((TextView)deleteZoneDialog.findViewById(R.id.customDialogPositiveBtn)).setText(yesBtn.toUpperCase());
        ((TextView)deleteZoneDialog.findViewById(R.id.customDialogPositiveBtn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // Dismissed before the work so the dialog is gone even while the database call
                // runs.
                deleteZoneDialog.dismiss();
                if (db.isOpen() == false)
                {
                    db.open();
                }
                // The zone is found by contact e-mail and name; names are unique per contact
                // because showNewZoneDialog refuses duplicates.
                db.deleteMapZone(closeContactEmail, marker.getTitle());
                // take the zone off the map
                zoneCircles.remove(marker).remove();
                // The marker goes after its circle, since the circle was looked up by this marker.
                marker.remove();
                showToastText(getString(R.string.en_mapZonesDeleted), getString(R.string.el_mapZonesDeleted));
            }
        });
        ((TextView)deleteZoneDialog.findViewById(R.id.customDialogNegativeBtn)).setText(noBtn.toUpperCase());
        ((TextView)deleteZoneDialog.findViewById(R.id.customDialogNegativeBtn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                deleteZoneDialog.dismiss();
            }
        });
        ((TextView)deleteZoneDialog.findViewById(R.id.customDialogNeutralBtn)).setVisibility(View.INVISIBLE);
        showMyDialog(this, deleteZoneDialog);
    }

    /* Go back to the contact's details */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Only the home button closes the screen, with the same slide as back.
        if (item.getItemId() == android.R.id.home)
        {
            finish();
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        }
        // Every item is reported handled, including ones other than home.
        return true;
    }

    @Override
    public void onBackPressed()
    {
        // Closes with a slide to the right, the same animation as the home button.
        finish();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    // show Toast message
    public void showToastText(String enMsg, String elMsg)
    {
        // With appLanguage neither 1 nor 2 the text is not changed and the toast shows whatever it
        // last held.
        if (appLanguage == 1)
        {
            toastText.setText(enMsg);
        }
        else if (appLanguage == 2)
        {
            toastText.setText(elMsg);
        }
        // The shared toast is not shown once the activity is finishing.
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
            // isDestroyed exists only from API 17, so below that only isFinishing guards the show.
            myDialog.show();
            // The top image bounces for 1000 ms each time a dialog opens; every dialog layout here
            // has customDialogTopImage.
            YoYo.with(Techniques.Bounce).duration(1000).playOn(myDialog.findViewById(R.id.customDialogTopImage));
        }
    }

    /* Override font in entire app */
    @Override
    protected void attachBaseContext(Context newBase)
    {
        // The Calligraphy wrapper applies the default font set up by the application to this
        // screen's views.
        super.attachBaseContext(new CalligraphyContextWrapper(newBase));
    }
}
