package com.renvodex.findmyfriends;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class SubscriptionUpdateTest {

	@Test
	public void serviceExtendsTheSubscriptionByAMonthAndTheBackendStoresIt() throws Exception {
		BackendServer backend = BackendServer.start();
		Context context = RuntimeEnvironment.getApplication();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		Calendar end = Calendar.getInstance();
		// An end date ten days past marks the subscription as run out; the expected result is
		// counted from today, not from the old end.
		end.add(Calendar.DAY_OF_MONTH, -10);
		context.getSharedPreferences("userSettings", 0).edit()
				.putString("currentUserEmail", "sub@example.com")
				.putString("subscriptionEndDate", sdf.format(end.getTime())).commit();

		FindMyFriendsMyFriendsList list = Robolectric.buildActivity(FindMyFriendsMyFriendsList.class).setup().get();
		((AdView) list.findViewById(R.id.closeContactsAdView)).getAdListener().onAdLeftApplication();
		// onAdLeftApplication is what starts the update service; the test takes the start intent
		// and runs the service itself.
		Intent intent = Shadows.shadowOf(list).getNextStartedService();
		assertEquals(FindMyFriendsAdClicksSubscriptionUpdateService.class.getName(), intent.getComponent().getClassName());
		final FindMyFriendsAdClicksSubscriptionUpdateService service = Robolectric
				.buildIntentService(FindMyFriendsAdClicksSubscriptionUpdateService.class, intent).create().get();
		// onHandleIntent runs on a separate thread so this thread stays free to poll the
		// notifications.
		Thread worker = new Thread(() -> service.onHandleIntent(intent));
		worker.start();

		// Expected end: today plus one month, in the same yyyy-MM-dd format as the stored date.
		end = Calendar.getInstance();
		end.add(Calendar.MONTH, 1);
		String extended = sdf.format(end.getTime());
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		String text = "";
		// Polls up to 100 times at 100 ms; each round, text holds the last notification's text,
		// and the loop stops once it contains the expected date.
		for (int i = 0; i < 100 && !text.contains(extended); i++) {
			Thread.sleep(100);
			for (Notification n : Shadows.shadowOf(nm).getAllNotifications()) {
				CharSequence t = n.extras.getCharSequence(Notification.EXTRA_TEXT);
				text = t != null ? t.toString() : "";
			}
		}
		// The text is the failure message, so a wrong notification shows what it said.
		assertTrue(text, text.startsWith(context.getString(R.string.en_adClicksNotificationSubscriptionUpdated)));
		assertTrue(text, text.endsWith(extended));
		assertEquals(extended, context.getSharedPreferences("userSettings", 0).getString("subscriptionEndDate", ""));
		assertEquals(extended, backend.subscriptionOf("sub@example.com"));
		// The worker is interrupted whether or not it has finished.
		worker.interrupt();
	}
}
