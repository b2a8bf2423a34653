/*
 * Stands in for the gallery's media content provider in tests. pick stores the path in a static
 * field and registers the provider for the "media" authority, then returns a fixed image URI. When
 * the app resolves that URI, query answers with one row holding the stored path. A null path makes
 * the app see a picture with no file path.
 */
package com.torsaza.comic;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

/** The gallery's side of a picked picture: its media provider answers with the file's path. */
public class Gallery extends ContentProvider {
	/**
	 * Shared between pick and query; each pick replaces it, and every query after that returns it.
	 */
	static String pickedPath;

	/** Registers the provider under the media authority and returns the picked picture's URI. */
	static Uri pick(String path) {
		pickedPath = path;
		Robolectric.setupContentProvider(Gallery.class, "media");
		return Uri.parse("content://media/external/images/media/7");
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
		// Every argument is ignored: any query gets one row with id 7 and the last picked path,
		// which may be null.
		MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA });
		cursor.addRow(new Object[] { 7, pickedPath });
		return cursor;
	}

	@Override
	public String getType(Uri uri) {
		return "image/jpeg";
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		return 0;
	}
}
