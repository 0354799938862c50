package com.galmevio.smsall;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import Classes.ContactDetails;
import Classes.MainthreadHashTagMessage;

import android.content.Intent;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.URLDecoder;
import java.util.ArrayList;

/** CacheAccess hands back what the screens cached, under the extra each caller reads. */
@RunWith(RobolectricTestRunner.class)
public class CacheAccessTest {

	static String read(String key, String subKey, String extra) {
		Intent i = new Intent(AppHost.app(), CacheAccess.class).putExtra("key", key).putExtra("sub_key", subKey);
		CacheAccess cache = Robolectric.buildActivity(CacheAccess.class, i).create().get();
		return shadowOf(cache).getResultIntent().getStringExtra(extra);
	}

	@Test
	public void aHashtagWallComesBackUnderItsNameWithItsContentEncoded() throws Exception {
		ArrayList<MainthreadHashTagMessage> posts = new ArrayList<MainthreadHashTagMessage>();
		posts.add(new MainthreadHashTagMessage("9100000001", "no value", "a & b = c", "false", "Asha Rao", "x", "7",
				"1700000000", "2", "", "3"));
		CacheAccess.prepare_HTCache(posts, "#news", AppHost.app(), "5", "1", "true");
		CacheAccess.prepare_HTCache(new ArrayList<MainthreadHashTagMessage>(), "#other", AppHost.app(), "0", "0", "false");

		JSONObject wall = new JSONObject(read("hashtag", "#news", "hashtag"));
		assertEquals("5", wall.getString("followers"));
		JSONObject post = wall.getJSONArray("lst").getJSONObject(0);
		assertEquals("a & b = c", URLDecoder.decode(post.getString("content")));
		assertEquals("1700000000", post.getString("ts"));
		assertEquals("false", new JSONObject(read("hashtag", "#other", "hashtag")).getString("subscription_status"));
		assertEquals("", read("hashtag", "#none", "hashtag"));
	}

	@Test
	public void theRosterComesBackAsTheJsonComposeReads() throws Exception {
		ArrayList<ContactDetails> roster = new ArrayList<ContactDetails>();
		roster.add(new ContactDetails("Ben Ortiz", false, "9100000002@chat.example", "available", "9100000002"));
		Roaster_Cache.saveObject(roster, AppHost.app());
		JSONObject ben = new JSONArray(read("roasters", null, "roasters")).getJSONObject(0);
		assertEquals("9100000002@chat.example", ben.getString("contact_ident"));
		assertEquals("Ben Ortiz", ben.getString("contact_name"));
		assertEquals("available", ben.getString("app_status"));
	}
}
