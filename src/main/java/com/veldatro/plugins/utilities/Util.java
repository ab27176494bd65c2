/*
 * Static helpers used across the plug-ins: screen size and bitmap scaling, connectivity checks,
 * integer storage, an app-settings launcher, toasts, lenient JSON access and bitmap loading from
 * assets. Every connectivity check reads the ConnectivityManager's active network. The class holds
 * no instance state. The only shared state is the RGPluginsPref preferences file, so a value
 * written through one Context of the app is read back through any other.
 */
package com.veldatro.plugins.utilities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.Settings;
import android.widget.Toast;

import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;

import java.io.InputStream;

/**
 * Helpers shared by all the plug-ins
 */
public class Util {

    /**
     * One file name serves every read and write, so keys from different plug-ins share one
     * namespace and must not collide.
     */
    private static final String PREF_NAME = "RGPluginsPref";

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    public static Bitmap resizeBitmap(Bitmap bitmap, float scaleFactor) {
        // Each side is scaled and rounded on its own: 1000×500 at 0.5 gives 500×250, and 3×3 at
        // 0.5 gives 2×2 because Math.round(1.5) is 2.
        return Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scaleFactor), Math.round(bitmap.getHeight() * scaleFactor), true);
    }

    /**
     * Reads the network of the activity that Unity runs in
     */
    public static boolean isNetworkConnected() {
        // UnityPlayer.currentActivity must be set before this is called.
        return isNetworkConnected(UnityPlayer.currentActivity);
    }

    public static boolean isNetworkConnected(Context context) {
        NetworkInfo networkInfo = getActiveNetworkInfo(context);
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * @return ConnectivityManager type of the active network, -1 when there is none
     */
    public static int checkNetworkType(Context context) {
        NetworkInfo networkInfo = getActiveNetworkInfo(context);
        return networkInfo == null ? -1 : networkInfo.getType();
    }

    private static NetworkInfo getActiveNetworkInfo(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Returns null when no network is active. The callers turn that null into false or into
        // -1.
        return connectivityManager.getActiveNetworkInfo();
    }

    public static int getIntFromSharedPref(Context context, String key) {
        // A key that was never written reads as 0, so a stored 0 cannot be told apart from a
        // missing value.
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).getInt(key, 0);
    }

    public static void putIntInSharedPref(Context context, String key, int value) {
        // apply() updates the in-memory values at once and writes to disk in the background, so a
        // following get already sees the new value.
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit().putInt(key, value).apply();
    }

    public static void openAppSettings(Context context) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", context.getPackageName(), null));
        // Needed when the context is not an Activity, such as the application context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static void showToast(Context context, String message, int duration) {
        Toast.makeText(context, message, duration).show();
    }

    /**
     * @return the value of the key as text, null when the key is missing
     */
    public static String getStringFromJson(JSONObject jsonObject, String key) {
        // has() alone decides between null and text, so a present key is never reported missing.
        // optString turns a number value such as 5 into the text 5.
        return jsonObject.has(key) ? jsonObject.optString(key) : null;
    }

    /**
     * @return the JSON object of the text, null when it is not JSON
     */
    public static JSONObject getJsonObject(String json) {
        try {
            return new JSONObject(json);
        } catch (Exception e) {
            RGPluginsLog.d("getJsonObject()->>Not a JSON Object: " + json);
            return null;
        }
    }

    public static Bitmap readBitmapFromAssets(Context context, String fileName) throws Exception {
        InputStream inputStream = context.getAssets().open(fileName);
        try {
            return BitmapFactory.decodeStream(inputStream);
        } finally {
            inputStream.close();
        }
    }
}
