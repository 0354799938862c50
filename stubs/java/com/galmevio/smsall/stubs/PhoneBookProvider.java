/*
 * Stand-in for the device's phone book (the contacts provider, authority
 * ContactsContract.AUTHORITY), for Robolectric runs: tests and the driver register it with
 * Robolectric.buildContentProvider(PhoneBookProvider.class).create(ContactsContract.AUTHORITY).
 * Rows come from the file named by the system property "phonebook.file" (default
 * stubs/phonebook), one "name|number" a line, '#' starting a comment. It answers queries of
 * Phone.CONTENT_URI (columns _id, display_name, data1 = number; any sort order gives display-name
 * order) and inserts into that URI (display_name, data1), which are kept in memory only.
 */
package com.galmevio.smsall.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class PhoneBookProvider extends ContentProvider {

	private final ArrayList<String[]> rows = new ArrayList<String[]>();

	@Override
	public boolean onCreate() {
		File file = new File(System.getProperty("phonebook.file", "stubs/phonebook"));
		if (file.exists()) {
			try {
				BufferedReader in = new BufferedReader(new FileReader(file));
				String line;
				while ((line = in.readLine()) != null) {
					line = line.trim();
					if (line.length() == 0 || line.startsWith("#") || !line.contains("|")) {
						continue;
					}
					int bar = line.lastIndexOf('|');
					rows.add(new String[] { line.substring(0, bar).trim(), line.substring(bar + 1).trim() });
				}
				in.close();
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}
		return true;
	}

	/**
	 * Projection, selection, selection arguments and sort order are all ignored. Every row comes
	 * back with the same three columns in display-name order, unlike the real contacts provider,
	 * which applies them.
	 */
	@Override
	public synchronized Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		MatrixCursor cursor = new MatrixCursor(new String[] { ContactsContract.CommonDataKinds.Phone._ID,
				ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
				ContactsContract.CommonDataKinds.Phone.NUMBER });
		ArrayList<String[]> sorted = new ArrayList<String[]>(rows);
		Collections.sort(sorted, new Comparator<String[]>() {
			@Override
			public int compare(String[] a, String[] b) {
				return a[0].compareToIgnoreCase(b[0]);
			}
		});
		long id = 1;
		for (String[] row : sorted) {
			cursor.addRow(new Object[] { id++, row[0], row[1] });
		}
		return cursor;
	}

	@Override
	public synchronized Uri insert(Uri uri, ContentValues values) {
		rows.add(new String[] { values.getAsString(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME),
				values.getAsString(ContactsContract.CommonDataKinds.Phone.NUMBER) });
		return ContentUris.withAppendedId(uri, rows.size());
	}

	@Override
	public String getType(Uri uri) {
		return ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE;
	}

	/**
	 * Nothing is deleted and 0 rows are reported, whereas the real provider removes the matching
	 * rows.
	 */
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
