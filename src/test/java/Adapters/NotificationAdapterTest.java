/*
 * Checks the buttons on notification rows end to end. Each test writes notifications straight into
 * the database, launches the app, opens the notifications tab and clicks row buttons. It then
 * checks toasts, database columns, row drawables and the intents started. Views are taken fresh
 * from the adapter after every click so they show the current state, and results that depend on a
 * server reply are awaited by polling with a time limit.
 */
package Adapters;

import static com.galmevio.smsall.AppTestSupport.api;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import Classes.Notifications;

import DataBase.NotificationsDataSource;
import DataBase.StarContactsDataSource;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.galmevio.smsall.ActivityTab;
import com.galmevio.smsall.AppHost;
import com.galmevio.smsall.AppTestSupport;
import com.galmevio.smsall.Constants;
import com.galmevio.smsall.GroupChatActivity;
import com.galmevio.smsall.HashTagChat;
import com.galmevio.smsall.R;
import com.galmevio.smsall.SingleChatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

/** The answers on the rows of the notifications tab, against the API stand-in. */
@RunWith(RobolectricTestRunner.class)
public class NotificationAdapterTest {

	/**
	 * The launched app Activity; row() and started() read from it.
	 */
	private Activity tabs;

	private void openTab(String[]... rows) {
		// Signs in the first prepared user before the database is touched.
		AppTestSupport.signIn(0);
		NotificationsDataSource n = new NotificationsDataSource(AppHost.app());
		n.opendatabase();
		// Emptied first so rows left by earlier tests do not appear.
		n.delete();
		// Timestamps rise from 100 in argument order, so later arrays become newer rows.
		int ts = 100;
		for (String[] row : rows) {
			// Element 1 is the content that row() and column() match on; element 0 goes fifth,
			// elements 2 and 3 third and fourth.
			n.addNotification(new Notifications(null, row[1], row[2], row[3], row[0], ts++, 1, 0, 0));
		}
		tabs = AppHost.launch();
		// text1 is clicked to bring the notifications list on screen, and settle lets the list
		// load.
		tabs.findViewById(R.id.text1).performClick();
		AppHost.settle(200);
	}

	/** A fresh row view of the notification with this content, as the list draws it now. */
	private View row(String content) {
		ListView list = (ListView) tabs.findViewById(R.id.NotificationListView);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (((Notifications) list.getAdapter().getItem(i)).getContent().equals(content)) {
				// A null convertView forces a new row, so no state from an earlier drawing can
				// hide a stale value.
				return list.getAdapter().getView(i, null, list);
			}
		}
		throw new AssertionError(content);
	}

	private static int column(String content, String column) {
		NotificationsDataSource n = new NotificationsDataSource(AppHost.app());
		n.opendatabase();
		Cursor c = n.getListofAllNotifications();
		// Reads the stored row, not the adapter item, to check what was written to the database.
		while (c.moveToNext()) {
			if (content.equals(c.getString(c.getColumnIndex("content")))) return c.getInt(c.getColumnIndex(column));
		}
		throw new AssertionError(content);
	}

	private static boolean toast(String text) {
		// Toasts can follow a server reply, so this polls for up to 10000 ms.
		return AppHost.waitUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()), 10000);
	}

	private static int image(View view) {
		// The resource id the drawable was created from lets tests tell the button images apart.
		return shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
	}

	private Intent started(Class<?> type) {
		Intent intent = shadowOf(tabs).getNextStartedActivity();
		// Consumes the next started intent, so each call checks one launch in order.
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return intent;
	}

	@Test
	public void aHashtagInvitationIsJoinedAndItsToggleUnsubscribesAndSubscribes() {
		openTab(new String[] { "201", "invite", "Ana", "#music" });
		row("invite").findViewById(R.id.yesImageView).performClick();
		assertTrue(toast(Constants.group_joined));
		assertEquals(1, column("invite", "interacted"));
		View answered = row("invite");
		// Once answered, the no button is hidden and the yes button shows its disabled background.
		assertEquals(View.GONE, answered.findViewById(R.id.noImageView).getVisibility());
		assertEquals(R.drawable.yes_btn_disabled,
				shadowOf(answered.findViewById(R.id.yesImageView).getBackground()).getCreatedFromResId());

		ShadowToast.reset();
		// The same toggle leaves and then rejoins: likesub becomes 1 and the button offers
		// subscribe, then likesub goes back to 0.
		answered.findViewById(R.id.unSubhashtag).performClick();
		assertTrue(toast(Constants.hashtag_left));
		assertEquals(1, column("invite", "likesub"));
		assertEquals(R.drawable.subscribe_btn, image(row("invite").findViewById(R.id.unSubhashtag)));

		ShadowToast.reset();
		row("invite").findViewById(R.id.unSubhashtag).performClick();
		assertTrue(toast(Constants.group_joined));
		assertEquals(0, column("invite", "likesub"));
	}

	@Test
	public void aPostNotificationLikesItsAuthorByUidAndOpensTheDiscussion() {
		// The content of a post row is JSON: uid is the author to like, ht the hashtag and cti the
		// thread, while element 3 is the group ident.
		openTab(new String[] { "207", "post", "{\"uid\":\"9100000002\",\"ht\":\"#music\",\"cti\":\"42\"}", "music_ident" });
		StarContactsDataSource stars = new StarContactsDataSource(AppHost.app());
		stars.opendatabase();
		// The author starts starred, so the first click must unlike.
		stars.addStarContact("9100000002");
		row("post").findViewById(R.id.unLikeImageView).performClick();
		assertTrue(toast(Constants.unliked));
		assertFalse(stars.isStarred("9100000002"));
		assertEquals(1, column("post", "likesub"));
		row("post").findViewById(R.id.unLikeImageView).performClick();
		assertTrue(toast(Constants.liked));
		assertTrue(stars.isStarred("9100000002"));

		row("post").findViewById(R.id.yesImageView).performClick();
		Intent chat = started(HashTagChat.class);
		assertEquals("music_ident", chat.getStringExtra(Constants.INTENT_KEY_GROUP_IDENT));
		// The hashtag name is passed without its leading #.
		assertEquals("music", chat.getStringExtra(Constants.INTENT_KEY_GROUP_NAME));
		assertEquals("42", chat.getStringExtra(Constants.INTENT_KEY_THREAD_ID));
		assertEquals(1, column("post", "interacted"));
	}

	@Test
	public void theOtherTypesOpenTheirChatOrKeepTheAnswer() {
		openTab(new String[] { "103", "chat", "Ana", "ana" }, new String[] { "202", "group", "Bob", "bob:friends" },
				new String[] { "302", "upcoming", "{\"ht\":\"#news\",\"cti\":\"7\"}", "news_ident" },
				new String[] { "203", "invited", "Bob", "bob:friends" }, new String[] { "204", "shared", "Bob", "$cr_cricket_3" });
		row("chat").findViewById(R.id.StartChatImageView).performClick();
		Intent single = started(SingleChatActivity.class);
		// For a chat row the user ident is element 3 joined to the host, and the name is element
		// 2.
		assertEquals("ana@chat.example", single.getStringExtra(Constants.INTENT_KEY_USER_ROASTER_IDENT));
		assertEquals("Ana", single.getStringExtra(Constants.INTENT_KEY_USER_FULL_NAME));

		row("group").findViewById(R.id.StartChatImageView).performClick();
		Intent group = started(GroupChatActivity.class);
		// For a group row element 3 becomes the room ident on the muc host, the part after the
		// colon its name and the part before it the owner.
		assertEquals("bob:friends@muc.chat.example", group.getStringExtra(Constants.INTENT_KEY_GROUP_IDENT));
		assertEquals("friends", group.getStringExtra(Constants.INTENT_KEY_GROUP_NAME));
		assertEquals("bob@chat.example", group.getStringExtra(Constants.INTENT_KEY_OWNER_IDENT));

		row("upcoming").findViewById(R.id.yesImageView).performClick();
		Intent hashtag = started(HashTagChat.class);
		assertEquals("news", hashtag.getStringExtra(Constants.INTENT_KEY_GROUP_NAME));
		assertEquals("7", hashtag.getStringExtra(Constants.INTENT_KEY_THREAD_ID));
		assertTrue(toast(Constants.group_joined));

		ListView list = (ListView) tabs.findViewById(R.id.NotificationListView);
		// The item object is kept to show the adapter updates it in place, not only the database.
		Notifications invited = null;
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (((Notifications) list.getAdapter().getItem(i)).getContent().equals("invited")) invited = (Notifications) list.getAdapter().getItem(i);
		row("invited").findViewById(R.id.noImageView).performClick();
		// No stores interacted 2; the row then hides yes and keeps no visible.
		assertEquals(2, column("invited", "interacted"));
		assertEquals(2, invited.getInteracted());
		View declined = row("invited");
		assertEquals(View.GONE, declined.findViewById(R.id.yesImageView).getVisibility());
		assertEquals(View.VISIBLE, declined.findViewById(R.id.noImageView).getVisibility());

		// Yes joins the hashtag of the shared discussion room, named as it is.
		row("shared").findViewById(R.id.yesImageView).performClick();
		// The join is read back from the server's subscription status, polled for up to 10000 ms;
		// a failed call counts as not yet.
		assertTrue(AppHost.waitUntil(() -> {
			try {
				return api(AppHost.user(0), true, "GetTrendingHashTagsHistory", "hashtag", "cricket")
						.getJSONObject("dictionary").getString("subscription_status").equals("true");
			} catch (Exception e) {
				return false;
			}
		}, 10000));
	}

	@Test
	public void aRecycledRowKeepsNoActionOrImageOfTheRowDrawnBefore() {
		// A standalone Activity lets the adapter be tested without launching the app.
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		ArrayList<Notifications> list = new ArrayList<Notifications>();
		list.add(new Notifications("1", "open", "Ana", "#a", "201", 100, 1, 0, 1));
		list.add(new Notifications("2", "answered", "Ana", "#b", "201", 90, 1, 1, 0));
		list.add(new Notifications("3", "post", "{\"uid\":\"bob\",\"ht\":\"#c\",\"cti\":\"1\"}", "c", "207", 80, 1, 1, 0));
		// Rows are drawn in order into one recycled view, so whatever one row sets must be reset
		// by the next.
		NotificationAdapter adapter = new NotificationAdapter(activity, activity, list);
		ListView parent = new ListView(activity);
		View view = adapter.getView(0, null, parent);
		assertTrue(view.findViewById(R.id.yesImageView).hasOnClickListeners());
		assertEquals(R.drawable.subscribe_btn, image(view.findViewById(R.id.unSubhashtag)));
		view = adapter.getView(1, view, parent);
		// An answered row must lose the listeners the open row attached.
		assertFalse(view.findViewById(R.id.yesImageView).hasOnClickListeners());
		assertFalse(view.findViewById(R.id.noImageView).hasOnClickListeners());
		assertEquals(R.drawable.unsubscribe_btn, image(view.findViewById(R.id.unSubhashtag)));
		view = adapter.getView(2, view, parent);
		// The post row must clear the icon background left by the rows drawn before it.
		assertNull(view.findViewById(R.id.iconImageView).getBackground());
		assertEquals(R.drawable.notification_unlike_btn, image(view.findViewById(R.id.unLikeImageView)));
	}
}
