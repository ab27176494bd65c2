/*
 * Stand-in for Unity's player class (com.unity3d.player.UnityPlayer). Unity is the host program
 * that loads these plug-ins and is not rebuilt here: this holds only the members that the
 * plug-ins use, and UnitySendMessage logs what would reach the game instead of delivering it.
 */
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {

    // The host sets the activity that runs the game.
    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        Log.i("Unity", "UnitySendMessage(" + gameObject + ", " + methodName + ", " + message + ")");
    }
}
