/*
 * Stores resource rows in the "resources" table and keeps each row's data in a file under the
 * app's external files directory, named by the row id. A caller inserts a row, which starts in
 * status "60_writing", then writes the file through openFile with the returned URI. It then calls
 * finishedWriting, whose update sets status "20_ready" and records the file length as size. delete
 * removes rows before files, and removeOldResources purges rows that finished or stalled over a
 * day ago. All database writes lock on the dbHelper object; query does not.
 */
package com.ralbelor.shruti.db;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import com.ralbelor.shruti.util.ActivityUtil;
import com.ralbelor.shruti.util.ContextUtil;
import com.ralbelor.shruti.util.IOUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class ResourceProvider extends ContentProvider {
	private ClickDBHelper dbHelper;
	/**
	 * Directory holding one file per row, at root/<_id>; onCreate only sets the path, and openFile
	 * creates it on first use.
	 */
	private File root;

	private static final int RESOURCES = 1;
	private static final int RESOURCES_ID = 2;

	/**
	 * "resources" matches the whole table and "resources/#" one numeric row id; any other URI maps
	 * to NO_MATCH, which every method rejects with IllegalArgumentException.
	 */
	private static UriMatcher uriMatcher = new UriMatcher(
			UriMatcher.NO_MATCH);
	static {
		uriMatcher.addURI(
				ClickDBHelper.RESOURCE_AUTHORITY,
				"resources", RESOURCES);
		uriMatcher.addURI(
				ClickDBHelper.RESOURCE_AUTHORITY,
				"resources/#", RESOURCES_ID);
	}

	/**
	 * Runs the provider's update for a single-row URI, which also fills in size from the file,
	 * then broadcasts ActivityUtil.INTENT_ACTION_RESOURCE so listeners can react to the now ready
	 * resource.
	 */
	public static void finishedWriting(Context context, Uri uri) {
		ContentValues values = new ContentValues();
		values.put("resource_status", "20_ready");
		context.getContentResolver().update(uri, values, null, null);
		context.sendBroadcast(new Intent(
				ActivityUtil.INTENT_ACTION_RESOURCE));
	}

	private File buildFilenameFromId(String id) {
		return new File(root, id);
	}

	private File buildFilenameFromUri(Uri uri) {
		return buildFilenameFromId(uri.getLastPathSegment());
	}

	private boolean deleteFile(String id) {
		return buildFilenameFromId(id).delete();
	}

	/**
	 * Returns only if some ancestor of f's canonical path equals the canonical root; otherwise, or
	 * if canonicalising fails, throws FileNotFoundException, which openFile passes on to its
	 * caller.
	 */
	private void requireInsideRoot(File f) throws FileNotFoundException {
		try {
			File base = (root != null ? root : new File("")).getCanonicalFile();
			// The walk starts at the parent, so f equal to root itself never passes. For root
			// /x/Resources and id "5", the first parent /x/Resources matches and the method
			// returns.
			for (File p = f.getCanonicalFile().getParentFile(); p != null; p = p.getParentFile()) {
				if (p.equals(base))
					return;
			}
		} catch (IOException e) {
			throw new FileNotFoundException(e.getMessage());
		}
		throw new FileNotFoundException("Invalid resource path");
	}

	private boolean deleteFile(Uri uri) {
		return buildFilenameFromUri(uri).delete();
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode)
			throws FileNotFoundException {
		File f = buildFilenameFromUri(uri);
		requireInsideRoot(f);
		// Creates root and any missing parents, because onCreate does not.
		f.getParentFile().mkdirs();

		int m = IOUtil.parcelMode(mode);
		// Adding MODE_CREATE to any mode containing "w" lets the first write create the file that
		// insert only reserved a row for.
		if (mode.contains("w"))
			m |= ParcelFileDescriptor.MODE_CREATE;

		return ParcelFileDescriptor.open(f, m);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int count;

		// Holding the lock across the id lookup, row delete and file deletes keeps another write
		// from changing the matching rows between those steps.
		synchronized (dbHelper) {
			SQLiteDatabase db = dbHelper.getWritableDatabase();

			switch (uriMatcher.match(uri)) {
			case RESOURCES:
				// first, we need to get the filenames of all the resources that
				// are being deleted so we can delete them later.
				Cursor delCursor = query(
						ClickDBHelper.ResourcesSQLFormat.CONTENT_URI,
						new String[] { "_id" },
						selection, selectionArgs, null);
				// The ids must be read before the rows go. query has already moved to the first
				// row, and the position indexes the array: rows 3 and 7 give {"3","7"}, later
				// deleting root/3 and root/7. An empty result gives an empty array and no file
				// deletes.
				String[] idsToDelete = new String[delCursor.getCount()];
				delCursor.moveToFirst();
				while (!delCursor.isAfterLast()) {
					idsToDelete[delCursor.getPosition()] = delCursor.getString(0);
					delCursor.moveToNext();
				}
				delCursor.close();
				
				// now delete the rows from the database
				count = db.delete("resources", selection,
						selectionArgs);
				
				// then delete the files themselves
				for (String id : idsToDelete)
					deleteFile(id);

				break;
			case RESOURCES_ID:
				String docID = uri.getPathSegments().get(1);
				// Builds "_id=<id>", adding " AND (<selection>)" when a selection is given, so the
				// caller's filter can only narrow the single row.
				count = db.delete("resources",
						"_id"
								+ "="
								+ docID
								+ (!TextUtils.isEmpty(selection) ? " AND ("
										+ selection + ')' : ""), selectionArgs);
				// Deletes the file only when a row was actually removed; the return value of the
				// file delete is ignored in both branches.
				if (count > 0)
					deleteFile(uri);
				
				break;
			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
			}
		}

		// Notifies on the URI that was passed in, after the lock is released.
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public String getType(Uri uri) {
		switch (uriMatcher.match(uri)) {
		case RESOURCES:
			return ClickDBHelper.ResourcesSQLFormat.CONTENT_TYPE;
		case RESOURCES_ID:
			return ClickDBHelper.ResourcesSQLFormat.CONTENT_ITEM_TYPE;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	@Override
	public Uri insert(Uri uri, ContentValues initialValues) {
		// Validate the requested uri
		if (uriMatcher.match(uri) != RESOURCES) {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		// The stored username comes from shared preferences, and a caller may override it through
		// initialValues.
		String username = ContextUtil.getPrefsString(getContext(),
				"com.ralbelor.shruti.Preferences.username", "prefs_username");

		// Set default values
		ContentValues values = new ContentValues();
		values.put("resource_percentage", 0);
		values.put("size", 0);
		values.put("resource_create_time",
				System.currentTimeMillis() / 1000);
		values.put("resource_end_time", 0);
		values.put("resource_status", "60_writing");
		values.put("username", username);

		// putAll after the defaults means any key the caller supplies replaces the default. The
		// creation time is in epoch seconds, matching removeOldResources.
		if (initialValues != null)
			values.putAll(initialValues);

		// Now save the new value into the database.
		long rowId;
		synchronized (dbHelper) {
			SQLiteDatabase db = dbHelper.getWritableDatabase();

			rowId = db.insertOrThrow("resources",
					null, values);
			// insertOrThrow already throws on failure, so a negative id is only a backstop.
			if (rowId < 0) {
				throw new SQLException("insert row failed but did not throw");
			}
		}

		Uri resUri = ContentUris.withAppendedId(
				ClickDBHelper.ResourcesSQLFormat.CONTENT_URI, rowId);
		getContext().getContentResolver().notifyChange(resUri, null);
		return resUri;
	}

	@Override
	public boolean onCreate() {
		this.dbHelper = ClickDBHelper.getInstance(getContext());
		// Sets the path under getExternalFilesDir(null).
		root = new File(getContext().getExternalFilesDir(null), "Resources");
		
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setTables("resources");
		switch (uriMatcher.match(uri)) {
		case RESOURCES:
			break;
		case RESOURCES_ID:
			// A single-row URI adds "_id=<id>" to the query's WHERE clause alongside any caller
			// selection.
			qb.appendWhere("_id" + "="
					+ uri.getPathSegments().get(1));
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		// If no sort order is specified use the default
		String orderBy;
		if (TextUtils.isEmpty(sortOrder)) {
			orderBy = ClickDBHelper.ResourcesSQLFormat.DEFAULT_SORT_ORDER;
		} else {
			orderBy = sortOrder;
		}

		// Get the database and execute the query
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor c = qb.query(db, projection, selection, selectionArgs, null,
				null, orderBy);

		// Tell the cursor what uri to watch, so it knows when its source data
		// changes
		c.moveToFirst();
		// delete relies on the cursor being at its first row, as moveToFirst leaves it.
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	@Override
	public int update(Uri uri, ContentValues values, String where,
			String[] whereArgs) {
		int count;
		synchronized (dbHelper) {
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			switch (uriMatcher.match(uri)) {

			case RESOURCES:
				count = db.update("resources", values, where,
						whereArgs);
				break;
			case RESOURCES_ID:
				String resourceId = uri.getPathSegments().get(1);
				// On the move to "20_ready", size is read from root/<id>; File.length gives 0 if
				// the file is missing. This changes the caller's ContentValues.
				if ("20_ready".equals(values.getAsString("resource_status")))
					values.put("size", buildFilenameFromUri(uri).length());
				count = db.update("resources",
						values,
						"_id"
								+ "="
								+ resourceId
								+ (!TextUtils.isEmpty(where) ? " AND (" + where
										+ ')' : ""), whereArgs);
				break;
			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
			}
		}

		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}
	
	/**
	 * Routes through the ContentResolver, so rows go through this provider's delete and their
	 * files are removed too.
	 */
	public static void removeOldResources(Context context) {
		// What time is it?
		long time = System.currentTimeMillis() / 1000;
		
		ContentResolver res = context.getContentResolver();
		synchronized (res) {
			// All time values are in Unix epoch seconds
			long tDay = time - (60 * 60 * 24);
			
			// Delete finished resources and stale writing resources older than a day
			String where = "(resource_status = ? AND resource_end_time < ?)"
					+ " OR (resource_status = ? AND resource_create_time < ?)";
			// tDay is now minus 86,400 seconds: at time 1,000,000 it is 913,600, so finished rows
			// that ended and writing rows that were created before then are deleted.
			String[] selectionArgs = { "50_finished", Long.toString(tDay),
					"60_writing", Long.toString(tDay) };
			res.delete(ClickDBHelper.ResourcesSQLFormat.CONTENT_URI, where, selectionArgs);
		}
	}
}
