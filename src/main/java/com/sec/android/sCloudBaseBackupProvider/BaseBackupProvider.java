/*
 * Implements a content provider over two SQLite tables, one for backup transactions and one for
 * their progress, which subclasses bind to their own authority and database file. Each data method
 * first maps the URI through mURIMatcher to an integer code, then through mTableMap to a table
 * name; an unknown URI yields no table and ends in UnsupportedOperationException. The database,
 * matcher and map are all set up in onCreate and then shared by every call, so no other method may
 * run before it. Inserts and id-addressed updates notify the content resolver, and openFile hands
 * out descriptors for named files in the app's files directory.
 */
package com.sec.android.sCloudBaseBackupProvider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;

public abstract class BaseBackupProvider extends ContentProvider {

    /**
     * Helper that provides the handle to a new or pre-existing SQLite database.
     */
    private SQLiteOpenHelper mDbHelper = null;
    /**
     * Writable handle obtained once in onCreate and reused by every query, insert, update and
     * delete; it is null until onCreate runs.
     */
    protected SQLiteDatabase mDb = null;

    /**
     * HashMap accepting a URI match code and returning the database table it refers to.
     */
    protected HashMap<String, String> mTableMap = null;
    /**
     * Match codes are turned into strings with String.valueOf before the mTableMap lookup, so the
     * map's keys must be built the same way; UriMatcher.NO_MATCH (-1) becomes "-1", which has no
     * entry and so gives a null table.
     */
    protected UriMatcher mURIMatcher = null;

    /**
     * Appending "backup" to the subclass's content URI gives the path the matcher maps to the
     * BACKUP code; with a numeric id appended it matches BACKUP_ID, which update uses to notify
     * about one transaction.
     */
    protected Uri getContentUriBackup() {
        return Uri.withAppendedPath(getContentUri(), "backup");
    }

    /**
     * List and single-row codes map to the same table, so delete, insert and query treat "backup"
     * and "backup/5" alike and apply only the caller's selection, not the id. Subclasses may
     * override this to add tables, keeping the String.valueOf key format.
     */
    protected HashMap<String, String> createTableMap() {
        HashMap<String, String> hashMap = new HashMap<String, String>();
        hashMap.put(String.valueOf(BaseBackupConstants.BACKUP), BaseTables.BACKUP_TABLE);
        hashMap.put(String.valueOf(BaseBackupConstants.BACKUP_ID), BaseTables.BACKUP_TABLE);
        hashMap.put(String.valueOf(BaseBackupConstants.BACKUP_PROG), BaseTables.BACKUP_PROG_TABLE);
        hashMap.put(String.valueOf(BaseBackupConstants.BACKUP_PROG_ID), BaseTables.BACKUP_PROG_TABLE);
        return hashMap;
    }


    /**
     * The "/#" patterns accept only a numeric last segment, so when update reads path segment 1 as
     * an id it is made of digits. getAuthority is called here, during onCreate, so it must already
     * return the subclass's authority.
     */
    protected UriMatcher buildUriMatcher() {
        UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
        matcher.addURI(getAuthority(), "backup", BaseBackupConstants.BACKUP);
        matcher.addURI(getAuthority(), "backup" + "/#", BaseBackupConstants.BACKUP_ID);
        matcher
                .addURI(getAuthority(), "backup_prog",
                        BaseBackupConstants.BACKUP_PROG);
        matcher
                .addURI(getAuthority(), "backup_prog" + "/#",
                        BaseBackupConstants.BACKUP_PROG_ID);
        return matcher;
    }
    protected abstract String getAuthority();

    protected abstract SQLiteOpenHelper getDataBaseHelper();
    protected abstract Uri getContentUri();
    protected abstract String getTag();

    /**
     * Being a non-static inner class, each instance belongs to a provider instance, and getTag in
     * onCreate is the enclosing provider's method. Subclasses extend it and return an instance
     * from getDataBaseHelper.
     */
    protected abstract class BaseDatabaseHelper extends SQLiteOpenHelper {

        protected BaseDatabaseHelper(Context context, String dataBaseName, int dataBaseVersion) {
            super(context, dataBaseName, null, dataBaseVersion);
        }


        /**
         * Rows are addressed by an _id equal to the transaction ID when status is written:
         * updateBackupStatus appends the transaction ID to the backup URI and update turns that
         * into _id=<id>.
         */
        private static final String BACKUP_TABLE_CREATE = "CREATE TABLE " + BaseTables.BACKUP_TABLE
                + " (" + "_id"
                + " INTEGER PRIMARY KEY AUTOINCREMENT," + "name" + " TEXT,"
                + "date" + " INTEGER ," + "operation"
                + " INTEGER," + "status" + " INTEGER,"
                + "software_version" + " TEXT," + "android_version"
                + " TEXT," + "device_id" + " TEXT," + "key"
                + " TEXT" + ");";

        /**
         * The service looks rows up by transaction_id and updates the row found or inserts one, so
         * there is normally one row per transaction, though no UNIQUE constraint enforces it.
         */
        private static final String BACKUP_PROG_TABLE_CREATE = "CREATE TABLE "
                + BaseTables.BACKUP_PROG_TABLE + " (" + "_id"
                + " INTEGER PRIMARY KEY AUTOINCREMENT," + "transaction_id"
                + " INTEGER," + "operation" + " INTEGER,"
                + "localStatus" + " INTEGER,"
                + "localProgress" + " INTEGER,"
                + "remoteStatus" + " INTEGER,"
                + "remoteProgress" + " INTEGER" + ");";


        @Override
        public void onCreate(SQLiteDatabase db) {
            // SQLiteOpenHelper calls this only when the database file is first created; rethrowing
            // after logging makes getWritableDatabase in the provider's onCreate fail rather than
            // leave the tables missing.
            try {
                db.execSQL(BACKUP_TABLE_CREATE);
                db.execSQL(BACKUP_PROG_TABLE_CREATE);
            } catch (Exception e) {
                LOG.e(getTag(), "onCreate: Exception received is " + e.getMessage());
                throw e;
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        }
    }

    protected interface BaseTables {
        String BACKUP_PROG_TABLE = "backup_progress";
        String BACKUP_TABLE = "backup";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {

        // An unmatched URI gives code -1, key "-1", and so a null table.
        String table = mTableMap.get(String.valueOf(mURIMatcher.match(uri)));

        try {
            if (table == null) {
                LOG.d(getTag(), "Delete: uri recieved is" + uri);
                throw new UnsupportedOperationException();
            }
            return mDb.delete(table, selection, selectionArgs);
        } catch (Exception e) {
            // Only an UnsupportedOperationException without a message prints exactly as its class
            // name, so it is rethrown as such; any other failure, such as an SQLiteException from
            // a bad selection, is reported as a NullPointerException.
            if (e.toString().equals("java.lang.UnsupportedOperationException")) {
                throw new UnsupportedOperationException();
            } else {
                throw new NullPointerException("Reading backup failed");
            }
        }

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getType(Uri uri) {
        throw new UnsupportedOperationException();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {

        // Only rows whose insert returned a positive row ID are counted; SQLiteDatabase.insert
        // returns -1 on failure instead of throwing, so failed rows are skipped and the rest still
        // commit.
        int count = 0;
        // Keeps the ID of the last insert attempted; with an empty array it stays -1 and the
        // notification URI ends in /-1.
        long rowId = -1;
        String table = mTableMap.get(String.valueOf(mURIMatcher.match(uri)));

            /* Insert all rows in a single transaction */
        mDb.beginTransaction();
        try {
            if (table == null) {
                LOG.d(getTag(), "Insert: uri recieved is" + uri);
                throw new UnsupportedOperationException();
            } else {

                for (ContentValues value : values) {
                    rowId = mDb.insert(table, null, value);
                    if (rowId > 0) {
                        count++;

                    }
                }
                mDb.setTransactionSuccessful();

            }
        } catch (Exception e) {
            // Ending the transaction here, before setTransactionSuccessful ran, rolls back every
            // row inserted so far; each path must end it exactly once, which is why the normal
            // path ends it after the catch.
            mDb.endTransaction();
            if (e.toString().equals("java.lang.UnsupportedOperationException")) {
                throw new UnsupportedOperationException();
            } else {
                throw new NullPointerException("Reading backup failed");
            }
        }
        mDb.endTransaction();
        // Only one notification is sent, for the last row: three rows that get IDs 5, 6 and 7
        // notify <uri>/7.
        Uri uritmp = ContentUris.withAppendedId(uri, rowId);
        getContext().getContentResolver().notifyChange(uritmp, null);
        return count;
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // SQLiteDatabase.insert returns -1 on failure rather than throwing, so the returned and
        // notified URI then ends in /-1.
        long rowId = 0;
        String table = mTableMap.get(String.valueOf(mURIMatcher.match(uri)));

            /* Do the simple insert and return */
        mDb.beginTransaction();
        try {
            if (table == null) {
                LOG.d(getTag(), "Insert: uri recieved is" + uri);
                throw new UnsupportedOperationException();
            } else {
                rowId = mDb.insert(table, null, values);
                mDb.setTransactionSuccessful();
            }
        } catch (Exception e) {
            mDb.endTransaction();
            if (e.toString().equals("java.lang.UnsupportedOperationException")) {
                throw new UnsupportedOperationException();
            } else {
                throw new NullPointerException("Reading backup failed");
            }
        }
        mDb.endTransaction();
        Uri uritmp = ContentUris.withAppendedId(uri, rowId);
        getContext().getContentResolver().notifyChange(uritmp, null);
        return uritmp;
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onCreate() {
        /* Fetch a handle to the database and store it to mDb */
        mDbHelper = getDataBaseHelper();
        // Order matters: the helper must come from the subclass first, and getWritableDatabase
        // creates the schema through the helper's onCreate on first run; the matcher and map are
        // built after, and every other method relies on all three being non-null.
        mDb = mDbHelper.getWritableDatabase();
        mURIMatcher = buildUriMatcher();
        mTableMap = createTableMap();
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        Cursor c = null;
        try {
            int uriType = mURIMatcher.match(uri);
            String table = mTableMap.get(String.valueOf(uriType));

            if (table == null) {
                LOG.d(getTag(), "Query: uri recieved is" + uri);

                throw new UnsupportedOperationException();
            } else {
                c = mDb.query(table, projection, selection, selectionArgs, null, null, sortOrder);
            }
        } catch (Exception e) {
            // Same mapping as delete: a bare UnsupportedOperationException passes through,
            // anything else becomes a NullPointerException.
            if (e.toString().equals("java.lang.UnsupportedOperationException")) {
                throw new UnsupportedOperationException();
            } else {
                throw new NullPointerException("Reading backup failed");
            }
        }
        return c;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = -1;
        int uriType = mURIMatcher.match(uri);
        String table = mTableMap.get(String.valueOf(uriType));

            try {
            // The switch, not the table lookup, decides support here; every listed code has a
            // table entry, and any other code reaches default and throws.
            switch (uriType) {
                case BaseBackupConstants.BACKUP:
                case BaseBackupConstants.BACKUP_PROG:
                    // List URIs update every row matching the selection and send no change
                    // notification.
                    count = mDb.update(table, values, selection, selectionArgs);
                    break;
                case BaseBackupConstants.BACKUP_ID:
                    // Segment 1 is the numeric id after the table path, so backup/12 gives "12";
                    // the caller's selection is ANDed in parentheses, giving _id=12 AND (status=?)
                    // for the selection "status=?".
                    String id = uri.getPathSegments().get(1);
                    count = mDb.update(
                            table,
                            values,
                            "_id=" + id
                                    + (!TextUtils.isEmpty(selection) ? " AND ("
                                            + selection + ')' : ""), selectionArgs);
                    getContext().getContentResolver().notifyChange(uri, null);
                    break;
                case BaseBackupConstants.BACKUP_PROG_ID:
                    String progressId = uri.getPathSegments().get(1);
                    // Read before the update so the notification can point at the owning backup
                    // row: values with transaction_id 7 send it to the backup URI ending in /7
                    // instead of the progress URI; without that key the progress URI itself is
                    // notified.
                    Integer backupID = values.getAsInteger("transaction_id");
                    count = mDb.update(
                            table,
                            values,
                            "_id=" + progressId
                                    + (!TextUtils.isEmpty(selection) ? " AND ("
                                            + selection + ')' : ""), selectionArgs);

                    if (backupID != null) {
                        uri = ContentUris.withAppendedId(getContentUriBackup(), backupID);
                    }
                    getContext().getContentResolver().notifyChange(uri, null);
                    break;
                default:
                    LOG.d(getTag(), "update: uri recieved is" + uri);
                    throw new UnsupportedOperationException();
            }
        } catch (Exception e) {
            if (e.toString().equals("java.lang.UnsupportedOperationException")) {
                throw new UnsupportedOperationException();
            } else {
                throw new NullPointerException("Reading backup failed");
            }
        }
        return count;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        ParcelFileDescriptor parcel = null;

        String filePath = null;
        // The file is chosen only by the filename query parameter, not by the URI path, and a
        // missing or empty parameter is refused.
        String fileName = uri.getQueryParameter("filename");
        if (fileName == null || fileName.isEmpty()) {
            throw new UnsupportedOperationException();
        }
        // Created if absent so the canonical-path comparison below and the create flag have a real
        // parent directory.
        File internalFile = getContext().getFilesDir();
        if (!internalFile.exists()) {
            internalFile.mkdir();
        }
        filePath = internalFile.getAbsolutePath() + "/" + fileName;
        /* Only files inside the app's files directory may be opened */
        try {
            // Canonical paths resolve ".." and symbolic links, so a filename like ../databases/x
            // lands outside and is refused; appending the separator keeps a sibling such as
            // files2/x from passing the prefix test and also refuses the directory itself.
            if (!new File(filePath).getCanonicalPath()
                    .startsWith(internalFile.getCanonicalPath() + File.separator)) {
                throw new UnsupportedOperationException();
            }
        } catch (IOException e) {
            throw new UnsupportedOperationException();
        }
        try {
                    /* Open the file for reading and writing, creating it if needed */
            parcel = ParcelFileDescriptor.open(new File(filePath),
                    ParcelFileDescriptor.MODE_READ_WRITE
                            | ParcelFileDescriptor.MODE_CREATE);
        } catch (FileNotFoundException e) {
            LOG.e(getTag(), "Unable to open file " + filePath + " Exception is " + e.getMessage());
            // Rethrown so the caller receives the FileNotFoundException that openFile declares.
            throw e;
        }

        return parcel;
    }

}
