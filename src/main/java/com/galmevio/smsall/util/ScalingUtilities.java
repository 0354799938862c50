/*
 * Helpers for preparing photos: decode a file into an ARGB_8888 bitmap, fit it into a bounding box
 * while keeping its aspect ratio, and turn the EXIF orientation tag into degrees.
 * createScaledBitmap uses calculateDstRect to pick the largest size that fits the box. It then
 * draws the whole source into a new bitmap of exactly that size.
 */
package com.galmevio.smsall.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.ExifInterface;

import java.io.IOException;

/**
 * Decodes image files and scales bitmaps to fit a size; reads the rotation a photo was taken with.
 */
public class ScalingUtilities {

	/** How a bitmap is fitted into the wanted size. */
	public static enum ScalingLogic {
		FIT
	}

	/**
	 * Decodes the image file at filePath; null when it is missing or not an image.
	 */
	public static Bitmap decodeResource(String filePath, ScalingLogic scalingLogic) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPreferredConfig = Config.ARGB_8888;
		return BitmapFactory.decodeFile(filePath, options);
	}

	/**
	 * Scales the bitmap into dstWidth x dstHeight: FIT keeps the whole picture and its
	 * proportions.
	 */
	public static Bitmap createScaledBitmap(Bitmap unscaledBitmap, int dstWidth, int dstHeight,
			ScalingLogic scalingLogic) {
		Rect srcRect = new Rect(0, 0, unscaledBitmap.getWidth(), unscaledBitmap.getHeight());
		Rect dstRect = calculateDstRect(unscaledBitmap.getWidth(), unscaledBitmap.getHeight(),
				dstWidth, dstHeight);
		// The new bitmap is exactly the fitted size, so there is no padding; one side equals the
		// requested size and the other is at most its requested size.
		Bitmap scaledBitmap = Bitmap.createBitmap(dstRect.width(), dstRect.height(), Config.ARGB_8888);
		Canvas canvas = new Canvas(scaledBitmap);
		// FILTER_BITMAP_FLAG smooths the picture while it is resized instead of picking nearest
		// pixels.
		canvas.drawBitmap(unscaledBitmap, srcRect, dstRect, new Paint(Paint.FILTER_BITMAP_FLAG));
		return scaledBitmap;
	}

	/**
	 * The rotation in degrees recorded in the photo's EXIF data: 0 when none, -1 when it cannot
	 * be read.
	 */
	public static int getOrientation(Context context, String filePath) {
		try {
			ExifInterface exif = new ExifInterface(filePath);
			int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_NORMAL);
			// Mirrored and transposed orientations fall to default and report 0.
			switch (orientation) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				return 90;
			case ExifInterface.ORIENTATION_ROTATE_180:
				return 180;
			case ExifInterface.ORIENTATION_ROTATE_270:
				return 270;
			default:
				return 0;
			}
		} catch (IOException e) {
			// An IOException while reading the file gives -1, which callers can tell apart from an
			// unrotated 0.
			return -1;
		}
	}

	private static Rect calculateDstRect(int srcWidth, int srcHeight, int dstWidth, int dstHeight) {
		final float srcAspect = (float) srcWidth / (float) srcHeight;
		final float dstAspect = (float) dstWidth / (float) dstHeight;
		// Example: a 400x200 source (aspect 2) into 100x100 (aspect 1) is wider, so width 100 and
		// height 100/2 = 50; a 200x400 source gives 50x100.
		if (srcAspect > dstAspect) {
			// Math.max keeps a very thin result at least one pixel, since createBitmap rejects
			// zero.
			return new Rect(0, 0, dstWidth, Math.max(1, (int) (dstWidth / srcAspect)));
		} else {
			return new Rect(0, 0, Math.max(1, (int) (dstHeight * srcAspect)), dstHeight);
		}
	}
}
