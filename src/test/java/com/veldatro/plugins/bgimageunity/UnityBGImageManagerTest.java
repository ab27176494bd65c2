/*
 * Drives the background-image manager on a Robolectric activity whose content holds one plain
 * view. The tests count the content's children to see whether the image view is on top. Images are
 * blank PNG bytes of a chosen size. Hiding takes effect only once the main looper runs, so each
 * test idles 100 ms before checking a removal. The later tests check that the delayed removal of
 * an old image leaves a newer image in place.
 */
package com.veldatro.plugins.bgimageunity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class UnityBGImageManagerTest {

    private Activity activity;
    private ViewGroup content;

    @Before
    public void setUp() {
        activity = Robolectric.setupActivity(Activity.class);
        content = activity.findViewById(android.R.id.content);
        // Makes the child count start at 1, so a shown image reads as 2.
        content.addView(new View(activity)); // the game's own view
    }

    private static byte[] png(int width, int height) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    private View topView() {
        // The last child is drawn over the others, so it is the image view while one is shown.
        return content.getChildAt(content.getChildCount() - 1);
    }

    @Test
    public void showsTheImageAtScreenSizeOverTheGameAndHidesItAfterItsDelay() {
        UnityBGImageManager.initializeBackgroundImage(activity, png(1000, 500));
        UnityBGImageManager.showBackgroudImage(activity);

        assertEquals(2, content.getChildCount());
        Bitmap shown = ((BitmapDrawable) topView().getBackground()).getBitmap();
        // The 1000×500 source is scaled to the display's own pixel size, whatever that size's
        // ratio.
        assertEquals(activity.getResources().getDisplayMetrics().widthPixels, shown.getWidth());
        assertEquals(activity.getResources().getDisplayMetrics().heightPixels, shown.getHeight());

        UnityBGImageManager.hideBackgroudImage(activity);
        // Hiding is delayed: right after the call the view is still attached.
        assertEquals(2, content.getChildCount());
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertEquals(1, content.getChildCount());
        // Hiding also drops the image, so it must be initialized again before the next show.
        assertFalse(UnityBGImageManager.isImageAlreadyInitialized());
    }

    @Test
    public void aNewImageWhileShownReplacesTheOldOneAndSurvivesItsRemoval() {
        UnityBGImageManager.initializeBackgroundImage(activity, png(100, 100));
        UnityBGImageManager.showBackgroudImage(activity);
        View first = topView();

        UnityBGImageManager.initializeBackgroundImage(activity, png(200, 100));
        // The new image removes the shown view once the looper runs, but the new image itself
        // stays ready to show.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertEquals(1, content.getChildCount());
        assertTrue(UnityBGImageManager.isImageAlreadyInitialized());

        UnityBGImageManager.showBackgroudImage(activity);
        assertEquals(2, content.getChildCount());
        assertNotSame(first, topView());

        UnityBGImageManager.hideBackgroudImage(activity);
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertEquals(1, content.getChildCount());
    }

    @Test
    public void aNewImageShownAtOnceWhileTheOldOneIsShownAppears() {
        UnityBGImageManager.initializeBackgroundImage(activity, png(100, 100));
        UnityBGImageManager.showBackgroudImage(activity);
        View first = topView();

        UnityBGImageManager.initializeBackgroundImage(activity, png(200, 100));
        UnityBGImageManager.showBackgroudImage(activity);
        // Runs the removal posted for the first view, which must not take away the second.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertEquals(2, content.getChildCount());
        assertNotSame(first, topView());
    }
}
