/*
 * Reads Robolectric's captured log for the tag Unity and picks out entries written as
 * UnitySendMessage(gameObject, methodName, message). Tests use it to see what was sent to a
 * GameObject's method, in send order.
 */
package com.veldatro.plugins;

import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

/**
 * What reached Unity: the messages that the UnityPlayer stand-in logs
 */
public class UnityMessages {

    public static List<String> sent(String gameObject, String methodName) {
        String prefix = "UnitySendMessage(" + gameObject + ", " + methodName + ", ";
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            if (item.msg.startsWith(prefix)) {
                // Strips the prefix and the final closing parenthesis: UnitySendMessage(Camera,
                // OnCameraPermission, [x]) yields [x].
                messages.add(item.msg.substring(prefix.length(), item.msg.length() - 1));
            }
        }
        return messages;
    }

    public static String last(String gameObject, String methodName) {
        List<String> messages = sent(gameObject, methodName);
        // A null result means nothing was sent to that GameObject and method.
        return messages.isEmpty() ? null : messages.get(messages.size() - 1);
    }
}
