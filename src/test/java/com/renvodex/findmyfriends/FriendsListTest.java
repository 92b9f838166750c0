package com.renvodex.findmyfriends;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.graphics.Color;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class FriendsListTest {

	private FindMyFriendsMyFriendsList open(Intent extras) {
		RuntimeEnvironment.getApplication().getSharedPreferences("userSettings", 0).edit()
				.putString("currentUserEmail", "alex@example.com").putString("userName", "Alex").commit();
		ProviderInfo contacts = new ProviderInfo();
		contacts.authority = ContactsContract.AUTHORITY;
		Robolectric.buildContentProvider(PhoneContacts.class).create(contacts);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		for (String[] row : PhoneContacts.ROWS) {
			Shadows.shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
					.registerInputStreamSupplier(PhoneContacts.photo(row), () -> new ByteArrayInputStream(png.toByteArray()));
		}
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), FindMyFriendsMyFriendsList.class);
		if (extras != null) {
			intent.putExtras(extras);
		}
		FindMyFriendsMyFriendsList list = Robolectric.buildActivity(FindMyFriendsMyFriendsList.class, intent).setup().get();
		ShadowLooper.idleMainLooper();
		return list;
	}

	@Test
	public void listShowsTheCloseContactsAsCardsColouredByNetwork() {
		FindMyFriendsDBAdapter db = FindMyFriendsMainApplication.getDatabaseHelper();
		db.addCloseContactToDB("1000002", "maria@example.com", "Maria", "Facebook", "enabled", "", "", null);
		db.addCloseContactToDB("nikos@example.com", "nikos@example.com", "Nikos", "Email", "enabled", "", "", null);

		FindMyFriendsMyFriendsList list = open(null);
		RecyclerView rows = (RecyclerView) list.findViewById(R.id.friendListBodyBGContactsLayout);
		rows.measure(0, 0);
		rows.layout(0, 0, 1000, 2000);
		assertEquals(2, rows.getAdapter().getItemCount());
		assertEquals(View.GONE, list.findViewById(R.id.friendListOpenContactsHelp).getVisibility());
		CardView maria = (CardView) rows.getChildAt(0).findViewById(R.id.CONTACT_layout);
		assertEquals("Maria", ((TextView) rows.getChildAt(0).findViewById(R.id.CONTACT_name)).getText().toString());
		assertEquals(Color.parseColor("#3498DB"), maria.getCardBackgroundColor().getDefaultColor());
		CardView nikos = (CardView) rows.getChildAt(1).findViewById(R.id.CONTACT_layout);
		assertEquals(Color.parseColor("#45BF55"), nikos.getCardBackgroundColor().getDefaultColor());
	}

	@Test
	public void emptyListShowsTheHelpHint() {
		FindMyFriendsMyFriendsList list = open(null);
		TextView hint = (TextView) list.findViewById(R.id.friendListOpenContactsHelp);
		assertEquals(View.VISIBLE, hint.getVisibility());
		assertEquals(list.getString(R.string.en_mapViewHelpButton3), hint.getText().toString());
	}

	@Test
	public void typedEmailOfAUserIsSavedAndTheContactIsNotified() throws Exception {
		BackendServer backend = BackendServer.start();
		FindMyFriendsMyFriendsList list = open(null);
		register("maria@example.com", "Maria", "Email", "maria@example.com");

		typeEmail(list, "nobody@example.com");
		waitFor(() -> list.getString(R.string.en_emailIsNotCorrect).equals(list.toastText.getText().toString()));

		typeEmail(list, "maria@example.com");
		waitFor(() -> list.getString(R.string.en_mapViewNicknameTitle).equals(text(latest(), R.id.customDialogTitle)));
		((EditText) latest().findViewById(R.id.customDialogEditText)).setText("Maria");
		click(latest(), R.id.customDialogPositiveBtn);
		click(latest(), R.id.customDialogPositiveBtn);
		FindMyFriendsDBAdapter db = FindMyFriendsMainApplication.getDatabaseHelper();
		assertTrue(db.checkIfCloseContactExists("maria@example.com"));
		assertTrue(db.checkIfOpenedChatExists("maria@example.com"));
		assertEquals("Maria", list.myCloseContactsArrayList.get(0).getCContactName());
		waitFor(() -> list.getString(R.string.en_notificationSentSuccess).equals(list.toastText.getText().toString()));
		List<Map<String, String>> pushes = backend.takePushes("maria@example.com");
		assertEquals(1, pushes.size());
		assertEquals("friend_notification", pushes.get(0).get("action"));
		assertEquals("alex@example.com", pushes.get(0).get("email"));
	}

	@Test
	public void phoneContactUsingTheAppIsPickedFromTheListAndSaved() throws Exception {
		BackendServer.start();
		FindMyFriendsMyFriendsList list = open(null);
		register("maria@example.com", "Maria", "Email", "maria@example.com");

		list.closeContactsEmailContacts.performClick();
		click(latest(), R.id.customDialogNegativeBtn);
		waitFor(() -> latest() != null && latest().findViewById(R.id.customDialogListView) != null);
		pick(latest(), "Maria Example");
		waitFor(() -> list.getString(R.string.en_mapViewNicknameTitle).equals(text(latest(), R.id.customDialogTitle)));
		assertEquals("Maria Example", ((EditText) latest().findViewById(R.id.customDialogEditText)).getText().toString());
		click(latest(), R.id.customDialogPositiveBtn);
		assertTrue(FindMyFriendsMainApplication.getDatabaseHelper().checkIfCloseContactExists("maria@example.com"));
		assertEquals("Email", list.myCloseContactsArrayList.get(0).getCContactDomain());
	}

	@Test
	public void facebookFriendUsingTheAppIsPickedAfterLoginAndSaved() throws Exception {
		BackendServer.start();
		FindMyFriendsMyFriendsList list = open(null);
		register("maria@example.com", "Maria", "Facebook", "1000002");

		list.closeContactsFacebookContacts.performClick();
		waitFor(() -> latest() != null && latest().findViewById(R.id.customDialogListView) != null);
		pick(latest(), "Maria Example");
		waitFor(() -> list.getString(R.string.en_mapViewNicknameTitle).equals(text(latest(), R.id.customDialogTitle)));
		click(latest(), R.id.customDialogPositiveBtn);
		FindMyFriendsDBAdapter db = FindMyFriendsMainApplication.getDatabaseHelper();
		assertTrue(db.checkIfCloseContactExists("maria@example.com"));
		assertEquals("Facebook", db.getCloseContactDomain("maria@example.com"));
		assertEquals("1000001", list.userSettings.getString("facebookUserId", ""));
	}

	@Test
	public void googlePlusPersonUsingTheAppIsPickedAndSaved() throws Exception {
		BackendServer.start();
		RuntimeEnvironment.getApplication().getSharedPreferences("userSettings", 0).edit()
				.putString("googlePlusUserId", "1000001").commit();
		FindMyFriendsMyFriendsList list = open(null);
		register("nikos@example.com", "Nikos", "Google", "1000003");

		list.closeContactsGoogleContacts.performClick();
		waitFor(() -> latest() != null && latest().findViewById(R.id.customDialogListView) != null);
		pick(latest(), "Nikos Example");
		waitFor(() -> list.getString(R.string.en_mapViewNicknameTitle).equals(text(latest(), R.id.customDialogTitle)));
		click(latest(), R.id.customDialogPositiveBtn);
		FindMyFriendsDBAdapter db = FindMyFriendsMainApplication.getDatabaseHelper();
		assertTrue(db.checkIfCloseContactExists("nikos@example.com"));
		assertEquals("Google+", db.getCloseContactDomain("nikos@example.com"));
	}

	// Taps this contact's row in the picker, whose title counts the contacts that use the app.
	private static void pick(Dialog picker, String name) {
		assertTrue(text(picker, R.id.customDialogTitle).startsWith("1 "));
		ListView rows = (ListView) picker.findViewById(R.id.customDialogListView);
		for (int i = 0; i < rows.getAdapter().getCount(); i++) {
			if (rows.getAdapter().getItem(i).toString().trim().equals(name)) {
				rows.performItemClick(rows.getAdapter().getView(i, null, rows), i, 0);
				ShadowLooper.idleMainLooper();
				return;
			}
		}
		throw new AssertionError(name + " is not in the picker");
	}

	private static void typeEmail(FindMyFriendsMyFriendsList list, String email) {
		list.closeContactsEmailContacts.performClick();
		click(latest(), R.id.customDialogPositiveBtn);
		((EditText) latest().findViewById(R.id.customDialogEditText)).setText(email);
		click(latest(), R.id.customDialogPositiveBtn);
	}

	// Registers a user of the app with the backend, as that user's own app does.
	private static void register(String email, String name, String network, String id) throws Exception {
		EntityUtils.toString(FindMyFriendsMyFriendsList.mainHttpClientForWaypoints.execute(new HttpGet(
				"https://findmyfriends.example/findmyfriends/v1/upload_gcm_user_data.php?userEmail=" + email
						+ "&userName=" + name + "&network=" + network + "&userNetworkId=" + id)).getEntity());
	}

	private static Dialog latest() {
		return ShadowDialog.getLatestDialog();
	}

	private static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	private static void click(Dialog dialog, int id) {
		dialog.findViewById(id).performClick();
		ShadowLooper.idleMainLooper();
	}

	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
		}
		assertTrue(done.getAsBoolean());
	}

	// The phone's address book, the device's part: two contacts with an e-mail address each.
	public static class PhoneContacts extends ContentProvider {
		static final String[][] ROWS = {{"1", "Maria Example", "maria@example.com"}, {"2", "Eleni Example", "eleni@example.com"}};

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			boolean emails = uri.equals(Email.CONTENT_URI);
			MatrixCursor rows = new MatrixCursor(emails ? new String[] {Email.CONTACT_ID, Email.DATA, Email.DISPLAY_NAME,
					Email.PHOTO_URI} : new String[] {ContactsContract.Contacts._ID});
			for (String[] row : ROWS) {
				if (!emails) {
					rows.addRow(new Object[] {row[0]});
				} else if (row[0].equals(args[0])) {
					rows.addRow(new Object[] {row[0], row[2], row[1], photo(row)});
				}
			}
			return rows;
		}

		static Uri photo(String[] row) {
			return Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, row[0] + "/photo");
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}
}
