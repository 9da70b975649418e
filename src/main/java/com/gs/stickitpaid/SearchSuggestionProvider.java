/*
 * Read-only provider: query builds a new in-memory cursor from DBManager's matches on every call,
 * while insert returns null and delete and update report zero rows.
 */
package com.gs.stickitpaid;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Answers the search dialog's suggestion query with the notes that DBManager.query matches; each
 * suggestion carries the note id as its intent data, which SearchResultsActivity opens.
 */
public class SearchSuggestionProvider extends ContentProvider {

	@Override
	public boolean onCreate() {
		// Nothing to set up here; the database is reached through DBManager on each query.
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		MatrixCursor cursor = new MatrixCursor(new String[]{BaseColumns._ID, SearchManager.SUGGEST_COLUMN_TEXT_1,
				SearchManager.SUGGEST_COLUMN_INTENT_DATA});
		// The search text comes from the first selection argument when there is one, otherwise
		// from the last path segment of the suggestion URI.
		String query = selectionArgs != null && selectionArgs.length > 0 ? selectionArgs[0] : uri.getLastPathSegment();
		for (Note note : DBManager.getIntance(getContext()).query(query)) {
			// The note id fills both the _ID column and the intent data, the latter as a string.
			cursor.addRow(new Object[]{note.noteid, note.content, String.valueOf(note.noteid)});
		}
		return cursor;
	}

	@Override
	public String getType(Uri uri) {
		return SearchManager.SUGGEST_MIME_TYPE;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
