/*
 * Stand-in for IDownloaderClient of Google's APK expansion downloader library, which no registry
 * serves: the client side of a download, with the one state that the stand-in service reports.
 */
package com.google.android.vending.expansion.downloader;

import android.os.Messenger;

public interface IDownloaderClient {

    int STATE_FAILED_UNLICENSED = 15;

    void onServiceConnected(Messenger m);

    void onDownloadStateChanged(int newState);

    void onDownloadProgress(DownloadProgressInfo progress);
}
