/*
 * Hands every download straight to the inherited fetch, so hashtag post pictures share the static
 * memory cache, file cache and two-thread pool of ImageDownloader.
 */
package com.galmevio.smsall;

import android.content.Context;
import android.widget.ImageView;

/**
 * Loads the pictures of hashtag wall posts (the "path" of a post's attachment) into an
 * ImageView, through the memory and file caches of ImageDownloader.
 */
public class Hashtagimagedownloader extends ImageDownloader {

	public Hashtagimagedownloader(Context context) {
		super(context);
	}

	@Override
	public void download(String path, ImageView imageView) {
		fetch(path, imageView);
	}
}
