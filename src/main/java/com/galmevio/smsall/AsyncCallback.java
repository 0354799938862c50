/*
 * Receives an APIClient request's lifecycle: onPreExecute first, then onTaskComplete when it ends,
 * or onTaskCancelled if cancelled.
 */
package com.galmevio.smsall;

/**
 * What an APIClient request hands back. Every method runs on the UI thread; onTaskComplete gets the
 * response body, or null when the request failed.
 */
public abstract class AsyncCallback {

	public abstract void onPreExecute();

	public abstract void onTaskComplete(String response);

	public abstract void onTaskCancelled();
}
