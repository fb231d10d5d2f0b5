/*
 * Broadcast receiver for SMS backup, giving the base receiver this provider's authority, its log
 * tag and the BackupService class.
 */
package com.sec.android.sCloudSMSBackupProvider;

import com.sec.android.sCloudBaseBackupProvider.BaseBackupReceiver;

public class BackupReceiver extends BaseBackupReceiver {
	
	private static final String TAG = "smsReciever";
	
	@Override
	protected Class<?> getService() {
		return BackupService.class;
	}

	@Override
	public String getProviderName() {
		return BackupContract.AUTHORITY;
	}

	@Override
	protected String getTag() {
		return TAG;
	}

}
