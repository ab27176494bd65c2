/*
 * Runs at most one background check loop. start sets the config and creates the thread only if
 * none is recorded, and stop clears the record. The loop compares checkThread with itself on every
 * pass, so clearing or replacing the field ends the old loop at its next check, even when the
 * interrupt arrives mid-request. Each pass re-reads configData, so updateConfigData changes the
 * url and interval of a loop that is already running.
 */
package com.veldatro.plugins.internetcheck;

import com.veldatro.plugins.utilities.Util;

import org.json.JSONObject;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * One background loop that requests the config's "url" every "interval" milliseconds and tells
 * RGInternetConnectionUtil whenever the result changes
 */
class RGInternetCheckThread {

    private static final int TIMEOUT_MILLIS = 5000;
    private static Thread checkThread;
    private static volatile String configData;
    private static volatile boolean isInternetConnected;

    static synchronized void start(String config) {
        updateConfigData(config);
        if (isAlreadyRunning()) {
            return;
        }
        checkThread = new Thread(new Runnable() {
            @Override
            public void run() {
                runChecks();
            }
        }, "RGInternetCheckThread");
        checkThread.start();
    }

    static synchronized void stop() {
        if (checkThread != null) {
            checkThread.interrupt();
            checkThread = null;
        }
    }

    static void updateConfigData(String config) {
        configData = config;
    }

    static boolean isAlreadyRunning() {
        return checkThread != null;
    }

    static boolean isInternetConnected() {
        return isInternetConnected;
    }

    private static void runChecks() {
        Thread thread = Thread.currentThread();
        // Null until the first check, so the first result is always reported, connected or not.
        Boolean lastResult = null;
        while (checkThread == thread) {
            JSONObject config = Util.getJsonObject(configData);
            boolean isConnected = isReachable(config.optString("url"));
            // When the loop was stopped or replaced during the request, the result is dropped
            // rather than reported.
            if (checkThread != thread) {
                return;
            }
            isInternetConnected = isConnected;
            // Only a change is reported. Three passes giving true, true, false call
            // updateInternetStatus twice: for the first true and for the false.
            if (lastResult == null || lastResult != isConnected) {
                lastResult = isConnected;
                RGInternetConnectionUtil.updateInternetStatus(isConnected);
            }
            try {
                // With interval 10000, the next check starts 10 seconds after this one ended. An
                // interrupt from stop ends the loop here.
                Thread.sleep(config.optLong("interval"));
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private static boolean isReachable(String url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            connection.setUseCaches(false);
            // Any 2xx response counts as reachable: 204 / 100 is 2, while 404 gives 4. A 404
            // counts as unreachable, as does any exception, including a timeout after 5000 ms.
            return connection.getResponseCode() / 100 == 2;
        } catch (Exception e) {
            RGInternetConnectionUtil.printLog("RGInternetCheckThread.isReachable()->>" + url + ": " + e);
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
