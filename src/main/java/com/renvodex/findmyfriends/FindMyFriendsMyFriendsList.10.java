package com.renvodex.findmyfriends;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.google.android.gms.appinvite.AppInviteInvitation;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.plus.PlusOneButton;
import com.google.android.gms.plus.PlusShare;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Screen that lists close contacts and offers invitations through Facebook, Google+, e-mail and
 * SMS. It is its own GoogleApiClient callback listener, and mGoogleApiClient may still be null,
 * which googleInvitation checks.
 */
public class FindMyFriendsMyFriendsList extends AppCompatActivity implements
	    GoogleApiClient.OnConnectionFailedListener,
	    GoogleApiClient.ConnectionCallbacks{
    static String tag = "FindMyFriendsMyFriendsList";

    /**
     * 1 selects the en_ strings and 2 the el_ strings; other values leave dialog texts empty.
     */
    int appLanguage = 1;
    boolean deviceIsTablet=false;

    /**
     * Compared case-sensitively against "Facebook", "Google+" and "Email"; the empty default
     * matches none of them.
     */
    String enabledDomain="";

    /**
     * findEntryIdx expects this list sorted ascending by contact name.
     */
    ArrayList<CloseContactCard> myCloseContactsArrayList = new ArrayList<CloseContactCard>();

    GoogleApiClient mGoogleApiClient;


    //--------------------------------------------------
    // Invitation Dialog
    //--------------------------------------------------
    public void showContactNotFoundDialog2() {
        String title="";
        String message="";
        String inviteBtn="";

        final Dialog contactNotFoundDialog = new Dialog(this);
        // no title
        contactNotFoundDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        contactNotFoundDialog.setContentView(R.layout.custom_dialog_layout);
        ImageView customDialogTopImage=(ImageView)contactNotFoundDialog.findViewById(R.id.customDialogTopImage);
        customDialogTopImage.setImageResource(R.drawable.attention);


        // Only appLanguage 1 and 2 are handled; any other value leaves title, message and button
        // text empty. An enabledDomain other than exactly "Facebook", "Google+" or "Email"
        // likewise leaves the message empty.
        if(appLanguage==1){
            title=getString(R.string.en_mapViewContactNotFoundTitle);
            inviteBtn=getString(R.string.en_invite);
            if(enabledDomain.equals("Facebook")){
                message=getString(R.string.en_mapViewContactNotFoundOnFacebookCloseContacts2);
            }
            else if(enabledDomain.equals("Google+")){
                message=getString(R.string.en_mapViewContactNotFoundOnGoogleCloseContacts2);
            }
            else if(enabledDomain.equals("Email")){
                message=getString(R.string.en_mapViewContactNotFoundOnEmailCloseContacts2);
            }
        }
        else if(appLanguage==2){
            title=getString(R.string.el_mapViewContactNotFoundTitle);
            inviteBtn=getString(R.string.el_invite);
            if(enabledDomain.equals("Facebook")){
                message=getString(R.string.el_mapViewContactNotFoundOnFacebookCloseContacts2);
            }
            else if(enabledDomain.equals("Google+")){
                message=getString(R.string.el_mapViewContactNotFoundOnGoogleCloseContacts2);
            }
            else if(enabledDomain.equals("Email")){
                message=getString(R.string.el_mapViewContactNotFoundOnEmailCloseContacts2);
            }
        }

        TextView dialogTitle=(TextView)contactNotFoundDialog.findViewById(R.id.customDialogTitle);
        dialogTitle.setText(title);

        TextView dialogMessage=(TextView)contactNotFoundDialog.findViewById(R.id.customDialogMessage);
        dialogMessage.setText(message);

        TextView positiveBtn=(TextView)contactNotFoundDialog.findViewById(R.id.customDialogPositiveBtn);
        positiveBtn.setText(inviteBtn.toUpperCase());
        positiveBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                myLog(tag, 0, "customDialogPositiveBtn button");
                // Dismissed before the invitation dialog opens, so the two dialogs are not shown
                // together.
                contactNotFoundDialog.dismiss();
                String captionStr="";
                String descriptionStr="";
                String linkURL="https://play.google.com/store/apps/details?id=com.renvodex.findmyfriends";
                String emailSubjectStr="";
                String emailBodyStr="";
                String dialogTitle="";
                if(appLanguage == 1){
                    captionStr=getString(R.string.en_appDescription2);
                    descriptionStr=getString(R.string.en_appDescription1);
                    emailSubjectStr="SampleApps - Find My Friends app";
                    emailBodyStr=getString(R.string.en_appDescription1)+"\n\n"+"https://play.google.com/store/apps/details?id=com.renvodex.findmyfriends\n\napps.example";
                    dialogTitle=getString(R.string.en_appInviteTitle);
                }
                else if(appLanguage == 2){
                    captionStr=getString(R.string.el_appDescription2);
                    descriptionStr=getString(R.string.el_appDescription1);
                    emailSubjectStr="SampleApps - Find My Friends";
                    emailBodyStr=getString(R.string.el_appDescription1)+"\n\n"+"https://play.google.com/store/apps/details?id=com.renvodex.findmyfriends\n\napps.example";
                    dialogTitle=getString(R.string.el_appInviteTitle);
                }
                // The same description is passed for both the Google+ text and the Facebook text.
                showInvitationDialog(dialogTitle,captionStr,descriptionStr,descriptionStr,linkURL,emailSubjectStr,emailBodyStr);
            }
        });
        TextView negativeBtn=(TextView)contactNotFoundDialog.findViewById(R.id.customDialogNegativeBtn);
        // INVISIBLE rather than GONE, so the hidden buttons still take up their space in the
        // layout.
        negativeBtn.setVisibility(View.INVISIBLE);

        TextView neutralBtn=(TextView)contactNotFoundDialog.findViewById(R.id.customDialogNeutralBtn);
        neutralBtn.setVisibility(View.INVISIBLE);

        showMyDialog(this, contactNotFoundDialog);

    }
    /**
     * Builds the invite dialog with four channels: Facebook, Google+, app invite with an e-mail
     * fallback, and SMS. Each channel gets only the arguments it uses, and the SMS text reuses
     * emailBody.
     */
    public void showInvitationDialog(final String dialogTitle, final String caption, final String description, final String descriptionFB, final String linkURL, final String emailSubject, final String emailBody) {

        final Dialog inviteDialog = new Dialog(this);
        // no title
        inviteDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        inviteDialog.setContentView(R.layout.custom_dialog_fabs_layout);
        ImageView customDialogTopImage=(ImageView)inviteDialog.findViewById(R.id.customDialogTopImage);
        customDialogTopImage.setImageResource(R.drawable.invite_white);

        com.github.clans.fab.FloatingActionButton facebookOptionIcon=(com.github.clans.fab.FloatingActionButton)inviteDialog.findViewById(R.id.customDialogBtn1);
        facebookOptionIcon.setColorNormal(getResources().getColor(R.color.fab_material_blue_500));
        facebookOptionIcon.setColorPressed(getResources().getColor(R.color.fab_material_blue_900));
        // Phones get mini buttons with the _mini icons, while tablets get normal-size buttons with
        // the larger icons. The same rule repeats for every channel below.
        if(deviceIsTablet==false) {
            facebookOptionIcon.setImageResource(R.drawable.facebook_white_mini);
            facebookOptionIcon.setButtonSize(com.github.clans.fab.FloatingActionButton.SIZE_MINI);
        }
        else{
            facebookOptionIcon.setImageResource(R.drawable.facebook);
            facebookOptionIcon.setButtonSize(com.github.clans.fab.FloatingActionButton.SIZE_NORMAL);
        }

        facebookOptionIcon.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                facebookInvitation(caption, descriptionFB, linkURL);
            }
        });


        com.github.clans.fab.FloatingActionButton googleOptionIcon=(com.github.clans.fab.FloatingActionButton)inviteDialog.findViewById(R.id.customDialogBtn2);
        googleOptionIcon.setColorNormal(getResources().getColor(R.color.fab_material_red_500));
        googleOptionIcon.setColorPressed(getResources().getColor(R.color.fab_material_red_900));
        if(deviceIsTablet==false) {
            googleOptionIcon.setImageResource(R.drawable.google_plus_white_mini);
            googleOptionIcon.setButtonSize(com.github.clans.fab.FloatingActionButton.SIZE_MINI);
        }
        else{
            googleOptionIcon.setImageResource(R.drawable.google_plus);
            googleOptionIcon.setButtonSize(com.github.clans.fab.FloatingActionButton.SIZE_NORMAL);
        }

        googleOptionIcon.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                googleInvitation(description, linkURL);
            }
        });


        com.github.clans.fab.FloatingActionButton emailOptionIcon=(com.github.clans.fab.FloatingActionButton)inviteDialog.findViewById(R.id.customDialogBtn3);
        emailOptionIcon.setColorNormal(getResources().getColor(R.color.fab_material_orange_500));
        emailOptionIcon.setColorPressed(getResources().getColor(R.color.fab_material_orange_900));
        if(deviceIsTablet==false) {
            emailOptionIcon.setImageResource(R.drawable.email_mini);
            emailOptionIcon.setButtonSize(com.github.clans.fab.FloatingActionButton.SIZE_MINI);
        }
        else{
            emailOptionIcon.setImageResource(R.drawable.email);
            emailOptionIcon.setButtonSize(com.github.clans.fab.FloatingActionButton.SIZE_NORMAL);
        }
        emailOptionIcon.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                try {
                    String invitattionTitle="";
                    if(appLanguage == 1){
                        invitattionTitle=getString(R.string.en_sendInvitationTitle);
                    }
                    else if(appLanguage == 2){
                        invitattionTitle=getString(R.string.el_sendInvitationTitle);
                    }
                    Intent intent = new AppInviteInvitation.IntentBuilder(invitattionTitle)
                            .setMessage("SampleApps - Find My Friends app")
                            .setDeepLink(Uri.parse("https://play.google.com/store/apps/details?id=com.renvodex.findmyfriends"))
                            .build();
                    // Request code 250 keeps this result apart from the Google+ share, which is
                    // started with 0.
                    startActivityForResult(intent, 250);

                }
                catch (ActivityNotFoundException ac){
                    // fall back to a plain e-mail when app invites are unavailable
                    ac.printStackTrace();
                    // Reached when no activity can handle the invite intent; the same subject and
                    // body then go through the e-mail chooser.
                    emailInvitation(emailSubject, emailBody);
                }
            }
        });

        com.github.clans.fab.FloatingActionButton smsIcon=(com.github.clans.fab.FloatingActionButton)inviteDialog.findViewById(R.id.customDialogBtn4);
        smsIcon.setColorNormal(getResources().getColor(R.color.fab_material_green_500));
        smsIcon.setColorPressed(getResources().getColor(R.color.fab_material_green_900));
        if(deviceIsTablet==false) {
            smsIcon.setImageResource(R.drawable.sms_mini);
            smsIcon.setButtonSize(com.github.clans.fab.FloatingActionButton.SIZE_MINI);
        }
        else{
            smsIcon.setImageResource(R.drawable.sms);
            smsIcon.setButtonSize(com.github.clans.fab.FloatingActionButton.SIZE_NORMAL);
        }
        smsIcon.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                smsInvitation(emailBody);
            }
        });

        TextView dialogTitleTv=(TextView)inviteDialog.findViewById(R.id.customDialogTitle);
        dialogTitleTv.setText(dialogTitle);


        PlusOneButton plusOneButton=(PlusOneButton) inviteDialog.findViewById(R.id.customDialogPlusOneBtn);
        // Hidden with INVISIBLE, so the layout keeps its space.
        plusOneButton.setVisibility(View.INVISIBLE);

        showMyDialog(this, inviteDialog);
    }
    public void smsInvitation(String smsBody){
        try {
            // "smsto:" with no number leaves the recipient for the user to pick, and "sms_body"
            // carries the prefilled text.
            Uri sms_uri = Uri.parse("smsto:");
            Intent intent = new Intent(
                    Intent.ACTION_SENDTO, sms_uri);
            intent.putExtra("sms_body", smsBody);
            startActivity(intent);
        } catch (ActivityNotFoundException e1) {
            myLog(tag, 2, "SMS, ActivityNotFoundException");
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // showToastText receives both the en_ and the el_ variant of the message, as
                    // at every call in this class.
                    showToastText(getString(R.string.en_noSMSApp), getString(R.string.el_noSMSApp));
                }
            });
        }
    }

    public void emailInvitation(String subjectStr,String bodyStr){
        Intent i = new Intent(Intent.ACTION_SEND);
        // "message/rfc822" limits the chooser to apps that handle e-mail.
        i.setType("message/rfc822");
        i.putExtra(Intent.EXTRA_EMAIL, "");
        i.putExtra(Intent.EXTRA_SUBJECT, subjectStr);
        i.putExtra(Intent.EXTRA_TEXT, bodyStr);
        // With an appLanguage other than 1 or 2 no chooser is started and the call does nothing.
        if(appLanguage == 1) {
            startActivity(Intent.createChooser(i, getString(R.string.en_settingsChooseEmailApp)));
        }
        else if(appLanguage == 2) {
            startActivity(Intent.createChooser(i, getString(R.string.el_settingsChooseEmailApp)));
        }
    }

    public void googleInvitation(String description, String linkURL){
        // Play availability is checked before the client. A null client counts the same as a
        // disconnected one, and the share starts only when both checks pass.
        if(googlePlayIsInstalled()==false){
            showToastText(getString(R.string.en_friendListMapViewInstallGooglePlus), getString(R.string.el_friendListMapViewInstallGooglePlus));
        }
        else if(mGoogleApiClient==null || mGoogleApiClient.isConnected()==false) {
            showToastText(getString(R.string.en_friendListMapViewLoginToGooglePlus), getString(R.string.el_friendListMapViewLoginToGooglePlus));
        }
        else{
            Intent shareIntent=new PlusShare.Builder(this)
                    .setType("text/plain")
                    .setText(description)
                    .setContentUrl(Uri.parse(linkURL))
                    .getIntent();
            startActivityForResult(shareIntent, 0);
        }
    }
    public void facebookInvitation(String caption,String description,String linkURL){

        ShareDialog shareDialog = new ShareDialog(this);
        ShareLinkContent content = new ShareLinkContent.Builder()
                .setContentUrl(Uri.parse(linkURL))
                .setImageUrl(Uri.parse("http://apps.example/images/fmf_logo_hd.png"))
                .setContentTitle(caption)
                .setContentDescription(description)
                .build();
        // Shown before the canShow check, so the toast appears whether the share dialog or the
        // install prompt follows.
        showToastText(getString(R.string.en_waitAMoment), getString(R.string.el_waitAMoment));
        // When the Facebook share dialog cannot show link content, the user is offered the store
        // page from installFBMessenger instead.
        if(ShareDialog.canShow(ShareLinkContent.class)){
            shareDialog.show(content);
        }
        else{
            installFBMessenger();
        }
    }
    public void installFBMessenger(){
        String title="";
        String message="";
        String laterStr="";
        final Dialog askToInstallMessengerDialog = new Dialog(this);
        // no title
        askToInstallMessengerDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        askToInstallMessengerDialog.setContentView(R.layout.custom_dialog_layout);
        ImageView customDialogTopImage=(ImageView)askToInstallMessengerDialog.findViewById(R.id.customDialogTopImage);
        customDialogTopImage.setImageResource(R.drawable.facebook_messenger);

        if(appLanguage == 1) {
            title =getString(R.string.en_friendListMapViewInstallFBMessengerTitle);
            message =getString(R.string.en_friendListMapViewInstallFBMessengerText);
            laterStr=getString(R.string.en_notificationLater);
        }
        else if(appLanguage == 2) {
            title =getString(R.string.el_friendListMapViewInstallFBMessengerTitle);
            message =getString(R.string.el_friendListMapViewInstallFBMessengerText);
            laterStr=getString(R.string.el_notificationLater);
        }

        TextView dialogTitle=(TextView)askToInstallMessengerDialog.findViewById(R.id.customDialogTitle);
        dialogTitle.setText(title);

        TextView dialogMessage=(TextView)askToInstallMessengerDialog.findViewById(R.id.customDialogMessage);
        dialogMessage.setText(message);

        TextView positiveBtn=(TextView)askToInstallMessengerDialog.findViewById(R.id.customDialogPositiveBtn);
        // "OK" is not taken from the language strings, so it reads the same for both languages.
        positiveBtn.setText("OK".toUpperCase());
        positiveBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                myLog(tag, 0, "customDialogPositiveBtn button");
                askToInstallMessengerDialog.dismiss();
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.facebook.orca"));
                startActivity(browserIntent);
            }
        });
        TextView negativeBtn=(TextView)askToInstallMessengerDialog.findViewById(R.id.customDialogNegativeBtn);
        negativeBtn.setText(laterStr.toUpperCase());
        negativeBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                myLog(tag, 0, "customDialogNegativeBtn button");
                askToInstallMessengerDialog.dismiss();
            }
        });

        TextView neutralBtn=(TextView)askToInstallMessengerDialog.findViewById(R.id.customDialogNeutralBtn);
        neutralBtn.setVisibility(View.INVISIBLE);

        showMyDialog(this, askToInstallMessengerDialog);
    }

    /**
     * Returns a new map ordered by contact name, ascending when order is true and descending when
     * false. Keys stay paired with their cards and the input map is left unchanged.
     * Collections.sort is stable, so cards with equal names keep their input order. A null name
     * throws NullPointerException.
     */
    private static LinkedHashMap<Integer, CloseContactCard> sortByComparator(LinkedHashMap<Integer, CloseContactCard> unsortMap, final boolean order)
    {
        List<Map.Entry<Integer, CloseContactCard>> list = new LinkedList<Map.Entry<Integer, CloseContactCard>>(unsortMap.entrySet());

        // Sorting the list based on values
        Collections.sort(list, new Comparator<Map.Entry<Integer, CloseContactCard>>()
        {
            public int compare(Map.Entry<Integer, CloseContactCard> o1,
                               Map.Entry<Integer, CloseContactCard> o2)
            {
                if (order)
                {
                    // compareTo orders by UTF-16 code unit, so every uppercase ASCII letter comes
                    // before any lowercase one: "Zoe" sorts ahead of "bob".
                    return o1.getValue().getCContactName().compareTo(o2.getValue().getCContactName());

                }
                else
                {
                    return o2.getValue().getCContactName().compareTo(o1.getValue().getCContactName());

                }
            }
        });

        // LinkedHashMap keeps the sorted order of the entries
        LinkedHashMap<Integer, CloseContactCard> sortedMap = new LinkedHashMap<Integer, CloseContactCard>();
        for (Map.Entry<Integer, CloseContactCard> entry : list)
        {
            sortedMap.put(entry.getKey(), entry.getValue());
        }

        return sortedMap;
    }
    /**
     * Returns the index of the entry just before the first name that sorts after contactName,
     * using case-sensitive String.compareTo. Two edge results break that rule. When no name sorts
     * after contactName, including an empty list, it returns 0. When the very first name already
     * sorts after it, it returns -1. The scan assumes the list is sorted ascending by name but
     * does not check that.
     */
    public int findEntryIdx(String contactName) {
        int retVal = 0;
        int myCloseContactsArrayListSize = myCloseContactsArrayList.size();

        // index of the entry just before the first name that sorts after contactName
        for (int i = 0; i < myCloseContactsArrayListSize; i++) {
            // For names "Anna", "Bob", "Carl": "Bill" first meets a greater name at i = 1 and
            // yields 0. "Zed" never does and also yields 0. "Aa" stops at i = 0 and yields -1.
            if (myCloseContactsArrayList.get(i).getCContactName().compareTo(contactName) > 0) {
                retVal = i - 1;
                break;
            }
        }
        return retVal;
    }
    /**
     * Logs every contact name with its index, in list order, at verbose level.
     */
    public void printContactsList(){
        int myCloseContactsArrayListSize =  myCloseContactsArrayList.size();
        for (int i = 0; i < myCloseContactsArrayListSize; i++) {
            myLog(tag, Log.VERBOSE,"i:"+i+" = "+myCloseContactsArrayList.get(i).getCContactName());
        }
    }
}
