package com.renvodex.findmyfriends;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import com.github.clans.fab.FloatingActionButton;
import java.util.ArrayList;
import java.util.Calendar;

public class FindMyFriendsChatReplyActivity extends AppCompatActivity {

	String tag = "FindMyFriendsChatReplyActivity";
	String senderEmail = "";
	String receiverEmail = "";

	float px5, px10;
	int screenWidth = 0;

	String receivedImageURL = "";
	String receivedNetwork = "";
	String receivedNetworkId = "";

	Bitmap senderPhoto = null, roundedSenderPhoto = null;

	FindMyFriendsDBAdapter db;
	Cursor contactChats;

	String activeDate = "";

	LinearLayout chatBodyLayoutTmp, chatProgressBarLayoutTmp;
	ScrollView chatScrollViewTmp;

	ArrayList<String> chatUserEmails = new ArrayList<String>();
	ArrayList<Integer> chatUserUnseenChats = new ArrayList<Integer>();

	FloatingActionButton chatSendMessageBtn;
	
	/**
	 * This flag is static, so it is shared by every instance. Photo-polling threads from all chat
	 * windows stop on it.
	 */
	static boolean chatActivityIsDeStroyed = false;
	
	Typeface appFonts;
	
	boolean contactPictureReceived = false;
	
	/**
	 * The photo source depends on receivedNetwork. An unmatched network leaves senderPhoto at its
	 * previous value, which is null at first, and that value is still passed to roundedBitmap.
	 */
	public void getRoundedPhoto() {

		if (receivedNetwork.equals("Facebook")) {
			senderPhoto = getFacebookPicture(receivedNetworkId);
		} else if (receivedNetwork.contains("Google")) {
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
				// With no URL stored either, the Google loader is still called, with an empty URL.
				if (tmpImageURL.length() > 0) {
					senderPhoto = getGooglePlusPicture(tmpImageURL);
				} else {
					myLog(tag, 1, "google, :-S no photo!");
					senderPhoto = getGooglePlusPicture("");
				}
			}
		} else if (receivedNetwork.equals("Phone contacts")) {
			senderPhoto = getPhonePicture(receivedNetworkId);
		} else if (receivedNetwork.equals("Email")) {
			senderPhoto = getEmailPictureFromDB(receiverEmail);
		}

		roundedSenderPhoto = roundedBitmap(senderPhoto);
	}

	/**
	 * Two background threads load the contact photo and the stored chats. The progress bar stays
	 * shown and the send button hidden until the chats thread finishes.
	 */
	public void showCurrentChat() {

		Runnable getPictureRunnable = new Runnable() {
			public void run() {
				// Runs at least once, then retries every 20 seconds until contactPictureReceived
				// is set or any chat activity marks itself destroyed. An interrupt only skips the
				// current wait, and the loop keeps going.
				do {
					try {
						getRoundedPhoto();
						Thread.sleep(20000);
					} catch (InterruptedException e) {
						
						e.printStackTrace();
					}
				} while (!contactPictureReceived && !chatActivityIsDeStroyed);
				
				// The flag is reset only while the window is alive, so the next chat opened starts
				// polling for its own photo again.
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
					// Only the first entry matching the receiver is cleared, because the loop
					// breaks after it.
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

				// A null or empty cursor skips straight to the final UI step, so the progress bar
				// is still hidden.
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

						// Columns used: 0 is the sender email, 2 is the message text, and 3 is a
						// timestamp in milliseconds parsed as a long. A non-numeric value in
						// column 3 throws here.
						do {
							// get its date
							final String chatDate = getDate(
									Long.valueOf(contactChats.getString(3)),
									"dd/MM/yyyy HH:mm:ss.SSS");

							// show user current date chat
							runOnUiThread(new Runnable() {
								// This runnable is queued before the row's chat is added, so a day
								// header lands above that day's first chat. activeDate carries
								// over between rows, so one header is shown per distinct date.
								public void run() {
									// get only the date - no time
									String chatDateSmall = chatDate.substring(0, 10);
									// split chat date string
									String[] chatDateArray = chatDateSmall.split("/");
									// get chat date
									Calendar cal = Calendar.getInstance();
									// The date comes from "dd/MM/yyyy" split on "/", giving day,
									// month and year. The month is reduced by 1 because Calendar
									// months start at 0.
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
								// An id of 0 marks a stored chat, so no pending icon is shown.
								showSenderChat(contactChats.getString(2), chatDate, 0);
							} else {
								showReceivedChat(contactChats.getString(2),
										chatDate, false);
							}
						} while (contactChats.moveToNext());
					}
				}

				runOnUiThread(new Runnable() {
					public void run() {
						// Posting to the scroll view delays the scroll until the added chat views
						// have been laid out, so it reaches the real bottom.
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
		// The photo thread is started before the chats thread, and the two run independently.
		getPictureThread.start();
		
		// hide progress bar
		setProgressBarIndeterminateVisibility(false);
		
		//attempt to get chats from db
		Thread getChatsThread = new Thread(getChatsRunnable);
		getChatsThread.start();
		
		// show progress bar
		chatProgressBarLayoutTmp.setVisibility(View.VISIBLE);
		chatSendMessageBtn.setVisibility(View.GONE);
	}

	// method to add sender chat to chat activity
	public void showSenderChat(final String message, final String date, int newChatId) {

		// A positive newChatId marks a chat that is still being sent. It becomes the status
		// button's view id and tags the button as "pending". Stored chats pass 0.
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
					sentSticker.setBackgroundColor(Color.TRANSPARENT);
					sentSticker.setLayoutParams(textViewParams);
					// get sticker drawable id, based on its unique name identifier
					sentSticker
							.setImageResource(getStickerId(tmpReceivedSticker));

					chatLayout.addView(sentSticker);

				} else if (message
						.contains("com.renvodex.findmyfriends.location")) {

					// The bubble is capped at 60% of the screen width, for example 1080 px gives
					// 648 px.
					chatLayoutParams.width = (int) (screenWidth * .6f);
					chatLayout.setLayoutParams(chatLayoutParams);
					chatLayoutParams.gravity = Gravity.RIGHT;

					// split sent location, to get actual location and its name
					String[] sep = message.split("-");
					// get actual location
					final String tmpSentLocation = sep[1];
					// get sent location name
					final String tmpLocationName = sep[2];

					// show location name
					TextView tmpLocationNameTextView = new TextView(
							FindMyFriendsChatReplyActivity.this);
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

							// Coordinates are parsed on click, so malformed numbers throw
							// NumberFormatException only when the button is tapped.
							String format = "http://maps.google.com/maps?q="
									+ Double.valueOf(tmpSentLocationCoordinates[0])
									+ ","
									+ Double.valueOf(tmpSentLocationCoordinates[1]);

							// The location name is added as a pin label only when the API level is
							// above 10.
							if (Build.VERSION.SDK_INT > 10) {
								// add location name to pin drop
								format += "(" + tmpLocationName + ")";
							}

							// show location on google maps
							Uri uri = Uri.parse(format);
							Intent intent = new Intent(
									android.content.Intent.ACTION_VIEW, uri);
							intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

							// If no app can handle the maps URI, a bilingual toast is shown
							// instead of crashing.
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

				dateLayout.addView(chatStatus);

				chatLayout.addView(dateLayout);

				// set new sender chat
				chatBodyLayoutTmp.addView(chatLayout);
			}
		});
	}

}
