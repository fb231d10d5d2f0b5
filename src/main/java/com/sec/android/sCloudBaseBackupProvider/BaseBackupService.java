/*
 * Runs backup and restore jobs for one data source: onStartCommand reads the command extras, a
 * BaseBackupModel obtained lazily from the subclass does the work, and this service, as the
 * StatusListener, receives its start, progress and stop callbacks. A Progress object kept under
 * getSource() carries the transaction ID, percentage and status between those callbacks, and each
 * callback writes them through the content resolver into the progress table; onStop also stamps
 * status and date on the backup row and stops the service. startBackup or startRestore must store
 * that Progress before callbacks arrive, otherwise they are ignored.
 */
package com.sec.android.sCloudBaseBackupProvider;

import android.app.Service;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.IBinder;

import java.util.HashMap;

public abstract class BaseBackupService extends Service implements StatusListener {

    /**
     * Filled in on first use by whichever path needs it, so every method checks for null before
     * calling it.
     */
    BaseBackupModel mBackupModel = null;
    /**
     * Every put uses the key getSource(), so a new start replaces the Progress left by the
     * previous one for that key.
     */
    HashMap<String, Progress> mProgressMap;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        if (mProgressMap == null) {
            mProgressMap = new HashMap<String, Progress>();
        }
        LOG.d(getTag(), "service started");
        if (intent == null) {
            LOG.e(getTag(), "Improper Command to start Service. intent is null.");
        } else if (intent.getIntExtra(BaseBackupConstants.keyServiceCommand, 0) == BaseBackupConstants.Type.BACKUP) {
            LOG.i(getTag(), "onStartCommand: Start Backup");
            startBackup(intent.getIntExtra(BaseBackupConstants.transactionID, 0));
        } else if (intent.getIntExtra(BaseBackupConstants.keyServiceCommand, 0) == BaseBackupConstants.Type.RESTORE) {
            // A missing marker counts as START.
            int operationType = intent.getIntExtra(BaseBackupConstants.operationType,
                    BaseBackupConstants.OperationType.START);

            if (operationType == BaseBackupConstants.OperationType.STOP) {
                stopRestore();
            } else {
                startRestore(intent.getIntExtra(BaseBackupConstants.transactionID, 0));
            }
        } else {
            // f logs regardless of the log flag; an unknown or missing command (0) stops the
            // service.
            LOG.f(getTag(), "Improper Command to start Service error. ");
            stopSelf();
        }

        // The system does not restart the service after killing it unless start intents are still
        // pending.
        return START_NOT_STICKY;
    }

    /**
     * Transaction ID 0, the receiver's default for a missing extra, is rejected before any
     * Progress is stored. The fresh Progress has status -1, so nothing is written until the model
     * calls onStart.
     */
    private void startBackup(int uActivityID) {
        if (uActivityID == 0) {
            LOG.e(getTag(), "Improper Activity ID");
        } else {
              /* Lazily obtain the BackupModel reference. */
            if (mBackupModel == null) {
                mBackupModel = getBackupModel();
            }

            Progress progress = new Progress();
            mProgressMap.put(getSource(), progress);
            mBackupModel.startBackup(uActivityID, this);
        }
    }

    private void startRestore(int uActivityID) {
        if (uActivityID == 0) {
            LOG.e(getTag(), "Improper restoreID ID");
        } else {
            if (mBackupModel == null) {
                mBackupModel = getBackupModel();
            }

            Progress progress = new Progress();
            mProgressMap.put(getSource(), progress);
            mBackupModel.startRestore(uActivityID, this);
        }
    }

    /**
     * No ID is needed; the model is asked to stop with this service as listener, and the stored
     * Progress entry is left in place.
     */
    private void stopRestore() {
        if (mBackupModel == null) {
            mBackupModel = getBackupModel();
        }

        mBackupModel.stopRestore(this);
    }

    /**
     * Both branches reset the percentage to 0, record the transaction ID the model reports and
     * mark START, which lifts the -1 status so updateBackupProgress writes a row.
     */
    @Override
    public void onStart(int uActivityID, int uType) {

        switch (uType) {
            case BaseBackupConstants.Type.BACKUP: {
                Progress progress = mProgressMap.get(getSource());
                LOG.i(getTag(), "backupRestoreListener onStart: SMS Backup Starts");
                if (progress != null) {
                    progress.setProgressMin();
                    progress.setTransactionID(uActivityID);
                    progress.setStatus(BaseBackupConstants.STATUS.START);
                    updateBackupProgress(progress, uType);
                }
                break;
            }
            case BaseBackupConstants.Type.RESTORE: {
                Progress progress = mProgressMap.get(getSource());
                LOG.i(getTag(), "backupRestoreListener onStart: SMS Restore Starts");
                if (progress != null) {
                    progress.setProgressMin();
                    progress.setTransactionID(uActivityID);
                    progress.setStatus(BaseBackupConstants.STATUS.START);
                    updateBackupProgress(progress, uType);
                }
                break;
            }
            default: {
            }
        }

    }

    /**
     * The operation type comes first here, unlike onStart. A value of 40 sets status PROGRESS;
     * exactly 100 keeps the previous status, START or PROGRESS, so the final status comes only
     * from onStop.
     */
    @Override
    public void onProgress(int uType, int uProgress) {
        switch (uType) {
            case BaseBackupConstants.Type.BACKUP: {
                Progress progress = mProgressMap.get(getSource());
                LOG.i(getTag(), "backupRestoreListener onProgress: SMS Backup Progress");
                if (progress != null) {
                    progress.setProgress(uProgress);
                    if (!progress.isProgressMax()) {
                        progress.setStatus(BaseBackupConstants.STATUS.PROGRESS);
                    }
                    updateBackupProgress(progress, uType);
                }
                break;
            }
            case BaseBackupConstants.Type.RESTORE: {
                Progress progress = mProgressMap.get(getSource());
                LOG.i(getTag(), "backupRestoreListener onProgress: SMS Restore Progress");

                if (progress != null) {
                    progress.setProgress(uProgress);
                    if (!progress.isProgressMax()) {
                        progress.setStatus(BaseBackupConstants.STATUS.PROGRESS);
                    }
                    updateBackupProgress(progress, uType);
                }
                break;
            }
            default: {
            }
        }

    }

    /**
     * Forces 100%, stores the result as status, writes the progress row and then the backup row,
     * and stops the service; if no Progress is stored the service keeps running.
     */
    @Override
    public void onStop(int uType, int uResult) {
        switch (uType) {
            case BaseBackupConstants.Type.BACKUP: {
                Progress progress = mProgressMap.get(getSource());
                LOG.i(getTag(), "backupRestoreListener onProgress: backup Done");
                if (progress != null) {
                    progress.setProgressMax();
                    progress.setStatus(uResult);
                    updateBackupProgress(progress, uType);
                    updateBackupStatus(progress);
                    stopSelf();
                }
                break;
            }
            case BaseBackupConstants.Type.RESTORE: {
                Progress progress = mProgressMap.get(getSource());
                LOG.i(getTag(), "backupRestoreListener onProgress: Restore Done");
                if (progress != null) {
                    progress.setProgressMax();
                    progress.setStatus(uResult);
                    updateBackupProgress(progress, uType);
                    updateBackupStatus(progress);
                    stopSelf();
                }
                break;
            }
            default: {
            }
        }
    }

    /**
     * Upserts the progress row for the transaction: looks it up by transaction_id and updates it
     * through its id URI, or inserts a new one. Because transaction_id is in the values, the
     * provider notifies the backup URI of that transaction. synchronized keeps two callers from
     * both missing the row and inserting twice.
     */
    protected synchronized void updateBackupProgress(Progress progress, int opType) {
        ContentValues cv = new ContentValues();
        cv.put("operation", opType);
        cv.put("localProgress", progress.getProgress());
        cv.put("localStatus", progress.getStatus());
        cv.put("transaction_id", progress.getTransactionID());
        long _id;
        // -1 is the initial status of a Progress, so this is one that never passed through
        // onStart.
        if (progress.getStatus() == -1) {
            /* Status not set. So do nothing. */
            LOG.e(getTag(), "status is not set ");

        } else {
            if (mBackupModel == null) {
                mBackupModel = getBackupModel();
            }

            Cursor crsr = getContentResolver().query(
                    mBackupModel.getContentUriBackupProg(),
                    new String[] {
                        "_id"
                    },
                    "transaction_id" + " = ? ",
                    new String[] {
                        Integer.toString(progress.getTransactionID())
                    }, null);
            // moveToFirst takes the first match if several rows share the transaction ID; _id is
            // in the projection, so getColumnIndex finds it.
            if (crsr != null && crsr.moveToFirst()) {
                _id = crsr.getInt(crsr.getColumnIndex("_id"));
                Uri backupProgUri = ContentUris.withAppendedId(
                        mBackupModel.getContentUriBackupProg(), _id);
                getContentResolver().update(backupProgUri, cv, null, null);
            } else {
                getContentResolver().insert(mBackupModel.getContentUriBackupProg(), cv);
            }
            if (crsr != null) {
                crsr.close();
            }
        }
    }

    /**
     * Writes the finish time and final status into the backup row whose _id equals the transaction
     * ID; if no such row exists the update changes nothing and no row is created.
     */
    protected void updateBackupStatus(Progress progress) {
        ContentValues cv = new ContentValues();

            if (mBackupModel == null) {
                mBackupModel = getBackupModel();
        }
        cv.put("date", BackupUtility.getTimeInMili(getApplicationContext()));
        cv.put("status", progress.getStatus());
        Uri uri = ContentUris.withAppendedId(mBackupModel.getContentUriBackup(),
                progress.getTransactionID());
        getContentResolver().update(uri, cv, null, null);
    }

    protected abstract String getTag();
    protected abstract String getSource();
    protected abstract BaseBackupModel getBackupModel();
}
