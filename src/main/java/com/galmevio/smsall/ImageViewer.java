/*
 * Shows one picture full screen on a black, fit-to-centre ImageView built in code. A local file
 * named by the img extra is shown at once. Otherwise, when a download url is given, FileManager
 * fetches it on a plain thread. The outcome is checked on the UI thread, which shows the img file
 * if it now exists or reports failure.
 */
package com.galmevio.smsall;

import Classes.FileManager;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.File;

/**
 * Shows a chat picture full screen: the file "img" when it is there, else the picture is first
 * downloaded from "path_from_download" into that file (FileManager.DownloadImageFromUrl with
 * "col_id" and "from": one2one, group_chat or hash_chat).
 */
public class ImageViewer extends Activity {

	ImageView imageView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		imageView = new ImageView(this);
		imageView.setBackgroundColor(Color.BLACK);
		imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		setContentView(imageView);

		final String img = getIntent().getStringExtra("img");
		final String pathFromDownload = getIntent().getStringExtra("path_from_download");
		final String from = getIntent().getStringExtra("from");
		final String colId = getIntent().getStringExtra("col_id");

		if (img != null && new File(img).exists()) {
			show(img);
		} else if (pathFromDownload != null && !pathFromDownload.equals("")) {
			Toast.makeText(getApplicationContext(), Constants.wait, Toast.LENGTH_SHORT).show();
			// The download runs off the main thread, which must not do network work; runOnUiThread
			// brings the result back so the view can be touched.
			new Thread(new Runnable() {
				@Override
				public void run() {
					final boolean done = new FileManager(getApplicationContext())
							.DownloadImageFromUrl(pathFromDownload, colId, from);
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// Success needs both the download result and the img file on disk, so
							// a download that wrote elsewhere still ends in the failure toast.
							if (done && img != null && new File(img).exists()) {
								show(img);
							} else {
								Toast.makeText(getApplicationContext(), "Image could not be downloaded!",
										Toast.LENGTH_SHORT).show();
							}
						}
					});
				}
			}).start();
		} else {
			Toast.makeText(getApplicationContext(), "Image not found!", Toast.LENGTH_SHORT).show();
		}
	}

	private void show(String path) {
		// decodeFile returns null for a file that is not an image, which leaves the view blank.
		Bitmap bitmap = BitmapFactory.decodeFile(path);
		imageView.setImageBitmap(bitmap);
	}
}
