/*
 * Binds the base backup receiver to this provider's authority and to BackupService as the service
 * class it returns.
 */
package com.sec.android.sCloudCallLogsBackupProvider;

import com.sec.android.sCloudBaseBackupProvider.BaseBackupReceiver;

public class BackupReceiver extends BaseBackupReceiver {

	private static final String TAG = "callLogReciever";

	@Override
	protected String getTag() {
		return TAG;
	}

	@Override
	public String getProviderName() {
		return BackupContract.AUTHORITY;
	}

	@Override
	protected Class<?> getService() {
		return BackupService.class;
	}
}
