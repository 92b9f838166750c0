/*
 * Handles a broadcast fired from a notification. It reads contact details from the intent extras
 * and cancels the notification whose id arrived as a string. When a friend_notification extra is
 * present and the database has no domain for the contact's email, a worker thread loads a photo
 * for the contact's network, scales and crops it, and stores the contact with the photo as PNG
 * bytes. It then broadcasts a list refresh and posts back to open the contacts widget screen if
 * that was requested. Otherwise it either opens that screen directly or forwards every extra to
 * the map activity. The photo helpers read the densityDpi field set in onReceive, so they must run
 * after it.
 */
package com.renvodex.findmyfriends;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Handler;
import android.util.DisplayMetrics;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class FindMyFriendsAddContactToMapServiceReceiver extends BroadcastReceiver {
	
	/**
	 * Shared helper fetched from the application in onReceive and used again by the worker thread
	 * for the insert.
	 */
	FindMyFriendsDBAdapter db;
	NotificationManager mNotificationManager;
	DisplayMetrics metrics;
	
	String tag = "FindMyFriendsAddContactToMapServiceReceiver";
	
	/**
	 * Filled from the intent extras in onReceive and read later by the worker runnable and when
	 * forwarding extras to the map activity.
	 */
	String contactNameToMap = "";
	String contactEmailToMap = "";
	String contactNetworkToMap = "";
	String contactActionToMap = "";
	String contactMessageToMap = "";
	String contactUserIdToMap = "";
	String contactSenderIdToMap = "";
	String contactSenderImageURLToMap = "";
	String notificationId = "";
	boolean waypointSent = false;
	boolean phoneSent = false;
	
	/**
	 * Set from whether the extra key exists, not from its value, and forwarded to the map activity
	 * only when true.
	 */
	boolean mapZonesNotification = false;
	boolean proximityNotification = false;
	boolean widgetNotification = false;
	
	/**
	 * Picks the photo size bucket in the picture helpers: 120 gives 64 px, 160 gives 96, 240 gives
	 * 128, and any other value gives 160.
	 */
	int densityDpi = 0;
	
	@Override
	public void onReceive(final Context context, final Intent intent) {
		myLog(tag,0,"onReceive");
		
		mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		contactNameToMap = intent.getExtras().getString("contactNameToMap");
		contactEmailToMap = intent.getExtras().getString("contactEmailToMap");
		contactNetworkToMap = intent.getExtras().getString("contactNetworkToMap");
		contactActionToMap = intent.getExtras().getString("contactActionToMap");
		contactMessageToMap = intent.getExtras().getString("contactMessageToMap");
		contactUserIdToMap = intent.getExtras().getString("contactUserIdToMap");
		contactSenderIdToMap = intent.getExtras().getString("contactSenderIdToMap");
		contactSenderImageURLToMap = intent.getExtras().getString("contactSenderImageURLToMap");
		notificationId = intent.getExtras().getString("notificationId");
		waypointSent = intent.getExtras().getBoolean("waypointSent");
		phoneSent = intent.getExtras().getBoolean("phoneSent");
		proximityNotification = intent.hasExtra("proximityNotification");
		mapZonesNotification = intent.hasExtra("mapZonesNotification");
		widgetNotification = intent.hasExtra("widgetNotification");
		
		// notificationId is parsed from a string here; a non-numeric value throws
		// NumberFormatException before any other step runs.
		mNotificationManager.cancel(Integer.valueOf(notificationId));

		metrics = new DisplayMetrics();
		densityDpi = metrics.densityDpi; 
		// A zero densityDpi is rebuilt as density * 48, so a density of 2.0 would give 96 and
		// select the 96 px bucket.
		if(densityDpi == 0){
			densityDpi = (int) (metrics.density * 48f);
			myLog(tag,1,"densityDpi was 0, now  "+densityDpi);
		}
		
		db = FindMyFriendsMainApplication.getDatabaseHelper();
		// Opens the shared helper only when it is not open already, so an open connection is
		// reused.
		if(!db.isOpen()){
			db.open();
		}
		
		boolean friendNotification = intent.hasExtra("friend_notification");
		
		myLog(tag,0, "friendNotification = "+friendNotification);
		
		if(friendNotification){
			// An empty domain means the contact is not stored yet; any other value means it
			// exists, and only the optional screen launch happens.
			String tmpContactDomain = db.getCloseContactDomain(contactEmailToMap);
			
			// Created on the receiving thread so the worker can post UI work back to it.
			final Handler handler = new Handler();
			
	        if(tmpContactDomain.length() == 0){
				Runnable saveContactRunnable = new Runnable(){
							
					@Override
					public void run() {
						Bitmap tmpContactPhoto = null;
						String googleURL="";
						
						// Facebook must match exactly and uses the sender id, while any network
						// name containing Google or Email uses the sender image URL. Only the
						// Google branch keeps that URL to store with the contact.
						if(contactNetworkToMap.equals("Facebook")){
							tmpContactPhoto = getFacebookPicture(context,contactSenderIdToMap);
						}
						else{
							if(contactNetworkToMap.contains("Google")){
								tmpContactPhoto = getGooglePlusPicture2(context, contactSenderImageURLToMap);
								googleURL = contactSenderImageURLToMap;
							}
							else{
								if(contactNetworkToMap.contains("Email")){
									tmpContactPhoto = getEmailPicture(context, contactSenderImageURLToMap);
								}
							}
						}
						
			    		// PNG is lossless, so the quality value of 100 has no effect, and the
			    		// resulting bytes are what the database row stores.
			    		ByteArrayOutputStream stream = new ByteArrayOutputStream();
			    		tmpContactPhoto.compress(Bitmap.CompressFormat.PNG, 100, stream);
			    		byte[] tmpContactPhotoByteArray = stream.toByteArray();
			
						// Checked again because this runs later on the worker thread, after
						// onReceive has returned.
						if(!db.isOpen()){
							db.open();
						}
						
						// Add the contact to contacts
						db.addCloseContactToDB(contactSenderIdToMap, contactEmailToMap, contactNameToMap, contactNetworkToMap, "enabled", "", googleURL, tmpContactPhotoByteArray);
						
						// Tells the friends list to reload now that a row has been added.
						Intent refreshList_intent = new Intent("com.renvodex.findmyfriends.FindMyFriendMyFriendsList.REFRESHLIST");
		   		    	context.sendBroadcast(refreshList_intent);
					
						// Back on the main thread, open the widget screen if requested
						
						handler.post(new Runnable(){
			
							@Override
							public void run() {
								// Runs on the handler's thread. Starting an activity from a
								// receiver context needs FLAG_ACTIVITY_NEW_TASK, while CLEAR_TOP
								// with SINGLE_TOP reuses an existing instance of the screen.
								boolean openFindOnMap = intent.hasExtra("open_find_on_map");
								
								myLog(tag,0,"openFindOnMap = "+openFindOnMap);
								
								if(openFindOnMap){
									Intent i = new Intent(context, FindMyFriendsBGContactsWidget.class);
									i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
											   Intent.FLAG_ACTIVITY_CLEAR_TOP |
											   Intent.FLAG_ACTIVITY_SINGLE_TOP);
									context.startActivity(i);
								}
							}
							
						});
	
					}
				};
	
				// Android forbids network access on the main thread, so the whole fetch-and-save
				// sequence runs on a plain thread.
				Thread t = new Thread(saveContactRunnable);
				t.start();
	        }
	        else{
	        	// Contact already in DB, just open the widget screen if requested
				
				boolean openFindOnMap = intent.hasExtra("open_find_on_map");
				
				if(openFindOnMap){
					Intent i = new Intent(context, FindMyFriendsBGContactsWidget.class);
					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
							   Intent.FLAG_ACTIVITY_CLEAR_TOP |
							   Intent.FLAG_ACTIVITY_SINGLE_TOP);
					context.startActivity(i);
				}
	        }
		}
		else{
			
			// Open Maps main activity to add contact location to map
			
	        Intent i = new Intent(context, FindMyFriendsMapView.class);
	        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
	        		   Intent.FLAG_ACTIVITY_CLEAR_TOP |
	        		   Intent.FLAG_ACTIVITY_SINGLE_TOP);
	        i.putExtra("contactNameToMap", contactNameToMap);
	        i.putExtra("contactEmailToMap", contactEmailToMap);
	        i.putExtra("contactNetworkToMap", contactNetworkToMap);
	        i.putExtra("contactActionToMap", contactActionToMap);
	        i.putExtra("contactMessageToMap", contactMessageToMap);
	        i.putExtra("contactUserIdToMap", contactUserIdToMap);
	        i.putExtra("contactSenderIdToMap", contactSenderIdToMap);
	        i.putExtra("contactSenderImageURLToMap", contactSenderImageURLToMap);
	        i.putExtra("notificationId", notificationId);
	        i.putExtra("waypointSent", waypointSent);
	        i.putExtra("phoneSent", phoneSent);
	        // The flags are added only when true, so the map activity can test them with hasExtra
	        // just as this receiver does.
	        if(proximityNotification){
	        	i.putExtra("proximityNotification", proximityNotification);
	        }
	        if(mapZonesNotification){
	        	i.putExtra("mapZonesNotification", mapZonesNotification);
	        }
	        if(widgetNotification){
	        	i.putExtra("widgetNotification", widgetNotification);
	        }
	        // Marks the launch as coming from this receiver, in addition to the forwarded contact
	        // extras.
	        i.putExtra("addNewContactsReceiver", true);
	        context.startActivity(i);
		}
	}
	   
    /**
     * Logging hook that takes a tag, a verbosity level (0, 1 or 2 are passed here) and a message;
     * its body is empty, so calls have no effect.
     */
    public void myLog(String myTag, int verbose, String msg){
    }
	
    /**
     * Requests the URL as given first. Unless the response is 404, it replaces the last two
     * characters with the density bucket size, downloads that image and centre-crops it to a
     * square of that size. A 404, a malformed URL, an I/O error or a null pointer all return the
     * bundled google_plus_big drawable instead.
     */
    public Bitmap getGooglePlusPicture2(Context mContext, String tmpImageURL){
    	Bitmap mIcon1, googleScaledPhoto;

    	try {
	    	HttpURLConnection encryptorizedApiConnection = null;
			
			myLog(tag,0,"tmpImageURL = "+tmpImageURL);
			encryptorizedApiConnection = (HttpURLConnection) new URL(tmpImageURL).openConnection();
			encryptorizedApiConnection.setRequestMethod("GET");
			encryptorizedApiConnection.connect();
			int code = encryptorizedApiConnection.getResponseCode();
			
			myLog(tag,0,"code = "+code);
			
			if(code != 404){
				// Replace the trailing size digits of the URL with the wanted size
				if(densityDpi == 120){
					// For example, at 120 dpi a URL ending in 50 becomes one ending in 64; exactly
					// two trailing characters are always cut.
					tmpImageURL = tmpImageURL.substring(0, tmpImageURL.length()-2)+"64";
				    URL img_value = new URL(tmpImageURL);
				    // decodeStream returns null for data it cannot decode, which makes the crop
				    // throw NullPointerException and sends control to the drawable fallback.
				    mIcon1 = BitmapFactory.decodeStream(img_value.openConnection().getInputStream());
				    googleScaledPhoto = cropBitmapFromCenter(64, mIcon1);
				}
				else{
					if(densityDpi == 160){
						tmpImageURL = tmpImageURL.substring(0, tmpImageURL.length()-2)+"96";
					    URL img_value = new URL(tmpImageURL);
					    mIcon1 = BitmapFactory.decodeStream(img_value.openConnection().getInputStream());
					    googleScaledPhoto = cropBitmapFromCenter(96, mIcon1);
					}
					else{
						if(densityDpi == 240){
							tmpImageURL = tmpImageURL.substring(0, tmpImageURL.length()-2)+"128";
						    URL img_value = new URL(tmpImageURL);
						    mIcon1 = BitmapFactory.decodeStream(img_value.openConnection().getInputStream());
						    googleScaledPhoto = cropBitmapFromCenter(128, mIcon1);
						}
						else{
							tmpImageURL = tmpImageURL.substring(0, tmpImageURL.length()-2)+"160";
						    URL img_value = new URL(tmpImageURL);
						    mIcon1 = BitmapFactory.decodeStream(img_value.openConnection().getInputStream());
						    googleScaledPhoto = cropBitmapFromCenter(160, mIcon1);
						}
					}
				}
			}
			else{
				googleScaledPhoto = BitmapFactory.decodeResource(mContext.getResources(),R.drawable.google_plus_big);
			}
		} catch (MalformedURLException e) {
			myLog(tag,2,"getGooglePlusPicture, MalformedURLException");
			e.printStackTrace();
			googleScaledPhoto = BitmapFactory.decodeResource(mContext.getResources(),R.drawable.google_plus_big);
		} catch (IOException e) {
			myLog(tag,2,"getGooglePlusPicture, IOException");
			e.printStackTrace();
			googleScaledPhoto = BitmapFactory.decodeResource(mContext.getResources(),R.drawable.google_plus_big);
		} catch (NullPointerException e) {
			e.printStackTrace();
			myLog(tag,2,"getGooglePlusPicture, NullPointerException");
			googleScaledPhoto = BitmapFactory.decodeResource(mContext.getResources(),R.drawable.google_plus_big);
		} 
		
		return googleScaledPhoto;
    }

	/**
	 * Scales the shorter side to desiredImageSize and takes the centred square along the longer
	 * side. For example, a 200x100 image at size 64 gets scale 0.64 and start (200-100)/2 = 50, so
	 * the 100x100 square from x=50 becomes 64x64. A square image takes the portrait branch and is
	 * scaled by its width.
	 */
	public Bitmap cropBitmapFromCenter(int desiredImageSize, Bitmap originalBitmap){
		Bitmap croppedBitmap;
		boolean landscape = true;
		float scale_factor = 1f;
		
		Matrix matrix = new Matrix();
		
		if (originalBitmap.getWidth() > originalBitmap.getHeight()) {
			landscape = true;
		} 
		else {
			landscape = false;
		}
		
		if(landscape){
			scale_factor = (float) desiredImageSize/(float) originalBitmap.getHeight();
		}
		else{
			scale_factor = (float) desiredImageSize/ (float) originalBitmap.getWidth();
		}
		
		// resize the bit map
	    matrix.postScale(scale_factor, scale_factor);
		
		if(landscape){
			int start = (originalBitmap.getWidth() - originalBitmap.getHeight()) / 2;
			// The matrix scales the cropped source region, and the final true turns on bilinear
			// filtering during scaling.
			croppedBitmap = Bitmap.createBitmap(originalBitmap, start, 0, originalBitmap.getHeight(), originalBitmap.getHeight(), matrix, true);
		}
		else{
			int start = (originalBitmap.getHeight() - originalBitmap.getWidth()) / 2;
			croppedBitmap = Bitmap.createBitmap(originalBitmap, 0, start, originalBitmap.getWidth(), originalBitmap.getWidth(), matrix, true);
		}
		
		return croppedBitmap;
	}
	
	/**
	 * Loads a photo through the content resolver from a URI string, then crops it to the density
	 * bucket size like the other helpers. A null decode result or any caught failure falls back to
	 * the bundled phone_photo drawable.
	 */
	public Bitmap getEmailPicture(Context mContext, String tmpImageURL){
		InputStream photo_stream;
		Bitmap emailUserPhoto;
		try {
			photo_stream = mContext.getContentResolver().openInputStream(Uri.parse(tmpImageURL));
			BufferedInputStream buf = new BufferedInputStream(photo_stream);
			emailUserPhoto = BitmapFactory.decodeStream(buf);
			photo_stream.close();
			buf.close();
			if(densityDpi == 120){
				emailUserPhoto = cropBitmapFromCenter(64, emailUserPhoto);
			}
			else{
				if(densityDpi == 160){
					emailUserPhoto = cropBitmapFromCenter(96, emailUserPhoto);
				}
				else{
					if(densityDpi == 240){
						emailUserPhoto = cropBitmapFromCenter(128, emailUserPhoto);
					}
					else{
						emailUserPhoto = cropBitmapFromCenter(160, emailUserPhoto);
					}
				}
			}
		} catch (NullPointerException e) {
			emailUserPhoto = null;
			e.printStackTrace();
			myLog(tag,2,"getEmailPicture, NullPointerException");
		} catch (IOException e) {
			emailUserPhoto = null;
			e.printStackTrace();
			myLog(tag,2,"getEmailPicture, IOException");
		}
		
		if(emailUserPhoto == null){
			emailUserPhoto = BitmapFactory.decodeResource(mContext.getResources(),R.drawable.phone_photo);
		}
		return emailUserPhoto;
	}
	
	/**
	 * Downloads the picture for a user id from the Graph API picture endpoint, choosing the small,
	 * normal or large variant by density. It crops the image to 64, 96, 128 or 160 px. The 240 and
	 * default buckets both request large and differ only in crop size. Failures return the bundled
	 * facebook_photo drawable.
	 */
	public Bitmap getFacebookPicture(Context mContext, String userId){
		Bitmap mIcon1,facebookScaledPhoto;
		
		try {
			if(densityDpi == 120){
				URL img_value = new URL("https://graph.facebook.com/v2.6/"+userId+"/picture?type=small");
			    mIcon1 = BitmapFactory.decodeStream(img_value.openConnection().getInputStream());
			    facebookScaledPhoto = cropBitmapFromCenter(64, mIcon1);
			}
			else{
				if(densityDpi == 160){
					URL img_value = new URL("https://graph.facebook.com/v2.6/"+userId+"/picture?type=normal");
				    mIcon1 = BitmapFactory.decodeStream(img_value.openConnection().getInputStream());
				    facebookScaledPhoto = cropBitmapFromCenter(96, mIcon1);
				}
				else{
					if(densityDpi == 240){
						URL img_value = new URL("https://graph.facebook.com/v2.6/"+userId+"/picture?type=large");
					    mIcon1 = BitmapFactory.decodeStream(img_value.openConnection().getInputStream());
					    facebookScaledPhoto = cropBitmapFromCenter(128, mIcon1);
					}
					else{
						URL img_value = new URL("https://graph.facebook.com/v2.6/"+userId+"/picture?type=large");
					    mIcon1 = BitmapFactory.decodeStream(img_value.openConnection().getInputStream());
					    facebookScaledPhoto = cropBitmapFromCenter(160, mIcon1);
					}
				}
			}
		} catch (MalformedURLException e) {
			myLog(tag,2,"getFacebookPicture, MalformedURLException");
			e.printStackTrace();
			facebookScaledPhoto = BitmapFactory.decodeResource(mContext.getResources(),R.drawable.facebook_photo);
		} catch (IOException e) {
			myLog(tag,2,"getFacebookPicture, IOException");
			e.printStackTrace();
			facebookScaledPhoto = BitmapFactory.decodeResource(mContext.getResources(),R.drawable.facebook_photo);
		} catch (NullPointerException e) {
			e.printStackTrace();
			myLog(tag,2,"getFacebookPicture, NullPointerException");
			facebookScaledPhoto = BitmapFactory.decodeResource(mContext.getResources(),R.drawable.facebook_photo);
		} 
		
		return facebookScaledPhoto;
	}
}
