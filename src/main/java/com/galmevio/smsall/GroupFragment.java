/*
 * Shows the list of group chats the user belongs to, loaded either from the server through an
 * APIClient call or from a cached copy of an earlier server response returned by the CacheAccess
 * activity. onStart picks the source: the "GroupSyncStatus" preference (true by default) forces a
 * network fetch, and once a non-null response arrives it is written to a cache file and the flag
 * is set false, so later starts may read the cache instead. Both load paths parse the same JSON
 * list into pGroup, sort it by name, bind a PersonalGroupInboxAdapter and hook the search box and
 * item clicks to it. A long-press menu offers Delete or Leave; a confirmed action calls the server
 * and, on success, leaves the chat room and reloads the list.
 */
package com.galmevio.smsall;

import Adapters.PersonalGroupInboxAdapter;

import Classes.PersonalGroup;

import DataBase.GroupsList_DataSource;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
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
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This is group Fragment represents the Group List Screen. It loads all the groups list.
 * It has a listener for groups. 
 */

public class GroupFragment extends Fragment {
	ListView groupListView;	
	ImageView newDiscussionButton,searchButton,crossButton,tutorialImageView,logoImage;
	TextView emptymessagetext,headertext;
	private OnLogoSelectedListener listener;	
	SharedPreferences mSharedPrefs;
	/**
	 * Backing list shared by both load paths, the adapter, the item click listener and the context
	 * menu, which all use list view positions directly as indexes into it.
	 */
	ArrayList<PersonalGroup> pGroup = new ArrayList<PersonalGroup>();
	// The one search watcher, replaced on each list load so only the current adapter filters pGroup.
	TextWatcher searchWatcher;
	/**
	 * Implemented by the host activity; the logo click set up in onStart calls
	 * StartMessageFragment on it.
	 */
	public interface OnLogoSelectedListener{
		public abstract void StartMessageFragment();
	}
	
	ConnectivityManager connManager;
	NetworkInfo mWifi;
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		 // The listener is set only when the activity implements the interface; otherwise it keeps
		 // its previous value, which is null on first attach.
		 if (activity instanceof OnLogoSelectedListener){
	          listener = (OnLogoSelectedListener) activity;
	      }
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View layout;
		ViewGroup root = container;
	
		// With no container nothing is inflated and every view field stays null, so onStart, which
		// uses those fields, depends on this fragment being given a container.
		if (container == null)
			layout = null;
		else
		{
			// attachToRoot is false because the fragment manager adds the returned view to the
			// container itself.
			layout = inflater.inflate(R.layout.group_fragment_layout, root, false);
			groupListView = (ListView) layout.findViewById(R.id.groupListView);
			newDiscussionButton = (ImageView) layout.findViewById(R.id.newDiscussion);
			tutorialImageView = (ImageView) layout.findViewById(R.id.tutorialImageView);
			logoImage = (ImageView) layout.findViewById(R.id.logoImageView);
			emptymessagetext = (TextView) layout.findViewById(R.id.emptymessagetext);
			searchButton = (ImageView)layout.findViewById(R.id.searchButton);
			crossButton = (ImageView)layout.findViewById(R.id.crossSignImageView);
			searchEditText = (EditText)layout.findViewById(R.id.searchEditText);
			headertext =  (TextView) layout.findViewById(R.id.headerTextView);
			
		
			// The back key shows a toast, and if the search box is open it closes it and consumes
			// the key; otherwise false lets the back key reach the activity as usual.
			searchEditText.setOnKeyListener(new OnKeyListener() {
		
				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					if (keyCode == KeyEvent.KEYCODE_BACK) {
						Toast.makeText(getActivity(), Constants.back_pressed, Toast.LENGTH_SHORT).show();				
						if (searchVisible) {
							hideSearch();
							return true;
						}
					}
					return false;
				}
			});
			
			// hide or show search layout based on the selector.
			
			crossButton.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					hideSearch();	
				}
			});
			
			// Opens the search box and asks the window to keep the soft keyboard visible while it
			// is focused.
			searchButton.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					showSearch();
					getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);	
				}
			});
			
			// Tapping the tutorial overlay dismisses it for this screen; whether it shows again is
			// decided by the "groupTutorial" preference in onStart.
			tutorialImageView.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					tutorialImageView.setVisibility(View.GONE);					
				}
			});		

		}
		return layout;
	}
	
	/**
	 * Read from the "ident" preference in onStart; compared case-insensitively with each group's
	 * creator ident to decide the owner-status extra sent to GroupChatActivity.
	 */
	String ownerIdent;
	String TAG="GroupFragment";
	
	
	@Override
	public void onStart() {
		super.onStart();
		
		// Repeats the listener binding on every start, matching the onDetach call made in onStop.
		onAttach(getActivity());
		
		mSharedPrefs = getActivity().getSharedPreferences(Constants.PREFS_NAME, Context.MODE_PRIVATE);
		// The tutorial overlay appears only on the first start: the missing key is written as
		// "shown" with a synchronous commit before the overlay is made visible.
		if (mSharedPrefs.getString("groupTutorial", null) == null){
        	
        	Editor ed = mSharedPrefs.edit();
        	ed.putString("groupTutorial", "shown");
        	ed.commit();
        	
        	tutorialImageView.setVisibility(View.VISIBLE);
        	
        	
		}else{
			tutorialImageView.setVisibility(View.GONE);
		}
		 connManager = (ConnectivityManager) 
		            getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
		         mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		
		
		mSharedPrefs = getActivity().getSharedPreferences(Constants.PREFS_NAME, Context.MODE_PRIVATE);
		ownerIdent = mSharedPrefs.getString("ident", null);
			// get array of groups
		
		if(mSharedPrefs.getBoolean("GroupSyncStatus", true)){
			if(Constants.isOnline(getActivity())){
			Log.d(TAG, "Launching task...");
			new APIClient(getActivity(), getActivity(), new GetAllGroupsCallback()).doGetALLPeronalGroups();
			}
			else{
	    	 Toast.makeText(getActivity(), Constants.Wifi_Error, Toast.LENGTH_LONG).show();
	     }
	}else{
		
		
		// With the flag false, the cache is used only when this check passes and the cache file
		// exists; otherwise the list is fetched from the server again, or a network error toast
		// appears when offline.
		if(Constants.HigherApiVersioncheck()){
			File cDir = getActivity().getCacheDir();		
			// This name must match TEMP_FILE_NAME in GetAllGroupsCallback, which writes the file
			// this branch checks for.
			File cacheFile =new File (cDir.getPath() + "/" + "wpta_temp_file1.txt");

			if(cacheFile.exists()){
				// CacheAccess is started with key "groupsname", the same key the cache file line
				// is written under; its reply arrives in onActivityResult with request code 1.
				Intent cacheintent=new Intent(getActivity(),CacheAccess.class);
				cacheintent.putExtra("key","groupsname");
				startActivityForResult(cacheintent, 1);
			}
			else{
				if(Constants.isOnline(getActivity())){
				    		
    	    			Log.d(TAG, "Launching task...");
    	    			new APIClient(getActivity(), getActivity(), new GetAllGroupsCallback()).doGetALLPeronalGroups();
	    }else{
	    	 Toast.makeText(getActivity(), Constants.Wifi_Error, Toast.LENGTH_LONG).show();
	     }
			
		}	
		}
		else{
			if(Constants.isOnline(getActivity())){
					Log.d(TAG, "Launching task...");
					new APIClient(getActivity(), getActivity(), new GetAllGroupsCallback()).doGetALLPeronalGroups();
			}
			else{
				Toast.makeText(getActivity(), Constants.Wifi_Error, Toast.LENGTH_LONG).show();
			}
		}
	}		
					
		
		newDiscussionButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				final Intent i=new Intent(getActivity(),GroupChatActivity.class);
				// An empty contacts string is passed so GroupChatActivity opens with no contacts
				// preselected.
				String jsonString="";
				i.putExtra(Constants.INTENT_KEY_MULTIPLE_CONTACTS_LIST, jsonString);
				startActivity(i);
			}
		});		
		
		
		// The logo becomes clickable only when Constants.currentapiVersion is above 10.
		if (Constants.currentapiVersion > 10) {
			logoImage.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					listener.StartMessageFragment();	
				}
			});
		}
		
		
		// Analytics session start, paired with activityStop in onStop.
		EasyTracker.getInstance().activityStart(getActivity());
	}
	
	
	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance().activityStop(getActivity());
		onDetach();
	}
	
    /**
     * This function is used to hide search layout on click of back key.
     */
	boolean searchVisible = false;
	EditText searchEditText;
	
	public void hideSearch(){
		searchEditText.setVisibility(View.GONE);
		crossButton.setVisibility(View.GONE);
		headertext.setVisibility(View.VISIBLE);
		searchButton.setVisibility(View.VISIBLE);
		// Clearing the text fires the current TextWatcher with an empty string, which filters the
		// adapter back to the whole list.
		searchEditText.setText("");
		searchVisible=false;
		
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0); 
	}
	
	public void showSearch(){
		searchEditText.setVisibility(View.VISIBLE);
		searchButton.setVisibility(View.GONE);
		headertext.setVisibility(View.GONE);
		crossButton.setVisibility(View.VISIBLE);	
		searchEditText.setText("");
		searchVisible=true;
		
		InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);               
		// Forces the soft keyboard open; hideSearch closes it again using the search box window
		// token.
		imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
	}
	
	
	
	
	@Override
	   public void onActivityResult(int requestcode,int result, Intent data){
			Log.v("Result", data.getExtras().getString("Groupslist").toString());
			try {
				JSONObject mActivityJSON = new JSONObject(data.getExtras().getString("Groupslist").toString());
				JSONArray list = mActivityJSON.getJSONArray(Constants.JSON_LIST_NAME);
				
				// An empty cached list only reveals the empty message; the adapter already bound
				// to the list view is left in place.
				if(list.length() > 0){
					pGroup.clear();
					
					for(int i=0; i<list.length(); i++) {
						JSONObject activity = list.getJSONObject(i);
						String pgname = activity.getString("group_name");
						String pgident = activity.getString("group_ident");
						String pgownername = activity.getString("creator_fullname");
						String pgownerident = activity.getString("creator_ident");
						pGroup.add(new PersonalGroup(pgname, pgident, pgownerident,pgownername));
					}
					//group filter and sorting algorithm is implemented
					Collections.sort(pGroup, new Comparator<PersonalGroup>() {

						@Override
						public int compare(PersonalGroup result1, PersonalGroup result2) {
							final String name1 = result1.getGroupName(); 
						    final String name2 = result2.getGroupName();
						   	return name1.compareToIgnoreCase(name2);
						}
					});
					
					final PersonalGroupInboxAdapter pAdapter = new PersonalGroupInboxAdapter(getActivity(), R.layout.personal_group_inbox_adapter_list_layout, pGroup,ownerIdent);
					pAdapter.notifyDataSetChanged();
					groupListView.setAdapter(pAdapter);					
					registerForContextMenu(groupListView);
					groupListView.setTextFilterEnabled(true);
					// The previous watcher is removed first so typing filters only the newly
					// created adapter and not also ones bound by earlier loads.
					searchEditText.removeTextChangedListener(searchWatcher);
					searchEditText.addTextChangedListener(searchWatcher = new TextWatcher() {
						
						@Override
						public void onTextChanged(CharSequence s, int start, int before, int count) {
							
							
							pAdapter.getFilter().filter(s.toString());
							
						}
						
						@Override
						public void beforeTextChanged(CharSequence s, int start, int count, int after) {
							
							
						}
						
						@Override
						public void afterTextChanged(Editable s) {
							
							
						}
					});
					
					groupListView.setOnItemClickListener(new OnItemClickListener() {
		
						public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
							
							
							Intent i = new Intent(getActivity(), GroupChatActivity.class);
							String gname = pGroup.get(position).getGroupName();
							// Drops the first character of the stored name, e.g. "ABC" becomes
							// "BC", so a group name must have at least one character.
							gname = gname.substring(1, gname.length());
							i.putExtra(Constants.INTENT_KEY_GROUP_NAME, gname);
							// The room and owner addresses are formed by appending the suffixes to
							// the raw idents with MyService.HOST, the same way the context menu
							// builds the room address.
							i.putExtra(Constants.INTENT_KEY_GROUP_IDENT, pGroup.get(position).getGroupIdent() + "@muc." + MyService.HOST);
							i.putExtra(Constants.INTENT_KEY_OWNER_NAME, pGroup.get(position).getOwnerFullName());
							i.putExtra(Constants.INTENT_KEY_OWNER_IDENT, pGroup.get(position).getOwnerIdent() + "@" + MyService.HOST);
							// The owner flag is true only when the group creator's ident equals
							// this user's ident from preferences, ignoring case.
							if(pGroup.get(position).getOwnerIdent().equalsIgnoreCase(ownerIdent)){
								i.putExtra(Constants.INTENT_KEY_GROUP_OWNER_STATUS, true);
							}else{
								i.putExtra(Constants.INTENT_KEY_GROUP_OWNER_STATUS, false);
							}	
							getActivity().startActivity(i);
						}
					});
				}else{
					emptymessagetext.setVisibility(View.VISIBLE);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				Toast.makeText(getActivity(), Constants.no_group_info_loaded, Toast.LENGTH_LONG).show();
			}
			
	}
	
	
	/**
	 * It has a call back for groups list.
	 *
	 */
	public class GetAllGroupsCallback extends AsyncCallback {

		@Override
		public void onPreExecute() {
		
		}
		
		@Override
		public void onTaskComplete(String response) {

			// A null response changes nothing: no cache write, no flag change, no message.
			if(response!=null){
				try {
					
					
					Log.v("Groups response",response);
        			
    				// The whole response is stored as one line "groupsname=<response>" in the
    				// cache directory, overwriting any earlier file; write failures are only
    				// logged and loading continues.
    				final String TEMP_FILE_NAME="wpta_temp_file1.txt";
    	        	
    	        	Map<String, String> mapp = new HashMap<String, String>();
    	        	mapp.put("groupsname", response);        	
    	        	
    	        	File cDir = getActivity().getCacheDir();
    	        	 		  		
       		    	File maptext =new File (cDir.getPath() + "/" + TEMP_FILE_NAME);
	        	
       		        		
    	        	
	        		FileOutputStream fos;
					try {
						fos = new FileOutputStream(maptext);
						// Autoflush is on, so each println is written out immediately; the
						// explicit flush and both closes release the file.
						PrintWriter pw = new PrintWriter(fos, true);		
						for (Map.Entry<String, String> m : mapp.entrySet()) 
			        	{
			        	    pw.println(m.getKey() + "=" + m.getValue());
			        	    Log.v(m.getKey(), m.getValue());
			        	}
		        	
			        	pw.flush ();
		        		pw.close();
		        		fos.close();
		        		
		        		} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
					
    				
					
					
					// The flag is cleared before the JSON is parsed, so even a response that fails
					// to parse switches later starts to the cache path.
					SharedPreferences.Editor editor = mSharedPrefs.edit();
					editor.putBoolean("GroupSyncStatus", false);
					editor.commit();
					
					
					JSONObject mActivityJSON = new JSONObject(response);
					JSONArray list = mActivityJSON.getJSONArray(Constants.JSON_LIST_NAME);
					
					
					if(list.length() > 0){
						// hide message in case of empty groups list related search.
						emptymessagetext.setVisibility(View.GONE);
						
						pGroup.clear();
						
						// Each group whose creator ident equals MyService.MY_Ident, ignoring case,
						// is recorded in the local database through add_me_as_owner while the list
						// is built.
						GroupsList_DataSource groups = new GroupsList_DataSource(getActivity());
						groups.opendatabase();
						for(int i=0; i<list.length(); i++) {
							JSONObject activity = list.getJSONObject(i);
							String pgname = activity.getString("group_name");
							String pgident = activity.getString("group_ident");
							String pgownername = activity.getString("creator_fullname");
							String pgownerident = activity.getString("creator_ident");
							pGroup.add(new PersonalGroup(pgname, pgident, pgownerident,pgownername));
							if(pgownerident.equalsIgnoreCase(MyService.MY_Ident)){
								
							groups.add_me_as_owner(pgident, pgname);
							
							}
						}
						// join_rooms_of gets a copy made before sorting, so the sort and later
						// clears of pGroup do not change the list it received.
						GroupChatActivity.join_rooms_of(new ArrayList<PersonalGroup>(pGroup));
						//group filter and sorting algorithm is implemented
						Collections.sort(pGroup, new Comparator<PersonalGroup>() {

							@Override
							public int compare(PersonalGroup result1, PersonalGroup result2) {
								final String name1 = result1.getGroupName(); 
							    final String name2 = result2.getGroupName();
							   	return name1.compareToIgnoreCase(name2);
							}
						});
						
						final PersonalGroupInboxAdapter pAdapter = new PersonalGroupInboxAdapter(getActivity(), R.layout.personal_group_inbox_adapter_list_layout, pGroup,ownerIdent);
						 groupListView.setAdapter(pAdapter);
						 // Unlike the cached path, the adapter is bound before
						 // notifyDataSetChanged is called.
						 pAdapter.notifyDataSetChanged();
						registerForContextMenu(groupListView);
						groupListView.setTextFilterEnabled(true);
						searchEditText.removeTextChangedListener(searchWatcher);
						searchEditText.addTextChangedListener(searchWatcher = new TextWatcher() {
							
							@Override
							public void onTextChanged(CharSequence s, int start, int before, int count) {
								
								
								pAdapter.getFilter().filter(s.toString());
								
							}
							
							@Override
							public void beforeTextChanged(CharSequence s, int start, int count, int after) {
								
								
							}
							
							@Override
							public void afterTextChanged(Editable s) {
								
								
							}
						});
						
						groupListView.setOnItemClickListener(new OnItemClickListener() {
			
							public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
								
								
								Intent i = new Intent(getActivity(), GroupChatActivity.class);
								String gname = pGroup.get(position).getGroupName();
								gname = gname.substring(1, gname.length());
								i.putExtra(Constants.INTENT_KEY_GROUP_NAME, gname);
								i.putExtra(Constants.INTENT_KEY_GROUP_IDENT, pGroup.get(position).getGroupIdent() + "@muc." + MyService.HOST);
								i.putExtra(Constants.INTENT_KEY_OWNER_NAME, pGroup.get(position).getOwnerFullName());
								i.putExtra(Constants.INTENT_KEY_OWNER_IDENT, pGroup.get(position).getOwnerIdent() + "@" + MyService.HOST);
								if(pGroup.get(position).getOwnerIdent().equalsIgnoreCase(ownerIdent)){
									i.putExtra(Constants.INTENT_KEY_GROUP_OWNER_STATUS, true);
			
								}
								else{
									i.putExtra(Constants.INTENT_KEY_GROUP_OWNER_STATUS, false);
			
								}	
								getActivity().startActivity(i);
							}
						});
					}else{
						// An empty server list unbinds the adapter so stale groups from an earlier
						// load disappear, and shows the empty message.
						groupListView.setAdapter(null);
						emptymessagetext.setVisibility(View.VISIBLE);
					}
					
				} catch (JSONException e) {
					e.printStackTrace();
					// Reached when the response is not valid JSON or lacks the expected fields;
					// the list view keeps whatever it showed before.
					Toast.makeText(getActivity(), "Group Information could not be loaded!", Toast.LENGTH_LONG).show();
				}
			}
		}

		@Override
		public void onTaskCancelled() {
			
		}
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,ContextMenuInfo menuInfo) {
		
		
		// The menu offers Delete when the group's creator full name equals Constants.FULL_NAME
		// ignoring case, otherwise Leave; that is a name comparison, not the ident comparison used
		// for the owner flag.
		if(v.getId()==R.id.groupListView){
		  AdapterContextMenuInfo info=(AdapterContextMenuInfo)menuInfo;
		  menu.setHeaderTitle(pGroup.get(info.position).getGroupName());
		  
		  if(pGroup.get(info.position).getOwnerFullName().equalsIgnoreCase(Constants.FULL_NAME)){
			  menu.add("Delete");
	  			
		  }
		  else{
			  menu.add("Leave");
		  }
		 }
		else{
			Toast.makeText(getActivity(), Constants.no_group, Toast.LENGTH_LONG).show();
		}
	}
	
	
	@Override
	public boolean onContextItemSelected(final MenuItem item){
		
		
			// The action is chosen by the selected item's text, which is the "Delete" or "Leave"
			// title added in onCreateContextMenu, so those strings must stay in step.
			AdapterContextMenuInfo info=(AdapterContextMenuInfo)item.getMenuInfo();
			final String GroupSelected=pGroup.get(info.position).getGroupName();
			final String GroupOwnerident=pGroup.get(info.position).getOwnerIdent();
			// These values are final so the dialog listener can capture them; the room address is
			// handed to the callback for leaving the chat room after success.
			final String GroupRoom=pGroup.get(info.position).getGroupIdent() + "@muc." + MyService.HOST;
			Log.v("Menu Item", item.toString());
			if(item.toString().equalsIgnoreCase("Delete")){	
				DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
		    	    @Override
		    	    public void onClick(DialogInterface dialog, int which) {
		    	        switch (which){
		    	        case DialogInterface.BUTTON_POSITIVE:
		    	        	// Delete sends only the group name to the server; nothing happens
		    	        	// until the user confirms with Yes.
		    	        	new APIClient(getActivity(), getActivity(), new GetDeleteGroupCallback(GroupRoom)).doDeleteGroup(GroupSelected);
	  	        			dialog.dismiss();
		        	        break;
		
		    	        case DialogInterface.BUTTON_NEGATIVE:
		    	            //No button clicked
		    	        	dialog.dismiss();
		    	            break;
		    	        }
		    	    }
		    	};
		
		    	AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		    	builder.setMessage("Do you want to delete this group").setPositiveButton("Yes", dialogClickListener)
		    	    .setNegativeButton("No", dialogClickListener).show();
		}else{
			DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
	    	    @Override
	    	    public void onClick(DialogInterface dialog, int which) {
	    	        switch (which){
	    	        case DialogInterface.BUTTON_POSITIVE:
	    	        	// Leave sends the creator's ident together with the group name.
	    	        	new APIClient(getActivity(), getActivity(), new GetLeaveGroupCallback(GroupRoom)).doLeaveGroup(GroupOwnerident,GroupSelected );
	  	        			dialog.dismiss();
		        	        break;
	
	    	        case DialogInterface.BUTTON_NEGATIVE:
	    	            //No button clicked
	    	        	dialog.dismiss();
	    	            break;
	    	        }
	    	    }
	    	};
	
	    	AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	    	builder.setMessage("Do you want to leave this group").setPositiveButton("Yes", dialogClickListener)
	    	    .setNegativeButton("No", dialogClickListener).show();
		}
		// Returning true marks the menu selection as handled so it is not passed on.
		return true;
	}
	
	/**
	 * It has call back for leaving the groups
	 *
	 */
	public class GetLeaveGroupCallback extends AsyncCallback {

		/**
		 * Full room address built in onContextItemSelected; left only after the server reports
		 * success.
		 */
		final String room;

		GetLeaveGroupCallback(String room) {
			this.room = room;
		}

		@Override
		public void onPreExecute() {
		
		}
		
		@Override
		public void onTaskComplete(String response) {

			if(response!=null){
				try {
					JSONObject mActivityJSON = new JSONObject(response);
					
					String status = mActivityJSON.getString("status");	
					
					// Success is any status string containing the character 0, e.g. "0"; other
					// statuses show no message.
					if(status.contains("0")){
						GroupChatActivity.leaveRoom(room);
						Toast.makeText(getActivity(), Constants.group_left, Toast.LENGTH_LONG).show();
						// The list is refetched from the server, which also rewrites the cache
						// file and keeps the sync flag false.
						new APIClient(getActivity(), getActivity(), new GetAllGroupsCallback()).doGetALLPeronalGroups();
					}
				} catch (Exception e) {
					// Parse errors are only logged, so the user sees no message in that case.
					Log.v(TAG, e.toString());
				}
			}else{
				// A null response shows the leave error toast.
				Toast.makeText(getActivity(), Constants.group_leave_error, Toast.LENGTH_LONG).show();
			}
		}

		@Override
		public void onTaskCancelled() {
		}
	}
	
	/**
	 * It has a call back for deleting the group.
	 */
	public class GetDeleteGroupCallback extends AsyncCallback {

		final String room;

		GetDeleteGroupCallback(String room) {
			this.room = room;
		}

		@Override
		public void onPreExecute() {
		
		}
		
		@Override
		public void onTaskComplete(String response) {

			if(response!=null){
				// The APIClient result can be the Constants.fileNotFountException string instead
				// of JSON; that case shows the cannot-delete message instead of being parsed.
				if(!response.equalsIgnoreCase(Constants.fileNotFountException)){
				try {
					JSONObject mActivityJSON = new JSONObject(response);
					
					String status = mActivityJSON.getString("status");	
					
					// Same success rule as leaving: a status containing 0 leaves the room, shows
					// the deleted toast and reloads the list.
					if(status.contains("0")){
						GroupChatActivity.leaveRoom(room);
						Toast.makeText(getActivity(), Constants.group_deleted, Toast.LENGTH_LONG).show();
						new APIClient(getActivity(), getActivity(), new GetAllGroupsCallback()).doGetALLPeronalGroups();
					}
				} catch (Exception e) {
					Log.v(TAG, e.toString());
				}
				}
				else{
					Toast.makeText(getActivity(), Constants.cant_delete_group, Toast.LENGTH_LONG).show();
	
				}
			}else{
				// A null response reuses the leave error message for a failed delete.
				Toast.makeText(getActivity(), Constants.group_leave_error, Toast.LENGTH_LONG).show();
			}
		}

		@Override
		public void onTaskCancelled() {
			
		}
	}
}
