/*
 * Holds one permission as Gson reads it from Unity's JSON and writes it back. It adds whether a
 * rationale can be shown and, through shared preferences, whether the permission was asked before.
 */
package com.veldatro.plugins.permission;

import android.content.Context;

import com.google.gson.Gson;
import com.veldatro.plugins.utilities.Util;

/**
 * One permission of the list that Unity passes, and sends back, as JSON
 */
public class PermissionInfo {

    private String name;
    private String displayableName;
    private String educationMessage;
    private boolean isRequired;
    private boolean canShowRationalDialog;

    PermissionInfo(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public String getDisplayableName() {
        return displayableName;
    }

    public String getEducationMessage() {
        return educationMessage;
    }

    public boolean isRequired() {
        return isRequired;
    }

    public boolean isCanShowRationalDialog() {
        return canShowRationalDialog;
    }

    public void setCanShowRationalDialog(boolean canShowRationalDialog) {
        this.canShowRationalDialog = canShowRationalDialog;
    }

    /**
     * Kept in shared preferences, so that a permanent denial is told from a first one after a restart
     */
    public void setHasAskedAlready(Context context) {
        // The key carries the permission name, so each permission has its own flag; 1 marks it as
        // asked.
        Util.putIntInSharedPref(context, "rg_permission_asked_" + name, 1);
    }

    public boolean isHasAskedAlready(Context context) {
        // Any value other than 1, including whatever is read for a missing key, counts as not
        // asked.
        return Util.getIntFromSharedPref(context, "rg_permission_asked_" + name) == 1;
    }

    @Override
    public String toString() {
        // The JSON includes canShowRationalDialog; the asked flag is not a field and is left out.
        return new Gson().toJson(this);
    }
}
