/*
 * Stand-in for Google Analytics v2's EasyTracker (served by no registry). Analytics is an outside
 * service: this records nothing and sends nothing.
 */
package com.google.analytics.tracking.android;

import android.app.Activity;

public class EasyTracker {

	private static final EasyTracker INSTANCE = new EasyTracker();
	private static final Tracker TRACKER = new Tracker();

	public static EasyTracker getInstance() {
		return INSTANCE;
	}

	public static Tracker getTracker() {
		return TRACKER;
	}

	/**
	 * Unlike the real EasyTracker, starting or stopping an activity sends no hits.
	 */
	public void activityStart(Activity activity) {
	}

	public void activityStop(Activity activity) {
	}

	public static class Tracker {
		public void sendException(String description, boolean fatal) {
		}
	}
}
