/*
 * Supplies the settings-specific pieces that the base backup model calls: the provider and
 * phone-table URIs, the column projections, and a SQL filter that leaves a fixed list of setting
 * names out of backup. Each backed-up row keeps only a name and a value. On restore,
 * setRestoreValues deletes any phone setting with the same name before the backed-up name and
 * value are put into the restore values. After the base model reports that restored rows were
 * removed from the backup database, the stored volume, vibrate and ringer settings are pushed to
 * AudioManager.
 */
package com.sec.android.sCloudSettingsBackupProvider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;
import android.provider.Settings;
import android.provider.Settings.SettingNotFoundException;

import com.sec.android.sCloudBaseBackupProvider.BaseBackupModel;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class BackupModel extends BaseBackupModel{

    static String TAG = "Settings Backup Model";
    private final String TRANSITION_ANIMATION_SCALE = "transition_animation_scale";
    private final String WINDOW_ANIMATION_SCALE = "window_animation_scale";
    private final String FONT_SIZE = "font_size";
    private final String LOCKSCREEN_WALLPAPER = "lockscreen_wallpaper";
    private final String FONT_SCALE = "font_scale";
    private final String REMOTE_CONTROL = "remote_control";
    private final String VOICETALK_LANGUAGE = "voicetalk_language";
    private final String LAUNCH_SVOICE = "double_tab_launch";
    private final String DRIVING_MODE = "driving_mode_on";
    private final String OUTGOING_CALL_CONDITION = "bluetooth_headset_call_condition";
    private final String OUTGOING_CALL_TYPE = "bluetooth_headset_call_type";
    private final String EXTRA_RINGER = "extra_ringer";
    private final String PERSONALIZED_EQ1 = "hearing_direction";
    private final String PERSONALIZED_EQ2 = "hearing_diagnosis";
    private final String PERSONALIZED_EQ3 = "hearing_parameters";
    private final String PERSONALIZED_EQ4 = "hearing_revision";
    private final String PERSONALIZED_EQ5 = "volume_hph_music_last_audible";
    private final String PERSONALIZED_EQ6 = "voicecall_eq_list_value";
    private final String PERSONALIZED_EQ7 = "volume_hph_music";
    private final String VIDEO_CALL_IMAGENAME = "preset_name";
    private final String VIDEO_CALL_IMAGEPATH = "preset_path";
    private final String NEGATIVE_COLORS = "high_contrast";
    private final String TIME_DIFFERENCE = "TIME_DIFFERENCE";
    private final String PREVIOUS_SYSTEM_TIME = "PREVIOUS_SYS_TIME";
    private final String PREVIOUS_ELAPSED_TIME = "PREVIOUS_ELAPSED_TIME";
    private final String SCREEN_MODE_SETTING = "screen_mode_setting";
    private final String TERM_STATE = "FOTA_CLIENT_REGISTRATION";
    private final String TERM_TIME = "FOTA_CLIENT_FOTA_TIME";
    private final String PUSH_STATE = "FOTA_CLIENT_PUSH";
    private final String POLL_MODE = "FOTA_CLIENT_TEST";
    private final String POLL_TIME = "FOTA_CLIENT_POLLING_TIME";
    private final String WIDGET_MODE = "FOTA_CLIENT_WIGET_MODE";
    private final String WIDGET_VER = "FOTA_CLIENT_WIGET_VER";
    private final String AUTO_UPDATE = "SOFTWARE_UPDATE_AUTO_UPDATE";
    private final String WIFI_ONLY = "SOFTWARE_UPDATE_WIFI_ONLY";
    private final String PUSH_MSG = "SOFTWARE_UPDATE_PUSH_MESSAGE";
    private final String SCREEN_BRIGHTNESS_MODE = "screen_brightness_mode";
    private final String SCREEN_BRIGHTNESS = "screen_brightness";
    private final String FOTA_START = "SMLDM_FOTA_START";
    private final String FOTA_COUNTRY_CODE = "FOTA_CLIENT_COUNTRY_CODE";

    /**
     * Scratch set that getWhere fills from unwantedColumns and clears before returning, so it is
     * empty between calls and any duplicate names collapse to one entry.
     */
    HashSet<String> removeColumns = new HashSet<String>();

    /**
     * Setting names that the NOT IN filter built by getWhere excludes; a name added here is left
     * out of the filter's results with no other change needed.
     */
    String[] unwantedColumns = {
          TRANSITION_ANIMATION_SCALE,
          WINDOW_ANIMATION_SCALE,
          FONT_SIZE,
          LOCKSCREEN_WALLPAPER,
          FONT_SCALE,
          REMOTE_CONTROL,
          VOICETALK_LANGUAGE,
          LAUNCH_SVOICE,
          DRIVING_MODE,
          OUTGOING_CALL_CONDITION,
          OUTGOING_CALL_TYPE,
          EXTRA_RINGER,
          PERSONALIZED_EQ1,
          PERSONALIZED_EQ2,
          PERSONALIZED_EQ3,
          PERSONALIZED_EQ4,
          PERSONALIZED_EQ5,
          PERSONALIZED_EQ6,
          PERSONALIZED_EQ7,
          VIDEO_CALL_IMAGENAME,
          VIDEO_CALL_IMAGEPATH,
          NEGATIVE_COLORS,
          TIME_DIFFERENCE,
          PREVIOUS_SYSTEM_TIME,
          PREVIOUS_ELAPSED_TIME,
          SCREEN_MODE_SETTING,
          TERM_STATE,
          TERM_TIME,
          PUSH_STATE,
          POLL_MODE,
          POLL_TIME,
          WIDGET_MODE,
          WIDGET_VER,
          AUTO_UPDATE,
          WIFI_ONLY,
          PUSH_MSG,
          SCREEN_BRIGHTNESS_MODE,
          SCREEN_BRIGHTNESS,
          FOTA_START,
          FOTA_COUNTRY_CODE
    };

    public BackupModel(Context context) {
        super(context);
    }

    @Override
    protected Uri getContentUri() {
            return BackupContract.CONTENT_URI;
    }
    @Override
    protected Uri getContentUriSource() {
        return BackupContract.SOURCE_SETTINGS_CONTENT_URI;
    }

    @Override
    protected String[] getSourceProjection() {
        // getBackupValue reads name and value from its cursor by column name, so those columns are
        // listed here.
        return new String[] {
            "_id",
            "name",
            "value"
        };
   }

   @Override
    protected String[] getIncrementProjection() {
        return new String[] {
            "_id"
        };
    }

    @Override
    protected String getIdColumnName() {
        return "_id";
    }

    @Override
    protected String getWhere() {

        // The set is rebuilt on every call because the end of this method clears it again.
        for(int i=0;i<unwantedColumns.length;i++)
        {
           removeColumns.add(unwantedColumns[i]);
        }

        // With only the two names a and b in the set, this builds the filter name NOT IN
        // ('a','b'), with the names in the set's iteration order.
        StringBuilder whereStr = new StringBuilder();
        whereStr.append("name")
        .append(" NOT IN (");
        appendIds(whereStr, removeColumns);
        whereStr.append(")");
        removeColumns.clear();

        return whereStr.toString();
    }

    /**
     * Writes each name wrapped in single quotes and followed by a comma, then trims the last
     * character. The set must not be empty, or the trim removes the opening parenthesis instead of
     * a comma. Names are written without escaping, so none may contain a single quote.
     */
    private void appendIds(StringBuilder sb, Set<String> removeColumns) {
        Iterator<String> it = removeColumns.iterator();
        while(it.hasNext()) {
            String id = it.next();
            sb.append("'").append(id).append("'").append(',');
        }
        sb.setLength(sb.length()-1); // removing the additional ','
    }

    @Override
    protected Uri getPhoneTableContentUri() {
        // Restores write to the system settings table, and setRestoreValues deletes existing
        // entries from it by name.
        return Settings.System.CONTENT_URI;
    }

    @Override
    protected ContentValues getBackupValue(Cursor cursor) {
        // Only name and value are copied, so the source _id does not travel with the backup row.
        ContentValues values = new ContentValues();
        values.put("name", cursor.getString(cursor.getColumnIndex("name")));
        values.put("value", cursor.getString(cursor.getColumnIndex("value")));
        return values;
    }

    @Override
    protected String getOrderByColumnName() {
        // Orders backup rows by the source_id column that the provider's system_settings table
        // defines.
        return "source_id";
    }

    @Override
    protected String[] getBackupProjectionColumn() {
        return new String[] { "source_id" };
    }

    @Override
    protected boolean removeRestoredDataFromBackupDB(int restoreId) {
        // Audio state is touched only when the base removal succeeds; on false nothing is applied
        // to AudioManager.
        if(super.removeRestoredDataFromBackupDB(restoreId)){
            setRestoredSettings();
            return true;
        }else{
            return false;
        }
    }

    /**
     * Reads each audio-related system setting and applies it to AudioManager with flags 0. Each
     * read has its own try, so a missing setting skips only its own stream.
     */
    private void setRestoredSettings()
   {
           ContentResolver cr = mContext.getContentResolver();
           AudioManager am = (AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE);
           try{
               am.setStreamVolume(AudioManager.STREAM_VOICE_CALL,Settings.System.getInt(cr, "volume_voice"),0);
               }catch(SettingNotFoundException e){}
           try{
               am.setStreamVolume(AudioManager.STREAM_MUSIC,Settings.System.getInt(cr, "volume_music"),0);
               }catch(SettingNotFoundException e){}
           try{
               am.setStreamVolume(AudioManager.STREAM_SYSTEM,Settings.System.getInt(cr, "volume_system"),0);
               }catch(SettingNotFoundException e){}
           try{
               am.setStreamVolume(AudioManager.STREAM_RING,Settings.System.getInt(cr, "volume_ring"),0);
               }catch(SettingNotFoundException e){}
           try{
               am.setStreamVolume(AudioManager.STREAM_NOTIFICATION,Settings.System.getInt(cr, "volume_notification"),0);
               }catch(SettingNotFoundException e){}
           try{
               am.setStreamVolume(AudioManager.STREAM_ALARM,Settings.System.getInt(cr, "volume_alarm"),0);
               }catch(SettingNotFoundException e){}
           try{
               // The stored vibrate_on integer is passed unchanged as the ringer vibrate setting.
               am.setVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER, Settings.System.getInt(cr,"vibrate_on"));
               }catch(SettingNotFoundException e){}
           try{
               // If mode_ringer is missing, the three last-audible volumes and the ringer mode are
               // all skipped. When it is present, those volumes are set first and the ringer mode
               // is applied last.
               int mode_ringer = Settings.System.getInt(cr, "mode_ringer");
               try{
                   am.setStreamVolume(AudioManager.STREAM_RING,Settings.System.getInt(cr, "volume_ring_last_audible"),0);
                   }catch(SettingNotFoundException e){}
               try{
                   am.setStreamVolume(AudioManager.STREAM_NOTIFICATION,Settings.System.getInt(cr, "volume_notification_last_audible"),0);
                   }catch(SettingNotFoundException e){}
               try{
                   am.setStreamVolume(AudioManager.STREAM_SYSTEM,Settings.System.getInt(cr, "volume_system_last_audible"),0);
                   }catch(SettingNotFoundException e){}
               am.setRingerMode(mode_ringer);
               }catch(SettingNotFoundException e){}
    }

      @Override
    protected boolean setRestoreValues(ContentValues restoreValues, Cursor backupDataCursor,
            ContentResolver contentResolver) {
       // The value and name are taken from the backup cursor. The delete removes every phone
       // setting whose name equals the backed-up name, so the restored entry replaces it rather
       // than sitting beside it. The method always returns true.
       restoreValues.put("value", backupDataCursor.getString(backupDataCursor.getColumnIndex("value")));
       contentResolver.delete(getPhoneTableContentUri(), "name = ? "
          , new String[]{(backupDataCursor.getString(backupDataCursor.getColumnIndex("name")))});
          //Delete the entry if already exists in the phone.
       restoreValues.put("name", backupDataCursor.getString(backupDataCursor.getColumnIndex("name")));
       return true;
   }

      @Override
    protected String getTag() {
        return TAG;
    }

}
