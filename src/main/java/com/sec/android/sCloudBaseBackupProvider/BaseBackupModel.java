/*
 * Abstract engine for incremental backup and restore between a phone content table and a backup
 * source table; subclasses supply URIs, projections, column names and row conversion. startBackup
 * and startRestore record the listener and transaction id, replace the QueryHandler, set
 * mOperation and issue an asynchronous query. onQueryComplete stores the cursor and, when it has
 * rows, starts a worker thread whose run dispatches on mOperation. Backup merges phone ids against
 * stored source_ids to mark deleted rows and bulk-insert new ones; restore inserts backuped = 0
 * rows into the phone table, then deletes them from the backup table.
 */
package com.sec.android.sCloudBaseBackupProvider;

import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.sec.android.sCloudBaseBackupProvider.BaseBackupContract.SourceColumns;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseBackupModel extends  OemApp {

	/**
	 * Tokens passed to startQuery; onQueryComplete switches on them to tell a backup delta result
	 * from a restore result.
	 */
	final int QUERY_PHONE_TABLES_INCREMENT_TOKEN = 40;
	final int QUERY_BCKUP_TABLES_TOKEN = 41;

	QueryHandler mQueryHandler;

	/**
	 * Selects what the worker's run does, and is the kind reported to the listener when a query
	 * returns a null cursor.
	 */
	protected int mOperation;
	/**
	 * Cursors handed from onQueryComplete to the worker thread, where the backup and restore paths
	 * close them.
	 */
	private Cursor mPhoneCursor;
	private Cursor mBackupCursor;
	/**
	 * Row count of the last query result; removeRestoredDataFromBackupDB compares its delete count
	 * against it.
	 */
	protected int mCount;

	public BaseBackupModel(Context uContext) {
		super(uContext);
	}

	abstract protected Uri getContentUri();
	abstract protected String[] getIncrementProjection();
	abstract protected String[] getSourceProjection();
	abstract protected Uri getPhoneTableContentUri();
	abstract protected String getTag();
	abstract protected String[] getBackupProjectionColumn();
	abstract protected ContentValues getBackupValue(Cursor backupCrsr);
	abstract protected boolean setRestoreValues(ContentValues CV,
			Cursor backupCrsr, ContentResolver CR);
	abstract protected Uri getContentUriSource();
	abstract protected String getIdColumnName();
	abstract protected String getOrderByColumnName();

	/**
	 * Both derived paths append a segment to the subclass URI, so they follow any change to
	 * getContentUri.
	 */
	protected Uri getContentUriBackup() {
		return Uri.withAppendedPath(getContentUri(), "backup");
	}
	protected Uri getContentUriBackupProg() {
		return Uri.withAppendedPath(getContentUri(), "backup_prog");
	}

	/**
	 * start backup
	 */
	@Override
	public void startBackup(int transaction_id, StatusListener uStatusListener) {

		mStatusListener = uStatusListener;
		mTransactionId = transaction_id;
		/**
		 * Calling mQueryHandler.cancel to cancel the previous instance of
		 * asynchronous operation.
		 */
		if (mQueryHandler != null) {
			// Removes a pending backup query of the old handler, if it has not run yet, before the
			// handler is replaced.
			mQueryHandler.cancelOperation(QUERY_PHONE_TABLES_INCREMENT_TOKEN);
		}
		mQueryHandler = new QueryHandler(mContext);
		// Set before the query so the worker's run takes the backup path.
		mOperation = BaseBackupConstants.Type.BACKUP;

        LOG.i(getTag(), "startBackup: Start Incremental BAckup");
		// Get APP data delta
		String[] projection = getIncrementProjection();
        // createSourceRecordList walks this cursor in ascending order, so the first projection
        // column must sort the same way as the id column.
        mQueryHandler.startQuery(QUERY_PHONE_TABLES_INCREMENT_TOKEN, null,
                getPhoneTableContentUri(), projection, getWhere(), null, projection[0]+ " ASC");
	}

	/**
	 * No selection by default, so every phone row is read; subclasses may narrow it.
	 */
	protected String getWhere() {
		return null;
	}

	@Override
	public void startRestore(int transaction_id, StatusListener uStatusListener) {
		mStatusListener = uStatusListener;
		mTransactionId = transaction_id;
		if (mQueryHandler != null) {
			mQueryHandler.cancelOperation(QUERY_BCKUP_TABLES_TOKEN);
		}
		mQueryHandler = new QueryHandler(mContext);
		mOperation = BaseBackupConstants.Type.RESTORE;
		// Restore reads only rows with backuped = 0, the same rows removeRestoredDataFromBackupDB
		// deletes afterwards.
		mQueryHandler.startQuery(QUERY_BCKUP_TABLES_TOKEN, null,
				getContentUriSource(),
				null,
				"backuped = 0 ",
				null,
				getOrderByColumnName() + " ASC");
	}

	public void stopRestore(StatusListener uStatusListener) {
		if (mQueryHandler != null) {
			LOG.i(getTag(), "stopRestore().... call mQueryHandler.cancel... ");
			// Passes Type.RESTORE as the kind to cancel; calcelOperation ignores any other value.
			mQueryHandler.calcelOperation(BaseBackupConstants.Type.RESTORE);
		}
		deletePhoneDB();
	}

	private void deletePhoneDB(){
        Uri del_phone_uri = getPhoneTableContentUri();
        Cursor CR = mContext.getContentResolver().query( del_phone_uri, null, null, null, null ) ;
        // An empty phone table is only logged; deletion runs when rows exist or when the query
        // returned null.
        if( CR != null && !CR.moveToFirst() ) {
            LOG.f(getTag(), "Error, No Items to delete in the Phone DB : " + getPhoneTableContentUri().getAuthority() );
            CR.close();
        } else {
            Uri thread_uri = getPhoneTableContentUri();
            // The system settings URI is never deleted from, so for it this method removes
            // nothing.
            if (!thread_uri.toString().equals("content://settings/system")) {
                mContext.getContentResolver().delete(thread_uri, null, null);
            }
            if( CR != null )
               CR.close();
        }
	}

	/**
	 * Runs on the worker thread; onStart is sent after the id lists are built and before any
	 * write.
	 */
	protected void updateBackupDB(Cursor phnDBCrsr) {
		SourceRecordList recordList = getSourceRecordToUpdateBackupDB(
				this.mTransactionId, phnDBCrsr);

		mStatusListener.onStart( this.mTransactionId, BaseBackupConstants.Type.BACKUP) ;

		boolean isMarkDeleted = updatedDeleteField(this.mTransactionId,
				recordList.getDeleteList());

		// A mismatch in marked rows is logged but does not stop the backup.
		if (!isMarkDeleted) {
			LOG.e( getTag(),
					"updateBackupDB: All Records are not marked as deleted");
		}

		// queryTargetDB returns null for an empty new list, and insertIntoBackupDB then reports
		// SUCCESS without writing.
		Cursor dBCursor = queryTargetDB(this.mTransactionId, recordList.getNewList());

		insertIntoBackupDB(dBCursor, recordList.getNewList());
	}

	private Cursor queryTargetDB( int backupID, List<Long> rcrdList ) {

		Cursor dBCursor = null ;
		if (rcrdList != null && !rcrdList.isEmpty()) {

			StringBuilder whereStr = new StringBuilder();
			// Builds for example "idcol IN (3,5)" from ids 3 and 5, using the subclass id column
			// name.
			whereStr.append(getIdColumnName()).append(" IN (");

			BackupUtility.appendIds(whereStr, rcrdList );

			whereStr.append(")");
			String[] projection = getSourceProjection() ;
			dBCursor = this.mContext.getContentResolver().query(
					getPhoneTableContentUri(),
					projection,
					whereStr.toString(),
					null,
					projection[0] + " ASC ");
		}

		return dBCursor;
	}

	protected void insertIntoBackupDB( Cursor phnDBCrsr,
			List<Long> newRecordList ) {

        // Values are collected in an array and written by one bulkInsert after the loop, so an
        // exception during conversion writes no rows.
        if (phnDBCrsr != null && phnDBCrsr.getCount() != 0) {
            int last_update = 0;
            int count = phnDBCrsr.getCount();
            ContentResolver CR = mContext.getContentResolver();
            ContentValues[] CV = new ContentValues[count];

            phnDBCrsr.moveToFirst();
            try {
                for (int i = 0; i < count; i++) {
                    CV[i] = getBackupValue(phnDBCrsr);
                    // Each new row gets this transaction, dirty and backuped = 1, and keeps the
                    // phone id as source_id, which the next merge compares against; backuped = 1
                    // keeps it out of the restore query.
                    CV[i].put( SourceColumns.TRANSACTION_ID, this.mTransactionId);
                    CV[i].put( SourceColumns.DIRTY, 1);
                    CV[i].put( SourceColumns.BACKUP, 1);
                    CV[i].put( SourceColumns.SOURCE_ID,
                    	phnDBCrsr.getLong(phnDBCrsr.getColumnIndex(getIdColumnName())));

                    // Backup progress is scaled to 0..69; 10 rows give 0, 7, 14 up to 63, with 0
                    // not reported and each value sent once.
                    int percentage = ((phnDBCrsr.getPosition()) * 70) / count;
                    if (percentage != 0 && last_update != percentage
                            && percentage != 100) {
                        mStatusListener.onProgress(BaseBackupConstants.Type.BACKUP, percentage);
                        last_update = percentage;
                    }
                    phnDBCrsr.moveToNext();
                }
                phnDBCrsr.close();
                CR.bulkInsert(getContentUriSource(), CV);
				mStatusListener.onStop( BaseBackupConstants.Type.BACKUP, BaseBackupConstants.STATUS.SUCCESS) ;
            } catch( Exception e ) {
                LOG.e( getTag(), "insertIntoBackupDB: Exception received" + e.getMessage() );
				phnDBCrsr.close() ;
				mStatusListener.onStop( BaseBackupConstants.Type.BACKUP, BaseBackupConstants.STATUS.FAILED ) ;
            }
        } else {
			// Nothing new to copy also counts as SUCCESS.
			mStatusListener.onStop( BaseBackupConstants.Type.BACKUP, BaseBackupConstants.STATUS.SUCCESS) ;
			LOG.i( getTag(), "insertIntoBackupDB: SMS DB Cursor is Null") ;
		}

    }

	/**
	 * Reads stored source rows of the transaction sorted by source_id; with none stored every
	 * phone row is new, otherwise the two sorted lists are merged. The phone cursor is closed on
	 * both paths.
	 */
	private SourceRecordList getSourceRecordToUpdateBackupDB( int mActivityId,
			Cursor phnDBCrsr ) {

		SourceRecordList rcrdLst = new SourceRecordList();
		// The do-while below reads a row before checking, which holds because onQueryComplete
		// starts the worker only for a nonzero count.
		phnDBCrsr.moveToFirst();

		Cursor bkpDBcrsr = this.mContext
				.getContentResolver()
				.query(getContentUriSource(),
						getBackupProjectionColumn(),
						"transaction_id = ? ",
						new String[] { Integer.toString( mActivityId )},
						SourceColumns.SOURCE_ID + " ASC");

		if (bkpDBcrsr == null || bkpDBcrsr.getCount() == 0) {
			int idColumnIndex = phnDBCrsr.getColumnIndex("_id");
			do {
				rcrdLst.addNewRecord(phnDBCrsr.getLong(idColumnIndex));
			} while (phnDBCrsr.moveToNext());
			phnDBCrsr.close();
			if( bkpDBcrsr != null ) {
				bkpDBcrsr.close() ;
			}
		} else {
				createSourceRecordList(rcrdLst, bkpDBcrsr, phnDBCrsr);
				phnDBCrsr.close();
				bkpDBcrsr.close();
		}

		return rcrdLst;
	}

    /**
     * Ascending merge of backup source_ids against phone ids. A backup id missing from the phone
     * is marked deleted, and a phone id missing from the backup is new. For example
     * backup 1,2,4 against phone 1,3,4,5 marks 2 deleted and 3 and 5 new.
     */
    protected void createSourceRecordList(SourceRecordList rcrdLst,
            Cursor bkpDBcrsr, Cursor phnDBCrsr) {

        bkpDBcrsr.moveToFirst();
        int backup_id_index = bkpDBcrsr.getColumnIndex(SourceColumns.SOURCE_ID);
        int phone_id_index = phnDBCrsr.getColumnIndex(getIdColumnName());
        while (!bkpDBcrsr.isAfterLast()) {
			// Once the phone cursor is exhausted, each remaining backup id is deleted.
			if (phnDBCrsr == null || phnDBCrsr.isAfterLast()) {
				rcrdLst.addDeleteRecord(bkpDBcrsr.getLong(backup_id_index));
			} else {
				// Equal ids exist on both sides, so both cursors advance and nothing is recorded.
				if (bkpDBcrsr.getInt(backup_id_index) == phnDBCrsr.getInt(phone_id_index)) {
					phnDBCrsr.moveToNext();
				} else if (bkpDBcrsr.getInt(backup_id_index) < phnDBCrsr.getInt(phone_id_index)) {
					rcrdLst.addDeleteRecord(bkpDBcrsr.getLong(backup_id_index));
				} else {
					// A phone id below the backup id is new; the backup id is compared again.
					rcrdLst.addNewRecord(phnDBCrsr.getLong(phone_id_index));
					phnDBCrsr.moveToNext();
					continue;
				}
			}
			bkpDBcrsr.moveToNext();
        }
        // Phone ids left after the backup cursor ends are all new.
        while (!phnDBCrsr.isAfterLast()) {
            rcrdLst.addNewRecord(phnDBCrsr.getLong(phone_id_index));
            phnDBCrsr.moveToNext();
        }
    }

	/**
	 * Inserts each row the subclass accepts, stopping on an insert failure or an interrupt; the
	 * finally block runs on every exit, closing the cursor and deleting backuped = 0 rows even
	 * after a failure.
	 */
	protected boolean restoreBackedDataToPhone(Cursor bkp_DB_cursor) {
		ContentResolver CR = mContext.getContentResolver();
		boolean ret_val = true;
		ContentValues CV = new ContentValues();
		try {
			int last_update = 0;
			int count = bkp_DB_cursor.getCount();
			bkp_DB_cursor.moveToFirst();
			do {
				// A false from setRestoreValues skips the row without inserting it or reporting
				// progress.
				if (setRestoreValues(CV, bkp_DB_cursor, CR)) {
					if (CR.insert(getPhoneTableContentUri(), CV) == null) {
						LOG.e(getTag(), "Failed to insert into target table");
						mStatusListener.onStop( BaseBackupConstants.Type.RESTORE, BaseBackupConstants.STATUS.FAILED) ;
						bkp_DB_cursor.close();
						return false;
					}
					// CV is reused for every row, so it is cleared after an insert to drop the
					// previous row's columns.
					CV.clear();

					// Restore progress runs to 100; 4 rows give 25, 50, 75 and then 100, which is
					// not sent because onStop marks completion.
					int percentage = ((bkp_DB_cursor.getPosition() + 1) * 100) / count;
					if (percentage != 0 && last_update != percentage && percentage != 100) {
						mStatusListener.onProgress(BaseBackupConstants.Type.RESTORE, percentage);
						last_update = percentage;
					}
				}
			} while (!Thread.currentThread().isInterrupted() && bkp_DB_cursor.moveToNext());
			if (Thread.currentThread().isInterrupted()) {
				// Stopped by stopRestore, which has already reported FAILED.
				return false;
			}
			mStatusListener.onStop( BaseBackupConstants.Type.RESTORE, BaseBackupConstants.STATUS.SUCCESS) ;
		} catch (Exception e) {
			LOG.e(getTag(), "RestoreBackedDataToPhone: Exception received: " + e.getMessage());
			mStatusListener.onStop( BaseBackupConstants.Type.RESTORE, BaseBackupConstants.STATUS.FAILED) ;
			ret_val = false;
		} finally {
			bkp_DB_cursor.close();
			removeRestoredDataFromBackupDB(this.mTransactionId);
		}
		return ret_val;
	}

	/**
	 * uRestoreID does not enter the selection; all backuped = 0 rows are deleted, and false is
	 * returned when the count differs from mCount.
	 */
	protected boolean removeRestoredDataFromBackupDB(int uRestoreID) {
		boolean ret_val = true;
		int deleted_count = mContext.getContentResolver().delete(
				getContentUriSource(), "backuped = 0 ", null);
		if (deleted_count != mCount)
			ret_val = false;
		return ret_val;
	}

	/**
	 * Marks listed source ids of this transaction deleted and dirty; returns true for an empty
	 * list or when the update count equals the list size, so ids 2 and 6 with one match give
	 * false.
	 */
	protected boolean updatedDeleteField( int backupID, List<Long> dltdRcrd) {
		boolean ret_val = true;
		if (dltdRcrd != null && !dltdRcrd.isEmpty()) {
			StringBuilder whereStr = new StringBuilder();
			whereStr.append(SourceColumns.SOURCE_ID).append(" IN (");

			BackupUtility.appendIds(whereStr, dltdRcrd );

			whereStr.append(")");
			ContentValues values = new ContentValues();
			values.put( SourceColumns.DELETED, 1);
			values.put( SourceColumns.DIRTY, 1);

			int count = this.mContext.getContentResolver().update(
					getContentUriSource(),
					values,
					"transaction_id = " + backupID + " AND " + whereStr,
					null);
			if( count != dltdRcrd.size()) {
				ret_val = false;
			}
		} else {
			LOG.i(getTag(), "updatedDeleteField:Deleted Record list is empty");
		}
		return ret_val;
	}

	/**
	 * AsyncQueryHandler delivers onQueryComplete on the thread that created the handler, while the
	 * backup or restore work runs on a separate worker thread with this object as its Runnable.
	 */
	private final class QueryHandler extends AsyncQueryHandler implements Runnable {

		/**
		 * Started by onQueryComplete; calcelOperation interrupts and joins it.
		 */
		private Thread mWorkerThread = null;

		public QueryHandler(Context context) {
			super(context.getContentResolver());
		}

		@Override
		public void run() {
			if( mOperation == BaseBackupConstants.Type.BACKUP ){
				updateBackupDB(mPhoneCursor) ;
			}else if( mOperation == BaseBackupConstants.Type.RESTORE ){
				restoreBackedDataToPhone(mBackupCursor) ;
			}
		}

		public void calcelOperation( int nType ){
			if( nType == BaseBackupConstants.Type.RESTORE ){
				synchronized( this )  {
					if( mWorkerThread != null ){
						mWorkerThread.interrupt() ;
						// Waits for the row being written, so the phone table is deleted after it.
						try {
							mWorkerThread.join();
						} catch (InterruptedException e) {
							LOG.e(getTag(), "calcelOperation: interrupted while waiting");
						}
					}
					// FAILED is reported even when no worker was running, and an interrupted
					// worker returns without sending its own onStop.
					mStatusListener.onStop( BaseBackupConstants.Type.RESTORE , BaseBackupConstants.STATUS.FAILED ) ;
					mWorkerThread = null;
				}
			}
		}

		@Override
		protected void onQueryComplete(int token, Object cookie, Cursor cursor) {

			// A new worker is created for every non-null result but started only when the result
			// has rows.
			if ( cursor != null ) {
				mWorkerThread = new Thread(this) ;
				switch (token) {
				case QUERY_PHONE_TABLES_INCREMENT_TOKEN:
						try {
							mPhoneCursor = cursor ;
							mCount = mPhoneCursor.getCount() ;
							List<Long> dltdRcrd = new ArrayList<Long>() ;

							// An empty phone table marks every stored source row of this
							// transaction deleted and reports a completed backup without starting
							// the worker.
							if( mCount == 0 ){
								Cursor delCrsr = mContext.getContentResolver().query(getContentUriSource(),
										getBackupProjectionColumn(),
										"transaction_id = ? ",
										new String[] { Integer.toString( mTransactionId )},
										null);

								if( delCrsr != null ) {
									while (delCrsr.moveToNext()) {
										dltdRcrd.add(delCrsr.getLong(delCrsr.getColumnIndex(SourceColumns.SOURCE_ID)));
									}
									delCrsr.close() ;
								}

								updatedDeleteField( mTransactionId, dltdRcrd) ;
								mStatusListener.onStart( mTransactionId, BaseBackupConstants.Type.BACKUP) ;
								mStatusListener.onStop( BaseBackupConstants.Type.BACKUP, BaseBackupConstants.STATUS.SUCCESS) ;
								cursor.close() ;
							}else {
								mWorkerThread.start();
							}
						} catch( Exception e ){
							LOG.e( getTag(), "onQueryComplete: Exception received" + e.getMessage() );
							// On an exception the listener still receives a start before the
							// FAILED stop.
							mStatusListener.onStart( mTransactionId, BaseBackupConstants.Type.BACKUP) ;
							mStatusListener.onStop( BaseBackupConstants.Type.BACKUP, BaseBackupConstants.STATUS.FAILED) ;
						}
							break;
				case QUERY_BCKUP_TABLES_TOKEN:
					mBackupCursor = cursor;
					try {
						mCount = mBackupCursor.getCount();
                        LOG.d( getTag(), "Count of Backed up Records logs " + mCount );
						// For restore onStart is sent here, before the worker starts, while for
						// backup updateBackupDB sends it.
						mStatusListener.onStart( mTransactionId, BaseBackupConstants.Type.RESTORE) ;
						if (mCount == 0) {
							mStatusListener.onStop( BaseBackupConstants.Type.RESTORE, BaseBackupConstants.STATUS.SUCCESS) ;
							cursor.close();
						} else {
							mWorkerThread.start();
						}
					} catch ( Exception e ) {
						LOG.e( getTag(),"BackupPhoneDataToSelectedDest: Exception received" + e.getMessage() );
						mStatusListener.onStop( BaseBackupConstants.Type.RESTORE, BaseBackupConstants.STATUS.FAILED) ;
					}
					break;

				default:
					LOG.e(getTag(), "Async Query Handler: Unknow Token found");
					break;
				}
			} else {
				// A null cursor resets mCount and is reported as an immediate success for
				// whichever operation is current.
				mCount = 0 ;
				LOG.d( getTag(), "onQueryComplete: Cursor for token " + token + "is NULL" );
				mStatusListener.onStart( mTransactionId, mOperation ) ;
				mStatusListener.onStop( mOperation, BaseBackupConstants.STATUS.SUCCESS) ;
			}

		}
	}
}
