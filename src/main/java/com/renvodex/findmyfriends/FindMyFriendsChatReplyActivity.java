package com.renvodex.findmyfriends;

import android.app.Dialog;
import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.media.Ringtone;
import android.os.PowerManager;
import android.support.design.widget.Snackbar;
import android.support.v4.app.NotificationCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import com.github.clans.fab.FloatingActionButton;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import java.util.ArrayList;
import java.util.Random;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;

/**
 * Chat reply screen state. Instance fields start over when the activity is recreated, while the
 * static fields keep their values for the life of the process and are shared by every instance.
 */
public class FindMyFriendsChatReplyActivity extends AppCompatActivity {

    int appLanguage = 1;
    String tag = "FindMyFriendsChatReplyActivity";
    SharedPreferences userSettings;
    SharedPreferences.Editor userSettingsEditor;
    String version = "";
    Resources r;
    Menu actionBarMenu;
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
    int notificationId = 0;
    /**
     * Unicode escapes keep the source file ASCII-only; how each symbol looks on screen depends on
     * the device font.
     */
    private static final String TICK_SYMBOL = "\u2714";
    private static final String UPLOADING_SYMBOL = "\u21ea";
    int currentApiVersion = 0;
    String appThemeColor = "";
    KeyguardManager.KeyguardLock keyguardLock;
    private NewChatReceiver showNewChatReceiver;
    String receivedMessage = "";
    String receivedName = "";
    int screenHeight = 0;
    int screenWidth = 0;
    /**
     * Cursors kept in fields stay open across method calls; each must be closed once it is no
     * longer needed to release its database resources.
     */
    Cursor contactData;
    String receivedImageURL = "";
    String receivedNetwork ="";
    String receivedNetworkId ="";
    Bitmap senderPhoto = null;
    Bitmap roundedSenderPhoto = null;
    DefaultHttpClient mainHttpClientForUpload;
    /**
     * Static, so other classes can read it without a reference to an activity, and it is not reset
     * when a new instance is created.
     */
    static boolean chatActivityIsDeStroyed = false;

    Cursor contactChats;
    SchemeRegistry schreg;

    /**
     * getThreadSafeClient reads conman and params, so both must be assigned before the first call;
     * every client it returns uses this one manager.
     */
    static MeasuringClientConnManager conman;
    static BasicHttpParams params;
    static String finalAppDomain = "";
    Ringtone mRingerTone;

    String currentUserEmail = "";
    String CHAT_SYMBOL = "";

    // Builds a client that shares the thread-safe connection manager and parameters
    public static DefaultHttpClient getThreadSafeClient() {
        // A new client object is returned on each call; only conman and params are shared between
        // them.
        DefaultHttpClient client = new DefaultHttpClient(conman, params);
        return client;
    }

    DisplayMetrics metrics;
    String activeDate = "";
    Toast toastMsg;
    TextView toastText;
    View customToastLayout;
    Typeface appFonts;
    Random chatIdsGenerator;
    EditText chatReplyEditTextView;
    EditText chatLocationNameEditTextView;
    LinearLayout chatBodyLayoutTmp;
    LinearLayout chatMapLayoutTmp;
    LinearLayout chatProgressBarLayoutTmp;
    LinearLayout chatStickersLayoutTmp;
    ProgressBar chatProgressBarTmp;
    ScrollView chatScrollViewTmp;
    HorizontalScrollView chatStickersScrollViewTmp;
    GoogleMap chatMapViewTmp;
    FloatingActionButton chatSendLocationBtn;
    FloatingActionButton chatSendMessageBtn;
    FloatingActionButton chatSendStickerBtn;
    FloatingActionButton chatShareLocationBtn;
    FloatingActionButton chatToggleMapBtn;
    Snackbar locationPermissionSnackbar;
    ArrayList<String> chatUserNames = new ArrayList<>();
    ArrayList<String> chatUserEmails = new ArrayList<>();
    ArrayList<String> chatUserNetworks = new ArrayList<>();
    ArrayList<String> chatUserNetworkIds = new ArrayList<>();
    ArrayList<String> chatUserVisibilities = new ArrayList<>();
    ArrayList<Integer> chatUserUnseenChats = new ArrayList<>();
    Dialog savingEmailContactPD;
    boolean savingEmailContact = false;
    int densityDpi = 0;
    int chatActivityNotificationId = 0;
    float px86;
    float px10;
    float px5;
    float px2;
    ArrayList<String> stickerNames = new ArrayList<>();
    ArrayList<Integer> stickerIds = new ArrayList<>();
    boolean contactPictureReceived = false;
    Marker locationToSend;
    boolean interstitialLoaded = false;
    PowerManager.WakeLock wl;
    String subscriptionEndDate = "";
    AdView mAdView;
    PackageInfo pInfo;
    boolean lockedScreen = false;

}
