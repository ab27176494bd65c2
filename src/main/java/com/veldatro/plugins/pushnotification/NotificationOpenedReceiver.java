/*
 * Turns a tapped notification's broadcast into a start of the app's launch activity and passes the
 * "message" extra on.
 */
package com.veldatro.plugins.pushnotification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Tapping a notification opens the game's launch activity with the notification's payload
 */
public class NotificationOpenedReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // Null when the package declares no launcher activity; nothing is opened then.
        if (launchIntent == null) {
            RGPushNotification.showErrorLog("No launch activity to open");
            return;
        }
        launchIntent.putExtra("message", intent.getStringExtra("message"));
        // Needed because a receiver's context is not an activity.
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(launchIntent);
    }
}
