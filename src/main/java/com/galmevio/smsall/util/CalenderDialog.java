/*
 * A bare Dialog subclass that adds nothing beyond passing its Context to Dialog.
 */
package com.galmevio.smsall.util;

import android.app.Dialog;
import android.content.Context;

/**
 * The calendar dialog of the profile page. PActivity only holds a field of this type.
 */
public class CalenderDialog extends Dialog {

	public CalenderDialog(Context context) {
		super(context);
	}
}
