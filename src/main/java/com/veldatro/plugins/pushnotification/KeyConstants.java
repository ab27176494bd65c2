package com.veldatro.plugins.pushnotification;

/**
 * Keys of the notification payload
 */
public interface KeyConstants {
}
