/*
 * Tests the profile page PActivity, which the launcher opens from its profileTab menu item. open()
 * signs in, launches the launcher, selects that item and builds PActivity from the very intent the
 * launcher started, so the page gets the launcher's extras. profile() reads the stored profile row
 * back through ProfilesDataSource. The tests check that stored fields fill the form, and that Save
 * stays unclickable until a field changes. They also check that saving updates the local store and
 * the server record, that the date picker writes the date, and that a camera photo is resized,
 * cached on disk and served at the profile image URL.
 */
package com.galmevio.smsall;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import DataBase.ProfilesDataSource;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.galmevio.smsall.util.MyService;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

/** The profile page, opened from the launcher's menu. */
@RunWith(RobolectricTestRunner.class)
public class PActivityTest {

	private PActivity open() {
		AppTestSupport.signIn(0);
		Activity tabs = AppHost.launch();
		tabs.onOptionsItemSelected(new RoboMenuItem(R.id.profileTab));
		Intent intent = shadowOf(tabs).getNextStartedActivity();
		// Fails early if the menu item starts anything other than the profile page.
		assertEquals(PActivity.class.getName(), intent.getComponent().getClassName());
		PActivity page = Robolectric.buildActivity(PActivity.class, intent).setup().get();
		// Registered with AppHost like the launcher, so helpers that look at the activity stack
		// see the page.
		AppHost.activities.push(page);
		return page;
	}

	private static Cursor profile() {
		ProfilesDataSource pm = new ProfilesDataSource(AppHost.app());
		pm.opendatabase();
		Cursor c = pm.get_profile();
		// Fails unless a profile row exists; the cursor is returned on its first row.
		assertTrue(c.moveToFirst());
		return c;
	}

	@Test
	public void theStoredProfileShowsAndSaveWaitsForAChangeThenSavesAndPosts() throws Exception {
		AppTestSupport.signIn(0);
		ProfilesDataSource pm = new ProfilesDataSource(AppHost.app());
		pm.opendatabase();
		// The date keeps its trailing space because the page writes dates in that form, as the
		// date picker test expects "6-6-1991 ".
		pm.update_profile("female", "Paris", "3-4-1990 ", "music,films");
		PActivity page = open();
		assertTrue(((CheckBox) page.findViewById(R.id.CheckBoxFemale)).isChecked());
		assertEquals("Paris", ((EditText) page.findViewById(R.id.editTextCityName)).getText().toString());
		assertEquals("3-4-1990 ", ((TextView) page.findViewById(R.id.textViewDate)).getText().toString());
		TextView interests = (TextView) page.findViewById(R.id.multiAutoCompleteTextView1);
		// Interests come back with a trailing comma, and each of the two entries is drawn as an
		// ImageSpan.
		assertEquals("music,films,", interests.getText().toString());
		assertEquals(2, ((Spanned) interests.getText()).getSpans(0, interests.length(), ImageSpan.class).length);
		// Save is not clickable after loading, since nothing has changed yet.
		assertFalse(page.findViewById(R.id.profileSaveBtn).isClickable());

		((EditText) page.findViewById(R.id.editTextCityName)).setText("Lyon");
		assertTrue(page.findViewById(R.id.profileSaveBtn).isClickable());
		page.findViewById(R.id.profileSaveBtn).performClick();
		// The Constants.saved toast appears at once on the click; the server's "Profile Saved!"
		// toast is awaited separately below.
		assertEquals(Constants.saved, ShadowToast.getTextOfLatestToast());
		assertFalse(page.findViewById(R.id.profileSaveBtn).isClickable());
		// The local store has the new city straight after the click.
		assertEquals("Lyon", profile().getString(profile().getColumnIndex("city")));
		assertTrue(AppHost.waitUntil(() -> "Profile Saved!".equals(ShadowToast.getTextOfLatestToast()), 10000));
		// Reads the user record back from the API server with a client built on the page's
		// preferences; the profile fields sit under "dictionary".
		JSONObject kept = new JSONObject(new HTTPClient(page.getSharedPreferences(Constants.PREFS_NAME, 0))
				.get(Constants.API_SERVER_URL + "/user/" + MyService.MY_Ident, null, 0)).getJSONObject("dictionary");
		assertEquals("Lyon", kept.getString("user_location"));
		assertEquals("female", kept.getString("user_gender"));
		assertEquals("music,films,", kept.getString("user_intrest"));
	}

	@Test
	public void theDatePickerSetsTheDate() {
		PActivity page = open();
		assertFalse(page.findViewById(R.id.profileSaveBtn).isClickable());
		page.findViewById(R.id.imageButtonDoB).performClick();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePickerDialog months are zero-based, so 5 is June, and the page shows day-month-year
		// with a one-based month: 1991, 5, 6 gives "6-6-1991 ".
		picker.updateDate(1991, 5, 6);
		picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("6-6-1991 ", ((TextView) page.findViewById(R.id.textViewDate)).getText().toString());
		assertTrue(page.findViewById(R.id.profileSaveBtn).isClickable());
	}

	@Test
	public void aCameraPhotoIsScaledCachedPostedAndServed() throws Exception {
		PActivity page = open();
		page.findViewById(R.id.setprofileimage).performClick();
		AlertDialog options = ShadowAlertDialog.getLatestAlertDialog();
		// Item 0 of the options dialog is the camera, which must start ACTION_IMAGE_CAPTURE for a
		// result.
		shadowOf(options).clickOnItem(0);
		ShadowActivity.IntentForResult camera = shadowOf(page).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		// The same intent must also be recorded as an ordinary started activity.
		assertEquals(camera.intent, shadowOf(page).getNextStartedActivity());
		// The result arrives as a 130 by 260 bitmap in the "data" extra, the form a camera intent
		// uses without an output file.
		Bitmap photo = Bitmap.createBitmap(130, 260, Bitmap.Config.ARGB_8888);
		photo.eraseColor(0xFF3366CC);
		shadowOf(page).receiveResult(camera.intent, Activity.RESULT_OK, new Intent().putExtra("data", photo));

		Bitmap shown = ((BitmapDrawable) ((ImageView) page.findViewById(R.id.setprofileimage)).getDrawable()).getBitmap();
		// A 130 by 260 input is shown as 65 by 65, so both sides are fixed and the aspect ratio is
		// not kept.
		assertEquals(65, shown.getWidth());
		assertEquals(65, shown.getHeight());
		String url = "http://www.profiles.example/dps/" + MyService.MY_Ident + ".png";
		// The cache file name is the String.hashCode of the image URL under data/tac/images, so
		// changing the cache key or folder breaks this lookup.
		File cached = new File(page.getCacheDir(), "data/tac/images/" + url.hashCode());
		byte[] written = Files.readAllBytes(cached.toPath());
		assertTrue(written.length > 0);
		// Polls until the bytes served at the URL equal the cached file; any fetch error counts as
		// not yet uploaded.
		assertTrue(AppHost.waitUntil(() -> {
			try {
				return java.util.Arrays.equals(written, fetch(url));
			} catch (Exception e) {
				return false;
			}
		}, 10000));
		assertArrayEquals(written, fetch(url));
	}

	/**
	 * Reads the whole body of a plain URL GET into memory.
	 */
	private static byte[] fetch(String url) throws Exception {
		InputStream in = new URL(url).openStream();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		in.transferTo(bytes);
		in.close();
		return bytes.toByteArray();
	}
}
