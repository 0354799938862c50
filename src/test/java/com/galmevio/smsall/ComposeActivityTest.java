package com.galmevio.smsall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.provider.ContactsContract;
import android.widget.EditText;
import android.widget.ListView;

import Classes.ContactDetails;

import com.galmevio.smsall.util.MyService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/** Job 2 of the messages issue: compose lists the phone book's users of the app, searches them and opens the chat. */
@RunWith(RobolectricTestRunner.class)
public class ComposeActivityTest {

	/**
	 * Returns the index of the first row whose ident matches, or -1. A list without an adapter
	 * also gives -1, so the helper can be polled while the list is still loading.
	 */
	private static int position(ListView list, String ident) {
		for (int n = 0; list.getAdapter() != null && n < list.getAdapter().getCount(); n++) {
			if (ident.equals(((ContactDetails) list.getAdapter().getItem(n)).getIdent())) {
				return n;
			}
		}
		return -1;
	}

	@Test
	public void phoneBookUsersAreListedSearchedResyncedAndOpened() throws Exception {
		String[] me = AppTestSupport.signIn(3);
		// Removes any file named test that an earlier run left in the cache directory, before the
		// first compose opens.
		new File(AppHost.app().getCacheDir(), "test").delete();
		String ben = AppHost.user(1)[0] + "@chat.example";
		String chen = AppHost.user(2)[0] + "@chat.example";
		String asha = AppHost.user(0)[0] + "@chat.example";

		Activity tabs = AppHost.launch();
		tabs.findViewById(R.id.composeButton).performClick();
		assertTrue(AppHost.waitUntil(() -> AppHost.top() instanceof Compose_Activity_lowerapi, 10000));
		Activity compose = AppHost.top();
		ListView list = (ListView) compose.findViewById(R.id.listView1);
		assertTrue(AppHost.waitUntil(() -> position(list, ben) >= 0 && position(list, chen) >= 0, 20000));
		// Phone contacts who do not use the app are filtered out, so exactly the two expected rows
		// remain.
		assertEquals("only users of the app come back", 2, list.getAdapter().getCount());

		// a new phone contact: the count grew, so compose syncs again
		compose.findViewById(R.id.contactSyncButton).performClick();
		// The sync button starts the device's add-contact screen for a result. The intent is kept
		// so the result can be handed back for that same request.
		Intent insert = shadowOf(compose).getNextStartedActivityForResult().intent;
		shadowOf(compose).getNextStartedActivity(); // the device's add-contact screen is not part of the app
		assertEquals(Intent.ACTION_INSERT, insert.getAction());
		ContentValues ashaRow = new ContentValues();
		ashaRow.put(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, "Asha Rao");
		ashaRow.put(ContactsContract.CommonDataKinds.Phone.NUMBER, AppHost.user(0)[3]);
		// Adds a contact with user 0's phone number and then returns RESULT_OK for the insert.
		// After this, user 0 must join the list and the service roster must count three.
		compose.getContentResolver().insert(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, ashaRow);
		shadowOf(compose).receiveResult(insert, Activity.RESULT_OK, null);
		assertTrue(AppHost.waitUntil(() -> position(list, asha) >= 0, 20000));
		int roster = MyService.Rosters_Contacts.size();
		assertEquals(3, roster);

		compose.findViewById(R.id.searchButton).performClick();
		((EditText) compose.findViewById(R.id.search)).setText("chen");
		assertTrue(AppHost.waitUntil(() -> list.getAdapter().getCount() == 1, 5000));
		// The search filters only the adapter, so MyService.Rosters_Contacts keeps all three
		// entries.
		assertEquals("the search leaves the service's roster whole", roster, MyService.Rosters_Contacts.size());

		// Tapping the single row left by the search opens the chat with that user's ident and full
		// name in the intent, and compose finishes itself.
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		assertTrue(AppHost.waitUntil(() -> AppHost.top() instanceof SingleChatActivity, 10000));
		Intent chat = AppHost.top().getIntent();
		assertEquals(chen, chat.getStringExtra(Constants.INTENT_KEY_USER_ROASTER_IDENT));
		assertNotNull(chat.getStringExtra(Constants.INTENT_KEY_USER_FULL_NAME));
		assertTrue(compose.isFinishing());

		// the next compose reads the roster from the cache the sync wrote
		MyService.Rosters_Contacts.clear();
		tabs.findViewById(R.id.composeButton).performClick();
		assertTrue(AppHost.waitUntil(() -> AppHost.top() instanceof Compose_Activity_lowerapi && AppHost.top() != compose, 10000));
		ListView cached = (ListView) AppHost.top().findViewById(R.id.listView1);
		assertTrue(AppHost.waitUntil(() -> position(cached, asha) >= 0 && cached.getAdapter().getCount() == 3, 10000));

		// groups: a search narrows them, and emptying it shows them all again
		String g = "g" + System.nanoTime();
		GroupsTest.group(me, g + "a");
		GroupsTest.group(me, g + "b");
		Activity again = AppHost.top();
		again.findViewById(R.id.smsAllButton).performClick();
		ListView groups = (ListView) again.findViewById(R.id.groupListView);
		assertTrue(AppHost.waitUntil(() -> groups.getAdapter() != null && groups.getAdapter().getCount() > 1, 20000));
		int all = groups.getAdapter().getCount();
		again.findViewById(R.id.searchButton).performClick();
		((EditText) again.findViewById(R.id.search)).setText(g + "a");
		assertTrue(AppHost.waitUntil(() -> groups.getAdapter().getCount() == 1, 5000));
		((EditText) again.findViewById(R.id.search)).setText("");
		// Clearing the search must restore the full count taken before the search.
		assertTrue(AppHost.waitUntil(() -> groups.getAdapter().getCount() == all, 5000));
	}
}
