/*
 * Runs one personal group's chat screen. setGroup fixes the room JID, owner and ownership, joins
 * the room off the UI thread and loads the history from personal_groups. Sent messages are first
 * stored as "wait" rows and shown, then handed to MyService. The "GroupMessageReceived" receiver,
 * registered only between onResume and onPause, marks echoes as delivered or appends rows stored
 * elsewhere. The static rooms map is shared by every joinRoom and leaveRoom caller and tied to one
 * XMPP connection. Creating a group, listing members and removing members go through APIClient
 * with callbacks defined here.
 */
package com.galmevio.smsall;

import Adapters.GroupChatActivityAdapter;
import Adapters.MembersDelete_CustomAdapter;
import Adapters.MembersView_CustomAdapter;

import Classes.ChatMessage;
import Classes.MembersOfPersonalGroup;
import Classes.PersonalGroup;

import DataBase.Inbox;
import DataBase.UnreadGroupsDataSource;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.TextKeyListener;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.galmevio.smsall.util.MyService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The chat of one personal group (room "owner:name@muc.HOST"): its history from personal_groups,
 * sending and receiving through MyService, attachments and the members dialogs. Started with
 * INTENT_KEY_MULTIPLE_CONTACTS_LIST it first asks for the name of a new group and creates it.
 */
public class GroupChatActivity extends Activity implements EmoticonsGridAdapter.KeyClickListener {
	/**
	 * There are 72 images, loaded once into emoticons and listed as "1.png" to "72.png" for the
	 * popup, which at 24 per page gives 3 pages.
	 */
	private static final int NO_OF_EMOTICONS = 72;
	/**
	 * Base request code: the image, audio and video picks use 1, 2 and 3, this value plus the
	 * chosen item index.
	 */
	private static int RESULT_LOAD_IMAGE = 1;
	/**
	 * Static and indexed by emoticon number minus one; readEmoticons refills it on every onCreate.
	 */
	public static Bitmap[] emoticons;
	/** The rooms joined on the current connection, by room JID in lower case. */
	static Map<String, MultiUserChat> rooms = new HashMap<String, MultiUserChat>();
	/**
	 * The connection the mapped rooms were joined on. joinRoom compares it by identity and empties
	 * the map when MyService hands out a different connection, so entries from an earlier
	 * connection are never reused.
	 */
	static XMPPConnection roomsConnection;

	ImageView sendMessageButtonImageView, micButtonImageView, menuButtonImageView, emoticonsButton, emoticonsclosetray;
	TextView groupNameTextView, timertext;
	EditText chatMessageEditText;
	ListView listview;
	LinearLayout typ1, emoticonsCover;
	PopupWindow popupWindow;
	View popUpView;
	GroupChatActivityAdapter chatAdapter;
	SharedPreferences mSharedPrefs;
	/**
	 * Non-null only while the mic is held; it doubles as the flag that stops a second recording
	 * from starting.
	 */
	AudioRecorder ar;
	/**
	 * The "wait" row stored at touch-down. Its id names the audio file, and the row is removed
	 * again if the press was too short.
	 */
	Inbox recording_message;
	String recording_col_id;
	long recording_started_at;
	BroadcastReceiver getMessage;
	/**
	 * Tracks registration so onPause never unregisters a receiver that onResume did not register.
	 */
	boolean receiverRegistered = false;

	/**
	 * Empty strings mean no group is loaded yet; sending, recording, resuming and onGroupShown all
	 * check groupIdent against "".
	 */
	String groupName = "", groupIdent = "", ownerName = "", ownerIdent = "";
	boolean ownerStatus = false;
	String tag = "GroupChatActivity";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		setContentView(R.layout.group_chat_activity_relative_layout);
		Constants.global_context = getApplicationContext();
		mSharedPrefs = getSharedPreferences(Constants.PREFS_NAME, MODE_PRIVATE);
		// Own rows use Constants.FULL_NAME as the sender name, so it is filled from the stored
		// preference when the process started fresh.
		if (Constants.FULL_NAME == null) {
			Constants.FULL_NAME = mSharedPrefs.getString("fullname", null);
		}

		typ1 = (LinearLayout) findViewById(R.id.list_parent);
		groupNameTextView = (TextView) findViewById(R.id.groupNameTextView);
		listview = (ListView) findViewById(R.id.groupChatListView);
		chatMessageEditText = (EditText) findViewById(R.id.messageEditText);
		sendMessageButtonImageView = (ImageView) findViewById(R.id.sendButtonImageView);
		micButtonImageView = (ImageView) findViewById(R.id.micbutton);
		menuButtonImageView = (ImageView) findViewById(R.id.menu);
		emoticonsButton = (ImageView) findViewById(R.id.emotionImageView);
		emoticonsclosetray = (ImageView) findViewById(R.id.emoticonsclosetray);
		emoticonsCover = (LinearLayout) findViewById(R.id.footer_for_emoticons);
		timertext = (TextView) findViewById(R.id.songtimer);

		readEmoticons();
		// Creates popupWindow, which the emoticon buttons, onKeyDown and onPause use without a
		// null check, so it must be built here in onCreate.
		enablePopUpView();

		chatAdapter = new GroupChatActivityAdapter(getApplicationContext(), R.layout.listitem_discuss);
		// Always-scroll transcript mode together with stacking from the bottom keeps the newest
		// message in view as rows are added.
		listview.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
		listview.setStackFromBottom(true);
		listview.setAdapter(chatAdapter);

		getMessage = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String room = intent.getStringExtra(Constants.INTENT_KEY_GROUP_IDENT);
				// Broadcasts for other rooms are ignored, compared ignoring case because
				// groupIdent is held in lower case; a "nameChange" broadcast passes whatever its
				// room.
				if (!intent.hasExtra("nameChange") && (room == null || !room.equalsIgnoreCase(groupIdent))) {
					return;
				}
				String row_id = intent.getStringExtra(Constants.INTENT_KEY_MSG_ID);
				if ("yes".equals(intent.getStringExtra(Constants.INTENT_KEY_USER_NOTIFICATION))) {
					// The room echoed our own message: it reached the group.
					for (ChatMessage m : chatAdapter.getChatMessageArrayList()) {
						if (m.get_id() != null && m.get_id().equals(row_id)) {
							m.setStatus("app");
						}
					}
					chatAdapter.notifyDataSetChanged();
				} else if (row_id != null && !row_id.equals("") && !intent.hasExtra("nameChange")) {
					for (ChatMessage m : chatAdapter.getChatMessageArrayList()) {
						if (row_id.equals(m.get_id())) {
							return;
						}
					}
					UnreadGroupsDataSource group_msg = new UnreadGroupsDataSource(getApplicationContext());
					group_msg.opendatabase();
					Cursor c = group_msg.getChatMessage(row_id);
					for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
						chatAdapter.add(toChatMessage(c));
					}
					c.close();
					chatAdapter.notifyDataSetChanged();
				} else {
					loadChatMessages();
				}
			}
		};

		sendMessageButtonImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Trimmed, so a message of only spaces counts as empty.
				String message = chatMessageEditText.getText().toString().trim();
				if (message.equalsIgnoreCase("")) {
					Toast.makeText(getApplicationContext(), "Message Field is empty!", Toast.LENGTH_SHORT).show();
				} else if (groupIdent.equals("")) {
					Toast.makeText(getApplicationContext(), Constants.no_group_info_loaded, Toast.LENGTH_SHORT).show();
				} else {
					// The row is stored and shown as "wait" before anything is sent, so it appears
					// at once and the echo branch of the receiver can later find it by col_id.
					Inbox f1 = newRow(message, "chat");
					final String col_id = f1.get_id();
					final String text = message;
					chatAdapter.add(toChatMessage(f1));
					chatAdapter.notifyDataSetChanged();
					TextKeyListener.clear(chatMessageEditText.getText());
					// Sending runs off the UI thread because joinRoom may block on the network;
					// joining first makes sure the room is joined on the current connection before
					// the message goes out.
					new Thread(new Runnable() {
						@Override
						public void run() {
							joinRoom(groupIdent);
							MyService.sendMessage(groupIdent, text, col_id, "groupchat", MyService.MY_Ident);
						}
					}).start();
				}
			}
		});

		emoticonsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				emoticonsButton.setVisibility(View.GONE);
				emoticonsclosetray.setVisibility(View.VISIBLE);
				if (!popupWindow.isShowing()) {
					// The cover is shown together with the popup and hidden again by the popup's
					// dismiss listener.
					emoticonsCover.setVisibility(View.VISIBLE);
					popupWindow.showAtLocation(typ1, Gravity.BOTTOM, 0, 0);
				} else {
					popupWindow.dismiss();
				}
			}
		});

		emoticonsclosetray.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				popupWindow.dismiss();
				emoticonsButton.setVisibility(View.VISIBLE);
				emoticonsclosetray.setVisibility(View.GONE);
			}
		});

		menuButtonImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showMenu();
			}
		});

		micButtonImageView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Recording starts only on touch-down, with no recording running and a group
				// loaded. The row is stored first so its id can name the file: row 42 records to
				// "/SMSAll/GROUP/SMSAll_Audio/Audio-42".
				if (event.getAction() == MotionEvent.ACTION_DOWN && ar == null && !groupIdent.equals("")) {
					recording_message = newRow("", "recording");
					recording_col_id = recording_message.get_id();
					ar = new AudioRecorder("/SMSAll/GROUP/SMSAll_Audio/Audio-" + recording_col_id);
					ar.start();
					recording_started_at = System.currentTimeMillis();
					timertext.setVisibility(View.VISIBLE);
					timertext.setText("Recording..");
				} else if (event.getAction() == MotionEvent.ACTION_UP && ar != null) {
					try {
						// Both exceptions are caught so a failed stop still reaches the cleanup
						// below, and ar is reset so the next touch-down can record again.
						ar.stop();
					} catch (RuntimeException stopException) {
						stopException.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
					timertext.setVisibility(View.GONE);
					UnreadGroupsDataSource group_msg = new UnreadGroupsDataSource(getApplicationContext());
					group_msg.opendatabase();
					// A touch shorter than a second sends nothing.
					if (System.currentTimeMillis() - recording_started_at > 1000) {
						// Only now is the row stored at touch-down shown; the recorder's path and
						// the row id go to MyService together.
						chatAdapter.add(toChatMessage(recording_message));
						chatAdapter.notifyDataSetChanged();
						MyService.sendFile(groupIdent, "recording", ar.path, recording_col_id, "group_chat");
					} else {
						// The "wait" row stored at touch-down is removed, so a too-short press
						// leaves nothing in the history.
						group_msg.removeRow(recording_col_id);
					}
					ar = null;
				}
				return true;
			}
		});

		Intent i = getIntent();
		// With the contacts extra, this screen creates a group first and ignores the group extras;
		// otherwise it opens the group named in the extras.
		if (i.hasExtra(Constants.INTENT_KEY_MULTIPLE_CONTACTS_LIST)) {
			showCreateGroupDialog(i.getStringExtra(Constants.INTENT_KEY_MULTIPLE_CONTACTS_LIST));
		} else {
			setGroup(i.getStringExtra(Constants.INTENT_KEY_GROUP_NAME), i.getStringExtra(Constants.INTENT_KEY_GROUP_IDENT),
					i.getStringExtra(Constants.INTENT_KEY_OWNER_NAME), i.getStringExtra(Constants.INTENT_KEY_OWNER_IDENT));
			// Read after setGroup, so an owner status passed by the caller replaces the one
			// setGroup derived from the ident.
			if (i.hasExtra(Constants.INTENT_KEY_GROUP_OWNER_STATUS)) {
				ownerStatus = i.getBooleanExtra(Constants.INTENT_KEY_GROUP_OWNER_STATUS, false);
			}
		}
	}

	/**
	 * Takes the group this screen shows. The room JID is "owner:name@muc.HOST", so a missing
	 * owner (the notification hands "") is read from it.
	 */
	void setGroup(String name, String ident, String owner_name, String owner_ident) {
		groupName = name == null ? "" : name;
		// The server keeps room names in lower case; so do the rows of personal_groups.
		groupIdent = ident == null ? "" : ident.toLowerCase();
		ownerName = owner_name == null ? "" : owner_name;
		ownerIdent = owner_ident == null ? "" : owner_ident;
		String localpart = groupIdent.split("@")[0];
		if (ownerIdent.equals("") && localpart.contains(":")) {
			ownerIdent = localpart.split(":")[0] + "@" + MyService.HOST;
		}
		// Ownership means the part before '@' equals the stored "ident", ignoring case; it decides
		// whether the menu offers "Remove Members".
		ownerStatus = ownerIdent.split("@")[0].equalsIgnoreCase(mSharedPrefs.getString("ident", ""));
		groupNameTextView.setText(groupName);
		// With no room, nothing is joined or loaded, which is the state while the create dialog is
		// open.
		if (!groupIdent.equals("")) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					joinRoom(groupIdent);
				}
			}).start();
			loadChatMessages();
			onGroupShown();
		}
	}

	/**
	 * Asks the name of a new group, with the contacts picked in Compose (a JSON array of name and
	 * ident) or with none (""), and has the API server create it.
	 */
	void showCreateGroupDialog(String contactsJson) {
		final ArrayList<String> names = new ArrayList<String>();
		final JSONArray members = new JSONArray();
		try {
			// Contacts that are not a JSON array, "" included, throw here and leave names empty,
			// which selects the layout without a member list. Members keep only the part of each
			// ident before '@'.
			JSONArray picked = new JSONArray(contactsJson);
			for (int n = 0; n < picked.length(); n++) {
				names.add(picked.getJSONObject(n).getString("name"));
				members.put(picked.getJSONObject(n).getString("ident").split("@")[0]);
			}
		} catch (JSONException e) {
			Log.v(tag, "no members: " + e.toString());
		}
		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(names.isEmpty() ? R.layout.create_personal_group_without_members_dialog
				: R.layout.create_personal_group_dialog);
		final EditText groupNameEditText = (EditText) dialog.findViewById(R.id.groupNameEditText);
		if (!names.isEmpty()) {
			ListView listOfUsers = (ListView) dialog.findViewById(R.id.listOfUsers);
			listOfUsers.setAdapter(new ArrayAdapter<String>(this, R.layout.contacts_name_create_group_layout,
					R.id.textName, names));
		}
		dialog.findViewById(R.id.creategroup).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Room names are lower case on the XMPP server, so the group gets its name that way.
				final String name = groupNameEditText.getText().toString().trim().toLowerCase();
				// The name is part of the room's JID, which takes no spaces and none of "&'/:<>@.
				if (!name.matches("[^\\s\"&'/:<>@]+")) {
					// For example, "books" passes, while "book club" fails on the space and "u1:x"
					// on the colon; an empty name fails because the pattern needs at least one
					// character.
					Toast.makeText(getApplicationContext(), "Enter a group name of one word", Toast.LENGTH_SHORT).show();
				} else if (!Constants.isOnline(GroupChatActivity.this)) {
					Toast.makeText(getApplicationContext(), Constants.Wifi_Error, Toast.LENGTH_SHORT).show();
				} else {
					// The dialog closes only for a valid request; a bad name or no network leaves
					// it open for another try.
					dialog.dismiss();
					new APIClient(GroupChatActivity.this, getApplicationContext(), new CreateGroupCallback(name))
							.doCreateGroup(name, members.toString());
				}
			}
		});
		dialog.findViewById(R.id.CancelButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cancelling, by the button or by Back, closes the whole screen, since it has no
				// group to show.
				dialog.dismiss();
				finish();
			}
		});
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface d) {
				finish();
			}
		});
		dialog.show();
	}

	/** The created group is opened; the lists fetch the groups again. */
	public class CreateGroupCallback extends AsyncCallback {
		String name;

		CreateGroupCallback(String name) {
			this.name = name;
		}

		@Override
		public void onPreExecute() {
		}

		@Override
		public void onTaskComplete(String response) {
			try {
				JSONObject created = new JSONObject(response);
				// Success is any status containing "0". A response without "status" defaults to
				// "0" and counts as success, and any other status is raised so it lands in the
				// catch.
				if (!created.optString("status", "0").contains("0")) {
					throw new JSONException(created.toString());
				}
				// Without "group_ident" the ident is taken as "<own ident>:<name>", the owner:name
				// form setGroup parses.
				String ident = created.optString("group_ident", MyService.MY_Ident + ":" + name);
				mSharedPrefs.edit().putBoolean("GroupSyncStatus", true).commit();
				// setGroup turns the bare ident into the room JID, joins the room and loads its
				// history, with this user passed as owner.
				setGroup(name, ident + "@muc." + MyService.HOST, Constants.FULL_NAME, MyService.MY_Ident + "@" + MyService.HOST);
			} catch (Exception e) {
				Log.v(tag, String.valueOf(e));
				Toast.makeText(getApplicationContext(), "Group could not be created", Toast.LENGTH_LONG).show();
				// A failed creation closes the screen, since no group is loaded to fall back on.
				finish();
			}
		}

		@Override
		public void onTaskCancelled() {
		}
	}

	/** Joins the room on MyService's connection, once per connection, with the ident as nick. */
	public static boolean joinRoom(String room) {
		XMPPConnection connection = MyService.get_connection_instance();
		// Without a connection this returns false with no side effect; send and setGroup call it
		// again each time they run.
		if (connection == null) {
			return false;
		}
		// The lock serialises joins from the send thread, setGroup's thread and join_rooms_of, as
		// well as leaveRoom, so the map and roomsConnection change together.
		synchronized (rooms) {
			if (connection != roomsConnection) {
				rooms.clear();
				roomsConnection = connection;
			}
			// Keys are lower case, so "Books@…" and "books@…" share one entry; a room found in the
			// map but no longer joined is joined again.
			MultiUserChat muc = rooms.get(room.toLowerCase());
			if (muc != null && muc.isJoined()) {
				return true;
			}
			try {
				muc = new MultiUserChat(connection, room);
				muc.join(MyService.MY_Ident);
				rooms.put(room.toLowerCase(), muc);
				return true;
			} catch (XMPPException e) {
				Log.v("GroupChatActivity", "join " + room + ": " + e.toString());
				return false;
			} catch (IllegalStateException e) {
				return false;
			}
		}
	}

	/** Leaves the room of a group the user has left or deleted, so that its messages stop. */
	public static void leaveRoom(String room) {
		synchronized (rooms) {
			// The room is removed from the map even if leaving fails, so a later joinRoom joins
			// afresh.
			MultiUserChat muc = rooms.remove(room.toLowerCase());
			try {
				if (muc != null && muc.isJoined()) {
					muc.leave();
				}
			} catch (IllegalStateException e) {
				// joined on a connection that is closed now: nothing is left to leave
			}
		}
	}

	/**
	 * Joins every group room of the signed-in user, from the API server's group list, so that
	 * group messages reach the inbox while the user is signed in. Blocks: call it off the UI
	 * thread.
	 */
	public static void join_group_rooms(Context c) {
		try {
			// Makes one blocking HTTP GET with no parameters. Any failure, network or JSON, is
			// logged and joins nothing further, while rooms joined before the failure stay joined.
			String response = new HTTPClient(c.getSharedPreferences(Constants.PREFS_NAME, 0))
					.get(Constants.API_SERVER_URL + "/doGetALLPeronalGroups", new HashMap<String, String>(), 0);
			JSONArray list = new JSONObject(response).getJSONArray(Constants.JSON_LIST_NAME);
			for (int n = 0; n < list.length(); n++) {
				// Server idents are bare, so "@muc." + HOST is appended to form the room JID, the
				// same form setGroup uses.
				joinRoom(list.getJSONObject(n).getString("group_ident") + "@muc." + MyService.HOST);
			}
		} catch (Exception e) {
			Log.v("GroupChatActivity", "group rooms not joined: " + e.toString());
		}
	}

	/** Joins the rooms of a loaded group list, on a thread of its own. */
	public static void join_rooms_of(final ArrayList<PersonalGroup> groups) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				for (PersonalGroup group : groups) {
					joinRoom(group.getGroupIdent() + "@muc." + MyService.HOST);
				}
			}
		}).start();
	}

	/** Stores a message of ours in personal_groups as "wait" and returns it with its row id. */
	Inbox newRow(String message, String type) {
		// Seconds since the epoch, truncated to int.
		int inttimestamp = (int) (Calendar.getInstance().getTimeInMillis() / 1000);
		// The sender is the user's own full JID, so toChatMessage(Cursor) later recognises the row
		// as outgoing.
		Inbox f1 = new Inbox(groupIdent, groupName, MyService.MY_Ident + "@" + MyService.HOST, Constants.FULL_NAME,
				ownerIdent, ownerName, message, inttimestamp, 1, "wait", 0);
		f1.set_message_type(type);
		UnreadGroupsDataSource group_msg = new UnreadGroupsDataSource(getApplicationContext());
		group_msg.opendatabase();
		// This id names recording and attachment files and is the col_id passed to MyService.
		f1.set_id(group_msg.add_group_message(f1));
		return f1;
	}

	ChatMessage toChatMessage(Inbox f1) {
		return new ChatMessage(f1.get_id(), f1.getfromname(), f1.getMessage(), (int) f1.getTimestamp(), false,
				f1.getStatus(), f1.get_message_type(), f1.getfrom());
	}

	ChatMessage toChatMessage(Cursor c) {
		String sender = c.getString(c.getColumnIndex("sender_id"));
		return new ChatMessage(c.getString(c.getColumnIndex("_id")), c.getString(c.getColumnIndex("sender_name")),
				String.valueOf(c.getString(c.getColumnIndex("message"))), c.getInt(c.getColumnIndex("timestamp")),
				!sender.equalsIgnoreCase(MyService.MY_Ident + "@" + MyService.HOST),
				c.getString(c.getColumnIndex("recieved_from")), c.getString(c.getColumnIndex("msg_type")), sender);
	}

	void loadChatMessages() {
		UnreadGroupsDataSource group_msg = new UnreadGroupsDataSource(getApplicationContext());
		group_msg.opendatabase();
		Cursor c = group_msg.getListofAllMessage(groupIdent);
		// A fresh adapter replaces the old one, so a reload never duplicates rows; the listeners
		// read the chatAdapter field and so use the new adapter.
		chatAdapter = new GroupChatActivityAdapter(getApplicationContext(), R.layout.listitem_discuss);
		for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
			chatAdapter.add(toChatMessage(c));
		}
		c.close();
		listview.setAdapter(chatAdapter);
	}

	/** While the group is on screen its messages count as read and raise no notification. */
	void onGroupShown() {
		if (groupIdent.equals("")) {
			return;
		}
		// Published so code reading this field knows the room is open; onPause clears it again.
		Constants.groupidentcurrentlytalkingto = groupIdent;
		markRead();
		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Cancels the notification whose id is the room JID's hashCode, taken from the lower-case
		// JID setGroup stored.
		notificationManager.cancel(groupIdent.hashCode());
	}

	private void markRead() {
		UnreadGroupsDataSource group_msg = new UnreadGroupsDataSource(getApplicationContext());
		group_msg.opendatabase();
		group_msg.update_group_to_readed(groupIdent);
	}

	void showMenu() {
		// Only the owner gets "Remove Members", and the chosen item is matched by its text.
		final CharSequence[] items = ownerStatus ? new CharSequence[] { "Attachment", "Members", "Remove Members" }
				: new CharSequence[] { "Attachment", "Members" };
		AlertDialog.Builder builder = new AlertDialog.Builder(GroupChatActivity.this);
		builder.setTitle("Options");
		builder.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				if (items[item].equals("Attachment")) {
					sendAttachments();
				} else {
					new APIClient(GroupChatActivity.this, getApplicationContext(),
							new GetMembersCallback(items[item].equals("Remove Members"))).doGetGroupMembers(bareGroupIdent());
				}
			}
		});
		builder.create().show();
	}

	/** The group ident as the API server knows it: the room JID without "@muc.HOST". */
	String bareGroupIdent() {
		return groupIdent.split("@")[0];
	}

	/** Shows the members, or (owner) lets him remove some: R.layout.custom_member_dialogbox. */
	public class GetMembersCallback extends AsyncCallback {
		boolean remove;

		GetMembersCallback(boolean remove) {
			this.remove = remove;
		}

		@Override
		public void onPreExecute() {
		}

		@Override
		public void onTaskComplete(String response) {
			final ArrayList<MembersOfPersonalGroup> members = new ArrayList<MembersOfPersonalGroup>();
			final ArrayList<MembersOfPersonalGroup> deleted = new ArrayList<MembersOfPersonalGroup>();
			try {
				JSONArray list = new JSONObject(response).getJSONArray(Constants.JSON_LIST_NAME);
				for (int n = 0; n < list.length(); n++) {
					JSONObject member = list.getJSONObject(n);
					// The owner cannot remove himself.
					if (remove && member.getString("ident").split("@")[0].equalsIgnoreCase(MyService.MY_Ident)) {
						continue;
					}
					// "number" is optional and comes back as "" when missing.
					members.add(new MembersOfPersonalGroup(member.getString("name"), member.getString("ident"),
							member.optString("number")));
				}
			} catch (Exception e) {
				// Any failure reading the list shows the error toast and no dialog at all.
				Toast.makeText(getApplicationContext(), Constants.no_group_info_loaded, Toast.LENGTH_LONG).show();
				return;
			}
			final Dialog dialog = new Dialog(GroupChatActivity.this);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(R.layout.custom_member_dialogbox);
			((TextView) dialog.findViewById(R.id.headerTextView)).setText(remove ? "Remove members" : "Members");
			ListView listView = (ListView) dialog.findViewById(R.id.listView1);
			ImageView confirmButton = (ImageView) dialog.findViewById(R.id.confirmButton);
			if (remove) {
				// deleted is shared with the adapter; whatever it holds when confirm is tapped is
				// what gets sent.
				listView.setAdapter(new MembersDelete_CustomAdapter(GroupChatActivity.this, members, deleted));
				confirmButton.setVisibility(View.VISIBLE);
				confirmButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
						// Nothing picked sends no request; idents are sent without their "@" part.
						if (!deleted.isEmpty()) {
							JSONArray idents = new JSONArray();
							for (MembersOfPersonalGroup m : deleted) {
								idents.put(m.getIdent().split("@")[0]);
							}
							new APIClient(GroupChatActivity.this, getApplicationContext(), new DeleteMembersCallback())
									.doDeleteGroupMembers(bareGroupIdent(), idents.toString());
						}
					}
				});
			} else {
				listView.setAdapter(new MembersView_CustomAdapter(GroupChatActivity.this, members, deleted));
				confirmButton.setVisibility(View.GONE);
			}
			dialog.show();
		}

		@Override
		public void onTaskCancelled() {
		}
	}

	public class DeleteMembersCallback extends AsyncCallback {
		@Override
		public void onPreExecute() {
		}

		@Override
		public void onTaskComplete(String response) {
			try {
				// Any status containing "0" counts as success; an unreadable response or any other
				// status falls through to the failure toast.
				if (new JSONObject(response).getString("status").contains("0")) {
					Toast.makeText(getApplicationContext(), "Members removed", Toast.LENGTH_LONG).show();
					return;
				}
			} catch (Exception e) {
				Log.v(tag, String.valueOf(e));
			}
			Toast.makeText(getApplicationContext(), "Members could not be removed", Toast.LENGTH_LONG).show();
		}

		@Override
		public void onTaskCancelled() {
		}
	}

	protected void sendAttachments() {
		// Without a connection from MyService no picker is opened.
		if (MyService.get_connection_instance() == null) {
			Toast.makeText(getApplicationContext(), "Not Connected", Toast.LENGTH_LONG).show();
			return;
		}
		final CharSequence[] items = { "Image", "Audio", "Video" };
		AlertDialog.Builder builder = new AlertDialog.Builder(GroupChatActivity.this);
		builder.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				Intent pick;
				if (item == 0) {
					pick = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
					pick.setType("image/*");
				} else if (item == 1) {
					pick = new Intent(Intent.ACTION_PICK, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
				} else {
					pick = new Intent(Intent.ACTION_GET_CONTENT);
					pick.setType("video/*");
				}
				// The request code records the picked type: 1 for image, 2 for audio, 3 for video.
				startActivityForResult(pick, RESULT_LOAD_IMAGE + item);
				Toast.makeText(getApplicationContext(), Constants.wait, Toast.LENGTH_SHORT).show();
			}
		});
		builder.create().show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled pick or an empty result does nothing.
		if (resultCode != RESULT_OK || data == null || data.getData() == null) {
			return;
		}
		String path = filePath(data.getData());
		if (path == null) {
			Toast.makeText(getApplicationContext(), "Media sharing failed!", Toast.LENGTH_LONG).show();
		} else if (requestCode == RESULT_LOAD_IMAGE) {
			sendFile("image", path, "/SMSAll/GROUP/SMSAll_Image/Image-", ".jpg", Constants.image_size_to_upload,
					Constants.image_file_size_error);
		} else if (requestCode == RESULT_LOAD_IMAGE + 1) {
			sendFile("audio", path, "/SMSAll/GROUP/SMSAll_Audio/Audio-", ".mp3", Constants.audio_size_to_upload,
					Constants.audio_file_size_error);
		} else if (requestCode == RESULT_LOAD_IMAGE + 2) {
			sendFile("video", path, "/SMSAll/GROUP/SMSAll_Video/Video-", ".3gp", Constants.video_size_to_upload,
					Constants.video_file_size_error);
		}
	}

	String filePath(Uri uri) {
		// A file URI already holds the path. Otherwise the DATA column is queried, and null comes
		// back when the query gives no cursor or no row.
		if ("file".equals(uri.getScheme())) {
			return uri.getPath();
		}
		String[] filePathColumn = { MediaStore.MediaColumns.DATA };
		Cursor cursor = getContentResolver().query(uri, filePathColumn, null, null, null);
		String path = null;
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				path = cursor.getString(cursor.getColumnIndex(filePathColumn[0]));
			}
			cursor.close();
		}
		return path;
	}

	/** Copies the picked file to the group folder under its row id and uploads it. */
	void sendFile(String type, String source, String folderAndPrefix, String extension, long maxSize, String sizeError) {
		Inbox file_message = newRow("", type);
		String col_id = file_message.get_id();
		// The row is stored first so its id names the copy: an image in row 42 goes to "<external
		// storage>/SMSAll/GROUP/SMSAll_Image/Image-42.jpg".
		File file = new File(Environment.getExternalStorageDirectory() + folderAndPrefix + col_id + extension);
		file.getParentFile().mkdirs();
		try {
			InputStream in = new FileInputStream(source);
			OutputStream out = new FileOutputStream(file);
			byte[] buf = new byte[1024];
			// Copies 1 KiB at a time. A failed read or write only prints its trace, and the length
			// check below catches an empty copy.
			for (int len; (len = in.read(buf)) > 0;) {
				out.write(buf, 0, len);
			}
			in.close();
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		UnreadGroupsDataSource group_msg = new UnreadGroupsDataSource(getApplicationContext());
		group_msg.opendatabase();
		// A zero-length copy counts as failed, and one above maxSize is refused, such as an image
		// of 5,242,881 bytes. Either way the stored row is removed, so nothing unsent stays in the
		// history.
		if (file.length() == 0 || file.length() > maxSize) {
			Toast.makeText(getApplicationContext(), file.length() == 0 ? "Media sharing failed!" : sizeError,
					Toast.LENGTH_LONG).show();
			group_msg.removeRow(col_id);
		} else {
			MyService.sendFile(groupIdent, type, file.getAbsolutePath(), col_id, "group_chat");
			chatAdapter.add(toChatMessage(file_message));
			chatAdapter.notifyDataSetChanged();
		}
	}

	private void enablePopUpView() {
		popUpView = getLayoutInflater().inflate(R.layout.emoticons_popup, null);
		ViewPager pager = (ViewPager) popUpView.findViewById(R.id.emoticons_pager);
		// Three offscreen pages keep all 3 emoticon pages alive once they are built.
		pager.setOffscreenPageLimit(3);
		ArrayList<String> paths = new ArrayList<String>();
		for (short i = 1; i <= NO_OF_EMOTICONS; i++) {
			paths.add(i + ".png");
		}
		pager.setAdapter(new EmoticonsPagerAdapter(GroupChatActivity.this, paths, this));
		// The popup is not focusable (false), so the message field keeps the keyboard focus while
		// emoticons are picked.
		popupWindow = new PopupWindow(popUpView, LinearLayout.LayoutParams.MATCH_PARENT,
				(int) getResources().getDimension(R.dimen.keyboard_height), false);
		popUpView.findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A delete key-down is dispatched to the message field, so the popup's back button
				// erases like the keyboard's delete key.
				chatMessageEditText.dispatchKeyEvent(new KeyEvent(0, 0, 0, KeyEvent.KEYCODE_DEL, 0, 0, 0, 0,
						KeyEvent.KEYCODE_ENDCALL));
			}
		});
		popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				emoticonsCover.setVisibility(View.GONE);
			}
		});
	}

	@Override
	public void keyClickedIndex(String index) {
		// The tapped path is "N.png" and its number selects the bitmap: "7.png" gives token "7"
		// and emoticons[6].
		StringTokenizer st = new StringTokenizer(index, ".");
		Drawable d = new BitmapDrawable(getResources(), emoticons[Integer.parseInt(st.nextToken()) - 1]);
		d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
		SpannableStringBuilder builder = new SpannableStringBuilder();
		// The text inserted is the marker "<*7.png*>", drawn as the image through the span; the
		// marker is what the message text carries.
		builder.append("<*" + index + "*>");
		builder.setSpan(new ImageSpan(d), 0, builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		chatMessageEditText.getText().insert(chatMessageEditText.getSelectionStart(), builder);
	}

	private void readEmoticons() {
		emoticons = new Bitmap[NO_OF_EMOTICONS];
		for (short i = 0; i < NO_OF_EMOTICONS; i++) {
			// Index i holds "(i+1).png", matching the numbering keyClickedIndex uses.
			emoticons[i] = getImage((i + 1) + ".png");
		}
	}

	/** Opens "<subpath>/emoticons/<path>" from the assets. */
	private Bitmap getImage(String path) {
		AssetManager mngr = getAssets();
		InputStream in = null;
		try {
			in = mngr.open(getResources().getString(R.string.subpath) + "/" + "emoticons/" + path);
		} catch (Exception e) {
			// A missing asset is reported to the tracker and printed instead of being thrown.
			EasyTracker.getTracker().sendException(e.getMessage(), true);
			e.printStackTrace();
		}
		return BitmapFactory.decodeStream(in, null, null);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// While the popup shows, any key only closes it and restores the emoticon button.
		if (popupWindow.isShowing()) {
			popupWindow.dismiss();
			emoticonsButton.setVisibility(View.VISIBLE);
			emoticonsclosetray.setVisibility(View.GONE);
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onStart() {
		super.onStart();
		EasyTracker.getInstance().activityStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		EasyTracker.getInstance().activityStop(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Registered here and removed in onPause, so broadcasts sent while the screen is hidden
		// are missed; the reload below catches up on them.
		registerReceiver(getMessage, new IntentFilter("GroupMessageReceived"));
		receiverRegistered = true;
		if (!groupIdent.equals("")) {
			loadChatMessages();
			onGroupShown();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (receiverRegistered) {
			unregisterReceiver(getMessage);
			receiverRegistered = false;
		}
		// Cleared so no code reading it takes this room as open while the screen is hidden.
		Constants.groupidentcurrentlytalkingto = "";
		if (!groupIdent.equals("")) {
			markRead(); // what arrived while the chat was open has been read
		}
		// The popup is closed so it does not stay over the paused window.
		if (popupWindow.isShowing()) {
			popupWindow.dismiss();
		}
	}
}
