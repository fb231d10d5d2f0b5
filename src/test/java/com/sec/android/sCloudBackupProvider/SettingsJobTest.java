/*
 * Tests system settings jobs through Settings.System. A backup copies only some names into the
 * system_settings backup table. A restore writes the names back and sets the AudioManager stream
 * volumes from the volume rows.
 */
package com.sec.android.sCloudBackupProvider;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.media.AudioManager;
import android.net.Uri;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

/** System settings backup and restore, volumes replayed into AudioManager. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobTest extends CallerTestBase {

    private static final Uri PHONE = Settings.System.CONTENT_URI;
    private final Uri backupSettings = uri("Settings", "system_settings");

    @Test
    public void backupLeavesOutTheUnwantedNames() throws Exception {
        for (String[] setting : new String[][] {{"volume_music", "5"}, {"font_scale", "1.0"},
                {"ringtone", "bell"}, {"screen_brightness", "100"}}) {
            resolver.insert(PHONE, values("name", setting[0], "value", setting[1]));
        }
        int id = transaction("Settings");

        start("Settings", id, 1);
        // font_scale and screen_brightness are left out; volume_music and ringtone are copied in
        // insertion order with backuped 1 and dirty 1.
        assertEquals(Arrays.asList("volume_music|5|1|1", "ringtone|bell|1|1"),
                rows(backupSettings, null, "source_id", "name", "value", "backuped", "dirty"));
        assertEquals("2|2", status("Settings", id));
    }

    @Test
    public void restoreReplacesEachNameAndReplaysTheVolumes() throws Exception {
        // The phone already holds volume_music 3 and ringtone, and the backup brings volume_music
        // 7 and a new volume_alarm 4.
        resolver.insert(PHONE, values("name", "volume_music", "value", "3"));
        resolver.insert(PHONE, values("name", "ringtone", "value", "bell"));
        resolver.insert(backupSettings, values("name", "volume_music", "value", "7", "backuped", 0));
        resolver.insert(backupSettings, values("name", "volume_alarm", "value", "4", "backuped", 0));
        int id = transaction("Settings");

        start("Settings", id, 2);
        // volume_music is replaced rather than doubled, volume_alarm is added and ringtone is
        // untouched; ordering by name keeps the list stable.
        assertEquals(Arrays.asList("ringtone|bell", "volume_alarm|4", "volume_music|7"),
                rows(PHONE, null, "name", "name", "value"));
        AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        // The restored values 7 and 4 also reach the music and alarm streams, not only the
        // settings table.
        assertEquals(7, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_ALARM));
        assertEquals(0, rows(backupSettings, null, null, "_id").size());
        assertEquals("2|2", status("Settings", id));
    }
}
