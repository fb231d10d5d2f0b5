/*
 * Ties BaseBackupReceiver to MMS: the base class gets this provider's authority as the provider
 * name, BackupService as the service class, and a tag of its own.
 */
package com.sec.android.sCloudMMSBackupProvider;

import com.sec.android.sCloudBaseBackupProvider.BaseBackupReceiver;

public class BackupReceiver extends BaseBackupReceiver {

    @Override
    protected String getTag() {
    	return TAG;
    }

    private static final String TAG = "MMSReciever";

    @Override
    public String getProviderName() {
        return BackupContract.AUTHORITY;
    }

    @Override
    protected Class<?> getService() {
        return BackupService.class;
    }
}
