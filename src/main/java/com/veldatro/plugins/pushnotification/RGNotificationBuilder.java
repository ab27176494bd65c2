package com.veldatro.plugins.pushnotification;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.veldatro.plugins.utilities.DeviceUtility;
import com.veldatro.plugins.utilities.Util;

import java.io.InputStream;
import java.net.URL;

import org.json.JSONObject;

/**
 * Class for building the notification i.e. creating notification object, decoding all the strings, bitmaps for image,
 * large icon, etc
 */
public class RGNotificationBuilder implements KeyConstants {

    // Large Image downloaded from server
    private static Bitmap largeImage;

    // Condition to check for the large image download
    private static volatile boolean isImageDownloaded;

	/** Fetches the local Notification from the builder to show in status bar, from the local notification payload
	 *  A notification builder is prepared and the built notification returned.
	 * @param context Context to fetch services, resources, etc.
	 * @param notificationData Notification Data containing the required info to prepare notification
	 * @return Notification prepared to show in status bar, null if any error occur or payload is invalid
	 */
    public static Notification getLocalNotification(Context context, PushNotificationData notificationData) {

        if(notificationData == null) {
            RGPushNotification.showLog("getLocalNotification()->>payload is null");
            return null;
        }

        NotificationCompat.Builder builder = prepareNotification(context, notificationData);
        if (builder == null) return null;

        builder.setContentIntent(getPendingIntent(context, notificationData, NotificationOpenedReceiver.class));
        builder.setDeleteIntent(getDeleteIntent(context, notificationData, NotificationCancelReceiver.class));
        // The public version is built before it is set, so it is a copy of the notification
        // without a public version of its own.
        builder.setPublicVersion(builder.build());
        return builder.build();
    }

	/** Fetches the remote Notification from the builder to show in status bar, from the remote notification payload.
	 *  A notification builder is prepared and the built notification returned.
	 * @param context Context to fetch services, resources, etc.
	 * @param notificationData Notification Data containing the required info to prepare notification
	 * @return Notification prepared to show in status bar, null if any error occur or payload is invalid
	 */
    public static Notification getRemoteNotification(Context context, PushNotificationData notificationData) {

        RGPushNotification.showLog("Message From Server: " + notificationData);

        if (notificationData == null) {
            RGPushNotification.showErrorLog("Payload Data is null, No Notification in Drawer will be shown");
            return null;
        }

        NotificationCompat.Builder builder = prepareNotification(context, notificationData);

        if (builder == null) {
            RGPushNotification.showErrorLog("Builder is null, No Notification");
            return null;
        }

        builder.setContentIntent(getPendingIntent(context, notificationData, NotificationOpenedReceiver.class));
        builder.setDeleteIntent(getDeleteIntent(context, notificationData, NotificationCancelReceiver.class));
        builder.setPublicVersion(builder.build());
        return builder.build();
    }

	/** Prepares and return the notification builder from the data provided.
	 *  Checks if required arguments are provided or not, to prepare notification or not
	 *  Also check if the Notification requires large image, then set it accordingly.
	 *  The payload is saved in the pref once the builder is prepared.
	 * @param context Context to fetch services, resources, etc.
	 * @param notificationData Notification Data containing the required info to prepare notification
	 */
    private static NotificationCompat.Builder prepareNotification(Context context, PushNotificationData notificationData) {

        // The image is fetched before the message and icon checks, so a remote image is waited for
        // even when the method then returns null.
        Bitmap largeImage = getLargeImage(context, notificationData);

        // Getting the small Icon
        int resourceId = context.getResources().getIdentifier("rg_push_small_icon", "drawable", context.getPackageName());

        if (notificationData.message == null) {

            RGPushNotification.showErrorLog("Push Message is Null, Unable to show notification");
            return null;
        }

        // getIdentifier yields 0 when no drawable named rg_push_small_icon exists. Without a small
        // icon, no notification is built.
        if(resourceId <= 0) {
            RGPushNotification.showErrorLog("Small Icon Bitmap not found" );
            return null;
        }

        NotificationCompat.Builder builder = getBuilder(context, notificationData.channelName);

        // setPriority is called twice, and the later PRIORITY_MAX is the value the builder keeps.
        builder.setAutoCancel(true)
                .setContentTitle(notificationData.title)
                .setContentText(notificationData.message)
                .setDefaults(Notification.DEFAULT_ALL)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setTicker(notificationData.message)
                .setPriority(Notification.PRIORITY_DEFAULT)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setPriority(Notification.PRIORITY_MAX)
                .setCategory(Notification.CATEGORY_MESSAGE);

        // An available image serves both as the expanded picture and as the large icon. Without
        // one, the message is shown as expandable big text.
        if(largeImage != null) {
            builder.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(largeImage));
            builder.setLargeIcon(largeImage);
        }else {
            builder.setStyle(getBigTextStyle(context, notificationData.message));
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            RGPushNotification.showLog("Setting bg color for Lollipop in Notification: " + "#607d8b");
            builder.setColor(Color.parseColor("#607d8b"));
        }

        // The application name is added as subtext only below Android N.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            builder.setSubText(DeviceUtility.getApplicationName(context));
        }
        builder.setSmallIcon(resourceId);
        // The payload is saved only after every check has passed, so a rejected notification
        // leaves the stored payload untouched.
        RGPushNotification.savePushPayloadInPref(context, notificationData.toJsonString());
        return builder;
    }

	/** Create a new notification builder for the latest and oreo devices and returns the Dummy builder
	 *  For lesser versions
	 * @param context Context to fetch services, resources, etc.
	 * @param channelName Channel name if the new version's notification
	 * @return Notification Builder
	 */
    private static NotificationCompat.Builder getBuilder(Context context, String channelName) {

        NotificationCompat.Builder builder = null;

        try{

            // Below Android O, or when channel creation throws any Exception or Error, the builder
            // falls back to the constructor without a channel.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                String channelId = RGPushNotification.createAndRegisterNotificationChannel(context, channelName);
                builder =  new NotificationCompat.Builder(context, channelId);
            }

        }catch (Exception ex) {

            ex.printStackTrace();
        }
        catch (Error err) {

            err.printStackTrace();
        }

        if (builder == null) builder = new NotificationCompat.Builder(context);

        return builder;
    }

	/** Validate the payload received, checking that the data required by its category is present.
	 * @param jsonObject Payload Object to be validate
	 * @return true if validated successfully else false
	 */
    private static boolean isPushPayloadValid(JSONObject jsonObject) {

        String category = Util.getStringFromJson(jsonObject, "category");
        String data = "";

        // A missing or empty category makes the payload invalid.
        if (category == null || category.isEmpty()) return false;

        // In Case of URL, URL should be present, otherwise incorrect URL will be opened
        if (category.equalsIgnoreCase("url")) {

            // The "url" category needs a non-empty "url" value and "reward" needs "pushData".
            // Every other category passes, because "valid" is a non-empty placeholder.
            data = Util.getStringFromJson(jsonObject, "url");
        }

        // In case of reward, pushData must be present
        else if (category.equalsIgnoreCase("reward")) {

            data = Util.getStringFromJson(jsonObject, "pushData");
        }

        // In all the other case, when there is no other data rather notification content
        else{
            data = "valid";
        }

        if (data == null || data.isEmpty()) {

            RGPushNotification.showLog("Category: " + category + ", Value: " + data);
            return false;
        }
        return true;
    }

	/** Returns the pending intent to open the app from the notification tapped
	 *  This is also responsible to pass the parameter of the Notification to the calls.
	 * @param context Context to fetch services, resources, etc.
	 * @param notificationData Notification Data
	 * @param intentClass Intent Class to create the PendingIntent
	 */
    private static PendingIntent getPendingIntent(Context context, PushNotificationData notificationData, Class<?> intentClass) {

        // Preparing the pending intent i.e. the intent to be fire on click of Notification in drawer
        Intent notificationIntent = new Intent(context.getApplicationContext(), intentClass);
        notificationIntent.putExtra("message", notificationData.toJsonString());
        // The request code comes from the payload, so each notification keeps its own extras:
        // FLAG_UPDATE_CURRENT replaces the extras only of one with the same payload.
        return PendingIntent.getBroadcast(context.getApplicationContext(), notificationData.toJsonString().hashCode(), notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

	/** Return the Pending intent to perform action when the user deletes the notification from tray
	 * @param context Context to fetch services, resources, etc.
	 * @param notificationData Notification Data
	 * @param intentClass Intent Class to create the PendingIntent
	 */
    private static PendingIntent getDeleteIntent(Context context, PushNotificationData notificationData, Class<?> intentClass) {

        // Preparing the pending intent i.e. the intent to be fire on Deleting Notification from drawer
        Intent deleteIntent = new Intent(context.getApplicationContext(), intentClass);
        deleteIntent.putExtra("message", notificationData.toJsonString());
        // This uses the same request code as the content intent. The different receiver class is
        // what keeps the two PendingIntents apart.
        return PendingIntent.getBroadcast(context.getApplicationContext(), notificationData.toJsonString().hashCode(), deleteIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

	/** Big Text Style Push Notification
	 * @param context Context to fetch services, resources, etc.
	 * @param bigText Big Text String for the push notification
	 */
    private static NotificationCompat.BigTextStyle getBigTextStyle(Context context, String bigText) {

        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
        bigTextStyle.bigText(bigText);
        return bigTextStyle;
    }

	/** Attempts to get the LargeImage, either from local package or from server depending on the url provided.
	 * This Part is specifically written to make it a thread blocking to make it blocking to wait to the completion
	 * for the fetching image from the server. Since image from the local file is fast and from server is slow thus will
	 * have to wait for it till its completion
	 * @param context Context to fetch services, resources, etc.
	 * @param notificationData Notification Data
	 * @return Large Image for the notification
	 */
    private static synchronized Bitmap getLargeImage(Context context, PushNotificationData notificationData) {

        if(notificationData.isLocalNotification) {

            // Both image fields are static and shared by all calls, so calls take turns. Asset
            // images load synchronously, so the wait below returns at once.
            isImageDownloaded = true;
            largeImage = getBitmapFromContext(context, notificationData.localImagePath);

        }else{

            getImageFromURL(notificationData.imageUrl);
        }

        // Blocks the calling thread, checking every 100 ms, until the download thread sets the
        // flag. There is no time limit, and an interrupt is logged while the wait continues, so
        // this belongs off the main thread.
        while (true) {
            if (isImageDownloaded) {
                break;
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        return largeImage;
    }

	/** Gets the File name from assets and return a bitmap.
	 * @param context Context to fetch services, resources, etc.
	 * @param fileName File name to be fetched from assets
	 */
    private static Bitmap getBitmapFromContext(Context context, String fileName) {

        Bitmap bitmap = null;
        try {

            bitmap = Util.readBitmapFromAssets(context, fileName);

            if(bitmap == null) {

                RGPushNotification.showLog("getBitmapFromContext()->>InputStream is null, unable to read Image From Context");
            }

        }catch (Exception e) {

            e.printStackTrace();
        }

        RGPushNotification.showLog("getBitmapFromContext()->>Bitmap: " + ((bitmap == null) ? "Null" : "Not Null"));
        return bitmap;
    }

    public static void getImageFromURL(final String url)
    {
        try {
            // A null or blank URL means no image: the flag is set at once and largeImage is
            // cleared.
            if (url != null && !url.trim().isEmpty()) {
                isImageDownloaded = false;
                Thread thread = new Thread(
					new Runnable() {

						public void run() {
							try (InputStream imageStream = new URL(url).openStream()) {
								largeImage = BitmapFactory.decodeStream(imageStream);
							} catch (Exception e1) {
								e1.printStackTrace();
								largeImage = null;
							} finally {
								// The flag is set in finally so the waiting loop is released even
								// when the URL fails to open. A stream that cannot be decoded
								// yields a null image, and the notification falls back to big
								// text.
								isImageDownloaded = true;
							}
						}
					}
				);
                thread.start();
            } 
			else {
                isImageDownloaded = true;
                largeImage = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            isImageDownloaded = true;
        }
    }
	
	/** Gets the server notification and reschedule the notification from the broadcast.
	 *  The displayTime is taken out of the payload and used as the time of the reschedule.
	 * @param context Context to fetch services, resources, etc.
	 * @param payload Payload of the notification
	 * @param notificationId Notification Id for creating pending intent
	 */
    public static void rescheduleServerNotification(Context context, String payload, int notificationId) {

        JSONObject jsonObject = Util.getJsonObject(payload);

        if (jsonObject == null) {
            RGPushNotification.showErrorLog("Payload Data is null, No Notification in Drawer will be shown");
            return;
        }

        String timeStamp = Util.getStringFromJson(jsonObject, "displayTime");

        // displayTime is removed so the rescheduled payload no longer carries it.
        jsonObject.remove("displayTime");

        long displayTimeInMillis = 0;
        if (timeStamp != null && !timeStamp.isEmpty()) {
            // A missing or empty displayTime leaves 0, an epoch time already past, so the alarm
            // fires at once. A non-numeric value throws NumberFormatException to the caller.
            displayTimeInMillis = Long.parseLong(timeStamp);
        }
        rescheduleLocalNotification(context, jsonObject.toString(), displayTimeInMillis, notificationId);
    }

	/** Reschedule the notification with the displayTime passing the payload in the intent as extras.
	 * @param context Context to fetch services, resources, etc.
	 * @param payload Payload of the notification
	 * @param displayTime Time to display the notification
	 * @param notificationId Notification Id for creating pending intent
	 */
    public static void rescheduleLocalNotification(Context context, String payload, long displayTime, int notificationId) {

        /** Creating Alarm Manager, which used to fire broadcast to receiver i.e. RGLocalNotificationReceiver to display the notification
         *  We also set pendingIntent which we fired from this alarm manager, helpful while cancelling this notification scheduling
         *  */

        // Getting AlarmManager
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // Creating Intent to fire from AlarmManager
        Intent serviceIntent = new Intent(context.getApplicationContext(), RGLocalNotificationReceiver.class);
        // The notification id is the PendingIntent request code, so scheduling again with the same
        // id replaces the earlier alarm and its payload. displayTime is wall-clock epoch
        // milliseconds for RTC_WAKEUP, which wakes the device.
        serviceIntent.putExtra("message", payload);

        // Creating PendingIntent to fire from AlarmManager
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, notificationId, serviceIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Scheduling to fire this pendingIntent in future for display of the notification
        alarmManager.set(AlarmManager.RTC_WAKEUP, displayTime, pendingIntent);

        RGPushNotification.showLog("Notification ReScheduled at time: " + displayTime);
    }
}
