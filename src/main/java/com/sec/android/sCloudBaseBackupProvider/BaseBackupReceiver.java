/*
 * Turns START and STOP broadcasts, whose action names are built from the subclass's provider name,
 * into startService calls on the subclass's service, copying the operation type and transaction ID
 * into the service's own extra keys. START is dropped while that service is already running; STOP
 * is always forwarded with an OperationType.STOP marker.
 */
package com.sec.android.sCloudBaseBackupProvider;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class BaseBackupReceiver extends BroadcastReceiver {
    /**
     * These initializers run during construction, so getTag and getProviderName must not depend on
     * subclass fields, which are not yet set.
     */
    private final String TAG = getTag();
    private String START = getProviderName() + ".START";
    private String STOP = getProviderName() + ".STOP";

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent uServiceIntent = null;
        String action = intent.getAction();
        LOG.i(TAG, "BACKUP RECEIVER : " + action);

        if (action.equals(START)) {
            // A missing transaction_id becomes 0, which the service rejects for both backup and
            // restore.
            int transactionID = intent.getIntExtra("transaction_id",
                    0);

            int operationType = intent.getIntExtra("operation",
                    BaseBackupConstants.Type.NONE);

            if (!BackupUtility.isMyServiceRunning(context, getService().getName())) {

                uServiceIntent = new Intent();
                uServiceIntent.setClass(context, getService());
                uServiceIntent.putExtra(BaseBackupConstants.keyServiceCommand, operationType);
                uServiceIntent.putExtra(BaseBackupConstants.transactionID, transactionID);
                uServiceIntent.putExtra(BaseBackupConstants.operationType, BaseBackupConstants.OperationType.START);

                context.startService(uServiceIntent);
            }
        } else if (action.equals(STOP)) {

            LOG.i(TAG, "[1]STOP RESTORE : ! ");

            // Defaults to RESTORE because the service acts on the STOP marker only under a RESTORE
            // command.
            int operationType = intent.getIntExtra("operation",
                    BaseBackupConstants.Type.RESTORE);

            uServiceIntent = new Intent();
            uServiceIntent.setClass(context, getService());
            uServiceIntent.putExtra(BaseBackupConstants.keyServiceCommand, operationType);
            uServiceIntent.putExtra(BaseBackupConstants.operationType, BaseBackupConstants.OperationType.STOP);
            context.startService(uServiceIntent);
            LOG.i(TAG, "BACKUP RECEIVER(STOP) : Stop Service is called. ");
        }

    }
    protected abstract Class<?> getService();
    protected abstract String getProviderName();
    protected abstract String getTag();
}
