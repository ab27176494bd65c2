/*
 * Reads the notification payload's fields once, at construction. Missing keys get whatever
 * Util.getStringFromJson yields, and isLocalNotification defaults to false.
 */
package com.veldatro.plugins.pushnotification;

import com.veldatro.plugins.utilities.Util;

import org.json.JSONObject;

/**
 * The fields of a notification payload that the builder reads; the payload itself goes on whole
 */
public class PushNotificationData {

    private final JSONObject payload;
    public final String title;
    public final String message;
    public final String channelName;
    public final boolean isLocalNotification;
    public final String localImagePath; // image in the app's assets
    public final String imageUrl;

    public PushNotificationData(JSONObject payload) {
        this.payload = payload;
        title = Util.getStringFromJson(payload, "title");
        message = Util.getStringFromJson(payload, "message");
        channelName = Util.getStringFromJson(payload, "channelName");
        isLocalNotification = payload.optBoolean("isLocalNotification");
        localImagePath = Util.getStringFromJson(payload, "localImagePath");
        imageUrl = Util.getStringFromJson(payload, "imageUrl");
    }

    public String toJsonString() {
        // Returns the whole payload, including keys the fields don't read; later changes to the
        // same JSONObject show here as well.
        return payload.toString();
    }

    @Override
    public String toString() {
        return toJsonString();
    }
}
