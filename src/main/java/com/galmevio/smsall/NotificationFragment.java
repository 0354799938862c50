/*
 * Shows stored notifications in a list under three filter tabs. It reloads the list from the local
 * notifications database on start, on a tab tap, on a "NotificationGCM" broadcast, after clearing,
 * and when other code calls datasetChanged. Static fields hold the list, adapter, list view,
 * empty-message text, context and selected tab, so the static loader and datasetChanged can reach
 * them without an instance. loadNotifications refills the shared list from a database cursor
 * filtered by tab_selected; each caller then builds a new adapter over that list and sets it on
 * the list view. onCreateView must run before onStart, because onStart uses the views and the
 * loader uses the context that onCreateView stores. A tutorial overlay is shown once, on the first
 * resume, using a preference flag.
 */
package com.galmevio.smsall;

import Adapters.NotificationAdapter;

import Classes.Notifications;

import DataBase.NotificationsDataSource;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;

import java.util.ArrayList;

public class NotificationFragment extends Fragment{
	/**
	 * Reloads the list on any matching broadcast; onStart creates a new instance each time,
	 * replacing the previous one.
	 */
	BroadcastReceiver updateNotification;

	/**
	 * Static so that datasetChanged, which has no instance, can replace the adapter and reach the
	 * list view.
	 */
	static NotificationAdapter arrayAdapter;
	static ListView notificationListView;

	ImageView all;
	ImageView invite;
	ImageView hash;
	ImageView clear_notifications;
	ImageView tutorialImageView;
	ImageView logoImage;
	static TextView emptymessagetext;

	/**
	 * loadNotifications clears and refills this one list in place, so every adapter built over it
	 * shares the same object.
	 */
	static ArrayList<Notifications> notificationArrayList = new ArrayList<Notifications>();
	
	/**
	 * Set in onCreateView; loadNotifications opens the database with it, so the loader needs
	 * onCreateView to have run first.
	 */
	static Context context;
	static Activity activity;

	/**
	 * The all, hashtag and profile buttons set this to 1, 2 and 3; loadNotifications reads it to
	 * decide which rows to keep.
	 */
	static int tab_selected = 1;
	SharedPreferences mSharedPrefs;
	
	private OnLogoSelectedListener listener;

	public interface OnLogoSelectedListener {
		public void StartMessageFragment();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The listener is assigned only when the host activity implements the interface; otherwise
		// it keeps its previous value.
		if (activity instanceof OnLogoSelectedListener){
			listener = (OnLogoSelectedListener) activity;
		}
	}	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// With no container the fragment builds no view, so context, activity and the view fields
		// keep whatever they held before.
		if (container == null)
		{
			return null;
		}
		context = getActivity();
		activity = getActivity();
		
		View layout = inflater.inflate(R.layout.notification_fragment_layout, container, false);
		all = (ImageView)layout.findViewById(R.id.allnotificationsButton);
		invite = (ImageView)layout.findViewById(R.id.profilenotificationsButton);
		hash = (ImageView)layout.findViewById(R.id.hashtagnotificationsButton);
		tutorialImageView = (ImageView)layout.findViewById(R.id.tutorialImageView);
		clear_notifications = (ImageView)layout.findViewById(R.id.clearnotificationsimage);
		logoImage = (ImageView)layout.findViewById(R.id.logoImageView);
		emptymessagetext = (TextView)layout.findViewById(R.id.emptymessagetext);
		

		// Each tab button follows the same steps: swap the three backgrounds, set the filter,
		// reload the shared list, then attach a new adapter.
		all.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				all.setBackgroundResource(R.drawable.all_notification_active);
				invite.setBackgroundResource(R.drawable.profile_notification_normal1);
				hash.setBackgroundResource(R.drawable.hashtag_notification_normal);
				tab_selected = 1;
				loadNotifications();
				arrayAdapter = new NotificationAdapter(getActivity(),getActivity(),notificationArrayList);
				notificationListView.setAdapter(arrayAdapter);
				arrayAdapter.notifyDataSetChanged();
			}
		});
		
		invite.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				all.setBackgroundResource(R.drawable.all_notification_normal1);
				invite.setBackgroundResource(R.drawable.profile_notification_active);
				hash.setBackgroundResource(R.drawable.hashtag_notification_normal1);
				tab_selected = 3;
				loadNotifications();
				arrayAdapter = new NotificationAdapter(getActivity(),getActivity(),notificationArrayList);
				notificationListView.setAdapter(arrayAdapter);
				arrayAdapter.notifyDataSetChanged();
			}
		});
		
		hash.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				all.setBackgroundResource(R.drawable.all_notification_normal);
				invite.setBackgroundResource(R.drawable.profile_notification_normal);
				hash.setBackgroundResource(R.drawable.hashtag_notification_active);
				tab_selected = 2;
				loadNotifications();
				arrayAdapter = new NotificationAdapter(getActivity(),getActivity(),notificationArrayList);
				notificationListView.setAdapter(arrayAdapter);
				arrayAdapter.notifyDataSetChanged();
			}
		});
		

		
		tutorialImageView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				tutorialImageView.setVisibility(ImageView.GONE);
			}
		});
		
		clear_notifications.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				clearnotifications();
			}
		});
		
		
		// The logo click handler is attached only above API level GINGERBREAD_MR1; on older
		// versions tapping the logo does nothing.
		if(Constants.currentapiVersion > android.os.Build.VERSION_CODES.GINGERBREAD_MR1)
		{
			logoImage.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					listener.StartMessageFragment();
				}
			});
		}
		
		notificationListView = (ListView)layout.findViewById(R.id.NotificationListView);
		return layout;
	}

	@Override
	public void onPause()
	{
		getActivity().unregisterReceiver(updateNotification);
		super.onPause();
	}

	@Override
	public void onResume()
	{
		// The receiver is registered only while the fragment is resumed, so broadcasts that arrive
		// while it is paused cause no reload.
		getActivity().registerReceiver(updateNotification, new IntentFilter("NotificationGCM"));
		
		mSharedPrefs = getActivity().getSharedPreferences(Constants.PREFS_NAME,Context.MODE_PRIVATE);
		// The tutorial appears only when the key is absent. On the first resume the value is null,
		// so "shown" is written and the image is shown; on the next resume the key exists, so the
		// image is hidden.
		String pref = mSharedPrefs.getString("notificationTutorial", null);
		if(pref == null){
			SharedPreferences.Editor mEditor = mSharedPrefs.edit();
			mEditor.putString("notificationTutorial", "shown");
			mEditor.commit();
			tutorialImageView.setVisibility(ImageView.VISIBLE);
		}
		else{
			tutorialImageView.setVisibility(ImageView.GONE);
		}
		super.onResume();
	}

	@Override
	public void onStart(){
		super.onStart();
		// Registered in onResume and unregistered in onPause.
		updateNotification = new BroadcastReceiver(){
			@Override
			public void onReceive(Context context, Intent intent){
				// The intent's contents are ignored; any matching broadcast reloads the list using
				// the currently selected tab.
				loadNotifications();
				arrayAdapter = new NotificationAdapter(getActivity(),getActivity(),notificationArrayList);
				notificationListView.setAdapter(arrayAdapter);
				arrayAdapter.notifyDataSetChanged();
			}
		};

		// Every start goes back to the "all" tab, whatever tab was chosen before, and highlights it.
		all.setBackgroundResource(R.drawable.all_notification_active);
		invite.setBackgroundResource(R.drawable.profile_notification_normal1);
		hash.setBackgroundResource(R.drawable.hashtag_notification_normal);
		tab_selected = 1;
		loadNotifications();		
		// Unlike the tab handlers, this path skips notifyDataSetChanged, because setAdapter
		// already makes the list view read the new adapter.
		arrayAdapter = new NotificationAdapter(getActivity(),getActivity(),notificationArrayList);
		notificationListView.setAdapter(arrayAdapter);
		// Paired with activityStop in onStop, so the analytics session follows the fragment's
		// visible lifetime.
		EasyTracker.getInstance().activityStart(getActivity());
	}
	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance().activityStop(getActivity());
	}
	
	/**
	 * Static so that datasetChanged can call it; it depends on the static context, tab_selected
	 * and emptymessagetext being set.
	 */
	private static void loadNotifications(){

		// Clearing first keeps repeated loads from appending duplicates to the shared list.
		notificationArrayList.clear();
		NotificationsDataSource entry = new NotificationsDataSource(context);
		entry.opendatabase();
		Cursor mCursor = entry.getListofAllNotifications();
		// Column indexes are looked up once by name, before the loop, rather than on every row.
		int iid = mCursor.getColumnIndex("_id");
		int icontent = mCursor.getColumnIndex("content");
		int iname = mCursor.getColumnIndex("name");
		int iident = mCursor.getColumnIndex("ident");
		int imessagetype = mCursor.getColumnIndex("messagetype");
		int itimestamp = mCursor.getColumnIndex("timeStamp");
		int iunread = mCursor.getColumnIndex("unread");
		int iinteracted = mCursor.getColumnIndex("interacted");
		int iinteracted_likesub = mCursor.getColumnIndex("likesub");
		
		// On an empty cursor, isAfterLast is already true after moveToFirst, so the loop is
		// skipped and the list stays empty.
		mCursor.moveToFirst();
		while (mCursor.isAfterLast() == false) {
			// Rows with null content are dropped whatever tab is selected.
			if(mCursor.getString(icontent)!=null){
				if(tab_selected == 1)
				{
					notificationArrayList.add(new Notifications(mCursor.getString(iid),mCursor.getString(icontent),mCursor.getString(iname),mCursor.getString(iident),mCursor.getString(imessagetype),mCursor.getInt(itimestamp),mCursor.getInt(iunread),mCursor.getInt(iinteracted),mCursor.getInt(iinteracted_likesub)));
				}
				else if(tab_selected == 2 && (mCursor.getString(imessagetype).equals("203") || mCursor.getString(imessagetype).equals("204") || mCursor.getString(imessagetype).equals("207")  || mCursor.getString(imessagetype).equals("201")))
				{
					notificationArrayList.add(new Notifications(mCursor.getString(iid),mCursor.getString(icontent),mCursor.getString(iname),mCursor.getString(iident),mCursor.getString(imessagetype),mCursor.getInt(itimestamp),mCursor.getInt(iunread),mCursor.getInt(iinteracted),mCursor.getInt(iinteracted_likesub)));
				}
				else if(tab_selected == 3 && mCursor.getString(imessagetype).equals("302"))
				{
					notificationArrayList.add(new Notifications(mCursor.getString(iid),mCursor.getString(icontent),mCursor.getString(iname),mCursor.getString(iident),mCursor.getString(imessagetype),mCursor.getInt(itimestamp),mCursor.getInt(iunread),mCursor.getInt(iinteracted),mCursor.getInt(iinteracted_likesub)));
				}
			}
			mCursor.moveToNext();
		}
		mCursor.close();

		// Shows the empty-message text when no row passed the filter, for example after clearing
		// or on a tab with no matching rows.
		if(notificationArrayList.size() <= 0)
			emptymessagetext.setVisibility(TextView.VISIBLE);
		else
			emptymessagetext.setVisibility(TextView.GONE);
	}

	/**
	 * Asks for confirmation before deleting. setCancelable(false) means the dialog closes only
	 * through Yes or No, and only Yes touches the database.
	 */
	private void clearnotifications(){
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle("Clear Notifications");
		builder.setIcon(R.drawable.logo);
		builder.setMessage("Are You Sure you want to delete all notifications?")
		.setCancelable(false)
		.setPositiveButton("Yes", new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int id) {
				NotificationsDataSource entry = new NotificationsDataSource(getActivity());
				entry.opendatabase();
				// After the delete, the list is reloaded and a new adapter is attached, so the
				// screen shows what remains in the database.
				entry.delete();
				loadNotifications();
				arrayAdapter = new NotificationAdapter(getActivity(),getActivity(),notificationArrayList);
				notificationListView.setAdapter(arrayAdapter);
				arrayAdapter.notifyDataSetChanged();

			}
		})
		.setNegativeButton("No", new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int id) { 
				dialog.dismiss();

			}
		});
		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}

	/**
	 * Public entry point that lets other code refresh the list without an instance. It uses the
	 * stored context and activity in place of getActivity, so it relies on onCreateView having
	 * already run.
	 */
	public static void datasetChanged(){
		loadNotifications();
		arrayAdapter = new NotificationAdapter(context,activity,notificationArrayList);
		notificationListView.setAdapter(arrayAdapter);
		arrayAdapter.notifyDataSetChanged();

	}
}
