package com.galmevio.smsall;

import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import com.galmevio.smsall.util.MyService;

/** Puts a user of stubs/users on the device, signed in and connected, as a sign-in leaves him. */
public class AppTestSupport {

	/** Stores the account of user {@code index} and lets the connectivity broadcast start MyService. */
	public static String[] signIn(int index) {
		String[] user = AppHost.user(index);
		SharedPreferences prefs = AppHost.app().getSharedPreferences(Constants.PREFS_NAME, 0);
		prefs.edit().putString("ident", user[0]).putString("password", user[1]).putString("fullname", user[2])
				.putString("wallpaper", "default").commit();
		Constants.Ident = user[0];
		Constants.FULL_NAME = user[2];
		AppHost.networkUp();
		AppHost.connectivityChanged();
		assertTrue("MyService did not log in", AppHost.waitUntil(
				() -> Constants.ConnectionAuthenticated.equals(MyService.connection_status)
						&& MyService.get_connection_instance() != null
						&& MyService.get_connection_instance().getUser().startsWith(user[0] + "@"), 30000));
		return user;
	}
}
