/*
 * Runs RGNotificationBuilder end to end under Robolectric: a payload is scheduled as an alarm, the
 * test fires that alarm, and the receiver posts a notification from another thread. fireAlarm
 * waits for that notification before the test reads its title, text, picture, channel and tap
 * intent. Server payloads take their time from displayTime and their picture from a URL, which a
 * loopback HttpServer serves here. The last test builds notifications directly to check that each
 * one keeps its own tap payload.
 */
package com.veldatro.plugins.pushnotification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.sun.net.httpserver.HttpServer;
import com.veldatro.plugins.utilities.Util;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.io.InputStream;
import java.net.InetSocketAddress;

@RunWith(RobolectricTestRunner.class)
public class RGNotificationBuilderTest {

    /**
     * localImagePath names a file in the app's assets, the same file the HTTP test serves.
     */
    private static final String LOCAL_PAYLOAD = "{\"title\":\"Daily reward\",\"message\":\"Your reward is waiting\",\"channelName\":\"Rewards\","
            + "\"isLocalNotification\":true,\"localImagePath\":\"notification_image.png\"}";
    private Context context;
    private NotificationManager notificationManager;
    private ShadowAlarmManager alarmManager;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        alarmManager = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
    }

    /**
     * Fires the scheduled alarm and waits until the receiver's thread has posted or refused the notification
     */
    private Notification fireAlarm() throws Exception {
        // This fires only the next scheduled alarm, and idling the main looper delivers the
        // resulting broadcast.
        alarmManager.fireAlarm(alarmManager.peekNextScheduledAlarm());
        ShadowLooper.idleMainLooper();
        // It waits up to 200 times 50 ms, about 10 s, and ends early once a notification is active
        // or any ERROR entry appears under RGPushNotification, so a refused payload returns at
        // once.
        for (int i = 0; i < 200 && notificationManager.getActiveNotifications().length == 0 && ShadowLog.getLogsForTag("RGPushNotification").stream().noneMatch(item -> item.type == android.util.Log.ERROR); i++) {
            Thread.sleep(50);
        }
        // It returns null when nothing was posted, and otherwise the first active notification.
        return notificationManager.getActiveNotifications().length == 0 ? null : notificationManager.getActiveNotifications()[0].getNotification();
    }

    @Test
    public void aScheduledLocalPayloadPostsItsTextAndAssetPicture() throws Exception {
        RGNotificationBuilder.rescheduleLocalNotification(context, LOCAL_PAYLOAD, 1893456000000L, 7);
        assertEquals(1893456000000L, alarmManager.peekNextScheduledAlarm().triggerAtTime);

        Notification notification = fireAlarm();
        assertEquals("Daily reward", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Your reward is waiting", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // A picture extra means the big-picture style was used with the asset image.
        assertNotNull(notification.extras.get(Notification.EXTRA_PICTURE));
        // The channel id is the payload's channelName.
        assertEquals("Rewards", notification.getChannelId());

        // Tapping opens the game's launch activity with the payload.
        ComponentName launcher = new ComponentName(context, "com.veldatro.game.UnityPlayerActivity");
        // The package manager is given a MAIN/LAUNCHER activity, so the tap has an entry activity
        // to open.
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(launcher, filter);
        notification.contentIntent.send();
        ShadowLooper.idleMainLooper();
        // Robolectric records the started activity, and its message extra holds the full payload
        // as JSON.
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(launcher, opened.getComponent());
        assertEquals("Daily reward", new JSONObject(opened.getStringExtra("message")).getString("title"));
    }

    @Test
    public void aServerPayloadIsScheduledAtItsDisplayTimeWithItsImageFromTheUrl() throws Exception {
        // Port 0 lets the system choose a free port, which is read back when the URL is built.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/image.png", exchange -> {
            try (InputStream image = context.getAssets().open("notification_image.png")) {
                byte[] bytes = new byte[4096];
                int length = image.read(bytes);
                exchange.sendResponseHeaders(200, length);
                exchange.getResponseBody().write(bytes, 0, length);
            }
            exchange.close();
        });
        server.start();
        String payload = "{\"title\":\"News\",\"message\":\"A new level\",\"channelName\":\"News\",\"displayTime\":\"1893456000000\","
                + "\"imageUrl\":\"http://127.0.0.1:" + server.getAddress().getPort() + "/image.png\"}";
        try {
            RGNotificationBuilder.rescheduleServerNotification(context, payload, 8);
            ShadowAlarmManager.ScheduledAlarm alarm = alarmManager.peekNextScheduledAlarm();
            assertEquals(1893456000000L, alarm.triggerAtTime);
            // The stored payload no longer holds displayTime once that value has set the alarm.
            assertFalse(shadowOf(alarm.operation).getSavedIntent().getStringExtra("message").contains("displayTime"));
            assertNotNull(fireAlarm().extras.get(Notification.EXTRA_PICTURE));

            // An image that can't be fetched leaves the message as big text.
            notificationManager.cancelAll();
            // HttpServer answers a path that has no context, such as missing.png, with 404.
            RGNotificationBuilder.rescheduleServerNotification(context, payload.replace("image.png", "missing.png"), 8);
            Notification notification = fireAlarm();
            assertNull(notification.extras.get(Notification.EXTRA_PICTURE));
            assertEquals("A new level", notification.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        } finally {
            // The server is stopped in finally so that it doesn't outlive a failed assertion.
            server.stop(0);
        }
    }

    @Test
    public void aPayloadWithoutAMessagePostsNothing() throws Exception {
        // Renaming the key leaves the payload with no message.
        RGNotificationBuilder.rescheduleLocalNotification(context, LOCAL_PAYLOAD.replace("\"message\"", "\"text\""), 0, 9);
        assertNull(fireAlarm());
        // The refusal is seen in the log text under RGPushNotification.
        assertTrue(ShadowLog.getLogsForTag("RGPushNotification").stream().anyMatch(item -> item.msg.contains("Push Message is Null")));
    }

    @Test
    public void eachNotificationKeepsItsOwnPayloadWhenTapped() {
        // These notifications are built directly, with no alarm.
        Notification older = RGNotificationBuilder.getLocalNotification(context, new PushNotificationData(Util.getJsonObject(LOCAL_PAYLOAD)));
        RGNotificationBuilder.getLocalNotification(context, new PushNotificationData(Util.getJsonObject(LOCAL_PAYLOAD.replace("Daily reward", "Weekly reward"))));
        // Android treats PendingIntents whose intents differ only in extras as the same one, so
        // this passes only if the second build didn't replace the first's payload.
        assertTrue(shadowOf(older.contentIntent).getSavedIntent().getStringExtra("message").contains("Daily reward"));
    }
}
