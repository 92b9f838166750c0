package com.renvodex.findmyfriends;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.plus.Plus;
import com.google.android.gms.plus.model.people.Person;

import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.KeyStore;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * The main map: the user's own position from fused location, and each contact handed over by a
 * notification, the widgets, the shortcuts or the friends list, at the position the backend holds
 * for this user.
 */
public class FindMyFriendsMapView extends AppCompatActivity
implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        LocationListener {
    String tag = "FindMyFriendsMapView";
    // Read by other screens and services, also when this screen is not in the process.
    static boolean googlePlayIsInstalled = true;
    static GoogleApiClient mGoogleApiClient;
    static String currentUserEmail = "";
    // -1 once the subscriptionEndDate setting is past; 0 otherwise, also when it does not parse.
    static int subscriptionOK = 0;
    // Not 0 while this screen lives; MarkerInfoWindowAdapter's address retries end at 0.
    static volatile int runTimer = 0;

    SharedPreferences userSettings;
    SharedPreferences.Editor userSettingsEditor;
    int appLanguage = 1;
    String appThemeColor = "blue";
    String userName = "";
    String appVersionString = "0";
    String finalAppDomain = "";
    Typeface appFonts;
    GoogleMap mapViewMapTmp;
    LocationRequest locationrequest;
    Marker mPositionMarker;
    // One marker a contact, by e-mail; touched on the main thread only.
    HashMap<String, Marker> contactMarkers = new HashMap<String, Marker>();
    // One route a contact while the trailEnabled setting is on, by e-mail; main thread only.
    HashMap<String, Polyline> contactTrails = new HashMap<String, Polyline>();
    // How often the contacts on the map are fetched again while this screen lives.
    static final int CONTACTS_REFRESH_MS = 60000;
    Handler contactsRefreshHandler = new Handler();
    DefaultHttpClient mainHttpClientForUpload;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        userSettings = getSharedPreferences("userSettings", MODE_PRIVATE);
        userSettingsEditor = userSettings.edit();
        appFonts = ((FindMyFriendsMainApplication) getApplication()).tf;
        setContentView(R.layout.map_view_layout);

        appLanguage = userSettings.getInt("appLanguage", 1);
        FindMyFriendsAppRater.appLanguage = appLanguage;
        appThemeColor = userSettings.getString("appThemeColor", "blue");
        userName = userSettings.getString("userName", "");
        currentUserEmail = userSettings.getString("currentUserEmail", "");
        appVersionString = String.valueOf(userSettings.getInt("appVersion", 0));
        subscriptionOK = 0;
        try {
            Date strDate = new SimpleDateFormat("yyyy-MM-dd").parse(userSettings.getString("subscriptionEndDate", ""));
            if (System.currentTimeMillis() > strDate.getTime()) {
                subscriptionOK = -1;
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
        googlePlayIsInstalled = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS;
        runTimer = 1;
        // The services read Play services' presence from the settings; the widgets, shortcuts and
        // chat read appIsRunning to choose between starting this screen and a broadcast.
        userSettingsEditor.putBoolean("googlePlayIsInstalled", googlePlayIsInstalled);
        userSettingsEditor.putBoolean("appIsRunning", true);
        userSettingsEditor.commit();

        mapViewMapTmp = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.mapViewMap)).getMap();
        mapViewMapTmp.getUiSettings().setZoomControlsEnabled(true);
        mapViewMapTmp.setInfoWindowAdapter(new MarkerInfoWindowAdapter(this, appFonts, appThemeColor, appLanguage));

        finalAppDomain = ((FindMyFriendsMainApplication) getApplication()).appDomain;
        mainHttpClientForUpload = newHttpClient(this);
        mainHttpClientForUpload.getCredentialsProvider().setCredentials(new AuthScope(Uri.parse(finalAppDomain).getHost(), 443),
                new UsernamePasswordCredentials("findmyfriends", "PASSWORD_PLACEHOLDER"));

        if (googlePlayIsInstalled) {
            mGoogleApiClient = new GoogleApiClient.Builder(this)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(LocationServices.API)
                    .addApi(Plus.API)
                    .addScope(Plus.SCOPE_PLUS_LOGIN)
                    .build();
            mGoogleApiClient.connect();
        }
        FindMyFriendsAppRater.app_launched(this, appFonts);
        // The first broadcast of the proximity, map-zone and recordings checks; it re-arms itself.
        sendBroadcast(new Intent(this, FindMyFriendsProximityServiceReceiver.class));
        showContactFromIntent(getIntent());
        contactsRefreshHandler.postDelayed(refreshContacts, CONTACTS_REFRESH_MS);
    }

    // A second delivery while running (launchMode singleTop).
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        showContactFromIntent(intent);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The friends list hands its contact over in these settings, then opens this screen.
        if (userSettings.getBoolean("quickActionAddContactToMap", false)) {
            userSettingsEditor.putBoolean("quickActionAddContactToMap", false).commit();
            showContact(userSettings.getString("quickActionAddContactToMapSenderName", ""),
                    userSettings.getString("quickActionAddContactToMapSenderEmail", ""),
                    userSettings.getString("quickActionAddContactToMapSenderNetwork", ""),
                    userSettings.getString("quickActionAddContactToMapSenderAction", ""),
                    userSettings.getString("quickActionAddContactToMapSenderMessage", ""), true);
        }
    }

    @Override
    public void onDestroy() {
        runTimer = 0;
        contactsRefreshHandler.removeCallbacks(refreshContacts);
        userSettingsEditor.putBoolean("appIsRunning", false).commit();
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
            mGoogleApiClient.disconnect();
        }
        // The app ends (not a configuration change) with no browser sharing running on: the
        // browser link stops showing this user's position.
        if (!isChangingConfigurations() && userSettings.getLong("locationToBrowserExpire", 0) <= System.currentTimeMillis()) {
            startService(new Intent(this, FindMyFriendsEndAppService.class));
        }
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The screens nothing else opens get their entries here, each once its class is in the
        // build: friends list, settings, parking, browser sharing, close contacts and recordings
        // lists (with launchedFromStart), donate.
        menu.add(appLanguage == 2 ? R.string.el_Settings : R.string.en_Settings)
                .setIntent(new Intent(this, FindMyFriendsAppSettings.class));
        menu.add(appLanguage == 2 ? R.string.el_donateWelcomeDialogTitle : R.string.en_donateWelcomeDialogTitle)
                .setIntent(new Intent(this, FindMyFriendsDonate.class));
        menu.add(0, R.drawable.parking, 0, appLanguage == 2 ? R.string.el_parkingTitle : R.string.en_parkingTitle)
                .setIntent(new Intent(this, FindMyFriendsParking.class));
        menu.add(0, R.drawable.red_marker, 0, appLanguage == 2 ? R.string.el_MapViewLocationToBrowser : R.string.en_MapViewLocationToBrowser)
                .setIntent(new Intent(this, FindMyFriendsLocationToBrowser.class));
        menu.add(appLanguage == 2 ? R.string.el_bgContactsWidgetTitle : R.string.en_bgContactsWidgetTitle)
                .setIntent(new Intent(this, FindMyFriendsBGContactsWidget.class).putExtra("launchedFromStart", true));
        menu.add(appLanguage == 2 ? R.string.el_recordingsWidgetTitle : R.string.en_recordingsWidgetTitle)
                .setIntent(new Intent(this, FindMyFriendsRecordingsWidget.class).putExtra("launchedFromStart", true));
        menu.add(0, R.drawable.users_action_bar, 0, appLanguage == 2 ? R.string.el_friendListShowBGContacts
                : R.string.en_friendListShowBGContacts).setIcon(R.drawable.users_action_bar);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.drawable.users_action_bar) {
            openFriendsList(null);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The friends list, told which contacts are on the map (those it does not let delete) and,
     * when instructions is given, which widget's instructions to show.
     */
    public void openFriendsList(String instructions) {
        Intent intent = new Intent(this, FindMyFriendsMyFriendsList.class);
        intent.putExtra("activeFriendsEmails", TextUtils.join(",", contactMarkers.keySet()));
        if (instructions != null) {
            intent.putExtra(instructions, true);
        }
        startActivity(intent);
    }

    /**
     * The notification that brought the intent goes (its id comes as a String on every path),
     * and the contact of the contact*ToMap extras goes on the map.
     */
    public void showContactFromIntent(Intent intent) {
        // The widgets send these when they have nothing to show yet.
        if (intent.getBooleanExtra("openCloseContacts", false)) {
            openFriendsList("showInstructions");
        }
        if (intent.getBooleanExtra("openCloseContactsRecordings", false)) {
            openFriendsList("showInstructionsRecordings");
        }
        String notificationId = intent.getStringExtra("notificationId");
        if (notificationId != null) {
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(Integer.valueOf(notificationId));
        }
        if (intent.getStringExtra("contactEmailToMap") != null) {
            showContact(intent.getStringExtra("contactNameToMap"), intent.getStringExtra("contactEmailToMap"),
                    intent.getStringExtra("contactNetworkToMap"), intent.getStringExtra("contactActionToMap"),
                    intent.getStringExtra("contactMessageToMap"), intent.hasExtra("proximityNotification")
                    || intent.hasExtra("mapZonesNotification") || intent.hasExtra("widgetNotification"));
        }
    }

    /**
     * Off the main thread: asks the backend for the position the contact shares with this user,
     * sends a location_start request to the contact when the user put it on the map (fromUser:
     * the friends list, quick list or a shortcut), or answers a received one with
     * location_acknowledged, then puts the marker on the map. "0" as latitude means the contact
     * shares no position with this user: no marker.
     */
    public void showContact(final String name, final String email, final String network, final String action, final String message, final boolean fromUser) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final String[] fix = downloadContactPosition(email);
                if ("location".equals(action) && "location_start".equals(message)) {
                    sendGCMMsg(fromUser ? message : "location_acknowledged", email, "location", network);
                }
                if (fix != null && Integer.valueOf(fix[0]) != 0) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            addContactMarker(name, email, fix);
                        }
                    });
                }
            }
        }).start();
    }

    /** fix is "latE6,lonE6,timestampMs,accuracy", as download_proximities.php gives it. */
    public void addContactMarker(String name, String email, String[] fix) {
        LatLng position = new LatLng(Integer.valueOf(fix[0]) / 1E6, Integer.valueOf(fix[1]) / 1E6);
        Marker marker = contactMarkers.get(email);
        if (marker == null) {
            marker = mapViewMapTmp.addMarker(new MarkerOptions()
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.blue_marker))
                    .title(name)
                    .position(position));
            contactMarkers.put(email, marker);
        }
        // A new marker starts where the fix is, so this only sets its snippet and draws no trail.
        moveContactMarker(email, fix);
        marker.showInfoWindow();
        mapViewMapTmp.animateCamera(CameraUpdateFactory.newCameraPosition(
                new CameraPosition.Builder().target(position).zoom(12).build()), 1500, null);
    }

    /**
     * Moves the contact's marker to fix (as in addContactMarker); while the trailEnabled setting is
     * on, the contact's route (a polyline) runs on to the new position.
     */
    public void moveContactMarker(String email, String[] fix) {
        Marker marker = contactMarkers.get(email);
        LatLng position = new LatLng(Integer.valueOf(fix[0]) / 1E6, Integer.valueOf(fix[1]) / 1E6);
        if (userSettings.getBoolean("trailEnabled", false) && !position.equals(marker.getPosition())) {
            Polyline trail = contactTrails.get(email);
            if (trail == null) {
                contactTrails.put(email, mapViewMapTmp.addPolyline(new PolylineOptions().add(marker.getPosition(), position)));
            } else {
                List<LatLng> points = trail.getPoints();
                points.add(position);
                trail.setPoints(points);
            }
        }
        marker.setPosition(position);
        // MarkerInfoWindowAdapter reads "friend-<state>" snippets.
        marker.setSnippet("friend-" + new SimpleDateFormat("dd/MM/yyyy HH:mm").format(new Date(Long.valueOf(fix[2]))));
    }

    /**
     * Every CONTACTS_REFRESH_MS until onDestroy: off the main thread, the positions of the
     * contacts on the map are fetched again and their markers moved.
     */
    final Runnable refreshContacts = new Runnable() {
        @Override
        public void run() {
            final String[] emails = contactMarkers.keySet().toArray(new String[0]);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    for (final String email : emails) {
                        final String[] fix = downloadContactPosition(email);
                        if (fix != null && Integer.valueOf(fix[0]) != 0) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    moveContactMarker(email, fix);
                                }
                            });
                        }
                    }
                }
            }).start();
            contactsRefreshHandler.postDelayed(this, CONTACTS_REFRESH_MS);
        }
    };

    /** The contact's fix split on ',', or null on any failure. */
    public String[] downloadContactPosition(String email) {
        Uri.Builder b = Uri.parse(finalAppDomain).buildUpon();
        b.path("/findmyfriends/v" + appVersionString + "/download_proximities.php");
        b.appendQueryParameter("currentUserId", currentUserEmail);
        b.appendQueryParameter("closeContactIds", email);
        try {
            HttpResponse response = mainHttpClientForUpload.execute(new HttpGet(b.build().toString()));
            BufferedReader rd = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
            String line = rd.readLine();
            response.getEntity().consumeContent();
            return new JSONObject(line).getString(email).split(",");
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Sends userMsg to the user with e-mail userNetworkId through the backend's push relay, from
     * this user. True unless the reply's "error" is "-1" or the request fails.
     */
    public boolean sendGCMMsg(String userMsg, String userNetworkId, String action, String network) {
        Uri.Builder b = Uri.parse(finalAppDomain).buildUpon();
        b.path("/findmyfriends/v" + appVersionString + "/send_msg_to_gcm.php");
        b.appendQueryParameter("userMsg", userMsg);
        b.appendQueryParameter("userName", userName);
        b.appendQueryParameter("userId", userNetworkId);
        b.appendQueryParameter("userEmail", currentUserEmail);
        b.appendQueryParameter("action", action);
        b.appendQueryParameter("network", "Google+".equals(network) ? "Google" : network);
        try {
            HttpResponse response = mainHttpClientForUpload.execute(new HttpGet(b.build().toString()));
            BufferedReader rd = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
            String line = rd.readLine();
            response.getEntity().consumeContent();
            return !new JSONObject(line).getString("error").equals("-1");
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Off the main thread: registers this user's id on network with the backend, as the Facebook
     * login does.
     */
    public void updateUserDataOnServer(final String userNetworkId, final String network) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Uri.Builder b = Uri.parse(finalAppDomain).buildUpon();
                b.path("/findmyfriends/v" + appVersionString + "/upload_gcm_user_data.php");
                b.appendQueryParameter("userEmail", currentUserEmail);
                b.appendQueryParameter("gcmId", "");
                b.appendQueryParameter("userNetworkId", userNetworkId);
                b.appendQueryParameter("network", network);
                b.appendQueryParameter("action", "update");
                try {
                    mainHttpClientForUpload.execute(new HttpGet(b.build().toString())).getEntity().consumeContent();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        // The signed-in Google+ person: the friends list and the chat send its id, and the
        // backend finds this user by it.
        Person person = Plus.PeopleApi.getCurrentPerson(mGoogleApiClient);
        if (person != null) {
            userSettingsEditor.putString("googlePlusUserId", person.getId());
            userSettingsEditor.putString("googlePlusUserImageURL", person.getImage().getUrl());
            userSettingsEditor.commit();
            updateUserDataOnServer(person.getId(), "Google");
        }
        // Updates are requested once; without a location permission the map shows no own position.
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected() && locationrequest == null) {
            locationrequest = LocationRequest.create();
            locationrequest.setInterval(1000);
            locationrequest.setFastestInterval(1000);
            locationrequest.setPriority(userSettings.getInt("locationRequestPolicy", LocationRequest.PRIORITY_HIGH_ACCURACY));
            try {
                LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, locationrequest, this);
                Location last = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
                if (last != null) {
                    onLocationChanged(last);
                }
            } catch (SecurityException se) {
                se.printStackTrace();
            }
        }
    }

    @Override
    public void onConnectionSuspended(int cause) {
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
    }

    /**
     * The first fix puts the user's marker on the map and the camera there, unless a contact is
     * already shown; later fixes move the marker.
     */
    @Override
    public void onLocationChanged(Location location) {
        LatLng position = new LatLng(location.getLatitude(), location.getLongitude());
        if (mPositionMarker == null) {
            mPositionMarker = mapViewMapTmp.addMarker(new MarkerOptions()
                    .flat(true)
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.user))
                    .anchor(0.5f, 0.5f)
                    .snippet("user")
                    .title(userName)
                    .position(position));
            if (contactMarkers.isEmpty()) {
                mapViewMapTmp.animateCamera(CameraUpdateFactory.newCameraPosition(
                        new CameraPosition.Builder().target(position).zoom(12).build()), 1500, null);
            }
        } else {
            mPositionMarker.setPosition(position);
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(new CalligraphyContextWrapper(newBase));
    }

    /** An https client that trusts only the bundled keystore, as on the other screens. */
    static DefaultHttpClient newHttpClient(Context context) {
        BasicHttpParams params = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(params, 60000);
        HttpConnectionParams.setSoTimeout(params, 60000);
        SchemeRegistry schreg = new SchemeRegistry();
        schreg.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        try {
            KeyStore trusted = KeyStore.getInstance("BKS");
            InputStream in = context.getResources().openRawResource(R.raw.fmfkeystore2045);
            try {
                trusted.load(in, "KEYSTORE_PASSWORD".toCharArray());
            } finally {
                in.close();
            }
            SSLSocketFactory sf = new SSLSocketFactory(trusted);
            sf.setHostnameVerifier(SSLSocketFactory.STRICT_HOSTNAME_VERIFIER);
            schreg.register(new Scheme("https", sf, 443));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        return new DefaultHttpClient(new ThreadSafeClientConnManager(params, schreg), params);
    }
}
