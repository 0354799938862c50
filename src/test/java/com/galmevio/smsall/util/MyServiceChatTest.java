package com.galmevio.smsall.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.TextView;

import com.galmevio.smsall.AppHost;
import com.galmevio.smsall.AppTestSupport;
import com.galmevio.smsall.ChatPeer;
import com.galmevio.smsall.Constants;
import com.galmevio.smsall.R;
import com.galmevio.smsall.SingleChatActivity;

import DataBase.MainSQLiteOpenHelper;
import DataBase.One2OneDataSource;
import DataBase.UnknownContactsDataSource;

import org.jivesoftware.smack.XMPPConnection;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/** Jobs 4 and 5 of the messages issue: a name for a sender who is not a contact; logging in again after a network change. */
@RunWith(RobolectricTestRunner.class)
public class MyServiceChatTest {

	private static void forget(ChatPeer peer) {
		MainSQLiteOpenHelper.getInstance(AppHost.app()).getWritableDatabase()
				.delete("unknown_contacts", "ident=?", new String[] { peer.user[0] });
	}

	@Test
	public void aSenderWhoIsNotAContactIsNamedFromTheUserRequest() throws Exception {
		String[] me = AppTestSupport.signIn(3);
		String myJid = me[0] + "@chat.example";
		ChatPeer peer = new ChatPeer(2);
		try {
			MyService.Rosters_map.clear();
			MyService.Rosters_Contacts.clear();
			forget(peer);
			UnknownContactsDataSource unknown = new UnknownContactsDataSource(AppHost.app());
			unknown.opendatabase();

			peer.send(myJid, "who am I?", null);
			assertTrue(AppHost.waitUntil(() -> peer.user[2].equals(unknown.isAdded(peer.user[0])), 20000));
			One2OneDataSource messages = new One2OneDataSource(AppHost.app());
			messages.opendatabase();
			assertTrue("the rows are renamed", AppHost.waitUntil(() -> {
				Cursor rows = messages.getChatMessages(peer.jid());
				rows.moveToFirst();
				return "who am I?".equals(rows.getString(rows.getColumnIndex("address")))
						&& peer.user[2].equals(rows.getString(rows.getColumnIndex("name")));
			}, 10000));

			// the name is known now: the next notification carries it, to the chat it opens
			NotificationManager notifications = (NotificationManager) AppHost.app()
					.getSystemService(Context.NOTIFICATION_SERVICE);
			Constants.identcurrentlytalkingto = ""; // no chat open, whatever an earlier test left open
			peer.send(myJid, "it is me", null);
			assertTrue(AppHost.waitUntil(() -> shadowOf(notifications).size() == 1 && peer.user[2].equals(shadowOf(
					shadowOf(notifications).getAllNotifications().get(0).contentIntent).getSavedIntent()
					.getStringExtra(Constants.INTENT_KEY_USER_FULL_NAME)), 10000));

			// an open chat with the sender is renamed when the name arrives
			forget(peer);
			Intent intent = new Intent(AppHost.app(), SingleChatActivity.class)
					.putExtra(Constants.INTENT_KEY_USER_ROASTER_IDENT, peer.jid())
					.putExtra(Constants.INTENT_KEY_USER_FULL_NAME, "Retrieving Name");
			SingleChatActivity chat = Robolectric.buildActivity(SingleChatActivity.class, intent).setup().get();
			TextView header = (TextView) chat.findViewById(R.id.userNameTextView);
			peer.send(myJid, "still me", null);
			assertTrue(AppHost.waitUntil(() -> peer.user[2].equals(header.getText().toString()), 20000));
		} finally {
			peer.close();
		}
	}

	@Test
	public void eachChatsNotificationOpensThatChat() {
		Constants.identcurrentlytalkingto = "";
		MyService service = Robolectric.buildService(MyService.class).create().get();
		String ann = "a" + System.nanoTime() + "@chat.example", bob = "b" + System.nanoTime() + "@chat.example";
		service.populate_message("private_message", null, null, ann, "Ann", "hi", "app", "1", null, "1");
		service.populate_message("private_message", null, null, bob, "Bob", "yo", "app", "1", null, "1");

		NotificationManager notifications = (NotificationManager) AppHost.app().getSystemService(Context.NOTIFICATION_SERVICE);
		Set<String> opened = new HashSet<String>();
		for (Notification notification : shadowOf(notifications).getAllNotifications()) {
			opened.add(shadowOf(notification.contentIntent).getSavedIntent().getStringExtra(Constants.INTENT_KEY_USER_ROASTER_IDENT));
		}
		assertEquals(new HashSet<String>(Arrays.asList(ann, bob)), opened);
	}

	@Test
	public void aDeviceWithWifiAloneConnectsOverWifi() {
		ConnectivityManager cm = (ConnectivityManager) AppHost.app().getSystemService(Context.CONNECTIVITY_SERVICE);
		AppHost.wifi(NetworkInfo.State.CONNECTED);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		NetworkChangeReceiver.previus_data_state = "";
		assertTrue(NetworkChangeReceiver.check_is_reconnection_required(AppHost.app()));
	}

	@Test
	public void afterTheNetworkComesBackTheServiceLogsInAgain() throws Exception {
		AppTestSupport.signIn(3);
		ChatPeer peer = new ChatPeer(2);
		assertTrue(AppHost.waitUntil(() -> "available".equals(MyService.getPresence(peer.jid())), 10000));
		XMPPConnection before = MyService.get_connection_instance();

		AppHost.wifi(NetworkInfo.State.DISCONNECTED);
		AppHost.connectivityChanged();
		AppHost.wifi(NetworkInfo.State.CONNECTED);
		AppHost.connectivityChanged();

		assertTrue(AppHost.waitUntil(() -> MyService.get_connection_instance() != null
				&& MyService.get_connection_instance() != before
				&& Constants.ConnectionAuthenticated.equals(MyService.connection_status), 30000));
		// presence comes from the new connection's roster, not the old one's (offline since the break)
		try {
			assertTrue(AppHost.waitUntil(() -> "available".equals(MyService.getPresence(peer.jid())), 10000));
		} finally {
			peer.close();
		}
	}
}
