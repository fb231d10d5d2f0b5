/*
 * Content provider that keeps backup copies of SMS rows in its own sms.db. It adds the sms and
 * sms/# paths to the base matcher and maps both codes to the sms table. It also supplies a
 * database helper that creates and upgrades that table alongside the base tables. Update and
 * delete narrow sms/# requests to the _id taken from the URI, wrapping any caller selection in
 * parentheses and ANDing it. Matches this class does not handle go to the base provider.
 */
package com.sec.android.sCloudSMSBackupProvider;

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
import com.sec.android.sCloudSMSBackupProvider.BackupContract.Sms;

import java.util.HashMap;

public class BackupProvider extends BaseBackupProvider {
    private static final String TAG = "SMS Backup Provider";
	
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
		// Starting from the base matcher keeps its paths registered, and the SMS codes are added
		// on top.
		UriMatcher matcher = super.buildUriMatcher();
		
		matcher.addURI(getAuthority(), "sms", BackupConstants.SMS);
		matcher.addURI(getAuthority(), "sms/#", BackupConstants.SMS_ID);
		return matcher;
	}

	@Override
	public HashMap<String, String> createTableMap() {
		HashMap<String, String> tableMap = super.createTableMap();
		
		// Keys are match codes as strings, the same form update uses when it looks up the table.
		tableMap.put(String.valueOf(BackupConstants.SMS), Tables.SMS_TABLE);
		tableMap.put(String.valueOf(BackupConstants.SMS_ID), Tables.SMS_TABLE);
				
		return tableMap;
	}

	@Override
	public SQLiteOpenHelper getDataBaseHelper() {
		// Each call builds a new helper on the provider's context.
		return new DatabaseHelper(getContext());
	}
	
	public interface Tables extends BaseTables {
		public static final String SMS_TABLE = "sms";
	}
	
	class DatabaseHelper extends BaseDatabaseHelper {

		private static final String DATABASE_NAME = "sms.db";
		/**
		 * Version 3 adds the reserved column; onUpgrade must be kept in step with any further
		 * bump.
		 */
		private static final int DATABASE_VERSION = 3;

		/**
		 * Fresh databases get the reserved column here, so only older databases need the ALTER in
		 * onUpgrade.
		 */
		private static final String SMS_TABLE_CREATE = "CREATE TABLE "
				+ Tables.SMS_TABLE
				+ " ("
				+ BaseColumns._ID
				+ " INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "source_id"
				+ " INTEGER,"
				+ "transaction_id" + " INTEGER," 
				+ Sms.THREAD_ID + " INTEGER,"
				+ Sms.ADDRESS
				+ " TEXT,"
				+ Sms.DATE
				+ " INTEGER,"
				+ Sms.READ
				+ " INTEGER,"
				+ Sms.TYPE
				+ " INTEGER,"
				+ Sms.REPLY_PATH
				+ " INTEGER,"
				+ Sms.BODY
				+ " TEXT,"
				+ Sms.LOCKED
				+ " INTEGER,"
				+ Sms.DELIVERY_DATE
				+ " INTEGER,"
				+ Sms.STATUS
				+ " INTEGER,"
				+ "dirty"
				+ " INTEGER,"
				+ "deleted"
				+ " INTEGER,"
				+ "key"
				+ " TEXT,"
				+ Sms.PRIORITY
				+ " INTEGER,"
				+ Sms.RESERVED
				+ " INTEGER,"
				+ "backuped" + " INTEGER);";
		
		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// Errors are logged and rethrown, so a failed create is tried again on the next open.
			try {
				// The base tables are created first, then the sms table.
				super.onCreate(db);
				db.execSQL(SMS_TABLE_CREATE);
			} catch (Exception e) {
				LOG.e(TAG, "onCreate: Exception received is " + e.getMessage());
				throw e;
			}
		}

		@Override
    	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    		super.onUpgrade(db, oldVersion, newVersion);
			
    		// Databases at versions 1 and 2 lack reserved, so only they get the ALTER.
    		if (oldVersion < 3) {
    			db.execSQL("ALTER TABLE " + Tables.SMS_TABLE + " ADD " + Sms.RESERVED + " INTEGER;");
    		}
    	}
		
	}
	
	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		final int match = mURIMatcher.match(uri);
		// Null when the match has no mapped table. The default branch passes to the base provider,
		// which does not use this value.
		String table = mTableMap.get(String.valueOf(match)); 
		try {
		switch (match)
			{
				case BackupConstants.SMS :
					return mDb.update(table, values, selection, selectionArgs);
				case BackupConstants.SMS_ID :
					// For sms/42 with selection "read = 1", this gives "(read = 1) AND _id = 42",
					// so the caller's OR clauses cannot widen the update.
					long id = ContentUris.parseId(uri);
					if(selection != null && !selection.equals("")){
						selection = "("+selection+") AND _id = "+id;
					} else {
						selection = "_id = "+id;
					}
					return mDb.update(table, values, selection, selectionArgs);
				default :
					return super.update(uri, values, selection, selectionArgs);
			}
		} catch (Exception e) {
			// An UnsupportedOperationException whose toString is exactly the class name, meaning
			// it has no message, is rethrown as a new one. Every other exception surfaces as a
			// NullPointerException with the text "Reading backup failed".
			if (e.toString().equals("java.lang.UnsupportedOperationException"))
				throw new UnsupportedOperationException();
			else
				throw new NullPointerException("Reading backup failed");
		}
	}
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        final int match = mURIMatcher.match(uri);

        switch (match) {
        case BackupConstants.SMS_ID:
            // The id comes from the last path segment, as in update, and is ANDed the same way.
            long id = ContentUris.parseId(uri);

            if (selection != null && !selection.equals("")) {
                selection = "(" + selection + ") AND _id = " + id;
            } else {
                selection = "_id = " + id;
            }
            break;
        default:
            break;
        }

        // Every match, narrowed or not, is deleted by the base provider.
        return super.delete(uri, selection, selectionArgs);
    }
}
