/*
 * Plugs call logs into the base backup service, creating a new BackupModel on the application
 * context for each getBackupModel call and giving "CALL LOGS" as its source.
 */
package com.sec.android.sCloudCallLogsBackupProvider;

import com.sec.android.sCloudBaseBackupProvider.BaseBackupModel;
import com.sec.android.sCloudBaseBackupProvider.BaseBackupService;

public class BackupService extends BaseBackupService {
	static String TAG = "CallLogs Backup Service";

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
