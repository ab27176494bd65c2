/*
 * Receives the broadcast of a dismissed notification and only logs its "message" extra through
 * RGPushNotification.showLog; no state changes.
 */
package com.veldatro.plugins.pushnotification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * A dismissed notification needs nothing more than the log
 */
public class NotificationCancelReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        RGPushNotification.showLog("Notification dismissed: " + intent.getStringExtra("message"));
    }
}
