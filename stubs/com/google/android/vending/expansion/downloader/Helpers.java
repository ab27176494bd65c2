/*
 * Stand-in for Helpers of Google's APK expansion downloader library, which no registry serves:
 * the expansion file's name and place, and the texts of a download's progress and states.
 */
package com.google.android.vending.expansion.downloader;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.util.Locale;

public class Helpers {

    // Index: download state - 1
    private static final int[] STATE_STRINGS = {R.string.state_idle, R.string.state_fetching_url,
            R.string.state_connecting, R.string.state_downloading, R.string.state_completed,
            R.string.state_paused_network_unavailable, R.string.state_paused_by_request,
            R.string.state_paused_wifi_disabled_need_cellular, R.string.state_paused_need_cellular,
            R.string.state_paused_wifi_disabled, R.string.state_paused_need_wifi,
            R.string.state_paused_roaming, R.string.state_paused_network_setup_failure,
            R.string.state_paused_sdcard_unavailable, R.string.state_failed_unlicensed,
            R.string.state_failed_fetching_url, R.string.state_failed_sdcard_full,
            R.string.state_failed_cancelled, R.string.state_failed};

    public static String getExpansionAPKFileName(Context c, boolean mainFile, int versionCode) {
        return (mainFile ? "main." : "patch.") + versionCode + "." + c.getPackageName() + ".obb";
    }

    // The expansion files live in the app's OBB folder.
    public static String generateSaveFileName(Context c, String fileName) {
        return Environment.getExternalStorageDirectory() + "/Android/obb/" + c.getPackageName() + File.separator + fileName;
    }

    // Kilobytes per second from bytes per millisecond
    public static String getSpeedString(float bytesPerMillisecond) {
        return String.format(Locale.US, "%.2f", bytesPerMillisecond * 1000 / 1024);
    }

    /**
     * The library formats with SimpleDateFormat, as HH:mm past an hour and mm:ss below it, while
     * this gives h:mm:ss from 3600 s on; for example, 3,725,000 ms gives 1:02:05.
     */
    public static String getTimeRemaining(long durationInMilliseconds) {
        long seconds = durationInMilliseconds / 1000;
        if (seconds >= 3600) {
            return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }

    public static String getDownloadProgressString(long overallProgress, long overallTotal) {
        return String.format(Locale.US, "%.2fMB / %.2fMB", overallProgress / 1048576f, overallTotal / 1048576f);
    }

    public static int getDownloaderStringResourceIDFromState(int state) {
        return state >= 1 && state <= STATE_STRINGS.length ? STATE_STRINGS[state - 1] : R.string.state_unknown;
    }
}
