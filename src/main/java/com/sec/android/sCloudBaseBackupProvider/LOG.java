package com.sec.android.sCloudBaseBackupProvider;

import android.util.Log;

/**
 * Wrapper over android.util.Log. bLogEnabled is false and has no setter here, so i, d, v, w and e
 * print nothing; only f reaches the system log.
 */
public class LOG {

    /**
     * The boolean flag to enable or disable the logs globally.
     */
    private static boolean bLogEnabled = false;

    /**
     * LOG will be called with INFO as log level
     * @param Tag Tag that should be associated with the logs to be displayed
     * @param msg It is the message to be logged
     */
    public static void i(String Tag, String msg) {

        if (bLogEnabled != false) {
            Log.i(Tag, msg);
        }
    }

    /**
     * LOG will be called with DEBUG as log level
     * @param Tag Tag that should be associated with the logs to be displayed
     * @param msg It is the message to be logged
     */
    public static void d(String Tag, String msg) {

        if (bLogEnabled != false) {
            Log.d(Tag, msg);
        }
    }

    /**
     * LOG will be called with VERBOSE as log level
     * @param Tag Tag that should be associated with the logs to be displayed
     * @param msg It is the message to be logged
     */
    public static void v(String Tag, String msg) {

        if (bLogEnabled != false) {
            Log.v(Tag, msg);
        }
    }

    /**
     * LOG will be called with WARNING as log level
     * @param Tag Tag that should be associated with the logs to be displayed
     * @param msg It is the message to be logged
     */
    public static void w(String Tag, String msg) {

        if (bLogEnabled != false) {
            Log.w(Tag, msg);
        }
    }

    /**
     * LOG will be called with ERROR as log level
     * @param Tag Tag that should be associated with the logs to be displayed
     * @param msg It is the message to be logged
     */
    public static void e(String Tag, String msg) {

        if (bLogEnabled != false) {
            Log.e(Tag, msg);
        }
    }

    /**
     * Always logged with INFO as log level, regardless of the global flag
     * @param Tag Tag that should be associated with the logs to be displayed
     * @param msg It is the message to be logged
     */
    public static void f(String Tag, String msg) {
        // Bypasses the flag, so use it only for messages that must always appear.
        Log.i(Tag, msg);
    }
}
