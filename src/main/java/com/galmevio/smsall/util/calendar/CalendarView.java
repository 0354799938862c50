/*
 * A bare View subclass that only passes its Context on and draws nothing itself.
 */
package com.galmevio.smsall.util.calendar;

import android.content.Context;
import android.view.View;

/**
 * The month view of the calendar dialog. PActivity only holds a field of this type.
 */
public class CalendarView extends View {

	public CalendarView(Context context) {
		super(context);
	}
}
