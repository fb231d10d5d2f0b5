/*
 * Gathers the URIs and column names that the model and provider share. These cover the phone's sms
 * table, which backup reads and restore writes, and this provider's own authority and sms path.
 * They also cover the telephony conversation, canonical-address and threadID URIs that the model
 * uses to turn a draft's thread id into an address and back.
 */
package com.sec.android.sCloudSMSBackupProvider;

import android.net.Uri;

import com.sec.android.sCloudBaseBackupProvider.BaseBackupContract;

public final class BackupContract extends BaseBackupContract {

	public static final Uri TARGET_URI = Uri.parse("content://sms");
	public static final String AUTHORITY = "com.sec.android.sCloudSMSBackupProvider";
	public static final Uri CONTENT_URI = Uri
			.parse("content://" + AUTHORITY);
	
	public static final Uri CONVERSATION_URI = Uri.parse("content://mms-sms/conversations");
    public static final Uri CANONICAL_ADDRESS_URI = 
        Uri.parse("content://mms-sms/canonical-address");
    public static final Uri THREAD_ID_URI = 
        Uri.parse("content://mms-sms/threadID");

	/**
	 * Column names used both for the phone's sms rows and for the matching columns of the backup
	 * table.
	 */
	public class Sms implements SourceColumns {		
		public static final String THREAD_ID = "thread_id";
		public static final String ADDRESS = "address";
		public static final String DATE = "date";
		public static final String READ = "read";
		public static final String TYPE = "type";
		public static final String REPLY_PATH = "reply_path_present";
		public static final String BODY = "body";
		public static final String LOCKED = "locked";
		public static final String PRIORITY = "pri";
		public static final String STATUS = "status";
		public static final String DELIVERY_DATE = "delivery_date";
		public static final String RESERVED = "reserved";
		
	}
	
    public static final Uri SOURCE_SMS_CONTENT_URI = Uri.withAppendedPath(CONTENT_URI, "sms");
}
