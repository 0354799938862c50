/*
 * End-to-end tests of the hashtag features: the hashtag tab, composing and sharing posts, the wall
 * and its paging, reply threads, the hashtag group chat with its notifications, and audio upload
 * and playback. Each test signs a user in through AppTestSupport and often puts a second user into
 * the same chat room with GroupsTest.member, so sends can be observed from outside. Screens are
 * driven by clicking views, and results are polled with AppHost.waitUntil. tag() gives each test
 * fresh hashtag and room names so tests do not see each other's data. Static state, namely
 * HashTagFragment.pGroup and ShadowMediaPlayer's registered media, is shared between tests and
 * helpers.
 */
package com.galmevio.smsall;

import static com.galmevio.smsall.AppTestSupport.api;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import Adapters.MyDiscussionHistoryAdapter;
import Classes.ChatMessage;
import Classes.MainthreadHashTagMessage;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.MediaPlayer;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.galmevio.smsall.util.MyService;

import Classes.PersonalGroup;

import DataBase.HashtagDataSource;
import DataBase.Inbox;
import DataBase.MainSQLiteOpenHelper;
import DataBase.TempHashtagDataSource;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/** The hashtag tab, new posts, the wall, replies and the hashtag chat (issue 5). */
@RunWith(RobolectricTestRunner.class)
public class HashtagTest {

	/**
	 * The base-36 form of System.nanoTime with a "t" prefix gives a short name that changes from
	 * call to call, used for hashtags, groups and room idents.
	 */
	static String tag() {
		return "t" + Long.toString(System.nanoTime(), 36);
	}

	/**
	 * Occupants are listed as full room addresses ending in "/nick", so matching that suffix tells
	 * whether the given nickname is currently in the room.
	 */
	static boolean inRoom(MultiUserChat muc, String nick) {
		for (Iterator<String> it = muc.getOccupants(); it.hasNext();) {
			if (it.next().endsWith("/" + nick)) return true;
		}
		return false;
	}

	/** A post of the user at the stand-in; returns the answer's dictionary. */
	static JSONObject post(String[] user, String message, String threadId) throws Exception {
		// is_reply is "true" only when a threadId is given, and thread_id is then that id,
		// otherwise empty; null therefore makes a new top-level post. Callers read fields such as
		// conversation_thread_id from the returned dictionary.
		return api(user, false, "postHashTagMessageIntoThread", "message", message, "is_reply", String.valueOf(threadId != null),
				"thread_id", threadId == null ? "" : threadId).getJSONObject("dictionary");
	}

	/** The hashtag tab of the launcher. */
	static HashTagFragment hashtagTab() {
		// Launches the app, clicks Button03 and waits up to 5 s until the fragment in R.id.main is
		// a HashTagFragment.
		FragmentActivity tabs = (FragmentActivity) AppHost.launch();
		tabs.findViewById(R.id.Button03).performClick();
		assertTrue(AppHost.waitUntil(() -> tabs.getSupportFragmentManager().findFragmentById(R.id.main) instanceof HashTagFragment, 5000));
		return (HashTagFragment) tabs.getSupportFragmentManager().findFragmentById(R.id.main);
	}

	/**
	 * Builds each row through getView and matches the text against either its name or its content
	 * view. It returns the first index, or -1 when nothing matches or no adapter is set yet, so it
	 * can be polled before a list has loaded.
	 */
	static int find(ListView list, String text) {
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			TextView name = (TextView) row.findViewById(R.id.name);
			TextView content = (TextView) row.findViewById(R.id.content);
			if ((name != null && name.getText().toString().equals(text)) || (content != null && content.getText().toString().equals(text))) return i;
		}
		return -1;
	}

	static void tap(ListView list, int position) {
		// A freshly built row view is passed with the position as both position and id, which runs
		// the list's item-click listener as a real tap would.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
	}

	static <T> T opened(Class<T> type) {
		// Waits up to 10 s for AppHost's topmost activity to be of the given type and fails the
		// test otherwise, so the cast after it cannot fail.
		assertTrue(AppHost.waitUntil(() -> type.isInstance(AppHost.top()), 10000));
		return type.cast(AppHost.top());
	}

	/** Leaves the screen, as the back key does, and waits until the one below is in front. */
	static void left(Activity shown) {
		shown.finish();
		assertTrue(AppHost.waitUntil(() -> AppHost.top() != shown, 10000));
	}

	/** Whether the group is in the list the share dialogs offer. */
	static boolean loaded(String group) {
		// pGroup is static and is filled when the tab, the compose screen or the wall loads the
		// user's groups; groups are compared by ident.
		for (PersonalGroup g : HashTagFragment.pGroup) if (g.getGroupIdent().equals(group)) return true;
		return false;
	}

	/**
	 * Linear scan that returns the first chat row with exactly this text, or null, so callers can
	 * poll for a message's arrival.
	 */
	static ChatMessage row(HashTagChat chat, String text) {
		for (int i = 0; i < chat.adapter.getCount(); i++) {
			if (chat.adapter.getItem(i).getMessage().equals(text)) return chat.adapter.getItem(i);
		}
		return null;
	}

	/** A clip that cannot be loaded leaves its row tappable and no player; one played to its end lets its player go. */
	static void failsThenPlays(View audio, String source, Object adapter) {
		// Round one: an IOException is registered for this source, so preparing fails; the view
		// must stay enabled and the adapter's mp field null. Round two: the state is reset and a
		// 100 ms clip is registered, so the second click plays it. Idling the main looper 300 ms
		// runs past the clip's end, and the captured player must then be in END, the state after
		// release.
		ShadowMediaPlayer.addException(DataSource.toDataSource(source), new IOException("offline"));
		audio.performClick();
		assertTrue(audio.isEnabled());
		assertNull(ReflectionHelpers.getField(adapter, "mp"));
		ShadowMediaPlayer.resetStaticState();
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(source), new ShadowMediaPlayer.MediaInfo(100, 0));
		audio.performClick();
		MediaPlayer played = ReflectionHelpers.getField(adapter, "mp");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(played).getState());
	}

	@Test
	public void theHashtagChatSendsReceivesNotifiesAndReports() throws Exception {
		// Index 0 of a user array is the account name, joined with "@" and MyService.HOST to form
		// an address; index 2 is the name that appears in shared message bodies.
		String[] a = AppTestSupport.signIn(0), b = AppHost.user(1);
		// The room address is the ident followed by the muc subdomain of MyService.HOST; the peer
		// joins by the part before "@".
		String ident = "$1" + tag() + "_talk", room = ident + "@muc." + MyService.HOST;
		Intent open = new Intent(AppHost.app(), HashTagChat.class).putExtra(Constants.INTENT_KEY_GROUP_NAME, "talk")
				.putExtra(Constants.INTENT_KEY_GROUP_IDENT, ident).putExtra(Constants.INTENT_KEY_THREAD_ID, "1");
		ActivityController<HashTagChat> controller = Robolectric.buildActivity(HashTagChat.class, open).setup();
		HashTagChat chat = controller.get();
		// Pushing the activity makes AppHost.top() return this chat, since it was built directly
		// and not started by the app.
		AppHost.activities.push(chat);
		List<String> heard = new CopyOnWriteArrayList<String>();
		// The heard list is a CopyOnWriteArrayList because the room listener can add bodies from
		// another thread while the test polls it.
		MultiUserChat peer = GroupsTest.member(1, room.split("@")[0], heard);
		// The chat joins the room during setup; waiting for the user's nickname in the occupant
		// list makes sure the messages below reach the peer.
		assertTrue(AppHost.waitUntil(() -> inRoom(peer, a[0]), 20000));

		chat.messageEditText.setText("");
		chat.sendButtonImageView.performClick();
		// Sending empty text must add no row at all.
		assertEquals(0, chat.adapter.getCount());

		chat.messageEditText.setText("hello <*3.png*> room");
		chat.sendButtonImageView.performClick();
		assertTrue(AppHost.waitUntil(() -> heard.contains("hello <*3.png*> room"), 20000));
		// The sent row's status becomes "app" once the send completes; it is polled for up to 20
		// s.
		assertTrue(AppHost.waitUntil(() -> "app".equals(row(chat, "hello <*3.png*> room").getStatus()), 20000));

		peer.sendMessage("welcome");
		assertTrue(AppHost.waitUntil(() -> row(chat, "welcome") != null, 20000));
		assertTrue(row(chat, "welcome").getIdentifier());

		// Not open any more: the message comes as a notification that opens this chat.
		controller.pause();
		peer.sendMessage("are you there");
		NotificationManager nm = (NotificationManager) AppHost.app().getSystemService(Context.NOTIFICATION_SERVICE);
		// With the chat paused, the incoming message must post notification id 2, whose saved
		// intent reopens HashTagChat with this group ident.
		assertTrue(AppHost.waitUntil(() -> shadowOf(nm).getNotification(2) != null, 20000));
		Notification notification = shadowOf(nm).getNotification(2);
		Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(HashTagChat.class.getName(), intent.getComponent().getClassName());
		assertEquals(ident, intent.getStringExtra(Constants.INTENT_KEY_GROUP_IDENT));
		// Resuming puts the chat back in front, so later steps act on a shown activity.
		controller.resume();

		// Reporting the author of "welcome" stores his ident.
		int at = 0;
		while (!chat.adapter.getItem(at).getMessage().equals("welcome")) at++;
		// Kept locally because the steps below both build views from this adapter and add rows to
		// it.
		MyDiscussionHistoryAdapter adapter = chat.adapter;
		// Tapping the avatar of the received row opens a list dialog; the item at index 2 followed
		// by the positive button must store the author in report_contacts.
		adapter.getView(at, null, new LinearLayout(chat)).findViewById(R.id.dpImageView).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The author's full address must be stored exactly once; the query is repeated until that
		// holds or 20 s pass.
		assertTrue(AppHost.waitUntil(() -> {
			Cursor c = MainSQLiteOpenHelper.getInstance(chat).getReadableDatabase().query("report_contacts",
					new String[] { "ident" }, "ident=?", new String[] { b[0] + "@" + MyService.HOST }, null, null, null);
			int n = c.getCount();
			c.close();
			return n == 1;
		}, 20000));

		// Only the tapped audio row is disabled while its clip loads, not the row drawn last.
		String clip = "http://media.example/files/1-song.mp3";
		// Appends an incoming audio message whose body is the clip address, so getLastItemIndex
		// then points at it.
		adapter.add(new ChatMessage("77", b[2], clip, 0, true, "app", "audio", b[0]));
		View audio = adapter.getView(adapter.getLastItemIndex(), null, new LinearLayout(chat)).findViewById(R.id.innerAudioViewLayout);
		// A second view for the same position is built but never tapped; it shows whether tapping
		// one view changes another row view.
		View last = adapter.getView(adapter.getLastItemIndex(), null, new LinearLayout(chat)).findViewById(R.id.innerAudioViewLayout);
		failsThenPlays(audio, clip, adapter);
		// The untapped view must stay enabled after the tap on audio.
		assertTrue(last.isEnabled());
		peer.leave();
	}

	@Test
	public void theHashtagTabListsTrendingUpcomingAndMyDiscussions() throws Exception {
		String[] a = AppTestSupport.signIn(0), b = AppHost.user(1);
		String t = tag();
		// Trending counts the posts of each hashtag: seven make this one the first.
		for (int i = 0; i < 7; i++) post(b, "#" + t + " number " + i, null);
		HashTagFragment tab = hashtagTab();
		// trending is a toggle state, so the button is clicked only when the list is not already
		// trending.
		if (!tab.trending) tab.trendingButton.performClick();
		assertTrue(AppHost.waitUntil(() -> find(tab.chatListview, "#" + t) >= 0, 20000));
		// After a sync the stored hashtagsynctime lies ahead of the current time.
		assertTrue(AppHost.app().getSharedPreferences(Constants.PREFS_NAME, 0).getLong(Constants.hashtagsynctime, 0) > System.currentTimeMillis());

		// Upcoming hashtags from the schedule; subscribing reaches the stand-in.
		assertTrue(AppHost.waitUntil(() -> find(tab.upcomingListView, "#monsoon") >= 0, 20000));
		int monsoon = find(tab.upcomingListView, "#monsoon");
		// Subscribes through the row's icon; the poll below reads the upcoming list as user a and
		// waits for "#monsoon" to carry membership_status "true".
		tab.upcomingListView.getAdapter().getView(monsoon, null, tab.upcomingListView).findViewById(R.id.subscribeImageView).performClick();
		assertTrue(AppHost.waitUntil(() -> {
			// Any exception while polling counts as not yet, so the wait retries until its
			// timeout.
			try {
				JSONArray lst = api(a, true, "GetUpcomingHashTags").getJSONArray("lst");
				for (int i = 0; i < lst.length(); i++)
					if (lst.getJSONObject(i).has("#monsoon")) return lst.getJSONObject(i).getJSONObject("#monsoon").getString("membership_status").equals("true");
			} catch (Exception e) {
			}
			return false;
		}, 20000));

		tap(tab.chatListview, find(tab.chatListview, "#" + t));
		// Tapping the trending row opens the wall, with the hashtag as group name; left() then
		// returns to the tab.
		assertEquals("#" + t, opened(HashTagWallActivity.class).getIntent().getStringExtra(Constants.INTENT_KEY_GROUP_NAME));
		left(AppHost.top());

		// Search: an empty text is refused, a name opens its wall.
		tab.searchButton.performClick();
		tab.searchSubmitImageView.performClick();
		assertEquals("Please enter some name of hashtag to search!", ShadowToast.getTextOfLatestToast());
		tab.searchEditText.setText("found");
		// The search text has no "#", and the wall opens as "#found", so the prefix is added by
		// the screen.
		tab.searchSubmitImageView.performClick();
		HashTagWallActivity empty = opened(HashTagWallActivity.class);
		assertEquals("#found", empty.getIntent().getStringExtra(Constants.INTENT_KEY_GROUP_NAME));
		// This wall's new-post button must become visible.
		assertTrue(AppHost.waitUntil(() -> empty.findViewById(R.id.newHashTagButton).getVisibility() == View.VISIBLE, 20000));
		left(AppHost.top());

		// A message of a discussion, as MyService stores and announces it, is listed with its unread count.
		tab.discussionButton.performClick();
		// The same "$cr_<tag>_<n>" ident shape as the chat rooms; the second Inbox argument t is
		// what the list shows as "#" + t.
		String room = "$cr_" + t + "_9@muc." + MyService.HOST;
		HashtagDataSource hashtag = new HashtagDataSource(AppHost.app());
		hashtag.opendatabase();
		Inbox message = new Inbox(room, t, b[0] + "@" + MyService.HOST, b[2], b[0] + "@" + MyService.HOST, b[2], "hi", 1, 0, "app", 1);
		message.set_message_type("chat");
		hashtag.add_group_message(message);
		// Sends the action the tab listens for, so it reloads from the database with no service
		// involved.
		AppHost.app().sendBroadcast(new Intent("MyGCMDiscussionpMessageReceived"));
		assertTrue(AppHost.waitUntil(() -> find(tab.chatListview, "#" + t) >= 0, 5000));
		View mine = tab.chatListview.getAdapter().getView(find(tab.chatListview, "#" + t), null, tab.chatListview);
		// One stored message shows an unread count of "1".
		assertEquals("1", ((TextView) mine.findViewById(R.id.MessagesCount)).getText().toString());
		tap(tab.chatListview, find(tab.chatListview, "#" + t));
		// The chat opens with the room's ident only, without the "@" and service part.
		assertEquals("$cr_" + t + "_9", opened(HashTagChat.class).getIntent().getStringExtra(Constants.INTENT_KEY_GROUP_IDENT));
	}

	/** The tab hears new discussion messages while it is started, with one receiver after a restart and none once stopped. */
	@Test
	public void theTabsDiscussionReceiverFollowsItsStartAndStop() {
		AppTestSupport.signIn(0);
		ActivityController<ActivityTab> controller = Robolectric.buildActivity(ActivityTab.class).setup();
		AppHost.activities.push(controller.get());
		// Button03 shows the hashtag tab, whose fragment registers the receiver; settle gives the
		// fragment transaction time to finish.
		controller.get().findViewById(R.id.Button03).performClick();
		AppHost.settle(200);
		assertEquals(1, discussionReceivers());
		// A full stop-and-start cycle must leave exactly one registration, not two; stopping alone
		// must leave none.
		controller.pause().stop().restart().start().resume();
		assertEquals(1, discussionReceivers());
		controller.pause().stop();
		assertEquals(0, discussionReceivers());
	}

	private static int discussionReceivers() {
		int count = 0;
		// Counts registered receivers whose filter has the discussion action, skipping entries
		// with no receiver.
		for (org.robolectric.shadows.ShadowApplication.Wrapper w : shadowOf(AppHost.app()).getRegisteredReceivers())
			if (w.getBroadcastReceiver() != null && w.getIntentFilter().hasAction("MyGCMDiscussionpMessageReceived")) count++;
		return count;
	}

	@Test
	public void visitedRoomsAreLeftAndTheirMessagesCleared() throws Exception {
		String[] a = AppTestSupport.signIn(0), b = AppHost.user(1);
		String room = "$cr_" + tag() + "_1@muc." + MyService.HOST;
		MultiUserChat peer = GroupsTest.member(1, room.split("@")[0], new CopyOnWriteArrayList<String>());
		// With "join", hashtag_join makes the service's current connection enter the room.
		MyService.hashtag_join(room, "join");
		assertTrue(AppHost.waitUntil(() -> inRoom(peer, a[0]), 20000));
		// the network breaks and comes back: the room is joined on the new connection
		XMPPConnection before = MyService.get_connection_instance();
		// Dropping the network must make the peer see the user leave; restoring it must give a new
		// connection object, compared by identity with before.
		AppHost.network(false);
		assertTrue(AppHost.waitUntil(() -> !inRoom(peer, a[0]), 20000));
		AppHost.network(true);
		assertTrue(AppHost.waitUntil(() -> MyService.get_connection_instance() != null && MyService.get_connection_instance() != before, 30000));
		// The room is joined again on the new connection.
		MyService.hashtag_join(room, "join");
		assertTrue(AppHost.waitUntil(() -> inRoom(peer, a[0]), 20000));
		TempHashtagDataSource temp = new TempHashtagDataSource(AppHost.app());
		temp.opendatabase();
		Inbox seen = new Inbox(room, "x", b[0] + "@" + MyService.HOST, b[2], b[0], b[2], "hi", 1, 0, "app", 1);
		seen.set_message_type("chat");
		// A temp row marks the room as visited; clear_cache_and_temp_db_hashtag must leave the
		// room and empty this table.
		temp.add_group_message(seen);

		HashTagFragment.clear_cache_and_temp_db_hashtag(AppHost.app());

		assertTrue(AppHost.waitUntil(() -> !inRoom(peer, a[0]), 20000));
		Cursor c = temp.getListofAllPersonsLastMessage();
		assertEquals(0, c.getCount());
		c.close();
		peer.leave();
	}

	@Test
	public void aWaitingAudioIsSentToItsRoomAtSignIn() throws Exception {
		// User 0 is not signed in yet; the audio row and its file are stored first, and the
		// sign-in below must find and send them.
		String[] a = AppHost.user(0);
		String room = "$cr_" + tag() + "_3@muc." + MyService.HOST;
		List<String> heard = new CopyOnWriteArrayList<String>();
		MultiUserChat peer = GroupsTest.member(1, room.split("@")[0], heard);
		HashtagDataSource hashtag = new HashtagDataSource(AppHost.app());
		hashtag.opendatabase();
		// Empty text, type audio and status "wait" describe an audio waiting to be sent; its file
		// name is derived from the id returned by the insert.
		Inbox waiting = new Inbox(room, "x", a[0] + "@" + MyService.HOST, a[2], a[0] + "@" + MyService.HOST, a[2], "", 1, 1, "wait", 0);
		waiting.set_message_type("audio");
		String id = hashtag.add_group_message(waiting);
		File audio = new File(Environment.getExternalStorageDirectory(), "SMSAll/HASHTAG/SMSAll_Audio/Audio-" + id + ".mp3");
		audio.getParentFile().mkdirs();
		// The bytes are not real audio; only the file's presence at the expected path matters
		// here.
		Files.write(audio.toPath(), "ID3 not really music".getBytes("UTF-8"));

		AppTestSupport.signIn(0);
		// The peer must hear a body ending in this file's name.
		assertTrue(AppHost.waitUntil(() -> heard.stream().anyMatch(body -> body.endsWith("Audio-" + id + ".mp3")), 20000));
		peer.leave();
	}

	@Test
	public void aNewPostIsSharedWithTheTickedGroupAndOpensItsWall() throws Exception {
		String[] a = AppTestSupport.signIn(0), b = AppHost.user(1);
		String t = tag(), g = "g" + tag();
		// Creates a group with b as member through the API; its ident is a[0] + ":" + g, which
		// must appear in pGroup once the tab loads groups.
		api(a, false, "doCreateGroup", "group_name", g, "members", "[\"" + b[0] + "\"]");
		HashTagFragment tab = hashtagTab();
		assertTrue(AppHost.waitUntil(() -> loaded(a[0] + ":" + g), 20000));
		tab.newDiscussionButton.performClick();
		New_Hashtag_Activity compose = opened(New_Hashtag_Activity.class);
		ImageView confirm = (ImageView) compose.findViewById(R.id.confirmButton);
		confirm.performClick();
		// An empty topic is refused with Constants.enter_topic; a topic with no "#" is refused
		// with the toast checked next.
		assertEquals(Constants.enter_topic, ShadowToast.getTextOfLatestToast());
		compose.topicEditText.setText("no tag here");
		confirm.performClick();
		assertEquals("Please Enter a valid title with # in the message!", ShadowToast.getTextOfLatestToast());

		compose.topicEditText.setText("#" + t + " is new");
		ListView groups = (ListView) compose.findViewById(R.id.gridView1);
		// Taps the row at the group's index in pGroup, relying on the dialog list following
		// pGroup's order.
		for (int i = 0; i < HashTagFragment.pGroup.size(); i++)
			if (HashTagFragment.pGroup.get(i).getGroupIdent().equals(a[0] + ":" + g)) tap(groups, i);
		confirm.performClick();
		HashTagWallActivity wall = opened(HashTagWallActivity.class);
		assertEquals("#" + t, wall.getIntent().getStringExtra(Constants.INTENT_KEY_GROUP_NAME));
		ListView posts = (ListView) wall.findViewById(R.id.expandable_list);
		assertTrue(AppHost.waitUntil(() -> find(posts, "#" + t + " is new") >= 0, 20000));
		// The hash_friends_notified toast confirms the post was shared with the ticked group.
		assertEquals(Constants.hash_friends_notified, ShadowToast.getTextOfLatestToast());
		// The post's row has its time, for the chat and "My discussions".
		Cursor row = MainSQLiteOpenHelper.getInstance(wall).getReadableDatabase().query("hashtag", new String[] { "timestamp" },
				"message=?", new String[] { "#" + t + " is new" }, null, null, null);
		// The stored row's timestamp must be positive.
		assertTrue(row.moveToFirst() && row.getInt(0) > 0);
		row.close();
	}

	@Test
	public void theWallPagesSubscribesSharesAndOpensTheDiscussion() throws Exception {
		String[] a = AppHost.user(0), b = AppHost.user(1);
		String t = tag(), g = "g" + tag();
		// Six posts make the first page of five leave one for the next page, while postsTextView
		// shows the total of 6.
		for (int i = 1; i <= 6; i++) post(b, "#" + t + " post " + i, null);
		// The group exists before the sign-in, so the app is in its room.
		api(a, false, "doCreateGroup", "group_name", g, "members", "[\"" + b[0] + "\"]");
		AppTestSupport.signIn(0);
		List<String> groupHeard = new CopyOnWriteArrayList<String>();
		MultiUserChat member = GroupsTest.member(1, a[0] + ":" + g, groupHeard);
		assertTrue(AppHost.waitUntil(() -> inRoom(member, a[0]), 20000));

		ActivityController<HashTagWallActivity> shown = Robolectric.buildActivity(HashTagWallActivity.class,
				new Intent().putExtra(Constants.INTENT_KEY_GROUP_NAME, "#" + t)).setup();
		HashTagWallActivity wall = shown.get();
		AppHost.activities.push(wall);
		ListView posts = (ListView) wall.findViewById(R.id.expandable_list);
		assertTrue(AppHost.waitUntil(() -> posts.getAdapter() != null && posts.getAdapter().getCount() == 5, 20000));
		assertEquals("6", ((TextView) wall.findViewById(R.id.postsTextView)).getText().toString());
		// The first additems loads the sixth post; the second finds no more and sets listEnded.
		wall.additems();
		assertTrue(AppHost.waitUntil(() -> posts.getAdapter().getCount() == 6, 20000));
		wall.additems();
		assertTrue(AppHost.waitUntil(() -> wall.listEnded, 20000));
		// Shown again, the wall starts from its first page and can page on; offline, a later scroll asks again.
		shown.pause().resume();
		// Pause and resume reload from the first page, which clears listEnded.
		assertTrue(AppHost.waitUntil(() -> !wall.listEnded, 20000));
		AppHost.wifi(NetworkInfo.State.DISCONNECTED);
		wall.flag_loading = true;
		// Offline, additems with flag_loading set must clear flag_loading, so a later scroll can
		// ask again.
		wall.additems();
		AppHost.wifi(NetworkInfo.State.CONNECTED);
		assertFalse(wall.flag_loading);

		wall.findViewById(R.id.subscribeButton).performClick();
		// After confirming, user b must see a follower count of "1" through the history endpoint.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(AppHost.waitUntil(() -> wall.subscribed, 20000));
		assertEquals("1", api(b, true, "GetTrendingHashTagsHistory", "hashtag", t).getJSONObject("dictionary").getString("followers"));

		// Sharing a post: the wall loaded the groups for the share dialog.
		assertTrue(AppHost.waitUntil(() -> loaded(a[0] + ":" + g), 20000));
		// "post 6" is the newest post; its share icon opens a dialog listing pGroup.
		int first = find(posts, "#" + t + " post 6");
		posts.getAdapter().getView(first, null, posts).findViewById(R.id.shareImageView).performClick();
		android.app.Dialog share = ShadowDialog.getLatestDialog();
		ListView choice = (ListView) share.findViewById(R.id.gridView1);
		for (int i = 0; i < HashTagFragment.pGroup.size(); i++)
			if (HashTagFragment.pGroup.get(i).getGroupIdent().equals(a[0] + ":" + g)) tap(choice, i);
		share.findViewById(R.id.confirmButton).performClick();
		// The shared body is "via <author name> on #<tag>", a blank line, then the post text.
		assertTrue(AppHost.waitUntil(() -> groupHeard.contains("via " + b[2] + " on #" + t + "\n\n#" + t + " post 6"), 20000));
		// A post whose media block does not parse is shared as its text.
		((MainthreadHashTagMessage) posts.getAdapter().getItem(first)).setContent("#" + t + " post 6 **<oops>**");
		posts.getAdapter().getView(first, null, posts).findViewById(R.id.shareImageView).performClick();
		share = ShadowDialog.getLatestDialog();
		choice = (ListView) share.findViewById(R.id.gridView1);
		for (int i = 0; i < HashTagFragment.pGroup.size(); i++)
			if (HashTagFragment.pGroup.get(i).getGroupIdent().equals(a[0] + ":" + g)) tap(choice, i);
		share.findViewById(R.id.confirmButton).performClick();
		assertTrue(AppHost.waitUntil(() -> groupHeard.contains("via " + b[2] + " on #" + t + "\n\n#" + t + " post 6 **<oops>**"), 20000));

		posts.getAdapter().getView(first, null, posts).findViewById(R.id.list_item).performClick();
		HashTagChat chat = opened(HashTagChat.class);
		// Tapping the post itself opens HashTagChat with an ident starting "$cr_<tag>_".
		assertTrue(chat.getIntent().getStringExtra(Constants.INTENT_KEY_GROUP_IDENT).startsWith("$cr_" + t + "_"));
		member.leave();
	}

	@Test
	public void aLongPressOnAPostListsItsRepliesPageByPage() throws Exception {
		String[] a = AppTestSupport.signIn(0), b = AppHost.user(1);
		String t = tag();
		String id = post(b, "#" + t + " asks", null).getString("conversation_thread_id");
		// The answer's conversation_thread_id names the thread; user a adds twelve replies to it.
		for (int i = 1; i <= 12; i++) post(a, "reply " + i, id);
		HashTagWallActivity wall = Robolectric.buildActivity(HashTagWallActivity.class,
				new Intent().putExtra(Constants.INTENT_KEY_GROUP_NAME, "#" + t)).setup().get();
		AppHost.activities.push(wall);
		ListView posts = (ListView) wall.findViewById(R.id.expandable_list);
		// The wall lists only the top-level post, not the replies.
		assertTrue(AppHost.waitUntil(() -> posts.getChildCount() == 1, 20000));
		posts.getChildAt(0).findViewById(R.id.list_item).performLongClick();
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("12 more replies", menu.getListView().getAdapter().getItem(0).toString());
		shadowOf(menu).clickOnItem(0);

		ViewThreadActivity thread = opened(ViewThreadActivity.class);
		ListView replies = (ListView) thread.findViewById(R.id.threadListView);
		// The first page holds the post and ten replies, 11 rows; additems adds the last two, for
		// 13.
		assertTrue(AppHost.waitUntil(() -> replies.getAdapter() != null && replies.getAdapter().getCount() == 11, 20000));
		assertEquals(0, find(replies, "#" + t + " asks"));
		thread.additems();
		assertTrue(AppHost.waitUntil(() -> replies.getAdapter().getCount() == 13, 20000));
		assertTrue(find(replies, "reply 12") > 0);
		// A failed request (null) leaves both screens as they were, free to page again.
		wall.flag_loading = thread.flag_loading = true;
		// Calling each paging callback with null acts as a failed request; all flags must clear
		// and both lists keep their rows.
		wall.new GetTrendingHashTagHistoryCallback().onTaskComplete(null);
		wall.new GetTrendingHashTagHistoryNextCallback().onTaskComplete(null);
		thread.new GetThreadHistoryCallback().onTaskComplete(null);
		thread.new GetThreadHistoryNextCallback().onTaskComplete(null);
		assertFalse(wall.flag_loading || thread.flag_loading);
		assertEquals(1, posts.getAdapter().getCount());
		assertEquals(13, replies.getAdapter().getCount());
	}

	/** The media store of the device, holding one picked file. */
	public static class MediaStoreStandIn extends ContentProvider {
		/**
		 * Set by the test before the activity resolves the picked Uri.
		 */
		static String path;

		@Override
		public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
			// Every query, whatever the Uri, selection or order, returns a single row whose DATA
			// column holds path.
			MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.MediaColumns.DATA });
			cursor.addRow(new Object[] { path });
			return cursor;
		}

		/**
		 * The other provider operations do nothing; only query is used.
		 */
		@Override public boolean onCreate() { return true; }
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String selection, String[] args) { return 0; }
		@Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	@Test
	public void anAudioFileIsUploadedBeforeItsPostAndNotWhileOffline() throws Exception {
		AppTestSupport.signIn(0);
		String t = tag();
		File audio = File.createTempFile("song", ".mp3");
		Files.write(audio.toPath(), "ID3 not really music".getBytes("UTF-8"));
		MediaStoreStandIn.path = audio.getPath();
		Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");
		Intent picked = new Intent().setData(Uri.parse("content://media/external/audio/media/1"));
		// The camera's output row outlives a recreation while the camera app is open.
		ActivityController<New_Hashtag_Activity> controller = Robolectric.buildActivity(New_Hashtag_Activity.class).setup();
		Uri photo = Uri.parse("content://media/external/images/media/9");
		// Set before recreate; the assertion after it shows the field comes back on the new
		// instance.
		controller.get().mCapturedImageURI = photo;
		New_Hashtag_Activity compose = controller.recreate().get();
		assertEquals(photo, compose.mCapturedImageURI);
		AppHost.activities.push(compose);

		AppHost.wifi(NetworkInfo.State.DISCONNECTED);
		// Request code 2 with a picked audio Uri must not start an upload while wifi is
		// disconnected.
		compose.onActivityResult(2, Activity.RESULT_OK, picked);
		assertFalse(compose.uploadingcheck);
		AppHost.wifi(NetworkInfo.State.CONNECTED);

		// Online, the same result starts the upload that sets uploadInfo.
		compose.onActivityResult(2, Activity.RESULT_OK, picked);
		// A tap before the file can play leaves no broken player behind.
		compose.findViewById(R.id.innerAudioViewLayout).performClick();
		assertTrue(AppHost.waitUntil(() -> compose.uploadInfo != null, 20000));
		assertEquals("audio", compose.uploadInfo.getString("type"));
		// Played, then discarded with the cross: the player's tick stops with the player.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(compose.getfilepath("audio", compose.uploadInfo.getString("col_id"))),
				new ShadowMediaPlayer.MediaInfo(60000, 0));
		compose.findViewById(R.id.innerAudioViewLayout).performClick();
		assertTrue(compose.mp.isPlaying());
		compose.findViewById(R.id.cross_button).performClick();
		// Idling 100 ms after the cross runs any pending callbacks, which must not touch the
		// released player.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		// Discarded while still uploading: its late answer attaches nothing.
		compose.onActivityResult(2, Activity.RESULT_OK, picked);
		compose.findViewById(R.id.cross_button).performClick();
		// A cross tapped during the upload means uploadInfo must stay null for the whole 3 s wait.
		assertFalse(AppHost.waitUntil(() -> compose.uploadInfo != null, 3000));
		assertFalse(compose.uploadingcheck);
		compose.onActivityResult(2, Activity.RESULT_OK, picked);
		// A third pick uploads normally, and its uploadInfo feeds the post.
		assertTrue(AppHost.waitUntil(() -> compose.uploadInfo != null, 20000));
		compose.topicEditText.setText("#" + t + " listen");
		compose.findViewById(R.id.confirmButton).performClick();
		ListView posts = (ListView) opened(HashTagWallActivity.class).findViewById(R.id.expandable_list);
		assertTrue(AppHost.waitUntil(() -> find(posts, "#" + t + " listen") >= 0, 20000));
		View row = posts.getAdapter().getView(find(posts, "#" + t + " listen"), null, posts);
		assertEquals(View.VISIBLE, row.findViewById(R.id.innerAudioViewLayout).getVisibility());
		// The posted row shows the audio layout and plays the clip from the uploaded path.
		failsThenPlays(row.findViewById(R.id.innerAudioViewLayout), compose.uploadInfo.getString("path"), posts.getAdapter());
	}

	@Test
	public void aFileFromTheRoomsModeratorIsKeptAsVisitedAndStillShown() throws Exception {
		String[] a = AppTestSupport.signIn(0), b = AppHost.user(1);
		String ident = "$cr_" + tag() + "_2", room = ident + "@muc." + MyService.HOST;
		MultiUserChat owner = GroupsTest.member(1, room.split("@")[0], new CopyOnWriteArrayList<String>());
		HashTagChat chat = Robolectric.buildActivity(HashTagChat.class, new Intent().putExtra(Constants.INTENT_KEY_GROUP_NAME, "x")
				.putExtra(Constants.INTENT_KEY_GROUP_IDENT, ident)).setup().get();
		AppHost.activities.push(chat);
		assertTrue(AppHost.waitUntil(() -> inRoom(owner, a[0]), 20000));
		Message file = owner.createMessage();
		file.setBody("http://media.example/files/1-song.mp3");
		// The "file" property marks the body as an audio file sent by the room's owner.
		file.setProperty("file", "audio");
		owner.sendMessage(file);

		// Only a participant's files go to the hashtag table; the room's creator is its moderator.
		assertTrue(AppHost.waitUntil(() -> row(chat, "http://media.example/files/1-song.mp3") != null, 20000));
		// The file is shown in the chat with type audio.
		assertEquals("audio", row(chat, "http://media.example/files/1-song.mp3").get_message_type());
		TempHashtagDataSource temp = new TempHashtagDataSource(AppHost.app());
		temp.opendatabase();
		Cursor kept = temp.getListofAllPersonsLastMessage();
		boolean visited = false;
		// Scans the temp table for a row whose ident is the room's full address, proving the room
		// was recorded as visited.
		for (kept.moveToFirst(); !kept.isAfterLast(); kept.moveToNext()) visited |= room.equals(kept.getString(kept.getColumnIndex("ident")));
		kept.close();
		assertTrue(visited);
		owner.leave();
	}
}
