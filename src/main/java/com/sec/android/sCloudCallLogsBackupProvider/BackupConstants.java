/*
 * Constants for this backup source: its name and the URI-match codes for the call-log collection
 * and single rows.
 */
package com.sec.android.sCloudCallLogsBackupProvider;

import com.sec.android.sCloudBaseBackupProvider.BaseBackupConstants;

public class BackupConstants extends BaseBackupConstants {

	public static final String SOURCE = "CALL LOGS";
	
	public static final int CALL_LOG = 7;

    public static final int CALL_LOG_ID = 8;
}
