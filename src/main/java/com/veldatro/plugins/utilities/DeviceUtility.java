/*
 * Returns the app's display label, read from its ApplicationInfo through the PackageManager, as
 * plain text.
 */
package com.veldatro.plugins.utilities;

import android.content.Context;

public class DeviceUtility {

    public static String getApplicationName(Context context) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
