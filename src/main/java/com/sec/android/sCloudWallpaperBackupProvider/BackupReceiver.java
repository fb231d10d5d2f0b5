/*
 * Ties the base backup receiver to this provider by supplying the provider's authority,
 * BackupService as the service class, and a log tag.
 */
package com.sec.android.sCloudWallpaperBackupProvider;

import com.sec.android.sCloudBaseBackupProvider.BaseBackupReceiver;

public class BackupReceiver extends BaseBackupReceiver {

    private static final String TAG = "wallpaperReciever";

    public BackupReceiver() {
    }

    @Override
    public String getProviderName() {
        return BackupContract.AUTHORITY;
    }

    @Override
    protected Class<?> getService() {
        return BackupService.class;
    }

    @Override
    protected String getTag() {
        return TAG;
    }


}
