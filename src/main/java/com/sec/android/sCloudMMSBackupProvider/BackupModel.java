/*
 * Copies MMS messages between the phone's MMS provider and a backup provider, in both directions.
 * On backup, insertIntoBackupDB copies the part rows of the given message ids first, saving each
 * part's file into BACKUP_DIR, then their pending rows, then the message rows with their address
 * rows, all tagged with mTransactionId. On restore, restoreBackedDataToPhone walks the backup
 * cursor. For each message it builds the recipient set to get a thread id, inserts the message,
 * patches any pending entry, then re-creates addresses and parts under the new id and writes each
 * attachment back from the saved file. createSourceRecordList merges backup and phone cursors by
 * id and date to decide which ids are new or deleted. updatedDeleteField removes the child rows of
 * deleted ids. Progress and the final status go to mStatusListener.
 */
package com.sec.android.sCloudMMSBackupProvider;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.sec.android.sCloudBaseBackupProvider.BackupUtility;
import com.sec.android.sCloudBaseBackupProvider.BaseBackupModel;
import com.sec.android.sCloudBaseBackupProvider.LOG;
import com.sec.android.sCloudBaseBackupProvider.SourceRecordList;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class BackupModel extends BaseBackupModel {

	/**
	 * Log tag for every message here, also returned by getTag.
	 */
	static String TAG = "MMS Backup Model";
	/**
	 * Attachment files are written here by getMmsAttachment and read back by restoreMmsAttachment.
	 * Each file is named by the part of the part's _data path that starts at "PART_".
	 */
	private static final String BACKUP_DIR = "/data/data/com.sec.android.sCloudBackupProvider/files";
	/**
	 * Query parameter name, appended once per recipient by getOrCreateThreadId.
	 */
	private static final String RECIPIENT = "recipient";

	final int QUERY_PHONE_TABLES_INCREMENT_TOKEN = 80;
	final int QUERY_BCKUP_TABLES_TOKEN = 81;

	/**
	 * Columns read from a phone message's address rows during backup; the same four are written
	 * into the backup addr table.
	 */
	public static final String[] m_address_projection = { "msg_id", "address", "type", "charset" };

	/**
	 * Part columns read by queryMMSPartsDB. The first entry, "mid", is also the sort column there,
	 * so parts come grouped by message.
	 */
	public static final String[] m_part_projection = { "mid", "seq", "ct", "name", "chset", "cid", "cl", "_data",
			"text", "_id" };
	/**
	 * Pending-message columns read by backupPendingMessages. msg_id links each row to a message id
	 * on the phone.
	 */
	public static final String[] m_pending_projection = { "proto_type", "msg_id", "msg_type", "err_code", "err_type",
			"retry_index", "last_try", "due_time", };

	public BackupModel(Context context) {
		super(context);
	}
	
	@Override
	protected Uri getContentUri() {
		return BackupContract.CONTENT_URI;
	}

	@Override
	protected Uri getContentUriSource() {
		return BackupContract.SOURCE_MMS_CONTENT_URI;
	}

	@Override
	protected String[] getSourceProjection() {
		// Message columns read from the phone. insertIntoBackupDB and restoreBackedDataToPhone
		// copy these same names column by column, so adding a column means touching all three
		// places.
		return new String[] { "_id", "date", "msg_box", "read", "m_id", "sub", "ct_t", "ct_l", "exp", "m_cls", "m_type",
				"v", "m_size", "pri", "rr", "tr_id", "d_rpt", "locked", "reserved", "date_sent", "sub_cs", "rpt_a",
				"resp_st", "st", "retr_st", "retr_txt", "retr_txt_cs", "read_status", "ct_cls", "d_tm", "resp_txt",
				"seen" };
	}

	@Override
	protected String[] getIncrementProjection() {
		// Only id and date, which are the two phone columns that createSourceRecordList compares.
		return new String[] { "_id", "date" };
	}

	@Override
	protected String getIdColumnName() {
		return "_id";
	}
	
	@Override
	protected Uri getPhoneTableContentUri() {
		return BackupContract.TARGET_MMS_URI;
	}
	
	@Override
	protected boolean restoreBackedDataToPhone(Cursor backupDB) {
		ContentResolver CR = mContext.getContentResolver();
		ContentValues CV = new ContentValues();
		// LinkedHashSet keeps address order and drops duplicates before the set is turned into
		// thread-id query parameters.
		LinkedHashSet<String> recipientsList = new LinkedHashSet<String>();
		ContentValues pendingValues = new ContentValues();
		// Address column indices are resolved from the first non-null address cursor and reused
		// for later messages, since every address cursor comes from the same URI.
		int addressIndex = -1;
		int typeIndex = -1;
		int charsetIndex = -1;
		try {
			// Last percentage sent to onProgress, so the same value is not reported twice.
			int last_update = 0;
			int count = backupDB.getCount();
			// An empty cursor reports SUCCESS and returns early. The finally block still deletes
			// the backup rows and closes the cursor.
			if (count == 0) {
				mStatusListener.onStop(BackupConstants.Type.RESTORE, BackupConstants.STATUS.SUCCESS);
				backupDB.close();
				return false;
			}

			backupDB.moveToFirst();
			// source_id holds the message's phone id at backup time. Its addr, part and pending
			// rows in the backup provider are keyed by that old id.
			int idIndex = backupDB.getColumnIndex("source_id");
			int dateIndex = backupDB.getColumnIndex("date");
			int msgboxIndex = backupDB.getColumnIndex("msg_box");
			int readIndex = backupDB.getColumnIndex("read");
			int m_idIndex = backupDB.getColumnIndex("m_id");
			int subIndex = backupDB.getColumnIndex("sub");
			int ct_tIndex = backupDB.getColumnIndex("ct_t");
			int ct_lIndex = backupDB.getColumnIndex("ct_l");
			int expIndex = backupDB.getColumnIndex("exp");
			int m_clsIndex = backupDB.getColumnIndex("m_cls");
			int m_typeIndex = backupDB.getColumnIndex("m_type");
			int vIndex = backupDB.getColumnIndex("v");
			int priorityIndex = backupDB.getColumnIndex("pri");
			int m_sizeIndex = backupDB.getColumnIndex("m_size");
			int rrIndex = backupDB.getColumnIndex("rr");
			int tr_idIndex = backupDB.getColumnIndex("tr_id");
			int d_rptIndex = backupDB.getColumnIndex("d_rpt");
			int lockedIndex = backupDB.getColumnIndex("locked");
			int reservedIndex = backupDB.getColumnIndex("reserved");
			int date_sent_index = backupDB.getColumnIndex("date_sent");
			int subject_charset_index = backupDB.getColumnIndex("sub_cs");
			int report_a_index = backupDB.getColumnIndex("rpt_a");
			int response_status_index = backupDB.getColumnIndex("resp_st");
			int statusIndex = backupDB.getColumnIndex("st");
			int retrieve_status_index = backupDB.getColumnIndex("retr_st");
			int retrive_text_index = backupDB.getColumnIndex("retr_txt");
			int retrive_text_charset_index = backupDB.getColumnIndex("retr_txt_cs");
			int read_status_index = backupDB.getColumnIndex("read_status");
			int content_class_index = backupDB.getColumnIndex("ct_cls");
			int delivery_time_index = backupDB.getColumnIndex("d_tm");
			int response_text_index = backupDB.getColumnIndex("resp_txt");
			int seen_index = backupDB.getColumnIndex("seen");
			
			// An interrupt stops the loop between messages; a message already started is finished
			// first.
			while (!Thread.currentThread().isInterrupted() && backupDB.getPosition() < count) {
				long backedupMsgId = backupDB.getLong(idIndex);
				long msg_type = backupDB.getLong(m_typeIndex);
				boolean bIsMessageTypeSent = true;
				// Addresses are read from the backup provider by the old id in _id order. The
				// cursor is kept open and reused below to copy the addresses onto the new message.
				Cursor address = mContext.getContentResolver().query(BackupContract.SOURCE_ADDR_CONTENT_URI, null,
						"msg_id = ?", new String[] { Integer.toString((int) backedupMsgId) }, "_id ASC");
				if (address != null) {
					address.moveToFirst();
					int addressItmCnt = address.getCount();
					// Messages in box 1 are treated as received unless their type is 134 or 135
					if (backupDB.getInt(msgboxIndex) == 1) {
						bIsMessageTypeSent = false;
					}
					if(msg_type == 134L || msg_type == 135L) {
						bIsMessageTypeSent = true;
					}
					// Received messages take the address of type 137 for the thread, others all remaining addresses
					while (address.getPosition() < addressItmCnt) {
						if (address.getInt(address.getColumnIndex("type")) == 137 && !bIsMessageTypeSent) {
							recipientsList.add(address.getString(address.getColumnIndex("address")));
						} else if (address.getInt(address.getColumnIndex("type")) != 137 && bIsMessageTypeSent) {
							recipientsList.add(address.getString(address.getColumnIndex("address")));
						}
						address.moveToNext();
					}
				}
				

				// Cleared so that values from the previous message's pending entry cannot carry
				// over.
				pendingValues.clear();
				boolean bHasPending = hasPendingEntry(backedupMsgId, pendingValues);
				// The set is cleared right after use so the next message starts with no
				// recipients.
				long ThreadId = getOrCreateThreadId(mContext, recipientsList);
				recipientsList.clear();

					// The same ContentValues instance is reused for the message, the update,
					// addresses and parts, so it is cleared before each use.
					CV.clear();
					CV.put("thread_id", ThreadId);
					CV.put("date", backupDB.getLong(dateIndex));
					CV.put("msg_box", backupDB.getLong(msgboxIndex));
					CV.put("read", backupDB.getLong(readIndex));
					CV.put("m_id", backupDB.getString(m_idIndex));
					CV.put("sub", backupDB.getString(subIndex));
					CV.put("ct_t", backupDB.getString(ct_tIndex));
					CV.put("ct_l", backupDB.getString(ct_lIndex));
					CV.put("exp", backupDB.getLong(expIndex));
					CV.put("m_cls", backupDB.getString(m_clsIndex));
				// Pending messages are inserted with type 130 first; the real type is set after insertion
				if (bHasPending) {
					CV.put("m_type", 130);
				} else {
					CV.put("m_type", backupDB.getLong(m_typeIndex));
				}
					CV.put("v", backupDB.getLong(vIndex));
					CV.put("m_size", backupDB.getLong(m_sizeIndex));

					CV.put("reserved", backupDB.getLong(reservedIndex));
					// pri, rr and d_rpt are put only when non-zero, so a zero value leaves the
					// column out of the insert.
					long priority = backupDB.getLong(priorityIndex);
					if (priority != 0) {
						CV.put("pri", priority);
					}

					long rr = backupDB.getLong(rrIndex);
					if (rr != 0)
						CV.put("rr", rr);
					CV.put("tr_id", backupDB.getString(tr_idIndex));
					long d_rpt = backupDB.getLong(d_rptIndex);
					if (d_rpt != 0) {
						CV.put("d_rpt", d_rpt);
					}
					CV.put("locked", backupDB.getLong(lockedIndex));

					CV.put("date_sent", backupDB.getString(date_sent_index));
					CV.put("sub_cs", backupDB.getString(subject_charset_index));
					CV.put("rpt_a", backupDB.getString(report_a_index));
					CV.put("resp_st", backupDB.getString(response_status_index));
					CV.put("st", backupDB.getString(statusIndex));
					CV.put("retr_st", backupDB.getString(retrieve_status_index));
					CV.put("retr_txt", backupDB.getString(retrive_text_index));
					CV.put("retr_txt_cs", backupDB.getString(retrive_text_charset_index));
					CV.put("read_status", backupDB.getString(read_status_index));
					CV.put("ct_cls", backupDB.getString(content_class_index));
					CV.put("d_tm", backupDB.getString(delivery_time_index));
					CV.put("resp_txt", backupDB.getString(response_text_index));
					CV.put("seen", backupDB.getString(seen_index));

					// On a null insert result the restore stops. It reports FAILED and returns
					// false, and the finally block still clears the backup MMS rows.
					Uri msgUri = CR.insert(BackupContract.TARGET_MMS_URI, CV);
					if (msgUri == null) {
						LOG.e(TAG, "Failed to insert into mms table");
						mStatusListener.onStop(BackupConstants.Type.RESTORE, BackupConstants.STATUS.FAILED);
						return false;
					}

					// The phone id assigned to the restored message. The update, addresses and
					// parts below all refer to it instead of the old backed-up id.
					long msg_id = ContentUris.parseId(msgUri);
					CV.clear();
				
				// The pending table is updated where msg_id is the new id, using the values
				// hasPendingEntry read from the backup row.
				if (bHasPending) {
					CV.put("m_type", backupDB.getLong(m_typeIndex));
					CR.update(BackupContract.TARGET_MMS_URI, CV, "_id=" + msg_id, null);
				
					CR.update(BackupContract.PENDING_MSG_URI, pendingValues, "msg_id=" + msg_id, null);
					CV.clear();
				}
				
				// Example: with 8 messages, after the third row (position 2) the value is 3*100/8
				// = 37. Values 0 and 100 are never sent; completion is signalled by onStop after
				// the loop.
				int percentage = (backupDB.getPosition() + 1) * 100 / count;
				if (percentage != 0 && percentage != last_update && percentage != 100) {
					mStatusListener.onProgress(BackupConstants.Type.RESTORE, percentage);
					last_update = percentage;
				}
				// Addresses and parts are inserted through the per-message sub-URIs of the new id,
				// so the provider links them to it.
				Uri systemAddrUri = Uri.parse("content://mms/" + msg_id + "/addr");

				Uri systemPartUri = Uri.parse("content://mms/" + msg_id + "/part");
				// The cursor is rewound because the recipient loop above left it past the last
				// row.
				if (address != null) {
					address.moveToFirst();
					int addrItmCnt = address.getCount();
					if (addressIndex == -1) {
						addressIndex = address.getColumnIndex("address");
						typeIndex = address.getColumnIndex("type");
						charsetIndex = address.getColumnIndex("charset"); 
					}

					while (address.getPosition() < addrItmCnt) {
						CV.clear();
						CV.put("msg_id", msg_id);
						CV.put("address", address.getString(addressIndex));
						CV.put("type", address.getLong(typeIndex));
						CV.put("charset", address.getLong(charsetIndex));
						CR.insert(systemAddrUri, CV);
						address.moveToNext();
					}
					address.close();
				}

				// Parts are found in the backup provider by the old id through the mid column.
				Cursor parts = mContext.getContentResolver().query(BackupContract.SOURCE_PART_CONTENT_URI, null,
						"mid = ?", new String[] { Integer.toString((int) backedupMsgId) }, null);

				if (parts != null) {
					parts.moveToFirst();
					int partitemCount = parts.getCount();
					int seqIndex = parts.getColumnIndex("seq");
					int ctIndex = parts.getColumnIndex("ct");
					int nameIndex = parts.getColumnIndex("name");
					int chsetIndex = parts.getColumnIndex("chset");
					int cidIndex = parts.getColumnIndex("cid");
					int clIndex = parts.getColumnIndex("cl");
					int dataIndex = parts.getColumnIndex("_data");
					int textIndex = parts.getColumnIndex("text");

					while (parts.getPosition() < partitemCount) {
						CV.clear();
						CV.put("mid", msg_id);
						CV.put("seq", parts.getString(seqIndex));
						CV.put("ct", parts.getString(ctIndex));
						CV.put("name", parts.getString(nameIndex));
						CV.put("chset", parts.getInt(chsetIndex));
						CV.put("cid", parts.getString(cidIndex));
						CV.put("cl", parts.getString(clIndex));
						String data = parts.getString(dataIndex);
						CV.put("_data", data);
						CV.put("text", parts.getString(textIndex));
						Uri partUri = CR.insert(systemPartUri, CV);
						// Only parts with a _data path have file content to copy. If the part
						// insert returned null, ContentUris.parseId throws and the outer catch
						// reports FAILED.
						if (data != null) {
							int partId = (int) ContentUris.parseId(partUri);
							// The new part id picks the phone part to write to. The old _data path
							// gives the file name inside BACKUP_DIR.
							restoreMmsAttachment(Integer.toString(partId), data);
						}
						parts.moveToNext();
					}
					parts.close();
				}
				backupDB.moveToNext();
			}
			if (Thread.currentThread().isInterrupted()) {
				// Stopped by stopRestore, which has already reported FAILED.
				return false;
			}
			mStatusListener.onStop(BackupConstants.Type.RESTORE, BackupConstants.STATUS.SUCCESS);
		} catch (Exception e) {
			LOG.e(TAG, "RestoreBackedDataToPhone: Exception received: " + e.getMessage());
			mStatusListener.onStop(BackupConstants.Type.RESTORE, BackupConstants.STATUS.FAILED);
			return true;
		} finally {
			// This runs after success, early returns and exceptions alike, so the backup MMS rows
			// are gone after every restore attempt.
			removeRestoredDataFromBackupDB(mTransactionId);
			backupDB.close();
		}
		return true;
	}

	/**
	 * Reads the first backup pending row whose msg_id equals the old id and copies its fields into
	 * CV, which is owned by the caller. It returns false when the cursor is null or empty. msg_id
	 * is not copied, because the caller selects the row by the new id.
	 */
	private boolean hasPendingEntry(long backedupMsgId, ContentValues CV) {
		Cursor PendingMessages = mContext.getContentResolver().query(BackupContract.SOURCE_PENDING_CONTENT_URI, null,
				"msg_id = ?", new String[] { Integer.toString((int) backedupMsgId) }, null);

		if (PendingMessages != null) {
			if (PendingMessages.moveToNext()) {

				CV.put("msg_type", PendingMessages.getString(PendingMessages.getColumnIndex("msg_type")));
				CV.put("proto_type", PendingMessages.getInt(PendingMessages.getColumnIndex("proto_type")));
				CV.put("err_code", PendingMessages.getInt(PendingMessages.getColumnIndex("err_code")));
				CV.put("err_type", PendingMessages.getInt(PendingMessages.getColumnIndex("err_type")));
				CV.put("due_time", PendingMessages.getLong(PendingMessages.getColumnIndex("due_time")));
				CV.put("retry_index", PendingMessages.getInt(PendingMessages.getColumnIndex("retry_index")));
				CV.put("last_try", PendingMessages.getLong(PendingMessages.getColumnIndex("last_try")));
				PendingMessages.close();
				return true;

			}
			PendingMessages.close();
		}

		return false;
	}

	private void restoreMmsAttachment(String partId, String Data) {
		int index = Data.indexOf("PART_");
		if (index != -1) {
			String Filename = Data.substring(index);
			Uri partURI = Uri.parse("content://mms/part/" + partId);
			OutputStream os = null;
			ContentResolver contentResolver = mContext.getContentResolver();
			FileInputStream fis = null;
			File Dir = new File(BACKUP_DIR);
			if (!Dir.exists()) {
				Dir.mkdirs();
			}
			File file = new File(Dir.getAbsolutePath() + "/" + Filename);
			// A missing file only prints a stack trace. The output stream is still opened and
			// closed with nothing written.
			try {
				fis = new FileInputStream(file);
			} catch (FileNotFoundException e1) {
				e1.printStackTrace();
			}

			try {
				os = contentResolver.openOutputStream(partURI);

				byte[] buffer = new byte[256];
				if (fis != null) {
					// The file is copied in 256-byte chunks until read returns -1.
					for (int len = fis.read(buffer); len >= 0; len = fis.read(buffer)) {
						os.write(buffer, 0, len);
					}
				}

			} catch (IOException e) {
				LOG.e(TAG, "restoreMmsAttachment:Failed to load part data" + e.getMessage());
			} finally {
				// Both streams are closed separately, so a failure closing one still lets the
				// other close.
				if (os != null) {
					try {
						os.close();
					} catch (IOException e) {
						LOG.e(TAG, "restoreMmsAttachment:Failed to close stream");
					}
				}
				if (fis != null) {
					try {
						fis.close();
					} catch (IOException e) {
						LOG.e(TAG, "restoreMmsAttachment: Failed to close stream");
						e.printStackTrace();
					}
				}
			}
		}
	}
	
	/**
	 * Deletes through the "delete_all_mms" path of the backup URI, so every MMS row goes, not only
	 * those of one transaction. It returns true only when the deleted count equals mCount.
	 */
	@Override
	protected boolean removeRestoredDataFromBackupDB(int uRestoreID) {
		// Deletes all MMS rows from the backup DB
		final Uri deleteAllMmsUri = Uri.withAppendedPath(getContentUri(), "delete_all_mms");
		int deletedCount = mContext.getContentResolver().delete(deleteAllMmsUri, null, null);
		return deletedCount == mCount;
	}
	
	/**
	 * Builds the thread-id URI with one "recipient" parameter per address, in set order. It
	 * returns the _id from the first result row, or -1 when the cursor is null or empty. The
	 * cursor is closed in finally, also when a value is returned.
	 */
	public long getOrCreateThreadId(Context context, Set<String> recipients) {
		String[] ID_PROJECTION = {"_id"};
		Uri.Builder uriBuilder = BackupContract.THREAD_ID_URI.buildUpon();

		for (String recipient : recipients) {
			uriBuilder.appendQueryParameter(RECIPIENT, recipient);
		}

		Uri uri = uriBuilder.build();
		Cursor cursor = context.getContentResolver().query(uri, ID_PROJECTION, null, null, null);
		if (cursor != null) {
			try {
				if (cursor.moveToFirst()) {
					return cursor.getLong(0);
				}
			} finally {
				cursor.close();
			}
		}

		return -1L;
	}
	
	@Override
	protected boolean setRestoreValues(ContentValues CV, Cursor backupDB, ContentResolver CR) {
		return true;
	}

	@Override
	protected ContentValues getBackupValue(Cursor phoneDb) {
		return null;
	}
	
	/**
	 * Runs the base deletion first, then removes the addr and pending rows (matched on msg_id) and
	 * the part rows (matched on mid) of the deleted ids, limited to transaction backupID. With an
	 * empty list only the base step runs, and its result is returned either way.
	 */
	@Override
	protected boolean updatedDeleteField(int backupID, List<Long> dltdRcrd) {
		boolean ret_val = super.updatedDeleteField(backupID, dltdRcrd);
		Uri BackupAddrUri = Uri.withAppendedPath(getContentUriSource(), "addr");
		// Parts are deleted through "delete_part", while addr and pending rows use the same paths
		// that the insert code writes to.
		Uri BackupPartUri = Uri.withAppendedPath(getContentUriSource(), "delete_part");
		Uri BackupPendingUri = Uri.withAppendedPath(getContentUriSource(), "pending");
		if (!dltdRcrd.isEmpty()) {
			StringBuilder where = new StringBuilder();
			where.append("msg_id").append(" IN (");
			BackupUtility.appendIds(where, dltdRcrd);
			where.append(")");
			where.append(" AND transaction_id = " + backupID);
			mContext.getContentResolver().delete(BackupAddrUri, where.toString(), null);
			mContext.getContentResolver().delete(BackupPendingUri, where.toString(), null);

			where.setLength(0);

			where.append("mid").append(" IN (");
			BackupUtility.appendIds(where, dltdRcrd);
			where.append(")");
			where.append(" AND transaction_id = " + backupID);
			mContext.getContentResolver().delete(BackupPartUri, where.toString(), null);
		}
		return ret_val;
	}
	
	@Override
	protected void createSourceRecordList(final SourceRecordList rcrdLst, final Cursor bkpDBcrsr, Cursor phnDBCrsr) {
	    bkpDBcrsr.moveToFirst();

	    int backup_id_index = bkpDBcrsr.getColumnIndex("source_id");
	    int phone_id_index = phnDBCrsr.getColumnIndex("_id");
	    int backup_date_index = bkpDBcrsr.getColumnIndex("date");
	    int phone_date_index = phnDBCrsr.getColumnIndex("date");

	    while(!bkpDBcrsr.isAfterLast()) {
	        if(phnDBCrsr != null && !phnDBCrsr.isAfterLast()) {
	            if(bkpDBcrsr.getInt(backup_id_index) == phnDBCrsr.getInt(phone_id_index)) {
	                // A matching id with a changed date is added as both a delete and a new
	                // record, so the message is removed from the backup and copied again.
	                if(bkpDBcrsr.getInt(backup_date_index) != phnDBCrsr.getInt(phone_date_index)) {
	                    rcrdLst.addDeleteRecord(bkpDBcrsr.getLong(backup_id_index));
	                    rcrdLst.addNewRecord(bkpDBcrsr.getLong(backup_id_index));
	                }
	                phnDBCrsr.moveToNext();
	            } else {
	                if(bkpDBcrsr.getInt(backup_id_index) < phnDBCrsr.getInt(phone_id_index)) {
	                    // A backup id below the current phone id no longer exists on the phone.
	                    rcrdLst.addDeleteRecord(bkpDBcrsr.getLong(backup_id_index));
	                } else {
	                    // A phone id below the backup id is new; the backup id is compared again.
	                    rcrdLst.addNewRecord(phnDBCrsr.getLong(phone_id_index));
	                    phnDBCrsr.moveToNext();
	                    continue;
	                }
	            }
	        } else {
	            // Backup rows left after the phone rows run out are deletions.
	            rcrdLst.addDeleteRecord(bkpDBcrsr.getLong(backup_id_index));
	        }
	        bkpDBcrsr.moveToNext();
	    }
	    
	    // Phone rows left after the backup rows run out are all new.
	    while(!phnDBCrsr.isAfterLast()) {
	        rcrdLst.addNewRecord(phnDBCrsr.getLong(phone_id_index));
	        phnDBCrsr.moveToNext();
	    }
	}
	
	/**
	 * Returns null when the id list is null or empty. Otherwise it returns the phone parts of
	 * those messages, sorted by mid.
	 */
	private Cursor queryMMSPartsDB(final Context pCntxt, final List<Long> rcrdList){
		Cursor cursor = null;
		
		if(rcrdList != null && !rcrdList.isEmpty()) {
			StringBuilder whereStr = new StringBuilder();
			whereStr.append("mid").append(" IN (");
			BackupUtility.appendIds(whereStr, rcrdList);
			whereStr.append(")");
			cursor = pCntxt.getContentResolver().query(Uri.parse("content://mms/part"),
					m_part_projection, whereStr.toString(), null,  m_part_projection[0] + " ASC");
		}
		return cursor;
	}
	
	
	@Override
	protected void insertIntoBackupDB(Cursor mmsCursor, List<Long> instdRcrd) {
		int source_idIndex;
		int dateIndex;
		int msgboxIndex;
		int readIndex;
		int m_idIndex;
		int subIndex;
		int ct_tIndex;
		int ct_lIndex;
		int expIndex;
		int m_clsIndex;
		int m_typeIndex;
		int vIndex;
		int priorityIndex;
		int m_sizeIndex;
		int rrIndex;
		int tr_idIndex;
		int d_rptIndex;
		int lockedIndex;
		int reservedIndex;
		int date_sent_index;
		int subject_charset_index;
		int report_a_index;
		int response_status_index;
		int statusIndex;
		int retrieve_status_index;
		int retrive_text_index;
		int retrive_text_charset_index;
		int read_status_index;
		int content_class_index;
		int delivery_time_index;
		int response_text_index;
		int seen_index;
		
		long source_id;
		int last_update = 0;
		int count;

		Uri sourceUri = getContentUriSource();
		ContentResolver CR = mContext.getContentResolver();
		ContentValues CV = new ContentValues();
		Uri partUri;
		Uri addrUri;
		
		// A null part cursor, as when instdRcrd is empty, skips the backup and reports SUCCESS.
		Cursor partCursor = queryMMSPartsDB(mContext, instdRcrd);
		if(mmsCursor != null && partCursor != null) {
			count = partCursor.getCount();
			partCursor.moveToFirst();
			int seqIndex = partCursor.getColumnIndex("seq");
			int ctIndex = partCursor.getColumnIndex("ct");
			int nameIndex = partCursor.getColumnIndex("name");
			int chsetIndex = partCursor.getColumnIndex("chset");
			int cidIndex = partCursor.getColumnIndex("cid");
			int clIndex = partCursor.getColumnIndex("cl");
			int dataIndex = partCursor.getColumnIndex("_data");
			int textIndex = partCursor.getColumnIndex("text");
			int idIndex = partCursor.getColumnIndex("_id");
			int msg_id_Index = partCursor.getColumnIndex("mid");
			int percentage;
			while (partCursor.getPosition() < count) {
				long partId = partCursor.getLong(idIndex);
				// Every key is put on each pass, so reusing CV without clearing leaves no stale
				// values between part rows.
				CV.put("transaction_id", mTransactionId);
				CV.put("mid", partCursor.getLong(msg_id_Index));
				CV.put("seq", partCursor.getLong(seqIndex));
				CV.put("ct", partCursor.getString(ctIndex));
				CV.put("name", partCursor.getString(nameIndex));
				CV.put("chset", partCursor.getLong(chsetIndex));
				CV.put("cid", partCursor.getString(cidIndex));
				CV.put("cl", partCursor.getString(clIndex));
				String data = partCursor.getString(dataIndex);
				CV.put("_data", data);
				CV.put("text", partCursor.getString(textIndex));
				partUri = Uri.withAppendedPath(sourceUri, "part");
				CR.insert(partUri, CV);
				if (data != null) {
					// The attachment file is saved under the phone part id while that part still
					// exists, before the message rows are copied.
					getMmsAttachment(partId, data);
				}
				partCursor.moveToNext();
				percentage = ((partCursor.getPosition() + 1) * 100 / count);

				if (percentage != 0 && percentage != last_update && percentage != 100) {
					// Halved so part copying stays below the messages' range of percentage / 2 +
					// 50.
					mStatusListener.onProgress(BackupConstants.Type.BACKUP, percentage / 2);
					last_update = percentage;
				}
			}
			partCursor.close();
			CV.clear();

			// Pending rows are copied after parts and before the message rows.
			backupPendingMessages(instdRcrd);
			last_update = 0;
			try {
				count = mmsCursor.getCount();
				if (count == 0) {
					mStatusListener.onStop(BackupConstants.Type.BACKUP, BackupConstants.STATUS.SUCCESS);
					mmsCursor.close();
					partCursor.close();
				} else {

					mmsCursor.moveToFirst();
					source_idIndex = mmsCursor.getColumnIndex("_id");
					dateIndex = mmsCursor.getColumnIndex("date");
					msgboxIndex = mmsCursor.getColumnIndex("msg_box");
					readIndex = mmsCursor.getColumnIndex("read");
					m_idIndex = mmsCursor.getColumnIndex("m_id");
					subIndex = mmsCursor.getColumnIndex("sub");
					ct_tIndex = mmsCursor.getColumnIndex("ct_t");
					ct_lIndex = mmsCursor.getColumnIndex("ct_l");
					expIndex = mmsCursor.getColumnIndex("exp");
					m_clsIndex = mmsCursor.getColumnIndex("m_cls");
					m_typeIndex = mmsCursor.getColumnIndex("m_type");
					vIndex = mmsCursor.getColumnIndex("v");
					priorityIndex = mmsCursor.getColumnIndex("pri");
					m_sizeIndex = mmsCursor.getColumnIndex("m_size");
					rrIndex = mmsCursor.getColumnIndex("rr");
					tr_idIndex = mmsCursor.getColumnIndex("tr_id");
					d_rptIndex = mmsCursor.getColumnIndex("d_rpt");

					lockedIndex = mmsCursor.getColumnIndex("locked");
					reservedIndex = mmsCursor.getColumnIndex("reserved");
					date_sent_index = mmsCursor.getColumnIndex("date_sent");
					subject_charset_index = mmsCursor.getColumnIndex("sub_cs");
					report_a_index = mmsCursor.getColumnIndex("rpt_a");
					response_status_index = mmsCursor.getColumnIndex("resp_st");
					statusIndex = mmsCursor.getColumnIndex("st");
					retrieve_status_index = mmsCursor.getColumnIndex("retr_st");
					retrive_text_index = mmsCursor.getColumnIndex("retr_txt");
					retrive_text_charset_index = mmsCursor.getColumnIndex("retr_txt_cs");
					read_status_index = mmsCursor.getColumnIndex("read_status");
					content_class_index = mmsCursor.getColumnIndex("ct_cls");
					delivery_time_index = mmsCursor.getColumnIndex("d_tm");
					response_text_index = mmsCursor.getColumnIndex("resp_txt");
					seen_index = mmsCursor.getColumnIndex("seen");
					
					// Each backup message row keeps the phone _id as source_id, which restore
					// later uses to find its addr, part and pending rows. Each row is also marked
					// dirty and backuped.
					while (mmsCursor.getPosition() < count) {
						source_id = mmsCursor.getLong(source_idIndex);
						
						CV.put("transaction_id", mTransactionId);
						CV.put("source_id", source_id);
						CV.put("date", mmsCursor.getLong(dateIndex));
						CV.put("msg_box", mmsCursor.getLong(msgboxIndex));
						CV.put("read", mmsCursor.getLong(readIndex));
						CV.put("m_id", mmsCursor.getString(m_idIndex));
						CV.put("sub", mmsCursor.getString(subIndex));
						CV.put("ct_t", mmsCursor.getString(ct_tIndex));
						CV.put("ct_l", mmsCursor.getString(ct_lIndex));
						CV.put("exp", mmsCursor.getLong(expIndex));
						CV.put("m_cls", mmsCursor.getString(m_clsIndex));
						CV.put("m_type", mmsCursor.getLong(m_typeIndex));
						CV.put("v", mmsCursor.getLong(vIndex));
						CV.put("m_size", mmsCursor.getLong(m_sizeIndex));
						CV.put("pri", mmsCursor.getInt(priorityIndex));
						CV.put("rr", mmsCursor.getLong(rrIndex));
						CV.put("tr_id", mmsCursor.getString(tr_idIndex));
						CV.put("d_rpt", mmsCursor.getInt(d_rptIndex));
						CV.put("locked", mmsCursor.getLong(lockedIndex));
						CV.put("reserved", mmsCursor.getLong(reservedIndex));
						CV.put("dirty", 1);
						CV.put("backuped", 1);

						CV.put("date_sent", mmsCursor.getString(date_sent_index));
						CV.put("sub_cs", mmsCursor.getString(subject_charset_index));
						CV.put("rpt_a", mmsCursor.getString(report_a_index));
						CV.put("resp_st", mmsCursor.getString(response_status_index));
						CV.put("st", mmsCursor.getString(statusIndex));
						CV.put("retr_st", mmsCursor.getString(retrieve_status_index));
						CV.put("retr_txt", mmsCursor.getString(retrive_text_index));
						CV.put("retr_txt_cs", mmsCursor.getString(retrive_text_charset_index));
						CV.put("read_status", mmsCursor.getString(read_status_index));
						CV.put("ct_cls", mmsCursor.getString(content_class_index));
						CV.put("d_tm", mmsCursor.getString(delivery_time_index));
						CV.put("resp_txt", mmsCursor.getString(response_text_index));
						CV.put("seen", mmsCursor.getString(seen_index));
						CR.insert(sourceUri, CV);
						CV.clear();

						// Example: with 10 messages at position 3 this gives 40, reported as 40 /
						// 2 + 50 = 70.
						percentage = ((mmsCursor.getPosition() + 1) * 100 / count);

						if (percentage != 0 && percentage != last_update && percentage != 100) {
							mStatusListener.onProgress(BackupConstants.Type.BACKUP, percentage / 2 + 50);
							last_update = percentage;
						}
						// Addresses are read from the phone per message and stored with their
						// original msg_id, the same value as source_id.
						Uri uriAddr = Uri.parse("content://mms/" + source_id + "/addr");
						Cursor address = mContext.getContentResolver().query(uriAddr,
								m_address_projection , null, null, "_id ASC");
						if (address != null) {
							int addrCount = address.getCount();
							address.moveToFirst();
							int msg_idIndex = address.getColumnIndex("msg_id");
							int addressIndex = address.getColumnIndex("address");
							int typeIndex = address.getColumnIndex("type");
							int charsetIndex = address.getColumnIndex("charset");
							while (address.getPosition() < addrCount) {
								CV.put("transaction_id", mTransactionId);
								CV.put("msg_id", address.getLong(msg_idIndex));
								CV.put("address", address.getString(addressIndex));
								CV.put("type", address.getLong(typeIndex));
								CV.put("charset", address.getLong(charsetIndex));

								addrUri = Uri.withAppendedPath(sourceUri, "addr");
								CR.insert(addrUri, CV);
								CV.clear();
								address.moveToNext();
							}
							address.close();
						}
						mmsCursor.moveToNext();

					}
					mmsCursor.close();
					mStatusListener.onStop(BackupConstants.Type.BACKUP, BackupConstants.STATUS.SUCCESS);
				}
			} catch (Exception e) {
				LOG.e(TAG, "insertIntoBackupDB: Exception received" + e.getMessage());
				mStatusListener.onStop(BackupConstants.Type.BACKUP, BackupConstants.STATUS.FAILED);
			}
		} else {
			mStatusListener.onStop(BackupConstants.Type.BACKUP, BackupConstants.STATUS.SUCCESS);
			LOG.e(TAG, "MMS and Part cursor is null");
		}
	}
	
	/**
	 * Copies the phone pending rows of the inserted ids into the backup pending table, tagged with
	 * the transaction and backuped = 1. msg_id keeps the phone id so hasPendingEntry can find the
	 * row by source_id on restore. Null or empty input does nothing.
	 */
	private void backupPendingMessages(final List<Long> instdRcrd){
		ContentValues CV;
		if(instdRcrd != null && !instdRcrd.isEmpty()) {
			StringBuilder whereStr = new StringBuilder();
			CV = new ContentValues();
			whereStr.append("msg_id").append(" IN (");
			BackupUtility.appendIds(whereStr, instdRcrd);
			whereStr.append(")");
			Cursor PendingMessages= mContext.getContentResolver().query(BackupContract.PENDING_MSG_URI, 
							m_pending_projection, whereStr.toString(), null, null);
			if (PendingMessages != null) {
				while (PendingMessages.moveToNext()) {
					CV.clear();
					CV.put("transaction_id", mTransactionId);
					CV.put("proto_type", PendingMessages.getInt(PendingMessages.getColumnIndex("proto_type")));
					CV.put("msg_type", PendingMessages.getInt(PendingMessages.getColumnIndex("msg_type")));
					CV.put("msg_id", PendingMessages.getInt(PendingMessages.getColumnIndex("msg_id")));
					CV.put("err_code", PendingMessages.getInt(PendingMessages.getColumnIndex("err_code")));
					CV.put("err_type", PendingMessages.getInt(PendingMessages.getColumnIndex("err_type")));
					CV.put("retry_index", PendingMessages.getInt(PendingMessages.getColumnIndex("retry_index")));
					CV.put("last_try", PendingMessages.getLong(PendingMessages.getColumnIndex("last_try")));
					CV.put("due_time", PendingMessages.getLong(PendingMessages.getColumnIndex("due_time")));
					CV.put("backuped", 1);
					mContext.getContentResolver().insert(BackupContract.SOURCE_PENDING_CONTENT_URI, CV);
				}
				PendingMessages.close();
			}
		}

	}
	private void getMmsAttachment(long partId, String Data) {
		int index = Data.indexOf("PART_");
		if (index != -1) {
			String Filename = Data.substring(index);
			Uri partURI = Uri.parse("content://mms/part/" + partId);
			InputStream is = null;
			ContentResolver contentResolver = mContext.getContentResolver();
			FileOutputStream fos = null;

			File Dir = new File(BACKUP_DIR);
			if (!Dir.exists()) {
				Dir.mkdirs();
			}
			File file = new File(Dir.getAbsolutePath() + "/" + Filename);
			try {
				fos = new FileOutputStream(file);
			} catch (FileNotFoundException e1) {
				LOG.e(TAG, "GetMmsAttachment: Failed to create O-p stream" + e1.getMessage());
				e1.printStackTrace();
			}
			try {
				is = contentResolver.openInputStream(partURI);
				byte[] buffer = new byte[256];

				int len = is.read(buffer);
				if (fos != null) {
					for (; len >= 0; len = is.read(buffer)) {
						fos.write(buffer, 0, len);
					}
				}
			} catch (IOException e) {
				LOG.e(TAG, "GetMmsAttachment: Failed to open i/p stream or read" + e.getMessage());
			} finally {
				if (is != null) {
					try {
						is.close();
					} catch (IOException e) {
						LOG.e(TAG, "GetMmsAttachment: Failed to close stream(s)");
					}
				}
				if (fos != null) {
					try {
						fos.close();
					} catch (IOException e) {
						LOG.e(TAG, "GetMmsAttachment: Failed to close stream(s)");
						e.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * The two backup columns createSourceRecordList reads: the phone id as stored, and the date.
	 */
	@Override
	protected String[] getBackupProjectionColumn() {
		return new String[] { "source_id", "date" };
	}

	@Override
	protected String getTag() {
		return TAG;
	}

	@Override
	protected String getOrderByColumnName() {
		return "date";
	}
}
