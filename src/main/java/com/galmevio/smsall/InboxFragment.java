/*
 * Builds the inbox list from two databases each time the screen resumes or an update broadcast
 * arrives. For every one-to-one partner it scans that partner's messages for the newest one. For
 * every group it takes the last row of its oldest-first message list. It also counts unread rows
 * per conversation. The combined rows are ordered newest first, with their counts kept beside
 * them, and handed to InboxAdapter, whose filter follows the search box; taps route to the single
 * or group chat screen.
 */
package com.galmevio.smsall;

import Adapters.InboxAdapter;

import DataBase.Inbox;
import DataBase.One2OneDataSource;
import DataBase.One2OneMetaData;
import DataBase.UnreadGroupsDataSource;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.galmevio.smsall.util.MyService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * The messages tab: the one-to-one conversations (messagestable) and the group conversations
 * (personal_groups), newest first, each with its last message and unread count, through
 * InboxAdapter. A tap opens the chat, the compose button Compose_Activity_lowerapi; the list
 * reloads on the "MessageFragmentListUpdate" broadcast.
 */
public class InboxFragment extends Fragment {

	ListView inboxListView;
	ImageView composeButton;
	EditText searchEditText;
	TextView emptymessagetext;
	/**
	 * Replaced by every loadInbox, so the search watcher filters whichever adapter is current.
	 */
	InboxAdapter inboxAdapter;
	/**
	 * Created anew in each onResume and unregistered in onPause, so updates are only handled while
	 * the fragment is visible.
	 */
	BroadcastReceiver updateInbox;

	/**
	 * Counts the rows of the unread cursor whose column identColumn equals ident.
	 */
	public static int getCountUnreadMsgs(Cursor unreadmessages, String ident, int identColumn) {
		int count = 0;
		// A null cursor or ident, or a missing column reported as -1, gives 0.
		if (unreadmessages == null || ident == null || identColumn < 0) {
			return 0;
		}
		// Rewinds on every call, so the same cursor can be counted for each conversation in turn;
		// it is left past its last row. Example: column values a, b, a with ident a give 2.
		unreadmessages.moveToFirst();
		while (!unreadmessages.isAfterLast()) {
			if (ident.equals(unreadmessages.getString(identColumn))) {
				count++;
			}
			unreadmessages.moveToNext();
		}
		return count;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// With no container no view is inflated and null is returned.
		if (container == null) {
			return null;
		}
		// Inflated with attachToRoot false, since the fragment manager adds the returned view to
		// the container itself.
		View layout = inflater.inflate(R.layout.message_fragment_layout, container, false);
		inboxListView = (ListView) layout.findViewById(R.id.inbox_list);
		composeButton = (ImageView) layout.findViewById(R.id.composeButton);
		searchEditText = (EditText) layout.findViewById(R.id.searchEditText);
		emptymessagetext = (TextView) layout.findViewById(R.id.noconvo);

		composeButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(getActivity(), Compose_Activity_lowerapi.class));
			}
		});

		searchEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Null until loadInbox first runs, so typing before then filters nothing;
				// loadInbox applies the text once the adapter exists.
				if (inboxAdapter != null) {
					inboxAdapter.getFilter().filter(s.toString());
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		inboxListView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The row is read through the adapter rather than from the list built in
				// loadInbox, so it is whatever the adapter shows at that position.
				openConversation((Inbox) parent.getItemAtPosition(position));
			}
		});
		return layout;
	}

	@Override
	public void onResume() {
		super.onResume();
		updateInbox = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				loadInbox();
			}
		};
		// The action must match the one senders broadcast; registering on each resume pairs with
		// the unregister in onPause.
		getActivity().registerReceiver(updateInbox, new IntentFilter("MessageFragmentListUpdate"));
		loadInbox();
	}

	@Override
	public void onPause() {
		super.onPause();
		getActivity().unregisterReceiver(updateInbox);
	}

	/**
	 * Opens the one-to-one chat, or the group chat of a group row.
	 */
	private void openConversation(Inbox inbox) {
		Intent i;
		// A row is treated as a group only when it has a group id.
		if (inbox.get_group_id() != null) {
			// The room is "owner:name@muc.HOST".
			String owner = inbox.get_group_id().split("@")[0].split(":")[0];
			String ownIdent = getActivity().getSharedPreferences(Constants.PREFS_NAME, 0).getString("ident", "");
			i = new Intent(getActivity(), GroupChatActivity.class);
			i.putExtra(Constants.INTENT_KEY_GROUP_NAME, inbox.get_group_name());
			i.putExtra(Constants.INTENT_KEY_GROUP_IDENT, inbox.get_group_id());
			i.putExtra(Constants.INTENT_KEY_OWNER_NAME, "");
			i.putExtra(Constants.INTENT_KEY_OWNER_IDENT, owner + "@" + MyService.HOST);
			// Owner status compares the part before the colon with the signed-in ident, ignoring
			// case; for example room x:team@host with stored ident X gives true.
			i.putExtra(Constants.INTENT_KEY_GROUP_OWNER_STATUS, owner.equalsIgnoreCase(ownIdent));
		} else {
			i = new Intent(getActivity(), SingleChatActivity.class);
			i.putExtra(Constants.INTENT_KEY_USER_ROASTER_IDENT, inbox.getUserId());
			// Flag 0 takes the from field as the partner's name, any other flag the to field.
			i.putExtra(Constants.INTENT_KEY_USER_FULL_NAME,
					inbox.getFlag() == 0 ? inbox.getfrom() : inbox.getTo());
		}
		startActivity(i);
	}

	/**
	 * Reads both tables again and shows them newest first, keeping the search in force.
	 */
	public void loadInbox() {
		// The broadcast can arrive after the fragment is detached or before its view exists; both
		// cases skip the reload.
		if (getActivity() == null || inboxListView == null) {
			return;
		}
		final ArrayList<Inbox> inboxArrayList = new ArrayList<Inbox>();
		// counts is filled in step with inboxArrayList, one entry at the same index as its row,
		// which the sort below relies on.
		final ArrayList<Integer> counts = new ArrayList<Integer>();

		One2OneDataSource one2one = new One2OneDataSource(getActivity());
		one2one.opendatabase();
		Cursor c = one2one.getListofAllPersonsLastMessage();
		Cursor unread = one2one.getUnreadChatMessages();
		// Looked up once; a missing column gives -1, which getCountUnreadMsgs turns into zero
		// unread.
		int iuser = unread.getColumnIndex(One2OneMetaData.COLUMN_USER_ID);
		for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
			String user = c.getString(c.getColumnIndex(One2OneMetaData.COLUMN_USER_ID));
			// The grouped row is any row of the conversation: the last one is the newest, the
			// later row of two in the same second.
			Cursor m = one2one.getChatMessages(user);
			int last = -1;
			long lastTime = 0, lastId = 0;
			for (m.moveToFirst(); !m.isAfterLast(); m.moveToNext()) {
				long time = m.getLong(m.getColumnIndex(One2OneMetaData.COLUMN_TIMESTAMP));
				long id = m.getLong(m.getColumnIndex(One2OneMetaData.COLUMN_ID));
				// Example: rows (time 5, id 3), (time 7, id 1), (time 7, id 4) keep id 4; the
				// first row is always taken, so any conversation with rows gets a choice.
				if (last < 0 || time > lastTime || time == lastTime && id > lastId) {
					last = m.getPosition();
					lastTime = time;
					lastId = id;
				}
			}
			m.moveToPosition(last);
			// Text, timestamp and flag come from the newest message, while the unread value comes
			// from the grouped row in c.
			inboxArrayList.add(new Inbox(
					m.getString(m.getColumnIndex(One2OneMetaData.COLUMN_FROM)),
					notNull(m.getString(m.getColumnIndex(One2OneMetaData.COLUMN_MESSAGE))),
					m.getInt(m.getColumnIndex(One2OneMetaData.COLUMN_TIMESTAMP)),
					m.getInt(m.getColumnIndex(One2OneMetaData.COLUMN_FLAG)),
					m.getString(m.getColumnIndex(One2OneMetaData.COLUMN_TO)), user,
					c.getInt(c.getColumnIndex(One2OneMetaData.COLUMN_UNREAD)),
					notNull(m.getString(m.getColumnIndex(One2OneMetaData.COLUMN_MESSAGE_TYPE)))));
			counts.add(getCountUnreadMsgs(unread, user, iuser));
			m.close();
		}
		c.close();
		unread.close();

		UnreadGroupsDataSource groups = new UnreadGroupsDataSource(getActivity());
		groups.opendatabase();
		Cursor g = groups.getListofAllPersonsLastMessage();
		Cursor gunread = groups.getUnreadChatMessages();
		// Group unread rows are matched on their ident column, the same key the group list uses.
		int igroup = gunread.getColumnIndex("ident");
		for (g.moveToFirst(); !g.isAfterLast(); g.moveToNext()) {
			String ident = g.getString(g.getColumnIndex("ident"));
			// Oldest first: the last row is the newest message.
			Cursor m = groups.getListofAllMessage(ident);
			m.moveToLast();
			inboxArrayList.add(new Inbox(ident, notNull(m.getString(m.getColumnIndex("name"))),
					m.getString(m.getColumnIndex("sender_id")),
					m.getString(m.getColumnIndex("sender_name")),
					m.getString(m.getColumnIndex("creatorID")),
					m.getString(m.getColumnIndex("creatorName")),
					notNull(m.getString(m.getColumnIndex("message"))),
					m.getInt(m.getColumnIndex("timestamp")),
					m.getInt(m.getColumnIndex("flag")),
					m.getString(m.getColumnIndex("recieved_from")),
					m.getInt(m.getColumnIndex("unread")),
					notNull(m.getString(m.getColumnIndex("msg_type")))));
			counts.add(getCountUnreadMsgs(gunread, ident, igroup));
			m.close();
		}
		g.close();
		gunread.close();

		// Newest first, each count kept with its row.
		ArrayList<Integer> order = new ArrayList<Integer>();
		for (int n = 0; n < inboxArrayList.size(); n++) {
			order.add(n);
		}
		// Indices are sorted instead of rows, so each count moves with its row. Long.compare(b, a)
		// puts larger timestamps first: timestamps 50, 90, 70 give order 1, 2, 0. Collections.sort
		// is stable, so ties keep one-to-one rows ahead of group rows.
		Collections.sort(order, new Comparator<Integer>() {
			@Override
			public int compare(Integer a, Integer b) {
				return Long.compare(inboxArrayList.get(b).getTimestamp(), inboxArrayList.get(a).getTimestamp());
			}
		});
		ArrayList<Inbox> sorted = new ArrayList<Inbox>();
		ArrayList<Integer> sortedCounts = new ArrayList<Integer>();
		for (int n : order) {
			sorted.add(inboxArrayList.get(n));
			sortedCounts.add(counts.get(n));
		}

		// A new adapter each load starts unfiltered, so the search text is applied again below.
		inboxAdapter = new InboxAdapter(getActivity(), R.layout.inbox_adapter_list_layout,
				sorted, sortedCounts);
		inboxListView.setAdapter(inboxAdapter);
		if (searchEditText.getText().length() > 0) {
			inboxAdapter.getFilter().filter(searchEditText.getText().toString());
		}
		// The empty notice depends on the unfiltered rows, so a search with no match still hides
		// it.
		emptymessagetext.setVisibility(sorted.isEmpty() ? View.VISIBLE : View.GONE);
	}

	/**
	 * Turns a null column value into an empty string, so the adapter and its filter never get null
	 * text from here.
	 */
	private static String notNull(String s) {
		return s == null ? "" : s;
	}
}
