package com.renvodex.findmyfriends;

import android.app.KeyguardManager;
import android.content.ContentUris;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.PowerManager;
import android.provider.ContactsContract;
import android.support.v7.app.AppCompatActivity;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.security.KeyStore;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen for replying to a chat message. It holds helpers that post the reply to the server for
 * GCM delivery, and helpers that load a friend's photo for each network. Every photo helper falls
 * back to a bundled placeholder and records in contactPictureReceived whether a real photo was
 * loaded.
 */
public class FindMyFriendsChatReplyActivity extends AppCompatActivity
{
    String tag = "FindMyFriendsChatReplyActivity";
    SharedPreferences userSettings;
    String appVersionString = "";
    /**
     * Stays 0 until it is set. A value of 0, or any value other than 120, 160 or 240, takes the
     * final else branch in the photo helpers, which gives the largest size.
     */
    int densityDpi = 0;
    PowerManager.WakeLock wl;
    KeyguardManager.KeyguardLock keyguardLock;
    boolean lockedScreen = false;
    static String finalAppDomain = "";
    boolean savingEmailContact = false;
    boolean contactPictureReceived = false;
    /**
     * Must be set before sendGCMMsg runs. If it is null, the call fails with a
     * NullPointerException, which is caught, and the send reports false.
     */
    DefaultHttpClient mainHttpClientForUpload;
    EditText chatReplyEditTextView;
    FindMyFriendsDBAdapter db;

    /**
     * Does blocking network I/O on the calling thread, so callers must run it off the UI thread.
     * It returns true only when the server's first response line parses as JSON and its "error"
     * value is not "-1".
     */
    public boolean sendGCMMsg(String userMsg, String name, String userNetworkId, String email, String action, String network, String imageURL, int newChatId)
    {
        boolean success = false;
        // The network name is mapped before it is appended and before the sender branch below, so
        // "Google+" is sent as "Google" and picks up the googlePlusUserId setting.
        if(network.equals("Google+"))
        {
            network = "Google";
        }
        String[] friendData = new String[1];
        Uri.Builder b = Uri.parse(finalAppDomain).buildUpon();
        // Replaces any path already in finalAppDomain. For example, appVersionString "3" gives
        // /findmyfriends/v3/send_msg_to_gcm.php.
        b.path("/findmyfriends/v" + appVersionString + "/send_msg_to_gcm.php");
        b.appendQueryParameter("userMsg", userMsg);
        b.appendQueryParameter("userName", name);
        b.appendQueryParameter("userId", userNetworkId);
        b.appendQueryParameter("userEmail", email);
        b.appendQueryParameter("action", action);
        b.appendQueryParameter("network", network);
        // senderNetworkId is the current user's own id on the chosen network, read from settings.
        // A network name not listed here sends no senderNetworkId at all, and a missing setting
        // sends an empty value.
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
        // The new chat id goes out as a decimal string, and messageAcked always starts at "0".
        b.appendQueryParameter("messageIdToAck", String.valueOf(newChatId));
        b.appendQueryParameter("messageAcked", "0");
        String urlParams = b.build().toString();
        // A URL that cannot be parsed throws IllegalArgumentException here, which is caught below.
        HttpGet request = new HttpGet(urlParams);
        try
        {
            HttpResponse responseGet = mainHttpClientForUpload.execute(request);
            BufferedReader rd = new BufferedReader(new InputStreamReader(responseGet.getEntity().getContent()));
            // Only the first line of the body is parsed, so JSON that spans several lines fails
            // with a JSONException. A missing "error" key fails the same way.
            String responseLine = rd.readLine();
            JSONObject jsonObject = new JSONObject(responseLine);
            friendData[0] = jsonObject.getString("error");
            responseGet.getEntity();
            // Consumes the body so the client can reuse its connection for the next request.
            responseGet.getEntity().consumeContent();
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
        // Every caught exception leaves this false. Any other runtime exception reaches the
        // caller.
        return success;
    }

    @Override
    public void onBackPressed()
    {
        myLog(tag, 0, "onBackPressed...");
        if(savingEmailContact)
        {
            if(savingEmailContact == true)
            {
                // While a contact save is in progress, closing is handed to a background thread.
                // It shows a progress dialog, waits for the save to finish, and then runs the same
                // teardown as the else branch on the UI thread.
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
                        // Spins until another thread sets savingEmailContact to false. If the flag
                        // never clears, the screen never closes.
                        while(savingEmailContact == true)
                        {
                        }
                        runOnUiThread(new Runnable(){public void run(){
                            // keyguardLock and wl are used only when lockedScreen is true, so both
                            // must be non-null whenever it is set.
                            if(lockedScreen == true)
                            {
                                keyguardLock.reenableKeyguard();
                                wl.release();
                            }
                            // Hides the keyboard while the view still has its window token, before
                            // finish().
                            chatReplyEditTextView.clearFocus();
                            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(chatReplyEditTextView.getWindowToken(), 0);
                            finish();
                            // Must come right after finish() so that the slide animation applies
                            // to this exit.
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
     * Builds an Apache SSLSocketFactory that trusts only the certificates in the bundled BKS
     * keystore resource, with strict hostname checking.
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
            // Any failure here becomes an unchecked AssertionError, including a missing resource,
            // a wrong password or an unreadable keystore.
            throw new AssertionError(e);
        }
    }

    /**
     * Only Wi-Fi and mobile networks are checked, so other connection types report no internet.
     * getNetworkInfo returns null for a type the device lacks. On a Wi-Fi-only device, the
     * resulting NullPointerException reports no internet even when Wi-Fi is connected.
     */
    public boolean checkInternetConnection()
    {
        boolean internetAvailable = false;
        try
        {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(getApplicationContext().CONNECTIVITY_SERVICE);
            NetworkInfo networkInfoWifi = cm.getNetworkInfo(cm.TYPE_WIFI);
            NetworkInfo networkInfoMobile = cm.getNetworkInfo(cm.TYPE_MOBILE);
            // This passes if either network is available and either network is connected, even
            // when those are two different networks.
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
     * Requests a square picture sized by density and crops it around the center to that size: 120
     * gives 64, 160 gives 96, 240 gives 128, and anything else gives 160. Blocking network call.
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
                mIcon1 = BitmapFactory.decodeStream(img_value.openConnection().getInputStream());
                mIcon1b = cropBitmapFromCenter(64, mIcon1);
            }
            else if(densityDpi == 160)
            {
                URL img_value = new URL("https://graph.facebook.com/v2.6/" + userId + "/picture?width=96&height=96");
                mIcon1 = BitmapFactory.decodeStream(img_value.openConnection().getInputStream());
                mIcon1b = cropBitmapFromCenter(96, mIcon1);
            }
            else if(densityDpi == 240)
            {
                URL img_value = new URL("https://graph.facebook.com/v2.6/" + userId + "/picture?width=128&height=128");
                mIcon1 = BitmapFactory.decodeStream(img_value.openConnection().getInputStream());
                mIcon1b = cropBitmapFromCenter(128, mIcon1);
            }
            else
            {
                URL img_value = new URL("https://graph.facebook.com/v2.6/" + userId + "/picture?width=160&height=160");
                mIcon1 = BitmapFactory.decodeStream(img_value.openConnection().getInputStream());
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
     * First probes the URL as given. A 404 yields the placeholder. Otherwise the last two
     * characters of the URL are replaced by the size, so a URL ending "50" is fetched again ending
     * "64" at 120 dpi.
     */
    public Bitmap getGooglePlusPicture(String tmpImageURL)
    {
        Bitmap googleScaledPhoto;
        try
        {
            URL url = new URL(tmpImageURL);
            HttpURLConnection huc = (HttpURLConnection) url.openConnection();
            huc.setRequestMethod("GET");
            // This connection only reads the status code. The image itself is fetched through a
            // second connection below.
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
                    // A URL shorter than two characters throws StringIndexOutOfBoundsException,
                    // which none of the catches here handle.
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
        // The IOException and NullPointerException paths continue to this shared fallback.
        contactPictureReceived = false;
        googleScaledPhoto = BitmapFactory.decodeResource(getResources(), R.drawable.google_plus_big);
        return googleScaledPhoto;
    }

    /**
     * The sentinel "no photo" or any load failure gives the LinkedIn placeholder. Sizes are one
     * step smaller than the Facebook and Google sizes: 48, 64, 96 and 128.
     */
    public Bitmap getLinkedInPicture(String tmpUserPhotoURL)
    {
        Bitmap linkedInFriendPhoto;
        try
        {
            if(tmpUserPhotoURL.equals("no photo") == false)
            {
                URL img_value = new URL(tmpUserPhotoURL);
                // If decodeStream returns null, createScaledBitmap throws, and the photo ends in
                // the NullPointerException fallback.
                linkedInFriendPhoto = BitmapFactory.decodeStream(img_value.openConnection().getInputStream());
                if(densityDpi == 120)
                {
                    // Scaling straight to a square stretches a photo that is not square, before
                    // the crop is applied.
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
     * Opens the database if needed and looks up the contact id for the number. An id of "-1" or a
     * contact without a photo gives the phone placeholder.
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
                // An id that is not numeric throws NumberFormatException, which is caught below.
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
     * try, and reaches the caller. This method never changes contactPictureReceived.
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
                tmpUserPhoto = db.getCloseContactPhoto(tmpEmailUserEmail);
                // Uses the same sizes as the Facebook and Google pictures (64, 96, 128, 160),
                // cropped without scaling first.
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
}
