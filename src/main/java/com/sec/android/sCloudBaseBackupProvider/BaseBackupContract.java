/*
 * Column names for the backup provider tables: per-item source rows, backup records and backup
 * progress, all sharing transaction_id and _id. BaseBackupModel and BackupUtility build their
 * selections and ContentValues from these names, so each must match the provider's schema.
 */
package com.sec.android.sCloudBaseBackupProvider;

public class BaseBackupContract {

	public interface BaseColumns {
		String TRANSACTION_ID = "transaction_id";
		String _ID = "_id";
	}

	protected interface SourceColumns extends BaseColumns{
			String DIRTY ="dirty";
			String BACKUP ="backuped";
			String SOURCE_ID ="source_id";
			String DELETED ="deleted";
			String KEY = "key" ;

	}

	protected interface Backup extends BaseColumns {
		String DATE = "date";
		String SOFTWARE_VER = "software_version";
		String ANDROID_VER = "android_version";
		String DEVICE_ID = "device_id";
		String KEY = "key";
		String NAME = "name";
		String OPERATION = "operation";
		String STATUS = "status";
	}

	protected class ProgressColumns implements BaseColumns {
		public static final String LOCAL_STATUS = "localStatus";
		public static final String LOCAL_PROGRESS = "localProgress";
		public static final String REMOTE_STATUS = "remoteStatus";
		public static final String REMOTE_PROGRESS = "remoteProgress";
		public static final String OPERATION = "operation";
	}

}
