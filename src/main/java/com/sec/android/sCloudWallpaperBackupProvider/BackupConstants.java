/*
 * Holds the names and codes the wallpaper backup provider shares. These are the URI match codes,
 * which the provider also uses as table-map keys, plus the table column names, the backup file
 * names, and the directory that deleteFiles clears.
 */
package com.sec.android.sCloudWallpaperBackupProvider;

import com.sec.android.sCloudBaseBackupProvider.BaseBackupConstants;

public class BackupConstants extends BaseBackupConstants {

    public static final String HOMESCREEN_WALLPAPER = "wallpaper";
    public static final String LOCKSCREEN_WALLPAPER = "lockscreen_wallpaper";
    public static final String LOCKSCREEN_WALLPAPER_RIPPLE = "lockscreen_wallpaper_ripple";
    public static final String SOURCE = "WALLPAPER";
    /**
     * The match codes 31, 32 and 33 are the values delete and update switch on, so each must stay
     * distinct.
     */
    public static final int WALLPAPER = 31;

    public static final int WALLPAPER_ID = 32;
    public static final String DATA_FILE_PATH = "/data/data/com.sec.android.sCloudBackupProvider/files";
    public static final String HOMESCREEN_WALLPAPER_PATH = "/data/system/users/0";
    public static final String BACKUPDB_ROW_LOCKSCREEN_NAME = "lockscreen_wallpaper";
    public static final String BACKUPDB_ROW_HOMESCREEN_NAME = "Home_Screen_WallPaper";

    public static final int DELETE_ALL_WALLPAPER = 33;
}
