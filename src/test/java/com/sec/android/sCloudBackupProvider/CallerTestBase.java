/*
 * Gives the job tests the caller's side of a run. A test inserts a transaction row into a source's
 * backup table and broadcasts START or STOP on actions built from that source's authority. It then
 * reads rows back as strings joined by '|'.
 */
package com.sec.android.sCloudBackupProvider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import phone.Device;

/** The caller's side of the flow: a transaction row, a START or STOP broadcast, and row reads. */
public abstract class CallerTestBase {

    protected final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    @Before
    public void installPhone() {
        // Runs before each test, ahead of any insert or broadcast the test makes.
        Device.install();
    }

    protected static String authority(String source) {
        // For example, "SMS" gives com.sec.android.sCloudSMSBackupProvider and "CallLogs" gives
        // com.sec.android.sCloudCallLogsBackupProvider.
        return "com.sec.android.sCloud" + source + "BackupProvider";
    }

    protected static Uri uri(String source, String path) {
        return Uri.parse("content://" + authority(source) + "/" + path);
    }

    protected static ContentValues values(Object... pairs) {
        ContentValues cv = new ContentValues();
        // Takes alternating column names and values, so it needs an even count; each value is
        // stored as its string form, and a null value stays null.
        for (int i = 0; i < pairs.length; i += 2) {
            cv.put((String) pairs[i], pairs[i + 1] == null ? null : pairs[i + 1].toString());
        }
        return cv;
    }

    protected int transaction(String source) {
        // The id of the new backup row, read from the inserted URI's last segment, is the
        // transaction id that the START broadcast carries.
        return Integer.parseInt(resolver.insert(uri(source, "backup"), values("name", source)).getLastPathSegment());
    }

    protected void start(String source, int transaction, int operation) throws Exception {
        // The tests pass operation 1 for a backup and 2 for a restore.
        Device.send(new Intent(authority(source) + ".START").putExtra("transaction_id", transaction)
                .putExtra("operation", operation));
    }

    protected void stop(String source) throws Exception {
        Device.send(new Intent(authority(source) + ".STOP"));
    }

    /** The phone's thread for this address, as mms-sms gives it. */
    protected long thread(String address) {
        try (Cursor c = resolver.query(Uri.parse("content://mms-sms/threadID?recipient=" + address),
                new String[] {"_id"}, null, null, null)) {
            c.moveToFirst();
            return c.getLong(0);
        }
    }

    /** One string per row: the given columns joined by '|', in the given order. */
    protected List<String> rows(Uri table, String selection, String order, String... columns) {
        List<String> rows = new ArrayList<String>();
        try (Cursor c = resolver.query(table, columns, selection, null, order)) {
            while (c.moveToNext()) {
                List<String> row = new ArrayList<String>();
                for (int i = 0; i < columns.length; i++) {
                    row.add(c.getString(i));
                }
                // String.join writes a null cell as "null", which is how the assertions spell
                // unset columns.
                rows.add(String.join("|", row));
            }
        }
        return rows;
    }

    /** The status in backup_prog and in the backup row, as "progress-status|backup-status". */
    protected String status(String source, int transaction) {
        // Reads only the first matching row of each table and throws if either has none; the job
        // tests expect 2|2 after a run, and the stop test expects 1|1.
        return rows(uri(source, "backup_prog"), "transaction_id = " + transaction, null, "localStatus").get(0)
                + "|" + rows(uri(source, "backup"), "_id = " + transaction, null, "status").get(0);
    }
}
