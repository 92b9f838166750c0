package com.renvodex.findmyfriends;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import com.google.android.gms.common.api.GoogleApiClient;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity that also receives GoogleApiClient connection callbacks. The methods here build the
 * contact-not-found dialog and load contact pictures as centre-cropped squares sized to screen
 * density.
 */
public class FindMyFriendsMyFriendsList extends AppCompatActivity implements
        GoogleApiClient.OnConnectionFailedListener,
        GoogleApiClient.ConnectionCallbacks
{
    static String tag = "FindMyFriendsMyFriendsList";
    static String finalAppDomain = "";
    int appLanguage = 1;
    String appVersionString = "";
    /**
     * The default of 0 matches no bucket, so pictures fall to the 160 px branch.
     */
    int densityDpi = 0;

    /**
     * Static, so it is shared by every instance and must be assigned before getUserEmailFromServer
     * is called.
     */
    static DefaultHttpClient mainHttpClientForWaypoints;

    /**
     * domainName must equal one of the five literal network names; any other value leaves the
     * message empty. A null domainName throws NullPointerException. An appLanguage other than 1 or
     * 2 leaves all three texts empty.
     */
    public void showContactNotFoundDialog(final String domainName)
    {
        final Dialog contactNotFoundDialog = new Dialog(FindMyFriendsMyFriendsList.this);

        contactNotFoundDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        contactNotFoundDialog.setContentView(R.layout.custom_dialog_layout);

        ImageView customDialogTopImage = (ImageView) contactNotFoundDialog.findViewById(R.id.customDialogTopImage);
        customDialogTopImage.setImageResource(R.drawable.share_white);

        String tmpText1 = "";
        String tmpText2 = "";
        String tmpText3 = "";

        if(appLanguage == 1)
        {
            tmpText1 = getString(R.string.en_mapViewNoAvailableContactsTitle);
            tmpText3 = getString(R.string.en_invite);

            if(domainName.equals("Facebook"))
            {
                tmpText2 = getString(R.string.en_mapViewNoAvailableContactsTextNetworkFacebookBG);
            }
            else if(domainName.equals("Google+"))
            {
                tmpText2 = getString(R.string.en_mapViewNoAvailableContactsTextNetworkGoogleBG);
            }
            else if(domainName.equals("LinkedIn"))
            {
                tmpText2 = getString(R.string.en_mapViewNoAvailableContactsTextNetworkLinkedInBG);
            }
            else if(domainName.equals("Phone contacts"))
            {
                tmpText2 = getString(R.string.en_mapViewNoAvailableContactsTextPhoneBG);
            }
            else if(domainName.equals("Email"))
            {
                tmpText2 = getString(R.string.en_mapViewNoAvailableContactsTextNetworkEmailBG);
            }
        }
        else if(appLanguage == 2)
        {
            tmpText1 = getString(R.string.el_mapViewNoAvailableContactsTitle);
            contactNotFoundDialog.setTitle(R.string.el_mapViewContactNotFoundTitle);

            if(domainName.equals("Facebook"))
            {
                tmpText2 = getString(R.string.el_mapViewNoAvailableContactsTextNetworkFacebookBG);
            }
            else if(domainName.equals("Google+"))
            {
                tmpText2 = getString(R.string.el_mapViewNoAvailableContactsTextNetworkGoogleBG);
            }
            else if(domainName.equals("LinkedIn"))
            {
                tmpText2 = getString(R.string.el_mapViewNoAvailableContactsTextNetworkLinkedInBG);
            }
            else if(domainName.equals("Phone contacts"))
            {
                tmpText2 = getString(R.string.el_mapViewNoAvailableContactsTextPhoneBG);
            }
            else if(domainName.equals("Email"))
            {
                tmpText2 = getString(R.string.el_mapViewNoAvailableContactsTextNetworkEmailBG);
            }
        }

        TextView tmpTV = (TextView) contactNotFoundDialog.findViewById(R.id.customDialogTitle);
        tmpTV.setText(tmpText1);

        tmpTV = (TextView) contactNotFoundDialog.findViewById(R.id.customDialogMessage);
        tmpTV.setText(tmpText2);

        tmpTV = (TextView) contactNotFoundDialog.findViewById(R.id.customDialogPositiveBtn);
        tmpTV.setText(tmpText3.toUpperCase());
        tmpTV = (TextView) contactNotFoundDialog.findViewById(R.id.customDialogPositiveBtn);
        tmpTV.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                myLog(tag, 0, "customDialogPositiveBtn button");

                // The first dialog is dismissed before the invitation dialog opens, so the two are
                // never shown together.
                contactNotFoundDialog.dismiss();

                String captionStr = "";
                String descriptionStr = "";
                String linkURL = "https://play.google.com/store/apps/details?id=com.renvodex.findmyfriends";

                String emailSubjectStr = "";
                String emailBodyStr = "";

                String dialogTitle = "";

                if(appLanguage == 1)
                {
                    captionStr = getString(R.string.en_appDescription2);
                    descriptionStr =  getString(R.string.en_appDescription1);

                    emailSubjectStr = "Sample Studio - Find My Friends app";
                    emailBodyStr = getString(R.string.en_appDescription1)
                            + "\n\nhttps://play.google.com/store/apps/details?id=com.renvodex.findmyfriends"
                            + "\n\nsamplestudio.example";

                    dialogTitle = getString(R.string.en_appInviteTitle);
                }
                else if(appLanguage == 2)
                {
                    captionStr = getString(R.string.el_appDescription2);
                    descriptionStr =  getString(R.string.el_appDescription1);

                    emailSubjectStr = "Sample Studio - Find My Friends";
                    emailBodyStr = getString(R.string.el_appDescription1)
                            + "\n\nhttps://play.google.com/store/apps/details?id=com.renvodex.findmyfriends"
                            + "\n\nsamplestudio.example";

                    dialogTitle = getString(R.string.el_appInviteTitle);
                }

                showInvitationDialog(dialogTitle, captionStr,
                        descriptionStr, descriptionStr, linkURL, emailSubjectStr, emailBodyStr);
            }
        });

        tmpTV = (TextView) contactNotFoundDialog.findViewById(R.id.customDialogNegativeBtn);
        // INVISIBLE rather than GONE keeps the space of the hidden buttons, so the positive button
        // stays where the layout puts it.
        tmpTV.setVisibility(View.INVISIBLE);

        tmpTV = (TextView) contactNotFoundDialog.findViewById(R.id.customDialogNeutralBtn);
        tmpTV.setVisibility(View.INVISIBLE);

        showMyDialog(FindMyFriendsMyFriendsList.this, contactNotFoundDialog);
    }

    /**
     * Returns a new sorted array; the input array is left unchanged.
     */
    public static JSONArray sortJsonArray(JSONArray array)
    {
        List<JSONObject> jsons = new ArrayList<JSONObject>();

        try
        {
            // If an element is not an object, collection stops there and only the elements read so
            // far are sorted and returned.
            for (int i = 0; i < array.length(); i++)
            {
                jsons.add(array.getJSONObject(i));
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        // Orders entries by String.compareTo on "name", which is case-sensitive, so "Zoe" sorts
        // before "adam". If either entry has no string "name", the comparison returns -1.
        Collections.sort(jsons, new Comparator<JSONObject>()
        {
            @Override
            public int compare(JSONObject lhs, JSONObject rhs)
            {
                int lid = -1;

                try
                {

                    String lid1 = lhs.getString("name");
                    String rid1 = rhs.getString("name");
                    lid = lid1.compareTo(rid1);
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
                return lid;
            }
        });

        JSONArray result = new JSONArray(jsons);

        return result;
    }

    /**
     * Returns "" on every caught failure, so an empty result means no address could be fetched.
     * The blocking HTTP call must not run on the Android main thread. A null
     * mainHttpClientForWaypoints ends in the NullPointerException catch and also yields "".
     */
    public String getUserEmailFromServer(String userNetworkId, String network)
    {
        String[] friendData = new String[1];

        if(network.equals("Google+"))
        {
            // The server is sent "Google" where the UI uses "Google+".
            network = "Google";
        }

        // Every "+" is removed from the id before it is sent.
        userNetworkId = userNetworkId.replace("+", "");

        Uri.Builder builder = Uri.parse(finalAppDomain).buildUpon();
        // path() replaces any path already in finalAppDomain. With appVersionString "1.2" this
        // becomes /findmyfriends/v1.2/get_gcm_user_data.php.
        builder.path("/findmyfriends/v" + appVersionString + "/get_gcm_user_data.php");
        builder.appendQueryParameter("userNetworkId", userNetworkId);
        builder.appendQueryParameter("network", network);

        String urlParams = builder.build().toString();

        HttpGet httpget = new HttpGet(urlParams);

        try
        {
            HttpResponse response = mainHttpClientForWaypoints.execute(httpget);
            BufferedReader htttpin = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
            // Only the first line of the response body is parsed as the JSON object.
            String json = htttpin.readLine();

            JSONObject jObject = new JSONObject(json);

            friendData[0] = jObject.getString("user_email");

            response.getEntity();
            response.getEntity().consumeContent();

            return friendData[0];
        }
        catch (ClientProtocolException e)
        {
            myLog(tag, 2, "getUserEmailFromServer, ClientProtocolException");
            e.printStackTrace();
        }
        catch (ConnectTimeoutException e)
        {
            myLog(tag, 2, "getUserEmailFromServer, ConnectTimeoutException");
            e.printStackTrace();
        }
        catch (SocketTimeoutException e)
        {
            myLog(tag, 2, "getUserEmailFromServer, SocketTimeoutException");
            e.printStackTrace();
        }
        catch (IOException e)
        {
            myLog(tag, 2, "getUserEmailFromServer, IOException");
            e.printStackTrace();
        }
        catch (IllegalArgumentException e)
        {
            myLog(tag, 2, "getUserEmailFromServer, IllegalArgumentException");
            e.printStackTrace();
        }
        catch (NullPointerException e)
        {
            myLog(tag, 2, "getUserEmailFromServer, NullPointerException");
            e.printStackTrace();
        }
        catch (JSONException e)
        {
            myLog(tag, 2, "getUserEmailFromServer, JSONException");
            e.printStackTrace();
        }

        return "";
    }

    /**
     * Any failure, including an undecodable response, returns the bundled facebook_photo instead
     * of null.
     */
    public Bitmap getFacebookPicture(String userId)
    {
        Bitmap mIcon1b;

        try
        {
            URL img_value;
            Bitmap mIcon1;

            // Density buckets map to a requested size and crop side: 120 to small and 64, 160 to
            // normal and 96, 240 to large and 128, anything else to large and 160. getEmailPicture
            // and getGooglePlusPicture2 use the same side lengths.
            if(densityDpi == 120)
            {
                img_value = new URL("https://graph.facebook.com/v2.6/" + userId + "/picture?type=small");
                mIcon1 = BitmapFactory.decodeStream(img_value.openConnection().getInputStream());
                mIcon1b = cropBitmapFromCenter(64, mIcon1);
            }
            else if(densityDpi == 160)
            {
                img_value = new URL("https://graph.facebook.com/v2.6/" + userId + "/picture?type=normal");
                mIcon1 = BitmapFactory.decodeStream(img_value.openConnection().getInputStream());
                mIcon1b = cropBitmapFromCenter(96, mIcon1);
            }
            else if(densityDpi == 240)
            {
                img_value = new URL("https://graph.facebook.com/v2.6/" + userId + "/picture?type=large");
                mIcon1 = BitmapFactory.decodeStream(img_value.openConnection().getInputStream());
                mIcon1b = cropBitmapFromCenter(128, mIcon1);
            }
            else
            {
                img_value = new URL("https://graph.facebook.com/v2.6/" + userId + "/picture?type=large");
                mIcon1 = BitmapFactory.decodeStream(img_value.openConnection().getInputStream());
                mIcon1b = cropBitmapFromCenter(160, mIcon1);
            }
        }
        catch (MalformedURLException e)
        {
            myLog(tag, 2, "getFacebookPicture, MalformedURLException");
            e.printStackTrace();
            mIcon1b = BitmapFactory.decodeResource(getResources(), R.drawable.facebook_photo);
        }
        catch (IOException e)
        {
            myLog(tag, 2, "getFacebookPicture, IOException");
            e.printStackTrace();
            mIcon1b = BitmapFactory.decodeResource(getResources(), R.drawable.facebook_photo);
        }
        catch (NullPointerException e)
        {
            e.printStackTrace();
            myLog(tag, 2, "getFacebookPicture, NullPointerException");
            mIcon1b = BitmapFactory.decodeResource(getResources(), R.drawable.facebook_photo);
        }

        return mIcon1b;
    }

    /**
     * Returns a desiredImageSize-sided square cut from the centre of the original. A null
     * originalBitmap throws NullPointerException here. The picture loaders catch it, so an
     * undecodable download ends up as their placeholder image.
     */
    public Bitmap cropBitmapFromCenter(int desiredImageSize, Bitmap originalBitmap)
    {
        boolean landscape = false;
        if(originalBitmap.getWidth() > originalBitmap.getHeight())
        {
            landscape = true;
        }

        Bitmap croppedBitmap;

        float scale_factor;

        if(landscape)
        {
            // Scaling by the shorter side makes it exactly desiredImageSize. A 200x100 original at
            // 128 gives scale 1.28.
            scale_factor = (float) desiredImageSize / originalBitmap.getHeight();
        }
        else
        {
            scale_factor = (float) desiredImageSize / originalBitmap.getWidth();
        }

        Matrix matrix = new Matrix();

        matrix.postScale(scale_factor, scale_factor);

        if(landscape)
        {
            // For 200x100, start is (200-100)/2 = 50, so the 100x100 square from x=50 becomes
            // 128x128 after the matrix scale. A square original takes the other branch with start
            // 0.
            int start = (originalBitmap.getWidth() - originalBitmap.getHeight()) / 2;

            croppedBitmap = Bitmap.createBitmap(originalBitmap, start, 0, originalBitmap.getHeight(),
                    originalBitmap.getHeight(), matrix, true);
        }
        else
        {
            int start = (originalBitmap.getHeight() - originalBitmap.getWidth()) / 2;

            croppedBitmap = Bitmap.createBitmap(originalBitmap, 0, start, originalBitmap.getWidth(),
                    originalBitmap.getWidth(), matrix, true);
        }

        return croppedBitmap;
    }

    /**
     * tmpImageURL is resolved through the ContentResolver, so it must be a URI the resolver can
     * open. A null stream or an undecodable image ends in the NullPointerException catch and
     * returns phone_photo.
     */
    public Bitmap getEmailPicture(String tmpImageURL)
    {
        try
        {
            InputStream photo_stream = getContentResolver().openInputStream(Uri.parse(tmpImageURL));
            BufferedInputStream buf = new BufferedInputStream(photo_stream);

            // Decoding finishes before the streams are closed and before cropping, so the crop
            // works on a bitmap already in memory.
            Bitmap emailUserPhoto = BitmapFactory.decodeStream(buf);

            photo_stream.close();
            buf.close();

            if(densityDpi == 120)
            {
                emailUserPhoto = cropBitmapFromCenter(64, emailUserPhoto);
            }
            else if(densityDpi == 160)
            {
                emailUserPhoto = cropBitmapFromCenter(96, emailUserPhoto);
            }
            else if(densityDpi == 240)
            {
                emailUserPhoto = cropBitmapFromCenter(128, emailUserPhoto);
            }
            else
            {
                emailUserPhoto = cropBitmapFromCenter(160, emailUserPhoto);
            }

            return emailUserPhoto;
        }
        catch (NullPointerException e)
        {
            e.printStackTrace();
            myLog(tag, 2, "getEmailPicture, NullPointerException");
            return BitmapFactory.decodeResource(getResources(), R.drawable.phone_photo);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            myLog(tag, 2, "getEmailPicture, IOException");
            return BitmapFactory.decodeResource(getResources(), R.drawable.phone_photo);
        }
    }

    /**
     * Probes tmpImageURL once, then downloads a sized variant. Every failure path returns the
     * bundled google_plus_big image.
     */
    public Bitmap getGooglePlusPicture2(String tmpImageURL)
    {
        Bitmap googleScaledPhoto;

        try
        {
            myLog(tag, 0, "tmpImageURL = " + tmpImageURL);

            HttpURLConnection huc = (HttpURLConnection) new URL(tmpImageURL).openConnection();

            huc.setRequestMethod("GET");
            huc.connect();

            int code = huc.getResponseCode();

            myLog(tag, 0, "code = " + code);

            // Only a 404 from this first request switches to the bundled placeholder. Any other
            // status goes on to fetch the sized image, and that fetch's own IOException still
            // falls back to the placeholder.
            if(code != 404)
            {
                // the last two characters of the URL are replaced by the wanted size
                String tmpStr1;
                // At 240 dpi, a URL ending in "50" ends in "128" instead. A URL shorter than two
                // characters throws StringIndexOutOfBoundsException here, which none of the
                // catches below handle.
                tmpStr1 = tmpImageURL.substring(0, tmpImageURL.length() - 2);

                URL img_value = null;
                Bitmap mIcon1 = null;

                if(densityDpi == 120)
                {
                    img_value = new URL(tmpStr1 + "64");
                    mIcon1 = BitmapFactory.decodeStream(img_value.openConnection().getInputStream());
                    googleScaledPhoto = cropBitmapFromCenter(64, mIcon1);
                }
                else if(densityDpi == 160)
                {
                    img_value = new URL(tmpStr1 + "96");
                    mIcon1 = BitmapFactory.decodeStream(img_value.openConnection().getInputStream());
                    googleScaledPhoto = cropBitmapFromCenter(96, mIcon1);
                }
                else if(densityDpi == 240)
                {
                    img_value = new URL(tmpStr1 + "128");
                    mIcon1 = BitmapFactory.decodeStream(img_value.openConnection().getInputStream());
                    googleScaledPhoto= cropBitmapFromCenter(128, mIcon1);
                }
                else
                {
                    img_value = new URL(tmpStr1 + "160");
                    mIcon1 = BitmapFactory.decodeStream(img_value.openConnection().getInputStream());
                    googleScaledPhoto = cropBitmapFromCenter(160, mIcon1);
                }
            }
            else
            {
                googleScaledPhoto = BitmapFactory.decodeResource(getResources(), R.drawable.google_plus_big);
            }
        }
        catch (MalformedURLException e)
        {
            myLog(tag, 2, "getGooglePlusPicture, MalformedURLException");
            e.printStackTrace();
            googleScaledPhoto = BitmapFactory.decodeResource(getResources(), R.drawable.google_plus_big);
        }
        catch (IOException e)
        {
            myLog(tag, 2, "getGooglePlusPicture, IOException");
            e.printStackTrace();
            googleScaledPhoto = BitmapFactory.decodeResource(getResources(), R.drawable.google_plus_big);
        }
        catch (NullPointerException e)
        {
            e.printStackTrace();
            myLog(tag, 2, "getGooglePlusPicture, NullPointerException");
            googleScaledPhoto = BitmapFactory.decodeResource(getResources(), R.drawable.google_plus_big);
        }

        return googleScaledPhoto;
    }
}
