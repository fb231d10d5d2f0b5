package com.sec.android.sCloudBackupProvider;

import static org.junit.Assert.assertEquals;

import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** SMS backup and restore, started by broadcast as the caller does. */
@RunWith(RobolectricTestRunner.class)
public class SmsJobTest extends CallerTestBase {

    private static final Uri PHONE = Uri.parse("content://sms");
    private final Uri backupSms = uri("SMS", "sms");

    /**
     * threadId is an Object, so a call can pass either a literal thread number or the id that
     * thread() resolves.
     */
    private long sms(String address, long date, int type, Object threadId) {
        return Long.parseLong(resolver.insert(PHONE, values("address", address, "date", date, "type", type,
                "body", "text " + date, "thread_id", threadId, "read", 1)).getLastPathSegment());
    }

    @Test
    public void backupCopiesThePhoneRowsAndASecondBackupFollowsTheChanges() throws Exception {
        long first = sms("+1555001", 1000, 1, 1);
        long second = sms("+1555002", 2000, 2, 2);
        // This row has no address but sits in the thread for +1555009; the backup fills in that
        // thread's address.
        sms(null, 3000, 3, thread("+1555009"));
        int id = transaction("SMS");

        start("SMS", id, 1);
        // Source id 3 is the third phone row; each copied row gets backuped 1 and dirty 1, with
        // deleted unset.
        assertEquals(Arrays.asList(first + "|+1555001|text 1000|1|1|null", second + "|+1555002|text 2000|1|1|null",
                        "3|+1555009|text 3000|1|1|null"),
                rows(backupSms, null, "source_id", "source_id", "address", "body", "backuped", "dirty", "deleted"));
        assertEquals("2|2", status("SMS", id));

        // The first row leaves the phone and a fourth one is added, so the rerun must mark one row
        // and append one.
        resolver.delete(Uri.withAppendedPath(PHONE, Long.toString(first)), null, null);
        long added = sms("+1555004", 4000, 1, 4);
        start("SMS", id, 1);
        assertEquals(Arrays.asList(first + "|1", second + "|null", "3|null", added + "|null"),
                rows(backupSms, null, "source_id", "source_id", "deleted"));
    }

    @Test
    public void aPhoneMessageMissingBelowABackedUpOneIsAddedOnce() throws Exception {
        long first = sms("+1555001", 1000, 1, 1);
        long second = sms("+1555002", 2000, 1, 2);
        int id = transaction("SMS");
        // Only the newer message is seeded as already backed up; the run must add the older,
        // lower-id one once and mark neither row deleted.
        resolver.insert(backupSms, values("transaction_id", id, "source_id", second, "date", 2000, "backuped", 1));

        start("SMS", id, 1);
        assertEquals(Arrays.asList(first + "|null", second + "|null"),
                rows(backupSms, null, "source_id", "source_id", "deleted"));
    }

    @Test
    public void restoreWritesTheRowsToBeRestoredAndRemovesThem() throws Exception {
        // Three rows with backuped 0 are restore candidates: a type 1 row, a type 3 draft and a
        // row with an empty address; the backuped 1 row is not.
        resolver.insert(backupSms, values("address", "+1555001", "date", 10, "type", 1, "body", "in", "backuped", 0));
        resolver.insert(backupSms, values("address", "+1555002", "date", 20, "type", 3, "body", "draft", "backuped", 0));
        resolver.insert(backupSms, values("address", "", "date", 30, "type", 1, "body", "lost", "backuped", 0));
        resolver.insert(backupSms, values("address", "+1555003", "date", 40, "type", 1, "body", "kept", "backuped", 1));
        int id = transaction("SMS");

        start("SMS", id, 2);
        long draftThread = thread("+1555002");
        // The empty-address row is not restored, the draft comes back with a null address in the
        // thread of +1555002, and the type 1 row gets no thread_id.
        assertEquals(Arrays.asList("+1555001|in|1|null", "null|draft|3|" + draftThread),
                rows(PHONE, null, "date", "address", "body", "type", "thread_id"));
        // Restored and skipped rows are both removed; only the backuped 1 row remains.
        assertEquals(Arrays.asList("kept"), rows(backupSms, null, null, "body"));
        assertEquals("2|2", status("SMS", id));
    }
}
