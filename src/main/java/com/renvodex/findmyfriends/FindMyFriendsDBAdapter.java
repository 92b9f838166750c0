/*
 * Stores the app's friends, phone friends, waypoints, close and blocked contacts, chats, opened
 * chats, map zones, location recordings and activity logs in ten tables of one SQLite database.
 * The nested helper creates every table on first open and, on upgrade, adds missing tables and
 * columns. The adapter keeps a single database handle in its db field, so open() must run before
 * any query method and close() releases it. Each query method builds a statement with ?
 * placeholders and runs it through rawQuery, insert, update or delete. When nothing matches,
 * lookups return an empty string, false, zero or null, and some cursor methods return null instead
 * of an empty cursor.
 */
package com.renvodex.findmyfriends;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;

import com.google.android.gms.maps.model.LatLng;

/**
 * Holds one helper and the database handle it produced; all query methods share that handle and do
 * not open or close it themselves.
 */
public class FindMyFriendsDBAdapter {

	/**
	 * Every CREATE statement below declares _id as an integer autoincrement primary key, so this
	 * name fits each of the ten tables.
	 */
	public static final String KEY_ROWID = "_id";

	/**
	 * Column names of the MyFriends table; a friend row is matched on all four columns together
	 * when it is updated or deleted.
	 */
	public static final String NAME = "Name";
	public static final String LASTNAME = "Lastname";
	public static final String FRIEND_ID = "Friend_id";
	public static final String ICON = "Icon";
	
	/**
	 * Column names of MyPhoneFriends. FRIEND_PHONE_ID holds the same text as FRIEND_ID, so both
	 * name a Friend_id column, each in its own table.
	 */
	public static final String FULL_NAME = "Full_name";
	public static final String FRIEND_NUMBER = "Friend_number";
	public static final String FRIEND_PHONE_ID = "Friend_id";
	
	/**
	 * Private column names shared by the waypoint, close-contact and blocked-contact tables; the
	 * chat, zone, recording and log tables use literal column names inside their methods.
	 */
	private static final String DATE = "Date";
	private static final String DOMAIN_NAME = "Domain_Name";
	private static final String CONTACT_ID = "Contact_Id";
	private static final String CONTACT_EMAIL = "Contact_Email";
	private static final String NICKNAME = "Nickname";
	private static final String STATUS = "Status";
	private static final String LINKEDIN_URL = "LinkedIn_URL";
	private static final String GOOGLE_URL = "Google_URL";
	private static final String WAYPOINT_NAME = "Waypoint_Name";
	private static final String WAYPOINT_LAT = "Waypoint_Lat";
	private static final String WAYPOINT_LON = "Waypoint_Lon";

	/**
	 * Assigned only by open(); every query method dereferences it, so calling one before open()
	 * throws a NullPointerException.
	 */
	private SQLiteDatabase db;

	/**
	 * Table names numbered to match the DATABASE_CREATE statements; DATABASE_TABLE4 (close
	 * contacts) is the one most methods use.
	 */
	private static final String DATABASE_TABLE = "MyFriends";
	private static final String DATABASE_TABLE2 = "MyPhoneFriends";
	private static final String DATABASE_TABLE3 = "MyWaypoints";
	private static final String DATABASE_TABLE4 = "MyCloseContacts";
	private static final String DATABASE_TABLE5 = "MyBlockedContacts";
	private static final String DATABASE_TABLE6 = "MyChats";
	private static final String DATABASE_TABLE7 = "OpenedChats";
	private static final String DATABASE_TABLE8 = "MapZones";
	private static final String DATABASE_TABLE9 = "Recordings";
	private static final String DATABASE_TABLE10 = "MyLogs";
	
	/**
	 * Passed to SQLiteOpenHelper; when the database on disk has a lower stored version, the helper
	 * calls onUpgrade before handing out the database.
	 */
	private static final int DATABASE_VERSION = 10;

	/**
	 * Every statement uses "if not exists", so running it on a database that already has the table
	 * does nothing, which lets onUpgrade and onCreate repeat them.
	 */
	private static final String DATABASE_CREATE = "create table if not exists MyFriends (_id integer primary key autoincrement, "
			+ "Name text not null, Lastname text not null, " + "Friend_id text not null, Icon text not null);";

	private static final String DATABASE_CREATE2 = "create table if not exists MyPhoneFriends (_id integer primary key autoincrement, "
			+ "Full_name text not null, Friend_number text not null, Friend_id text not null);";
	
	private static final String DATABASE_CREATE3 = "create table if not exists MyWaypoints (_id integer primary key autoincrement, " +
    		"Date text not null, Contact_Id text not null, Domain_Name text not null, " +
    		"Waypoint_Name text not null, Waypoint_Lat text not null, Waypoint_Lon text not null);";
	
	/**
	 * Proximity and Recording are not null and have no default here, so an insert must supply
	 * them, as addCloseContactToDB does; Photo is the only nullable column.
	 */
	private static final String DATABASE_CREATE4 = "create table if not exists MyCloseContacts (_id integer primary key autoincrement, " +
    		"Contact_Id text not null, Contact_Email text not null, Nickname text not null, " +
    		"Domain_Name text not null, Status text not null, LinkedIn_URL text not null, " +
    		"Google_URL text not null, Proximity text not null, Recording text not null, Photo blob);";
	
	private static final String DATABASE_CREATE5 = "create table if not exists MyBlockedContacts (_id integer primary key autoincrement, " +
    		"Contact_Id text not null, Contact_Email text not null, Nickname text not null, " +
    		"Domain_Name text not null, LinkedIn_URL text not null, Google_URL text not null, Photo blob);";
	
	/**
	 * Chat_Date is an integer column holding the long passed to addChatToDB, so ordering by it
	 * sorts numerically.
	 */
	private static final String DATABASE_CREATE6 = "create table if not exists MyChats (_id integer primary key autoincrement, " +
    		"Sender_Email text not null, Receiver_Email text not null, Message text not null, " +
    		"Name text not null, Image_URL text not null, Network text not null, Network_Id text not null, Chat_Date integer not null);";
	
	private static final String DATABASE_CREATE7 = "create table if not exists OpenedChats (_id integer primary key autoincrement, " +
    		"Email text not null, Name text not null, Network text not null, Network_Id text not null, Visibility text not null);";
	
	/**
	 * Coordinates is a "lat,lon" text that checkIfZoneOverlaps splits on the comma, Radius is text
	 * that it parses with Integer.valueOf, and Within_Range holds "yes" or "no".
	 */
	private static final String DATABASE_CREATE8 = "create table if not exists MapZones (_id integer primary key autoincrement, " +
    		"Email text not null, Nickname text not null, Domain text not null, Zone_Name text not null, Type text not null, " +
    		"Coordinates text not null, Radius text not null, Within_Range text not null);";
	
	/**
	 * Every column, Date and Timestamp included, is text; contactHasRecordsInMonth matches Date
	 * with a LIKE pattern rather than a date comparison.
	 */
	private static final String DATABASE_CREATE9 = "create table if not exists Recordings (_id integer primary key autoincrement, " +
    		"Email text not null, Nickname text not null, Domain text not null, Timestamp text not null, " +
    		"Location text not null, Accuracy text not null, Date text not null);";
	
	/**
	 * Timestamp is an integer so logs sort numerically, and Seen is the text that
	 * getLogsNumNotSeen compares with "no".
	 */
	private static final String DATABASE_CREATE10 = "create table if not exists MyLogs (_id integer primary key autoincrement, " +
    		"Log_Type text not null, Email text not null, Nickname text not null, " +
    		"Domain text not null, Domain_Id text not null, " +
    		"Timestamp integer not null, Message text not null, Seen text not null);";

	private static final String DATABASE_NAME = "MyFriendsDB.db";

	/**
	 * Kept only so the helper can be built; the adapter does not use it afterwards.
	 */
	private final Context context;

	/**
	 * Passed as the first argument to every myLog call.
	 */
	static String tag = "FindMyFriendsDBAdapter";
	
	private DatabaseHelper DBHelper;

	/**
	 * Builds the helper but touches no file; SQLiteOpenHelper creates or upgrades the database
	 * only when open() asks for it.
	 */
	public FindMyFriendsDBAdapter(Context ctx) {
		this.context = ctx;
		DBHelper = new DatabaseHelper(context);
	}

	public boolean isOpen() {
		// The db null check covers an adapter whose open() was never called; after close() the
		// handle is still set but reports itself closed.
		return db != null && db.isOpen();
	}
	
	public void close() {
		// Closing the helper also closes the database it handed out, so any cursor still in use
		// after this can no longer be read.
		if (DBHelper != null)
			DBHelper.close();
	}

	// open the database
	public FindMyFriendsDBAdapter open() throws SQLException {
		// getWritableDatabase creates the file and runs onCreate on first use, or runs onUpgrade
		// when the stored version is below DATABASE_VERSION.
		db = DBHelper.getWritableDatabase();
		// Returning this lets a caller write new FindMyFriendsDBAdapter(ctx).open() in one
		// expression.
		return this;
	}

	/**
	 * Static so it holds no reference to the adapter; it reaches the outer class only through
	 * static constants, myLog and existsColumnInTable.
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper {
		DatabaseHelper(Context context) {
			// A null cursor factory makes the helper return ordinary SQLite cursors.
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// The tables have no foreign keys between them, so the order of these statements does
			// not matter.
			db.execSQL(DATABASE_CREATE);
			db.execSQL(DATABASE_CREATE2);
			db.execSQL(DATABASE_CREATE3);
			db.execSQL(DATABASE_CREATE4);
			db.execSQL(DATABASE_CREATE5);
			db.execSQL(DATABASE_CREATE6);
			db.execSQL(DATABASE_CREATE7);
			db.execSQL(DATABASE_CREATE8);
			db.execSQL(DATABASE_CREATE9);
			db.execSQL(DATABASE_CREATE10);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// SQLiteOpenHelper calls onUpgrade only when the stored version is lower, so this
			// branch runs on each upgrade.
			if (oldVersion < newVersion){
				// The message is built with the old and new numbers, for example "Upgrading
				// database from version 9 to 10".
				myLog(tag, 1, "Upgrading database from version " + oldVersion + " to " + newVersion);
				// Creates the waypoint table if the older database lacks it; an existing table
				// keeps its rows.
				db.execSQL(DATABASE_CREATE3);
				// For an older MyCloseContacts this CREATE does nothing, so the ALTER steps below
				// add the newer columns; the Proximity default "0:-" splits to "0", which
				// checkIfProximitiesAreEnabled reads as disabled.
				db.execSQL(DATABASE_CREATE4);
				
				// check if columns already exist in table before adding them
				if (!existsColumnInTable(db, "MyCloseContacts", "Proximity"))
					db.execSQL("ALTER TABLE MyCloseContacts ADD COLUMN Proximity text default '0:-'");
				
				// Existing rows get Recording "0", which Integer.valueOf turns into 0, so upgraded
				// contacts start as not recorded.
				if (!existsColumnInTable(db, "MyCloseContacts", "Recording"))
					db.execSQL("ALTER TABLE MyCloseContacts ADD COLUMN Recording text default '0'");
				
				// The added Photo column has no default, so older rows read NULL and the photo
				// getters return a null bitmap for them.
				if (!existsColumnInTable(db, "MyCloseContacts", "Photo"))
					db.execSQL("ALTER TABLE MyCloseContacts ADD COLUMN Photo blob");
				
				// Creates the blocked-contact table when absent and then gives an older one its
				// Photo column, mirroring the close-contact steps.
				db.execSQL(DATABASE_CREATE5);
				if (!existsColumnInTable(db, "MyBlockedContacts", "Photo"))
					db.execSQL("ALTER TABLE MyBlockedContacts ADD COLUMN Photo blob");
				
				db.execSQL(DATABASE_CREATE5);
				// Chats, opened chats, zones, recordings and logs are created only if missing;
				// none of them gets column checks.
				db.execSQL(DATABASE_CREATE6);
				db.execSQL(DATABASE_CREATE7);
				db.execSQL(DATABASE_CREATE8);
				db.execSQL(DATABASE_CREATE9);
				db.execSQL(DATABASE_CREATE10);
				
				// Runs every CREATE once more; each is "if not exists", so only tables still
				// absent would be made.
				onCreate(db);
			}
		}
	}

	// return all the friends
	public Cursor findAllFriends() {
		myLog(tag, 0, "findAllFriends");
		// Rows come back sorted by Lastname; the returned cursor is positioned on the first row
		// and the caller must close it.
		String sqlQuery = "select Name,Lastname,Friend_id,Icon from " + DATABASE_TABLE + " ORDER BY " + LASTNAME;
		// The query has no placeholders, so the argument array is empty.
		String[] whereArgs = {};
        Cursor mCursor = db.rawQuery(sqlQuery,whereArgs);
        // On an empty table moveToFirst returns false and the cursor is still returned, so callers
        // must check its count rather than null.
        if (mCursor != null)
			mCursor.moveToFirst();
        return mCursor;
	}

	/*****************************************************************************************************
	/**************Below is a section for database queries related to our phone friends*****************
	/*****************************************************************************************************
	//*******************************************************************************************/
	
	public Cursor findAllPhoneFriends() {
		myLog(tag, 0, "findAllPhoneFriends");
		// Columns come back as 0 Full_name, 1 Friend_number, 2 Friend_id, ordered by Full_name.
		String sqlQuery = "select Full_name,Friend_number,Friend_id from " + DATABASE_TABLE2 + " ORDER BY " + FULL_NAME;
		String[] whereArgs = {};
        Cursor mCursor = db.rawQuery(sqlQuery,whereArgs);
        if (mCursor != null)
			mCursor.moveToFirst();
        return mCursor;
	}

	public String findPhoneFriendId(String num) {
		myLog(tag, 0, "findPhoneFriendId");
        String phoneFriendId = "";
		// The number must match Friend_number exactly; if several rows share it, whichever row
		// SQLite returns first supplies the id.
		String sqlQuery = "select Friend_id from " + DATABASE_TABLE2 + " where " + FRIEND_NUMBER + " = ?";
		String[] whereArgs = {num};
        Cursor mCursor = db.rawQuery(sqlQuery,whereArgs);
        if (mCursor != null){
        	// moveToFirst already fails on an empty result, so the count test adds the same
        	// condition.
        	if (mCursor.moveToFirst() && mCursor.getCount() > 0)
        		phoneFriendId = mCursor.getString(0);
        	// This lookup closes its cursor, unlike most of the getters below.
        	mCursor.close();
        }
		// Returns "" when the number is not stored.
		return phoneFriendId;
	}
	
	public boolean checkIfPhoneFriendExists(String name) {
		boolean nameExists = false;
		myLog(tag, 0, "checkIfPhoneFriendExists");
		// SQLite column names ignore case, so Full_Name resolves to the Full_name column; every
		// name is loaded and compared in Java rather than in SQL.
		String sqlQuery = "select Full_Name from " + DATABASE_TABLE2;
		String[] whereArgs = {};
        Cursor mCursor = db.rawQuery(sqlQuery,whereArgs);
        if (mCursor != null && mCursor.getCount() > 0){
        	if (mCursor.moveToFirst()){
		        do{
		        	// String.equals makes the match exact and case-sensitive, and the break stops
		        	// at the first equal name.
		        	if (mCursor.getString(0).equals(name)){
		        		nameExists = true;
		        		break;
		        	}
		        } while (mCursor.moveToNext());
        	}
        }
        return nameExists;
	}
	
	public boolean checkIfPhoneFriendExists2(String id) {
		boolean idExists = false;
		myLog(tag, 0, "checkIfPhoneFriendExists2");
		// Presence is tested by Friend_id; the Full_name column selected here is never read.
		String sqlQuery = "select Full_Name from " + DATABASE_TABLE2 + " where " + FRIEND_ID + " = ?";
		String[] whereArgs = {id};
        Cursor mCursor = db.rawQuery(sqlQuery,whereArgs);
        // Any matching row, one or more, makes the result true.
        if (mCursor != null && mCursor.getCount() > 0)
        	idExists = true;
        
        return idExists;
	}

	public int deleteFriend(String name, String lastname, String id, String icon) {
		myLog(tag, 0, "deleteFriend");
		// All four values must equal the stored ones; a friend whose icon has changed will not
		// match an old icon string.
		String strFilter = NAME + " = ? and " + LASTNAME + " = ? and " + FRIEND_ID + " = ? and " + ICON + " = ?";
		String[] whereArgs = {name,lastname,id,icon};
		// Returns the number of rows removed, 0 when nothing matched.
		int entriesDeleted = db.delete(DATABASE_TABLE, strFilter, whereArgs);
		return entriesDeleted;
	}
	
	public int deletePhoneFriend(String number) {
		myLog(tag, 0, "deletePhoneFriend");
		// Removes every row with this number, so duplicates go together.
		String strFilter = FRIEND_NUMBER + " = ?";
		String[] whereArgs = {number};
		int entriesDeleted = db.delete(DATABASE_TABLE2, strFilter, whereArgs);
		return entriesDeleted;
	}
	
	public int deleteAllPhoneContactsFromDB(){
		myLog(tag, 0, "deleteAllPhoneContactsFromDB");
		// A null where clause deletes every row; the return value is how many were removed.
		int entriesDeleted = db.delete(DATABASE_TABLE2, null, null);
		return entriesDeleted;
	}

	// add a friend to the database
	public long addFriendToDB(String name, String lastname, String id, String icon) {
		myLog(tag, 0, "addFriendToDB");
		ContentValues initialValues = new ContentValues();
		initialValues.put(NAME, name);
		initialValues.put(LASTNAME, lastname);
		initialValues.put(FRIEND_ID, id);
		initialValues.put(ICON, icon);
		// insert returns the new row id, or -1 if the row could not be written, for example when a
		// value for a not-null column is null.
		return db.insert(DATABASE_TABLE, null, initialValues);
	}

	// add a phone friend to the database
	public long addPhoneFriendToDB(String name, String number, String id) {
		myLog(tag, 0, "addPhoneFriendToDB");
		ContentValues initialValues = new ContentValues();
		initialValues.put(FULL_NAME, name);
		initialValues.put(FRIEND_NUMBER, number);
		// FRIEND_PHONE_ID names the Friend_id column of MyPhoneFriends.
		initialValues.put(FRIEND_PHONE_ID, id);
		return db.insert(DATABASE_TABLE2, null, initialValues);
	}

	// update a friend's name in the database
	public int updateFriendNameToDB(String old_name, String new_name, String lastname, String id, String icon) {
		myLog(tag, 0, "updateFriendNameToDB");
		// The row is found by the old name together with the other three columns, and only Name is
		// rewritten.
		String strFilter = NAME + " =? and " + LASTNAME + " = ? and " + FRIEND_ID + " = ? and " + ICON + " = ?";
		String[] whereArgs2 = {old_name,lastname,id,icon};
		ContentValues args = new ContentValues();
		args.put(NAME, new_name);
		int entriesUpdated = db.update(DATABASE_TABLE, args, strFilter, whereArgs2);
		return entriesUpdated;
	}
	
	// update a phone friend's name in the database
	public int updatePhoneFriendNameToDB(String old_name, String new_name, String number) {
		myLog(tag, 0, "updatePhoneFriendNameToDB");
		// Name and number together pick the row; the number is not changed.
		String strFilter = FULL_NAME + " =? and " + FRIEND_NUMBER + " = ?";
		String[] whereArgs2 = {old_name,number};
		ContentValues args = new ContentValues();
		args.put(FULL_NAME, new_name);
		int entriesUpdated = db.update(DATABASE_TABLE2, args, strFilter, whereArgs2);
		return entriesUpdated;
	}
	
	// update a phone friend's number in the database
	public int updatePhoneFriendNumberToDB(String old_number, String new_number, String name) {
		myLog(tag, 0, "updatePhoneFriendNumberToDB");
		// The placeholders are Full_name then Friend_number, so the name goes first in the
		// arguments although it is the last parameter.
		String strFilter = FULL_NAME + " =? and " + FRIEND_NUMBER + " = ?";
		String[] whereArgs2 = {name,old_number};
		ContentValues args = new ContentValues();
		args.put(FRIEND_NUMBER, new_number);
		int entriesUpdated = db.update(DATABASE_TABLE2, args, strFilter, whereArgs2);
		return entriesUpdated;
	}

	// update a friend's lastname to the database
	public int updateFriendLastnameToDB(String old_lastname, String new_lastname, String name, String id, String icon) {
		myLog(tag, 0, "updateFriendLastnameToDB");
		String strFilter = NAME + " =? and " + LASTNAME + " = ? and " + FRIEND_ID + " = ? and " + ICON + " = ?";
		// The arguments follow the filter's column order, so the old lastname sits second even
		// though it is the first parameter.
		String[] whereArgs2 = {name,old_lastname,id,icon};
		ContentValues args = new ContentValues();
		args.put(LASTNAME, new_lastname);
		int entriesUpdated = db.update(DATABASE_TABLE, args, strFilter, whereArgs2);
		return entriesUpdated;
	}

	// update a friend's Id to the database
	public int updateFriendIdToDB(String old_id, String new_id, String name, String lastname, String icon) {
		myLog(tag, 0, "updateFriendIdToDB");
		String strFilter = NAME + " = ? and " + LASTNAME + " = ? and " + FRIEND_ID + " = ? and " + ICON + " = ?";
		// The old id goes in the Friend_id slot of the filter, third in the arguments.
		String[] whereArgs2 = {name,lastname,old_id,icon};
		ContentValues args = new ContentValues();
		args.put(FRIEND_ID, new_id);
		int entriesUpdated = db.update(DATABASE_TABLE, args, strFilter, whereArgs2);
		return entriesUpdated;
	}

	// update a friend's icon to the database
	public int updateFriendIconToDB(String new_icon, String name, String lastname, String id) {
		myLog(tag, 0, "updateFriendIconToDB");
		// Icon is left out of the filter because it is the value being replaced, so every row with
		// this name, lastname and id gets the new icon.
		String strFilter = NAME + " = ? and " + LASTNAME + " = ? and " + FRIEND_ID + " = ?";
		String[] whereArgs2 = {name,lastname,id};
		ContentValues args = new ContentValues();
		args.put(ICON, new_icon);
		int entriesUpdated = db.update(DATABASE_TABLE, args, strFilter, whereArgs2);
		return entriesUpdated;
	}

	// find a friend's icon
	public String findFriendIcon(String id) {
		myLog(tag, 0, "findFriendIcon");
		String friendIcon = "";
		// Returns "" when no friend has this id; the cursor is left open.
		String sqlQuery = "select Icon from " + DATABASE_TABLE + " where " + FRIEND_ID + " = ?";
		String[] whereArgs = {id};
        Cursor mCursor = db.rawQuery(sqlQuery,whereArgs);
        if (mCursor != null){
        	if (mCursor.moveToFirst() && mCursor.getCount() > 0)
        		friendIcon = mCursor.getString(0);
        }
		return friendIcon;
	}

	// find a friend's full name
	public String findFriendName(String id) {
		myLog(tag, 0, "findFriendName");
		String friendName = "";
		// The two columns are joined with one space, so Name "Ann" and Lastname "Lee" give "Ann
		// Lee"; "" when the id is unknown.
		String sqlQuery = "select " + NAME + "," + LASTNAME + " from " + DATABASE_TABLE + " where " + FRIEND_ID + " = ?";
		String[] whereArgs = {id};
        Cursor mCursor = db.rawQuery(sqlQuery,whereArgs);
        if (mCursor != null){
        	if (mCursor.moveToFirst() && mCursor.getCount() > 0) 
        		friendName = mCursor.getString(0) + " " + mCursor.getString(1);
        }
		return friendName;
	}
	
	// return the amount of phone friends
	public int findPhoneFriendsNum() {
		int phoneFriendsNum = 0;
		// The count comes from getCount; an empty table leaves moveToFirst false and the result 0.
		String sqlQuery = "select " + FULL_NAME + " from " + DATABASE_TABLE2;
		String[] whereArgs = {};
        Cursor mCursor = db.rawQuery(sqlQuery,whereArgs);
        if (mCursor != null){
        	if (mCursor.moveToFirst()) 
        		phoneFriendsNum = mCursor.getCount();
        }
		return phoneFriendsNum;
	}


	/*****************************************************************************************************
	/**************Below is a section for database queries related to our waypoints************************
	/*****************************************************************************************************
	//*******************************************************************************************/
	
	// add waypoint to the database
	public long addWaypointToDB(String date, String contactId, String domain, String wName, String wLat, String wLon) {
		// Latitude and longitude arrive as strings in which "neg" stands for a minus sign.
		myLog(tag, 0, "addWaypointToDB");
		
		// replace the "neg" marker with a minus sign
		String waypoint_Lat = wLat.replace("neg","-");
		String waypoint_Lon = wLon.replace("neg","-");
		
		ContentValues initialValues = new ContentValues();
		initialValues.put(DATE, date);
		initialValues.put(CONTACT_ID, contactId);
		initialValues.put(DOMAIN_NAME, domain);
		initialValues.put(WAYPOINT_NAME, wName);
		initialValues.put(WAYPOINT_LAT, waypoint_Lat);
		initialValues.put(WAYPOINT_LON, waypoint_Lon);
		return db.insert(DATABASE_TABLE3, null, initialValues);
	}

	// update a waypoint's name to the database
	public void updateWaypointNameToDB(String wLat, String wLon, String new_wName) {
		myLog(tag, 0, "updateWaypointNameToDB");
		// Every waypoint at exactly these coordinate strings is renamed, and the number of updated
		// rows is not returned.
		String strFilter = WAYPOINT_LAT + " = ? and " + WAYPOINT_LON + " = ?";
		String[] whereArgs2 = {wLat,wLon};
		ContentValues args = new ContentValues();
		args.put(WAYPOINT_NAME, new_wName);
		db.update(DATABASE_TABLE3, args, strFilter, whereArgs2);
	}

	public int deleteWaypoint(String wName, String wLat, String wLon) {
		myLog(tag, 0, "deleteWaypoint");
		// Name and both coordinate strings must all match for a row to be deleted.
		String strFilter = WAYPOINT_NAME + " = ? and " + WAYPOINT_LAT + " = ? and " + WAYPOINT_LON + " = ?";
		String[] whereArgs = {wName,wLat,wLon};
		int entriesDeleted =  db.delete(DATABASE_TABLE3, strFilter, whereArgs);
		return entriesDeleted;
	}

	// return all the waypoints
	public Cursor findAllWaypoints() {
		myLog(tag, 0, "findAllWaypoints");
		// select * yields _id, Date, Contact_Id, Domain_Name, Waypoint_Name, Waypoint_Lat,
		// Waypoint_Lon in that order, and the cursor is left on the first row.
		String sqlQuery = "select * from " + DATABASE_TABLE3;
		String[] whereArgs = {};
        Cursor mCursor = db.rawQuery(sqlQuery,whereArgs);
        if (mCursor != null)
			mCursor.moveToFirst();
        return mCursor;
	}


	/*****************************************************************************************************
	/**************Below is a section for database queries related to our close_contacts**********************
	/*****************************************************************************************************
	//*******************************************************************************************/
	
	// add contact to the database
	public long addCloseContactToDB(String contactId, String contactEmail, String nickname, 
			String domainName, String status, String linkedIn_URL, String google_URL, byte[] photo) {
		// The three log calls only build strings; myLog itself does nothing with them.
		myLog(tag, 0, "addCloseContactToDB, contactId = " + contactId + ", contactEmail = " + contactEmail +
				", nickname = " + nickname);
		myLog(tag, 0, "addCloseContactToDB, domainName = " + domainName + ", status = " + status +
				", linkedIn_URL = " + linkedIn_URL);
		myLog(tag, 0, "addCloseContactToDB, google_URL = " + google_URL + ", photo = " + photo);
		
		ContentValues initialValues = new ContentValues();
		initialValues.put(CONTACT_ID, contactId);
		initialValues.put(CONTACT_EMAIL, contactEmail);
		initialValues.put(NICKNAME, nickname);
		initialValues.put(DOMAIN_NAME, domainName);
		initialValues.put(STATUS, status);
		initialValues.put(LINKEDIN_URL, linkedIn_URL);
		initialValues.put(GOOGLE_URL, google_URL);
		// The stored form is "<number>:<rest>"; a leading 0 makes checkIfProximitiesAreEnabled
		// treat this contact as off.
		initialValues.put("Proximity", "0:-"); // disabled by default
		// Recording "0" keeps the contact out of getCloseContactRecordings, which selects
		// Recording "1".
		initialValues.put("Recording", "0"); // disabled by default
		
		// add photo only if it is provided
		if (photo != null)
			initialValues.put("Photo", photo);
		// When no photo was given, Photo is left out of the values and the row stores NULL.
		return db.insert(DATABASE_TABLE4, null, initialValues);
	}

	// update a contact's nickname to the database
	public void updateCloseContactNameToDB(String contactId, String oldNickname, String newNickname) {
		myLog(tag, 0, "updateCloseContactNameToDB");
		// The row must match both the id and the current nickname, so a stale old nickname updates
		// nothing.
		String strFilter = CONTACT_ID + " = ? and " + NICKNAME + " = ?";
		String[] whereArgs2 = {contactId,oldNickname};
		ContentValues args = new ContentValues();
		args.put(NICKNAME, newNickname);
		db.update(DATABASE_TABLE4, args, strFilter, whereArgs2);
	}

	// update a contact's status to the database
	public void updateCloseContactStatusToDB(String contactId, String status) {
		myLog(tag, 0, "updateCloseContactStatusToDB");
		// Every row with this Contact_Id gets the status; other methods treat the value "enabled"
		// as active.
		String strFilter = CONTACT_ID + " = ?";
		String[] whereArgs2 = {contactId};
		ContentValues args = new ContentValues();
		args.put(STATUS, status);
		db.update(DATABASE_TABLE4, args, strFilter, whereArgs2);
	}
	
	// return data used for close contacts
	public Cursor getCloseContactDataForChat(String email) {
		myLog(tag, 0, "getCloseContactDataForChat");
		// Columns come back as 0 Contact_Id, 1 Nickname, 2 Domain_Name for the contact with this
		// email.
		String sqlQuery = "select Contact_Id, Nickname, Domain_Name from " + DATABASE_TABLE4 + " Where " + CONTACT_EMAIL + "=?";
		String[] whereArgs = {email};
        Cursor mCursor = db.rawQuery(sqlQuery,whereArgs);
        if (mCursor != null){
        	if (mCursor.moveToFirst() && mCursor.getCount() > 0){
        		
        	}
        	else {
        		// An empty result is closed here and reported as null, so a non-null return always
        		// has a current row.
        		mCursor.close();
        		mCursor = null;
        	}
        }
        return mCursor; 
	}
	
	// return the photo of a close contact given his network Id
	public Bitmap getCloseContactPhotoByNetwork(String networkId, String network) {
		myLog(tag, 0, "getCloseContactPhotoByNetwork");
		// The network id is matched against Contact_Id and the network name against Domain_Name,
		// both exactly.
		String sqlQuery = "select Photo from " + DATABASE_TABLE4 + " Where " + CONTACT_ID + "=? and " + DOMAIN_NAME + "=?";
		String[] whereArgs = {networkId,network};
        Cursor mCursor = db.rawQuery(sqlQuery,whereArgs);
        Bitmap profileBitmap = null;
        if (mCursor != null){
        	if (mCursor.moveToFirst() && mCursor.getCount() > 0){
        		// Photo is the only column selected, so this index is 0.
        		int columnIdx = mCursor.getColumnIndex("Photo");
        		// A contact stored without a photo has NULL here, which the null check below
        		// leaves as a null bitmap.
        		byte[] img = mCursor.getBlob(columnIdx);
        		// BitmapFactory.decodeByteArray also returns null when the bytes are not a
        		// decodable image, so a null result covers both cases.
        		if (img != null)
        			profileBitmap = BitmapFactory.decodeByteArray(img, 0, img.length);
        	}
        }
        return profileBitmap; 
	}
	
	// return the photo of a close contact given his email
	public Bitmap getCloseContactPhoto(String email) {
		myLog(tag, 0, "getCloseContactPhoto");
		// Same decoding as the network lookup, but the contact is found by Contact_Email; the
		// first matching row is used.
		String sqlQuery = "select Photo from " + DATABASE_TABLE4 + " Where " + CONTACT_EMAIL + "=?";
		String[] whereArgs = {email};
        Cursor mCursor = db.rawQuery(sqlQuery,whereArgs);
        Bitmap profileBitmap = null;
        if (mCursor != null){
        	if (mCursor.moveToFirst() && mCursor.getCount() > 0){
        		int columnIdx = mCursor.getColumnIndex("Photo");
        		byte[] img = mCursor.getBlob(columnIdx);
        		if (img != null)
        			profileBitmap = BitmapFactory.decodeByteArray(img, 0, img.length);
        	}
        }
        return profileBitmap; 
	}
	
	// update a contact's photo in the database
	public void updateCloseContactPhoto(String email, byte[] photo) {
		myLog(tag, 0, "updateCloseContactPhoto");
		String strFilter = CONTACT_EMAIL + " = ?";
		String[] whereArgs2 = {email};
		ContentValues args = new ContentValues();
		// Every close-contact row with this email gets the new photo; passing null stores NULL in
		// Photo.
		args.put("Photo", photo);
		db.update(DATABASE_TABLE4, args, strFilter, whereArgs2);
	}
	
	// return data used for close contact shortcuts
	public Cursor getCloseContactDataForShortcut(String email) {
		myLog(tag, 0, "getCloseContactDataForShortcut");
		// Columns are 0 Contact_Id, 1 Nickname, 2 Domain_Name, 3 Google_URL, 4 LinkedIn_URL; null
		// is returned when the email is unknown.
		String sqlQuery = "select Contact_Id, Nickname, Domain_Name, Google_URL, LinkedIn_URL from " + 
			DATABASE_TABLE4 + " Where " + CONTACT_EMAIL + "=?";
		String[] whereArgs = {email};
        Cursor mCursor = db.rawQuery(sqlQuery,whereArgs);
        if (mCursor != null){
        	if (mCursor.moveToFirst() && mCursor.getCount() > 0){
        		
        	}
        	else
        		mCursor = null;
        }
        return mCursor; 
	}
	
	// return all close contact names
	public String [] getAllCloseContactNames() {
		myLog(tag, 0, "getAllCloseContactNames");
		// Rows are read in the order SQLite returns them, with no ORDER BY.
		String sqlQuery = "select Nickname from " + DATABASE_TABLE4;
		String[] whereArgs = {};
        Cursor mCursor = db.rawQuery(sqlQuery,whereArgs);
        String [] closeContactsNames = null;
        if (mCursor != null){
        	if (mCursor.moveToFirst()){
        		// The array is sized from the row count before filling, so three contacts give a
        		// length-3 array; an empty table returns null, not an empty array.
        		closeContactsNames = new String[mCursor.getCount()];
        		int i = 0;
        		do{
        			closeContactsNames[i] = mCursor.getString(0);
        			i++;
        		} while (mCursor.moveToNext());
        	}
        }
        return closeContactsNames;
	}
	
	// return all close contact's emails
	public String [] getAllCloseContactEmails() {
		myLog(tag, 0, "getAllCloseContactEmails");
		String sqlQuery = "select Contact_Email from " + DATABASE_TABLE4;
		String[] whereArgs = {};
        Cursor mCursor = db.rawQuery(sqlQuery,whereArgs);
        String [] closeContactsEmails = null;
        if (mCursor != null){
        	if (mCursor.moveToFirst()){
        		closeContactsEmails = new String[mCursor.getCount()];
        		int i = 0;
        		do{
        			closeContactsEmails[i] = mCursor.getString(0);
        			i++;
        		} while (mCursor.moveToNext());
        	}
        }
        return closeContactsEmails;
	}
	
	// check whether any close contact has a proximity alert enabled
	public boolean checkIfProximitiesAreEnabled() {
		boolean isProximityEnabled = false;
		myLog(tag, 0, "checkIfProximitiesAreEnabled");
		// Only column 0, Proximity, is read; any single enabled contact makes the result true.
		String sqlQuery = "select Proximity,Nickname from " + DATABASE_TABLE4;
		String[] whereArgs = {};
        Cursor mCursor = db.rawQuery(sqlQuery,whereArgs);
        if (mCursor != null){
        	if (mCursor.moveToFirst()){
	        	do{
	        		String prPos = mCursor.getString(0);
	        		// The part before the first colon is parsed, so "500:-" gives 500 and "0:-"
	        		// gives 0; a value without a colon is parsed whole, and a non-numeric part
	        		// makes Integer.valueOf throw NumberFormatException.
	        		int proximityKm = Integer.valueOf(prPos.split(":")[0]);
	        		if (proximityKm > 0){
	        			isProximityEnabled = true;
	        			break;
	        		}
	        	}while (mCursor.moveToNext());
        	}
        }
        return isProximityEnabled; 
	}
	
	// return proximity, nickname, email, id and domain of all close contacts
	public Cursor getCloseContactProximities() {
		myLog(tag, 0, "getCloseContactProximities");
		// Columns are 0 Proximity, 1 Nickname, 2 Contact_Email, 3 Contact_Id, 4 Domain_Name; an
		// empty table gives null.
		String sqlQuery = "select Proximity, Nickname,Contact_Email,Contact_Id,Domain_Name from " + 
			DATABASE_TABLE4;
		String[] whereArgs = {};
        Cursor mCursor = db.rawQuery(sqlQuery,whereArgs);
        if (mCursor != null){
        	if (mCursor.moveToFirst() && mCursor.getCount() > 0){
        		
        	}
        	else
        		mCursor = null;
        }
        return mCursor;
	}
	
	// return the proximity of a contact given his email
	public String getCloseContactProximity(String email) {
		myLog(tag, 0, "getCloseContactProximity");
		String sqlQuery = "select Proximity from " + DATABASE_TABLE4 + " Where " + CONTACT_EMAIL + "=?";
		String[] whereArgs = {email};
        Cursor mCursor = db.rawQuery(sqlQuery,whereArgs);
        if (mCursor != null){
        	if (mCursor.moveToFirst() && mCursor.getCount() > 0){
        		// Returns the raw stored string, such as "0:-", without parsing it.
        		return mCursor.getString(0);
        	}
        }
        // Unlike the other getters this returns null, not "", when the email is unknown.
        return null; 
	}
	
	// update a contact's proximity in the database
	public void updateCloseContactProximity(String email, String proximityMeters) {
		myLog(tag, 0, "updateCloseContactProximity");
		String strFilter = CONTACT_EMAIL + " = ?";
		String[] whereArgs2 = {email};
		ContentValues args = new ContentValues();
		// The caller must pass the whole "<number>:<rest>" string, since
		// checkIfProximitiesAreEnabled parses the part before the colon.
		args.put("Proximity", proximityMeters);
		db.update(DATABASE_TABLE4, args, strFilter, whereArgs2);
	}
	
	// update a contact's recording status in the database
	public void updateCloseContactRecording(String email, String newRecordingStatus) {
		myLog(tag, 0, "updateCloseContactRecording");
		String strFilter = CONTACT_EMAIL + " = ?";
		String[] whereArgs2 = {email};
		ContentValues args = new ContentValues();
		// Other methods compare this with "1" or parse it as an integer, so it should be a numeric
		// string.
		args.put("Recording", newRecordingStatus);
		db.update(DATABASE_TABLE4, args, strFilter, whereArgs2);
	}
	
	// delete a close contact from the database
	public int deleteCloseContact(String contactId) {
		myLog(tag, 0, "deleteCloseContact");
		// Removes every close-contact row with this id and returns how many.
		String strFilter = CONTACT_ID + " = ?";
		String[] whereArgs = {contactId};
		int entriesDeleted =  db.delete(DATABASE_TABLE4, strFilter, whereArgs);
		return entriesDeleted;
	}
	
	// delete all close contact from the database associated with a specific domain
	public int deleteDomainCloseContacts(String domainName) {
		myLog(tag, 0, "deleteDomainCloseContacts");
		// The domain must match exactly, unlike the chat and zone deletions that use LIKE.
		String strFilter = DOMAIN_NAME + " = ?";
		String[] whereArgs = {domainName};
		int entriesDeleted =  db.delete(DATABASE_TABLE4, strFilter, whereArgs);
		return entriesDeleted;
	}
	
	// return the emails of all enabled close contacts of a specific network, comma separated
	public String findAllCloseContactsForUploadFromNetwork(String network) {
		myLog(tag, 0, "findAllCloseContactsForUploadFromNetwork");
		String networkIds = "";
		String sqlQuery = "select Contact_Email from " + DATABASE_TABLE4 + " where " + STATUS + " = ? and " + DOMAIN_NAME + " = ?";
		// Only rows whose Status is exactly "enabled" and whose Domain_Name equals the network are
		// taken.
		String[] whereArgs = {"enabled",network};
        Cursor mCursor = db.rawQuery(sqlQuery,whereArgs);
        if (mCursor != null){
        	if (mCursor.moveToFirst()){
        		// The first email starts the string and each later one is appended after a comma,
        		// so rows a and b give "a,b"; no rows leave "".
        		for (int i = 0; i < mCursor.getCount(); i++){
        			if (i == 0)
        				networkIds = mCursor.getString(0);
        			else
        				networkIds = networkIds + "," + mCursor.getString(0);
        			mCursor.moveToNext();
        		}
        	}
        }
        return networkIds; 
	}
	
	// return the emails of all enabled close contacts, comma separated
	public String findAllCloseContactsForUpload() {
		myLog(tag, 0, "findAllCloseContactsForUpload");
		String networkIds = "";
		// Same comma joining as the network version, over enabled contacts of every domain.
		String sqlQuery = "select Contact_Email from " + DATABASE_TABLE4 + " where " + STATUS + " = ?";
		String[] whereArgs = {"enabled"};
        Cursor mCursor = db.rawQuery(sqlQuery,whereArgs);
        if (mCursor != null){
        	if (mCursor.moveToFirst()){
        		for (int i = 0; i < mCursor.getCount(); i++){
        			if (i == 0)
        				networkIds = mCursor.getString(0);
        			else
        				networkIds = networkIds + "," + mCursor.getString(0);
        			mCursor.moveToNext();
        		}
        	}
        }
        return networkIds; 
	}
	
	// return all close contacts from the database
	public Cursor findAllCloseContacts() {
		myLog(tag, 0, "findAllCloseContacts");
		// Columns are 0 Contact_Id, 1 Nickname, 2 Domain_Name, 3 Status, 4 Contact_Email, 5 Photo,
		// sorted by Nickname; an empty table still returns a cursor.
		String sqlQuery = "select Contact_Id, Nickname, Domain_Name, Status, Contact_Email, Photo from " + 
			DATABASE_TABLE4 + " ORDER BY " + NICKNAME;
		String[] whereArgs = {};
        Cursor mCursor = db.rawQuery(sqlQuery,whereArgs);
        if (mCursor != null)
			mCursor.moveToFirst();
        return mCursor;
	}
	
	// return number of all close contacts from the database
	public int findNumOfCloseContacts() {
		myLog(tag, 0, "findNumOfCloseContacts");
		// getCount counts every row without moving the cursor; the cursor is not closed.
		String sqlQuery = "select Contact_Id from " + DATABASE_TABLE4;
		String[] whereArgs = {};
        Cursor mCursor = db.rawQuery(sqlQuery,whereArgs);
		if (mCursor != null)
			return mCursor.getCount();
		else
			return 0;
	}
	
	// check if close contact exists in database
	public boolean checkIfCloseContactExists(String contactEmail) {
		myLog(tag, 0, "checkIfCloseContactExists");
		// Any row with this email makes the result true; the by-email variant below runs the same
		// query.
		String sqlQuery = "select Contact_Email from " + DATABASE_TABLE4 + " where " + CONTACT_EMAIL + " = ?";
		String[] whereArgs = {contactEmail};
        Cursor mCursor = db.rawQuery(sqlQuery,whereArgs);
		if (mCursor != null){
        	if (mCursor.moveToFirst() && mCursor.getCount() > 0)
        		return true;
        	else
        		return false;
        }
        else
        	return false; 
	}
	
	// check if close contact exists in database given his nickname
	public boolean checkIfCloseContactExistsByName(String contactNickname) {
		myLog(tag, 0, "checkIfCloseContactExistsByName");
		// The nickname must match exactly, so two contacts sharing a nickname both count.
		String sqlQuery = "select Nickname from " + DATABASE_TABLE4 + " where " + NICKNAME + " = ?";
		String[] whereArgs = {contactNickname};
        Cursor mCursor = db.rawQuery(sqlQuery,whereArgs);
		if (mCursor != null){
        	if (mCursor.moveToFirst() && mCursor.getCount() > 0)
        		return true;
        	else
        		return false;
        }
        else
        	return false; 
	}
	
	// check if close contact exists in database given his email
	public boolean checkIfCloseContactExistsByEmail(String contactEmail) {
		myLog(tag, 0, "checkIfCloseContactExistsByEmail");
		String sqlQuery = "select Contact_Email from " + DATABASE_TABLE4 + " where " + CONTACT_EMAIL + " = ?";
		String[] whereArgs = {contactEmail};
        Cursor mCursor = db.rawQuery(sqlQuery,whereArgs);
		if (mCursor != null){
        	if (mCursor.moveToFirst() && mCursor.getCount() > 0)
        		return true;
        	else
        		return false;
        }
        else
        	return false; 
	}
	
	// find the status of a close contact
	public String getCloseContactStatus(String contactEmail) {
		myLog(tag, 0, "getCloseContactStatus");
		String contactStatus = "";
		// Returns "" when the email is unknown, otherwise the first row's Status.
		String sqlQuery = "select Status from " + DATABASE_TABLE4 + " where " + CONTACT_EMAIL + " = ?";
		String[] whereArgs = {contactEmail};
        Cursor mCursor = db.rawQuery(sqlQuery,whereArgs);
		if (mCursor != null){
        	if (mCursor.moveToFirst())
        		contactStatus = mCursor.getString(0);
        }
        return contactStatus; 
	}
	
	// find the domain of a close contact
	public String getCloseContactDomain(String contactEmail) {
		myLog(tag, 0, "getCloseContactDomain");
		String contactDomain = "";
		// Returns the Domain_Name of the first row with this email, or "".
		String sqlQuery = "select Domain_Name from " + DATABASE_TABLE4 + " where " + CONTACT_EMAIL + " = ?";
		String[] whereArgs = {contactEmail};
        Cursor mCursor = db.rawQuery(sqlQuery,whereArgs);
		if (mCursor != null){
        	if (mCursor.moveToFirst() && mCursor.getCount() > 0)
        		contactDomain = mCursor.getString(0);
        }
        return contactDomain; 
	}
	
	// find the name of a close contact
	public String getCloseContactName(String contactEmail) {
		String contactName = "";
		// Returns the Nickname for this email, or "" when none; it makes no log call.
		String sqlQuery = "select Nickname from " + DATABASE_TABLE4 + " where " + CONTACT_EMAIL + " = ?";
		String[] whereArgs = {contactEmail};
        Cursor mCursor = db.rawQuery(sqlQuery,whereArgs);
		if (mCursor != null){
        	if (mCursor.moveToFirst() && mCursor.getCount() > 0)
        		contactName = mCursor.getString(0);
        }
        return contactName; 
	}
	
	// return the recording status of a close contact from the database given his email
	public String getCloseContactRecordingStatus(String contactEmail) {
		myLog(tag, 0, "getCloseContactRecordingStatus");
		String recordingStatus = "";
		// Holds the Recording text, "0" or "1" in the values this adapter writes; "" when the
		// email is unknown.
		String sqlQuery = "select Recording from " + DATABASE_TABLE4 + " where " + CONTACT_EMAIL + " = ?";
		String[] whereArgs = {contactEmail};
        Cursor mCursor = db.rawQuery(sqlQuery,whereArgs);
		if (mCursor != null){
        	if (mCursor.moveToFirst() && mCursor.getCount() > 0)
        		recordingStatus = mCursor.getString(0);
        }
        return recordingStatus; 
	}
	
	// find the domain of a close contact
	public String getCloseContactDomain2(String contactId) {
		myLog(tag, 0, "getCloseContactDomain2");
		String contactDomain = "";
		// Same as getCloseContactDomain, but the contact is found by Contact_Id.
		String sqlQuery = "select Domain_Name from " + DATABASE_TABLE4 + " where " + CONTACT_ID + " = ?";
		String[] whereArgs = {contactId};
        Cursor mCursor = db.rawQuery(sqlQuery,whereArgs);
		if (mCursor != null){
        	if (mCursor.moveToFirst() && mCursor.getCount() > 0)
        		contactDomain = mCursor.getString(0);
        }
        return contactDomain; 
	}
	
	// find the google plus URL of a close contact
	public String getCloseContactGoogleURL(String contactId) {
		myLog(tag, 0, "getCloseContactGoogleURL");
		String contactGooglePlusURL = "";
		// Found by Contact_Id; getCloseContactGoogleURL2 runs the identical query, and
		// getCloseContactGoogleURL3 looks up by email.
		String sqlQuery = "select Google_URL from " + DATABASE_TABLE4 + " where " + CONTACT_ID + " = ?";
		String[] whereArgs = {contactId};
        Cursor mCursor = db.rawQuery(sqlQuery,whereArgs);
		if (mCursor != null){
        	if (mCursor.moveToFirst() && mCursor.getCount() > 0)
        		contactGooglePlusURL = mCursor.getString(0);
        }
        return contactGooglePlusURL; 
	}
	
	// find the google plus URL of a close contact
	public String getCloseContactGoogleURL3(String contactEmail) {
		myLog(tag, 0, "getCloseContactGoogleURL3");
		String contactGooglePlusURL = "";
		String sqlQuery = "select Google_URL from " + DATABASE_TABLE4 + " where " + CONTACT_EMAIL + " = ?";
		String[] whereArgs = {contactEmail};
        Cursor mCursor = db.rawQuery(sqlQuery,whereArgs);
		if (mCursor != null){
        	if (mCursor.moveToFirst() && mCursor.getCount() > 0)
        		contactGooglePlusURL = mCursor.getString(0);
        }
        return contactGooglePlusURL; 
	}
	
	// find the linkedIn URL of a close contact
	public String getCloseContactLinkedInURL(String contactEmail) {
		myLog(tag, 0, "getCloseContactLinkedInURL");
		String contactLinkedInURL = "";
		// Found by Contact_Email; getCloseContactLinkedInURL2 does the same lookup by Contact_Id.
		String sqlQuery = "select LinkedIn_URL from " + DATABASE_TABLE4 + " where " + CONTACT_EMAIL + " = ?";
		String[] whereArgs = {contactEmail};
        Cursor mCursor = db.rawQuery(sqlQuery,whereArgs);
		if (mCursor != null){
        	if (mCursor.moveToFirst() && mCursor.getCount() > 0)
        		contactLinkedInURL = mCursor.getString(0);
        }
        return contactLinkedInURL; 
	}
	
	// find the linkedIn URL of a close contact
	public String getCloseContactLinkedInURL2(String contactId) {
		myLog(tag, 0, "getCloseContactLinkedInURL2");
		String contactLinkedInURL = "";
		String sqlQuery = "select LinkedIn_URL from " + DATABASE_TABLE4 + " where " + CONTACT_ID + " = ?";
		String[] whereArgs = {contactId};
        Cursor mCursor = db.rawQuery(sqlQuery,whereArgs);
		if (mCursor != null){
        	if (mCursor.moveToFirst() && mCursor.getCount() > 0)
        		contactLinkedInURL = mCursor.getString(0);
        }
        return contactLinkedInURL; 
	}
	
	// find the google URL of a close contact
	public String getCloseContactGoogleURL2(String contactId) {
		myLog(tag, 0, "getCloseContactGoogleURL2");
		String contactGoogleURL = "";
		String sqlQuery = "select Google_URL from " + DATABASE_TABLE4 + " where " + CONTACT_ID + " = ?";
		String[] whereArgs = {contactId};
        Cursor mCursor = db.rawQuery(sqlQuery,whereArgs);
		if (mCursor != null){
        	if (mCursor.moveToFirst() && mCursor.getCount() > 0)
        		contactGoogleURL = mCursor.getString(0);
        }
        return contactGoogleURL; 
	}
	
	// find the email of a close contact
	public String getCloseContactEmail(String contactId) {
		myLog(tag, 0, "getCloseContactEmail");
		String contactEmail = "";
		// Returns the email of the first row with this id, or "".
		String sqlQuery = "select Contact_Email from " + DATABASE_TABLE4 + " where " + CONTACT_ID + " = ?";
		String[] whereArgs = {contactId};
        Cursor mCursor = db.rawQuery(sqlQuery,whereArgs);
		if (mCursor != null){
        	if (mCursor.moveToFirst() && mCursor.getCount() > 0)
        		contactEmail = mCursor.getString(0);
        }
        return contactEmail; 
	}
	
	// find the id of a close contact
	public String getCloseContactId(String contactEmail) {
		myLog(tag, 0, "getCloseContactId");
		String id = "";
		// Reverse of getCloseContactEmail: gives the id for an email, or "".
		String sqlQuery = "select Contact_Id from " + DATABASE_TABLE4 + " where " + CONTACT_EMAIL + " = ?";
		String[] whereArgs = {contactEmail};
        Cursor mCursor = db.rawQuery(sqlQuery,whereArgs);
		if (mCursor != null){
        	if (mCursor.moveToFirst() && mCursor.getCount() > 0)
        		id = mCursor.getString(0);
        }
        return id; 
	}
	
	// check if close contact exists in database and is enabled
	public boolean checkIfCloseContactAlreadyEnabled(String contactId){
		myLog(tag, 0, "checkIfCloseContactAlreadyEnabled");
		// True only when a row has this id and its Status is exactly "enabled".
		String sqlQuery = "select Contact_Id from " + DATABASE_TABLE4 + " where " + CONTACT_ID + " = ? and " + STATUS + " = ?";
		String[] whereArgs = {contactId,"enabled"};
        Cursor mCursor = db.rawQuery(sqlQuery,whereArgs);
		if (mCursor != null){
        	if (mCursor.moveToFirst() && mCursor.getCount() > 0)
        		return true;
        	else
        		return false;
        }
        else
        	return false; 
	}
	
	// check if close contact exists in database and is enabled, using his email
	public boolean checkIfCloseContactAlreadyEnabledByEmail(String contactEmail){
		myLog(tag, 0, "checkIfCloseContactAlreadyEnabledByEmail");
		// Same as the id version, keyed on Contact_Email.
		String sqlQuery = "select Contact_Email from " + DATABASE_TABLE4 + " where " + CONTACT_EMAIL + " = ? and " + STATUS + " = ?";
		String[] whereArgs = {contactEmail,"enabled"};
        Cursor mCursor = db.rawQuery(sqlQuery,whereArgs);
		if (mCursor != null){
        	if (mCursor.moveToFirst() && mCursor.getCount() > 0)
        		return true;
        	else
        		return false;
        }
        else
        	return false; 
	}
	
	// check if enabled close contact exist in database
	public boolean checkIfEnabledCloseContactsExist(){
		myLog(tag, 0, "checkIfEnabledCloseContactsExist");
		// True when at least one contact has Status "enabled".
		String sqlQuery = "select Contact_Id from " + DATABASE_TABLE4 + " where " + STATUS + " = ?";
		String[] whereArgs = {"enabled"};
        Cursor mCursor = db.rawQuery(sqlQuery,whereArgs);
		if (mCursor != null){
        	if (mCursor.moveToFirst() && mCursor.getCount() > 0)
        		return true;
        	else
        		return false;
        }
        else
        	return false; 
	}
	
	// return the nicknames of all enabled close contacts, comma separated
	public String findAllCloseContactNamesForUpload() {
		myLog(tag, 0, "findAllCloseContactNamesForUpload");
		String networkIds = "";
		// Joins enabled nicknames with commas the same way the email variants do, giving "" when
		// none are enabled.
		String sqlQuery = "select Nickname from " + DATABASE_TABLE4 + " where " + STATUS + " = ?";
		String[] whereArgs = {"enabled"};
        Cursor mCursor = db.rawQuery(sqlQuery,whereArgs);
        if (mCursor != null){
        	if (mCursor.moveToFirst()){
        		int i = 0;
        		// The loop runs exactly getCount times and advances after each read, so the last
        		// moveToNext just leaves the cursor past the end.
        		for (i = 0; i < mCursor.getCount(); i++){
        			if (i == 0)
        				networkIds = mCursor.getString(0);
        			else
        				networkIds = networkIds + "," + mCursor.getString(0);
        			mCursor.moveToNext();
        		}
        	}
        }
        return networkIds; 
	}
	
	
	/*****************************************************************************************************
	/**************Below is a section for database queries related to our BLOCKED contacts********************
	/*****************************************************************************************************
	//*******************************************************************************************/
	
	// add blocked contact to the database
	public long addBlockedContactToDB(String contactId, String contactEmail, String nickname, 
			String domainName, String linkedIn_URL, String google_URL, byte[] photo) {
		myLog(tag, 0, "addBlockedContactToDB");
		// The blocked table has no Status, Proximity or Recording columns, so only the identity,
		// URL and photo values are written.
		ContentValues initialValues = new ContentValues();
		initialValues.put(CONTACT_ID, contactId);
		initialValues.put(CONTACT_EMAIL, contactEmail);
		initialValues.put(NICKNAME, nickname);
		initialValues.put(DOMAIN_NAME, domainName);
		initialValues.put(LINKEDIN_URL, linkedIn_URL);
		initialValues.put(GOOGLE_URL, google_URL);
		// add photo only if it is provided
		if (photo != null)
			initialValues.put("Photo", photo);
		// Returns the new row id, or -1 if the insert failed.
		return db.insert(DATABASE_TABLE5, null, initialValues);
	}
	
	// update a blocked contact's photo to the database
	public void updateBlockedContactPhoto(String email, byte[] photo) {
		myLog(tag, 0, "updateBlockedContactPhoto");
		String strFilter = CONTACT_EMAIL + " = ?";
		String[] whereArgs2 = {email};
		ContentValues args = new ContentValues();
		// Every blocked row with this email gets the photo; null stores NULL.
		args.put("Photo", photo);
		db.update(DATABASE_TABLE5, args, strFilter, whereArgs2);
	}
	
	// return all blocked contacts from the database
	public Cursor findAllBlockedContacts() {
		myLog(tag, 0, "findAllBlockedContacts");
		// Columns are 0 Contact_Id, 1 Contact_Email, 2 Nickname, 3 Domain_Name, 4 Photo, sorted by
		// Nickname; the cursor is returned even when empty.
		String sqlQuery = "select Contact_Id, Contact_Email, Nickname, Domain_Name, Photo from " + 
			DATABASE_TABLE5 + " ORDER BY " + NICKNAME;
		String[] whereArgs = {};
        Cursor mCursor = db.rawQuery(sqlQuery,whereArgs);
        if (mCursor != null)
			mCursor.moveToFirst();
        return mCursor;
	}
	
	// delete all blocked contact from the database associated with a specific network
	public int deleteDomainBlockedContacts(String domainName) {
		myLog(tag, 0, "deleteDomainBlockedContacts");
		// The domain must match Domain_Name exactly.
		String strFilter = DOMAIN_NAME + " = ?";
		String[] whereArgs = {domainName};
		int entriesDeleted =  db.delete(DATABASE_TABLE5, strFilter, whereArgs);
		return entriesDeleted;
	}
	
	// update a blocked contact's nickname to the database
	public void updateBlockedContactNameToDB(String contactEmail, String oldNickname, String newNickname) {
		myLog(tag, 0, "updateBlockedContactNameToDB");
		// Blocked contacts are identified by email plus the old nickname, whereas close contacts
		// use the id.
		String strFilter = CONTACT_EMAIL + " = ? and " + NICKNAME + " = ?";
		String[] whereArgs2 = {contactEmail,oldNickname};
		ContentValues args = new ContentValues();
		args.put(NICKNAME, newNickname);
		db.update(DATABASE_TABLE5, args, strFilter, whereArgs2);
	}
	
	// find the linkedIn URL of a blocked contact
	public String getBlockedContactLinkedInURL(String contactEmail) {
		myLog(tag, 0, "getBlockedContactLinkedInURL");
		String contactLinkedInURL = "";
		// Returns the LinkedIn URL for this email, or "" when the contact is not blocked.
		String sqlQuery = "select LinkedIn_URL from " + DATABASE_TABLE5 + " where " + CONTACT_EMAIL + " = ?";
		String[] whereArgs = {contactEmail};
        Cursor mCursor = db.rawQuery(sqlQuery,whereArgs);
		if (mCursor != null){
        	if (mCursor.moveToFirst() && mCursor.getCount() > 0)
        		contactLinkedInURL = mCursor.getString(0);
        }
        return contactLinkedInURL; 
	}
	
	// find the google plus URL of a blocked contact
	public String getBlockedContactGoogleURL(String contactId) {
		myLog(tag, 0, "getBlockedContactGoogleURL");
		String contactGooglePlusURL = "";
		// Found by Contact_Id; the next method runs the same query by email.
		String sqlQuery = "select Google_URL from " + DATABASE_TABLE5 + " where " + CONTACT_ID + " = ?";
		String[] whereArgs = {contactId};
        Cursor mCursor = db.rawQuery(sqlQuery,whereArgs);
		if (mCursor != null){
        	if (mCursor.moveToFirst() && mCursor.getCount() > 0)
        		contactGooglePlusURL = mCursor.getString(0);
        }
        return contactGooglePlusURL; 
	}
	
	// find the google plus URL of a blocked contact
	public String getBlockedContactGoogleURL2(String contactEmail) {
		myLog(tag, 0, "getBlockedContactGoogleURL");
		String contactGooglePlusURL = "";
		// Found by Contact_Email, returning "" when none matches.
		String sqlQuery = "select Google_URL from " + DATABASE_TABLE5 + " where " + CONTACT_EMAIL + " = ?";
		String[] whereArgs = {contactEmail};
        Cursor mCursor = db.rawQuery(sqlQuery,whereArgs);
		if (mCursor != null){
        	if (mCursor.moveToFirst() && mCursor.getCount() > 0)
        		contactGooglePlusURL = mCursor.getString(0);
        }
        return contactGooglePlusURL; 
	}
	
	// delete a blocked contact from the database given his email
	public int deleteBlockedContact(String contactEmail) {
		myLog(tag, 0, "deleteBlockedContact");
		// Removes every blocked row with this email; deleteBlockedContact2 does the same by id.
		String strFilter = CONTACT_EMAIL + " = ?";
		String[] whereArgs = {contactEmail};
		int entriesDeleted =  db.delete(DATABASE_TABLE5, strFilter, whereArgs);
		return entriesDeleted;
	}
	
	// delete a blocked contact from the database given his id
	public int deleteBlockedContact2(String contactId) {
		myLog(tag, 0, "deleteBlockedContact2");
		String strFilter = CONTACT_ID + " = ?";
		String[] whereArgs = {contactId};
		int entriesDeleted =  db.delete(DATABASE_TABLE5, strFilter, whereArgs);
		return entriesDeleted;
	}
	
	// check if contact is blocked
	public boolean checkIfContactIsBlocked(String contactEmail){
		myLog(tag, 0, "checkIfContactIsBlocked");
		// True when any blocked row carries this email; checkIfContactIsAlreadyBlocked runs the
		// identical query.
		String sqlQuery = "select " + CONTACT_EMAIL + " from " + DATABASE_TABLE5 + " where " + CONTACT_EMAIL + " = ?";
		String[] whereArgs = {contactEmail};
		Cursor mCursor = db.rawQuery(sqlQuery,whereArgs);
		if (mCursor != null){
        	if (mCursor.moveToFirst() && mCursor.getCount() > 0)
        		return true;
        	else
        		return false;
        }
        else
        	return false; 
	}
	
	// check if contact is blocked
	public boolean checkIfContactIsAlreadyBlocked(String contactEmail){
		myLog(tag, 0, "checkIfContactIsAlreadyBlocked");
		String sqlQuery = "select " + CONTACT_EMAIL + " from " + DATABASE_TABLE5 + " where " + CONTACT_EMAIL + " = ?";
		String[] whereArgs = {contactEmail};
		Cursor mCursor = db.rawQuery(sqlQuery,whereArgs);
		if (mCursor != null){
        	if (mCursor.moveToFirst() && mCursor.getCount() > 0)
        		return true;
        	else
        		return false;
        }
        else
        	return false; 
	}
	
	// find the domain of a blocked contact
	public String getBlockedContactDomain(String contactEmail){
		myLog(tag, 0, "getBlockedContactDomain");
		String contactDomain = "";
		// Returns the blocked contact's Domain_Name, or "".
		String sqlQuery = "select " + DOMAIN_NAME + " from " + DATABASE_TABLE5 + " where " + CONTACT_EMAIL + " = ?";
		String[] whereArgs = {contactEmail};
		Cursor mCursor = db.rawQuery(sqlQuery,whereArgs);
		if (mCursor != null){
			if (mCursor.moveToFirst() && mCursor.getCount() > 0)
        		contactDomain = mCursor.getString(0);
        }
        return contactDomain; 
	}
	
	
	/*****************************************************************************************************
	/**************Below is a section for database queries related to our chats********************
	/*****************************************************************************************************
	//*******************************************************************************************/
	
	// add chat message to the database
	public long addChatToDB(String senderEmail, String receiverEmail, String senderMessage, 
			String senderName, String imageURL, String senderDomain, String senderDomainId, long chatDate) {
		myLog(tag, 0, "addChatToDB");
		// The literal keys must match the column names in DATABASE_CREATE6; every text column
		// there is not null.
		ContentValues initialValues = new ContentValues();
		initialValues.put("Sender_Email", senderEmail);
		initialValues.put("Receiver_Email", receiverEmail);
		initialValues.put("Message", senderMessage);
		initialValues.put("Name", senderName);
		initialValues.put("Image_URL", imageURL);
		initialValues.put("Network", senderDomain);
		initialValues.put("Network_Id", senderDomainId);
		// The long is stored in the integer Chat_Date column, which orders the conversation.
		initialValues.put("Chat_Date", chatDate);
		return db.insert(DATABASE_TABLE6, null, initialValues);
	}
	
	//Return the chats between both contacts
	public Cursor getContactChats(String contactEmail,String email) {
		myLog(tag, 0, "getContactChats");
		// Both directions of the conversation are selected, oldest first; columns are 0
		// Sender_Email, 1 Receiver_Email, 2 Message, 3 Chat_Date.
		String sqlQuery = "select Sender_Email, Receiver_Email, Message, Chat_Date from " + DATABASE_TABLE6 +
				" where (Sender_Email = ? and Receiver_Email = ?) or (Sender_Email = ? and Receiver_Email = ?) " +
				"order by Chat_Date ASC" ;
		// The four values fill the placeholders in order, so for contact a and user b the filter
		// reads (a to b) or (b to a).
		String[] whereArgs = {contactEmail,email,email,contactEmail};
        Cursor mCursor = db.rawQuery(sqlQuery,whereArgs);
        if (mCursor != null){
			if (mCursor.moveToFirst() && mCursor.getCount() > 0){
				
			}
			else
				mCursor = null;
		}
        return mCursor; 
	}
	
	// return all available data for specific contact
	public Cursor getContactData(String contactEmail) {
		// Gives each distinct Image_URL, Network and Network_Id combination from messages this
		// contact sent; null when the contact sent none.
		String sqlQuery = "select distinct Image_URL,Network,Network_Id from " + DATABASE_TABLE6 + 
				" where Sender_Email = ?";
		String[] whereArgs = {contactEmail};
        Cursor mCursor = db.rawQuery(sqlQuery,whereArgs);
        if (mCursor != null){
			if (mCursor.moveToFirst() && mCursor.getCount() > 0){
				
			}
			else
				mCursor = null;
		}
        return mCursor; 
	}
	
	// return contact's image URL
	public String getContactImageURL(String contactEmail, String network) {
		myLog(tag, 0, "getContactImageURL");
		// Plus signs are removed before matching, so a network "Google+" becomes "Google".
		String networkName = network.replace("+","");
		String imgURL = "";
		String sqlQuery = "select distinct Image_URL from " + DATABASE_TABLE6 + 
				" where Sender_Email = ? and Network like ? " +
				" order by Chat_Date ASC";
		// Wrapping the name in % turns the LIKE into a substring match, so "Google" matches any
		// Network containing it.
		String[] whereArgs = {contactEmail,"%" + networkName + "%"};
        Cursor mCursor = db.rawQuery(sqlQuery,whereArgs);
        if (mCursor != null){
			if (mCursor.moveToFirst() && mCursor.getCount() > 0){
				// The first row of the result supplies the URL; "" is returned when no message
				// matches.
				imgURL = mCursor.getString(0);
			}
		}
        return imgURL; 
	}
	
	// delete contact's chats
	public int deleteContactChats(String contactEmail, String email) {
		myLog(tag, 0, "deleteContactChats");
		// Deletes the conversation in both directions between the two emails, leaving either
		// party's chats with others.
		String strFilter = "(Sender_Email = ? and Receiver_Email = ?) or (Sender_Email = ? and Receiver_Email = ?)";
		String[] whereArgs = {contactEmail,email,email,contactEmail};
		int entriesDeleted =  db.delete(DATABASE_TABLE6, strFilter, whereArgs);
		return entriesDeleted;
	}
	
	// delete contact's chats
	public int deleteContactChats2(String contactEmail) {
		myLog(tag, 0, "deleteContactChats2");
		// Deletes every message the email sent or received, whoever the other party was.
		String strFilter = "Sender_Email = ? or Receiver_Email = ?";
		String[] whereArgs = {contactEmail,contactEmail};
		int entriesDeleted =  db.delete(DATABASE_TABLE6, strFilter, whereArgs);
		return entriesDeleted;
	}
	
	// delete all of  contact's chats belonging to a specific domain
	public int deleteDomainChats(String network) {
		myLog(tag, 0, "deleteContactChats, network = " + network);
		int entriesDeleted = 0;
		// The same plus-stripping and substring LIKE as getContactImageURL, so "Google+" removes
		// every chat whose Network contains "Google".
		String networkName = network.replace("+","");
		String strFilter = "Network like ?";
		String[] whereArgs = {"%" + networkName + "%"};
		entriesDeleted =  db.delete(DATABASE_TABLE6, strFilter, whereArgs);
		myLog(tag, 0, "deleteContactChats, entriesDeleted = " + entriesDeleted);
		return entriesDeleted;
	}
	
	// update the network, network id and image URL of all chats of a contact
	public int updatedChatToDB(String email, String newNetwork, String newNetworkId, String imageURL) {
		myLog(tag, 0, "updatedChatToDB");
		// Every message the email sent or received is rewritten with the same network, network id
		// and image URL.
		String strFilter = "Sender_Email =? or  Receiver_Email = ?";
		String[] whereArgs2 = {email,email};
		ContentValues args = new ContentValues();
		args.put("Network", newNetwork);
		args.put("Network_Id", newNetworkId);
		args.put("Image_URL", imageURL);
		int entriesUpdated = db.update(DATABASE_TABLE6, args, strFilter, whereArgs2);
		return entriesUpdated;
	}
	
	
	/*****************************************************************************************************
	/**************Below is a section for database queries related to our OpenedChats**********************
	/*****************************************************************************************************
	//*******************************************************************************************/
	
	// add opened chat to the database
	public long addOpenedChatToDB(String email, String name, String network, String networkId, String visibility) {
		myLog(tag, 0, "addOpenedChatToDB, email = " + email + ", name = " + name + ", network = " +
				network + ", networkId = " + networkId);
		// Email has no unique constraint, so each call adds a row even for an email already
		// present, and the update and delete methods then act on every such row.
		ContentValues initialValues = new ContentValues();
		initialValues.put("Email", email);
		initialValues.put("Name", name);
		initialValues.put("Network", network);
		initialValues.put("Network_Id", networkId);
		initialValues.put("Visibility", visibility);
		return db.insert(DATABASE_TABLE7, null, initialValues);
	}
	
	// delete a specific opened chat
	public int deleteOpenedChat(String email) {
		myLog(tag, 0, "deleteOpenedChat");
		String strFilter = "Email = ?";
		String[] whereArgs = {email};
		int entriesDeleted =  db.delete(DATABASE_TABLE7, strFilter, whereArgs);
		return entriesDeleted;
	}
	
	// delete opened chats belonging to a specific domain
	public int deleteOpenedDomainChats(String network) {
		myLog(tag, 0, "deleteOpenedDomainChats, network = " + network);
		int entriesDeleted = 0;
		// Strips plus signs and matches by substring, as deleteDomainChats does for stored
		// messages.
		String networkName = network.replace("+","");
		String strFilter = "Network like ?";
		String[] whereArgs = {"%" + networkName + "%"};
		entriesDeleted =  db.delete(DATABASE_TABLE7, strFilter, whereArgs);
		myLog(tag, 0, "deleteOpenedDomainChats, entriesDeleted = " + entriesDeleted);
		return entriesDeleted;
	}
	
	// update an opened chat's network
	public int updateOpenedChatToDB(String email, String newNetwork, String newNetworkId, String newVisibility) {
		myLog(tag, 0, "updateOpenedChatToDB, email = " + email + ", newNetwork = " + 
				newNetwork + ", newNetworkId = " + newNetworkId);
		// Network, network id and visibility are all replaced for every opened chat with this
		// email.
		String strFilter = "Email = ?";
		String[] whereArgs = {email};
		ContentValues args = new ContentValues();
		args.put("Network", newNetwork);
		args.put("Network_Id", newNetworkId);
		args.put("Visibility", newVisibility);
		int entriesUpdated = db.update(DATABASE_TABLE7, args, strFilter, whereArgs);
		return entriesUpdated;
	}
	
	// update the visibility of a chat
	public int updateOpenedChatVisbility(String email, String visValue) {
		myLog(tag, 0, "updateOpenedChatVisbility");
		String strFilter = "Email =?";
		String[] whereArgs = {email};
		ContentValues args = new ContentValues();
		// Only Visibility changes; the count of updated rows is returned.
		args.put("Visibility", visValue);
		int entriesUpdated = db.update(DATABASE_TABLE7, args, strFilter, whereArgs);
		return entriesUpdated;
	}
	
	// return all opened chats
	public Cursor getOpenedChats() {
		// Columns are 0 Email, 1 Name, 2 Network, 3 Network_Id, 4 Visibility, sorted by Name; null
		// when no chat is open.
		String sqlQuery = "select Email,Name,Network,Network_Id,Visibility from " +
    			DATABASE_TABLE7 + " order by Name ASC";
		String[] whereArgs = {};
        Cursor mCursor = db.rawQuery(sqlQuery,whereArgs);
        if (mCursor != null){
			if (mCursor.moveToFirst() && mCursor.getCount() > 0){
				
			}
			else
				mCursor = null;
		}
        return mCursor; 
	}
	
	// return if the opened chat exists in the database
	public boolean checkIfOpenedChatExists(String email) {
		// True when at least one opened-chat row carries this email.
		String sqlQuery = "select Email from " + DATABASE_TABLE7 + " where Email =?";
		String[] whereArgs = {email};
        Cursor mCursor = db.rawQuery(sqlQuery,whereArgs);
		if (mCursor != null){
        	if (mCursor.moveToFirst() && mCursor.getCount() > 0)
        		return true;
        	else
        		return false;
        }
        else
        	return false; 
	}
	
	// return visibility of opened chat
	public String getOpenedChatVisibility(String email) {
		String visibility = "";
		// Returns the stored visibility text, or "" when the chat is not open.
		String sqlQuery = "select Visibility from " + DATABASE_TABLE7 + " where Email =?";
		String[] whereArgs = {email};
        Cursor mCursor = db.rawQuery(sqlQuery,whereArgs);
		if (mCursor != null){
        	if (mCursor.moveToFirst() && mCursor.getCount() > 0){
        		visibility = mCursor.getString(0);
        	}
        }
        return visibility;
	}
	
	// delete all opened chats
	public int deleteAllOpenedChats(){
		myLog(tag, 0, "deleteAllOpenedChats");
		// The condition "1" is true for every row, so this removes them all, the same effect as
		// the null clause in deleteAllLogs.
		int entriesDeleted = db.delete(DATABASE_TABLE7, "1", null);
		return entriesDeleted;
	}
	
	// Check if a specific column exists in a table
	private static boolean existsColumnInTable(SQLiteDatabase inDatabase, String inTable, String columnToCheck) {
        // Returns false both when the column is absent and when the query throws, for example on a
        // missing table; onUpgrade then issues the ALTER TABLE.
        boolean exists = false;
		try {
            //Query no rows, only the column names are needed
            Cursor mCursor = inDatabase.rawQuery( "SELECT * FROM " + inTable + " LIMIT 0", null );
            //getColumnIndex gives us the index (0 to ...) of the column - otherwise we get a -1
            if (mCursor.getColumnIndex(columnToCheck) != -1)
                exists = true;
            mCursor.close();
        } catch (Exception Exp) {
            //Something went wrong. Missing the database table?
            myLog(tag, 0, "existsColumnInTable, When checking whether a column exists in the table, an error occurred: " + Exp.getMessage());
        }
		// A true result needs the query to succeed and the column name to be found in the cursor.
		return exists;
    }
	
	/*****************************************************************************************************
	/**************Below is a section for database queries related to our MapZones**********************
	/*****************************************************************************************************
	//*******************************************************************************************/
	
	// add a mapZone
	public long addMapZone(String email, String nickname, String domain, String zoneName, 
			String type, String coordinates, String radius) {
		myLog(tag, 0, "addMapZone");
		// Within_Range starts as "no"; updateMapZoneLastSeen later sets "yes", which
		// getMapZoneWhereContactWasLastSeen looks for.
		ContentValues initialValues = new ContentValues();
		initialValues.put("Email", email);
		initialValues.put("Nickname", nickname);
		initialValues.put("Domain", domain);
		initialValues.put("Zone_Name", zoneName);
		initialValues.put("Type", type);
		// Coordinates must be "lat,lon" and radius an integer string, because checkIfZoneOverlaps
		// parses both.
		initialValues.put("Coordinates", coordinates);
		initialValues.put("Radius", radius);
		initialValues.put("Within_Range", "no");
		return db.insert(DATABASE_TABLE8, null, initialValues);
	}
	
	// delete a MapZone
	public int deleteMapZone(String email, String zoneName) {
		myLog(tag, 0, "deleteMapZone");
		// A zone is identified by the contact's email together with its name.
		String strFilter = "Email = ? and Zone_Name = ?";
		String[] whereArgs = {email,zoneName};
		int entriesDeleted =  db.delete(DATABASE_TABLE8, strFilter, whereArgs);
		return entriesDeleted;
	}
	
	// delete all zones of a contact
	public int deleteContactZones(String email) {
		myLog(tag, 0, "deleteContactZones");
		// Removes every zone of this contact, whatever its type.
		String strFilter = "Email = ?";
		String[] whereArgs = {email};
		int entriesDeleted =  db.delete(DATABASE_TABLE8, strFilter, whereArgs);
		return entriesDeleted;
	}
	
	// delete all zones belonging to a specific domain
	public int deleteDomainZones(String domain) {
		myLog(tag, 0, "deleteContactZones");
		// Matches Domain by substring; unlike deleteDomainChats the plus sign is not removed, so a
		// "+" in the argument must also be in the stored value.
		String strFilter = "Domain like ?";
		String[] whereArgs = {"%" + domain + "%"};
		int entriesDeleted =  db.delete(DATABASE_TABLE8, strFilter, whereArgs);
		return entriesDeleted;
	}
	
	// update an MapZones's name
	public int updateMapZoneName(String email, String oldZoneName, String newZoneName) {
		myLog(tag, 0, "updateMapZoneName, oldZoneName = " + oldZoneName + ", newZoneName = " + newZoneName);
		// Renames one contact's zone; rows of other contacts at the same coordinates keep their
		// name, unlike updateZoneEntriesName.
		String strFilter = "Email = ? and Zone_Name = ?";
		String[] whereArgs = {email,oldZoneName};
		ContentValues args = new ContentValues();
		args.put("Zone_Name", newZoneName);
		int entriesUpdated = db.update(DATABASE_TABLE8, args, strFilter, whereArgs);
		return entriesUpdated;
	}
	
	// update an MapZone's coordinates
	public int updateMapZoneCoordinates(String email, String zoneName, String newZoneCoordinates) {
		myLog(tag, 0, "updateMapZoneCoordinates");
		// Changes the center of this contact's zone only.
		String strFilter = "Email = ? and Zone_Name = ?";
		String[] whereArgs = {email,zoneName};
		ContentValues args = new ContentValues();
		args.put("Coordinates", newZoneCoordinates);
		int entriesUpdated = db.update(DATABASE_TABLE8, args, strFilter, whereArgs);
		return entriesUpdated;
	}
	
	// update an MapZone's radius
	public int updateMapZoneRadius(String email, String zoneName, String newZoneRadius) {
		myLog(tag, 0, "updateMapZoneRadius");
		// Changes the radius of this contact's zone only.
		String strFilter = "Email = ? and Zone_Name = ?";
		String[] whereArgs = {email,zoneName};
		ContentValues args = new ContentValues();
		args.put("Radius", newZoneRadius);
		int entriesUpdated = db.update(DATABASE_TABLE8, args, strFilter, whereArgs);
		return entriesUpdated;
	}
	
	// mark whether a Contact is within range of a MapZone
	public int updateMapZoneLastSeen(String email, String zoneName, String zoneUpdate) {
		myLog(tag, 0, "updateMapZoneLastSeen, email = " + email + ", zoneName = " + zoneName +
				", zoneUpdate = " + zoneUpdate);
		// zoneUpdate is the Within_Range text, "yes" or "no" in the values this adapter reads and
		// writes.
		String strFilter2 = "Email = ? and Zone_Name = ?";
		String[] whereArgs2 = {email,zoneName};
		ContentValues args2 = new ContentValues();
		args2.put("Within_Range", zoneUpdate);
		int entriesUpdated = db.update(DATABASE_TABLE8, args2, strFilter2, whereArgs2);
		return entriesUpdated;
	}
	
	// return zone where Contact was last seen
	public String getMapZoneWhereContactWasLastSeen(String email) {
		myLog(tag, 0, "getMapZoneWhereContactWasLastSeen");
		// If several zones of the contact are marked "yes", the first row SQLite returns wins; ""
		// means none.
		String sqlQuery = "select Zone_Name from " + DATABASE_TABLE8 + " where Email =? and Within_Range=?";
		String[] whereArgs = {email,"yes"};
        Cursor mCursor = db.rawQuery(sqlQuery,whereArgs);
        if (mCursor != null){
			if (mCursor.moveToFirst() && mCursor.getCount() > 0){
				return mCursor.getString(0);
			}
		}
        return ""; 
	}
	
	// check if Zone Name exists
	public boolean zoneNameExists(String email, String zoneName) {
		myLog(tag, 0, "zoneNameExists");
		// True when the contact already has a zone with this exact name.
		String sqlQuery = "select Zone_Name from " + DATABASE_TABLE8 + " where Email =? and Zone_Name=?";
		String[] whereArgs = {email,zoneName};
        Cursor mCursor = db.rawQuery(sqlQuery,whereArgs);
		if (mCursor != null){
        	if (mCursor.moveToFirst() && mCursor.getCount() > 0){
        		return true;
        	}
        	else
        		return false;
        }
        return false; 
	}
	
	// return all zones
	public Cursor getAllZones(String email, String zoneType) {
		myLog(tag, 0, "getAllZones");
		// Columns are 0 Zone_Name, 1 Type, 2 Coordinates, 3 Radius, 4 Email; null when the contact
		// has no zone of that type.
		String sqlQuery = "select Zone_Name, Type, Coordinates, Radius, Email from " + DATABASE_TABLE8 + " where Email =? and Type=?";
		String[] whereArgs = {email,zoneType};
        Cursor mCursor = db.rawQuery(sqlQuery,whereArgs);
		if (mCursor != null){
        	if (mCursor.moveToFirst()){
        	}
        	else
        		mCursor = null;
        }
        return mCursor; 
	}
	
	// check whether MapZones exist
	public boolean mapZonesExist() { 
		myLog(tag, 0, "mapZonesExist");
		// count(*) always returns one row, so the test reads its value instead of the cursor's row
		// count.
		String sqlQuery = "select count(*) from " + DATABASE_TABLE8;
		String[] whereArgs = {};
        Cursor mCursor = db.rawQuery(sqlQuery,whereArgs);
		if (mCursor != null){
        	if (mCursor.moveToFirst() && mCursor.getInt(0) > 0)
        		return true;
        	else
        		return false;
        }
        else
        	return false;
	}
	
	// check whether a close contact has MapZones 
	public boolean closeContactHasMapZones(String email) { 
		myLog(tag, 0, "closeContactHasMapZones, email = " + email);
		// True when any zone row carries this email.
		String sqlQuery = "select Zone_Name from " + DATABASE_TABLE8 + " where Email=?";
		String[] whereArgs = {email};
        Cursor mCursor = db.rawQuery(sqlQuery,whereArgs);
		if (mCursor != null){
        	if (mCursor.moveToFirst() && mCursor.getCount() > 0)
        		return true;
        	else
        		return false;
        }
        else
        	return false;
	}
	
	// return MapZone
	public Cursor getZone(String zoneName, String email) {
		myLog(tag, 0, "getZone");
		// The parameters come zone name first, but the placeholders need the email first, hence
		// the reversed array; select * yields _id, Email, Nickname, Domain, Zone_Name, Type,
		// Coordinates, Radius, Within_Range.
		String sqlQuery = "select * from " + DATABASE_TABLE8 + " where Email =? and Zone_Name=?";
		String[] whereArgs = {email,zoneName};
        Cursor mCursor = db.rawQuery(sqlQuery,whereArgs);
		if (mCursor != null){
        	if (mCursor.moveToFirst()){
        	}
        	else
        		mCursor = null;
        }
        return mCursor; 
	}
	
	// return MapZone Radius
	public String getZoneRadius(String zoneName, String email) {
		myLog(tag, 0, "getZoneRadius");
		String radius = "";
		// Returns the radius text of the first matching zone, or "" when none.
		String sqlQuery = "select Radius from " + DATABASE_TABLE8 + " where Email =? and Zone_Name=?";
		String[] whereArgs = {email,zoneName};
        Cursor mCursor = db.rawQuery(sqlQuery,whereArgs);
		if (mCursor != null){
        	if (mCursor.moveToFirst())
        		radius = mCursor.getString(0);
        }
        return radius; 
	}
	
	// return MapZone Coordinates
	public String getZoneCoordinates(String zoneName, String email) {
		myLog(tag, 0, "getZoneCoordinates");
		String coordinates = "";
		// Returns the "lat,lon" text of the first matching zone, or "".
		String sqlQuery = "select Coordinates from " + DATABASE_TABLE8 + " where Email =? and Zone_Name=?";
		String[] whereArgs = {email,zoneName};
        Cursor mCursor = db.rawQuery(sqlQuery,whereArgs);
		if (mCursor != null){
        	if (mCursor.moveToFirst())
        		coordinates = mCursor.getString(0);
        }
        return coordinates; 
	}
	
	// return the emails of all contacts that have MapZones
	public String [] getAllCloseContactsWithZones() {
		myLog(tag, 0, "getAllCloseContactsWithZones");
		// Each email appears once however many zones it owns; an empty table returns null rather
		// than an empty array.
		String sqlQuery = "select distinct Email from " + DATABASE_TABLE8;
		String[] whereArgs = {};
		Cursor mCursor = db.rawQuery(sqlQuery,whereArgs);
		String [] emails = null;
		if (mCursor != null){
			if (mCursor.moveToFirst()){
        		emails = new String[mCursor.getCount()];
        		for (int i = 0; i < mCursor.getCount(); i++){
        			emails[i] = mCursor.getString(0);
        			mCursor.moveToNext();
        		}
        	}
        }
        return emails; 
	}
	
	// return Contact's Zone Data
	public Cursor getCloseContactZoneData(String email) {
		myLog(tag, 0, "getCloseContactZoneData");
		// Columns are 0 Zone_Name, 1 Nickname, 2 Type, 3 Coordinates, 4 Radius, 5 Domain; null
		// when the contact has no zones.
		String sqlQuery = "select Zone_Name,Nickname,Type,Coordinates,Radius,Domain from " + DATABASE_TABLE8 + " where Email =?";
		String[] whereArgs = {email};
        Cursor mCursor = db.rawQuery(sqlQuery,whereArgs);
		if (mCursor != null){
        	if (mCursor.moveToFirst()){
        	}
        	else
        		mCursor = null;
        }
        return mCursor; 
	}
	
	
	// return zones of the given type that the contact does not have yet
	public Cursor getPossibleZonesForCloseContact(String email, String zoneType) {
		myLog(tag, 0, "getPossibleZonesForCloseContact");
		// Takes every zone of the type, across all contacts, whose Coordinates this contact does
		// not already use for that type. If contact A has "Home" at "1,2" and contact B has
		// "Office" at "3,4", both of type T, asking for A and T returns only Office. Nickname is
		// in the distinct list, so one zone owned by two differently named contacts appears twice.
		String sqlQuery = "select distinct Zone_Name,Nickname,Type,Coordinates,Radius from (select distinct * from " + DATABASE_TABLE8 +
				" where Type=?" + ") where Coordinates not in (select Coordinates from " + DATABASE_TABLE8 +
				" where Email=? and Type=?)";
		// The type fills the inner filter, then the email and type fill the exclusion subquery,
		// matching placeholder order.
		String[] whereArgs = {zoneType,email,zoneType};
        Cursor mCursor = db.rawQuery(sqlQuery,whereArgs);
		if (mCursor != null){
        	if (mCursor.moveToFirst()){
        	}
        	else
        		mCursor = null;
        }
        return mCursor; 
	}
	
	// update the Radius of all MapZones with the given Coordinates
	public int updateZoneEntriesRadius(String zoneCenter, String newRadius) {
		myLog(tag, 0, "updateZoneEntriesRadius, zoneCenter = " + zoneCenter + ", newRadius = " + newRadius);
		// Zones shared by several contacts are stored as one row per contact with equal
		// Coordinates, so matching on the center updates all copies; for example three contacts
		// sharing "1,2" yield a count of 3.
		String strFilter2 = "Coordinates = ?";
		String[] whereArgs2 = {zoneCenter};
		ContentValues args2 = new ContentValues();
		args2.put("Radius", newRadius);
		int entriesUpdated = db.update(DATABASE_TABLE8, args2, strFilter2, whereArgs2);
		return entriesUpdated;
	}
	
	// update the Name of all MapZones with the given Coordinates
	public int updateZoneEntriesName(String zoneCenter, String newName) {
		myLog(tag, 0, "updateZoneEntriesName, zoneCenter = " + zoneCenter + ", newName = " + newName);
		// Renames every row at this center across all contacts, keeping shared copies in step.
		String strFilter2 = "Coordinates = ?";
		String[] whereArgs2 = {zoneCenter};
		ContentValues args2 = new ContentValues();
		args2.put("Zone_Name", newName);
		int entriesUpdated = db.update(DATABASE_TABLE8, args2, strFilter2, whereArgs2);
		return entriesUpdated;
	}
	
	// update the Zone Center of all MapZones with the given Coordinates
	public int updateZoneEntriesCenter(String zoneCenter, String newZoneCenter) {
		myLog(tag, 0, "updateZoneEntriesCenter, zoneCenter = " + zoneCenter + ", newZoneCenter = " + newZoneCenter);
		// Moves every copy of the zone; afterwards the rows are found by the new center string,
		// not the old one.
		String strFilter2 = "Coordinates = ?";
		String[] whereArgs2 = {zoneCenter};
		ContentValues args2 = new ContentValues();
		args2.put("Coordinates", newZoneCenter);
		int entriesUpdated = db.update(DATABASE_TABLE8, args2, strFilter2, whereArgs2);
		return entriesUpdated;
	}
	
	// check if the new MapZone overlaps with another MapZone
	public String checkIfZoneOverlaps(String email, LatLng newZoneCenter, String zoneRadius, String newZoneName) {
		myLog(tag, 0, "checkIfZoneOverlaps, email = " + email + ", newZoneCenter = " + newZoneCenter +
				", zoneRadius = " + zoneRadius + ", newZoneName = " + newZoneName);
		String overlappingZones = "";
		// Reads every zone of this contact, of every type, for comparison against the proposed
		// zone.
		String sqlQuery = "select Zone_Name,Coordinates,Radius from " + DATABASE_TABLE8 + " where Email =?";
		String[] whereArgs = {email};
        Cursor mCursor = db.rawQuery(sqlQuery,whereArgs);
        
		// One Location object is reused for each stored zone, its latitude and longitude reset on
		// every row.
		Location tmpCurrentZoneLocation = new Location("current zone location");
		Location newZoneLocation = new Location("new zone location");
		newZoneLocation.setLatitude(newZoneCenter.latitude);
		newZoneLocation.setLongitude(newZoneCenter.longitude);
		// The radius string is parsed once; a non-numeric value makes Integer.valueOf throw
		// NumberFormatException before any row is read.
		int newZoneRadius = Integer.valueOf(zoneRadius);
		
		if (mCursor != null){
			int currentZoneRadius = 0;
        	if (mCursor.moveToFirst()){
	        	do{
	        		String tmpCurrentZoneName = mCursor.getString(0);
	        		// A stored zone with the same name is skipped, so editing a zone does not
	        		// report it as overlapping itself.
	        		if (!tmpCurrentZoneName.equals(newZoneName)){
		        		// The stored text is split at the comma into latitude then longitude;
		        		// "1.5,2.5" gives 1.5 and 2.5.
		        		String[] tmpCurrentZoneCoordinates = mCursor.getString(1).split(","); 
		        		tmpCurrentZoneLocation.setLatitude(Double.valueOf(tmpCurrentZoneCoordinates[0]));
		        		tmpCurrentZoneLocation.setLongitude(Double.valueOf(tmpCurrentZoneCoordinates[1]));
		        		currentZoneRadius = Integer.valueOf(mCursor.getString(2));
		        		// Circles overlap when the distance between centers in meters is below the
		        		// sum of radii: radii 100 and 200 overlap at 250 m but not at 300 m.
		        		if (newZoneLocation.distanceTo(tmpCurrentZoneLocation) < currentZoneRadius + newZoneRadius){
		        			// Names are joined with ", ", so two overlaps give "A, B".
		        			if (overlappingZones.length() > 0)
		        				overlappingZones = overlappingZones + ", ";
		        			overlappingZones = overlappingZones + tmpCurrentZoneName;
		        		}
	        		}
	        	}while (mCursor.moveToNext());
        	}
        }
        // An empty string means no other zone of this contact overlaps.
        return overlappingZones; 
	}
	
	// update zone type
	public int updateMapZoneType(String email, String zoneName, String newZoneType) {
		myLog(tag, 0, "updateMapZoneType");
		// Changes the type of one contact's zone found by name.
		String strFilter = "Email = ? and Zone_Name = ?";
		String[] whereArgs = {email,zoneName};
		ContentValues args = new ContentValues();
		args.put("Type", newZoneType);
		int entriesUpdated = db.update(DATABASE_TABLE8, args, strFilter, whereArgs);
		return entriesUpdated;
	}
	
	/*****************************************************************************************************
	/**************Below is a section for database queries related to our Recordings********************
	/*****************************************************************************************************
	//*******************************************************************************************/
	
	// add a recording
	public long addRecording(String email, String nickname, String domain, String timestamp, 
			String location, String accuracy, String date) {
		myLog(tag, 0, "addRecording");
		// All values are stored as text; Date must contain "<year>/<month>" for
		// contactHasRecordsInMonth to find it.
		ContentValues initialValues = new ContentValues();
		initialValues.put("Email", email);
		initialValues.put("Nickname", nickname);
		initialValues.put("Domain", domain);
		initialValues.put("Timestamp", timestamp);
		initialValues.put("Location", location);
		initialValues.put("Accuracy", accuracy);
		initialValues.put("Date", date);
		return db.insert(DATABASE_TABLE9, null, initialValues);
	}
	
	// delete all recordings of a contact
	public int deleteContactRecordings(String email) {
		myLog(tag, 0, "deleteContactRecordings");
		// Removes every recording of this contact across all dates.
		String strFilter = "Email = ?";
		String[] whereArgs = {email};
		int entriesDeleted =  db.delete(DATABASE_TABLE9, strFilter, whereArgs);
		return entriesDeleted;
	}
	
	// delete all records of a specific user, on a specific date
	public int deleteContactDateRecordings(String email, String date) {
		myLog(tag, 0, "deleteContactDateRecordings");
		// Date must equal the stored text exactly.
		String strFilter = "Email = ? and Date=?";
		String[] whereArgs = {email,date};
		int entriesDeleted =  db.delete(DATABASE_TABLE9, strFilter, whereArgs);
		return entriesDeleted;
	}
	
	// delete all recordings belonging to a specific domain
	public int deleteDomainRecordings(String domain) {
		myLog(tag, 0, "deleteDomainRecordings");
		// Matches Domain by substring with no plus-sign stripping, as deleteDomainZones does.
		String strFilter = "Domain like ?";
		String[] whereArgs = {"%" + domain + "%"};
		int entriesDeleted =  db.delete(DATABASE_TABLE9, strFilter, whereArgs);
		return entriesDeleted;
	}
	
	// return Contact's Recordings Data
	public Cursor getCloseContactRecordingsData(String email) {
		myLog(tag, 0, "getCloseContactRecordingsData");
		// Timestamp is a text column, so the descending order compares the stored text; columns
		// are 0 Timestamp, 1 Location, and null means none.
		String sqlQuery = "select Timestamp,Location from " + DATABASE_TABLE9 + " where Email =? order by Timestamp DESC";
		String[] whereArgs = {email};
        Cursor mCursor = db.rawQuery(sqlQuery,whereArgs);
		if (mCursor != null){
        	if (mCursor.moveToFirst()){
        	}
        	else
        		mCursor = null;
        }
        return mCursor; 
	}

	// check if recordings are enabled
	public boolean checkIfRecordingsAreEnabled() { 
		boolean isRecordingsEnabled = false;
		myLog(tag, 0, "checkIfRecordingsAreEnabled");
		// Reads MyCloseContacts, not Recordings; any contact with a positive Recording value makes
		// the result true.
		String sqlQuery = "select Recording,Nickname from " + DATABASE_TABLE4;
		String[] whereArgs = {};
        Cursor mCursor = db.rawQuery(sqlQuery,whereArgs);
        if (mCursor != null){
        	if (mCursor.moveToFirst()){
	        	do{
	        		String recStatus = mCursor.getString(0);
	        		// "1" parses to 1 and gives true, "0" gives 0 and continues; a non-numeric
	        		// value makes Integer.valueOf throw NumberFormatException.
	        		if (Integer.valueOf(recStatus) > 0){
	        			isRecordingsEnabled = true;
	        			break;
	        		}
	        	}while (mCursor.moveToNext());
        	}
        }
        return isRecordingsEnabled; 
	}
	
	// check if a Close Contact is already recorded
	public boolean checkIfCloseContactIsRecorded(String email){
		myLog(tag, 0, "checkIfCloseContactIsRecorded");
		// Only the first matching row is examined; an unknown email gives false.
		String sqlQuery = "select Recording from " + DATABASE_TABLE4 + " where " + CONTACT_EMAIL + "=?";
		String[] whereArgs = {email};
		Cursor mCursor = db.rawQuery(sqlQuery,whereArgs);
		if (mCursor != null){
        	if (mCursor.moveToFirst()){
        		// Any Recording value above zero counts as recorded, while
        		// getCloseContactRecordings selects only the exact text "1".
        		if (Integer.valueOf(mCursor.getString(0)) > 0)
        			return true;
        		else
        			return false;
        	}
        	else
        		return false;
        }
        else
        	return false;
	}
	
	// check if a close contact has recordings
	public boolean checkIfCloseContactHasRecordings(String email){
		myLog(tag, 0, "checkIfCloseContactHasRecordings");
		// True when the contact has at least one row in Recordings.
		String sqlQuery = "select Timestamp from " + DATABASE_TABLE9 + " where Email=?";
		String[] whereArgs = {email};
        Cursor mCursor = db.rawQuery(sqlQuery,whereArgs);
		if (mCursor != null){
        	if (mCursor.moveToFirst())
        		return true;
        	else
        		return false;
        }
        else
        	return false; 
	}
	
	// return the close contacts that are being recorded
	public Cursor getCloseContactRecordings() { 
		myLog(tag, 0, "getCloseContactRecordings");
		// Only rows whose Recording text is exactly "1" are returned; columns are 0 Contact_Email,
		// 1 Nickname, 2 Domain_Name, 3 Contact_Id, 4 Photo.
		String sqlQuery = "select Contact_Email,Nickname,Domain_Name,Contact_Id, Photo from " +
			DATABASE_TABLE4 + " where Recording = ?";
		String[] whereArgs = {"1"};
        Cursor mCursor = db.rawQuery(sqlQuery,whereArgs);
        if (mCursor != null){
			if (mCursor.moveToFirst() && mCursor.getCount() > 0){
				
			}
			else
				mCursor = null;
		}
        return mCursor; 
	}
	
	// return Contact's Recordings Dates
	public String[] getAllCloseContactRecordingDates(String email) { 
		myLog(tag, 0, "getAllCloseContactRecordingDates");
		// Each date appears once, in descending text order; no recordings give null rather than an
		// empty array.
		String sqlQuery = "select distinct Date from " + DATABASE_TABLE9 + " where Email=? order by Date DESC";
		String[] whereArgs = {email};
        Cursor mCursor = db.rawQuery(sqlQuery,whereArgs);
        String [] dates = null;
        if (mCursor != null){
        	if (mCursor.moveToFirst()){
        		dates = new String[mCursor.getCount()];
        		for (int i = 0; i < mCursor.getCount(); i++){
        			dates[i] = mCursor.getString(0);
        			mCursor.moveToNext();
        		}
        	}
        }
        return dates; 
	}
	
	// return a day's recordings
	public Cursor getDayRecordings(String email, String date) { 
		myLog(tag, 0, "getDayRecordings");
		// Columns are 0 Timestamp, 1 Location, 2 Accuracy, in no set order; null when the day has
		// no recordings.
		String sqlQuery = "select Timestamp,Location,Accuracy from " + DATABASE_TABLE9 +
				" where Email=? and Date=?";
		String[] whereArgs = {email,date};
        Cursor mCursor = db.rawQuery(sqlQuery,whereArgs);
        if (mCursor != null){
			if (mCursor.moveToFirst() && mCursor.getCount() > 0){
				
			}
			else
				mCursor = null;
		}
        return mCursor;
	}
	
	// check if contact has records in a specific month of a year
	public boolean contactHasRecordsInMonth(String email, String month, String year) {
		myLog(tag, 0, "contactHasRecordsInMonth");
		String sqlQuery = "select Timestamp from " + DATABASE_TABLE9 +
				" where Email=? and Date like ?";
		// The pattern is the year and month around a slash inside % signs, so year y and month m
		// give "%y/m%", matched anywhere in Date.
		String[] whereArgs = {email,"%" + year + "/" + month + "%"};
        Cursor mCursor = db.rawQuery(sqlQuery,whereArgs);
        if (mCursor != null){
			if (mCursor.moveToFirst()){
				return true;
			}
			else
				return false;
		}
        else
        	return false;
	}
	
	/*****************************************************************************************************
	/**************Below is a section for database queries related to our Logs**********************
	/*****************************************************************************************************
	//*******************************************************************************************/
	// logging hook, does nothing
    public static void myLog(String tag, int level, String text) {
    }
    
    // add a new log
  	public long addNewLog(String logType, String email, String nickname, String domain, String domainId, long timestamp, String message, String seen) {
  		myLog(tag, 0, "addNewLog");
  		// Seen is a text flag; getLogsNumNotSeen counts rows whose value is exactly "no".
  		ContentValues initialValues = new ContentValues();
  		initialValues.put("Log_Type", logType);
  		initialValues.put("Email", email);
  		initialValues.put("Nickname", nickname);
  		initialValues.put("Domain", domain);
  		initialValues.put("Domain_Id", domainId);
  		// The long goes into the integer Timestamp column, which orders the log lists and
  		// identifies a log in updateLogStatus and deleteLog.
  		initialValues.put("Timestamp", timestamp);
  		initialValues.put("Message", message);
  		initialValues.put("Seen", seen);
  		return db.insert(DATABASE_TABLE10, null, initialValues);
  	}
  	
  	// Return all logs of specific type
	public Cursor getLogType(String logType) {
		myLog(tag, 0, "getLogType");
		// Rows of this type come in no set order; the column order is Log_Type, Email, Nickname,
		// Domain, Domain_Id, Timestamp, Message, Seen, and null means none.
		String sqlQuery = "select Log_Type,Email,Nickname,Domain,Domain_Id,Timestamp,Message,Seen from " + DATABASE_TABLE10 +" where Log_Type=?";
		String[] whereArgs = {logType};
        Cursor mCursor = db.rawQuery(sqlQuery,whereArgs);
        if (mCursor != null){
			if (mCursor.moveToFirst() && mCursor.getCount() > 0){
				
			}
			else
				mCursor = null;
		}
        return mCursor; 
	}
  	
  	// Return all logs of specific type for a contact
	public Cursor getLogTypeOfContact(String logType, String email) {
		myLog(tag, 0, "getLogType");
		// Same columns as getLogType, limited to one contact and sorted newest first.
		String sqlQuery = "select Log_Type,Email,Nickname,Domain,Domain_Id,Timestamp,Message,Seen from " + DATABASE_TABLE10 +" where Log_Type=? and Email=? order by Timestamp DESC";
		String[] whereArgs = {logType,email};
        Cursor mCursor = db.rawQuery(sqlQuery,whereArgs);
        if (mCursor != null){
			if (mCursor.moveToFirst() && mCursor.getCount() > 0){
				
			}
			else
				mCursor = null;
		}
        return mCursor; 
	}
	
	// return all logs
	public Cursor getLogs() {
		myLog(tag, 0, "getLogs");
		// Every log, newest first; null when the table is empty.
		String sqlQuery = "select Log_Type,Email,Nickname,Domain,Domain_Id,Timestamp,Message,Seen from " + DATABASE_TABLE10 +" order by Timestamp DESC";
		String[] whereArgs = {};
        Cursor mCursor = db.rawQuery(sqlQuery,whereArgs);
        if (mCursor != null){
			if (mCursor.moveToFirst() && mCursor.getCount() > 0){
				
			}
			else
				mCursor = null;
		}
        return mCursor; 
	}
	
	// return number of logs not yet seen
	public int getLogsNumNotSeen() {
		int logsCount = 0;
		myLog(tag, 0, "getLogsNumNotSeen");
		// The count comes from the cursor's row count, so 0 covers both no logs and all logs seen.
		String sqlQuery = "select Log_Type,Email,Nickname,Domain,Domain_Id,Timestamp,Message,Seen from " + DATABASE_TABLE10 +" where Seen=?";
		String[] whereArgs = {"no"};
        Cursor mCursor = db.rawQuery(sqlQuery,whereArgs);
        if (mCursor != null){
			if (mCursor.moveToFirst() && mCursor.getCount() > 0){
				logsCount = mCursor.getCount();
			}
		}
        return logsCount; 
	}
	
	// update the seen status of a log
	public int updateLogStatus(String email,long timestamp, String type, String newStatus) {
		myLog(tag, 0, "updateLogStatus");
		// A log is identified by email, timestamp and type together, so logs sharing all three are
		// updated together.
		String strFilter = "Email = ? and Timestamp = ? and Log_Type=?";
		// The timestamp is bound as text, but the Timestamp column's integer affinity makes SQLite
		// compare it as a number, so 1000 matches a stored 1000.
		String[] whereArgs = {email,String.valueOf(timestamp),type};
		ContentValues args = new ContentValues();
		args.put("Seen", newStatus);
		int entriesUpdated = db.update(DATABASE_TABLE10, args, strFilter, whereArgs);
		return entriesUpdated;
	}
	
	// delete log 
	public int deleteLog(String email,long timestamp, String type) {
		myLog(tag, 0, "deleteLog");
		// Uses the same three-part key as updateLogStatus and returns how many rows went.
		String strFilter = "Email = ? and Timestamp = ? and Log_Type=?";
		String[] whereArgs = {email,String.valueOf(timestamp),type};
		int entriesDeleted =  db.delete(DATABASE_TABLE10, strFilter, whereArgs);
		return entriesDeleted;
	}
	
	// delete all logs
	public int deleteAllLogs(){
		myLog(tag, 0, "deleteAllLogs");
		// A null where clause removes every log and returns the count.
		int entriesDeleted = db.delete(DATABASE_TABLE10, null, null);
		return entriesDeleted;
	}
	
  	// Return the users that have logs
	public Cursor getAvailableActivityForUsers() {
		myLog(tag, 0, "getAvailableActivityForUsers");
		// One row per distinct email and nickname pair, so a user logged under two nicknames
		// appears twice.
		String sqlQuery = "SELECT Email,Nickname FROM " + DATABASE_TABLE10 + " GROUP BY Email,Nickname";
		String[] whereArgs = {};
        Cursor mCursor = db.rawQuery(sqlQuery,whereArgs);
        if (mCursor != null){
			if (mCursor.moveToFirst() && mCursor.getCount() > 0){
				
			}
			else
				mCursor = null;
		}
        return mCursor; 
	}
	
	
  	// Return all logs of a user
	public Cursor getLogsForUser(String email) {
		myLog(tag, 0, "getLogsForUser");
		// Every log of this user, newest first, with the same columns as getLogs.
		String sqlQuery = "select Log_Type,Email,Nickname,Domain,Domain_Id,Timestamp,Message,Seen from " + DATABASE_TABLE10 +" where Email=? order by Timestamp DESC";
		String[] whereArgs = {email};
        Cursor mCursor = db.rawQuery(sqlQuery,whereArgs);
        if (mCursor != null){
			if (mCursor.moveToFirst() && mCursor.getCount() > 0){
				
			}
			else
				mCursor = null;
		}
        return mCursor; 
	}
	
  	// Return the distinct log types of a user
	public String[] getAvailableLogTypesOfUser(String email) {
		myLog(tag, 0, "getLogsForUser");
		// Each type appears once; the array is sized from the row count, and a user with no logs
		// gives null.
		String sqlQuery = "select DISTINCT (Log_Type) from " + DATABASE_TABLE10 + " where Email=? ";
		String[] whereArgs = {email};
        Cursor mCursor = db.rawQuery(sqlQuery,whereArgs);
        String [] logTypes = null;
        if (mCursor != null){
        	if (mCursor.moveToFirst()){
        		logTypes = new String[mCursor.getCount()];
        		for (int i = 0; i < mCursor.getCount(); i++){
        			logTypes[i] = mCursor.getString(0);
        			mCursor.moveToNext();
        		}
        	}
        }
        return logTypes; 
	}
}
