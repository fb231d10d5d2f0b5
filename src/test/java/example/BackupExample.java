/*
 * A walkthrough run as a test: it fills the phone's SMS table, backs it up, and prints the
 * provider's sms and backup tables. It then wipes the phone's messages, restores them and prints
 * the phone's table again. Each step goes through a ContentResolver, and each command is a
 * broadcast handed to Device, whose send returns only after the work for that operation has
 * finished.
 */
package example;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import phone.Device;

/**
 * The start: a caller backs up the phone's SMS through the SMS provider, then restores them, as
 * the cloud backup app does. Run it with: mvn -q test -Dtest=BackupExample
 */
@RunWith(RobolectricTestRunner.class)
public class BackupExample {

    private static final String AUTHORITY = "com.sec.android.sCloudSMSBackupProvider";

    @Test
    public void backupAndRestoreSms() throws Exception {
        Device.install();
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        Uri phoneSms = Uri.parse("content://sms");
        String[][] messages = {{"+15550101", "Hello"}, {"+15550102", "See you at six"}, {"+15550103", "Done"}};
        for (int i = 0; i < messages.length; i++) {
            ContentValues sms = new ContentValues();
            sms.put("address", messages[i][0]);
            sms.put("body", messages[i][1]);
            // A base time plus the index keeps the three dates distinct and in insertion order.
            sms.put("date", 1700000000000L + i);
            sms.put("type", 1);
            resolver.insert(phoneSms, sms);
        }

        ContentValues transaction = new ContentValues();
        transaction.put("name", "example");
        // The new transaction's id is the last segment of the URI the insert returns.
        long id = Long.parseLong(resolver.insert(Uri.parse("content://" + AUTHORITY + "/backup"),
                transaction).getLastPathSegment());

        Device.send(command(".START", id, 1));
        System.out.println("Backed up:");
        print(resolver, Uri.parse("content://" + AUTHORITY + "/sms"), new String[] {"source_id", "address", "body", "backuped"});
        print(resolver, Uri.parse("content://" + AUTHORITY + "/backup"), new String[] {"_id", "status"});

        ContentValues toRestore = new ContentValues();
        // Setting backuped to 0 on every row marks all of them for restore. Emptying the phone's
        // table means any message printed afterwards comes from the backup.
        toRestore.put("backuped", 0);
        resolver.update(Uri.parse("content://" + AUTHORITY + "/sms"), toRestore, null, null);
        resolver.delete(phoneSms, null, null);
        Device.send(command(".START", id, 2));
        System.out.println("Restored to the phone:");
        print(resolver, phoneSms, new String[] {"_id", "address", "body"});
        print(resolver, Uri.parse("content://" + AUTHORITY + "/backup"), new String[] {"_id", "status"});
    }

    private static Intent command(String action, long transactionId, int operation) {
        // The id is narrowed to int because Device reads it with getIntExtra; a long extra would
        // read as the default 0, and Device would then return without waiting for the work.
        return new Intent(AUTHORITY + action).putExtra("transaction_id", (int) transactionId)
                .putExtra("operation", operation);
    }

    private static void print(ContentResolver resolver, Uri uri, String[] columns) {
        try (Cursor c = resolver.query(uri, columns, null, null, null)) {
            System.out.println(uri + "\n" + DatabaseUtils.dumpCursorToString(c));
        }
    }
}
