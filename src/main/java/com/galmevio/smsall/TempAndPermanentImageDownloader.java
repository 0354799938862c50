/*
 * Passes each request unchanged to the inherited fetch, so discussion pictures are cached in the
 * same static memory map and cache folder as every other ImageDownloader picture.
 */
package com.galmevio.smsall;

import android.content.Context;
import android.widget.ImageView;

/**
 * Loads the pictures shared in hashtag discussions (the message holds the picture's URL) into
 * an ImageView, through the memory and file caches of ImageDownloader.
 */
public class TempAndPermanentImageDownloader extends ImageDownloader {

	public TempAndPermanentImageDownloader(Context context) {
		super(context);
	}

	@Override
	public void download(String url, ImageView imageView) {
		fetch(url, imageView);
	}
}
