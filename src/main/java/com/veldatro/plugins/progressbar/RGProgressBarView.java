package com.veldatro.plugins.progressbar;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.view.View;

import com.veldatro.plugins.utilities.RGPluginsLog;

/**
 * Main class for all the views which shall be extended by all other progress bar classes
 * for any future progress bar view. THis protects the common features of all progress bar
 */
public abstract class RGProgressBarView extends View
{
    /** Scale factor is used to convert the px to the coordinates, if the display is other than default in
     * height or in width or both
     */
    private static float scaleFactorForWidth;
    /**
     * Both scale factors are static, so every constructor call overwrites them and the last view
     * built sets the scaling that all getScaledWidth and getScaledHeight calls use, including
     * calls from other views.
     */
    private static float scaleFactorForHeight;

    // Paint for bitmap on canvas
    protected Paint paintBitmap;

    // Padding of the icon on the canvas
    public int padding = 5;

    // X and Y position of the bitmap on canvas
    public int bitmapLeft;
    public int bitmapTop;

    /** For Circular Progress Bar */
    // Center X, Y
    public float progressBarCenterX;
    public float progressBarCenterY;
    /** For Circular Progress Bar End */

    // To control whether to draw the progress bar or not
    public boolean shouldDraw;

    // To control whether to run animation of the progress bar or not
    public boolean isProgressBarRunning;

	/** Constructor calculates the safe scale factor
	 * @param context Context to fetch all the resources
	 * @param widthAtDefaultDpi Width Default @ Dpi Density
	 * @param heightAtDefaultDpi Height Default @ Dpi Density
	 */
    public RGProgressBarView(Context context, int widthAtDefaultDpi,  int heightAtDefaultDpi)
    {
        super(context);

        // The given sizes are divided by fixed values of 1080 for width and 720 for height. For
        // example, widthAtDefaultDpi 540 gives 0.5, so getScaledWidth(100) returns 50. The context
        // argument is never read.
        scaleFactorForWidth = getScaleFactorWidth(context, 1080, widthAtDefaultDpi);
        scaleFactorForHeight = getScaleFactorHeight(context, 720, heightAtDefaultDpi);

        // Filtering and anti-aliasing smooth bitmaps drawn at a scaled size.
        paintBitmap = new Paint();
        paintBitmap.setDither(true);
        paintBitmap.setAntiAlias(true);
        paintBitmap.setFilterBitmap(true);
    }

	/** Calculates and return the height relative to screen's height
	 * @param heightAtDefaultDensity Height at Default Density
	 * @return Height relative to screen's height
	 */
    public static float getScaledHeight(float heightAtDefaultDensity) {
        // Returns 0 until some view has been constructed, because the static factor starts at 0.
        return heightAtDefaultDensity * scaleFactorForHeight;
    }

	/** Calculates and return the width relative to screen's width
	 * @param widthAtDefaultDensity Width at Default density
	 * @return Width Relative to screen's width
	 */
    public static float getScaledWidth(float widthAtDefaultDensity)
    {
        return widthAtDefaultDensity * scaleFactorForWidth;
    }

	/** Set the position of all the bitmaps for animation
	 * @param bitmaps Array of Bitmaps to show animations
	 * @param position Position of the animation bitmap to be shown
	 * @param padding Padding from the end to appear on the screen
	 * @param safeWidth Safe Width of the parent view group to position it right
	 * @param safeHeight Safe Height of the parent view group to position it right
	 */
    public void setPosition(Bitmap[] bitmaps, String position, int padding, int safeWidth, int safeHeight) {
        if(bitmaps != null) {
            // Every call writes the same two fields, so after the loop they hold the position
            // computed for the last bitmap in the array.
            for(int i = 0; i < bitmaps.length; i++) {
                setPosition(bitmaps[i], position, padding, safeWidth, safeHeight);
            }
        }
    }

	/** Set the position of the bitmap for animation; an unknown position leaves it unchanged
	 * @param bitmap Bitmap to show animations
	 * @param position Position of the animation bitmap to be shown
	 * @param padding Padding from the end to appear on the screen
	 * @param safeWidth Safe Width of the parent view group to position it right
	 * @param safeHeight Safe Height of the parent view group to position it right
	 */
    public void setPosition(Bitmap bitmap, String position, int padding, int safeWidth, int safeHeight) {

        RGPluginsLog.d("Progress Bar Position: " + position + ", Padding: " + padding);
        // A null position throws NullPointerException here. Matching ignores case, and an
        // unrecognised value leaves bitmapLeft and bitmapTop as they were.
        switch (position.toLowerCase()) {

            case "center":
                // Uses integer division: safeWidth 1081 and bitmap width 101 give 540 - 50 = 490.
                bitmapLeft = (safeWidth / 2) - (bitmap.getWidth() / 2);
                bitmapTop = (safeHeight / 2) - (bitmap.getHeight() / 2);
                break;

            case "left_top":
                // This is the only case that does not read the bitmap, so a null bitmap gets
                // through here and throws in the other cases.
                bitmapLeft = padding;
                bitmapTop = padding;
                break;

            case "left_bottom":
                bitmapLeft = padding;
                bitmapTop = (safeHeight - bitmap.getHeight()) - padding;
                break;

            case "right_top":
                bitmapLeft = (safeWidth - bitmap.getWidth()) - padding;
                bitmapTop = padding;
                break;

            case "right_bottom":
                bitmapLeft = (safeWidth - bitmap.getWidth()) - padding;
                bitmapTop = (safeHeight - bitmap.getHeight()) - padding;
                break;

            default:
                break;
        }
    }

	/** Draw the progress bar
	 */
    public abstract void drawProgressBar();

	/** Reset the positions for the progress bar
	 * @param position Position of the animation bitmap to be shown
	 * @param padding Padding from the end to appear on the screen
	 * @param safeWidth Safe Width of the parent view group to position it right
	 * @param safeHeight Safe Height of the parent view group to position it right
	 */
    public abstract void resetPosition(String position, int padding, int safeWidth, int safeHeight);

	/** Returns scale factor for a width, i.e. designDensityWidth with respect to display width
	 * @param context Context to get resources
	 * @param displayWidth Display Width for which scale factor is required
	 * @return Scale Factor for the designDensityWidth to the displayWidth
	 */
    protected float getScaleFactorWidth(Context context, int displayWidth, int designDensityWidth){

        return (designDensityWidth * 1.0f) / displayWidth;
    }

	/** Returns scale factor for a height, i.e. designDensityHeight with respect to display height
	 * @param context Context to get resources
	 * @param displayHeight Display Height for which scale factor is required
	 * @return Scale Factor for the designDensityHeight to the displayHeight
	 */
    protected float getScaleFactorHeight(Context context, int displayHeight, int designDensityHeight){

        return (designDensityHeight * 1.0f) / displayHeight;
    }
}
