/*
 * Shared integer codes and intent key strings for backup and restore: operation kinds, start and
 * stop commands, status values and item locations. Type and STATUS values are what BaseBackupModel
 * passes to its status listener in onStart, onProgress and onStop.
 */
package com.sec.android.sCloudBaseBackupProvider;

public class BaseBackupConstants {

	/*** CONSTANTS ***/
	public static final String transactionID = "TRANSACTION_ID";
	public static final String keyServiceCommand = "SERVICE_COMMAND";
	public static final String operationType = "OPERATION_TYPE";

	public interface OperationType {
		public static final int NONE = 0;
		public static final int START = 1;
		public static final int STOP = 2;
	}
	public interface Type{
		public static final int NONE = 0;
		public static final int BACKUP = 1;
		public static final int RESTORE = 2;
	}

	public interface STATUS{
		public static final int NONE = 0;
		public static final int FAILED = 1;
		public static final int SUCCESS = 2;
		public static final int START = 3;
		public static final int PROGRESS = 4;
		public static final int QUOTA_FAILED = 5;
	}

	public interface ItemStatus{
		public static final int ON_SERVER = 0;
		public static final int ON_LOCAL = 1;
		public static final int ON_BUFFER = 2;
	}

	/**
	 * A separate numbering from Type: BACKUP here is 0 while Type.BACKUP is 1, so the two sets are
	 * not interchangeable.
	 */
	public static final int BACKUP = 0;
	public static final int BACKUP_ID = 1;
	public static final int BACKUP_PROG = 2;
	public static final int BACKUP_PROG_ID = 3;

}
