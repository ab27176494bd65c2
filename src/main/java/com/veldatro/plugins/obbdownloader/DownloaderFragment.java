/*
 * Shows a non-cancelable dialog with the download state and progress of an expansion file, and
 * lets the user pause, resume, approve cellular download, open Wi-Fi settings, quit or restart.
 * The package-private callbacks onServiceConnected, onDownloadStateChanged and onDownloadProgress
 * feed it; the views are looked up only in onStart, so the visibility code null-checks them. Every
 * state change goes through setState first, which writes the status text and downloadState, and
 * the pause-button label then depends on that stored state. Nearly every method catches its own
 * exceptions and only prints them.
 */
package com.veldatro.plugins.obbdownloader;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.Helpers;
import com.google.android.vending.expansion.downloader.IDownloaderService;
import com.google.android.vending.expansion.downloader.impl.DownloaderService;
import com.veldatro.plugins.util.R;
import com.veldatro.plugins.utilities.RGPluginsLog;
import com.veldatro.plugins.utilities.Util;

public class DownloaderFragment extends DialogFragment implements View.OnClickListener {

    /**
     * downloadState starts at 0 and networkType at -1; networkType latches TYPE_MOBILE once a
     * mobile connection is seen, so a later move off mobile can be detected.
     */
    private int downloadState, networkType = -1;
    /**
     * Drives both the pause-button action and its label; onClick flips it.
     */
    private boolean isPaused;

    private TextView titleTxtView, statusTextView, progressFractionView, progressPercentageView, averageSpeedView, timeRemainingView;
    private ProgressBar progressBarView;
    private View downloadDashboardView, downloadCompleteDashboard, cellMessageView;

    /**
     * Null until onServiceConnected; each pause, continue and cellular request checks it first.
     */
    private IDownloaderService remoteService;

    private Button pauseButton;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The style is set before the dialog is created, so the dialog takes it.
        setStyle(DialogFragment.STYLE_NORMAL, R.style.Theme_AppCompat_Dialog);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        try {
            // If inflation fails the method returns null, getView() is then null in onStart, and
            // initializeUI returns without wiring anything.
            return inflater.inflate(R.layout.obb_downloader_dialog, container, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public void onStart() {
        try {
            super.onStart();
            setDialogProperties();
            initializeUI(getView());
            // When offline at start, state 6 goes through the same path as a service callback,
            // setting the status text and the paused look before any callback arrives.
            if (!OBBDownloaderActivity.isInternetConnected(getContext())) {
                onDownloadStateChanged(6);  // No Connectivity
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * setState runs before the switch, which then picks the pause state, spinner mode and panel
     * visibility; for example states 8 to 11 hide the dashboard and show the cellular-approval
     * view, while state 5 shows the completion panel and returns before the button or progress bar
     * is touched.
     */
    void onDownloadStateChanged(int newState) {
        try {
            setState(newState);
            boolean showDashboard = true;
            boolean showCellMessage = false;
            boolean paused;
            boolean indeterminate;
            switch (newState) {
                case 1:
                    paused = false;
                    indeterminate = true;
                    break;
                case 3:
                case 4:
                    paused = false;
                    indeterminate = false;
                    break;

                case 7:
                case 12:
                case 14:
                case 15:
                case 16:
                case 18:
                case 19:
                    paused = true;
                    indeterminate = false;
                    break;

                case 8:
                case 9:
                case 10:
                case 11:
                    paused = true;
                    indeterminate = false;
                    showDashboard = false;
                    showCellMessage = true;
                    break;

                case 5:
                    RGPluginsLog.d("OBBDownloader", "DownloadComplete Called");
                    showDownloadCompleteView();
                    return;
                // Unlisted states, including the state 6 sent from onStart, show paused with an
                // indeterminate bar.
                default:
                    paused = true;
                    indeterminate = true;
                    break;
            }

            RGPluginsLog.d("OBBDownloader", "onDownloadStateChanged->>showDownloadDashboard: " + showDashboard + ", showCellMessage: " + showCellMessage);
            int newDashboardVisibility = showDashboard ? View.VISIBLE : View.GONE;
            // Visibility is changed only when it differs, and a null view is skipped because a
            // callback can come before initializeUI.
            if (downloadDashboardView != null && downloadDashboardView.getVisibility() != newDashboardVisibility) {
                downloadDashboardView.setVisibility(newDashboardVisibility);
            }

            int cellMessageVisibility = showCellMessage ? View.VISIBLE : View.GONE;
            if (cellMessageView != null && cellMessageView.getVisibility() != cellMessageVisibility) {
                cellMessageView.setVisibility(cellMessageVisibility);
            }
            if (progressBarView != null) {
                progressBarView.setIndeterminate(indeterminate);
            }
            // Runs after setState, because the label rule reads the downloadState that setState
            // has just written.
            setButtonPausedState(paused);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    void onDownloadProgress(DownloadProgressInfo progress) {
        try {
            // Integer division of the long byte counts, for example 512 of 2048 gives "25%"; a
            // total of 0 throws, and the catch leaves every view unchanged.
            String percentageStr = ((progress.mOverallProgress * 100) / progress.mOverallTotal) + "%";
            RGPluginsLog.d("OBBDownloader", "onDownloadProgress called, process: " + percentageStr);
            String averageSpeedStr = getString(R.string.kilobytes_per_second, Helpers.getSpeedString(progress.mCurrentSpeed));
            String timeRemainingStr = getString(R.string.time_remaining, Helpers.getTimeRemaining(progress.mTimeRemaining));
            averageSpeedView.setText(averageSpeedStr);
            timeRemainingView.setText(timeRemainingStr);
            progressPercentageView.setText(percentageStr);
            // Shifting by 8 divides both counts by 256 so they fit in the int progress bar; for
            // example 3,221,225,472 bytes becomes 12,582,912, and the ratio is kept because max
            // and progress are scaled the same way.
            progressBarView.setMax((int) (progress.mOverallTotal >> 8));
            progressBarView.setProgress((int) (progress.mOverallProgress >> 8));
            progressFractionView.setText(Helpers.getDownloadProgressString(progress.mOverallProgress, progress.mOverallTotal));
            // Every progress tick marks state 4, but setState only rewrites the text when the
            // state changes, so the cellular or Wi-Fi text is set once per entry into state 4.
            setState(4);
            setNetworkType();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    void onServiceConnected(IDownloaderService downloaderService) {
        this.remoteService = downloaderService;
    }

    private void setState(int newState) {
        try {
            // A null context means the fragment is detached, so neither the text nor downloadState
            // changes.
            if (getContext() == null) {
                return;
            }
            // Offline always wins: the status shows state 6 whatever newState is, and
            // downloadState becomes 6, so the next online state counts as a change and updates the
            // text.
            if (OBBDownloaderActivity.isInternetConnected(getContext())) {
                if (downloadState != newState) {
                    downloadState = newState;
                    if (statusTextView != null && getContext() != null) {
                        Log.d("OBBDownloader", "State: " + newState + ", NetworkType: " + Util.checkNetworkType(getContext()));
                        if (newState == 4) {
                            // In state 4 the text depends on whether the current network is
                            // mobile.
                            statusTextView.setText(Util.checkNetworkType(getContext()) == ConnectivityManager.TYPE_MOBILE ? R.string.text_download_using_cellular : R.string.text_download_using_wifi);
                        } else {
                            statusTextView.setText(Helpers.getDownloaderStringResourceIDFromState(newState));
                        }
                    }
                }
            } else {
                statusTextView.setText(Helpers.getDownloaderStringResourceIDFromState(6));
                downloadState = 6;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setNetworkType() {
        try {
            if (getContext() == null) {
                return;
            }

            // Only a mobile network is latched here; any other type leaves the earlier value in
            // place.
            if (Util.checkNetworkType(getContext()) == ConnectivityManager.TYPE_MOBILE) {
                networkType = ConnectivityManager.TYPE_MOBILE;
            }
            Log.d("OBBDownloader", "Last: " + networkType + ", NetworkType: " + Util.checkNetworkType(getContext()));
            // This fires when the latched type is mobile but the current one is not; networkType
            // takes the new type, so it runs once per such switch, and it then asks the service to
            // pause and, 4 seconds later, to continue.
            if (networkType == ConnectivityManager.TYPE_MOBILE && Util.checkNetworkType(getContext()) != ConnectivityManager.TYPE_MOBILE && remoteService != null) {
                networkType = Util.checkNetworkType(getContext());
                // A separate thread keeps the 4-second sleep off the thread that delivered the
                // progress callback.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Log.d("OBBDownloader", "Requesting Pause Download");
                            remoteService.requestPauseDownload();
                            try {
                                Thread.sleep(4000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            Log.d("OBBDownloader", "Resume Pause Download");
                            remoteService.requestContinueDownload();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }).start();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setButtonPausedState(boolean paused) {
        try {
            Log.d("OBBDownloader", "isPaused: " + paused);
            if (pauseButton == null) {
                return;
            }
            isPaused = paused;
            // The label reads resume only when paused and the state is not 4, so while
            // downloadState is 4 it always reads pause.
            int stringResourceID = isPaused && downloadState != 4 ? R.string.text_button_resume : R.string.text_button_pause;
            pauseButton.setText(stringResourceID);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initializeUI(View v) {
        if (v == null) {
            return;
        }
        try {
            titleTxtView = v.findViewById(R.id.txtViewTitle);
            progressBarView = v.findViewById(R.id.progressBar);
            statusTextView = v.findViewById(R.id.statusText);
            progressFractionView = v.findViewById(R.id.progressAsFraction);
            progressPercentageView = v.findViewById(R.id.progressAsPercentage);
            averageSpeedView = v.findViewById(R.id.progressAverageSpeed);
            timeRemainingView = v.findViewById(R.id.progressTimeRemaining);
            downloadDashboardView = v.findViewById(R.id.downloaderDashboard);
            downloadCompleteDashboard = v.findViewById(R.id.downloadCompleteDashboard);
            cellMessageView = v.findViewById(R.id.approveCellular);
            pauseButton = v.findViewById(R.id.pauseButton);
            // The pause button is wired on its own; the loop below wires the other four buttons to
            // the same listener.
            pauseButton.setOnClickListener(this);

            int[] buttonIds = new int[]{R.id.wifiSettingsButton, R.id.resumeOverCellular, R.id.cancelButton, R.id.restartGameButton};
            for (int buttonId : buttonIds) {
                View button = v.findViewById(buttonId);
                button.setOnClickListener(this);
            }
            // Tints the indeterminate spinner with the progress color using MULTIPLY blending.
            progressBarView.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.progress), PorterDuff.Mode.MULTIPLY);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View view) {
        try {
            // All five buttons share this listener, and the view id selects the action.
            if (view.getId() == R.id.resumeOverCellular) {
                if (remoteService != null) {
                    // Allows cellular download on the service, asks it to continue, then hides the
                    // approval message.
                    remoteService.setDownloadFlags(IDownloaderService.FLAGS_DOWNLOAD_OVER_CELLULAR);
                    remoteService.requestContinueDownload();
                    cellMessageView.setVisibility(View.GONE);
                }
            } else if (view.getId() == R.id.wifiSettingsButton) {
                startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
            } else if (view.getId() == R.id.pauseButton) {
                if (remoteService != null) {
                    if (isPaused) {
                        remoteService.requestContinueDownload();
                    } else {
                        remoteService.requestPauseDownload();
                    }
                }
                // The flag and label flip even when no service is connected, so the label can
                // change without any request being sent.
                setButtonPausedState(!isPaused);
            } else if (view.getId() == R.id.cancelButton) {
                quitApplication();
            } else if (view.getId() == R.id.restartGameButton) {
                restartApplication();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void quitApplication() {
        try {
            if (getActivity() != null) {
                // Stops the download service before finishing every activity in the task and
                // ending the process.
                Intent serviceIntent = new Intent(getActivity(), DownloaderService.class);
                getActivity().stopService(serviceIntent);
                getActivity().finishAffinity();
                System.exit(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void restartApplication() {
        try {
            if (getActivity() != null) {
                Intent serviceIntent = new Intent(getActivity(), DownloaderService.class);
                getActivity().stopService(serviceIntent);

                // The launch intent for this package is used with makeRestartActivityTask to start
                // a fresh task, and the process is then ended; with no launch intent only the
                // service is stopped.
                Intent launchIntent = getActivity().getBaseContext().getPackageManager().getLaunchIntentForPackage(getActivity().getPackageName());
                if (launchIntent != null) {
                    startActivity(Intent.makeRestartActivityTask(launchIntent.getComponent()));           // For Launch Activity.
                    Runtime.getRuntime().exit(0);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Swaps both dashboards for the completion panel and changes the title; only state 5 leads
     * here.
     */
    private void showDownloadCompleteView() {
        try {
            titleTxtView.setText(R.string.obb_download_complete_popup_title);
            cellMessageView.setVisibility(View.INVISIBLE);
            cellMessageView.setVisibility(View.GONE);
            downloadDashboardView.setVisibility(View.INVISIBLE);
            downloadDashboardView.setVisibility(View.GONE);
            downloadCompleteDashboard.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setDialogProperties() {
        try {
            // Returns when the fragment has no dialog, context or window, which leaves the default
            // size.
            if (getDialog() == null || getContext() == null || getDialog().getWindow() == null) {
                return;
            }
            // The Back key can no longer dismiss the dialog, so leaving it takes one of its
            // buttons.
            getDialog().setCancelable(false);
            int screenWidth = Util.getScreenWidth(getContext());

            // Dialog width is 70% of the screen width
            double width = screenWidth * 0.7;
            // Width is 70% of the screen, for example 1080 px gives 756 px, and the height wraps
            // the content.
            getDialog().getWindow().setLayout((int) width, ViewGroup.LayoutParams.WRAP_CONTENT);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
