/*
 * Shows remote pictures in ImageViews without blocking the main thread. fetch records which url
 * each view last asked for and serves a hit from the process-wide memory map at once. Otherwise it
 * clears the view and queues getBitmap on a shared two-thread pool. getBitmap reads the file cache
 * or downloads into it, and the result is posted back to the main looper. There it is shown only
 * if the view still wants that url.
 */
package com.galmevio.smsall;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads a picture from a URL into an ImageView in the background, keeping it in memory and in the
 * file cache getCacheDir()/data/tac/images/<url.hashCode()> (where PActivity writes its photo).
 */
public class ImageDownloader {

	/**
	 * Static, so all downloaders and subclasses together run at most two loads at a time; further
	 * requests wait in the pool's queue.
	 */
	private static final ExecutorService executor = Executors.newFixedThreadPool(2);
	/**
	 * Keyed by url and never trimmed. It is synchronized because pool threads write it while the
	 * main thread reads it.
	 */
	private static final Map<String, Bitmap> imageCache = Collections
			.synchronizedMap(new HashMap<String, Bitmap>());
	/**
	 * Weak keys let a discarded view be collected. The value is the url the view was bound to
	 * last, which decides whether a finished load may still be shown.
	 */
	private static final Map<ImageView, String> pending = Collections
			.synchronizedMap(new WeakHashMap<ImageView, String>());

	private Context context;
	private Handler handler = new Handler(Looper.getMainLooper());

	public ImageDownloader(Context context) {
		// The application context is kept where there is one, so a downloader does not hold on to
		// the Activity that made it.
		this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
	}

	/**
	 * Shows the picture at url in imageView; the view stays empty until it has arrived, and a
	 * view bound again to another url meanwhile is left alone.
	 */
	public void download(String url, ImageView imageView) throws InterruptedException {
		fetch(url, imageView);
	}

	protected void fetch(final String url, final ImageView imageView) {
		if (url == null || imageView == null) {
			return;
		}
		// Recorded before the cache check, so a slower load started earlier for another url sees
		// it has been replaced and does not overwrite this picture.
		pending.put(imageView, url);
		Bitmap cached = imageCache.get(url);
		if (cached != null) {
			imageView.setImageBitmap(cached);
			return;
		}
		// Cleared so a recycled view does not keep showing its previous picture while this one
		// loads.
		imageView.setImageDrawable(null);
		executor.execute(new Runnable() {
			@Override
			public void run() {
				final Bitmap bitmap = getBitmap(url);
				if (bitmap != null) {
					imageCache.put(url, bitmap);
				}
				// Posted to the main looper because views may only be changed there; a failed load
				// leaves the view empty.
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (bitmap != null && url.equals(pending.get(imageView))) {
							imageView.setImageBitmap(bitmap);
						}
					}
				});
			}
		});
	}

	/** The cached file of this url, else the url downloaded into the cache; null on failure. */
	protected Bitmap getBitmap(String url) {
		File f = new File(getCacheDirectory(), String.valueOf(url.hashCode()));
		Bitmap bitmap = f.exists() ? BitmapFactory.decodeFile(f.getPath()) : null;
		if (bitmap != null) {
			return bitmap;
		}
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			// Any status other than 200 returns null before the cache file is created.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				conn.disconnect();
				return null;
			}
			InputStream in = conn.getInputStream();
			OutputStream out = new FileOutputStream(f);
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
			out.close();
			in.close();
			conn.disconnect();
			// Decoded from the written file rather than the stream, so the cached copy and the
			// returned bitmap match; decodeFile gives null when the bytes are not an image.
			return BitmapFactory.decodeFile(f.getPath());
		} catch (Exception e) {
			Log.v("ImageDownloader", "could not load " + url + ": " + e);
			return null;
		}
	}

	protected File getCacheDirectory() {
		// mkdirs creates all the nested folders in one call when they are missing.
		File cacheDir = new File(context.getCacheDir().getPath() + "/" + "data/tac/images");
		if (!cacheDir.exists())
			cacheDir.mkdirs();
		return cacheDir;
	}
}
