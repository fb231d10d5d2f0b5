package com.sec.android.sCloudBackupProvider;

public final class R {

	public static final class attr {
	}

	public static final class drawable {
		public static final int icon = 0x7f020000;
	}

	public static final class string {
		public static final int app_name = 0x7f030000;
		public static final int read_callLog_Backup = 0x7f030001;
		public static final int read_mms_Backup = 0x7f030005;
		public static final int read_settings_Backup = 0x7f030008;
		public static final int read_sms_Backup = 0x7f030003;
		public static final int read_wallpaper_Backup = 0x7f030009;
		public static final int write_callLog_Backup = 0x7f030002;
		public static final int write_mms_Backup = 0x7f030006;
		public static final int write_settings_Backup = 0x7f030007;
		public static final int write_sms_Backup = 0x7f030004;
		public static final int write_wallpaper_Backup = 0x7f03000a;
	}
}
