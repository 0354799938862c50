/*
 * Shows a hashtag screen whose single chat list switches between trending hashtags and the user's
 * own hashtag discussions, alongside a list of upcoming hashtags and a shared static list of the
 * user's personal groups. Trending, upcoming and group data come from server calls whose
 * AsyncCallback handlers save the raw response to a cache-dir file, store a next-sync time or sync
 * flag in SharedPreferences, and fill the adapters. Until that time passes, cached data is read
 * back by launching CacheAccess and parsing its result in onActivityResult under request codes 1,
 * 2 and 3. Discussions come from the local hashtag database instead. The trending flag records
 * which list is showing and is read by the click handlers, onResume and the broadcast receiver.
 */
package com.galmevio.smsall;

import Adapters.HashtagGroupSelectAdapter;
import Adapters.MyDiscussionHashTagListAdapter;
import Adapters.TrendingHashTagListAdapter;
import Adapters.UpcomingHashTagListAdapter;

import Classes.MyDiscussions;
import Classes.PersonalGroup;

import DataBase.HashtagDataSource;
import DataBase.Inbox;
import DataBase.TempHashtagDataSource;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.galmevio.smsall.util.MyService;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Most wiring happens in onStart rather than onCreateView, so click listeners and the broadcast
 * receiver are set up again on every start.
 */
public class HashTagFragment extends Fragment{

	/**
	 * Backs both tabs: it holds a TrendingHashTagListAdapter or a MyDiscussionHashTagListAdapter
	 * depending on the trending flag.
	 */
	ListView chatListview;
	ListView upcomingListView;
	ImageView trendingButton;
	ImageView discussionButton;
	EditText searchEditText;
	ImageView searchButton;
	/**
	 * Static, so the group list filled by GetAllGroupsCallback or by request code 3 is shared by
	 * every instance of this fragment.
	 */
	public static ArrayList<PersonalGroup> pGroup = new ArrayList<PersonalGroup>();

	ArrayList<Inbox> inboxArrayList = new ArrayList<Inbox>();

	ArrayList<String> userName = new ArrayList<String>();
	ArrayList<String> lastMessage = new ArrayList<String>();
	/**
	 * Item clicks on the trending tab use the clicked position directly as an index into this
	 * list.
	 */
	ArrayList<String> trendingHashTagsArrayList = new ArrayList<String>();
	/**
	 * Filled from the local database by load_hashtag_discussions; item clicks on the discussion
	 * tab index into it by position.
	 */
	ArrayList<MyDiscussions> myDiscussionsArrayList = new ArrayList<MyDiscussions>();
	/**
	 * Parallel lists: index i of UpcomingHashTags, UpcomingHashTagsDates and
	 * UpcomingHashTagsMembership all describe the same upcoming hashtag, so they are cleared and
	 * appended together.
	 */
	ArrayList<String> UpcomingHashTags = new ArrayList<String>();
	ArrayList<String> UpcomingHashTagsDates = new ArrayList<String>();
	ArrayList<String> UpcomingHashTagsMembership = new ArrayList<String>();

	HashtagGroupSelectAdapter groupSelectedAdapter;
	ImageView crossButton;
	ImageView tutorialImageView;
	ImageView logoImage;
	/**
	 * Set only by showSearch and hideSearch; the back-key handler and the search button check it.
	 */
	boolean searchVisible = false;
	/**
	 * True while the chat list shows trending hashtags, false while it shows discussions;
	 * load_hashtag_discussions sets it false and the trending loaders set it true.
	 */
	boolean trending = true;

	ImageView searchSubmitImageView;
	GridView gridView;
	/**
	 * Holds the next sync time in milliseconds, computed in the trending and upcoming callbacks
	 * before it is written to preferences.
	 */
	Long timestamp;
	ImageView newDiscussionButton;
	TextView headerTextView;
	Calendar cal;

	SharedPreferences mSharedPrefs;
	/**
	 * Stays null unless the host activity implements OnLogoSelectedListener.
	 */
	private OnLogoSelectedListener listener;
	String content = "";
	String hashTagName = "";
	ConnectivityManager connManager;
	NetworkInfo mWifi;
	TextView emptymessagetext;
	/**
	 * Registered in onStart and unregistered in onStop, so the two calls must stay paired.
	 */
	BroadcastReceiver updateGroupChat;
	BroadcastReceiver updateList;


	/**
	 * Implemented by the host activity; the logo's click handler calls it.
	 */
	public interface OnLogoSelectedListener{
		void StartMessageFragment();
	}

	/**
	 * Keeps the activity as the logo listener only when it implements the interface; otherwise
	 * listener stays null.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		if(activity instanceof OnLogoSelectedListener){
			listener = (OnLogoSelectedListener) activity;
		}
	}


	private String TAG = "MessageFragment";

	/**
	 * Inflates the layout and looks up the views, but only the tutorial overlay gets its click
	 * handler here. It also empties the temporary hashtag database each time the view is created.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {


		// A null container makes this return null, so none of the view fields are assigned in that
		// case.
		if (container == null) {
			// Without a container the view would never be shown
			return null;
		}
		// Keeps the keyboard hidden on entry; the search button switches the window to
		// always-visible input.
		getActivity().getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		View view = inflater.inflate(R.layout.hash_tag_fragment_layout, container, false);

		emptymessagetext  = (TextView) view.findViewById(R.id.emptymessagetext);
		chatListview = (ListView)view.findViewById(R.id.chatListView);
		upcomingListView = (ListView)view.findViewById(R.id.upcomingListView);
		trendingButton = (ImageView)view.findViewById(R.id.trendingButton);
		discussionButton = (ImageView)view.findViewById(R.id.discussionButton);

		searchEditText = (EditText)view.findViewById(R.id.search);
		searchButton = (ImageView)view.findViewById(R.id.searchButton);
		crossButton = (ImageView)view.findViewById(R.id.crossSignImageView);
		searchSubmitImageView = (ImageView)view.findViewById(R.id.searchSubmitImageView);
		tutorialImageView = (ImageView)view.findViewById(R.id.tutorialImageView);
		mSharedPrefs = getActivity().getSharedPreferences(Constants.PREFS_NAME, Context.MODE_PRIVATE);
		logoImage = (ImageView)view.findViewById(R.id.logoImageView);
		headerTextView = (TextView)view.findViewById(R.id.headerTextView);
		newDiscussionButton = (ImageView)view.findViewById(R.id.newDiscussion);

		tutorialImageView.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				tutorialImageView.setVisibility(View.GONE);
			}



		});
		clear_cache_and_temp_db_hashtag(getActivity());

		return view;
	}

	/**
	 * Reads every row of the temporary hashtag database and sends a "leave" through
	 * MyService.hashtag_join for each ident, then clears the database. Only consecutive duplicates
	 * are skipped, so this relies on the cursor grouping rows by ident. For example, rows A, A, B
	 * give two leaves, A then B, while A, B, A would send three.
	 */
	public static void clear_cache_and_temp_db_hashtag(final Context c) {
		TempHashtagDataSource htag = new TempHashtagDataSource(c);
		htag.opendatabase();
		Cursor cursor = htag.getListofAllPersonsLastMessage();
		String previous_groupID = "";
		for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
			String hashtag_id = cursor.getString(cursor.getColumnIndex("ident"));
			// previous_groupID starts empty, so the first row always triggers a leave.
			if (!previous_groupID.equals(hashtag_id)) {
				previous_groupID = hashtag_id;
				MyService.hashtag_join(hashtag_id, "leave");
			}
		}
		htag.clearDB();
	}


	/**
	 * Only the discussion tab is reloaded on resume, because new messages may have reached the
	 * local database; the trending tab keeps its current adapter.
	 */
	@Override
	public void onResume() {
		super.onResume();
		if(!trending){
			load_hashtag_discussions();
		}

	}



	/**
	 * Runs the start-up sequence: reset search, show the tutorial once, load groups and upcoming
	 * hashtags from the server or from cache, attach the listeners, choose the tab by unread
	 * count, register the discussion receiver and start analytics.
	 */
	@Override
	public void onStart()
	{  
		super.onStart();
		hideSearch();
		mSharedPrefs = getActivity().getSharedPreferences(Constants.PREFS_NAME, Context.MODE_PRIVATE);
		// The flag is written before the overlay is shown, so the tutorial appears only on the
		// first start after the preference is empty.
		if(mSharedPrefs.getString("hashTutorial", null) == null){
			SharedPreferences.Editor editor = mSharedPrefs.edit();
			editor.putString("hashTutorial", "shown");
			editor.commit();
			tutorialImageView.setVisibility(View.VISIBLE);
		}else{
			tutorialImageView.setVisibility(View.GONE);
		}
		cal = Calendar.getInstance();

		// GroupSyncStatus defaults to true, so the first start fetches groups online.
		// GetAllGroupsCallback then stores false, and later starts read the cached groups through
		// CacheAccess with request code 3.
		if(mSharedPrefs.getBoolean("GroupSyncStatus", true)){
			if(Constants.isOnline(getActivity())){ 
				Log.d("GroupFragment", "Launching task...");
				APIClient mClient = new APIClient(getActivity(), getActivity(), new GetAllGroupsCallback());
				mClient.doGetALLPeronalGroups();
			}
			else
			{
				Toast.makeText(getActivity(), Constants.Wifi_Error, Toast.LENGTH_SHORT).show();
			}	
		}
		else
		{
			Intent cacheintent = new Intent(getActivity(), CacheAccess.class);
			cacheintent.putExtra("key", "groupsname");
			startActivityForResult(cacheintent, 3);
		}
		// The stored next-sync time defaults to 0, so the first run always fetches. Later runs
		// fetch only after the time GetUpcomingCallback stored, which is three hours after its
		// last success.
		if(cal.getTimeInMillis() > mSharedPrefs.getLong(Constants.upcominghashtagsynctime, 0)){
			if(Constants.isOnline(getActivity())){
				Log.d("GroupFragment", "Launching task...");
				APIClient mClient = new APIClient(getActivity(),getActivity(), new GetUpcomingCallback());
				mClient.GetUpcomingHashTags();
			}else
			{
				Toast.makeText(getActivity(), Constants.Wifi_Error, Toast.LENGTH_SHORT).show();
			}
		}
		else
		{
			// This cache path is used only when HigherApiVersioncheck passes and the file that
			// GetUpcomingCallback writes exists. Both fallbacks call the server without the
			// isOnline check used above.
			if(Constants.HigherApiVersioncheck()){
				String name = "wpta_temp_file3.txt";
				File cDir = getActivity().getCacheDir();
				File tempFile = new File(cDir.getPath() + "/" + name);
				if(tempFile.exists()){
					Intent cacheintent = new Intent(getActivity(), CacheAccess.class);
					cacheintent.putExtra("key", "upcominghashtags");
					startActivityForResult(cacheintent, 2);
				}
				else{
					Log.v("Status","File doesnt existtt");
					APIClient mClient = new APIClient(getActivity(), getActivity(), new GetUpcomingCallback());
					mClient.GetUpcomingHashTags();

				}
			}
			else
			{
				APIClient mClient = new APIClient(getActivity(),getActivity(), new GetUpcomingCallback());
				mClient.GetUpcomingHashTags();
			}
		}

		// Opens the screen for creating a new hashtag.
		newDiscussionButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {

				Intent newhashtag = new Intent(getActivity(), New_Hashtag_Activity.class);
				startActivity(newhashtag);

			}
		});


		// While search is open, Back closes it and consumes the key. Otherwise the key is left for
		// normal handling.
		searchEditText.setOnKeyListener(new EditText.OnKeyListener() {
			@Override public boolean onKey(View v, int keyCode, KeyEvent event) {

				if(keyCode==KeyEvent.KEYCODE_BACK&& searchVisible)
				{
					hideSearch();
					return true;
				}

				return false;
			}
		});
		searchSubmitImageView.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {


				// Rejects an empty query with a toast and keeps the search bar open.
				if(searchEditText.getText().toString().equalsIgnoreCase("")){
					
					Toast.makeText(getActivity(), "Please enter some name of hashtag to search!", Toast.LENGTH_SHORT).show();
					
				}else{
					// Ensures the wall receives a name starting with '#': "news" becomes "#news",
					// and "#news" is passed unchanged.
					if(searchEditText.getText().toString().substring(0,1).equalsIgnoreCase("#")){

						Intent i = new Intent(getActivity(), HashTagWallActivity.class);
						i.putExtra(Constants.INTENT_KEY_GROUP_NAME, searchEditText.getText().toString() );		
						startActivity(i);
					}
					else{

						Intent i = new Intent(getActivity(), HashTagWallActivity.class);
						i.putExtra(Constants.INTENT_KEY_GROUP_NAME, "#" + searchEditText.getText().toString() );		
						startActivity(i);
					}

					hideSearch();
				}
			}

		});

		crossButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				hideSearch();

			}
		});

		searchButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				// The button only opens search; closing is done by the cross, Back or a submitted
				// query.
				if(!searchVisible){
					showSearch();
					getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
				}
			}
		});



		trendingButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Tapping the tab that is already active does nothing.
				if (!trending)
					displayListView("trending");

			}
		});
		// The logo handler is attached only on API levels above GINGERBREAD_MR1.
		if(Constants.currentapiVersion > android.os.Build.VERSION_CODES.GINGERBREAD_MR1)
		{
			logoImage.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					listener.StartMessageFragment();
				}
			});
		}



		discussionButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if (trending)
					displayListView("discussion");

			}
		});
		connManager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
		mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		// If any hashtag message is unread, the start opens on the discussion tab by simulating a
		// tap and removes the "goToHash" extra from the activity's intent. Otherwise it forces the
		// trending tab.
		HashtagDataSource hashtagDataSource = new HashtagDataSource(
				getActivity());
		hashtagDataSource.opendatabase();
		int unreadHashtags = hashtagDataSource.getAllUnreadHashtagMessages();
		if(unreadHashtags > 0){
			// The simulated tap loads discussions only if trending is still true; the discussion
			// click handler ignores the tap otherwise.
			discussionButton.performClick(); 
			getActivity().getIntent().removeExtra("goToHash");
		}else {
			trending = true; 
			displayListView("trending");

		}

		// Applies the tab drawables and loads the active list again. In the no-unread branch
		// above, displayListView("trending") has already run once, so its fetch-or-cache logic
		// runs a second time here.
		if(trending){
			trendingButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.trending_active)); 
			discussionButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.discussion_normal)); 
			displayListView("trending");
		}
		else{
			trendingButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.trending_normal)); 
			discussionButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.discussion_active)); 
			displayListView("discussion");
		}



		// Reads the position as an index into whichever list the trending flag says is showing.
		chatListview
		.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {
				Intent i;
				if(trending){
					i = new Intent(getActivity(), HashTagWallActivity.class);
					// The size check avoids indexing an empty trending list.
					if (trendingHashTagsArrayList.size() > 0) {
						i.putExtra(Constants.INTENT_KEY_GROUP_NAME, trendingHashTagsArrayList.get(arg2)
								);		
						startActivity(i);
					}
				}

				else{
					// Removes the "@muc." + MyService.HOST suffix from the stored ident before
					// passing it on. For example, "abc@muc." followed by the host becomes "abc".
					String gIdent = myDiscussionsArrayList.get(arg2).getGroupIdent().replace("@muc."+MyService.HOST, "");

					Log.v("MyDiscussion Constants.INTENT_KEY_GROUP_IDENT:", gIdent);
					Log.v("MyDiscussion Constants.INTENT_KEY_GROUP_NAME:", myDiscussionsArrayList.get(arg2).getGroupName());
					Log.v("MyDiscussion Constants.INTENT_KEY_THREAD_ID:", myDiscussionsArrayList.get(arg2).getThreadId());
					i = new Intent(getActivity(), HashTagChat.class);
					i.putExtra(Constants.INTENT_KEY_GROUP_NAME, myDiscussionsArrayList.get(arg2).getGroupName());	
					i.putExtra(Constants.INTENT_KEY_GROUP_IDENT, gIdent);	
					i.putExtra(Constants.INTENT_KEY_THREAD_ID, myDiscussionsArrayList.get(arg2).getThreadId());	
					// Marks the chat as opened from the discussions list, passed as the string
					// "true".
					i.putExtra("fromDiscussions","true");
					startActivity(i);
				}

			}
		});

		// On the "MyGCMDiscussionpMessageReceived" broadcast, reloads discussions from the
		// database, but only while the discussion tab is showing.
		updateGroupChat = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				if(!trending)
					load_hashtag_discussions();

			}
		};
		getActivity().registerReceiver(this.updateGroupChat,
				new IntentFilter("MyGCMDiscussionpMessageReceived")); 



		// Paired with activityStop in onStop.
		EasyTracker.getInstance().activityStart(getActivity());


	}

	/**
	 * Restores the header, hides the search widgets, empties the query and hides the keyboard;
	 * searchVisible is reset so Back is handled normally again.
	 */
	public void hideSearch(){
		headerTextView.setVisibility(View.VISIBLE);
		searchEditText.setVisibility(View.GONE);
		crossButton.setVisibility(View.GONE);
		searchSubmitImageView.setVisibility(View.GONE);
		searchButton.setVisibility(View.VISIBLE);
		searchEditText.setText("");
		searchVisible = false;

		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(searchEditText.getWindowToken(),0);


	}






	/**
	 * Swaps the header for the search widgets and empties the query. It also asks the input
	 * manager to hide the keyboard; the search button's handler then sets the window's soft input
	 * mode to always visible.
	 */
	public void showSearch(){
		headerTextView.setVisibility(View.INVISIBLE);
		searchEditText.setVisibility(View.VISIBLE);
		searchSubmitImageView.setVisibility(View.VISIBLE);
		searchButton.setVisibility(View.GONE);
		crossButton.setVisibility(View.VISIBLE);
		searchEditText.setText("");
		searchVisible = true;

		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(searchEditText.getWindowToken(),0);



	}
	/**
	 * Undoes what onStart registered, the discussion receiver and the analytics session.
	 */
	@Override
	public void onStop() {
		super.onStop();
		getActivity().unregisterReceiver(updateGroupChat);
		EasyTracker.getInstance().activityStop(getActivity());
	}

	/**
	 * For "trending", fetches from the server once the stored next-sync time has passed, otherwise
	 * reads the cache file through CacheAccess with request code 1. For "discussion", loads from
	 * the local database. Any other string does nothing.
	 */
	private void displayListView(String list) {//Displays Trending or Discussions
		if(list.equalsIgnoreCase("trending"))
		{		  
			
			
			cal = Calendar.getInstance();
			emptymessagetext.setVisibility(View.GONE);
			Log.v("current time", String.valueOf(cal.getTimeInMillis()) );
			Log.v("saved time", String.valueOf(mSharedPrefs.getLong(Constants.hashtagsynctime, 0)) );
			// hashtagsynctime defaults to 0, so the first call always takes the server path;
			// GetTrendingHashTagsCallback later stores a time one hour ahead.
			if(cal.getTimeInMillis() > mSharedPrefs.getLong(Constants.hashtagsynctime, 0)){
				Log.v("time", String.valueOf(cal.getTimeInMillis()) );
				Log.v("time", String.valueOf(mSharedPrefs.getLong(Constants.hashtagsynctime, 0)) );
				if(Constants.isOnline(getActivity())){
					APIClient mClient = new APIClient(getActivity(), getActivity(), new GetTrendingHashTagsCallback());
					mClient.GetTrendingHashTags();

				}else{
					Toast.makeText(getActivity(), Constants.Wifi_Error, Toast.LENGTH_SHORT).show();
				}
			}
			else
			{
				if(Constants.HigherApiVersioncheck()){
					String name = "wpta_temp_file2.txt";
					File cDir = getActivity().getCacheDir();
					// This file name must match the one GetTrendingHashTagsCallback writes.
					File tempFile = new File(cDir.getPath() + "/" + name);
					if(tempFile.exists()){
						Intent cacheintent = new Intent(getActivity(), CacheAccess.class);
						cacheintent.putExtra("key", "trendinghashtags");
						startActivityForResult(cacheintent, 1);
					}
					else if(Constants.isOnline(getActivity())){
						APIClient mClient = new APIClient(getActivity(), getActivity(), new GetTrendingHashTagsCallback());
						mClient.GetTrendingHashTags();
					}
					else
					{
						Toast.makeText(getActivity(), Constants.Wifi_Error, Toast.LENGTH_SHORT).show();
					}

				}
				else{
					if(Constants.isOnline(getActivity())){
						APIClient mClient = new APIClient(getActivity(),getActivity(), new GetTrendingHashTagsCallback());
						mClient.GetTrendingHashTags();

					}else{
						Toast.makeText(getActivity(), Constants.Wifi_Error, Toast.LENGTH_SHORT).show();

					}
				}
			}
			// The trending drawables are set right away, before the server or cache delivers any
			// data.
			trendingButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.trending_active)); 
			discussionButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.discussion_normal));

		}
		else if(list.equalsIgnoreCase("discussion"))
		{
			load_hashtag_discussions();

		}



	}

	/**
	 * Parses the JSON that CacheAccess returns for request codes 1 (trending), 2 (upcoming) and 3
	 * (groups); resultCode is not checked. Any exception, including a null data intent, falls back
	 * to a fresh server fetch through the same callback the online path uses.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data){
		if (requestCode == 1){
			// Cleared before parsing, so an empty "lst" leaves the list empty and keeps the
			// previous adapter.
			trendingHashTagsArrayList.clear();
			JSONArray list;
			try {
				JSONObject respJsonObject = new JSONObject(data.getExtras().getString("trendinghashtags").toString());
				list = respJsonObject.getJSONArray("lst");
				if(list.length() > 0){
					Log.v(TAG, "List: "+list.toString());
					for(int i = 0; i < list.length(); i++)
					{
						trendingHashTagsArrayList.add(list.getString(i));
					}

					TrendingHashTagListAdapter mAdapter = new TrendingHashTagListAdapter(getActivity(), trendingHashTagsArrayList);
					chatListview.setAdapter(mAdapter);
					trending = true;

				}
			} catch (Exception e) {
				// Cached data unusable: fetch from the server
				APIClient mClient = new APIClient(getActivity(), getActivity(), new GetTrendingHashTagsCallback());
				mClient.GetTrendingHashTags();
			}
		}
		else if(requestCode == 2){

			JSONArray list;
			UpcomingHashTags.clear();
			UpcomingHashTagsDates.clear();
			UpcomingHashTagsMembership.clear();
			try {
				// Each "lst" element is an object whose first key is the hashtag name. That key's
				// value holds "ts" and "membership_status". For example,
				// {"#x":{"ts":"t","membership_status":"m"}} appends "#x", "t" and "m" to the three
				// parallel lists.
				JSONObject respJsonObject = new JSONObject(data.getExtras().getString("upcominghashtags").toString());
				list = respJsonObject.getJSONArray("lst");
				if(list.length() > 0){
					for(int i = 0; i < list.length(); i++)
					{
						String key =  list.getJSONObject(i).keys().next();
						UpcomingHashTags.add(key);
						UpcomingHashTagsDates.add(list.getJSONObject(i).getJSONObject(key).getString("ts"));
						UpcomingHashTagsMembership.add(list.getJSONObject(i).getJSONObject(key).getString("membership_status"));
					}
					// The adapter gets its own GetUpcomingCallback, so any response it routes
					// through that callback is parsed and shown by the same code as the initial
					// load.
					GetUpcomingCallback mCallback = new GetUpcomingCallback();
					UpcomingHashTagListAdapter mAdapter = new UpcomingHashTagListAdapter(getActivity(), getActivity(), UpcomingHashTags, UpcomingHashTagsDates, UpcomingHashTagsMembership, mCallback);
					upcomingListView.setAdapter(mAdapter);



				}
			} catch (Exception e) {
				APIClient mClient = new APIClient(getActivity(), getActivity(), new GetUpcomingCallback());
				mClient.GetUpcomingHashTags();
			}
		}
		else if(requestCode == 3)
		{

			// Rebuilds pGroup from cache with every listed group. GetAllGroupsCallback, by
			// contrast, keeps only the groups whose creator is MyService.MY_Ident.
			JSONObject mActivityJSON;
			JSONArray list;
			try {
				mActivityJSON = new JSONObject(data.getExtras().getString("Groupslist").toString());

				list = mActivityJSON.getJSONArray(Constants.JSON_LIST_NAME);
				if(list.length() > 0)
				{
					String pgname, pgownername,pgident,pgownerident;

					pGroup.clear();

					for(int i = 0; i < list.length(); i++)
					{
						JSONObject activity = list.getJSONObject(i);
						pgname = activity.getString("group_name");
						pgident = activity.getString("group_ident");
						pgownername = activity.getString("creator_fullname");
						pgownerident = activity.getString("creator_ident");
						pGroup.add(new PersonalGroup(pgname,pgident,pgownerident,pgownername));
					                 
					}
					
				}
				else{
					// Shown only when the cached list is empty; pGroup is then left unchanged.
					Toast.makeText(getActivity()," Currently You dont have any group", Toast.LENGTH_LONG).show();
				}

			} catch (Exception e) {
				APIClient mClient = new APIClient(getActivity(), getActivity(), new GetAllGroupsCallback());
				mClient.doGetALLPeronalGroups();
			}

		}

	}

	

	/**
	 * Builds the discussion list from the hashtag database, one entry per cursor row with its last
	 * message. Each entry carries an unread count computed by InboxFragment.getCountUnreadMsgs
	 * from a second cursor of unread messages. It then toggles the empty-state text, installs a
	 * new adapter and switches the flag and drawables to the discussion tab.
	 */
	public void load_hashtag_discussions() {
		HashtagDataSource hashtag_msg = new HashtagDataSource(
				getActivity());
		hashtag_msg.opendatabase();
		Cursor c = hashtag_msg.getListofAllPersonsLastMessage(); 
		int hgroupIdend = c.getColumnIndex("ident");
		int hgroupName = c.getColumnIndex("name");
		int hfrom = c.getColumnIndex("sender_id");
		int hfromname = c.getColumnIndex("sender_name");
		c.getColumnIndex("creatorID");
		c.getColumnIndex("creatorName");
		int hmessages = c.getColumnIndex("message");
		c.getColumnIndex("timestamp");
		c.getColumnIndex("flag");
		c.getColumnIndex("recieved_from");
		c.getColumnIndex("unread");
		int htype = c.getColumnIndex("msg_type");

		// Cleared before refilling, so repeated calls from onResume or the receiver do not
		// duplicate entries.
		myDiscussionsArrayList.clear();
		Log.v("a",String.valueOf(  c.getCount()));

		Cursor unreadmessages = hashtag_msg.getUnreadChatMessages();

		c.moveToFirst();
		while (!c.isAfterLast()) {

			String fullName = c.getString(hfromname);
			String content = c.getString(hmessages);
			String hash_name = c.getString(hgroupName);
			String hash_ident = c.getString(hgroupIdend);
			String sender_id = c.getString(hfrom);
			String type = c.getString(htype);
			// Counts the unread messages for this ident, passing the ident column index for
			// reading the unread cursor.
			int count = InboxFragment.getCountUnreadMsgs(unreadmessages, hash_ident, hgroupIdend);
			Log.v("hash name",hash_ident);
			Log.v("count",String.valueOf(count));
			// hash_ident is passed for both the group ident and the thread id; the item click
			// sends these values to HashTagChat.
			myDiscussionsArrayList.add(new MyDiscussions(hash_name, hash_ident, hash_ident, fullName, content, count, sender_id,type));
			c.moveToNext();
		}	

		if(myDiscussionsArrayList.size()<=0){

			emptymessagetext.setVisibility(View.VISIBLE);
		}
		else
		{
			emptymessagetext.setVisibility(View.GONE);
		}

		MyDiscussionHashTagListAdapter mAdapter = new MyDiscussionHashTagListAdapter(
				getActivity(), myDiscussionsArrayList);
		chatListview.setAdapter(mAdapter);
		trending = false;
		trendingButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.trending_normal)); 
		discussionButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.discussion_active));
		

	}


	/**
	 * Handles the response to sharing a hashtag. A status of 3102 or 0 shows a notification toast;
	 * a null response is ignored and malformed JSON is only logged.
	 */
	public class PostHashTagShareHashtag extends AsyncCallback {

		@Override
		public void onTaskComplete(String response) {
			if(response == null) return;
			JSONObject respJsonObject;
			int status;
			try {
				respJsonObject = new JSONObject(response);
				status = respJsonObject.getInt("status");
				if (status==3102||status==0)
					Toast.makeText(getActivity(), "Friends are being notified about this hashtag!", Toast.LENGTH_LONG)
					.show();

			} catch (JSONException e) {
				e.printStackTrace();
			}





		}

		@Override
		public void onTaskCancelled() {

		}

		@Override
		public void onPreExecute() {

		}

	}


	/**
	 * Logs the response to sharing a hashtag with groups and parses its status; it makes no UI
	 * change.
	 */
	public class PostShareWtihGroupCallBack extends AsyncCallback{

		@Override
		public void onTaskComplete(String response) {
			Log.v(TAG, "Hashtag share with groups Response: "+response);
			if(response == null) return;

			JSONObject respJsonObject;
			try {
				respJsonObject = new JSONObject(response);
				respJsonObject.getInt("status");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onTaskCancelled() {

		}

		@Override
		public void onPreExecute() {

		}

	}
	/**
	 * Caches the groups response, switches later starts to the cache path, and rebuilds pGroup
	 * with only the groups created by MyService.MY_Ident, compared without case. All of this is
	 * skipped when the fragment has no activity; a null response shows the no-group toast.
	 */
	public class GetAllGroupsCallback extends AsyncCallback {


		@Override
		public void onTaskComplete(String response) {


			try{

				Log.v(TAG, "GetActivityCallback Response: " + response);


				JSONObject mActivityJSON;
				JSONArray list;
				if (response != null) {

					String TEMP_FILE_NAME = "wpta_temp_file1.txt";

					// The single map entry produces one line of the form groupsname=<raw response>
					// in the cache file.
					Map<String,String> mapp  = new HashMap<String, String>();
					mapp.put("groupsname",response);

					if (getActivity() != null) {
						File cDir = getActivity().getCacheDir();
						File maptext = new File(cDir.getPath() + "/" + TEMP_FILE_NAME);
						try
						{
							FileOutputStream fos= new FileOutputStream(maptext);
							PrintWriter pw = new PrintWriter(fos,true);

							for(Map.Entry<String, String> m : mapp.entrySet()){
								pw.println(m.getKey()+"="+m.getValue());

								Log.v(m.getKey(),m.getValue());     
							}       

							pw.flush();
							pw.close();
							fos.close();
						} catch (FileNotFoundException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}
						// The flag is set to false even when writing the file failed, because
						// those I/O exceptions are caught and only logged above.
						SharedPreferences.Editor editor = mSharedPrefs.edit();			 
						editor.putBoolean("GroupSyncStatus", false);

						editor.commit();
						mActivityJSON = new JSONObject(response);
						list = mActivityJSON.getJSONArray(Constants.JSON_LIST_NAME);
						if(list.length() > 0){
							String pgname, pgownername,pgident,pgownerident;

							// pGroup is cleared only when the response lists at least one group;
							// an empty list keeps the earlier contents.
							pGroup.clear();

							for(int i = 0; i < list.length(); i++)
							{
								JSONObject activity = list.getJSONObject(i);
								pgname = activity.getString("group_name");
								pgident = activity.getString("group_ident");
								pgownername = activity.getString("creator_fullname");
								pgownerident = activity.getString("creator_ident");
								if(pgownerident.equalsIgnoreCase(MyService.MY_Ident))
								{
									pGroup.add(new PersonalGroup(pgname,pgident,pgownerident,pgownername));

								}


							}
						}
					}

				}
				else
				{
					Toast.makeText(getActivity()," Currently You dont have any group", Toast.LENGTH_LONG).show();
				}


			}
			catch(JSONException e){
				e.printStackTrace();
				Toast.makeText(getActivity(), "Group Information could not be loaded!", Toast.LENGTH_LONG).show();
			}

		}




		@Override
		public void onTaskCancelled() {
			
		}

		@Override
		public void onPreExecute() {
			
		}

	}

	/**
	 * On status "0", clears the discussion list, parses each entry's "last_message" string as
	 * JSON, and then shows the list through a new adapter on the discussion tab. A malformed entry
	 * throws JSONException, which stops processing before the adapter is set.
	 */
	public class GetMyDiscussionsCallback extends AsyncCallback {


		@Override
		public void onTaskComplete(String response) {

			Log.v(TAG, "GetMyDiscussionsCallback Response: " + response);
			if(response == null) return;

			try {	
				JSONObject respJsonObject = new JSONObject(response);

				String status = respJsonObject.getString("status");
				if(status.equalsIgnoreCase("0")){
					myDiscussionsArrayList.clear();

					JSONArray list = respJsonObject.getJSONArray("lst");
					Log.v(TAG, "List: "+list.toString());
					for(int i = 0; i < list.length(); i++)
					{
						JSONObject lastMessageJSON = new JSONObject(list.getJSONObject(i).getString("last_message"));
						lastMessageJSON.getString("fullname");
						lastMessageJSON.getString("content");
					}

					// The empty-state text follows the size of myDiscussionsArrayList at this
					// point.
					if(myDiscussionsArrayList.size()<=0){

						emptymessagetext.setVisibility(View.VISIBLE);
					}
					else
					{
						emptymessagetext.setVisibility(View.GONE);
					}
					MyDiscussionHashTagListAdapter mAdapter = new MyDiscussionHashTagListAdapter(getActivity(), myDiscussionsArrayList);
					chatListview.setAdapter(mAdapter);
					trending = false;
					trendingButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.trending_normal)); 
					discussionButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.discussion_active)); 
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}



		@Override
		public void onTaskCancelled() {

			
		}

		@Override
		public void onPreExecute() {
			
		}

	}

	/**
	 * On status "0" and while attached, writes trendinghashtags=<raw response> to the cache file
	 * read by displayListView, stores a next-sync time one hour ahead, and shows the hashtag
	 * strings from "lst" on the trending tab. Other statuses, a null response or malformed JSON
	 * leave the current list as it is.
	 */
	public class GetTrendingHashTagsCallback extends AsyncCallback {


		@Override
		public void onTaskComplete(String response) {

			Log.v(TAG, "GetMembersCallback Response: " + response);
			if(response != null){

				try {	

					JSONObject respJsonObject = new JSONObject(response);
					JSONArray list;
					String status = respJsonObject.getString("status");
					if(status.equalsIgnoreCase("0")){
						
						// Temp File Part



						String TEMP_FILE_NAME = "wpta_temp_file2.txt";

						Map<String,String> mapp  = new HashMap<String, String>();
						mapp.put("trendinghashtags",response);

						if (getActivity() != null) {
							File cDir = getActivity().getCacheDir();
							File maptext = new File(cDir.getPath() + "/" + TEMP_FILE_NAME);
							try
							{
								FileOutputStream fos= new FileOutputStream(maptext);
								PrintWriter pw = new PrintWriter(fos,true);

								for(Map.Entry<String, String> m : mapp.entrySet()){
									pw.println(m.getKey()+"="+m.getValue());

									Log.v(m.getKey(),m.getValue());     
								}       

								pw.flush();
								pw.close();
								fos.close();
							} catch (FileNotFoundException e) {
								e.printStackTrace();
							} catch (IOException e) {
								e.printStackTrace();
							}
							SharedPreferences.Editor editor = mSharedPrefs.edit();
							cal = Calendar.getInstance();
							timestamp = cal.getTimeInMillis();
							Log.v("Current time ", timestamp.toString());
							// 3,600,000 ms is 60 × 60 × 1000, one hour, so cached trending data is
							// used for an hour after each successful fetch.
							timestamp = timestamp+3600000;
							Log.v("time after 7 dayss ", timestamp.toString());
							editor.putLong(Constants.hashtagsynctime, timestamp);
							editor.commit();
							// Temp File Part ends
						
						
						
						
						
							trendingHashTagsArrayList.clear();



							// Each "lst" element is read as a plain string, the hashtag name that
							// item clicks pass to HashTagWallActivity.
							list = respJsonObject.getJSONArray("lst");
							Log.v(TAG, "List: "+list.toString());
							for(int i = 0; i < list.length(); i++)
							{
								trendingHashTagsArrayList.add(list.getString(i));
							}

							TrendingHashTagListAdapter mAdapter = new TrendingHashTagListAdapter(getActivity(), trendingHashTagsArrayList);
							chatListview.setAdapter(mAdapter);
							trending = true;
							trendingButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.trending_active)); 
							discussionButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.discussion_normal)); 
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}



		@Override
		public void onTaskCancelled() {

			
		}

		@Override
		public void onPreExecute() {
			
		}

	}
	/**
	 * On status "0", clears the three upcoming lists, caches the response as upcominghashtags=<raw
	 * response>, stores a next-sync time three hours ahead, and refills the lists from "lst". The
	 * lists are cleared before the attached check, so a detached fragment ends up with empty lists
	 * and no new adapter.
	 */
	public class GetUpcomingCallback extends AsyncCallback {


		@Override
		public void onTaskComplete(String response) {

			Log.v(TAG, "GetUpcomingCallback Response: " + response);
			if(response == null) return;

			try {	

				JSONObject respJsonObject = new JSONObject(response);

				String status = respJsonObject.getString("status");
				if(status.equalsIgnoreCase("0")){
					UpcomingHashTags.clear();
					UpcomingHashTagsDates.clear();
					UpcomingHashTagsMembership.clear();
					JSONArray list;
					list = respJsonObject.getJSONArray("lst");

					// Temp File Part



					String TEMP_FILE_NAME = "wpta_temp_file3.txt";

					Map<String,String> mapp  = new HashMap<String, String>();
					mapp.put("upcominghashtags",response);

					if (getActivity() != null) {
						File cDir = getActivity().getCacheDir();
						File maptext = new File(cDir.getPath() + "/" + TEMP_FILE_NAME);
						try
						{
							FileOutputStream fos= new FileOutputStream(maptext);
							PrintWriter pw = new PrintWriter(fos,true);

							for(Map.Entry<String, String> m : mapp.entrySet()){
								pw.println(m.getKey()+"="+m.getValue());

								Log.v(m.getKey(),m.getValue());     
							}       

							pw.flush();
							pw.close();
							fos.close();
						} catch (FileNotFoundException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}
						SharedPreferences.Editor editor = mSharedPrefs.edit();
						cal = Calendar.getInstance();
						timestamp = cal.getTimeInMillis();
						Log.v("Current time ", timestamp.toString());
						// 10,800,000 ms is 3 × 3,600,000, three hours, which onStart compares with
						// the current time to decide between the server and the cache.
						timestamp = timestamp+10800000;
						Log.v("time after 7 dayss ", timestamp.toString());
						editor.putLong(Constants.upcominghashtagsynctime, timestamp);
						editor.commit();
						// Temp File Part ends



						Log.v(TAG, "List: "+list.toString());
						for(int i = 0; i < list.length(); i++)
						{
							// Uses the same element layout as request code 2, one hashtag-name key
							// whose value holds "ts" and "membership_status"; an element without
							// those fields throws and aborts the rest of the loop.
							String key =  list.getJSONObject(i).keys().next();
							UpcomingHashTags.add(key);
							UpcomingHashTagsDates.add(list.getJSONObject(i).getJSONObject(key).getString("ts"));
							UpcomingHashTagsMembership.add(list.getJSONObject(i).getJSONObject(key).getString("membership_status"));
						}
						// Gives the new adapter a fresh callback, as in request code 2, so
						// responses it routes through it refresh the list in the same way.
						GetUpcomingCallback mCallback = new GetUpcomingCallback();
						UpcomingHashTagListAdapter mAdapter = new UpcomingHashTagListAdapter(getActivity(), getActivity(), UpcomingHashTags, UpcomingHashTagsDates, UpcomingHashTagsMembership, mCallback);
						upcomingListView.setAdapter(mAdapter);
					}



				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}



		@Override
		public void onTaskCancelled() {

			
		}

		@Override
		public void onPreExecute() {
			
		}

	}

}
