/*
 * Holds the SMS source label and the match codes the provider gives its sms and sms/# paths.
 */
package com.sec.android.sCloudSMSBackupProvider;

import com.sec.android.sCloudBaseBackupProvider.BaseBackupConstants;

public class BackupConstants extends BaseBackupConstants {
	
	public static final String SOURCE = "SMS";
	public static final int SMS = 9;
    public static final int SMS_ID = 10;
}
