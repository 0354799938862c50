/*
 * Stand-in for the Android host under Robolectric: what the device does for the app and Robolectric
 * leaves out. It brings the network up and down, creates the services the app starts (MyService,
 * the push service), opens the activities the app starts and hands back their results, lets the main
 * looper run, and gives the device's phone book and media store. For the driver of the README's
 * start command it also plays the other apps the app asks for a result (the gallery, the audio and
 * video pickers, the camera, the contact editor), taps notifications, records from a microphone
 * (Microphone) and plays any audio file (playable). The driver and the tests share it.
 */
package com.galmevio.smsall;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.MediaRecorder;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.service.notification.StatusBarNotification;

import com.galmevio.smsall.util.MyService;

import org.jivesoftware.smack.XMPPConnection;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

public class AppHost {

	/** The activities on screen, the top one first. */
	public static final Deque<Activity> activities = new ArrayDeque<Activity>();
	private static final Map<Activity, ActivityController<? extends Activity>> controllers = new HashMap<Activity, ActivityController<? extends Activity>>();
	/** For each activity the host opened: the activity that started it and the request code (-1: none). */
	private static final Map<Activity, Object[]> starts = new HashMap<Activity, Object[]>();
	private static final Map<String, ServiceController<? extends Service>> services = new HashMap<String, ServiceController<? extends Service>>();
	private static int startId;
	/** Another app's screen that the app started for a result: the caller, the request code, the intent. */
	public static Object[] otherApp;
	/** Whether the main looper's clock follows the wall clock (the driver), or stands until a test moves it. */
	public static boolean clockRuns;
	private static long clockAt;

	/** A user of stubs/users: ident, password, full name, phone number. */
	public static String[] user(int index) {
		try {
			return Files.readAllLines(Paths.get("stubs/users"), StandardCharsets.UTF_8).stream()
					.filter(line -> line.trim().length() > 0 && !line.startsWith("#"))
					.skip(index).findFirst().get().split("\t");
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** The device starts with wifi off, tells the app, then has wifi on (mobile data stays off). */
	public static void networkUp() {
		services.clear();
		activities.clear();
		controllers.clear();
		starts.clear();
		otherApp = null;
		wifi(NetworkInfo.State.DISCONNECTED);
		connectivityChanged();
		wifi(NetworkInfo.State.CONNECTED);
	}

	public static void wifi(NetworkInfo.State state) {
		ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo.DetailedState detail = state == NetworkInfo.State.CONNECTED ? NetworkInfo.DetailedState.CONNECTED
				: NetworkInfo.DetailedState.DISCONNECTED;
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(detail, ConnectivityManager.TYPE_WIFI, 0, true, state);
		shadowOf(cm).setActiveNetworkInfo(state == NetworkInfo.State.CONNECTED ? wifi : null);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true,
				NetworkInfo.State.DISCONNECTED));
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
	}

	/**
	 * The device's network goes down or comes up, with the connectivity broadcast. Going down
	 * breaks the app's open XMPP connection, as losing the network does.
	 */
	public static void network(boolean up) {
		wifi(up ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
		connectivityChanged();
		XMPPConnection connection = MyService.get_connection_instance();
		if (!up && connection != null) {
			try {
				((Socket) ReflectionHelpers.getField(connection, "socket")).close();
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/** The system's connectivity broadcast, delivered to the receivers that want it. */
	public static void connectivityChanged() {
		app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Starts the launcher as the device would. */
	public static Activity launch() {
		// the device's phone book (stubs/phonebook)
		Robolectric.buildContentProvider(com.galmevio.smsall.stubs.PhoneBookProvider.class)
				.create(android.provider.ContactsContract.AUTHORITY);
		// the device's media store
		Robolectric.buildContentProvider(com.galmevio.smsall.stubs.MediaStoreProvider.class).create(MediaStore.AUTHORITY);
		return show(Robolectric.buildActivity(ActivityTab.class).setup());
	}

	private static Activity show(ActivityController<? extends Activity> controller) {
		controllers.put(controller.get(), controller);
		activities.push(controller.get());
		return controller.get();
	}

	public static Activity top() {
		return activities.peek();
	}

	/** Lets the app run for the given time, doing the host's part meanwhile. */
	public static void settle(long millis) {
		long end = System.currentTimeMillis() + millis;
		do {
			step();
			sleep(50);
		} while (System.currentTimeMillis() < end);
		step();
	}

	/** Lets the app run until the condition holds; false if it did not within the time. */
	public static boolean waitUntil(BooleanSupplier condition, long millis) {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			step();
			if (condition.getAsBoolean()) return true;
			sleep(50);
		}
		return condition.getAsBoolean();
	}

	private static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	private static void step() {
		if (clockRuns) {
			long now = System.currentTimeMillis();
			// Unlike plain Robolectric, whose paused main looper clock stands still until a test
			// moves it, here the clock moves on by the wall-clock time since the last step, so
			// messages posted with a delay fall due as on a device; with clockRuns false it stands
			// still.
			if (clockAt > 0 && now > clockAt) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - clockAt));
			clockAt = now;
		}
		shadowOf(Looper.getMainLooper()).idle();
		Intent intent;
		while ((intent = shadowOf(app()).getNextStartedService()) != null) {
			startService(intent);
		}
		// what was started since the last step, in order, by the activity in front
		List<Intent> started = new ArrayList<Intent>();
		while ((intent = shadowOf(app()).getNextStartedActivity()) != null) {
			started.add(0, intent);
		}
		Activity caller = top();
		Map<Intent, Integer> requestCodes = new IdentityHashMap<Intent, Integer>();
		ShadowActivity.IntentForResult forResult;
		while (caller != null && (forResult = shadowOf(caller).getNextStartedActivityForResult()) != null) {
			requestCodes.put(forResult.intent, forResult.requestCode);
		}
		for (Intent each : started) {
			open(each, caller, requestCodes.containsKey(each) ? requestCodes.get(each) : -1);
		}
		for (Activity finished : activities.toArray(new Activity[0])) {
			if (finished.isFinishing()) close(finished);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Takes a finished activity off the screen, hands its result back and resumes the one under it. */
	private static void close(Activity finished) {
		boolean wasTop = activities.peek() == finished;
		activities.remove(finished);
		ActivityController<? extends Activity> controller = controllers.remove(finished);
		ActivityController<? extends Activity> below = wasTop ? controllers.get(activities.peek()) : null;
		if (controller != null && wasTop) controller.pause(); // one under another is stopped already
		if (below != null) below.restart();
		handBack(finished);
		if (below != null) below.resume();
		if (controller != null) (wasTop ? controller.stop() : controller).destroy();
	}

	/** Hands the result of a finished activity to the activity that started it for one. */
	private static void handBack(Activity finished) {
		Object[] start = starts.remove(finished);
		if (start == null || start[0] == null || (Integer) start[1] < 0) return;
		ShadowActivity shadow = shadowOf(finished);
		dispatchResult(start[0], (Integer) start[1], shadow.getResultCode(), shadow.getResultIntent());
	}

	private static void dispatchResult(Object caller, int requestCode, int resultCode, Intent data) {
		ReflectionHelpers.callInstanceMethod(Activity.class, caller, "dispatchActivityResult",
				ClassParameter.from(String.class, null), ClassParameter.from(int.class, requestCode),
				ClassParameter.from(int.class, resultCode), ClassParameter.from(Intent.class, data),
				ClassParameter.from(String.class, "ACTIVITY_RESULT"));
	}

	/** The other app closes with a result: the activity that waited for it comes back and gets it. */
	public static void answer(int resultCode, Intent data) {
		if (otherApp == null) throw new IllegalStateException("no other app is open");
		Object[] waiting = otherApp;
		otherApp = null;
		ActivityController<? extends Activity> controller = controllers.get(waiting[0]);
		controller.restart();
		dispatchResult(waiting[0], (Integer) waiting[1], resultCode, data);
		controller.resume();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * The other app (the gallery, an audio or video picker, the camera) returns the file as a
	 * device's does: a picked file gets a media store row; the camera copies its photo to the row
	 * that the app inserted for it, or without one returns the picture itself, as does a picker
	 * asked for its data.
	 */
	public static void attach(File file) throws IOException {
		if (otherApp == null) throw new IllegalStateException("no other app is open");
		Intent asked = (Intent) otherApp[2];
		if (Intent.ACTION_CHOOSER.equals(asked.getAction())) asked = asked.getParcelableExtra(Intent.EXTRA_INTENT);
		ContentResolver resolver = app().getContentResolver();
		Uri output = asked.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		Intent result = new Intent();
		if (output != null) {
			File photo = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM),
					System.currentTimeMillis() + "-" + file.getName());
			photo.getParentFile().mkdirs();
			Files.copy(file.toPath(), photo.toPath());
			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.DATA, photo.getAbsolutePath());
			resolver.update(output, values, null, null);
			result = null;
		} else if (MediaStore.ACTION_IMAGE_CAPTURE.equals(asked.getAction()) || asked.getBooleanExtra("return-data", false)) {
			result.putExtra("data", BitmapFactory.decodeFile(file.getPath()));
		} else {
			String type = asked.getType() == null ? "" : asked.getType();
			Uri table = asked.getData() != null ? asked.getData()
					: type.startsWith("video") ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
					: type.startsWith("audio") ? MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
					: MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.TITLE, file.getName());
			values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
			result.setData(resolver.insert(table, values));
		}
		answer(Activity.RESULT_OK, result);
	}

	/** The device's contact editor saves the contact in the phone book and returns. */
	public static void addContact(String name, String number) {
		ContentValues values = new ContentValues();
		values.put(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, name);
		values.put(ContactsContract.CommonDataKinds.Phone.NUMBER, number);
		Uri row = app().getContentResolver().insert(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, values);
		answer(Activity.RESULT_OK, new Intent().setData(row));
	}

	/** The notifications in the status bar, the newest last. */
	public static List<StatusBarNotification> notifications() {
		NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		List<StatusBarNotification> shown = new ArrayList<StatusBarNotification>(Arrays.asList(shadowOf(manager).getActiveNotifications()));
		shown.sort(Comparator.comparingLong(each -> each.getNotification().when));
		return shown;
	}

	/** Taps a notification: its intent is sent, and one that cancels itself goes from the status bar. */
	public static void openNotification(StatusBarNotification tapped) throws PendingIntent.CanceledException {
		tapped.getNotification().contentIntent.send();
		if ((tapped.getNotification().flags & Notification.FLAG_AUTO_CANCEL) != 0) {
			((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).cancel(tapped.getTag(), tapped.getId());
		}
	}

	/**
	 * The host's media player plays any audio file or URL the app hands it, for as long as its size
	 * lasts: a recording of the Microphone at its 12.2 kbit/s, anything else at 128 kbit/s.
	 */
	public static ShadowMediaPlayer.MediaInfo playable(DataSource source) {
		String path = ReflectionHelpers.getField(source, "dataSource");
		byte[] magic = new byte[AMR.length];
		long size;
		try (InputStream in = path.startsWith("http") ? new URL(path).openStream() : new FileInputStream(path)) {
			size = in.readNBytes(magic, 0, magic.length);
			size += in.transferTo(OutputStream.nullOutputStream());
		} catch (IOException e) {
			return null; // nothing to play: setDataSource fails
		}
		// The length comes from the byte count, not from decoding as a real player does: a
		// Microphone file of 6 + 50 × 32 = 1606 bytes plays (1606 − 6) / 32 × 20 = 1000 ms, and
		// any other 16000-byte file plays 16000 × 8 / 128 = 1000 ms.
		long millis = Arrays.equals(magic, AMR) ? (size - AMR.length) / 32 * 20 : size * 8 / 128;
		return new ShadowMediaPlayer.MediaInfo((int) millis, 0);
	}

	private static final byte[] AMR = "#!AMR\n".getBytes(StandardCharsets.US_ASCII);

	/** The host's microphone: when the recorder stops, its output file holds what it recorded, as AMR speech frames. */
	@Implements(MediaRecorder.class)
	public static class Microphone extends ShadowMediaRecorder {
		private long startedAt;

		@Override
		@Implementation
		protected void start() {
			super.start();
			startedAt = System.currentTimeMillis();
		}

		@Override
		@Implementation
		protected void stop() {
			super.stop();
			try (OutputStream out = new FileOutputStream(getOutputPath())) {
				out.write(AMR);
				byte[] frame = new byte[32];
				frame[0] = 0x3C; // a 20 ms frame at 12.2 kbit/s
				// Each frame is only its 12.2 kbit/s header byte followed by zero bytes, one frame
				// per 20 ms since start, so 1000 ms gives 50 frames after the 6-byte header: a
				// recording's length with no sound in it.
				for (long recorded = 0; recorded < System.currentTimeMillis() - startedAt; recorded += 20) out.write(frame);
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	@SuppressWarnings("unchecked")
	private static void startService(Intent intent) {
		try {
			String name = intent.getComponent().getClassName();
			ServiceController<? extends Service> service = services.get(name);
			// A service once built is kept for the whole run and never destroyed, so a start after
			// it has stopped itself reaches the same instance without a new onCreate, where a
			// device would create a fresh one.
			if (service == null) {
				service = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
				services.put(name, service);
			}
			service.withIntent(intent).startCommand(0, ++startId);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void open(Intent intent, Activity caller, int requestCode) {
		if (intent.getComponent() == null) {
			// another app's screen, such as the gallery or the camera: the caller waits for its answer
			ActivityController<? extends Activity> front = controllers.get(caller);
			// An implicit intent started without a request code, or by an activity this host did
			// not open, shows nothing and leaves the caller resumed, whereas a device would open
			// the matching app or throw ActivityNotFoundException.
			if (requestCode >= 0 && front != null) {
				front.pause().stop();
				otherApp = new Object[] {caller, requestCode, intent};
			}
			return;
		}
		try {
			Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			ActivityController<? extends Activity> front = controllers.get(activities.peek());
			if (front != null) front.pause();
			// Every start builds a new instance on top of the stack, so launch modes and the
			// intent's flags, such as FLAG_ACTIVITY_CLEAR_TOP, have no effect here as they would
			// on a device.
			ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).create();
			starts.put(controller.get(), new Object[] {caller, requestCode});
			if (controller.get().isFinishing()) {
				// finished while being created: it never shows, and the one in front resumes
				controller.destroy();
				handBack(controller.get());
				if (front != null) front.resume();
				return;
			}
			controller.start().postCreate(null).resume().visible().topActivityResumed(true);
			if (front != null) front.stop();
			show(controller);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Hands the app a push message, as the push service does. */
	public static void push(Map<String, String> extras) {
		Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE");
		intent.setClassName(app(), app().getPackageName() + ".GCMIntentService");
		for (Map.Entry<String, String> extra : extras.entrySet()) {
			intent.putExtra(extra.getKey(), extra.getValue());
		}
		startService(intent);
	}
}
