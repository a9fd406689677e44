/*
 * Serves the procedures table through a ContentProvider backed by the shared ClickDBHelper. The
 * UriMatcher maps the collection URI and the id URI to codes, and each method dispatches on those
 * codes. A query on an id URI is narrowed to that _id and to the username read from preferences,
 * falls back to the helper's sort order, and registers for change notifications. Inserts and
 * deletes are serialised on the helper and then notify observers, which refreshes those cursors.
 * Updates are refused, so a row is changed by inserting it again.
 */
package com.ralbelor.shruti.db;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import com.ralbelor.shruti.util.ContextUtil;

/**
 * Content provider over the "procedures" table. A row is keyed by (_id, username), so
 * "procedures/#" is the procedure of the stored user, and inserts (one by one, also
 * in bulkInsert) replace the row they key.
 */
public class ProcedureProvider extends ContentProvider {
	private ClickDBHelper dbHelper;

	/**
	 * These are the match codes returned by uriMatcher; any other URI matches NO_MATCH and is
	 * rejected with IllegalArgumentException.
	 */
	private static final int PROCEDURES = 1;
	private static final int PROCEDURES_ID = 2;

	private static UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		uriMatcher.addURI(ClickDBHelper.PROCEDURE_AUTHORITY, "procedures", PROCEDURES);
		uriMatcher.addURI(ClickDBHelper.PROCEDURE_AUTHORITY, "procedures/#", PROCEDURES_ID);
	}

	@Override
	public boolean onCreate() {
		dbHelper = ClickDBHelper.getInstance(getContext());
		return true;
	}

	@Override
	public String getType(Uri uri) {
		switch (uriMatcher.match(uri)) {
		case PROCEDURES:
			return ClickDBHelper.ProcedureSQLFormat.CONTENT_TYPE;
		case PROCEDURES_ID:
			return ClickDBHelper.ProcedureSQLFormat.CONTENT_ITEM_TYPE;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setTables("procedures");
		switch (uriMatcher.match(uri)) {
		case PROCEDURES:
			break;
		case PROCEDURES_ID:
			String username = ContextUtil.getPrefsString(getContext(),
					"com.ralbelor.shruti.Preferences.username", "prefs_username");
			// The stored username is quoted by appendWhereEscapeString, so names containing quotes
			// still form valid SQL. When none is stored, the empty default matches only rows with
			// an empty username.
			qb.appendWhere("_id=" + ContentUris.parseId(uri) + " AND username=");
			qb.appendWhereEscapeString(username);
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		String orderBy = TextUtils.isEmpty(sortOrder)
				? ClickDBHelper.ProcedureSQLFormat.DEFAULT_SORT_ORDER : sortOrder;
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		// The caller's selection is ANDed with the id filter appended above, rather than replacing
		// it.
		Cursor c = qb.query(db, projection, selection, selectionArgs, null, null, orderBy);
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		if (uriMatcher.match(uri) != PROCEDURES) {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		// CONFLICT_REPLACE removes the row whose key conflicts and inserts the new values, so
		// inserting the same procedure twice replaces it instead of failing.
		synchronized (dbHelper) {
			dbHelper.getWritableDatabase().insertWithOnConflict("procedures", null, values,
					SQLiteDatabase.CONFLICT_REPLACE);
		}
		// The returned URI is built from the _id in values, which must therefore be present.
		Uri procUri = ContentUris.withAppendedId(ClickDBHelper.ProcedureSQLFormat.CONTENT_URI,
				values.getAsLong("_id"));
		getContext().getContentResolver().notifyChange(procUri, null);
		return procUri;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		// Deletes are accepted only on the collection URI, so callers select rows through
		// selection and selectionArgs.
		if (uriMatcher.match(uri) != PROCEDURES) {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		int count;
		synchronized (dbHelper) {
			count = dbHelper.getWritableDatabase().delete("procedures", selection, selectionArgs);
		}
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public int update(Uri uri, ContentValues values, String where, String[] whereArgs) {
		// Throwing here means every change must go through insert, whose replace keeps one row per
		// key.
		throw new UnsupportedOperationException("Procedures are replaced by insert");
	}
}
