/*
 * Runs the chat list adapters under Robolectric against the real layouts. Rows built by row() take
 * their media file name from the id and their row kind from the type. The tests drive getView,
 * filters and clicks, then flush the main looper so queued filter results and player callbacks
 * run. Finally they inspect views, dialogs, started activities and the shadow MediaPlayer state.
 */
package Adapters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galmevio.smsall.R;

import Classes.ChatMessage;
import Classes.PersonalGroup;

import DataBase.Inbox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

/** Rules of the chat-list rows: unread badges after a search, listeners of recycled rows, the audio player. */
@RunWith(RobolectricTestRunner.class)
public class ChatRowsTest {

	/**
	 * The Robolectric application is the context for adapters that need no Activity.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	private static Inbox row(String id, String type, String from) {
		// Every row shares the same timestamp and flag 0; only the id, type and sender name vary.
		Inbox inbox = new Inbox(from, "hello " + from, 1000, 0, "Me", from.toLowerCase() + "@chat.example", "app", 0);
		inbox.set_id(id);
		inbox.set_message_type(type);
		return inbox;
	}

	@Test
	public void theBadgeFollowsItsConversationAfterASearch() {
		ArrayList<Inbox> rows = new ArrayList<Inbox>(Arrays.asList(row("1", "msg", "Anna"), row("2", "msg", "Boris")));
		// Counts pair with rows by index: Anna has 0 and Boris 4.
		InboxAdapter adapter = new InboxAdapter(app, R.layout.inbox_adapter_list_layout, rows,
				new ArrayList<Integer>(Arrays.asList(0, 4)));
		adapter.getFilter().filter("boris");
		// Filtering delivers its result through the main looper, so the looper must be idled
		// before the adapter is read.
		shadowOf(Looper.getMainLooper()).idle();

		// After filtering, position 0 is Boris, and the badge must show his 4, not the 0 that
		// belonged to position 0 of the full list.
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
		// Passing the recording row's view as convertView makes the audio row reuse it, so a
		// long-click listener set for the first row would still be attached.
		view = adapter.getView(1, view, parent);
		// performLongClick returns false when no listener consumed the press; no delete dialog may
		// appear and no row may be removed.
		assertFalse(view.findViewById(R.id.innerAudioViewLayout).performLongClick());
		assertNull(ShadowDialog.getLatestDialog());
		assertEquals(2, adapter.getCount());
	}

	@Test
	public void clearingTheGroupFilterShowsEveryGroupAgain() {
		ArrayList<PersonalGroup> groups = new ArrayList<PersonalGroup>(Arrays.asList(
				new PersonalGroup("Alpha", "a", "me", "Me"), new PersonalGroup("Beta", "b", "me", "Me")));
		PersonalGroupInboxAdapter adapter = new PersonalGroupInboxAdapter(app, R.layout.personal_group_inbox_adapter_list_layout, groups, "me");
		adapter.getFilter().filter("beta");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, adapter.getCount());
		// A null constraint must restore the full list rather than keep the last filter.
		adapter.getFilter().filter(null);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, adapter.getCount());
	}

	private static void playable(String path) {
		// Registers the path with ShadowMediaPlayer as a playable source lasting 1000 ms with no
		// preparation delay; an unregistered path cannot be prepared.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(1000, 0));
	}

	private static void released(MediaPlayer player) {
		// END is the state a shadow player enters after release().
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
	}

	/** A missing file leaves no player behind; a player given up for another row or played out is released. */
	@Test
	public void aChatPlayerIsReleasedWhenDroppedAndAMissingFileLeavesNone() {
		SingleUserDiscussArrayAdapter adapter = new SingleUserDiscussArrayAdapter(app, R.layout.listitem_discuss);
		adapter.add(row("1", "recording", "Anna"));
		adapter.add(row("2", "audio", "Anna"));
		LinearLayout parent = new LinearLayout(app);
		View recording = adapter.getView(0, null, parent).findViewById(R.id.innerAudioViewLayout);
		View audio = adapter.getView(1, null, parent).findViewById(R.id.innerAudioViewLayout);
		// Audio rows use their row id with .mp3 and recordings with .3gp, under this one-to-one
		// folder.
		String files = SingleUserDiscussArrayAdapter.root + "/SMSAll/ONE2ONE/SMSAll_Audio/Audio-";
		// Clicked while its file is still unregistered, the row must leave no player, so the next
		// click starts a fresh one.
		audio.performClick();
		playable(files + "2.mp3");
		playable(files + "1.3gp");
		audio.performClick();
		assertTrue(adapter.mp.isPlaying());
		MediaPlayer old = adapter.mp;
		// Starting another row must release the player that was playing.
		recording.performClick();
		released(old);
		old = adapter.mp;
		audio.performClick();
		released(old);
		old = adapter.mp;
		// Idling past the 1000 ms duration lets completion run, which must release the player and
		// clear mp.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
		assertNull(adapter.mp);
		released(old);
	}

	@Test
	public void aGroupPlayerIsReleasedWhenDroppedAndAMissingFileLeavesNone() {
		GroupChatActivityAdapter adapter = new GroupChatActivityAdapter(app, R.layout.listitem_discuss);
		adapter.add(new ChatMessage("1", "Anna", "m1", 0, "0", true, "app", "anna@chat.example", "audio"));
		adapter.add(new ChatMessage("2", "Anna", "m2", 0, "0", true, "app", "anna@chat.example", "recording"));
		LinearLayout parent = new LinearLayout(app);
		View audio = adapter.getView(0, null, parent).findViewById(R.id.innerAudioViewLayout);
		View recording = adapter.getView(1, null, parent).findViewById(R.id.innerAudioViewLayout);
		// Group files are named after the message's third constructor argument (m1, m2), not its
		// first.
		String files = GroupChatActivityAdapter.root + "/SMSAll/GROUP/SMSAll_Audio/Audio-";
		audio.performClick();
		playable(files + "m1.mp3");
		audio.performClick();
		assertTrue(adapter.mp.isPlaying());
		MediaPlayer old = adapter.mp;
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
		assertNull(adapter.mp);
		released(old);
		recording.performClick();
		playable(files + "m2.3gp");
		recording.performClick();
		assertTrue(adapter.mp.isPlaying());
		old = adapter.mp;
		// Here the switch goes from a recording back to an audio row, and then back again.
		audio.performClick();
		released(old);
		old = adapter.mp;
		recording.performClick();
		released(old);
	}

	/** A long press on a picture offers Delete and does not also open the picture. */
	@Test
	public void aLongPressOnAPictureOpensNoViewer() throws Exception {
		// The thumbnail name uses row id 3, so the adapter finds a picture to show.
		File thumb = new File(SingleUserDiscussArrayAdapter.root + "/SMSAll/ONE2ONE/SMSAll_Thumb_Images/Image-3.jpg");
		thumb.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(thumb);
		Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		SingleUserDiscussArrayAdapter adapter = new SingleUserDiscussArrayAdapter(app, R.layout.listitem_discuss);
		adapter.add(row("3", "image", "Anna"));
		// A real Activity window attaches the row, which long-press detection needs.
		Activity activity = Robolectric.setupActivity(Activity.class);
		LinearLayout parent = new LinearLayout(activity);
		activity.setContentView(parent);
		parent.addView(adapter.getView(0, null, parent));
		shadowOf(Looper.getMainLooper()).idle();
		View image = parent.findViewById(R.id.innerImageViewLayout);
		long down = SystemClock.uptimeMillis();
		// The press is held past the long-press timeout before release, so the long press fires
		// first and the following release must not count as a tap.
		image.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 1, 1, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
		image.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 1, 1, 0));
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(ShadowDialog.getLatestDialog());
		// No viewer activity may start from the release after the long press.
		assertNull(shadowOf(app).getNextStartedActivity());
	}
}
