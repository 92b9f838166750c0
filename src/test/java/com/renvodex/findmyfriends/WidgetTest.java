package com.renvodex.findmyfriends;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowDialog;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

	@Test
	public void widgetButtonsOpenChatCloseContactsBrowserSharingRecordingsAndParking() {
		Application app = RuntimeEnvironment.getApplication();
		FindMyFriendsDBAdapter db = FindMyFriendsMainApplication.getDatabaseHelper();
		// The contact, its recording flag and an opened chat are stored before the widget is
		// created.
		db.addCloseContactToDB("fb-7", "cy@example.com", "Cy", "Facebook", "enabled", "", "", BGContactsWidgetTest.photo());
		db.updateCloseContactRecording("cy@example.com", "1");
		db.addOpenedChatToDB("cy@example.com", "Cy", "Facebook", "fb-7", "1");
		ShadowAppWidgetManager widgets = Shadows.shadowOf(AppWidgetManager.getInstance(app));
		// createWidget gives the widget id and getViewFor gives the view to click.
		View widget = widgets.getViewFor(widgets.createWidget(FindMyFriendsWidgetActivity.class, R.layout.widget_layout));

		// Each tap returns the next started activity, checked for its class and, where set, its
		// widget flags.
		Intent chat = tap(widget, R.id.startChatButton);
		assertEquals(FindMyFriendsChatReplyActivity.class.getName(), chat.getComponent().getClassName());
		assertTrue(chat.getBooleanExtra("startedFromWidget", false));
		Intent contacts = tap(widget, R.id.launchFavoritesButton);
		assertEquals(FindMyFriendsBGContactsWidget.class.getName(), contacts.getComponent().getClassName());
		assertTrue(contacts.getBooleanExtra("widgetNotification", false));
		assertEquals(FindMyFriendsLocationToBrowser.class.getName(), tap(widget, R.id.locationToBrowserButton).getComponent().getClassName());
		assertEquals(FindMyFriendsRecordingsWidget.class.getName(), tap(widget, R.id.recordingsButton).getComponent().getClassName());
		Intent parking = tap(widget, R.id.parkingButton);
		assertEquals(FindMyFriendsParking.class.getName(), parking.getComponent().getClassName());
		assertTrue(parking.getBooleanExtra("startedFromWidget", false));
	}

	@Test
	public void browserSharingSwitchedOnAndOffShowsOnTheWidget() throws Exception {
		BackendServer.start();
		Application app = RuntimeEnvironment.getApplication();
		new MapToolsTest().subscribedUser("ltb@example.com");
		ShadowAppWidgetManager widgets = Shadows.shadowOf(AppWidgetManager.getInstance(app));
		// As on a device, each update replaces the whole widget with the views it sends.
		widgets.setAlwaysRecreateViewsDuringUpdate(true);
		int id = widgets.createWidget(FindMyFriendsWidgetActivity.class, R.layout.widget_layout);
		// The location-to-browser screen is built from the intent the widget's button starts.
		FindMyFriendsLocationToBrowser ltb = Robolectric.buildActivity(FindMyFriendsLocationToBrowser.class,
				tap(widgets.getViewFor(id), R.id.locationToBrowserButton)).setup().get();

		// The first click switches sharing on; no dialog is confirmed for this direction.
		ltb.findViewById(R.id.locationToBrowserButton).performClick();
		// The sharing service starts once the backend has the link, before sharing is switched off.
		for (int i = 0; i < 100 && Shadows.shadowOf(app).peekNextStartedService() == null; i++) {
			Thread.sleep(100);
		}
		// Whether the service appeared or the ten seconds ran out, idling the main looper lets
		// posted widget updates run before the image is read.
		Shadows.shadowOf(Looper.getMainLooper()).idle();
		// The view is fetched again by id because each update replaces the widget's views.
		assertEquals(R.drawable.widget_browser_on, browserImage(widgets.getViewFor(id)));
		// The buttons still answer after the switch.
		assertEquals(FindMyFriendsParking.class.getName(), tap(widgets.getViewFor(id), R.id.parkingButton).getComponent().getClassName());
		// The second click asks to switch sharing off, and the dialog's positive button confirms
		// it.
		ltb.findViewById(R.id.locationToBrowserButton).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.customDialogPositiveBtn).performClick();
		Shadows.shadowOf(Looper.getMainLooper()).idle();
		assertEquals(R.drawable.widget_browser_off, browserImage(widgets.getViewFor(id)));
	}

	/**
	 * The drawable's source resource id tells which image the button shows.
	 */
	private static int browserImage(View widget) {
		return Shadows.shadowOf(((ImageView) widget.findViewById(R.id.locationToBrowserButton)).getDrawable()).getCreatedFromResId();
	}

	/**
	 * Clicks, idles the main looper so posted work runs, then gives the next started activity, or
	 * null if none was started.
	 */
	private static Intent tap(View widget, int button) {
		widget.findViewById(button).performClick();
		Shadows.shadowOf(Looper.getMainLooper()).idle();
		return Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}
}
