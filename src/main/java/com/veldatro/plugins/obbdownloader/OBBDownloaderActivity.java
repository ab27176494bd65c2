/*
 * Starts the expansion-file download and relays the download service's callbacks to a
 * DownloaderFragment dialog. onCreate asks the marshaller to start the service if a download is
 * needed, then creates the client stub. onStart and onStop connect and disconnect that stub, so
 * callbacks only arrive while the activity is started. Once the service connects, the activity
 * registers its own messenger with it and hands the service proxy to the fragment, which then gets
 * every state and progress change.
 */
package com.veldatro.plugins.obbdownloader;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Messenger;

import androidx.fragment.app.FragmentActivity;

import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;
import com.google.android.vending.expansion.downloader.IStub;
import com.google.android.vending.expansion.downloader.impl.DownloaderService;
import com.veldatro.plugins.utilities.Util;

/**
 * Starts the expansion file download, connects to the download service as its client and shows
 * the download in DownloaderFragment
 */
public class OBBDownloaderActivity extends FragmentActivity implements IDownloaderClient {

    private static final String FRAGMENT_TAG = "DownloaderFragment";
    private DownloaderFragment downloaderFragment;
    private IStub downloaderClientStub;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After a configuration change the fragment manager brings the shown fragment back.
        downloaderFragment = (DownloaderFragment) getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG);
        if (downloaderFragment == null) {
            downloaderFragment = new DownloaderFragment();
            // Shown as a dialog under FRAGMENT_TAG, the tag the lookup above uses on recreation.
            downloaderFragment.show(getSupportFragmentManager(), FRAGMENT_TAG);
        }
        try {
            // Tapping the download's notification brings this activity back.
            Intent notifierIntent = new Intent(this, getClass()).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for this activity
            // and refreshes its extras instead of creating another.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notifierIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            DownloaderClientMarshaller.startDownloadServiceIfRequired(this, pendingIntent, DownloaderService.class);
        } catch (PackageManager.NameNotFoundException e) {
            // When the package can't be found, no download is started, but the stub below is still
            // created and connected.
            e.printStackTrace();
        }
        downloaderClientStub = DownloaderClientMarshaller.CreateStub(this, DownloaderService.class);
    }

    @Override
    protected void onStart() {
        super.onStart();
        downloaderClientStub.connect(this);
    }

    @Override
    protected void onStop() {
        downloaderClientStub.disconnect(this);
        super.onStop();
    }

    @Override
    public void onServiceConnected(Messenger m) {
        IDownloaderService remoteService = DownloaderServiceMarshaller.CreateProxy(m);
        // Without this registration, the service would have no messenger to send state and
        // progress messages to.
        remoteService.onClientUpdated(downloaderClientStub.getMessenger());
        downloaderFragment.onServiceConnected(remoteService);
    }

    @Override
    public void onDownloadStateChanged(int newState) {
        downloaderFragment.onDownloadStateChanged(newState);
    }

    @Override
    public void onDownloadProgress(DownloadProgressInfo progress) {
        downloaderFragment.onDownloadProgress(progress);
    }

    static boolean isInternetConnected(Context context) {
        return Util.isNetworkConnected(context);
    }
}
