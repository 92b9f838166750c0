package com.renvodex.findmyfriends;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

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
		end.add(Calendar.DAY_OF_MONTH, 10);
		String stored = sdf.format(end.getTime());
		context.getSharedPreferences("userSettings", 0).edit()
				.putString("currentUserEmail", "sub@example.com")
				.putString("subscriptionEndDate", stored).commit();

		final FindMyFriendsAdClicksSubscriptionUpdateService service = Robolectric
				.buildIntentService(FindMyFriendsAdClicksSubscriptionUpdateService.class,
						new Intent(context, FindMyFriendsAdClicksSubscriptionUpdateService.class))
				.create().get();
		Thread worker = new Thread(() -> service.onHandleIntent(new Intent()));
		worker.start();

		end.setTime(sdf.parse(stored));
		end.add(Calendar.MONTH, 1);
		String extended = sdf.format(end.getTime());
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		String text = "";
		for (int i = 0; i < 100 && !text.contains(extended); i++) {
			Thread.sleep(100);
			for (Notification n : Shadows.shadowOf(nm).getAllNotifications()) {
				CharSequence t = n.extras.getCharSequence(Notification.EXTRA_TEXT);
				text = t != null ? t.toString() : "";
			}
		}
		assertTrue(text, text.startsWith(context.getString(R.string.en_adClicksNotificationSubscriptionUpdated)));
		assertTrue(text, text.endsWith(extended));
		assertEquals(extended, context.getSharedPreferences("userSettings", 0).getString("subscriptionEndDate", ""));
		assertEquals(extended, backend.subscriptionOf("sub@example.com"));
		worker.interrupt();
	}
}
