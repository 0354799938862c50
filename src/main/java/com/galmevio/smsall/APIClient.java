/*
 * Sends each API request on its own AsyncTask: a public method names a path and builds its
 * parameters or body, and execute runs the request through an HTTPClient built from the app's
 * shared preferences, then maps the answer before the callback receives it. One callback, given at
 * construction, hears every request made with this client, and its onPreExecute runs before each
 * request starts. Since every call starts an AsyncTask, public methods must be called on the UI
 * thread.
 */
package com.galmevio.smsall;

import Classes.ContactDetails;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The calls of the API server. Each method is one request to the path named after it; the response
 * body reaches the callback on the UI thread, Constants.fileNotFountException when the server has
 * no such thing, and null when the request failed.
 */
public class APIClient {

	private final Activity activity;
	private final Context context;
	private final AsyncCallback callback;

	public APIClient(Activity activity, Context context, AsyncCallback callback) {
		this.activity = activity;
		this.context = context;
		this.callback = callback;
	}

	/**
	 * Pairs arguments as key, value, key, value; an odd last key is dropped and a repeated key
	 * keeps its later value, e.g. params("a", "1", "b") gives {a=1}.
	 */
	private static Map<String, String> params(String... keysAndValues) {
		Map<String, String> params = new HashMap<String, String>();
		for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
			params.put(keysAndValues[i], keysAndValues[i + 1]);
		}
		return params;
	}

	private void get(String path, Map<String, String> params) {
		execute("GET", path, params, null);
	}

	private void post(String path, Map<String, String> params) {
		execute("POST", path, params, null);
	}

	/**
	 * body wins over method: a String body goes out through postphonebook and a byte[] through
	 * postBytes, whatever method says; with no body, method picks get or post with params.
	 */
	private void execute(final String method, final String path, final Map<String, String> params,
			final Object body) {
		new AsyncTask<Void, Void, String>() {
			@Override
			protected void onPreExecute() {
				if (callback != null) callback.onPreExecute();
			}

			@Override
			protected String doInBackground(Void... nothing) {
				HTTPClient client = new HTTPClient(context.getSharedPreferences(Constants.PREFS_NAME, 0));
				String url = Constants.API_SERVER_URL + "/" + path;
				try {
					String response;
					if (body instanceof String) {
						response = client.postphonebook(url, (String) body);
					} else if (body instanceof byte[]) {
						response = client.postBytes(url, (byte[]) body, "application/octet-stream");
					} else if (method.equals("GET")) {
						response = client.get(url, params, 0);
					} else {
						response = client.post(url, params, 0);
					}
					// A response that is exactly "404" becomes Constants.fileNotFountException;
					// any other three-digit text starting with 4 or 5, e.g. "500", becomes null;
					// everything else passes on as the body.
					if (response.equals("404")) return Constants.fileNotFountException;
					return response.matches("[45]\\d\\d") ? null : response;
				} catch (IOException e) {
					return null;
				}
			}

			@Override
			protected void onPostExecute(String response) {
				if (callback != null) callback.onTaskComplete(response);
			}

			@Override
			protected void onCancelled() {
				if (callback != null) callback.onTaskCancelled();
			}
		}.execute();
	}

	/**
	 * Builds a JSON array of objects with "name" and "number" keys, in list order; org.json drops
	 * a key whose value is null, so a contact with no number gets only a name.
	 */
	private static String phonebook(ArrayList<ContactDetails> contacts) throws JSONException {
		JSONArray book = new JSONArray();
		for (ContactDetails contact : contacts) {
			book.put(new JSONObject().put("name", contact.getcontactname()).put("number",
					contact.getcontactnumber()));
		}
		return book.toString();
	}

	public void doPostContactSync(ArrayList<ContactDetails> contacts)
			throws UnsupportedEncodingException, JSONException {
		// The contact list is serialized before the task starts, so a JSONException reaches the
		// caller instead of the callback.
		execute("POST", "doPostContactSync", null, phonebook(contacts));
	}

	public void doPostContactSyncFromCompose(ArrayList<ContactDetails> contacts)
			throws UnsupportedEncodingException, JSONException {
		execute("POST", "doPostContactSyncFromCompose", null, phonebook(contacts));
	}

	public void doGetALLPeronalGroups() {
		get("doGetALLPeronalGroups", params());
	}

	public void doDeleteGroup(String groupName) {
		post("doDeleteGroup", params("group_name", groupName));
	}

	public void doLeaveGroup(String ownerIdent, String groupName) {
		post("doLeaveGroup", params("owner_ident", ownerIdent, "group_name", groupName));
	}

	/** Leaves a hashtag discussion. */
	public void doLeaveGroup(String hashtag) {
		// Unlike the other methods, this overload's path is doLeaveHashtag, not its own name.
		post("doLeaveHashtag", params("hashtag", hashtag));
	}

	public void GetTrendingHashTags() {
		get("GetTrendingHashTags", params());
	}

	public void GetUpcomingHashTags() {
		get("GetUpcomingHashTags", params());
	}

	public void GetTrendingHashTagsHistory(String hashtag, String pageSize) {
		get("GetTrendingHashTagsHistory", params("hashtag", hashtag, "page_size", pageSize));
	}

	public void GetTrendingHashTagsHistoryNext(String hashtag, String pageSize) {
		get("GetTrendingHashTagsHistoryNext", params("hashtag", hashtag, "page_size", pageSize));
	}

	public void GetThreadHistory(String threadId, String pageSize) {
		get("GetThreadHistory", params("thread_id", threadId, "page_size", pageSize));
	}

	public void GetThreadHistoryNext(String threadId, String pageSize) {
		get("GetThreadHistoryNext", params("thread_id", threadId, "page_size", pageSize));
	}

	public void doPostJoinHashtag(String hashtag) {
		post("doPostJoinHashtag", params("hashtag", hashtag));
	}

	public void doUnsubhashtag(String hashtag) {
		post("doUnsubhashtag", params("hashtag", hashtag));
	}

	public void postHashTagMessageIntoThread(String message, boolean isReply) {
		// is_reply is sent as the text "true" or "false".
		post("postHashTagMessageIntoThread", params("message", message, "is_reply", String.valueOf(isReply)));
	}

	public void doPostShareHashtag(String groupIdent, String groupIdents, String hashTagName) {
		post("doPostShareHashtag", params("group_ident", groupIdent, "groups", groupIdents, "hashtag", hashTagName));
	}

	public void doShareHahstagContent(JSONObject content) {
		// The JSON goes out as the raw request body, not as a parameter.
		execute("POST", "doShareHahstagContent", null, content.toString());
	}

	public void doPutReportContact(String ident) {
		post("doPutReportContact", params("ident", ident));
	}

	public void doPutLikeContact(String ident, String action) {
		post("doPutLikeContact", params("ident", ident, "action", action));
	}

	public void doPutInvitePrivateGroupContacts(String groupName, String contactIdent, String hashtagName) {
		post("doPutInvitePrivateGroupContacts",
				params("group_name", groupName, "ident", contactIdent, "hashtag", hashtagName));
	}

	public void PostProfileinfo(String json) {
		// The profile JSON text is the body itself.
		execute("POST", "PostProfileinfo", null, json);
	}

	/**
	 * Reads the whole file into memory on the calling thread before the request starts, then sends
	 * the bytes as the body.
	 */
	public void doPostphotos(String path) {
		try {
			InputStream in = new FileInputStream(path);
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			for (int read; (read = in.read(buffer)) != -1;) {
				bytes.write(buffer, 0, read);
			}
			in.close();
			execute("POST", "doPostphotos", null, bytes.toByteArray());
		} catch (IOException e) {
			// A file that cannot be read is reported as null straight away, on the calling thread,
			// with no onPreExecute before it.
			if (callback != null) callback.onTaskComplete(null);
		}
	}

	public void doCreateGroup(String groupName, String membersJson) {
		post("doCreateGroup", params("group_name", groupName, "members", membersJson));
	}

	public void doGetGroupMembers(String groupIdent) {
		get("doGetGroupMembers", params("group_ident", groupIdent));
	}

	public void doDeleteGroupMembers(String groupIdent, String members) {
		post("doDeleteGroupMembers", params("group_ident", groupIdent, "members", members));
	}
}
