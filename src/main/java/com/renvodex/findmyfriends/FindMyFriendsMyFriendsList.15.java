package com.renvodex.findmyfriends;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import com.github.clans.fab.FloatingActionButton;
import com.google.android.gms.common.api.GoogleApiClient;
import java.util.ArrayList;

/**
 * Activity that lists close contacts and reloads them when a REFRESHLIST broadcast is received.
 */
public class FindMyFriendsMyFriendsList extends AppCompatActivity implements GoogleApiClient.OnConnectionFailedListener,
        GoogleApiClient.ConnectionCallbacks{

    static String tag = "FindMyFriendsMyFriendsList";

    /**
     * Selects which language's string resources the dialogs use. The receiver only handles the
     * values 1 and 2.
     */
    int appLanguage = 1;

    /**
     * Adapter for the contacts RecyclerView. RefreshListReceiver notifies it after each reload.
     */
    DataManager recyclerViewDataManager;
    /***********************************************************************************************
     *
     * Array list which holds the close contacts details.
     *
     ***********************************************************************************************/
    ArrayList<CloseContactCard> myCloseContactsArrayList = new ArrayList<>();

    /**
     * Adapter whose item count follows myCloseContactsArrayList directly. Any change to that list
     * must be followed by a notify call so the RecyclerView stays in step.
     */
    public class DataManager extends RecyclerView.Adapter<DataManager.RecyclerViewHolder>{

        public class RecyclerViewHolder extends RecyclerView.ViewHolder{
            TextView CONTACT_name;
            ImageView CONTACT_image;
            CardView CONTACT_layout;
            FloatingActionButton CONTACT_findOnMap;
            FloatingActionButton CONTACT_chat;
            SwitchCompat CONTACT_switch;
            FloatingActionButton CONTACT_delete;
            View CONTACT_dummyView;

            /**
             * Views are looked up once per holder so binding a row does not repeat the
             * findViewById searches.
             */
            RecyclerViewHolder(View itemView) {
                super (itemView);
                CONTACT_name = (TextView) itemView.findViewById(R.id.CONTACT_name);
                CONTACT_image = (ImageView) itemView.findViewById(R.id.CONTACT_image);
                CONTACT_layout = (CardView) itemView.findViewById(R.id.CONTACT_layout);
                CONTACT_findOnMap = (FloatingActionButton) itemView.findViewById(R.id.CONTACT_findOnMap);
                CONTACT_chat = (FloatingActionButton) itemView.findViewById(R.id.CONTACT_chat);
                CONTACT_switch = (SwitchCompat) itemView.findViewById(R.id.CONTACT_switch);
                CONTACT_delete = (FloatingActionButton) itemView.findViewById(R.id.CONTACT_delete);
                CONTACT_dummyView = (View) itemView.findViewById(R.id.CONTACT_dummyView);

            }
        }


        @Override
        public int getItemCount() {
            // Reads the outer activity's list each time, not a copy.
            return myCloseContactsArrayList.size();
        }


    }// end public class DATAMANAGER extends RecyclerView.Adapter<DATAMANAGER.RecyclerViewHolder>

    /***********************************************************************************************
     *
     * CREATE THE CLOSE CONTACT CARD OBJECT MODEL.
     * Class to hold the close contact objects in order to be passed to the Close Contact array list.
     * Each object includes the close contact details.
     *
     ***********************************************************************************************/

    public class CloseContactCard {
        /******************************************************************
         *
         * Variables
         *
         ******************************************************************/
        private Bitmap mCContactImage;
        private String mCContactName;

        private String mCContactDomain;
        private String mCContactStatus;
        private String mCContactEmail;
        private String mCContactDomainId;


        /******************************************************************
         *
         * Constructor
         *
         ******************************************************************/

        CloseContactCard(Bitmap CContactImage, String CContactName, String CContactDomain, String CContactStatus, String CContactEmail, String CContactDomainId) {
            mCContactImage = CContactImage;
            mCContactName = CContactName;
            mCContactDomain = CContactDomain;
            mCContactStatus = CContactStatus;
            mCContactEmail = CContactEmail;
            mCContactDomainId = CContactDomainId;

        }

        /******************************************************************
         *
         * GETTERS AND SETTERS
         *
         ******************************************************************/
        public String getCContactName() {
            return mCContactName;
        }

        public void setCContactName(String CContactName) {
            mCContactName = CContactName;
        }

        public Bitmap getCContactImage() {
            return mCContactImage;
        }

        public void setCContactImage(Bitmap CContactImage) {
            mCContactImage = CContactImage;
        }

        public String getCContactDomain() {
            return mCContactDomain;
        }

        public void setCContactDomain(String mCContactDomain) {
            this.mCContactDomain = mCContactDomain;
        }

        public String getCContactStatus() {
            return mCContactStatus;
        }

        public void setCContactStatus(String mCContactStatus) {
            this.mCContactStatus = mCContactStatus;
        }

        public String getCContactEmail() {
            return mCContactEmail;
        }

        public void setCContactEmail(String mCContactEmail) {
            this.mCContactEmail = mCContactEmail;
        }

        public String getCContactDomainId() {
            return mCContactDomainId;
        }

        public void setCContactDomainId(String CContactDomainId) {
            mCContactDomainId = CContactDomainId;
        }
    }// end public class CloseContactCard

    /*****************************************************************************************
     *
     * Receiver. Reloads the contacts list while a progress dialog is shown.
     *
     *****************************************************************************************/
    public class RefreshListReceiver extends BroadcastReceiver {

        /**
         * Senders must use this exact action string. It is written out by hand and is not built
         * from the class name.
         */
        public static final String ACTION_RESP =
                "com.renvodex.findmyfriends.FindMyFriendMyFriendsList.REFRESHLIST";

        @Override
        public void onReceive(Context context, Intent intent) {

            myLog(tag,0,"RefreshListReceiver, onReceive");

            // A new dialog is built for every broadcast, using the context passed to the receiver.
            Dialog refreshListDialog;
            refreshListDialog = new Dialog(context);
            refreshListDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            refreshListDialog.setContentView(R.layout.custom_dialog_progress_indeterminate_layout);

            ImageView customDialogImageView = (ImageView) refreshListDialog.findViewById(R.id.customDialogTopImage);
            customDialogImageView.setImageResource(R.drawable.attention);

            ProgressBar customDialog_progressBarIndeterminate = (ProgressBar) refreshListDialog.findViewById(R.id.customDialogProgressIndeterminate);
            // SRC_IN keeps the spinner's shape and alpha but replaces its colour with the given
            // blue.
            customDialog_progressBarIndeterminate.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.fab_material_blue_500), PorterDuff.Mode.SRC_IN);

            TextView customDialogText1 = (TextView) refreshListDialog.findViewById(R.id.customDialogTitle);

            TextView customDialogText2 = (TextView) refreshListDialog.findViewById(R.id.customDialogMessage);

            // Value 1 selects the en_ strings and value 2 the el_ strings. Any other value leaves
            // the title and message text as the layout defines them.
            if (appLanguage == 1) {
                customDialogText1.setText(getString(R.string.en_WaitForLocationFix2));
                customDialogText2.setText(getString(R.string.en_refreshingList));
            } else if (appLanguage == 2) {
                customDialogText1.setText(getString(R.string.el_WaitForLocationFix2));
                customDialogText2.setText(getString(R.string.el_refreshingList));
            }

            // Back presses and outside touches cannot close this dialog, so the dismiss call below
            // is the only way it closes.
            refreshListDialog.setCancelable(false);
            showMyDialog(context,refreshListDialog);

            // The list must be reloaded before notifyDataSetChanged runs, because the adapter
            // reads the size of myCloseContactsArrayList at the moment it is notified.
            readAllContacts();
            // recyclerViewDataManager must already be assigned when a broadcast arrives, or this
            // call throws a NullPointerException.
            recyclerViewDataManager.notifyDataSetChanged();

            refreshListDialog.dismiss();


        }

    }
}
