/*
 * The driver of the README's start command: starts the launcher under Robolectric and plays the
 * steps of the file named by -Ddriver.steps, one a line:
 *   tap ID | longtap ID | type ID TEXT | pick TEXT | longpick TEXT | menu ID | back | wait MS |
 *   push key=value;key=value | item ID N | attach FILE | record MS | notifications |
 *   opennotification [ID] | net off | net on | addcontact NAME|NUMBER
 * (ID: a name of R.id; pick: a list row or dialog item by its text; the README tells each step).
 * The device's parts are AppHost's: its Microphone records, its media player plays any audio file,
 * and the app's clock runs with the wall clock. After each step it prints the texts on screen; at
 * the end it saves a screenshot to -Ddriver.screenshot (target/screen.png).
 * What the app and Robolectric log goes to target/driver.log.
 */
package com.galmevio.smsall;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.SystemClock;
import android.service.notification.StatusBarNotification;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = AppHost.Microphone.class)
public class AppDriver {

	private static final PrintStream screen = System.out;

	@Test
	public void run() throws Exception {
		PrintStream log = new PrintStream(new FileOutputStream("target/driver.log"), true);
		System.setOut(log);
		System.setErr(log);
		// The graphics runtime sets up its JNI class references on this thread, before a worker thread draws.
		Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).copyPixelsToBuffer(java.nio.ByteBuffer.allocate(4));
		ShadowMediaPlayer.setMediaInfoProvider(AppHost::playable);
		AppHost.clockRuns = true;
		AppHost.networkUp();
		AppHost.launch();
		AppHost.settle(1500);
		show("start");
		for (String line : Files.readAllLines(Paths.get(System.getProperty("driver.steps")), StandardCharsets.UTF_8)) {
			if (line.trim().length() == 0 || line.startsWith("#")) continue;
			String[] words = line.trim().split(" ", 3);
			Activity activity = AppHost.top();
			switch (words[0]) {
			case "tap": find(words[1]).performClick(); break;
			case "longtap": find(words[1]).performLongClick(); break;
			// The text replaces the field's content in one call, with no key events and no input
			// method, so text watchers see a single change and key listeners see nothing, unlike
			// typing on a device.
			case "type": ((EditText) find(words[1])).setText(words.length > 2 ? words[2] : ""); break;
			case "pick": pick(line.substring(5).trim(), false); break;
			case "longpick": pick(line.substring(9).trim(), true); break;
			// The handler gets a bare item carrying only this id, without the menu being built or
			// shown, so it runs even where the app's menu would lack or hide that item.
			case "menu": activity.onOptionsItemSelected(new RoboMenuItem(id(words[1]))); break;
			case "back": back(); break;
			case "wait": AppHost.settle(Long.parseLong(words[1])); break;
			case "push":
				Map<String, String> extras = new HashMap<String, String>();
				for (String pair : line.substring(5).split(";")) {
					extras.put(pair.substring(0, pair.indexOf('=')).trim(), pair.substring(pair.indexOf('=') + 1));
				}
				AppHost.push(extras);
				break;
			case "item": item(words[1], Integer.parseInt(words[2])); break;
			case "attach": AppHost.attach(new File(line.substring(7).trim())); break;
			case "record":
				View mic = root().findViewById(id("micbutton"));
				if (mic == null) mic = find("recordingImageView");
				touch(mic, MotionEvent.ACTION_DOWN);
				AppHost.settle(Long.parseLong(words[1]));
				touch(mic, MotionEvent.ACTION_UP);
				break;
			case "notifications":
				for (StatusBarNotification each : AppHost.notifications()) {
					Bundle shown = each.getNotification().extras;
					screen.println("  notification " + each.getId() + ": " + shown.getCharSequence(Notification.EXTRA_TITLE)
							+ " | " + shown.getCharSequence(Notification.EXTRA_TEXT));
				}
				break;
			case "opennotification":
				StatusBarNotification tapped = null;
				for (StatusBarNotification each : AppHost.notifications()) {
					if (words.length == 1 || each.getId() == Integer.parseInt(words[1])) tapped = each;
				}
				if (tapped == null) throw new IllegalArgumentException("no such notification: " + line);
				AppHost.openNotification(tapped);
				break;
			case "net":
				AppHost.network(words[1].equals("on"));
				break;
			case "addcontact":
				String contact = line.substring(11).trim();
				AppHost.addContact(contact.substring(0, contact.lastIndexOf('|')), contact.substring(contact.lastIndexOf('|') + 1));
				break;
			default: throw new IllegalArgumentException("unknown step: " + line);
			}
			AppHost.settle(1000);
			if (AppHost.top() == null) {
				screen.println("== " + line + " -> the app has closed");
				return;
			}
			show(line);
		}
		screenshot(System.getProperty("driver.screenshot", "target/screen.png"));
	}

	private static int id(String name) {
		Activity activity = AppHost.top();
		return activity.getResources().getIdentifier(name, "id", activity.getPackageName());
	}

	private static View root() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) return dialog.getWindow().getDecorView();
		return AppHost.top().getWindow().getDecorView();
	}

	private static View find(String name) {
		View view = root().findViewById(id(name));
		if (view == null) throw new IllegalArgumentException("no view " + name + " on screen");
		return view;
	}

	private static void back() {
		if (AppHost.otherApp != null) {
			AppHost.answer(Activity.RESULT_CANCELED, null); // the other app closes with no answer
			return;
		}
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			dialog.onBackPressed();
		} else {
			AppHost.top().onBackPressed();
		}
	}

	private static void touch(View view, int action) {
		long now = SystemClock.uptimeMillis();
		// The touch lands at the view's own corner and goes straight to that view, with no hit
		// test from the window as a finger on a device would get.
		MotionEvent event = MotionEvent.obtain(now, now, action, 0, 0, 0);
		view.dispatchTouchEvent(event);
		event.recycle();
	}

	/** Taps the Nth item (from 1) of the list or grid, in the open dialog, popup (the emoticon tray) or screen. */
	private static void item(String name, int n) {
		View found = null;
		Dialog dialog = ShadowDialog.getLatestDialog();
		PopupWindow popup = shadowOf(AppHost.app()).getLatestPopupWindow();
		if (dialog != null && dialog.isShowing()) found = dialog.getWindow().getDecorView().findViewById(id(name));
		if (found == null && popup != null && popup.isShowing()) found = popup.getContentView().findViewById(id(name));
		if (found == null) found = find(name);
		AdapterView<?> list = (AdapterView<?>) found;
		int position = n - 1;
		View item = list.getChildAt(position - list.getFirstVisiblePosition());
		// A row that is not laid out is built fresh from the adapter and is not a child of the
		// list, so a click on it reaches only listeners set on the row itself.
		if (item == null) item = list.getAdapter().getView(position, null, list);
		View target = clickable(item); // as on a device, a view in the item that takes taps gets the tap
		if (target != null) {
			target.performClick();
		} else {
			list.performItemClick(item, position, list.getItemIdAtPosition(position));
		}
	}

	private static View clickable(View view) {
		if (view.getVisibility() != View.VISIBLE) return null;
		if (view.hasOnClickListeners()) return view;
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				View found = clickable(group.getChildAt(i));
				if (found != null) return found;
			}
		}
		return null;
	}

	/** Clicks (or long-clicks) the row of a list, or the view, that shows the text. */
	private static void pick(String text, boolean longClick) {
		View view = withText(root(), text);
		if (view == null) throw new IllegalArgumentException("nothing on screen shows " + text);
		for (View child = view; child.getParent() instanceof View; child = (View) child.getParent()) {
			if (child.getParent() instanceof AdapterView) {
				AdapterView<?> list = (AdapterView<?>) child.getParent();
				int position = list.getPositionForView(child);
				long id = list.getItemIdAtPosition(position);
				if (longClick) {
					AdapterView.OnItemLongClickListener listener = list.getOnItemLongClickListener();
					if (listener == null || !listener.onItemLongClick(list, child, position, id)) {
						list.showContextMenuForChild(child);
					}
				} else {
					list.performItemClick(child, position, id);
				}
				return;
			}
		}
		if (longClick) view.performLongClick(); else view.performClick();
	}

	private static View withText(View view, String text) {
		if (view.getVisibility() != View.VISIBLE) return null;
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				View found = withText(group.getChildAt(i), text);
				if (found != null) return found;
			}
		}
		return null;
	}

	private static void show(String step) {
		StringBuilder texts = new StringBuilder();
		texts(root(), texts);
		if (AppHost.otherApp != null) texts.append("  [another app is open: " + ((Intent) AppHost.otherApp[2]).getAction() + "]\n");
		screen.println("== " + step + " -> " + AppHost.top().getClass().getSimpleName() + "\n" + texts);
	}

	private static void texts(View view, StringBuilder out) {
		if (view.getVisibility() != View.VISIBLE) return;
		if (view instanceof TextView) {
			TextView text = (TextView) view;
			String shown = text.getText().length() > 0 ? text.getText().toString()
					: text.getHint() == null ? "" : "(" + text.getHint() + ")";
			if (text.getError() != null) shown += " [" + text.getError() + "]";
			if (shown.length() > 0) out.append("  ").append(shown.replace('\n', ' ')).append('\n');
		}
		if (view instanceof ProgressBar && !((ProgressBar) view).isIndeterminate()) {
			out.append("  [" + ((ProgressBar) view).getProgress() + "/" + ((ProgressBar) view).getMax() + "]\n");
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) texts(group.getChildAt(i), out);
		}
	}

	private static void screenshot(String path) throws Exception {
		View view = root();
		Bitmap bitmap = Bitmap.createBitmap(Math.max(view.getWidth(), 1), Math.max(view.getHeight(), 1),
				Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(path)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		screen.println("screenshot: " + path);
	}
}
