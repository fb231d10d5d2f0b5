/*
 * Tests what a STOP broadcast does to phone data and to a restore in progress. It also checks that
 * START does nothing while the source's service is already running. The last test covers
 * BackupUtility's status read and progress reset.
 */
package com.sec.android.sCloudBackupProvider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import com.sec.android.sCloudBaseBackupProvider.BackupUtility;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;

import phone.Device;

/** Stop of a restore, the receiver's running-service check, and BackupUtility. */
@RunWith(RobolectricTestRunner.class)
public class StopAndUtilityTest extends CallerTestBase {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void stopEmptiesThePhoneTableButNeverTheSettings() throws Exception {
        Uri sms = Uri.parse("content://sms");
        resolver.insert(sms, values("address", "+1555001", "body", "hi"));
        resolver.insert(Settings.System.CONTENT_URI, values("name", "ringtone", "value", "bell"));

        // STOP for SMS empties the phone's sms table, while STOP for Settings leaves the system
        // settings as they were.
        stop("SMS");
        assertEquals(Collections.emptyList(), rows(sms, null, null, "_id"));
        stop("Settings");
        assertEquals(Arrays.asList("ringtone|bell"), rows(Settings.System.CONTENT_URI, null, null, "name", "value"));
    }

    @Test
    public void stopDuringARestoreEndsItAsFailedAndWritesNoFurtherRows() throws Exception {
        // Twenty thousand rows keep the restore busy long enough for STOP to arrive partway
        // through.
        ContentValues[] settings = new ContentValues[20000];
        for (int i = 0; i < settings.length; i++) {
            settings[i] = values("name", "key" + i, "value", i, "backuped", 0);
        }
        resolver.bulkInsert(uri("Settings", "system_settings"), settings);
        int id = transaction("Settings");

        Device.sendUntilProgress(new Intent(authority("Settings") + ".START").putExtra("transaction_id", id)
                .putExtra("operation", 2));
        stop("Settings");
        int restored = rows(Settings.System.CONTENT_URI, null, null, "_id").size();
        // Both statuses end at 1, and some but not all of the rows reached the phone.
        assertEquals("1|1", status("Settings", id));
        assertTrue(restored > 0 && restored < settings.length);
    }

    @Test
    public void startWhileTheServiceRunsStartsNothing() throws Exception {
        // Registers the SMS BackupService as already running in the shadow ActivityManager.
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, com.sec.android.sCloudSMSBackupProvider.BackupService.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setServices(Collections.singletonList(running));

        start("SMS", transaction("SMS"), 1);
        // The START must find the service running and start nothing.
        assertNull(shadowOf(app).peekNextStartedService());
    }

    @Test
    public void resetBackupProgressAndGetBackupStatusReadTheTransactionsRows() throws Exception {
        resolver.insert(Uri.parse("content://sms"), values("address", "+1555001", "body", "hi", "date", 1));
        int id = transaction("SMS");
        start("SMS", id, 1);
        Uri progress = uri("SMS", "backup_prog");
        Uri backup = uri("SMS", "backup");

        // Reads the transaction's localStatus, which is 2 after the backup; an authority with no
        // provider yields "FAILED" instead.
        assertEquals("2", BackupUtility.getBackupStatus(id, resolver, progress));
        assertEquals("FAILED", BackupUtility.getBackupStatus(id, resolver, Uri.parse("content://nowhere/backup_prog")));
        // The reset zeroes localProgress and localStatus in backup_prog and status in the backup
        // row, and it still returns true for id + 1, which has no rows.
        assertTrue(BackupUtility.resetBackupProgress(app, id, progress, backup));
        assertEquals("0|0|0", rows(progress, null, null, "localProgress", "localStatus").get(0) + "|"
                + rows(backup, null, null, "status").get(0));
        assertTrue(BackupUtility.resetBackupProgress(app, id + 1, progress, backup));
    }
}
