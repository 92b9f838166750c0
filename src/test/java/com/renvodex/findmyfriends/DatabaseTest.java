/*
 * Checks the app's SQLite database at file level under Robolectric. One test confirms the
 * application's helper opens it with all ten tables and round-trips a close contact. Another
 * confirms that opening over a version-9 file adds the blocked-contacts table. A third confirms
 * the backup agent registers the database file. Schema checks use a separate read-only connection
 * on the same file. The backup test reads the framework's private helper fields by reflection.
 */
package com.renvodex.findmyfriends;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.backup.BackupAgentHelper;
import android.app.backup.FileBackupHelper;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {

	@Test
	public void applicationOpensTheDatabaseWithItsTablesAndKeepsCloseContacts() {
		FindMyFriendsDBAdapter db = FindMyFriendsMainApplication.getDatabaseHelper();
		assertTrue(db.isOpen());

		// A second, read-only connection checks the schema independently of the adapter.
		File file = RuntimeEnvironment.getApplication().getDatabasePath("MyFriendsDB.db");
		SQLiteDatabase raw = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
		Cursor tables = raw.rawQuery("select count(*) from sqlite_master where type = 'table' and name in "
				+ "('MyFriends','MyPhoneFriends','MyWaypoints','MyCloseContacts','MyBlockedContacts','MyChats',"
				+ "'OpenedChats','MapZones','Recordings','MyLogs')", null);
		tables.moveToFirst();
		// All ten names must be tables; a missing or renamed one lowers the count below 10.
		assertEquals(10, tables.getInt(0));
		raw.close();

		db.addCloseContactToDB("id-1", "ann@example.com", "Ann", "Email", "enabled", "", "", null);
		assertTrue(db.checkIfCloseContactExists("ann@example.com"));
		Cursor c = db.findAllCloseContacts();
		assertEquals(1, c.getCount());
		// The cursor is read without moving, so findAllCloseContacts returns it already on its
		// first row; column 1 holds the name and column 4 the address.
		assertEquals("Ann", c.getString(1));
		assertEquals("ann@example.com", c.getString(4));

		// Deleting by the contact id, not the address, reports one removed row.
		assertEquals(1, db.deleteCloseContact("id-1"));
		assertFalse(db.checkIfCloseContactExists("ann@example.com"));
	}

	@Test
	public void anUpdateFromAVersionWithoutBlockedContactsAddsTheTable() {
		// The shared helper is closed first so the file can be deleted and recreated under it.
		FindMyFriendsMainApplication.getDatabaseHelper().close();
		File file = RuntimeEnvironment.getApplication().getDatabasePath("MyFriendsDB.db");
		SQLiteDatabase.deleteDatabase(file);
		SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
		// An empty file stamped version 9 makes the adapter's open take its upgrade path.
		old.setVersion(9);
		old.close();

		new FindMyFriendsDBAdapter(RuntimeEnvironment.getApplication()).open().close();
		SQLiteDatabase raw = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
		// The query fails if MyBlockedContacts or its Photo column is absent; zero rows means the
		// table was created empty.
		assertEquals(0, raw.rawQuery("select Photo from MyBlockedContacts", null).getCount());
		raw.close();
	}

	@Test
	public void backupAgentSavesTheDatabaseFileFromTheDatabaseFolder() throws Exception {
		FindMyFriendsDataBackUp agent = Robolectric.buildBackupAgent(FindMyFriendsDataBackUp.class).create().get();
		File dbFile = agent.getDatabasePath("MyFriendsDB.db");

		// BackupAgentHelper keeps its helpers in a private dispatcher map keyed by name; the one
		// under friendsDB is read from it.
		Field dispatcherField = BackupAgentHelper.class.getDeclaredField("mDispatcher");
		dispatcherField.setAccessible(true);
		Object dispatcher = dispatcherField.get(agent);
		Field helpersField = dispatcher.getClass().getDeclaredField("mHelpers");
		helpersField.setAccessible(true);
		Object helper = ((Map<?, ?>) helpersField.get(dispatcher)).get("friendsDB");
		assertTrue(helper instanceof FileBackupHelper);

		Field dirField = FileBackupHelper.class.getDeclaredField("mFilesDir");
		dirField.setAccessible(true);
		Field filesField = FileBackupHelper.class.getDeclaredField("mFiles");
		filesField.setAccessible(true);
		String[] files = (String[]) filesField.get(helper);
		// The helper's base folder joined with its first file name must equal the agent's database
		// path, so the backup entry points into the database folder.
		assertEquals(dbFile, new File((File) dirField.get(helper), files[0]));
	}
}
