package com.sec.android.sCloudMMSBackupProvider;

import android.net.Uri;

import com.sec.android.sCloudBaseBackupProvider.BaseBackupContract;

/**
 * Backup provider for MMS. Its own tables hold the copies of the system MMS rows, the address
 * rows, the part rows and the pending rows.
 */
public final class BackupContract extends BaseBackupContract {

	public static final String AUTHORITY = "com.sec.android.sCloudMMSBackupProvider";
	/**
	 * Every source URI below is built on this, so a change to AUTHORITY moves all of them.
	 */
	public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY);

	/**
	 * The provider's own tables, matched to BackupConstants.MMS, MMS_ADDR, MMS_PART and MMS_PENDING.
	 */
	public static final Uri SOURCE_MMS_CONTENT_URI = Uri.withAppendedPath(CONTENT_URI, "mms");
	/**
	 * The addr, part and pending paths nest under the mms path, so a matcher must tell them apart
	 * by the full path, not the prefix.
	 */
	public static final Uri SOURCE_ADDR_CONTENT_URI = Uri.withAppendedPath(SOURCE_MMS_CONTENT_URI, "addr");
	public static final Uri SOURCE_PART_CONTENT_URI = Uri.withAppendedPath(SOURCE_MMS_CONTENT_URI, "part");
	public static final Uri SOURCE_PENDING_CONTENT_URI = Uri.withAppendedPath(SOURCE_MMS_CONTENT_URI, "pending");

	/**
	 * System MMS provider read on backup and written on restore, with its pending and thread tables.
	 */
	public static final Uri TARGET_MMS_URI = Uri.parse("content://mms");
	public static final Uri PENDING_MSG_URI = Uri.parse("content://mms-sms/pending");
	/**
	 * Queried with a recipient query parameter, as CallerTestBase.thread does, to get the thread
	 * id for an address.
	 */
	public static final Uri THREAD_ID_URI = Uri.parse("content://mms-sms/threadID");
}
