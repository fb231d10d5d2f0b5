/*
 * Exercises the backup providers directly through ContentResolver. It covers insert, query, update
 * and delete on the backup and backup_prog tables, and checks each source table both as a whole
 * and by row id. It also tests the MMS delete_all_mms path, the rejection of unmatched paths, file
 * access by name, and the upgrade of an older call log database.
 */
package com.sec.android.sCloudBackupProvider;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/** The caller's data access, through the providers the manifest declares. */
@RunWith(RobolectricTestRunner.class)
public class ProviderAccessTest extends CallerTestBase {

    private int count(Uri table, String selection) {
        try (Cursor c = resolver.query(table, null, selection, null, null)) {
            return c.getCount();
        }
    }

    /**
     * Reads one column of the first matching row, or returns null when nothing matches.
     */
    private String value(Uri table, String column, String selection) {
        try (Cursor c = resolver.query(table, new String[] {column}, selection, null, null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    @Test
    public void backupAndProgressRowsAreInsertedQueriedUpdatedAndDeleted() {
        Uri backup = uri("SMS", "backup");
        // The returned URI ends in the new row id, so it serves both in the selection below and as
        // a row URI for the update.
        Uri row = resolver.insert(backup, values("name", "phone", "status", 0));
        assertEquals("phone", value(backup, "name", "_id = " + row.getLastPathSegment()));
        assertEquals(1, resolver.update(row, values("status", 2), null, null));
        // With no selection, this reads whichever row comes first, which is the only row in the
        // table here.
        assertEquals("2", value(backup, "status", null));

        Uri progress = uri("SMS", "backup_prog");
        Uri progressRow = resolver.insert(progress, values("transaction_id", 1, "localStatus", 3));
        // A backup_prog row can be updated through its row URI or, further down, through the table
        // URI with a selection on transaction_id.
        assertEquals(1, resolver.update(progressRow,
                values("transaction_id", 1, "localStatus", 2, "localProgress", 100), null, null));
        assertEquals("100", value(progress, "localProgress", "transaction_id = 1"));
        assertEquals(1, resolver.update(progressRow, values("remoteStatus", 2), null, null));
        assertEquals(1, resolver.update(progress, values("localStatus", 1), "transaction_id = 1", null));
        assertEquals("1", value(progress, "localStatus", null));

        assertEquals(1, resolver.delete(progress, "transaction_id = ?", new String[] {"1"}));
        assertEquals(1, resolver.delete(backup, null, null));
        assertEquals(0, count(backup, null));
    }

    @Test
    public void eachSourceTableTakesRowsAndNarrowsToTheRowOfItsPath() {
        // Each entry gives a source name, a table path and one text column that table has.
        String[][] tables = {{"SMS", "sms", "address"}, {"MMS", "mms", "sub"},
                {"CallLogs", "call_logs", "number"}, {"Settings", "system_settings", "name"},
                {"Wallpaper", "wallpaper", "name"}};
        for (String[] t : tables) {
            Uri table = uri(t[0], t[1]);
            ContentValues[] rows = {values(t[2], "a", "backuped", 1), values(t[2], "b", "backuped", 1)};
            assertEquals(2, resolver.bulkInsert(table, rows));
            Uri second = resolver.insert(table, values(t[2], "c", "backuped", 1));
            // The row URI is rebuilt from the table path and the id of row "c".
            Uri row = Uri.withAppendedPath(table, second.getLastPathSegment());

            assertEquals(t[1], 1, resolver.update(row, values("backuped", 0), null, null));
            assertEquals(t[1], 1, count(table, "backuped = 0"));
            // A row URI narrows the given selection to its own id: row "c" still has dirty NULL,
            // so one row updates; after that, dirty 0 and backuped 0 make the same selection match
            // nothing on delete.
            assertEquals(t[1], 1, resolver.update(row, values("dirty", 0), "backuped = 1 OR dirty IS NULL", null));
            assertEquals(t[1], 0, resolver.delete(row, "backuped = 1 OR dirty IS NULL", null));
            // Without a selection, the row URI deletes just row "c", leaving "a" and "b" for the
            // table-wide update below.
            assertEquals(t[1], 1, resolver.delete(row, null, null));
            assertEquals(t[1], 2, count(table, null));
            assertEquals(t[1], 2, resolver.update(table, values("dirty", 1), null, null));
        }
        Uri addr = uri("MMS", "mms/addr");
        // mms/addr is updated here through the table URI with a selection on msg_id.
        resolver.insert(addr, values("msg_id", 5, "address", "+1555"));
        assertEquals(1, resolver.update(addr, values("type", 137), "msg_id = 5", null));
        assertEquals("137", value(addr, "type", null));
    }

    @Test
    public void deleteAllMmsEmptiesEveryMmsTableAndRemovesPartFiles() throws Exception {
        // The part file sits in the app's files folder while the part row's _data names a
        // different folder; only the PART_77 name links them.
        File part = new File("/data/data/com.sec.android.sCloudBackupProvider/files/PART_77");
        part.getParentFile().mkdirs();
        new FileOutputStream(part).close();
        resolver.insert(uri("MMS", "mms"), values("source_id", 1));
        resolver.insert(uri("MMS", "mms/addr"), values("msg_id", 1));
        resolver.insert(uri("MMS", "mms/pending"), values("msg_id", 1));
        resolver.insert(uri("MMS", "mms/part"), values("mid", 1, "_data", "/phone/parts/PART_77"));

        // One delete on delete_all_mms clears the four MMS tables and the part file, and reports
        // 1.
        assertEquals(1, resolver.delete(uri("MMS", "delete_all_mms"), null, null));
        for (String table : new String[] {"mms", "mms/addr", "mms/pending", "mms/part"}) {
            assertEquals(table, 0, count(uri("MMS", table), null));
        }
        assertFalse(part.exists());
    }

    @Test
    public void anUnknownUriIsUnsupported() {
        // "mms" is a table under the MMS authority, but under the SMS authority it matches
        // nothing, so each operation throws.
        Uri unknown = uri("SMS", "mms");
        assertThrows(UnsupportedOperationException.class, () -> resolver.query(unknown, null, null, null, null));
        assertThrows(UnsupportedOperationException.class, () -> resolver.insert(unknown, values("a", 1)));
        assertThrows(UnsupportedOperationException.class, () -> resolver.update(unknown, values("a", 1), null, null));
        assertThrows(UnsupportedOperationException.class, () -> resolver.delete(unknown, null, null));
    }

    @Test
    public void openFileWritesAndReadsANamedFileInsideTheFilesFolderOnly() throws Exception {
        // The file name travels as the filename query parameter; both the write and the read land
        // under that name in the app's files folder.
        Uri file = uri("Wallpaper", "").buildUpon().appendQueryParameter("filename", "photo").build();
        try (OutputStream out = resolver.openOutputStream(file)) {
            out.write(new byte[] {1, 2, 3});
        }
        try (InputStream in = resolver.openInputStream(file)) {
            assertArrayEquals(new byte[] {1, 2, 3}, in.readAllBytes());
        }
        assertTrue(new File(RuntimeEnvironment.getApplication().getFilesDir(), "photo").exists());

        // A missing filename is refused, and so is one that climbs out of the folder with "..".
        assertThrows(UnsupportedOperationException.class, () -> resolver.openInputStream(uri("Wallpaper", "")));
        Uri outside = uri("Wallpaper", "").buildUpon().appendQueryParameter("filename", "../x").build();
        assertThrows(UnsupportedOperationException.class, () -> resolver.openInputStream(outside));
    }

    @Test
    public void aDatabaseOfAnOlderVersionKeepsItsRowsAndGainsTheNewColumns() {
        File path = RuntimeEnvironment.getApplication().getDatabasePath("calllogs.db");
        // Starts from a fresh file, so the provider opens the hand-built version 2 database.
        path.delete();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(path, null);
        // This call_log table lacks logtype, m_content, is_read and new, which the query below
        // names.
        old.execSQL("CREATE TABLE call_log (_id INTEGER PRIMARY KEY AUTOINCREMENT, source_id INTEGER,"
                + " transaction_id INTEGER, number TEXT, date INTEGER, duration INTEGER, type INTEGER,"
                + " name TEXT, dirty INTEGER, deleted INTEGER, key TEXT, backuped INTEGER)");
        old.execSQL("INSERT INTO call_log (number) VALUES ('5550100')");
        old.setVersion(2);
        old.close();

        // Creating the provider opens the version 2 file, so the upgrade has to keep the existing
        // row while adding the missing columns.
        Robolectric.buildContentProvider(com.sec.android.sCloudCallLogsBackupProvider.BackupProvider.class)
                .create("com.sec.android.sCloudCallLogsBackupProvider");
        Uri calls = uri("CallLogs", "call_logs");
        try (Cursor c = resolver.query(calls, new String[] {"number", "logtype", "m_content", "is_read", "new"},
                null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("5550100", c.getString(0));
        }
    }
}
