/*
 * Drives the plugins under Robolectric the way Unity would. It creates a plain activity and
 * registers it as Unity's current activity, hands a generated image to the background-image
 * manager, starts internet monitoring and asks for SKU details. It then prints the log lines
 * tagged Unity. All calls run in that order on the test thread, and the printing comes last so it
 * sees every line logged before it.
 */
package com.veldatro.plugins.example;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.unity3d.player.UnityPlayer;
import com.veldatro.plugins.bgimageunity.UnityBGImageManager;
import com.veldatro.plugins.iap.IAPManagerForUnity;
import com.veldatro.plugins.internetcheck.RGInternetConnectionUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayOutputStream;

/**
 * Does Unity's part under Robolectric: starts the game's activity, makes a few of the calls that
 * Unity makes and prints what reached Unity. Run: mvn -B -ntp test -Dtest=UnityHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

    @Test
    public void run() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        // Set before the plugin calls below, in the field where Unity keeps its current activity.
        UnityPlayer.currentActivity = activity;

        // A 640 by 360 image in one solid colour, encoded as lossless PNG bytes, is enough input
        // for the background manager.
        Bitmap image = Bitmap.createBitmap(640, 360, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.rgb(30, 90, 160));
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.PNG, 100, png);
        UnityBGImageManager.initializeBackgroundImage(activity, png.toByteArray());
        UnityBGImageManager.showBackgroudImage(activity);
        System.out.println("Background image shown over the game: " + UnityBGImageManager.isImageAlreadyInitialized());

        // The config asks for a check every 10000 ms, that is every 10 seconds, and
        // InternetManager is passed as the game object name.
        RGInternetConnectionUtil.initializeInternetMonitoring(activity, "{\"url\":\"https://www.google.com/generate_204\",\"interval\":10000}", "InternetManager", "");
        IAPManagerForUnity.querySkuDetails(activity, "{\"gold_pack\":\"inapp\"}");

        // ShadowLog holds the Log calls made during this test; only the ones tagged Unity are
        // printed.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            System.out.println(item.msg);
        }
    }
}
