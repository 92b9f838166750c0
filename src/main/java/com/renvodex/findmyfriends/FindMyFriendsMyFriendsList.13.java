package com.renvodex.findmyfriends;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.ListViewCompat;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import com.google.android.gms.common.api.GoogleApiClient;
import com.squareup.picasso.Picasso;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import org.apache.http.HttpConnectionMetrics;
import org.apache.http.conn.ManagedClientConnection;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FindMyFriendsMyFriendsList extends AppCompatActivity
        implements GoogleApiClient.OnConnectionFailedListener, GoogleApiClient.ConnectionCallbacks {

    static BasicHttpParams params;
    static SchemeRegistry schreg;
    float px80;
    DisplayMetrics metrics;
    String enabledDomain = "";
    /**
     * 0 means no density has been set yet, and it takes the largest image sizes in every density
     * branch.
     */
    int densityDpi = 0;
    /**
     * Entries need "id" and "image_url". The array is static, so every instance of this activity
     * reads the same list.
     */
    static JSONArray googlePlusListJSON = new JSONArray();
    /**
     * Entries need "uid" and "image_url". Like googlePlusListJSON, it is shared by every instance.
     */
    static JSONArray emailListJSON = new JSONArray();

    ArrayList<String> userChoices = new ArrayList<String>();
    ArrayList<Integer> userChoicesStatusIcons = new ArrayList<Integer>();
    ArrayList<Integer> userChoicesColors = new ArrayList<Integer>();
    ArrayList<Integer> userChoicesTextColors = new ArrayList<Integer>();
    ArrayList<String> userChoicesInitialText = new ArrayList<String>();
    ArrayList<String> userChoicesNetworkIdText = new ArrayList<String>();

    public class MySingleChoiceAdapter extends ArrayAdapter<String> {
        String[] adapterText;
        public MySingleChoiceAdapter(Context context, int textViewResourceId, String[] objectNames) {
            super(context, textViewResourceId, objectNames);
            adapterText = objectNames;
        }
        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            return getCustomView(position, convertView, parent);
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return getCustomView(position, convertView, parent);
        }
        /**
         * The closed spinner and its dropdown share this one row layout, and a recycled row reuses
         * its stored TextView.
         */
        public View getCustomView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (convertView == null) {
                // With a null parent, the layout_ attributes on the row's root are not applied.
                convertView = inflater.inflate(R.layout.single_choice_dialog_row, null);
                holder = new ViewHolder();
                holder.txtTitle = (TextView) convertView.findViewById(R.id.single_choice_textview);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.txtTitle.setText(adapterText[position]);
            return convertView;
        }
        private class ViewHolder {
            TextView txtTitle;
        }
    }

    public class MyBGContactsAdapter extends BaseAdapter {
        ArrayList<Integer> adapterIcons = new ArrayList<Integer>();
        ArrayList<Integer> adapterColors = new ArrayList<Integer>();
        ArrayList<Integer> adapterTextColors = new ArrayList<Integer>();
        ArrayList<String> adapterText = new ArrayList<String>();
        ArrayList<String> adapterInitialNames = new ArrayList<String>();
        ArrayList<String> adapterNetworkIdText = new ArrayList<String>();

        public View getCustomView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.bg_contacts_row_fab, null);
                holder = new ViewHolder();
                holder.txtTitle = (TextView) convertView.findViewById(R.id.bgContactNameRow);
                holder.imageView = (ImageView) convertView.findViewById(R.id.bgContactIconRow);
                holder.bgContactImage = (ImageView) convertView.findViewById(R.id.bgContactImage);
                holder.bgContactInitialName = (TextView) convertView.findViewById(R.id.bgContactInitialName);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.txtTitle.setText(adapterText.get(position));
            // The row title carries the contact's network id as its tag.
            holder.txtTitle.setTag(adapterNetworkIdText.get(position).toString());
            holder.imageView.setImageResource(adapterIcons.get(position));
            holder.imageView.setBackgroundColor(adapterColors.get(position));
            // adapterTextColors holds resource ids passed to setBackgroundResource, unlike
            // adapterColors on the line above, which holds color ints.
            holder.bgContactInitialName.setBackgroundResource(adapterTextColors.get(position));
            holder.bgContactInitialName.setText(adapterInitialNames.get(position));
            String tmpUserPhotoURL = "";
            // Checks run Facebook, then Google, then Email, so an enabledDomain that contains
            // several names is treated as Facebook. An empty enabledDomain matches none of them,
            // no photo is loaded, and the image is cleared.
            if (enabledDomain.contains("Facebook")) {
                // Facebook picture types follow density: 120 gives small, 160 gives normal, and
                // 240 or any other value, including the unset 0, gives large.
                if (densityDpi == 120) {
                    tmpUserPhotoURL = "https://graph.facebook.com/v2.6/" + adapterNetworkIdText.get(position).toString() + "/picture?type=small";
                } else if (densityDpi == 160) {
                    tmpUserPhotoURL = "https://graph.facebook.com/v2.6/" + adapterNetworkIdText.get(position).toString() + "/picture?type=normal";
                } else if (densityDpi == 240) {
                    tmpUserPhotoURL = "https://graph.facebook.com/v2.6/" + adapterNetworkIdText.get(position).toString() + "/picture?type=large";
                } else {
                    tmpUserPhotoURL = "https://graph.facebook.com/v2.6/" + adapterNetworkIdText.get(position).toString() + "/picture?type=large";
                }
            }
            else if (enabledDomain.contains("Google")) {
                try {
                    // Contacts are found by a linear scan on "id". The first match wins, and no
                    // match leaves the URL empty.
                    for (int i = 0; i < googlePlusListJSON.length(); i++) {
                        String tmpGoogleUserId = ((JSONObject)googlePlusListJSON.get(i)).getString("id");
                        if (tmpGoogleUserId.equals(adapterNetworkIdText.get(position).toString())) {
                            tmpUserPhotoURL = ((JSONObject)googlePlusListJSON.get(i)).getString("image_url");
                            if (tmpUserPhotoURL.length() > 0) {
                                if (densityDpi == 120) {
                                    // The last two characters of image_url are replaced by the
                                    // pixel size, so a URL ending in "50" ends in "96" at
                                    // densityDpi 160; any URL whose size suffix is not exactly two
                                    // characters long gets a malformed size.
                                    tmpUserPhotoURL =  tmpUserPhotoURL.substring(0, tmpUserPhotoURL.length() - 2) + "64";
                                } else if (densityDpi == 160) {
                                    tmpUserPhotoURL =  tmpUserPhotoURL.substring(0, tmpUserPhotoURL.length() - 2) + "96";
                                } else if (densityDpi == 240) {
                                    tmpUserPhotoURL =  tmpUserPhotoURL.substring(0, tmpUserPhotoURL.length() - 2) + "128";
                                } else {
                                    tmpUserPhotoURL =  tmpUserPhotoURL.substring(0, tmpUserPhotoURL.length() - 2) + "160";
                                }
                            }
                            break;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            else if (enabledDomain.contains("Email")) {
                try {
                    // Email contacts are matched on "uid" and their image_url is used unchanged,
                    // with no density resizing.
                    for (int i = 0; i < emailListJSON.length(); i++) {
                        String tmpEmailUserId = ((JSONObject)emailListJSON.get(i)).getString("uid");
                        if (tmpEmailUserId.equals(adapterNetworkIdText.get(position).toString())) {
                            tmpUserPhotoURL = ((JSONObject)emailListJSON.get(i)).getString("image_url");
                            break;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            if (tmpUserPhotoURL.length() > 0) {
                if (enabledDomain.contains("Facebook")) {
                    // px80 is truncated to whole pixels before the photo is resized and
                    // center-cropped to a square.
                    Picasso.with(FindMyFriendsMyFriendsList.this).load(tmpUserPhotoURL).placeholder(R.drawable.facebook_photo).error(R.drawable.facebook_photo).resize((int)px80, (int)px80).centerCrop().into(holder.bgContactImage);
                } else if (enabledDomain.contains("Google")) {
                    Picasso.with(FindMyFriendsMyFriendsList.this).load(tmpUserPhotoURL).placeholder(R.drawable.google_plus_big).error(R.drawable.google_plus_big).resize((int)px80, (int)px80).centerCrop().into(holder.bgContactImage);
                } else if (enabledDomain.contains("Email")) {
                    // An email photo that fails to load shows the Google placeholder, not
                    // phone_photo.
                    Picasso.with(FindMyFriendsMyFriendsList.this).load(tmpUserPhotoURL).placeholder(R.drawable.phone_photo).error(R.drawable.google_plus_big).resize((int)px80, (int)px80).centerCrop().into(holder.bgContactImage);
                }
                // The white background fills whatever area around the loaded photo it does not
                // cover.
                holder.bgContactImage.setBackgroundColor(Color.WHITE);
            } else {
                Bitmap loadedImage = null;
                // Cropping a null bitmap fails; the catch falls back to the network's default picture
                try {
                    if (densityDpi == 120) {
                        loadedImage = roundedBitmap(cropBitmapFromCenter(64, loadedImage));
                    } else if (densityDpi == 160) {
                        loadedImage = roundedBitmap(cropBitmapFromCenter(96, loadedImage));
                    } else if (densityDpi == 240) {
                        loadedImage = roundedBitmap(cropBitmapFromCenter(128, loadedImage));
                    } else {
                        loadedImage = roundedBitmap(cropBitmapFromCenter(160, loadedImage));
                    }
                } catch (NullPointerException e) {e.printStackTrace();
                    // The bundled picture for the enabled network is cropped to the same density
                    // sizes as the remote photos: 64, 96, 128 or 160.
                    if (enabledDomain.contains("Facebook")) {
                        if (densityDpi == 120) {
                            loadedImage = roundedBitmap(cropBitmapFromCenter(64, BitmapFactory.decodeResource(getResources(), R.drawable.facebook_photo)));
                        } else if (densityDpi == 160) {
                            loadedImage = roundedBitmap(cropBitmapFromCenter(96, BitmapFactory.decodeResource(getResources(), R.drawable.facebook_photo)));
                        } else if (densityDpi == 240) {
                            loadedImage = roundedBitmap(cropBitmapFromCenter(128, BitmapFactory.decodeResource(getResources(), R.drawable.facebook_photo)));
                        } else {
                            loadedImage = roundedBitmap(cropBitmapFromCenter(160, BitmapFactory.decodeResource(getResources(), R.drawable.facebook_photo)));
                        }
                    } else if (enabledDomain.contains("Google")) {
                        if (densityDpi == 120) {
                            loadedImage = roundedBitmap(cropBitmapFromCenter(64, BitmapFactory.decodeResource(getResources(), R.drawable.google_plus_big)));
                        } else if (densityDpi == 160) {
                            loadedImage = roundedBitmap(cropBitmapFromCenter(96, BitmapFactory.decodeResource(getResources(), R.drawable.google_plus_big)));
                        } else if (densityDpi == 240) {
                            loadedImage = roundedBitmap(cropBitmapFromCenter(128, BitmapFactory.decodeResource(getResources(), R.drawable.google_plus_big)));
                        } else {
                            loadedImage = roundedBitmap(cropBitmapFromCenter(160, BitmapFactory.decodeResource(getResources(), R.drawable.google_plus_big)));
                        }
                    } else if (enabledDomain.contains("Email")) {
                        if (densityDpi == 120) {
                            loadedImage = roundedBitmap(cropBitmapFromCenter(64, BitmapFactory.decodeResource(getResources(), R.drawable.phone_photo)));
                        } else if (densityDpi == 160) {
                            loadedImage = roundedBitmap(cropBitmapFromCenter(96, BitmapFactory.decodeResource(getResources(), R.drawable.phone_photo)));
                        } else if (densityDpi == 240) {
                            loadedImage = roundedBitmap(cropBitmapFromCenter(128, BitmapFactory.decodeResource(getResources(), R.drawable.phone_photo)));
                        } else {
                            loadedImage = roundedBitmap(cropBitmapFromCenter(160, BitmapFactory.decodeResource(getResources(), R.drawable.phone_photo)));
                        }
                    }
                }
                holder.bgContactImage.setImageBitmap(loadedImage);
            }
            return convertView;
        }
        public void filter(final String charText, ProgressBar loadingMsg, ListViewCompat bgContactsList) {
            loadingMsg.setVisibility(View.VISIBLE);
            bgContactsList.setVisibility(View.INVISIBLE);
            String charTextTmp = charText.toLowerCase(Locale.getDefault());
            // All six adapter lists are cleared together so that getCustomView can read every list
            // at the same position.
            adapterIcons.clear();
            adapterColors.clear();
            adapterTextColors.clear();
            adapterText.clear();
            adapterInitialNames.clear();
            adapterNetworkIdText.clear();
            // An empty query restores every contact in its original order.
            if (charTextTmp.length() == 0) {
                adapterText.addAll(userChoices);
                adapterIcons.addAll(userChoicesStatusIcons);
                adapterColors.addAll(userChoicesColors);
                adapterTextColors.addAll(userChoicesTextColors);
                adapterInitialNames.addAll(userChoicesInitialText);
                adapterNetworkIdText.addAll(userChoicesNetworkIdText);
            } else {
                // Index i selects the same contact in all six userChoices lists, so those lists
                // must stay the same length and in the same order.
                for (int i = 0; i < userChoices.size(); i++) {
                    if (userChoices.get(i).toLowerCase().contains(charText.toLowerCase())) {
                        adapterText.add(userChoices.get(i));
                        adapterIcons.add(userChoicesStatusIcons.get(i));
                        adapterColors.add(userChoicesColors.get(i));
                        adapterTextColors.add(userChoicesTextColors.get(i));
                        adapterInitialNames.add(userChoicesInitialText.get(i));
                        adapterNetworkIdText.add(userChoicesNetworkIdText.get(i));
                    }
                }
            }
            // The whole filter runs inside this one call, so on return loadingMsg is always GONE
            // and the list is always VISIBLE.
            notifyDataSetChanged();
            loadingMsg.setVisibility(View.GONE);
            bgContactsList.setVisibility(View.VISIBLE);
        }
        private class ViewHolder {
            ImageView imageView;
            ImageView bgContactImage;
            TextView txtTitle;
            TextView bgContactInitialName;
        }
    }

    public static class MeasuringClientConnManager extends ThreadSafeClientConnManager {

        /**
         * -1 means no connection has been released yet, or every release so far threw before the
         * counters were set.
         */
        private long mReceivedBytes = -1;
        private long mSentBytes = -1;

        public MeasuringClientConnManager(HttpParams params, SchemeRegistry schreg) {
            super(params, schreg);
        }

        @Override
        public void releaseConnection(ManagedClientConnection conn,
                                      long validDuration, TimeUnit timeUnit) {
            try {
                HttpConnectionMetrics metrics = conn.getMetrics();
                // Only the most recently released connection is counted; each release overwrites
                // both totals instead of adding to them.
                mReceivedBytes = metrics.getReceivedBytesCount();
                mSentBytes = metrics.getSentBytesCount();
                // Resetting after the read means the next release of this pooled connection
                // reports only the bytes moved since this one.
                metrics.reset();
                super.releaseConnection(conn, validDuration, timeUnit);
            } catch (NullPointerException e) {
                myLog(tag, Log.VERBOSE, "releaseConnection, NullPointerException error");
            }
        }

        public long getReceivedBytes() {
            return mReceivedBytes;
        }

        public long getSentBytes() {
            return mSentBytes;
        }

    }

    static String tag = "FindMyFriendsMyFriendsList";

    public class ContactNameComparator implements Comparator<CloseContactCard> {
        @Override
        public int compare(CloseContactCard left, CloseContactCard right) {
            // String.compareTo orders by character code, so the comparison is case-sensitive and
            // "Zoe" sorts before "adam".
            return left.getCContactName().compareTo(right.getCContactName());
        }
    }

    public class DataManager extends RecyclerView.Adapter<RecyclerViewHolder> {
        @Override
        public RecyclerViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            // Passing the parent with attachToRoot false gives the row RecyclerView layout params,
            // while leaving the attaching to RecyclerView.
            View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.close_contacts_recycler_view_row, viewGroup, false);
            RecyclerViewHolder pvh = new RecyclerViewHolder(v);
            return pvh;
        }

        @Override
        public void onAttachedToRecyclerView(RecyclerView recyclerView) {
            super.onAttachedToRecyclerView(recyclerView);
        }

    }

}
