/*
 * Serves cached lists to a caller that started this screen for a result. onCreate picks the cache
 * file by the "key" extra, read and readAll turn that file's key=value lines into a map, and the
 * result Intent carries the one value asked for before the screen finishes. prepare_HTCache writes
 * the hashtag file: it reads every line through readAll, replaces one, and writes the whole file
 * back, so the lines of other hashtags survive. The roster is the exception: it is rebuilt from
 * Roaster_Cache as a JSON array rather than read from a text file.
 */
package com.galmevio.smsall;

import Classes.ContactDetails;
import Classes.MainthreadHashTagMessage;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads back the lists the screens cached in the cache folder and returns them as a result:
 * started for a result with the extra "key" (and "sub_key" for a hashtag), it finishes at once
 * with the cached text in the extra the caller reads. Each cache file holds key=value lines.
 */
public class CacheAccess extends Activity {

	static final String HashtagFile = "hashtag.txt";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String key = getIntent().getStringExtra("key");
		Intent result = new Intent();
		// The group list goes out under the extra "Groupslist", not under its key; every other
		// branch uses the key itself as the extra name.
		if ("groupsname".equals(key)) {
			result.putExtra("Groupslist", read(this, "wpta_temp_file1.txt", key));
		} else if ("trendinghashtags".equals(key)) {
			result.putExtra(key, read(this, "wpta_temp_file2.txt", key));
		} else if ("upcominghashtags".equals(key)) {
			result.putExtra(key, read(this, "wpta_temp_file3.txt", key));
		} else if ("hashtag".equals(key)) {
			// For a hashtag, the line inside hashtag.txt is chosen by "sub_key", the hashtag name
			// prepare_HTCache wrote it under; a null sub_key finds no line and yields "".
			result.putExtra(key, read(this, HashtagFile, getIntent().getStringExtra("sub_key")));
		} else if ("roasters".equals(key)) {
			JSONArray roasters = new JSONArray();
			// A null list leaves the array empty, so the caller gets "[]".
			ArrayList<ContactDetails> contacts = Roaster_Cache.getObject(this);
			if (contacts != null) {
				for (ContactDetails c : contacts) {
					try {
						roasters.put(new JSONObject().put("contact_name", c.getcontactname())
								.put("contact_ident", c.getIdent())
								.put("app_status", c.getPresence())
								.put("contact_number", c.getcontactnumber()));
					} catch (JSONException e) {
						// A contact whose fields cannot be put is logged and left out, while the
						// others still go into the array.
						Log.v("CacheAccess", e.toString());
					}
				}
			}
			result.putExtra(key, roasters.toString());
		}
		// An unknown or missing key still finishes with RESULT_OK and an Intent without extras.
		setResult(RESULT_OK, result);
		finish();
	}

	/** The value of the line "key=value" in the cache file, "" when there is none. */
	static String read(Context c, String fileName, String key) {
		String value = readAll(c, fileName).get(key);
		return value == null ? "" : value;
	}

	/**
	 * Parses the file into a map in file order. A missing file gives an empty map, and an
	 * IOException partway gives the lines read so far, never an error.
	 */
	static Map<String, String> readAll(Context c, String fileName) {
		Map<String, String> lines = new LinkedHashMap<String, String>();
		File file = new File(c.getCacheDir(), fileName);
		if (!file.exists()) {
			return lines;
		}
		try {
			BufferedReader in = new BufferedReader(new FileReader(file));
			for (String line; (line = in.readLine()) != null;) {
				// Splits at the first '=', so a value may itself hold '=': "a=b=c" gives key "a"
				// and value "b=c". A line with no '=' (eq -1) or starting with '=' (eq 0) is
				// skipped, and a repeated key keeps its last value.
				int eq = line.indexOf('=');
				if (eq > 0) {
					lines.put(line.substring(0, eq), line.substring(eq + 1));
				}
			}
			in.close();
		} catch (IOException e) {
			Log.v("CacheAccess", e.toString());
		}
		return lines;
	}

	/**
	 * Keeps a hashtag wall for the next start: followers, posts, subscription and the posts, in
	 * the form HashTagWallActivity reads back under the key "hashtag" (content URL-encoded).
	 */
	public static void prepare_HTCache(ArrayList<MainthreadHashTagMessage> list, String hashTagName, Context ctx,
			String followers, String posts, String subscription_status) {
		try {
			JSONArray lst = new JSONArray();
			for (MainthreadHashTagMessage m : list) {
				// Content is URL-encoded, so a post with line breaks cannot split the stored line.
				lst.put(new JSONObject().put("from_ident", m.getFromUserId())
						.put("content", URLEncoder.encode(String.valueOf(m.getContent()), "UTF-8"))
						.put("is_full", m.getIsFull())
						.put("fullname", m.getFullName())
						.put("to", m.getTo())
						.put("id", m.getId())
						.put("ts", m.getOrignalts())
						.put("comment_count", m.getCommentCount())
						.put("group_ident", String.valueOf(m.getGroupIdent()))
						.put("from_rating", m.getThumbsUp()));
			}
			JSONObject wall = new JSONObject().put("followers", followers).put("posts", posts)
					.put("subscription_status", subscription_status).put("lst", lst);
			// Merging into the lines already on disk keeps the walls of other hashtags; the
			// LinkedHashMap keeps their order, and a hashtag cached before keeps its place with
			// the new value.
			Map<String, String> lines = readAll(ctx, HashtagFile);
			lines.put(hashTagName, wall.toString());
			// FileOutputStream truncates the file, so every kept line is written back here;
			// JSONObject.toString gives a single line, which the line-based reader needs.
			PrintWriter pw = new PrintWriter(new FileOutputStream(new File(ctx.getCacheDir(), HashtagFile)));
			for (Map.Entry<String, String> m : lines.entrySet()) {
				pw.println(m.getKey() + "=" + m.getValue());
			}
			pw.close();
		} catch (Exception e) {
			Log.v("CacheAccess", e.toString());
		}
	}
}
