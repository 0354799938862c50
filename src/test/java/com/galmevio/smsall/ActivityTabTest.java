package com.galmevio.smsall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.SharedPreferences;
import android.widget.EditText;

import com.galmevio.smsall.util.MyService;
import com.google.android.gcm.GCMRegistrar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ActivityTabTest {

	/**
	 * The field with id number takes the ident and the field with id text takes the password.
	 */
	private static void signIn(Activity activity, String ident, String password) {
		((EditText) activity.findViewById(R.id.number)).setText(ident);
		((EditText) activity.findViewById(R.id.text)).setText(password);
		activity.findViewById(R.id.sign_in_button).performClick();
	}

	@Test
	public void signInStoresTheAccountRegistersAndConnects() {
		String[] user = AppHost.user(0);
		AppHost.networkUp();
		Activity activity = AppHost.launch();
		SharedPreferences prefs = activity.getSharedPreferences(Constants.PREFS_NAME, 0);

		// The check runs right after the click without waiting, so an empty password must be
		// refused before anything is saved.
		signIn(activity, user[0], "");
		assertEquals(activity.getString(R.string.error_field_required),
				((EditText) activity.findViewById(R.id.text)).getError().toString());
		assertNull(prefs.getString("ident", null));

		signIn(activity, user[0], user[1]);
		assertTrue(AppHost.waitUntil(() -> activity.findViewById(R.id.tabHeader) != null, 20000));
		assertEquals(user[2], prefs.getString("fullname", null));
		// Both the status and a live connection instance must hold before the wait ends.
		assertTrue(AppHost.waitUntil(() -> Constants.ConnectionAuthenticated.equals(MyService.connection_status)
				&& MyService.get_connection_instance() != null, 30000));
		assertTrue(AppHost.waitUntil(() -> GCMRegistrar.isRegisteredOnServer(activity), 20000));
	}

	@Test
	public void aWrongPasswordStoresNothing() {
		String[] user = AppHost.user(0);
		AppHost.networkUp();
		Activity activity = AppHost.launch();
		signIn(activity, user[0], user[1] + "x");
		assertTrue(AppHost.waitUntil(() -> ((EditText) activity.findViewById(R.id.text)).getError() != null, 20000));
		assertNull(activity.getSharedPreferences(Constants.PREFS_NAME, 0).getString("ident", null));
	}
}
