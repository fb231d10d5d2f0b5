/*
 * Supplies the base backup model with what is specific to call logs: the backup provider URIs, the
 * phone log table URI, the projections, the id and ordering columns, and a filter on five log
 * types. getBackupValue turns a cursor row into values for backup. setRestoreValues does the
 * reverse for restore, defaulting an unset log type to a call and adding fixed values for columns
 * the backup table does not keep.
 */
package com.sec.android.sCloudCallLogsBackupProvider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.sec.android.sCloudBaseBackupProvider.BaseBackupModel;

public class BackupModel extends BaseBackupModel {

	static String TAG = "CallLogs Backup Model";

	/**
	 * Log type codes; getWhere admits only these five, and setRestoreValues falls back to
	 * LOG_TYPE_CALL.
	 */
	public static final int LOG_TYPE_CALL = 100;
	public static final int LOG_TYPE_MMS = 200;
	public static final int LOG_TYPE_SMS = 300;
	public static final int LOG_TYPE_VIDEO = 500;
	public static final int LOG_TYPE_VOLTE = 1000;

    public BackupModel(Context uContext) {
        super(uContext);
    }

    @Override
    protected Uri getContentUri() {
        return BackupContract.CONTENT_URI;
    }

	@Override
	protected String getWhere() {
		// Yields "logtype IN (100,200,300,500,1000)", so a row with any other logtype, or a null
		// one, is left out.
		StringBuilder whereStr = new StringBuilder();
		whereStr.append(BackupContract.CallLog.LOGTYPE + " IN (");
		whereStr.append(LOG_TYPE_CALL).append(",");
		whereStr.append(LOG_TYPE_MMS).append(",");
		whereStr.append(LOG_TYPE_SMS).append(",");
		whereStr.append(LOG_TYPE_VIDEO).append(",");
		whereStr.append(LOG_TYPE_VOLTE).append(")");
		return whereStr.toString();
	}

	@Override
	protected Uri getContentUriSource() {
		return BackupContract.SOURCE_CALL_LOGS_CONTENT_URI;
	}

	/**
	 * Covers every column that setRestoreValues and getBackupValue read by name, plus _id.
	 */
	@Override
	protected String[] getSourceProjection() {
        return new String[]{
            "_id",
            BackupContract.CallLog.CACHED_NAME,
            BackupContract.CallLog.DATE,
            BackupContract.CallLog.DURATION,
            BackupContract.CallLog.NUMBER,
            BackupContract.CallLog.TYPE,
            BackupContract.CallLog.LOGTYPE,
            BackupContract.CallLog.M_SUBJECT,
            BackupContract.CallLog.M_CONTENT,
            BackupContract.CallLog.IS_READ,
            BackupContract.CallLog.NEW
            };

	}

	@Override
	protected String[] getIncrementProjection() {
        return new String[] {"_id"};
	}

    @Override
    protected String getIdColumnName() {
        return "_id";
    }

    /**
     * source_id is a backup-table column and is also the one column returned by
     * getBackupProjectionColumn.
     */
    @Override
    protected String getOrderByColumnName() {
        return "source_id";
    }

	@Override
	protected Uri getPhoneTableContentUri() {
		return Uri.parse("content://logs/historys");
	}

	/**
	 * Always returns true. A logtype of 0 or below is written as 100 (LOG_TYPE_CALL), while 300
	 * stays 300.
	 */
	@Override
	protected boolean setRestoreValues(ContentValues values, Cursor c,
			ContentResolver resolver) {

		// Columns are looked up by name, and getColumnIndex returns -1 for a column absent from
		// the cursor.
		values.put(BackupContract.CallLog.NUMBER, c.getString(c
				.getColumnIndex(BackupContract.CallLog.NUMBER)));

		// DATE is read as a long here but as a string in getBackupValue; the backup column is
		// INTEGER.
		values.put(BackupContract.CallLog.DATE,
				c.getLong(c.getColumnIndex(BackupContract.CallLog.DATE)));

		values.put(BackupContract.CallLog.DURATION, c.getString(c
				.getColumnIndex(BackupContract.CallLog.DURATION)));

		values.put(BackupContract.CallLog.CACHED_NAME, c.getString(c
				.getColumnIndex(BackupContract.CallLog.CACHED_NAME)));

		values.put(BackupContract.CallLog.TYPE, c.getString(c
				.getColumnIndex(BackupContract.CallLog.TYPE)));

		// A log type that is not set is restored as a call.
		if (c.getInt(c.getColumnIndex(BackupContract.CallLog.LOGTYPE)) > 0)
			values.put(BackupContract.CallLog.LOGTYPE, c.getInt(c.getColumnIndex(BackupContract.CallLog.LOGTYPE)));
		else
			values.put(BackupContract.CallLog.LOGTYPE, BackupModel.LOG_TYPE_CALL);

		values.put(BackupContract.CallLog.M_SUBJECT, c.getString(c
				.getColumnIndex(BackupContract.CallLog.M_SUBJECT)));
		values.put(BackupContract.CallLog.M_CONTENT, c.getString(c
				.getColumnIndex(BackupContract.CallLog.M_CONTENT)));

		// Fixed values for the phone log table
		values.put(BackupContract.CallLog.MESSAGEID, 0);
		// sp_type is a single space rather than empty, alongside zero messageid and contactid.
		values.put(BackupContract.CallLog.SP_TYPE, " ");
		values.put(BackupContract.CallLog.CONTACTID, 0);

        // is_read and new are copied as ints in both directions.
        values.put(BackupContract.CallLog.IS_READ, c.getInt(c.getColumnIndex(BackupContract.CallLog.IS_READ)));
        values.put(BackupContract.CallLog.NEW, c.getInt(c.getColumnIndex(BackupContract.CallLog.NEW)));

		return true;
	}

	/**
	 * Copies the same columns that setRestoreValues reads, but logtype is taken as is with no
	 * fallback to 100, and DATE and DURATION are read as strings.
	 */
	@Override
	protected ContentValues getBackupValue(Cursor c) {
		ContentValues values = new ContentValues();
		values.put(BackupContract.CallLog.NUMBER,
				c.getString(c.getColumnIndex(BackupContract.CallLog.NUMBER)));
		values.put(BackupContract.CallLog.TYPE,
				c.getString(c.getColumnIndex(BackupContract.CallLog.TYPE)));
		values.put(BackupContract.CallLog.DATE,
				c.getString(c.getColumnIndex(BackupContract.CallLog.DATE)));
		values.put(BackupContract.CallLog.DURATION,
				c.getString(c.getColumnIndex(BackupContract.CallLog.DURATION)));
		values.put(BackupContract.CallLog.CACHED_NAME,
				c.getString(c.getColumnIndex(BackupContract.CallLog.CACHED_NAME)));
		values.put(BackupContract.CallLog.LOGTYPE,
				c.getInt(c.getColumnIndex(BackupContract.CallLog.LOGTYPE)));

		values.put(BackupContract.CallLog.M_CONTENT,
				c.getString(c.getColumnIndex(BackupContract.CallLog.M_CONTENT)));
		values.put(BackupContract.CallLog.M_SUBJECT,
				c.getString(c.getColumnIndex(BackupContract.CallLog.M_SUBJECT)));
        values.put(BackupContract.CallLog.IS_READ,
                c.getInt(c.getColumnIndex(BackupContract.CallLog.IS_READ)));
        values.put(BackupContract.CallLog.NEW,
                c.getInt(c.getColumnIndex(BackupContract.CallLog.NEW)));

		return values;
	}

	@Override
    protected String getTag() {
		return TAG;
	}

    /**
     * Only source_id is requested, the same column used for ordering.
     */
    @Override
    protected String[] getBackupProjectionColumn() {
        return new String[] { "source_id" };
    }


}
