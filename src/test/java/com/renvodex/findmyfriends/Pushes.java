package com.renvodex.findmyfriends;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.security.KeyStore;
import java.util.List;
import java.util.Map;

import backend.BackendServer;

/** Plays the other users' apps against the backend stand-in, and Google's part in handing pushes over. */
final class Pushes {

	// A request another user's app makes to the backend (name/value pairs); the reply's first line.
	static String request(String script, String... params) throws Exception {
		Uri.Builder b = Uri.parse("https://app-server.example/findmyfriends/v1/" + script + ".php").buildUpon();
		for (int i = 0; i < params.length; i += 2) {
			b.appendQueryParameter(params[i], params[i + 1]);
		}
		KeyStore trusted = KeyStore.getInstance("BKS");
		trusted.load(RuntimeEnvironment.getApplication().getResources().openRawResource(R.raw.fmfkeystore2045),
				"KEYSTORE_PASSWORD".toCharArray());
		DefaultHttpClient client = new DefaultHttpClient();
		client.getConnectionManager().getSchemeRegistry().register(new Scheme("https", new SSLSocketFactory(trusted), 443));
		HttpEntity reply = client.execute(new HttpGet(b.build().toString())).getEntity();
		String line = new BufferedReader(new InputStreamReader(reply.getContent())).readLine();
		reply.consumeContent();
		return line;
	}

	// Another user's app has the backend relay a push (send_msg_to_gcm.php parameters).
	static void send(String... params) throws Exception {
		assertEquals("{\"error\":\"0\"}", request("send_msg_to_gcm", params));
	}

	// Hands the one push queued for this user to the app's push service, as Google's servers do,
	// and waits until the service has handled it.
	static void deliver(BackendServer backend, String email) throws Exception {
		List<Map<String, String>> pushes = backend.takePushes(email);
		assertEquals(1, pushes.size());
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), FindMyFriendsGetGCMMsgService.class);
		pushes.get(0).forEach(intent::putExtra);
		FindMyFriendsGetGCMMsgService service = Robolectric.buildService(FindMyFriendsGetGCMMsgService.class, intent)
				.create().startCommand(0, 1).get();
		ChatReplyTest.waitFor(() -> shadowOf(service).isStoppedBySelf());
	}

	// The last start intent of this service, or null.
	static Intent started(Class<?> service) {
		Intent found = null;
		for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
			found = i.getComponent().getClassName().equals(service.getName()) ? i : found;
		}
		return found;
	}
}
