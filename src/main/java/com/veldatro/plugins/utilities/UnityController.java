/*
 * Logs each outgoing message at debug level, then delivers it with UnitySendMessage. That call
 * invokes the named method on the named GameObject with a single text argument.
 */
package com.veldatro.plugins.utilities;

import com.unity3d.player.UnityPlayer;

/**
 * Sends the plug-ins' results to Unity
 */
public class UnityController {

    public static void sendMessageToUnity(String gameObject, String methodName, String message) {
        RGPluginsLog.d("sendMessageToUnity()->>GameObject: " + gameObject + ", Method: " + methodName + ", Message: " + message);
        UnityPlayer.UnitySendMessage(gameObject, methodName, message);
    }
}
