package com.galmevio.smsall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.android.gcm.GCMRegistrar;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The push service registers the device's registration id with the API stand-in. */
@RunWith(RobolectricTestRunner.class)
public class GCMIntentServiceTest {

	@Test
	public void theRegistrationIdIsPostedWithTheNameAndPhone() throws Exception {
		String[] user = AppHost.user(1);
		AppHost.app().getSharedPreferences(Constants.PREFS_NAME, 0).edit().putString("ident", user[0])
				.putString("password", user[1]).putString("fullname", user[2]).commit();
		AppHost.networkUp();
		GCMRegistrar.register(AppHost.app(), ActivityTab.SENDER_ID);
		assertTrue(AppHost.waitUntil(() -> GCMRegistrar.isRegisteredOnServer(AppHost.app()), 20000));
		JSONObject kept = new JSONObject(new HTTPClient(AppHost.app().getSharedPreferences(Constants.PREFS_NAME, 0))
				.get(Constants.API_SERVER_URL + "/registration", null, 0));
		assertEquals(GCMRegistrar.getRegistrationId(AppHost.app()), kept.getString("android_reg_id"));
		assertEquals(user[2], kept.getString("fullname"));
		assertEquals(user[3], kept.getString("phone_number"));
	}
}
