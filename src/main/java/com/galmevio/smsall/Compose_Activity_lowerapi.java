/*
 * Shows a picker for starting a chat, with device contacts known to the server in listView and
 * personal groups in groupListView, switched by two tab buttons. The contact roster comes from a
 * CacheAccess result (request code 4) when a cache exists. Otherwise the phone book is posted
 * through APIClient, and PostSyncContactListCallbacks fills the static MyService.Rosters_Contacts
 * and Rosters_map, writes the cache and calls displayListView. Groups are read from CacheAccess
 * (request code 1) once GroupSyncStatus is false; otherwise GetAllGroupsCallback fetches them,
 * saves them and clears that flag. Tapping a contact opens SingleChatActivity. Ticking checkboxes
 * turns on selectMultiple, and button then sends the ticked contacts as JSON to GroupChatActivity.
 */
package com.galmevio.smsall;

import Adapters.PersonalGroupInboxAdapter;

import Classes.ContactDetails;
import Classes.PersonalGroup;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Messenger;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.galmevio.smsall.util.MyService;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Compose_Activity_lowerapi extends Activity {

	/**
	 * Preferences file that supplies "ident" and the "GroupSyncStatus" flag, which decides between
	 * cached and fetched groups.
	 */
	SharedPreferences mSharedPrefs;

	ListView listView;
	ArrayList<ContactDetails> contactsList;

	EditText searchEditText;

	TextView headertext;

	ImageView contactsSyncButton;

	ImageView crossButton;

	// Utility Variables
	View layout;
	/**
	 * Log tag used by GetAllGroupsCallback.
	 */
	String TAG = "Compose Fragment";

	// Utility Variables
	Context context;

	// Utility Variables

	ImageView button;

	// CustomUserAdapter
	private MyCustomAdapter mdataAdapter = null;

	// Utility Variables
	String numbersList = "";
	String number = "";
	String userFullName = "";

	/**
	 * Log tag used by the checkbox handler in getView.
	 */
	String Tag = "ComposeFragment";

	// Utility Variables
	boolean selectMultiple = false;

	// JSONObjects
	JSONObject multipleContactsJsonObject = new JSONObject();
	/**
	 * Rebuilt from scratch on each press of button in ADDButton.
	 */
	JSONArray multipleContactsJsonArray = new JSONArray();

	// Global GetAllGroupsVariables
	String tag = "ComposeFragment";

	/**
	 * Stays null until a group list has loaded, so the groups search watcher checks it before
	 * filtering.
	 */
	PersonalGroupInboxAdapter pAdapter;

	ArrayList<ContactDetails> smsallcontacts = new ArrayList<ContactDetails>();

	ImageView allButton;
	ImageView smsaAllButton;
	ImageView searchButton;

	ImageView tabHeader;
	/**
	 * Filled in place by both group loaders. Item click listeners index it by list position, so
	 * its order must match what the adapter shows.
	 */
	ArrayList<PersonalGroup> pGroup = new ArrayList<PersonalGroup>();

	ListView groupListView;
	/**
	 * Logged-in user's ident, or null if prefs lack it. Compared case-insensitively with each
	 * group's creator ident to set the owner-status extra.
	 */
	String ownerIdent;

	/**
	 * Tracks whether the search bar is open. The back key and the tab buttons use it to decide
	 * whether to close it.
	 */
	boolean searchVisible = false;

	/**
	 * Phone-row count taken just before the insert-contact screen opens, compared again when that
	 * screen returns.
	 */
	int total_contacts = 0;
	/**
	 * Request code 0 for the insert-contact screen. onActivityResult tests 4 first, then this, and
	 * sends every other code to the groups branch.
	 */
	int ADD_CONTACT = 0;

	Calendar cal;
	Long timestamp;

	ArrayList<ContactDetails> selectedlist = new ArrayList<ContactDetails>();

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// requestWindowFeature below must run before setContentView, or the platform throws.
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Keeps the keyboard closed when the screen opens. The search button switches it to
		// visible later.
		this.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		setContentView(R.layout.compose_fragment_layout);

		searchEditText = (EditText) findViewById(R.id.search);
		searchButton = (ImageView) findViewById(R.id.searchButton);
		button = (ImageView) findViewById(R.id.select);

		tabHeader = (ImageView) findViewById(R.id.tabHeader);

		contactsSyncButton = (ImageView) findViewById(R.id.contactSyncButton);

		crossButton = (ImageView) findViewById(R.id.crossSignImageView);

		allButton = (ImageView) findViewById(R.id.allButton);

		listView = (ListView) findViewById(R.id.listView1);
		groupListView = (ListView) findViewById(R.id.groupListView);
		smsaAllButton = (ImageView) findViewById(R.id.smsAllButton);

		// Setting Variables
		context = this;

		searchEditText.setText("");

		mSharedPrefs = this.getSharedPreferences(Constants.PREFS_NAME,
				MODE_PRIVATE);
		ownerIdent = mSharedPrefs.getString("ident", null);

		selectMultiple = false;

		headertext = (TextView) findViewById(R.id.headerTextView);
		// Multi-select button starts disabled and faded out, because nothing is ticked yet.
		button.setEnabled(false);
		AlphaAnimation alpha = new AlphaAnimation(1, 0);
		alpha.setDuration(1000);
		alpha.setFillAfter(true);
		button.startAnimation(alpha);
		button.setVisibility(View.GONE);
		// Starts on the contacts tab: contacts button active, group list hidden.
		smsaAllButton.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.groups_btn_normal));
		allButton.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.contact_btn_active));
		groupListView.setVisibility(View.INVISIBLE);
		listView.setVisibility(View.VISIBLE);
		hideSearch();
		// Analytics session opened here is closed in onStop.
		EasyTracker.getInstance().activityStart(this);

		contactsList = new ArrayList<ContactDetails>();
		// Load the roster from the cache or sync it with the server

		if (Constants.isOnline(getApplicationContext())) {

			// Points the static field at the service's shared list, so later changes to that list
			// show through it.
			Rosters_Contacts = MyService.Rosters_Contacts;

			// With a cache, CacheAccess returns the roster JSON under "roasters" to
			// onActivityResult with code 4. Without one, the device phone book is posted for
			// matching.
			if (Constants.roastercacheexist(getBaseContext())) {

				Intent cacheintent = new Intent(getApplicationContext(),
						CacheAccess.class);
				cacheintent.putExtra("key", "roasters");
				startActivityForResult(cacheintent, 4);

			} else {
				try {

					PostSyncContactListCallbacks mNewCallback = new PostSyncContactListCallbacks();
					APIClient client = new APIClient(this, this, mNewCallback);
					client.doPostContactSyncFromCompose(GetContactbook());
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}

		} else {
			// Offline with no cache, nothing loads and listView keeps no adapter.
			Toast.makeText(getApplicationContext(), Constants.Wifi_Error,
					Toast.LENGTH_LONG).show();
			if (Constants.roastercacheexist(getBaseContext())) {

				Intent cacheintent = new Intent(getApplicationContext(),
						CacheAccess.class);
				cacheintent.putExtra("key", "roasters");
				startActivityForResult(cacheintent, 4);

			}

		}

		contactsSyncButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {

				// Counts phone rows before opening the system insert-contact screen. On return,
				// the ADD_CONTACT branch resyncs only if the count rose, e.g. 120 before and 121
				// after.
				Cursor phones = getApplicationContext().getContentResolver()
						.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
								null, null, null, "display_name ASC");

				total_contacts = phones.getCount();
				phones.close();
				Log.v("contacts length", total_contacts + "");

				Intent intent = new Intent(Intent.ACTION_INSERT);
				intent.setType(ContactsContract.RawContacts.CONTENT_TYPE);
				startActivityForResult(intent, ADD_CONTACT);

			}
		});

		// Attaches the multi-select and tab/search listeners. The listener for button reads
		// mdataAdapter only when pressed.
		ADDButton();
		activateButton();
	}

	/**
	 * Closes the analytics session started in onCreate.
	 */
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance().activityStop(this);
	}

	@Override
	protected void onPause() {
		super.onPause();

	}

	protected void onResume() {
		super.onResume();
		Log.v("Heyyyy", "I ammm inn fuckinggg resuuumeee");

	}

	/**
	 * Wires the search bar, its close button and the two tab buttons. Each tab click swaps list
	 * visibility and reloads its data source.
	 */
	public void activateButton() {

		searchEditText.setOnKeyListener(new OnKeyListener() {

			@Override
			public boolean onKey(View arg0, int arg1, KeyEvent arg2) {

				// Back while the search bar is open only closes it and consumes the event.
				// Returning false lets back act normally otherwise.
				if (arg1 == KeyEvent.KEYCODE_BACK && searchVisible) {
					hideSearch();
					return true;
				}
				return false;
			}
		});

		crossButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				hideSearch();
			}
		});

		searchButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {

				if (!searchVisible) {

					showSearch();

					// Allows the keyboard to stay up now that the search field is showing.
					Compose_Activity_lowerapi.this
							.getWindow()
							.setSoftInputMode(
									WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

				}

			}
		});

		// Contacts tab repeats onCreate's loading choice, except that with no cache it only posts
		// the phone book if the service roster is empty. Otherwise the existing adapter stays as
		// it is.
		allButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {

				smsaAllButton.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.groups_btn_normal));
				allButton.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.contact_btn_active));

				tabHeader.setVisibility(View.GONE);

				contactsSyncButton.setEnabled(true);

				groupListView.setVisibility(View.INVISIBLE);
				listView.setVisibility(View.VISIBLE);

				if (searchVisible)
					hideSearch();

				if (Constants.isOnline(getApplicationContext())) {

					Rosters_Contacts = MyService.Rosters_Contacts;

					if (Constants.roastercacheexist(getBaseContext())) {

						Intent cacheintent = new Intent(
								getApplicationContext(), CacheAccess.class);
						cacheintent.putExtra("key", "roasters");
						startActivityForResult(cacheintent, 4);

					} else {

						if (MyService.Rosters_Contacts.size() == 0) {
							try {

								PostSyncContactListCallbacks mNewCallback = new PostSyncContactListCallbacks();
								APIClient client = new APIClient(
										Compose_Activity_lowerapi.this,
										Compose_Activity_lowerapi.this,
										mNewCallback);
								client.doPostContactSync(GetContactbook());
							} catch (UnsupportedEncodingException e) {
								e.printStackTrace();
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}

					}

				} else {
					Toast.makeText(getApplicationContext(),
							Constants.Wifi_Error, Toast.LENGTH_LONG).show();

					if (Constants.roastercacheexist(getBaseContext())) {

						Intent cacheintent = new Intent(
								getApplicationContext(), CacheAccess.class);
						cacheintent.putExtra("key", "roasters");
						startActivityForResult(cacheintent, 4);

					}

				}

			}
		});

		// Groups tab leaves multi-select mode, hiding button if it was showing, and disables
		// contact sync while groups are shown.
		smsaAllButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {

				if (searchVisible)
					hideSearch();

				if (selectMultiple) {

					button.setEnabled(false);
					AlphaAnimation alpha = new AlphaAnimation(1, 0);
					alpha.setDuration(1000);
					alpha.setFillAfter(true);
					button.startAnimation(alpha);
					button.setVisibility(View.GONE);

				}

				selectMultiple = false;

				tabHeader.setVisibility(View.VISIBLE);

				contactsSyncButton.setEnabled(false);

				groupListView.setTextFilterEnabled(true);

				// Each tap adds another watcher. Together with the one from displayListView, every
				// search change is sent to both the contact and the group filter.
				searchEditText.addTextChangedListener(new TextWatcher() {

					@Override
					public void onTextChanged(CharSequence s, int start,
							int before, int count) {

						if (pAdapter != null) {

							pAdapter.getFilter().filter(s.toString());
						}
					}

					@Override
					public void beforeTextChanged(CharSequence s, int start,
							int count, int after) {

					}

					@Override
					public void afterTextChanged(Editable s) {

					}
				});

				smsaAllButton.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.groups_btn_active));
				allButton.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.contact_btn_normal));

				groupListView.setVisibility(View.VISIBLE);
				listView.setVisibility(View.INVISIBLE);

				// GroupSyncStatus defaults to true, so the first visit fetches from the server.
				// GetAllGroupsCallback then stores false, and later visits read the cache with
				// request code 1.
				if (!mSharedPrefs.getBoolean("GroupSyncStatus", true)) {

					Intent cacheintent = new Intent(
							Compose_Activity_lowerapi.this,
							CacheAccess.class);
					cacheintent.putExtra("key", "groupsname");
					startActivityForResult(cacheintent, 1);

				} else {

					if (Constants.isOnline(Compose_Activity_lowerapi.this)) {

						Log.d("GroupFragment", "Launching task...");

						GetAllGroupsCallback mNewCallback = new GetAllGroupsCallback();
						APIClient client = new APIClient(
								Compose_Activity_lowerapi.this,
								Compose_Activity_lowerapi.this,
								mNewCallback);
						client.doGetALLPeronalGroups();

					} else {
						Toast.makeText(Compose_Activity_lowerapi.this,
								Constants.Wifi_Error, Toast.LENGTH_LONG)
								.show();
					}

				}

			}
		});

	}

	/**
	 * Clearing the text fires the search watchers with an empty string, which resets both filters
	 * to the full lists before the keyboard is hidden.
	 */
	public void hideSearch() {

		searchEditText.setVisibility(View.GONE);
		crossButton.setVisibility(View.GONE);
		searchEditText.setText("");
		headertext.setVisibility(View.VISIBLE);
		searchButton.setVisibility(View.VISIBLE);
		searchVisible = false;

		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);

	}

	/**
	 * Clears the field and forces the keyboard open. searchVisible becomes true, so back and the
	 * tab buttons will close the bar again.
	 */
	public void showSearch() {

		searchEditText.setVisibility(View.VISIBLE);
		searchButton.setVisibility(View.GONE);
		headertext.setVisibility(View.GONE);
		crossButton.setVisibility(View.VISIBLE);
		searchEditText.setText("");
		searchVisible = true;
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

	}

	/**
	 * Handles three results: roster cache (4), insert-contact return (ADD_CONTACT, 0) and group
	 * cache (any other code). Exceptions in the cache branches, including a null result intent,
	 * are caught and dropped without notice.
	 */
	@SuppressWarnings("unchecked")
	public void onActivityResult(int reqCode, int resultCode, Intent data) {

		if (reqCode == 4) {

			JSONArray list;

			try {

				// Cache holds a JSON array of objects with contact_name, contact_ident, app_status
				// and contact_number.
				list = new JSONArray(
						data.getExtras().getString("roasters").toString());
				Log.v("cache contacts length", list.length() + "");

				// A non-empty cache replaces the service roster and map wholesale. An empty one
				// falls through to a server sync from the phone book.
				if (list.length() > 0) {
					Rosters_Contacts = new ArrayList<ContactDetails>();
					for (int i = 0; i < list.length(); i++) {
						JSONObject roaster_obj = (JSONObject) list.get(i);

						Rosters_Contacts.add(new ContactDetails(roaster_obj
								.getString("contact_name"), false, roaster_obj
								.getString("contact_ident"), roaster_obj
								.getString("app_status"), roaster_obj
								.getString("contact_number")));
						// The static map gets one entry per cached contact, keyed by ident. This
						// file only ever adds to it.
						Rosters_map.put(
								roaster_obj.getString("contact_ident"),
								new ContactDetails(roaster_obj
										.getString("contact_name"), false,
										roaster_obj.getString("contact_ident"),
										roaster_obj.getString("app_status"),
										roaster_obj.getString("contact_number")));

					}

					// The service collections are cleared before refilling, so stale roster
					// entries from an earlier load do not survive.
					MyService.Rosters_Contacts.clear();
					MyService.Rosters_Contacts.addAll(Rosters_Contacts);

					MyService.Rosters_map.clear();
					MyService.Rosters_map.putAll(Rosters_map);
					// Sorts the service list by name, ignoring case. For example "bob" and "Alice"
					// become Alice, bob. The local Rosters_Contacts list keeps cache order.
					Collections.sort(MyService.Rosters_Contacts,
							new Comparator<ContactDetails>() {
								@Override
								public int compare(ContactDetails result1,
										ContactDetails result2) {

									return result1
											.getcontactname()
											.compareToIgnoreCase(
													result2.getcontactname());
								}
							});

					displayListView();

				} else {

					try {

						PostSyncContactListCallbacks mNewCallback = new PostSyncContactListCallbacks();
						APIClient client = new APIClient(this, this,
								mNewCallback);
						client.doPostContactSync(GetContactbook());
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					} catch (JSONException e) {
						e.printStackTrace();
					}

				}

			} catch (Exception e) {
			}
		} else if (reqCode == ADD_CONTACT) {

			// Recounts phone rows after the insert screen returns. A cancelled insert leaves the
			// count unchanged, so no sync happens.
			Cursor phones2 = getApplicationContext().getContentResolver()
					.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
							null, null, null, null);

			int current_contacts = (phones2.getCount());
			phones2.close();

			if (current_contacts > total_contacts) {

				try {

					PostSyncContactListCallbacks mNewCallback = new PostSyncContactListCallbacks();
					APIClient client = new APIClient(this, this, mNewCallback);
					client.doPostContactSync(GetContactbook());
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}

			Log.v("contacts length", current_contacts + "");

		} else {

			try {
				// Group cache is a JSON object whose list sits under Constants.JSON_LIST_NAME.
				// Each entry gives group_name, group_ident, creator_fullname and creator_ident.
				JSONObject mActivityJSON = new JSONObject(data.getExtras()
						.getString("Groupslist").toString());
				JSONArray list = mActivityJSON.getJSONArray(Constants.JSON_LIST_NAME);
				if (list.length() > 0) {
					pGroup.clear();
					for (int i = 0; i < list.length(); i++) {
						JSONObject activity = list.getJSONObject(i);
						// Fetch
						// ID
						String pgname = activity
								.getString("group_name");
						String pgident = activity
								.getString("group_ident");
						String pgownername = activity
								.getString("creator_fullname");
						String pgownerident = activity
								.getString("creator_ident");

						pGroup.add(new PersonalGroup(pgname, pgident,
								pgownerident, pgownername));

					}

					
					// Cached groups are sorted by name, ignoring case. The server path in
					// GetAllGroupsCallback keeps server order.
					Collections.sort(pGroup, new Comparator<PersonalGroup>() {
						@Override
						public int compare(PersonalGroup result1,
								PersonalGroup result2) {

							return result1.getGroupName().compareToIgnoreCase(
									result2.getGroupName());
						}
					});

					pAdapter = new PersonalGroupInboxAdapter(
							Compose_Activity_lowerapi.this,
							R.layout.personal_group_inbox_adapter_list_layout,
							pGroup, ownerIdent);

					groupListView.setAdapter(pAdapter);

					registerForContextMenu(groupListView);

					groupListView.setOnItemClickListener(new OnItemClickListener() {

						@Override
						public void onItemClick(AdapterView<?> arg0, View arg1,
								int arg2, long arg3) {

							Intent i = new Intent(
									Compose_Activity_lowerapi.this,
									GroupChatActivity.class);
							// Strips "+" from the shown group name and turns the bare group ident
							// into a full room address, e.g. "g1" becomes "g1@muc." followed by
							// MyService.HOST.
							i.putExtra(Constants.INTENT_KEY_GROUP_NAME,
									pGroup.get(arg2).getGroupName()
											.replace("+", ""));
							i.putExtra(Constants.INTENT_KEY_GROUP_IDENT, pGroup
									.get(arg2).getGroupIdent()
									+ "@muc."
									+ MyService.HOST);
							i.putExtra(Constants.INTENT_KEY_OWNER_NAME,
									pGroup.get(arg2).getOwnerFullName());
							// Here the creator ident is passed as stored, while
							// GetAllGroupsCallback appends "@" and HOST to it.
							i.putExtra(Constants.INTENT_KEY_OWNER_IDENT,
									pGroup.get(arg2).getOwnerIdent());

							// A null ownerIdent makes equalsIgnoreCase return false, so the user
							// is then never marked as owner.
							if (pGroup.get(arg2).getOwnerIdent()
									.equalsIgnoreCase(ownerIdent)) {
								i.putExtra(
										Constants.INTENT_KEY_GROUP_OWNER_STATUS,
										true);
							} else {
								i.putExtra(
										Constants.INTENT_KEY_GROUP_OWNER_STATUS,
										false);
							}

							startActivity(i);

							// Finishing removes this picker from the back stack once a chat opens.
							Compose_Activity_lowerapi.this.finish();
						}
					});

				} else {
					Toast.makeText(getApplicationContext(),
							Constants.no_group, Toast.LENGTH_LONG).show();
				}

			} catch (Exception e) {
			}
		}

	}

	// .............................................
	// SMSAll Group Changes
	// ................................................

	public void ADDButton() {

		// Collects every ticked contact into a JSON array of {name, ident} and hands it to
		// GroupChatActivity as a string extra.
		button.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				// Clearing the search first resets the filter. The loop reads originalList, so
				// ticked contacts hidden by a filter are still included.
				searchEditText.setText("");

				multipleContactsJsonArray = new JSONArray();

				ArrayList<ContactDetails> allContacts = mdataAdapter.originalList;
				for (int i = 0; i < allContacts.size(); i++) {
					multipleContactsJsonObject = new JSONObject();
					ContactDetails contact = allContacts.get(i);
					if (contact.isSelected()) {
						String ident = contact.getIdent();
						String name = contact.getcontactname();
						// A blank or null name is replaced by a placeholder, so each JSON entry
						// carries a name.
						if (name == null || name.equalsIgnoreCase(""))
							name = "UNKOWN";
						Log.v("Contacts: ", ident);
						Log.v("Contacts: ", name);

						userFullName = userFullName.replace("-", "");
						userFullName = userFullName.replace("(", "");
						userFullName = userFullName.replace(")", "");
						userFullName = userFullName.replace("+", "");

						try {
							multipleContactsJsonObject.put("name", name);
							multipleContactsJsonObject.put("ident", ident);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						multipleContactsJsonArray
								.put(multipleContactsJsonObject);

					}
				}


				Intent i = new Intent(Compose_Activity_lowerapi.this,
						GroupChatActivity.class);

				String jsonString = multipleContactsJsonArray.toString();
				i.putExtra(Constants.INTENT_KEY_MULTIPLE_CONTACTS_LIST,
						jsonString);

				// Sets the "DoNotGo" extra to true. Its meaning is decided by GroupChatActivity.
				i.putExtra("DoNotGo", true);
				startActivity(i);

				Compose_Activity_lowerapi.this.finish();

			}
		});

	}

	// ++++++++++++++++++Add contacts to CustomList++++++++++++++++++++++++
	// reads the device's phone contacts
	private ArrayList<ContactDetails> GetContactbook() {
		// Builds one ContactDetails per phone row, sorted by display name, so a contact with two
		// numbers appears twice. Parentheses are removed from names, e.g. "Ann (Work)" becomes
		// "Ann Work".
		ArrayList<ContactDetails> contactlist = new ArrayList<ContactDetails>();
		ContentResolver cr = getContentResolver();
		Cursor phones = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
				null, null, null, "display_name ASC");

		while (phones.moveToNext()) {
			String contactname = phones.getString(phones
					.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));

			contactname = contactname.replace("(", "");
			contactname = contactname.replace(")", "");

			String contactphoneNumber = phones.getString(phones
					.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));

			ContactDetails contact = new ContactDetails(contactname,
					contactphoneNumber, false);
			contactlist.add(contact);

		}
		phones.close();
		return contactlist;
	}

	/**
	 * Mostly an alias of MyService.Rosters_Contacts. Only the cache branch of onActivityResult
	 * assigns a fresh list to it.
	 */
	private static ArrayList<ContactDetails> Rosters_Contacts = new ArrayList<ContactDetails>();
	public static HashMap<String, ContactDetails> Rosters_map = new HashMap<String, ContactDetails>();

	/**
	 * Makes a new adapter over the service roster, which the adapter copies. It runs again after
	 * every roster reload.
	 */
	private void displayListView() {

		mdataAdapter = new MyCustomAdapter(this,
				R.layout.layout_composeactivitylowerapi, MyService.Rosters_Contacts);
		listView.setAdapter(mdataAdapter);
		mdataAdapter.notifyDataSetChanged();
		listView.setTextFilterEnabled(true);

		listView.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				// INTENT ******** To access particular location in adapter

				Log.v("listView.setOnItemClickListener", "" + selectMultiple);

				// In multi-select mode a tap does not open a chat. Instead it shakes button to
				// point the user to it.
				if (!selectMultiple) {

					ContactDetails contact = (ContactDetails) parent
							.getItemAtPosition(position);

					String ident = contact.getIdent();
					String userFullName = contact.getcontactname();

					Intent i = new Intent(Compose_Activity_lowerapi.this,
							SingleChatActivity.class);
					i.putExtra(Constants.INTENT_KEY_USER_ROASTER_IDENT, ident);
					i.putExtra(Constants.INTENT_KEY_USER_FULL_NAME,
							userFullName);
					i.putExtra(Constants.INTENT_KEY_USER_PRESENCE,
							contact.getPresence());

					startActivity(i);

					Compose_Activity_lowerapi.this.finish();

				} else {

					Animation shake = AnimationUtils.loadAnimation(
							Compose_Activity_lowerapi.this,
							R.anim.shake);
					button.startAnimation(shake);

				}

			}
		});

		// Each call registers another watcher. All of them read the mdataAdapter field when text
		// changes, so they filter the newest adapter.
		searchEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

				mdataAdapter.getFilter().filter(s.toString());
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

	}

	/**
	 * The adapter keeps two lists. originalList is the snapshot the filter searches, and
	 * contactlist holds the rows getView draws. ArrayAdapter is given its own copy of the list, so
	 * clear() and add() in publishResults leave MyService.Rosters_Contacts whole.
	 */
	private class MyCustomAdapter extends ArrayAdapter<ContactDetails> {

		/**
		 * Rows currently drawn. publishResults replaces this with the filter output, and getView
		 * indexes it by position.
		 */
		private ArrayList<ContactDetails> contactlist;
		/**
		 * Snapshot taken at construction, so filtering always starts from the full roster, not
		 * from a previous filter's output.
		 */
		private ArrayList<ContactDetails> originalList;

		ImageDownloader downloader;
		DrawableBackgroundDownloader dbd;

		private SparseBooleanArray mSelectedItemsIds;

		public MyCustomAdapter(Context context, int textViewResourceId,
				ArrayList<ContactDetails> contacts) {
			super(context, textViewResourceId, new ArrayList<ContactDetails>(contacts));
			this.contactlist = new ArrayList<ContactDetails>();
			this.contactlist.addAll(contacts);
			this.originalList = new ArrayList<ContactDetails>();

			originalList.addAll(contacts);

			downloader = new ImageDownloader(
					Compose_Activity_lowerapi.this.getApplicationContext());

			this.mSelectedItemsIds = new SparseBooleanArray();
			dbd = new DrawableBackgroundDownloader();

		}

		private class ViewHolder {
			TextView cname;
			TextView cnumber;
			CheckBox cbox;
			ImageView cimage;
			ImageView presence;

			RelativeLayout stripLinearLayout;

		}

		/* Country Filter Custom Stuff */
		private CountryFilter filter;

		@Override
		public Filter getFilter() {
			// Created lazily and kept, so repeated filter calls share one Filter instance.
			if (filter == null) {
				filter = new CountryFilter();
			}
			return filter;
		}

		private class CountryFilter extends Filter {
			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				// Matches case-insensitively on a substring of the name. "an" keeps "Ann",
				// "Joanna" and "Dan". An empty constraint returns originalList itself.
				constraint = constraint.toString().toLowerCase();
				FilterResults result = new FilterResults();
				if (constraint != null && constraint.toString().length() > 0) {

					ArrayList<ContactDetails> filteredItems = new ArrayList<ContactDetails>();

					for (int i = 0, l = originalList.size(); i < l; i++) {
						ContactDetails contact = originalList.get(i);
						if (contact.getcontactname().toLowerCase()
								.contains(constraint))
							filteredItems.add(contact);
					}
					result.count = filteredItems.size();
					result.values = filteredItems;
				} else {
					synchronized (this) {
						result.values = originalList;
						result.count = originalList.size();
					}
				}
				return result;
			}

			@SuppressWarnings("unchecked")
			@Override
			protected void publishResults(CharSequence constraint,
					FilterResults results) {
				// The loop below refills ArrayAdapter's own copy with the same items in the same
				// order. getCount then equals contactlist.size(), which keeps getView's indexing
				// in range.
				contactlist = (ArrayList<ContactDetails>) results.values; // has
																			// the
																			// filtered
																			// values

				notifyDataSetChanged();
				clear();
				for (int i = 0, l = contactlist.size(); i < l; i++) {

					add(contactlist.get(i));

				}

				notifyDataSetInvalidated();

			}

		}

		/* Country Filter Custom Stuff */

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			Log.v("ConvertView", String.valueOf(position));

			ViewHolder holder = null;

			// Inflates a row only when no recycled view is given. Otherwise it reuses the
			// ViewHolder stored in the view's tag.
			if (convertView == null) {
				LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = vi.inflate(
						R.layout.layout_composeactivitylowerapi, null);

				holder = new ViewHolder();
				holder.cname = (TextView) convertView.findViewById(R.id.name);
				holder.stripLinearLayout = (RelativeLayout) convertView
						.findViewById(R.id.stripLinearLayout);
				holder.cnumber = (TextView) convertView
						.findViewById(R.id.number);
				holder.cbox = (CheckBox) convertView
						.findViewById(R.id.checkBox1);

				holder.presence = (ImageView) convertView
						.findViewById(R.id.imageContactPresence);
				holder.cimage = (ImageView) convertView
						.findViewById(R.id.badge);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			Log.d("Size of contact list array",
					String.valueOf(contactlist.size()));
			final ContactDetails contact = contactlist.get(position);
			holder.cname.setText(contact.getcontactname());
			holder.cnumber.setText(contact.getcontactnumber());

			// Tapping the row strip opens a one-to-one chat with this contact, or shakes button
			// while in multi-select mode.
			holder.stripLinearLayout
					.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {

							if (selectMultiple == false) {

								String ident = contact.getIdent();
								String userFullName = contact.getcontactname();

								Intent i = new Intent(
										Compose_Activity_lowerapi.this,
										SingleChatActivity.class);
								i.putExtra(Constants.INTENT_KEY_USER_ROASTER_IDENT, ident);
								i.putExtra(
										Constants.INTENT_KEY_USER_FULL_NAME,
										userFullName);
								i.putExtra(
										Constants.INTENT_KEY_USER_PRESENCE,
										contact.getPresence());

								startActivity(i);

								Compose_Activity_lowerapi.this.finish();

							} else {

								Animation shake = AnimationUtils
										.loadAnimation(
												Compose_Activity_lowerapi.this,
												R.anim.shake);
								button.startAnimation(shake);

							}

						}
					});

			// Stores the tick on the ContactDetails taken from the checkbox tag, then counts
			// ticked contacts among the rows now shown. Going from zero to one fades button in,
			// and dropping to zero fades it out.
			holder.cbox.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					CheckBox cb = (CheckBox) v;
					// The tag is read at click time, so it is the contact set by setTag below,
					// even on a recycled view.
					ContactDetails contact = (ContactDetails) cb.getTag();
					contact.setSelected(cb.isChecked());

					int count = 0;

					for (int i = 0; i < contactlist.size(); i++) {

						if (contactlist.get(i).isSelected()) {

							count++;
							Log.v(Tag, "Selected");
						}
					}

					if (count > 0) {

						if (!selectMultiple) {

							button.setEnabled(true);
							button.setVisibility(View.VISIBLE);
							AlphaAnimation alpha = new AlphaAnimation(0, 1);
							alpha.setDuration(1000);
							alpha.setFillAfter(true);
							button.startAnimation(alpha);

						}
						selectMultiple = true;
					}

					else {
						if (selectMultiple) {

							button.setEnabled(false);
							AlphaAnimation alpha = new AlphaAnimation(1, 0);
							alpha.setDuration(1000);
							alpha.setFillAfter(true);
							button.startAnimation(alpha);
							button.setVisibility(View.GONE);

						}

						selectMultiple = false;
					}

					Log.v(Tag, "selectMultiple: " + selectMultiple);

				}

			});

			// A recycled checkbox must be reset from the model, or it would keep the previous
			// row's tick. setChecked does not fire the click listener.
			holder.cbox.setChecked(contact.isSelected());
			holder.cbox.setTag(contact);

			// The image name is the ident before "@", e.g. "12345@host" gives "12345". Download
			// errors are only logged.
			String identtodownloadfrom[] = contact.getIdent().split("@");

			try {
				downloader.download(
						"http://www.media-host.example/dps/" + identtodownloadfrom[0]
								+ ".png", holder.cimage);

			} catch (Exception e) {
				e.printStackTrace();
			}

			return convertView;

		}

	}

	/**
	 * Handles the server's personal-group list. It saves the raw response for later cached reads,
	 * then fills pGroup and the group adapter.
	 */
	public class GetAllGroupsCallback extends AsyncCallback {

		@Override
		public void onPreExecute() {

		}

		@Override
		public void onTaskCancelled() {
		}

		@Override
		public void onTaskComplete(String response) {

			// A null response leaves the group list and GroupSyncStatus unchanged, so the next
			// visit to the tab fetches again.
			if (response == null) return;
			try {

				Log.v(TAG, "GetActivityCallback Response: " + response);

				String TEMP_FILE_NAME = "wpta_temp_file1.txt";

				Map<String, String> mapp = new HashMap<String, String>();

				// Saves the response as one "groupsname=<json>" line in a cache-dir file.
				// "groupsname" is the key the groups tab later asks CacheAccess for.
				mapp.put("groupsname", response);

				File cDir = getCacheDir();
				File maptext = new File(cDir.getPath() + "/" + TEMP_FILE_NAME);

				try {
					FileOutputStream fos = new FileOutputStream(maptext);
					PrintWriter pw = new PrintWriter(fos, true);

					for (Map.Entry<String, String> m : mapp.entrySet()) {
						pw.println(m.getKey() + "=" + m.getValue());
						Log.v(m.getKey(), m.getValue());
					}

					pw.flush();
					pw.close();
					fos.close();

				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}

				// The flag is cleared before parsing, so a response that fails to parse still
				// sends later visits to the cache.
				Editor mhistoryEditor = mSharedPrefs.edit();
				mhistoryEditor.putBoolean("GroupSyncStatus", false);
				mhistoryEditor.commit();

				JSONObject mActivityJSON = new JSONObject(response);
				JSONArray list = mActivityJSON.getJSONArray(Constants.JSON_LIST_NAME);
				if (list.length() > 0) {
					pGroup.clear();
					for (int i = 0; i < list.length(); i++) {
						JSONObject activity = list.getJSONObject(i);
						// Fetch ID
						String pgname = activity
								.getString("group_name");
						String pgident = activity
								.getString("group_ident");
						String pgownername = activity
								.getString("creator_fullname");
						String pgownerident = activity
								.getString("creator_ident");

						pGroup.add(new PersonalGroup(pgname, pgident,
								pgownerident, pgownername));

					}

					pAdapter = new PersonalGroupInboxAdapter(
							Compose_Activity_lowerapi.this,
							R.layout.personal_group_inbox_adapter_list_layout,
							pGroup, ownerIdent);

					groupListView.setAdapter(pAdapter);

					registerForContextMenu(groupListView);

					groupListView.setOnItemClickListener(new OnItemClickListener() {

						@Override
						public void onItemClick(AdapterView<?> arg0,
								View arg1, int arg2, long arg3) {

							Intent i = new Intent(
									Compose_Activity_lowerapi.this,
									GroupChatActivity.class);
							i.putExtra(Constants.INTENT_KEY_GROUP_NAME,
									pGroup.get(arg2).getGroupName().replace("+", ""));
							i.putExtra(Constants.INTENT_KEY_GROUP_IDENT,
									pGroup.get(arg2).getGroupIdent() + "@muc." + MyService.HOST);
							i.putExtra(Constants.INTENT_KEY_OWNER_NAME,
									pGroup.get(arg2).getOwnerFullName());
							// Unlike the cached path, "@" and MyService.HOST are appended to the
							// creator ident here.
							i.putExtra(Constants.INTENT_KEY_OWNER_IDENT,
									pGroup.get(arg2).getOwnerIdent() + "@" + MyService.HOST);

							if (pGroup.get(arg2).getOwnerIdent()
									.equalsIgnoreCase(ownerIdent)) {
								i.putExtra(
										Constants.INTENT_KEY_GROUP_OWNER_STATUS,
										true);
							} else {
								i.putExtra(
										Constants.INTENT_KEY_GROUP_OWNER_STATUS,
										false);
							}

							startActivity(i);

							Compose_Activity_lowerapi.this.finish();

						}
					});

				} else {
					Toast.makeText(getApplicationContext(),
							Constants.no_group, Toast.LENGTH_LONG).show();
				}

			} catch (JSONException e) {
				e.printStackTrace();
				// A malformed response shows a toast instead of changing the current list.
				Toast.makeText(getApplicationContext(),
						Constants.no_group_info_loaded, Toast.LENGTH_LONG)
						.show();
			}

		}
	}

	boolean mIsBound;
	TextView mCallbackText;
	Messenger mService = null;
	boolean recieverRegistered = false;

	/**
	 * Handles the server reply to a phone-book sync. It rebuilds the shared roster and map, writes
	 * the roster cache and redraws the list.
	 */
	public class PostSyncContactListCallbacks extends AsyncCallback {

		@Override
		public void onPreExecute() {

		}

		@Override
		public void onTaskCancelled() {

		}

		@Override
		public void onTaskComplete(String response) {

			Log.v("TabsFragmentActivity", "End Response: " + response);

			// With no response, the list is drawn from whatever the service roster already holds,
			// which may be empty.
			if (response == null) {

				Rosters_Contacts = MyService.Rosters_Contacts;

				if (Rosters_Contacts != null) {
					displayListView();
				}

			} else {

				try {
					// Reply rows under "lst" carry name, ident, app_status and phone. Each ident
					// gets "@" and HOST appended, e.g. "555" becomes "555@" followed by HOST.
					JSONArray array = new JSONObject(response).getJSONArray("lst");

					// Both shared collections are cleared first. A JSONException partway through
					// leaves them holding only the rows parsed so far, and the list is not
					// redrawn.
					MyService.Rosters_Contacts.clear();
					MyService.Rosters_map.clear();

					for (int i = 0; i < array.length(); i++) {
						JSONObject row = array.getJSONObject(i);
						MyService.Rosters_Contacts
								.add(new ContactDetails(row.getString("name"),
										false, row.getString("ident") + "@"
												+ MyService.HOST, row
												.getString("app_status"), row
												.getString("phone")));
						MyService.Rosters_map.put(
								row.getString("ident") + "@" + MyService.HOST,
								new ContactDetails(row.getString("name"),
										false, row.getString("ident") + "@"
												+ MyService.HOST, row
												.getString("app_status"), row
												.getString("phone")));

					}

					// Writes the new roster to the cache, so the next load goes through
					// CacheAccess instead of the server.
					Constants.prepare_cachefile(getApplicationContext(),
							MyService.Rosters_Contacts);

					Rosters_Contacts = MyService.Rosters_Contacts;

					if (Rosters_Contacts != null) {

						displayListView();
					}

				} catch (JSONException e) {

					e.printStackTrace();
				}

			}
		}

	}

}
