package com.galmevio.smsall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import Adapters.MyDiscussionHistoryAdapter;
import Classes.ChatMessage;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.widget.LinearLayout;

import com.galmevio.smsall.util.MyService;

import DataBase.MainSQLiteOpenHelper;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/** The hashtag tab, new posts, the wall, replies and the hashtag chat (issue 5). */
@RunWith(RobolectricTestRunner.class)
public class HashtagTest {

	/** One request to the API stand-in as the given user. */
	static JSONObject api(String[] user, boolean get, String path, String... keysAndValues) throws Exception {
		SharedPreferences prefs = AppHost.app().getSharedPreferences("api-" + user[0], 0);
		prefs.edit().putString("ident", user[0]).putString("password", user[1]).commit();
		Map<String, String> params = new HashMap<String, String>();
		for (int i = 0; i + 1 < keysAndValues.length; i += 2) params.put(keysAndValues[i], keysAndValues[i + 1]);
		HTTPClient client = new HTTPClient(prefs);
		String url = Constants.API_SERVER_URL + "/" + path;
		return new JSONObject(get ? client.get(url, params, 0) : client.post(url, params, 0));
	}

	static String tag() {
		return "t" + Long.toString(System.nanoTime(), 36);
	}

	/** A user in a hashtag room, as a plain Smack client. */
	static MultiUserChat occupant(String[] user, String room, List<String> received) throws Exception {
		ConnectionConfiguration config = new ConnectionConfiguration(MyService.HOST, 5222);
		config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
		XMPPConnection connection = new XMPPConnection(config);
		connection.connect();
		connection.login(user[0] + "@" + MyService.HOST, user[1], tag());
		MultiUserChat muc = new MultiUserChat(connection, room);
		muc.join(user[0]);
		muc.addMessageListener(packet -> {
			if (((Message) packet).getBody() != null) received.add(((Message) packet).getBody());
		});
		return muc;
	}

	static boolean inRoom(MultiUserChat muc, String nick) {
		for (Iterator<String> it = muc.getOccupants(); it.hasNext();) {
			if (it.next().endsWith("/" + nick)) return true;
		}
		return false;
	}

	static ChatMessage row(HashTagChat chat, String text) {
		for (int i = 0; i < chat.adapter.getCount(); i++) {
			if (chat.adapter.getItem(i).getMessage().equals(text)) return chat.adapter.getItem(i);
		}
		return null;
	}

	@Test
	public void theHashtagChatSendsReceivesNotifiesAndReports() throws Exception {
		String[] a = AppTestSupport.signIn(0), b = AppHost.user(1);
		String ident = "$1" + tag() + "_talk", room = ident + "@muc." + MyService.HOST;
		Intent open = new Intent(AppHost.app(), HashTagChat.class).putExtra(Constants.INTENT_KEY_GROUP_NAME, "talk")
				.putExtra(Constants.INTENT_KEY_GROUP_IDENT, ident).putExtra(Constants.INTENT_KEY_THREAD_ID, "1");
		ActivityController<HashTagChat> controller = Robolectric.buildActivity(HashTagChat.class, open).setup();
		HashTagChat chat = controller.get();
		AppHost.activities.push(chat);
		List<String> heard = new CopyOnWriteArrayList<String>();
		MultiUserChat peer = occupant(b, room, heard);
		assertTrue(AppHost.waitUntil(() -> inRoom(peer, a[0]), 20000));

		chat.messageEditText.setText("");
		chat.sendButtonImageView.performClick();
		assertEquals(0, chat.adapter.getCount());

		chat.messageEditText.setText("hello <*3.png*> room");
		chat.sendButtonImageView.performClick();
		assertTrue(AppHost.waitUntil(() -> heard.contains("hello <*3.png*> room"), 20000));
		assertTrue(AppHost.waitUntil(() -> "app".equals(row(chat, "hello <*3.png*> room").getStatus()), 20000));

		peer.sendMessage("welcome");
		assertTrue(AppHost.waitUntil(() -> row(chat, "welcome") != null, 20000));
		assertTrue(row(chat, "welcome").getIdentifier());

		// Not open any more: the message comes as a notification that opens this chat.
		controller.pause();
		peer.sendMessage("are you there");
		NotificationManager nm = (NotificationManager) AppHost.app().getSystemService(Context.NOTIFICATION_SERVICE);
		assertTrue(AppHost.waitUntil(() -> shadowOf(nm).getNotification(2) != null, 20000));
		Notification notification = shadowOf(nm).getNotification(2);
		Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(HashTagChat.class.getName(), intent.getComponent().getClassName());
		assertEquals(ident, intent.getStringExtra(Constants.INTENT_KEY_GROUP_IDENT));
		assertEquals("hashtag_ident", Constants.INTENT_KEY_HASHTAG_IDENT);
		controller.resume();

		// Reporting the author of "welcome" stores his ident.
		int at = 0;
		while (!chat.adapter.getItem(at).getMessage().equals("welcome")) at++;
		MyDiscussionHistoryAdapter adapter = chat.adapter;
		adapter.getView(at, null, new LinearLayout(chat)).findViewById(R.id.dpImageView).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(AppHost.waitUntil(() -> {
			Cursor c = MainSQLiteOpenHelper.getInstance(chat).getReadableDatabase().query("report_contacts",
					new String[] { "ident" }, "ident=?", new String[] { b[0] + "@" + MyService.HOST }, null, null, null);
			int n = c.getCount();
			c.close();
			return n == 1;
		}, 20000));
		peer.leave();
	}
}
