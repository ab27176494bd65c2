/*
 * Passes every broadcast it receives to RGInternetConnectionUtil.onNetworkChange with the
 * receiving context. The intent's action and extras are never read.
 */
package com.veldatro.plugins.utilities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.veldatro.plugins.internetcheck.RGInternetConnectionUtil;

/**
 * Hands a change of the network on to the internet checks
 */
public class RGNetworkChangeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        RGInternetConnectionUtil.onNetworkChange(context);
    }
}
