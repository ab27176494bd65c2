/*
 * Checks when OBBHelper asks for a download of the main expansion file, and its consent dialog.
 * The file's path comes from the expansion downloader's Helpers for version 0. Consent is read
 * through Util from the shared preference OBB_DOWNLOAD_CONSENT_ASKED, where a missing value reads
 * as 0. Starting with checkConsent true shows the dialog. Its buttons either store consent and
 * open OBBDownloaderActivity, or finish the game.
 */
package com.veldatro.plugins.obbdownloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;

import com.google.android.vending.expansion.downloader.Helpers;
import com.veldatro.plugins.util.R;
import com.veldatro.plugins.utilities.Util;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class OBBHelperTest {

    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.setupActivity(Activity.class);
    }

    @Test
    public void aDownloadIsRequiredUntilTheMainFileHoldsData() throws Exception {
        // The main expansion file, version 0, at the path where the downloader would save it.
        File file = new File(Helpers.generateSaveFileName(activity, Helpers.getExpansionAPKFileName(activity, true, 0)));
        assertTrue(OBBHelper.isOBBDownloadRequired(activity));
        file.getParentFile().mkdirs();
        file.createNewFile();
        // An empty file still needs a download, while a single byte is enough to count as present.
        assertTrue(OBBHelper.isOBBDownloadRequired(activity));
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(1);
        }
        assertFalse(OBBHelper.isOBBDownloadRequired(activity));

        // With the file there, no consent is asked and no download starts.
        OBBHelper.startOBBDownload(activity, true);
        assertNull(ShadowDialog.getLatestDialog());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    private Dialog consentDialog() {
        OBBHelper.startOBBDownload(activity, true);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // No expansion file exists in this test's storage, so starting with checkConsent shows the
        // dialog.
        assertTrue(dialog.isShowing());
        return dialog;
    }

    @Test
    public void startStoresTheConsentAndOpensTheDownloadScreen() {
        consentDialog().findViewById(R.id.startButton).performClick();
        // Lets any work the click posted run before the preference and the started activity are
        // read.
        ShadowLooper.idleMainLooper();
        assertEquals(1, Util.getIntFromSharedPref(activity, "OBB_DOWNLOAD_CONSENT_ASKED"));
        assertEquals(OBBDownloaderActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // Once consent is stored, a start without checkConsent downloads at once.
        OBBHelper.startOBBDownload(activity, false);
        assertEquals(OBBDownloaderActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void quitFinishesTheGameWithoutConsent() {
        consentDialog().findViewById(R.id.quitButton).performClick();
        assertTrue(activity.isFinishing());
        // Read through the application context it is the same preferences file, still unset.
        assertEquals(0, Util.getIntFromSharedPref(activity.getApplicationContext(), "OBB_DOWNLOAD_CONSENT_ASKED"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
