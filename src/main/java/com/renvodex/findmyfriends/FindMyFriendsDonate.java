/*
 * Runs a support screen where the user signs in to Google Play Games, watches Fyber rewarded
 * videos or interstitial ads to earn leaderboard points, and reads info dialogs. onStart connects
 * the games client, and onConnected loads the player's all-time score, applies any reward that
 * arrived while offline and submits the new total. The ad buttons request an ad, onAdAvailable
 * launches it for a result, and onActivityResult adds 2 points after a video or 1 otherwise, then
 * submits at once or defers through pendingScoreToBeSubmitted. The score, the first-run flag and
 * the interstitial cap's counter and timestamp persist in the userSettings preferences.
 */
package com.renvodex.findmyfriends;

import android.Manifest;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.fyber.Fyber;
import com.fyber.ads.AdFormat;
import com.fyber.requesters.InterstitialRequester;
import com.fyber.requesters.RequestCallback;
import com.fyber.requesters.RequestError;
import com.fyber.requesters.RewardedVideoRequester;
import com.github.clans.fab.FloatingActionButton;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.leaderboard.LeaderboardScore;
import com.google.android.gms.games.leaderboard.LeaderboardVariant;
import com.google.android.gms.games.leaderboard.Leaderboards;
import com.google.example.games.basegameutils.BaseGameUtils;

import java.lang.reflect.Field;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Acts as the listener for the games client and for both Fyber requesters, so every asynchronous
 * result comes back on this instance's callbacks and works on its fields.
 */
public class FindMyFriendsDonate extends AppCompatActivity
    implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, RequestCallback {

    private static final String WARNING_SYMBOL = "\u26A0";

    String tag = "FindMyFriendsDonate";
    /**
     * Static, so one value is shared by every instance of this activity; onCreate overwrites it
     * from the application object each time an instance is created.
     */
    static String finalAppDomain = "";

    /**
     * Selects the text set: 1 uses the en_ strings and 2 the el_ strings. With any other value the
     * dialogs built here keep their empty-string defaults, and labels keep whatever the layout
     * gives them.
     */
    int appLanguage = 1;
    String userName = "";
    /**
     * Stays 0, and appVersionString stays empty, if the package lookup in onCreate fails.
     */
    int appVersion = 0;
    String appVersionString = "";

    Typeface appFonts;

    boolean deviceIsTablet = false;
    String currentUserEmail = "";

    /**
     * One Toast with a custom layout, built in onCreate and reused by showToastText, which only
     * swaps the text before each show.
     */
    Toast toastMsg;
    View customToastLayout;
    TextView toastText;

    Resources r;
    /**
     * 86 dp converted to pixels for the toast's bottom offset; for example at a display density of
     * 2.0 it is 172 px.
     */
    float px86;

    FindMyFriendsDBAdapter db;

    Menu actionBarMenu;

    RelativeLayout donateMasterLayout;
    FloatingActionButton donateSignInOutFAB, donateFacebbokPageFAB, donateWhatWeDoFAB, donateWhyWeDoItFAB;
    FloatingActionButton donateWhoWeAreFAB, donateScoringFAB;
    FloatingActionButton donateWatchVideo, donateWatchInterstitial;
    TextView donateUserScoreString, donateUserScore;

    /**
     * Request codes for startActivityForResult; they must stay distinct, because onActivityResult
     * tells the returning screens apart only by these values.
     */
    private static int RC_SIGN_IN = 101;
    private static int REQUEST_ACHIEVEMENTS = 102;
    private static int REQUEST_LEADERBOARD = 103;
    private static int REWARDED_VIDEO_REQUEST_CODE = 104;

    /**
     * Built in onCreate and rebuilt by the click handlers or signInClicked only when it is null;
     * onStart connects it and onStop disconnects it.
     */
    private GoogleApiClient mGoogleApiClient;
    Bitmap userBigPhotoBitmap;
    ImageView donateImage;

    /**
     * mResolvingConnectionFailure blocks a second resolution while one is open,
     * mAutoStartSignInFlow lets the first automatic failure start sign-in, and mSignInClicked lets
     * a user-started attempt do the same; onConnectionFailed and onActivityResult reset them.
     */
    private boolean mResolvingConnectionFailure = false;
    private boolean mAutoStartSignInFlow = true;
    private boolean mSignInClicked = false;

    /**
     * Loaded from preferences; the first onStart stores false, so the welcome dialog and the
     * skipped progress dialog happen only on the first visit.
     */
    boolean firstDonateRun = true;
    /**
     * Working copy of the leaderboard score: replaced by the server value in onConnected, raised
     * by ad rewards, and written to preferences under the key userLocalScore.
     */
    long userLocalScore = 0;
    /**
     * Set when a finished ad returns while the client is not connected; the next onConnected adds
     * the reward and submits it.
     */
    boolean pendingScoreToBeSubmitted = false;
    /**
     * Set by showRewardedVideo; decides a reward of 2 instead of 1 and is cleared only when a
     * reward is applied.
     */
    boolean newVideoRequested = false;

    SharedPreferences userSettings;
    SharedPreferences.Editor userSettingsEditor;

    /**
     * Progress dialogs built once in onCreate and reused: connectingPD covers connection attempts,
     * submittingScorePD covers a score submission until myLeaderBoardSubmitScoreCallback closes
     * it.
     */
    Dialog connectingPD, submittingScorePD;

    ActionBar actionBar;

    PackageInfo pInfo;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        deviceIsTablet = getResources().getBoolean(R.bool.isTablet);

        //Force the overflow menu even on devices with a hardware menu key
        try {
            ViewConfiguration config = ViewConfiguration.get(this);
            // Reflection on a private ViewConfiguration field; any failure, such as the field not
            // existing, lands in the catch below and the device keeps its default menu behaviour.
            Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
            if(menuKeyField != null) {
                menuKeyField.setAccessible(true);
                menuKeyField.setBoolean(config, false);
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }

        // The cast requires the application class to be FindMyFriendsMainApplication; the shared
        // font and domain come from that one object.
        FindMyFriendsMainApplication appInstance = ((FindMyFriendsMainApplication) getApplication());
        finalAppDomain = appInstance.finalAppDomain;
        appFonts = appInstance.tf;

        // The same preferences file is read and written throughout this screen; one editor is
        // kept, and every write below uses commit, which writes synchronously.
        userSettings = getSharedPreferences("userSettings", Context.MODE_PRIVATE);
        userSettingsEditor = userSettings.edit();

        firstDonateRun = userSettings.getBoolean("firstDonateRun", true);
        appLanguage = userSettings.getInt("appLanguage", 1);

        currentUserEmail = userSettings.getString("currentUserEmail", "");
        setContentView(R.layout.donate_layout);

        // getSupportActionBar assumes the theme provides an action bar; the up arrow it enables is
        // handled as android.R.id.home in onOptionsItemSelected.
        actionBar = getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(userSettings.getString("userName", ""));

        r = getResources();
        px86= TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 86, r.getDisplayMetrics());

        //Initializing the database adapter
        db = FindMyFriendsMainApplication.getDatabaseHelper();

        // The toast sits bottom-centre, lifted by px86, and uses LENGTH_LONG for every message
        // shown through showToastText.
        toastMsg = new Toast(this);
        toastMsg.setGravity(Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL, 0, (int)px86);
        toastMsg.setDuration(Toast.LENGTH_LONG);
        LayoutInflater inflater = getLayoutInflater();
        // Inflates with a root looked up in the activity layout; when that id is not there the
        // root is null and the toast view is inflated on its own.
        customToastLayout = inflater.inflate(R.layout.custom_toast, (ViewGroup)findViewById(R.id.toast_layout_root));
        toastText = (TextView)customToastLayout.findViewById(R.id.toastText);
        toastText.setTypeface(appFonts);
        toastMsg.setView(customToastLayout);
        customToastLayout.setBackgroundResource(R.drawable.rounded_background_blue_toast);

        //Get the app version
        try {
            // Reads this app's own package info; the version code is only passed to myLog.
            pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            appVersion = pInfo.versionCode;
            appVersionString = String.valueOf(appVersion);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        myLog(tag, 0, "appVersion = " + appVersion);

        //Check location permissions and explain if they are missing
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Runtime permissions exist from API 23, so the check runs only there; its return
            // value is ignored, and a denial only shows an explanation dialog.
            checkLocationPermissions();
        }

        // The client is only built here; connecting is left to onStart, so the first connection
        // attempt happens when the activity starts.
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(Games.API)
                .addScope(Games.SCOPE_GAMES)
                .setViewForPopups(findViewById(android.R.id.content))
                .build();

        // The profile photo is stored as a Base64 string in preferences; if the decoded bytes do
        // not form an image, decodeByteArray returns null and the ImageView shows nothing.
        String userBigPhotoBitmapString = userSettings.getString("userBigPhotoBitmapString", "");
        byte[] userBigPhotoBitmapImageAsBytes = Base64.decode(userBigPhotoBitmapString.getBytes(), Base64.DEFAULT);
        userBigPhotoBitmap = BitmapFactory.decodeByteArray(userBigPhotoBitmapImageAsBytes, 0, userBigPhotoBitmapImageAsBytes.length);
        donateImage = (ImageView)findViewById(R.id.donateImage);
        donateImage.setImageBitmap(userBigPhotoBitmap);

        // Built here once rather than on each connection, so signInClicked, onConnectionSuspended,
        // onStart and onActivityResult can all show the same instance.
        connectingPD = new Dialog(this);
        connectingPD.requestWindowFeature(Window.FEATURE_NO_TITLE);
        connectingPD.setContentView(R.layout.custom_dialog_progress_indeterminate_layout);

        ((ImageView)connectingPD.findViewById(R.id.customDialogTopImage)).setImageResource(R.drawable.attention);
        ProgressBar customDialogProgressIndeterminate = (ProgressBar)connectingPD.findViewById(R.id.customDialogProgressIndeterminate);
        // SRC_IN keeps the spinner drawable's shape and replaces its colour with the blue from
        // resources.
        customDialogProgressIndeterminate.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.fab_material_blue_500), android.graphics.PorterDuff.Mode.SRC_IN);
        connectingPD.setCancelable(false);
        if (appLanguage == 1) {
            ((TextView)connectingPD.findViewById(R.id.customDialogTitle)).setText(getString(R.string.en_WaitForLocationFix2));
            ((TextView)connectingPD.findViewById(R.id.customDialogMessage)).setText(getString(R.string.en_donateConnecting));
        }
        else if (appLanguage == 2) {
            ((TextView)connectingPD.findViewById(R.id.customDialogTitle)).setText(getString(R.string.el_WaitForLocationFix2));
            ((TextView)connectingPD.findViewById(R.id.customDialogMessage)).setText(getString(R.string.el_donateConnecting));
        }

        submittingScorePD = new Dialog(this);
        submittingScorePD.requestWindowFeature(Window.FEATURE_NO_TITLE);
        submittingScorePD.setContentView(R.layout.custom_dialog_progress_indeterminate_layout);

        ((ImageView)submittingScorePD.findViewById(R.id.customDialogTopImage)).setImageResource(R.drawable.attention);
        ProgressBar customDialogProgressIndeterminate2 = (ProgressBar)submittingScorePD.findViewById(R.id.customDialogProgressIndeterminate);
        customDialogProgressIndeterminate2.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.fab_material_blue_500), android.graphics.PorterDuff.Mode.SRC_IN);
        submittingScorePD.setCancelable(false);
        if (appLanguage == 1) {
            ((TextView)submittingScorePD.findViewById(R.id.customDialogTitle)).setText(getString(R.string.en_WaitForLocationFix2));
            ((TextView)submittingScorePD.findViewById(R.id.customDialogMessage)).setText(getString(R.string.en_donateSubmittingScore));
        }
        else if (appLanguage == 2) {
            ((TextView)submittingScorePD.findViewById(R.id.customDialogTitle)).setText(getString(R.string.el_WaitForLocationFix2));
            ((TextView)submittingScorePD.findViewById(R.id.customDialogMessage)).setText(getString(R.string.el_donateSubmittingScore));
        }

        donateMasterLayout = (RelativeLayout)findViewById(R.id.donateMasterLayout);

        donateSignInOutFAB = (FloatingActionButton)findViewById(R.id.donateSignInOutFAB);
        // Toggles the sign-in state: a connected client leads to a sign-out confirmation,
        // otherwise a connection is started, rebuilding the client first when it is null.
        donateSignInOutFAB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mGoogleApiClient != null) {
                    if (mGoogleApiClient.isConnected()) {
                        showDisconnectFromGamesDialog();
                    }
                    else {
                        signInClicked();
                    }
                }
                else {
                    mGoogleApiClient = new GoogleApiClient.Builder(FindMyFriendsDonate.this)
                        .addConnectionCallbacks(FindMyFriendsDonate.this)
                        .addOnConnectionFailedListener(FindMyFriendsDonate.this)
                        .addApi(Games.API)
                        .addScope(Games.SCOPE_GAMES)
                        .setViewForPopups(findViewById(android.R.id.content))
                        .build();
                    signInClicked();
                }
            }
        });

        donateFacebbokPageFAB = (FloatingActionButton)findViewById(R.id.donateFacebbokPageFAB);
        // Opens an external web page; ActivityNotFoundException means no installed app can view
        // it, which is reported with a toast instead of crashing.
        donateFacebbokPageFAB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/sampledev"));
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    myLog(tag, 2, "ACTION_VIEW, ActivityNotFoundException");
                    showToastText(getString(R.string.en_noAppFound), getString(R.string.el_noAppFound));
                }
            }
        });

        donateWhatWeDoFAB = (FloatingActionButton)findViewById(R.id.donateWhatWeDoFAB);
        donateWhatWeDoFAB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each info button passes its own infoType from 0 to 3, which showInfoDialog maps
                // to one image and one title and text pair.
                showInfoDialog(0);
            }
        });

        donateWhyWeDoItFAB = (FloatingActionButton)findViewById(R.id.donateWhyWeDoItFAB);
        donateWhyWeDoItFAB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showInfoDialog(1);
            }
        });

        donateWhoWeAreFAB = (FloatingActionButton)findViewById(R.id.donateWhoWeAreFAB);
        donateWhoWeAreFAB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showInfoDialog(2);
            }
        });

        donateScoringFAB = (FloatingActionButton)findViewById(R.id.donateScoringFAB);
        donateScoringFAB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showInfoDialog(3);
            }
        });

        donateUserScoreString = (TextView)findViewById(R.id.donateUserScoreString);
        if (appLanguage == 1) {
            donateUserScoreString.setText(getString(R.string.en_donateYourScore));
        }
        else if (appLanguage == 2) {
            donateUserScoreString.setText(getString(R.string.el_donateYourScore));
        }
        donateUserScore = (TextView)findViewById(R.id.donateUserScore);
        // Tapping the score opens a dialog with the value stored in preferences rather than the
        // label's text.
        donateUserScore.setClickable(true);
        donateUserScore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCurrentScoreDialog(FindMyFriendsDonate.this);
            }
        });

        donateWatchVideo = (FloatingActionButton)findViewById(R.id.donateWatchVideo);
        // Ads are requested only while connected, so a reward can be submitted; otherwise the tap
        // only starts a connection, and the user taps again after it completes.
        donateWatchVideo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mGoogleApiClient != null) {
                    if (mGoogleApiClient.isConnected()) {
                        showRewardedVideo();
                        showToastText(getString(R.string.en_loading2), getString(R.string.el_loading2));
                    }
                    else {
                        mGoogleApiClient.connect();
                    }
                }
                else {
                    mGoogleApiClient = new GoogleApiClient.Builder(FindMyFriendsDonate.this)
                        .addConnectionCallbacks(FindMyFriendsDonate.this)
                        .addOnConnectionFailedListener(FindMyFriendsDonate.this)
                        .addApi(Games.API)
                        .addScope(Games.SCOPE_GAMES)
                        .setViewForPopups(findViewById(android.R.id.content))
                        .build();
                    mGoogleApiClient.connect();
                }
            }
        });


        donateWatchInterstitial = (FloatingActionButton)findViewById(R.id.donateWatchInterstitial);
        // Same connection gate as the video button, but showNewAd also applies the daily
        // interstitial cap before requesting anything.
        donateWatchInterstitial.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mGoogleApiClient != null) {
                    if (mGoogleApiClient.isConnected()) {
                        showNewAd();
                        showToastText(getString(R.string.en_loading2), getString(R.string.el_loading2));
                    }
                    else {
                        mGoogleApiClient.connect();
                    }
                }
                else {
                    mGoogleApiClient = new GoogleApiClient.Builder(FindMyFriendsDonate.this)
                        .addConnectionCallbacks(FindMyFriendsDonate.this)
                        .addOnConnectionFailedListener(FindMyFriendsDonate.this)
                        .addApi(Games.API)
                        .addScope(Games.SCOPE_GAMES)
                        .setViewForPopups(findViewById(android.R.id.content))
                        .build();
                    mGoogleApiClient.connect();
                }
            }
        });

        // Shown only on the first visit; its Yes button goes through signInClicked.
        if (firstDonateRun) {
            showWelcomeDialog();
        }

        // Starts the ad SDK with the app id, user id and token held in string resources; ads are
        // only requested later, from button clicks.
        Fyber.with(getString(R.string.fyber_app_id), this)
            .withUserId(getString(R.string.fyber_user_id))
            .withSecurityToken(getString(R.string.fyber_security_token))
            .start();


        Fyber.with(getString(R.string.fyber_app_id), this)
            .start()
            .notifyUserOnCompletion(false);

    }


    /*
     * Callback after connection to Google Play services is established.
     */
    @Override
    public void onConnected(Bundle connectionHint) {
        myLog(tag, 0, "onConnected");
        // Anchors the games popups to the content view of the current window.
        Games.setViewForPopups(mGoogleApiClient, getWindow().getDecorView().findViewById(android.R.id.content));

        // Loads the player's all-time public score asynchronously; the steps below run later in
        // the callback, so userLocalScore is not yet refreshed when onConnected returns.
        Games.Leaderboards.loadCurrentPlayerLeaderboardScore(mGoogleApiClient,
            getString(R.string.play_console_leaderboard_id),
            LeaderboardVariant.TIME_SPAN_ALL_TIME,
            LeaderboardVariant.COLLECTION_PUBLIC)
            .setResultCallback(new ResultCallback<Leaderboards.LoadPlayerScoreResult>() {
                @Override
                public void onResult(Leaderboards.LoadPlayerScoreResult result) {
                    // A null score means the player has no entry on this leaderboard yet, so the
                    // count starts again from 0.
                    LeaderboardScore c = result.getScore();
                    if (c != null) {
                        userLocalScore = c.getRawScore();
                        myLog(tag, 0, "onConnected, BEFORE check userLocalScore = " + userLocalScore);
                    }
                    else {
                        userLocalScore = 0;
                        myLog(tag, 0, "onConnected, c = null, userLocalScore = 0");
                    }

                    myLog(tag, 0, "onConnected, pendingScoreToBeSubmitted = " + pendingScoreToBeSubmitted);
                    // connectingPD is not cancelable, so only this, onConnectionFailed and onStop
                    // close it. It must close before submittingScorePD may be shown.
                    connectingPD.dismiss();
                    if (!pendingScoreToBeSubmitted) {
                        donateUserScore.setText(String.valueOf(userLocalScore));
                    }
                    else {
                        // Example: the server returns 7 and a video finished while offline, so
                        // pendingScoreToBeSubmitted and newVideoRequested are both true; the score
                        // becomes 9, is submitted at once, and the label shows 9.
                        showMyDialog(FindMyFriendsDonate.this, submittingScorePD);
                        if(newVideoRequested) {
                            userLocalScore += 2;
                            newVideoRequested = false;
                        }
                        else {
                            userLocalScore += 1;
                        }
                        myLog(tag, 0, "onConnected, AFTER check userLocalScore = " + userLocalScore);
                        Games.Leaderboards.submitScoreImmediate(mGoogleApiClient,
                            getResources().getString(R.string.play_console_leaderboard_id),
                            userLocalScore)
                            .setResultCallback(new myLeaderBoardSubmitScoreCallback());
                        // Cleared right after the submit call, without waiting for its result, so
                        // a later reconnect does not add the same reward again.
                        pendingScoreToBeSubmitted = false;
                        donateUserScore.setText(String.valueOf(userLocalScore));
                    }

                    // Stored in both branches, so the preferences copy read by
                    // showCurrentScoreDialog follows the server value after every connection.
                    userSettingsEditor.putLong("userLocalScore", userLocalScore);
                    userSettingsEditor.commit();
                }
            });
    }

    /*
     * Called when connecting to Google Play services fails.
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // While a resolution screen is open, further failures are ignored and connectingPD is left
        // as it is.
        if (mResolvingConnectionFailure) {
            myLog(tag, 0, "mResolvingConnectionFailure");
            // Already resolving
            return;
        }

        // Closed before any resolution screen appears, so the progress dialog does not sit over
        // it.
        connectingPD.dismiss();
        // If the sign in button was clicked or if auto sign-in is enabled,
        // launch the sign-in flow
        if (mSignInClicked || mAutoStartSignInFlow) {
            // Only the first automatic failure, or one after a sign-in tap, may start resolution;
            // both flags are cleared here, so later failures only close the dialog until the user
            // taps sign-in again.
            mAutoStartSignInFlow = false;
            mSignInClicked = false;
            mResolvingConnectionFailure = true;

            String errorStr = "";
            if (appLanguage == 1) {
                errorStr = getString(R.string.en_donateErrorSignIn);
            }
            else if (appLanguage == 2) {
                errorStr = getString(R.string.el_donateErrorSignIn);
            }
            // Attempt to resolve the connection failure using BaseGameUtils.
            if (!BaseGameUtils.resolveConnectionFailure(this,
                mGoogleApiClient, connectionResult,
                RC_SIGN_IN, errorStr)) {
                // A false result means no resolution was started, so the flag is cleared and a
                // later attempt is not blocked by the guard above.
                mResolvingConnectionFailure = false;
            }
        }

    }


    /*
     * Called when the Google Play activity comes back with a result.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // On RESULT_OK the client reconnects behind connectingPD; on any other result an error is
        // shown with the chosen string resource, which is 0 when appLanguage is neither 1 nor 2.
        if (requestCode == RC_SIGN_IN) {
            myLog(tag, 0, "onActivityResult back from RC_SIGN_IN");
            mSignInClicked = false;
            mResolvingConnectionFailure = false;
            if (resultCode == RESULT_OK) {
                mGoogleApiClient.connect();
                showMyDialog(this, connectingPD);
            }
            else {
                int errorStr = 0;
                if (appLanguage == 1) {
                    errorStr = R.string.en_donateErrorSignIn;
                }
                else if (appLanguage == 2) {
                    errorStr = R.string.el_donateErrorSignIn;
                }
                // Give up.
                BaseGameUtils.showActivityResultError(this, requestCode, resultCode, errorStr);
            }
        }
        else if (requestCode == REQUEST_ACHIEVEMENTS) {
            myLog(tag, 0, "onActivityResult back from REQUEST_ACHIEVEMENTS");
        }
        else if (requestCode == REQUEST_LEADERBOARD) {
            myLog(tag, 0, "onActivityResult back from REQUEST_LEADERBOARD");
        }
        else if (requestCode == REWARDED_VIDEO_REQUEST_CODE) {
            // Both rewarded videos and interstitials come back with this code from onAdAvailable,
            // so the reward size comes from newVideoRequested. Only CLOSE_FINISHED earns points;
            // any other status, or a null intent, gives nothing.
            String engagementResult = (intent != null) ? intent.getStringExtra("ENGAGEMENT_STATUS") : null;
            myLog(tag, 0, "onActivityResult back from REWARDED_VIDEO_REQUEST_CODE, engagementResult = " + engagementResult);
            if ("CLOSE_FINISHED".equals(engagementResult)) {
                // When connected the reward is added and submitted here, the same way as in
                // onConnected; otherwise only the flag is set, and onConnected adds the reward
                // after it loads the server score.
                if ((mGoogleApiClient != null) && mGoogleApiClient.isConnected()) {
                    showMyDialog(this, submittingScorePD);
                    if(newVideoRequested) {
                        userLocalScore += 2;
                        newVideoRequested = false;
                    }
                    else {
                        userLocalScore += 1;
                    }
                    myLog(tag, 0, "onConnected, AFTER check userLocalScore = " + userLocalScore);
                    Games.Leaderboards.submitScoreImmediate(mGoogleApiClient,
                        getResources().getString(R.string.play_console_leaderboard_id),
                        userLocalScore)
                        .setResultCallback(new myLeaderBoardSubmitScoreCallback());
                    pendingScoreToBeSubmitted = false;
                    donateUserScore.setText(String.valueOf(userLocalScore));

                    // Persists the new total so the score dialog shows it before the next
                    // connection.
                    userSettingsEditor.putLong("userLocalScore", userLocalScore);
                    userSettingsEditor.commit();
                }
                else {
                    pendingScoreToBeSubmitted = true;
                }
            }
        }
    }


    /**
     * Starts a connection behind connectingPD unless already connected, in which case nothing
     * happens. mSignInClicked lets onConnectionFailed start resolution for this attempt; the
     * branch that rebuilds a null client does not set it.
     */
    private void signInClicked() {
        myLog(tag, 0, "signInClicked");
        if (mGoogleApiClient != null) {
            if (!mGoogleApiClient.isConnected()) {
                mSignInClicked = true;
                mGoogleApiClient.connect();
                showMyDialog(this, connectingPD);
            }
        }
        else {
            mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(Games.API)
                .addScope(Games.SCOPE_GAMES)
                .setViewForPopups(findViewById(android.R.id.content))
                .build();
            mGoogleApiClient.connect();
            showMyDialog(this, connectingPD);
        }
    }


    /**
     * Expects a non-null, connected client; it is reached only from the disconnect dialog, which
     * is offered only while connected. Only the label is reset to 0; userLocalScore and the stored
     * value are kept.
     */
    private void signOutclicked() {
        myLog(tag, 0, "signOutclicked");
        mSignInClicked = false;
        Games.signOut(mGoogleApiClient);
        mGoogleApiClient.disconnect();

        showToastText(getString(R.string.en_donateDisconnected), getString(R.string.el_donateDisconnected));
        donateUserScore.setText("0");
    }


    /*
     * Called when GoogleApiClient looses connection
     */
    @Override
    public void onConnectionSuspended(int cause) {
        // Reconnects at once; connectingPD stays up until the score-load callback in onConnected
        // or onConnectionFailed dismisses it.
        mGoogleApiClient.connect();
        showMyDialog(this, connectingPD);
        myLog(tag, 0, "onConnectionSuspended");
    }


    /**
     * Builds a fresh confirmation on each call: Yes dismisses and signs out, No only dismisses.
     * The neutral button is INVISIBLE, so the layout keeps its space.
     */
    public void showDisconnectFromGamesDialog() {
        final Dialog disconnectFromGamesDialog = new Dialog(this);
        disconnectFromGamesDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        disconnectFromGamesDialog.setContentView(R.layout.custom_dialog_title_only);
        ((ImageView)disconnectFromGamesDialog.findViewById(R.id.customDialogTopImage)).setImageResource(R.drawable.play_games);

        String yesBtn = "", noBtn = "", title = "";
        if (appLanguage == 1) {
            title = getString(R.string.en_donateDisconnectFromGamesTitle);
            yesBtn = getString(R.string.en_yes);
            noBtn = getString(R.string.en_no);
        }
        else if (appLanguage == 2) {
            title = getString(R.string.el_donateDisconnectFromGamesTitle);
            yesBtn = getString(R.string.el_donateWelcomeDialogYes);
            noBtn = getString(R.string.el_donateWelcomeDialogNo);
        }
        ((TextView)disconnectFromGamesDialog.findViewById(R.id.customDialogTitle)).setText(title);
        ((TextView)disconnectFromGamesDialog.findViewById(R.id.customDialogPositiveBtn)).setText(yesBtn.toUpperCase());
        ((TextView)disconnectFromGamesDialog.findViewById(R.id.customDialogPositiveBtn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                myLog(tag, 0,"customDialogPositiveBtn button");
                disconnectFromGamesDialog.dismiss();
                signOutclicked();
            }
        });
        ((TextView)disconnectFromGamesDialog.findViewById(R.id.customDialogNegativeBtn)).setText(noBtn.toUpperCase());
        ((TextView)disconnectFromGamesDialog.findViewById(R.id.customDialogNegativeBtn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                myLog(tag, 0,"customDialogNegativeBtn button");
                disconnectFromGamesDialog.dismiss();
            }
        });
        ((TextView)disconnectFromGamesDialog.findViewById(R.id.customDialogNeutralBtn)).setVisibility(View.INVISIBLE);
        showMyDialog(this, disconnectFromGamesDialog);
    }


    /**
     * Fresh dialog on each call: Yes dismisses and starts sign-in, No only dismisses; the neutral
     * button stays hidden.
     */
    public void showWelcomeDialog() {
        final Dialog welcomeDialog = new Dialog(this);
        welcomeDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        welcomeDialog.setContentView(R.layout.custom_dialog_long_message_layout);
        ((ImageView)welcomeDialog.findViewById(R.id.customDialogTopImage)).setImageResource(R.drawable.charity);

        String yesBtn = "", noBtn = "", title = "", message = "";
        if (appLanguage == 1) {
            title = getString(R.string.en_donateWelcomeDialogTitle);
            message = getString(R.string.en_donateWelcomeDialogText);
            yesBtn = getString(R.string.en_donateWelcomeDialogYes);
            noBtn = getString(R.string.en_donateWelcomeDialogNo);
        }
        else if (appLanguage == 2) {
            title = getString(R.string.el_donateWelcomeDialogTitle);
            message = getString(R.string.el_donateWelcomeDialogText);
            yesBtn = getString(R.string.el_donateWelcomeDialogYes);
            noBtn = getString(R.string.el_donateWelcomeDialogNo);
        }
        ((TextView)welcomeDialog.findViewById(R.id.customDialogTitle)).setText(title);
        ((TextView)welcomeDialog.findViewById(R.id.customDialogMessage)).setText(message);
        ((TextView)welcomeDialog.findViewById(R.id.customDialogPositiveBtn)).setText(yesBtn.toUpperCase());
        ((TextView)welcomeDialog.findViewById(R.id.customDialogPositiveBtn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                myLog(tag, 0,"customDialogPositiveBtn button");
                welcomeDialog.dismiss();
                signInClicked();
            }
        });
        ((TextView)welcomeDialog.findViewById(R.id.customDialogNegativeBtn)).setText(noBtn.toUpperCase());
        ((TextView)welcomeDialog.findViewById(R.id.customDialogNegativeBtn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                myLog(tag, 0,"customDialogNegativeBtn button");
                welcomeDialog.dismiss();
            }
        });
        ((TextView)welcomeDialog.findViewById(R.id.customDialogNeutralBtn)).setVisibility(View.INVISIBLE);
        showMyDialog(this, welcomeDialog);
    }


    /**
     * reason 0 comes from onAdNotAvailable when no ad can be shown, reason 1 from showNewAd when
     * the daily cap is reached; any other value leaves title and message empty. Only the OK button
     * is visible.
     */
    public void showNoAdsDialog(int reason) {
        final Dialog noAdsDialog = new Dialog(this);
        noAdsDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        noAdsDialog.setContentView(R.layout.custom_dialog_layout);
        ((ImageView)noAdsDialog.findViewById(R.id.customDialogTopImage)).setImageResource(R.drawable.charity);

        String title = "", message = "";
        if (appLanguage == 1) {
            if (reason == 0) {
                title = getString(R.string.en_donateNoAdsCurrentlyAvailableTitle);
                message = getString(R.string.en_donateNoAdsCurrentlyAvailableText);
            }
            else if (reason == 1) {
                title = getString(R.string.en_donateNoAdsAvoidAbuseTitle);
                message = getString(R.string.en_donateNoAdsAvoidAbuseText);
            }
        }
        else if (appLanguage == 2) {
            if (reason == 0) {
                title = getString(R.string.el_donateNoAdsCurrentlyAvailableTitle);
                message = getString(R.string.el_donateNoAdsCurrentlyAvailableText);
            }
            else if (reason == 1) {
                title = getString(R.string.el_donateNoAdsAvoidAbuseTitle);
                message = getString(R.string.el_donateNoAdsAvoidAbuseText);
            }
        }
        ((TextView)noAdsDialog.findViewById(R.id.customDialogTitle)).setText(title);
        ((TextView)noAdsDialog.findViewById(R.id.customDialogMessage)).setText(message);
        ((TextView)noAdsDialog.findViewById(R.id.customDialogPositiveBtn)).setText("OK");
        ((TextView)noAdsDialog.findViewById(R.id.customDialogPositiveBtn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                myLog(tag, 0,"customDialogPositiveBtn button");
                noAdsDialog.dismiss();
            }
        });
        ((TextView)noAdsDialog.findViewById(R.id.customDialogNegativeBtn)).setVisibility(View.INVISIBLE);
        ((TextView)noAdsDialog.findViewById(R.id.customDialogNeutralBtn)).setVisibility(View.INVISIBLE);
        showMyDialog(this, noAdsDialog);
    }


    /**
     * infoType 0 to 3 picks image and texts; any other value keeps the layout's image and empty
     * texts. Besides OK, the other two buttons dismiss and open external web pages, falling back
     * to a toast when no app can open them.
     */
    public void showInfoDialog(int infoType) {
        final Dialog infoDialog = new Dialog(this);
        infoDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        infoDialog.setContentView(R.layout.custom_dialog_long_message_layout);
        if (infoType == 0) {
            ((ImageView) infoDialog.findViewById(R.id.customDialogTopImage)).setImageResource(R.drawable.question1b);
        }
        else if (infoType == 1) {
            ((ImageView) infoDialog.findViewById(R.id.customDialogTopImage)).setImageResource(R.drawable.supportive_hands);
        }
        else if (infoType == 2) {
            ((ImageView) infoDialog.findViewById(R.id.customDialogTopImage)).setImageResource(R.drawable.contacts);
        }
        else if (infoType == 3) {
            ((ImageView) infoDialog.findViewById(R.id.customDialogTopImage)).setImageResource(R.drawable.ranking);
        }

        String title = "", message = "";
        if (appLanguage == 1) {
            if (infoType == 0) {
                title = getString(R.string.en_donateWhaWeDoTitle);
                message = getString(R.string.en_donateWhaWeDoText);
            } else if (infoType == 1) {
                title = getString(R.string.en_donateWhyWeDoItTitle);
                message = getString(R.string.en_donateWhyWeDoItText);
            } else if (infoType == 2) {
                title = getString(R.string.en_donateWhoWeAreTitle);
                message = getString(R.string.en_donateWhoWeAreText);
            } else if (infoType == 3) {
                title = getString(R.string.en_donateScoringTitle);
                message = getString(R.string.en_donateScoringText);
            }
        }
        else if (appLanguage == 2) {
            if (infoType == 0) {
                title = getString(R.string.el_donateWhaWeDoTitle);
                message = getString(R.string.el_donateWhaWeDoText);
            } else if (infoType == 1) {
                title = getString(R.string.el_donateWhyWeDoItTitle);
                message = getString(R.string.el_donateWhyWeDoItText);
            } else if (infoType == 2) {
                title = getString(R.string.el_donateWhoWeAreTitle);
                message = getString(R.string.el_donateWhoWeAreText);
            } else if (infoType == 3) {
                title = getString(R.string.el_donateScoringTitle);
                message = getString(R.string.el_donateScoringText);
            }
        }
        ((TextView)infoDialog.findViewById(R.id.customDialogTitle)).setText(title);
        ((TextView)infoDialog.findViewById(R.id.customDialogMessage)).setText(message);
        ((TextView)infoDialog.findViewById(R.id.customDialogPositiveBtn)).setText("OK");
        ((TextView)infoDialog.findViewById(R.id.customDialogPositiveBtn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                myLog(tag, 0,"customDialogPositiveBtn button");
                infoDialog.dismiss();
            }
        });
        ((TextView)infoDialog.findViewById(R.id.customDialogNegativeBtn)).setText("FACEBOOK");
        ((TextView)infoDialog.findViewById(R.id.customDialogNegativeBtn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                myLog(tag, 0,"customDialogPositiveBtn button");
                infoDialog.dismiss();
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/sampledev"));
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    myLog(tag, 2, "ACTION_VIEW, ActivityNotFoundException");
                    showToastText(getString(R.string.en_noAppFound), getString(R.string.el_noAppFound));
                }
            }
        });
        ((TextView)infoDialog.findViewById(R.id.customDialogNeutralBtn)).setText("SAMPLEDEV");
        ((TextView)infoDialog.findViewById(R.id.customDialogNeutralBtn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                myLog(tag, 0,"customDialogPositiveBtn button");
                infoDialog.dismiss();

                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://sampledev.example"));
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    myLog(tag, 2, "ACTION_VIEW, ActivityNotFoundException");
                    showToastText(getString(R.string.en_noAppFound), getString(R.string.el_noAppFound));
                }
            }
        });
        showMyDialog(this, infoDialog);
    }


    @Override
    public void onStart() {
        super.onStart();
        // On the first visit connectingPD is skipped, so the welcome dialog is the only one on
        // screen, and the first-run flag is stored as false. connect runs on every start and is
        // paired with disconnect in onStop.
        if (!firstDonateRun) {
            showMyDialog(this, connectingPD);
        }
        else {
            firstDonateRun = false;

            userSettingsEditor.putBoolean("firstDonateRun", firstDonateRun);
            userSettingsEditor.commit();
        }
        mGoogleApiClient.connect();
    }

    @Override
    public void onRestart() {
        super.onRestart();
    }

    @Override
    public void onResume() {
        super.onResume();
        myLog(tag, 0, "onResume()");
    }

    @Override
    public void onPause() {
        super.onPause();
        myLog(tag, 0, "onPause()");
    }

    @Override
    public void onStop() {
        super.onStop();
        // Disconnects on every stop; connectingPD is closed as well, since the user cannot cancel
        // it.
        mGoogleApiClient.disconnect();
        connectingPD.dismiss();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        myLog(tag, 0, "onBackPressed...");
        // Calls finish without super, so the custom slide animation replaces the default exit
        // transition.
        finish();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }


    public void showToastText(String enMsg, String elMsg) {
        if (appLanguage == 1) {
            // Any appLanguage other than 1 or 2 leaves the previous text in the reused toast.
            toastText.setText(enMsg);
        }
        else if (appLanguage == 2) {
            toastText.setText(elMsg);
        }
        // The toast is not shown while the activity is finishing.
        if ((FindMyFriendsDonate.this != null) && !FindMyFriendsDonate.this.isFinishing()) {
            toastMsg.show();
        }
    }


    //------------------------------------------------------- Menu related stuff -------------------------------------------------------
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Menu item ids are the drawable resource ids used in onCreateOptionsMenu, so the
        // comparisons below match those ids.
        if (item.getItemId() ==  android.R.id.home) {
            finish();
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        }
        else if (item.getItemId() == R.drawable.crown) {
            // Opens the leaderboard screen when connected; otherwise only sign-in is started, and
            // the user taps the icon again afterwards.
            if ((mGoogleApiClient != null) && (mGoogleApiClient.isConnected())) {
                startActivityForResult(
                    Games.Leaderboards.getLeaderboardIntent(mGoogleApiClient, getString(R.string.play_console_leaderboard_id)),
                    REQUEST_LEADERBOARD);
            } else {
                signInClicked();
            }
        }
        else if (item.getItemId() == R.drawable.achievement) {
            if ((mGoogleApiClient != null) && (mGoogleApiClient.isConnected())) {
                // Each threshold is checked on its own against the local score, so for example 150
                // unlocks the first three; the unlock calls repeat on every tap before the
                // achievements screen opens.
                if (userLocalScore >= 10) {
                    Games.Achievements.unlock(mGoogleApiClient, getString(R.string.achievement_supporter));
                }
                if (userLocalScore >= 100) {
                    Games.Achievements.unlock(mGoogleApiClient, getString(R.string.achievement_dedicated_user));
                }
                if (userLocalScore >= 150) {
                    Games.Achievements.unlock(mGoogleApiClient, getString(R.string.achievement_a_true_believer));
                }
                if (userLocalScore >= 180) {
                    Games.Achievements.unlock(mGoogleApiClient, getString(R.string.achievement_omg_you_did_it));
                }
                if (userLocalScore >= 200) {
                    Games.Achievements.unlock(mGoogleApiClient, getString(R.string.achievement_reaaally_appreciate_it));
                }
                startActivityForResult(Games.Achievements.getAchievementsIntent(mGoogleApiClient), REQUEST_ACHIEVEMENTS);
            } else {
                signInClicked();
            }
        }
        else if (item.getItemId() == R.drawable.question1b) {
            // Opens a help page in a browser, with a toast when no app can handle it.
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(" http://sampledev.example/?p=5966"));
            try {
                startActivity(browserIntent);
            } catch (ActivityNotFoundException e) {
                myLog(tag, 2, "ACTION_VIEW, ActivityNotFoundException");
                showToastText(getString(R.string.en_noAppFound), getString(R.string.el_noAppFound));
            }
        }

        // Returns true for every item, including ids not handled above.
        return true;
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets the Calligraphy library apply its custom fonts to views
        // inflated by this activity.
        super.attachBaseContext(new CalligraphyContextWrapper(newBase));
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Consumes the hardware menu key so it does nothing; menu items are reached from the
        // action bar instead.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    public boolean checkLocationPermissions() {
        boolean granted = false;
        // Coarse location is checked first, so at most one dialog appears even when both are
        // denied; true is returned only when both are granted. Nothing requests the permissions
        // here, the dialog only points to settings.
        if (ContextCompat.checkSelfPermission(FindMyFriendsDonate.this, Manifest.permission.ACCESS_COARSE_LOCATION)
            == PackageManager.PERMISSION_DENIED) {
            myLog(tag, 0, "checkPermissions, ACCESS_COARSE_LOCATION = false");
            showLocationPermissionDialog(this);
        }
        else if (ContextCompat.checkSelfPermission(FindMyFriendsDonate.this, Manifest.permission.ACCESS_FINE_LOCATION)
            == PackageManager.PERMISSION_DENIED) {
            myLog(tag, 0, "checkPermissions, ACCESS_FINE_LOCATION = false");
            showLocationPermissionDialog(this);
        }
        else {
            granted = true;
        }
        return granted;
    }


    public void showCurrentScoreDialog(Context mContext) {
        final Dialog currentScoreDialog = new Dialog(mContext);
        currentScoreDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        currentScoreDialog.setContentView(R.layout.custom_dialog_layout);
        // Uses the value stored in preferences, not the userLocalScore field, so the dialog shows
        // the last saved total, or 0 when nothing was saved.
        String title = "", message = String.valueOf(userSettings.getLong("userLocalScore", 0));
        if (appLanguage == 1) {
            title = getString(R.string.en_donateYourScore);
        }
        else if (appLanguage == 2) {
            title = getString(R.string.el_donateYourScore);
        }
        ((ImageView)currentScoreDialog.findViewById(R.id.customDialogTopImage)).setImageResource(R.drawable.achievement);
        ((TextView)currentScoreDialog.findViewById(R.id.customDialogTitle)).setText(title);
        ((TextView)currentScoreDialog.findViewById(R.id.customDialogMessage)).setText(message);
        ((TextView)currentScoreDialog.findViewById(R.id.customDialogPositiveBtn)).setText("OK".toUpperCase());
        ((TextView)currentScoreDialog.findViewById(R.id.customDialogPositiveBtn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                myLog(tag, 0,"customDialogPositiveBtn button");
                currentScoreDialog.dismiss();
            }
        });
        ((TextView)currentScoreDialog.findViewById(R.id.customDialogNegativeBtn)).setVisibility(View.INVISIBLE);
        ((TextView)currentScoreDialog.findViewById(R.id.customDialogNeutralBtn)).setVisibility(View.INVISIBLE);
        showMyDialog(mContext, currentScoreDialog);
    }


    public void showLocationPermissionDialog(Context mContext) {
        final Dialog accountPermissionDialog = new Dialog(mContext);
        accountPermissionDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        accountPermissionDialog.setContentView(R.layout.custom_dialog_layout);
        String title = "", message = "", settingsStr = "", cancelBtn = "";
        if (appLanguage == 1) {
            title = getString(R.string.en_FmFneedsAccessToLocationTitle);
            message = getString(R.string.en_FmFneedsAccessToLocation2);
            settingsStr = getString(R.string.en_Settings);
            cancelBtn = getString(R.string.en_Cancel);
        }
        else if (appLanguage == 2) {
            title = getString(R.string.el_FmFneedsAccessToLocationTitle);
            message = getString(R.string.el_FmFneedsAccessToLocation2);
            settingsStr = getString(R.string.el_Settings);
            cancelBtn = getString(R.string.el_Cancel);
        }
        ((ImageView)accountPermissionDialog.findViewById(R.id.customDialogTopImage)).setImageResource(R.drawable.attention_red_white);
        ((TextView)accountPermissionDialog.findViewById(R.id.customDialogTitle)).setText(title);
        ((TextView)accountPermissionDialog.findViewById(R.id.customDialogMessage)).setText(message);
        ((TextView)accountPermissionDialog.findViewById(R.id.customDialogPositiveBtn)).setText(settingsStr.toUpperCase());
        ((TextView)accountPermissionDialog.findViewById(R.id.customDialogPositiveBtn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                myLog(tag, 0,"customDialogPositiveBtn button");
                accountPermissionDialog.dismiss();

                // Opens this app's details page in system settings, where permissions can be
                // granted; FLAG_ACTIVITY_NEW_TASK starts it as a separate task.
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.fromParts("package", getPackageName(), null));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        });
        ((TextView)accountPermissionDialog.findViewById(R.id.customDialogNegativeBtn)).setText(cancelBtn.toUpperCase());
        ((TextView)accountPermissionDialog.findViewById(R.id.customDialogNegativeBtn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                myLog(tag, 0, "customDialogNegativeBtn button");
                accountPermissionDialog.dismiss();
                // Cancel dismisses and also closes this screen with the same slide animation as
                // back.
                finish();
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
            }
        });
        ((TextView)accountPermissionDialog.findViewById(R.id.customDialogNeutralBtn)).setVisibility(View.INVISIBLE);
        showMyDialog(mContext, accountPermissionDialog);
    }


    public void showMyDialog(Context mContext, Dialog myDialog) {
        // mContext must be an AppCompatActivity or the cast throws. A dialog is shown only while
        // the activity is not finishing, since showing one on a closing window fails.
        if (((AppCompatActivity)mContext != null) && !((AppCompatActivity)mContext).isFinishing()) {
            // isDestroyed exists only from API 17, so older devices rely on the isFinishing check
            // alone.
            if (Build.VERSION.SDK_INT >= 17) {
                if (!((AppCompatActivity)mContext).isDestroyed()) {
                    myDialog.show();
                    if (myDialog.findViewById(R.id.customDialogTopImage) != null) {
                        // A 1000 ms bounce plays on the top image when the dialog's layout has
                        // one.
                        YoYo.with(Techniques.Bounce).duration(1000).playOn(myDialog.findViewById(R.id.customDialogTopImage));
                    }
                }
            }
            else {
                myDialog.show();
                if (myDialog.findViewById(R.id.customDialogTopImage) != null) {
                    YoYo.with(Techniques.Bounce).duration(1000).playOn(myDialog.findViewById(R.id.customDialogTopImage));
                }
            }
        }
    }

    public void myLog(String myTag, int verbose, String msg) {
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Adds leaderboard and achievements as always-visible icons and help in the overflow,
        // ordered 0 to 2; any other appLanguage leaves the menu empty.
        menu.clear();
        actionBarMenu = menu;

            if (appLanguage == 1) {
                menu.add(0, R.drawable.crown, 0, getString(R.string.en_donateLeaderboard)).setIcon(R.drawable.crown);
                MenuItemCompat.setShowAsAction(menu.findItem(R.drawable.crown), MenuItem.SHOW_AS_ACTION_ALWAYS);
                menu.add(0, R.drawable.achievement, 1, getString(R.string.en_donateAchievements)).setIcon(R.drawable.achievement);
                MenuItemCompat.setShowAsAction(menu.findItem(R.drawable.achievement), MenuItem.SHOW_AS_ACTION_ALWAYS);
                menu.add(0, R.drawable.question1b, 2, getString(R.string.en_showHomeLocationHelp)).setIcon(R.drawable.question1b);
                MenuItemCompat.setShowAsAction(menu.findItem(R.drawable.question1b), MenuItem.SHOW_AS_ACTION_NEVER);

            }
            else if (appLanguage == 2) {
                menu.add(0, R.drawable.crown, 0, getString(R.string.el_donateLeaderboard)).setIcon(R.drawable.crown);
                MenuItemCompat.setShowAsAction(menu.findItem(R.drawable.crown), MenuItem.SHOW_AS_ACTION_ALWAYS);
                menu.add(0, R.drawable.achievement, 1, getString(R.string.el_donateAchievements)).setIcon(R.drawable.achievement);
                MenuItemCompat.setShowAsAction(menu.findItem(R.drawable.achievement), MenuItem.SHOW_AS_ACTION_ALWAYS);
                menu.add(0, R.drawable.question1b, 2, getString(R.string.el_showHomeLocationHelp)).setIcon(R.drawable.question1b);
                MenuItemCompat.setShowAsAction(menu.findItem(R.drawable.question1b), MenuItem.SHOW_AS_ACTION_NEVER);
            }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs before each menu display and rebuilds the same three items; clear comes first so
        // they are not added twice.
        menu.clear();
        actionBarMenu = menu;

            if (appLanguage == 1) {
                menu.add(0, R.drawable.crown, 0, getString(R.string.en_donateLeaderboard)).setIcon(R.drawable.crown);
                MenuItemCompat.setShowAsAction(menu.findItem(R.drawable.crown), MenuItem.SHOW_AS_ACTION_ALWAYS);
                menu.add(0, R.drawable.achievement, 1, getString(R.string.en_donateAchievements)).setIcon(R.drawable.achievement);
                MenuItemCompat.setShowAsAction(menu.findItem(R.drawable.achievement), MenuItem.SHOW_AS_ACTION_ALWAYS);
                menu.add(0, R.drawable.question1b, 2, getString(R.string.en_showHomeLocationHelp)).setIcon(R.drawable.question1b);
                MenuItemCompat.setShowAsAction(menu.findItem(R.drawable.question1b), MenuItem.SHOW_AS_ACTION_NEVER);

            }
            else if (appLanguage == 2) {
                menu.add(0, R.drawable.crown, 0, getString(R.string.el_donateLeaderboard)).setIcon(R.drawable.crown);
                MenuItemCompat.setShowAsAction(menu.findItem(R.drawable.crown), MenuItem.SHOW_AS_ACTION_ALWAYS);
                menu.add(0, R.drawable.achievement, 1, getString(R.string.el_donateAchievements)).setIcon(R.drawable.achievement);
                MenuItemCompat.setShowAsAction(menu.findItem(R.drawable.achievement), MenuItem.SHOW_AS_ACTION_ALWAYS);
                menu.add(0, R.drawable.question1b, 2, getString(R.string.el_showHomeLocationHelp)).setIcon(R.drawable.question1b);
                MenuItemCompat.setShowAsAction(menu.findItem(R.drawable.question1b), MenuItem.SHOW_AS_ACTION_NEVER);
            }

        return super.onPrepareOptionsMenu(menu);
    }

    //------------------------------------------------------- Menu related stuff -------------------------------------------------------




    public void showRewardedVideo() {
        // The result arrives asynchronously on onAdAvailable, onAdNotAvailable or onRequestError
        // of this activity; newVideoRequested is set at once, so a later CLOSE_FINISHED result
        // earns 2 points.
        RewardedVideoRequester.create(this).request(this);
        showToastText(getString(R.string.en_loading2), getString(R.string.el_loading2));
        newVideoRequested = true;
    }


    public void showNewAd() {
        // The cap check counts the request before any ad loads; when the cap is reached, reason 1
        // tells the user why nothing appears.
        if (checkWhetherToShowNewAd()) {
            InterstitialRequester.create(this).request(this);
            showToastText(getString(R.string.en_loading2), getString(R.string.el_loading2));
        }
        else {
            showNoAdsDialog(1);
        }
    }


    //------------------------------------------------------- Fyber related stuff -------------------------------------------------------
    @Override
    public void onRequestError(RequestError requestError) {
        // Request failures only go to myLog; no dialog is shown, so the user sees just the loading
        // toast.
        myLog(tag, 0, ("Something went wrong with the request: " + requestError.getDescription()));
    }


    @Override
    public void onAdAvailable(Intent intent) {
        myLog(tag, 0, "Ad is available");
        // Videos and interstitials share this request code; onActivityResult reads
        // ENGAGEMENT_STATUS from the returned intent to decide the reward.
        startActivityForResult(intent, REWARDED_VIDEO_REQUEST_CODE);
    }


    @Override
    public void onAdNotAvailable(AdFormat adFormat) {
        myLog(tag, 0, "No ad available");
        // Reason 0 tells the user that no ad is available right now.
        showNoAdsDialog(0);
    }


    /**
     * Caps interstitial requests at five per window, where the window restarts one day (24 * 60 *
     * 60 * 1000 = 86400000 ms) after the last allowed request. Returns true only when a request
     * may go ahead. When it returns true, it also counts the request and stamps the current
     * time.
     */
    public boolean checkWhetherToShowNewAd() {
        boolean show = false;
        // Example: timeOfLastAd reads 0 when never stored, so the first call ever resets the
        // counter; with the last stamp at 10:00, any call from 10:00 the next day on resets it.
        long dayInMillis = 86400000L;

        //A day after the last ad, the shown ads counter starts over
        if (System.currentTimeMillis() >= (userSettings.getLong("timeOfLastAd", 0) + dayInMillis)) {
            userSettingsEditor.putInt("shownAds", 0);
            userSettingsEditor.commit();
        }

        // Each allowed request counts towards the five.
        if (userSettings.getInt("shownAds", 0) < 5) {
            // Example: shownAds 4 gives true and stores 5 with a new stamp; the next call within
            // the day finds 5, returns false and changes nothing, not even timeOfLastAd.
            userSettingsEditor.putInt("shownAds", userSettings.getInt("shownAds", 0) + 1);
            userSettingsEditor.putLong("timeOfLastAd", System.currentTimeMillis());
            userSettingsEditor.commit();
            show = true;
        }

        return show;
    }


    /**
     * Receives the result of submitScoreImmediate from onConnected and onActivityResult. It is the
     * only place submittingScorePD is dismissed, so every immediate submission must attach this
     * callback.
     */
    class myLeaderBoardSubmitScoreCallback implements ResultCallback<Leaderboards.SubmitScoreResult> {
        @Override
        public void onResult(Leaderboards.SubmitScoreResult res) {
            myLog(tag, 0, "myLeaderBoardSubmitScoreCallback res.getStatus().getStatusCode() = " + res.getStatus().getStatusCode());
            // Any non-zero status, that is anything but success, falls back to a plain submitScore
            // of the current userLocalScore, with no callback and no further check.
            if (res.getStatus().getStatusCode() != 0) {
                Games.Leaderboards.submitScore(mGoogleApiClient,
                    getResources().getString(R.string.play_console_leaderboard_id),
                    userLocalScore);
            }
            // Runs on success and failure alike, so the label is refreshed and the progress dialog
            // closes in both cases.
            donateUserScore.setText(String.valueOf(userLocalScore));
            submittingScorePD.dismiss();
        }
    }
}
