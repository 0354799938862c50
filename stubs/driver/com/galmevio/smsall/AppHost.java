/*
 * Stand-in for the Android host under Robolectric: what the device does for the app and Robolectric
 * leaves out. It brings the network up, creates the services the app starts (MyService, the push
 * service), opens the activities the app starts and hands back their results, and lets the main
 * looper run. The driver of the README's start command and the tests share it.
 */
package com.galmevio.smsall;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayDeque;
import java.util.ArrayList;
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
		ReflectionHelpers.callInstanceMethod(Activity.class, start[0], "dispatchActivityResult",
				ClassParameter.from(String.class, null), ClassParameter.from(int.class, start[1]),
				ClassParameter.from(int.class, shadow.getResultCode()),
				ClassParameter.from(Intent.class, shadow.getResultIntent()),
				ClassParameter.from(String.class, "ACTIVITY_RESULT"));
	}

	@SuppressWarnings("unchecked")
	private static void startService(Intent intent) {
		try {
			String name = intent.getComponent().getClassName();
			ServiceController<? extends Service> service = services.get(name);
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
			return; // another app's screen, such as the camera: none is installed here
		}
		try {
			Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			ActivityController<? extends Activity> front = controllers.get(activities.peek());
			if (front != null) front.pause();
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
