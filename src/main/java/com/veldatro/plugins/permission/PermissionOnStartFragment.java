/*
 * Runs the startup permission flow in a transparent fragment with no UI of its own, working
 * through dialogs over the permissions map that PermissionManager supplies. Each resume checks
 * that map and does one of three things: it shows the education dialog, shows the app-settings
 * dialog, or calls PermissionManager.sendGameLaunchAckToUnity. The education dialog's positive
 * button requests the names chosen by getPermissionsToAsk. onRequestPermissionsResult then updates
 * each PermissionInfo in place and either acknowledges or reopens a dialog. Dialogs are dismissed
 * in onPause and rebuilt on the next onResume, so coming back from system settings re-runs the
 * checks.
 */
package com.veldatro.plugins.permission;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.core.app.ActivityCompat;

import com.veldatro.plugins.R;
import com.veldatro.plugins.utilities.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

@RequiresApi(Build.VERSION_CODES.M)
public class PermissionOnStartFragment extends Fragment {

    static final String FRAGMENT_NAME = "RGPermissionManagerFragment";
    /**
     * Passed to requestPermissions and matched in onRequestPermissionsResult. A result with
     * another code skips the per-permission update but still runs the grant checks that follow it.
     */
    private static final int REQUEST_CODE = 12345698;

    /**
     * Starts false and becomes true after a result that leaves required permissions missing.
     * Nothing here resets it, so every later education dialog keeps the retry/quit form and the
     * settings-style message.
     */
    private boolean isErrorInPermission = false;
    /**
     * Copied from PermissionManager.askOnlyOptionalPermissions in onResume. It widens which
     * optional permissions are askable, requested and listed in the popup text. It also makes a
     * permission result simply acknowledge, whatever was granted.
     */
    private boolean isAskingOptionalPermissionOnly;
    /**
     * Keyed by permission name. onRequestPermissionsResult looks up every returned name here, so
     * each requested name must be a key.
     */
    private HashMap<String, PermissionInfo> permissionsMap;
    private AlertDialog educationDialog;
    private AlertDialog appSettingsDialog;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Loaded once per fragment instance. The PermissionInfo objects inside are later updated
        // in place rather than reloaded.
        permissionsMap = PermissionManager.getPermissionsMap(getActivity());
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        // A bare transparent view, because the fragment only hosts dialogs.
        View view = new View(getActivity());
        view.setBackgroundColor(Color.TRANSPARENT);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Below API 23 there are no runtime permissions, so launch is acknowledged straight away.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            PermissionManager.sendGameLaunchAckToUnity(getActivity());
        } else {
            // In optional-only mode, the education dialog is shown once if anything can still be
            // asked, and return holds back the acknowledgement until the user acts on the dialog.
            // If nothing is askable, or a dialog is already showing, control falls through to the
            // acknowledgement.
            if (PermissionManager.askOnlyOptionalPermissions) {
                isAskingOptionalPermissionOnly = true;
                if(canAskPermissions(permissionsMap)) {
                    if (educationDialog == null || (!educationDialog.isShowing())) {
                        showEducationDialog();
                        return;
                    }
                }
                PermissionManager.sendGameLaunchAckToUnity(getActivity());
            } else {
                // In normal mode, nothing is acknowledged while any required permission is
                // missing. If none can be asked any more, the settings dialog sends the user to
                // system settings, and the next resume checks again.
                if (!PermissionManager.isAllRequiredPermissionsGranted(getActivity())) {
                    if (canAskPermissions(permissionsMap)) {
                        if (educationDialog == null || (!educationDialog.isShowing())) {
                            showEducationDialog();
                        }
                    } else if (appSettingsDialog == null || (!appSettingsDialog.isShowing())) {
                        showAppSettingsDialog();
                    }
                } else {
                    PermissionManager.sendGameLaunchAckToUnity(getActivity());
                }
            }
        }
    }

    @Override
    public void onPause() {
        printLog("Called pause");
        super.onPause();
        // Dismissing keeps the references, but isShowing then returns false, so the guards in
        // onResume allow a fresh dialog.
        if (appSettingsDialog != null) {
            appSettingsDialog.dismiss();
        }

        if (educationDialog != null) {
            educationDialog.dismiss();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        printLog("onRequestPermissionsResult()->>called, Permissions: " + Arrays.toString(permissions));

        if (requestCode == REQUEST_CODE) {
            // Refreshes the rationale flag and records that each returned permission was asked.
            // For example, a permission denied once usually reports rationale true and stays
            // askable. One denied with rationale false is no longer askable once asked, which for
            // a required permission leads to the settings dialog.
            for (String permission : permissions) {
                PermissionInfo permissionInfo = permissionsMap.get(permission);
                permissionInfo.setCanShowRationalDialog(canShowRationalDialog(permissionInfo.getName()));
                permissionInfo.setHasAskedAlready(getActivity());
            }
        } else {
            printLog("Request Code is not matched: " + requestCode);
        }

        for(PermissionInfo permissionInfo : permissionsMap.values()) {
            printLog("Permission Check: " + permissionInfo.toString());
        }

        // Stores 1 under the optional-asked preference key and then acknowledges, even if the user
        // denied everything.
        if(isAskingOptionalPermissionOnly) {
            setOptionalPermissionAlreadyAsked();
            PermissionManager.sendGameLaunchAckToUnity(getActivity());
        } else {
            if (PermissionManager.isAllRequiredPermissionsGranted(getActivity())) {
                printLog("All Required Permissions Granted, Allowing game to Process");
                PermissionManager.sendGameLaunchAckToUnity(getActivity());
            } else {
                // Switches the next education dialog to the retry/quit form.
                isErrorInPermission = true;
                if (canAskPermissions(permissionsMap)) {
                    showEducationDialog();
                } else {
                    printLog("Show App settings dialog");
                    showAppSettingsDialog();
                }
            }
        }
    }

    /**
     * Requests the filtered names. If the filter leaves nothing, for example because the remaining
     * optional permissions are excluded, launch is acknowledged instead of leaving the flow stuck.
     */
    private void askPermissions() {
        String[] permissions = getPermissionsToAsk();
        if(permissions.length > 0) {
            requestPermissions(permissions, REQUEST_CODE);
        } else {
            PermissionManager.sendGameLaunchAckToUnity(getActivity());
        }
    }

    /**
     * Granted permissions are skipped, and required ones are always included. An optional
     * permission is included on first use, meaning no rationale and never asked, or whenever
     * optional-only mode is on. Example: an optional permission denied once has rationale true and
     * asked true, so it is left out in normal mode but included in optional-only mode.
     */
    private String[] getPermissionsToAsk() {
        ArrayList<String> permissions = new ArrayList<>();
        for(PermissionInfo permissionInfo : permissionsMap.values()) {
            if(PermissionRequestFragment.isPermissionGranted(getActivity(), permissionInfo.getName())) {
                continue;
            }

            if(permissionInfo.isRequired()) {
                permissions.add(permissionInfo.getName());
            } else if(!permissionInfo.isCanShowRationalDialog() && !permissionInfo.isHasAskedAlready(getActivity())) {
                permissions.add(permissionInfo.getName());
            } else if(isAskingOptionalPermissionOnly) {
                permissions.add(permissionInfo.getName());
            }
        }

        return permissions.toArray(new String[permissions.size()]);
    }

    /**
     * Returns true as soon as one entry passes canAskPermission. It returns false for an empty map
     * or when every entry is granted or unaskable.
     */
    private boolean canAskPermissions(HashMap<String, PermissionInfo> permissionInfoHashMap) {
        for (PermissionInfo permissionInfo : permissionInfoHashMap.values()) {
            if (canAskPermission(permissionInfo)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Granted permissions are never askable. A required permission, or an optional one in
     * optional-only mode, is askable while it has never been asked or the system still offers a
     * rationale. In normal mode an optional permission needs both a rationale and never having
     * been asked.
     */
    private boolean canAskPermission(PermissionInfo permissionInfo) {
        if (PermissionRequestFragment.isPermissionGranted(getContext(), permissionInfo.getName())) {
            return false;
        }

        if (permissionInfo.isRequired()) {
            return canShowRationalDialog(permissionInfo.getName()) || !permissionInfo.isHasAskedAlready(getContext());
        } else {
            if (isAskingOptionalPermissionOnly) {
                return !permissionInfo.isHasAskedAlready(getContext()) || canShowRationalDialog(permissionInfo.getName());
            } else {
                return canShowRationalDialog(permissionInfo.getName()) && !permissionInfo.isHasAskedAlready(getActivity());
            }
        }
    }

    /**
     * Delegates to ActivityCompat.shouldShowRequestPermissionRationale against the host activity.
     */
    private boolean canShowRationalDialog(String permission) {
        return ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permission);
    }

    private void showEducationDialog() {
        String message;
        // The text is a header string followed by the HTML list from prepareTextForEducationPopup,
        // which Html.fromHtml renders with bold names.
        if (isErrorInPermission) {
            message = getString(R.string.app_settings_popup_message) + prepareTextForEducationPopup(permissionsMap);
        } else {
            message = getString(R.string.education_popup_message) + prepareTextForEducationPopup(permissionsMap);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), android.R.style.Theme_DeviceDefault_Light_Dialog_MinWidth);
        builder.setMessage(Html.fromHtml(message));
        // Not cancelable, and the key listener below consumes back presses, so the user can leave
        // only through a button.
        builder.setCancelable(false);

        // After a failed request the user gets Retry, which requests again, and Quit, which
        // finishes the activity. Before that, a single OK button is shown.
        if (isErrorInPermission) {
            builder.setTitle(R.string.app_settings_popup_title);
            builder.setPositiveButton(R.string.rg_retry, new EducationPopupDialogListener());
            builder.setNegativeButton(R.string.rg_quit, new EducationPopupDialogListener());
        } else {
            builder.setTitle(R.string.education_popup_title);
            builder.setPositiveButton(android.R.string.ok, new EducationPopupDialogListener());
        }

        educationDialog = builder.create();
        educationDialog.setOnKeyListener(getOnKeyListener());
        educationDialog.show();
    }

    /**
     * Used when nothing can be asked any more. Its positive button opens the app's system settings
     * and its negative button finishes the activity.
     */
    private void showAppSettingsDialog() {
        String message = getString(R.string.app_settings_popup_message) + prepareTextForEducationPopup(permissionsMap);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), android.R.style.Theme_DeviceDefault_Light_Dialog_MinWidth);

        builder.setTitle(R.string.app_settings_popup_title);
        builder.setMessage(Html.fromHtml(message));
        builder.setPositiveButton(R.string.rg_app_settings, new AppSettingsPopupDialogListener());
        builder.setNegativeButton(R.string.rg_quit, new AppSettingsPopupDialogListener());
        builder.setCancelable(false);

        appSettingsDialog = builder.create();
        appSettingsDialog.setOnKeyListener(getOnKeyListener());
        appSettingsDialog.show();
    }

    /**
     * Builds one "<br/><b>name</b>: message" entry for each permission not yet granted, with
     * required entries first and optional ones after. It returns an empty result when the map is
     * null or everything is granted.
     */
    private String prepareTextForEducationPopup(HashMap<String, PermissionInfo> permissionsMap) {
        StringBuilder requiredPermission = new StringBuilder();
        StringBuilder optionalPermission = new StringBuilder();
        if (permissionsMap != null) {
            for (PermissionInfo permissionInfo : permissionsMap.values()) {
                if(PermissionRequestFragment.isPermissionGranted(getActivity(), permissionInfo.getName())) {
                    continue;
                }

                if (permissionInfo.isRequired()) {
                    requiredPermission.append("<br/>" + "<b>" + permissionInfo.getDisplayableName() + "</b>: ");
                    requiredPermission.append(permissionInfo.getEducationMessage());
                } else {
                    // Optional entries follow the same rules as canAskPermission for each mode,
                    // except that normal mode only checks that the permission was never asked.
                    if(isAskingOptionalPermissionOnly) {
                        // Uses the Fragment's own shouldShowRequestPermissionRationale rather than
                        // the ActivityCompat wrapper used elsewhere.
                        if (!permissionInfo.isHasAskedAlready(getContext()) || shouldShowRequestPermissionRationale(permissionInfo.getName())) {
                            optionalPermission.append("<br/>" + "<b>" + permissionInfo.getDisplayableName() + "</b>: ");
                            optionalPermission.append(permissionInfo.getEducationMessage());
                        }
                    } else {
                        if(!permissionInfo.isHasAskedAlready(getContext())) {
                            optionalPermission.append("<br/>" + "<b>" + permissionInfo.getDisplayableName() + "</b>: ");
                            optionalPermission.append(permissionInfo.getEducationMessage());
                        }
                    }
                }
            }
        }
        return requiredPermission.toString() + optionalPermission.toString();
    }

    private static void printLog(String message) {
        Log.d("RG_Permission", message);
    }

    /**
     * Positive requests the permissions and dismisses the dialog. Negative finishes the host
     * activity. No neutral button is ever set, so that case only logs.
     */
    @RequiresApi(Build.VERSION_CODES.JELLY_BEAN)
    private class EducationPopupDialogListener implements DialogInterface.OnClickListener {

        @TargetApi(Build.VERSION_CODES.M)
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    printLog("BUTTON_POSITIVE Pressed");
                    askPermissions();
                    dialog.dismiss();
                    break;

                case DialogInterface.BUTTON_NEGATIVE:
                    closeGame();
                    printLog("BUTTON_NEGATIVE Pressed");
                    break;

                case DialogInterface.BUTTON_NEUTRAL:
                    printLog("BUTTON_NEUTRAL Pressed");
                    break;
            }
        }
    }

    @RequiresApi(Build.VERSION_CODES.M)
    private class AppSettingsPopupDialogListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    printLog("BUTTON_POSITIVE Pressed");
                    Util.openAppSettings(((AlertDialog) dialog).getContext());
                    dialog.dismiss();
                    break;

                case DialogInterface.BUTTON_NEGATIVE:
                    printLog("BUTTON_NEGATIVE Pressed");
                    closeGame();
                    break;

                case DialogInterface.BUTTON_NEUTRAL:
                    printLog("BUTTON_NEUTRAL Pressed");
                    break;
            }
        }
    }

    /**
     * Returns true for every key, so the dialog never handles any key itself. Back shows a toast
     * instead of closing the dialog.
     */
    private DialogInterface.OnKeyListener getOnKeyListener() {
        return new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    Util.showToast(getActivity(), "Sorry! You Cannot Go Back At This Stage", Toast.LENGTH_SHORT);
                }
                return true;
            }
        };
    }
    private boolean isOptionalPermissionAlreadyAsked() {
        // The flag counts as set only when the stored value is exactly 1, the value
        // setOptionalPermissionAlreadyAsked writes.
        return Util.getIntFromSharedPref(getActivity(), "rg_permission_pref_optional_asked") == 1;
    }

    private void setOptionalPermissionAlreadyAsked() {
        Util.putIntInSharedPref(getActivity(), "rg_permission_pref_optional_asked", 1);
    }

    private void closeGame() {
        getActivity().finish();
    }
}
