/*
 * Presents and edits the app's settings. An AppCompat activity replaces its content with a nested
 * PreferenceFragment built from R.xml.settings, and the fragment wires each plain preference to a
 * custom dialog that writes the choice into the "userSettings" file through one shared editor with
 * commit. Checkbox preferences save themselves in the preference manager's own store.
 * onSharedPreferenceChanged, registered in onResume and removed in onPause, copies those changes
 * into userSettings under other keys. Every visible text follows appLanguage, 1 for English and 2
 * for Greek, which switchToEnglish and switchToGreek set, persist and apply.
 */
package com.renvodex.findmyfriends;

import android.Manifest;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.provider.Settings;
import android.support.v4.app.NavUtils;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.InputFilter;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.github.clans.fab.FloatingActionButton;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.plus.PlusOneButton;
import com.google.android.gms.plus.PlusShare;

import java.lang.reflect.Field;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Random;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Activity shell whose whole content is the fragment below. It only sets up the action bar, the
 * Calligraphy font wrapper and one userSettings flag; every setting's logic lives in the fragment.
 */
public class FindMyFriendsAppSettings extends AppCompatActivity {
    /**
     * Static and assigned in the activity's onCreate. The fragment retitles its own activity's
     * action bar instead, as a restored fragment's onCreate runs before this is assigned.
     */
    static ActionBar actionBar;
    /**
     * Only read by onCreate below to pick the first title. Nothing in this class reassigns it, so
     * that title is English until the fragment's language call replaces it.
     */
    int appLanguage = 1;

    /**
     * Preference screen that owns every setting shown. It is also the change listener for its own
     * checkbox preferences, but only between onResume and onPause. A change made while it is
     * paused, such as one from onActivityResult, produces no callback.
     */
    public static class FindMyFriendsAppSettingsFragment extends PreferenceFragment implements
            SharedPreferences.OnSharedPreferenceChangeListener{

        /**
         * Prefix for the broadcast actions of the contacts shortcut notification.
         * manageContactsShortcutToNotification appends "bg_contacts", "chat" or "recordings", so
         * any receiver must compare against those same concatenated strings.
         */
        public static final String ACTION_CLICKED = "com.renvodex.findmyfriends.CLICKED_";
        /**
         * Passed to startActivityForResult for the overlay-permission screen and matched again in
         * onActivityResult. Changing one side alone leaves the result unhandled.
         */
        private static final int OVERLAY_PERMISSION_REQ_CODE = 252;
        String tag = "FindMyFriendsAppSettings";
        int appLanguage = 1;
        Menu actionBarMenu;
        String userName = "";
        String subscriptionEndDate = "";
        CheckBoxPreference soundsPref;
        CheckBoxPreference trailRoutePref;
        CheckBoxPreference lockNotificationPref;
        /**
         * One of 100, 102 or 104, each bound to one checkbox of the location dialog and one
         * summary string. onCreate replaces this default with the stored value. Any other stored
         * number leaves the gps summary as declared in XML and no box checked.
         */
        int locationRequestPolicy = 100;
        float px2 = 0;
        float px4 = 0;
        float px30 = 0;
        float px20 = 0;
        Resources r;
        /**
         * Opened by name in onCreate and separate from the store behind the checkbox preferences;
         * onSharedPreferenceChanged reads the widgets and mirrors their state into this file.
         */
        SharedPreferences userSettings;
        /**
         * Shared by all handlers, though manageContactNotifications and
         * manageContactsShortcutToNotification swap in a fresh edit(). Every write in this class
         * is followed by commit in the same handler, so no handler depends on edits left pending
         * by another.
         */
        SharedPreferences.Editor userSettingsEditor;
        FindMyFriendsDBAdapter db;
        AdView mAdView;
        InputFilter filterSpecialCharacters;
        CheckBoxPreference contactsNotificationsPreference;
        CheckBoxPreference contactsToNotificationPreference;
        String[] countriesList;
        String[] countriesPhoneCodes;
        int currentApiVersion;
        Preference appInfoPref;
        Preference langPref;
        Preference gpsPref;
        Preference userNamePref;
        Preference setHomePref;
        Preference appPolicyPreference;
        Typeface appFonts;
        /**
         * One Toast with a custom layout, reused by showToastText. A second call while it is
         * visible changes the same TextView's text rather than stacking a new toast.
         */
        Toast toastMsg;
        View toastLayout;
        TextView toastText;
        int googlePlayAvailable = -100;
        boolean deviceIsTablet = false;
        Random IdGenerator;
        /**
         * Notification id of the ongoing contacts shortcut. The same value is saved under
         * contactsToNotificationAssignedId, because the cancel path reads the stored key and not
         * this field.
         */
        int contactsToNotificationAssignedId = 0;
        /**
         * Static, so every instance shares it and it outlives the fragment. It is set in onDestroy
         * and never cleared in this class.
         */
        static boolean settingsActivityIsDestroyed = false;
        /**
         * Filled from userSettings in onResume as plain ints and otherwise only logged on the way
         * out.
         */
        int homeLat = 0;
        int homeLon = 0;
        int countryIdx = 0;
        String finalNumber = "";
        Calendar c;
        boolean soundsEnabled = true;
        boolean trailEnabled = false;
        boolean lockedScreenWindow = true;
        boolean mExternalStorageAvailable;
        boolean mExternalStorageWriteable;
        String baseDirSD = "";
        boolean bgLocation = true;

        /**
         * Paints the list's root white so the preference rows do not show the window background of
         * the activity.
         */
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState) {

            View view = super.onCreateView(inflater, container, savedInstanceState);

            view.setBackgroundColor(ContextCompat.getColor(getActivity().getApplicationContext(), R.color.fab_material_white));

            return view;
        }

        /**
         * The order of steps matters. The XML preferences must load before any findPreference
         * call, and userSettings before the stored values are read. Every preference field plus
         * locationRequestPolicy must be assigned before the closing switchToEnglish or
         * switchToGreek, which retitles all of them and picks the gps summary from the policy.
         * Moving that call earlier would dereference null preference fields.
         */
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.settings);
            // Without it the Up button never reaches onOptionsItemSelected below.
            setHasOptionsMenu(true);
            // isTablet is a boolean resource, so its value follows resource qualifiers; it picks
            // mini or normal button sizes in showFindUsOnlineDialog.
            deviceIsTablet = (getResources().getBoolean(R.bool.isTablet)) ? true : false;
            myLog(tag, 0, "deviceIsTablet = " + deviceIsTablet);
            myLog(tag, 0, "onCreate()");
            IdGenerator = new Random();
            c = Calendar.getInstance();
            r = getResources();
            // applyDimension multiplies by the display density. On a screen with density 2.0, 30
            // dp gives 60.0 px and 20 dp gives 40.0 px.
            px2 = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2,
                    r.getDisplayMetrics());
            px4 = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2,
                    r.getDisplayMetrics());
            px30 = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30,
                    r.getDisplayMetrics());
            px20 = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20,
                    r.getDisplayMetrics());
            // Status code from Google Play services. It is read again on every onResume, so it
            // tracks installs or updates made while the screen was away.
            googlePlayAvailable = GooglePlayServicesUtil.isGooglePlayServicesAvailable(
                    getActivity().getApplicationContext());
            // The typeface is a field of the application object, so this cast throws unless
            // FindMyFriendsMainApplication is the app's Application class.
            appFonts = ((FindMyFriendsMainApplication) getActivity().getApplication()).tf;
            // Same file name and mode as the activity's onCreate, so both read and write one
            // store.
            userSettings = getActivity().getSharedPreferences("userSettings", MODE_PRIVATE);
            userSettingsEditor = userSettings.edit();
            countriesList = getResources().getStringArray(R.array.countryNames);
            countriesPhoneCodes = getResources().getStringArray(R.array.countryPhoneCodes);
            // Hide the overflow hardware-menu flag so the action bar overflow is always shown.
            try {
                final ViewConfiguration config = ViewConfiguration.get(getActivity());
                final Field menuKeyField = ViewConfiguration.class.
                        getDeclaredField("sHasPermanentMenuKey");
                // getDeclaredField throws NoSuchFieldException instead of returning null. A
                // platform without this field therefore ends in the catch below, and setup goes
                // on.
                if (menuKeyField != null) {
                    menuKeyField.setAccessible(true);
                    menuKeyField.setBoolean(config, false);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // A missing key gives 1, so a first run shows English.
            appLanguage = userSettings.getInt("appLanguage", 1);
            // Shared database helper; manageContactsShortcutToNotification opens it on demand
            // before counting close contacts.
            db = FindMyFriendsMainApplication.getDatabaseHelper();
            userName = userSettings.getString("userName", "");
            myLog(tag, 0, "appLanguage = " + appLanguage + ", userName = " + userName);
            baseDirSD = Environment.getExternalStorageDirectory().getAbsolutePath() +
                    "/FindMyFriendsData";
            // Placed at the bottom centre, 20 px up, with the long duration. A Toast made with the
            // constructor must get a view before show, which setView below supplies.
            toastMsg = new Toast(getActivity());
            toastMsg.setGravity(Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL, 0, 20);
            toastMsg.setDuration(Toast.LENGTH_LONG);
            LayoutInflater inflater = getActivity().getLayoutInflater();
            toastLayout = inflater.inflate(R.layout.custom_toast,
                    (ViewGroup) getActivity().findViewById(R.id.toast_layout_root));
            // showToastText writes into this TextView, so the visible text is whatever the last
            // call chose.
            toastText = (TextView) toastLayout.findViewById(R.id.toastText);
            toastMsg.setView(toastLayout);
            // Keeps only letters, digits and spaces.
            filterSpecialCharacters = new InputFilter() {
                // Runs for every edit of a field using it. A returned value replaces the inserted
                // range start..end; returning the edited source keeps the in-place deletions.
                public CharSequence filter(CharSequence source, int start, int end,
                                           Spanned dest, int dstart, int dend) {
                    if (source instanceof SpannableStringBuilder) {
                        SpannableStringBuilder sourceAsSpannableBuilder = (SpannableStringBuilder)source;
                        // Walks backwards so that deleting one character does not shift the
                        // indices still to visit. For "a!b" it keeps b, deletes '!', keeps a, and
                        // leaves "ab".
                        for (int i = end - 1; i >= start; i--) {
                            char currentChar = source.charAt(i);
                            if (!Character.isLetterOrDigit(currentChar) && !Character.isSpaceChar(currentChar)) {
                                sourceAsSpannableBuilder.delete(i, i+1);
                            }
                        }
                        return source;
                    } else {
                        // Builds a new string of only letters, digits and space characters. For
                        // example "hi-5 x" becomes "hi5 x".
                        StringBuilder filteredStringBuilder = new StringBuilder();
                        for (int i = 0; i < end; i++) {
                            char currentChar = source.charAt(i);
                            if (Character.isLetterOrDigit(currentChar) || Character.isSpaceChar(currentChar)) {
                                filteredStringBuilder.append(currentChar);
                            }
                        }
                        return filteredStringBuilder.toString();
                    }
                }
            };
            // Cached here and compared with VERSION_CODES.M in the click and change handlers.
            currentApiVersion = android.os.Build.VERSION.SDK_INT;
            myLog(tag, 0, "currentApiVersion = " + currentApiVersion);

            // The custom toast layout gets its rounded blue background here, once for all later
            // toasts.
            toastLayout.setBackgroundResource(R.drawable.rounded_background_blue_toast);
            appInfoPref = (Preference) findPreference("appInfoPreference");
            try {
                // The package's versionName goes into the title and the current calendar year into
                // the summary, so the summary follows the device clock.
                PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
                String tmpVersionName = pInfo.versionName;
                appInfoPref.setTitle("Find My Friends v" + tmpVersionName);
                String tmpSummary =  "apps.example \u00A9 ";
                appInfoPref.setSummary(tmpSummary + Calendar.getInstance().get(Calendar.YEAR));
            } catch (PackageManager.NameNotFoundException e) {
                // Fallback when the package lookup fails: a plain title and summary without
                // version or year.
                appInfoPref.setTitle("Find My Friends");
                appInfoPref.setSummary("apps.example");
                e.printStackTrace();
            }
            // The about dialog's title is built from this preference's title and summary, so both
            // have to be set, as above, before any click.
            appInfoPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                public boolean onPreferenceClick(Preference preference) {
                    showFindUsOnlineDialog();
                    return true;
                }
            });
            // Opens a dialog using two of the layout's three checkboxes. A tap applies that
            // language at once through switchToEnglish or switchToGreek, which also persist it,
            // and then closes the dialog.
            langPref = (Preference) findPreference("languagesPreference");
            langPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                public boolean onPreferenceClick(Preference preference) {
                    final Dialog languageDialog = new Dialog(getActivity());
                    languageDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    languageDialog.setContentView(R.layout.custom_dialog_check_boxes_layout);
                    ((ImageView) languageDialog.findViewById(R.id.customDialogTopImage)).setImageResource(R.drawable.globe);
                    ((TextView) languageDialog.findViewById(R.id.customDialogTitle)).setText(
                            getString(R.string.language));
                    CheckBox languageCheckBox = new CheckBox(getActivity());
                    ((CheckBox) languageDialog.findViewById(R.id.customDialogCheckBox1)).setText(getString(R.string.en_language));
                    ((CheckBox) languageDialog.findViewById(R.id.customDialogCheckBox1)).setOnClickListener(
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    switchToEnglish();
                                    languageDialog.dismiss();
                                }
                            });
                    ((CheckBox) languageDialog.findViewById(R.id.customDialogCheckBox2)).setText(getString(R.string.el_language));
                    ((CheckBox) languageDialog.findViewById(R.id.customDialogCheckBox2)).setOnClickListener(
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    switchToGreek();
                                    languageDialog.dismiss();
                                }
                            });
                    ((CheckBox) languageDialog.findViewById(R.id.customDialogCheckBox3)).setVisibility(View.GONE);
                    // Pre-checks the current language's box. The boxes are not linked, so this
                    // only marks the current choice; a tap on either acts immediately whatever its
                    // check state.
                    if (appLanguage == 1) {
                        ((CheckBox) languageDialog.findViewById(R.id.customDialogCheckBox1)).setChecked(true);
                        ((CheckBox) languageDialog.findViewById(R.id.customDialogCheckBox2)).setChecked(false);
                    } else if (appLanguage == 2) {
                        ((CheckBox) languageDialog.findViewById(R.id.customDialogCheckBox1)).setChecked(false);
                        ((CheckBox) languageDialog.findViewById(R.id.customDialogCheckBox2)).setChecked(true);
                    }
                    // Shown only while the activity is alive, as showMyDialog checks; returning
                    // true marks the click as handled.
                    showMyDialog(getActivity(), languageDialog);
                    return true;
                }
            });
            // Opens a three-checkbox dialog for the location request policy. Each box sets
            // locationRequestPolicy to its own code, puts the matching summary in the current
            // language, closes the dialog and stores the code under locationRequestPolicy.
            gpsPref = (Preference) findPreference("gpsPreference");
            gpsPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                public boolean onPreferenceClick(Preference preference) {
                    final Dialog gpsDialog = new Dialog(getActivity());
                    gpsDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    gpsDialog.setContentView(R.layout.custom_dialog_check_boxes_layout);
                    String highCheckBox = "";
                    String mediumCheckBox = "";
                    String lowCheckBox = "";
                    String gpsTitle = "";
                    // Labels come from the en_ or el_ strings by appLanguage; any other value
                    // leaves them empty.
                    if (appLanguage == 1) {
                        highCheckBox = getString(R.string.en_settingsLocationRequestHighAccuracy);
                        mediumCheckBox = getString(R.string.en_settingsLocationRequestBalanced);
                        lowCheckBox = getString(R.string.en_settingsLocationRequestLowPower);
                        gpsTitle = getString(R.string.en_settingsLocationRequestTitle);
                    } else if (appLanguage == 2) {
                        highCheckBox = getString(R.string.el_settingsLocationRequestHighAccuracy);
                        mediumCheckBox = getString(R.string.el_settingsLocationRequestBalanced);
                        lowCheckBox = getString(R.string.el_settingsLocationRequestLowPower);
                        gpsTitle = getString(R.string.el_settingsLocationRequestTitle);
                    }
                    ((ImageView) gpsDialog.findViewById(R.id.customDialogTopImage)).setImageResource(R.drawable.search_globe);
                    ((TextView) gpsDialog.findViewById(R.id.customDialogTitle)).setText(gpsTitle);
                    ((CheckBox) gpsDialog.findViewById(R.id.customDialogCheckBox1)).setText(highCheckBox);
                    ((CheckBox) gpsDialog.findViewById(R.id.customDialogCheckBox1)).setOnClickListener(
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // 100 goes with the high-accuracy box and summary, the same
                                    // pairing switchToEnglish and switchToGreek use.
                                    locationRequestPolicy = 100;
                                    if (appLanguage == 1) {
                                        gpsPref.setSummary(getString(R.string.en_settingsLocationRequestHighAccuracy));
                                    } else if (appLanguage == 2) {
                                        gpsPref.setSummary(getString(R.string.el_settingsLocationRequestHighAccuracy));
                                    }
                                    gpsDialog.dismiss();
                                    // Stored only on a tap. Closing the dialog with back leaves
                                    // both the field and the stored policy unchanged.
                                    userSettingsEditor.putInt("locationRequestPolicy", locationRequestPolicy);
                                    userSettingsEditor.commit();
                                }
                            });
                    ((CheckBox) gpsDialog.findViewById(R.id.customDialogCheckBox2)).setText(mediumCheckBox);
                    ((CheckBox) gpsDialog.findViewById(R.id.customDialogCheckBox2)).setOnClickListener(
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // 102 goes with the balanced box and summary.
                                    locationRequestPolicy = 102;
                                    if (appLanguage == 1) {
                                        gpsPref.setSummary(getString(R.string.en_settingsLocationRequestBalanced));
                                    } else if (appLanguage == 2) {
                                        gpsPref.setSummary(getString(R.string.el_settingsLocationRequestBalanced));
                                    }
                                    gpsDialog.dismiss();
                                    userSettingsEditor.putInt("locationRequestPolicy", locationRequestPolicy);
                                    userSettingsEditor.commit();
                                }
                            });
                    ((CheckBox) gpsDialog.findViewById(R.id.customDialogCheckBox3)).setText(lowCheckBox);
                    ((CheckBox) gpsDialog.findViewById(R.id.customDialogCheckBox3)).setOnClickListener(
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // 104 goes with the low-power box and summary.
                                    locationRequestPolicy = 104;
                                    if (appLanguage == 1) {
                                        gpsPref.setSummary(getString(R.string.en_settingsLocationRequestLowPower));
                                    } else if (appLanguage == 2) {
                                        gpsPref.setSummary(getString(R.string.el_settingsLocationRequestLowPower));
                                    }
                                    gpsDialog.dismiss();
                                    userSettingsEditor.putInt("locationRequestPolicy", locationRequestPolicy);
                                    userSettingsEditor.commit();
                                }
                            });
                    // Marks the box of the current policy; a value other than the three codes
                    // leaves all three unchecked.
                    if (locationRequestPolicy == 100) {
                        ((CheckBox) gpsDialog.findViewById(R.id.customDialogCheckBox1)).setChecked(true);
                        ((CheckBox) gpsDialog.findViewById(R.id.customDialogCheckBox2)).setChecked(false);
                        ((CheckBox) gpsDialog.findViewById(R.id.customDialogCheckBox3)).setChecked(false);
                    } else if (locationRequestPolicy == 102) {
                        ((CheckBox) gpsDialog.findViewById(R.id.customDialogCheckBox1)).setChecked(false);
                        ((CheckBox) gpsDialog.findViewById(R.id.customDialogCheckBox2)).setChecked(true);
                        ((CheckBox) gpsDialog.findViewById(R.id.customDialogCheckBox3)).setChecked(false);
                    } else if (locationRequestPolicy == 104) {
                        ((CheckBox) gpsDialog.findViewById(R.id.customDialogCheckBox1)).setChecked(false);
                        ((CheckBox) gpsDialog.findViewById(R.id.customDialogCheckBox2)).setChecked(false);
                        ((CheckBox) gpsDialog.findViewById(R.id.customDialogCheckBox3)).setChecked(true);
                    }
                    showMyDialog(getActivity(), gpsDialog);
                    return true;
                }
            });
            // Opens a text dialog prefilled with the current name. OK stores a non-empty entry;
            // Cancel only closes.
            userNamePref = (Preference) findPreference("usernamePreference");
            userNamePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                public boolean onPreferenceClick(Preference preference) {
                    final Dialog setNicknameDialog = new Dialog(getActivity());
                    setNicknameDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    setNicknameDialog.setContentView(R.layout.custom_dialog_edit_text_layout);
                    String cancelTmp = "";
                    String title = "";
                    String message = "";
                    if (appLanguage == 1) {
                        title = getString(R.string.en_settingsAppUserName);
                        message = getString(R.string.en_settingsAppUserNameText);
                        cancelTmp = getString(R.string.en_Cancel);
                    } else if (appLanguage == 2) {
                        title = getString(R.string.el_settingsAppUserName);
                        message = getString(R.string.el_settingsAppUserNameText);
                        cancelTmp = getString(R.string.el_Cancel);
                    }
                    final EditText nicknameEditText = (EditText) setNicknameDialog.findViewById(R.id.customDialogEditText);
                    // Prefilled with the saved name, so with none set the field starts empty.
                    nicknameEditText.setText(userName);
                    ((ImageView) setNicknameDialog.findViewById(R.id.customDialogTopImage)).setImageResource(
                            R.drawable.text_icon_white);
                    ((TextView) setNicknameDialog.findViewById(R.id.customDialogTitle)).setText(title);
                    ((TextView) setNicknameDialog.findViewById(R.id.customDialogMessage)).setText(message);
                    ((TextView) setNicknameDialog.findViewById(R.id.customDialogPositiveBtn)).setText("OK".toUpperCase());
                    ((TextView) setNicknameDialog.findViewById(R.id.customDialogPositiveBtn)).setOnClickListener(
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    myLog(tag, 0, "customDialogPositiveBtn button");
                                    // Focus is cleared and the keyboard hidden before dismiss,
                                    // while the field's window token still belongs to a showing
                                    // window.
                                    nicknameEditText.clearFocus();
                                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                                            Context.INPUT_METHOD_SERVICE);
                                    imm.hideSoftInputFromWindow(nicknameEditText.getWindowToken(), 0);
                                    setNicknameDialog.dismiss();
                                    // Only length zero is refused and the text is not trimmed, so
                                    // a name of spaces alone is stored. The toast appears after
                                    // the dialog has closed, so retrying means opening it again.
                                    if (nicknameEditText.getText().toString().length() == 0) {
                                        showToastText(getString(R.string.en_settingsWriteName),
                                                getString(R.string.el_settingsWriteName));
                                    } else {
                                        // The field is updated along with the summary, so the back
                                        // and Up checks and later language switches see the new
                                        // name.
                                        userName = nicknameEditText.getText().toString();
                                        userNamePref.setSummary(userName);
                                        // The same name goes under three keys in one commit,
                                        // keeping every reader of those keys in step.
                                        userSettingsEditor.putString("userName", userName);
                                        userSettingsEditor.putString("settingsUserName", userName);
                                        userSettingsEditor.putString("settingsPhoneName", userName);
                                        userSettingsEditor.commit();
                                    }
                                }
                            });
                    ((TextView) setNicknameDialog.findViewById(R.id.customDialogNegativeBtn)).setText(cancelTmp.toUpperCase());
                    ((TextView) setNicknameDialog.findViewById(R.id.customDialogNegativeBtn)).setOnClickListener(
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    myLog(tag, 0, "customDialogNegativeBtn button");
                                    nicknameEditText.clearFocus();
                                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                                            Context.INPUT_METHOD_SERVICE);
                                    imm.hideSoftInputFromWindow(nicknameEditText.getWindowToken(), 0);
                                    setNicknameDialog.dismiss();
                                }
                            });
                    ((TextView) setNicknameDialog.findViewById(R.id.customDialogNeutralBtn)).setVisibility(View.INVISIBLE);
                    showMyDialog(getActivity(), setNicknameDialog);
                    return true;
                }
            });
            // These checkbox preferences get no click listeners; their changes arrive through
            // onSharedPreferenceChanged by key.
            soundsPref = (CheckBoxPreference) findPreference("soundsPreference");
            trailRoutePref = (CheckBoxPreference) findPreference("trailingRoutePreference");
            lockNotificationPref = (CheckBoxPreference) findPreference("lockNotificationsPreference");
            contactsNotificationsPreference = (CheckBoxPreference) findPreference("contactsNotificationsPreference");
            contactsToNotificationPreference = (CheckBoxPreference) findPreference("contactsToNotificationPreference");
            setHomePref = (Preference) findPreference("setHomePreference");
            // Opens the home-location screen with a right-to-left slide. On API 23 and later it
            // opens only when checkLocationPermissions passes. Otherwise the tap does nothing
            // here, and the permission dialog comes from onResume.
            setHomePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                public boolean onPreferenceClick(Preference preference) {
                    // Android 6 permission checks.
                    if (currentApiVersion >= android.os.Build.VERSION_CODES.M) {
                        if (checkLocationPermissions()) {
                            Intent intent = new Intent(getActivity(), FindMyFriendsShowHomeLocation.class);
                            getActivity().startActivity(intent);
                            getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                        }
                    } else {
                        Intent intent = new Intent(getActivity(), FindMyFriendsShowHomeLocation.class);
                        getActivity().startActivity(intent);
                        getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                    }
                    return true;
                }
            });
            // Opens the policy page through an ACTION_VIEW intent, started from the fragment.
            appPolicyPreference = (Preference) findPreference("appPolicyPreference");
            appPolicyPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                public boolean onPreferenceClick(Preference preference) {
                    Intent intent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse("http://www.apps.example/policy.html"));
                    startActivity(intent);
                    return true;
                }
            });

            // Read after the listeners are wired but before the language call, which needs the
            // policy for the gps summary. The three booleans only seed fields here; the checkboxes
            // show the state kept in the preference store.
            locationRequestPolicy = userSettings.getInt("locationRequestPolicy", 100);
            soundsEnabled = userSettings.getBoolean("soundsEnabled", true);
            trailEnabled = userSettings.getBoolean("trailEnabled", false);
            lockedScreenWindow = userSettings.getBoolean("lockedScreenWindow", true);
            // Any other stored language code skips both calls, leaving the XML titles and the
            // activity's English title as they are.
            if (appLanguage == 1) {
                switchToEnglish();
            } else if (appLanguage == 2) {
                switchToGreek();
            }
        }

        /**
         * Builds a horizontal row of four share buttons, for Facebook, Google+, email and SMS,
         * inside an AlertDialog whose OK button only closes it. Each button starts its own sharing
         * method.
         */
        public void showInvitationDialog() {
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            // Zero width with weight 1 splits the row evenly. In a 328 px row with 8 px of right
            // padding, each of the four buttons gets 80 px.
            LinearLayout.LayoutParams shareButtonsParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1);

            shareButtonsParams.gravity = Gravity.CENTER;

            LinearLayout shareLayout = new LinearLayout(getActivity());
            shareLayout.setLayoutParams(layoutParams);
            shareLayout.setOrientation(LinearLayout.HORIZONTAL);
                // The padding is in raw pixels, not dp.
                shareLayout.setPadding(0,0,8,0);

            final ImageButton facebookOptionIcon = new ImageButton(getActivity());
            facebookOptionIcon.setImageResource(R.drawable.facebook);
            facebookOptionIcon.setBackgroundColor(Color.TRANSPARENT);
            facebookOptionIcon.setLayoutParams(shareButtonsParams);
            facebookOptionIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    facebookInvitation();
                }
            });

            final ImageButton googleOptionIcon = new ImageButton(getActivity());
            googleOptionIcon.setImageResource(R.drawable.google_plus);
            googleOptionIcon.setBackgroundColor(Color.TRANSPARENT);
            googleOptionIcon.setLayoutParams(shareButtonsParams);
            googleOptionIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    googleInvitation();
                }
            });

            final ImageButton emailOptionIcon = new ImageButton(getActivity());
            emailOptionIcon.setImageResource(R.drawable.email);
            emailOptionIcon.setBackgroundColor(Color.TRANSPARENT);
            emailOptionIcon.setLayoutParams(shareButtonsParams);
            emailOptionIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    emailInvitation();
                }
            });

            final ImageButton smsIcon = new ImageButton(getActivity());
            smsIcon.setImageResource(R.drawable.sms);
            smsIcon.setBackgroundColor(Color.TRANSPARENT);
            smsIcon.setLayoutParams(shareButtonsParams);
            smsIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                        try {
                            // A missing phoneUserId gives an empty string, and the message then
                            // reads with no number.
                            String tmpPhoneNumber = userSettings.getString("phoneUserId", "");
                            // smsto: with no address leaves the recipient for the user to choose
                            // in the SMS app.
                            Uri sms_uri = Uri.parse("smsto:");
                            Intent intent = new Intent(Intent.ACTION_SENDTO, sms_uri);
                            // The body joins the localized phone-number sentence, the number, a
                            // second sentence and the store link; a language code other than 1 or
                            // 2 sends no body.
                            if (appLanguage == 1) {
                                intent.putExtra("sms_body", getString(R.string.en_settingsMyPhoneNumber)
                                        + " " + tmpPhoneNumber + ".\n"
                                        + getString(R.string.en_settingsMyPhoneNumber2)
                                        + "\n\nhttps://play.google.com/store/apps/details?id=com.renvodex.findmyfriends"
                                        + "\n\napps.example");
                            } else if (appLanguage == 2) {
                                intent.putExtra("sms_body", getString(R.string.el_settingsMyPhoneNumber)
                                        + " " + tmpPhoneNumber + ".\n"
                                        + getString(R.string.el_settingsMyPhoneNumber2)
                                        + "\n\nhttps://play.google.com/store/apps/details?id=com.renvodex.findmyfriends"
                                        + "\n\napps.example");
                            }
                            startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            // Reached when no app handles ACTION_SENDTO for smsto:, and answered
                            // with a toast instead of a crash.
                            myLog(tag, 2, "SMS, ActivityNotFoundException");
                            // The click already runs on the UI thread, where runOnUiThread
                            // executes the runnable at once.
                            getActivity().runOnUiThread(new Runnable() {
                                public void run() {
                                    showToastText(getString(R.string.en_noSMSApp),
                                            getString(R.string.el_noSMSApp));
                                }
                            });
                        }
                    }
                });
            shareLayout.addView(facebookOptionIcon);
            shareLayout.addView(googleOptionIcon);
            shareLayout.addView(emailOptionIcon);
            shareLayout.addView(smsIcon);
            // Built with create() so the icon, title, button and view can be set on the dialog
            // itself before it is shown.
            android.support.v7.app.AlertDialog inviteDialog = new android.support.v7.app.
                    AlertDialog.Builder(getActivity(),
                    R.style.AppCompatAlertDialogStyle).create();
            inviteDialog.setIcon(R.drawable.invite_white);

            if (appLanguage == 1) {
                inviteDialog.setTitle(getString(R.string.en_appInviteTitle2));
            } else if (appLanguage == 2) {
                inviteDialog.setTitle(getString(R.string.el_appInviteTitle2));
            }
            // AlertDialog closes itself after any button click, so an empty listener is enough for
            // a close-only OK.
            inviteDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
            inviteDialog.setView(shareLayout);
            showMyDialog(getActivity(), inviteDialog);
        }

        /**
         * Opens an email composer through a chooser, with subject and body in the current
         * language. The body carries the stored phone number and the store link. A language code
         * other than 1 or 2 starts nothing.
         */
        public void emailInvitation() {
            String tmpPhoneNumber = userSettings.getString("phoneUserId", "");
            Intent i = new Intent(Intent.ACTION_SEND);
            // message/rfc822 limits the chooser to apps that declare email handling.
            i.setType("message/rfc822");
            i.putExtra(Intent.EXTRA_EMAIL, "");
            if (appLanguage == 1) {
                i.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.en_emailSubject));
                i.putExtra(Intent.EXTRA_TEXT, getString(R.string.en_settingsMyPhoneNumber)
                        + " " + tmpPhoneNumber + ".\n"
                        + getString(R.string.en_settingsMyPhoneNumber2)
                        + "\n\nhttps://play.google.com/store/apps/details?id=com.renvodex.findmyfriends"
                        + "\n\napps.example");
                startActivity(Intent.createChooser(i, getString(R.string.en_settingsChooseEmailApp)));
            } else if (appLanguage == 2) {
                i.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.el_emailSubject));
                i.putExtra(Intent.EXTRA_TEXT, getString(R.string.el_settingsMyPhoneNumber)
                        + " " + tmpPhoneNumber + ".\n"
                        + getString(R.string.el_settingsMyPhoneNumber2)
                        + "\n\nhttps://play.google.com/store/apps/details?id=com.renvodex.findmyfriends"
                        + "\n\napps.example");
                startActivity(Intent.createChooser(i, getString(R.string.el_settingsChooseEmailApp)));
            }

        }

        public void googleInvitation() {
            // Relies on static state held in FindMyFriendsMapView; a false install flag ends with
            // a toast asking for the install instead of a share.
            if (FindMyFriendsMapView.googlePlayIsInstalled == false) {
                showToastText(getString(R.string.en_friendListMapViewInstallGooglePlus),
                        getString(R.string.el_friendListMapViewInstallGooglePlus));
            } else {
                String tmpPhoneNumber = userSettings.getString("phoneUserId", "");
                String appLing = "https://play.google.com/store/apps/details?id=com.renvodex.findmyfriends";
                String description = "";
                if (appLanguage == 1) {
                    description = getString(R.string.en_settingsMyPhoneNumber) + " " + tmpPhoneNumber + ".\n"
                            + getString(R.string.en_settingsMyPhoneNumber2) + "\n\napps.example";
                } else if (appLanguage == 2) {
                    description = getString(R.string.el_settingsMyPhoneNumber) + " " + tmpPhoneNumber + ".\n"
                            + getString(R.string.el_settingsMyPhoneNumber2) + "\n\napps.example";
                }
                // A null or disconnected client gets a toast asking the user to log in, and no
                // share is attempted.
                if (FindMyFriendsMapView.mGoogleApiClient != null && FindMyFriendsMapView.
                        mGoogleApiClient.isConnected()) {
                    // PlusShare builds a share intent with the localized text and the store link
                    // as content URL. It is started from the activity, so any result returns to
                    // the activity and not to this fragment.
                    Intent shareIntent = new PlusShare.Builder(getActivity())
                            .setType("text/plain")
                            .setText(description)
                            .setContentUrl(Uri.parse(appLing))
                            .getIntent();
                    getActivity().startActivityForResult(shareIntent, 0);
                } else {
                    showToastText(getString(R.string.en_friendListMapViewLoginToGooglePlus),
                            getString(R.string.el_friendListMapViewLoginToGooglePlus));
                }
            }
        }

        /**
         * Shares a link card through the Facebook share dialog, with title and description in the
         * current language. When that dialog cannot show link content, it offers the messenger
         * app's store page instead.
         */
        public void facebookInvitation() {
            String tmpPhoneNumber = userSettings.getString("phoneUserId", "");
            String captionStr = "";
            String descriptionStr = "";
            if (appLanguage == 1) {
                captionStr = getString(R.string.en_appDescription2);
                descriptionStr = getString(R.string.en_settingsMyPhoneNumber) + " " + tmpPhoneNumber + ".\n"
                        + getString(R.string.en_settingsMyPhoneNumber2)
                        + "\n\napps.example";
            } else if (appLanguage == 2) {
                captionStr = getString(R.string.el_appDescription2);
                descriptionStr = getString(R.string.el_settingsMyPhoneNumber) + " " + tmpPhoneNumber + ".\n"
                        + getString(R.string.el_settingsMyPhoneNumber2)
                        + "\n\napps.example";
            }
            ShareDialog shareDialog = new ShareDialog(getActivity());
            ShareLinkContent content = new ShareLinkContent.Builder()
                    .setContentUrl(Uri.parse("http://apps.example/facebook_redirect.html"))
                    .setImageUrl(Uri.parse("http://apps.example/images/fmf_logo_hd.png"))
                    .setContentTitle(captionStr)
                    .setContentDescription(descriptionStr)
                    .build();
            // The wait toast appears on both branches, before the share dialog or the install
            // prompt.
            showToastText(getString(R.string.en_waitAMoment),
                    getString(R.string.el_waitAMoment));
            // canShow is asked for link content in particular; false leads to the install prompt
            // below.
            if (ShareDialog.canShow(ShareLinkContent.class)) {
                shareDialog.show(content);
            } else {
                android.support.v7.app.AlertDialog askToInstallMessengerDialog =
                        new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle).create();
                askToInstallMessengerDialog.setIcon(R.drawable.facebook_messenger);
                String laterStr = "";
                if (appLanguage == 1) {
                    askToInstallMessengerDialog.setTitle(R.string.en_friendListMapViewInstallFBMessengerTitle);
                    askToInstallMessengerDialog.setMessage(getString(R.string.en_friendListMapViewInstallFBMessengerText));
                    laterStr = getString(R.string.en_notificationLater);
                } else if (appLanguage == 2) {
                    askToInstallMessengerDialog.setTitle(R.string.el_friendListMapViewInstallFBMessengerTitle);
                    askToInstallMessengerDialog.setMessage(getString(R.string.el_friendListMapViewInstallFBMessengerText));
                    laterStr = getString(R.string.el_notificationLater);
                }
                // OK opens the store page through ACTION_VIEW; the Later button only closes the
                // dialog.
                askToInstallMessengerDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                Intent browserIntent = new Intent(Intent.ACTION_VIEW,
                                        Uri.parse("https://play.google.com/store/apps/details?id=com.facebook.orca"));
                                startActivity(browserIntent);
                            }
                        });
                askToInstallMessengerDialog.setButton(DialogInterface.BUTTON_NEGATIVE, laterStr,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });

                showMyDialog(getActivity(), askToInstallMessengerDialog);
            }
        }

        /**
         * Runs when the notifications checkbox changes. Turning it off asks for confirmation: Yes
         * stores notificationsEnabled false, No stores true and re-checks the box. Turning it on
         * stores true straight away.
         */
        public void manageContactNotifications() {
            if (contactsNotificationsPreference.isChecked() == false) {
                final Dialog disableNotificationsDialog = new Dialog(getActivity());
                disableNotificationsDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                disableNotificationsDialog.setContentView(R.layout.custom_dialog_layout);
                ((ImageView) disableNotificationsDialog.findViewById(R.id.customDialogTopImage)).setImageResource(
                        R.drawable.facebook_messenger);
                String yesBtn = "";
                String noBtn = "";
                String title = "";
                String message = "";
                if (appLanguage == 1) {
                    title = getString(R.string.en_settingsDisableNotificationsTitle);
                    message = getString(R.string.en_settingsDisableNotificationsMsg);
                    yesBtn = getString(R.string.en_yes);
                    noBtn = getString(R.string.en_no);
                } else if (appLanguage == 2) {
                    title = getString(R.string.el_settingsDisableNotificationsTitle);
                    message = getString(R.string.el_settingsDisableNotificationsMsg);
                    yesBtn = getString(R.string.el_yes);
                    noBtn = getString(R.string.el_no);
                }
                ((TextView) disableNotificationsDialog.findViewById(R.id.customDialogTitle)).setText(title);
                ((TextView) disableNotificationsDialog.findViewById(R.id.customDialogMessage)).setText(message);
                ((TextView) disableNotificationsDialog.findViewById(R.id.customDialogPositiveBtn)).setText(
                        yesBtn.toUpperCase());
                ((TextView) disableNotificationsDialog.findViewById(R.id.customDialogPositiveBtn)).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        myLog(tag, 0, "customDialogPositiveBtn button");
                        disableNotificationsDialog.dismiss();
                        // A fresh editor replaces the shared field. That is harmless because every
                        // writer commits before returning.
                        userSettingsEditor = userSettings.edit();
                        userSettingsEditor.putBoolean("notificationsEnabled", false);
                        userSettingsEditor.commit();
                        // The box is already unchecked, so this setChecked changes nothing and
                        // raises no further change event.
                        contactsNotificationsPreference.setChecked(false);
                    }
                });
                ((TextView) disableNotificationsDialog.findViewById(R.id.customDialogNegativeBtn)).setText(
                        noBtn.toUpperCase());
                ((TextView) disableNotificationsDialog.findViewById(R.id.customDialogNegativeBtn)).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        myLog(tag, 0, "customDialogNegativeBtn button");
                        disableNotificationsDialog.dismiss();
                        userSettingsEditor = userSettings.edit();
                        userSettingsEditor.putBoolean("notificationsEnabled", true);
                        userSettingsEditor.commit();
                        // Re-checking changes the stored checkbox value. The listener therefore
                        // runs again and reaches the else branch below, which writes true a second
                        // time.
                        contactsNotificationsPreference.setChecked(true);
                    }
                });
                ((TextView) disableNotificationsDialog.findViewById(R.id.customDialogNeutralBtn)).setVisibility(View.INVISIBLE);
                showMyDialog(getActivity(), disableNotificationsDialog);
            } else {
                userSettingsEditor = userSettings.edit();
                userSettingsEditor.putBoolean("notificationsEnabled", true);
                userSettingsEditor.commit();
                contactsNotificationsPreference.setChecked(true);
            }
        }

        /**
         * Runs when the shortcut checkbox changes. Checking posts an ongoing notification with
         * three action buttons and remembers its id. Unchecking stores false and cancels by the
         * remembered id. With no close contacts a check is undone, as described below.
         */
        public void manageContactsShortcutToNotification() {
            if (db.isOpen() == false) {
                db.open();
            }
            // With no close contacts, checking the box forces it back off. That setChecked fires
            // this listener again with the box unchecked, which the else branch below stores and
            // answers by cancelling any notification posted earlier.
            if (db.findNumOfCloseContacts() == 0 && contactsToNotificationPreference.isChecked()) {
                showToastText(getString(R.string.en_settingsContactToNotificationNoContacts),
                        getString(R.string.el_settingsContactToNotificationNoContacts));
                contactsToNotificationPreference.setChecked(false);
            } else {
                userSettingsEditor = userSettings.edit();
                // The stored flag mirrors the box.
                userSettingsEditor.putBoolean("contactsToNotification", contactsToNotificationPreference.isChecked());
                userSettingsEditor.commit();

                // Only a checked box builds and posts the notification; an unchecked one falls to
                // the cancel branch.
                if (contactsToNotificationPreference.isChecked()) {
                    NotificationCompat.Builder mLocationToBrowserNotificationBuilder = new NotificationCompat
                            .Builder(getActivity().getApplicationContext());
                    mLocationToBrowserNotificationBuilder.setSmallIcon(R.drawable.star_small_white);
                    mLocationToBrowserNotificationBuilder.setContentTitle("Find My Friends");
                    // Ongoing, so the user cannot swipe it away; it stays until the cancel in the
                    // else branch below.
                    mLocationToBrowserNotificationBuilder.setOngoing(true);
                    // The current time in milliseconds, cut to its low 32 bits by the int cast,
                    // serves as the id. It is committed before posting, so the cancel path can
                    // read it back.
                    contactsToNotificationAssignedId = (int) System.currentTimeMillis();
                    userSettingsEditor.putInt("contactsToNotificationAssignedId",
                            contactsToNotificationAssignedId);
                    userSettingsEditor.commit();
                    Intent bgContactsIntent = new Intent(getActivity(), FindMyFriendsWidgetActivity.class);
                    bgContactsIntent.setAction(ACTION_CLICKED + "bg_contacts");
                    // All three broadcasts use request code 0 and flags 0 but different actions.
                    // The system therefore keeps three distinct PendingIntents instead of reusing
                    // one for every button.
                    PendingIntent bgContactsPendingIntent =
                            PendingIntent.getBroadcast(getActivity(), 0, bgContactsIntent, 0);
                    Intent chatIntent = new Intent(getActivity(), FindMyFriendsWidgetActivity.class);
                    chatIntent.setAction(ACTION_CLICKED + "chat");
                    PendingIntent chatPendingIntent =
                            PendingIntent.getBroadcast(getActivity(), 0, chatIntent, 0);
                    Intent recordingsIntent = new Intent(getActivity(), FindMyFriendsWidgetActivity.class);
                    recordingsIntent.setAction(ACTION_CLICKED + "recordings");
                    PendingIntent recordingsPendingIntent =
                            PendingIntent.getBroadcast(getActivity(), 0, recordingsIntent, 0);
                    String tmpContactsDescription = "";
                    String  tmpChatDescription = "";
                    String  tmpRecDescription = "";
                    String  tmpTitleDescription = "";
                    if (appLanguage == 1) {
                        tmpContactsDescription = getString(R.string.en_settingsContactsToNotificationMap);
                        tmpChatDescription = getString(R.string.en_settingsContactsToNotificationChat);
                        tmpRecDescription = getString(R.string.en_settingsContactsToNotificationRec);
                        tmpTitleDescription = getString(R.string.en_settingsContactsToNotificationTitle);
                    } else if (appLanguage == 2) {
                        tmpContactsDescription = getString(R.string.el_settingsContactsToNotificationMap);
                        tmpChatDescription = getString(R.string.el_settingsContactsToNotificationChat);
                        tmpRecDescription = getString(R.string.el_settingsContactsToNotificationRec);
                        tmpTitleDescription = getString(R.string.el_settingsContactsToNotificationTitle);
                    }

                    // Buttons appear in the order added: map, chat, then recordings, each firing
                    // its own broadcast.
                    mLocationToBrowserNotificationBuilder.setContentText(tmpTitleDescription);
                    mLocationToBrowserNotificationBuilder.addAction(R.drawable.distance, tmpContactsDescription,
                            bgContactsPendingIntent);
                    mLocationToBrowserNotificationBuilder.addAction(R.drawable.send_gcm_callout_white, tmpChatDescription,
                            chatPendingIntent);
                    mLocationToBrowserNotificationBuilder.addAction(R.drawable.player_record_white, tmpRecDescription,
                            recordingsPendingIntent);
                    NotificationManager mNotificationManager = (NotificationManager)
                            getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
                    // Builds the notification and issues it.
                    mNotificationManager.notify(contactsToNotificationAssignedId,
                            mLocationToBrowserNotificationBuilder.build());
                    // Confirms in the current language that the shortcut is now in the
                    // notification shade.
                    showToastText(getString(R.string.en_settingsContactToNotificationMsg),
                            getString(R.string.el_settingsContactToNotificationMsg));
                } else {
                    NotificationManager mNotificationManager = (NotificationManager)
                            getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
                    // Reads the id back from userSettings rather than the field, so this works
                    // after the fragment has been recreated; with no stored id it cancels id 0.
                    mNotificationManager.cancel(userSettings.getInt("contactsToNotificationAssignedId", 0));
                }
            }
        }

        /**
         * Shows an about dialog titled with the version line, with three round buttons that open
         * Facebook, Google+ and Twitter pages. The +1 button and the fourth button are hidden.
         */
        public void showFindUsOnlineDialog() {
            final Dialog findUsOnlineDialog = new Dialog(getActivity());
            findUsOnlineDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            findUsOnlineDialog.setContentView(R.layout.custom_dialog_fabs_layout);
            ((ImageView) findUsOnlineDialog.findViewById(R.id.customDialogTopImage)).setImageResource(R.drawable.about);
            // Set the custom dialog's title
            ((TextView) findUsOnlineDialog.findViewById(R.id.customDialogTitle)).setText(appInfoPref.getTitle() + "\n" +
            appInfoPref.getSummary());
            ((PlusOneButton) findUsOnlineDialog.findViewById(R.id.customDialogPlusOneBtn)).setVisibility(View.INVISIBLE);
            FloatingActionButton facebookOptionIcon = (FloatingActionButton) findUsOnlineDialog
                    .findViewById(R.id.customDialogBtn1);
            facebookOptionIcon.setColorNormal(getResources().
                    getColor(R.color.fab_material_blue_500));
            facebookOptionIcon.setColorPressed(getResources().
                    getColor(R.color.fab_material_blue_900));
            // Phones get mini buttons with the _mini icons, tablets normal-size buttons with the
            // full icons.
            if (deviceIsTablet == false) {
                facebookOptionIcon.setImageResource(R.drawable.facebook_white_mini);
                facebookOptionIcon.setButtonSize(FloatingActionButton.SIZE_MINI);
            } else {
                facebookOptionIcon.setImageResource(R.drawable.facebook);
                facebookOptionIcon.setButtonSize(FloatingActionButton.SIZE_NORMAL);
            }
            facebookOptionIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://www.facebook.com/exampleapps"));
                    // With no app for the URL, ActivityNotFoundException is answered with a toast.
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        myLog(tag, 2, "ACTION_VIEW, ActivityNotFoundException");
                        showToastText(getString(R.string.en_noAppFound),
                                getString(R.string.el_noAppFound));
                    }
                }
            });
            FloatingActionButton googleOptionIcon = (FloatingActionButton) findUsOnlineDialog
                    .findViewById(R.id.customDialogBtn2);
            googleOptionIcon.setColorNormal(getResources().
                    getColor(R.color.fab_material_red_500));
            googleOptionIcon.setColorPressed(getResources().
                    getColor(R.color.fab_material_red_900));
            if (deviceIsTablet == false) {
                googleOptionIcon.setImageResource(R.drawable.google_plus_white_mini);
                googleOptionIcon.setButtonSize(FloatingActionButton.SIZE_MINI);
            } else {
                googleOptionIcon.setImageResource(R.drawable.google_plus);
                googleOptionIcon.setButtonSize(FloatingActionButton.SIZE_NORMAL);
            }
            googleOptionIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://plus.google.com/+exampleapps"));
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        myLog(tag, 2, "ACTION_VIEW, ActivityNotFoundException");
                        showToastText(getString(R.string.en_noAppFound),
                                getString(R.string.el_noAppFound));
                    }
                }
            });
            FloatingActionButton twitterOptionIcon = (FloatingActionButton) findUsOnlineDialog
                    .findViewById(R.id.customDialogBtn3);
            twitterOptionIcon.setColorNormal(getResources().
                    getColor(R.color.fab_material_light_blue_500));
            twitterOptionIcon.setColorPressed(getResources().
                    getColor(R.color.fab_material_light_blue_900));
            if (deviceIsTablet == false) {
                twitterOptionIcon.setImageResource(R.drawable.twitter_mini);
                twitterOptionIcon.setButtonSize(FloatingActionButton.SIZE_MINI);
            } else {
                twitterOptionIcon.setImageResource(R.drawable.twitter);
                twitterOptionIcon.setButtonSize(FloatingActionButton.SIZE_NORMAL);
            }
            twitterOptionIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://twitter.com/exampleapps"));
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        myLog(tag, 2, "ACTION_VIEW, ActivityNotFoundException");
                        showToastText(getString(R.string.en_noAppFound),
                                getString(R.string.el_noAppFound));
                    }
                }
            });
            ((FloatingActionButton) findUsOnlineDialog.findViewById(R.id.customDialogBtn4)).setVisibility(View.INVISIBLE);
            showMyDialog(getActivity(), findUsOnlineDialog);
        }

        /**
         * Shows a dialog only while the hosting activity is neither finishing nor, where
         * checkable, destroyed. It then plays a one-second bounce on the top image if the layout
         * has one. mContext is cast to AppCompatActivity, so callers must pass the activity; every
         * caller here passes getActivity().
         */
        public void showMyDialog(Context mContext, Dialog myDialog) {
            if ((AppCompatActivity) mContext != null && !((AppCompatActivity) mContext).isFinishing()) {
                // isDestroyed exists from API 17, so older versions check only isFinishing.
                if (Build.VERSION.SDK_INT >= 17) {
                    if (!((AppCompatActivity) mContext).isDestroyed()) {
                        myDialog.show();
                        // A dialog whose layout lacks customDialogTopImage is shown without
                        // animation.
                        if (myDialog.findViewById(R.id.customDialogTopImage) != null) {
                            YoYo.with(Techniques.Bounce)
                                    .duration(1000)
                                    .playOn(myDialog.findViewById(R.id.customDialogTopImage));
                        }
                    }
                } else {
                    myDialog.show();
                    if (myDialog.findViewById(R.id.customDialogTopImage) != null) {
                        YoYo.with(Techniques.Bounce)
                                .duration(1000)
                                .playOn(myDialog.findViewById(R.id.customDialogTopImage));
                    }
                }
            }
        }

        /**
         * Returns a ProgressDialog themed with AppCompatAlertDialogStyle on API 21 and later, and
         * with the default theme before that.
         */
        public ProgressDialog fixMyProgressDialog(Context mContext) {
            if (Build.VERSION.SDK_INT >= 21) {
                return ( new ProgressDialog(mContext, R.style.AppCompatAlertDialogStyle));
            } else {
                return (new ProgressDialog(mContext));
            }
        }

        /**
         * Returns true below API 23. From 23 on it needs coarse location, fine location, accounts
         * and contacts all granted, checked in that order; the first one denied is logged and
         * yields false.
         */
        public boolean checkLocationPermissions() {
            // Android 6 permission checks.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_DENIED) {
                    myLog(tag, 0, "checkPermissions, ACCESS_COARSE_LOCATION = false");
                    return false;
                } else {
                    if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_DENIED) {
                        myLog(tag, 0, "checkPermissions, ACCESS_FINE_LOCATION = false");
                        return false;
                    } else {
                        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.GET_ACCOUNTS) == PackageManager.PERMISSION_DENIED) {
                            myLog(tag, 0, "checkPermissions, GET_ACCOUNTS = false");
                            return false;
                        } else {
                            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_DENIED) {
                                myLog(tag, 0, "checkPermissions, READ_CONTACTS = false");
                                return false;
                            }
                        }
                    }
                }
            }
            return true;
        }

        /**
         * Says location access is needed and offers the app's system details page, where
         * permissions can be granted; Cancel only closes. The dialog is built on mContext but
         * shown through showMyDialog with getActivity().
         */
        public void showLocationPermissionDialog(final Context mContext) {
            final Dialog accountPermissionDialog = new Dialog(mContext);
            accountPermissionDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            accountPermissionDialog.setContentView(R.layout.custom_dialog_layout);
            String title = "";
            String message = "";
            String settingsStr = "";
            String cancelBtn = "";
            if (appLanguage == 1) {
                title = getString(R.string.en_FmFneedsAccessToLocationTitle);
                message = getString(R.string.en_FmFneedsAccessToLocation2);
                settingsStr = getString(R.string.en_Settings);
                cancelBtn = getString(R.string.en_Cancel);
            } else if (appLanguage == 2) {
                title = getString(R.string.el_FmFneedsAccessToLocationTitle);
                message = getString(R.string.el_FmFneedsAccessToLocation2);
                settingsStr = getString(R.string.el_Settings);
                cancelBtn = getString(R.string.el_Cancel);
            }
            ((ImageView) accountPermissionDialog.findViewById(R.id.customDialogTopImage)).setImageResource(
                    R.drawable.attention_red_white);
            ((TextView) accountPermissionDialog.findViewById(R.id.customDialogTitle)).setText(title);
            ((TextView) accountPermissionDialog.findViewById(R.id.customDialogMessage)).setText(message);
            ((TextView) accountPermissionDialog.findViewById(R.id.customDialogPositiveBtn)).setText(settingsStr.toUpperCase());
            ((TextView) accountPermissionDialog.findViewById(R.id.customDialogPositiveBtn)).setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            myLog(tag, 0, "customDialogPositiveBtn button");
                            accountPermissionDialog.dismiss();
                            // The package: URI selects this app's details page, and NEW_TASK
                            // starts the settings screen in its own task.
                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                    Uri.fromParts("package", getActivity().getPackageName(), null));
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                        }
                    });
            ((TextView) accountPermissionDialog.findViewById(R.id.customDialogNegativeBtn)).setText(cancelBtn.toUpperCase());
            ((TextView) accountPermissionDialog.findViewById(R.id.customDialogNegativeBtn)).setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            myLog(tag, 0, "customDialogNegativeBtn button");
                            accountPermissionDialog.dismiss();
                        }
                    });
            ((TextView) accountPermissionDialog.findViewById(R.id.customDialogNeutralBtn)).setVisibility(View.INVISIBLE);
            showMyDialog(getActivity(), accountPermissionDialog);
        }

        /**
         * Handles only the overlay request, and only on API 23 and later; other request codes, and
         * every result on older versions, are ignored.
         */
        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            if (currentApiVersion >= android.os.Build.VERSION_CODES.M) {
                switch (requestCode) {
                    case OVERLAY_PERMISSION_REQ_CODE:
                        myLog(tag, 0, "Received response for locked screen permission request.");
                        // This runs before onResume, while the listener removed in onPause is
                        // still unregistered. So setChecked here persists the box without
                        // re-entering onSharedPreferenceChanged and reopening the overlay screen.
                        // The box and the stored lockedScreenWindow take the real grant state
                        // from Settings.canDrawOverlays; resultCode is not consulted.
                        lockNotificationPref.setChecked(Settings.canDrawOverlays(getActivity().getApplicationContext()));
                        // Queried again instead of reading the box back; both calls ask the system
                        // for the same grant state.
                        lockedScreenWindow = Settings.canDrawOverlays(getActivity().getApplicationContext());
                        userSettingsEditor.putBoolean("lockedScreenWindow", lockedScreenWindow).commit();
                        // The toast reports the real outcome, so a user who left the permission
                        // off sees the disabled message even after checking the box.
                        if (lockedScreenWindow == true) {
                            showToastText(getString(R.string.en_settingsNotificationsEnabled),
                                    getString(R.string.el_settingsNotificationsEnabled));
                        } else {
                            showToastText(getString(R.string.en_settingsNotificationsDisabled),
                                    getString(R.string.el_settingsNotificationsDisabled));
                        }
                        break;
                }
            }
        }

        public void myLog(String myTag, int verbose, String msg) {
        }

        /**
         * Sets every visible text to English and stores appLanguage 1. It is also the closing step
         * of onCreate, so it may only touch fields assigned before that point. Any text added to
         * this screen must be set both here and in switchToGreek.
         */
        public void switchToEnglish() {
            ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(R.string.en_Settings);
            appLanguage = 1;
            userSettingsEditor.putInt("appLanguage", appLanguage);
            userSettingsEditor.commit();
            PreferenceCategory applicationPrefCat = (PreferenceCategory) findPreference("applicationPreferences");
            applicationPrefCat.setTitle(getString(R.string.en_settingsAppSettingsSection));
            langPref.setSummary(getString(R.string.en_language));
            gpsPref.setTitle(getString(R.string.en_settingsLocationRequestTitle));
            // Summary chosen from the current policy code; an unknown code keeps the previous
            // summary.
            if (locationRequestPolicy == 104) {
                gpsPref.setSummary(getString(R.string.en_settingsLocationRequestLowPower));
            } else if (locationRequestPolicy == 102) {
                gpsPref.setSummary(getString(R.string.en_settingsLocationRequestBalanced));
            } else if (locationRequestPolicy == 100) {
                gpsPref.setSummary(getString(R.string.en_settingsLocationRequestHighAccuracy));
            }
            soundsPref.setTitle(getString(R.string.en_settingsEnableSoundsTitle));
            soundsPref.setSummary(getString(R.string.en_settingsEnableSoundsText));
            trailRoutePref.setTitle(getString(R.string.en_settingsEnableTrailTitle));
            trailRoutePref.setSummary(getString(R.string.en_settingsEnableTrailText));
            lockNotificationPref.setTitle(getString(R.string.en_settingsEnableLockedScreenWindowTitle));
            lockNotificationPref.setSummary(getString(R.string.en_settingsEnableLockedScreenWindowText));
            PreferenceCategory presonalDataPrefCat = (PreferenceCategory) findPreference("personalDataPreferences");
            presonalDataPrefCat.setTitle(getString(R.string.en_settingsUserSettingsSection));
            userNamePref.setTitle(getString(R.string.en_settingsAppUserName));
            // Without a saved name, the summary asks for one.
            if (userName.length() > 0) {
                userNamePref.setSummary(userName);
            } else {
                userNamePref.setSummary(getString(R.string.en_settingsPleaseAddName2));
            }
            setHomePref.setTitle(getString(R.string.en_settingsAppSetHomeLocationTitle));
            setHomePref.setSummary(getString(R.string.en_settingsSetHomeLocationText));
            PreferenceCategory contactsPrefCat = (PreferenceCategory) findPreference("contactSettingsPreferences");
            contactsPrefCat.setTitle(getString(R.string.en_settingsContactsSettingsSection));
            contactsNotificationsPreference.setTitle(getString(R.string.en_settingsNotificationsTitle));
            contactsNotificationsPreference.setSummary(getString(R.string.en_settingsNotificationsText));
            contactsToNotificationPreference.setTitle(getString(R.string.en_settingsContactsToNotificationTitleText));
            contactsToNotificationPreference.setSummary(getString(R.string.en_settingsContactsToNotificationText));
            PreferenceCategory miscPrefCat = (PreferenceCategory) findPreference("miscPreferences");
            miscPrefCat.setTitle(getString(R.string.en_settingsMiscSettingsSection));
            appPolicyPreference.setTitle(getString(R.string.en_settingsPolicyTitle));
            appPolicyPreference.setSummary(getString(R.string.en_settingsPolicyText));
        }

        /**
         * Greek counterpart of switchToEnglish: the same preferences in the same order with el_
         * strings and appLanguage 2. The two methods must change together.
         */
        public void switchToGreek() {
            ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(R.string.el_Settings);
            appLanguage = 2;
            userSettingsEditor.putInt("appLanguage", appLanguage);
            userSettingsEditor.commit();
            PreferenceCategory applicationPrefCat = (PreferenceCategory) findPreference("applicationPreferences");
            applicationPrefCat.setTitle(getString(R.string.el_settingsAppSettingsSection));
            langPref.setSummary(getString(R.string.el_language));
            gpsPref.setTitle(getString(R.string.el_settingsLocationRequestTitle));
            // Same mapping of 104, 102 and 100 to low power, balanced and high accuracy as the
            // English version.
            if (locationRequestPolicy == 104) {
                gpsPref.setSummary(getString(R.string.el_settingsLocationRequestLowPower));
            } else if (locationRequestPolicy == 102) {
                gpsPref.setSummary(getString(R.string.el_settingsLocationRequestBalanced));
            } else if (locationRequestPolicy == 100) {
                gpsPref.setSummary(getString(R.string.el_settingsLocationRequestHighAccuracy));
            }
            soundsPref.setTitle(getString(R.string.el_settingsEnableSoundsTitle));
            soundsPref.setSummary(getString(R.string.el_settingsEnableSoundsText));
            trailRoutePref.setTitle(getString(R.string.el_settingsEnableTrailTitle));
            trailRoutePref.setSummary(getString(R.string.el_settingsEnableTrailText));
            lockNotificationPref.setTitle(getString(R.string.el_settingsEnableLockedScreenWindowTitle));
            lockNotificationPref.setSummary(getString(R.string.el_settingsEnableLockedScreenWindowText));
            PreferenceCategory presonalDataPrefCat = (PreferenceCategory) findPreference("personalDataPreferences");
            presonalDataPrefCat.setTitle(getString(R.string.el_settingsUserSettingsSection));
            userNamePref.setTitle(getString(R.string.el_settingsAppUserName));
            // Same rule as in English: the name if set, otherwise the prompt.
            if (userName.length() > 0) {
                userNamePref.setSummary(userName);
            } else {
                userNamePref.setSummary(getString(R.string.el_settingsPleaseAddName2));
            }
            setHomePref.setTitle(getString(R.string.el_settingsAppSetHomeLocationTitle));
            setHomePref.setSummary(getString(R.string.el_settingsSetHomeLocationText));
            PreferenceCategory contactsPrefCat = (PreferenceCategory) findPreference("contactSettingsPreferences");
            contactsPrefCat.setTitle(getString(R.string.el_settingsContactsSettingsSection));
            contactsNotificationsPreference.setTitle(getString(R.string.el_settingsNotificationsTitle));
            contactsNotificationsPreference.setSummary(getString(R.string.el_settingsNotificationsText));
            contactsToNotificationPreference.setTitle(getString(R.string.el_settingsContactsToNotificationTitleText));
            contactsToNotificationPreference.setSummary(getString(R.string.el_settingsContactsToNotificationText));
            PreferenceCategory miscPrefCat = (PreferenceCategory) findPreference("miscPreferences");
            miscPrefCat.setTitle(getString(R.string.el_settingsMiscSettingsSection));
            appPolicyPreference.setTitle(getString(R.string.el_settingsPolicyTitle));
            appPolicyPreference.setSummary(getString(R.string.el_settingsPolicyText));
        }

        /**
         * Called for keys of the preference manager's store, where the checkbox preferences save
         * themselves. For each known key, the checkbox state is copied into userSettings under the
         * name the rest of the app reads, such as soundsPreference into soundsEnabled. Unknown
         * keys are ignored.
         */
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            myLog(tag, 0, "onSharedPreferenceChanged, key = " + key);
            // The toast that follows confirms the new state in the current language.
            if (key.equals("soundsPreference")) {
                soundsEnabled = soundsPref.isChecked();
                userSettingsEditor.putBoolean("soundsEnabled", soundsEnabled);
                userSettingsEditor.commit();
                if (soundsEnabled == true) {
                    showToastText(getString(R.string.en_settingsSoundsEnabled),
                            getString(R.string.el_settingsSoundsEnabled));
                } else {
                    showToastText(getString(R.string.en_settingsSoundsDisabled),
                            getString(R.string.el_settingsSoundsDisabled));
                }
            } else if (key.equals("trailingRoutePreference")) {
                // trailingRoutePreference maps to trailEnabled, with a toast naming the new state.
                trailEnabled = trailRoutePref.isChecked();
                userSettingsEditor.putBoolean("trailEnabled", trailEnabled);
                userSettingsEditor.commit();
                if (trailEnabled == true) {
                    showToastText(getString(R.string.en_settingsTrailingEnabled),
                            getString(R.string.el_settingsTrailingEnabled));
                } else {
                    showToastText(getString(R.string.en_settingsTrailingDisabled),
                            getString(R.string.el_settingsTrailingDisabled));
                }
            } else if (key.equals("lockNotificationsPreference")) {
                // The stored flag records the user's request. On API 23 and later the actual
                // permission state is applied to the box and the flag in onActivityResult.
                lockedScreenWindow = lockNotificationPref.isChecked();
                userSettingsEditor.putBoolean("lockedScreenWindow", lockedScreenWindow);
                userSettingsEditor.commit();
                // Below API 23 the flag alone decides and a toast confirms. From 23 on, both
                // directions open the same system screen, and the confirming toast comes from
                // onActivityResult.
                if (lockedScreenWindow == true) {
                    if (currentApiVersion >= android.os.Build.VERSION_CODES.M) {
                        // From API 23 the draw-over-other-apps permission has to be granted
                        // by the user in the system settings.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                Uri.parse("package:" + getActivity().getPackageName()));
                        startActivityForResult(intent, OVERLAY_PERMISSION_REQ_CODE);
                    } else {
                        showToastText(getString(R.string.en_settingsNotificationsEnabled),
                                getString(R.string.el_settingsNotificationsEnabled));
                    }
                } else {
                    if (currentApiVersion >= android.os.Build.VERSION_CODES.M) {
                        // From API 23 the draw-over-other-apps permission has to be revoked
                        // by the user in the system settings.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                Uri.parse("package:" + getActivity().getPackageName()));
                        startActivityForResult(intent, OVERLAY_PERMISSION_REQ_CODE);
                    } else {
                        showToastText(getString(R.string.en_settingsNotificationsDisabled),
                                getString(R.string.el_settingsNotificationsDisabled));
                    }
                }
            } else if (key.equals("contactsNotificationsPreference")) {
                // The notifications box needs a confirmation dialog when it is unchecked.
                manageContactNotifications();
            } else if (key.equals("contactsToNotificationPreference")) {
                // The shortcut box may be reverted when no close contacts exist.
                manageContactsShortcutToNotification();
            }
        }

        /**
         * Unregistering after super.onPause pairs with the registration in onResume. While paused,
         * including while the overlay settings screen is open, changes produce no callback.
         */
        @Override
        public void onPause() {
            if (mAdView != null) {
                mAdView.pause();
            }
            super.onPause();
            getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        }

        @Override
        public void onStart() {
            super.onStart();
        }

        /**
         * Re-reads state that can change while this screen is not in front: home coordinates, Play
         * services status and ad visibility. It then registers the listener and, on every resume
         * while a permission is missing, shows the permission dialog again.
         */
        @Override
        public void onResume() {
            if (mAdView != null) {
                mAdView.resume();
            }
            super.onResume();
            myLog(tag, 0, "onResume()");
            homeLat = userSettings.getInt("homeLat", 0);
            homeLon = userSettings.getInt("homeLon", 0);
            // Writing the values straight back creates both keys with 0 when absent and otherwise
            // rewrites what is stored.
            userSettingsEditor.putInt("homeLat", homeLat);
            userSettingsEditor.putInt("homeLon", homeLon);
            userSettingsEditor.commit();
            googlePlayAvailable = GooglePlayServicesUtil.isGooglePlayServicesAvailable(
                    getActivity().getApplicationContext());
            myLog(tag, 0, "GooglePlayServicesUtil googlePlayAvailable = " + googlePlayAvailable);
            updateAdViews();
            // Registered before the permission dialog is shown, so checkbox changes are handled
            // while that dialog is up.
            getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
            // Android 6 permission checks.
            if (!checkLocationPermissions()) {
                showLocationPermissionDialog(getActivity());
            }
        }

        /**
         * Hides the ad view while the stored subscription end date has not passed. The date parses
         * to local midnight at its start, so on the end date itself the time is already later and
         * the ads stay. An empty or malformed date throws ParseException, which is logged, and the
         * ads stay as they are.
         */
        public void updateAdViews() {
            subscriptionEndDate = userSettings.getString("subscriptionEndDate", "");
            myLog(tag, 0, "updateAdViews, subscriptionEndDate = " + subscriptionEndDate);
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            try {
                if ((sdf.parse(subscriptionEndDate).getTime()) >= System.currentTimeMillis()) {
                    if (mAdView != null) {
                        mAdView.setEnabled(false);
                        mAdView.setVisibility(View.GONE);
                    }
                }
            } catch (ParseException e) {
                myLog(tag, 2, "ParseException");
                e.printStackTrace();
            }
        }

        @Override
        public void onStop() {
            super.onStop();
        }

        @Override
        public void onDestroy() {
            if (mAdView != null) {
                mAdView.destroy();
            }
            super.onDestroy();
            // Set after super.onDestroy, once the ad view has been released.
            settingsActivityIsDestroyed = true;
        }

        /**
         * Same guard and navigation as the Up button in onOptionsItemSelected. Without a saved
         * name it shows a toast and stays; otherwise it navigates to the parent activity with the
         * reverse slide. It is a plain fragment method, not an override.
         */
        public void onBackPressed() {
            myLog(tag, 0, "onBackPressed...");
            if (userName.length() == 0) {
                showToastText(getString(R.string.en_settingsPleaseAddName),
                        getString(R.string.el_settingsPleaseAddName));
            } else {
                Intent upIntent = NavUtils.getParentActivityIntent(getActivity());
                if (NavUtils.shouldUpRecreateTask(getActivity(), upIntent)) {
                    // This activity is NOT part of this app's task, so create a new task
                    // when navigating up, with a synthesized back stack.
                    TaskStackBuilder.create(getActivity())
                            // Add all of this activity's parents to the back stack
                            .addNextIntentWithParentStack(upIntent)
                            // Navigate up to the closest parent
                            .startActivities();
                } else {
                    // This activity is part of this app's task, so simply
                    // navigate up to the logical parent activity.
                    NavUtils.navigateUpTo(getActivity(), upIntent);
                }
                myLog(tag, 0, "appLanguage = " + appLanguage + ", userName = " + userName + ", homeLat = " + homeLat + ", homeLon = " + homeLon);
                // The slide to the right plays in reverse of the slide-in used when screens open
                // from here.
                getActivity().overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
            }
        }

        /**
         * Puts the message for the current language into the shared toast and shows it. With any
         * other language code, the text from the previous call stays.
         */
        public void showToastText(String enMsg, String elMsg) {
            if (appLanguage == 1) {
                toastText.setText(enMsg);
            } else if (appLanguage == 2) {
                toastText.setText(elMsg);
            }
            toastMsg.show();
        }

        /**
         * Returns true for every item, so any menu item is consumed here; only Home has an action.
         */
        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            switch (item.getItemId()) {
                // Respond to the action bar's Up/Home button
                case android.R.id.home:
                    // Leaving through Up is blocked until a name is saved.
                    if (userName.length() == 0) {
                        showToastText(getString(R.string.en_settingsPleaseAddName),
                                getString(R.string.el_settingsPleaseAddName));
                    } else {
                        Intent upIntent = NavUtils.getParentActivityIntent(getActivity());
                        if (NavUtils.shouldUpRecreateTask(getActivity(), upIntent)) {
                            // This activity is NOT part of this app's task, so create a new task
                            // when navigating up, with a synthesized back stack.
                            TaskStackBuilder.create(getActivity())
                                    // Add all of this activity's parents to the back stack
                                    .addNextIntentWithParentStack(upIntent)
                                    // Navigate up to the closest parent
                                    .startActivities();
                        } else {
                            // This activity is part of this app's task, so simply
                            // navigate up to the logical parent activity.
                            NavUtils.navigateUpTo(getActivity(), upIntent);
                        }
                        myLog(tag, 0, "appLanguage = " + appLanguage + ", userName = " + userName + ", homeLat = " + homeLat + ", homeLon = " + homeLon);
                        getActivity().overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
                    }
            }
            return true;
        }
    }

    /**
     * Shows the fragment and styles the action bar with the settings icon and blue background. It
     * also writes bgLocation true to userSettings each time the screen is created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The commit is asynchronous, so the new fragment's onCreate runs only after this method
        // returns, and its title replaces the one set below.
        getFragmentManager().beginTransaction().replace(
                android.R.id.content,
                new FindMyFriendsAppSettingsFragment()).commit();
        actionBar = getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setIcon(R.drawable.settings_action_bar);
        // The activity's appLanguage is still 1 here, so this picks English; the fragment's
        // language call then replaces the title.
        if (appLanguage == 1) {
            actionBar.setTitle(getString(R.string.en_Settings));
        } else {
            actionBar.setTitle(getString(R.string.el_Settings));
        }

        Drawable bGActionBarDrawable = getResources().getDrawable(R.drawable.background_blue);
        actionBar.setBackgroundDrawable(bGActionBarDrawable);
        // A local handle to the same file the fragment opens by name; the activity keeps no field
        // for it.
        SharedPreferences userSettings = getSharedPreferences("userSettings", MODE_PRIVATE);
        SharedPreferences.Editor userSettingsEditor = userSettings.edit();
        // commit writes synchronously, so the flag is stored before onCreate returns.
        userSettingsEditor.putBoolean("bgLocation", true);
        userSettingsEditor.commit();
    }

    /**
     * Wraps the base context for the Calligraphy library so that views inflated in this activity
     * get its font handling.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(new CalligraphyContextWrapper(newBase));
    }
}
