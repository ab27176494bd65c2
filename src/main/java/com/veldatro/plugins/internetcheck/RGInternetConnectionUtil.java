/*
 * Bridges a background internet-check thread to a Unity object by sending connection-status
 * messages to it. initializeInternetMonitoring must run first: it saves the config through
 * RGInternetCheckConfig, records the receiving object's name and sets the flag that
 * startMonitoringInternetConnection checks before starting RGInternetCheckThread with the last
 * saved config. After that, network changes push the saved config to the running thread, and the
 * availability and in-progress queries read the thread's state rather than checking the network
 * again.
 */
package com.veldatro.plugins.internetcheck;

import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.veldatro.plugins.utilities.RGNetworkChangeReceiver;
import com.veldatro.plugins.utilities.RGPluginsLog;
import com.veldatro.plugins.utilities.UnityController;
import com.veldatro.plugins.utilities.Util;

public class RGInternetConnectionUtil {

    /**
     * Stays null until registerNetworkChangeReceiver assigns it; it is the guard that keeps that
     * registration to one receiver.
     */
    private static RGNetworkChangeReceiver networkChangeReceiver;
    /**
     * Name of the Unity object that gets status messages; it is null until
     * initializeInternetMonitoring sets it.
     */
    private static String gameObjectName;
    /**
     * Set to true by initializeInternetMonitoring and never reset; starting the monitor thread
     * depends on it.
     */
    private static boolean isInitialized;

    public static void initializeInternetMonitoring(Context context, String configData, String gameObject, String internetConfig) {
        printLog("RGInternetConnectionUtil.initializeInternetMonitoring()->>ConfigData Received: " + configData);
        // The config is saved before the flag and name are set, so a later start can read it back
        // with getLastSavedConfigData.
        RGInternetCheckConfig.setConfigData(context, configData, gameObject, internetConfig);
        isInitialized = true;
        gameObjectName = gameObject;
        // Sends the device's current network state at once, which is Util.isNetworkConnected and
        // not the result of the thread's check; the name is already assigned one line up, so the
        // message reaches the new object.
        updateInternetStatus(Util.isNetworkConnected());
    }

    // Start Monitoring
    public static void startMonitoringInternetConnection(Context context) {
        printLog("RGInternetConnectionUtil.startMonitoringInternetConnection()->>Start Monitor Internet Connection");
        updateInternetStatus(Util.isNetworkConnected());
        if (isInitialized) {
            // Reads back the persisted config instead of taking it as an argument, so a start only
            // needs the Context once initialization has saved the data.
            String configData = RGInternetCheckConfig.getLastSavedConfigData(context);
            RGInternetCheckThread.start(configData);
        } else {
            printLog("RGInternetConnectionUtil.startMonitoringInternetConnection()->>Not Initialized");
        }
    }

    // Stop Monitoring
    public static void stopMonitoringInternetConnection() {
        printLog("RGInternetConnectionUtil.stopMonitoringInternetConnection()->>Stop Monitor Internet Connection");
        RGInternetCheckThread.stop();
    }

    public static void onNetworkChange(Context context) {
        // Hands the thread the saved config again so it can react to the new network.
        RGInternetCheckThread.updateConfigData(RGInternetCheckConfig.getLastSavedConfigData(context));
    }

    // To send data to Unity Controller
    static void updateInternetStatus(boolean isInternetConnected) {
        UnityController.sendMessageToUnity(gameObjectName, "OnInternetConnectionStatusChange", String.valueOf(isInternetConnected));
        printLog("RGInternetConnectionUtil.updateInternetStatus()->>Status: " + isInternetConnected);
    }

    // Not Using
    private static void registerNetworkChangeReceiver(Context context) {
        // A null context or an existing receiver ends the call, so the same receiver is never
        // registered twice.
        if (context == null || networkChangeReceiver != null) {
            return;
        }
        networkChangeReceiver = new RGNetworkChangeReceiver();
        context.registerReceiver(networkChangeReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    public static boolean isInternetAvailable() {
        // Returns the thread's last result, not a fresh check of the network.
        return RGInternetCheckThread.isInternetConnected();
    }

    public static boolean isInternetMonitoringInProgress() {
        return RGInternetCheckThread.isAlreadyRunning();
    }

    static void printLog(String message) {
        RGPluginsLog.d("RGInternetPlugin", message);
    }

}
