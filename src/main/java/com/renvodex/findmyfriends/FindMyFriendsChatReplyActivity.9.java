package com.renvodex.findmyfriends;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.Ringtone;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpConnectionMetrics;
import org.apache.http.conn.ManagedClientConnection;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;

public class FindMyFriendsChatReplyActivity extends AppCompatActivity {

	String tag = "FindMyFriendsChatReplyActivity";
	
	ScrollView chatScrollViewTmp;

	Typeface appFonts;
	
	LinearLayout chatBodyLayoutTmp;
	
	DisplayMetrics metrics;
	float px5;
	
	/**
	 * 1 selects the en_ strings and 2 the el_ strings.
	 */
	int appLanguage = 1;
	
    String senderEmail = "";
    String receiverEmail = "";
    
    int notificationId = 0;
    
    String receivedMessage = "";
    String receivedName = "";
    String receivedImageURL = "";
    String receivedNetwork = "";
    String receivedNetworkId = "";
	
	Bitmap roundedSenderPhoto = null;
	
    Ringtone mRingerTone;
    
    NotificationManager mNotificationManager;

	String activeDate = "";

	ArrayList<String> chatUserNames = new ArrayList<String>();
	ArrayList<String> chatUserEmails = new ArrayList<String>();
	ArrayList<String> chatUserNetworks = new ArrayList<String>();
	ArrayList<String> chatUserNetworkIds = new ArrayList<String>();
	ArrayList<String> chatUserVisibilities = new ArrayList<String>();
	ArrayList<Integer> chatUserUnseenChats = new ArrayList<Integer>();
	
	boolean savingEmailContact = false;
    Dialog savingEmailContactPD;

	FindMyFriendsDBAdapter db;
	
	SharedPreferences userSettings;

	static BasicHttpParams params;
	SchemeRegistry schreg;
	
	/**
	 * Builds a blocking progress dialog. Only appLanguage 1 and 2 set texts; any other value
	 * leaves the title and message empty.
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
        

		// Back and outside touches cannot cancel it, so the dialog must be dismissed in code.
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
    
    public class NewChatReceiver extends BroadcastReceiver {
    	
    	public static final String ACTION_RESP = 
            "com.renvodex.findmyfriends.FindMyFriendsNewChatService.SHOWNEWCHAT";
    	
    	@Override
        public void onReceive(Context context, Intent intent) {
    		myLog(tag, 0, "NewChatReceiver, onReceive");
            final Bundle extras = intent.getExtras();
            
            // Every broadcast sets this, including acknowledgements. Bundle.getInt returns 0 when
            // the key is absent.
            notificationId = extras.getInt("notificationId");
            
            // An acknowledgement carries the chat id, which is also the view id of that chat's
            // status ImageButton.
            if (intent.hasExtra("chatIdAcked")) {
            	final int chatIdAcked = extras.getInt("chatIdAcked");
                myLog(tag, 0, "chat " + chatIdAcked + " was received!");

                Runnable updateChatStatusRunnable = new Runnable() {

                	 @Override
                     public void run() {
                		// wait until the chat status view exists or the activity is gone
                		while(findViewById(chatIdAcked) ==  null){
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
                		final ImageButton tmpChatDate = (ImageButton)findViewById(chatIdAcked);
                		if(tmpChatDate !=  null){
                			// The tag records the delivered state on the view itself, separately
                			// from the icon.
                			tmpChatDate.setTag("received");
                			// The view change is posted to the UI thread because this code runs on
                			// the worker thread started below.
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
                
                mNotificationManager.cancel(notificationId);
                
            	if (userSettings.getBoolean("soundsEnabled", true)) {
	                mRingerTone.play();
            	}
            	
                // Only a message whose receiverEmail matches the open conversation is drawn here.
                // Any other message counts as unseen and may be saved as a close contact.
                if (receiverEmail.equals(extras.getString("receiverEmail"))) { 

                	receivedMessage = extras.getString("receivedMessage");
                	receivedName = extras.getString("receivedName");
                	senderEmail = extras.getString("senderEmail");
                	receivedImageURL = extras.getString("receivedImageURL");
                	receivedNetwork = extras.getString("receivedNetwork");
                	receivedNetworkId = extras.getString("receivedNetworkId");
                	receiverEmail = extras.getString("receiverEmail");
                	
            		// The rounded sender photo is built once and reused for later messages.
            		if (roundedSenderPhoto == null) {
            			getRoundedPhoto();
            		}
        		
                    LinearLayout.LayoutParams chatDateLayoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                	chatDateLayoutParams.setMargins((int)px5, (int)px5, (int)px5, (int)px5);
                	chatDateLayoutParams.gravity = Gravity.CENTER;
                	
                	String chatDate = getDate(System.currentTimeMillis(), "dd/MM/yyyy HH:mm:ss.SSS");
                	// The pattern puts "dd/MM/yyyy" in the first 10 characters, so the split
                	// yields day, month and year in that order.
                	String chatDateSmall = chatDate.substring(0,10);
                	String[] chatDateArray = chatDateSmall.split("/");
                	
                	Calendar cal = Calendar.getInstance();
                	// Calendar months are zero-based, so the month is reduced by one. The clock
                	// fields keep the current time.
                	cal.set(Integer.valueOf(chatDateArray[2]), Integer.valueOf(chatDateArray[1])-1, Integer.valueOf(chatDateArray[0]));

                	// DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday.
                	int day = cal.get(Calendar.DAY_OF_WEEK);
                	
                    String dayStr = getDayName(day);

                	// A date header is added only when the day differs from the last header, so
                	// messages from one day share a single header.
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
        	
                    showReceivedChat(receivedMessage, getDate(System.currentTimeMillis(), "dd/MM/yyyy HH:mm:ss.SSS"), true);
                    
                	
            		// The scroll is posted so that it runs after the new views are laid out and
            		// the bottom includes them.
            		chatScrollViewTmp.post(new Runnable() {
                        @Override
                        public void run() {
                            chatScrollViewTmp.fullScroll(ScrollView.FOCUS_DOWN);
                        }
                    });
                } else {    
      
                    // The six chatUser lists run in parallel, with one index per contact. Adding
                    // to one means adding to all of them so the indexes stay aligned.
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
                    	// A new entry starts hidden ("0") with one unseen message, the one just
                    	// received.
                    	chatUserUnseenChats.add(1);
                    }
                    
                    if (!db.checkIfCloseContactExistsByEmail(extras.getString("receiverEmail"))) {
                    	// This flag stays true until the worker thread below has written the
                    	// contact, and it is reset there.
                    	savingEmailContact = true;
                        myLog(tag, 0, "adding close contact to db from new chat, name = " + extras.getString("receivedName") + ", savingEmailContact = " + savingEmailContact);
                        Runnable saveContactToDBRunnable = new Runnable() {
                            
                            @Override
                            public void run() {
                            	Bitmap tmpContactPhoto = null;
                    			String tmpGoogleURLToStore = "";
                    	    	
                    	    	// The photo source depends on the network name; only Facebook,
                    	    	// Google and Email are handled.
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
                    					    		String photoURI = cur1.getString(cur1.getColumnIndex(ContactsContract.CommonDataKinds.Phone.PHOTO_URI));
                    					    		tmpContactPhoto = getEmailPicture(photoURI);
                    					    		contactFound = true;
    	                    					    // The break leaves only the email loop. The contact
    	                    					    // scan goes on, so a later contact with the same
    	                    					    // address replaces the photo.
    	                    					    break;
                    					    	}
                    					    }
                    					    cur1.close();
                    				    }
                    				}
                    				
                    				// With no matching device contact, a bundled placeholder image
                    				// is stored instead.
                    				if (contactFound == false) {
                    	                myLog(tag, 1, "adding close contact to db from new chat, network = email, name = " + extras.getString("receivedName"));
                    	    			tmpContactPhoto = BitmapFactory.decodeResource(getResources(), R.drawable.phone_photo);
                    				}
                    				
                    			}
                    	    	ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    		    // PNG is lossless, so the quality value of 100 has no effect.
                    		    tmpContactPhoto.compress(Bitmap.CompressFormat.PNG, 100, stream);
                    		    byte[] tmpContactPhotoByteArray = stream.toByteArray();
                            	
                			    // The adapter is opened here if needed, since this write runs on
                			    // its own thread.
                			    if (!db.isOpen()) {
                			    	db.open();
                			    }
                                db.addCloseContactToDB(extras.getString("receivedNetworkId"), extras.getString("receiverEmail"), extras.getString("receivedName"), extras.getString("receivedNetwork"), "enabled", "", tmpGoogleURLToStore, tmpContactPhotoByteArray);
                                savingEmailContact = false;
                                // The progress dialog is closed only after the write, whether or
                                // not it was shown.
                                if (savingEmailContactPD != null) {
                                	savingEmailContactPD.dismiss();
                                }
                            }
                        };
                        new Thread(saveContactToDBRunnable).start();
                    }  
                    
                    // Both language variants of the toast text are passed, each followed by the
                    // sender's name.
                    showToastText(getString(R.string.en_newChatFromFriend) + " " + extras.getString("receivedName"), getString(R.string.el_newChatFromFriend) + " " + extras.getString("receivedName"));
                }
            }
        }
    	
    }
    
	
    /**
     * Row text and icon come from two arrays indexed by the same position, so they need equal
     * length.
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
    	 * Caches the row's child views so recycled rows skip findViewById.
    	 */
    	private class ViewHolder {
    		TextView txtTitle;
    		ImageView imageView;
    	}
    	
    	
    	/**
    	 * The dropdown and the closed spinner use the same row layout.
    	 */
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
    		LayoutInflater mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    			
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
     * Keeps the byte counts of the most recently released connection. Both counts stay -1 until
     * the first release.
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
		    // The metrics are reset so the next release reports only the traffic since this one.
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
