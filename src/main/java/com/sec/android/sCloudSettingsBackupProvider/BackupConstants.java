/*
 * Adds URI match codes for the settings tables and the SETTINGS source label on top of the base
 * backup constants.
 */
package com.sec.android.sCloudSettingsBackupProvider;

import com.sec.android.sCloudBaseBackupProvider.BaseBackupConstants;

public class BackupConstants extends BaseBackupConstants {
    public static final int SETTINGS_APN = 4;
    public static final int SETTINGS_SYSTEM = 5;
    public static final int SETTINGS_SYSTEM_ID = 6;
    public final static String SOURCE = "SETTINGS";
}
