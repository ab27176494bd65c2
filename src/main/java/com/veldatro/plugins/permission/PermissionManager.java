/*
 * Handles Unity's permission calls by adding headless framework fragments to the activity and
 * keeping the state they need in static fields. checkPermissionsOnStart parses the permission list
 * into permissionsMap, remembers the game object and the optional-only flag, then adds the
 * on-start fragment. sendGameLaunchAckToUnity later sends the list to that game object and removes
 * the fragment. requestPermission passes its arguments in a Bundle instead, so each request
 * fragment carries its own.
 */
package com.veldatro.plugins.permission;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;

import androidx.core.app.ActivityCompat;

import com.google.gson.Gson;
import com.veldatro.plugins.utilities.UnityController;

import java.util.HashMap;

/**
 * Unity's calls for runtime permissions: the check that holds the game's launch, and the request
 * of one permission
 */
public class PermissionManager {

    private static final String FUNCTION_NAME_GAME_LAUNCH_ACK = "OnGameLaunchPermissionAck";

    /**
     * Holds the value Unity passed to the last checkPermissionsOnStart call.
     */
    static boolean askOnlyOptionalPermissions;
    private static HashMap<String, PermissionInfo> permissionsMap = new HashMap<>();
    private static String gameObjectName;

    /**
     * @param permissionsJson JSON array of the permissions, each with name, displayableName,
     *                        educationMessage and isRequired
     * @param gameObject Unity object that gets the launch acknowledgement
     */
    public static void checkPermissionsOnStart(Activity activity, String permissionsJson, String gameObject, boolean askOnlyOptional) {
        // A new map each call, so an earlier list never mixes with this one; a name given twice
        // keeps its last entry.
        permissionsMap = new HashMap<>();
        for (PermissionInfo permissionInfo : new Gson().fromJson(permissionsJson, PermissionInfo[].class)) {
            permissionsMap.put(permissionInfo.getName(), permissionInfo);
        }
        gameObjectName = gameObject;
        askOnlyOptionalPermissions = askOnlyOptional;
        // commit is asynchronous, so the fragment is attached after this method returns.
        activity.getFragmentManager().beginTransaction().add(new PermissionOnStartFragment(), PermissionOnStartFragment.FRAGMENT_NAME).commit();
    }

    /**
     * The result reaches Unity's gameObject on functionName as a JSON array of one PermissionInfo
     */
    public static void requestPermission(Activity activity, String permissionName, String gameObject, String functionName, String educationalMessage, String appSettingsMessage) {
        Bundle bundle = new Bundle();
        bundle.putString("permissionName", permissionName);
        bundle.putString("gameObject", gameObject);
        bundle.putString("functionName", functionName);
        bundle.putString("educationalMessage", educationalMessage);
        bundle.putString("appSettingsMessage", appSettingsMessage);
        PermissionRequestFragment fragment = new PermissionRequestFragment();
        // Arguments in a Bundle survive the fragment being recreated, unlike fields set on it.
        fragment.setArguments(bundle);
        activity.getFragmentManager().beginTransaction().add(fragment, PermissionRequestFragment.FRAGMENT_NAME).commit();
    }

    static HashMap<String, PermissionInfo> getPermissionsMap(Activity activity) {
        return permissionsMap;
    }

    /**
     * Lets the game go on: tells Unity, with the permission list, and takes the on-start fragment away
     */
    static void sendGameLaunchAckToUnity(Activity activity) {
        // The JSON array holds the map's values in HashMap order, not in the order Unity sent
        // them.
        UnityController.sendMessageToUnity(gameObjectName, FUNCTION_NAME_GAME_LAUNCH_ACK, new Gson().toJson(permissionsMap.values()));
        FragmentManager fragmentManager = activity.getFragmentManager();
        Fragment fragment = fragmentManager.findFragmentByTag(PermissionOnStartFragment.FRAGMENT_NAME);
        // Null when the fragment was already removed or never added.
        if (fragment != null) {
            fragmentManager.beginTransaction().remove(fragment).commit();
        }
    }

    static boolean isAllRequiredPermissionsGranted(Activity activity) {
        // An empty list, or one with no required permission, counts as all granted.
        for (PermissionInfo permissionInfo : permissionsMap.values()) {
            if (permissionInfo.isRequired() && !PermissionRequestFragment.isPermissionGranted(activity, permissionInfo.getName())) {
                return false;
            }
        }
        return true;
    }

    static boolean canShowRationalDialog(Activity activity, String permission) {
        return ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
    }
}
