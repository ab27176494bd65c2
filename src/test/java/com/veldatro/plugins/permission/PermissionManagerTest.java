/*
 * Drives PermissionManager's launch-time check and its single-permission request through their
 * dialogs and fragments, reading results from Unity messages. A dialog is found as the latest
 * AlertDialog once the main looper runs. The system's answer is given by calling the fragment's
 * onRequestPermissionsResult directly. Launch checks answer Launcher's OnGameLaunchPermissionAck
 * only when the game may go on. Single requests answer the given GameObject and method, and both
 * kinds remove their fragment when done.
 */
package com.veldatro.plugins.permission;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.provider.Settings;

import com.veldatro.plugins.UnityMessages;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class PermissionManagerTest {

    private static final String CAMERA = Manifest.permission.CAMERA;
    /**
     * One camera entry marked as required. Its displayable name and education message appear in
     * the dialogs.
     */
    private static final String PERMISSIONS = "[{\"name\":\"" + CAMERA + "\",\"displayableName\":\"Camera\",\"educationMessage\":\"To scan cards\",\"isRequired\":true}]";
    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.setupActivity(Activity.class);
    }

    private AlertDialog shownDialog(String title) {
        // Dialogs are shown from posted work, so the looper runs first.
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(title, shadowOf(dialog).getTitle().toString());
        return dialog;
    }

    private void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    private void answerOnStartRequest(int grantResult) {
        PermissionOnStartFragment fragment = (PermissionOnStartFragment) activity.getFragmentManager().findFragmentByTag(PermissionOnStartFragment.FRAGMENT_NAME);
        // Answers the request as the system would, with the same permission and the given grant
        // result.
        fragment.onRequestPermissionsResult(12345698, new String[]{CAMERA}, new int[]{grantResult});
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void aRequiredPermissionHoldsTheLaunchUntilGranted() throws Exception {
        PermissionManager.checkPermissionsOnStart(activity, PERMISSIONS, "Launcher", false);
        AlertDialog education = shownDialog("Permissions needed");
        assertTrue(shadowOf(education).getMessage().toString().contains("Camera: To scan cards"));
        click(education, DialogInterface.BUTTON_POSITIVE);
        // A fragment's request reaches the system as the activity's permission request intent.
        assertEquals(CAMERA, shadowOf(activity).getNextStartedActivity().getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")[0]);
        // No acknowledgement is sent while the required permission is still pending.
        assertNull(UnityMessages.last("Launcher", "OnGameLaunchPermissionAck"));

        // The application is granted the permission as well, so its actual state agrees with the
        // granted answer.
        shadowOf(activity.getApplication()).grantPermissions(CAMERA);
        answerOnStartRequest(PackageManager.PERMISSION_GRANTED);
        // The acknowledgement lists the permissions as JSON objects carrying their displayable
        // names.
        assertEquals("Camera", new JSONArray(UnityMessages.last("Launcher", "OnGameLaunchPermissionAck")).getJSONObject(0).getString("displayableName"));
        // Once it has acknowledged, the launch fragment removes itself.
        assertNull(activity.getFragmentManager().findFragmentByTag(PermissionOnStartFragment.FRAGMENT_NAME));
    }

    @Test
    public void aDenialOffersRetryAndAPermanentOneTheAppSettings() {
        PermissionManager.checkPermissionsOnStart(activity, PERMISSIONS, "Launcher", false);
        click(shownDialog("Permissions needed"), DialogInterface.BUTTON_POSITIVE);
        // With a rationale to show, a denial offers Retry.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(CAMERA, true);
        answerOnStartRequest(PackageManager.PERMISSION_DENIED);
        AlertDialog retry = shownDialog("Permissions denied");
        assertEquals("Retry", retry.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());

        click(retry, DialogInterface.BUTTON_POSITIVE);
        // Without a rationale the denial is treated as permanent, so the next dialog offers the
        // app settings instead.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(CAMERA, false);
        answerOnStartRequest(PackageManager.PERMISSION_DENIED);
        AlertDialog appSettings = shownDialog("Permissions denied");
        assertEquals("App settings", appSettings.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        click(appSettings, DialogInterface.BUTTON_POSITIVE);
        // The settings screen opens on this app's details, and the game still waits.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(activity.getApplication()).getNextStartedActivity().getAction());
        assertNull(UnityMessages.last("Launcher", "OnGameLaunchPermissionAck"));

        // The negative button of the same dialog quits the game.
        click(appSettings, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void optionalPermissionsAreOfferedOnceAndTheGameGoesOnWhateverTheAnswer() {
        // Replacing true with false makes the camera optional, and the last argument is passed as
        // true here.
        PermissionManager.checkPermissionsOnStart(activity, PERMISSIONS.replace("true", "false"), "Launcher", true);
        click(shownDialog("Permissions needed"), DialogInterface.BUTTON_POSITIVE);
        answerOnStartRequest(PackageManager.PERMISSION_DENIED);
        // Even a denied optional permission lets the launch go on, with the permission named in
        // the acknowledgement.
        assertTrue(UnityMessages.last("Launcher", "OnGameLaunchPermissionAck").contains(CAMERA));
    }

    @Test
    public void aSingleRequestOfAGrantedPermissionReportsAtOnceAndRemovesItself() throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(CAMERA);
        // The permission is already granted, so no dialog appears and the answer comes after one
        // looper run.
        PermissionManager.requestPermission(activity, CAMERA, "Camera", "OnCameraPermission", "To scan cards", "Allow it in settings");
        ShadowLooper.idleMainLooper();
        assertEquals(CAMERA, new JSONArray(UnityMessages.last("Camera", "OnCameraPermission")).getJSONObject(0).getString("name"));
        assertNull(activity.getFragmentManager().findFragmentByTag(PermissionRequestFragment.FRAGMENT_NAME));
    }

    @Test
    public void notNowReportsAnUngrantedSingleRequest() {
        PermissionManager.requestPermission(activity, CAMERA, "Camera", "OnCameraPermission", "To scan cards", "Allow it in settings");
        AlertDialog education = shownDialog("Permissions needed");
        // For a single request the message is the education text alone, without the displayable
        // name.
        assertEquals("To scan cards", shadowOf(education).getMessage().toString());
        assertNull(UnityMessages.last("Camera", "OnCameraPermission"));

        // Not now answers with the permission and removes the fragment, even though the permission
        // was never granted.
        click(education, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(UnityMessages.last("Camera", "OnCameraPermission").contains(CAMERA));
        assertNull(activity.getFragmentManager().findFragmentByTag(PermissionRequestFragment.FRAGMENT_NAME));
    }
}
