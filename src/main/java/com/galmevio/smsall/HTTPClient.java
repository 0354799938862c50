/*
 * Wraps HttpURLConnection for four form-encoded verbs plus JSON and raw-byte posts, and every one
 * of them goes through the single private request method. GET and DELETE append the encoded
 * parameters to the URL as a query string, while POST and PUT send the same encoded text as the
 * body. The only shared state is the SharedPreferences given to the constructor. It is read afresh
 * on every request, so a changed ident or password applies from the next call on.
 */
package com.galmevio.smsall;

import android.content.SharedPreferences;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * Plain HTTP calls to the API server, signed with the ident and password of the preferences.
 * Each call returns the response body, or the status code as text when the server answers with an
 * error (so "404" means not found).
 */
public class HTTPClient {

	/**
	 * Milliseconds, used for both the connect and the read timeout, so connecting and each read
	 * may each wait up to 20 s.
	 */
	private static final int TIMEOUT = 20000;
	/**
	 * May be null, in which case request sends no Authorization header at all.
	 */
	private final SharedPreferences prefs;

	public HTTPClient(SharedPreferences prefs) {
		this.prefs = prefs;
	}

	public String get(String url, Map<String, String> params, int n) throws IOException {
		String query = encode(params);
		// An empty or null map gives the bare URL with no trailing "?"; a map {a=1} gives url +
		// "?a=1".
		return request("GET", query.length() == 0 ? url : url + "?" + query, null, null);
	}

	public String delete(String url, Map<String, String> params, int n) throws IOException {
		String query = encode(params);
		return request("DELETE", query.length() == 0 ? url : url + "?" + query, null, null);
	}

	public String post(String url, Map<String, String> params, int n) throws IOException {
		return request("POST", url, encode(params).getBytes("UTF-8"), "application/x-www-form-urlencoded");
	}

	public String put(String url, Map<String, String> params, int n) throws IOException {
		return request("PUT", url, encode(params).getBytes("UTF-8"), "application/x-www-form-urlencoded");
	}

	/** Posts a JSON body, such as the phone book. */
	public String postphonebook(String url, String body) throws IOException {
		return request("POST", url, body.getBytes("UTF-8"), "application/json");
	}

	/** Posts raw bytes, such as a picture. */
	public String postBytes(String url, byte[] body, String contentType) throws IOException {
		return request("POST", url, body, contentType);
	}

	/**
	 * Sets method and timeouts, adds Basic auth, writes the body if there is one, then reads the
	 * whole response as UTF-8 text.
	 */
	private String request(String method, String url, byte[] body, String contentType) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			connection.setRequestMethod(method);
			connection.setConnectTimeout(TIMEOUT);
			connection.setReadTimeout(TIMEOUT);
			// The header is sent only when an ident is stored; a missing password becomes empty,
			// so ident "u" alone is encoded as "u:".
			if (prefs != null && prefs.getString("ident", null) != null) {
				String user = prefs.getString("ident", "") + ":" + prefs.getString("password", "");
				connection.setRequestProperty("Authorization",
						"Basic " + Base64.encodeToString(user.getBytes("UTF-8"), Base64.NO_WRAP));
			}
			if (body != null) {
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", contentType);
				// The body must be written before getResponseCode, because asking for the status
				// sends the request.
				OutputStream out = connection.getOutputStream();
				out.write(body);
				out.close();
			}
			int status = connection.getResponseCode();
			// Any 4xx or 5xx code is returned as its decimal text, e.g. "500", and the error body
			// is never read.
			if (status >= 400) {
				return String.valueOf(status);
			}
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			for (int read; (read = in.read(buffer)) != -1;) {
				bytes.write(buffer, 0, read);
			}
			in.close();
			return bytes.toString("UTF-8");
		} finally {
			// Runs on both return paths and when an IOException escapes, so the connection is
			// always released.
			connection.disconnect();
		}
	}

	private static String encode(Map<String, String> params) throws IOException {
		StringBuilder query = new StringBuilder();
		if (params != null) {
			for (Map.Entry<String, String> param : params.entrySet()) {
				// The separator goes only between pairs, giving "a=1&b=2" with no leading or
				// trailing "&".
				if (query.length() > 0) query.append('&');
				// URLEncoder turns a space into "+" and a null value into an empty one, so
				// {k=null} encodes as "k=".
				query.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
						.append(URLEncoder.encode(param.getValue() == null ? "" : param.getValue(), "UTF-8"));
			}
		}
		return query.toString();
	}
}
