/*
 * Posts the device's registration id, full name and phone number to the server's /register
 * endpoint, trying up to MAX_ATTEMPTS times with a growing pause between tries. On the first
 * accepted reply it marks the device as registered on the server through GCMRegistrar and shows
 * "Registered". Progress and the final result go out through Utilities.displayMessage.
 */
package com.galmevio.smsall;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.android.gcm.GCMRegistrar;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

/**
 * Helper class used to register the device with the server.
 */
public class SMSallServer {

	private static final int MAX_ATTEMPTS = 2;
	private static final int BACKOFF_MILLI_SECONDS = 2000;
	private static final Random random = new Random();
	private static final String TAG = "ServerUtils";

	/**
	 * Register this account/device pair within the server.
	 */
	static void register(final Context context, String name, String phone, final String regId) {
		Log.i(TAG, "Registering Device (regId = " + regId + ")");
		Map<String, String> params = new HashMap<String, String>();
		Log.v("REGID", "phone Number = " + Constants.PHONE_NUMBER);
		Log.v("REGID", "Registering Device (regId = " + regId + ")");
		params.put("android_reg_id", regId);
		params.put("fullname", name);
		params.put("phone_number", phone);

		// Once GCM returns a registration id, the device is marked as registered on the server.
		long backoff = BACKOFF_MILLI_SECONDS + random.nextInt(1000);
		// The pause starts between 2000 and 2999 ms and doubles after each failure, e.g. 2400 then
		// 4800. It also runs after the last failed attempt, before the error message.
		for (int i = 1; i <= MAX_ATTEMPTS; i++) {
			Log.d(TAG, "Attempt #" + i + " to register");
			Utilities.displayMessage(context, "Registering "+i+ " "+MAX_ATTEMPTS);
			SharedPreferences preferences = context.getSharedPreferences(Constants.PREFS_NAME, Context.MODE_PRIVATE);
			HTTPClient httpClient = new HTTPClient(preferences);
			String encodedMsg = URLEncoder.encode(phone);
			try {
				// A fresh HTTPClient is built on each attempt from the app's private preferences.
				String response = httpClient.post(Constants.API_SERVER_URL + "/register", params, 0);
				// A reply that is exactly a three-digit 4xx or 5xx code, such as "503", counts as
				// a failure and is routed into the retry path. "200" or a JSON body does not
				// match.
				if (response.matches("[45]\\d\\d")) throw new IOException(response);
			} catch (IOException e) {
				Log.e(TAG, "Failed to register on attempt " + i, e);
				try {
					Thread.sleep(backoff);
				} catch (InterruptedException ie) {
					// An interrupt ends registration at once, without showing the error message.
					return;
				}
				backoff *= 2;
				continue;
			}

			// This is reached only after a post that was not rejected.
			GCMRegistrar.setRegisteredOnServer(context, true);

			Utilities.displayMessage(context, "Registered");
			return;
		}
		// This is reached only when every attempt failed.
		Utilities.displayMessage(context, "Server register error");

	}

}
