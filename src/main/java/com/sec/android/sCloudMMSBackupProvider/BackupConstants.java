/*
 * Constants for the MMS backup. SOURCE is the label that BackupService reports, and the integer
 * codes tell apart the mms, row id, address, part and pending paths and the two delete paths.
 */
package com.sec.android.sCloudMMSBackupProvider;

import com.sec.android.sCloudBaseBackupProvider.BaseBackupConstants;

/**
 * URI match codes for this provider, used by buildUriMatcher and createTableMap.
 */
public class BackupConstants extends BaseBackupConstants {
	public static final String SOURCE 	= "MMS";
	public static final int MMS			= 11;
	public static final int MMS_ID 		= 12;
	public static final int MMS_PART 	= 14;
	public static final int MMS_ADDR 	= 13;
	public static final int DELETE_MMS_PARTS = 21;
	public static final int DELETE_ALL_MMS   = 20;
	public static final int MMS_PENDING = 22;

}
