/*
 * Plugs the wallpaper source into the base backup service. It supplies the WALLPAPER source name,
 * a log tag, and a new BackupModel built on the application context each time one is requested.
 */
package com.sec.android.sCloudWallpaperBackupProvider;

import com.sec.android.sCloudBaseBackupProvider.BaseBackupModel;
import com.sec.android.sCloudBaseBackupProvider.BaseBackupService;

public class BackupService extends BaseBackupService {

    static String TAG = "Wallpaper Backup Service";

    @Override
    protected String getTag() {
        return BackupService.TAG;
    }

    @Override
    protected String getSource() {
        return BackupConstants.SOURCE;
    }

    @Override
    public BaseBackupModel getBackupModel() {
        return new BackupModel(getApplicationContext());
    }


}
