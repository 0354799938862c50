package com.galmevio.smsall.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.database.Cursor;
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

/** Jobs 4 and 5 of the messages issue: a name for a sender who is not a contact; logging in again after a network change. */
@RunWith(RobolectricTestRunner.class)
public class MyServiceChatTest {

	@Test
	public void aSenderWhoIsNotAContactIsNamedFromTheUserRequest() throws Exception {
		String[] me = AppTestSupport.signIn(3);
		ChatPeer peer = new ChatPeer(2);
		try {
			MyService.Rosters_map.clear();
			MyService.Rosters_Contacts.clear();
			MainSQLiteOpenHelper.getInstance(AppHost.app()).getWritableDatabase()
					.delete("unknown_contacts", "ident=?", new String[] { peer.user[0] });
			Intent intent = new Intent(AppHost.app(), SingleChatActivity.class)
					.putExtra(Constants.INTENT_KEY_USER_ROASTER_IDENT, peer.jid())
					.putExtra(Constants.INTENT_KEY_USER_FULL_NAME, "Retrieving Name");
			SingleChatActivity chat = Robolectric.buildActivity(SingleChatActivity.class, intent).setup().get();
			TextView header = (TextView) chat.findViewById(R.id.userNameTextView);

			peer.send(me[0] + "@chat.example", "who am I?", null);
			assertTrue(AppHost.waitUntil(() -> peer.user[2].equals(header.getText().toString()), 20000));

			UnknownContactsDataSource unknown = new UnknownContactsDataSource(AppHost.app());
			unknown.opendatabase();
			assertEquals(peer.user[2], unknown.isAdded(peer.user[0]));
			One2OneDataSource messages = new One2OneDataSource(AppHost.app());
			messages.opendatabase();
			Cursor rows = messages.getChatMessages(peer.jid());
			assertTrue(rows.moveToFirst());
			assertEquals("who am I?", rows.getString(rows.getColumnIndex("address")));
			assertEquals(peer.user[2], rows.getString(rows.getColumnIndex("name")));
		} finally {
			peer.close();
		}
	}

	@Test
	public void afterTheNetworkComesBackTheServiceLogsInAgain() {
		AppTestSupport.signIn(3);
		XMPPConnection before = MyService.get_connection_instance();

		AppHost.wifi(NetworkInfo.State.DISCONNECTED);
		AppHost.connectivityChanged();
		AppHost.wifi(NetworkInfo.State.CONNECTED);
		AppHost.connectivityChanged();

		assertTrue(AppHost.waitUntil(() -> MyService.get_connection_instance() != null
				&& MyService.get_connection_instance() != before
				&& Constants.ConnectionAuthenticated.equals(MyService.connection_status), 30000));
	}
}
