/*
 * Checks RGProgressBarView's static scaling and its bitmap placement through Bar, a subclass whose
 * drawing and reset methods do nothing. Each constructor call resets the shared scale factors
 * against a 1080x720 reference, so the placement test builds its bar at exactly that size.
 */
package com.veldatro.plugins.progressbar;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RGProgressBarViewTest {

    // The concrete bars are the callers' own; this one only positions its bitmap.
    private static class Bar extends RGProgressBarView {
        Bar(Context context, int widthAtDefaultDpi, int heightAtDefaultDpi) {
            super(context, widthAtDefaultDpi, heightAtDefaultDpi);
        }

        @Override
        public void drawProgressBar() {
        }

        @Override
        public void resetPosition(String position, int padding, int safeWidth, int safeHeight) {
        }
    }

    @Test
    public void theLastBarBuiltSetsTheScalingAgainst1080x720() {
        // 540/1080 and 360/720 are both 0.5, so 100 scales to 50 on each axis.
        new Bar(RuntimeEnvironment.getApplication(), 540, 360);
        assertEquals(50f, RGProgressBarView.getScaledWidth(100), 0.001f);
        assertEquals(50f, RGProgressBarView.getScaledHeight(100), 0.001f);

        // The factors are static, so this bar replaces them with 2160/1080 = 2 and 1080/720 = 1.5.
        new Bar(RuntimeEnvironment.getApplication(), 2160, 1080);
        assertEquals(200f, RGProgressBarView.getScaledWidth(100), 0.001f);
        assertEquals(150f, RGProgressBarView.getScaledHeight(100), 0.001f);
    }

    private static void assertPosition(Bar bar, int left, int top) {
        assertEquals(left, bar.bitmapLeft);
        assertEquals(top, bar.bitmapTop);
    }

    @Test
    public void placesTheBitmapAtEachNamedPositionWithinThePadding() {
        Bar bar = new Bar(RuntimeEnvironment.getApplication(), 1080, 720);
        Bitmap bitmap = Bitmap.createBitmap(101, 51, Bitmap.Config.ARGB_8888);

        // A 101x51 bitmap in a 1081x721 area centres at (1081-101)/2 = 490 and (721-51)/2 = 335,
        // and the padding plays no part.
        bar.setPosition(bitmap, "center", 5, 1081, 721);
        assertPosition(bar, 490, 335);
        // Position names match in any case.
        bar.setPosition(bitmap, "LEFT_TOP", 5, 1081, 721);
        assertPosition(bar, 5, 5);
        // Bottom is 721-51-5 = 665, and right is 1081-101-5 = 975.
        bar.setPosition(bitmap, "left_bottom", 5, 1081, 721);
        assertPosition(bar, 5, 665);
        bar.setPosition(bitmap, "right_top", 5, 1081, 721);
        assertPosition(bar, 975, 5);
        bar.setPosition(bitmap, "right_bottom", 5, 1081, 721);
        assertPosition(bar, 975, 665);
        // An unrecognised name yields the same 975, 665 that right_bottom has just set.
        bar.setPosition(bitmap, "middle", 5, 1081, 721);
        assertPosition(bar, 975, 665);

        Bitmap small = Bitmap.createBitmap(11, 11, Bitmap.Config.ARGB_8888);
        // With padding 0, right_top lands at 980 = 1081-101, so the 101-wide bitmap decides the
        // place, not the 11-wide one.
        bar.setPosition(new Bitmap[]{small, bitmap}, "right_top", 0, 1081, 721);
        assertPosition(bar, 980, 0);
    }
}
