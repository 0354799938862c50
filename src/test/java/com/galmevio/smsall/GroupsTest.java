package com.galmevio.smsall;

import static com.galmevio.smsall.AppTestSupport.api;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import Adapters.GroupChatActivityAdapter;
import Classes.ChatMessage;
import Classes.PersonalGroup;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.util.Base64;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.galmevio.smsall.stubs.PhoneBookProvider;
import com.galmevio.smsall.util.MyService;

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

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The groups tab, a new group, the group chat, its members, leaving and deleting (issue 4). */
@RunWith(RobolectricTestRunner.class)
public class GroupsTest {

	/** Creates a group at the stand-in and returns its ident ("owner:name"). */
	static String group(String[] owner, String name, String[]... members) throws Exception {
		// Builds a JSON array of the members' idents and posts it as a string. If the reply has no
		// group_ident, the ident is built as owner:name; for example owner u0 and name gabc give
		// u0:gabc.
		JSONArray idents = new JSONArray();
		for (String[] m : members) idents.put(m[0]);
		return api(owner, false, "doCreateGroup", "group_name", name, "members", idents.toString())
				.optString("group_ident", owner[0] + ":" + name);
	}

	static List<String> groupsOf(String[] user) throws Exception {
		List<String> names = new ArrayList<String>();
		JSONArray list = api(user, true, "doGetALLPeronalGroups").getJSONArray("lst");
		for (int i = 0; i < list.length(); i++) names.add(list.getJSONObject(i).getString("group_ident"));
		return names;
	}

	static List<String> membersOf(String[] user, String group) throws Exception {
		List<String> idents = new ArrayList<String>();
		JSONArray list = api(user, true, "doGetGroupMembers", "group_ident", group).getJSONArray("lst");
		for (int i = 0; i < list.length(); i++) idents.add(list.getJSONObject(i).getString("ident").split("@")[0]);
		return idents;
	}

	static String name() {
		// Uses nanoTime in base 36, which gives a short name with no spaces that differs on each
		// call. The server accepts such a name, and the name also works as a search prefix because
		// it always starts with g.
		return "g" + Long.toString(System.nanoTime(), 36);
	}

	static String room(String group) {
		// Turns a group ident into a room address on the muc service of MyService.HOST, the form
		// GroupChatActivity.rooms and the chat extras use.
		return group + "@muc." + MyService.HOST;
	}

	/** Opens the chat of a group as GroupFragment does. */
	static GroupChatActivity open(String group, String name, String[] owner, boolean isOwner) {
		return opening(group, name, owner, isOwner).get();
	}

	static ActivityController<GroupChatActivity> opening(String group, String name, String[] owner, boolean isOwner) {
		Intent i = new Intent(AppHost.app(), GroupChatActivity.class);
		i.putExtra(Constants.INTENT_KEY_GROUP_NAME, name);
		i.putExtra(Constants.INTENT_KEY_GROUP_IDENT, room(group));
		i.putExtra(Constants.INTENT_KEY_OWNER_NAME, owner[2]);
		i.putExtra(Constants.INTENT_KEY_OWNER_IDENT, owner[0] + "@" + MyService.HOST);
		i.putExtra(Constants.INTENT_KEY_GROUP_OWNER_STATUS, isOwner);
		// setup() takes the activity through create, start and resume. The activity is then put on
		// AppHost.activities like a screen the app opened itself.
		ActivityController<GroupChatActivity> chat = Robolectric.buildActivity(GroupChatActivity.class, i).setup();
		AppHost.activities.push(chat.get());
		return chat;
	}

	/** The groups tab of the launcher, once its list is loaded. */
	static GroupFragment groupsTab() {
		Activity tabs = AppHost.launch();
		tabs.findViewById(R.id.Button02).performClick();
		// The fragment is swapped in after the click, so the test polls the fragment manager until
		// the groups fragment sits in the main container.
		assertTrue(AppHost.waitUntil(() -> ((android.support.v4.app.FragmentActivity) tabs).getSupportFragmentManager()
				.findFragmentById(R.id.main) instanceof GroupFragment, 5000));
		return (GroupFragment) ((android.support.v4.app.FragmentActivity) tabs).getSupportFragmentManager()
				.findFragmentById(R.id.main);
	}

	static boolean lists(ListView list, String groupName) {
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			// Matches by substring, so a displayed name that holds extra text around the group
			// name still counts. A null adapter means no match.
			if (((PersonalGroup) adapter.getItem(i)).getGroupName().contains(groupName)) return true;
		}
		return false;
	}

	/** A second user in the room, as a plain Smack client. */
	static MultiUserChat member(int index, String group, List<String> received) throws Exception {
		String[] user = AppHost.user(index);
		// Each call opens a new ChatPeer connection and joins the room with the user's ident as
		// nickname. The listener records only bodies, so presence and event packets are skipped.
		MultiUserChat muc = new MultiUserChat(new ChatPeer(index).connection, room(group));
		muc.join(user[0]);
		muc.addMessageListener(packet -> {
			if (((Message) packet).getBody() != null) received.add(((Message) packet).getBody());
		});
		return muc;
	}

	static boolean shows(GroupChatActivity chat, String text, boolean fromOthers, String status) {
		GroupChatActivityAdapter adapter = (GroupChatActivityAdapter) chat.listview.getAdapter();
		for (ChatMessage m : adapter.getChatMessageArrayList()) {
			// The identifier flag marks a row as coming from others. A null status matches any
			// status.
			if (m.getMessage().equals(text) && m.getIdentifier() == fromOthers
					&& (status == null || status.equals(m.getStatus()))) return true;
		}
		return false;
	}

	@Test
	public void groupsTabListsTheServersGroupsSearchesAndReadsTheCache() throws Exception {
		String[] a = AppTestSupport.signIn(0), b = AppHost.user(1);
		String alpha = name(), beta = name();
		group(a, alpha, b);
		group(b, beta, a);
		GroupFragment groups = groupsTab();
		assertTrue(AppHost.waitUntil(() -> lists(groups.groupListView, alpha) && lists(groups.groupListView, beta), 20000));
		// The default is true, so this holds only if the key was written as false once the list
		// had loaded.
		assertFalse(AppHost.app().getSharedPreferences(Constants.PREFS_NAME, 0).getBoolean("GroupSyncStatus", true));

		groups.searchButton.performClick();
		groups.searchEditText.setText(beta);
		assertTrue(AppHost.waitUntil(() -> groups.groupListView.getAdapter().getCount() == 1
				&& lists(groups.groupListView, beta), 5000));

		// The next start reads the list back through CacheAccess.
		GroupFragment again = groupsTab();
		assertTrue(AppHost.waitUntil(() -> lists(again.groupListView, alpha), 10000));

		Robolectric.buildContentProvider(PhoneBookProvider.class).create(ContactsContract.AUTHORITY);
		Activity compose = Robolectric.buildActivity(Compose_Activity_lowerapi.class).setup().get();
		AppHost.activities.push(compose);
		compose.findViewById(R.id.smsAllButton).performClick();
		assertTrue(AppHost.waitUntil(() -> lists((ListView) compose.findViewById(R.id.groupListView), beta), 10000));
	}

	@Test
	public void aUserWithoutGroupsSeesTheNoGroupMessage() throws Exception {
		String[] c = AppTestSupport.signIn(2);
		JSONArray list = api(c, true, "doGetALLPeronalGroups").getJSONArray("lst");
		for (int i = 0; i < list.length(); i++) {
			JSONObject g = list.getJSONObject(i);
			// Deletes the groups this user created and leaves all the others. The user then
			// belongs to no group, and the tab must show its empty message.
			if (g.getString("creator_ident").equals(c[0])) api(c, false, "doDeleteGroup", "group_name", g.getString("group_name"));
			else api(c, false, "doLeaveGroup", "owner_ident", g.getString("creator_ident"), "group_name", g.getString("group_name"));
		}
		GroupFragment groups = groupsTab();
		assertTrue(AppHost.waitUntil(() -> groups.emptymessagetext.getVisibility() == View.VISIBLE, 20000));
	}

	@Test
	public void composeSelectionCreatesTheGroupAndOpensItsRoom() throws Exception {
		String[] a = AppTestSupport.signIn(0), b = AppHost.user(1);
		String name = name();
		Intent i = new Intent(AppHost.app(), GroupChatActivity.class);
		i.putExtra(Constants.INTENT_KEY_MULTIPLE_CONTACTS_LIST,
				new JSONArray().put(new JSONObject().put("name", b[2]).put("ident", b[0] + "@" + MyService.HOST)).toString());
		GroupChatActivity chat = Robolectric.buildActivity(GroupChatActivity.class, i).setup().get();
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The selection passed in the intent holds one user, so the dialog lists exactly one.
		assertEquals(1, ((ListView) dialog.findViewById(R.id.listOfUsers)).getCount());
		// A room name takes no spaces: such a name is refused before anything is sent.
		((EditText) dialog.findViewById(R.id.groupNameEditText)).setText("two words");
		dialog.findViewById(R.id.creategroup).performClick();
		// A name with a space leaves the dialog open, so nothing was created.
		assertTrue(dialog.isShowing());
		((EditText) dialog.findViewById(R.id.groupNameEditText)).setText(name);
		dialog.findViewById(R.id.creategroup).performClick();

		// Keys in GroupChatActivity.rooms are lowercase, so the lookup lowercases the ident. A
		// non-empty ident alone is not enough, because the room must also be joined.
		assertTrue(AppHost.waitUntil(() -> chat.groupIdent.length() > 0
				&& GroupChatActivity.rooms.containsKey(chat.groupIdent.toLowerCase()), 20000));
		assertEquals(name, chat.groupNameTextView.getText().toString());
		assertTrue(chat.ownerStatus);
		// The part before the "@" is the server's group ident, the same form that groupsOf and
		// membersOf use.
		String group = chat.groupIdent.split("@")[0];
		assertTrue(groupsOf(b).contains(group));
		assertTrue(membersOf(a, group).contains(b[0]));
	}

	@Test
	public void groupChatSendsReceivesAndNotifies() throws Exception {
		String[] a = AppTestSupport.signIn(0), b = AppHost.user(1);
		String name = name(), group = group(a, name, b);
		List<String> atB = new ArrayList<String>();
		MultiUserChat bRoom = member(1, group, atB);
		ActivityController<GroupChatActivity> screen = opening(group, name, a, true);
		GroupChatActivity chat = screen.get();
		assertTrue(AppHost.waitUntil(() -> GroupChatActivity.rooms.containsKey(room(group).toLowerCase()), 20000));

		chat.chatMessageEditText.setText("hi <*3.png*>");
		chat.sendMessageButtonImageView.performClick();
		assertTrue(AppHost.waitUntil(() -> atB.contains("hi <*3.png*>"), 20000));
		// The room's echo marks the row delivered.
		assertTrue(AppHost.waitUntil(() -> shows(chat, "hi <*3.png*>", false, "app"), 20000));

		// b is no contact: the open chat shows his name once the server has told it.
		MyService.Rosters_map.clear();
		// Clears both roster maps and user 1's unknown_contacts row, so the sender's name cannot
		// come from local data.
		MyService.Rosters_Contacts.clear();
		DataBase.MainSQLiteOpenHelper.getInstance(chat).getWritableDatabase().delete("unknown_contacts", "ident=?", new String[] { b[0] });
		bRoom.sendMessage("hello from b");
		assertTrue(AppHost.waitUntil(() -> shows(chat, "hello from b", true, null), 20000));
		// The row can appear before the name is known, so the name is polled on its own.
		assertTrue(AppHost.waitUntil(() -> ((GroupChatActivityAdapter) chat.listview.getAdapter()).getChatMessageArrayList()
				.stream().anyMatch(m -> m.getMessage().equals("hello from b") && b[2].equals(m.getFrom())), 20000));

		// With the chat closed, a message becomes a notification that opens this group.
		screen.pause().stop();
		AppHost.activities.remove(chat);
		DataBase.UnreadGroupsDataSource db = new DataBase.UnreadGroupsDataSource(AppHost.app());
		db.opendatabase();
		android.database.Cursor unread = db.getUnreadChatMessages();
		while (unread.moveToNext()) assertFalse("read in the open chat", room(group).equals(unread.getString(1)));
		unread.close();
		bRoom.sendMessage("later");
		NotificationManager nm = (NotificationManager) AppHost.app().getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification id is the room address's hashCode, which is how the test finds the
		// notification for this group.
		assertTrue(AppHost.waitUntil(() -> shadowOf(nm).getNotification(room(group).hashCode()) != null, 20000));
		Intent opens = shadowOf(shadowOf(nm).getNotification(room(group).hashCode()).contentIntent).getSavedIntent();
		assertEquals(GroupChatActivity.class.getName(), opens.getComponent().getClassName());

		// The history comes back from personal_groups.
		GroupChatActivity reopened = open(group, name, a, true);
		// The reopened screen loads both directions of the conversation from the database, each
		// with the flag and status it had while live.
		assertTrue(shows(reopened, "later", true, null) && shows(reopened, "hi <*3.png*>", false, "app"));
	}

	@Test
	public void mediaRowsOpenTheirViewersAndASharedVideoFindsItsFile() throws Exception {
		String[] a = AppTestSupport.signIn(0);
		String name = name(), group = group(a, name, AppHost.user(1));
		MultiUserChat bRoom = member(1, group, new ArrayList<String>());
		GroupChatActivity chat = open(group, name, a, true);
		assertTrue(AppHost.waitUntil(() -> GroupChatActivity.rooms.containsKey(room(group).toLowerCase()), 20000));

		ByteArrayOutputStream thumb = new ByteArrayOutputStream();
		// A 4x4 bitmap compressed as JPEG and base64-encoded gives a small valid thumbnail. The
		// file property marks the packet as an image, and the row's message is the path from the
		// body.
		Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 50, thumb);
		Message image = bRoom.createMessage();
		image.setBody(new JSONObject().put("path", "http://api.chat.example:8088/files/p.jpg")
				.put("thumb", Base64.encodeToString(thumb.toByteArray(), Base64.DEFAULT)).toString());
		image.setProperty("file", "image");
		bRoom.sendMessage(image);
		assertTrue(AppHost.waitUntil(() -> shows(chat, "http://api.chat.example:8088/files/p.jpg", true, null), 20000));
		row(chat, "http://api.chat.example:8088/files/p.jpg").findViewById(R.id.innerImageViewLayout).performClick();
		// The viewer is started from the application context, so the started intent is read from
		// the application's shadow.
		Intent viewer = shadowOf(AppHost.app()).getNextStartedActivity();
		assertEquals(ImageViewer.class.getName(), viewer.getComponent().getClassName());
		assertEquals("group_chat", viewer.getStringExtra("from"));

		// A shared copy of a video holds the id of the row whose file it shows.
		DataBase.UnreadGroupsDataSource db = new DataBase.UnreadGroupsDataSource(AppHost.app());
		db.opendatabase();
		DataBase.Inbox video = new DataBase.Inbox(room(group), name, a[0] + "@chat.example", a[2], a[0], a[2], "", 1, 1, "app", 0);
		video.set_message_type("video");
		// The stored row's id comes back from add_group_message, and the video file is named after
		// it. For an id of 7 the file would end in Video-7.3gp.
		String first = db.add_group_message(video);
		File file = new File(GroupChatActivityAdapter.root + "/SMSAll/GROUP/SMSAll_Video/Video-" + first + ".3gp");
		file.getParentFile().mkdirs();
		file.createNewFile();
		// The copy's message text is the first row's id. row(chat, first) therefore finds the
		// copy, and clicking it must open the first row's file.
		DataBase.Inbox copy = new DataBase.Inbox(room(group), name, a[0] + "@chat.example", a[2], a[0], a[2], first, 2, 1, "app", 0);
		copy.set_message_type("video");
		db.add_group_message(copy);
		// Reloads the chat so both rows written directly to the database reach the adapter.
		chat.loadChatMessages();
		row(chat, first).findViewById(R.id.innerVideoViewLayout).performClick();
		assertEquals(file.getPath(), shadowOf(AppHost.app()).getNextStartedActivity().getData().getPath());
	}

	static View row(GroupChatActivity chat, String message) {
		// Builds a fresh view from the adapter rather than taking a child of the list, so rows
		// outside the visible part work too. If no row matches, an AssertionError fails the test.
		GroupChatActivityAdapter adapter = (GroupChatActivityAdapter) chat.listview.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			if (adapter.getItem(i).getMessage().equals(message)) return adapter.getView(i, null, chat.listview);
		}
		throw new AssertionError("no row " + message);
	}

	@Test
	public void theGroupsTabPutsTheUserInHisRooms() throws Exception {
		String[] a = AppTestSupport.signIn(0), b = AppHost.user(1);
		// User 1 owns this group and user 0 is only a member. Opening just the groups tab must
		// join user 0 to the room, so user 1's message is stored once without any chat screen
		// open.
		String name = name(), group = group(b, name, a);
		MultiUserChat bRoom = member(1, group, new ArrayList<String>());
		groupsTab();
		assertTrue(AppHost.waitUntil(() -> GroupChatActivity.rooms.containsKey(room(group).toLowerCase()), 20000));
		bRoom.sendMessage("to the inbox");
		DataBase.UnreadGroupsDataSource db = new DataBase.UnreadGroupsDataSource(AppHost.app());
		db.opendatabase();
		assertTrue(AppHost.waitUntil(() -> db.getListofAllMessage(room(group)).getCount() == 1, 20000));
	}

	@Test
	public void theOwnerSeesAndRemovesMembersAMemberOnlySeesThem() throws Exception {
		String[] a = AppTestSupport.signIn(0), b = AppHost.user(1), c = AppHost.user(2);
		String name = name(), group = group(a, name, b, c);
		GroupChatActivity chat = open(group, name, a, true);

		chat.menuButtonImageView.performClick();
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		// The owner's menu has three items. Item 1 lists the members and item 2 opens the removal
		// dialog, whose confirm button shows only once its list has loaded.
		assertEquals(3, menu.getListView().getCount());
		shadowOf(menu).clickOnItem(1); // Members
		assertTrue(AppHost.waitUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.listView1) != null
				&& ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listView1)).getCount() >= 2, 10000));
		ShadowDialog.getLatestDialog().dismiss();

		chat.menuButtonImageView.performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2); // Remove Members
		assertTrue(AppHost.waitUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.confirmButton) != null
				&& ShadowDialog.getLatestDialog().findViewById(R.id.confirmButton).getVisibility() == View.VISIBLE, 10000));
		Dialog remove = ShadowDialog.getLatestDialog();
		ListView list = (ListView) remove.findViewById(R.id.listView1);
		// Finds user 1's row by displayed full name and marks it with its cross before confirming,
		// so only that member is removed.
		for (int i = 0; i < list.getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			if (((TextView) row.findViewById(R.id.nameTextView)).getText().toString().equals(b[2])) {
				row.findViewById(R.id.crossButton).performClick();
				break;
			}
		}
		remove.findViewById(R.id.confirmButton).performClick();
		assertTrue(AppHost.waitUntil(() -> {
			// A failed request counts as not yet done, and the server lists are polled until user
			// 1 is gone and user 2 remains.
			try { return !membersOf(a, group).contains(b[0]) && membersOf(a, group).contains(c[0]); }
			catch (Exception e) { return false; }
		}, 10000));

		// A group owned by user 1 opened with owner status false must show a menu of two items.
		GroupChatActivity asMember = open(group(b, name(), a), "x", b, false);
		asMember.menuButtonImageView.performClick();
		assertEquals(2, ShadowAlertDialog.getLatestAlertDialog().getListView().getCount());
	}

	@Test
	public void theOwnerDeletesAndAMemberLeavesFromTheListMenu() throws Exception {
		String[] a = AppTestSupport.signIn(0), b = AppHost.user(1);
		String mine = name(), theirs = name();
		String mineIdent = group(a, mine, b), theirsIdent = group(b, theirs, a);
		// One connection joins user 1 to both rooms, so the messages sent after the delete and the
		// leave can show whether user 0 still hears them.
		ChatPeer bPeer = new ChatPeer(1);
		List<MultiUserChat> bRooms = new ArrayList<MultiUserChat>();
		for (String group : Arrays.asList(mineIdent, theirsIdent)) {
			bRooms.add(new MultiUserChat(bPeer.connection, room(group)));
			bRooms.get(bRooms.size() - 1).join(b[0]);
		}
		GroupFragment groups = groupsTab();
		assertTrue(AppHost.waitUntil(() -> lists(groups.groupListView, mine) && lists(groups.groupListView, theirs), 20000));
		assertTrue(AppHost.waitUntil(() -> GroupChatActivity.rooms.containsKey(room(mineIdent).toLowerCase())
				&& GroupChatActivity.rooms.containsKey(room(theirsIdent).toLowerCase()), 20000));

		assertEquals("Delete", choose(groups, mine));
		assertTrue(AppHost.waitUntil(() -> !lists(groups.groupListView, mine), 20000));
		assertEquals("Leave", choose(groups, theirs));
		assertTrue(AppHost.waitUntil(() -> !lists(groups.groupListView, theirs), 20000));
		assertFalse(groupsOf(a).contains(mineIdent) || groupsOf(a).contains(theirsIdent) || groupsOf(b).contains(mineIdent));
		// Their rooms are left: what b still says there reaches a no more.
		for (MultiUserChat room : bRooms) room.sendMessage("after");
		// Gives the rooms 2000 ms to deliver. No row may be stored for either room afterwards.
		AppHost.settle(2000);
		DataBase.UnreadGroupsDataSource db = new DataBase.UnreadGroupsDataSource(AppHost.app());
		db.opendatabase();
		assertEquals(0, db.getListofAllMessage(room(mineIdent)).getCount() + db.getListofAllMessage(room(theirsIdent)).getCount());

		// Only the last list's adapter filters: a search after the reloads brings back no stale group.
		groups.searchButton.performClick();
		// Every generated name starts with g, so a leftover group still held by an adapter would
		// match this search.
		groups.searchEditText.setText("g");
		AppHost.settle(500);
		assertFalse(lists(groups.groupListView, mine) || lists(groups.groupListView, theirs));
	}

	/** Long-presses the row of the group, takes the one menu item and says Yes; returns its title. */
	static String choose(GroupFragment groups, String groupName) {
		ListView list = groups.groupListView;
		// Takes the last matching row.
		int position = -1;
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (((PersonalGroup) list.getAdapter().getItem(i)).getGroupName().contains(groupName)) position = i;
		}
		list.setSelection(position);
		AppHost.settle(200);
		// Only visible rows are children of the ListView, so the index is offset by the first
		// visible position after scrolling. The settle calls let the UI handle each step before
		// the next one.
		View row = list.getChildAt(position - list.getFirstVisiblePosition());
		assertNotNull(row);
		list.showContextMenuForChild(row);
		AppHost.settle(200);
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		// The first item's title tells the tests which action was taken: Delete for the owner's
		// group and Leave for a member's. The positive button then confirms it.
		String title = menu.getListView().getAdapter().getItem(0).toString();
		shadowOf(menu).clickOnItem(0);
		AppHost.settle(200);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		return title;
	}
}
