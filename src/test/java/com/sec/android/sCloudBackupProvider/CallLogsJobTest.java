/*
 * Tests call log jobs end to end. Rows go into the phone's logs/historys table, and a START
 * broadcast runs a backup (operation 1) or a restore (operation 2). The assertions then read the
 * backup provider's call_logs table, the phone table and the transaction status.
 */
package com.sec.android.sCloudBackupProvider;

import static org.junit.Assert.assertEquals;

import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** Call log backup and restore, only the five known log types. */
@RunWith(RobolectricTestRunner.class)
public class CallLogsJobTest extends CallerTestBase {

    private static final Uri PHONE = Uri.parse("content://logs/historys");
    private final Uri backupLogs = uri("CallLogs", "call_logs");

    /**
     * Inserts one phone log whose number and date derive from logtype, and returns the new row id
     * read from the returned URI.
     */
    private long call(int logtype, long date) {
        return Long.parseLong(resolver.insert(PHONE, values("number", "+1555" + logtype, "date", date,
                "duration", 60, "type", 1, "logtype", logtype, "is_read", 1, "new", 0)).getLastPathSegment());
    }

    @Test
    public void backupCopiesTheKnownLogTypesAndASecondBackupFollowsTheChanges() throws Exception {
        // The six rows get ids 1 to 6 in this order; 150, the second, is the only type outside the
        // five the backup keeps.
        for (int logtype : new int[] {100, 150, 200, 300, 500, 1000}) {
            call(logtype, logtype);
        }
        int id = transaction("CallLogs");

        start("CallLogs", id, 1);
        // Source id 2, the logtype 150 row, is absent; each copied row is marked backuped 1 and
        // dirty 1.
        assertEquals(Arrays.asList("1|100|+1555100|1|1", "3|200|+1555200|1|1", "4|300|+1555300|1|1",
                        "5|500|+1555500|1|1", "6|1000|+15551000|1|1"),
                rows(backupLogs, null, "source_id", "source_id", "logtype", "number", "backuped", "dirty"));
        assertEquals("2|2", status("CallLogs", id));

        // Row 3 leaves the phone, row 2 turns into a kept type, and a new row arrives, so the
        // second run has one deletion and two additions to follow.
        resolver.delete(PHONE, "_id = 3", null);
        resolver.update(PHONE, values("logtype", 300), "_id = 2", null);
        long added = call(300, 7);
        start("CallLogs", id, 1);
        // Row 3 stays in the backup table marked deleted 1, while row 2 and the new row are added
        // unmarked.
        assertEquals(Arrays.asList("1|null", "2|null", "3|1", "4|null", "5|null", "6|null", added + "|null"),
                rows(backupLogs, null, "source_id", "source_id", "deleted"));
    }

    @Test
    public void restoreWritesTheRowsWithACallLogTypeForAnUnsetOneAndTheFixedFields() throws Exception {
        resolver.insert(backupLogs, values("source_id", 1, "number", "+1555001", "date", 10, "duration", 5,
                "type", 2, "logtype", 0, "is_read", 1, "new", 0, "backuped", 0));
        resolver.insert(backupLogs, values("source_id", 2, "number", "+1555002", "date", 20, "duration", 6,
                "type", 1, "logtype", 300, "is_read", 0, "new", 1, "backuped", 0));
        int id = transaction("CallLogs");

        start("CallLogs", id, 2);
        // Logtype 0 comes back as 100, and messageid, sp_type and contactid are written as 0, a
        // single space and 0, though the backup rows set none of them.
        assertEquals(Arrays.asList("+1555001|10|5|2|100|1|0|0| |0", "+1555002|20|6|1|300|0|1|0| |0"),
                rows(PHONE, null, "date", "number", "date", "duration", "type", "logtype", "is_read", "new",
                        "messageid", "sp_type", "contactid"));
        // A restore leaves no rows behind in the backup table.
        assertEquals(0, rows(backupLogs, null, null, "_id").size());
        assertEquals("2|2", status("CallLogs", id));
    }
}
