/*
 * Extends the base backup provider with the apn and system_settings tables in a settings.db
 * database. It registers URI patterns for both tables, plus an id form for system_settings, and
 * maps their match codes to table names. delete and update turn an id URI into an _id condition
 * added to the caller's selection. update writes apn and system_settings rows straight to the
 * database and sends any other match code to the base class.
 */
package com.sec.android.sCloudSettingsBackupProvider;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import com.sec.android.sCloudBaseBackupProvider.BaseBackupProvider;
import com.sec.android.sCloudBaseBackupProvider.LOG;

import java.util.HashMap;

public class BackupProvider extends BaseBackupProvider{

    private static final String TAG="Settings Backup Provider";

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
      // Starts from the base matcher's patterns. A URI whose path is system_settings/12 matches
      // SETTINGS_SYSTEM_ID, while plain system_settings matches SETTINGS_SYSTEM.
      UriMatcher matcher = super.buildUriMatcher();
      matcher.addURI(getAuthority(), Tables.SETTINGS_APN_TABLE, BackupConstants.SETTINGS_APN);

      matcher.addURI(getAuthority(), Tables.SETTINGS_SYSTEM_TABLE,
            BackupConstants.SETTINGS_SYSTEM);
      matcher.addURI(getAuthority(),
            Tables.SETTINGS_SYSTEM_TABLE + "/#",
            BackupConstants.SETTINGS_SYSTEM_ID);
      return matcher;
   }

    @Override
    public HashMap<String, String> createTableMap() {
        // Keys are the match codes as strings, as update looks them up. Both system match codes,
        // with and without an id, map to the same system_settings table.
        HashMap<String, String> tableMap = super.createTableMap();

        tableMap.put(String.valueOf(BackupConstants.SETTINGS_APN),
            Tables.SETTINGS_APN_TABLE);

        tableMap.put(String.valueOf(BackupConstants.SETTINGS_SYSTEM),
                Tables.SETTINGS_SYSTEM_TABLE);
        tableMap.put(String.valueOf(BackupConstants.SETTINGS_SYSTEM_ID),
            Tables.SETTINGS_SYSTEM_TABLE);

        return tableMap;
    }

    @Override
    public SQLiteOpenHelper getDataBaseHelper() {
        return new DatabaseHelper(getContext());
    }

     public interface Tables extends BaseTables {
        String SETTINGS_APN_TABLE = "apn";
        String SETTINGS_SYSTEM_TABLE = "system_settings";
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs)
    {
        // Only the id match rewrites the selection. For a URI ending in system_settings/7 with
        // selection name = ?, the result is (name = ?) AND _id = 7. Every other match passes
        // through to super.delete unchanged.
        int match = mURIMatcher.match(uri);
        switch(match) {
           case BackupConstants.SETTINGS_SYSTEM_ID:
                long selectionId = ContentUris.parseId(uri);
                // The caller's selection is wrapped in parentheses so that an OR inside it cannot
                // escape the _id condition.
                if (selection != null && !selection.equals("")){
                    selection = "(" + selection + ") AND _id = " + selectionId;
                } else {
                    selection = "_id = " + selectionId;
                }
                break;
           }
        return super.delete(uri, selection, selectionArgs);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
            String[] selectionArgs) {

        int match = mURIMatcher.match(uri);
        // The table is looked up before the switch; for match codes outside this map it is null,
        // but those cases return through super.update and never use it.
        String table = mTableMap.get(String.valueOf(match));
        try {
            switch (match) {
            case BackupConstants.SETTINGS_APN:
            case BackupConstants.SETTINGS_SYSTEM:
                break;
            // Rewrites the selection the same way delete does, so the update touches only the row
            // with the id from the URI.
            case BackupConstants.SETTINGS_SYSTEM_ID:
                 long selectionId = ContentUris.parseId(uri);
                 if (selection != null && !selection.equals("")){
                     selection = "(" + selection + ") AND _id = " + selectionId;
                 } else {
                     selection = "_id = " + selectionId;
                }
                break;
            default:
                return super.update(uri, values, selection, selectionArgs);
            }

          // Updates go straight to the base class's open database for the apn and system_settings
          // tables.
          return mDb.update(table, values, selection, selectionArgs);

        } catch (Exception e) {
           // The exception's string equals the bare class name only for an
           // UnsupportedOperationException with no message. That case is rethrown as a new
           // UnsupportedOperationException. Every other exception, including one from
           // super.update, becomes a NullPointerException with a fixed message, and the original
           // is not attached.
           if (e.toString().equals("java.lang.UnsupportedOperationException"))
              throw new UnsupportedOperationException();
           else
              throw new NullPointerException ("Reading backup failed");
        }
    }

    /**
     * Creates settings.db at version 2, adding the system_settings and apn tables to whatever the
     * base helper creates.
     */
    class DatabaseHelper extends BaseDatabaseHelper {

        private static final int DATABASE_VERSION = 2;

        private static final String DATABASE_NAME = "settings.db";

        /**
         * name and value hold the setting copied from the phone, and source_id is the column the
         * model orders backup rows by.
         */
        private static final String SETTINGS_SYSTEM_TABLE_CREATE = "CREATE TABLE "
            + Tables.SETTINGS_SYSTEM_TABLE + " ("
            + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
            + "source_id INTEGER,"
            + "transaction_id INTEGER,"
            + "name TEXT,"
            + "value TEXT,"
            + "dirty INTEGER,"
            + "deleted INTEGER,"
            + "key TEXT,"
            + "backuped INTEGER);";

        private static final String APN_TABLE_CREATE = "CREATE TABLE "
               + Tables.SETTINGS_APN_TABLE + " ("
               + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
               + "transaction_id INTEGER,"
               + "name TEXT, "
               + "apn TEXT,"
               + "proxy TEXT,"
               + "port TEXT,"
               + "mmsproxy TEXT,"
               + "mmsport TEXT,"
               + "user TEXT,"
               + "server TEXT,"
               + "password TEXT,"
               + "mmsc TEXT,"
               + "auth_type INTEGER,"
               + "mcc TEXT,"
               + "mnc TEXT,"
               + "numeric TEXT,"
               + "current INTEGER,"
               + "selected INTEGER,"
               + "dirty INTEGER,"
               + "deleted INTEGER,"
               + "key TEXT,"
               + "backuped INTEGER);";
        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, DATABASE_VERSION);
        }

        /**
         * Errors are logged and rethrown, so a failed create is tried again on the next open.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            // Base tables are created first, then system_settings, then apn.
            try {
                super.onCreate(db);
                db.execSQL(SETTINGS_SYSTEM_TABLE_CREATE);

                db.execSQL(APN_TABLE_CREATE);

            } catch (Exception e) {
                LOG.e(TAG, "onCreate: Exception received is " + e.getMessage());
                throw e;
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion,
                int newVersion) {
            // Adds no upgrade steps of its own for system_settings or apn.
            super.onUpgrade(db, oldVersion, newVersion);
        }
    }
}
