/*
 * Sends message as a broadcast Intent; only receivers registered for DISPLAY_MESSAGE_ACTION get
 * it, and they read the text from the EXTRA_MESSAGE extra.
 */
package com.galmevio.smsall;

import android.content.Context;
import android.content.Intent;

/**
 * Status messages of the push registration, broadcast to whichever screen shows them.
 */
public final class Utilities {

	public static final String DISPLAY_MESSAGE_ACTION = "com.galmevio.smsall.DISPLAY_MESSAGE";
	public static final String EXTRA_MESSAGE = "message";

	public static void displayMessage(Context context, String message) {
		Intent intent = new Intent(DISPLAY_MESSAGE_ACTION);
		intent.putExtra(EXTRA_MESSAGE, message);
		context.sendBroadcast(intent);
	}
}
