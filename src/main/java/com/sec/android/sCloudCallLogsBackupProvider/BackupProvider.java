/*
 * Serves the call-log backup table as a content provider. The base provider's URI matcher and
 * table map are extended with call_logs and call_logs/#, both mapped to the call_log table, and
 * DatabaseHelper creates and upgrades that table in calllogs.db. delete and update narrow a
 * call_logs/# request to the row with that id. update then runs call-log requests on mDb directly
 * and hands every other code to the base provider. buildUriMatcher and createTableMap must
 * register the same codes, because update looks up the table by the matched code as a string key.
 */
package com.sec.android.sCloudCallLogsBackupProvider;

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

public class BackupProvider extends BaseBackupProvider {

	private static final String TAG = "CallLogs Backup Provider";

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
		// Starts from the base matcher, and the call-log codes 7 and 8 are added on top.
		UriMatcher matcher = super.buildUriMatcher();
		final String authority = getAuthority();

		matcher.addURI(authority, "call_logs",
				BackupConstants.CALL_LOG);

        matcher.addURI(authority, "call_logs/#",
                BackupConstants.CALL_LOG_ID);

		return matcher;
	}

	@Override
	public HashMap<String, String> createTableMap() {
		// Keys are match codes as strings, "7" and "8" here, both pointing to call_log.
		HashMap<String, String> map = super.createTableMap();

        map.put(String.valueOf(BackupConstants.CALL_LOG),
                Tables.CALL_LOG_TABLE);

        map.put(String.valueOf(BackupConstants.CALL_LOG_ID),
                Tables.CALL_LOG_TABLE);

		return map;
	}

	@Override
	public SQLiteOpenHelper getDataBaseHelper() {
		return new DatabaseHelper(getContext());
	}

    /**
     * For a single-row URI the id from the path is ANDed onto any caller selection, e.g. "dirty=1"
     * on call_logs/5 becomes "(dirty=1) AND _id = 5"; other URIs pass through unchanged.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {

        int matchedInt = mURIMatcher.match(uri);
        switch (matchedInt) {

            case BackupConstants.CALL_LOG_ID:
                // The # pattern guarantees a numeric last segment, so call_logs/5 parses to 5.
                long id = ContentUris.parseId(uri);
                if (selection != null && !selection.equals("")) {
                    selection = "(" + selection + ") AND _id = " + id;
                } else {
                    selection = "_id = " + id;
                }
                break;
        }
        // Any other code, CALL_LOG included, reaches super.delete with its selection unchanged.
        return super.delete(uri, selection, selectionArgs);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {

        int matchedInt = mURIMatcher.match(uri);
        // This is null for codes missing from the map; only the two call-log cases use it.
        String table = mTableMap.get(String.valueOf(matchedInt));
        try {
            switch (matchedInt) {

                // Same narrowing as delete: "is_read=1" on call_logs/9 becomes "(is_read=1) AND
                // _id = 9".
                case BackupConstants.CALL_LOG_ID:
                    long id = ContentUris.parseId(uri);
                    if (selection != null && !selection.equals("")) {
                        selection = "(" + selection + ") AND _id = " + id;
                    } else {
                        selection = "_id = " + id;
                    }
                    // fall through: both URIs update the call log table
                case BackupConstants.CALL_LOG: {
                    return mDb.update(table, values, selection, selectionArgs);
                }
                default:
                    return super.update(uri, values, selection, selectionArgs);
            }
        } catch (Exception e) {
            // The full toString text equals the bare class name only when the exception has no
            // message. Any other exception, even an UnsupportedOperationException with a message,
            // leaves as NullPointerException("Reading backup failed").
            if (e.toString().equals(
                    "java.lang.UnsupportedOperationException")) {
                throw new UnsupportedOperationException();
            } else {
                throw new NullPointerException("Reading backup failed");
            }
        }
    }

    class DatabaseHelper extends BaseDatabaseHelper {

        private static final String DATABASE_NAME = "calllogs.db";
        /**
         * onUpgrade adds columns for databases below versions 4 and 3.
         */
        private static final int DATABASE_VERSION = 4;

        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, DATABASE_VERSION);
        }

        /**
         * Version 4 schema with every column onUpgrade adds, so a new database needs no ALTERs;
         * source_id, transaction_id, dirty, deleted and key have no BackupContract constant.
         */
        private static final String CALL_LOG_TABLE_CREATE =
                "CREATE TABLE " + Tables.CALL_LOG_TABLE + " ("
                        + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + "source_id INTEGER,"
                        + "transaction_id INTEGER,"
                        + BackupContract.CallLog.NUMBER + " TEXT,"
                        + BackupContract.CallLog.DATE + " INTEGER,"
                        + BackupContract.CallLog.DURATION + " INTEGER,"
                        + BackupContract.CallLog.TYPE + " INTEGER,"
                        + BackupContract.CallLog.CACHED_NAME + " TEXT,"
                        + BackupContract.CallLog.LOGTYPE + " INTEGER,"
                        + BackupContract.CallLog.M_CONTENT + " TEXT,"
                        + BackupContract.CallLog.M_SUBJECT + " TEXT,"
                        + "dirty INTEGER,"
                        + "deleted INTEGER,"
                        + BackupContract.CallLog.IS_READ + " INTEGER,"
                        + BackupContract.CallLog.NEW + " INTEGER,"
                        + "key TEXT,"
                        + BackupContract.CallLog.BACKUP + " INTEGER" + ");";

        /**
         * Errors are logged and rethrown, so a failed create is tried again on the next open.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            try {
                // The base tables are created first, in the same database.
                super.onCreate(db);

                db.execSQL(CALL_LOG_TABLE_CREATE);

            } catch (Exception e) {
                LOG.e(
                        TAG,
                        "onCreate: Exception received is "
                                + e.getMessage());
                throw e;
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            super.onUpgrade(db, oldVersion, newVersion);
            // The blocks are keyed on oldVersion alone: from 2, both run and all five columns are
            // added; from 3, only is_read and new. ALTER TABLE ADD fails on an existing column, so
            // each block must stay limited to versions that lack its columns.
            if (oldVersion < 4) {
                db.execSQL("ALTER TABLE " + Tables.CALL_LOG_TABLE + " ADD is_read INTEGER;");
                db.execSQL("ALTER TABLE " + Tables.CALL_LOG_TABLE + " ADD new INTEGER;");

            }
            if (oldVersion < 3) {
                db.execSQL("ALTER TABLE " + Tables.CALL_LOG_TABLE + " ADD logtype INTEGER;");
                db.execSQL("ALTER TABLE " + Tables.CALL_LOG_TABLE + " ADD m_content TEXT;");
                db.execSQL("ALTER TABLE " + Tables.CALL_LOG_TABLE + " ADD m_subject TEXT;");
            }
        }
    }

    public interface Tables extends BaseTables {

        /**
         * Table name shared by the table map, the CREATE statement and the ALTERs.
         */
        String CALL_LOG_TABLE = "call_log";
    }
}
