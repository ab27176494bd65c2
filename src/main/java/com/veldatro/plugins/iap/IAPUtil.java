/*
 * Sends the billing plugin's debug lines to RGPluginsLog.d with the tag RGIAPPlugin.
 */
package com.veldatro.plugins.iap;

import com.veldatro.plugins.utilities.RGPluginsLog;

class IAPUtil {

    static void printLog(String message) {
        RGPluginsLog.d("RGIAPPlugin", message);
    }
}
