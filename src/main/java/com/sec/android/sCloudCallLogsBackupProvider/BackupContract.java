/*
 * Defines the provider authority, its content URIs and the call-log column names shared by the
 * backup table schema and by the cursors and values built during backup and restore.
 */
package com.sec.android.sCloudCallLogsBackupProvider;

import android.net.Uri;

import com.sec.android.sCloudBaseBackupProvider.BaseBackupContract;

public final class BackupContract extends BaseBackupContract {

	// The authority for the provider
	public static final String AUTHORITY = "com.sec.android.sCloudCallLogsBackupProvider";

	// The content URI for this provider's authority
	public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY);

	/**
	 * Collection URI for backed-up call logs; BackupProvider matches its "call_logs" path, and
	 * "call_logs/#" for a single row.
	 */
	public static final Uri SOURCE_CALL_LOGS_CONTENT_URI = Uri.withAppendedPath(
            BackupContract.CONTENT_URI, "call_logs");

	public class CallLog implements SourceColumns {
		public static final String NUMBER = "number";
		public static final String DATE = "date";
		public static final String DURATION = "duration";
		public static final String CACHED_NAME = "name";
		public static final String TYPE = "type";
		public static final String IS_READ = "is_read";
		public static final String NEW = "new";

		public static final String LOGTYPE = "logtype";
		public static final String M_SUBJECT = "m_subject";
		public static final String M_CONTENT = "m_content";

		public static final String BACKUP = "backuped";

        /**
         * These three are put only by setRestoreValues, with fixed values, and have no column in
         * the backup table.
         */
        public static final String MESSAGEID = "messageid";
        public static final String SP_TYPE = "sp_type";
        public static final String CONTACTID = "contactid";
	}
}
