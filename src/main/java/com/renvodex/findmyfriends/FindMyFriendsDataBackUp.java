/*
 * Backs up and restores the app's SQLite database file through Android's key/value backup
 * framework. onCreate registers one FileBackupHelper for the database file name, and that helper
 * resolves file names against getFilesDir. getFilesDir is overridden to return the folder that
 * holds the database, so the database itself is copied. onBackup and onRestore hand straight to
 * the superclass, which runs the registered helper.
 */
package com.renvodex.findmyfriends;

import android.app.backup.BackupAgentHelper;
import android.app.backup.BackupDataInput;
import android.app.backup.BackupDataOutput;
import android.app.backup.FileBackupHelper;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.File;
import java.io.IOException;

public class FindMyFriendsDataBackUp extends BackupAgentHelper {

    String tag = "FindMyFriendsDataBackUp";

    static final String DB_BACKUP_KEY = "friendsDB";
    static final String PREFS_BACKUP_KEY = "prefs";
    static final String DB_NAME = "MyFriendsDB.db";
    static final String PREFS = "userSettings";


    @Override
    public void onCreate() {

        Log.d(tag,"onCreate()");

        // data to backup..
        FileBackupHelper dbHelper = new FileBackupHelper(this, DB_NAME);
        // The key tags this helper's entries in the backup set, and a restore sends entries back
        // to the helper with the same key, so renaming it would leave existing backups unmatched.
        addHelper(DB_BACKUP_KEY, dbHelper);
    }

    @Override
    public void onBackup(ParcelFileDescriptor oldState, BackupDataOutput data,
                         ParcelFileDescriptor newState) throws IOException {

        myLog(tag,0,"onBackup()");
        // The superclass call is what makes the helper registered in onCreate write its data;
        // without it nothing is backed up.
        super.onBackup(oldState, data, newState);

    }

    @Override
    public void onRestore(BackupDataInput data, int appVersionCode,
                          ParcelFileDescriptor newState) throws IOException {
        myLog(tag,0,"onRestore()");
        super.onRestore(data, appVersionCode, newState);
    }

    // back up the database directory instead of the default files directory
    @Override
    public File getFilesDir() {
        File path = getDatabasePath(DB_NAME);
        myLog(tag,0,"DB path = " + path);
        // Returns the parent folder, not the file, because FileBackupHelper joins DB_NAME onto
        // this folder itself.
        return path.getParentFile();
    }

    /////////////////
    // LOG-CAT
    /////////////////

    public void myLog(String myTag, int myType, String myMsg) {

    }

}
