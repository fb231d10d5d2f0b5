/*
 * Maps SMS rows between the phone's sms table and this provider's backup table. Backup copies each
 * phone row into ContentValues keyed by source_id, and restore rebuilds phone values from a backup
 * cursor. createSourceRecordList compares both sides by id and date to list the rows to delete and
 * to add. Drafts are the special case: backup turns their thread id into the thread's first
 * recipient address, and restore turns that address back into a thread id through the threadID
 * URI. The cursor methods look columns up by name, so each cursor must carry the projected
 * columns.
 */
package com.sec.android.sCloudSMSBackupProvider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.Telephony;

import com.sec.android.sCloudBaseBackupProvider.BaseBackupModel;
import com.sec.android.sCloudBaseBackupProvider.LOG;
import com.sec.android.sCloudBaseBackupProvider.SourceRecordList;
import com.sec.android.sCloudSMSBackupProvider.BackupContract.Sms;

public class BackupModel extends BaseBackupModel {

	static String TAG = "SMS Backup Model";

    @Override
	protected Uri getContentUri() {
		return BackupContract.CONTENT_URI;
	}
    @Override
    protected Uri getContentUriSource() {
        return BackupContract.SOURCE_SMS_CONTENT_URI;
    }
    @Override
    protected Uri getPhoneTableContentUri() {
        return BackupContract.TARGET_URI;
    }
    @Override
    protected String[] getSourceProjection() {
        // Phone columns copied on backup; getBackupValue reads each of them by name.
        return new String[]{BaseColumns._ID, Sms.THREAD_ID, Sms.ADDRESS,Sms.DATE,Sms.REPLY_PATH,Sms.READ,Sms.BODY,Sms.LOCKED,Sms.TYPE,Sms.STATUS,Sms.PRIORITY, Sms.RESERVED};
    }

	@Override
	protected String[] getIncrementProjection() {
		// The phone side of the comparison needs only id and date, the two values
		// createSourceRecordList compares.
		return new String[]{BaseColumns._ID, Sms.DATE};
	}

	@Override
	protected String getIdColumnName() {
		return "_id";
	}

	@Override
	protected boolean setRestoreValues(ContentValues values, Cursor cursor, ContentResolver resolver) {
        // Get & Verify Mandatory Fields
        long type = cursor.getLong(cursor.getColumnIndex(Sms.TYPE));
        if(type == Telephony.TextBasedSmsColumns.MESSAGE_TYPE_DRAFT){
            // The draft's address column holds the recipient that getDraftAddress resolved on
            // backup, so it maps back to a thread here.
            long threadId = getOrCreateThreadId(mContext, cursor.getString(cursor.getColumnIndex(Sms.ADDRESS)));
            // A null address or a lookup that finds no row gives -1, and the draft is not
            // restored.
            if(threadId == -1) {
                return false;
            }
            values.put(Sms.THREAD_ID, threadId);
        } else {
            String address = cursor.getString(cursor.getColumnIndex(Sms.ADDRESS));
            // Null or empty addresses are refused before any other column is copied.
            if (address == null || address.isEmpty()){
                return false;
            }
            values.put(Sms.ADDRESS, address);
        }
		values.put(Sms.DATE, cursor.getLong(cursor.getColumnIndex(Sms.DATE)));
		values.put(Sms.REPLY_PATH, cursor.getLong(cursor.getColumnIndex(Sms.REPLY_PATH)));
		values.put(Sms.READ, cursor.getLong(cursor.getColumnIndex(Sms.READ)));
		values.put(Sms.BODY, cursor.getString(cursor.getColumnIndex(Sms.BODY)));
		values.put(Sms.LOCKED, cursor.getLong(cursor.getColumnIndex(Sms.LOCKED)));
		// Written from the type read at the top, so the draft test and the stored type agree.
		values.put(Sms.TYPE, type);
		values.put(Sms.STATUS, cursor.getLong(cursor.getColumnIndex(Sms.STATUS)));
		values.put(Sms.PRIORITY, cursor.getLong(cursor.getColumnIndex(Sms.PRIORITY)));
		values.put(Sms.RESERVED, cursor.getLong(cursor.getColumnIndex(Sms.RESERVED)));
        
        return true;
	}

    @Override
    protected ContentValues getBackupValue(Cursor cursor) {
        ContentValues values = new ContentValues();
        values.put("source_id", cursor.getInt(cursor.getColumnIndex(BaseColumns._ID)));
        values.put(Sms.THREAD_ID, cursor.getLong(cursor.getColumnIndex(Sms.THREAD_ID)));
        long type = cursor.getLong(cursor.getColumnIndex(Sms.TYPE));
        values.put(Sms.TYPE, type);
        if(type == Telephony.TextBasedSmsColumns.MESSAGE_TYPE_DRAFT){
            // The thread id is read again as a string because getDraftAddress appends it to a URI
            // path.
            String thread_id = cursor.getString(cursor.getColumnIndex(Sms.THREAD_ID));
            // For drafts the backup keeps the thread's resolved recipient rather than the row's
            // address column, and this can be null when the lookup fails.
            values.put(Sms.ADDRESS, getDraftAddress(thread_id));
        } else {
            values.put(Sms.ADDRESS, cursor.getString(cursor.getColumnIndex(Sms.ADDRESS)));
        }
        values.put(Sms.DATE, cursor.getLong(cursor.getColumnIndex(Sms.DATE)));
        values.put(Sms.READ, cursor.getLong(cursor.getColumnIndex(Sms.READ)));
        values.put(Sms.REPLY_PATH, cursor.getLong(cursor.getColumnIndex(Sms.REPLY_PATH)));
        values.put(Sms.BODY, cursor.getString(cursor.getColumnIndex(Sms.BODY)));
        values.put(Sms.LOCKED, cursor.getLong(cursor.getColumnIndex(Sms.LOCKED)));
        values.put(Sms.STATUS, cursor.getLong(cursor.getColumnIndex(Sms.STATUS)));
        values.put(Sms.PRIORITY, cursor.getLong(cursor.getColumnIndex(Sms.PRIORITY)));
        values.put(Sms.RESERVED, cursor.getLong(cursor.getColumnIndex(Sms.RESERVED)));

        return values;
    }
    /**
     * Merges two cursors, both assumed sorted by id ascending, into delete and new lists. Equal
     * ids with differing dates count as changed, giving delete plus new. A backup id below the
     * phone id has left the phone, and a phone id below the backup id is new, as are phone rows
     * left over at the end.
     */
    @Override
    protected void createSourceRecordList(SourceRecordList recordList,
            Cursor backupCursor, Cursor phoneCursor) {
        int backup_id_index = backupCursor.getColumnIndex("source_id");
        int phone_id_index = phoneCursor.getColumnIndex(BaseColumns._ID);
        int backup_date_index = backupCursor.getColumnIndex("date");
        int phone_date_index = phoneCursor.getColumnIndex(Sms.DATE);

        // For example, backup ids 1,3,5 against phone ids 1,2,5, where row 5's date changed. Id 1
        // matches with no change. Then 3>2 adds new 2, 3<5 deletes 3, and 5 matches with a new
        // date, giving delete 5 and new 5.
        backupCursor.moveToFirst();
        while(!backupCursor.isAfterLast()) {
            if(phoneCursor != null && !phoneCursor.isAfterLast()) {
                if(backupCursor.getInt(backup_id_index) == phoneCursor.getInt(phone_id_index)) {
                    // Only a date change counts as an edit; equal ids and dates add nothing.
                    if(backupCursor.getInt(backup_date_index) != phoneCursor.getInt(phone_date_index)) {
                        recordList.addDeleteRecord(backupCursor.getLong(backup_id_index));
                        recordList.addNewRecord(backupCursor.getLong(backup_id_index));
                    }
                    phoneCursor.moveToNext();
                } else if (backupCursor.getInt(backup_id_index) < phoneCursor.getInt(phone_id_index)) {
                    recordList.addDeleteRecord(backupCursor.getLong(backup_id_index));
                } else {
                    // The backup id is greater: the phone row is new and the backup id is compared again.
                    recordList.addNewRecord(phoneCursor.getLong(phone_id_index));
                    phoneCursor.moveToNext();
                    continue;
                }
            } else {
                // Once the phone rows run out, every remaining backup id has left the phone.
                recordList.addDeleteRecord(backupCursor.getLong(backup_id_index));
            }
            backupCursor.moveToNext();
        }

        // Phone rows not reached by the loop above have no backup yet.
        while(!phoneCursor.isAfterLast()) {
            recordList.addNewRecord(phoneCursor.getLong(phone_id_index));
            phoneCursor.moveToNext();
        }
    }
    public BackupModel(Context context) {
        super(context);
    }

    private static final String ADDRESS = "address";
    private static final String RECIPIENT = "recipient";
    private static final String RECIPIENTS = "recipients";
    private static final String RECIPIENT_IDS = "recipient_ids";

    /**
     * Resolves a thread's recipient via the recipients then canonical-address tables; returns null
     * on any failure. Only the first of the thread's space-separated recipient ids is used.
     */
    private String getDraftAddress(String threadId) {
        Cursor addrCursor = null;

        Uri addressUri = Uri.withAppendedPath(BackupContract.CONVERSATION_URI, threadId);
        addressUri = Uri.withAppendedPath(addressUri, RECIPIENTS);


        String address = null;
        try {
            addrCursor = mContext.getContentResolver().query(addressUri,
                    null, null, null, null);
            if (addrCursor != null) {
                // Only the first row is read.
                addrCursor.moveToFirst();
                int index = addrCursor.getColumnIndex(RECIPIENT_IDS);
                String recipient_id = addrCursor.getString(index);
                addrCursor.close();
                addressUri = Uri.withAppendedPath(BackupContract.CANONICAL_ADDRESS_URI,
                        recipient_id.split(" ")[0]);
                addrCursor = mContext.getContentResolver().query(addressUri, null, null, null, null);

                if (addrCursor != null) {
                    addrCursor.moveToFirst();
                    index = addrCursor.getColumnIndex(ADDRESS);
                    address = addrCursor.getString(index);
                    addrCursor.close();
                    return address;

                }
            }

        } catch (Exception e) {
            // Any failure in either lookup, including a missing row or column, ends here and gives
            // null.
            LOG.e(TAG,"Exception recieved while getting draft address :-"+e.getMessage());
            if (addrCursor != null) {
                addrCursor.close();
            }
            address = null;
        }
        return address;
    }
    /**
     * return id of threads for passes number. if thread does'n exisit create
     * new one.
     *
     * @param context Application Context,
     * @param recipient contact number.
     * @return thread id.
     */
    public long getOrCreateThreadId(Context context, String recipient) {
        // A null recipient gives -1 without a query, and the caller treats -1 as failure.
        if (recipient == null) {
            return -1;
        }
        String ID_PROJECTION[] = {
            BaseColumns._ID
        };
        Uri.Builder uriBuilder = BackupContract.THREAD_ID_URI.buildUpon();

        uriBuilder.appendQueryParameter(RECIPIENT, recipient);
        Uri uri = uriBuilder.build();
        Cursor cursor = context.getContentResolver().query(uri, ID_PROJECTION,
                null, null, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    // Column 0 is _id, the only projected column.
                    return cursor.getLong(0);
                }
            } finally {
                cursor.close();
            }
        }
        return -1;
    }

	@Override
	protected String[] getBackupProjectionColumn() {
		// Backup rows are read with only the two columns createSourceRecordList compares.
		return new String[] {"source_id", "date"};
	}

	@Override
	protected String getTag() {
		return TAG;
	}

	@Override
	protected String getOrderByColumnName() {
		return Sms.DATE;
	}

	
}
