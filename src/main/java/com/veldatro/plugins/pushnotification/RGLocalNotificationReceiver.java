/*
 * Turns the payload in the "message" extra into a notification on a worker thread and posts it.
 * goAsync keeps the broadcast open while the thread runs, and finish is called in every case, so
 * the system is not left waiting on the receiver. The payload's isLocalNotification flag chooses
 * which builder method makes the notification.
 */
package com.veldatro.plugins.pushnotification;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.veldatro.plugins.utilities.Util;

import org.json.JSONObject;

/**
 * Fired by the alarm that RGNotificationBuilder schedules: builds the notification of the payload
 * and posts it
 */
public class RGLocalNotificationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, Intent intent) {
        final String payload = intent.getStringExtra("message");
        final PendingResult pendingResult = goAsync();
        // The builder waits for the notification's image, so it runs off the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject jsonObject = Util.getJsonObject(payload);
                    // An unparseable payload is logged and dropped, and the finally block still
                    // calls finish.
                    if (jsonObject == null) {
                        RGPushNotification.showErrorLog("Payload is not JSON, No Notification: " + payload);
                        return;
                    }
                    PushNotificationData notificationData = new PushNotificationData(jsonObject);
                    Notification notification = notificationData.isLocalNotification
                            ? RGNotificationBuilder.getLocalNotification(context, notificationData)
                            : RGNotificationBuilder.getRemoteNotification(context, notificationData);
                    // A builder may return null, and then nothing is posted.
                    if (notification != null) {
                        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                        // The id is the clock's low 32 bits, so notifications posted at different
                        // milliseconds don't replace one another.
                        notificationManager.notify((int) System.currentTimeMillis(), notification);
                    }
                } finally {
                    pendingResult.finish();
                }
            }
        }).start();
    }
}
