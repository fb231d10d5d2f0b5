package com.sec.android.sCloudBaseBackupProvider;

/**
 * StatusListener is the recieving end for asyn events to update the progress of the backup/restore
 * operations.
 */
public interface StatusListener {
    /**
     * Notifies the service or the receiver about the success/failure of an event.
     * @param nEvent The operation type that has finished
     * @param opResult returns the status of the operation
     */
    void onStop(int nEvent, int opResult);

    /**
     * Notifies the service or the receiver about the start of an operation.
     * @param uActivityID Gives an indication of the DB row that the async result is received
     * @param nEvent     returns the operation has just started.
     */
    void onStart(int uActivityID, int nEvent);

    /**
     * Notifies the service or the receiver about the progress of an event.
     * @param nEvent The operation type whose progress is reported
     * @param uProgress returns the % of progress between 0 to 100
     */
    void onProgress(int nEvent, int uProgress);

}
