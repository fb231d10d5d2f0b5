/*
 * Service that ties the base backup flow to SMS: it labels its source "SMS" and builds a new
 * BackupModel on the application context for each getBackupModel call.
 */
package com.sec.android.sCloudSMSBackupProvider;

import com.sec.android.sCloudBaseBackupProvider.BaseBackupModel;
import com.sec.android.sCloudBaseBackupProvider.BaseBackupService;

public class BackupService extends BaseBackupService {


	static String TAG = "SMS Backup Service";
	
	@Override
	public BaseBackupModel getBackupModel() {
		return new BackupModel(getApplicationContext());
	}
	
	@Override
	protected String getSource() {
		return BackupConstants.SOURCE;
	}
	@Override
	protected String getTag() {
		return TAG;
	}

}
