/*
 * Tracks uploads in the "uploads" table and gives each row a random UUID and a required submitter.
 * openFile serves the row's file from an "Uploads" directory under external files, which onCreate
 * creates and marks with .nomedia. The flow mirrors resources: insert starts in "60_writing",
 * finishedWriting sets "20_ready" and broadcasts to UploadReceiver, and a later "50_finished"
 * update deletes the file. Single-row file removal and size lookup go through CaseFileHelper,
 * while table-wide delete removes root/<id> files. Database writes lock on the dbHelper object;
 * query does not.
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

import com.ralbelor.shruti.helper.CaseFileHelper;
import com.ralbelor.shruti.upload.UploadReceiver;
import com.ralbelor.shruti.util.ActivityUtil;
import com.ralbelor.shruti.util.ContextUtil;
import com.ralbelor.shruti.util.IOUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.UUID;

public class UploadStatusProvider extends ContentProvider {
	private ClickDBHelper dbHelper;
	/**
	 * Set in onCreate and created there, so it exists before openFile or a table-wide delete uses
	 * it.
	 */
	private File root;
	
	private static final int UPLOADS = 1;
	private static final int UPLOADS_ID = 2;

	/**
	 * "uploads" matches the whole table and "uploads/#" one numeric row id; any other URI makes
	 * each method throw IllegalArgumentException.
	 */
	private static UriMatcher uriMatcher = new UriMatcher(
			UriMatcher.NO_MATCH);
	static {
		uriMatcher.addURI(
				ClickDBHelper.UPLOAD_AUTHORITY,
				"uploads", UPLOADS);
		uriMatcher.addURI(
				ClickDBHelper.UPLOAD_AUTHORITY,
				"uploads/#", UPLOADS_ID);
	}

	/**
	 * The broadcast is explicit: it names UploadReceiver and sets
	 * ActivityUtil.INTENT_ACTION_UPLOAD as the action, after update has stored the ready status
	 * and the size.
	 */
	public static void finishedWriting(Context context, Uri uri) {
		ContentValues values = new ContentValues();
		values.put("upload_status", "20_ready");
		context.getContentResolver().update(uri, values, null, null);
		Intent i = new Intent(context, UploadReceiver.class);
		i.setAction(ActivityUtil.INTENT_ACTION_UPLOAD);
		context.sendBroadcast(i);
	}

	private File buildFilenameFromId(String id) {
		return new File(root, id);
	}

	private File buildFilenameFromUri(Uri uri) {
		return buildFilenameFromId(uri.getLastPathSegment());
	}

	/**
	 * Used by the table-wide delete and maps an id to root/<id>. Unlike the resource provider, it
	 * checks existence first and returns false for a missing file.
	 */
	private boolean deleteFile(String id) {
		File f = buildFilenameFromId(id);
		if (f.exists()) return f.delete();
		return false;
	}

	/**
	 * Passes only if an ancestor of f's canonical path equals the canonical root, so root itself
	 * is refused; IOExceptions become FileNotFoundException.
	 */
	private void requireInsideRoot(File f) throws FileNotFoundException {
		try {
			File base = (root != null ? root : new File("")).getCanonicalFile();
			for (File p = f.getCanonicalFile().getParentFile(); p != null; p = p.getParentFile()) {
				if (p.equals(base))
					return;
			}
		} catch (IOException e) {
			throw new FileNotFoundException(e.getMessage());
		}
		throw new FileNotFoundException("Invalid upload path");
	}
	
	/**
	 * Tries CaseFileHelper's external file for the URI, then its internal one, and deletes the
	 * first that exists. It returns false when neither exists.
	 */
	private boolean deleteFile(Uri uri) {
		File f = CaseFileHelper.getInstance().getFileFromUri(uri);
		if (f.exists()) return f.delete();
		
		File intern = CaseFileHelper.getInstance().getInternalFileFromUri(uri);
		if (intern.exists()) return intern.delete();
		
		return false;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode)
			throws FileNotFoundException {
		File f = buildFilenameFromUri(uri);
		requireInsideRoot(f);
		f.getParentFile().mkdirs();

		int m = IOUtil.parcelMode(mode);
		// Write modes gain MODE_CREATE so the first write creates the file for a freshly inserted
		// row.
		if (mode.contains("w"))
			m |= ParcelFileDescriptor.MODE_CREATE;

		return ParcelFileDescriptor.open(f, m);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int count;

		synchronized (dbHelper) {
			SQLiteDatabase db = dbHelper.getWritableDatabase();

			switch (uriMatcher.match(uri)) {
			case UPLOADS:
				// first, we need to get the filenames of all the uploads that
				// are being deleted so we can delete them later.
				Cursor delCursor = query(
						ClickDBHelper.UploadsSQLFormat.CONTENT_URI,
						new String[] { "_id" },
						selection, selectionArgs, null);
				// The ids must be collected while the rows still exist. Each cursor position fills
				// the matching array slot, so rows 4 and 9 later delete root/4 and root/9.
				String[] filesToDelete = new String[delCursor.getCount()];
				delCursor.moveToFirst();
				while (!delCursor.isAfterLast()) {
					filesToDelete[delCursor.getPosition()] = delCursor.getString(0);
					delCursor.moveToNext();
				}
				delCursor.close();
				
				// now delete the rows from the database
				count = db.delete("uploads", selection,
						selectionArgs);
				
				// then delete the files themselves
				for (String id : filesToDelete)
					deleteFile(id);

				break;
			case UPLOADS_ID:
				String uploadID = uri.getPathSegments().get(1);
				// The caller's selection is ANDed onto "_id=<id>", so it can only narrow the
				// single-row delete.
				count = db.delete("uploads",
						"_id"
								+ "="
								+ uploadID
								+ (!TextUtils.isEmpty(selection) ? " AND ("
										+ selection + ')' : ""), selectionArgs);
				// The file goes only if a row was removed, and through CaseFileHelper rather than
				// root/<id>.
				if (count > 0)
					deleteFile(uri);
				
				break;
			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
			}
		}

		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public String getType(Uri uri) {
		switch (uriMatcher.match(uri)) {
		case UPLOADS:
			return ClickDBHelper.UploadsSQLFormat.CONTENT_TYPE;
		case UPLOADS_ID:
			return ClickDBHelper.UploadsSQLFormat.CONTENT_ITEM_TYPE;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	@Override
	public Uri insert(Uri uri, ContentValues initialValues) {
		// Validate the requested uri
		if (uriMatcher.match(uri) != UPLOADS) {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		String username = ContextUtil.getPrefsString(getContext(),
				"com.ralbelor.shruti.Preferences.username", "prefs_username");

		// Set default values
		ContentValues values = new ContentValues();
		// Each row gets a fresh random UUID unless initialValues supplies its own "uuid", since
		// putAll runs afterwards and overrides the defaults.
		values.put("uuid",
				UUID.randomUUID().toString());
		values.put("upload_percentage", 0);
		values.put("size", 0);
		values.put("upload_create_time",
				System.currentTimeMillis() / 1000);
		values.put("upload_end_time", 0);
		values.put("upload_status", "60_writing");
		values.put("username", username);

		if (initialValues != null)
			values.putAll(initialValues);

		// Check for required submitter value
		if (!values.containsKey("upload_submitter")) {
			// No default provides "upload_submitter", so initialValues must contain it or nothing
			// is inserted.
			throw new SQLException("new uploads require a submitter");
		}

		// Now save the new value into the database.
		long rowId;
		synchronized (dbHelper) {
			SQLiteDatabase db = dbHelper.getWritableDatabase();

			rowId = db.insertOrThrow("uploads", null, values);
			// insertOrThrow already throws on failure; this only guards a negative id.
			if (rowId < 0) {
				throw new SQLException("insert row failed but did not throw");
			}
		}

		Uri uploadUri = ContentUris.withAppendedId(ClickDBHelper.UploadsSQLFormat.CONTENT_URI,
				rowId);
		getContext().getContentResolver().notifyChange(uploadUri, null);
		return uploadUri;
	}

	@Override
	public boolean onCreate() {
		this.dbHelper = ClickDBHelper.getInstance(getContext());
		
		root = new File(getContext().getExternalFilesDir(null), "Uploads");
		root.mkdirs();
		
		// We don't want our uploads in the gallery
		File nomedia = new File(root, ".nomedia");
		// A failure to create the marker file is ignored, and onCreate still returns true.
		try { nomedia.createNewFile(); } catch (IOException e) { }
		
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setTables("uploads");
		switch (uriMatcher.match(uri)) {
		case UPLOADS:
			break;
		case UPLOADS_ID:
			// Single-row queries add "_id=<id>" to the WHERE clause together with any caller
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
			orderBy = ClickDBHelper.UploadsSQLFormat.DEFAULT_SORT_ORDER;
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
		// delete depends on the cursor starting at its first row, which moveToFirst ensures.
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

			case UPLOADS:
				count = db.update("uploads", values, where,
						whereArgs);
				break;
			case UPLOADS_ID:
				String uploadsId = uri.getPathSegments().get(1);
				// Entering "20_ready" stores the size CaseFileHelper reports for the URI, and this
				// writes into the caller's ContentValues.
				if ("20_ready".equals(values.getAsString("upload_status")))
					values.put("size", CaseFileHelper.getInstance().getFileSize(uri));
				count = db.update("uploads", values,
						"_id" + "="
								+ uploadsId
								+ (!TextUtils.isEmpty(where) ? " AND (" + where
										+ ')' : ""), whereArgs);
				// Setting "50_finished" deletes the file even when the update matched no row, and
				// the row itself stays.
				if ("50_finished".equals(values.getAsString("upload_status")))
					deleteFile(uri);
				break;
			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
			}
		}

		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	public static void removeOldUploads(Context context) {
		// What time is it?
		long time = System.currentTimeMillis() / 1000;
		
		ContentResolver res = context.getContentResolver();
		// One day is 86,400 seconds: at time 2,000,000, tDay is 1,913,600, and finished uploads
		// ended or writing uploads created before then are removed.
		synchronized (res) {
			// All time values are in Unix epoch seconds
			long tDay = time - (60 * 60 * 24);
			
			// Delete finished uploads and stale writing uploads older than a day
			String where = "(upload_status = ? AND upload_end_time < ?)"
					+ " OR (upload_status = ? AND upload_create_time < ?)";
			String[] selectionArgs = { "50_finished", Long.toString(tDay),
					"60_writing", Long.toString(tDay) };
			// The delete passes through this provider's delete, so matching rows' root/<id> files
			// are deleted as well.
			res.delete(ClickDBHelper.UploadsSQLFormat.CONTENT_URI, where, selectionArgs);
		}
	}
}
