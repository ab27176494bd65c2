/*
 * Asks for a single permission named in the fragment's arguments and reports the outcome to a
 * Unity game object, using a transparent fragment that hosts only dialogs. On every resume and
 * after every permission result, showDialog decides what to show. If the permission is granted, it
 * reports and removes the fragment. If the permission can still be asked, it shows the education
 * dialog, whose Proceed button requests it. Otherwise it shows the settings dialog. "Not now" on
 * either dialog also reports and removes. Removal finds the fragment by FRAGMENT_NAME, so it must
 * be added under that tag.
 */
package com.veldatro.plugins.permission;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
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

import com.google.gson.Gson;
import com.veldatro.plugins.R;
import com.veldatro.plugins.utilities.UnityController;
import com.veldatro.plugins.utilities.Util;

import java.util.Arrays;

@RequiresApi(Build.VERSION_CODES.M)
public class PermissionRequestFragment extends Fragment {

    /**
     * Tag that removeFragment looks up. A fragment added under any other tag is not removed.
     */
    static final String FRAGMENT_NAME = "PermissionRequestFragment";
    /**
     * Matched in onRequestPermissionsResult. A result with another code skips the update but still
     * re-runs showDialog.
     */
    private static final int REQUEST_CODE = 1234598966;

    /**
     * Built from the name in the arguments. Asked state and rationale are queried through it with
     * the host activity.
     */
    private PermissionInfo permissionInfo;
    private String gameObjectName;
    private String functionName;
    private String educationMessage;
    private String appSettingsMessage;
    private AlertDialog educationDialog;
    private AlertDialog appSettingsDialog;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reads the keys gameObject, functionName, educationalMessage, appSettingsMessage and
        // permissionName. The two messages are rendered as HTML.
        Bundle bundle = getArguments();
        if (bundle != null) {
            gameObjectName = bundle.getString("gameObject");
            functionName = bundle.getString("functionName");
            educationMessage = bundle.getString("educationalMessage");
            appSettingsMessage = bundle.getString("appSettingsMessage");
            String permissionName = bundle.getString("permissionName");
            permissionInfo = new PermissionInfo(permissionName);
        } else {
            printLog("Arguments are null, so cannot show permission dialog");
            // With no arguments, permissionInfo stays null, so the report sends a JSON string
            // rather than an array.
            sendPermissionStatusToUnity();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        printLog("PermissionRequestFragment.onCreateView()");
        View view = new View(getActivity());
        view.setBackgroundColor(Color.TRANSPARENT);
        return view;
    }

    /**
     * Does nothing while either dialog is showing, so repeated resumes don't stack dialogs. After
     * that guard, only three outcomes remain: report when granted, educate when askable, or send
     * the user to settings.
     */
    private void showDialog() {
        if (educationDialog == null || (!educationDialog.isShowing())) {
            if (appSettingsDialog == null || (!appSettingsDialog.isShowing())) {
                printLog("PermissionRequestFragment.showDialog()");
                if (isPermissionGranted(getActivity(), permissionInfo.getName())) {
                    sendPermissionStatusToUnity();
                    return;
                } else {
                    if (canAskPermission(getActivity(), permissionInfo)) {
                        if (educationDialog == null || (!educationDialog.isShowing())) {
                            showEducationDialog();
                        }
                    } else {
                        if (appSettingsDialog == null || (!appSettingsDialog.isShowing())) {
                            showAppSettingDialog();
                        } else {
                            sendPermissionStatusToUnity();
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onResume() {
        printLog("Called Resume: " + toString());
        super.onResume();
        // Re-checking on resume means that returning from system settings with the permission
        // granted reports at once.
        showDialog();

    }

    @Override
    public void onPause() {
        printLog("Called pause: " + toString());
        super.onPause();
        if (educationDialog != null) {
            educationDialog.dismiss();
        }
        if (appSettingsDialog != null) {
            appSettingsDialog.dismiss();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        printLog("PermissionRequestFragment.onRequestPermissionsResult()->>called, Permissions: " + Arrays.toString(permissions));

        if (requestCode == REQUEST_CODE) {
            // Refreshes rationale and asked state before showDialog re-evaluates. Granted leads to
            // a report, a denial with rationale to education again, and a denial without rationale
            // to the settings dialog.
            permissionInfo.setCanShowRationalDialog(PermissionManager.canShowRationalDialog(getActivity(), permissionInfo.getName()));
            permissionInfo.setHasAskedAlready(getActivity());
        } else {
            printLog("Request Code is not matched: " + requestCode);
        }
        showDialog();
    }

    /**
     * Sends a one-element JSON array of the PermissionInfo to the named object and function. It
     * always removes the fragment afterwards, so each request produces exactly one report through
     * this path.
     */
    private void sendPermissionStatusToUnity() {
        if (permissionInfo != null) {
            PermissionInfo[] permissionInfoArray = {permissionInfo};
            printLog("Returning " + new Gson().toJson(permissionInfoArray));
            UnityController.sendMessageToUnity(gameObjectName, functionName, new Gson().toJson(permissionInfoArray));
        } else {
            printLog("Returning null");
            UnityController.sendMessageToUnity(gameObjectName, functionName, new Gson().toJson(""));
        }

        removeFragment();
    }

    /**
     * Askable while the permission was never asked or the system still shows a rationale. Example:
     * asked once and denied with rationale false returns false.
     */
    private static boolean canAskPermission(Activity activity, PermissionInfo permissionInfo) {
        if (isPermissionGranted(activity, permissionInfo.getName())) {
            return false;
        }
        return PermissionManager.canShowRationalDialog(activity, permissionInfo.getName()) || !permissionInfo.isHasAskedAlready(activity);
    }

    /**
     * Looks up the tag in the host activity's fragment manager and does nothing if no fragment is
     * found.
     */
    private void removeFragment() {
        FragmentManager fragmentManager = getActivity().getFragmentManager();
        Fragment permitDialogFragment = fragmentManager.findFragmentByTag(FRAGMENT_NAME);
        if (permitDialogFragment != null) {
            fragmentManager.beginTransaction().remove(permitDialogFragment).commit();
        }
    }

    private void askPermissions() {
        // The result arrives in onRequestPermissionsResult under REQUEST_CODE.
        requestPermissions(new String[]{permissionInfo.getName()}, REQUEST_CODE);
    }

    /**
     * Proceed requests the permission and Not now reports the current state. Like the settings
     * dialog, it cannot be cancelled and ignores back.
     */
    private void showEducationDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), android.R.style.Theme_DeviceDefault_Light_Dialog_MinWidth);
        builder.setMessage(Html.fromHtml(educationMessage));
        builder.setCancelable(false);
        builder.setTitle(R.string.education_popup_title);
        builder.setPositiveButton(R.string.rg_proceed, new EducationPopupDialogListener());
        builder.setNegativeButton(R.string.rg_not_now, new EducationPopupDialogListener());

        educationDialog = builder.create();
        educationDialog.setOnKeyListener(getOnKeyListener());
        educationDialog.show();
    }

    /**
     * Used when the permission can no longer be asked. Proceeding opens system settings but keeps
     * the fragment, so the next onResume re-checks.
     */
    private void showAppSettingDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), android.R.style.Theme_DeviceDefault_Light_Dialog_MinWidth);

        builder.setMessage(Html.fromHtml(appSettingsMessage));
        builder.setCancelable(false);
        builder.setTitle(R.string.app_settings_popup_title);
        builder.setPositiveButton(R.string.rg_app_settings, new AppSettingsPopupDialogListener());
        builder.setNegativeButton(R.string.rg_not_now, new AppSettingsPopupDialogListener());

        appSettingsDialog = builder.create();
        appSettingsDialog.setOnKeyListener(getOnKeyListener());
        appSettingsDialog.show();
    }

    private static void printLog(String message) {
        Log.d("RG_Permission", message);
    }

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
                    // Declining reports the permission in its current, ungranted state and ends
                    // the request.
                    dialog.dismiss();
                    sendPermissionStatusToUnity();
                    printLog("BUTTON_NEGATIVE Pressed");
                    break;

                case DialogInterface.BUTTON_NEUTRAL:
                    printLog("BUTTON_NEUTRAL Pressed");
                    dialog.dismiss();
                    break;
            }
        }
    }

    @RequiresApi(Build.VERSION_CODES.JELLY_BEAN)
    private class AppSettingsPopupDialogListener implements DialogInterface.OnClickListener {
        @Override
        @TargetApi(Build.VERSION_CODES.M)
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    printLog("BUTTON_POSITIVE Pressed");
                    dialog.dismiss();
                    Util.openAppSettings(getActivity());
                    break;

                case DialogInterface.BUTTON_NEGATIVE:
                    dialog.dismiss();
                    sendPermissionStatusToUnity();
                    printLog("BUTTON_NEGATIVE Pressed");
                    break;

                case DialogInterface.BUTTON_NEUTRAL:
                    printLog("BUTTON_NEUTRAL Pressed");
                    dialog.dismiss();
                    break;
            }
        }
    }

    /**
     * Consumes every key. Back only shows a toast, so a button is the only way out of the dialog.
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

    /**
     * Compares ActivityCompat.checkSelfPermission with PERMISSION_GRANTED.
     * PermissionOnStartFragment also calls it to skip granted entries.
     */
    protected static boolean isPermissionGranted(Context context, String permission) {
        if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted
            return false;
        }
        return true;
    }
}
