package com.sec.android.sCloudBaseBackupProvider;

import android.content.Context;

/**
 * This is a abstract class for Backup supported App.
 */
public abstract class OemApp {
    /**
     * The constructor sets only the context; mTransactionId and mStatusListener are left for
     * subclasses to assign.
     */
    protected Context mContext;
    protected int mTransactionId;
    protected  StatusListener mStatusListener;

    protected OemApp(Context context) {
        this.mContext = context;
    }

    /**
     * Handle the backup operations and delegates the backup to OEM application.
     * @param transactionId It is the id for which backup shall be performed
     * @param statusListener A reference to the object which implements StatusListener interface
     * so that async success/failures can be notified
     */
    public abstract void startBackup(int transactionId, StatusListener statusListener);

    /**
     * Handle the restore operations and delegates the restore to OEM application.
     * @param transactionId It is the id to reffered for which restore shall be performed
     * @param statusListener A reference to the object which implements StatusListener interface
     * so that async success/failures can be notified
     */
    public abstract void startRestore(int transactionId, StatusListener statusListener);

}
