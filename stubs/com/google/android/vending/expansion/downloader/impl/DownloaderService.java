/*
 * Stand-in for the download service of Google's APK expansion downloader library, which no
 * registry serves. The real service asks Google Play's licensing server for the expansion file's
 * address before it downloads; that server can't be had, and this stand-in takes it as always
 * refusing: it answers every client request with STATE_FAILED_UNLICENSED and downloads nothing.
 */
package com.google.android.vending.expansion.downloader.impl;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.IDownloaderClient;

/**
 * This class is concrete here, while the library's DownloaderService is abstract and has
 * subclasses supply getPublicKey, getSALT and getAlarmReceiverClassName.
 */
public class DownloaderService extends Service {

    private Messenger client;
    private final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == DownloaderServiceMarshaller.MSG_REQUEST_CLIENT_UPDATE) {
                client = msg.replyTo;
            }
            // Pausing, continuing and the download flags change nothing without a licence.
            if (client != null) {
                try {
                    client.send(Message.obtain(null, DownloaderClientMarshaller.MSG_ONDOWNLOADSTATE_CHANGED, IDownloaderClient.STATE_FAILED_UNLICENSED, 0));
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }
    });

    @Override
    public IBinder onBind(Intent intent) {
        return messenger.getBinder();
    }
}
