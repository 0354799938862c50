/*
 * Handles the push service's callbacks. onRegistered forwards a new registration id, with the
 * stored user name and ident, to SMSallServer. onMessage turns the push extras into a
 * Notifications row, stores it, and only then broadcasts "NotificationGCM", so a listener already
 * finds the row.
 */
package com.galmevio.smsall;

import Classes.Notifications;

import DataBase.NotificationsDataSource;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;

/**
 * The app's push service: a registration id is registered with the API server (SMSallServer), and
 * a push message is stored in the notification table and broadcast as "NotificationGCM", which
 * the notifications tab listens for.
 */
public class GCMIntentService extends GCMBaseIntentService {

	private static final String TAG = "GCMIntentService";

	public GCMIntentService() {
		super();
	}

	@Override
	protected void onRegistered(Context context, String registrationId) {
		Log.i(TAG, "Device registered: regId = " + registrationId);
		SharedPreferences mSharedPrefs = context.getSharedPreferences(Constants.PREFS_NAME, 0);
		// Missing preferences are sent as "", so a registration before sign-in carries an empty
		// name and ident.
		SMSallServer.register(context, mSharedPrefs.getString("fullname", ""), mSharedPrefs.getString("ident", ""), registrationId);
	}

	@Override
	protected void onMessage(Context context, Intent intent) {
		Log.i(TAG, "Received message");
		// The time is in whole seconds since the epoch, cast to int.
		Notifications notification = new Notifications(null, intent.getStringExtra("content"), intent.getStringExtra("name"), intent.getStringExtra("ident"), intent.getStringExtra("messagetype"), (int) (System.currentTimeMillis() / 1000L), 1, 0, 0);
		NotificationsDataSource entry = new NotificationsDataSource(context);
		entry.opendatabase();
		entry.addNotification(notification);
		context.sendBroadcast(new Intent("NotificationGCM"));
	}
}
