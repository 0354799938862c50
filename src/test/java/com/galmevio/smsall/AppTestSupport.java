/*
 * Sets tests up without the sign-in screen. signIn writes a user's account where a sign-in would,
 * fires the connectivity broadcast and waits for MyService to log in as that user. api sends one
 * HTTP request to the server as any user, so a test can arrange or read server state for users who
 * are not signed in.
 */
package com.galmevio.smsall;

import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import com.galmevio.smsall.util.MyService;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/** Puts a user of stubs/users on the device, signed in and connected, as a sign-in leaves him. */
public class AppTestSupport {

	/** Stores the account of user {@code index} and lets the connectivity broadcast start MyService. */
	public static String[] signIn(int index) {
		String[] user = AppHost.user(index);
		SharedPreferences prefs = AppHost.app().getSharedPreferences(Constants.PREFS_NAME, 0);
		// commit writes synchronously, so the account is stored before the broadcast below starts
		// the service.
		prefs.edit().putString("ident", user[0]).putString("password", user[1]).putString("fullname", user[2]).commit();
		Constants.Ident = user[0];
		Constants.FULL_NAME = user[2];
		AppHost.networkUp();
		AppHost.connectivityChanged();
		// The prefix check ties the connection to this user, so an authenticated connection held
		// by another user does not end the wait.
		assertTrue("MyService did not log in", AppHost.waitUntil(
				() -> Constants.ConnectionAuthenticated.equals(MyService.connection_status)
						&& MyService.get_connection_instance() != null
						&& MyService.get_connection_instance().getUser().startsWith(user[0] + "@"), 30000));
		return user;
	}

	/** One request to the API stand-in as the given user. */
	public static JSONObject api(String[] user, boolean get, String path, String... keysAndValues) throws Exception {
		// Each user gets a prefs file of his own holding ident and password, and HTTPClient is
		// built on it, so requests made as different users do not share credentials.
		SharedPreferences prefs = AppHost.app().getSharedPreferences("api-" + user[0], 0);
		prefs.edit().putString("ident", user[0]).putString("password", user[1]).commit();
		Map<String, String> params = new HashMap<String, String>();
		// Arguments are read in pairs. For example ("a", "1", "b") gives {a=1}: a trailing key
		// without a value is dropped, and a repeated key keeps its last value.
		for (int i = 0; i + 1 < keysAndValues.length; i += 2) params.put(keysAndValues[i], keysAndValues[i + 1]);
		HTTPClient client = new HTTPClient(prefs);
		String url = Constants.API_SERVER_URL + "/" + path;
		return new JSONObject(get ? client.get(url, params, 0) : client.post(url, params, 0));
	}
}
