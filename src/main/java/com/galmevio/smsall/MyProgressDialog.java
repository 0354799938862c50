/*
 * Creates, titles and shows an indeterminate spinner dialog in one call, returning it so the
 * caller can dismiss it when the upload ends.
 */
package com.galmevio.smsall;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * The progress dialog shown while a file is uploading.
 */
public class MyProgressDialog extends ProgressDialog {

	public MyProgressDialog(Context context) {
		super(context);
	}

	public static MyProgressDialog show(Context context, CharSequence title, CharSequence message) {
		MyProgressDialog dialog = new MyProgressDialog(context);
		dialog.setTitle(title);
		dialog.setMessage(message);
		dialog.setIndeterminate(true);
		dialog.show();
		return dialog;
	}
}
