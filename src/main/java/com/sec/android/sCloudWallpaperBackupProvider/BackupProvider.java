/*
 * Serves the wallpaper backup table as a content provider built on the base provider.
 * buildUriMatcher registers three paths, createTableMap maps two of their codes to the wallpaper
 * table, and DatabaseHelper creates that table after the base tables. update writes the table
 * directly for the plain and id paths, and delete passes those paths to the base class. Both
 * narrow the id path to one row, and unmatched URIs go to the base class. The delete_all_wallpaper
 * path clears every row and removes three backup files.
 */
package com.sec.android.sCloudWallpaperBackupProvider;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.BaseColumns;

import com.sec.android.sCloudBaseBackupProvider.BaseBackupProvider;
import com.sec.android.sCloudBaseBackupProvider.LOG;

import java.io.File;
import java.util.HashMap;

public class BackupProvider extends BaseBackupProvider {

    private static final String TAG = "Wallpaper Backup Provider";

    @Override
    protected String getTag() {
        return TAG;
    }

    @Override
    public String getAuthority() {
        return BackupContract.AUTHORITY;
    }

    @Override
    public Uri getContentUri() {
        return BackupContract.CONTENT_URI;
    }

    @Override
    public UriMatcher buildUriMatcher() {
        // Starts from the base matcher, so the paths registered there still resolve, and adds the
        // wallpaper paths on top.
        UriMatcher matcher = super.buildUriMatcher();
        matcher.addURI(getAuthority(), BackupConstants.HOMESCREEN_WALLPAPER,
                BackupConstants.WALLPAPER);
        // "#" matches only a numeric segment, so "wallpaper/5" yields WALLPAPER_ID, while
        // "wallpaper/abc" matches neither wallpaper code.
        matcher.addURI(getAuthority(), BackupConstants.HOMESCREEN_WALLPAPER + "/#",
                BackupConstants.WALLPAPER_ID);
        // This path has no table-map entry and is handled only inside delete.
        matcher.addURI(getAuthority(), "delete_all_wallpaper", BackupConstants.DELETE_ALL_WALLPAPER);
        return matcher;

    }

    @Override
    public HashMap<String, String> createTableMap() {
        // Keys are the string form of the match codes, such as "31" and "32", because update looks
        // the table up with String.valueOf(uriType).
        HashMap<String, String> tableMap = super.createTableMap();
        tableMap.put(String.valueOf(BackupConstants.WALLPAPER),
                Tables.WALLPAPER_TABLE);
        tableMap.put(String.valueOf(BackupConstants.WALLPAPER_ID),
                Tables.WALLPAPER_TABLE);
        return tableMap;
    }

    @Override
    public SQLiteOpenHelper getDataBaseHelper() {
        // Each call builds a new helper on the provider's context.
        return new DatabaseHelper(getContext());
    }

    public interface Tables extends BaseTables {
        String WALLPAPER_TABLE = "wallpaper";
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        String id;
        int deletedCnt;
        // A URI that matches none of the cases falls past the switch to the base delete.
        int uriType = mURIMatcher.match(uri);
        switch (uriType) {
            case BackupConstants.WALLPAPER_ID:
                // The row id from the URI is ANDed onto any caller selection, e.g.
                // ".../wallpaper/5" with "dirty = 1" becomes "(dirty = 1) AND _id = 5".
                id = "" + ContentUris.parseId(uri);
                if (selection == null || selection.equals("")) {
                    selection = BaseColumns._ID + " = " + id;
                } else {
                    selection = "(" + selection + ") AND " + BaseColumns._ID + " = " + id;
                }
                break;

            // Deletes every row and the backup files directly and returns the row count without
            // calling the base delete; selection arguments are ignored.
            case BackupConstants.DELETE_ALL_WALLPAPER:
                // Delete in database
                String table = Tables.WALLPAPER_TABLE;
                // A null where clause removes all rows, and the returned count is the number
                // removed.
                deletedCnt = mDb.delete(table, null, null);
                // Files are removed after the rows, and their outcome does not change the returned
                // count.
                deleteFiles();
                return deletedCnt;

            case BackupConstants.WALLPAPER:
                break;
        }
        // The plain wallpaper path and unmatched URIs reach here with the caller's selection
        // unchanged.
        return super.delete(uri, selection, selectionArgs);
    }

    class DatabaseHelper extends BaseDatabaseHelper {

        private static final String DATABASE_NAME = "wallpaper.db";
        /**
         * onUpgrade only defers to the base helper, so raising this version adds no
         * wallpaper-specific migration.
         */
        private static final int DATABASE_VERSION = 1;

        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, DATABASE_VERSION);
        }

        /**
         * The flag columns are INTEGER and the name/value pair is TEXT.
         */
        private static final String WALLPAPER_TABLE_CREATE =
                "CREATE TABLE " + Tables.WALLPAPER_TABLE + " (" +
                        "_id" + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                        "source_id" + " INTEGER," +
                        "transaction_id" + " INTEGER," +
                        "dirty" + " INTEGER," +
                        "deleted" + " INTEGER," +
                        "key" + " TEXT," +
                        "backuped" + " INTEGER," +
                        BackupConstants.LOCKSCREEN_WALLPAPER + " INTEGER," +
                        BackupConstants.LOCKSCREEN_WALLPAPER_RIPPLE + " INTEGER," +
                        BackupContract.Wallpaper.NAME + " TEXT," +
                        BackupContract.Wallpaper.VALUE + " TEXT" + ");";

        @Override
        public void onCreate(SQLiteDatabase db) {
            // A failure creating the base tables or this table is logged and rethrown, so the
            // database is not marked as created.
            try {
                // Base tables are created first, then the wallpaper table, all on the same db.
                super.onCreate(db);
                db.execSQL(WALLPAPER_TABLE_CREATE);
            } catch (Exception e) {
                LOG.e(TAG, "onCreate: Exception received is " + e.getMessage());
                throw e;
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            super.onUpgrade(db, oldVersion, newVersion);
        }

    }

    /**
     * Removes each of the three backup files only if it exists. The result of File.delete is not
     * checked, so a file that cannot be removed goes unreported.
     */
    private void deleteFiles() {
        String filePath = BackupConstants.DATA_FILE_PATH;
        // The files are named lockscreen_wallpaper, lockscreen_wallpaper_ripple and wallpaper, all
        // under DATA_FILE_PATH.
        File file = new File(filePath + "/" + BackupContract.Wallpaper.LOCKSCREEN_WALLPAPER_SET);
        if (file.exists()) {
            file.delete();
        }
        file = new File(filePath + "/" + BackupContract.Wallpaper.LOCKSCREEN_WALLPAPER_RIPPLE_SET);
        if (file.exists()) {
            file.delete();
        }
        file = new File(filePath + "/" + BackupConstants.HOMESCREEN_WALLPAPER);
        if (file.exists()) {
            file.delete();
        }

    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {
        int count = 0;
        String id = null;
        int uriType = mURIMatcher.match(uri);
        // The table is looked up before the switch. It is null for codes without a map entry, but
        // only the two mapped codes use it.
        String table = mTableMap.get(String.valueOf(uriType));

        try {
            switch (uriType) {
                case BackupConstants.WALLPAPER_ID:
                    // Narrows to one row the same way delete does; for example, ".../wallpaper/7"
                    // with no selection becomes "_id = 7".
                    id = "" + ContentUris.parseId(uri);
                    if (selection == null || selection.equals("")) {
                        selection = BaseColumns._ID + " = " + id;
                    } else {
                        selection = "(" + selection + ") AND " + BaseColumns._ID + " = " + id;
                    }
                    // falls through to the table update
                case BackupConstants.WALLPAPER:
                    // Returns the number of rows changed in the wallpaper table.
                    count = mDb.update(table, values, selection, selectionArgs);
                    return count;
                default:
                    return super.update(uri, values, selection, selectionArgs);
            }

        } catch (Exception e) {
            // The match is exact, so only an UnsupportedOperationException with no message is
            // rethrown as that type. Every other exception, including any from the base update,
            // becomes a NullPointerException with this message.
            if (e.toString().equals("java.lang.UnsupportedOperationException")) {
                throw new UnsupportedOperationException();
            }
            throw new NullPointerException("Reading backup failed");
        }
    }


}
