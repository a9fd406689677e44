/*
 * Serves rows of the images table through a content provider and pairs each row with a file
 * case_images/image_<id> in the app's files directory. URIs name either the collection (images) or
 * one row (images/<id>). query, update and delete act on the table, while openFile returns a
 * descriptor for the row's file. insert fills default column values, adds the row, then creates
 * the empty file; a collection delete reads the matching ids, removes the rows, then removes their
 * files. Writes hold the lock of the shared ClickDBHelper, and changes are announced through the
 * content resolver.
 */
package com.ralbelor.shruti.db;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;
import android.util.Log;

import com.ralbelor.shruti.Application;
import com.ralbelor.shruti.util.IOUtil;
import com.ralbelor.shruti.util.LogUtil;
import com.crashlytics.android.Crashlytics;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImageProvider extends ContentProvider {

    private static final String TAG = "ImageProvider";

    /**
     * Must equal ClickDBHelper.ImageSQLFormat.TABLE_NAME, because the matcher paths and every SQL
     * call here use this copy.
     */
    private static final String IMAGE_TABLE_NAME = "images";
    private static final int IMAGES = 1;
    private static final int IMAGE_ID = 2;

    private static final UriMatcher sUriMatcher = new UriMatcher(
        UriMatcher.NO_MATCH);

    static {
        sUriMatcher.addURI(ClickDBHelper.IMAGE_AUTHORITY, IMAGE_TABLE_NAME,
            IMAGES);
        // "#" matches only a numeric segment, so images/abc falls to NO_MATCH.
        sUriMatcher.addURI(ClickDBHelper.IMAGE_AUTHORITY, IMAGE_TABLE_NAME
            + "/#", IMAGE_ID);
    }

    /**
     * The helper shared through getInstance, also used as the monitor that serializes writes.
     */
    private ClickDBHelper mOpenHelper;

    @Override
    public boolean onCreate() {
        // Returning true reports the provider as loaded; the database opens on first use.
        mOpenHelper = ClickDBHelper.getInstance(getContext());
        return true;
    }

    //
    // File related operations
    //

    /**
     *
     * @param imageId
     *            Same thing as ImageSQLFormat._ID
     */
    private static File buildFilenameFromId(String imageId) {
        // Example: imageId "12" gives <filesDir>/case_images/image_12; the extension column plays
        // no part in the name.
        final String path = Application.getInstance().getFilesDir()
            .getAbsolutePath() + "/case_images";
        File ret = new File(path, "image_" + imageId);
        // Checked on every call, so the folder is recreated if it is missing before a file in it
        // is made or opened.
        if (!ret.getParentFile().exists()) {
            ret.getParentFile().mkdirs();
        }
        return ret;
    }

    public static File buildFilenameFromUri(Uri uri) {
        return buildFilenameFromId(uri.getPathSegments().get(1));
    }

    private boolean deleteFile(String imageId) {
        // File.delete returns false when the file is already gone; that result is only logged and
        // returned.
        boolean ok = buildFilenameFromId(imageId).delete();
        LogUtil.log(TAG, "deleteFile(imageId): " + imageId
            + ", ok: " + ok);
        return ok;
    }

    private boolean deleteFile(Uri uri) {
        boolean ok = buildFilenameFromUri(uri).delete();
        LogUtil.log(TAG, "deleteFile(uri): " + uri
            + ", ok: " + ok);
        return ok;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String fileMode)
        throws FileNotFoundException {
        if (sUriMatcher.match(uri) != IMAGE_ID) {
            throw new FileNotFoundException("Unknown URI " + uri);
        }
        File f = buildFilenameFromUri(uri);
        // Any mode containing "w" also gets MODE_CREATE, so opening for write creates a missing
        // file, while a read-only open of a missing file fails.
        int imode = IOUtil.parcelMode(fileMode);
        if (fileMode.contains("w")) {
            imode |= ParcelFileDescriptor.MODE_CREATE;
        }
        try {
            return ParcelFileDescriptor.open(f, imode);
        } catch (FileNotFoundException e) {
            // Diagnostics only: logs whether case_images exists and lists its file names, and then
            // the original exception is rethrown.
            try {
                File parent = f.getParentFile();
                String parentInfo;
                if (parent.exists()) {
                    parentInfo = "";
                    parentInfo += "parent exists";
                    File[] files = parent.listFiles();
                    // listFiles returns null when the folder cannot be listed, and the listing is
                    // then left out.
                    if (files != null) {
                        String content = "";
                        for (File file : files) {
                            content += file.getName() + ", ";
                        }
                        parentInfo += ", files: " + content;
                    }
                } else {
                    parentInfo = "parent not exists";
                }
                LogUtil.log(TAG, "openFile: " + uri
                    + ", mode: " + fileMode + ", parent " + parentInfo);
            } catch (Exception ex) {
                // Errors while gathering diagnostics are reported and swallowed, so the caller
                // still receives the FileNotFoundException from the open call.
                ex.printStackTrace();
                Crashlytics.logException(ex);
            }
            throw e;
        }
    }

    //
    // End: File related operations
    //

    //
    // DB operations
    //

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
        String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables(IMAGE_TABLE_NAME);

        switch (sUriMatcher.match(uri)) {
            case IMAGES:
                break;
            case IMAGE_ID:
                // The id taken from the path goes into WHERE, and SQLiteQueryBuilder joins the
                // caller's selection to it with AND.
                qb.appendWhere(ClickDBHelper.ImageSQLFormat._ID + "="
                    + uri.getPathSegments().get(1));
                break;
            default:
                throw new IllegalArgumentException(
                    "Unknown URI " + uri);
        }

        String orderBy;
        // Example: a null or empty sortOrder gives "_id DESC".
        if (TextUtils.isEmpty(sortOrder))
        {
            orderBy = ClickDBHelper.ImageSQLFormat.DEFAULT_SORT_ORDER;
        } else
        {
            orderBy = sortOrder;
        }
        // Reads take no lock on mOpenHelper, unlike update, delete and insert.
        SQLiteDatabase db = mOpenHelper.getReadableDatabase();
        Cursor c = qb.query(db, projection, selection, selectionArgs, null,
            null,
            orderBy);

        // Ties the cursor to this URI, so change notifications for it reach the cursor's
        // observers.
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public int update(Uri uri, ContentValues values, String where,
        String[] whereArgs) {
        int count;
        // All three write methods synchronize on this same object.
        synchronized (mOpenHelper) {
            SQLiteDatabase db = mOpenHelper.getWritableDatabase();
            switch (sUriMatcher.match(uri)) {
                case IMAGES:
                    count = db.update(IMAGE_TABLE_NAME, values,
                        where, whereArgs);
                    break;

                case IMAGE_ID:
                    String imageId = uri.getPathSegments().get(1);
                    // Example: images/7 with where "file_valid=0" becomes "_id=7 AND
                    // (file_valid=0)"; the parentheses keep an OR in the caller's clause from
                    // widening past the id.
                    count = db
                        .update(
                            IMAGE_TABLE_NAME,
                            values,
                            ClickDBHelper.ImageSQLFormat._ID
                                + "="
                                + imageId
                                +
                                (!TextUtils.isEmpty(where)
                                    ? " AND (" + where + ")" : ""),
                            whereArgs);
                    break;
                default:
                    throw new IllegalArgumentException(
                        "Unknown URI " + uri);
            }
            // Sent while the lock is still held, and sent even when count is 0.
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }

    @Override
    public int delete(Uri uri, String where, String[] whereArgs) {
        int count;
        synchronized (mOpenHelper) {
            SQLiteDatabase db = mOpenHelper.getWritableDatabase();
            switch (sUriMatcher.match(uri)) {
                case IMAGES:
                    // The ids are read before the delete, because afterwards nothing records which
                    // files belonged to the removed rows. This reuses query on the collection URI
                    // with the same where and arguments.
                    Cursor cursor = query(
                        ClickDBHelper.ImageSQLFormat.CONTENT_URI,
                        new String[] { ClickDBHelper.ImageSQLFormat._ID },
                        where,
                        whereArgs, null);
                    String[] ids = new String[cursor.getCount()];
                    for (cursor.moveToFirst(); !cursor
                        .isAfterLast(); cursor.moveToNext())
                    {
                        // The cursor position indexes the array sized by getCount, giving one id
                        // per matched row.
                        ids[cursor.getPosition()] = cursor.getString(0);
                    }
                    cursor.close();
                    count = db.delete(IMAGE_TABLE_NAME, where,
                        whereArgs);
                    // debug
                    LogUtil.log(TAG, "delete all: " + where
                        + ", param: " +
                        (whereArgs != null ? TextUtils.join(";", whereArgs)
                            : "")
                        +
                        " , count: " + count);
                    // Files go only after the rows are deleted; a missing file just logs false.
                    for (String id : ids) {
                        deleteFile(id);
                    }
                    break;

                case IMAGE_ID:
                    String imageId = uri.getPathSegments().get(1);
                    // Same combined clause as in update, e.g. "_id=7 AND (<where>)".
                    count = db
                        .delete(
                            IMAGE_TABLE_NAME,
                            ClickDBHelper.ImageSQLFormat._ID
                                + "="
                                + imageId
                                +
                                (!TextUtils.isEmpty(where)
                                    ? " AND (" + where + ")" : ""),
                            whereArgs);
                    // debug
                    LogUtil.log(TAG, "delete: " + imageId + ", count: " + count);
                    // The file is removed only with its row, not when the extra where clause matched
                    // no row.
                    if (count > 0) {
                        deleteFile(uri);
                    }
                    break;
                default:
                    throw new IllegalArgumentException(
                        "Unknown URI " + uri);
            }
        }
        // Sent after the lock is released. A collection delete notifies the collection URI, not
        // each removed id.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public Uri insert(Uri uri, ContentValues initialValues) {
        // Validate the requested uri
        if (sUriMatcher.match(uri) != IMAGES) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // Make a new set of values to insert
        ContentValues values = new ContentValues();

        // Fill in the values with defaults first
        values.put(ClickDBHelper.ImageSQLFormat.FILE_VALID, false);
        // Between them, these defaults cover every NOT NULL column except question, so a caller
        // needs to supply only that one.
        values.put(ClickDBHelper.ImageSQLFormat.DESCRIPTION, "");
        values.put(ClickDBHelper.ImageSQLFormat.BODY_LOCATION, "");
        values.put(ClickDBHelper.ImageSQLFormat.TAGS, "");
        values.put(ClickDBHelper.ImageSQLFormat.EXTENSION, ".jpg");
        values.put(ClickDBHelper.ImageSQLFormat.BODY_LOCATION_X, -1f);
        values.put(ClickDBHelper.ImageSQLFormat.BODY_LOCATION_Y, -1f);
        values.put(ClickDBHelper.ImageSQLFormat.IS_SHRINK, true);

        // Override the defaults if any present in passed in values
        if (initialValues != null) {
            values.putAll(initialValues);
        }

        // Checked before the database is touched. A question key with a null value still passes,
        // then fails the NOT NULL insert and ends in the exception below.
        if (!values.containsKey(ClickDBHelper.ImageSQLFormat.QUESTION_ID)) {
            throw new SQLException("images must contain a question ID");
        }

        // Insert the row
        long rowID;
        synchronized (mOpenHelper) {
            SQLiteDatabase db = mOpenHelper.getWritableDatabase();
            rowID = db
                .insert(IMAGE_TABLE_NAME, null, values);
        }
        // db.insert returns -1 when the row could not be added, for instance on a constraint
        // failure.
        if (rowID < 0) {
            throw new SQLException("Failed to insert row into "
                + uri);
        }

        String imageId = "" + rowID;
        try {
            // This creates the row's empty file, case_images/image_<id>; a failure is only logged,
            // and the inserted row stays.
            FileOutputStream stream = new FileOutputStream(buildFilenameFromId(imageId));
            stream.close();
        } catch (FileNotFoundException e) {
            Log.e(TAG, "Couldn't make the file: " +
                e);
        } catch (IOException e) {
            Log.e(TAG, "Couldn't make the file: " +
                e);
        }

        // The item URI is both the notification target and the return value, so a caller can pass
        // it straight to openFile.
        Uri notifyUri = ContentUris.withAppendedId(
            ClickDBHelper.ImageSQLFormat.CONTENT_URI, rowID);
        getContext().getContentResolver().notifyChange(notifyUri, null);
        LogUtil.log(TAG, "insert: " +
            values.getAsInteger(
                ClickDBHelper.ImageSQLFormat.QUESTION_ID) +
            "_"
            + rowID);

        return notifyUri;
    }

    //
    // End: DB operations
    //

    @Override
    public String getType(Uri uri) {
        // Only the two matched URI forms have a type; any other URI throws instead of returning
        // null.
        switch (sUriMatcher.match(uri)) {
            case IMAGES:
                return ClickDBHelper.ImageSQLFormat.CONTENT_TYPE;
            case IMAGE_ID:
                return ClickDBHelper.ImageSQLFormat.CONTENT_ITEM_TYPE;
            default:
                throw new IllegalArgumentException(
                    "Unknown URI " + uri);
        }
    }
}
