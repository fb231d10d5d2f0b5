/*
 * Hooks the settings backup into the base receiver by giving it the log tag, the BackupService
 * class and the provider authority from BackupContract.
 */
package com.sec.android.sCloudSettingsBackupProvider;

import com.sec.android.sCloudBaseBackupProvider.BaseBackupReceiver;

public class BackupReceiver extends BaseBackupReceiver {

    private static final String TAG="SettingsReciever";

    @Override
    protected String getTag() {
        return TAG;
    }

    @Override
    protected Class<?> getService() {
        return BackupService.class;
    }

    @Override
    public String getProviderName() {
        return BackupContract.AUTHORITY;
    }
}
