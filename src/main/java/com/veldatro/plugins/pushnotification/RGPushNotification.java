/*
 * Static helpers for the notification code: log lines under the tag RGPushNotification, storage of
 * the last payload in private shared preferences, and creation of notification channels.
 */
package com.veldatro.plugins.pushnotification;

import android.annotation.TargetApi;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.util.Log;

/**
 * Log, payload store and notification channels of the notifications
 */
public class RGPushNotification {

    private static final String TAG = "RGPushNotification";

    public static void showLog(String message) {
        Log.d(TAG, message);
    }

    public static void showErrorLog(String message) {
        Log.e(TAG, message);
    }

    // Keeps the payload of the last notification built
    public static void savePushPayloadInPref(Context context, String payload) {
        // One key, so each save replaces the one before.
        context.getSharedPreferences("RGPushNotificationPref", Context.MODE_PRIVATE).edit().putString("pushPayload", payload).apply();
    }

    /**
     * @return id of the registered channel, the channel name itself
     */
    @TargetApi(Build.VERSION_CODES.O)
    public static String createAndRegisterNotificationChannel(Context context, String channelName) {
        // The name serves as both id and visible name, so equal names share one channel. Callers
        // must be on API 26 or later, which NotificationChannel needs.
        NotificationChannel channel = new NotificationChannel(channelName, channelName, NotificationManager.IMPORTANCE_HIGH);
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        return channelName;
    }
}
