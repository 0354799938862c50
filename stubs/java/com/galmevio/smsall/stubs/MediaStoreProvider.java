/*
 * Stand-in for the device's media store (the media provider, authority MediaStore.AUTHORITY), for
 * Robolectric runs: the driver's host registers it with
 * Robolectric.buildContentProvider(MediaStoreProvider.class).create(MediaStore.AUTHORITY), beside
 * the phone book. One table serves images, audio and video, in memory only: an insert into any
 * media URI (TITLE, DATA = the file's path) gives a row URI under that URI; a query of a row URI
 * answers its columns; an update of a row URI sets them (the camera fills the row the app
 * inserted for it).
 */
package com.galmevio.smsall.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.util.ArrayList;

public class MediaStoreProvider extends ContentProvider {

	private final ArrayList<ContentValues> rows = new ArrayList<ContentValues>();

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public synchronized Uri insert(Uri uri, ContentValues values) {
		rows.add(new ContentValues(values));
		return ContentUris.withAppendedId(uri, rows.size());
	}

	/**
	 * Selection and sort order are ignored, and a table URI without a row id answers an empty
	 * cursor, where the real media store lists that table's rows.
	 */
	@Override
	public synchronized Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		if (projection == null) {
			projection = new String[] { MediaStore.MediaColumns._ID, MediaStore.MediaColumns.TITLE,
					MediaStore.MediaColumns.DATA };
		}
		MatrixCursor cursor = new MatrixCursor(projection);
		ContentValues row = row(uri);
		if (row != null) {
			Object[] values = new Object[projection.length];
			for (int i = 0; i < projection.length; i++) {
				values[i] = projection[i].equals(MediaStore.MediaColumns._ID) ? ContentUris.parseId(uri)
						: row.get(projection[i]);
			}
			cursor.addRow(values);
		}
		return cursor;
	}

	@Override
	public synchronized int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		ContentValues row = row(uri);
		if (row == null) {
			return 0;
		}
		row.putAll(values);
		return 1;
	}

	private ContentValues row(Uri uri) {
		try {
			long id = ContentUris.parseId(uri);
			return id >= 1 && id <= rows.size() ? rows.get((int) id - 1) : null;
		} catch (NumberFormatException e) {
			return null;
		}
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		// Removes nothing, unlike the media store.
		return 0;
	}
}
