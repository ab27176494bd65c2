/*
 * Checks whether the main expansion file for the app's current version code is missing or empty
 * and, if so, starts the download flow. startOBBDownload stores the calling Activity in a static
 * field; the consent dialog and startDownload both use that field. A consent flag saved in shared
 * preferences decides whether a dialog asks the user before OBBDownloaderActivity is launched.
 * Passing checkConsent as true shows the dialog even after consent was given.
 */
package com.veldatro.plugins.obbdownloader;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;

import com.google.android.vending.expansion.downloader.Helpers;
import com.veldatro.plugins.util.R;
import com.veldatro.plugins.utilities.Util;

import java.io.File;

public class OBBHelper {

    /**
     * Set on every startOBBDownload call, and both askConsentForDownload and startDownload use it,
     * so that call has to come first.
     */
    static Activity mainActivity;

    public static void startOBBDownload(Context context, boolean checkConsent) {
        Log.d("OBBDownloader", "startOBBDownload from Unity");
        // The cast fails with ClassCastException unless the Context is an Activity.
        mainActivity = (Activity) context;
        if (isOBBDownloadRequired(context)) {
            // For example, checkConsent false with the saved flag at 1 launches the download at
            // once, while checkConsent true shows the dialog again.
            if (checkConsent || !isConsentAsked(context)) {
                askConsentForDownload();
            } else {
                startDownload();
            }
        }
    }

    public static boolean isOBBDownloadRequired(Context context) {
        // The true argument asks for the main file name rather than the patch one, built with the
        // app's version code.
        String fileName = Helpers.getExpansionAPKFileName(context, true, getVersionCode(context));
        Log.d("OBBDownloader", "fileName: " + fileName);

        return !doesFileExist(context, fileName);
    }

    private static boolean doesFileExist(Context context, String fileName) {
        boolean doesFileExist = false;
        String filePath = Helpers.generateSaveFileName(context, fileName);
        File f = new File(filePath);
        Log.d("OBBDownloader", "isOBbFileExist: " + f.exists() + ", Length: " + f.length());
        if (f.exists()) {
            // A file of length zero counts as missing, so the download is still required.
            doesFileExist = f.length() > 0;
        }
        return doesFileExist;
    }

    private static int getVersionCode(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);

            return packageInfo.versionCode;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // If the package lookup fails the version code is 0, and the file name is built with 0.
        return 0;
    }

    private static void askConsentForDownload() {
        Log.d("OBB", "askConstantForDownload");
        // Reuses the downloader dialog layout and shows only its consent section.
        View view = mainActivity.getLayoutInflater().inflate(R.layout.obb_downloader_dialog, null);
        view.findViewById(R.id.downloadConsentView).setVisibility(View.VISIBLE);
        final AlertDialog dialog = new AlertDialog.Builder(mainActivity, R.style.Theme_AppCompat_Dialog)
                .setCancelable(false)
                .setView(view)
                .create();
        view.findViewById(R.id.quitButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Quitting does not save consent, so the next call shows the dialog again.
                mainActivity.finish();
            }
        });
        view.findViewById(R.id.startButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Consent is saved before the download starts, so later calls with checkConsent
                // false skip the dialog.
                setConsentAsked(v.getContext(), true);
                dialog.dismiss();
                startDownload();
            }
        });
        dialog.show();
        // The 70%-width size is applied after show(), the same rule DownloaderFragment uses.
        setDialogProperties(dialog);
    }

    private static void startDownload() {
        mainActivity.startActivity(new Intent(mainActivity, OBBDownloaderActivity.class));
    }

    private static void setDialogProperties(Dialog dialog) {
        if (dialog != null && dialog.getWindow() != null) {
            int screenWidth = Util.getScreenWidth(mainActivity);
            double width = screenWidth * 0.7;
            dialog.getWindow().setLayout((int) width, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    private static boolean isConsentAsked(Context context) {
        // Only a stored value of exactly 1 counts as already asked.
        boolean isConsentAsked = Util.getIntFromSharedPref(context, "OBB_DOWNLOAD_CONSENT_ASKED") == 1;
        Log.d("OBBDownloader", "isConsentAsked: " + isConsentAsked);
        return isConsentAsked;
    }

    private static void setConsentAsked(Context context, boolean isAsked) {
        Util.putIntInSharedPref(context, "OBB_DOWNLOAD_CONSENT_ASKED", isAsked ? 1 : 0);
    }
}
