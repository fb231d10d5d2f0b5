/*
 * Static helpers for the backup providers: a clock reading, a check whether a service class is
 * running, reading and resetting progress rows keyed by transaction_id, and building
 * comma-separated id lists for SQL IN clauses. The progress helpers take the backup and
 * backup_prog URIs from the caller, so each provider passes its own paths.
 */
package com.sec.android.sCloudBaseBackupProvider;

import android.app.ActivityManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.sec.android.sCloudBaseBackupProvider.BaseBackupContract.Backup;
import com.sec.android.sCloudBaseBackupProvider.BaseBackupContract.ProgressColumns;

import java.util.List;

public class BackupUtility {

	static String TAG = "BackupUtility" ;

	/*** M E T H O D S ***/
	public static long getTimeInMili( Context uContext ) {
    	// The context argument is not used; the result is wall-clock milliseconds since the epoch.
    	return System.currentTimeMillis();
    }

	public static boolean isMyServiceRunning(Context context, final String provider ) {
        ActivityManager manager = (ActivityManager)
        	context.getSystemService(Context.ACTIVITY_SERVICE);

        for (ActivityManager.RunningServiceInfo service :
        	manager.getRunningServices(Integer.MAX_VALUE)) {
            // Matches on the class name of each running service, so provider must be a fully
            // qualified class name, not a package or authority.
            if (provider.equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    public static String getBackupStatus(int backup_id, ContentResolver uResolver,
			Uri contentUriBackupProg ) {

		// Stays SUCCESS unless some progress row of this transaction has a different local status,
		// compared case-insensitively; the first such status found is returned.
		String ret_val = "SUCCESS";
		Cursor CR = uResolver.query( contentUriBackupProg,
										null,
										"transaction_id = ? ",
										new String[]{Integer.toString(backup_id)},
										null ) ;
		if (CR != null) {
			CR.moveToFirst();
			do {
				String status = CR.getString(CR
						.getColumnIndex(ProgressColumns.LOCAL_STATUS));
				if (!status.equalsIgnoreCase("SUCCESS")) {
					ret_val = CR.getString(CR
							.getColumnIndexOrThrow(ProgressColumns.LOCAL_STATUS));
					break;
				}
			} while (CR.moveToNext());
			CR.close();
		} else {
			LOG.e(TAG, "getBackupStatus: IMPROPER URI");
			// A null cursor is reported as FAILED rather than SUCCESS.
			return "FAILED";
		}
		return ret_val;
	}

	/**
	 * Resets the Backup Progress Table and the Backup Table status to their initial state.
	 * @return false if an update failed
	 */
	public static boolean resetBackupProgress(Context uContext, int backupID,
			Uri contentUriBackupProg, Uri contentUriBackup) {

		boolean ret_val = true ;

		Cursor cr = uContext.getContentResolver()
				.query(contentUriBackupProg,
						null,
						"transaction_id = ? ",
						new String[] { Integer.toString( backupID ) },
						null);
		// Writes only when at least one progress row exists for the transaction; with none the
		// method returns true without changing anything.
		if (cr != null && cr.getCount() != 0) {
			cr.close();
			ContentValues CV = new ContentValues();
			CV.put(ProgressColumns.LOCAL_PROGRESS, 0);
			CV.put(ProgressColumns.LOCAL_STATUS, 0);
			int count = uContext.getContentResolver().update(
					contentUriBackupProg,
					CV,
					"transaction_id = ? ",
					new String[] { Integer.toString( backupID ) });

			// The backup row whose _id equals the transaction id is reset only after the progress
			// rows changed; a zero count from either update returns false.
			if (count > 0) {
				ContentValues backupValues = new ContentValues();
				backupValues.put(Backup.STATUS, 0);
				count = uContext.getContentResolver().update(contentUriBackup,
						backupValues,
						"_id = ? ",
						new String[] { Integer.toString(backupID) });
				if (count == 0) {
					LOG.e(TAG,
							"resetBackupProgress: Backup Table Status Updation Failed");
					ret_val = false;
				}
			} else {
				LOG.e(TAG,
						"resetBackupProgress: Backup Progress Table Status Updation Failed");
				ret_val = false;
			}
		} else {
			LOG.i(TAG, "resetBackupProgress: No Backup Progress rows to update");
			if (cr != null) {
				cr.close();
			}
		}

		return ret_val;

	}

	public static void appendIds(StringBuilder sb, List<Long> ids) {
		for (Long id : ids) {
			sb.append( id ).append(',');
		}
		// Drops the trailing comma, so ids 3 and 7 give "3,7", while an empty list appends nothing
		// and leaves sb unchanged.
		if( ids.size() > 0 ) {
			sb.setLength( sb.length() - 1 );
		}
	}
}
