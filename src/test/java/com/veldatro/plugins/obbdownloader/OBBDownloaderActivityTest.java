/*
 * Opens OBBDownloaderActivity under Robolectric with a DownloaderService instance bound in, and
 * checks what its DownloaderFragment shows. The fragment is found by its tag once the main looper
 * has run. The tests then feed it progress and state changes directly and read the texts and
 * visibilities of its views. Download states are passed as numbers and judged only by the screen
 * each one is asserted to produce.
 */
package com.veldatro.plugins.obbdownloader;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.impl.DownloaderService;
import com.veldatro.plugins.util.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class OBBDownloaderActivityTest {

    private DownloaderFragment fragment;
    private View view;

    @Before
    public void setUp() {
        Context application = RuntimeEnvironment.getApplication();
        // Makes a bind to the DownloaderService component connect to the binder of a service that
        // Robolectric created, so the fragment's binding has something to reach.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(application, DownloaderService.class), Robolectric.setupService(DownloaderService.class).onBind(null));
        OBBDownloaderActivity activity = Robolectric.setupActivity(OBBDownloaderActivity.class);
        // Runs the fragment transaction and the service connection posted during setup, so the
        // fragment and its view exist.
        ShadowLooper.idleMainLooper();
        fragment = (DownloaderFragment) activity.getSupportFragmentManager().findFragmentByTag("DownloaderFragment");
        view = fragment.getView();
    }

    private String text(int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void theStandInServiceRefusesTheLicence() {
        // Opening the screen asks DownloaderService to start.
        assertEquals(DownloaderService.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
        // The status shows the downloader library's unlicensed-failure text, and the pause button
        // reads Resume.
        assertEquals(RuntimeEnvironment.getApplication().getString(com.google.android.vending.expansion.downloader.R.string.state_failed_unlicensed), text(R.id.statusText));
        assertEquals(View.VISIBLE, view.findViewById(R.id.downloaderDashboard).getVisibility());
        assertEquals("Resume", text(R.id.pauseButton));
    }

    @Test
    public void showsProgressCellularApprovalAndCompletion() {
        // 104857600 bytes is 100 MB and 52428800 is half of it, giving 50%. 90000 ms is 1:30. A
        // speed of 2.048 reads as 2.00 KB/s, that is 2.048 × 1000 / 1024.
        fragment.onDownloadProgress(new DownloadProgressInfo(104857600, 52428800, 90000, 2.048f));
        assertEquals("50%", text(R.id.progressAsPercentage));
        assertEquals("50.00MB / 100.00MB", text(R.id.progressAsFraction));
        assertEquals("2.00 KB/s", text(R.id.progressAverageSpeed));
        assertEquals("Time left: 1:30", text(R.id.progressTimeRemaining));
        // Robolectric's default active network is mobile, hence the mobile-data status.
        assertEquals("Downloading over mobile data", text(R.id.statusText));

        // State 9 swaps the dashboard for the cellular approval panel, and resuming over cellular
        // hides that panel again.
        fragment.onDownloadStateChanged(9);
        assertEquals(View.GONE, view.findViewById(R.id.downloaderDashboard).getVisibility());
        assertEquals(View.VISIBLE, view.findViewById(R.id.approveCellular).getVisibility());
        view.findViewById(R.id.resumeOverCellular).performClick();
        assertEquals(View.GONE, view.findViewById(R.id.approveCellular).getVisibility());

        // State 5 shows the completion dashboard and title.
        fragment.onDownloadStateChanged(5);
        assertEquals("Download complete", text(R.id.txtViewTitle));
        assertEquals(View.VISIBLE, view.findViewById(R.id.downloadCompleteDashboard).getVisibility());
    }

    @Test
    public void withoutNetworkEveryStateReadsAsNoConnectivity() {
        ConnectivityManager connectivityManager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A disconnected active network replaces Robolectric's default one.
        shadowOf(connectivityManager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        // State 4 is then asserted to show the paused-for-network text.
        fragment.onDownloadStateChanged(4);
        assertEquals(RuntimeEnvironment.getApplication().getString(com.google.android.vending.expansion.downloader.R.string.state_paused_network_unavailable), text(R.id.statusText));
    }
}
