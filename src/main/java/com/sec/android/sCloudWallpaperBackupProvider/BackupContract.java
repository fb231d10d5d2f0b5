/*
 * Defines the provider's authority, its base and wallpaper content URIs, and the column and
 * backup-file names used by the wallpaper table.
 */
package com.sec.android.sCloudWallpaperBackupProvider;

import android.net.Uri;

import com.sec.android.sCloudBaseBackupProvider.BaseBackupContract;

public final class BackupContract extends BaseBackupContract {

    public static final String AUTHORITY = "com.sec.android.sCloudWallpaperBackupProvider";
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY);
    /**
     * Appends the "wallpaper" segment to the authority URI, which gives the path that
     * buildUriMatcher maps to the WALLPAPER code.
     */
    public static final Uri SOURCE_WALLPAPER_CONTENT_URI = Uri
            .withAppendedPath(CONTENT_URI, BackupConstants.HOMESCREEN_WALLPAPER);

    public class Wallpaper implements SourceColumns {
        public static final String NAME = "name";
        public static final String VALUE = "value";
        /**
         * These two names double as INTEGER column names in the table and as the backup file names
         * that deleteFiles removes.
         */
        public static final String LOCKSCREEN_WALLPAPER_SET = "lockscreen_wallpaper";
        public static final String LOCKSCREEN_WALLPAPER_RIPPLE_SET = "lockscreen_wallpaper_ripple";
    }
}
