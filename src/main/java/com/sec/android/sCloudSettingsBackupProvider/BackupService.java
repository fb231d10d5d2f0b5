/*
 * Connects the base backup service to the settings data. Each getBackupModel call builds a new
 * BackupModel on the application context, and getSource reports the SETTINGS label from
 * BackupConstants.
 */
package com.sec.android.sCloudSettingsBackupProvider;

import com.sec.android.sCloudBaseBackupProvider.BaseBackupModel;
import com.sec.android.sCloudBaseBackupProvider.BaseBackupService;

public class BackupService extends BaseBackupService {

    static String TAG = "Settings Backup Service";

    @Override
    protected String getTag() {
        return TAG;
    }

    @Override
    public BaseBackupModel getBackupModel() {
        return new BackupModel(getApplicationContext());
    }

    @Override
    protected String getSource() {
        return BackupConstants.SOURCE;
    }
}
