/*
 * Names the settings backup provider's content URIs, so callers can address its table without
 * spelling out the authority string.
 */
package com.sec.android.sCloudSettingsBackupProvider;

import android.net.Uri;

import com.sec.android.sCloudBaseBackupProvider.BaseBackupContract;

public final class BackupContract extends BaseBackupContract {

	public static final String AUTHORITY = "com.sec.android.sCloudSettingsBackupProvider";
	/**
	 * Root of the URIs here; table paths such as system_settings are appended to it.
	 */
	public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY);

	/**
	 * Path "system_settings" under this provider's authority, matched to BackupConstants.SETTINGS_SYSTEM.
	 */
	public static final Uri SOURCE_SETTINGS_CONTENT_URI = Uri.withAppendedPath(CONTENT_URI, "system_settings");
}
