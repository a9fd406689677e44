/*
 * Defines the schema of the SQLite database "clickdb" and the one helper that creates and upgrades
 * it. Each nested class holds one table's name and column names. Those served through a content
 * provider also hold a content URI, MIME types and a default sort order. The create methods build
 * their CREATE TABLE statements from those constants, so renaming a column constant changes the
 * schema and every query that uses the constant together. getInstance hands out a single shared
 * helper, which ImageProvider also uses as its lock for writes. The framework calls onCreate for a
 * new database and onUpgrade when the stored version is below DATABASE_VERSION.
 */
package com.ralbelor.shruti.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.BaseColumns;

public class ClickDBHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "clickdb";
    /**
     * Raising this number makes SQLiteOpenHelper run onUpgrade on an existing database the next
     * time it is opened, and that upgrade deletes all rows in every table but uploads.
     */
    private static final int DATABASE_VERSION = 48;
    public static final String USER_AUTHORITY = "com.ralbelor.shruti.db.UserProvider";
    public static final String IMAGE_AUTHORITY = "com.ralbelor.shruti.db.Image";
    public static final String PROCEDURE_AUTHORITY = "com.ralbelor.shruti.db.Procedure";
    public static final String RESOURCE_AUTHORITY = "com.ralbelor.shruti.db.ResourceProvider";
    public static final String UPLOAD_AUTHORITY = "com.ralbelor.shruti.db.UploadStatusProvider";

    /**
     * Created lazily by getInstance and then kept for the life of the process; the synchronized
     * getInstance is the only place that reads or writes it.
     */
    private static ClickDBHelper instance;

    /**
     * Columns of the user table. Its _id is AUTOINCREMENT, so SQLite never reuses the id of a
     * deleted row. Every other column is NOT NULL, so an insert must supply all six values.
     */
    public static final class UserFormat implements BaseColumns {

        public static final String TABLE_NAME = "user";

        public static final String USERNAME = "username";
        public static final String PASSWORD = "password";
        public static final String EMAIL = "email";
        public static final String PRIVATE_KEY = "private_key";
        public static final String PRIVATE_KEY_IV = "private_key_iv";
        public static final String NAME = "name";
    }

    /**
     * Columns of the user_group table, which links a user id to a group id and keeps the group's
     * name beside the link. The table has no _id column even though the _ID constant is inherited,
     * so _ID cannot be used in a projection for it.
     */
    public static final class UserGroupFormat implements BaseColumns {

        public static final String TABLE_NAME = "user_group";

        public static final String USER_ID = "user_id";
        public static final String GROUP_ID = "group_id";
        public static final String GROUP_NAME = "group_name";

        /**
         * Alphabetical by group name; under SQLite's default BINARY collation the text compares
         * byte by byte, so upper-case names sort before lower-case ones.
         */
        public static final String DEFAULT_SORT_ORDER = UserGroupFormat.GROUP_NAME
            + " ASC";

        /**
         * Solely make the two fields have a group primary key
         */
        public static final String PRIMARY_KEY = UserGroupFormat.USER_ID
            + ", " + UserGroupFormat.GROUP_ID;
    }

    /**
     * Same layout as UserGroupFormat with facilities in place of groups: one row per (user_id,
     * facility_id) pair, carrying the facility name.
     */
    public static final class UserFacilityFormat implements BaseColumns {

        public static final String TABLE_NAME = "user_facility";

        public static final String USER_ID = "user_id";
        public static final String FACILITY_ID = "facility_id";
        public static final String FACILITY_NAME = "facility_name";

        public static final String DEFAULT_SORT_ORDER = UserFacilityFormat.FACILITY_NAME
            + " ASC";

        /**
         * Solely make the two fields have a group primary key
         */
        public static final String PRIMARY_KEY = UserFacilityFormat.USER_ID
            + ", " + UserFacilityFormat.FACILITY_ID;
    }

    /**
     * Columns of the images table served by ImageProvider. Each row is paired with a file named
     * after its _id, which ImageProvider creates on insert and removes on delete.
     */
    public static final class ImageSQLFormat implements BaseColumns {

        public static final String TABLE_NAME = "images";

        /**
         * The only NOT NULL column that ImageProvider.insert gives no default, so it rejects any
         * insert whose values lack this key.
         */
        public static final String QUESTION_ID = "question";
        /**
         * INTEGER column; ImageProvider.insert puts the boolean false here by default, which
         * ContentValues binds as 0.
         */
        public static final String FILE_VALID = "file_valid";
        public static final String DESCRIPTION = "description";
        public static final String BODY_LOCATION = "body_location";
        /**
         * The X and Y columns are NOT NULL, and ImageProvider.insert fills both with -1 unless the
         * caller gives values.
         */
        public static final String BODY_LOCATION_X = "body_location_x";
        public static final String BODY_LOCATION_Y = "body_location_y";
        public static final String TAGS = "tags";
        public static final String EXTENSION = "extension";
        public static final String IS_SHRINK = "is_shrink";

        /**
         * Highest _id first. Because _id is the rowid alias, rows inserted later normally carry
         * larger ids and therefore come first.
         */
        public static final String DEFAULT_SORT_ORDER = ImageSQLFormat._ID
            + " DESC";

        public static final Uri CONTENT_URI = Uri
            .parse("content://" + IMAGE_AUTHORITY + "/" + TABLE_NAME);
        /**
         * Directory and item MIME types that ImageProvider.getType returns for the collection and
         * single-row URIs.
         */
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/com.ralbelor.shruti.image";
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/com.ralbelor.shruti.image";

        private ImageSQLFormat() {}
    }

    /**
     * Columns of the procedures table. Its key is the pair (_id, username), so the same procedure
     * id can be stored once for each username.
     */
    public static final class ProcedureSQLFormat implements BaseColumns {

        public static final String AUTHORITY = PROCEDURE_AUTHORITY;
        public static final String TABLE_NAME = "procedures";

        public static final String TITLE = "title";
        public static final String AUTHOR = "author";
        public static final String GROUP_ID = "group_id";
        public static final String IS_FOLLOWUP = "is_followup";
        public static final String USERNAME = "username";
        public static final String PASSCODE = "passcode";
        /**
         * Stored as a BLOB and required. The other NOT NULL columns are group_id, is_followup,
         * username, passcode and icon, while title, author, id_place_holder, upload_only and type
         * may be null.
         */
        public static final String PROCEDURE = "procedure";
        public static final String ID_PLACE_HOLDER = "id_place_holder";
        public static final String IS_UPLOAD_ONLY = "upload_only";
        public static final String TYPE = "type";
        public static final String ICON = "icon";

        /**
         * Alphabetical by title; SQLite sorts NULL first in ascending order, so procedures without
         * a title lead the list.
         */
        public static final String DEFAULT_SORT_ORDER = ProcedureSQLFormat.TITLE
            + " ASC";

        public static final Uri CONTENT_URI = Uri.parse("content://"
            + AUTHORITY + "/" + TABLE_NAME);
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/com.ralbelor.shruti.procedure";
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/com.ralbelor.shruti.procedure";

        private ProcedureSQLFormat() {}
    }

    /**
     * Columns of the resources table. Like procedures, it is keyed by (_id, username), and it
     * tracks progress with the same status and percentage scheme as uploads.
     */
    public static final class ResourcesSQLFormat implements BaseColumns {

        public static final String TABLE_NAME = "resources";

        /**
         * Each value starts with a two-digit number, so sorting the status column as text follows
         * the listed sequence. "10_inprogress" precedes "20_ready", which precedes
         * "30_error_delay", and so on up to "60_writing".
         */
        public interface Status {

            String INPROGRESS = "10_inprogress";
            String READY = "20_ready";

            // error
            String ERROR_DELAY = "30_error_delay";
            String ERROR_STOP = "40_error_stop";
            String FINISHED = "50_finished";
            String WRITING = "60_writing";
        }

        public static final String STATUS = "resource_status";
        public static final String SIZE = "size";
        public static final String MESSAGE = "message";
        public static final String PERCENTAGE = "resource_percentage";
        public static final String CREATE_TIME = "resource_create_time";
        public static final String END_TIME = "resource_end_time";
        public static final String SHORT_NAME = "short_name";
        public static final String LINK = "link";
        public static final String CATEGORY = "category";
        public static final String NAME = "name";
        public static final String USERNAME = "username";

        /**
         * Groups rows by status in prefix order. Within a status it puts the latest end time
         * first, then the earliest create time, with _id as the last tie-breaker. Both times are
         * VARCHAR and compare as text. Example: a "10_inprogress" row precedes every "20_ready"
         * row whatever its times.
         */
        public static final String DEFAULT_SORT_ORDER = ResourcesSQLFormat.STATUS
            + " ASC"
            + ", "
            + ResourcesSQLFormat.END_TIME
            + " DESC"
            + ", "
            + ResourcesSQLFormat.CREATE_TIME
            + " ASC"
            + ", "
            + ResourcesSQLFormat._ID + " ASC";

        public static final Uri CONTENT_URI = Uri.parse("content://"
            + RESOURCE_AUTHORITY + "/" + TABLE_NAME);
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/com.ralbelor.shruti.resource";
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/com.ralbelor.shruti.resource";

        private ResourcesSQLFormat() {}
    }

    /**
     * Columns of the uploads table, keyed by an INTEGER PRIMARY KEY _id that SQLite assigns when
     * an insert leaves it out.
     */
    public static final class UploadsSQLFormat implements BaseColumns {

        public static final String TABLE_NAME = "uploads";

        /**
         * Repeats ResourcesSQLFormat.Status value for value; the numeric prefixes drive the order
         * of this class's DEFAULT_SORT_ORDER in the same way.
         */
        public interface Status {

            String INPROGRESS = "10_inprogress";
            String READY = "20_ready";

            // error
            String ERROR_DELAY = "30_error_delay";
            String ERROR_STOP = "40_error_stop";
            String FINISHED = "50_finished";
            String WRITING = "60_writing";
        }

        /**
         * Required for every row, but the schema does not declare it unique, so the database
         * itself does not prevent two rows from sharing a value.
         */
        public static final String UUID = "uuid";
        public static final String STATUS = "upload_status";
        public static final String SIZE = "size";
        public static final String MESSAGE = "message";
        public static final String PERCENTAGE = "upload_percentage";
        public static final String SUBMITTER = "upload_submitter";
        public static final String CREATE_TIME = "upload_create_time";
        public static final String END_TIME = "upload_end_time";
        public static final String QUESTIONNAIRE = "questionnaire";
        public static final String PATIENT_ID = "patient_id";
        public static final String USERNAME = "username";

        public static final String DEFAULT_SORT_ORDER = UploadsSQLFormat.STATUS
            + " ASC"
            + ", "
            + UploadsSQLFormat.END_TIME
            + " DESC"
            + ", "
            + UploadsSQLFormat.CREATE_TIME
            + " ASC"
            + ", "
            + UploadsSQLFormat._ID + " ASC";

        public static final Uri CONTENT_URI = Uri.parse("content://"
            + UPLOAD_AUTHORITY + "/" + TABLE_NAME);
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/com.ralbelor.shruti.upload";
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/com.ralbelor.shruti.upload";

        public static final int LAST_DB_CHANGE = 41;

        private UploadsSQLFormat() {}
    }

    /**
     * For users log in
     */
    public static final class UserSQLFormat implements BaseColumns {

        /**
         * Named users, unlike UserFormat's user table; it holds only an id and a user name.
         */
        public static final String TABLE_NAME = "users";
        public static final String USER_NAME = "user_name";

        public static final String DEFAULT_SORT_ORDER = UserSQLFormat._ID
            + " DESC";

        public static final Uri CONTENT_URI = Uri.parse("content://"
            + USER_AUTHORITY + "/" + TABLE_NAME);
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/com.ralbelor.shruti.users";
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/com.ralbelor.shruti.users";

        private UserSQLFormat() {}
    }

    /**
     * Get a database helper
     *
     * @param context
     *            Context to use to open or create the database
     * @return A database helper
     */
    public synchronized static ClickDBHelper getInstance(Context context) {
        // Because the method is synchronized, two threads calling at once still get one helper.
        // Only the first call's context reaches the constructor, and later contexts are ignored.
        if (instance == null) {
            instance = new ClickDBHelper(context);
        }
        return instance;
    }

    /**
     * Constructor of the database helper
     *
     * @param context
     *            Context to use to open or create the database
     */
    private ClickDBHelper(Context context) {
        // A null CursorFactory gives the default cursors. The database file is opened on the first
        // getReadableDatabase or getWritableDatabase call, not here.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Runs once, inside the framework's transaction, when clickdb does not exist yet. None of
     * these statements refers to another table, so their order carries no dependency.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        createUserTable(db);
        createUserGroupTable(db);
        createUserFacilityTable(db);
        createImageTable(db);
        createProcedureTable(db);
        createUploadTable(db);
        createResourceTable(db);
        createLogUserTable(db);
    }

    private void createImageTable(SQLiteDatabase db) {
        // "_id INTEGER PRIMARY KEY" makes the column the rowid alias. The value db.insert returns
        // in ImageProvider is therefore the row's _id, and that value names the image file.
        db.execSQL("CREATE TABLE "
            + ImageSQLFormat.TABLE_NAME
            + " (" + ImageSQLFormat._ID + " INTEGER PRIMARY KEY,"
            + ImageSQLFormat.QUESTION_ID + " INTEGER NOT NULL,"
            + ImageSQLFormat.FILE_VALID + " INTEGER NOT NULL,"
            + ImageSQLFormat.DESCRIPTION + " VARCHAR NOT NULL,"
            + ImageSQLFormat.BODY_LOCATION + " VARCHAR NOT NULL,"
            + ImageSQLFormat.BODY_LOCATION_X + " FLOAT NOT NULL,"
            + ImageSQLFormat.BODY_LOCATION_Y + " FLOAT NOT NULL,"
            + ImageSQLFormat.TAGS + " TEXT NOT NULL,"
            + ImageSQLFormat.EXTENSION + " TEXT NOT NULL,"
            + ImageSQLFormat.IS_SHRINK + " INTEGER NOT NULL"
            + ");");
    }

    /**
     * With a composite primary key, _id is not a rowid alias and SQLite does not assign it, so
     * callers provide it. Inserting an existing (_id, username) pair violates the key.
     */
    private void createProcedureTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE "
            + ProcedureSQLFormat.TABLE_NAME + " ("
            + ProcedureSQLFormat._ID + " INTEGER,"
            + ProcedureSQLFormat.TITLE + " TEXT,"
            + ProcedureSQLFormat.AUTHOR + " TEXT,"
            + ProcedureSQLFormat.GROUP_ID + " INTEGER NOT NULL,"
            + ProcedureSQLFormat.IS_FOLLOWUP + " INTEGER NOT NULL,"
            + ProcedureSQLFormat.USERNAME + " TEXT NOT NULL,"
            + ProcedureSQLFormat.PASSCODE + " TEXT NOT NULL,"
            + ProcedureSQLFormat.PROCEDURE + " BLOB NOT NULL,"
            + ProcedureSQLFormat.ID_PLACE_HOLDER + " TEXT,"
            + ProcedureSQLFormat.IS_UPLOAD_ONLY + " INTEGER,"
            + ProcedureSQLFormat.TYPE + " TEXT,"
            + ProcedureSQLFormat.ICON + " TEXT NOT NULL,"
            + "PRIMARY KEY ("
            + ProcedureSQLFormat._ID + "," + ProcedureSQLFormat.USERNAME + ")"
            + ");");
    }

    private void createUserTable(SQLiteDatabase db) {
        // Every column besides the AUTOINCREMENT key is NOT NULL VARCHAR, including the key and
        // its IV columns.
        db.execSQL("CREATE TABLE "
            + UserFormat.TABLE_NAME + " ("
            + UserFormat._ID
            + " INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT," // id is key
            + UserFormat.USERNAME + " VARCHAR NOT NULL,"
            + UserFormat.PASSWORD + " VARCHAR NOT NULL,"
            + UserFormat.EMAIL + " VARCHAR NOT NULL,"
            + UserFormat.PRIVATE_KEY + " VARCHAR NOT NULL,"
            + UserFormat.PRIVATE_KEY_IV + " VARCHAR NOT NULL,"
            + UserFormat.NAME + " VARCHAR NOT NULL"
            + ");");
    }

    private void createUserGroupTable(SQLiteDatabase db) {
        // The clause takes UserGroupFormat.PRIMARY_KEY and becomes "PRIMARY KEY(user_id,
        // group_id)", so a user can be linked to a given group only once.
        db.execSQL("CREATE TABLE "
            + UserGroupFormat.TABLE_NAME + " ("
            + UserGroupFormat.USER_ID + " INTEGER NOT NULL,"
            + UserGroupFormat.GROUP_ID + " INTEGER NOT NULL,"
            + UserGroupFormat.GROUP_NAME + " VARCHAR NOT NULL,"
            + "PRIMARY KEY("
            + UserGroupFormat.PRIMARY_KEY + ")"
            + ");");
    }

    private void createUserFacilityTable(SQLiteDatabase db) {
        // Becomes "PRIMARY KEY(user_id, facility_id)", so each user and facility pair appears at
        // most once.
        db.execSQL("CREATE TABLE "
            + UserFacilityFormat.TABLE_NAME + " ("
            + UserFacilityFormat.USER_ID + " INTEGER NOT NULL,"
            + UserFacilityFormat.FACILITY_ID + " INTEGER NOT NULL,"
            + UserFacilityFormat.FACILITY_NAME + " VARCHAR NOT NULL,"
            + "PRIMARY KEY("
            + UserFacilityFormat.PRIMARY_KEY + ")"
            + ");");
    }

    private void createUploadTable(SQLiteDatabase db) {
        // message is the only column that may be null, and both times are VARCHAR. This method is
        // called only from onCreate, so a change to these columns reaches only newly created
        // databases.
        db.execSQL("CREATE TABLE "
            + UploadsSQLFormat.TABLE_NAME + " ("
            + UploadsSQLFormat._ID + " INTEGER PRIMARY KEY,"
            + UploadsSQLFormat.STATUS + " VARCHAR NOT NULL,"
            + UploadsSQLFormat.SIZE + " INTEGER NOT NULL,"
            + UploadsSQLFormat.UUID + " VARCHAR NOT NULL,"
            + UploadsSQLFormat.MESSAGE + " VARCHAR,"
            + UploadsSQLFormat.PERCENTAGE + " INTEGER NOT NULL,"
            + UploadsSQLFormat.SUBMITTER + " VARCHAR NOT NULL,"
            + UploadsSQLFormat.CREATE_TIME + " VARCHAR NOT NULL,"
            + UploadsSQLFormat.USERNAME + " TEXT NOT NULL,"
            + UploadsSQLFormat.QUESTIONNAIRE + " TEXT NOT NULL,"
            + UploadsSQLFormat.PATIENT_ID + " TEXT NOT NULL,"
            + UploadsSQLFormat.END_TIME + " VARCHAR NOT NULL"
            + " );");
    }

    private void createResourceTable(SQLiteDatabase db) {
        // Keyed by (_id, username) like procedures; apart from _id, message is the only column
        // without NOT NULL.
        db.execSQL("CREATE TABLE "
            + ResourcesSQLFormat.TABLE_NAME + " ("
            + ResourcesSQLFormat._ID + " INTEGER,"
            + ResourcesSQLFormat.STATUS + " VARCHAR NOT NULL,"
            + ResourcesSQLFormat.SIZE + " INTEGER NOT NULL,"
            + ResourcesSQLFormat.MESSAGE + " VARCHAR,"
            + ResourcesSQLFormat.PERCENTAGE + " INTEGER NOT NULL,"
            + ResourcesSQLFormat.CREATE_TIME + " VARCHAR NOT NULL,"
            + ResourcesSQLFormat.END_TIME + " VARCHAR NOT NULL,"
            + ResourcesSQLFormat.NAME + " VARCHAR NOT NULL,"
            + ResourcesSQLFormat.SHORT_NAME + " VARCHAR NOT NULL,"
            + ResourcesSQLFormat.LINK + " VARCHAR NOT NULL,"
            + ResourcesSQLFormat.USERNAME + " TEXT NOT NULL,"
            + ResourcesSQLFormat.CATEGORY + " VARCHAR NOT NULL, "
            + "PRIMARY KEY (" + ResourcesSQLFormat._ID + ","
            + ResourcesSQLFormat.USERNAME + ")"
            + ");");
    }

    private void createLogUserTable(SQLiteDatabase db) {
        // Only a rowid-alias id and a user name, both filled for every row.
        db.execSQL("CREATE TABLE "
            + UserSQLFormat.TABLE_NAME + " ("
            + UserSQLFormat._ID + " INTEGER PRIMARY KEY,"
            + UserSQLFormat.USER_NAME + " TEXT NOT NULL"
            + ");");
    }

    /**
     * oldVersion and currentVersion are not consulted. Any upgrade takes the same path: drop and
     * recreate seven tables, losing all rows of user, user_group, user_facility, images,
     * procedures, resources and users.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int currentVersion) {
        // the uploads table is kept across upgrades
        db.execSQL("DROP TABLE IF EXISTS " + UserFormat.TABLE_NAME + ";");
        db.execSQL("DROP TABLE IF EXISTS " + UserGroupFormat.TABLE_NAME
            + ";");
        db.execSQL("DROP TABLE IF EXISTS " + UserFacilityFormat.TABLE_NAME
            + ";");
        db.execSQL("DROP TABLE IF EXISTS " + ImageSQLFormat.TABLE_NAME + ";");
        db.execSQL("DROP TABLE IF EXISTS "
            + ProcedureSQLFormat.TABLE_NAME + ";");
        db.execSQL("DROP TABLE IF EXISTS "
            + ResourcesSQLFormat.TABLE_NAME + ";");
        db.execSQL("DROP TABLE IF EXISTS " + UserSQLFormat.TABLE_NAME + ";");
        // The same create calls as onCreate, without createUploadTable.
        createUserTable(db);
        createUserGroupTable(db);
        createUserFacilityTable(db);
        createImageTable(db);
        createProcedureTable(db);
        createResourceTable(db);
        createLogUserTable(db);
    }
}
