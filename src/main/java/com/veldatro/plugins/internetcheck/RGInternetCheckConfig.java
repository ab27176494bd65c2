/*
 * Stores the internet-check config string in private shared preferences under one key and reads it
 * back; each save replaces the previous one.
 */
package com.veldatro.plugins.internetcheck;

import android.content.Context;

/**
 * Keeps the config of the internet checks that Unity passes, for the checks to read
 */
public class RGInternetCheckConfig {

    private static final String PREF_NAME = "RGInternetCheckPref";
    private static final String KEY_CONFIG_DATA = "configData";

    public static void setConfigData(Context context, String configData, String gameObject, String internetConfig) {
        RGInternetConnectionUtil.printLog("RGInternetCheckConfig.setConfigData()->>GameObject: " + gameObject + ", InternetConfig: " + internetConfig);
        // apply writes in the background; gameObject and internetConfig only reach the log.
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit().putString(KEY_CONFIG_DATA, configData).apply();
    }

    public static String getLastSavedConfigData(Context context) {
        // Null until a config has been saved.
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).getString(KEY_CONFIG_DATA, null);
    }
}
