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

import com.ralbelor.shruti.util.IOUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Serves the "users" table, plus one file per user under the "Case Users" directory. Each file is
 * named by its row's _id and is opened through openFile and removed on delete.
 */
public class UserProvider extends ContentProvider {

    /**
     * Routes "users" to USERS and "users/<digits>" to USER_ID. Anything else gets NO_MATCH, which
     * query, update, delete, insert and getType all reject with IllegalArgumentException.
     */
    private static final UriMatcher sUriMatcher;
	private static final String TAG = "UserProvider";
    private static final String USER_TABLE_NAME = "users";

        /*
         * Constants used by the Uri matcher to choose an action based on the
         * pattern of the incoming URI
         */
        // The incoming URI matches the main table URI pattern
    private static final int USERS = 1;

        // The incoming URI matches the main table row ID URI pattern
    private static final int USER_ID = 2;

    /**
     * The helper comes from getInstance, so it is shared. Writes in this provider also lock on it.
     */
    private ClickDBHelper mOpenHelper;
    private File root;

    static {

        // Create and initialize URI matcher.
        sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

        // Add a pattern that routes URIs terminated with "users" to a USERS
        // operation
        sUriMatcher.addURI(ClickDBHelper.USER_AUTHORITY, USER_TABLE_NAME, USERS);

        // Add a pattern that routes URIs terminated with "users" plus an
        // integer to a user ID operation
        sUriMatcher.addURI(ClickDBHelper.USER_AUTHORITY, USER_TABLE_NAME + "/#", USER_ID);

    }

    /**
     * {@inheritDoc}
     * 
     * @see android.content.ContentProvider#onCreate()
     */
    @Override
    public boolean onCreate() {
        // Gets the shared database helper.
        mOpenHelper = ClickDBHelper.getInstance(getContext());

        // The ".nomedia" marker created below tells the Android media scanner not to index the
        // files in this directory.
        root = new File(
        		getContext().getExternalFilesDir(null),
        		"Case Users");

        // The mkdirs result is ignored, so a directory that already exists is fine here.
        root.mkdirs();
        File nomedia = new File(root, ".nomedia");
        try {
            // createNewFile returns false when the marker already exists, so running onCreate
            // again leaves it as is.
            nomedia.createNewFile();
        } catch (IOException e) {
            // The marker file is optional
        }

        // The provider reports itself loaded even when the directory or marker could not be made.
        return true;
    }

    /**
     * Builds a File object inside the user root for the given user ID.
     * 
     * @param id
     *            The user ID used as the filename
     * 
     * @return A File object based on the given ID
     */
    private File buildFilenameFromId(final String id) {
    	// The id is used as the filename unchanged, so user 42 maps to "<root>/42".
    	return new File(root, id);
    }
    /**
     * In "users/<id>" the id is path segment 1. A URI with a single segment makes get(1) throw
     * IndexOutOfBoundsException.
     */
    private File buildFilenameFromUri(final Uri aUri) {
        // Converts and returns the file to a tentative filename from the
        // ID path segment of the URI
        return buildFilenameFromId(aUri.getPathSegments().get(1));
    }

    /**
     * Canonical paths resolve ".." and symbolic links before comparing. The trailing separator
     * rejects the root itself and sibling names such as "Case Users2".
     */
    private boolean isInsideRoot(final File aFile) {
        try {
            String base = root.getCanonicalPath() + File.separator;
            return aFile.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            // A path that cannot be resolved counts as outside the root.
            return false;
        }
    }

    private boolean deleteFile(final String id)
    {
    	return buildFilenameFromId(id).delete();
    }
    private boolean deleteFile(final Uri aUri)
    {
    	return buildFilenameFromUri(aUri).delete();
    }

    /**
     * {@inheritDoc}
     * 
     * @see android.content.ContentProvider#openFile(android.net.Uri,
     *      java.lang.String)
     */
    @Override
    public ParcelFileDescriptor openFile(final Uri aUri, final String aMode) throws FileNotFoundException {
        // Get a file object that points to the filesystem location of the user
    	// behind the content Uri
        File tentativeFile = buildFilenameFromUri(aUri);

        // The check runs before mkdirs, so a path that escapes the root creates no directories.
        if (!isInsideRoot(tentativeFile)) {
            throw new FileNotFoundException("Invalid path: " + aUri);
        }

        tentativeFile.getParentFile().mkdirs();
        
        final int mode = IOUtil.parcelMode(aMode);
        // Any mode containing "w" (e.g. "w", "rw", "wt") adds MODE_CREATE so a missing file is
        // created. A read-only open of a missing file throws FileNotFoundException.
        return ParcelFileDescriptor.open(tentativeFile, aMode.contains("w") ? mode|ParcelFileDescriptor.MODE_CREATE : mode);
    }

    /**
     * {@inheritDoc}
     * 
     * @see android.content.ContentProvider#query(android.net.Uri,
     *      java.lang.String[], java.lang.String, java.lang.String[],
     *      java.lang.String)
     */
    @Override
    public Cursor query(final Uri aUri, final String[] aProjection, final String aWhere, final String[] aWhereArgs, final String aSortOrder) {

        // Constructs a new query builder
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

        // Sets the table to query
        qb.setTables(USER_TABLE_NAME);

        String orderBy;

        // Choose the query mode based on the incoming URI pattern
        switch (sUriMatcher.match(aUri)) {

        // The "#" pattern accepts only digits, so the id concatenated into the clause is numeric.
        case USER_ID:

            // Since the incoming Uri is pointing to a single record in the
        	// users index, restricts the query to its record ID
            qb.appendWhere("_id" + "=" + aUri.getPathSegments().get(1));

            break;

        case USERS:
            break;

        default:
            // If the Uri isn't in the main table pattern or a record-specific
        	// pattern
            // throws an exception
            throw new IllegalArgumentException("Unknown URI " + aUri);
        }

        // If no sort order is specified uses the default
        if (TextUtils.isEmpty(aSortOrder)) {
            // With no sort order given, the highest _id comes first.
            orderBy = ClickDBHelper.UserSQLFormat.DEFAULT_SORT_ORDER;
        } else {
            // otherwise, uses the incoming sort order
            orderBy = aSortOrder;
        }

        // Does the query against the database
        Cursor c = qb.query(mOpenHelper.getReadableDatabase(), aProjection,
                aWhere, aWhereArgs, null, null, orderBy);

        // Registers the ContentResolver of the current context to listen for changes
        // to the content URI.
        c.setNotificationUri(getContext().getContentResolver(), aUri);

        // Returns a cursor back to the client
        return c;
    }

    /**
     * {@inheritDoc}
     * 
     * @see android.content.ContentProvider#update(android.net.Uri,
     *      android.content.ContentValues, java.lang.String, java.lang.String[])
     */
    @Override
    public int update(final Uri aUri, final ContentValues aValues, final String aWhere, final String[] aWhereArgs) {

        int count;
        // Update, delete and insert all lock on the shared helper, so their writes run one at a
        // time.
        synchronized (mOpenHelper) {
            // NOTE: lock on the SQLiteOpenHelper instance to serialize writes

            final SQLiteDatabase db = mOpenHelper.getWritableDatabase();
            // Does the update based on the incoming URI pattern
            switch (sUriMatcher.match(aUri)) {

            // If the incoming pattern matches the general pattern for users,
            // does a general update
            case USERS:
                count = db.update(USER_TABLE_NAME, aValues, aWhere, aWhereArgs);

                break;
                // If the incoming URI matches a single record ID, does an update
            	// based on the incoming data, but modifies the where clause to restrict
            	// it to that particular record ID
            case USER_ID:
                // From the incoming URI, get the user ID
                final String userId = aUri.getPathSegments().get(1);

                // The caller's clause goes in parentheses, so an OR inside it cannot widen the
                // match past this row, e.g. "_id=5 AND (a=1 OR b=2)". aWhereArgs fill only
                // aWhere's placeholders.
                count = db.update(USER_TABLE_NAME, aValues, "_id" + "=" + userId
                        + (!TextUtils.isEmpty(aWhere) ? " AND (" + aWhere + ')' : ""), aWhereArgs);

                break;
            default:
                // If the incoming pattern is invalid, throws an exception
                throw new IllegalArgumentException("Unknown URI " + aUri);
            }

            /* Gets a handle to the content resolver object for the current context, and notifies it
             * that the incoming URI changed. The object passes this along to the resolver framework,
             * and observers that have registered themselves for the provider are notified.
             */
            getContext().getContentResolver().notifyChange(aUri, null);
        }

        // Returns the number of records updated
        return count;
    }

    /**
     * {@inheritDoc}
     * 
     * @see android.content.ContentProvider#delete(android.net.Uri,
     *      java.lang.String, java.lang.String[])
     */
    @Override
    public int delete(final Uri aUri, final String aWhere, final String[] aWhereArgs) {
        // Declares the String array to hold the table columns to project
        String[] projection = new String[] {
            "_id"
        };
        int count;
        synchronized (mOpenHelper) {
            final SQLiteDatabase db = mOpenHelper.getWritableDatabase();
            String finalWhere;
            switch (sUriMatcher.match(aUri)) {

            // The matching ids are read before the delete, because once the rows are gone there is
            // no way to learn which files to remove.
            case USERS:
	             String[] ids = {};
	             
	             { // Getting user IDs to delete file
	            	 // This goes through this provider's own query, with the caller's selection
	            	 // and "_id" as the only column.
	            	 final Cursor userCursor = query(
	            			 ClickDBHelper.UserSQLFormat.CONTENT_URI,
	            			 projection, aWhere, aWhereArgs,  null);
	            	 // The array is sized to the row count, so an empty match deletes no files.
	            	 ids = new String[userCursor.getCount()];
	            	 // On an empty cursor moveToFirst leaves isAfterLast true, so the loop body
	            	 // never runs.
	            	 userCursor.moveToFirst();
	            	 while(!userCursor.isAfterLast())
	            	 {
	            		 ids[userCursor.getPosition()] = userCursor.getString(
	            				 userCursor.getColumnIndex("_id"));
	            		 userCursor.moveToNext();
	            	 }
	            	 userCursor.close();
	             }
	            	  
                // Does the delete, returning the number of rows deleted
                count = db.delete(USER_TABLE_NAME, aWhere, aWhereArgs);

                // Files are removed only after the rows are deleted. A failed file delete is
                // ignored, and count reflects rows only.
                for(String id : ids)
                {
                	deleteFile(id);
                }
                
                // Ends the switch block
                break;
            case USER_ID:
                // From the incoming URI, get the user ID
                final String userId = aUri.getPathSegments().get(1);

                // Restricts the where clause to the user ID
                finalWhere = "_id" + "=" + userId;

                // If there were other selection criteria, add them into the
                // final WHERE clause
                // along with the record ID extracted from the Uri
                if (!TextUtils.isEmpty(aWhere)) {
                    // As in update, the caller's clause is parenthesized so it can only narrow the
                    // match to this id.
                    finalWhere = finalWhere + " AND (" + aWhere + ')';
                }

                // Performs the delete and returns the number of deleted rows
                count = db.delete(USER_TABLE_NAME, finalWhere, aWhereArgs);
                
                // The id's file is removed only with its row, not when the extra clause matched no
                // row.
                if (count > 0) {
                    deleteFile(aUri);
                }
                // Ends the switch block
                break;

            default:

                // Throws an exception for an unknown Uri
                throw new IllegalArgumentException("Unknown URI " + aUri);
            }
        }

        // Notifies observers registered against this provider that the data
        // changed.
        getContext().getContentResolver().notifyChange(aUri, null);
        // Unlike update, observers are notified after the lock is released.
        return count;
    }

    /**
     * {@inheritDoc}
     * 
     * @see android.content.ContentProvider#insert(android.net.Uri,
     *      android.content.ContentValues)
     */
    @Override
    public Uri insert(final Uri aUri, final ContentValues aInitialValues) {
        Uri userUri = null;

        // Validates the incoming URI. Only the full provider URI is allowed for
        // inserts.
        if (sUriMatcher.match(aUri) != USERS) {
            throw new IllegalArgumentException("Unknown URI " + aUri);
        }

        // A map to hold the new record's values, starting with an empty user
        // name that the incoming values may override.
        ContentValues values = new ContentValues();
        // user_name defaults to an empty string. putAll runs after, so a caller's value replaces
        // it.
        values.put("user_name", "");

        // If the incoming values map is not null, adds its values.
        if (aInitialValues != null) {
            values.putAll(aInitialValues);
        }

        // Opens the database object in "write" mode.
        long rowId = -1;
        synchronized (mOpenHelper) {
            SQLiteDatabase db = mOpenHelper.getWritableDatabase();

            // Performs the insert and returns the ID of the new record.
            rowId = db.insert(USER_TABLE_NAME, // The table to insert into.
                null, // A hack, SQLite sets this column value to null if
            	// values is empty.
                values // A map of column names, and the values to insert into
            		// the columns.
                );
        }

        // If the insert didn't succeed, throws an exception
        if (rowId < 0) {
            // SQLiteDatabase.insert returns -1 on failure.
            throw new SQLException("Failed to insert row into " + aUri);
        }

        // If the insert succeeded
        // Creates a URI with the user ID pattern and the new row ID appended
        // to it
        userUri = ContentUris.withAppendedId(ClickDBHelper.UserSQLFormat.CONTENT_URI, rowId);

        // Creates an empty file named by the row id in the user root, e.g. "7" for row 7. Failures
        // are only logged, and the insert still returns its URI.
        try {
            // Cheesy file creation
            FileOutputStream os = new FileOutputStream(buildFilenameFromId(""+rowId));

            os.close();
        } catch (FileNotFoundException e) {
            Log.e(TAG, "Couldn't make the file: " + e);
        } catch (IOException e) {
            Log.e(TAG, "Couldn't make the file: " + e);
        }

        // Notifies observers and listeners of a change in the users registered
        // for the provider
        getContext().getContentResolver().notifyChange(userUri, null);

        // Returns the user ID URI for
        // the new user.
        return userUri;
    }

    /**
     * A bare "users" URI gets the cursor "dir" MIME type. A "users/<id>" URI gets the "item" type.
     */
    @Override
    public String getType(final Uri aUri) {
        // Choose the MIME type based on the incoming URI pattern
        switch (sUriMatcher.match(aUri)) {

        case USERS:

            // If the pattern is for users, returns the general content type.
        	return ClickDBHelper.UserSQLFormat.CONTENT_TYPE;

        case USER_ID:

            // If the pattern is for user IDs, returns the user ID content
            // type.
            return ClickDBHelper.UserSQLFormat.CONTENT_ITEM_TYPE;

        default:

            // If the URI pattern doesn't match any permitted patterns, throws an
        	// exception.
            throw new IllegalArgumentException("Unknown URI " + aUri);
        }
    }

}
