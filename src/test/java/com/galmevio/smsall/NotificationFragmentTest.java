/*
 * Drives the notifications tab of the ActivityTab launcher under Robolectric, with rows read from
 * the notifications store. The @Before step signs in and deletes every stored notification, so
 * each test starts from an empty store. The store helper writes rows directly, and each test seeds
 * before calling openTab. openTab builds the activity, registers it with AppHost, clicks text1 to
 * reach the tab and settles. shown() then reads the list contents, which the tests use to check
 * type filters, newest-first order, the clear-all dialog, the first-run tutorial, button
 * backgrounds after a restart, and how many receivers listen for "NotificationGCM".
 */
package com.galmevio.smsall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import Classes.Notifications;

import DataBase.NotificationsDataSource;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The notifications tab of the launcher, fed by the push service. */
@RunWith(RobolectricTestRunner.class)
public class NotificationFragmentTest {

	/**
	 * Kept so a test can run the lifecycle (pause, stop, restart) after openTab.
	 */
	private ActivityController<ActivityTab> controller;
	private ActivityTab tabs;

	@Before
	public void signIn() {
		AppTestSupport.signIn(0);
		NotificationsDataSource n = new NotificationsDataSource(AppHost.app());
		n.opendatabase();
		// Clears what earlier tests stored, so expected orders and empty states see only this
		// test's rows.
		n.delete();
	}

	private void openTab() {
		controller = Robolectric.buildActivity(ActivityTab.class).setup();
		tabs = controller.get();
		AppHost.activities.push(tabs);
		// text1 switches the launcher to the notifications tab; the 200 ms settle lets the list
		// load.
		tabs.findViewById(R.id.text1).performClick();
		AppHost.settle(200);
	}

	private static void store(String type, String content, int timeStamp) {
		NotificationsDataSource n = new NotificationsDataSource(AppHost.app());
		n.opendatabase();
		// Every field except type, content and timestamp is fixed, so only the timestamp decides
		// the order a test expects.
		n.addNotification(new Notifications(null, content, "Ana", "ana", type, timeStamp, 1, 0, 0));
	}

	private List<String> shown() {
		ListView list = (ListView) tabs.findViewById(R.id.NotificationListView);
		List<String> contents = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Contents in adapter order, compared by the tests with newest-first lists.
			contents.add(((Notifications) list.getAdapter().getItem(i)).getContent());
		}
		return contents;
	}

	private int background(int id) {
		// The resource id the background drawable was created from, which tells a button's active
		// and normal states apart.
		return shadowOf(tabs.findViewById(id).getBackground()).getCreatedFromResId();
	}

	@Test
	public void aPushMessageIsStoredAndShownAtOnce() {
		openTab();
		assertEquals(View.VISIBLE, tabs.findViewById(R.id.emptymessagetext).getVisibility());
		Map<String, String> push = new HashMap<String, String>();
		push.put("content", "Ana invited you to #music");
		push.put("messagetype", "201");
		push.put("name", "Ana");
		push.put("ident", "#music");
		// A push whose messagetype is 201, the same type the hashtag filter later shows alongside
		// 207.
		AppHost.push(push);
		// The push must be stored and shown without reopening the tab; polled for up to 10 s.
		assertTrue(AppHost.waitUntil(() -> shown().size() == 1, 10000));
		assertEquals("Ana invited you to #music", shown().get(0));
		assertEquals(View.GONE, tabs.findViewById(R.id.emptymessagetext).getVisibility());
	}

	@Test
	public void tabsFilterByTypeNewestFirstAndClearAllEmptiesThem() {
		store("103", "chat", 100);
		store("302", "upcoming", 200);
		store("201", "invite", 300);
		store("207", "post", 400);
		// Timestamps 100 to 500 give the newest-first order like, post, invite, upcoming, chat.
		store("101", "like", 500);
		openTab();
		// the first run shows the tutorial once
		assertEquals(View.VISIBLE, tabs.findViewById(R.id.tutorialImageView).getVisibility());
		assertEquals("shown", tabs.getSharedPreferences(Constants.PREFS_NAME, 0).getString("notificationTutorial", null));
		assertEquals(List.of("like", "post", "invite", "upcoming", "chat"), shown());
		tabs.findViewById(R.id.hashtagnotificationsButton).performClick();
		// The hashtag filter keeps types 207 and 201, the profile filter only 302; 101 and 103
		// appear only under all.
		assertEquals(List.of("post", "invite"), shown());
		tabs.findViewById(R.id.profilenotificationsButton).performClick();
		assertEquals(List.of("upcoming"), shown());

		tabs.findViewById(R.id.clearnotificationsimage).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The negative button closes the dialog without clearing, so the profile filter still
		// shows its row.
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
		assertEquals(List.of("upcoming"), shown());
		tabs.findViewById(R.id.clearnotificationsimage).performClick();
		// The positive button clears every stored notification, not just the filtered ones, so the
		// all tab is empty afterwards as well.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(shown().isEmpty());
		assertEquals(View.VISIBLE, tabs.findViewById(R.id.emptymessagetext).getVisibility());
		tabs.findViewById(R.id.allnotificationsButton).performClick();
		assertTrue(shown().isEmpty());
	}

	@Test
	public void aRestartShowsTheAllTabWithOneReceiver() {
		store("302", "upcoming", 200);
		store("103", "chat", 100);
		openTab();
		tabs.findViewById(R.id.profilenotificationsButton).performClick();
		assertEquals(R.drawable.profile_notification_active, background(R.id.profilenotificationsButton));
		// After a full restart the page must fall back to the all tab, whichever filter was active
		// before, and only one receiver may remain registered, not one per start or resume.
		controller.pause().stop().restart().start().resume();
		assertEquals(List.of("upcoming", "chat"), shown());
		assertEquals(R.drawable.all_notification_active, background(R.id.allnotificationsButton));
		assertEquals(R.drawable.profile_notification_normal1, background(R.id.profilenotificationsButton));
		assertEquals(1, receivers());
		controller.pause();
		// Pausing must unregister the receiver.
		assertEquals(0, receivers());
	}

	private static int receivers() {
		int count = 0;
		// Counts registered receivers whose filter has the "NotificationGCM" action; entries
		// without a receiver are skipped.
		for (org.robolectric.shadows.ShadowApplication.Wrapper wrapper : shadowOf(AppHost.app()).getRegisteredReceivers()) {
			IntentFilter filter = wrapper.getIntentFilter();
			BroadcastReceiver receiver = wrapper.getBroadcastReceiver();
			if (receiver != null && filter.hasAction("NotificationGCM")) count++;
		}
		return count;
	}
}
