package Adapters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galmevio.smsall.R;

import DataBase.Inbox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;

/** Rules of the chat-list rows: unread badges after a search, listeners of recycled rows. */
@RunWith(RobolectricTestRunner.class)
public class ChatRowsTest {

	private final Application app = RuntimeEnvironment.getApplication();

	private static Inbox row(String id, String type, String from) {
		Inbox inbox = new Inbox(from, "hello " + from, 1000, 0, "Me", from.toLowerCase() + "@chat.example", "app", 0);
		inbox.set_id(id);
		inbox.set_message_type(type);
		return inbox;
	}

	@Test
	public void theBadgeFollowsItsConversationAfterASearch() {
		ArrayList<Inbox> rows = new ArrayList<Inbox>(Arrays.asList(row("1", "msg", "Anna"), row("2", "msg", "Boris")));
		InboxAdapter adapter = new InboxAdapter(app, R.layout.inbox_adapter_list_layout, rows,
				new ArrayList<Integer>(Arrays.asList(0, 4)));
		adapter.getFilter().filter("boris");
		shadowOf(Looper.getMainLooper()).idle();

		View view = adapter.getView(0, null, new LinearLayout(app));
		assertEquals("Boris", ((TextView) view.findViewById(R.id.name)).getText().toString());
		TextView badge = (TextView) view.findViewById(R.id.MessagesCount);
		assertEquals(View.VISIBLE, badge.getVisibility());
		assertEquals("4", badge.getText().toString());
	}

	@Test
	public void aRecycledAudioRowKeepsNoDeleteOfTheRecordingBefore() {
		SingleUserDiscussArrayAdapter adapter = new SingleUserDiscussArrayAdapter(app, R.layout.listitem_discuss);
		adapter.add(row("1", "recording", "Anna"));
		adapter.add(row("2", "audio", "Anna"));
		LinearLayout parent = new LinearLayout(app);

		View view = adapter.getView(0, null, parent);
		view = adapter.getView(1, view, parent);
		assertFalse(view.findViewById(R.id.innerAudioViewLayout).performLongClick());
		assertNull(ShadowDialog.getLatestDialog());
		assertEquals(2, adapter.getCount());
	}
}
