/*
 * Robolectric tests of the wallpaper job, one case per test. Each test seeds the home bitmap,
 * system settings or rows of the Wallpaper backup table, then opens a transaction. It runs the job
 * through the inherited start helper, with operation 1 to back up or 2 to restore. It then checks
 * the table rows, the files on disk, the implicit service intents and the status. The home bitmap
 * passes through HOME_FILE, the lock screen through a table row, and a lock image under the travel
 * folder through a copy in lockFile.
 */
package com.sec.android.sCloudBackupProvider;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.WallpaperManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.Settings;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.sec.android.sCloudWallpaperBackupProvider.BackupModel;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Wallpaper backup and restore, home screen bitmap and lock screen row. */
@RunWith(RobolectricTestRunner.class)
public class WallpaperJobTest extends CallerTestBase {

    /**
     * The backup leaves the home bitmap in this file, and the restore reads it from here and
     * deletes it afterwards, as the asserts on its length and existence show.
     */
    private static final File HOME_FILE = new File("/data/data/com.sec.android.sCloudBackupProvider/files/wallpaper");
    /**
     * A lock screen image inside the travel folder; backup copies its bytes, and restore writes
     * them back at this same path.
     */
    private static final File TRAVEL_FILE = new File(BackupModel.LOCKSCREEN_WALLPAPER_PATH_TRAVEL, "paris.jpg");
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Where the backup keeps its copy of a travel lock image.
     */
    private final File lockFile = new File(app.getFilesDir(), "lockscreen_wallpaper");
    private final Uri backupWallpaper = uri("Wallpaper", "wallpaper");

    /**
     * These files sit on the host disk, not in Robolectric's per-test state, so each is deleted
     * here or the next test would find it; deleting a missing file just returns false.
     */
    @After
    public void removeFile() {
        HOME_FILE.delete();
        TRAVEL_FILE.delete();
        lockFile.delete();
    }

    /**
     * A 4x3 bitmap filled with one colour, so reading any single pixel tells which bitmap the job
     * set.
     */
    private static Bitmap bitmap(int color) {
        Bitmap b = Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        return b;
    }

    /**
     * Keeps only intents with no component, the implicit ones aimed at the lock screen, and skips
     * the app's own explicit service starts. Each becomes action|default|rippleValue, with -1 for
     * a missing extra, so GET_LOCKSCREEN_ACTION_WALLPAPER_CHOOSER|0|-1 means default 0 and no
     * ripple extra.
     */
    private List<String> startedActions() {
        List<String> actions = new ArrayList<String>();
        for (Intent intent : shadowOf(app).getAllStartedServices()) {
            if (intent.getComponent() == null) {
                actions.add(intent.getAction() + "|" + intent.getIntExtra("default", -1)
                        + "|" + intent.getIntExtra("rippleValue", -1));
            }
        }
        return actions;
    }

    @Test
    public void backupStoresTheHomeBitmapAndTheLockScreenRow() throws Exception {
        WallpaperManager.getInstance(app).setBitmap(bitmap(Color.RED));
        Settings.System.putString(resolver, "lockscreen_wallpaper_path", "/data/wallpaperchooser/lock.jpg");
        Settings.System.putInt(resolver, "lockscreen_ripple_effect", 0);
        // An unrelated setting, which must not show up among the backed-up rows.
        resolver.insert(Settings.System.CONTENT_URI, values("name", "ringtone", "value", "bell"));
        int id = transaction("Wallpaper");

        start("Wallpaper", id, 1);
        // Rows sorted by _id: the home row carries -1 in both lock columns, while the lock row
        // copies the path, 1 and ripple 0 from the settings; the ringtone row is absent.
        assertEquals(Arrays.asList("Home_Screen_WallPaper|/data/system/users/0|-1|-1",
                        "lockscreen_wallpaper|/data/wallpaperchooser/lock.jpg|1|0"),
                rows(backupWallpaper, "transaction_id = " + id + " AND backuped = 1", "_id",
                        "name", "value", "lockscreen_wallpaper", "lockscreen_wallpaper_ripple"));
        assertTrue(HOME_FILE.length() > 0);
        assertEquals(Arrays.asList("GET_LOCKSCREEN_ACTION_WALLPAPER_CHOOSER|0|-1"), startedActions());
        // The same status string, 2|2, ends every run checked in these tests.
        assertEquals("2|2", status("Wallpaper", id));
    }

    @Test
    public void restoreSetsTheHomeBitmapAppliesTheLockScreenRowsAndRemovesTheBackup() throws Exception {
        HOME_FILE.getParentFile().mkdirs();
        // Stands in for the file a backup would have left: a blue PNG.
        try (FileOutputStream out = new FileOutputStream(HOME_FILE)) {
            bitmap(Color.BLUE).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Settings.System.putInt(resolver, "lockscreen_wallpaper", 1);
        // Rows with backuped 0 are the ones this restore applies, one home row and one lock row.
        resolver.insert(backupWallpaper, values("name", "Home_Screen_WallPaper", "value", "/data/system/users/0",
                "lockscreen_wallpaper", -1, "backuped", 0));
        resolver.insert(backupWallpaper, values("name", "lockscreen_wallpaper", "value", "/sdcard/gallery/a.jpg",
                "lockscreen_wallpaper", 1, "lockscreen_wallpaper_ripple", 1, "backuped", 0));
        int id = transaction("Wallpaper");

        start("Wallpaper", id, 2);
        // The system flag selects the home screen bitmap; a blue pixel proves the restored bitmap
        // came from the file.
        Bitmap home = shadowOf(WallpaperManager.getInstance(app)).getBitmap(WallpaperManager.FLAG_SYSTEM);
        assertEquals(Color.BLUE, home.getPixel(1, 1));
        assertEquals(Arrays.asList("SET_LOCKSCREEN_ACTION_GALLERY|-1|1"), startedActions());
        // After the restore no backup row is left, and the home file is gone too.
        assertEquals(0, rows(backupWallpaper, null, null, "_id").size());
        assertFalse(HOME_FILE.exists());
        assertEquals("2|2", status("Wallpaper", id));

        // A second restore with an empty path and lockscreen_wallpaper 0 turns the setting, still
        // 1 from above, back to 0.
        resolver.insert(backupWallpaper, values("name", "lockscreen_wallpaper", "value", "",
                "lockscreen_wallpaper", 0, "backuped", 0));
        start("Wallpaper", id, 2);
        assertEquals(0, Settings.System.getInt(resolver, "lockscreen_wallpaper"));
    }

    @Test
    public void travelLockScreenImageIsBackedUpAndRestored() throws Exception {
        // Five arbitrary bytes, compared byte for byte after each copy.
        byte[] image = {1, 2, 3, 4, 5};
        TRAVEL_FILE.getParentFile().mkdirs();
        Files.write(TRAVEL_FILE.toPath(), image);
        WallpaperManager.getInstance(app).setBitmap(bitmap(Color.RED));
        resolver.insert(Settings.System.CONTENT_URI, values("name", "lockscreen_wallpaper_path",
                "value", TRAVEL_FILE.getPath()));
        int id = transaction("Wallpaper");

        start("Wallpaper", id, 1);
        assertEquals("2|2", status("Wallpaper", id));
        assertArrayEquals(image, Files.readAllBytes(lockFile.toPath()));

        // From here on, the original image is gone and both settings are cleared, so the asserts
        // below can only pass by restoring the row.
        TRAVEL_FILE.delete();
        Settings.System.putString(resolver, "lockscreen_wallpaper_path", "");
        Settings.System.putInt(resolver, "lockscreen_wallpaper", 0);
        resolver.insert(backupWallpaper, values("name", "lockscreen_wallpaper", "value", TRAVEL_FILE.getPath(),
                "lockscreen_wallpaper", 1, "lockscreen_wallpaper_ripple", 0, "backuped", 0));
        start("Wallpaper", id, 2);
        // The five bytes are back at the travel path, and the path, the flag 1 and ripple 0 come
        // from the row.
        assertArrayEquals(image, Files.readAllBytes(TRAVEL_FILE.toPath()));
        assertEquals(TRAVEL_FILE.getPath(), Settings.System.getString(resolver, "lockscreen_wallpaper_path"));
        assertEquals(1, Settings.System.getInt(resolver, "lockscreen_wallpaper"));
        assertEquals(0, Settings.System.getInt(resolver, "lockscreen_ripple_effect"));
    }
}
