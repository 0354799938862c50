/*
 * Shows one conversation thread. The opening post, taken from the intent extras, is seeded as the
 * first row, and the first page of history is then requested. More pages are fetched and appended
 * whenever the list is scrolled to its end. Both callbacks share threadsArrayList: the first-page
 * callback replaces its contents, while the next-page callback appends to it and rebuilds the
 * adapter. flag_loading allows only one next-page request at a time, and listEnded stops any more
 * requests once a page comes back empty.
 */
package com.galmevio.smsall;

import Adapters.ThreadViewAdapter;

import Classes.CommentOnHashTag;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.ListView;

import com.google.analytics.tracking.android.EasyTracker;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ViewThreadActivity extends Activity {


	ListView threadListView;
	/**
	 * These values come from the intent extras; pageSize is sent as the string "10" with both
	 * history requests.
	 */
	String threadId="", nameMain="", timeMain="", contentMain="", commentCount="", pageSize="10";
	String TAG = "ViewThreadActivity";
	/**
	 * This is true while a next-page request is outstanding; GetThreadHistoryNextCallback clears
	 * it on completion or cancel.
	 */
	boolean flag_loading = false;
	/**
	 * This is set once a next page comes back empty and is never reset, so paging stops for the
	 * life of the activity.
	 */
	boolean listEnded = false;

	ArrayList<CommentOnHashTag> threadsArrayList = new ArrayList<CommentOnHashTag>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.view_thread_layout);


		threadListView = (ListView) findViewById(R.id.threadListView);

		// To create first row of list
		threadId = getIntent().getStringExtra("theadId");
		nameMain = getIntent().getStringExtra("fullName");
		timeMain = getIntent().getStringExtra("ts");
		contentMain = getIntent().getStringExtra("content");
		commentCount = getIntent().getStringExtra("commentCount");

		// No adapter is set yet, so this seed row is not shown; a successful first-page answer
		// clears the list, including this row.
		threadsArrayList.add(new CommentOnHashTag(threadId,threadId,contentMain,nameMain,nameMain,timeMain));

		// The reply goes to GetThreadHistoryCallback, which sets the first adapter.
		new APIClient(this, this, new GetThreadHistoryCallback()).GetThreadHistory(threadId, pageSize);

		threadListView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// This fires when the last row becomes visible, e.g. first 5 plus 6 visible >= 11
				// total. A total of zero means no adapter yet, so no paging happens before the
				// first page.
				if ((firstVisibleItem + visibleItemCount >= totalItemCount) && totalItemCount != 0) {
					if (!listEnded && !flag_loading) {
						// The flag is set before the request so the many onScroll events during a
						// fling don't start duplicate requests.
						flag_loading = true;
						additems();
					}
				}
			}
		});

	}

	public void additems() {
		Log.v("ScrollListener", "LOAD MORE ITEMS");
		// The reply goes to GetThreadHistoryNextCallback, which appends rows and clears
		// flag_loading.
		new APIClient(this, this, new GetThreadHistoryNextCallback()).GetThreadHistoryNext(threadId, pageSize);

	}

	@Override
	public void onStart() {
		super.onStart();
		// This is paired with activityStop in onStop so analytics sees the screen's visible
		// period.
		EasyTracker.getInstance().activityStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance().activityStop(this);
	}



	/*
	GetThreadHistory Callback
	 */
	public class GetThreadHistoryCallback extends AsyncCallback{

		@Override
		public void onPreExecute() {
		}
		@Override
		public void onTaskCancelled() {
		}
		@Override
		public void onTaskComplete(String response) {
			Log.v(TAG, "ThreadHistory Response: " + response);
			// A null reply leaves the list and view unchanged.
			if (response == null) return;
			try {
				JSONObject respJsonObject = new JSONObject(response);
				// Only status "0" is handled; any other status leaves the current list in place.
				if (respJsonObject.getString("status").equalsIgnoreCase("0")){
					// Clearing replaces everything, including the seed row, with the returned
					// page.
					threadsArrayList.clear();
					JSONArray list = respJsonObject.getJSONArray("lst");
					Log.v(TAG,"List: "+list.toString());
					for (int n = 0; n < list.length(); ++n) {
						// Each item must carry all six keys. A missing one throws JSONException,
						// which stops the loop and skips setAdapter, although rows already added
						// stay in the list.
						threadsArrayList.add(new CommentOnHashTag(list.getJSONObject(n).getString("from"),list.getJSONObject(n).getString("id"),list.getJSONObject(n).getString("content"),list.getJSONObject(n).getString("fullname"),list.getJSONObject(n).getString("to"),list.getJSONObject(n).getString("ts")));
					}
					ThreadViewAdapter threadAdapter = new ThreadViewAdapter(ViewThreadActivity.this, threadsArrayList);
					threadListView.setAdapter(threadAdapter);
				}
			}
			catch(JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/*
	GetThreadHistoryNext Callback
	 */
	public class GetThreadHistoryNextCallback extends AsyncCallback{

		@Override
		public void onPreExecute() {
		}
		@Override
		public void onTaskCancelled() {
			// Clearing the flag on cancel lets the next scroll to the end retry.
			flag_loading = false;
		}
		@Override
		public void onTaskComplete(String response) {
			Log.v(TAG, "HashTagHistory Response: " + response);
			// Cleared on every answer, so a later scroll asks again after a failed page too.
			flag_loading = false;
			if (response == null) return;
			try {
				JSONObject respJsonObject = new JSONObject(response);
				if (respJsonObject.getString("status").equalsIgnoreCase("0")){
					JSONArray list = respJsonObject.getJSONArray("lst");
					Log.v(TAG,"List: "+list.toString());
					for (int n = 0; n < list.length(); ++n) {
						threadsArrayList.add(new CommentOnHashTag(list.getJSONObject(n).getString("from"),list.getJSONObject(n).getString("id"),list.getJSONObject(n).getString("content"),list.getJSONObject(n).getString("fullname"),list.getJSONObject(n).getString("to"),list.getJSONObject(n).getString("ts")));
					}

					// An empty page marks the end of the thread.
					if (list.length() == 0 ){
						listEnded = true;
					}

					// setAdapter resets the scroll position, so the first visible row is saved
					// here and restored after the adapter is replaced.
					int index = threadListView.getFirstVisiblePosition();
					ThreadViewAdapter threadAdapter = new ThreadViewAdapter(ViewThreadActivity.this, threadsArrayList);
					threadListView.setAdapter(threadAdapter);
					threadListView.setSelection(index);
				}
			}
			catch(JSONException e) {
				e.printStackTrace();
			}
		}
	}





}
