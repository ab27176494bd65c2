/*
 * Writes plug-in log lines to Android's Log. importantLog logs at info level and d at debug level,
 * under the RGPlugins tag unless a tag is given.
 */
package com.veldatro.plugins.utilities;

import android.util.Log;

/**
 * Log for all the plug-ins
 */
public class RGPluginsLog {

    private static final String TAG = "RGPlugins";

    public static void importantLog(String message) {
        Log.i(TAG, message);
    }

    public static void d(String message) {
        d(TAG, message);
    }

    public static void d(String tag, String message) {
        Log.d(tag, message);
    }
}
