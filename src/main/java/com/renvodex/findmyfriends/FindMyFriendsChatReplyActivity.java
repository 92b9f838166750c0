/*
 * Runs a one-to-one chat screen. It replays the stored conversation with the current partner on a
 * worker thread, drawing each message under per-day date headers, whether plain text, a sticker or
 * a shared map location. New messages go through a blocking HTTP GET to the app server, which
 * relays them by GCM. The partner shown is defined by receiverEmail, senderEmail and the received*
 * fields, while six parallel chatUser lists hold every open chat and are written back to the
 * database in onDestroy. A broadcast receiver draws incoming messages live, counts those for other
 * chats as unseen, and switches a sent message's pending icon when its ack arrives; onCreate must
 * build the static connection pool before any HTTP client is made.
 */
package com.renvodex.findmyfriends;

import android.Manifest;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.ContactsContract;
import android.support.design.widget.Snackbar;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.InputFilter;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.github.clans.fab.FloatingActionButton;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.plus.PlusOneButton;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.security.KeyStore;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;
import java.util.concurrent.TimeUnit;
import org.apache.http.HttpConnectionMetrics;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.ManagedClientConnection;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONException;
import org.json.JSONObject;
import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Chat reply screen state. Instance fields start over when the activity is recreated, while the
 * static fields keep their values for the life of the process and are shared by every instance.
 *
 * Shows received chat messages (stickers, shared locations, plain text) in chatBodyLayoutTmp and
 * keeps the open chat users in step with the database through db.
 *
 * Screen for replying to a chat message. It holds helpers that post the reply to the server for
 * GCM delivery, and helpers that load a friend's photo for each network. Every photo helper falls
 * back to a bundled placeholder and records in contactPictureReceived whether a real photo was
 * loaded.
 */
@SuppressWarnings("deprecation")
public class FindMyFriendsChatReplyActivity extends AppCompatActivity {

    //user settings
    //Language - 1:English, 2:Greek
    int appLanguage=1; //1:EN, 2:ΕΛ
    /**
     * Log tag passed to myLog; myLog, near the end of the class, has an empty body, so every log
     * call here currently produces no output.
     */
    String tag = "FindMyFriendsChatReplyActivity";
    /**
     * Private preferences shared with the rest of the app. This screen reads language, theme, user
     * identity, home coordinates, the subscription end date and profile-image URLs from it, and
     * writes chatActivityRunning and chatActivityNotificationId.
     */
    SharedPreferences userSettings;
    SharedPreferences.Editor userSettingsEditor;
    String version = "";
    Resources r;
    //Menu
    Menu actionBarMenu;
    /**
     * Read from the isTablet boolean resource; the share dialog uses it to choose normal-size or
     * mini floating buttons and icons.
     */
    boolean deviceIsTablet = false;
    boolean networkOK = true;
    String appVersionString = "";
    String userName = "";
    FindMyFriendsDBAdapter db;
    boolean gcmMsgSent = false;
    ActionBar actionBar;
    String senderEmail="";
    String receiverEmail="";
    NotificationManager mNotificationManager;
    NotificationCompat.Builder mChatNotificationBuilder;
    /**
     * Id of the new-message notification that opened this screen or that the latest broadcast
     * carried; it is cancelled as soon as the message is on screen.
     */
    int notificationId = 0;
    private static final String TICK_SYMBOL = "\u2714";
    private static final String UPLOADING_SYMBOL = "\u21ea";
    int currentApiVersion = 0;
    String appThemeColor = "";
    /**
     * Set, together with wl, only when the intent carries lockedScreen. Every path that re-enables
     * it checks lockedScreen first, because it is null otherwise.
     */
    KeyguardManager.KeyguardLock keyguardLock;
    /**
     * Registered at the end of onCreate and unregistered in onDestroy. A receiver registered this
     * way runs on the main thread, so its direct view changes need no posting.
     */
    private NewChatReceiver showNewChatReceiver;
    /**
     * Text of the newest incoming message from the intent or a broadcast; a value containing the
     * sticker or location prefix is drawn as a sticker or a map button rather than as text.
     */
    String receivedMessage = "";
    String receivedName = "";
    /**
     * Pixel size of the display from onCreate; the map panel takes half the height, and outgoing
     * bubbles and location rows are limited to 60 percent of the width.
     */
    int screenHeight = 0;
    //screen size
    int screenWidth = 0;
    Cursor contactData;
    /**
     * Profile image URL of a Google partner. getRoundedPhoto uses it first and falls back to the
     * URL stored with the close contact when it is empty; switching chats clears it.
     */
    String receivedImageURL = "";
    /**
     * Network of the current partner. Code compares it with equals for Facebook, Phone contacts
     * and Email, but with contains for Google, so a value such as Google+ still takes the Google
     * branches.
     */
    String receivedNetwork ="";
    /**
     * Partner id on their network: a Facebook user id for the picture request, a phone number for
     * the phone-contacts lookup, and the key stored with a close contact.
     */
    String receivedNetworkId ="";
    /**
     * Unrounded photo last produced by getRoundedPhoto; it is kept only so the rounded copy can be
     * made from it.
     */
    Bitmap senderPhoto = null;
    //sender photo
    Bitmap roundedSenderPhoto = null;
    /**
     * Apache client for sendGCMMsg, created in onCreate from the shared pool and given basic-auth
     * credentials; the thread-safe pool lets the several sending worker threads use it at once.
     */
    DefaultHttpClient mainHttpClientForUpload;
    /**
     * Static, so other classes can read it without a reference to an activity, and it is not reset
     * when a new instance is created.
     * This flag is static, so it is shared by every instance. Photo-polling threads from all chat
     * windows stop on it.
     */
    static boolean chatActivityIsDeStroyed = false;

    /**
     * Cursor over the current partner's stored messages, filled and closed by the history thread
     * in showCurrentChat; columns 0, 2 and 3 are read as sender email, message text and send time
     * in milliseconds.
     */
    Cursor contactChats;
    /**
     * Maps the http and https schemes to their socket factories and default ports, 80 and 443, for
     * the connection pool.
     */
    SchemeRegistry schreg;

    /**
     * Static pool shared by every client from getThreadSafeClient. Each onCreate replaces it, so a
     * client made earlier keeps the pool it was built with.
     */
    static MeasuringClientConnManager conman;
    /**
     * Static connection settings, 60 seconds to connect and 60 seconds between reads; like the
     * pool, they are replaced on each onCreate.
     */
    static BasicHttpParams params;
    /**
     * Base URL of the app server. sendGCMMsg appends the versioned path to it, and onCreate takes
     * its host to scope the credentials.
     */
    static String finalAppDomain = "";
    /**
     * Default notification sound, played for every incoming message while soundsEnabled is true.
     */
    Ringtone mRingerTone;

    /**
     * The signed-in user's address from preferences; senderEmail takes the same value when the
     * screen opens without intent extras.
     */
    String currentUserEmail = "";
    /**
     * Symbol placed after the unseen count beside names in the chat chooser; onCreate picks it by
     * API level.
     */
    String CHAT_SYMBOL = "";

    // Builds a client that shares the thread-safe connection manager and parameters
    public static DefaultHttpClient getThreadSafeClient() {
        // Reads the static conman and params, so it may be called only after onCreate has built
        // them; every client returned borrows connections from that one pool.
        DefaultHttpClient client = new DefaultHttpClient(conman, params);
        return client;
    }

    /**
     * Metrics of the default display, read once in onCreate for the density and the screen size.
     */
    DisplayMetrics metrics;
    /**
     * Date part, dd/MM/yyyy, of the last date header added to chatBodyLayoutTmp. Every path that
     * appends a message compares the message's day against it and adds a header only when the day
     * changes; choosing another chat sets it to empty so the reloaded history starts with a
     * header.
     */
    String activeDate = "";
    //application toast
    Toast toastMsg;
    /**
     * Text view inside the custom toast layout; showToastText rewrites it before each show, so all
     * messages go through one Toast instance.
     */
    TextView toastText;
    /**
     * Inflated toast layout; onCreate picks its background from the theme colour.
     */
    View customToastLayout;
    @SuppressWarnings("FieldCanBeLocal")
    Typeface appFonts;
    /**
     * Random source for getRandomId, which draws the positive ids that tag outgoing messages for
     * acknowledgement.
     */
    Random chatIdsGenerator;
    /**
     * Message input, capped at 200 characters. Many handlers clear its focus and hide the keyboard
     * through it, so it must be assigned before loadChatUsers runs in onCreate.
     */
    EditText chatReplyEditTextView;
    /**
     * Name typed for a shared location. The map toggle fills it with a prompt string, and both
     * location buttons refuse that prompt as a name.
     */
    EditText chatLocationNameEditTextView;
    /**
     * Vertical container for date headers and message rows; showCurrentChat empties it before
     * reloading a chat.
     */
    LinearLayout chatBodyLayoutTmp;
    /**
     * Map panel, half the screen tall, hidden until the map toggle opens it.
     */
    LinearLayout chatMapLayoutTmp;
    /**
     * Progress row shown while history loads or a message is sending. The send-message, sticker
     * and map-toggle handlers treat its visibility as a busy flag and refuse to act while it
     * shows.
     */
    LinearLayout chatProgressBarLayoutTmp;
    LinearLayout chatStickersLayoutTmp;
    ProgressBar chatProgressBarTmp;
    ScrollView chatScrollViewTmp;
    HorizontalScrollView chatStickersScrollViewTmp;
    /**
     * Google map taken from the layout's fragment; taps on it place locationToSend.
     */
    GoogleMap chatMapViewTmp;
    FloatingActionButton chatSendLocationBtn;
    FloatingActionButton chatSendMessageBtn;
    FloatingActionButton chatSendStickerBtn;
    FloatingActionButton chatShareLocationBtn;
    FloatingActionButton chatToggleMapBtn;
    /**
     * Built by fixLocationSnackbar on API 23 and later, and shown when enabling the my-location
     * layer throws SecurityException.
     */
    Snackbar locationPermissionSnackbar;
    //chat users
    ArrayList<String> chatUserNames = new ArrayList<>();
    ArrayList<String> chatUserEmails = new ArrayList<>();
    ArrayList<String> chatUserNetworks = new ArrayList<>();
    ArrayList<String> chatUserNetworkIds = new ArrayList<>();
    /**
     * "1" marks the chat last shown and "0" the others; a pick in the chooser leaves exactly one
     * "1", and onCreate without extras reopens the first "1" it finds.
     */
    ArrayList<String> chatUserVisibilities = new ArrayList<>();
    /**
     * Messages that arrived for each chat while another was shown. The counts are never stored, so
     * loadChatUsers starts each one at 0, and showing a chat resets its count.
     */
    ArrayList<Integer> chatUserUnseenChats = new ArrayList<>();
    /**
     * Wait dialog made by createAndShowPD when leaving must wait for a contact save; the saving
     * thread dismisses it when done.
     */
    Dialog savingEmailContactPD;
    /**
     * True while a background thread stores a new close contact with its photo. Back and Up wait
     * on a worker until it is false before finishing, so the save runs to its end.
     */
    boolean savingEmailContact = false;
    /**
     * Stays 0 until it is set. A value of 0, or any value other than 120, 160 or 240, takes the
     * final else branch in the photo helpers, which gives the largest size.
     * Stays 0 until set; getEmailPicture treats 0 like any unlisted density.
     */
    int densityDpi = 0;
    /**
     * Id of the ongoing chat notification. It is saved in preferences so the next onCreate can
     * cancel the previous one, and onPause cancels it when the screen is finishing.
     */
    int chatActivityNotificationId = 0;
    /**
     * Pixel equivalents of 86, 10, 5 and 2 dp, computed in onCreate; at a density factor of 1.5,
     * for example, px10 is 15.0 and px86 is 129.0.
     */
    float px86;
    float px10;
    float px5;
    float px2;
    /**
     * Sticker names and their drawable ids in parallel lists filled by fixAllStickers. The name is
     * what travels inside a message, and getStickerId maps it back to a drawable.
     */
    ArrayList<String> stickerNames = new ArrayList<>();
    ArrayList<Integer> stickerIds = new ArrayList<>();
    /**
     * Set by the photo helpers when a real photo loaded; the polling thread in showCurrentChat
     * retries every 20 seconds while it is false.
     */
    boolean contactPictureReceived = false;
    /**
     * The single marker the user dropped on the map, null until the first tap. Each new tap
     * removes the previous one, and the share and send-location handlers read its position.
     */
    Marker locationToSend;
    /**
     * Written on the main thread from the ad's isLoaded result and read by the waiting thread
     * started in onCreate to end its loop.
     */
    boolean interstitialLoaded = false;
    /**
     * Full wake lock taken with ACQUIRE_CAUSES_WAKEUP when the chat opens over a locked screen, so
     * the display turns on; each exit path that checks lockedScreen releases it.
     */
    PowerManager.WakeLock wl;
    /**
     * End date as yyyy-MM-dd. It is read again from preferences before each check, so a renewal
     * applies without reopening the screen.
     */
    String subscriptionEndDate = "";
    AdView mAdView;
    PackageInfo pInfo;
    /**
     * True when launched over the lock screen; decides whether wl and keyguardLock need releasing
     * on exit.
     */
    boolean lockedScreen = false;

    /**
     * Sets up, in this order: preferences and display metrics, the ongoing notification, the
     * static HTTP pool and the upload client, the current partner from intent extras or the stored
     * open chats, a background contact save if needed, the map and its markers, the send handlers,
     * the history load, the broadcast receiver and the ads. Later steps read fields set by earlier
     * ones, so reordering them can leave a field unset when it is read.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        userSettings = getSharedPreferences("userSettings",Context.MODE_PRIVATE);
        deviceIsTablet = getResources().getBoolean(R.bool.isTablet);

        // Turns off HTTP keep-alive for HttpURLConnection across the whole process; the photo
        // helpers download through that class.
        System.setProperty("http.keepAlive", "false");
        System.setProperty("https.keepAlive", "false");

        // The flag is static, so a previous instance's onDestroy may have left it true; without
        // this reset the photo and ad polling loops started below would stop after their first
        // pass.
        chatActivityIsDeStroyed = false;

        // Window features must be requested before setContentView; this one backs the
        // setProgressBarIndeterminateVisibility call in showCurrentChat.
        supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.chat_reply_layout);

        mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        mRingerTone = RingtoneManager.getRingtone(getApplicationContext(), alarmSound);

        metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        // The density value picks photo sizes in the helpers: 120 gives 64 px, 160 gives 96, 240
        // gives 128, and any other value 160 in most of them.
        densityDpi = metrics.densityDpi;

        // Fallback when the display reports no density: the scale factor times 48. A factor of 2.0
        // gives 96, which matches no listed value, so the helpers still take their largest size.
        if (densityDpi == 0) {
            densityDpi = (int) (metrics.density * 48);
            myLog(tag, 1, "densityDpi was 0, now  " + densityDpi);
        }

        screenHeight = metrics.heightPixels;
        screenWidth = metrics.widthPixels;

        //get app wide font
        FindMyFriendsMainApplication myApplication = (FindMyFriendsMainApplication) getApplication();
        appFonts = myApplication.tf;

        // The flag written here is cleared again in onDestroy; commit writes synchronously, so the
        // value is stored before onCreate goes on.
        userSettingsEditor = userSettings.edit();
        //mark the chat activity as running
        userSettingsEditor.putBoolean("chatActivityRunning", true);
        userSettingsEditor.commit();

        // Any value other than 1 or 2 matches no language branch, so labels set by those branches
        // stay empty.
        appLanguage = userSettings.getInt("appLanguage", 1);

        myLog(tag, 0, "deviceIsTablet = " + deviceIsTablet);

        currentApiVersion = Build.VERSION.SDK_INT;
        myLog(tag, 0, "currentApiVersion = " + currentApiVersion);

        chatIdsGenerator= new Random();

        // Builder for the ongoing notification that reopens this screen; setOngoing below keeps
        // the user from swiping it away.
        mChatNotificationBuilder = new NotificationCompat.Builder(getApplicationContext());
        mChatNotificationBuilder.setSmallIcon(R.drawable.send_gcm_callout_white);
        mChatNotificationBuilder.setContentTitle("Find My Friends");
        String chatStr = "";

        if (appLanguage == 1) {
            chatStr = getString(R.string.en_MyChats);
        } else if (appLanguage == 2) {
            chatStr = getString(R.string.el_MyChats);
        }

        // BigTextStyle lets the text expand on Android 4.1 and later; older versions get only the
        // plain content text.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            mChatNotificationBuilder.setContentText(chatStr);
            mChatNotificationBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(chatStr));
        } else {
            //for < android 4.1
            mChatNotificationBuilder.setContentTitle("Find My Friends");
            mChatNotificationBuilder.setContentText(chatStr);
        }

        mChatNotificationBuilder.setOngoing(true);

        mAdView = (AdView) findViewById(R.id.chatAdView);

        // Cancels the ongoing notification an earlier instance posted, found through the id it
        // saved, before a fresh one is posted.
        chatActivityNotificationId =  userSettings.getInt("chatActivityNotificationId", 0);
        mNotificationManager.cancel(chatActivityNotificationId);

        // CLEAR_TOP with SINGLE_TOP makes the notification bring an existing instance of this
        // screen forward instead of stacking a new copy on top of it.
        Intent notificationIntent = new Intent(getApplicationContext(), FindMyFriendsChatReplyActivity.class);
        notificationIntent.setAction(Intent.ACTION_MAIN);
        notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // FLAG_UPDATE_CURRENT keeps one pending intent for request code 0 and refreshes its extras
        // instead of creating another.
        PendingIntent notificationPendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        mChatNotificationBuilder.build().flags |= Notification.FLAG_NO_CLEAR;
        mChatNotificationBuilder.setContentIntent(notificationPendingIntent);

        // The cast keeps the low 32 bits of the current time, so the id may be negative; it only
        // has to differ from the id of the notification cancelled above.
        chatActivityNotificationId = (int)System.currentTimeMillis();
        userSettingsEditor.putInt("chatActivityNotificationId", chatActivityNotificationId);
        userSettingsEditor.commit();

        mNotificationManager.notify(chatActivityNotificationId, mChatNotificationBuilder.build());

        actionBar = getSupportActionBar();

        actionBar.setDisplayShowTitleEnabled(true);

        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setIcon(R.drawable.send_gcm_callout);

        // Must run before the sticker strip is filled and before any message is drawn, because
        // addStickerToLayout and getStickerId index the lists it fills.
        fixAllStickers();

        // Picks the chooser symbol by API level; the code point used from API 19 lies above
        // 0xFFFF, so toChars returns it as a surrogate pair of two chars.
        if (currentApiVersion >= 19) {
            CHAT_SYMBOL = new String(Character.toChars(0x1F4AC));
        }
        else {
            CHAT_SYMBOL = new String(Character.toChars(0x2709));
        }

        r = getResources();

        px86 = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 86, r.getDisplayMetrics());
        px10 = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, r.getDisplayMetrics());
        px5 = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, r.getDisplayMetrics());
        px2 = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, r.getDisplayMetrics());

        // Static settings replaced on every onCreate: 60 seconds to connect and 60 seconds between
        // reads, after which sendGCMMsg catches a timeout and reports failure.
        params = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(params, 60000);
        HttpConnectionParams.setSoTimeout(params, 60000);

        //register http and https schemes
        schreg = new SchemeRegistry();
        schreg.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        // newSslSocketFactory accepts only certificates from the bundled keystore and throws
        // AssertionError when it cannot load it, which ends onCreate here.
        schreg.register(new Scheme("https", newSslSocketFactory(), 443));

        // Must exist before getThreadSafeClient runs; being static, it is also what any other live
        // instance's later clients would use.
        conman = new MeasuringClientConnManager(params, schreg);

        // Static base URL; sendGCMMsg builds every request on it and the credential scope below
        // takes its host.
        finalAppDomain = "https://findmyfriends.example";
        //http client with basic auth credentials, for the app's own host on the https port
        UsernamePasswordCredentials creds = new UsernamePasswordCredentials("USERNAME_PLACEHOLDER", "PASSWORD_PLACEHOLDER");

        // Comes after the pool and the parameters are set, because getThreadSafeClient reads both
        // statics.
        mainHttpClientForUpload = getThreadSafeClient();
        mainHttpClientForUpload.getCredentialsProvider().setCredentials(new AuthScope(Uri.parse(finalAppDomain).getHost(), 443), creds);

        // Shared database helper. Code in this class calls open() whenever isOpen() is false
        // before each use, on both the main and worker threads.
        db = FindMyFriendsMainApplication.getDatabaseHelper();
        // Version number that becomes part of the server path: a stored 42 gives
        // /findmyfriends/v42/, and a missing value gives v0.
        appVersionString = String.valueOf(userSettings.getInt("appVersion", 0));
        userName = userSettings.getString("userName", "");
        currentUserEmail = userSettings.getString("currentUserEmail", "");

        chatReplyEditTextView  = (EditText)findViewById(R.id.chatSendMessageEditText);
        // One length filter array serves both text fields, capping each at 200 characters.
        InputFilter[] FilterArray = new InputFilter[1];
        FilterArray[0] = new InputFilter.LengthFilter(200);
        chatReplyEditTextView.setFilters(FilterArray);
        chatReplyEditTextView.setTextColor(Color.BLACK);
        chatReplyEditTextView.setTypeface(appFonts);

        chatLocationNameEditTextView = (EditText)findViewById(R.id.chatLocationNameEditText);
        chatLocationNameEditTextView.setFilters(FilterArray);
        chatLocationNameEditTextView.setTextColor(Color.BLACK);
        chatLocationNameEditTextView.setTypeface(appFonts);
        // Every touch empties the location-name field, which removes the prompt text the map
        // toggle puts there; returning false still lets the EditText take focus and place the
        // cursor.
        chatLocationNameEditTextView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                chatLocationNameEditTextView.setText("");
                return false;
            }
        });

        // Half the screen height, for example 960 px on a display 1920 px tall.
        LinearLayout.LayoutParams chatMapLayoutParams =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int)(screenHeight * 0.5f));

        chatMapLayoutTmp = (LinearLayout)findViewById
                (R.id.chatMapLayout);
        chatMapLayoutTmp.setLayoutParams(chatMapLayoutParams);
        chatMapLayoutTmp.setVisibility(View.GONE);

        // The screen starts with the keyboard hidden; the focus listener below forces it visible
        // once the field gains focus.
        chatReplyEditTextView.clearFocus();

        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(chatReplyEditTextView.getWindowToken(), 0);

        chatReplyEditTextView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                }
            }
        });

        chatBodyLayoutTmp = (LinearLayout)findViewById(R.id.chatBodyLayout);
        chatScrollViewTmp = (ScrollView)findViewById(R.id.chatScrollView);
        chatProgressBarTmp = (ProgressBar)findViewById(R.id.chatProgressBar);
        chatProgressBarLayoutTmp = (LinearLayout)findViewById(R.id.chatProgressBarLayout);

        // A launch over the lock screen takes a full wake lock that turns the display on and
        // disables the keyguard; both are undone on exit where lockedScreen is checked.
        if (this.getIntent().hasExtra("lockedScreen")) {
            lockedScreen = true;
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            wl = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "chatWakeLock");
            wl.acquire();

            KeyguardManager mKeyGuardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
            keyguardLock =  mKeyGuardManager.newKeyguardLock("chatKeyguardLock");
            keyguardLock.disableKeyguard();
        }

        //get current receiver from the intent extras
        if (this.getIntent().hasExtra("senderEmail")) {
            // receiverEmail, taken from the extras, is the partner this screen shows; senderEmail
            // is the user's own address as the launcher passed it.
            senderEmail = this.getIntent().getExtras().getString("senderEmail");
            receiverEmail = this.getIntent().getExtras().getString("receiverEmail");
            receivedName = this.getIntent().getExtras().getString("receivedName");
            receivedNetwork = this.getIntent().getExtras().getString("receivedNetwork");
            receivedNetworkId = this.getIntent().getExtras().getString("receivedNetworkId");

            if (!db.isOpen()) {
                db.open();
            }

            // The first chat with a partner registers them as an open chat marked visible, so
            // loadChatUsers below includes them.
            if (!db.checkIfOpenedChatExists(receiverEmail)) {
                db.addOpenedChatToDB(receiverEmail, receivedName, receivedNetwork, receivedNetworkId, "1");
            }

            loadChatUsers();
        } else {
            // Without extras the user is the sender, and the partner comes from the stored open
            // chats.
            senderEmail = userSettings.getString("currentUserEmail", "");

            // If no open chats are stored, receiverEmail and the other partner fields stay empty
            // strings.
            if (loadChatUsers() > 0) {
                //get first visible
                int tmpVisibleChatIdx = 0;

                // Index 0 is kept when no chat is marked "1", so the first stored chat opens.
                for (int i = 0; i < chatUserVisibilities.size(); i++) {
                    if (chatUserVisibilities.get(i).equals("1")) {
                        tmpVisibleChatIdx = i;
                        break;
                    }
                }

                receiverEmail = chatUserEmails.get(tmpVisibleChatIdx);
                receivedName = chatUserNames.get(tmpVisibleChatIdx);
                receivedNetwork = chatUserNetworks.get(tmpVisibleChatIdx);
                receivedNetworkId = chatUserNetworkIds.get(tmpVisibleChatIdx);
            }
        }

        // The notification that launched the screen is cancelled; the image URL from the same
        // extras feeds getRoundedPhoto.
        if (this.getIntent().hasExtra("notificationId")) {
            notificationId = this.getIntent().getExtras().getInt("notificationId");
            receivedMessage = this.getIntent().getExtras().getString("receivedMessage");
            receivedImageURL = this.getIntent().getExtras().getString("receivedImageURL");

            mNotificationManager.cancel(notificationId);
        }

        myLog(tag, 0, "receivedName = " + receivedName + ", receiverEmail = " + receiverEmail + ", senderEmail = " + senderEmail + ", receivedImageURL = " + receivedImageURL + ", receivedNetwork = " + receivedNetwork + ", receivedNetworkId = " + receivedNetworkId);

        // A partner not yet saved as a close contact is stored with a photo on a background
        // thread; savingEmailContact stays true until the row is written, and Back and Up wait for
        // it.
        if (!db.checkIfCloseContactExistsByEmail(receiverEmail)) {
            savingEmailContact = true;

            myLog(tag, 0, "adding close contact to db, receivedName = " + receivedName + ", receivedNetwork = " + receivedNetwork + ", savingEmailContact = " + savingEmailContact);

            Runnable saveContactToDBRunnable = new Runnable() {
                @Override
                public void run() {
                    //retrieve contact photo

                    String tmpGoogleURLToStore = "";
                    Bitmap tmpContactPhoto = null;

                    // Facebook ids and Google URLs go to the network photo helpers; the Google URL
                    // is also stored with the contact so getRoundedPhoto can reload it in a later
                    // session.
                    if (receivedNetwork.contains("Facebook")) {
                        tmpContactPhoto = getFacebookPicture(receivedNetworkId);
                    } else if (receivedNetwork.contains("Google")) {
                        tmpGoogleURLToStore = receivedImageURL;
                        tmpContactPhoto = getGooglePlusPicture(tmpGoogleURLToStore);
                    } else if (receivedNetwork.contains("Email")) {
                        // For Email partners the device contacts are scanned: one query for all
                        // contacts, then one email query per contact, comparing each address
                        // exactly with receiverEmail.
                        ContentResolver cr = getContentResolver();
                        Cursor cur = cr.query(ContactsContract.Contacts.CONTENT_URI,
                                null, null, null, null);
                        boolean contactFound = false;

                        if (cur.getCount() > 0) {
                            while (cur.moveToNext()) {

                                String id = cur.getString(
                                        cur.getColumnIndex(ContactsContract.Contacts._ID));

                                Cursor cur1 = cr.query(
                                        ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                                        null,
                                        ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?",
                                        new String[]{id}, null);
                                while (cur1.moveToNext()) {
                                    String email = cur1.getString(cur1.getColumnIndex(
                                            ContactsContract.CommonDataKinds.Email.DATA));

                                    if (email.equals(receiverEmail)) {
                                        String photoURI = cur1.getString(cur1.getColumnIndex(
                                                ContactsContract.CommonDataKinds.Email.PHOTO_URI));

                                        tmpContactPhoto = getEmailPicture(photoURI);

                                        contactFound = true;
                                        // The break leaves only the inner email loop; the outer
                                        // scan continues through the remaining contacts, and a
                                        // later contact with the same address would replace the
                                        // photo.
                                        break;
                                    }
                                }

                                cur1.close();
                            }
                        }

                        cur.close();

                        // No matching device contact gives the bundled phone placeholder.
                        if (!contactFound) {
                            myLog(tag, 1, "adding close contact to db from new chat, network = email, name = " + receivedName);
                            //default phone contact picture
                            tmpContactPhoto = BitmapFactory.decodeResource(getResources(),
                            R.drawable.phone_photo);
                        }
                    }

                    // The photo is stored as PNG bytes; PNG is lossless, so the quality argument
                    // of 100 does not change the output.
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();

                    tmpContactPhoto.compress(Bitmap.CompressFormat.PNG, 100, stream);

                    byte[] tmpContactPhotoByteArray = stream.toByteArray();
                    if (!db.isOpen()) {
                        db.open();
                    }
                    // Arguments in order: network id, partner email, name, network, status
                    // "enabled", an empty field, the Google image URL (empty for other networks)
                    // and the PNG bytes.
                    db.addCloseContactToDB(receivedNetworkId, receiverEmail, receivedName, receivedNetwork, "enabled", "", tmpGoogleURLToStore, tmpContactPhotoByteArray);

                    // Closes the wait dialog if Back or Up opened one, before the flag below lets
                    // the waiting thread go on to finish the screen.
                    if (savingEmailContactPD != null) {
                        savingEmailContactPD.dismiss();
                    }

                    savingEmailContact = false;
                }
            };

            new Thread(saveContactToDBRunnable).start();
        }

        String tmpName = receivedName;

        // The title shows the partner name, which is empty when no chat could be chosen.
        actionBar.setTitle(tmpName);

        // The snackbar is built only on API 23 and later, the same condition under which the
        // SecurityException branch below shows it.
        if (Build.VERSION.SDK_INT >= 23) {
            fixLocationSnackbar(findViewById(R.id.chatMasterLayout));
        }

        // getMap returns the map at once from the fragment declared in the layout.
        chatMapViewTmp = ((SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.chatMapView)).getMap();
        chatMapViewTmp.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        chatMapViewTmp.getUiSettings().setCompassEnabled(true);
        chatMapViewTmp.getUiSettings().setRotateGesturesEnabled(false);
        chatMapViewTmp.setTrafficEnabled(true);

        // From Android 6.0, enabling the my-location layer throws SecurityException while location
        // permission is not granted; the snackbar then offers the app's settings screen.
        if (currentApiVersion >= 23) { //android >= 6.0
            try {
                chatMapViewTmp.setMyLocationEnabled(true);
            } catch (SecurityException e) {
                e.printStackTrace();
                //no location permission available, so ask for it
                locationPermissionSnackbar.show();
            }
        } else { //pre-marshmallow
            chatMapViewTmp.setMyLocationEnabled(true);
        }

        // Each tap replaces the single red marker and animates to it over 1500 ms at the current
        // zoom; its snippet tells it apart from the home marker in the click handler.
        chatMapViewTmp.setOnMapClickListener(new GoogleMap.OnMapClickListener() {

            @Override
            public void onMapClick(LatLng latLng) {
                myLog(tag, 0, "onMapClick...");
                if (locationToSend != null) {
                    locationToSend.remove();
                }
                locationToSend = chatMapViewTmp.addMarker(new MarkerOptions()
                        .position(latLng)
                        .icon(BitmapDescriptorFactory
                                .defaultMarker(BitmapDescriptorFactory.HUE_RED))
                        .snippet("chat location"));

                CameraPosition cameraPosition = new CameraPosition.Builder()
                        .target(latLng)
                        .zoom(chatMapViewTmp.getCameraPosition().zoom)
                        .build();

                chatMapViewTmp.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition), 1500, null);
            }
        });

        // Returning true suppresses the map's default marker behaviour, centring and the info
        // window, which happens only for the user's own marker; the home marker opens its info
        // window, and other markers fall through to the default.
        chatMapViewTmp.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {

            @Override
            public boolean onMarkerClick(Marker marker) {
                boolean eventConsumed = false;

                if (locationToSend != null) {
                    if (marker.equals(locationToSend)) {
                        marker.hideInfoWindow();
                        eventConsumed = true;
                    } else {
                        if (marker.getSnippet().contains("home")) {
                            marker.showInfoWindow();
                        }

                    }
                } else {
                    if (marker.getSnippet().contains("home")) {
                        marker.showInfoWindow();
                    }
                }

                return eventConsumed;
            }
        });

        // Home is stored as integer microdegrees: 37983810 becomes 37.98381 after the division by
        // 1E6. A 0 in either value means no home is set.
        int homeLat = userSettings.getInt("homeLat", 0);
        int homeLon = userSettings.getInt("homeLon", 0);

        if ((homeLat != 0) && (homeLon != 0)) {
            String homeMarkerTitle = "";

            if (appLanguage == 1) {
                homeMarkerTitle = getString(R.string.en_homeSweetHome);
            } else if (appLanguage == 2) {
                homeMarkerTitle = getString(R.string.el_homeSweetHome);
            }
            MarkerOptions homeMarkerOptions = new MarkerOptions()
                    .position(new LatLng((double) homeLat / 1E6, (double) homeLon / 1E6))
                    .title(homeMarkerTitle)
                    .snippet("home");

            homeMarkerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.home_marker));

            chatMapViewTmp.addMarker(homeMarkerOptions);

            // Zoom level 12 centres the opening map on home, animated over 1500 ms.
            CameraPosition cameraPosition = new CameraPosition.Builder()
                    .target(new LatLng((double) homeLat / 1E6, (double) homeLon / 1E6))
                    .zoom(12)
                    .build();

            chatMapViewTmp.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition), 1500, null);
        }

        //create custom toast
        toastMsg = new Toast(this);
        // One toast instance, anchored bottom centre 86 dp above the edge and reused by
        // showToastText.
        toastMsg.setGravity(Gravity.BOTTOM | Gravity.CENTER, 0, (int) px86);
        toastMsg.setDuration(Toast.LENGTH_LONG);

        LayoutInflater inflater = getLayoutInflater();
        customToastLayout = inflater.inflate(R.layout.custom_toast,
                (ViewGroup) findViewById(R.id.toast_layout_root));
        toastText = (TextView) customToastLayout.findViewById(R.id.toastText);
        toastMsg.setView(customToastLayout);

        // Only blue, red, green and orange are matched; any other value keeps the default action
        // bar and toast backgrounds.
        appThemeColor = userSettings.getString("appThemeColor", "blue");

        if ((userSettings.getString("appThemeColor", "blue")).equals("blue")) {
            Drawable bGActionBarDrawable = getResources().getDrawable(R.drawable.background_blue);
            actionBar.setBackgroundDrawable(bGActionBarDrawable);
            customToastLayout.setBackgroundResource(R.drawable.rounded_background_blue_toast);
        } else if ((userSettings.getString("appThemeColor", "blue")).equals("red")) {
            Drawable bGActionBarDrawable = getResources().getDrawable(R.drawable.background_red);
            actionBar.setBackgroundDrawable(bGActionBarDrawable);
            customToastLayout.setBackgroundResource(R.drawable.rounded_background_red_toast);
        } else if ((userSettings.getString("appThemeColor", "blue")).equals("green")) {
            Drawable bGActionBarDrawable = getResources().getDrawable(R.drawable.background_green);
            actionBar.setBackgroundDrawable(bGActionBarDrawable);
            customToastLayout.setBackgroundResource(R.drawable.rounded_background_green_toast);
        } else if ((userSettings.getString("appThemeColor", "blue")).equals("orange")) {
            Drawable bGActionBarDrawable = getResources().getDrawable(R.drawable.background_orange);
            actionBar.setBackgroundDrawable(bGActionBarDrawable);
            customToastLayout.setBackgroundResource(R.drawable.rounded_background_orange_toast);
        }

        // Marker info windows are drawn by MarkerInfoWindowAdapter with the app font, theme colour
        // and language.
        chatMapViewTmp.setInfoWindowAdapter(new MarkerInfoWindowAdapter(this, appFonts, appThemeColor, appLanguage));

        chatSendStickerBtn = (FloatingActionButton) findViewById(R.id.chatSendSticker);

        chatShareLocationBtn = (FloatingActionButton) findViewById(R.id.chatShareLocation);
        // Sharing outside the chat needs a dropped marker and a real name; the name is refused
        // when empty or when it still equals the prompt of the current language, and then
        // showShareDialog offers email or SMS.
        chatShareLocationBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (locationToSend == null) {
                    showToastText(getString(R.string.en_chatSelectLocation), getString(R.string.el_chatSelectLocation));
                } else if (chatLocationNameEditTextView.length() == 0) {
                    showToastText(getString(R.string.en_chatWriteLocationName), getString(R.string.el_chatWriteLocationName));
                } else { //map point selected and named
                    if (appLanguage == 1) {
                        if (chatLocationNameEditTextView.getText().toString().equals(getString(R.string.en_chatWriteLocationNameHere))) {
                            showToastText(getString(R.string.en_chatWriteLocationName), getString(R.string.el_chatWriteLocationName));
                            return;
                        }
                    } else if (appLanguage == 2) {
                        if (chatLocationNameEditTextView.getText().toString().equals(getString(R.string.el_chatWriteLocationNameHere))) {
                            showToastText(getString(R.string.en_chatWriteLocationName), getString(R.string.el_chatWriteLocationName));
                            return;
                        }
                    }

                    showShareDialog();
                }
            }
        });

        chatStickersScrollViewTmp = (HorizontalScrollView) findViewById(R.id.chatStickersScrollView);
        chatStickersLayoutTmp = (LinearLayout) findViewById(R.id.chatStickersLayout);

        // Adds one button per entry that fixAllStickers filled; each button keeps its index.
        for (int i = 0; i < stickerNames.size(); i++) {
            addStickerToLayout(i); //i is the index of the sticker
        }

        // Toggles the sticker strip and always closes the map, so only one panel is open at a
        // time.
        chatSendStickerBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (chatMapLayoutTmp.getVisibility() == View.VISIBLE) {
                    chatMapLayoutTmp.setVisibility(View.GONE);
                }

                if (chatStickersScrollViewTmp.getVisibility() == View.VISIBLE) {
                    chatStickersScrollViewTmp.setVisibility(View.GONE);
                } else {
                    chatStickersScrollViewTmp.setVisibility(View.VISIBLE);
                }

            }
        });

        // Sends the dropped location as a chat message; the steps follow the text send below, with
        // the location string as payload.
        chatSendLocationBtn = (FloatingActionButton) findViewById(R.id.chatSendLocation);
        chatSendLocationBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                myLog(tag, 0, "send location");

                LinearLayout.LayoutParams chatDateLayoutParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                chatDateLayoutParams.setMargins((int) px5, (int) px5, (int) px5, (int) px5);
                chatDateLayoutParams.gravity = Gravity.CENTER;

                // The time is formatted as dd/MM/yyyy HH:mm:ss.SSS; its first ten characters are
                // the date, split at the slashes into day, month and year. Calendar months start
                // at 0, hence the minus one, and DAY_OF_WEEK then yields 1 for Sunday through 7
                // for Saturday for getDayName.
                String chatDate = getDate(System.currentTimeMillis(), "dd/MM/yyyy HH:mm:ss.SSS");
                String chatDateSmall = chatDate.substring(0, 10);
                String[] chatDateArray = chatDateSmall.split("/");

                Calendar cal = Calendar.getInstance();
                cal.set(Integer.valueOf(chatDateArray[2]), Integer.valueOf(chatDateArray[1]) - 1, Integer.valueOf(chatDateArray[0]));
                int day = cal.get(Calendar.DAY_OF_WEEK);
                //convert int day to string day
                String dayStr = getDayName(day);

                // A date header is added only when the day differs from that of the last header
                // drawn.
                if (!activeDate.equals(chatDateSmall)) {
                    activeDate = chatDateSmall;

                    TextView chatDateView = new TextView(FindMyFriendsChatReplyActivity.this);
                    chatDateView.setBackgroundResource(R.drawable.rounded_background_white);
                    chatDateView.setTypeface(appFonts, Typeface.BOLD);
                    chatDateView.setLayoutParams(chatDateLayoutParams);
                    chatDateView.setGravity(Gravity.CENTER);
                    chatDateView.setText(dayStr + ", " + activeDate);
                    chatDateView.setTextColor(Color.BLACK);
                    chatDateView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
                    chatDateView.setPadding((int) px5, (int) px5, (int) px5, (int) px5);

                    chatBodyLayoutTmp.addView(chatDateView);
                }


                // Same checks as the share button: a marker, a non-empty name, and a name other
                // than the prompt.
                if (locationToSend == null) {
                    showToastText(getString(R.string.en_chatSelectLocation), getString(R.string.el_chatSelectLocation));
                } else if (chatLocationNameEditTextView.length() == 0) {
                    showToastText(getString(R.string.en_chatWriteLocationName), getString(R.string.el_chatWriteLocationName));
                } else { //map point selected and named
                    if (appLanguage == 1) {
                        if (chatLocationNameEditTextView.getText().toString().equals(getString(R.string.en_chatWriteLocationNameHere))) {
                            showToastText(getString(R.string.en_chatWriteLocationName), getString(R.string.el_chatWriteLocationName));
                            return;
                        }
                    } else if (appLanguage == 2) {
                        if (chatLocationNameEditTextView.getText().toString().equals(getString(R.string.el_chatWriteLocationNameHere))) {
                            showToastText(getString(R.string.en_chatWriteLocationName), getString(R.string.el_chatWriteLocationName));
                            return;
                        }
                    }

                    // While sending, the progress row shows and the map toggle and map are hidden;
                    // the callback below brings the toggle back.
                    chatProgressBarLayoutTmp.setVisibility(View.VISIBLE);
                    chatToggleMapBtn.setVisibility(View.GONE);
                    chatMapLayoutTmp.setVisibility(View.GONE);

                    // Marker positions are read here on the main thread, before the worker starts,
                    // because map objects must be used from the main thread.
                    final double tmpLocationLat = locationToSend.getPosition().latitude;
                    final double tmpLocationLon = locationToSend.getPosition().longitude;

                    //sending happens on a background thread
                    Runnable GCMRunnable = new Runnable() {
                        @Override
                        public void run() {
                            String tmpLocationName = chatLocationNameEditTextView.getText().toString();

                            // An empty name becomes one space, so the part after the last dash is
                            // never empty.
                            if (tmpLocationName.length() == 0) {
                                tmpLocationName = " ";
                            }

                            // The location is sent as one string: the fixed prefix, then
                            // "lat,lon", a dash, then the name. For example, 40.5, 22.9 and "Cafe"
                            // give "com.renvodex.findmyfriends.location-40.5,22.9-Cafe".
                            final String tmpUserMsg = "com.renvodex.findmyfriends.location-" + tmpLocationLat + "," + tmpLocationLon + "-" + tmpLocationName;
                            // Picks which of the user's own profile image URLs travels with the
                            // message: the Google one for Google partners, the Facebook one for
                            // partners whose network is exactly Facebook, and otherwise Facebook
                            // if set, Google if not.
                            String tmpUserImageURL;

                            if (receivedNetwork.contains("Google")) {
                                tmpUserImageURL = userSettings.getString("googlePlusUserImageURL", "");
                            } else if (receivedNetwork.equals("Facebook")) {
                                tmpUserImageURL = userSettings.getString("facebookUserImageURL", "");
                            } else { //from email
                                if (userSettings.getString("facebookUserImageURL", "").length() > 0) { //facebook image preferred if set
                                    tmpUserImageURL = userSettings.getString("facebookUserImageURL", "");
                                } else {
                                    tmpUserImageURL = userSettings.getString("googlePlusUserImageURL", "");
                                }
                            }

                            myLog(tag, 0, "tmpUserImageURL = " + tmpUserImageURL + ", receivedNetwork = " + receivedNetwork);

                            // A positive id. It is sent as messageIdToAck and becomes the view id
                            // of the status icon, which the ack broadcast later looks up.
                            final int newChatId = getRandomId();

                            // sendGCMMsg blocks on the network, which is why it runs on this
                            // worker. Its third and fourth parameters receive the partner's email
                            // and the user's own email.
                            final boolean gcmMsgSent = sendGCMMsg(tmpUserMsg, userName, receiverEmail, senderEmail, "chat", receivedNetwork, tmpUserImageURL, newChatId);

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Only a message the server accepted is stored and drawn; a
                                    // failure shows a toast and saves nothing.
                                    if (gcmMsgSent) {
                                        showToastText(getString(R.string.en_chatLocationSent), getString(R.string.el_chatLocationSent));

                                        if (!db.isOpen()) {
                                            db.open();
                                        }

                                        // Stores the message with the current time; the history
                                        // loader later reads the row back and decides its side by
                                        // comparing column 0 with senderEmail.
                                        db.addChatToDB(senderEmail, receiverEmail, tmpUserMsg, userName, "", receivedNetwork, "", System.currentTimeMillis());

                                        // The row is drawn with newChatId, so it starts with the
                                        // pending icon until the ack arrives.
                                        showSenderChat(tmpUserMsg, getDate(System.currentTimeMillis(), "dd/MM/yyyy HH:mm:ss.SSS"), newChatId);

                                        // Posting the scroll lets the new row be laid out first;
                                        // scrolling at once would stop above it.
                                        chatScrollViewTmp.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                chatScrollViewTmp.fullScroll(View.FOCUS_DOWN);
                                            }
                                        });
                                    } else {

                                        showToastText(getString(R.string.en_gcmMsgSentFailure), getString(R.string.el_gcmMsgSentFailure));
                                    }

                                    // These lines run after success and failure alike, restoring
                                    // the controls for the next attempt.
                                    chatProgressBarLayoutTmp.setVisibility(View.GONE);
                                    chatToggleMapBtn.setVisibility(View.VISIBLE);

                                    chatReplyEditTextView.setText("");
                                    chatReplyEditTextView.clearFocus();
                                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                    imm.hideSoftInputFromWindow(chatReplyEditTextView.getWindowToken(), 0);
                                }
                            });
                        }
                    };

                    new Thread(GCMRunnable).start();
                }
            }
        });

        chatToggleMapBtn = (FloatingActionButton) findViewById(R.id.chatToggleMap);

        chatToggleMapBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A visible progress row means a send is running, and the toggle refuses to act
                // until it ends.
                if (chatProgressBarLayoutTmp.getVisibility() == View.VISIBLE) {
                    showToastText(getString(R.string.en_chatWaitUntilMsgIsSent), getString(R.string.el_chatWaitUntilMsgIsSent));
                } else {
                    if (chatStickersScrollViewTmp.getVisibility() == View.VISIBLE) {
                        chatStickersScrollViewTmp.setVisibility(View.GONE);
                    }

                    //check subscriptionEndDate
                    subscriptionEndDate = userSettings.getString("subscriptionEndDate", "");

                    myLog(tag, 0, "toggle map, subscriptionEndDate = " + subscriptionEndDate);

                    // An empty or unparsable end date throws ParseException, which is only
                    // printed, so the map stays as it was.
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");// will help convert the given String to Date
                    Date strDate = null;

                    try {
                        strDate = sdf.parse(subscriptionEndDate);

                        // The subscription counts as expired only when the date has passed and
                        // checkSubscription is true; the toast text then depends on appIsRunning.
                        if ((System.currentTimeMillis() > strDate.getTime()) && userSettings.getBoolean("checkSubscription", false)) {
                            boolean appIsRunning = userSettings.getBoolean("appIsRunning", false);

                            if (appIsRunning) {
                                showToastText(getString(R.string.en_subscriptionExpiredShort2), getString(R.string.el_subscriptionExpiredShort2));
                            } else {
                                showToastText(getString(R.string.en_subscriptionExpiredShort2c), getString(R.string.el_subscriptionExpiredShort2c));
                            }
                        } else {
                            // Opening the map fills the name field with the language's prompt and
                            // requests focus, which brings up the keyboard.
                            if (chatMapLayoutTmp.getVisibility() == View.GONE) {
                                chatMapLayoutTmp.setVisibility(View.VISIBLE);

                                if (appLanguage == 1) {
                                    chatLocationNameEditTextView.setText(getString(R.string.en_chatWriteLocationNameHere));
                                } else if (appLanguage == 2) {
                                    chatLocationNameEditTextView.setText(getString(R.string.el_chatWriteLocationNameHere));
                                }

                                if (chatLocationNameEditTextView.requestFocus()) { //show keyboard
                                    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                                }

                            } else {
                                chatMapLayoutTmp.setVisibility(View.GONE);
                            }
                        }
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        chatSendMessageBtn = (FloatingActionButton) findViewById(R.id.chatSendMessage);
        chatSendMessageBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Refused while another send keeps the progress row visible.
                if (chatProgressBarLayoutTmp.getVisibility() == View.VISIBLE) {
                    showToastText(getString(R.string.en_chatWaitUntilMsgIsSent), getString(R.string.el_chatWaitUntilMsgIsSent));
                } else {
                    //check subscriptionEndDate
                    subscriptionEndDate = userSettings.getString("subscriptionEndDate", "");

                    myLog(tag, 0, "send message, subscriptionEndDate = " + subscriptionEndDate);

                    // Same date gate as the map toggle: an unparsable date only prints the
                    // exception and nothing is sent.
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");// will help convert the given String to Date
                    Date strDate = null;

                    try {
                        strDate = sdf.parse(subscriptionEndDate);

                        if ((System.currentTimeMillis() > strDate.getTime()) && userSettings.getBoolean("checkSubscription", false)) {
                            boolean appIsRunning = userSettings.getBoolean("appIsRunning", false);

                            if (appIsRunning) {
                                showToastText(getString(R.string.en_subscriptionExpiredShort2), getString(R.string.el_subscriptionExpiredShort2));
                            } else {
                                showToastText(getString(R.string.en_subscriptionExpiredShort2c), getString(R.string.el_subscriptionExpiredShort2c));
                            }
                        } else {

                            // An empty field is refused with a toast before any header is added or
                            // thread started.
                            if (chatReplyEditTextView.getText().toString().length() == 0) {
                                showToastText(getString(R.string.en_chatWriteMessage), getString(R.string.el_chatWriteMessage));
                            } else {

                                LinearLayout.LayoutParams chatDateLayoutParams = new LinearLayout.LayoutParams(
                                        LinearLayout.LayoutParams.WRAP_CONTENT,
                                        LinearLayout.LayoutParams.WRAP_CONTENT);
                                chatDateLayoutParams.setMargins((int) px5, (int) px5, (int) px5, (int) px5);
                                chatDateLayoutParams.gravity = Gravity.CENTER;

                                String chatDate = getDate(System.currentTimeMillis(), "dd/MM/yyyy HH:mm:ss.SSS");
                                String chatDateSmall = chatDate.substring(0, 10);
                                String[] chatDateArray = chatDateSmall.split("/");

                                Calendar cal = Calendar.getInstance();
                                cal.set(Integer.valueOf(chatDateArray[2]), Integer.valueOf(chatDateArray[1]) - 1, Integer.valueOf(chatDateArray[0]));
                                int day = cal.get(Calendar.DAY_OF_WEEK);
                                //convert int day to string day
                                String dayStr = getDayName(day);

                                if (!activeDate.equals(chatDateSmall)) {
                                    activeDate = chatDateSmall;

                                    TextView chatDateView = new TextView(FindMyFriendsChatReplyActivity.this);
                                    chatDateView.setBackgroundResource(R.drawable.rounded_background_white);
                                    chatDateView.setTypeface(appFonts, Typeface.BOLD);
                                    chatDateView.setLayoutParams(chatDateLayoutParams);
                                    chatDateView.setGravity(Gravity.CENTER);
                                    chatDateView.setText(dayStr + ", " + activeDate);
                                    chatDateView.setTextColor(Color.BLACK);
                                    chatDateView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
                                    chatDateView.setPadding((int) px5, (int) px5, (int) px5, (int) px5);

                                    chatBodyLayoutTmp.addView(chatDateView);
                                }

                                myLog(tag, 0, "send message");

                                // Hiding the send button while sending stops a second tap from
                                // starting another send of the same text.
                                chatProgressBarLayoutTmp.setVisibility(View.VISIBLE);
                                chatSendMessageBtn.setVisibility(View.GONE);

                                Runnable GCMRunnable = new Runnable() {
                                    @Override
                                    public void run() {
                                        // The text is read when the worker runs; the field is
                                        // cleared only in the callback after the send.
                                        final String tmpUserMsg = chatReplyEditTextView.getText().toString();

                                        String tmpUserImageURL;

                                        if (receivedNetwork.contains("Google")) {
                                            tmpUserImageURL = userSettings.getString("googlePlusUserImageURL", "");
                                        } else if (receivedNetwork.equals("Facebook")) {
                                            tmpUserImageURL = userSettings.getString("facebookUserImageURL", "");
                                        } else { //from email
                                            if (userSettings.getString("facebookUserImageURL", "").length() > 0) { //facebook image preferred if set
                                                tmpUserImageURL = userSettings.getString("facebookUserImageURL", "");
                                            } else {
                                                tmpUserImageURL = userSettings.getString("googlePlusUserImageURL", "");
                                            }
                                        }

                                        myLog(tag, 0, "tmpUserImageURL = " + tmpUserImageURL + ", receivedNetwork = " + receivedNetwork);

                                        final int newChatId = getRandomId();

                                        // As in the location send, the partner's email fills the
                                        // userId parameter and the user's own email the userEmail
                                        // parameter.
                                        final boolean gcmMsgSent = sendGCMMsg(tmpUserMsg, userName, receiverEmail, senderEmail, "chat", receivedNetwork, tmpUserImageURL, newChatId);

                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (gcmMsgSent) {
                                                    showToastText(getString(R.string.en_gcmMsgSentSuccess), getString(R.string.el_gcmMsgSentSuccess));

                                                    if (!db.isOpen()) {
                                                        db.open();
                                                    }

                                                    db.addChatToDB(senderEmail, receiverEmail, tmpUserMsg, userName, "", receivedNetwork, "", System.currentTimeMillis());

                                                    showSenderChat(tmpUserMsg, getDate(System.currentTimeMillis(), "dd/MM/yyyy HH:mm:ss.SSS"), newChatId);

                                                    chatScrollViewTmp.post(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            chatScrollViewTmp.fullScroll(View.FOCUS_DOWN);
                                                        }
                                                    });
                                                } else {

                                                    showToastText(getString(R.string.en_gcmMsgSentFailure), getString(R.string.el_gcmMsgSentFailure));
                                                }

                                                // The send button and keyboard are restored on both
                                                // success and failure.
                                                chatProgressBarLayoutTmp.setVisibility(View.GONE);
                                                chatSendMessageBtn.setVisibility(View.VISIBLE);

                                                //hide keyboard
                                                chatReplyEditTextView.setText("");
                                                chatReplyEditTextView.clearFocus();
                                                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                                imm.hideSoftInputFromWindow(chatReplyEditTextView.getWindowToken(), 0);
                                            }
                                        });
                                    }
                                };

                                new Thread(GCMRunnable).start();

                            }

                        }
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }

            }
        });

        // Starts the history load and the photo polling. Broadcasts sent before the receiver is
        // registered just below are not delivered to this screen.
        showCurrentChat();

        showNewChatReceiver = new NewChatReceiver();
        // The action string equals NewChatReceiver.ACTION_RESP; broadcasts with it carry both new
        // messages and acks.
        this.registerReceiver(showNewChatReceiver, new IntentFilter("com.renvodex.findmyfriends.FindMyFriendsNewChatService.SHOWNEWCHAT"));

        //subscription check - start - get the subscriptionEndDate
        subscriptionEndDate = userSettings.getString("subscriptionEndDate", "");

        myLog(tag, 0, "chat, subscriptionEndDate = " + subscriptionEndDate);

        // Set when the chat was opened from the widget; only that launch path can show an
        // interstitial ad.
        boolean startedFromWidget = this.getIntent().hasExtra("startedFromWidget");

        myLog(tag, 0, "startedFromWidget = " + startedFromWidget);

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");// will help convert the given String to Date
        Date strDate = null;

        //show an interstitial ad when subscription has expired and the chat was started from the widget
        try {
            // An interstitial is requested only when the end date has passed and the launch came
            // from the widget; checkSubscription is not consulted here.
            strDate = sdf.parse(subscriptionEndDate);

            if ((System.currentTimeMillis() > strDate.getTime()) && startedFromWidget) {

                final InterstitialAd interstitial = new InterstitialAd(this);
                interstitial.setAdUnitId(getString(R.string.chat_interstitial_id));
                AdRequest interstitialRequest = new AdRequest.Builder().build();

                interstitial.loadAd(interstitialRequest);

                //poll until the interstitial is loaded or the activity is destroyed
                Runnable waitForInterstitialRunnable = new Runnable() {

                    @Override
                    public void run() {
                        try {
                            do {
                                // Polls every 500 ms; isLoaded is read on the main thread and
                                // stored in interstitialLoaded for this loop.
                                Thread.sleep(500);

                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        interstitialLoaded = interstitial.isLoaded();
                                    }
                                });
                            } while (!interstitialLoaded && !chatActivityIsDeStroyed);

                            // The ad is shown only if the screen is still alive when loading ends.
                            if (!chatActivityIsDeStroyed) {
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        interstitial.show();
                                    }
                                });
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                };

                new Thread(waitForInterstitialRunnable).start();
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }


        //load banner ad or not, depending on subscription
        try {
            // Banner ads load when the end date has passed, whatever checkSubscription says; an
            // unparsable date hides the banner.
            strDate = sdf.parse(subscriptionEndDate);

            if ((System.currentTimeMillis() > strDate.getTime())) {
                AdRequest adRequest = new AdRequest.Builder().build();

                if (mAdView != null) {
                    mAdView.setEnabled(true);
                    mAdView.setVisibility(View.VISIBLE);
                    mAdView.loadAd(adRequest);
                    // Each time an ad click takes the user out of the app,
                    // FindMyFriendsAdClicksSubscriptionUpdateService is started.
                    mAdView.setAdListener(new AdListener() {
                        @Override
                        public void onAdLeftApplication() {
                            startService(new Intent(FindMyFriendsChatReplyActivity.this, FindMyFriendsAdClicksSubscriptionUpdateService.class));
                        }
                    });
                }
            } else {
                if (mAdView != null) {
                    mAdView.setEnabled(false);
                    mAdView.setVisibility(View.GONE);
                }
            }
        } catch (ParseException e) {
            e.printStackTrace();

            if (mAdView != null) {
                mAdView.setEnabled(false);
                mAdView.setVisibility(View.GONE);
            }
        }
        //subscription check - end
    }
	
	/**
	 * The photo source depends on receivedNetwork. An unmatched network leaves senderPhoto at its
	 * previous value, which is null at first; a null value is not passed to roundedBitmap.
	 */
	public void getRoundedPhoto() {

		// Facebook is matched exactly but Google with contains, so both Google and Google+ reach
		// the second branch.
		if (receivedNetwork.equals("Facebook")) {
			senderPhoto = getFacebookPicture(receivedNetworkId);
		} else if (receivedNetwork.contains("Google")) {
			// The URL from the intent or broadcast comes first; a chat reopened later has none, so
			// the URL stored with the close contact is used.
			if (receivedImageURL.length() > 0) {
				senderPhoto = getGooglePlusPicture(receivedImageURL);
			} else {
				// open db
				if (!db.isOpen()) {
					db.open();
				}
				// get image url from db
				String tmpImageURL = db.getContactImageURL(receiverEmail,
						receivedNetwork);
				if (tmpImageURL.length() > 0) {
					senderPhoto = getGooglePlusPicture(tmpImageURL);
				} else {
					myLog(tag, 1, "google, :-S no photo!");
					// An empty URL makes new URL throw MalformedURLException, whose handler
					// returns the Google placeholder and sets contactPictureReceived to true, so
					// the polling thread stops instead of retrying.
					senderPhoto = getGooglePlusPicture("");
				}
			}
		} else if (receivedNetwork.equals("Phone contacts")) {
			// For phone contacts the network id is the phone number that getPhonePicture looks up.
			senderPhoto = getPhonePicture(receivedNetworkId);
		} else if (receivedNetwork.equals("Email")) {
			senderPhoto = getEmailPictureFromDB(receiverEmail);
		}

		if (senderPhoto != null) {
			roundedSenderPhoto = roundedBitmap(senderPhoto);
		}
	}

	/**
	 * Rebuilds the shown chat from the database. It empties the message area and starts two
	 * threads, one that polls for the partner photo and one that replays the stored messages; the
	 * progress row stays visible until the history thread's last step hides it.
	 */
	public void showCurrentChat() {

		Runnable getPictureRunnable = new Runnable() {
			public void run() {
				// Tries getRoundedPhoto at once and then every 20 seconds until a helper reports a
				// real photo or the screen is destroyed. Each call of showCurrentChat starts
				// another such thread, and they all share contactPictureReceived.
				do {
					try {
						getRoundedPhoto();
						Thread.sleep(20000);
					} catch (InterruptedException e) {
						
						e.printStackTrace();
					}
				} while (!contactPictureReceived && !chatActivityIsDeStroyed);
				
				// The reset lets the next chat's polling loop run again; it happens only while the
				// screen is alive.
				if(chatActivityIsDeStroyed == false){	//only while the chat window is still alive
					contactPictureReceived = false;		//reset to false, for this new chat
				}
				
			}
		};
				
		Runnable getChatsRunnable = new Runnable() {
			public void run() {

				// initialize db cursor to null
				contactChats = null;

				// change unseen chats array value, to zero now that chats have
				// been seen
				for (int i = 0; i < chatUserEmails.size(); i++) {
					// Opening a chat clears its unseen count, so the chooser stops showing a
					// number for it.
					if (chatUserEmails.get(i).equals(receiverEmail)) {
						chatUserUnseenChats.set(i, 0);
						break;
					}
				}

				// open db
				if (!db.isOpen()) {
					db.open();
				}
				// get user chat list from db
				contactChats = db.getContactChats(receiverEmail, senderEmail);

				// A null cursor, or one with no rows, goes straight to the final step that hides
				// the progress row.
				if (contactChats != null) {
					// loop through list of chats
					if (contactChats.moveToFirst()) {

						// create date chat layout parameters - set margins
						final LinearLayout.LayoutParams chatDateLayoutParams = new LinearLayout.LayoutParams(
								LinearLayout.LayoutParams.WRAP_CONTENT,
								LinearLayout.LayoutParams.WRAP_CONTENT);
						chatDateLayoutParams.setMargins((int) px5, (int) px5,
								(int) px5, (int) px5);
						// center chat
						chatDateLayoutParams.gravity = Gravity.CENTER;

						// For each row, in the order returned, a date header and then the message
						// are posted to the main thread; runOnUiThread called from this worker
						// queues them in call order, so each header lands before its day's
						// messages.
						do {
							// get its date
							final String chatDate = getDate(
									Long.valueOf(contactChats.getString(3)),
									"dd/MM/yyyy HH:mm:ss.SSS");

							// show user current date chat
							runOnUiThread(new Runnable() {
								public void run() {
									// get only the date - no time
									String chatDateSmall = chatDate.substring(0, 10);
									// split chat date string
									String[] chatDateArray = chatDateSmall.split("/");
									// get chat date
									Calendar cal = Calendar.getInstance();
									// Same date split as the send handlers, applied to the stored
									// time of the row.
									cal.set(Integer.valueOf(chatDateArray[2]), Integer.valueOf(chatDateArray[1])-1, Integer.valueOf(chatDateArray
											[0]));
									int day = cal.get(Calendar.DAY_OF_WEEK);
									String dayStr = getDayName(day);
									// set, add date chat to chat layout
									if (!activeDate.equals(chatDateSmall)) {
										activeDate = chatDateSmall;
										// add date chat
										TextView chatDateView = new TextView(
												FindMyFriendsChatReplyActivity.this);
										// select background
										chatDateView
												.setBackgroundResource(R.drawable.rounded_background_white);
										chatDateView.setTypeface(appFonts, Typeface.BOLD);
										// assign layout parameters
										chatDateView
												.setLayoutParams(chatDateLayoutParams);
										// center chat
										chatDateView.setGravity(Gravity.CENTER);
										chatDateView.setText(dayStr + ", " + activeDate);
										chatDateView.setTextColor(Color.BLACK);
										chatDateView.setTextSize(
												TypedValue.COMPLEX_UNIT_SP, 18);
										chatDateView.setPadding((int) px5,
												(int) px5, (int) px5, (int) px5);

										// add date chat to layout
										chatBodyLayoutTmp.addView(chatDateView);
									}
								}
							});

							// assign user current chat, based on its sender
							if (contactChats.getString(0).equals(senderEmail)) {
								// History rows pass id 0, so they get no pending icon.
								showSenderChat(contactChats.getString(2), chatDate, 0);
							} else {
								// History rows are not highlighted; only live messages from the
								// receiver pulse.
								showReceivedChat(contactChats.getString(2),
										chatDate, false);
							}
						} while (contactChats.moveToNext());
					}
					contactChats.close();
				}

				// Queued after every row, so scrolling to the bottom and hiding the progress row
				// happen once all history is drawn.
				runOnUiThread(new Runnable() {
					public void run() {
						chatScrollViewTmp.post(new Runnable() {
							public void run() {
								chatScrollViewTmp
										.fullScroll(ScrollView.FOCUS_DOWN);
								chatProgressBarLayoutTmp
										.setVisibility(View.GONE);
								chatSendMessageBtn.setVisibility(View.VISIBLE);
							}
						});
					}
				});

			}
		};

		// clear chat panel, from previous chats
		chatBodyLayoutTmp.removeAllViews();
		
		//attempt to get contact photo
		Thread getPictureThread = new Thread(getPictureRunnable);
		getPictureThread.start();
		
		// hide progress bar
		setProgressBarIndeterminateVisibility(false);
		
		//attempt to get chats from db
		Thread getChatsThread = new Thread(getChatsRunnable);
		getChatsThread.start();
		
		// show progress bar
		chatProgressBarLayoutTmp.setVisibility(View.VISIBLE);
		// This method runs on the main thread, so the history thread's posted steps run only after
		// it returns; the progress row is therefore shown before that thread's last step hides it.
		chatSendMessageBtn.setVisibility(View.GONE);
	}

	// method to add sender chat to chat activity
	public void showSenderChat(final String message, final String date, int newChatId) {

		// Draws one outgoing message, right-aligned, on the main thread: a sticker image, a
		// location name with a green map button, or a green speech bubble, followed by a row with
		// the time and a status icon. A positive newChatId marks a message still waiting for its
		// ack.
		final int tmpNewChatId = newChatId;
		runOnUiThread(new Runnable() {
			public void run() {
				// create locationName layout parameters
				LinearLayout.LayoutParams locationNameTextViewParams = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				// set right aligned
				locationNameTextViewParams.gravity = Gravity.RIGHT;

				// create a chat layout to hold chat items
				LinearLayout.LayoutParams chatLayoutParams = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				// set margins
				chatLayoutParams.setMargins((int) px10, (int) px5, (int) px10,
						(int) px5);

				LinearLayout.LayoutParams textViewParams = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				textViewParams.gravity = Gravity.RIGHT | Gravity.TOP;

				LinearLayout chatLayout = new LinearLayout(
						FindMyFriendsChatReplyActivity.this);
				chatLayout.setLayoutParams(chatLayoutParams);
				chatLayout.setOrientation(LinearLayout.VERTICAL);

				// check if message contains sticker, to show custom sticker
				if (message.contains("com.renvodex.findmyfriends.sticker_icon")) {
					// get sent sticker name
					String tmpReceivedSticker = message.split("-")[1];

					// show sticker
					ImageButton sentSticker = new ImageButton(
							FindMyFriendsChatReplyActivity.this);
					// The sticker name is the text after the first dash; sticker names contain no
					// dash, so it is the whole name, such as sticker_pizza.
					sentSticker.setBackgroundColor(Color.TRANSPARENT);
					sentSticker.setLayoutParams(textViewParams);
					// get sticker drawable id, based on its unique name identifier
					sentSticker
							.setImageResource(getStickerId(tmpReceivedSticker));

					chatLayout.addView(sentSticker);

				} else if (message
						.contains("com.renvodex.findmyfriends.location")) {

					// Location and text rows are limited to 60 percent of the screen width; the
					// gravity set next on the same params object takes effect when the row is laid
					// out.
					chatLayoutParams.width = (int) (screenWidth * .6f);
					chatLayout.setLayoutParams(chatLayoutParams);
					chatLayoutParams.gravity = Gravity.RIGHT;

					// split sent location, to get actual location and its name: only at the dashes after
					// "location" and after the longitude's last digit, so signs and dashes in the name stay
					String[] sep = message.split("(?<=location|\\d)-", 3);
					// get actual location
					final String tmpSentLocation = sep[1];
					// get sent location name
					final String tmpLocationName = sep[2];

					// show location name
					TextView tmpLocationNameTextView = new TextView(
							FindMyFriendsChatReplyActivity.this);
					// Example: a payload ending in location-40.5,-3.7-My-Cafe splits into
					// 40.5,-3.7 and My-Cafe, because the dash after the comma follows no digit and
					// the limit of 3 keeps later dashes in the name.
					tmpLocationNameTextView
							.setLayoutParams(locationNameTextViewParams);
					tmpLocationNameTextView.setTypeface(appFonts, Typeface.BOLD);
					tmpLocationNameTextView.setText(tmpLocationName);
					tmpLocationNameTextView.setTextColor(Color.WHITE);
					tmpLocationNameTextView.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
					tmpLocationNameTextView.setTextSize(
							TypedValue.COMPLEX_UNIT_SP, 16);
					tmpLocationNameTextView.setPadding((int) px5, (int) px5,
							(int) px5, (int) px5);
					tmpLocationNameTextView
							.setBackgroundResource(R.drawable.rounded_background_blue);
					chatLayout.addView(tmpLocationNameTextView);

					// split to get the location coordinates
					final String[] tmpSentLocationCoordinates = tmpSentLocation
							.split(",");

					// green location button
					FloatingActionButton sentLocation = new FloatingActionButton(
							FindMyFriendsChatReplyActivity.this);
					// set colors
					sentLocation.setColorNormal(getResources().getColor(
							R.color.fab_material_green_500));
					sentLocation.setColorPressed(getResources().getColor(
							R.color.fab_material_green_900));
					sentLocation.setBackgroundColor(Color.TRANSPARENT);
					sentLocation.setLayoutParams(textViewParams);
					// set green icon
					sentLocation.setImageResource(R.drawable.checkin_icon_green);
					chatLayout.addView(sentLocation);

					// add action listener
					sentLocation.setOnClickListener(new OnClickListener() {
						public void onClick(View view) {

							// Builds a maps query from the two parsed coordinates; above API 10
							// the name is appended in parentheses as the pin label.
							String format = "http://maps.google.com/maps?q="
									+ Double.valueOf(tmpSentLocationCoordinates[0])
									+ ","
									+ Double.valueOf(tmpSentLocationCoordinates[1]);

							if (Build.VERSION.SDK_INT > 10) {
								// add location name to pin drop
								format += "(" + tmpLocationName + ")";
							}

							// show location on google maps
							Uri uri = Uri.parse(format);
							Intent intent = new Intent(
									android.content.Intent.ACTION_VIEW, uri);
							intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

							// When no app handles the view intent, a toast reports it instead of
							// the exception ending the app.
							try {
								startActivity(intent);
							} catch (ActivityNotFoundException e) {
								myLog(tag, 2, "ACTION_VIEW, ActivityNotFoundException");
								showToastText(getString(R.string.en_noAppFound),
										getString(R.string.el_noAppFound));
							}
						}
					});
				} else {

					// show set max width sender chat textview
					chatLayoutParams.width = (int) (screenWidth * .6f);
					chatLayout.setLayoutParams(chatLayoutParams);
					chatLayoutParams.gravity = Gravity.RIGHT;

					// show next sent chats right aligned
					TextView newSenderChat = new TextView(
							FindMyFriendsChatReplyActivity.this);
					newSenderChat
							.setBackgroundResource(R.drawable.speech_bubble_green);
					newSenderChat.setLayoutParams(textViewParams);
					newSenderChat.setTypeface(appFonts);
					newSenderChat.setText(message);
					newSenderChat.setTextColor(Color.BLACK);
					newSenderChat
							.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
					newSenderChat.setPadding((int) px10, (int) px10, (int) px10,
							(int) px10 * 2);

					chatLayout.addView(newSenderChat);
				}

				// set chat date - right aligned
				LinearLayout.LayoutParams dateLayoutParams = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);

				LinearLayout dateLayout = new LinearLayout(
						FindMyFriendsChatReplyActivity.this);
				dateLayout.setLayoutParams(dateLayoutParams);
				dateLayout.setOrientation(LinearLayout.HORIZONTAL);
				dateLayout.setGravity(Gravity.RIGHT);

				// drop the milliseconds from the date
				String dateTextTmp = date.substring(0, date.length() - 4) + " ";
				
				// Cutting the last four characters drops .SSS, so 14:02:11.123 is shown as
				// 14:02:11 followed by a space.
				TextView newSenderDateChat = new TextView(
						FindMyFriendsChatReplyActivity.this);
				newSenderDateChat.setTypeface(appFonts, Typeface.BOLD_ITALIC);
				newSenderDateChat.setText(dateTextTmp);
				newSenderDateChat.setTextColor(Color.BLACK);
				newSenderDateChat
						.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
				newSenderDateChat.setTextSize(
						TypedValue.COMPLEX_UNIT_SP, 14);
				newSenderDateChat.setPadding((int) px5,
						(int) px5, (int) px5, (int) px5);
				newSenderDateChat.setClickable(true);

				dateLayout.addView(newSenderDateChat);

				// add chat status
				LinearLayout.LayoutParams chatStatusButtonParams = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.MATCH_PARENT);
				chatStatusButtonParams.gravity = Gravity.RIGHT;

				// chat status icon
				final ImageButton chatStatus = new ImageButton(
						FindMyFriendsChatReplyActivity.this);
				chatStatus.setBackgroundColor(Color.TRANSPARENT);
				chatStatus.setLayoutParams(chatStatusButtonParams);
				chatStatus.setPadding((int) px5, (int) px5, 0, (int)px5);

				// if a new chat is just being sent - display a pending icon
				if (tmpNewChatId > 0) {
					// set chat id
					chatStatus.setId(tmpNewChatId);
					// display pending icon
					chatStatus.setImageResource(R.drawable.sending_chat);
					// set chat status tag - set to pending
					chatStatus.setTag("pending");
				}

				// add click listener to chat icon
				chatStatus.setOnClickListener(new OnClickListener() {
					// The tag decides the toast: "pending" until NewChatReceiver sets "received"
					// on ack. History rows have no tag and always report received.
					public void onClick(View arg0) {
						// check if message sending is pending
						if ("pending".equals(chatStatus.getTag())) {
							if (message
									.contains("com.renvodex.findmyfriends.sticker_icon")) {
								showToastText(
										getString(R.string.en_chatStickerPending),
										getString(R.string.el_chatStickerPending));
							} else if (message
									.contains("com.renvodex.findmyfriends.location")) {
								showToastText(
										getString(R.string.en_chatLocationPending),
										getString(R.string.el_chatLocationPending));
							} else {
								showToastText(
										getString(R.string.en_chatMessagePending),
										getString(R.string.el_chatMessagePending));
							}
						} else {
							if (message
									.contains("com.renvodex.findmyfriends.sticker_icon")) {
								showToastText(
										getString(R.string.en_chatStickerReceived),
										getString(R.string.el_chatStickerReceived));
							} else if (message.contains("com.renvodex.findmyfriends.location")) {
								showToastText(getString(R.string.en_chatLocationReceived),
										getString(R.string.el_chatLocationReceived));
								
							} else {
								showToastText(getString(R.string.en_chatMessageReceived),
										getString(R.string.el_chatMessageReceived));
							}
						}
					}
				});

				// The status icon sits after the time in the right-aligned row; its view id is
				// what the ack thread searches for.
				dateLayout.addView(chatStatus);

				chatLayout.addView(dateLayout);

				// set new sender chat
				chatBodyLayoutTmp.addView(chatLayout);
			}
		});
	}

    /**
     * Draws one incoming message, left-aligned, on the main thread: a sticker, an update notice
     * for an unknown sticker name, a location name with a blue map button, or a blue balloon,
     * followed by the time. The message row and the time are added as two separate children of
     * chatBodyLayoutTmp; highlightChat makes the new item pulse once.
     */
    public void showReceivedChat(final String receivedChat, final String receivedDate, final boolean highlightChat) {

        //build the chat views on the UI thread
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                LinearLayout.LayoutParams chatLayoutParams=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
                LinearLayout.LayoutParams textViewParamsLocationName=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
                textViewParamsLocationName.gravity= Gravity.LEFT;
                chatLayoutParams.setMargins((int) px10, (int) px5, (int) px10, (int) px5);

                LinearLayout.LayoutParams textViewParams=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
                LinearLayout.LayoutParams textViewParamsLocation=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);

                LinearLayout.LayoutParams textViewParamsTextView=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
                textViewParamsTextView.setMargins((int) px5,0,0,0);

                //start at the left of the chat layout
                textViewParams.gravity=Gravity.CENTER_VERTICAL|Gravity.LEFT;
                textViewParams.setMargins((int) px10, (int) px5, (int) px10, (int) px5);

                LinearLayout.LayoutParams senderPhotoParams=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                senderPhotoParams.gravity=Gravity.TOP|Gravity.LEFT;

                LinearLayout tmpChatLayout=new LinearLayout(FindMyFriendsChatReplyActivity.this);
                tmpChatLayout.setLayoutParams(chatLayoutParams);
                tmpChatLayout.setOrientation(LinearLayout.VERTICAL);
                tmpChatLayout.setGravity(Gravity.CENTER_VERTICAL|Gravity.LEFT);

                ImageButton senderPhoto = new ImageButton(FindMyFriendsChatReplyActivity.this);
                senderPhoto.setBackgroundColor(Color.TRANSPARENT);
                if(roundedSenderPhoto!=null) {
                    senderPhoto.setImageBitmap(roundedSenderPhoto);
                }
                senderPhoto.setLayoutParams(senderPhotoParams);
                senderPhoto.setVisibility(View.GONE);

                //add in the beginning of the layout
                tmpChatLayout.addView(senderPhoto);

                LinearLayout tmpChatText=new LinearLayout(FindMyFriendsChatReplyActivity.this);
                tmpChatText.setLayoutParams(textViewParams);
                tmpChatText.setOrientation(LinearLayout.VERTICAL);

                ImageButton tmpChatLocationSticker=new ImageButton(FindMyFriendsChatReplyActivity.this);
                FloatingActionButton tmpSenderLocationIcon=new FloatingActionButton(FindMyFriendsChatReplyActivity.this);

                TextView newSenderChatText = new TextView(FindMyFriendsChatReplyActivity.this);
                //check if the chat is a sticker code and get the correct sticker by drawable id
                if(receivedChat.contains("com.renvodex.findmyfriends.sticker_icon")) {

                    //get drawable id of the sent sticker
                    String[] sep = receivedChat.split("-");
                    // -1 stands for no drawable; it remains when the text has no dash or names a
                    // sticker missing from this list.
                    int tmpStickerId=-1;
                    if(sep.length>1) {
                        String tmpStickerCode=sep[1];
                        tmpStickerId=getStickerId(tmpStickerCode);
                    }
                    if(tmpStickerId>=0) {
                        //set chat sticker properties
                        tmpChatLocationSticker.setBackgroundColor(Color.TRANSPARENT);
                        tmpChatLocationSticker.setLayoutParams(textViewParamsTextView);
                        tmpChatLocationSticker.setImageResource(tmpStickerId);

                        tmpChatText.addView(tmpChatLocationSticker);
                    }
                    else {
                        //set chat textView properties
                        newSenderChatText.setBackgroundResource(R.drawable.blue_balloon_left2);
                        newSenderChatText.setLayoutParams(textViewParamsTextView);
                        newSenderChatText.setTypeface(appFonts);

                        //sticker is unknown to this version of the app
                        if (appLanguage == 1) {
                            newSenderChatText.setText(getString(R.string.en_chatUpdateAppToGetSticker));
                        } else if (appLanguage == 2) {
                            newSenderChatText.setText(getString(R.string.el_chatUpdateAppToGetSticker));
                        }

                        newSenderChatText.setTextColor(Color.WHITE);
                        //set textView font size in SP (not DP) so it will take the correct size according on the screen size of the device
                        newSenderChatText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                        newSenderChatText.setPadding((int) px10*2, (int) px10, (int) px10, (int) px10);

                        tmpChatText.addView(newSenderChatText);
                    }
                }
                //received message is a location
                else if (receivedChat.contains("com.renvodex.findmyfriends.location")){
                    //use a set constant width so that the location icon and name will not overlap
                    textViewParams.width=(int)(screenWidth*0.6f);
                    tmpChatText.setLayoutParams(textViewParams);

                    // The expected layout is marker-coordinates-name, split only at the dashes after
                    // "location" and after the longitude's last digit, so minus signs and a name that
                    // contains '-' stay whole. A missing piece becomes "".
                    String[] sep = receivedChat.split("(?<=location|\\d)-", 3);
                    // A payload without dashes gives an empty location, whose split has only one
                    // part, so tapping the map button then does nothing.
                    final String tmpReceivedLocation=(sep.length>1) ? sep[1] : "";
                    final String tmpLocationName=(sep.length>2) ? sep[2] : "";

                    //setup Location name
                    TextView tmpChatLavelText = new TextView(FindMyFriendsChatReplyActivity.this);
                    tmpChatLavelText.setTypeface(appFonts, Typeface.BOLD);
                    tmpChatLavelText.setLayoutParams(textViewParamsLocationName);
                    tmpChatLavelText.setText(tmpLocationName);
                    tmpChatLavelText.setTextColor(Color.WHITE);
                    tmpChatLavelText.setGravity(Gravity.CENTER_VERTICAL);
                    //set textView font size in SP (not DP) so it will take the correct size according on the screen size of the device
                    tmpChatLavelText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                    tmpChatLavelText.setPadding((int) px5, (int) px5, (int) px5, (int) px5);
                    tmpChatLavelText.setBackgroundResource(R.drawable.rounded_background_blue);

                    //add in the beginning of the layout
                    tmpChatText.addView(tmpChatLavelText);

                    //setup Location coordinates
                    final String[] tmpReceivedLocationCoordinates=tmpReceivedLocation.split(",");

                    tmpSenderLocationIcon.setBackgroundColor(Color.TRANSPARENT);
                    //set here layoutParam for the location icon
                    tmpSenderLocationIcon.setLayoutParams(textViewParamsLocation);

                    tmpSenderLocationIcon.setColorNormal(getResources().getColor(R.color.fab_material_blue_500));
                    tmpSenderLocationIcon.setColorPressed(getResources().getColor(R.color.fab_material_blue_900));

                    tmpSenderLocationIcon.setImageResource(R.drawable.checkin_icon_green);

                    tmpChatText.addView(tmpSenderLocationIcon);

                    tmpSenderLocationIcon.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Coordinates that are missing or not numbers end the tap quietly
                            // instead of opening a query that cannot be used.
                            if (tmpReceivedLocationCoordinates.length < 2) {
                                return;
                            }
                            String uri;
                            try {
                                if (Build.VERSION.SDK_INT > 10) {
                                    uri = "http://maps.google.com/maps?q=" + Double.valueOf(tmpReceivedLocationCoordinates[0]) + "," + Double.valueOf(tmpReceivedLocationCoordinates[1]) + "(" + tmpLocationName + ")";
                                } else {
                                    uri = "http://maps.google.com/maps?q=" + Double.valueOf(tmpReceivedLocationCoordinates[0]) + "," + Double.valueOf(tmpReceivedLocationCoordinates[1]);
                                }
                            } catch (NumberFormatException e) {
                                return;
                            }
                            Uri gmmIntentUri = Uri.parse(uri);
                            Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                            mapIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                            try {
                                startActivity(mapIntent);
                            } catch (ActivityNotFoundException e) {
                                myLog(tag, 2, "ACTION_VIEW, ActivityNotFoundException");
                                showToastText(getString(R.string.en_noAppFound), getString(R.string.el_noAppFound));
                            }
                        }
                    });
                }
                else {
                    //use a set constant width for the text message
                    textViewParams.width=(int)(screenWidth*0.6f);
                    tmpChatText.setLayoutParams(textViewParams);

                    //normal text message
                    //set chat textView properties
                    newSenderChatText.setBackgroundResource(R.drawable.blue_balloon_left2);
                    newSenderChatText.setLayoutParams(textViewParamsTextView);
                    newSenderChatText.setTypeface(appFonts);
                    newSenderChatText.setText(receivedChat);
                    newSenderChatText.setTextColor(Color.WHITE);
                    //set textView font size in SP (not DP) so it will take the correct size according on the screen size of the device
                    newSenderChatText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                    newSenderChatText.setPadding((int) px10 * 2, (int) px10, (int) px10, (int) px10);

                    tmpChatText.addView(newSenderChatText);
                }

                TextView newSenderChatDate = new TextView(FindMyFriendsChatReplyActivity.this);
                //set chat textView properties- add trailing spaces to have a small predefined space between the time and the chat edge
                newSenderChatDate.setLayoutParams(textViewParamsTextView);
                newSenderChatDate.setTypeface(appFonts, Typeface.BOLD_ITALIC);
                // Drops .SSS from the time; a string shorter than four characters is shown whole
                // instead of throwing.
                String newSenderChatDateString=(receivedDate.length()>=4) ? receivedDate.substring(0, (receivedDate.length()-4)) : receivedDate;
                newSenderChatDate.setText(newSenderChatDateString+"  ");
                newSenderChatDate.setTextColor(Color.BLACK);
                //set textView font size in SP (not DP) so it will take the correct size according on the screen size of the device
                newSenderChatDate.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                newSenderChatDate.setGravity(Gravity.CENTER_VERTICAL|Gravity.LEFT);
                newSenderChatDate.setPadding((int) px5, 0, (int) px5, (int) px5*3);

                //add in the bottom of the chat body layout
                chatBodyLayoutTmp.addView(tmpChatText);
                chatBodyLayoutTmp.addView(newSenderChatDate);

                //call also the animation effect
                if(highlightChat) {
                    if (receivedChat.contains("com.renvodex.findmyfriends.sticker_icon")) {
                        animateSticker(tmpChatLocationSticker);
                    }
                    else if (receivedChat.contains("com.renvodex.findmyfriends.location")){
                        animateSticker(tmpSenderLocationIcon);
                    }
                    else{
                        animateLinearLayout(tmpChatText);
                    }
                }
            }
        });
	}

	/**
	 * Shows one of the two texts according to appLanguage; with any other language the previous
	 * text is shown again. Nothing is shown once the activity is finishing.
	 */
	public void showToastText(String msgEn, String msgEl) {
		if(appLanguage==1) {
			toastText.setText(msgEn);
		}
		else if(appLanguage==2) {
			toastText.setText(msgEl);
		}

		if(this != null && !isFinishing()) {
			toastMsg.show();
		}
	}

    /**
     * Rebuilds the three action items every time the menu is shown, so a language change shows at
     * once. The item ids are drawable resource ids, which onOptionsItemSelected compares against.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        menu.clear();
        actionBarMenu=menu;

        if (appLanguage == 1) {
            menu.add(0, R.drawable.chat, 0, getString(R.string.en_switchChats)).setIcon(R.drawable.chat);
            MenuItemCompat.setShowAsAction(menu.findItem(R.drawable.chat), MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
            menu.add(0, R.drawable.close_box_red, 1, getString(R.string.en_clearChats)).setIcon(R.drawable.close_box_red);
            MenuItemCompat.setShowAsAction(menu.findItem(R.drawable.close_box_red), MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
            menu.add(0, R.drawable.question1b, 2, getString(R.string.en_settingsHelp)).setIcon(R.drawable.question1b);
            MenuItemCompat.setShowAsAction(menu.findItem(R.drawable.question1b), MenuItemCompat.SHOW_AS_ACTION_WITH_TEXT);
        }
        else if (appLanguage == 2) {
            menu.add(0, R.drawable.chat, 0, getString(R.string.el_switchChats)).setIcon(R.drawable.chat);
            MenuItemCompat.setShowAsAction(menu.findItem(R.drawable.chat), MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
            menu.add(0, R.drawable.close_box_red, 1, getString(R.string.el_clearChats)).setIcon(R.drawable.close_box_red);
            MenuItemCompat.setShowAsAction(menu.findItem(R.drawable.close_box_red), MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
            menu.add(0, R.drawable.question1b, 2, getString(R.string.el_settingsHelp)).setIcon(R.drawable.question1b);
            MenuItemCompat.setShowAsAction(menu.findItem(R.drawable.question1b), MenuItemCompat.SHOW_AS_ACTION_WITH_TEXT);
        }
        return true;
    }

    /**
     * Builds the same three items as onPrepareOptionsMenu, which runs again before each display
     * and replaces them.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.clear();
        actionBarMenu=menu;

        if(appLanguage==1) {
            menu.add(0, R.drawable.chat, 0, getString(R.string.en_switchChats)).setIcon(R.drawable.chat);
            MenuItemCompat.setShowAsAction(menu.findItem(R.drawable.chat), MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
            menu.add(0, R.drawable.close_box_red, 1, getString(R.string.en_clearChats)).setIcon(R.drawable.close_box_red);
            MenuItemCompat.setShowAsAction(menu.findItem(R.drawable.close_box_red), MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
            menu.add(0, R.drawable.question1b, 2, getString(R.string.en_settingsHelp)).setIcon(R.drawable.question1b);
            MenuItemCompat.setShowAsAction(menu.findItem(R.drawable.question1b), MenuItemCompat.SHOW_AS_ACTION_WITH_TEXT);
        }
        else if(appLanguage==2) {
            menu.add(0, R.drawable.chat, 0, getString(R.string.el_switchChats)).setIcon(R.drawable.chat);
            MenuItemCompat.setShowAsAction(menu.findItem(R.drawable.chat), MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
            menu.add(0, R.drawable.close_box_red, 1, getString(R.string.el_clearChats)).setIcon(R.drawable.close_box_red);
            MenuItemCompat.setShowAsAction(menu.findItem(R.drawable.close_box_red), MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
            menu.add(0, R.drawable.question1b, 2, getString(R.string.el_settingsHelp)).setIcon(R.drawable.question1b);
            MenuItemCompat.setShowAsAction(menu.findItem(R.drawable.question1b), MenuItemCompat.SHOW_AS_ACTION_WITH_TEXT);
        }
        return true;
    }

    /**
     * Writes the in-memory open chats back as the whole table: every row is deleted first, then
     * one row per index is inserted with email, name, network, network id and visibility. Unseen
     * counts are not written. Called from onDestroy.
     */
    public void storeChatUsers() {
        if(db.isOpen()==false) {
            db.open();
        }
        //delete all and then store again
        db.deleteAllOpenedChats();

        //for all chats add all users participated in this chat
        for(int i=0; i<chatUserEmails.size(); i++){
            //add user to DB
            db.addOpenedChatToDB(chatUserEmails.get(i),chatUserNames.get(i),chatUserNetworks.get(i),chatUserNetworkIds.get(i),chatUserVisibilities.get(i));
        }
    }

    /**
     * Replaces the six parallel lists with the rows of the opened-chats table and returns the row
     * count, or 0 when the cursor is null. It touches chatReplyEditTextView first, so it must not
     * run before that field is assigned.
     */
    public int loadChatUsers() {
        chatReplyEditTextView.clearFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(chatReplyEditTextView.getWindowToken(), 0);

        //load chat users
        chatUserEmails.clear();
        chatUserNames.clear();
        chatUserNetworks.clear();
        chatUserNetworkIds.clear();
        chatUserVisibilities.clear();
        chatUserUnseenChats.clear();

        if(db.isOpen()==false) {
            db.open();
        }

        Cursor usersCursor = db.getOpenedChats();
        int openedChatsCount=0;
        if(usersCursor!=null) {
            if (usersCursor.moveToFirst()) {
                // Walks exactly getCount rows from the first, reading columns 0 to 4; unseen
                // counts start at 0.
                for (int i = 0; i < usersCursor.getCount(); i++) {
                    chatUserEmails.add(usersCursor.getString(0));
                    chatUserNames.add(usersCursor.getString(1));
                    chatUserNetworks.add(usersCursor.getString(2));
                    chatUserNetworkIds.add(usersCursor.getString(3));
                    chatUserVisibilities.add(usersCursor.getString(4));
                    chatUserUnseenChats.add(0);
                    usersCursor.moveToNext();
                }
            }
            openedChatsCount=usersCursor.getCount();
            usersCursor.close();
        }

        return openedChatsCount;
    }

    /**
     * Shows a non-cancelable list of open chats with round photos, with unseen counts added to
     * names. Picking another partner replaces all current-partner fields, marks only that entry
     * visible and reloads the history through showCurrentChat.
     */
    public void showAvailableChats() {
        chatReplyEditTextView.clearFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(
                Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(chatReplyEditTextView.getWindowToken(), 0);
        String availableChats[] = chatUserNames.toArray(new String[chatUserNames.size()]);
        Bitmap availableNamesBitmaps[] = new Bitmap[chatUserNames.size()];
        int currentChatIdx = 0;
        for (int i = 0; i < chatUserEmails.size(); i++) {
            if (chatUserEmails.get(i).equals(receiverEmail)) {
                currentChatIdx = i;
                break;
            }
        }
        // A chat with unseen messages gets a suffix with the count and CHAT_SYMBOL in parentheses,
        // such as (3 followed by the symbol.
        for (int i = 0; i < availableChats.length; i++) {
            if (chatUserUnseenChats.get(i) > 0) {
                availableChats[i] = availableChats[i] + " (" + String.valueOf(chatUserUnseenChats.get(i)) + " " + CHAT_SYMBOL + ")";
            }
            Bitmap tmpContactPhoto;
            if (!db.isOpen()) {
                db.open();
            }
            // A stored photo is preferred; without one, Facebook and Google+ partners get their
            // network placeholder.
            tmpContactPhoto = db.getCloseContactPhoto(chatUserEmails.get(i));
            if (tmpContactPhoto != null) {
                tmpContactPhoto = roundedBitmap(tmpContactPhoto);
            } else {
                if (chatUserNetworks.get(i).equals("Facebook")) {
                    tmpContactPhoto = BitmapFactory.decodeResource(getResources(),
                            R.drawable.facebook_photo);
                    tmpContactPhoto = roundedBitmap(tmpContactPhoto);
                } else if (chatUserNetworks.get(i).contains("Google+")) {
                    tmpContactPhoto = BitmapFactory.decodeResource(getResources(),
                            R.drawable.google_plus_big);
                    tmpContactPhoto = roundedBitmap(tmpContactPhoto);
                }
            }
            // Row icons follow the density values: 64, 96 or 128 px, or 160 for any other density.
            if (densityDpi == DisplayMetrics.DENSITY_LOW) {
                availableNamesBitmaps[i] = cropBitmapFromCenter(64, tmpContactPhoto);
            } else if (densityDpi == DisplayMetrics.DENSITY_MEDIUM) {
                availableNamesBitmaps[i] = cropBitmapFromCenter(96, tmpContactPhoto);
            } else if (densityDpi == DisplayMetrics.DENSITY_HIGH) {
                availableNamesBitmaps[i] = cropBitmapFromCenter(128, tmpContactPhoto);
            } else {
                availableNamesBitmaps[i] = cropBitmapFromCenter(160, tmpContactPhoto);
            }
        }

        final MyChatContactsAdapter contactsAdapter = new MyChatContactsAdapter(this,
                R.layout.bg_contacts_listrow_custom_dialog, availableChats,
                availableNamesBitmaps);

        final Dialog availableChatUsers = new Dialog(this);
        availableChatUsers.requestWindowFeature(Window.FEATURE_NO_TITLE);
        availableChatUsers.setContentView(R.layout.custom_dialog_listview_layout);
        // Not cancelable, and all buttons are hidden below, so while the screen is up the dialog
        // closes only through a row tap.
        availableChatUsers.setCancelable(false);

        String title = "";
        if (appLanguage == 1) {
            title = getString(R.string.en_switchChats);
        } else if (appLanguage == 2) {
            title = getString(R.string.el_switchChats);
        }

        ImageView topImageView = (ImageView) availableChatUsers.findViewById(R.id.customDialogTopImage);
        topImageView.setImageResource(R.drawable.chat);

        TextView dialogTextView = (TextView) availableChatUsers.findViewById(R.id.customDialogTitle);
        dialogTextView.setText(title);

        ListView availableusersList = (ListView) availableChatUsers.findViewById(R.id.customDialogListView);
        availableusersList.setAdapter(contactsAdapter);

        availableusersList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                final int selectedPosition = position;
                availableChatUsers.dismiss();
                // Tapping the current partner only closes the dialog.
                if (!chatUserEmails.get(selectedPosition).equals(receiverEmail)) {
                    // Clearing activeDate makes the reloaded history start with a date header.
                    activeDate = "";
                    receiverEmail = chatUserEmails.get(selectedPosition);
                    receivedNetworkId = chatUserNetworkIds.get(selectedPosition);
                    receivedName = chatUserNames.get(selectedPosition);
                    receivedNetwork = chatUserNetworks.get(selectedPosition);
                    chatUserUnseenChats.set(selectedPosition, 0);
                    // Dropping the photo and image URL makes getRoundedPhoto look up the new
                    // partner instead of reusing the old one.
                    roundedSenderPhoto = null;
                    receivedImageURL = "";

                    myLog(tag, 0, "Dialog: receivedName = " + receivedName +
                            ", receiverEmail = " + receiverEmail +
                            ", receivedNetworkId = " + receivedNetworkId +
                            ", receivedNetwork = " + receivedNetwork);

                    String tmpName = receivedName;
                    actionBar.setTitle(tmpName);
                    actionBar.setIcon(R.drawable.send_gcm_callout);

                    // Exactly one entry becomes "1"; once storeChatUsers saves it, a later launch
                    // without extras reopens this chat.
                    for (int i = 0; i < chatUserEmails.size(); i++) {
                        if (i != selectedPosition) {
                            chatUserVisibilities.set(i, "0");
                        } else {
                            chatUserVisibilities.set(i, "1");
                        }
                    }

                    showCurrentChat();
                }
            }

        });

        // While the dialog is up, the title shows the current chat's label, including any unseen
        // count.
        if (availableChats.length > 0) {
            actionBar.setTitle(availableChats[currentChatIdx]);
        }

        TextView button1 = (TextView) availableChatUsers.findViewById(R.id.customDialogPositiveBtn);
        button1.setVisibility(View.GONE);
        TextView button2 = (TextView) availableChatUsers.findViewById(R.id.customDialogNeutralBtn);
        button2.setVisibility(View.GONE);
        TextView button3 = (TextView) availableChatUsers.findViewById(R.id.customDialogNegativeBtn);
        button3.setVisibility(View.GONE);
        View separatorView = (View) availableChatUsers.findViewById(R.id.customDialogSeparatorView);
        separatorView.setVisibility(View.GONE);

        // isDestroyed exists only from API 17, hence the version check before calling it.
        if (this != null && !this.isFinishing()) {
            if (Build.VERSION.SDK_INT >= 17) {
                if (!this.isDestroyed()) {
                    availableChatUsers.show();
                }
            } else {
                availableChatUsers.show();
            }
        }
    }

    /**
     * Up behaves like Back. If a contact save is running, a worker shows the wait dialog and waits
     * for it, then the screen finishes on the main thread; otherwise it finishes at once with a
     * slide transition.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            if (savingEmailContact) {
                Runnable saveDataRunnable = new Runnable() {

                    @Override
                    public void run() {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                createAndShowPD();
                            }
                        });

                        // wait until the contact has been saved
                        while (savingEmailContact) {
                        }

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The lock-screen overrides are released before finishing so the
                                // keyguard comes back.
                                if (lockedScreen) {
                                    keyguardLock.reenableKeyguard();
                                    wl.release();
                                }
                                chatReplyEditTextView.clearFocus();
                                InputMethodManager imm = (InputMethodManager) getSystemService(
                                        Context.INPUT_METHOD_SERVICE);
                                imm.hideSoftInputFromWindow(chatReplyEditTextView.getWindowToken(), 0);
                                finish();
                                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
                            }
                        });
                    }
                };
                Thread t = new Thread(saveDataRunnable);
                t.start();
            } else {
                if (lockedScreen) {
                    keyguardLock.reenableKeyguard();
                    wl.release();
                }
                chatReplyEditTextView.clearFocus();
                InputMethodManager imm = (InputMethodManager) getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(chatReplyEditTextView.getWindowToken(), 0);
                finish();
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
            }
        } else if (item.getItemId() == R.drawable.chat) {
            showAvailableChats();
        } else if (item.getItemId() == R.drawable.close_box_red) {
            // Clear history asks for confirmation, then deletes the stored messages between the
            // user and the partner and drops the partner from the open chats.
            final Dialog clearChatDialog = new Dialog(this);
            clearChatDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            clearChatDialog.setContentView(R.layout.custom_dialog_title_only);

            ImageView topImageView = (ImageView) clearChatDialog.findViewById(R.id.customDialogTopImage);
            topImageView.setImageResource(R.drawable.close_box_red);

            String title = "";
            String positive = "";
            String negative = "";
            if (appLanguage == 1) {
                positive = getString(R.string.en_yes);
                negative = getString(R.string.en_no);
                title = getString(R.string.en_chatClearHistory);
            } else if (appLanguage == 2) {
                positive = getString(R.string.el_yes);
                negative = getString(R.string.el_no);
                title = getString(R.string.el_chatClearHistory);
            }


            TextView dialogTextView = (TextView) clearChatDialog.findViewById(R.id.customDialogTitle);
            dialogTextView.setText(title);
            TextView positiveBtn = (TextView) clearChatDialog.findViewById(R.id.customDialogPositiveBtn);
            positiveBtn.setText(positive.toUpperCase());
            positiveBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    myLog(tag, 0, "customDialogPositiveBtn button");
                    clearChatDialog.dismiss();
                    if (!db.isOpen()) {
                        db.open();
                    }
                    db.deleteContactChats(senderEmail, receiverEmail);
                    chatBodyLayoutTmp.removeAllViews();
                    // The partner is removed at the same index from all six lists, which keeps
                    // them aligned.
                    int tmpFriendIdx = chatUserEmails.indexOf(receiverEmail);
                    chatUserEmails.remove(tmpFriendIdx);
                    chatUserNames.remove(tmpFriendIdx);
                    chatUserNetworks.remove(tmpFriendIdx);
                    chatUserNetworkIds.remove(tmpFriendIdx);
                    chatUserVisibilities.remove(tmpFriendIdx);
                    chatUserUnseenChats.remove(tmpFriendIdx);
                    if (appLanguage == 1) {
                        actionBar.setTitle(getString(R.string.en_noOpenChat));
                    } else if (appLanguage == 2) {
                        actionBar.setTitle(getString(R.string.el_noOpenChat));
                    }
                    // With no chats left the screen closes; otherwise the chooser opens, and since
                    // it cannot be cancelled the user must pick another chat.
                    if (chatUserEmails.size() == 0) {
                        if (lockedScreen) {
                            keyguardLock.reenableKeyguard();
                            wl.release();
                        }
                        finish();
                    } else {
                        showAvailableChats();
                    }
                }
            });
            TextView negativeBtn = (TextView) clearChatDialog.findViewById(R.id.customDialogNegativeBtn);
            negativeBtn.setText(negative.toUpperCase());
            negativeBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    myLog(tag, 0, "customDialogNegativeBtn button");
                    clearChatDialog.dismiss();
                }
            });
            TextView neutralBtn = (TextView) clearChatDialog.findViewById(R.id.customDialogNeutralBtn);
            // INVISIBLE rather than GONE keeps the neutral button's space, so the other two keep
            // their places.
            neutralBtn.setVisibility(View.INVISIBLE);
            showMyDialog(this, clearChatDialog);
        } else if (item.getItemId() == R.drawable.question1b) {
            // The help item opens the help page in a browser.
            Intent browserIntent = new Intent("android.intent.action.VIEW", Uri.parse(
                    "http://app-help.example/?p=5359"));
            startActivity(browserIntent);
        }
        return true;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onRestart() {
        super.onRestart();
    }

    /**
     * Resumes the banner and checks the subscription again each time the screen returns.
     */
    @Override
    public void onResume() {
        if (mAdView != null) {
            mAdView.resume();
        }
        super.onResume();
        myLog(tag, 0, "onResume()");
        updateAdViews();
    }

    /**
     * Hides the banner when the stored end date is today or later, so a renewal made while paused
     * removes ads; it never shows the banner, and an empty or unparsable date leaves it as it was.
     */
    public void updateAdViews() {
        subscriptionEndDate = userSettings.getString("subscriptionEndDate", "");
        myLog(tag, 0, "updateAdViews, subscriptionEndDate = " + subscriptionEndDate);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        try {
            if (sdf.parse(subscriptionEndDate).getTime() >= System.currentTimeMillis()) {
                if (mAdView != null) {
                    mAdView.setEnabled(false);
                    mAdView.setVisibility(View.GONE);
                }
            }
        } catch (ParseException e) {
            myLog(tag, 2, "ParseException");
            e.printStackTrace();
        }
    }

    /**
     * Pauses the banner. The ongoing notification is cancelled only when the screen is finishing,
     * so leaving with Home keeps it as the way back.
     */
    @Override
    public void onPause() {
        if (mAdView != null) {
            mAdView.pause();
        }
        super.onPause();
        myLog(tag, 0, "onPause()");
        if (isFinishing()) {
            mNotificationManager.cancel(chatActivityNotificationId);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Teardown order: the banner is destroyed, the open chats are written back, the static flag
     * stops the photo and ad polling threads, the receiver is unregistered and chatActivityRunning
     * is cleared.
     */
    @Override
    public void onDestroy() {
        if (mAdView != null) {
            mAdView.destroy();
        }
        super.onDestroy();
        storeChatUsers();
        chatActivityIsDeStroyed = true;
        unregisterReceiver(showNewChatReceiver);
        userSettingsEditor.putBoolean("chatActivityRunning", false);
        userSettingsEditor.commit();
    }

    /**
     * Formats epoch milliseconds in the device's default time zone. A new formatter per call lets
     * worker threads call this at the same time, since SimpleDateFormat instances hold mutable
     * state; every caller passes dd/MM/yyyy HH:mm:ss.SSS, whose fixed width the substring calls
     * rely on.
     */
    public String getDate(long milliSeconds, String dateFormat) {
        // Create a DateFormatter object for displaying date in specified
        // format.
        SimpleDateFormat formatter = new SimpleDateFormat(dateFormat);

        // Create a calendar object that will convert the date and time value in
        // milliseconds to date.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(milliSeconds);
        return formatter.format(calendar.getTime());
    }

    /**
     * Asks the app server to relay a message by GCM with one blocking HTTP GET. It returns true
     * when the reply's error field is anything but "-1". Every listed exception is logged and
     * yields false, so callers learn only success or failure; it must run off the main thread.
     */
    public boolean sendGCMMsg(String userMsg, String name, String userNetworkId, String email, String action, String network, String imageURL, int newChatId)
    {
        boolean success = false;
        // Google+ is sent as Google, so the sender-id branch below covers it too.
        if(network.equals("Google+"))
        {
            network = "Google";
        }
        String[] friendData = new String[1];
        // Uri.Builder percent-encodes each query value, so message text with spaces, ampersands or
        // non-Latin letters arrives intact.
        Uri.Builder b = Uri.parse(finalAppDomain).buildUpon();
        b.path("/findmyfriends/v" + appVersionString + "/send_msg_to_gcm.php");
        b.appendQueryParameter("userMsg", userMsg);
        b.appendQueryParameter("userName", name);
        b.appendQueryParameter("userId", userNetworkId);
        b.appendQueryParameter("userEmail", email);
        b.appendQueryParameter("action", action);
        b.appendQueryParameter("network", network);
        // The user's own id on the same network comes from preferences; a network matching none of
        // the five names sends no senderNetworkId.
        if(network.equals("Facebook"))
        {
            b.appendQueryParameter("senderNetworkId", userSettings.getString("facebookUserId", ""));
        }
        else if(network.equals("Google"))
        {
            b.appendQueryParameter("senderNetworkId", userSettings.getString("googlePlusUserId", ""));
        }
        else if(network.equals("Phone contacts"))
        {
            b.appendQueryParameter("senderNetworkId", userSettings.getString("phoneUserId", ""));
        }
        else if(network.equals("LinkedIn"))
        {
            b.appendQueryParameter("senderNetworkId", userSettings.getString("linkedInUserId", ""));
        }
        else if(network.equals("Email"))
        {
            b.appendQueryParameter("senderNetworkId", userSettings.getString("currentUserEmail", ""));
        }
        b.appendQueryParameter("imageURL", imageURL);
        // The positive random id travels with the message and comes back in an ack broadcast as
        // chatIdAcked; messageAcked starts at 0.
        b.appendQueryParameter("messageIdToAck", String.valueOf(newChatId));
        b.appendQueryParameter("messageAcked", "0");
        String urlParams = b.build().toString();
        HttpGet request = new HttpGet(urlParams);
        try
        {
            // The credentials apply because the request host and port 443 match the scope set in
            // onCreate.
            HttpResponse responseGet = mainHttpClientForUpload.execute(request);
            BufferedReader rd = new BufferedReader(new InputStreamReader(responseGet.getEntity().getContent()));
            // Only the first line of the body is parsed as the JSON reply.
            String responseLine = rd.readLine();
            responseGet.getEntity();
            // Consumes the body so the client can reuse its connection for the next request,
            // also when the line does not parse.
            responseGet.getEntity().consumeContent();
            // For example {"error":"-1"} gives false and {"error":"0"} gives true; a reply without
            // the field throws JSONException, and an empty body also ends in a catch below, both
            // giving false.
            JSONObject jsonObject = new JSONObject(responseLine);
            friendData[0] = jsonObject.getString("error");
            myLog(tag, 0, "friendData[0] = " + friendData[0]);
            if(!friendData[0].equals("-1"))
            {
                success = true;
            }
        }
        catch(ClientProtocolException cpe)
        {
            myLog(tag, 2, "sendGCMMsg, ClientProtocolException");
            cpe.printStackTrace();
        }
        catch(ConnectTimeoutException cte)
        {
            myLog(tag, 2, "sendGCMMsg, ConnectTimeoutException");
            cte.printStackTrace();
        }
        catch(SocketTimeoutException ste)
        {
            myLog(tag, 2, "sendGCMMsg, SocketTimeoutException");
            ste.printStackTrace();
        }
        catch(IOException ioe)
        {
            myLog(tag, 2, "sendGCMMsg, IOException");
            ioe.printStackTrace();
        }
        catch(IllegalArgumentException iae)
        {
            myLog(tag, 2, "sendGCMMsg, IllegalArgumentException");
            iae.printStackTrace();
        }
        catch(JSONException je)
        {
            myLog(tag, 2, "sendGCMMsg, JSONException");
            je.printStackTrace();
        }
        catch(NullPointerException npe)
        {
            myLog(tag, 2, "sendGCMMsg, NullPointerException");
            npe.printStackTrace();
        }
        catch(IllegalStateException ise)
        {
            myLog(tag, 2, "sendGCMMsg, IllegalStateException");
            ise.printStackTrace();
        }
        return success;
    }

    /**
     * Back never calls the default handler; it finishes the screen itself with the slide-out
     * transition, after waiting for any running contact save just as the Up item does.
     */
    @Override
    public void onBackPressed()
    {
        myLog(tag, 0, "onBackPressed...");
        if(savingEmailContact)
        {
            if(savingEmailContact == true)
            {
                Runnable saveDataRunnable = new Runnable()
                {
                    // Runs on a background thread and waits until the contact has been saved
                    @Override
                    public void run()
                    {
                        runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                createAndShowPD();
                            }
                        });
                        while(savingEmailContact == true)
                        {
                        }
                        runOnUiThread(new Runnable(){public void run(){
                            if(lockedScreen == true)
                            {
                                keyguardLock.reenableKeyguard();
                                wl.release();
                            }
                            chatReplyEditTextView.clearFocus();
                            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(chatReplyEditTextView.getWindowToken(), 0);
                            finish();
                            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
                        }});
                    }
                };
                Thread t = new Thread(saveDataRunnable);
                t.start();
            }
        }
        else
        {
            if(lockedScreen == true)
            {
                keyguardLock.reenableKeyguard();
                wl.release();
            }
            chatReplyEditTextView.clearFocus();
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(chatReplyEditTextView.getWindowToken(), 0);
            finish();
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        }
    }

    /**
     * Every failure while loading the keystore or building the factory is rethrown as
     * AssertionError, so onCreate cannot go on without https support; host names must match the
     * certificate strictly.
     */
    private SSLSocketFactory newSslSocketFactory()
    {
        try
        {
            // Get an instance of the Bouncy Castle KeyStore format
            KeyStore trusted = KeyStore.getInstance("BKS");
            // Get the raw resource, which contains the keystore with
            // the trusted certificates
            InputStream in = getResources().openRawResource(R.raw.fmfkeystore2045);
            try
            {
                // Initialize the keystore with the provided trusted certificates
                // Also provide the password of the keystore
                trusted.load(in, "KEYSTORE_PASSWORD".toCharArray());
            }
            finally
            {
                // The finally closes the resource stream whether or not loading succeeded.
                in.close();
            }
            // Pass the keystore to the SSLSocketFactory. The factory is responsible
            // for the verification of the server certificate.
            SSLSocketFactory sf = new SSLSocketFactory(trusted);
            // Hostname verification from certificate
            sf.setHostnameVerifier(SSLSocketFactory.STRICT_HOSTNAME_VERIFIER);
            return sf;
        }
        catch(Exception e)
        {
            throw new AssertionError(e);
        }
    }

    /**
     * Returns true when Wi-Fi or mobile data is connected; any NullPointerException while checking
     * makes it return false.
     */
    public boolean checkInternetConnection()
    {
        boolean internetAvailable = false;
        try
        {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(getApplicationContext().CONNECTIVITY_SERVICE);
            NetworkInfo networkInfoWifi = cm.getNetworkInfo(cm.TYPE_WIFI);
            NetworkInfo networkInfoMobile = cm.getNetworkInfo(cm.TYPE_MOBILE);
            if(networkInfoWifi.isAvailable() == true || networkInfoMobile.isAvailable() == true)
            {
                if(networkInfoWifi.isConnected() == true || networkInfoMobile.isConnected() == true)
                {
                    internetAvailable = true;
                }
                else
                {
                    myLog(tag, 2, "no internet available 2");
                }
            }
            else
            {
                myLog(tag, 2, "no internet available 1");
            }
        }
        catch(NullPointerException npe)
        {
            myLog(tag, 2, "no internet available 3");
        }
        return internetAvailable;
    }

    /**
     * Downloads the Graph API profile picture at a size set by density (64, 96, 128 or 160 px),
     * crops it square and sets contactPictureReceived to true. A bad URL, an I/O error or a failed
     * decode, which shows up as NullPointerException in cropBitmapFromCenter, gives the Facebook
     * placeholder and false.
     */
    public Bitmap getFacebookPicture(String userId)
    {
        Bitmap mIcon1b = null;
        try
        {
            Bitmap mIcon1 = null;
            if(densityDpi == 120)
            {
                URL img_value = new URL("https://graph.facebook.com/v2.6/" + userId + "/picture?width=64&height=64");
                mIcon1 = decodeStreamAndClose(img_value);
                mIcon1b = cropBitmapFromCenter(64, mIcon1);
            }
            else if(densityDpi == 160)
            {
                URL img_value = new URL("https://graph.facebook.com/v2.6/" + userId + "/picture?width=96&height=96");
                mIcon1 = decodeStreamAndClose(img_value);
                mIcon1b = cropBitmapFromCenter(96, mIcon1);
            }
            else if(densityDpi == 240)
            {
                URL img_value = new URL("https://graph.facebook.com/v2.6/" + userId + "/picture?width=128&height=128");
                mIcon1 = decodeStreamAndClose(img_value);
                mIcon1b = cropBitmapFromCenter(128, mIcon1);
            }
            else
            {
                URL img_value = new URL("https://graph.facebook.com/v2.6/" + userId + "/picture?width=160&height=160");
                mIcon1 = decodeStreamAndClose(img_value);
                mIcon1b = cropBitmapFromCenter(160, mIcon1);
            }
            contactPictureReceived = true;
        }
        catch(MalformedURLException mue)
        {
            myLog(tag, 2, "getFacebookPicture, MalformedURLException");
            mue.printStackTrace();
            contactPictureReceived = false;
            mIcon1b = BitmapFactory.decodeResource(getResources(), R.drawable.facebook_photo);
        }
        catch(IOException ioe)
        {
            myLog(tag, 2, "getFacebookPicture, IOException");
            ioe.printStackTrace();
            contactPictureReceived = false;
            mIcon1b = BitmapFactory.decodeResource(getResources(), R.drawable.facebook_photo);
        }
        catch(NullPointerException npe)
        {
            npe.printStackTrace();
            myLog(tag, 2, "getFacebookPicture, NullPointerException");
            contactPictureReceived = false;
            mIcon1b = BitmapFactory.decodeResource(getResources(), R.drawable.facebook_photo);
        }
        return mIcon1b;
    }

    /**
     * Decodes the whole response stream and closes it even when decoding throws; a body that is
     * not an image decodes to null.
     */
    static Bitmap decodeStreamAndClose(URL url) throws IOException
    {
        InputStream in = url.openConnection().getInputStream();
        try
        {
            return BitmapFactory.decodeStream(in);
        }
        finally
        {
            in.close();
        }
    }

    /**
     * Fetches a Google profile photo in two requests: a GET to test the URL, where 404 gives the
     * placeholder, then a second request for a resized copy. It sets contactPictureReceived true
     * on success and also for a malformed URL, and false on 404, I/O or decode failures.
     */
    public Bitmap getGooglePlusPicture(String tmpImageURL)
    {
        Bitmap googleScaledPhoto;
        try
        {
            URL url = new URL(tmpImageURL);
            HttpURLConnection huc = (HttpURLConnection) url.openConnection();
            huc.setRequestMethod("GET");
            huc.connect();
            int code = huc.getResponseCode();
            myLog(tag, 0, "code = " + code);
            if(code == 404)
            {
                contactPictureReceived = false;
                googleScaledPhoto = BitmapFactory.decodeResource(getResources(), R.drawable.google_plus_big);
                return googleScaledPhoto;
            }
            else
            {
                if(densityDpi == 120)
                {
                    // The last two characters of the URL are replaced with the wanted size, so a
                    // URL ending in sz=50 becomes sz=64 at 120 dpi; this holds only when the URL
                    // ends in a two-digit size.
                    URL img_value = new URL(tmpImageURL.substring(0, (tmpImageURL.length() - 2)) + "64");
                    Bitmap mIcon1 = BitmapFactory.decodeStream(img_value.openConnection().getInputStream());
                    googleScaledPhoto = cropBitmapFromCenter(64, mIcon1);
                }
                else if(densityDpi == 160)
                {
                    URL img_value = new URL(tmpImageURL.substring(0, (tmpImageURL.length() - 2)) + "96");
                    Bitmap mIcon1 = BitmapFactory.decodeStream(img_value.openConnection().getInputStream());
                    googleScaledPhoto = cropBitmapFromCenter(96, mIcon1);
                }
                else if(densityDpi == 240)
                {
                    URL img_value = new URL(tmpImageURL.substring(0, (tmpImageURL.length()-2)) + "128");
                    Bitmap mIcon1 = BitmapFactory.decodeStream(img_value.openConnection().getInputStream());
                    googleScaledPhoto = cropBitmapFromCenter(128, mIcon1);
                }
                else
                {
                    URL img_value = new URL(tmpImageURL.substring(0, (tmpImageURL.length()-2)) + "160");
                    Bitmap mIcon1 = BitmapFactory.decodeStream(img_value.openConnection().getInputStream());
                    googleScaledPhoto = cropBitmapFromCenter(160, mIcon1);
                }
                contactPictureReceived = true;
                return googleScaledPhoto;
            }
        }
        catch(MalformedURLException mue)
        {
            myLog(tag, 2, "getGooglePlusPicture, MalformedURLException");
            mue.printStackTrace();
            // A malformed URL, the empty one included, is treated as final: the flag is set true
            // so the polling thread stops retrying.
            contactPictureReceived = true;
            googleScaledPhoto = BitmapFactory.decodeResource(getResources(), R.drawable.google_plus_big);
            return googleScaledPhoto;
        }
        catch(IOException ioe)
        {
            myLog(tag, 2, "getGooglePlusPicture, IOException");
            ioe.printStackTrace();
        }
        catch(NullPointerException npe)
        {
            npe.printStackTrace();
            myLog(tag, 2, "getGooglePlusPicture, NullPointerException");
        }
        contactPictureReceived = false;
        googleScaledPhoto = BitmapFactory.decodeResource(getResources(), R.drawable.google_plus_big);
        return googleScaledPhoto;
    }

    /**
     * Loads a photo from a direct URL, where the text "no photo" means none. Sizes are one step
     * smaller than in the other helpers (48, 64, 96 or 128 px), and failures give the bundled
     * placeholder and false.
     */
    public Bitmap getLinkedInPicture(String tmpUserPhotoURL)
    {
        Bitmap linkedInFriendPhoto;
        try
        {
            if(tmpUserPhotoURL.equals("no photo") == false)
            {
                URL img_value = new URL(tmpUserPhotoURL);
                linkedInFriendPhoto = BitmapFactory.decodeStream(img_value.openConnection().getInputStream());
                if(densityDpi == 120)
                {
                    // Scaling to a square first gives the following centre crop a scale of 1 and
                    // an offset of 0, so it returns a square of the same size.
                    linkedInFriendPhoto = Bitmap.createScaledBitmap(linkedInFriendPhoto, 48, 48, true);
                    linkedInFriendPhoto = cropBitmapFromCenter(48, linkedInFriendPhoto);
                }
                else if(densityDpi == 160)
                {
                    linkedInFriendPhoto = Bitmap.createScaledBitmap(linkedInFriendPhoto, 64, 64, true);
                    linkedInFriendPhoto = cropBitmapFromCenter(64, linkedInFriendPhoto);
                }
                else if(densityDpi == 240)
                {
                    linkedInFriendPhoto = Bitmap.createScaledBitmap(linkedInFriendPhoto, 96, 96, true);
                    linkedInFriendPhoto = cropBitmapFromCenter(96, linkedInFriendPhoto);
                }
                else
                {
                    linkedInFriendPhoto = Bitmap.createScaledBitmap(linkedInFriendPhoto, 128, 128, true);
                    linkedInFriendPhoto = cropBitmapFromCenter(128, linkedInFriendPhoto);
                }
                contactPictureReceived = true;
            }
            else
            {
                contactPictureReceived = false;
                linkedInFriendPhoto = BitmapFactory.decodeResource(getResources(), R.drawable.linkedin_photo);
            }
        }
        catch(MalformedURLException mue)
        {
            myLog(tag, 2, "getLinkedInPicture, MalformedURLException");
            mue.printStackTrace();
            contactPictureReceived = false;
            linkedInFriendPhoto = BitmapFactory.decodeResource(getResources(), R.drawable.linkedin_photo);
        }
        catch(IOException ioe)
        {
            myLog(tag, 2, "getLinkedInPicture, IOException");
            ioe.printStackTrace();
            contactPictureReceived = false;
            linkedInFriendPhoto = BitmapFactory.decodeResource(getResources(), R.drawable.linkedin_photo);
        }
        catch(NullPointerException npe)
        {
            npe.printStackTrace();
            myLog(tag, 2, "getLinkedInPicture, NullPointerException");
            contactPictureReceived = false;
            linkedInFriendPhoto = BitmapFactory.decodeResource(getResources(), R.drawable.linkedin_photo);
        }
        return linkedInFriendPhoto;
    }

    /**
     * Looks up the device contact id stored for a phone number, with "-1" meaning none, and reads
     * that contact's photo stream. No id or no photo gives the phone placeholder, and a
     * non-numeric id throws NumberFormatException, also caught into the placeholder.
     */
    public Bitmap getPhonePicture(String userPhoneNumber)
    {
        if(db.isOpen() == false)
        {
            db.open();
        }
        Bitmap phoneFriendPhoto;
        String tmpContactId = db.findPhoneFriendId(userPhoneNumber);
        try
        {
            InputStream inputStream = null;
            if(tmpContactId.equals("-1") == false)
            {
                inputStream = ContactsContract.Contacts.openContactPhotoInputStream(getContentResolver(), ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, Long.valueOf(tmpContactId)));
            }
            if(inputStream != null)
            {
                phoneFriendPhoto = BitmapFactory.decodeStream(inputStream);
                if(densityDpi == 120)
                {
                    phoneFriendPhoto = Bitmap.createScaledBitmap(phoneFriendPhoto, 48, 48, true);
                    phoneFriendPhoto = cropBitmapFromCenter(48, phoneFriendPhoto);
                }
                else if(densityDpi == 160)
                {
                    phoneFriendPhoto = Bitmap.createScaledBitmap(phoneFriendPhoto, 64, 64, true);
                    phoneFriendPhoto = cropBitmapFromCenter(64, phoneFriendPhoto);
                }
                else if(densityDpi == 240)
                {
                    phoneFriendPhoto = Bitmap.createScaledBitmap(phoneFriendPhoto, 96, 96, true);
                    phoneFriendPhoto = cropBitmapFromCenter(96, phoneFriendPhoto);
                }
                else
                {
                    phoneFriendPhoto = Bitmap.createScaledBitmap(phoneFriendPhoto, 128, 128, true);
                    phoneFriendPhoto = cropBitmapFromCenter(128, phoneFriendPhoto);
                }
                contactPictureReceived = true;
            }
            else
            {
                contactPictureReceived = false;
                phoneFriendPhoto = BitmapFactory.decodeResource(getResources(), R.drawable.phone_photo);
            }
        }
        catch(NullPointerException npe)
        {
            npe.printStackTrace();
            myLog(tag, 2, "getPhonePicture, NullPointerException");
            contactPictureReceived = false;
            phoneFriendPhoto = BitmapFactory.decodeResource(getResources(), R.drawable.phone_photo);
        }
        catch(NumberFormatException nfe)
        {
            nfe.printStackTrace();
            myLog(tag, 2, "getPhonePicture, NumberFormatException");
            contactPictureReceived = false;
            phoneFriendPhoto = BitmapFactory.decodeResource(getResources(), R.drawable.phone_photo);
        }
        return phoneFriendPhoto;
    }

    /**
     * An empty email gives the phone placeholder. A null email throws at length(), outside the
     * try, and reaches the caller. contactPictureReceived is set only when a stored photo loads.
     */
    public Bitmap getEmailPictureFromDB(String tmpEmailUserEmail)
    {
        Bitmap tmpUserPhoto;
        if(tmpEmailUserEmail.length() == 0)
        {
            tmpUserPhoto = BitmapFactory.decodeResource(getResources(), R.drawable.phone_photo);
        }
        else
        {
            try
            {
                if(db.isOpen() == false)
                {
                    db.open();
                }
                // If getCloseContactPhoto gives null, cropping throws NullPointerException; the
                // catch returns the placeholder and the flag stays false, so the polling thread
                // tries again 20 seconds later.
                tmpUserPhoto = db.getCloseContactPhoto(tmpEmailUserEmail);
                if(densityDpi == 120)
                {
                    tmpUserPhoto = cropBitmapFromCenter(64, tmpUserPhoto);
                }
                else if(densityDpi == 160)
                {
                    tmpUserPhoto = cropBitmapFromCenter(96, tmpUserPhoto);
                }
                else if(densityDpi == 240)
                {
                    tmpUserPhoto = cropBitmapFromCenter(128, tmpUserPhoto);
                }
                else
                {
                    tmpUserPhoto = cropBitmapFromCenter(160, tmpUserPhoto);
                }
                contactPictureReceived = true;
            }
            catch(NullPointerException npe)
            {
                npe.printStackTrace();
                myLog(tag, 2, "getEmailPicture, NullPointerException");
                tmpUserPhoto = BitmapFactory.decodeResource(getResources(), R.drawable.phone_photo);
            }
        }
        return tmpUserPhoto;
    }

    /**
     * Takes the largest centred square and scales it to desiredImageSize per side. Example:
     * 200x100 with size 64 is landscape, so the scale is 0.64, the square starts at x = 50, and
     * the 100x100 square becomes 64x64. Square input takes the portrait branch with offset 0, and
     * a null bitmap throws NullPointerException, which the photo helpers catch.
     */
    public Bitmap cropBitmapFromCenter(int desiredImageSize, Bitmap originalBitmap) {
        Bitmap tmpBitmap = null;
        float scale_factor;
        boolean landscape;
        if (originalBitmap.getWidth() > originalBitmap.getHeight()) { //landscape
            landscape = true;
        } else { //portrait
            landscape = false;
        }
        if (landscape) {
            scale_factor = (float) desiredImageSize / originalBitmap.getHeight();
        } else {
            scale_factor = (float) desiredImageSize / originalBitmap.getWidth();
        }
        Matrix matrix = new Matrix();
        matrix.postScale(scale_factor, scale_factor);
        if (landscape) {
            int start = (originalBitmap.getWidth() - originalBitmap.getHeight()) / 2;
            tmpBitmap = Bitmap.createBitmap(originalBitmap, start, 0, originalBitmap.getHeight(), originalBitmap.getHeight(), matrix, true);
        } else {
            int start = (originalBitmap.getHeight() - originalBitmap.getWidth()) / 2;
            tmpBitmap = Bitmap.createBitmap(originalBitmap, 0, start, originalBitmap.getWidth(), originalBitmap.getWidth(), matrix, true);
        }
        return tmpBitmap;
    }


    /**
     * Draws bitmapOverlay onto bitmap itself at (offset, offset) with bitmap filtering and wraps
     * the result; bitmap must be mutable, since a Canvas cannot draw into an immutable bitmap.
     */
    public Drawable putOverlay(Bitmap bitmap, Bitmap bitmapOverlay, int offset) {
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        canvas.drawBitmap(bitmapOverlay, offset, offset, paint);
        Drawable roundedImageDrawable = new BitmapDrawable(bitmap);
        return roundedImageDrawable;
    }

    /**
     * Wraps the base context with Calligraphy's wrapper so inflated text views get the configured
     * font.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(new CalligraphyContextWrapper(newBase));
    }

    /**
     * Returns a same-sized ARGB copy with corners rounded to radius pixels: the rounded rectangle
     * is drawn first, then SRC_IN keeps the source pixels only where it was drawn, leaving the
     * corners transparent.
     */
    public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, int pixels) {
        // Get the bitmap width and height
        int width, height;
        width = bitmap.getWidth();
        height = bitmap.getHeight();

        // Initialize a new Bitmap to draw the rounded corners on
        Bitmap finalBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        // Initialize a new Canvas instance
        Canvas canvas = new Canvas(finalBitmap);
        Paint paint = new Paint();
        Rect rect = new Rect(0, 0, width, height);
        final RectF rectF = new RectF(rect);
        final float roundPx = pixels;
        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(0xff424242);
        canvas.drawRoundRect(rectF, roundPx, roundPx, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);

        // Return the rounded-corner bitmap
        return finalBitmap;
    }

    /**
     * Appends to helpLayout a row with the icon and, when the current language's description is
     * not empty, an upper-cased label after a dash, followed by a separate white text line
     * explaining the button in the current language.
     */
    public void addButtonToHelpDialog(LinearLayout helpLayout, int drawPtr, String enButtonDescr, String elButtonDescr, String iconDescriptionEN, String iconDescriptionEL) {
        LinearLayout.LayoutParams iconTextLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);

        LinearLayout iconTextLayout = new LinearLayout(FindMyFriendsChatReplyActivity.this);
        iconTextLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        iconTextLayout.setLayoutParams(iconTextLayoutParams);
        iconTextLayout.setOrientation(LinearLayout.HORIZONTAL);

        ImageView button = new ImageView(FindMyFriendsChatReplyActivity.this);
        button.setImageResource(drawPtr);
        button.setPadding(0, (int) px2, 0, (int) px2);
        iconTextLayout.addView(button);


        if ((iconDescriptionEN.length() > 0) && (appLanguage == 1)) {
            TextView iconDescriptionTextView = new TextView(FindMyFriendsChatReplyActivity.this);
            iconDescriptionTextView.setTextColor(Color.WHITE);
            iconDescriptionTextView.setText(" - " + iconDescriptionEN.toUpperCase());
            iconDescriptionTextView.setGravity(Gravity.CENTER_VERTICAL);
            iconDescriptionTextView.setLayoutParams(textParams);
            iconDescriptionTextView.setTypeface(appFonts);
            iconTextLayout.addView(iconDescriptionTextView);
        }

        if ((iconDescriptionEL.length() > 0) && (appLanguage == 2)) {
            TextView iconDescriptionTextView = new TextView(FindMyFriendsChatReplyActivity.this);
            iconDescriptionTextView.setTextColor(Color.WHITE);
            iconDescriptionTextView.setText(" - " + iconDescriptionEL.toUpperCase());
            iconDescriptionTextView.setGravity(Gravity.CENTER_VERTICAL);
            iconDescriptionTextView.setLayoutParams(textParams);
            iconDescriptionTextView.setTypeface(appFonts);
            iconTextLayout.addView(iconDescriptionTextView);
        }

        helpLayout.addView(iconTextLayout);

        TextView buttonDescr = new TextView(FindMyFriendsChatReplyActivity.this);
        if (appLanguage == 1) {
            buttonDescr.setText(enButtonDescr);
        } else if (appLanguage == 2) {
            buttonDescr.setText(elButtonDescr);
        }

        buttonDescr.setGravity(Gravity.LEFT);
        buttonDescr.setTextColor(Color.WHITE);
        buttonDescr.setTypeface(appFonts);
        buttonDescr.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        helpLayout.addView(buttonDescr);
    }

    /**
     * Maps Calendar.DAY_OF_WEEK values, 1 for Sunday through 7 for Saturday, to a localized name;
     * any other value or language gives an empty string.
     */
    public String getDayName(int day) {
        String dayName = "";
        switch (day) {
            case 1:
                if (appLanguage == 1) {
                    dayName = getString(R.string.en_Sunday);
                } else if (appLanguage == 2) {
                    dayName = getString(R.string.el_Sunday);
                }
                break;
            case 2:
                if (appLanguage == 1) {
                    dayName = getString(R.string.en_Monday);
                } else if (appLanguage == 2) {
                    dayName = getString(R.string.el_Monday);
                }
                break;
            case 3:
                if (appLanguage == 1) {
                    dayName = getString(R.string.en_Tuesday);
                } else if (appLanguage == 2) {
                    dayName = getString(R.string.el_Tuesday);
                }
                break;
            case 4:
                if (appLanguage == 1) {
                    dayName = getString(R.string.en_Wednesday);
                } else if (appLanguage == 2) {
                    dayName = getString(R.string.el_Wednesday);
                }
                break;
            case 5:
                if (appLanguage == 1) {
                    dayName = getString(R.string.en_Thursday);
                } else if (appLanguage == 2) {
                    dayName = getString(R.string.el_Thursday);
                }
                break;
            case 6:
                if (appLanguage == 1) {
                    dayName = getString(R.string.en_Friday);
                } else if (appLanguage == 2) {
                    dayName = getString(R.string.el_Friday);
                }
                break;
            case 7:
                if (appLanguage == 1) {
                    dayName = getString(R.string.en_Saturday);
                } else if (appLanguage == 2) {
                    dayName = getString(R.string.el_Saturday);
                }
                break;
        }
        return dayName;
    }

    /**
     * Linear search of stickerNames; returns the drawable at the same index, or -1 when the name
     * is unknown, which showReceivedChat turns into an update notice.
     */
    public int getStickerId(String name) {
        int stickerIdx = -1;
        for (int i = 0; i < stickerNames.size(); i++) {
            if (stickerNames.get(i).equals(name)) {
                stickerIdx = i;
                break;
            }
        }
        if (stickerIdx >= 0) { //found
            return stickerIds.get(stickerIdx);
        } else { //NOT found
            return -1;
        }
    }

    /**
     * Adds one tap-to-send button for the sticker at index stickerNum. A tap runs the same busy
     * and subscription checks as the text send, then sends the sticker prefix plus the name
     * through sendGCMMsg on a worker and, on success, stores and draws it.
     */
    public void addStickerToLayout(int stickerNum) {
        LinearLayout.LayoutParams stickerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        stickerParams.gravity = Gravity.CENTER;

        ImageButton sticker = new ImageButton(FindMyFriendsChatReplyActivity.this);
        sticker.setLayoutParams(stickerParams);
        sticker.setBackgroundColor(Color.TRANSPARENT);
        sticker.setImageResource(stickerIds.get(stickerNum));

        chatStickersLayoutTmp.addView(sticker);

        sticker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (chatProgressBarLayoutTmp.getVisibility() == View.VISIBLE) {
                    showToastText(getString(R.string.en_chatWaitUntilMsgIsSent), getString(R.string.el_chatWaitUntilMsgIsSent));
                } else {
                    subscriptionEndDate = userSettings.getString("subscriptionEndDate", "");
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                    try {
                        Date strDate = sdf.parse(subscriptionEndDate);
                        if ((System.currentTimeMillis() > strDate.getTime()) && (userSettings.getBoolean("checkSubscription", false))) {
                            boolean appIsRunning = userSettings.getBoolean("appIsRunning", false);
                            if (appIsRunning) {
                                showToastText(getString(R.string.en_subscriptionExpiredShort2), getString(R.string.el_subscriptionExpiredShort2));
                            } else {
                                showToastText(getString(R.string.en_subscriptionExpiredShort2c), getString(R.string.el_subscriptionExpiredShort2c));
                            }
                        } else {
                            LinearLayout.LayoutParams chatDateLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                            chatDateLayoutParams.setMargins((int) px5, (int) px5, (int) px5, (int) px5);
                            chatDateLayoutParams.gravity = Gravity.CENTER;


                            String chatDate = getDate(System.currentTimeMillis(), "dd/MM/yyyy HH:mm:ss.SSS");
                            String chatDateSmall = chatDate.substring(0, 10);
                            String[] chatDateArray = chatDateSmall.split("/");
                            Calendar cal = Calendar.getInstance();
                            cal.set(Integer.valueOf(chatDateArray[2]), Integer.valueOf(chatDateArray[1]) - 1, Integer.valueOf(chatDateArray[0]));
                            int day = cal.get(Calendar.DAY_OF_WEEK);
                            String dayStr = getDayName(day);

                            if (!activeDate.equals(chatDateSmall)) {
                                activeDate = chatDateSmall;
                                TextView chatDateView = new TextView(FindMyFriendsChatReplyActivity.this);
                                chatDateView.setBackgroundResource(R.drawable.rounded_background_white);
                                chatDateView.setTypeface(appFonts, Typeface.BOLD);
                                chatDateView.setLayoutParams(chatDateLayoutParams);
                                chatDateView.setGravity(Gravity.CENTER);
                                chatDateView.setText(dayStr + ", " + activeDate);
                                chatDateView.setTextColor(Color.BLACK);
                                chatDateView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
                                chatDateView.setPadding((int) px5, (int) px5, (int) px5, (int) px5);
                                chatBodyLayoutTmp.addView(chatDateView);
                            }

                            myLog(tag, 0, "send message");
                            chatProgressBarLayoutTmp.setVisibility(View.VISIBLE);
                            // Hides the sticker button and strip during the send; the callback
                            // shows the button again either way.
                            chatSendStickerBtn.setVisibility(View.GONE);

                            chatStickersScrollViewTmp.setVisibility(View.GONE);

                            //send GCM message to other user
                            Runnable GCMRunnable = new Runnable() {
                                @Override
                                public void run() {
                                    // Example payload: the prefix followed by -sticker_pizza;
                                    // receivers split at the first dash to get the name back.
                                    String tmpUserMsg = ("com.renvodex.findmyfriends.sticker_icon-" + stickerNames.get(stickerNum));
                                    String tmpUserImageURL;
                                    if (receivedNetwork.contains("Google")) {
                                        tmpUserImageURL = userSettings.getString("googlePlusUserImageURL", "");
                                    } else if (receivedNetwork.equals("Facebook")) {
                                        tmpUserImageURL = userSettings.getString("facebookUserImageURL", "");
                                    } else {
                                        if (userSettings.getString("facebookUserImageURL", "").length() > 0) {
                                            tmpUserImageURL = userSettings.getString("facebookUserImageURL", "");
                                        } else {
                                            tmpUserImageURL = userSettings.getString("googlePlusUserImageURL", "");
                                        }
                                    }
                                    myLog(tag, 0, "tmpUserImageURL = " + tmpUserImageURL + ", receivedNetwork = " + receivedNetwork);

                                    int newChatId = getRandomId();
                                    final boolean gcmMsgSent = sendGCMMsg(tmpUserMsg, userName, receiverEmail, senderEmail, "chat", receivedNetwork, tmpUserImageURL, newChatId);
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (gcmMsgSent) {
                                                showToastText(getString(R.string.en_gcmStickerSentSuccess), getString(R.string.el_gcmStickerSentSuccess));
                                                if (!db.isOpen()) {
                                                    db.open();
                                                }
                                                db.addChatToDB(senderEmail, receiverEmail, tmpUserMsg, userName, "", receivedNetwork, "", System.currentTimeMillis());
                                                //adding also the msg string to the ChatReplyActivity view
                                                showSenderChat(tmpUserMsg, getDate(System.currentTimeMillis(), "dd/MM/yyyy HH:mm:ss.SSS"), newChatId);

                                                //scrolling the ScrollView layout to bottom
                                                chatScrollViewTmp.post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        chatScrollViewTmp.fullScroll(ScrollView.FOCUS_DOWN);
                                                    }
                                                });


                                            } else {
                                                showToastText(getString(R.string.en_gcmMsgSentFailure), getString(R.string.el_gcmMsgSentFailure));
                                            }

                                            chatProgressBarLayoutTmp.setVisibility(View.GONE);
                                            chatSendStickerBtn.setVisibility(View.VISIBLE);

                                            chatReplyEditTextView.setText("");
                                            chatReplyEditTextView.clearFocus();
                                            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                            imm.hideSoftInputFromWindow(chatReplyEditTextView.getWindowToken(), 0);

                                        }
                                    });
                                }
                            };
                            Thread threadGCM = new Thread(GCMRunnable);
                            threadGCM.start();
                        }
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }

            }
        });


    }
    /**
     * Fills the two sticker lists in step; the order is the order of the sticker strip, and the
     * names are what travels in messages, so a receiving device without a given name shows an
     * update notice instead. A second call would duplicate every entry.
     */
    public void fixAllStickers(){
        stickerNames.add("sticker_good_morning");
        stickerIds.add(R.drawable.sticker_good_morning);
        stickerNames.add("sticker_sweet_dreams");
        stickerIds.add(R.drawable.sticker_sweet_dreams);
        stickerNames.add("sticker_miss_you");
        stickerIds.add(R.drawable.sticker_miss_you);
        stickerNames.add("sticker_flower");
        stickerIds.add(R.drawable.sticker_flower);
        stickerNames.add("sticker_call_me");
        stickerIds.add(R.drawable.sticker_call_me);
        stickerNames.add("sticker_yes");
        stickerIds.add(R.drawable.sticker_yes);
        stickerNames.add("sticker_no");
        stickerIds.add(R.drawable.sticker_no);
        stickerNames.add("sticker_love");
        stickerIds.add(R.drawable.sticker_love);
        stickerNames.add("sticker_burger");
        stickerIds.add(R.drawable.sticker_burger);
        stickerNames.add("sticker_banana");
        stickerIds.add(R.drawable.sticker_banana);
        stickerNames.add("sticker_cool");
        stickerIds.add(R.drawable.sticker_cool);
        stickerNames.add("sticker_coffee");
        stickerIds.add(R.drawable.sticker_coffee);
        stickerNames.add("sticker_ice_cream");
        stickerIds.add(R.drawable.sticker_ice_cream);
        stickerNames.add("sticker_lol");
        stickerIds.add(R.drawable.sticker_lol);
        stickerNames.add("sticker_pizza");
        stickerIds.add(R.drawable.sticker_pizza);
        stickerNames.add("sticker_hi_there");
        stickerIds.add(R.drawable.sticker_hi_there);
        stickerNames.add("sticker_drink");
        stickerIds.add(R.drawable.sticker_drink);
        stickerNames.add("sticker_bye");
        stickerIds.add(R.drawable.sticker_bye);
    }
    /**
     * Draws from all int values and rejects zero and negatives, about half the draws, so it takes
     * two tries on average; the result lies between 1 and Integer.MAX_VALUE, as a view id and the
     * pending check in showSenderChat need.
     */
    public int getRandomId(){
        int chatIdToAck;
        while(true){
            chatIdToAck = chatIdsGenerator.nextInt();
            if ( chatIdToAck > 0){
                return chatIdToAck;
            }
        }
    }
    /**
     * Makes a round avatar in two passes: a circle mask of radius width/2 over the image, then a
     * canvas 8 px larger on each axis where the image is masked again with radius min(w, h)/2 at a
     * 4 px offset and ringed with a 3 px white stroke. A 96x96 input gives a 104x104 bitmap with
     * centre 52 and radius 48.
     */
    public Bitmap roundedBitmap(Bitmap bitmapimg) {
        int widthLight, heightLight;
        widthLight = bitmapimg.getWidth();
        heightLight = bitmapimg.getHeight();
        Bitmap bmpWithBorder = Bitmap.createBitmap(widthLight, heightLight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmpWithBorder);
        Paint paint = new Paint();
        Rect rect = new Rect(0, 0, bitmapimg.getWidth(), bitmapimg.getHeight());
        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(0xff424242);
        canvas.drawCircle(bitmapimg.getWidth() / 2, bitmapimg.getHeight() / 2, bitmapimg.getWidth() / 2, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmapimg, rect, rect, paint);
        //Circular crop with a white border
        int w = bmpWithBorder.getWidth();
        int h = bmpWithBorder.getHeight();
        int radius;
        if (h > w) {
            radius = w / 2;
        } else {
            radius = h / 2;
        }
        Bitmap output = Bitmap.createBitmap(w + 8, h + 8, Bitmap.Config.ARGB_8888);
        Paint p = new Paint();
        p.setAntiAlias(true);
        Canvas c = new Canvas(output);
        c.drawARGB(0, 0, 0, 0);
        p.setStyle(Paint.Style.FILL);
        c.drawCircle((w / 2) + 4, (h / 2) + 4, radius, p);
        p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        c.drawBitmap(bmpWithBorder, 4, 4, p);
        p.setXfermode(null);
        p.setStyle(Paint.Style.STROKE);
        p.setColor(Color.WHITE);
        p.setStrokeWidth(3);
        c.drawCircle((w / 2) + 4, (h / 2) + 4, radius, p);
        return output;
    }

    /**
     * Pulses the view once: it grows to 107 percent over 750 ms, then the end callback starts a
     * 750 ms shrink back. The pivot is the view's top-left corner, the default for this
     * constructor.
     */
    public void animateSticker(final ImageButton sticker){
        ScaleAnimation growAnim = new ScaleAnimation(1.0f,1.07f,1.0f,1.07f);
        final ScaleAnimation shrinkAnim = new ScaleAnimation(1.07f,1.0f,1.07f,1.0f);
        growAnim.setDuration(750);
        shrinkAnim.setDuration(750);
        sticker.setAnimation(growAnim);
        growAnim.start();
        growAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {}
            @Override
            public void onAnimationRepeat(Animation animation) {}
            @Override
            public void onAnimationEnd(Animation animation) {
                //Animate Shrink
                sticker.setAnimation(shrinkAnim);
                shrinkAnim.start();
            }
        });
    }
    /**
     * Same grow-then-shrink pulse as animateSticker, applied to a message layout.
     */
    public void animateLinearLayout(final LinearLayout messageLayout) {
        ScaleAnimation growAnim = new ScaleAnimation(1.0f, 1.07f, 1.0f, 1.07f);
        final ScaleAnimation shrinkAnim = new ScaleAnimation(1.07f, 1.0f, 1.07f, 1.0f);
        growAnim.setDuration(750);
        shrinkAnim.setDuration(750);
        messageLayout.setAnimation(growAnim);
        growAnim.start();
        growAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                //Animate Shrink
                messageLayout.setAnimation(shrinkAnim);
                shrinkAnim.start();
            }
        });
    }
    /**
     * Offers two ways to share the dropped location outside the app, email and SMS; the other two
     * buttons and the +1 button are made INVISIBLE so the layout keeps its spacing. Button size
     * follows deviceIsTablet.
     */
    @SuppressWarnings("ConstantConditions")
    public void showShareDialog() {
        final Dialog inviteDialog = new Dialog(this);
        inviteDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        inviteDialog.setContentView(R.layout.custom_dialog_fabs_layout);
        //Top Image
        ImageView topImage = (ImageView) inviteDialog.findViewById(R.id.customDialogTopImage);
        topImage.setImageResource(R.drawable.share_white);
        //Title
        String title = "";
        if(appLanguage == 1){
            title = getString(R.string.en_appShareLocationTitle);
        } else if (appLanguage == 2){
            title = getString(R.string.el_appShareLocationTitle);
        }
        TextView tvTitle = (TextView) inviteDialog.findViewById(R.id.customDialogTitle);
        tvTitle.setText(title);
        //FAB 1(Email)
        FloatingActionButton emailOptionIcon = (FloatingActionButton) inviteDialog.findViewById(R.id.customDialogBtn1);
        emailOptionIcon.setColorNormal(getResources().getColor(R.color.fab_material_orange_500));
        emailOptionIcon.setColorPressed(getResources().getColor(R.color.fab_material_orange_900));
        if(!deviceIsTablet){
            emailOptionIcon.setImageResource(R.drawable.email_mini);
            emailOptionIcon.setButtonSize(FloatingActionButton.SIZE_MINI);
        } else {
            emailOptionIcon.setImageResource(R.drawable.email);
            emailOptionIcon.setButtonSize(FloatingActionButton.SIZE_NORMAL);
        }
        emailOptionIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                emailInvitation();
            }
        });
        //FAB 2(SMS)
        FloatingActionButton smsIcon = (FloatingActionButton) inviteDialog.findViewById(R.id.customDialogBtn2);
        smsIcon.setColorNormal(getResources().getColor(R.color.fab_material_green_500));
        smsIcon.setColorPressed(getResources().getColor(R.color.fab_material_green_900));
        if(!deviceIsTablet){
            smsIcon.setImageResource(R.drawable.sms_mini);
            smsIcon.setButtonSize(FloatingActionButton.SIZE_MINI);
        } else {
            smsIcon.setImageResource(R.drawable.sms);
            smsIcon.setButtonSize(FloatingActionButton.SIZE_NORMAL);
        }
        smsIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The SMS body is a maps link with the coordinates and the typed name in
                    // parentheses, plus fixed app text; smsto: with no number leaves the recipient
                    // to the user.
                    String locationLink = "http://maps.google.com/maps?q=" + locationToSend.getPosition().latitude + "," +
                            locationToSend.getPosition().longitude + "(" + chatLocationNameEditTextView.getText().toString() + ")";
                    Uri sms_uri = Uri.parse("smsto:");
                    Intent intent = new Intent(Intent.ACTION_SENDTO, sms_uri);
                    intent.putExtra("sms_body", locationLink + "\n\nExample Studio Applications" +
                            "\nGoogle play link:\nhttps://play.google.com/store/apps/details?id=com.example.findmyfriends" +
                            "\nwebsite link:\nexamplestudio.example");
                    startActivity(intent);
                } catch (ActivityNotFoundException ex) {
                    myLog(tag,2,"SMS, ActivityNotFoundException");
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showToastText(getString(R.string.en_noSMSApp), getString(R.string.el_noSMSApp));
                        }
                    });
                }
            }
        });
        //FAB 3
        FloatingActionButton extraBtnIcon1 = (FloatingActionButton) inviteDialog.findViewById(R.id.customDialogBtn3);
        extraBtnIcon1.setVisibility(View.INVISIBLE);
        //FAB4
        FloatingActionButton extraBtnIcon2 = (FloatingActionButton) inviteDialog.findViewById(R.id.customDialogBtn4);
        extraBtnIcon2.setVisibility(View.INVISIBLE);
        //Plus One
        PlusOneButton plusOneBtn =  (PlusOneButton) inviteDialog.findViewById(R.id.customDialogPlusOneBtn);
        plusOneBtn.setVisibility(View.INVISIBLE);
        //Show Dialog
        showMyDialog(this, inviteDialog);
    }
    /**
     * Opens a chooser of mail apps with the same maps link and app text as the SMS; the
     * message/rfc822 type limits the choice to email clients. With a language other than 1 or 2
     * nothing is started.
     */
    public void emailInvitation(){
        final Intent i = new Intent(Intent.ACTION_SEND);
        String locationLink = "http://maps.google.com/maps?q=" + locationToSend.getPosition().latitude + "," +
                locationToSend.getPosition().longitude + "(" + chatLocationNameEditTextView.getText().toString() + ")";
        i.setType("message/rfc822");
        i.putExtra(android.content.Intent.EXTRA_EMAIL, "");
        if(appLanguage ==1){
            i.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.en_chatLocationEmailSubject));
            i.putExtra(android.content.Intent.EXTRA_TEXT, locationLink + "\n\nExample Studio Applications" +
                    "\nGoogle play link:\nhttps://play.google.com/store/apps/details?id=com.example.findmyfriends" +
                    "\nwebsite link:\nexamplestudio.example");
            startActivity(Intent.createChooser(i, getString(R.string.en_settingsChooseEmailApp)));
        } else if(appLanguage == 2){
            i.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.el_chatLocationEmailSubject));
            i.putExtra(android.content.Intent.EXTRA_TEXT, locationLink + "\n\nExample Studio Applications" +
                    "\nGoogle play link:\nhttps://play.google.com/store/apps/details?id=com.example.findmyfriends" +
                    "\nwebsite link:\nexamplestudio.example");
            startActivity(Intent.createChooser(i, getString(R.string.el_settingsChooseEmailApp)));
        }
    }
    /**
     * Opens the database if needed and asks whether a close contact with exactly this name exists.
     */
    public boolean contactIsCloseContact(String name){
        if(!db.isOpen()){
            db.open();
        }
        return db.checkIfCloseContactExistsByName(name);
    }

    /**
     * Shows the dialog and bounces its top image for one second, but only while the activity is
     * neither finishing nor, from API 17 where isDestroyed exists, destroyed, since showing a
     * dialog on a dead window throws.
     */
    public void showMyDialog(Context mContext, Dialog myDialog) {
        if((AppCompatActivity) mContext != null && !((AppCompatActivity) mContext).isFinishing()){
            if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN_MR1){
                if (!((AppCompatActivity) mContext).isDestroyed()){
                    myDialog.show();
                    YoYo.with(Techniques.Bounce).duration(1000).playOn(myDialog.findViewById(R.id.customDialogTopImage));
                }
            } else {
                myDialog.show();
                YoYo.with(Techniques.Bounce).duration(1000).playOn(myDialog.findViewById(R.id.customDialogTopImage));
            }
        }
    }
    /**
     * Returns false as soon as coarse location, fine location, accounts or contacts is denied,
     * checked in that order; below API 23 permissions are granted at install, so it returns true.
     */
    public boolean checkLocationPermissions(){
        boolean locationServiceIsRunning;
        locationServiceIsRunning = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_DENIED) {
                myLog(tag, 0, "checkPermissions, ACCESS_COARSE_LOCATION = false");
                locationServiceIsRunning = false;
            } else if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_DENIED) {
                myLog(tag, 0, "checkPermissions, ACCESS_FINE_LOCATION = false");
                locationServiceIsRunning = false;
            } else if (ContextCompat.checkSelfPermission(this, Manifest.permission.GET_ACCOUNTS) == PackageManager.PERMISSION_DENIED) {
                myLog(tag, 0, "checkPermissions, GET_ACCOUNTS = false");
                locationServiceIsRunning = false;
            } else if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_DENIED) {
                myLog(tag, 0, "checkPermissions, READ_CONTACTS = false");
                locationServiceIsRunning = false;
            }
        }
        return locationServiceIsRunning;
    }
    /**
     * Builds the indefinite permission snackbar in the current language; its action opens this
     * app's system settings page in a new task and closes every activity of this task with
     * finishAffinity.
     */
    public void fixLocationSnackbar(View masterLayout){
        String snackBarMsg = "";
        String snackBarButtonTxt = "";
        if(appLanguage == 1){
            snackBarMsg = getString(R.string.en_FmFneedsAccessToLocationSnackBarTitle);
            snackBarButtonTxt = getString(R.string.en_FmFneedsAccessToLocationSnackBarButtonText);
        } else if (appLanguage == 2){
            snackBarMsg = getString(R.string.el_FmFneedsAccessToLocationSnackBarTitle);
            snackBarButtonTxt = getString(R.string.el_FmFneedsAccessToLocationSnackBarButtonText);
        }
        locationPermissionSnackbar = Snackbar.make(masterLayout,"",Snackbar.LENGTH_INDEFINITE);
        locationPermissionSnackbar.setAction(snackBarButtonTxt, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", getPackageName(), null));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finishAffinity();
            }
        });
        locationPermissionSnackbar.setActionTextColor(Color.WHITE);
        View snackbarView = locationPermissionSnackbar.getView();
        snackbarView.setBackgroundColor(Color.parseColor("#449def"));
        TextView textView = (TextView) snackbarView.findViewById(R.id.snackbar_text);
        textView.setTextColor(Color.WHITE);
        // Up to five lines, so the long explanation is not cut short.
        textView.setMaxLines(5);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        textView.setTypeface(appFonts);
        locationPermissionSnackbar.setText(snackBarMsg);
    }
    /**
     * Discards every call; the level argument, 0, 1 or 2 in this class, is never read.
     */
    public void myLog(String myTag, int messageNum, String message) {
    }
    /**
     * Decodes a device contact's photo from its photo URI string and crops it by density. A null
     * URI string or a failed decode throws NullPointerException and an unreadable stream
     * IOException, and both give the phone placeholder; contactPictureReceived is not touched.
     */
    public Bitmap getEmailPicture(String tmpImageURL){
        Bitmap emailUserPhoto;
        try {
            //Decodes the stream to a bitmap object
            InputStream photo_stream = getContentResolver().openInputStream(Uri.parse(tmpImageURL));
            BufferedInputStream buf = new BufferedInputStream(photo_stream);
            emailUserPhoto = BitmapFactory.decodeStream(buf);
            //Close the streams
            photo_stream.close();
            buf.close();
            //Crops The Bitmap, To The Center
            if(densityDpi==120){
                emailUserPhoto = cropBitmapFromCenter(64,emailUserPhoto);
            } else if(densityDpi==160){
                emailUserPhoto = cropBitmapFromCenter(96,emailUserPhoto);
            } else if(densityDpi==240){
                emailUserPhoto = cropBitmapFromCenter(128,emailUserPhoto);
            } else {
                //Default size for all other densities
                emailUserPhoto = cropBitmapFromCenter(160,emailUserPhoto);
            }
            return emailUserPhoto;
        } catch (NullPointerException e) {
            e.printStackTrace();
            myLog(tag, 2, "getEmailPicture, NullPointerException");
        } catch (IOException e) {
            e.printStackTrace();
            myLog(tag,2,"getEmailPicture, IOException");
        }
        //Default Image If An Error Occurred...
        return BitmapFactory.decodeResource(getResources(), R.drawable.phone_photo);
    }
	
	/**
	 * Builds and shows the non-cancelable wait dialog kept in savingEmailContactPD, where the
	 * contact-saving thread can dismiss it. It must run on the main thread, which is why the
	 * waiting threads post it.
	 */
	public void createAndShowPD() {
    	savingEmailContactPD = new Dialog(FindMyFriendsChatReplyActivity.this);
    	savingEmailContactPD.requestWindowFeature(Window.FEATURE_NO_TITLE);
        savingEmailContactPD.setContentView(R.layout.custom_dialog_layout);
        
        String title = "";
        String message = "";
        
        if (appLanguage == 1) {
        	title = getString(R.string.en_WaitForLocationFix2);
        	message = getString(R.string.en_savingData);
        } else if (appLanguage == 2) {
        	title = getString(R.string.el_WaitForLocationFix2);
        	message = getString(R.string.el_savingData);
        }
        

		savingEmailContactPD.setCancelable(false);
		savingEmailContactPD.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					savingEmailContactPD.dismiss();
				}
        });

         	
        ImageView customDialogTopImage = (ImageView) savingEmailContactPD.findViewById(R.id.customDialogTopImage);
		customDialogTopImage.setImageResource(R.drawable.attention);
		
		TextView customDialogTitle = (TextView) savingEmailContactPD.findViewById(R.id.customDialogTitle);
		customDialogTitle.setText(title);

		TextView customDialogMessage = (TextView) savingEmailContactPD.findViewById(R.id.customDialogMessage);
		customDialogMessage.setText(message);
		
		showMyDialog(FindMyFriendsChatReplyActivity.this, savingEmailContactPD);
	
	}
    
    /**
     * Handles the new-chat broadcast on the main thread in two forms: an ack carrying chatIdAcked,
     * which turns the matching pending icon into a sent icon, and a new message, which is drawn at
     * once when it comes from the partner shown and is counted as unseen otherwise.
     */
    public class NewChatReceiver extends BroadcastReceiver {
    	
    	/**
    	 * Equal to the action string registered in onCreate.
    	 */
    	public static final String ACTION_RESP = 
            "com.renvodex.findmyfriends.FindMyFriendsNewChatService.SHOWNEWCHAT";
    	
    	@Override
        public void onReceive(Context context, Intent intent) {
    		myLog(tag, 0, "NewChatReceiver, onReceive");
            final Bundle extras = intent.getExtras();
            
            // Read for both forms; only the new-message branch cancels it.
            notificationId = extras.getInt("notificationId");
            
            if (intent.hasExtra("chatIdAcked")) {
            	final int chatIdAcked = extras.getInt("chatIdAcked");
                myLog(tag, 0, "chat " + chatIdAcked + " was received!");

                Runnable updateChatStatusRunnable = new Runnable() {

                	 @Override
                     public void run() {
                		// wait until the chat status view exists or the activity is gone
                		while(findViewById(chatIdAcked) ==  null){
                			// isDestroyed is missing before API 17 and throws NoSuchMethodError
                			// there; that catch checks for the view instead, so on those versions
                			// the loop ends only once the icon appears.
                			try{	
                				//only for API level 17 and above
								if(isDestroyed()){
	                    			myLog(tag, 1, "chat image status with id " + chatIdAcked + " was null!");
	                    			break;
                				}
							}
                			catch(NoSuchMethodError e){
                				//for API levels less than 17
                				if(findViewById(chatIdAcked) !=  null){
                					break;
                				}
							}
                		}
                		// The ack can arrive before the sending row is drawn, so the icon is
                		// looked up again after the wait; null here means the screen was destroyed
                		// first.
                		final ImageButton tmpChatDate = (ImageButton)findViewById(chatIdAcked);
                		if(tmpChatDate !=  null){
                			tmpChatDate.setTag("received");
                			runOnUiThread(new Runnable() {
									@Override
									public void run() {
										try{
											//only for API level 17 and above
				                			if(isDestroyed()){
				                    			return;
				                			}
											tmpChatDate.setImageResource(R.drawable.chat_sent);
										}
				            			catch(NoSuchMethodError e){
				            				//for API levels less than 17
				    	                	tmpChatDate.setImageResource(R.drawable.chat_sent);
										}
									}
                			});
                		}
                	 }
                };
                new Thread(updateChatStatusRunnable).start();
            }
            else{
            	
                myLog(tag, 0, "notificationId = " + notificationId);
                
                // A new message cancels its notification, since it is now seen, and plays the tone
                // unless sounds are turned off.
                mNotificationManager.cancel(notificationId);
                
            	if (userSettings.getBoolean("soundsEnabled", true)) {
	                mRingerTone.play();
            	}
            	
                // The broadcast's receiverEmail names the partner who wrote; when it is the
                // partner shown, every current-partner field is overwritten from the extras,
                // senderEmail included.
                if (receiverEmail.equals(extras.getString("receiverEmail"))) { 

                	receivedMessage = extras.getString("receivedMessage");
                	receivedName = extras.getString("receivedName");
                	senderEmail = extras.getString("senderEmail");
                	receivedImageURL = extras.getString("receivedImageURL");
                	receivedNetwork = extras.getString("receivedNetwork");
                	receivedNetworkId = extras.getString("receivedNetworkId");
                	receiverEmail = extras.getString("receiverEmail");
                	
            		// The photo is fetched only if none is loaded yet, on a worker because the
            		// helpers use the network.
            		if (roundedSenderPhoto == null) {
            			new Thread(new Runnable() {
            				public void run() {
            					getRoundedPhoto();
            				}
            			}).start();
            		}
        		
                    LinearLayout.LayoutParams chatDateLayoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                	chatDateLayoutParams.setMargins((int)px5, (int)px5, (int)px5, (int)px5);
                	chatDateLayoutParams.gravity = Gravity.CENTER;
                	
                	String chatDate = getDate(System.currentTimeMillis(), "dd/MM/yyyy HH:mm:ss.SSS");
                	String chatDateSmall = chatDate.substring(0,10);
                	String[] chatDateArray = chatDateSmall.split("/");
                	
                	Calendar cal = Calendar.getInstance();
                	cal.set(Integer.valueOf(chatDateArray[2]), Integer.valueOf(chatDateArray[1])-1, Integer.valueOf(chatDateArray[0]));

                	int day = cal.get(Calendar.DAY_OF_WEEK);
                	
                    String dayStr = getDayName(day);

                	if (!activeDate.equals(chatDateSmall)) {
                		activeDate = chatDateSmall;
                    	TextView chatDateView = new TextView(FindMyFriendsChatReplyActivity.this);
            			chatDateView.setBackgroundResource(R.drawable.rounded_background_white);
            			
            			chatDateView.setTypeface(appFonts, Typeface.BOLD);
            	        chatDateView.setLayoutParams(chatDateLayoutParams);
            	        
            	        chatDateView.setGravity(Gravity.CENTER);
            	        chatDateView.setText(dayStr + ", " + activeDate);
            	        chatDateView.setTextColor(Color.BLACK);
            	        chatDateView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
            	        chatDateView.setPadding((int)px5, (int)px5, (int)px5, (int)px5);
            	        chatBodyLayoutTmp.addView(chatDateView);
                   	}
        	
                    // Drawn with highlight, so the new message pulses once.
                    showReceivedChat(receivedMessage, getDate(System.currentTimeMillis(), "dd/MM/yyyy HH:mm:ss.SSS"), true);
                    
                	
            		chatScrollViewTmp.post(new Runnable() {
                        @Override
                        public void run() {
                            chatScrollViewTmp.fullScroll(ScrollView.FOCUS_DOWN);
                        }
                    });
                } else {    
      
                    // Messages for other partners only raise the unseen count, or add a hidden
                    // entry with a count of 1 for a partner not yet listed.
                    if (chatUserEmails.contains(extras.getString("receiverEmail"))) {
                    
                    	//indicate that a new message can be seen
                        for (int i=0; i<chatUserEmails.size(); i++) {
                        	if (chatUserEmails.get(i).equals(extras.getString("receiverEmail"))) {
	                    		int tmpPrevUnseenChats = chatUserUnseenChats.get(i) + 1;
	                    		chatUserUnseenChats.set(i, tmpPrevUnseenChats);
	                    		break;
                        	}
                    	}
                    } else {
                    	chatUserEmails.add(extras.getString("receiverEmail")); 
                    	chatUserNames.add(extras.getString("receivedName"));
                    	chatUserNetworks.add(extras.getString("receivedNetwork"));
                    	chatUserNetworkIds.add(extras.getString("receivedNetworkId"));
                    	chatUserVisibilities.add("0");
                    	chatUserUnseenChats.add(1);
                    }
                    
                    // A new partner is also saved as a close contact with a photo, as in onCreate;
                    // here the flag is cleared before the wait dialog is dismissed.
                    if (!db.checkIfCloseContactExistsByEmail(extras.getString("receiverEmail"))) {
                    	savingEmailContact = true;
                        myLog(tag, 0, "adding close contact to db from new chat, name = " + extras.getString("receivedName") + ", savingEmailContact = " + savingEmailContact);
                        Runnable saveContactToDBRunnable = new Runnable() {
                            
                            @Override
                            public void run() {
                            	Bitmap tmpContactPhoto = null;
                    			String tmpGoogleURLToStore = "";
                    	    	
                    	    	if (extras.getString("receivedNetwork").contains("Facebook")) {   								
                        			tmpContactPhoto = getFacebookPicture(extras.getString("receivedNetworkId"));
                        		} else if (extras.getString("receivedNetwork").contains("Google")) {
                        			tmpGoogleURLToStore = extras.getString("receivedImageURL");									
                        			tmpContactPhoto = getGooglePlusPicture(tmpGoogleURLToStore);
                        		} else if (extras.getString("receivedNetwork").contains("Email")) {
                        			
                    				ContentResolver cr = getContentResolver();
                    		
                    				Cursor cur = cr.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);
                    				
                    				boolean contactFound = false;
                    				
                    				if (cur.getCount() > 0) {
                    				    while (cur.moveToNext()) {
                    				    	String id = cur.getString(cur.getColumnIndex(ContactsContract.Contacts._ID));
                    					    Cursor cur1 = cr.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null, ContactsContract.CommonDataKinds.Email.CONTACT_ID +" = ?",
                    					    		new String[]{id}, null);
                    					    while (cur1.moveToNext()) {
                    					    	String email = cur1.getString(cur1.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
                    					    	if (email.equals(extras.getString("receiverEmail"))) {
                    					    		// Phone.PHOTO_URI and Email.PHOTO_URI name the same
                    					    		// inherited column, so this reads the photo URI of
                    					    		// the matched email row.
                    					    		String photoURI = cur1.getString(cur1.getColumnIndex(ContactsContract.CommonDataKinds.Phone.PHOTO_URI));
                    					    		tmpContactPhoto = getEmailPicture(photoURI);
                    					    		contactFound = true;
    	                    					    break;
                    					    	}
                    					    }
                    					    cur1.close();
                    				    }
                    				}
                    				
                    				cur.close();
                    				if (contactFound == false) {
                    	                myLog(tag, 1, "adding close contact to db from new chat, network = email, name = " + extras.getString("receivedName"));
                    	    			tmpContactPhoto = BitmapFactory.decodeResource(getResources(), R.drawable.phone_photo);
                    				}
                    				
                    			}
                    	    	ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    		    tmpContactPhoto.compress(Bitmap.CompressFormat.PNG, 100, stream);
                    		    byte[] tmpContactPhotoByteArray = stream.toByteArray();
                            	
                			    if (!db.isOpen()) {
                			    	db.open();
                			    }
                                db.addCloseContactToDB(extras.getString("receivedNetworkId"), extras.getString("receiverEmail"), extras.getString("receivedName"), extras.getString("receivedNetwork"), "enabled", "", tmpGoogleURLToStore, tmpContactPhotoByteArray);
                                savingEmailContact = false;
                                if (savingEmailContactPD != null) {
                                	savingEmailContactPD.dismiss();
                                }
                            }
                        };
                        new Thread(saveContactToDBRunnable).start();
                    }  
                    
                    // Shows a toast with the writer's name for a message from a chat not on
                    // screen.
                    showToastText(getString(R.string.en_newChatFromFriend) + " " + extras.getString("receivedName"), getString(R.string.el_newChatFromFriend) + " " + extras.getString("receivedName"));
                }
            }
        }
    	
    }
    
	
    /**
     * Adapter for the chat chooser; names and round icons arrive in two arrays of equal length,
     * indexed by list position.
     */
    public class MyChatContactsAdapter extends ArrayAdapter<String> {
    	String[] adapterText;
		Bitmap[] adapterIcons;
    		
    
    	public MyChatContactsAdapter(Context context, int textViewResourceId, String[] objects, Bitmap[] objectImages) {
    		super(context, textViewResourceId, objects);
    		adapterIcons = objectImages;
    		adapterText = objects;

    	} 

    	/**
    	 * Caches the two child views of a row so recycled rows skip findViewById.
    	 */
    	private class ViewHolder {
    		TextView txtTitle;
    		ImageView imageView;
    	}
    	
    	
    	@Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
        	return getCustomView(position, convertView, parent);
        }
    	
    	
    	@Override
    	public View getView(int position, View convertView, ViewGroup parent) {
    		return getCustomView(position, convertView, parent);
    	}

    	public View getCustomView(int position, View convertView, ViewGroup parent) {
    		ViewHolder holder = null;
    		// getSystemService here is the activity's, since this is an inner class.
    		LayoutInflater mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    			
    		// Rows are inflated once and then recycled; only the text and icon change per
    		// position.
    		if (convertView == null) {
    			convertView = mInflater.inflate(R.layout.bg_contacts_listrow_custom_dialog, null);
    	
    			holder = new ViewHolder();
    			holder.txtTitle =(TextView) convertView.findViewById(R.id.bgContactNameRow);
    			holder.imageView = (ImageView) convertView.findViewById(R.id.bgContactIconRow);

    			convertView.setTag(holder);
    		}
    		else {
    			holder = (ViewHolder) convertView.getTag();
    		}
    			
    		holder.txtTitle.setText(adapterText[position]);
    		holder.imageView.setImageBitmap(adapterIcons[position]);
    		
    		return convertView;
    			
    	}
    }
    
    /**
     * Connection pool that records, on each release, the bytes received and sent over that
     * connection and then resets its metrics; the getters report the last released connection, or
     * -1 before any release.
     */
    public class MeasuringClientConnManager extends ThreadSafeClientConnManager {
		  private long mSentBytes = -1;
		  private long mReceivedBytes = -1;

		  public MeasuringClientConnManager(final HttpParams params,
		    final SchemeRegistry schreg) {
		   super(params, schreg);
		  }

		  @Override
		  public void releaseConnection(final ManagedClientConnection conn, 
				  final long validDuration, final TimeUnit timeUnit) {
		   try {
		    final HttpConnectionMetrics metrics = conn.getMetrics();
		    mReceivedBytes = metrics.getReceivedBytesCount();
		    mSentBytes = metrics.getSentBytesCount();
		    // Reset so the next request on the reused connection is counted from zero.
		    metrics.reset();
		    super.releaseConnection(conn, validDuration, timeUnit);
		   } catch(NullPointerException e){
			   myLog(tag, 2, "releaseConnection, NullPointerException error");
		   }
		  }

		  public long getReceivedBytes() {
		   return mReceivedBytes;
		  }

		  public long getSentBytes() {
		   return mSentBytes;
		  }
	}

}
