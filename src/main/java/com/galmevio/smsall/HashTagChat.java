/*
 * Shows one hashtag discussion and lets the user post to it. onCreate normalises the room ident,
 * loads stored messages and, when a room exists, joins it on a background thread. The history
 * merges rows from the hashtag table with the temp-table rows this screen has already shown, which
 * are tracked in visitedRows. Sending stores a "wait" row first and then hands the text to
 * MyService. Broadcasts arriving while the activity is resumed either mark the user's own echo or
 * append another sender's row. The emoticon bitmaps live in a static array on GroupChatActivity
 * and are shared across screens.
 */
package com.galmevio.smsall;

import Adapters.MyDiscussionHistoryAdapter;

import Classes.ChatMessage;

import DataBase.HashtagDataSource;
import DataBase.Inbox;
import DataBase.TempHashtagDataSource;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.galmevio.smsall.util.MyService;
import com.google.analytics.tracking.android.EasyTracker;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.StringTokenizer;
import java.util.TimeZone;

/**
 * The chat of one hashtag discussion (MUC room "<ident>@muc.HOST"): the history from the hashtag
 * table, the room joined through MyService, text with emoticons sent as "hashchat", and new
 * messages received live through "MyGCMDiscussionpMessageReceived".
 */
public class HashTagChat extends Activity implements EmoticonsGridAdapter.KeyClickListener {

	/**
	 * Both the number of emoticon assets (1.png to 72.png) and the length of the shared bitmap
	 * array.
	 */
	private static final int NO_OF_EMOTICONS = 72;

	ListView chatListView;
	EditText messageEditText;
	ImageView sendButtonImageView, emoticonsButton;
	TextView groupNameTextView, postTextView;
	LinearLayout emoticonsCover;
	View popUpView;

	MyDiscussionHistoryAdapter adapter;
	HashtagDataSource hashtagDataSource;
	BroadcastReceiver discussionReceiver;

	String hashTagName = "", groupIdent = "", roomIdent = "";
	/** Ids of the shown rows of the temp table (a moderator's messages), which the hashtag table does not hold. */
	final ArrayList<String> visitedRows = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.hash_chat_activity_relative_layout);

		Intent intent = getIntent();
		hashTagName = intent.getStringExtra(Constants.INTENT_KEY_GROUP_NAME);
		groupIdent = intent.getStringExtra(Constants.INTENT_KEY_GROUP_IDENT);
		if (hashTagName == null)
			hashTagName = "";
		hashTagName = hashTagName.replace("#", "");
		groupIdent = groupIdent.replace("@muc." + MyService.HOST, "");
		roomIdent = groupIdent + "@muc." + MyService.HOST;

		chatListView = (ListView) findViewById(R.id.groupChatListView);
		messageEditText = (EditText) findViewById(R.id.messageEditText);
		sendButtonImageView = (ImageView) findViewById(R.id.sendButtonImageView);
		emoticonsButton = (ImageView) findViewById(R.id.emotionImageView);
		groupNameTextView = (TextView) findViewById(R.id.groupNameTextView);
		postTextView = (TextView) findViewById(R.id.description);
		emoticonsCover = (LinearLayout) findViewById(R.id.footer_for_emoticons);

		groupNameTextView.setText("#" + hashTagName);
		// The wall hands over the post this discussion belongs to.
		if (intent.getStringExtra("senderMessage") != null) {
			// Only the text before a post's media marker "**<...>**".
			postTextView.setText(intent.getStringExtra("senderName") + ": " + intent.getStringExtra("senderMessage").split("\\*\\*<")[0]);
			postTextView.setVisibility(View.VISIBLE);
		} else {
			postTextView.setVisibility(View.GONE);
		}

		// The static bitmaps are shared with GroupChatActivity, so the assets are decoded only
		// once for whichever screen opens first.
		if (GroupChatActivity.emoticons == null)
			GroupChatActivity.emoticons = readEmoticons();
		enableEmoticons();

		hashtagDataSource = new HashtagDataSource(getApplicationContext());
		hashtagDataSource.opendatabase();
		loadHistory();

		// A post whose discussion is over has no room: its history can be read, nothing sent.
		if (groupIdent.equals("") || groupIdent.equalsIgnoreCase("null")) {
			findViewById(R.id.sendMessageLayout).setVisibility(View.GONE);
			findViewById(R.id.expiredTextView).setVisibility(View.VISIBLE);
		} else {
			// The join runs off the UI thread, so onCreate does not wait for it.
			new Thread(new Runnable() {
				@Override
				public void run() {
					MyService.hashtag_join(roomIdent, "join");
				}
			}).start();
		}

		sendButtonImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendText();
			}
		});

		discussionReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent i) {
				// A name change reloads the whole list whatever room it concerns; any other
				// broadcast counts only if its group ident matches this room, ignoring case.
				if (i.hasExtra("nameChange"))
					loadHistory(); // a sender's name has arrived
				else if (roomIdent.equalsIgnoreCase(i.getStringExtra(Constants.INTENT_KEY_GROUP_IDENT)))
					messageReceived(i);
			}
		};
	}

	/** Shows every stored message of this discussion, oldest first; they count as read from now on. */
	private void loadHistory() {
		// A fresh adapter is set on every call, so a reload replaces the list instead of adding
		// duplicate rows.
		adapter = new MyDiscussionHistoryAdapter(this, R.layout.listitem_hashtagchat, this, HashTagFragment.pGroup, hashTagName);
		chatListView.setAdapter(adapter);
		ArrayList<ChatMessage> rows = new ArrayList<ChatMessage>();
		Cursor c = hashtagDataSource.getListofAllMessage(roomIdent);
		for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
			rows.add(toChatMessage(c));
		}
		c.close();
		// A reload (a sender's name has arrived) keeps the temp table's rows shown so far.
		TempHashtagDataSource temp = new TempHashtagDataSource(getApplicationContext());
		temp.opendatabase();
		for (String id : visitedRows) {
			c = temp.getChatMessage(id);
			if (c.moveToFirst())
				rows.add(toChatMessage(c));
			c.close();
		}
		// Sorting is needed because the temp-table rows are appended after the hashtag rows;
		// Collections.sort is stable, so rows with equal timestamps keep their load order.
		Collections.sort(rows, (x, y) -> Integer.compare(x.getTimeStamp(), y.getTimeStamp()));
		for (ChatMessage m : rows)
			adapter.add(m);
		hashtagDataSource.update_hashtag_to_readed(roomIdent);
		chatListView.setSelection(adapter.getLastItemIndex());
	}

	/**
	 * Matches both the bare ident and ident@HOST, ignoring case.
	 */
	static boolean isOwn(String senderId) {
		return senderId.equalsIgnoreCase(MyService.MY_Ident) || senderId.equalsIgnoreCase(MyService.MY_Ident + "@" + MyService.HOST);
	}

	private ChatMessage toChatMessage(Cursor c) {
		String senderId = c.getString(c.getColumnIndex("sender_id"));
		// Rows from the user carry the identifier "self" in place of their sender id.
		boolean other = !isOwn(senderId);
		return new ChatMessage(c.getString(c.getColumnIndex("_id")), c.getString(c.getColumnIndex("sender_name")),
				c.getString(c.getColumnIndex("message")), c.getInt(c.getColumnIndex("timestamp")), other,
				c.getString(c.getColumnIndex("recieved_from")), c.getString(c.getColumnIndex("msg_type")),
				other ? senderId : "self");
	}

	/** A broadcast for this room: the own echo marks the row delivered, another's message is added. */
	private void messageReceived(Intent i) {
		String msgId = i.getStringExtra(Constants.INTENT_KEY_MSG_ID);
		String sender = i.getStringExtra(Constants.INTENT_KEY_GROUP_SENDER_IDENT);
		if (msgId == null || sender == null)
			return;
		// Only adapter rows with the same id and a false getIdentifier() change status; the row is
		// not looked up in any table.
		if (isOwn(sender)) {
			for (int n = 0; n < adapter.getCount(); n++) {
				if (msgId.equals(adapter.getItem(n).get_id()) && !adapter.getItem(n).getIdentifier())
					adapter.getItem(n).setStatus("app");
			}
			adapter.notifyDataSetChanged();
			return;
		}
		// Which table holds the row depends on the sender's role: look in the hashtag table first.
		Cursor c = hashtagDataSource.getChatMessage(msgId);
		// isRow also checks room and sender, so an id found in a table but belonging to another
		// room or sender is not shown.
		if (!isRow(c, sender)) {
			c.close();
			TempHashtagDataSource temp = new TempHashtagDataSource(getApplicationContext());
			temp.opendatabase();
			c = temp.getChatMessage(msgId);
			if (!isRow(c, sender)) {
				c.close();
				return;
			}
			// Recorded so that loadHistory, which reads only the hashtag table, still shows this
			// row after a reload.
			visitedRows.add(msgId);
		}
		adapter.add(toChatMessage(c));
		c.close();
		adapter.notifyDataSetChanged();
		hashtagDataSource.update_hashtag_to_readed(roomIdent);
		chatListView.setSelection(adapter.getLastItemIndex());
	}

	private boolean isRow(Cursor c, String sender) {
		// False for an empty cursor, which covers an id that is not in the table.
		return c.moveToFirst() && roomIdent.equalsIgnoreCase(c.getString(c.getColumnIndex("ident")))
				&& sender.equalsIgnoreCase(c.getString(c.getColumnIndex("sender_id")));
	}

	/** Stores the text as a waiting row, shows it and sends it to the room. */
	void sendText() {
		String text = messageEditText.getText().toString();
		// Whitespace-only text is rejected, but text that passes is stored and sent untrimmed.
		if (text.trim().equals("")) {
			Toast.makeText(getApplicationContext(), "Message Field is empty!", Toast.LENGTH_SHORT).show();
			return;
		}
		TimeZone tz = Calendar.getInstance().getTimeZone();
		// Seconds at local standard time plus one hour: at a raw offset of +2 h, a clock of M ms
		// gives (M + 7200000 + 3600000) / 1000, which is M/1000 + 10800.
		int timestamp = (int) ((System.currentTimeMillis() + tz.getRawOffset() + 3600 * 1000L) / 1000);
		String myName = MyService.MY_Name == null ? Constants.FULL_NAME : MyService.MY_Name;
		Inbox f1 = new Inbox(roomIdent, hashTagName, MyService.MY_Ident, myName, MyService.MY_Ident, myName,
				text, timestamp, 1, "wait", 0, "chat");
		// The returned row id is sent as the message id, which is what messageReceived matches the
		// room's echo against.
		String col_id = hashtagDataSource.add_group_message(f1);
		ChatMessage chatMessage = new ChatMessage(col_id, myName, text, timestamp, false, "wait", "chat", "self");
		adapter.add(chatMessage);
		messageEditText.setText("");
		// The row stays "wait" in the table until the room's echo marks it delivered, so that
		// MyService resends it after a reconnect.
		if (MyService.sendMessage(roomIdent, text, col_id, "hashchat", MyService.MY_Ident))
			chatMessage.setStatus("sent");
		adapter.notifyDataSetChanged();
		chatListView.setSelection(adapter.getLastItemIndex());
	}

	private void enableEmoticons() {
		popUpView = getLayoutInflater().inflate(R.layout.emoticons_popup, null);
		ViewPager pager = (ViewPager) popUpView.findViewById(R.id.emoticons_pager);
		ArrayList<String> paths = new ArrayList<String>();
		// Names only, "1.png" to "72.png", which the pager adapter turns into keys.
		for (short i = 1; i <= NO_OF_EMOTICONS; i++) {
			paths.add(i + ".png");
		}
		pager.setAdapter(new EmoticonsPagerAdapter(this, paths, this));
		popUpView.findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A synthetic delete key press removes the character before the cursor, just as
				// the keyboard would.
				messageEditText.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
			}
		});
		emoticonsCover.addView(popUpView);
		emoticonsCover.setVisibility(View.GONE);
		emoticonsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				emoticonsCover.setVisibility(emoticonsCover.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
			}
		});
	}

	private Bitmap[] readEmoticons() {
		Bitmap[] emoticons = new Bitmap[NO_OF_EMOTICONS];
		AssetManager mngr = getAssets();
		for (short i = 0; i < NO_OF_EMOTICONS; i++) {
			try {
				// The asset folder comes from R.string.subpath. A file that fails to load leaves
				// its slot null, and keyClickedIndex then inserts only the text marker for it.
				InputStream in = mngr.open(getResources().getString(R.string.subpath) + "/emoticons/" + (i + 1) + ".png");
				emoticons[i] = BitmapFactory.decodeStream(in);
				in.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return emoticons;
	}

	@Override
	public void keyClickedIndex(String index) {
		// Index "12.png" gives the token "12", so the bitmap is emoticons[11]; the inserted text
		// "<*12.png*>" is what gets sent, and the image span only changes how it is displayed.
		StringTokenizer st = new StringTokenizer(index, ".");
		SpannableStringBuilder builder = new SpannableStringBuilder("<*" + index + "*>");
		Bitmap emoticon = GroupChatActivity.emoticons[Integer.parseInt(st.nextToken()) - 1];
		if (emoticon != null) {
			Drawable d = new BitmapDrawable(getResources(), emoticon);
			d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
			builder.setSpan(new ImageSpan(d), 0, builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		messageEditText.getText().insert(messageEditText.getSelectionStart(), builder);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Set only while this screen is in front and cleared in onPause; the receiver is likewise
		// registered only between onResume and onPause.
		Constants.hahstagidentcurrentlytalkingto = groupIdent;
		registerReceiver(discussionReceiver, new IntentFilter("MyGCMDiscussionpMessageReceived"));
	}

	@Override
	protected void onPause() {
		super.onPause();
		Constants.hahstagidentcurrentlytalkingto = "";
		unregisterReceiver(discussionReceiver);
	}

	@Override
	public void onBackPressed() {
		// The first back press only closes an open emoticon panel, and the next one leaves the
		// screen.
		if (emoticonsCover.getVisibility() == View.VISIBLE) {
			emoticonsCover.setVisibility(View.GONE);
		} else {
			super.onBackPressed();
		}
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
}
