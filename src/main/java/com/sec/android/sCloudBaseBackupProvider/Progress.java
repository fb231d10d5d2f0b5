/*
 * Mutable record of one operation's transaction ID, percentage and status, shared between the
 * service's listener callbacks and its database writes; the status stays -1 until set, which the
 * service treats as not started.
 */
package com.sec.android.sCloudBaseBackupProvider;

public class Progress {

    private int mProgress;
    private int mTransactionID;

    private static final int MAX_PROGRESS = 100;
    private static final int MIN_PROGRESS = 0;

    private int mStatus = -1;

    public void setProgressMin() {
        mProgress = MIN_PROGRESS;
    }

    public void setProgressMax() {
        mProgress = MAX_PROGRESS;
    }

    /**
     * Stored as given, without clamping, so isProgressMax holds only for exactly 100.
     */
    public void setProgress(int progress) {
        mProgress = progress;
    }

    public int getProgress() {
        return mProgress;
    }

    public void setStatus(int status) {
        this.mStatus = status;
    }

    public int getStatus() {
        return mStatus;
    }

    public void setTransactionID(int transactionID) {
        this.mTransactionID = transactionID;
    }

    public int getTransactionID() {
        return mTransactionID;
    }

    public boolean isProgressMax() {
        return (mProgress == Progress.MAX_PROGRESS);
    }
}
