/*
 * Tests MMS jobs. Each phone message is built with a sender address, a recipient address and one
 * image part whose bytes go through the phone provider's stream. START broadcasts then run a
 * backup or a restore. The assertions follow rows across the backup provider's mms, mms/addr,
 * mms/part and mms/pending tables, and also check the part copies in BACKUP_DIR, the phone's own
 * tables and the transaction status.
 */
package com.sec.android.sCloudBackupProvider;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

/** MMS backup and restore (messages, addresses, parts and their bytes, pending entries). */
@RunWith(RobolectricTestRunner.class)
public class MmsJobTest extends CallerTestBase {

    /**
     * Folder that part copies are written to and read from; the tests find files in it by a PART_
     * name.
     */
    private static final File BACKUP_DIR = new File("/data/data/com.sec.android.sCloudBackupProvider/files");
    private static final Uri PHONE = Uri.parse("content://mms");

    private long message(int box, int type, long date, String from, String to, byte[] attachment) throws Exception {
        long id = Long.parseLong(resolver.insert(PHONE, values("msg_box", box, "m_type", type, "date", date,
                "sub", "subject " + date)).getLastPathSegment());
        // Type 137 marks the sender address and 151 the recipient, both with charset 106.
        resolver.insert(Uri.parse("content://mms/" + id + "/addr"), values("address", from, "type", 137, "charset", 106));
        resolver.insert(Uri.parse("content://mms/" + id + "/addr"), values("address", to, "type", 151, "charset", 106));
        Uri part = resolver.insert(Uri.parse("content://mms/" + id + "/part"),
                values("seq", 0, "ct", "image/png", "_data", "file"));
        // The attachment bytes are written through the part's own URI, so the backup has file
        // content to copy.
        try (OutputStream out = resolver.openOutputStream(part)) {
            out.write(attachment);
        }
        return id;
    }

    @Test
    public void backupCopiesMessagesWithTheirPartsAddressesAndPendingRows() throws Exception {
        // A box 1 message and a box 4 message; only the box 4 one is expected to produce a pending
        // row.
        long received = message(1, 132, 100, "+1555001", "+1555000", new byte[] {1, 2});
        long pending = message(4, 130, 200, "+1555000", "+1555002", new byte[] {3});
        int id = transaction("MMS");

        start("MMS", id, 1);
        assertEquals(Arrays.asList(received + "|132|subject 100|1|1", pending + "|130|subject 200|1|1"),
                rows(uri("MMS", "mms"), null, "source_id", "source_id", "m_type", "sub", "backuped", "dirty"));
        // Addresses come back in insertion order, two per message, each stamped with the running
        // transaction id.
        assertEquals(Arrays.asList(received + "|+1555001|137|" + id, received + "|+1555000|151|" + id,
                        pending + "|+1555000|137|" + id, pending + "|+1555002|151|" + id),
                rows(uri("MMS", "mms/addr"), null, "_id", "msg_id", "address", "type", "transaction_id"));
        assertEquals(Arrays.asList(pending + "|" + id), rows(uri("MMS", "mms/pending"), null, null, "msg_id", "transaction_id"));
        // The backed-up part's _data ends in a PART_ name; the text from "PART_" onward locates
        // its copy in BACKUP_DIR.
        String data = rows(uri("MMS", "mms/part"), "mid = " + received, null, "_data").get(0);
        File copy = new File(BACKUP_DIR, data.substring(data.indexOf("PART_")));
        assertArrayEquals(new byte[] {1, 2}, Files.readAllBytes(copy.toPath()));
        assertEquals("2|2", status("MMS", id));

        // Once the box 4 message is gone from the phone, the second backup marks it deleted 1 and
        // removes its address, part and pending rows, while the received message keeps all of its
        // own.
        resolver.delete(Uri.withAppendedPath(PHONE, Long.toString(pending)), null, null);
        start("MMS", id, 1);
        assertEquals(Arrays.asList(received + "|null", pending + "|1"),
                rows(uri("MMS", "mms"), null, "source_id", "source_id", "deleted"));
        assertEquals(Arrays.asList(Long.toString(received), Long.toString(received)),
                rows(uri("MMS", "mms/addr"), null, null, "msg_id"));
        assertEquals(Arrays.asList(Long.toString(received)), rows(uri("MMS", "mms/part"), null, null, "mid"));
        assertEquals(Collections.emptyList(), rows(uri("MMS", "mms/pending"), null, null, "msg_id"));
        // Removes the copy this test left in BACKUP_DIR.
        copy.delete();
    }

    @Test
    public void aPhoneMessageMissingBelowABackedUpOneIsAddedOnce() throws Exception {
        long first = message(1, 132, 100, "+1555001", "+1555000", new byte[] {1});
        long second = message(1, 132, 200, "+1555001", "+1555000", new byte[] {2});
        int id = transaction("MMS");
        // Seeds the backup with the newer message alone, as already backed up; the run must add
        // the older, lower-id one once and mark neither row deleted.
        resolver.insert(uri("MMS", "mms"), values("transaction_id", id, "source_id", second, "date", 200, "backuped", 1));

        start("MMS", id, 1);
        assertEquals(Arrays.asList(first + "|null", second + "|null"),
                rows(uri("MMS", "mms"), null, "source_id", "source_id", "deleted"));
    }

    @Test
    public void restoreWritesMessagesToTheirThreadsWithPartsAndPendingRows() throws Exception {
        // The saved copy is named PART_9001, while the part row below points at /old/PART_9001, so
        // the restore has to find the file by that name and not by the old folder.
        BACKUP_DIR.mkdirs();
        File saved = new File(BACKUP_DIR, "PART_9001");
        try (FileOutputStream out = new FileOutputStream(saved)) {
            out.write(new byte[] {7, 8, 9});
        }
        // Source ids 11 and 12 are the values that the address, part and pending rows below use as
        // msg_id or mid.
        resolver.insert(uri("MMS", "mms"), values("source_id", 11, "msg_box", 1, "m_type", 132, "date", 10, "backuped", 0));
        resolver.insert(uri("MMS", "mms"), values("source_id", 12, "msg_box", 4, "m_type", 128, "date", 20, "backuped", 0));
        resolver.insert(uri("MMS", "mms/addr"), values("msg_id", 11, "address", "+1555001", "type", 137, "charset", 106));
        resolver.insert(uri("MMS", "mms/addr"), values("msg_id", 11, "address", "+1555000", "type", 151, "charset", 106));
        resolver.insert(uri("MMS", "mms/addr"), values("msg_id", 12, "address", "+1555000", "type", 137, "charset", 106));
        resolver.insert(uri("MMS", "mms/addr"), values("msg_id", 12, "address", "+1555002", "type", 151, "charset", 106));
        resolver.insert(uri("MMS", "mms/part"), values("mid", 11, "seq", 0, "ct", "image/png", "_data", "/old/PART_9001"));
        resolver.insert(uri("MMS", "mms/pending"), values("msg_id", 12, "msg_type", 128, "proto_type", 1,
                "err_type", 2, "err_code", 3, "retry_index", 4, "last_try", 5, "due_time", 6));
        int id = transaction("MMS");

        start("MMS", id, 2);
        // Each restored message goes into the thread of one of its addresses: the box 1 message
        // into that of its type 137 address, the box 4 message into that of its type 151 address.
        assertEquals(Arrays.asList("1|132|" + thread("+1555001"), "4|128|" + thread("+1555002")),
                rows(PHONE, null, "date", "msg_box", "m_type", "thread_id"));
        String receivedId = rows(PHONE, "date = 10", null, "_id").get(0);
        String sentId = rows(PHONE, "date = 20", null, "_id").get(0);
        assertEquals(Arrays.asList("+1555001|137", "+1555000|151"),
                rows(Uri.parse("content://mms/" + receivedId + "/addr"), null, "_id", "address", "type"));
        String partId = rows(Uri.parse("content://mms/" + receivedId + "/part"), null, null, "_id").get(0);
        try (InputStream in = resolver.openInputStream(Uri.parse("content://mms/part/" + partId))) {
            assertArrayEquals(new byte[] {7, 8, 9}, in.readAllBytes());
        }
        // The pending row keeps every field except msg_id, which now holds the phone's new id for
        // the box 4 message instead of source id 12.
        assertEquals(Arrays.asList(sentId + "|128|1|2|3|4|5|6"), rows(Uri.parse("content://mms-sms/pending"), null, null,
                "msg_id", "msg_type", "proto_type", "err_type", "err_code", "retry_index", "last_try", "due_time"));
        // The restore empties all four backup tables and deletes the part copy it read.
        for (String table : new String[] {"mms", "mms/addr", "mms/part", "mms/pending"}) {
            assertTrue(table, rows(uri("MMS", table), null, null, "_id").isEmpty());
        }
        assertFalse(saved.exists());
        assertEquals("2|2", status("MMS", id));
    }
}
