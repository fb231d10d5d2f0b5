/*
 * Holds permission name strings and one message permission as constants, so code can refer to them
 * by field instead of repeating the literals.
 */
package com.sec.android.sCloudBackupProvider;

public final class Manifest {
    public static final class permission {
        public static final String READ="com.sec.android.sCloudWallpaperBackupProvider.permission.READ";
        public static final String WRITE="com.sec.android.sCloudWallpaperBackupProvider.permission.WRITE";
        public static final String messages = "com.sec.sCloudBackupApp.messages";
    }
}
