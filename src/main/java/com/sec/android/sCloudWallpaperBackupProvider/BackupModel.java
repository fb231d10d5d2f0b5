/*
 * Backs up and restores the home screen and lock screen wallpaper through a content provider. On
 * backup, updateBackupDB writes one home row and one lock row keyed by name and transaction id. It
 * also saves a static home wallpaper as a PNG file and sends intents to a service to fetch lock
 * screen images. On restore, setRestoreValues dispatches by row name. Home rows either reload the
 * saved bitmap or reselect an installed live wallpaper by its service name. Lock rows either start
 * a service with a set action, copy a travel image back from the provider, or revert to the
 * default; isLiveWallpaperAvailable must run before a live wallpaper is applied because it fills
 * mLiveWallpaperPackage.
 */
package com.sec.android.sCloudWallpaperBackupProvider;

import android.app.WallpaperInfo;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.Settings;
import android.service.wallpaper.WallpaperService;
import android.util.Log;

import com.sec.android.sCloudBaseBackupProvider.BaseBackupModel;
import com.sec.android.sCloudBaseBackupProvider.LOG;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Supplies the URIs, projections and per-row backup and restore behaviour that BaseBackupModel
 * asks for through its overridden hooks, keeping mContext and mLiveWallpaperPackage as shared
 * state.
 */
public class BackupModel extends BaseBackupModel {

    /**
     * Used as the tag on every log line here and returned by getTag.
     */
    static String TAG = "Wallpaper Backup Model";

    /**
     * These three markers are matched with contains() against a lock screen path, in this order,
     * by both the get and the set dispatch; the travel marker is a full directory prefix and is
     * also the base of the canonical containment check.
     */
    public static final String LOCKSCREEN_WALLPAPER_PATH_GALLERY = "gallery";
    public static final String LOCKSCREEN_WALLPAPER_PATH_CHOOSER = "wallpaperchooser";
    public static final String LOCKSCREEN_WALLPAPER_PATH_TRAVEL = "/data/data/com.samsung.android.service.travel/files/images/";

    @Override
    protected Uri getContentUri() {
        return BackupContract.CONTENT_URI;
    }

    @Override
    protected Uri getContentUriSource() {
        return BackupContract.SOURCE_WALLPAPER_CONTENT_URI;
    }

    @Override
    protected String[] getSourceProjection() {
        // The two lockscreen columns hold -1 on home rows, so only lock rows carry meaningful
        // values there.
        return new String[]{"_id", "name", "value", "lockscreen_wallpaper", "lockscreen_wallpaper_ripple"};
    }

    @Override
    protected String[] getIncrementProjection() {
        return new String[]{"_id"};
    }

    @Override
    protected String getIdColumnName() {
        return "_id";
    }

    @Override
    protected Uri getPhoneTableContentUri() {
        return Settings.System.CONTENT_URI;
    }

    @Override
    protected boolean setRestoreValues(ContentValues contentValues, Cursor cursor, ContentResolver cr) {
        boolean needsUpdate = true;

        if (cursor.getString(cursor.getColumnIndex("name")).equals(BackupConstants.BACKUPDB_ROW_HOMESCREEN_NAME)) {
            if (cursor.getString(cursor.getColumnIndex("value")).equals(BackupConstants.HOMESCREEN_WALLPAPER_PATH)) {
                restoreHomeScreenWallPaper();
            } else {
                restoreHomeScreenLiveWallPaper(cursor.getString(cursor.getColumnIndex("value")));
            }
            needsUpdate = false;
        } else if (cursor.getString(cursor.getColumnIndex("name")).equals(BackupConstants.BACKUPDB_ROW_LOCKSCREEN_NAME)) {
            // A value of 1 means a custom image to restore by path, and 0 means the default
            // wallpaper; any other value, such as the -1 stored on home rows, changes nothing.
            if (cursor.getInt(cursor.getColumnIndex("lockscreen_wallpaper")) == 1) {
                restoreLockScreenWallPaper(cursor.getString(cursor.getColumnIndex("value")), cursor.getInt(cursor.getColumnIndex("lockscreen_wallpaper_ripple")));
            } else if (cursor.getInt(cursor.getColumnIndex("lockscreen_wallpaper")) == 0) {
                // use the default lock screen wallpaper
                Settings.System.putInt(mContext.getContentResolver(), "lockscreen_wallpaper", 0);
            }
            needsUpdate = false;
        }

        return needsUpdate;
    }

    /**
     * Chooses a service action from the saved path and always starts the intent afterwards. The
     * check order decides ties: a path containing both "gallery" and "wallpaperchooser" counts as
     * gallery. An empty path is what backedLockScreen stores when the setting was missing, and it
     * maps to the chooser action. A travel path is copied straight from the provider file instead
     * of getting an action.
     */
    private void restoreLockScreenWallPaper(String lockscreenPath, int rippleValue) {
        Intent intent = new Intent();

        intent.putExtra("rippleValue", rippleValue);

        if (lockscreenPath.equals("")) {
            intent.setAction("SET_LOCKSCREEN_ACTION_WALLPAPER_CHOOSER");
        } else if (lockscreenPath.contains(LOCKSCREEN_WALLPAPER_PATH_GALLERY)) {
            intent.setAction("SET_LOCKSCREEN_ACTION_GALLERY");
        } else if (lockscreenPath.contains(LOCKSCREEN_WALLPAPER_PATH_CHOOSER)) {
            intent.setAction("SET_LOCKSCREEN_ACTION_WALLPAPER_CHOOSER");
        } else if (lockscreenPath.contains(LOCKSCREEN_WALLPAPER_PATH_TRAVEL)) {
            setLockScreenTravel(lockscreenPath, rippleValue);
        }

        LOG.i(TAG, "Starting the service here");
        mContext.startService(intent);
        LOG.i(TAG, "Service finished");
    }

    @Override
    protected ContentValues getBackupValue(Cursor cursor) {
        ContentValues value = new ContentValues();
        value.put("name", cursor.getString(cursor.getColumnIndex("name")));
        value.put("value", cursor.getString(cursor.getColumnIndex("value")));
        value.put("lockscreen_wallpaper", cursor.getInt(cursor.getColumnIndex("lockscreen_wallpaper")));
        value.put("lockscreen_wallpaper_ripple", cursor.getInt(cursor.getColumnIndex("lockscreen_wallpaper_ripple")));
        return value;
    }

    @Override
    protected String[] getBackupProjectionColumn() {
        return new String[]{"source_id"};
    }

    @Override
    protected boolean removeRestoredDataFromBackupDB(int id) {

        // The delete goes through the delete_all_wallpaper path rather than a per-row selection.
        // Success means the deleted count equals mCount; for example, 2 rows deleted against an
        // mCount of 2 returns true, and 1 returns false.
        int retVal = mContext.getContentResolver().delete(Uri.withAppendedPath(getContentUri(), "delete_all_wallpaper"), null, null);
        if (retVal == mCount) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    protected String getTag() {
        return TAG;
    }

    @Override
    protected String getOrderByColumnName() {
        return "source_id";
    }

    /**
     * mContext is assigned here and used by every provider, settings and service call in this
     * class.
     */
    public BackupModel(Context context) {
        super(context);
        mContext = context;
    }

    @Override
    protected void updateBackupDB(Cursor cursor) {
        // The home row is written before the lock row, and the listener's onStart and onStop
        // bracket both. SUCCESS is passed to onStop unconditionally.
        mStatusListener.onStart(mTransactionId, mOperation);
        backedUpWallPaper(mTransactionId, mContext);
        backedLockScreen(mTransactionId, mContext);
        mStatusListener.onStop(mOperation, BackupConstants.STATUS.SUCCESS);
    }

    /**
     * Reads the three lock settings, defaulting the two integers to 1 when absent, and turns a
     * null path into "" so restore picks the chooser action. The row is upserted: if a row with
     * this name and transaction id already exists it is updated, otherwise it is inserted.
     * Repeating a backup within one transaction therefore rewrites one row instead of adding
     * another.
     */
    private void backedLockScreen(int transId, Context context) {
        ContentValues values = new ContentValues();
        String lockWallPaperPath = Settings.System.getString(mContext.getContentResolver(), "lockscreen_wallpaper_path");
        int isSystemWallpaper = Settings.System.getInt(mContext.getContentResolver(), "lockscreen_wallpaper", 1);
        int rippleValue = Settings.System.getInt(mContext.getContentResolver(), "lockscreen_ripple_effect", 1);
        if (lockWallPaperPath == null) {
            lockWallPaperPath = "";
        }
        values.put("lockscreen_wallpaper", isSystemWallpaper);
        values.put("lockscreen_wallpaper_ripple", rippleValue);
        values.put("value", lockWallPaperPath);
        values.put("name", BackupConstants.BACKUPDB_ROW_LOCKSCREEN_NAME);
        values.put("transaction_id", transId);
        values.put("dirty", 1);
        values.put("backuped", 1);

        String[] projection = {"value"};
        String selection = "name = ? AND transaction_id = ? ";
        String[] selectionArgs = {BackupConstants.BACKUPDB_ROW_LOCKSCREEN_NAME, Integer.toString(transId)};

        // The cursor is only checked for a first row and is closed on both branches below.
        Cursor checkCursor = context.getContentResolver().query(getContentUriSource(), projection, selection, selectionArgs, null);

        if (checkCursor != null && checkCursor.moveToFirst()) {
            context.getContentResolver().update(getContentUriSource(), values, selection, selectionArgs);
        } else {
            context.getContentResolver().insert(getContentUriSource(), values);
        }

        if (checkCursor != null) {
            checkCursor.close();
        }
        // Runs after the row is written and uses the same normalised path, so an empty path
        // requests the default image.
        getLockWallPaper(lockWallPaperPath);
    }

    /**
     * Mirrors the restore dispatch with GET actions. The "default" extra is 1 for an empty path,
     * meaning no custom image, and 0 for a chooser path; the gallery action carries no extra. A
     * travel path pushes the file into the provider instead of setting an action.
     */
    private void getLockWallPaper(String path) {
        Intent intent = new Intent();
        if (path.equals("")) {
            intent.setAction("GET_LOCKSCREEN_ACTION_WALLPAPER_CHOOSER");
            intent.putExtra("default", 1);
        } else if (path.contains(LOCKSCREEN_WALLPAPER_PATH_GALLERY)) {
            intent.setAction("GET_LOCKSCREEN_ACTION_GALLERY");
        } else if (path.contains(LOCKSCREEN_WALLPAPER_PATH_CHOOSER)) {
            intent.setAction("GET_LOCKSCREEN_ACTION_WALLPAPER_CHOOSER");
            intent.putExtra("default", 0);
        } else if (path.contains(LOCKSCREEN_WALLPAPER_PATH_TRAVEL)) {
            getLockScreenTravel(path);
        }

        LOG.i(TAG, "Starting the service here");
        mContext.startService(intent);
        LOG.i(TAG, "Service finished for getting the lock screen");
    }

    /**
     * Does nothing unless the service name matches an installed wallpaper, because the component's
     * package comes from mLiveWallpaperPackage, which that lookup fills.
     */
    private void restoreHomeScreenLiveWallPaper(String path) {
        boolean isLiveWallpaperFound = isLiveWallpaperAvailable(path);
        if (isLiveWallpaperFound) {
            final Intent intent = new Intent(WallpaperService.SERVICE_INTERFACE);

            // The component is the installed wallpaper's application package with the full
            // service name as the class; the service may live in a subpackage of that package.
            intent.setClassName(mLiveWallpaperPackage, path);

            // Applying suitable method to apply live wallpaper to mobile.
            WallpaperManager wallpaperManager = WallpaperManager.getInstance(mContext);
            try {
                // The wallpaper service is reached by reflection: getIWallpaperManager returns the
                // service object, and its setWallpaperComponent is called with the built
                // component. Any reflective failure is only printed, and the home wallpaper stays
                // unchanged.
                Method getService = wallpaperManager.getClass().getMethod("getIWallpaperManager");
                Object service = getService.invoke(wallpaperManager);
                Method method = service.getClass().getMethod("setWallpaperComponent", ComponentName.class);
                method.invoke(service, intent.getComponent());
            } catch (IllegalAccessException e1) {
                e1.printStackTrace();
            } catch (InvocationTargetException e2) {
                e2.printStackTrace();
            } catch (NoSuchMethodException e3) {
                e3.printStackTrace();
            }
        }
    }

    /**
     * Set only when isLiveWallpaperAvailable finds a match; on a miss it keeps whatever value it
     * held before.
     */
    private String mLiveWallpaperPackage;

    /**
     * Scans every installed service that answers the wallpaper service intent, with metadata
     * loaded so WallpaperInfo can parse it. Entries whose metadata fails to parse are logged and
     * skipped. The first exact service-name match wins and stops the loop.
     */
    private boolean isLiveWallpaperAvailable(String path) {
        boolean isLiveWallpaperAvailable = false;

        // Checking if the wallpaper avaialble in device or not.
        PackageManager pm = mContext.getPackageManager();
        List<ResolveInfo> allServices = pm.queryIntentServices(new Intent(WallpaperService.SERVICE_INTERFACE),
                PackageManager.GET_META_DATA);

        for (ResolveInfo resolveInfo : allServices) {
            WallpaperInfo info;
            try {
                info = new WallpaperInfo(mContext, resolveInfo);
            } catch (XmlPullParserException e) {
                LOG.w(TAG, "Skipping wallpaper " + resolveInfo.serviceInfo + "-" + e);
                continue;
            } catch (IOException e) {
                LOG.w(TAG, "Skipping wallpaper " + resolveInfo.serviceInfo + "-" + e);
                continue;
            }
            String wallpaperName = info.getServiceName();
            if (path.equals(wallpaperName)) {
                isLiveWallpaperAvailable = true;
                mLiveWallpaperPackage = info.getPackageName();
                break;
            }
        }
        return isLiveWallpaperAvailable;
    }

    /**
     * Reads the file that getWallPaper wrote under DATA_FILE_PATH. The directory is created if
     * missing, and a missing file returns early after printing the exception.
     */
    private void restoreHomeScreenWallPaper() {
        File dir = new File(BackupConstants.DATA_FILE_PATH);
        if (!dir.exists())
            dir.mkdirs();

        String f = dir.getAbsolutePath() + "/" + BackupConstants.HOMESCREEN_WALLPAPER;
        InputStream inputStream;
        try {
            inputStream = new FileInputStream(new File(f));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return;
        }
        BufferedInputStream bis = new BufferedInputStream(inputStream);
        // decodeStream returns null when the bytes are not a decodable image, which the check
        // below handles.
        Bitmap bmp = BitmapFactory.decodeStream(bis);
        try {
            inputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (bmp == null) {
            // The saved file does not decode: the home wallpaper is left as it is.
            LOG.e(TAG, "restoreHomeScreenWallPaper: saved wallpaper does not decode");
            return;
        }

        // Scaling to the bitmap's own width and height produces a same-size copy. That copy is
        // what gets set, and the decoded original is recycled afterwards.
        Bitmap b = Bitmap.createScaledBitmap(bmp, bmp.getWidth(), bmp.getHeight(), true);

        if (f != null) {

            WallpaperManager wpm = WallpaperManager.getInstance(mContext);
            try {
                // The decoded original is recycled only after setBitmap succeeds; on an
                // IOException it is left as it is.
                wpm.setBitmap(b);
                bmp.recycle();
            } catch (IOException e) {
                LOG.e(TAG, "Inside catch");
                e.printStackTrace();
            }
        }
    }

    /**
     * The stored value is either the live wallpaper's service name or the
     * HOMESCREEN_WALLPAPER_PATH marker, from getWallPaperLocation. The lock columns get -1 because
     * they do not apply to the home row. The row is upserted by name and transaction id, like the
     * lock row.
     */
    private void backedUpWallPaper(int transId, Context context) {
        String wallPaperPath = getWallPaperLocation(context);
        ContentValues values = new ContentValues();
        values.put("name", BackupConstants.BACKUPDB_ROW_HOMESCREEN_NAME);
        values.put("lockscreen_wallpaper", -1);
        values.put("lockscreen_wallpaper_ripple", -1);
        values.put("transaction_id", transId);
        values.put("value", wallPaperPath);
        values.put("dirty", 1);
        values.put("backuped", 1);

        String[] projection = {"value"};
        String selection = "name = ? AND transaction_id = ? ";
        String[] selectionArgs = {BackupConstants.BACKUPDB_ROW_HOMESCREEN_NAME, Integer.toString(transId)};

        Cursor checkCursor = context.getContentResolver().query(getContentUriSource(), projection, selection, selectionArgs, null);

        if (checkCursor != null && checkCursor.moveToFirst()) {
            context.getContentResolver().update(getContentUriSource(), values, selection, selectionArgs);
        } else {
            context.getContentResolver().insert(getContentUriSource(), values);
        }

        if (checkCursor != null) {
            checkCursor.close();
        }

        // Only a static wallpaper has its image saved; a live wallpaper is restored by its service
        // name alone.
        if (wallPaperPath.equals(BackupConstants.HOMESCREEN_WALLPAPER_PATH)) {
            getWallPaper();
        }
    }

    /**
     * Overwrites the single saved file, so each backup keeps only the latest home image. The image
     * is compressed to PNG in memory first, then written in one call. Both streams are closed in
     * finally, and a failure to open the file returns before anything is written.
     */
    private void getWallPaper() {

        FileOutputStream fos = null;

        File dir = new File(BackupConstants.DATA_FILE_PATH);
        if (!dir.exists())
            dir.mkdirs();
        File f = new File(dir.getAbsolutePath() + "/" + BackupConstants.HOMESCREEN_WALLPAPER);
        WallpaperManager wpm = WallpaperManager.getInstance(mContext);
        Drawable d = wpm.getDrawable();

        // Requires the current wallpaper drawable to be a BitmapDrawable; any other type raises
        // ClassCastException, which nothing here catches.
        Bitmap b = ((BitmapDrawable) d).getBitmap();
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument of 100 has no effect on the output.
        b.compress(Bitmap.CompressFormat.PNG, 100, baos);


        try {
            fos = new FileOutputStream(f);
        } catch (FileNotFoundException e) {
            LOG.e(TAG, "getWallPaper: Failed to create O-p stream" + e.getMessage());
            e.printStackTrace();
            return;
        }

        byte[] bytes = null;
        try {
            bytes = baos.toByteArray();
            fos.write(bytes);
        } catch (IOException e) {
            LOG.e(TAG, "getWallPaper: Failed to open i/p stream or read" + e.getMessage());
            e.printStackTrace();
        } finally {
            if (baos != null) {
                try {
                    baos.close();
                } catch (IOException e) {
                    LOG.e(TAG, "getWallPaper: Failed to close stream(s) - " + e);
                    e.printStackTrace();
                }
            }

            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    LOG.e(TAG, "getWallPaper: Failed to close stream(s) - " + e);
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * A non-null WallpaperInfo means a live wallpaper is active, so its service name is returned;
     * otherwise the fixed marker stands for a static image.
     */
    private String getWallPaperLocation(Context context) {
        WallpaperManager wallpaperManager = WallpaperManager.getInstance(context);
        String wallPaperPath;

        WallpaperInfo wpInfo = wallpaperManager.getWallpaperInfo();
        if (wpInfo != null) {
            wallPaperPath = wpInfo.getServiceName();
        } else {
            wallPaperPath = BackupConstants.HOMESCREEN_WALLPAPER_PATH;
        }

        return wallPaperPath;
    }

    /**
     * Returns true when no home row exists for the transaction, or when the stored value differs
     * from the current location. For example, a stored static marker against a now-active live
     * service name gives true, and identical strings give false.
     */
    private boolean checkWallPaperUpdate(int transId, Context context) {
        String wallPaperPath = getWallPaperLocation(context);
        boolean retVal = false;

        Cursor cursor = context.getContentResolver().query(getContentUriSource(), null, "name = ? AND transaction_id = ? ",
                new String[]{BackupConstants.BACKUPDB_ROW_HOMESCREEN_NAME, Integer.toString(transId)}, null);
        if (cursor == null || cursor.getCount() == 0) {
            //return true if there is no backed-up entry.
            retVal = true;
        } else {
            cursor.moveToFirst();
            String backedUpPath = cursor.getString(cursor.getColumnIndex("value"));
            if (!backedUpPath.equals(wallPaperPath)) {
                //return true if path is different.
                retVal = true;
            }
        }

        if (cursor != null) {
            cursor.close();
        }

        return retVal;
    }

    /**
     * Copies an existing travel image into the provider file named LOCKSCREEN_WALLPAPER_SET,
     * opened for writing. The buffer is sized from available(), and the copy is a single read
     * followed by one write of the bytes read. A file that does not exist is skipped silently.
     */
    private void getLockScreenTravel(String lockscreenPath) {
        String travelPath = lockscreenPath;

        File travelFile = new File(travelPath);

        if (travelFile != null) {
            if (travelFile.exists()) {
                try {
                    Uri fileUri = getContentUri().buildUpon()
                            .appendQueryParameter("filename", BackupContract.Wallpaper.LOCKSCREEN_WALLPAPER_SET)
                            .build();

                    ParcelFileDescriptor pfd = mContext.getContentResolver().openFileDescriptor(fileUri, "w");

                    FileOutputStream fos = new FileOutputStream(pfd.getFileDescriptor());
                    FileInputStream fis = new FileInputStream(travelFile);

                    if (null != fis) {
                        int size = fis.available();
                        byte[] buffer = new byte[size];

                        int readValue = fis.read(buffer);
                        fos.write(buffer, 0, readValue);
                        fis.close();
                        fos.close();
                        pfd.close();
                    }
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    Log.i(TAG, "IOException occurred ");
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Canonical paths resolve ".." segments and symbolic links before the prefix test. The
     * trailing separator stops a sibling with the same prefix from matching: a file under
     * "images2/" does not start with "images/".
     */
    private static boolean isInsideTravelFolder(File file) throws IOException {
        String base = new File(LOCKSCREEN_WALLPAPER_PATH_TRAVEL).getCanonicalPath() + File.separator;
        return file.getCanonicalPath().startsWith(base);
    }

    /**
     * Reverses getLockScreenTravel by reading the provider file back into the original travel
     * path. If the copy completes, it stores the path and ripple value in Settings.System and
     * broadcasts that the lock screen image changed. All three handles are closed in finally,
     * whichever branch returns or throws.
     */
    private void setLockScreenTravel(String lockscreenPath, int rippleValue) {
        Log.i(TAG, "trying to copy the file here");
        FileInputStream fis = null;
        FileOutputStream fos = null;
        ParcelFileDescriptor pfd = null;

        try {
            Uri fileUri = getContentUri().buildUpon()
                    .appendQueryParameter("filename", BackupContract.Wallpaper.LOCKSCREEN_WALLPAPER_SET)
                    .build();

            pfd = mContext.getContentResolver().openFileDescriptor(fileUri, "r");

            fis = new FileInputStream(pfd.getFileDescriptor());
            if (fis == null) {
                return;
            }

            // The size reported by the provider descriptor also sets the copy buffer size. Zero or
            // less is treated as an empty file, and nothing is written.
            int size = fis.available();
            if (size <= 0) {
                Log.e(TAG, "Corrupt file.. Need to check !!");
                fis.close();
                return;
            }

            File lockScreenWallPaper = new File(lockscreenPath);

            // The containment check runs before the target file is created or opened, so nothing
            // is written outside the travel folder.
            if (!isInsideTravelFolder(lockScreenWallPaper)) {
                Log.e(TAG, "Lock screen wallpaper path is outside the travel images folder");
                return;
            }

            // Just to be sure, check if it exists
            if (!lockScreenWallPaper.exists()) {

                // Didn't exist so create it
                lockScreenWallPaper.createNewFile();
            }
            // The second argument false applies read and write permission to all users, not just
            // the owner.
            lockScreenWallPaper.setReadable(true, false);
            lockScreenWallPaper.setWritable(true, false);

            fos = new FileOutputStream(lockScreenWallPaper);

            byte[] buffer = new byte[size];

            int len;
            // Copies in buffer-sized chunks until read returns -1 at end of stream.
            while ((len = fis.read(buffer)) > 0) {
                fos.write(buffer, 0, len);
            }

            // These settings are written only after the copy finishes. An exception during the
            // copy skips them and the broadcast, so the previous lock screen settings stay in
            // place.
            Settings.System.putString(mContext.getContentResolver(), "lockscreen_wallpaper_path", lockscreenPath);
            Settings.System.putInt(mContext.getContentResolver(), "lockscreen_wallpaper", 1);
            Settings.System.putString(mContext.getContentResolver(), "lockscreen_wallpaper_path_ripple", lockscreenPath);
            Settings.System.putInt(mContext.getContentResolver(), "lockscreen_ripple_effect", rippleValue);

            Intent intent = new Intent("com.sec.android.gallery3d.LOCKSCREEN_IMAGE_CHANGED");
            mContext.sendBroadcast(intent);

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {

            try {
                if (fis != null) {
                    fis.close();
                } else {
                    Log.e(TAG, "fis is NULL !!");
                }

                if (fos != null) {
                    fos.close();
                } else {
                    Log.e(TAG, "fos is NULL !!");
                }
                if (pfd != null) {
                    pfd.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

}
