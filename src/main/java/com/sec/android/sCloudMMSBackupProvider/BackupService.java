/*
 * Plugs MMS into BaseBackupService: the base class gets a BackupModel built on the application
 * context, the MMS source label from BackupConstants, and a tag of its own.
 */
package com.sec.android.sCloudMMSBackupProvider;

import com.sec.android.sCloudBaseBackupProvider.BaseBackupModel;
import com.sec.android.sCloudBaseBackupProvider.BaseBackupService;

public class BackupService extends BaseBackupService {
    static String TAG = "MMS Backup Service";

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
