/*
 * Shows an incoming location request or chat message from another user as a window drawn over the
 * lock screen, with action buttons, an optional sticker or location line, and the sender's photo.
 * onCreate loads settings, screen density, a ringtone and the sticker lookup table. onStartCommand
 * reads the message from intent extras, replaces any overlay still on screen, builds and adds the
 * window, then starts two threads: one downloads the photo and posts it back to the main looper,
 * the other removes the window after a timeout. The static mView and the static
 * exitRemoveWindowThread flag are shared by the buttons, both threads and later starts of the
 * service, and hideDialog is the one place the window is removed.
 */
package com.renvodex.findmyfriends;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils.TruncateAt;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.github.clans.fab.FloatingActionButton;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

public class FindMyFriendsLockedScreenService extends IntentService{
	
	String tag = "FindMyFriendsLockedScreenService";
	
	/**
	 * Opened in onCreate from the "userSettings" preferences file; only appLanguage is read from
	 * it here.
	 */
	SharedPreferences userSettings;
	SharedPreferences.Editor userSettingsEditor;
	/**
	 * Shared database helper taken from the application object; startChatIntent uses it to look up
	 * close contacts.
	 */
	FindMyFriendsDBAdapter db;
	/**
	 * Text language: 1 selects the en_ string resources and 2 the el_ ones, and any other value
	 * leaves the texts as they are in the layout.
	 */
	int appLanguage = 1;
	/**
	 * Screen density in dpi; getSenderPhoto uses it to pick the size of the sender photo.
	 */
	int densityDpi = 0;
	
	Typeface appFonts;
	
	RingtoneManager ringMan;
	Ringtone ringToneSound;
	
	URL senderPhotoLink;
	/**
	 * Written by the download thread and read by the main-thread runnable that shows the photo;
	 * senderFinalPhoto stays null when the download or decoding fails.
	 */
	Bitmap senderPhoto,senderFinalPhoto,senderCroppedPhoto;
	
	IBinder mBinder;
    boolean mAllowRebind;
    
    DisplayMetrics metrics;
    WindowManager mWindowManager;
    /**
     * Static, so it outlives one service instance and a later start can find and remove an overlay
     * that is still shown; null means no overlay is attached.
     */
    static View mView;
    
    /**
     * Static stop signal: true tells the timeout thread to stop the ringtone and quit without
     * removing the window, and keeps a late photo from being shown. onCreate and the replacement
     * step in onStartCommand set it back to false.
     */
    static boolean exitRemoveWindowThread = false;
    
    int mStartMode;
    
    /**
     * All filled from the extras of the latest start intent and passed on to the map, chat and
     * reply targets.
     */
    String name,message,email,action,network,userId,senderNetworkId,imageURL;
    
    LinearLayout lockedScreenLocationStartActionsLayout;
	
	Button action1Tmp,action2Tmp,action3Tmp;
	ImageButton senderIconTmp,stickerIconTmp;
	TextView appNameTextView,userNameTextView,messageTextView;
	FloatingActionButton lockedScreenLocationStartLocationIcon;
	ProgressBar progressBarTmp;
	
	/**
	 * Built again on each start and used only to make the sender photo blink for a location_start
	 * request.
	 */
	Animation blinkSenderImageAnim;
	
	/**
	 * Parallel lists: the name at index i belongs to the drawable id at the same index, and
	 * getStickerId depends on that order.
	 */
	ArrayList<String> stickerNames = new ArrayList<String>();
	ArrayList<Integer> stickerIds = new ArrayList<Integer>();
	
	/**
	 * Passed on unchanged to the activity or service that handles the chosen action.
	 */
	int notificationId = 0;
	
	Uri ringToneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
    Uri notificationUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
	
	
	public FindMyFriendsLockedScreenService(){

		super("com.renvodex.findmyfriends.FindMyFriendsLockedScreenService");

	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		
		
		// Mode 0 is private mode, so only this app reads the file.
		userSettings = getApplicationContext().getSharedPreferences("userSettings",0);
		userSettingsEditor = userSettings.edit();
		
		db = FindMyFriendsMainApplication.getDatabaseHelper();
		
		appLanguage = userSettings.getInt("appLanguage", 1);
		
		
		metrics = new DisplayMetrics();
        mWindowManager = (WindowManager) getApplicationContext().getSystemService(getApplicationContext().WINDOW_SERVICE);
        mWindowManager.getDefaultDisplay().getMetrics(metrics);
        
        // The density in dpi decides the photo size used in getSenderPhoto.
        densityDpi = (int) metrics.densityDpi;
        
        // Fallback when the display reports no dpi: a density of 1.5 gives 72, which matches none
        // of 120, 160 or 240, so getSenderPhoto then takes its 160 px branch.
        if (densityDpi == 0) {
			densityDpi = (int) (metrics.density * 48);
			myLog(tag, 1, "densityDpi was 0, now  " + densityDpi);
		}
        
        
        appFonts = ((FindMyFriendsMainApplication)getApplication()).tf;
		
		
		// The ringtone is prepared here for every start but played only for a location_start
		// request.
		ringMan = new RingtoneManager(FindMyFriendsLockedScreenService.this);
		ringMan.stopPreviousRingtone();
		ringToneSound = ringMan.getRingtone(FindMyFriendsLockedScreenService.this, ringToneUri);
		
		// The flag is static and may still be true from an overlay dismissed earlier; without this
		// reset the new timeout thread would quit at once.
		exitRemoveWindowThread = false;
		
		// Runs once per service instance, so the sticker lists are filled only once.
		fixAllStickers();
	}

	/**
	 * Builds and shows the overlay for one incoming intent on the main thread; the display work is
	 * done here and not in onHandleIntent. The extras must be present: action, message, network
	 * and imageURL are used without null checks, and notificationId defaults to 0 when missing.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		super.onStartCommand(intent,startId,startId);
		
		name = intent.getExtras().getString("name");
		message = intent.getExtras().getString("message");
		email= intent.getExtras().getString("email");
		action = intent.getExtras().getString("action");
		network = intent.getExtras().getString("network");
		userId = intent.getExtras().getString("userId");
		senderNetworkId = intent.getExtras().getString("senderNetworkId");
		imageURL =  intent.getExtras().getString("imageURL");
		notificationId =  intent.getExtras().getInt("notificationId");
		
		myLog(tag, 0, "name = " + name + ", message = " + message + ", email = " + email + ", action = " + action);
		myLog(tag, 0, "network = " + network + ", userId = " + userId + ", senderNetworkId = " + senderNetworkId + ", imageURL = " + imageURL);
		
		// Fades from opaque to transparent over 750 ms and back, forever, so one full blink takes
		// 1.5 s.
		blinkSenderImageAnim  = new AlphaAnimation(1, 0);
		blinkSenderImageAnim.setDuration(750);
		blinkSenderImageAnim.setInterpolator(new LinearInterpolator());
		blinkSenderImageAnim.setRepeatCount(Animation.INFINITE);
		blinkSenderImageAnim.setRepeatMode(Animation.REVERSE);
		
		LayoutInflater inflater = (LayoutInflater) getSystemService (LAYOUT_INFLATER_SERVICE);
		
		// An overlay from an earlier message is still shown. Setting the flag makes that overlay's
		// timeout thread stop its ringtone and return at its next 50 ms check, and the 150 ms
		// sleep gives it three checks to see the flag. Without this, the old thread would later
		// post hideDialog and remove the new overlay, since mView is shared.
		if (mView != null) {
			exitRemoveWindowThread = true;
			try {
				Thread.sleep(150);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
			
			hideDialog();
			
			exitRemoveWindowThread = false;
		}
		
		// Inflated without a parent because the view becomes the root of its own window; clickable
		// and focusable so the window itself can take touch and focus.
		mView = inflater.inflate(R.layout.locked_screen_location_start, null);
		mView.setClickable(true);
		mView.setFocusable(true);
		mView.setFocusableInTouchMode(true);
		
		appNameTextView = (TextView)mView.findViewById(R.id.lockedScreenLocationStartAppNameText);
		appNameTextView.setTypeface(appFonts);
		
		lockedScreenLocationStartActionsLayout = (LinearLayout)mView.findViewById(R.id.lockedScreenLocationStartActionsLayout);
		
		userNameTextView = (TextView)mView.findViewById(R.id.lockedScreenLocationStartNameText);
		userNameTextView.setText(name);
		userNameTextView.setTypeface(appFonts);
		userNameTextView.setMaxLines(1);
		userNameTextView.setEllipsize(TruncateAt.END);

		progressBarTmp = (ProgressBar)mView.findViewById(R.id.lockedScreenLocationStartProgressBar);
		
		// Window at its content size with no offset. TYPE_SYSTEM_ERROR draws it above other
		// windows, and the flags show it over the lock screen, dismiss the keyguard, turn the
		// screen on and keep it on while the window is attached.
		WindowManager.LayoutParams mLayoutParams = new WindowManager.LayoutParams( 
                WindowManager.LayoutParams.WRAP_CONTENT, 
                WindowManager.LayoutParams.WRAP_CONTENT, 
                0,
                0,
                WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                PixelFormat.OPAQUE); 
		
		// Hidden until the photo thread has a bitmap; the progress bar stands in for it until
		// then.
		senderIconTmp = (ImageButton)mView.findViewById(R.id.lockedScreenLocationStartSenderIcon);
		senderIconTmp.setBackgroundResource(0);
		senderIconTmp.setVisibility(View.INVISIBLE);
		
		stickerIconTmp = (ImageButton)mView.findViewById(R.id.lockedScreenLocationStartStickerIcon);
		stickerIconTmp.setBackgroundResource(0);
		
		lockedScreenLocationStartLocationIcon = (FloatingActionButton)mView.findViewById(R.id.lockedScreenLocationStartLocationIcon);
		
		messageTextView = (TextView)mView.findViewById(R.id.lockedScreenLocationStartMessageText);
		messageTextView.setTypeface(appFonts);
		messageTextView.setMaxLines(3);
		messageTextView.setEllipsize(TruncateAt.END);
		
		action1Tmp = (Button)mView.findViewById(R.id.lockedScreenLocationStartAction1);
		action1Tmp.setTextColor(Color.parseColor("#449def"));
		action1Tmp.setMaxLines(2);
		action1Tmp.setEllipsize(TruncateAt.END);
		action1Tmp.setTypeface(appFonts);
        // Dismisses first, so the ringtone stops and the window is removed before anything is
        // opened; the flag then ends the timeout thread. For a location_start request it opens the
        // map, for a chat it opens the chat, and for anything else it only dismisses.
        action1Tmp.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				myLog(tag, 0, "action1Tmp");
				
				hideDialog();
				
				exitRemoveWindowThread = true;
				
				if (action.equals("location")) {
					if (message.equals("location_start")) {
						startAppIntent();
					}
				}else if (action.equals("chat")) {
					startChatIntent();
				}
			}
        	
        });
        
        action2Tmp = (Button)mView.findViewById(R.id.lockedScreenLocationStartAction2);
		action2Tmp.setTextColor(Color.parseColor("#449def"));
		action2Tmp.setMaxLines(2);
		action2Tmp.setEllipsize(TruncateAt.END);
		action2Tmp.setTypeface(appFonts);
		// For a location_start request it starts the reply-later service; for a chat it only
		// dismisses the overlay.
		action2Tmp.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				
				myLog(tag, 0, "action2Tmp");
				
				hideDialog();
				
				exitRemoveWindowThread = true;
				
				if (action.equals("location")) {
					if (message.equals("location_start")) {
						startReplyLaterIntent();
					}
				}else if (action.equals("chat")) {
					
				}
			}
		});
        
        action3Tmp = (Button)mView.findViewById(R.id.lockedScreenLocationStartAction3);
		action3Tmp.setTextColor(Color.parseColor("#449def"));
		action3Tmp.setMaxLines(2);
		action3Tmp.setEllipsize(TruncateAt.END);
		action3Tmp.setTypeface(appFonts);
		// Always opens the chat. In chat mode this button is hidden, so it can be tapped only on a
		// location request.
		action3Tmp.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				
				myLog(tag, 0, "action3Tmp");
				
				exitRemoveWindowThread = true;
				
				hideDialog();
				
				startChatIntent();
			}
		});
        
        
		
		// Only location_start sets up the location layout and plays the ringtone; any other
		// location message keeps the layout defaults.
		if (action.equals("location")) {
			if (message.equals("location_start")) {
				ringToneSound.play();
				
				action1Tmp.setVisibility(View.VISIBLE);
				action2Tmp.setVisibility(View.VISIBLE);
				action3Tmp.setVisibility(View.VISIBLE);
				
				stickerIconTmp.setVisibility(View.GONE);
				lockedScreenLocationStartLocationIcon.setVisibility(View.GONE);
				
				if (appLanguage == 1) {
					messageTextView.setText(getString(R.string.en_friendListMapViewGCMMsg));
					
					action1Tmp.setText(getString(R.string.en_notificationOK));
					action2Tmp.setText(getString(R.string.en_notificationLater));
					action3Tmp.setText(getString(R.string.en_sendGCMMessage));
				}else if (appLanguage == 2) {
					messageTextView.setText(getString(R.string.el_friendListMapViewGCMMsg));
					
					action1Tmp.setText(getString(R.string.el_notificationOK));
					action2Tmp.setText(getString(R.string.el_notificationLater));
					action3Tmp.setText(getString(R.string.el_sendGCMMessage));
				}
			}
		}else if (action.equals("chat")) {
			action1Tmp.setVisibility(View.VISIBLE);
			action2Tmp.setVisibility(View.VISIBLE);
			action3Tmp.setVisibility(View.GONE);
			
			if (appLanguage == 1) {
				
				if (message.contains("com.renvodex.findmyfriends.sticker_icon")) {
					
					messageTextView.setText(getString(R.string.en_chatSentSticker));
					
					stickerIconTmp.setVisibility(View.VISIBLE);
					lockedScreenLocationStartLocationIcon.setVisibility(View.INVISIBLE);
					messageTextView.setVisibility(View.VISIBLE);
					
					// The actions row is placed below the sticker image so the buttons do not
					// overlap it.
					RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) lockedScreenLocationStartActionsLayout.getLayoutParams();
					params.addRule(RelativeLayout.BELOW, R.id.lockedScreenLocationStartStickerIcon);
					lockedScreenLocationStartActionsLayout.setLayoutParams(params);
					
					// The sticker name is the second dash-separated part; for a message
					// "com.renvodex.findmyfriends.sticker_icon-sticker_yes" it is "sticker_yes".
					// With no dash the name is "", which matches no entry, and getStickerId
					// returns -1.
					String[] stickerParts = message.split("-");
					String tmpReceivedSticker = stickerParts.length > 1 ? stickerParts[1] : "";
					stickerIconTmp.setImageResource(getStickerId(tmpReceivedSticker));
					animateImage(stickerIconTmp);
				}else if (message.contains("com.renvodex.findmyfriends.location")) {
					
					stickerIconTmp.setVisibility(View.INVISIBLE);
					messageTextView.setVisibility(View.VISIBLE);
					lockedScreenLocationStartLocationIcon.setVisibility(View.VISIBLE);
					
					String tmpSentLocation = "";
					String tmpLocationName = "";
					
					// Location messages are marker-coords-name, so "…location-37.9,23.7-Home"
					// gives coords "37.9,23.7" and name "Home". Split only at the dashes after
					// "location" and after the longitude's last digit, so signs and a '-' in the name stay.
					String[] sep = message.split("(?<=location|\\d)-", 3);
					tmpSentLocation = sep.length > 1 ? sep[1] : "";
					tmpLocationName = sep.length > 2 ? sep[2] : "";
					
					messageTextView.setText(tmpLocationName);
					
					// The actions row goes below the location icon, which is the visible element
					// in this mode.
					RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) lockedScreenLocationStartActionsLayout.getLayoutParams();
					params.addRule(RelativeLayout.BELOW, R.id.lockedScreenLocationStartLocationIcon);
					lockedScreenLocationStartActionsLayout.setLayoutParams(params);
					
					tmpSentLocation.split(",");
				}else {
					
					stickerIconTmp.setVisibility(View.VISIBLE);
					lockedScreenLocationStartLocationIcon.setVisibility(View.INVISIBLE);
					messageTextView.setVisibility(View.VISIBLE);
					
					messageTextView.setText(message);
				}
						
				action1Tmp.setText(getString(R.string.en_sendGCMMessage));
				action2Tmp.setText(getString(R.string.en_notificationLater));
			}else if (appLanguage == 2) {
				// Same three message kinds as the English branch, with the el_ strings.
				if (message.contains("com.renvodex.findmyfriends.sticker_icon")) {
					
					messageTextView.setText(getString(R.string.el_chatSentSticker));
					
					stickerIconTmp.setVisibility(View.VISIBLE);
					lockedScreenLocationStartLocationIcon.setVisibility(View.INVISIBLE);
					messageTextView.setVisibility(View.VISIBLE);
					
					RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) lockedScreenLocationStartActionsLayout.getLayoutParams();
					params.addRule(RelativeLayout.BELOW, R.id.lockedScreenLocationStartStickerIcon);
					lockedScreenLocationStartActionsLayout.setLayoutParams(params);
					
					String[] stickerParts = message.split("-");
					String tmpReceivedSticker = stickerParts.length > 1 ? stickerParts[1] : "";
					stickerIconTmp.setImageResource(getStickerId(tmpReceivedSticker));
					animateImage(stickerIconTmp);
				}else if (message.contains("com.renvodex.findmyfriends.location")) {
					
					stickerIconTmp.setVisibility(View.INVISIBLE);
					messageTextView.setVisibility(View.VISIBLE);
					lockedScreenLocationStartLocationIcon.setVisibility(View.VISIBLE);
					
					RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) lockedScreenLocationStartActionsLayout.getLayoutParams();
					params.addRule(RelativeLayout.BELOW, R.id.lockedScreenLocationStartLocationIcon);
					lockedScreenLocationStartActionsLayout.setLayoutParams(params);
					
					String tmpSentLocation = "";
					String tmpLocationName = "";
					// Same three-part split as the English branch.
					String[] sep = message.split("(?<=location|\\d)-", 3);
					tmpSentLocation = sep.length > 1 ? sep[1] : "";
					tmpLocationName = sep.length > 2 ? sep[2] : "";
					
					messageTextView.setText(tmpLocationName);
					
					tmpSentLocation.split(",");
				}else {
					
					stickerIconTmp.setVisibility(View.VISIBLE);
					messageTextView.setVisibility(View.VISIBLE);
					lockedScreenLocationStartLocationIcon.setVisibility(View.INVISIBLE);
					
					messageTextView.setText(message);
				}
				
				action1Tmp.setText(getString(R.string.el_sendGCMMessage));
				action2Tmp.setText(getString(R.string.el_notificationLater));
			}
		}
		
		
		// The window is added only after every view has been set up for this message.
		mView.setVisibility(View.VISIBLE);
		mWindowManager.addView(mView, mLayoutParams);
		mWindowManager.updateViewLayout(mView, mLayoutParams);
		
		// Only plain-text chat messages get the text pulse; stickers got the image pulse above,
		// and location messages get none.
		if (action.equals("chat")) {
			if (!message.contains("com.renvodex.findmyfriends.sticker_icon") && !message.contains("com.renvodex.findmyfriends.location")) {
				animateTextView(messageTextView);
			}
		}
		
		// Posted to the main looper because views may only be changed on the thread that created
		// them. It shows nothing if the download failed or the overlay was already dismissed, and
		// it swaps the progress bar for the photo, which blinks only for location_start.
		Runnable updateImageButtonRunnable = new Runnable() {
			
			@Override
			public void run() {
				if (senderFinalPhoto != null && !exitRemoveWindowThread) {
					if (senderIconTmp != null && progressBarTmp != null) {
						senderIconTmp.setImageBitmap(senderFinalPhoto);
						senderIconTmp.setVisibility(View.VISIBLE);
						
						progressBarTmp.setVisibility(View.GONE);
						
						if (action.equals("location") && message.equals("location_start")) {
							senderIconTmp.startAnimation(blinkSenderImageAnim);
						}
					}
				}else {
					myLog(tag, 0, "senderFinalPhoto, no photo");
				}
			}
		};
		
		final Handler handler = new Handler(Looper.getMainLooper());
		
		// The download runs on its own thread because Android forbids network access on the main
		// thread; the update is posted whether or not a photo was obtained.
		Runnable getSenderImageRunnable = new Runnable() {
			
			@Override
			public void run() {
				
				getSenderPhoto();
				
				handler.post(updateImageButtonRunnable);
			}
		};
		
		Thread getSenderImageThread = new Thread(getSenderImageRunnable);
		
		getSenderImageThread.start();
		
		
		// Posted to the main looper so the window is removed on the thread that added it.
		Runnable removeWindowRunnable = new Runnable() {
			
			@Override
			public void run() {
				hideDialog();
			}
		};
		
		// Removes the window after about 45 seconds unless it was dismissed earlier
		Runnable stopRingTonePlayingRunnable = new Runnable() {
			
			@Override
			public void run() {
				
				String tmpFunction = "stopRingTonePlayingRunnable";
			
				// Checks the stop flag every 50 ms. When the flag is set, a button or a newer
				// message has dismissed the overlay, so the thread only stops the ringtone and
				// returns without posting removal.
				for (int i = 0; i < 900; i++) {
					try {
						if (exitRemoveWindowThread) {
							
							try {
								if (ringToneSound != null) {
									ringToneSound.stop();
								}
								if (ringMan != null) {
									ringMan.stopPreviousRingtone();
								}
							} catch (NullPointerException e) {
								e.printStackTrace();
							}
							
							return;
						}
						
						// An interrupt ends the wait early and falls through to removing the
						// window at once.
						Thread.sleep(50);
					} catch (InterruptedException e) {
						e.printStackTrace();
						break;
					}
				}
				

				// Reached only on timeout or interrupt; hideDialog then stops the ringtone as
				// well.
				handler.post(removeWindowRunnable);
				
				myLog(tag, 0, tmpFunction + " done");
			}
		};
		
		Thread stopRingTonePlayingThread = new Thread(stopRingTonePlayingRunnable);
		stopRingTonePlayingThread.start();
		
		// The service is not restarted with a null intent after being killed, which matters
		// because this method requires the extras.
		return START_NOT_STICKY;
	}
	
	/**
	 * Stops the ringtone and removes the shared overlay window. Clearing mView makes a second call
	 * a no-op, so buttons, the timeout thread and the replacement step can all call it. It must
	 * run on the main thread.
	 */
	public void hideDialog(){
		if (ringToneSound != null) {
			ringToneSound.stop();
		}
		if (ringMan != null) {
			ringMan.stopPreviousRingtone();
		}
		if (mView != null && mWindowManager != null) {
			mWindowManager.removeView(mView);
			mView = null;
		}
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}
	
	@Override
    public boolean onUnbind(Intent intent) {
        return mAllowRebind;
    }
	
	@Override
    public void onRebind(Intent intent) {
        
    }
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
	}
	
	/**
	 * Clips a square bitmap to a circle and adds a white ring. The first pass draws a circle whose
	 * diameter is the width and keeps the image only inside it with SRC_IN. The second pass draws
	 * on a canvas 8 px larger, shifts the image by 4 px, clips it again, then strokes a 3 px white
	 * circle of the same radius. For a 64x64 input the result is 72x72, with the circle centred at
	 * (36, 36) and radius 32.
	 */
	public Bitmap roundedBitmap(Bitmap bitmapimg){
		
		Bitmap output = Bitmap.createBitmap(bitmapimg.getWidth(),bitmapimg.getHeight(), Bitmap.Config.ARGB_8888);
	    Canvas canvas = new Canvas(output);
	 
	    final int color = 0xff424242;
	    final Paint paint = new Paint();
	    final Rect rect = new Rect(0, 0, bitmapimg.getWidth(),bitmapimg.getHeight());
	 
	    paint.setAntiAlias(true);
	    canvas.drawARGB(0, 0, 0, 0);
	    paint.setColor(color);
	    
	    canvas.drawCircle(bitmapimg.getWidth()/2, bitmapimg.getHeight()/2,
	    			bitmapimg.getWidth()/2, paint);
	 
	    // SRC_IN keeps source pixels only where the circle was drawn, so the corners stay
	    // transparent.
	    paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
	    canvas.drawBitmap(bitmapimg, rect, rect, paint);
	    
	    
	    int w = output.getWidth(), h = output.getHeight(), r;
	    
	    r = Math.min(h/2, w/2);
	    
	    Bitmap output2 = Bitmap.createBitmap(w+8, h+8, Bitmap.Config.ARGB_8888);
	    Paint p = new Paint();
	    p.setAntiAlias(true);
	    
	    Canvas c = new Canvas(output2);
	    
	    c.drawARGB(0, 0, 0, 0);
	    p.setStyle(Paint.Style.FILL);
	    
	    
	    c.drawCircle(w/2+4, h/2+4, r, p);
	    
	    p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
	    
	    c.drawBitmap(output, 4, 4, p);
	    p.setXfermode(null);
	    p.setStyle(Paint.Style.STROKE);
	    p.setColor(Color.WHITE);
	    p.setStrokeWidth(3);
	    c.drawCircle(w/2+4, h/2+4, r, p);
	    
	    
	    return output2;
	}
	
	/**
	 * Scales the shorter side to desiredImageSize and keeps the centred square. For 300x200 the
	 * image is landscape, the scale is 64/200 = 0.32, and start = (300 - 200) / 2 = 50, so the
	 * 200x200 square from x = 50 becomes 64x64. A square image takes the second branch with start
	 * 0.
	 */
	public Bitmap cropBitmapFromCenter(int desiredImageSize, Bitmap originalBitmap) {

	    boolean landscape = (originalBitmap.getWidth() > originalBitmap.getHeight()) ? true : false;

	    float scale_factor = 1;

	    if (landscape) {
	        scale_factor = (float) desiredImageSize/originalBitmap.getHeight();
	    } else {
	        scale_factor = (float) desiredImageSize/originalBitmap.getWidth();
	    }
	    Matrix matrix=new Matrix();
	    matrix.postScale(scale_factor, scale_factor);

	    Bitmap croppedBitmap;

	    if (landscape) {
	        int start = (originalBitmap.getWidth() - originalBitmap.getHeight()) / 2;
	        croppedBitmap = Bitmap.createBitmap(originalBitmap, start, 0, originalBitmap.getHeight(), originalBitmap.getHeight(), matrix, true);
	    } else {
	        int start = (originalBitmap.getHeight() - originalBitmap.getWidth()) / 2;
	        croppedBitmap = Bitmap.createBitmap(originalBitmap,0, start, originalBitmap.getWidth(), originalBitmap.getWidth(), matrix, true);
	    }

	    return croppedBitmap;
	}
	
	/**
	 * Runs on the download thread. It picks the pixel size from densityDpi (120 gives 64, 160
	 * gives 96, 240 gives 128, any other value gives 160). For a network containing "Google" it
	 * swaps the URL's last two characters for that size, so a URL ending in "50" ends in "96" at
	 * 160 dpi. The photo is then downloaded, centre-cropped and rounded.
	 */
	public void getSenderPhoto(){
		if (imageURL.length() > 0) {
			try {
				
				// Each successful branch returns here, so the null assignment at the end runs only
				// when the URL is empty or an exception was caught.
				if (densityDpi == 120) {
					if (network.contains("Google")) {
						senderPhotoLink = new URL(imageURL.substring(0, imageURL.length() - 2) + "64");
					}else {
						senderPhotoLink = new URL(imageURL);
					}
					senderPhoto = FindMyFriendsChatReplyActivity.decodeStreamAndClose(senderPhotoLink);
					senderCroppedPhoto = cropBitmapFromCenter(64, senderPhoto);
					senderFinalPhoto = roundedBitmap(senderCroppedPhoto);
					
					return;
				}else if (densityDpi == 160) {
					if (network.contains("Google")) {
						senderPhotoLink = new URL(imageURL.substring(0, imageURL.length() - 2) + "96");
					}else {
						senderPhotoLink = new URL(imageURL);
					}
					senderPhoto = FindMyFriendsChatReplyActivity.decodeStreamAndClose(senderPhotoLink);
					senderCroppedPhoto = cropBitmapFromCenter(96, senderPhoto);
					senderFinalPhoto = roundedBitmap(senderCroppedPhoto);
					
					return;
				}else if (densityDpi == 240) {
					if (network.contains("Google")) {
						senderPhotoLink = new URL(imageURL.substring(0, imageURL.length() - 2) + "128");
					}else {
						senderPhotoLink = new URL(imageURL);
					}
					senderPhoto = FindMyFriendsChatReplyActivity.decodeStreamAndClose(senderPhotoLink);
					senderCroppedPhoto = cropBitmapFromCenter(128, senderPhoto);
					senderFinalPhoto = roundedBitmap(senderCroppedPhoto);
					
					return;
				}else {
					if (network.contains("Google")) {
						senderPhotoLink = new URL(imageURL.substring(0, imageURL.length() - 2) + "160");
					}else {
						senderPhotoLink = new URL(imageURL);
					}
					senderPhoto = FindMyFriendsChatReplyActivity.decodeStreamAndClose(senderPhotoLink);
					senderCroppedPhoto = cropBitmapFromCenter(160, senderPhoto);
					senderFinalPhoto = roundedBitmap(senderCroppedPhoto);
					
					return;
				}
			}catch (FileNotFoundException e) {
				myLog(tag, 2, "getSenderPhoto, FileNotFoundException");
				e.printStackTrace();
			}catch (MalformedURLException e) {
				myLog(tag, 2, "getSenderPhoto, MalformedURLException");
				e.printStackTrace();
			}catch (IOException e) {
				myLog(tag, 2, "getSenderPhoto, IOException");
				e.printStackTrace();
			}catch(NullPointerException e){
				e.printStackTrace();
				myLog(tag, 2, "getSenderPhoto, NullPointerException");
			}
		}else {
			myLog(tag, 0, "getSenderPhoto, imageURL is empty");
		}
		
		senderFinalPhoto = null;
	}
	
	/**
	 * Opens the chat screen for the sender. Starting an activity from a service requires
	 * FLAG_ACTIVITY_NEW_TASK, and the timestamp gives each intent a distinct action string.
	 */
	public void startChatIntent(){
		if (appLanguage == 1) {
			Toast.makeText(getApplicationContext(), getString(R.string.en_startChat), Toast.LENGTH_LONG).show();
		}else if (appLanguage == 2) {
			Toast.makeText(getApplicationContext(), getString(R.string.el_startChat), Toast.LENGTH_LONG).show();
		}
		
		Intent chatIntent = new Intent(getApplicationContext(), FindMyFriendsChatReplyActivity.class);
		chatIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
		
		chatIntent.setAction(Long.toString(System.currentTimeMillis()));
		
		// A non-empty domain means the sender is a stored close contact. The stored network, id
		// and photo URL are then used instead of the values from the message, and the image URL
		// stays empty for domains other than Google or LinkedIn. getCloseContactDomain must not
		// return null.
		String tmpContactDomain = db.getCloseContactDomain(email);
		
		if (tmpContactDomain.length() > 0) {
			myLog(tag, 0, "chat from CLOSE contact");
			
			String tmpImageURL = "";
			
			if (tmpContactDomain.contains("Google")) {
				tmpImageURL = db.getCloseContactGoogleURL2(email);
			}else if (tmpContactDomain.contains("LinkedIn")) {
				tmpImageURL = db.getCloseContactLinkedInURL2(email);
			}
			
			String tmpCloseContactId = db.getCloseContactId(email);
			
			chatIntent.putExtra("receivedNetwork", tmpContactDomain);
			chatIntent.putExtra("receivedNetworkId", tmpCloseContactId);
			chatIntent.putExtra("receivedImageURL", tmpImageURL);
			
			// The database is opened if needed before the opened-chat record for this email is
			// read and rewritten with the contact's network data.
			if (!db.isOpen()) {
				db.open();
			}
			String tmpChatVisibility = db.getOpenedChatVisibility(email);
			db.updateOpenedChatToDB(email, tmpContactDomain, tmpCloseContactId, tmpChatVisibility);
		}else{
			chatIntent.putExtra("receivedNetwork", network);
			chatIntent.putExtra("receivedNetworkId", senderNetworkId);
			chatIntent.putExtra("receivedImageURL", imageURL);
		}
		
		chatIntent.putExtra("receivedName", name);
		chatIntent.putExtra("receivedMessage", message);
		chatIntent.putExtra("senderEmail", userId);
		chatIntent.putExtra("receiverEmail", email);
		chatIntent.putExtra("lockedScreen", true);
		// notificationId is an int here but a String in startAppIntent, so each receiving activity
		// must read it with the matching getter.
		chatIntent.putExtra("notificationId", notificationId);
		
		startActivity(chatIntent);
	}
	
	/**
	 * Opens the map view with every field of the message. phoneSent is true only when action
	 * equals "phone_invitation".
	 */
	public void startAppIntent(){
		if (appLanguage == 1) {
			Toast.makeText(getApplicationContext(), getString(R.string.en_startMap), Toast.LENGTH_LONG).show();
		}else if (appLanguage == 2) {
			Toast.makeText(getApplicationContext(), getString(R.string.el_startMap), Toast.LENGTH_LONG).show();
		}
		
		Intent startAppIntent = new Intent(getApplicationContext(), FindMyFriendsMapView.class);
		startAppIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
		
		startAppIntent.putExtra("notificationId", String.valueOf(notificationId));
		
		startAppIntent.putExtra("contactNameToMap", name);
		startAppIntent.putExtra("contactEmailToMap", email);
		startAppIntent.putExtra("contactNetworkToMap", network);
		startAppIntent.putExtra("contactActionToMap", action);
		startAppIntent.putExtra("contactMessageToMap", message);
		startAppIntent.putExtra("contactUserIdToMap", userId);
		startAppIntent.putExtra("contactSenderIdToMap", senderNetworkId);
		startAppIntent.putExtra("contactSenderImageURLToMap", imageURL);
		startAppIntent.putExtra("phoneSent", action.equals("phone_invitation"));
		
		startAppIntent.setAction(Long.toString(System.currentTimeMillis()));
		
		startAppIntent.putExtra("lockedScreen", true);
		
		startActivity(startAppIntent);
	}
	
	/**
	 * Hands the "Later" reply to the reply service with the sender's email, name, network and
	 * notification id.
	 */
	public void startReplyLaterIntent(){
		Intent replyServiceIntent = new Intent(getApplicationContext(), FindMyFriendsReplyService.class);
		replyServiceIntent.putExtra("replyType","Later");
		replyServiceIntent.putExtra("email", email);
		replyServiceIntent.putExtra("name", name);
		replyServiceIntent.putExtra("action", "reply");
		replyServiceIntent.putExtra("network", network);
		replyServiceIntent.putExtra("notificationId", notificationId);
		startService(replyServiceIntent);
	}
	
	/**
	 * One pulse: the view grows by 7% over 750 ms, then the listener starts the shrink back, so a
	 * pulse lasts 1.5 s and is not repeated. This constructor scales around the top-left corner,
	 * so the view grows right and down.
	 */
	public void animateTextView(final TextView textView){
		final ScaleAnimation a1  = new ScaleAnimation(1f, 1.07f, 1f, 1.07f);
		final ScaleAnimation a2  = new ScaleAnimation(1.07f, 1f, 1.07f, 1f);
		a1.setDuration(750);
		a2.setDuration(750);
		textView.setAnimation(a1);
		a1.start();
		a1.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
				
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				textView.setAnimation(a2);
				a2.start();
			}
		});
	}
	
	/**
	 * Same single 1.5 s pulse as animateTextView, applied to the sticker image.
	 */
	public void animateImage(final ImageButton imageButton){
		final ScaleAnimation a1  = new ScaleAnimation(1f, 1.07f, 1f, 1.07f);
		final ScaleAnimation a2  = new ScaleAnimation(1.07f, 1f, 1.07f, 1f);
		a1.setDuration(750);
		a2.setDuration(750);
		imageButton.setAnimation(a1);
		a1.start();
		a1.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
				
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				imageButton.setAnimation(a2);
				a2.start();
			}
		});
	}
	
	/**
	 * Fills the parallel sticker lists with 18 entries, adding each name together with its
	 * drawable id so that indices stay aligned.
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
	 * Linear search for the first exact name match. For "sticker_coffee" it finds index 11 and
	 * returns R.drawable.sticker_coffee. An unknown name, an empty string or null returns -1.
	 */
	public int getStickerId(String name){
		int stickerIdx = -1;
		
		for (int i = 0; i < stickerNames.size(); i++) {
			if (stickerNames.get(i).equals(name)) {
				stickerIdx = i;
				break;
			}
		}
		
		if (stickerIdx >= 0) {
			return stickerIds.get(stickerIdx);
		}else {
			return -1;
		}
	}
	
	

	/**
	 * Every log call in this service goes through here with a level: 0 for trace output, 1 for the
	 * density fallback and 2 for photo download failures.
	 */
	public void myLog(String myTag, int verbose, String msg){
		
	}
}
