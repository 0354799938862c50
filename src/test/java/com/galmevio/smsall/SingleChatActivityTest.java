/*
 * Tests SingleChatActivity against the XMPP server, with ChatPeer acting as the other Smack user.
 * open, rows and row are package-visible so other tests can reuse them, and open builds the chat
 * with the extras Compose passes. The tests cover an outgoing text going Sending.. to Sent to
 * Delivered on Messenger, and an incoming message raising a notification while no chat is open and
 * then showing live once the chat is opened. They also cover duplicate packet ids, the typing
 * line, copy and delete from the long-press menu, broadcast updates, and a recording and an image
 * sent as messages whose bodies lead to downloadable files. Tests that create a peer keep it in
 * the field so @After closes it.
 */
package com.galmevio.smsall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.text.ClipboardManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import Adapters.SingleUserDiscussArrayAdapter;

import DataBase.Inbox;
import DataBase.One2OneDataSource;
import DataBase.UnknownContactsDataSource;

import com.galmevio.smsall.util.MyService;

import org.jivesoftware.smack.packet.Message;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

/** Job 3 of the messages issue: the one-to-one chat against the XMPP server, the other side a plain Smack user. */
@RunWith(RobolectricTestRunner.class)
public class SingleChatActivityTest {

	/**
	 * Stays null in tests that need no second user, and closePeer then skips it.
	 */
	private ChatPeer peer;

	@After
	public void closePeer() {
		if (peer != null) {
			peer.close();
		}
	}

	/** Opens the chat as Compose does on a tap on a contact. */
	static SingleChatActivity open(ChatPeer peer) {
		// The chat reads the roster ident, the shown name and the presence from these three
		// extras.
		Intent intent = new Intent(AppHost.app(), SingleChatActivity.class)
				.putExtra(Constants.INTENT_KEY_USER_ROASTER_IDENT, peer.jid())
				.putExtra(Constants.INTENT_KEY_USER_FULL_NAME, peer.user[2])
				.putExtra(Constants.INTENT_KEY_USER_PRESENCE, "available");
		return Robolectric.buildActivity(SingleChatActivity.class, intent).setup().get();
	}

	static SingleUserDiscussArrayAdapter rows(SingleChatActivity chat) {
		return (SingleUserDiscussArrayAdapter) ((ListView) chat.findViewById(R.id.groupChatListView)).getAdapter();
	}

	static View row(SingleChatActivity chat, int position) {
		ListView list = (ListView) chat.findViewById(R.id.groupChatListView);
		// Passing no convertView builds a fresh row every call, so each read shows the item's
		// current state.
		return rows(chat).getView(position, null, list);
	}

	private static String status(SingleChatActivity chat, int position) {
		// The status is text set on the view with id statusImageView, which is read as a TextView.
		return ((TextView) row(chat, position).findViewById(R.id.statusImageView)).getText().toString();
	}

	@Test
	public void aTextReachesTheOtherUserAndItsRowGoesSentThenDelivered() throws Exception {
		String[] me = AppTestSupport.signIn(3);
		peer = new ChatPeer(2);
		AppHost.settle(1000); // what the server kept for me while I was away arrives and is named first
		// no contact, named by the server before
		MyService.Rosters_map.clear();
		MyService.Rosters_Contacts.clear();
		UnknownContactsDataSource unknown = new UnknownContactsDataSource(AppHost.app());
		unknown.opendatabase();
		unknown.addUnknownContact(peer.user[0], peer.user[2]);
		SingleChatActivity chat = open(peer);
		EditText field = (EditText) chat.findViewById(R.id.messageEditText);

		// An empty field is refused with a toast, and no row is added.
		chat.findViewById(R.id.sendButtonImageView).performClick();
		assertEquals("Message Field is empty!", ShadowToast.getTextOfLatestToast());

		String text = "hi there " + System.nanoTime();
		field.setText(text);
		// The cursor is moved to the end so the smiley is appended after the text.
		field.setSelection(text.length());
		// a smiley from the emoticon popup: the third of the first page
		chat.findViewById(R.id.emotionImageView).performClick();
		ViewPager pager = (ViewPager) shadowOf(AppHost.app()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.emoticons_pager);
		GridView page = (GridView) ((View) pager.getAdapter().instantiateItem(pager, 0)).findViewById(R.id.emoticons_grid);
		// The item at position 2 of the first page inserts the token "<*3.png*>" into the field.
		page.getAdapter().getView(2, null, page).findViewById(R.id.item).performClick();
		text += "<*3.png*>";
		assertEquals(text, field.getText().toString());
		chat.findViewById(R.id.sendButtonImageView).performClick();
		// The sent message is the last row; its index is kept to poll that same row through Sent
		// and Delivered.
		int last = rows(chat).getCount() - 1;
		assertEquals("Sending..", status(chat, last));
		// Sending clears the field.
		assertEquals("", field.getText().toString());

		Message got = peer.next();
		assertNotNull(got);
		assertEquals(text, got.getBody());
		// The packet id equals the row's id, which is how the later receipt finds the row.
		assertEquals(rows(chat).getItem(last).get_id(), got.getPacketID());
		assertTrue(AppHost.waitUntil(() -> "Sent".equals(status(chat, last)), 10000));
		// The server's receipt, from the peer's bare JID, leaves my row my name.
		AppHost.settle(1500);
		// After the server's receipt, the stored row must still carry my full name, me[2].
		One2OneDataSource messages = new One2OneDataSource(AppHost.app());
		messages.opendatabase();
		android.database.Cursor mine = messages.getChatMessages(peer.jid());
		assertTrue(mine.moveToFirst());
		assertEquals(me[2], mine.getString(mine.getColumnIndex("name")));
		mine.close();

		// A delivery receipt from the peer for that packet id must move the row to the delivered
		// text.
		peer.delivered(me[0] + "@chat.example", got.getPacketID());
		assertTrue(AppHost.waitUntil(() -> "Delivered on Messenger".equals(status(chat, last)), 10000));
	}

	@Test
	public void aMessageForAClosedChatIsANotificationThatOpensItAndTheOpenChatShowsMessagesLive() throws Exception {
		String[] me = AppTestSupport.signIn(3);
		String myJid = me[0] + "@chat.example";
		peer = new ChatPeer(2);
		NotificationManager notifications = (NotificationManager) AppHost.app()
				.getSystemService(Context.NOTIFICATION_SERVICE);

		Constants.identcurrentlytalkingto = ""; // no chat open, whatever an earlier test left open
		peer.send(myJid, "are you there?", null);
		// With no chat open, the incoming message must raise exactly one notification.
		assertTrue(AppHost.waitUntil(() -> shadowOf(notifications).size() == 1, 10000));
		Notification notification = shadowOf(notifications).getAllNotifications().get(0);
		// The notification's content intent must carry the peer's JID, and opening the chat from
		// it must cancel the notification.
		Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(peer.jid(), opens.getStringExtra(Constants.INTENT_KEY_USER_ROASTER_IDENT));

		SingleChatActivity chat = Robolectric.buildActivity(SingleChatActivity.class, opens).setup().get();
		assertEquals(0, shadowOf(notifications).size());
		int before = rows(chat).getCount();
		// The received message is the last row of the loaded history.
		assertEquals("are you there?", rows(chat).getItem(before - 1).getMessage());

		TextView typing = (TextView) chat.findViewById(R.id.typingStatusTextView);
		peer.composing(myJid);
		assertTrue(AppHost.waitUntil(() -> "typing...".equals(typing.getText().toString()), 10000));
		// The same fresh packet id is sent twice, so the chat must show the message only once.
		String id = "p" + System.nanoTime();
		peer.send(myJid, "hello", id);
		peer.send(myJid, "hello", id);
		assertTrue(AppHost.waitUntil(() -> rows(chat).getCount() == before + 1, 10000));
		// The extra 1.5 s gives a late duplicate time to arrive before the count is checked again.
		AppHost.settle(1500);
		assertEquals("the same packet twice is one message, shown once", before + 1, rows(chat).getCount());
		assertEquals("hello", rows(chat).getItem(before).getMessage());
		// While this chat is open, its messages raise no notification.
		assertEquals(0, shadowOf(notifications).size());

		// copy, then delete, from the long-press menu of the row
		ListView list = (ListView) chat.findViewById(R.id.groupChatListView);
		// Long-press menu item 0 copies the message text, and item 1 deletes it.
		rows(chat).getView(before, null, list).findViewById(R.id.inner).performLongClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		ClipboardManager clipboard = (ClipboardManager) AppHost.app().getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("hello", clipboard.getText().toString());
		String hello = rows(chat).getItem(before).get_id();
		rows(chat).getView(before, null, list).findViewById(R.id.inner).performLongClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertEquals(before, rows(chat).getCount());
		One2OneDataSource messages = new One2OneDataSource(AppHost.app());
		messages.opendatabase();
		// Deleting removes the stored message as well as the list row.
		assertEquals(0, messages.getChatMessage(hello).getCount());
	}

	@Test
	public void theChatHearsEachUpdateOnceAndShowsSendAsSent() {
		String ident = "u" + System.nanoTime() + "@chat.example";
		One2OneDataSource messages = new One2OneDataSource(AppHost.app());
		messages.opendatabase();
		// An outgoing message stored directly with status "wait" must show as Sending.. before any
		// broadcast arrives.
		Inbox mine = new Inbox("Me", "out", 1, 1, "Ann", ident, "wait", 0);
		mine.set_message_type("msg");
		String id = messages.addmessage(mine);
		Intent intent = new Intent(AppHost.app(), SingleChatActivity.class)
				.putExtra(Constants.INTENT_KEY_USER_ROASTER_IDENT, ident).putExtra(Constants.INTENT_KEY_USER_FULL_NAME, "Ann");
		SingleChatActivity chat = Robolectric.buildActivity(SingleChatActivity.class, intent).setup().get();
		assertEquals("Sending..", status(chat, 0));

		// A "send" notice for that packet id must turn the row to Sent.
		AppHost.app().sendBroadcast(new Intent("SingleChatListAndRosterUpdate")
				.putExtra(Constants.INTENT_KEY_USER_ROASTER_IDENT, ident)
				.putExtra(Constants.INTENT_KEY_USER_NOTIFICATION, "send")
				.putExtra(Constants.INTENT_KEY_USER_DELIVERED_PACKETID, id));
		// settle(0) runs the pending work so the broadcast is handled before the assertion.
		AppHost.settle(0);
		assertEquals("Sent", status(chat, 0));

		// A broadcast naming one message id must add exactly one row, so the count is 2 and a
		// second handler would show up as 3.
		String in = messages.addmessage(new Inbox("Ann", "in", 2, 0, "Me", ident, "app", 1));
		AppHost.app().sendBroadcast(new Intent("SingleChatListAndRosterUpdate")
				.putExtra(Constants.INTENT_KEY_USER_ROASTER_IDENT, ident).putExtra(Constants.INTENT_KEY_MSG_ID, in));
		AppHost.settle(0);
		assertEquals(2, rows(chat).getCount());
	}

	/** The position of the received picture in the chat, -1 while there is none. */
	private static int incomingImage(SingleChatActivity chat) {
		for (int n = 0; n < rows(chat).getCount(); n++) {
			// Incoming rows have flag 0, so the outgoing image row stored by the test is skipped.
			if (rows(chat).getItem(n).getFlag() == 0 && "image".equals(rows(chat).getItem(n).get_message_type())) {
				return n;
			}
		}
		return -1;
	}

	private static byte[] download(String url) throws Exception {
		InputStream in = new URL(url).openStream();
		try {
			return in.readAllBytes();
		} finally {
			in.close();
		}
	}

	@Test
	public void aRecordingAndAnImageGoThroughTheStandInBothWays() throws Exception {
		String[] me = AppTestSupport.signIn(3);
		peer = new ChatPeer(2);
		SingleChatActivity chat = open(peer);
		int before = rows(chat).getCount();

		View mic = chat.findViewById(R.id.micbutton);
		// ACTION_DOWN starts recording; after 3.2 s the test overwrites the file at chat.ar.path
		// with known bytes before ACTION_UP, so the upload can be compared byte for byte.
		mic.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		AppHost.settle(3200);
		byte[] voice = "not really 3gp".getBytes("UTF-8");
		Files.write(new File(chat.ar.path).toPath(), voice);
		mic.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		// The recording row is appended at index before.
		assertEquals("recording", rows(chat).getItem(before).get_message_type());
		Message recording = peer.next();
		// The message is marked with file=recording, and its body is a URL that must serve the
		// same bytes.
		assertEquals("recording", recording.getProperty("file"));
		assertEquals(new String(voice, "UTF-8"), new String(download(recording.getBody()), "UTF-8"));

		// an image, sent as the chat sends a picked one, then sent back by the other user
		One2OneDataSource messages = new One2OneDataSource(AppHost.app());
		messages.opendatabase();
		// An outgoing image row with status "wait"; its picture must be at
		// SMSAll/ONE2ONE/SMSAll_Image/Image-<id>.jpg, the path then passed to sendFile.
		Inbox mine = new Inbox(me[2], "", 1, 1, peer.user[2], peer.jid(), "wait", 0);
		mine.set_message_type("image");
		String id = messages.addmessage(mine);
		File picture = new File(Environment.getExternalStorageDirectory(), "SMSAll/ONE2ONE/SMSAll_Image/Image-" + id + ".jpg");
		picture.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(picture);
		Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		MyService.sendFile(peer.jid(), "image", picture.getPath(), id, "one2one");
		Message image = peer.next();
		assertEquals("image", image.getProperty("file"));

		// a body that is not the picture's JSON brings no picture
		Message junk = new Message(me[0] + "@chat.example", Message.Type.chat);
		// Sent first, so a malformed body must neither add an image row nor block the valid
		// message that follows.
		junk.setBody("no picture");
		junk.setProperty("file", "image");
		peer.connection.sendPacket(junk);
		Message back = new Message(me[0] + "@chat.example", Message.Type.chat);
		// The peer sends my own image JSON back; the received row must hold that JSON's "path" and
		// get a thumbnail file named by its own id.
		back.setBody(image.getBody());
		back.setProperty("file", "image");
		peer.connection.sendPacket(back);
		assertTrue(AppHost.waitUntil(() -> incomingImage(chat) >= 0, 20000));
		int at = incomingImage(chat);
		Inbox received = rows(chat).getItem(at);
		assertEquals(new JSONObject(image.getBody()).getString("path"), received.getMessage());
		assertTrue(new File(Environment.getExternalStorageDirectory(),
				"SMSAll/ONE2ONE/SMSAll_Thumb_Images/Image-" + received.get_id() + ".jpg").exists());

		// A tap on the image opens ImageViewer with the full file path in "img"; the test waits
		// for the download and the drawable, then compares the file size with the original.
		row(chat, at).findViewById(R.id.innerImageViewLayout).performClick();
		Intent viewer = shadowOf(AppHost.app()).getNextStartedActivity();
		assertEquals(ImageViewer.class.getName(), viewer.getComponent().getClassName());
		ImageViewer shown = Robolectric.buildActivity(ImageViewer.class, viewer).setup().get();
		File full = new File(viewer.getStringExtra("img"));
		assertTrue(AppHost.waitUntil(() -> full.exists() && shown.imageView.getDrawable() != null, 20000));
		assertEquals(picture.length(), full.length());
	}
}
