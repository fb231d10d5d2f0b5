/*
 * Serves the MMS backup data as a content provider built on BaseBackupProvider. It adds the MMS
 * paths to the base URI matcher, maps each match code to one of four SQLite tables, and creates or
 * upgrades those tables in mms.db. Other work falls through to the base class, which gets its
 * setup from getAuthority, getContentUri, buildUriMatcher, createTableMap and getDataBaseHelper.
 * delete and update handle the MMS codes themselves and narrow mms/# to one row id. Deleting part
 * rows also removes the files that their _data paths point to.
 */
package com.sec.android.sCloudMMSBackupProvider;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.BaseColumns;

import com.sec.android.sCloudBaseBackupProvider.BaseBackupProvider;
import com.sec.android.sCloudBaseBackupProvider.LOG;

import java.io.File;
import java.util.HashMap;

public class BackupProvider extends BaseBackupProvider {

    @Override
    protected String getTag() {
    	return TAG;
    }

    private static final String TAG = "MMS Backup Provider";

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
        // Starts from the base matcher so the base paths still match, then adds the MMS paths
        // alongside them; a URI ending in mms/7 yields MMS_ID and one ending in mms/part yields
        // MMS_PART.
        final UriMatcher matcher = super.buildUriMatcher();
        matcher.addURI(getAuthority(), "mms", BackupConstants.MMS);
        matcher.addURI(getAuthority(), "mms/#", BackupConstants.MMS_ID);
        matcher.addURI(getAuthority(), "mms/addr", BackupConstants.MMS_ADDR);
        matcher.addURI(getAuthority(), "mms/part", BackupConstants.MMS_PART);
        matcher.addURI(getAuthority(), "mms/delete_part", BackupConstants.DELETE_MMS_PARTS);
        matcher.addURI(getAuthority(), "delete_all_mms", BackupConstants.DELETE_ALL_MMS);
        matcher.addURI(getAuthority(), "mms/pending", BackupConstants.MMS_PENDING);
        return matcher;
    }

    @Override
    public HashMap<String, String> createTableMap() {
        // The keys are match codes turned into strings, which is how update looks them up through
        // String.valueOf. MMS and MMS_ID both point at the mms table, and the two delete codes get
        // no entry because delete handles them without a table lookup.
        final HashMap<String, String> tableMap = super.createTableMap();
        tableMap.put(String.valueOf(BackupConstants.MMS), Tables.MMS_TABLE);
        tableMap.put(String.valueOf(BackupConstants.MMS_ID), Tables.MMS_TABLE);
        tableMap.put(String.valueOf(BackupConstants.MMS_PART), Tables.MMS_PART_TABLE);
        tableMap.put(String.valueOf(BackupConstants.MMS_ADDR), Tables.MMS_ADDR_TABLE);
        tableMap.put(String.valueOf(BackupConstants.MMS_PENDING), Tables.MMS_PENDING_TABLE);
        return tableMap;
    }

    @Override
	public SQLiteOpenHelper getDataBaseHelper() {
		// Builds a new helper on every call, bound to the provider's context.
		return new DatabaseHelper(getContext());
	}

    /**
     * Owns the schema of mms.db. The CREATE strings give a fresh install the version 6 layout at
     * once, while onUpgrade brings older files to the same layout one step at a time.
     */
    class DatabaseHelper extends BaseBackupProvider.BaseDatabaseHelper {
        private static final String DATABASE_NAME = "mms.db";
        /**
         * Raising this makes SQLiteOpenHelper call onUpgrade on existing databases, so any new
         * column must go both into the CREATE string and into a matching onUpgrade block.
         */
        private static final int DATABASE_VERSION = 6;

        /**
         * Already holds every column that the version 3, 4 and 6 upgrades add, so onCreate needs
         * no ALTER steps.
         */
        private static final String MMS_TABLE_CREATE = "CREATE TABLE " + Tables.MMS_TABLE
                + " (" + BaseColumns._ID
                + " INTEGER PRIMARY KEY AUTOINCREMENT," + "transaction_id INTEGER,"
                + "source_id INTEGER," + "date INTEGER," + "msg_box INTEGER," + "read INTEGER,"
                + "m_id TEXT,"
                + "sub TEXT," + "ct_t TEXT," + "ct_l TEXT," + "exp INTEGER," + "m_cls TEXT,"
                + "m_type INTEGER," + "v INTEGER,"
                + "m_size INTEGER," + "pri INTEGER," + "rr INTEGER," + "tr_id TEXT,"
                + "d_rpt INTEGER,"
                + "locked INTEGER,"
                + "reserved INTEGER,"
                + "date_sent TEXT,"
                + "sub_cs TEXT,"
                + "rpt_a TEXT,"
                + "resp_st TEXT,"
                + "st TEXT,"
                + "retr_st TEXT,"
                + "retr_txt TEXT,"
                + "retr_txt_cs TEXT,"
                + "read_status TEXT,"
                + "ct_cls TEXT,"
                + "d_tm TEXT,"
                + "resp_txt TEXT,"
                + "seen TEXT,"
                + "dirty INTEGER,"
                + "deleted INTEGER,"
                + "key TEXT," + "backuped INTEGER" + ");";

        /**
         * deletePart treats _data as a file path and reads it to remove the file before the row
         * goes.
         */
        private static final String MMS_PART_TABLE_CREATE = "CREATE TABLE "
                + Tables.MMS_PART_TABLE + " (" + BaseColumns._ID
                + " INTEGER PRIMARY KEY AUTOINCREMENT," + "transaction_id INTEGER," + "mid INTEGER,"
                + "seq INTEGER," + "ct TEXT," + "name TEXT," + "chset INTEGER,"
                + "cid TEXT," + "cl TEXT,"
                + "_data TEXT," + "text TEXT," + "backuped INTEGER" + ");";

        private static final String MMS_ADDR_TABLE_CREATE = "CREATE TABLE "
                + Tables.MMS_ADDR_TABLE + " (" + BaseColumns._ID
                + " INTEGER PRIMARY KEY AUTOINCREMENT," + "transaction_id INTEGER," + "msg_id INTEGER,"
                + "address TEXT," + "type INTEGER," + "charset INTEGER," + "backuped INTEGER" + ");";
        /**
         * The same string serves onCreate and the version 5 upgrade, so both produce identical
         * pending tables.
         */
        private static final String MMS_PENDING_TABLE_CREATE = "CREATE TABLE "
                + Tables.MMS_PENDING_TABLE + " (" + BaseColumns._ID
                + " INTEGER PRIMARY KEY AUTOINCREMENT," + "transaction_id INTEGER,"
                + "msg_id INTEGER,"
                + "msg_type INTEGER,"
                + "proto_type INTEGER,"
                + "err_type INTEGER,"
                + "err_code INTEGER,"
                + "retry_index INTEGER,"
                + "last_try INTEGER,"
                + "due_time INTEGER," + "backuped INTEGER" + ");";

        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
        	 // A failure while creating tables is logged and rethrown, so the database is not
        	 // marked as created.
        	 try {
        		// The base tables are created first, then the four MMS tables; if any statement
        		// throws, the statements after it are skipped.
        		super.onCreate(db);
	            db.execSQL(MMS_TABLE_CREATE);
	            db.execSQL(MMS_PART_TABLE_CREATE);
	            db.execSQL(MMS_ADDR_TABLE_CREATE);
	            db.execSQL(MMS_PENDING_TABLE_CREATE);
        	 }
        	 catch (Exception e){
        		 LOG.e(TAG,"onCreate: Exception received is " + e.getMessage());
        		 throw e;
        	 }
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        	// The base upgrade runs first. Each block then runs only when the upgrade crosses its
        	// version, in ascending order: going from 2 to 6 runs all four blocks, while going
        	// from 4 to 6 runs only the version 5 and 6 blocks.
        	super.onUpgrade(db, oldVersion, newVersion);
            if ((oldVersion < 3) && (newVersion >= 3)) {
                db.execSQL("ALTER TABLE " + Tables.MMS_TABLE + " ADD reserved INTEGER;");
            }
            if ((oldVersion < 4) && (newVersion >= 4)) {
                db.execSQL("ALTER TABLE " + Tables.MMS_TABLE + " ADD ct_l TEXT;");
            }
            if ((oldVersion < 5) && (newVersion >= 5)) {
                db.execSQL(MMS_PENDING_TABLE_CREATE);
            }
            if ((oldVersion < 6) && (newVersion >= 6)) {
                // SQLite's ALTER TABLE adds one column per statement, so there are thirteen
                // separate calls; existing rows get NULL in each new column.
                db.execSQL("ALTER TABLE " + Tables.MMS_TABLE + " ADD date_sent TEXT;");
                db.execSQL("ALTER TABLE " + Tables.MMS_TABLE + " ADD sub_cs TEXT;");
                db.execSQL("ALTER TABLE " + Tables.MMS_TABLE + " ADD rpt_a TEXT;");
                db.execSQL("ALTER TABLE " + Tables.MMS_TABLE + " ADD resp_st TEXT;");
                db.execSQL("ALTER TABLE " + Tables.MMS_TABLE + " ADD st TEXT;");
                db.execSQL("ALTER TABLE " + Tables.MMS_TABLE + " ADD retr_st TEXT;");
                db.execSQL("ALTER TABLE " + Tables.MMS_TABLE + " ADD retr_txt TEXT;");
                db.execSQL("ALTER TABLE " + Tables.MMS_TABLE + " ADD retr_txt_cs TEXT;");
                db.execSQL("ALTER TABLE " + Tables.MMS_TABLE + " ADD read_status TEXT;");
                db.execSQL("ALTER TABLE " + Tables.MMS_TABLE + " ADD ct_cls TEXT;");
                db.execSQL("ALTER TABLE " + Tables.MMS_TABLE + " ADD d_tm TEXT;");
                db.execSQL("ALTER TABLE " + Tables.MMS_TABLE + " ADD resp_txt TEXT;");
                db.execSQL("ALTER TABLE " + Tables.MMS_TABLE + " ADD seen TEXT;");
            }
        }
    }

    /**
     * These names are the table-map values and are also used in the raw SQL above.
     */
    public interface Tables extends BaseBackupProvider.BaseTables {
        String MMS_ADDR_TABLE = "addr";
        String MMS_PART_TABLE = "part";
        String MMS_PENDING_TABLE = "pending";
        String MMS_TABLE = "mms";
    }


    /**
     * Handles three codes itself: mms/# is narrowed and then passed on, while delete_part and
     * delete_all_mms return here. Every other URI goes to the base delete unchanged.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = 0;
		final int matchedId = mURIMatcher.match(uri);
		switch (matchedId) {
			case BackupConstants.MMS_ID:
				// Turns "mms/42" into "_id = 42", or "(x) AND _id = 42" when a selection is given,
				// so the caller's filter is kept and narrowed.
				String id = ContentUris.parseId(uri) + "";
				if (selection == null || (selection.equals(""))) {
					selection = BaseColumns._ID + " = " + id;
				} else {
                    selection = "(" + selection + ") AND " + BaseColumns._ID + " = " + id;
				}
				break;

			case BackupConstants.DELETE_MMS_PARTS:
				// Returns the number of part rows removed, after removing the file of each row
				// that matches the same selection.
				return deletePart(selection, selectionArgs);

			case BackupConstants.DELETE_ALL_MMS:
				// Only the mms table's count is returned; the address, pending and part rows
				// removed after it are not added to it.
				count = mDb.delete(Tables.MMS_TABLE, null, null);
		        mDb.delete(Tables.MMS_ADDR_TABLE, null, null);
		        mDb.delete(Tables.MMS_PENDING_TABLE, null, null);
		        // A null selection matches every part row, so every stored part file goes along
		        // with the rows.
		        deletePart(null, null);
	        	return count;

	        default: break;
	    }
		return super.delete(uri, selection, selectionArgs);
	}

	private int deletePart(String selection, String[] selectionArgs) {
		// The paths must be read before the rows are deleted, because afterwards nothing records
		// which files belonged to them.
		Cursor _data_c = mDb.query(Tables.MMS_PART_TABLE, new String[]{"_data"}, selection, selectionArgs, null, null, null);
		if (_data_c != null) {
			while (_data_c.moveToNext()) {
				String filepath = _data_c.getString(0);
				if (filepath != null) deletefile(filepath);
			}
			_data_c.close();
		}
		return mDb.delete(Tables.MMS_PART_TABLE, selection,	selectionArgs);
	}
	/**
	 * Keeps only the name from "PART_" onward and looks it up in the fixed files directory built
	 * below, so "/any/dir/PART_17" resolves to files/PART_17. A path without "PART_", or a file
	 * that does not exist, removes nothing.
	 */
	private void deletefile(String filepath) {
		int index = filepath.indexOf("PART_");
		if (index != -1) {
			String filename = filepath.substring(index);

	        File file = new File("/data/data/" + "com.sec.android.sCloudBackupProvider" +"/files/" + filename);
	        if (file.exists()) {
	        	file.delete();
	        }
		}
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {

        final int matchedId = mURIMatcher.match(uri);
		// Resolved before the switch. It is null for codes without a map entry, but those reach
		// the default branch and never use it.
		final String table = mTableMap.get(String.valueOf(matchedId));

		try {
			switch (matchedId){

	    		// These codes update their table with the caller's selection as given.
	    		case BackupConstants.MMS:
	    		case BackupConstants.MMS_ADDR:
	    		case BackupConstants.MMS_PART:
	    		case BackupConstants.MMS_PENDING:
	        		break;

	            case BackupConstants.MMS_ID:
	            	// Narrows the same way delete does: updating mms/42 with the selection read =
	            	// 0 becomes (read = 0) AND _id = 42.
	            	String id = ContentUris.parseId(uri) + "";
	                if (selection == null || (selection.equals(""))) {
	                    selection = BaseColumns._ID + " = " + id;
	                } else {
	                    selection = "(" + selection + ") AND " + BaseColumns._ID + " = " + id;
	                }
	                break;

	            default:
	                // This call is also inside the try, so exceptions from the base update are
	                // converted by the catch below too.
	                return super.update(uri, values, selection, selectionArgs);

	    	}
			// Returns the row count from SQLiteDatabase.update.
			return mDb.update(table, values, selection, selectionArgs);
		}
		catch (Exception e){
			// toString gives just the class name only when the exception has no message. So only a
			// message-less UnsupportedOperationException is rethrown as such; any other exception,
			// including one with a message, becomes a NullPointerException with a fixed text and
			// loses its cause.
			if (e.toString().equals("java.lang.UnsupportedOperationException")){
				throw new UnsupportedOperationException();
			}
			else {
				throw new NullPointerException("Reading backup failed");
			}
		}

	}

}
