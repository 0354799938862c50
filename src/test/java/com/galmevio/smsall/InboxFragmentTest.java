/*
 * Exercises the inbox tab's conversation list and the One2One message store under Robolectric. The
 * first test stores one group conversation stamped an hour ahead and has a chat peer send two
 * messages. It waits until the peer's row shows the later text, then checks order, unread badges,
 * search filtering and what a row tap or the compose button opens. The second test uses the data
 * source directly: it stores two messages for a fresh user, checks the last-message and name
 * lookups, and runs the upgrade step once. The peer sits in a field so the @After hook closes its
 * connection even after a failed assertion.
 */
package com.galmevio.smsall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.database.Cursor;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import DataBase.Inbox;
import DataBase.One2OneDataSource;
import DataBase.One2OneMetaData;
import DataBase.One2OneSQLiteOpenHelper;
import DataBase.UnreadGroupsDataSource;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 1 of the messages issue: the messages tab of the launcher. */
@RunWith(RobolectricTestRunner.class)
public class InboxFragmentTest {

	/**
	 * Only the first test sets this; it stays null in the second, so closePeer must check for
	 * null.
	 */
	private ChatPeer peer;

	@After
	public void closePeer() {
		if (peer != null) {
			peer.close();
		}
	}

	/**
	 * The id must belong to a TextView in the row, or the cast fails.
	 */
	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/** The position of the conversation with this user or group, -1 if it is not listed. */
	private static int position(ListView list, String ident) {
		// The adapter is checked on every pass, so the helper can be polled before the fragment
		// has set one; until then it returns -1.
		for (int n = 0; list.getAdapter() != null && n < list.getAdapter().getCount(); n++) {
			Inbox row = (Inbox) list.getAdapter().getItem(n);
			// A row with a group id is matched only by that id, and any other row by its user id.
			if (ident.equals(row.get_group_id() != null ? row.get_group_id() : row.getUserId())) {
				return n;
			}
		}
		return -1;
	}

	@Test
	public void listsConversationsNewestFirstWithUnreadCountsAndOpensThem() throws Exception {
		String[] me = AppTestSupport.signIn(3);
		peer = new ChatPeer(2);
		// Seconds since the epoch. They make the room name unique per run, and the group message
		// is stamped now + 3600 so it sorts above the peer's messages that arrive now.
		int now = (int) (System.currentTimeMillis() / 1000);
		UnreadGroupsDataSource groups = new UnreadGroupsDataSource(AppHost.app());
		groups.opendatabase();
		String room = me[0] + ":inboxteam" + now + "@muc.chat.example";
		groups.add_group_message(new Inbox(room, "inboxteam" + now, peer.jid(), peer.user[2], peer.jid(),
				peer.user[2], "see you at nine", now + 3600, 0, "app", 1, "chat"));

		Activity tabs = AppHost.launch();
		ListView list = (ListView) tabs.findViewById(R.id.inbox_list);
		String myJid = me[0] + "@chat.example";
		peer.send(myJid, "first of two", null);
		peer.send(myJid, "second of two", null);
		// Polls for up to 20 s until the peer's row exists and shows "second of two", so the row
		// carries the newest message of its conversation.
		assertTrue(AppHost.waitUntil(() -> position(list, peer.jid()) >= 0 && text(list.getAdapter()
				.getView(position(list, peer.jid()), null, list), R.id.message).equals("second of two"), 20000));

		// The group message is an hour in the future, so newest-first puts it at position 0.
		assertEquals("newest first", 0, position(list, room));
		View group = list.getAdapter().getView(0, null, list);
		assertEquals("+inboxteam" + now, text(group, R.id.name));
		assertEquals("1", text(group, R.id.MessagesCount));
		View one2one = list.getAdapter().getView(position(list, peer.jid()), null, list);
		assertEquals(View.VISIBLE, one2one.findViewById(R.id.MessagesCount).getVisibility());
		String unread = text(one2one, R.id.MessagesCount);
		// The check allows more than two, so unread messages already stored for this peer do not
		// fail it.
		assertTrue(Integer.parseInt(unread) >= 2);

		((EditText) tabs.findViewById(R.id.searchEditText)).setText("second of");
		// The search text matches only the peer's latest message, so one row is left; polled
		// because the list need not update at once.
		assertTrue(AppHost.waitUntil(() -> list.getAdapter().getCount() == 1, 5000));
		View found = list.getAdapter().getView(0, null, list);
		assertEquals("second of two", text(found, R.id.message));
		// Filtering must not change the row's unread badge.
		assertEquals(unread, text(found, R.id.MessagesCount));

		list.performItemClick(found, 0, 0);
		assertTrue(AppHost.waitUntil(() -> AppHost.top() instanceof SingleChatActivity, 10000));
		// The chat opened by the tap is keyed by the peer's JID in this extra.
		assertEquals(peer.jid(), AppHost.top().getIntent().getStringExtra(Constants.INTENT_KEY_USER_ROASTER_IDENT));

		tabs.findViewById(R.id.composeButton).performClick();
		assertTrue(AppHost.waitUntil(() -> AppHost.top() instanceof Compose_Activity_lowerapi, 10000));
	}

	@Test
	public void theStoreGivesEachConversationItsNewestMessageAndSurvivesAnUpgrade() {
		One2OneDataSource one2one = new One2OneDataSource(AppHost.app());
		one2one.opendatabase();
		// nanoTime makes the user unique, so rows from earlier runs cannot change the last message
		// found for it.
		String user = "late" + System.nanoTime() + "@chat.example";
		one2one.addmessage(new Inbox("Lea", "older", 1000, 0, "Lea", user, "app", 1));
		one2one.addmessage(new Inbox("Lea", "newer", 2000, 0, "Lea", user, "app", 1));
		Cursor c = one2one.getListofAllPersonsLastMessage();
		String last = null;
		// The cursor has one row per person; the loop keeps the message of this user's row, which
		// must be the one stamped 2000 rather than 1000.
		for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext())
			if (user.equals(c.getString(c.getColumnIndex(One2OneMetaData.COLUMN_USER_ID))))
				last = c.getString(c.getColumnIndex(One2OneMetaData.COLUMN_MESSAGE));
		c.close();
		assertEquals("newer", last);
		assertEquals("Lea", one2one.getFullName(user));
		// A user with no stored messages gives null.
		assertNull(one2one.getFullName("nobody" + user));

		One2OneSQLiteOpenHelper helper = new One2OneSQLiteOpenHelper(AppHost.app());
		// Calls onUpgrade from one version below the current one; the test passes as long as no
		// exception is thrown.
		helper.onUpgrade(helper.getWritableDatabase(), Constants.DB_Version - 1, Constants.DB_Version);
		helper.close();
	}
}
