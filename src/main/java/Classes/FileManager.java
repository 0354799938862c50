/*
 * Moves chat media between external storage and the network, keeping one file per message row.
 * Files live under SMSAll/ONE2ONE, GROUP or HASHTAG in an Image, Audio or Video folder, named by
 * media kind plus the row id. DownloadFromUrl first records a message row through
 * One2OneDataSource or UnreadGroupsDataSource, then streams the URL into the file named after that
 * row id; DownloadImageFromUrl does the same for an existing row. uploadUserPhoto sends a row's
 * file as a multipart POST on a background thread, and PhotoUploadResponseHandler hands the
 * server's reply to MyService.send_image_path_to_id.
 */
package Classes;

import DataBase.HashtagDataSource;
import DataBase.Inbox;
import DataBase.One2OneDataSource;
import DataBase.UnreadGroupsDataSource;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.galmevio.smsall.Constants;
import com.galmevio.smsall.util.MyService;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Calendar;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.ByteArrayBuffer;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class FileManager {

	/**
	 * Static, so every FileManager shares it and each new construction replaces it; the data
	 * sources below are opened with it.
	 */
	static Context context;

	public FileManager(Context c) {

		// The params field initializer runs before this constructor body, so params already exists
		// here; the upload thread later builds its client from these params.
		params.setParameter("http.protocol.version", HttpVersion.HTTP_1_1);
		context = c;
	}

	HttpParams params = new BasicHttpParams();

	private DefaultHttpClient mHttpClient;

	/**
	 * Returns the row id that names the file, or null on an I/O failure or a name that resolves
	 * outside the folder. myDir is set only when msg_type is one2one or group_chat and type is
	 * image, audio, recording or video.
	 */
	public String DownloadFromUrl(String DownloadUrl, String type,
			String from_domain, String group_name, String fromName,
			String fromID, String thumbString, String msg_type,
			String already_col_i, String role) {

		try {
			String root = Environment.getExternalStorageDirectory().toString();
			File myDir = null;
			String col_i = "";
			Calendar cal = Calendar.getInstance();
			Long timestamp = cal.getTimeInMillis();
			// Converts milliseconds to whole seconds, narrowed to int for the message row; for
			// example, 1500000 ms becomes 1500.
			timestamp = timestamp / 1000;
			int inttimestamp = (int) (long) timestamp;
			if (msg_type.equals("one2one")) {
				Log.v("In", "one2one");
				if (type.equals("image"))
					myDir = new File(root + "/SMSAll/ONE2ONE/SMSAll_Image");
				else if (type.equals("audio") || type.equals("recording"))
					myDir = new File(root + "/SMSAll/ONE2ONE/SMSAll_Audio");
				else if (type.equals("video"))
					myDir = new File(root + "/SMSAll/ONE2ONE/SMSAll_Video");

				if (!myDir.exists())
					myDir.mkdirs();

				// addmessage returns the inserted row's id, which then names the file and so ties
				// the media to that row.
				Inbox image_message = new Inbox(fromName, thumbString, inttimestamp, 0, Constants.FULL_NAME, fromID, "app", 0);
				image_message.set_message_type(type);
				One2OneDataSource inboxData = new One2OneDataSource(context);

				inboxData.opendatabase();
				col_i = inboxData.addmessage(image_message);

				image_message.set_id(col_i);

			} else if (msg_type.equals("group_chat")) {
				Log.v("In", "group");
				if (type.equals("image"))
					myDir = new File(root + "/SMSAll/GROUP/SMSAll_Image");
				else if (type.equals("audio") || type.equals("recording"))
					myDir = new File(root + "/SMSAll/GROUP/SMSAll_Audio");
				else if (type.equals("video"))
					myDir = new File(root + "/SMSAll/GROUP/SMSAll_Video");

				if (!myDir.exists())
					myDir.mkdirs();

				UnreadGroupsDataSource group_msg = new UnreadGroupsDataSource(
						context);
				group_msg.opendatabase();

				// reuse an existing row id, otherwise store messages from others
				if (already_col_i != null && !already_col_i.isEmpty()) {
					col_i = already_col_i;
				} else {

					// When the sender equals this device's own ident@host, no row is added and
					// col_i stays empty.
					if (!fromID.equalsIgnoreCase(MyService.MY_Ident + "@"
							+ MyService.HOST)) {
						Inbox group_message = new Inbox(from_domain, group_name, fromID,
								fromName, fromID, fromName, "", inttimestamp, 0,
								"app", 1);
						group_message.set_message_type(type);
						col_i = group_msg.add_group_message(group_message);
					}

				}

			}
			String fname = "";
			Log.v("col id in download", col_i);
			// The name is built from type and row id: recording with id 42 gives Audio-42.3gp, and
			// audio with id 42 gives Audio-42.mp3.
			if (type.equals("image"))
				fname = "Image-" + col_i + ".jpg";
			else if (type.equals("recording"))
				fname = "Audio-" + col_i + ".3gp";
			else if (type.equals("audio"))
				fname = "Audio-" + col_i + ".mp3";
			else if (type.equals("video"))
				fname = "Video-" + col_i + ".3gp";

			File file = new File(myDir, fname);
			// Canonical-path check: a row id containing ../ would resolve outside myDir, so the
			// download is refused with null.
			if (!isInFolder(myDir, file)) {
				Log.d("DownloadManager", "Error: invalid file name " + fname);
				return null;
			}
			URL url = new URL(DownloadUrl);

			long startTime = System.currentTimeMillis();
			Log.d("DownloadManager", "download begining");
			Log.d("DownloadManager", "download url:" + url);

			InputStream is = url.openConnection().getInputStream();
			BufferedInputStream bis = new BufferedInputStream(is);
			// The whole body is collected in memory, growing from 5000 bytes, before the output
			// file is opened, so a failed read creates no file.
			ByteArrayBuffer baf = new ByteArrayBuffer(5000);

			int current = 0;
			try {
				// Reads one byte per call; BufferedInputStream serves these from its buffer rather
				// than reading the connection byte by byte.
				while ((current = bis.read()) != -1) {
					baf.append((byte) current);
				}
			} finally {
				bis.close();
			}
			Log.v("file path to output file", file.getAbsolutePath());
			FileOutputStream fos = new FileOutputStream(file);
			fos.write(baf.toByteArray());
			fos.flush();
			fos.close();

			Log.d("DownloadManager",
					"download ready in"
							+ ((System.currentTimeMillis() - startTime) / 1000)
							+ " sec");
			// On success, returns the same id that named the file, so the caller can match the
			// download to its row.
			return col_i;

		} catch (IOException e) {
			Log.d("DownloadManager", "Error: " + e);
			return null;
		}

	}

	/**
	 * Returns false only when building the request throws. A missing file deletes the message row
	 * and still returns true, and a started upload returns true before the server answers.
	 */
	public boolean uploadUserPhoto(String UploadUrl, String type,
			String col_id, String toRosterId, String msg_type) {

		String root = Environment.getExternalStorageDirectory().toString();
		File myDir = null;

		if (msg_type.equals("one2one")) {
			if (type.equals("image"))
				myDir = new File(root + "/SMSAll/ONE2ONE/SMSAll_Image");
			else if (type.equals("audio") || type.equals("recording"))
				myDir = new File(root + "/SMSAll/ONE2ONE/SMSAll_Audio");
			else if (type.equals("video"))
				myDir = new File(root + "/SMSAll/ONE2ONE/SMSAll_Video");

			if (!myDir.exists())
				myDir.mkdirs();

		} else if (msg_type.equals("group_chat")) {

			if (type.equals("image"))
				myDir = new File(root + "/SMSAll/GROUP/SMSAll_Image");
			else if (type.equals("audio") || type.equals("recording"))
				myDir = new File(root + "/SMSAll/GROUP/SMSAll_Audio");
			else if (type.equals("video"))
				myDir = new File(root + "/SMSAll/GROUP/SMSAll_Video");

			if (!myDir.exists())
				myDir.mkdirs();

		} else {
			// Any msg_type other than one2one or group_chat uses the HASHTAG folders and, if the
			// file is missing, HashtagDataSource.
			if (type.equals("image"))
				myDir = new File(root + "/SMSAll/HASHTAG/SMSAll_Image");
			else if (type.equals("audio") || type.equals("recording"))
				myDir = new File(root + "/SMSAll/HASHTAG/SMSAll_Audio");
			else if (type.equals("video"))
				myDir = new File(root + "/SMSAll/HASHTAG/SMSAll_Video");

			if (!myDir.exists())

				myDir.mkdirs();
		}
		String fname = "";
		if (type.equals("image"))
			fname = "Image-" + col_id + ".jpg";
		else if (type.equals("recording"))
			fname = "Audio-" + col_id + ".3gp";
		else if (type.equals("audio"))
			fname = "Audio-" + col_id + ".mp3";
		else if (type.equals("video"))
			fname = "Video-" + col_id + ".3gp";

		File file = new File(myDir, fname);
		// The row id must match a file created earlier under the same kind and folder rules, or
		// the else branch below removes the row.
		if (file.exists()) {
			Log.v("file to upload", file.getAbsolutePath());
			try {
				final HttpPost httppost = new HttpPost(UploadUrl);

				MultipartEntity multipartEntity = new MultipartEntity(
						HttpMultipartMode.BROWSER_COMPATIBLE);
				// Three text fields carry the roster id, media kind and row id; the file part is
				// named type-id plus extension, so image with id 7 gives image-7.jpg.
				multipartEntity.addPart("roster_id", new StringBody(toRosterId));
				multipartEntity.addPart("type", new StringBody(type));
				multipartEntity.addPart("col_id", new StringBody(col_id));

				if (type.equals("image"))
					multipartEntity.addPart(type + "-" + col_id + ".jpg",
							new FileBody(file));
				else if (type.equals("recording"))
					multipartEntity.addPart(type + "-" + col_id + ".3gp",
							new FileBody(file));
				else if (type.equals("audio"))
					multipartEntity.addPart(type + "-" + col_id + ".mp3",
							new FileBody(file));
				else if (type.equals("video"))
					multipartEntity.addPart(type + "-" + col_id + ".3gp",
							new FileBody(file));

				httppost.setEntity(multipartEntity);

				// The POST runs on its own thread so the caller does not wait on the network;
				// failures there are only logged and never affect the return value.
				Thread t = new Thread(new Runnable() {
					public void run() {

						// A new client is created for each upload, using the HTTP/1.1 params set
						// in the constructor.
						DefaultHttpClient mHttpClient = new DefaultHttpClient(params);
						try {

							mHttpClient.execute(httppost,
									new PhotoUploadResponseHandler());
						} catch (ClientProtocolException e) {
							e.printStackTrace();
						} catch (IOException e) {
							Log.e("File sending exception",
									e.getLocalizedMessage(), e);
							e.printStackTrace();
						}
					}
				});
				t.start();
			} catch (Exception e) {
				Log.e("File sending exception", e.getLocalizedMessage(), e);
				return false;
			}

		} else {

			// the file is gone, so drop its message row
			if (msg_type.equals("one2one")) {
				One2OneDataSource inboxData = new One2OneDataSource(context);
				inboxData.opendatabase();
				inboxData.removeRow(col_id);
			} else if (msg_type.equals("group_chat")) {
				UnreadGroupsDataSource grp = new UnreadGroupsDataSource(context);
				grp.opendatabase();
				grp.removeRow(col_id);
			} else {
				HashtagDataSource hash = new HashtagDataSource(context);
				hash.opendatabase();
				hash.removeRow(col_id);
			}

		}
		return true;

	}

	/**
	 * Always stores an image named after col_id: hash_chat goes to HASHTAG, one2one to ONE2ONE and
	 * every other msg_type to GROUP. Returns true once the file is written, and false on any
	 * IOException or a name outside the folder.
	 */
	public boolean DownloadImageFromUrl(String DownloadUrl, String col_id,
			String msg_type) {

		try {
			String root = Environment.getExternalStorageDirectory().toString();
			File myDir;

			if (msg_type.equals("one2one"))
				myDir = new File(root + "/SMSAll/ONE2ONE/SMSAll_Image");
			else if (msg_type.equals("hash_chat"))
				myDir = new File(root + "/SMSAll/HASHTAG/SMSAll_Image");
			else
				myDir = new File(root + "/SMSAll/GROUP/SMSAll_Image");
			if (!myDir.exists())
				myDir.mkdirs();

			Log.d("col id", col_id);

			// For example, col_id 12 gives Image-12.jpg.
			String fname = "Image-" + col_id + ".jpg";

			File file = new File(myDir, fname);
			if (!isInFolder(myDir, file)) {
				Log.d("DownloadManager", "Error: invalid file name " + fname);
				return false;
			}
			URL url = new URL(DownloadUrl);

			long startTime = System.currentTimeMillis();
			Log.d("DownloadManager", "download begining");
			Log.d("DownloadManager", "download url:" + url);

			InputStream is = url.openConnection().getInputStream();
			BufferedInputStream bis = new BufferedInputStream(is);
			ByteArrayBuffer baf = new ByteArrayBuffer(5000);

			int current = 0;

			try {
				while ((current = bis.read()) != -1) {
					baf.append((byte) current);
				}
			} finally {
				bis.close();
			}

			Log.v("file path to output file", file.getAbsolutePath());

			FileOutputStream fos = new FileOutputStream(file);
			fos.write(baf.toByteArray());
			fos.flush();
			fos.close();

			Log.d("DownloadManager",
					"download ready in"
							+ ((System.currentTimeMillis() - startTime) / 1000)
							+ " sec");

			return true;

		} catch (IOException e) {

			Log.d("DownloadManager", "Error: " + e);

			return false;
		}

	}

	/**
	 * Walks up from the file's canonical parent until it reaches the canonical folder or runs out
	 * of parents. Canonical paths resolve .. segments, so a name such as ../x.jpg fails, and a
	 * null dir is compared as the current directory. getCanonicalFile can throw IOException, which
	 * the download methods catch and turn into their error return.
	 */
	private static boolean isInFolder(File dir, File file) throws IOException {
		File base = (dir != null ? dir : new File("")).getCanonicalFile();
		File parent = file.getCanonicalFile().getParentFile();
		while (parent != null) {
			if (parent.equals(base))
				return true;
			parent = parent.getParentFile();
		}
		return false;
	}

	/**
	 * Runs on the upload thread. It reads the whole response body and parses it as a JSON object,
	 * possibly wrapped in an array, then forwards roster_id, type, col_id and url to MyService. On
	 * a JSON error the call is still made, with fields parsed before the failure set and the rest
	 * left null.
	 */
	private class PhotoUploadResponseHandler implements ResponseHandler<Object> {

		@Override
		public Object handleResponse(HttpResponse response)
				throws ClientProtocolException, IOException {

			HttpEntity r_entity = response.getEntity();

			String responseString = EntityUtils.toString(r_entity);

			Log.d("UPLOAD RESPONSE", responseString);

			// the server wraps the object in an array; strip the brackets
			responseString = responseString.replace("[", "");
			responseString = responseString.replace("]", "");

			String roster_id = null;
			String type = null;
			String col_id = null;
			String path = null;

			try {
				JSONObject mActivityJSON = new JSONObject(responseString);
				roster_id = mActivityJSON.getString("roster_id");
				type = mActivityJSON.getString("type");
				col_id = mActivityJSON.getString("col_id");
				path = mActivityJSON.getString("url");

			} catch (JSONException e) {
				e.printStackTrace();
			}

			MyService.send_image_path_to_id(roster_id, type, path, col_id);

			// The execute call in uploadUserPhoto does not use this return value.
			return null;

		}
	}

}
