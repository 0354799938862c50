/*
 * Checks two hashtag-screen rules under Robolectric with no network: how ExpandableListAdapter
 * draws a post, and how the cross button of New_Hashtag_Activity discards an attachment. The first
 * test builds adapter rows straight from MainthreadHashTagMessage objects made by post and reads
 * the text, image, reply and age views. The second stores a pending image row through
 * HashtagDataSource and sets upload fields on the activity. It then clicks the cross and checks
 * that the row is deleted and every upload field on the activity is reset.
 */
package com.galmevio.smsall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import Adapters.ExpandableListAdapter;
import Classes.MainthreadHashTagMessage;

import DataBase.HashtagDataSource;
import DataBase.Inbox;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

/** Rules of the hashtag screens that need no server: post content markers, discarding an attachment. */
@RunWith(RobolectricTestRunner.class)
public class HashtagRulesTest {

	/**
	 * Every field except the content is fixed, so rows differ only in what their content makes the
	 * adapter draw; the asserted "Replies: 3" comes from these fixed values.
	 */
	static MainthreadHashTagMessage post(String content) {
		return new MainthreadHashTagMessage("u9", "", content, "false", "Una", "", "7", "1700000000", "3", "", "2");
	}

	@Test
	public void aPostShowsTheTextBeforeItsMediaMarkerItsAgeAndLongTextIsCut() {
		Activity wall = Robolectric.buildActivity(Activity.class).setup().get();
		ArrayList<MainthreadHashTagMessage> posts = new ArrayList<MainthreadHashTagMessage>();
		posts.add(post("look here**<{\"type\":\"image\",\"path\":\"null\"}>**"));
		StringBuilder longText = new StringBuilder();
		// Ten digits fifteen times give 150 characters, over the limit; the row keeps the first
		// 137 and appends "...", 140 characters in all.
		for (int i = 0; i < 15; i++) longText.append("0123456789");
		posts.add(post(longText.toString()));
		MainthreadHashTagMessage fresh = post("just posted");
		// Replaces the fixed timestamp with the current time in seconds, so this row's age is a
		// few seconds and must read "N second ago" or "N seconds ago".
		fresh.setTs(String.valueOf(System.currentTimeMillis() / 1000));
		posts.add(fresh);
		ExpandableListAdapter adapter = new ExpandableListAdapter(wall, wall, posts, "news");

		View marked = adapter.getView(0, null, new LinearLayout(wall));
		assertEquals("look here", ((TextView) marked.findViewById(R.id.content)).getText().toString());
		// A block whose path is "null" shows no picture: only the text before "**<" is kept and
		// the image view stays gone.
		assertEquals(View.GONE, marked.findViewById(R.id.imageselected).getVisibility());
		assertEquals("Replies: 3", ((TextView) marked.findViewById(R.id.viewAll)).getText().toString());

		View cut = adapter.getView(1, null, new LinearLayout(wall));
		assertEquals(longText.substring(0, 137) + "...", ((TextView) cut.findViewById(R.id.content)).getText().toString());

		String age = ((TextView) adapter.getView(2, null, new LinearLayout(wall)).findViewById(R.id.time)).getText().toString();
		assertTrue(age, age.matches("\\d+ seconds? ago"));
	}

	@Test
	public void theCrossDropsTheImagesRowAndLetsTextBePostedAgain() throws Exception {
		New_Hashtag_Activity post = Robolectric.buildActivity(New_Hashtag_Activity.class,
				new Intent().putExtra("hashTagName", "#news")).setup().get();
		HashtagDataSource hashtag = new HashtagDataSource(post);
		hashtag.opendatabase();
		// Stores an image-type row as a pending attachment would be; the returned id, with a
		// suffix after "_", forms the col_id the cross uses to find and delete this row.
		Inbox row = new Inbox("Hashtag_ident", "Hashtag_name", "me", "Me", "me", "Me", "", 1, 1, "app", 0);
		row.set_message_type("image");
		String id = hashtag.add_group_message(row);
		post.uploadInfo = new JSONObject().put("path", "http://media.example/x.jpg").put("type", "image")
				.put("col_id", id + "_1700000000");
		post.uploadingcheck = true;

		// The cross must delete the row named by col_id, drop uploadInfo, clear the uploading flag
		// and the player, and re-enable the image button.
		post.crossImageview.performClick();

		Cursor c = hashtag.getChatMessage(id);
		assertEquals(0, c.getCount());
		c.close();
		assertNull(post.uploadInfo);
		assertFalse(post.uploadingcheck);
		assertNull(post.mp);
		assertTrue(post.imageImageView.isEnabled());
	}
}
