package com.veldatro.plugins.bgimageunity;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;

import com.veldatro.plugins.utilities.RGPluginsLog;
import com.veldatro.plugins.utilities.Util;

/**
 * Handles display of background image in a View and shows it above main unity activity
 */
public class UnityBGImageManager
{
    /**
     * Set only once the view is attached on the UI thread, so it can lag behind calls made from
     * other threads, and cleared as soon as the removal is asked for.
     */
    private static boolean isViewAlreadyShown=false; //indicates wether view is already shown or not
    private static final String TAG = "UnityBGImageManager->>";
    private static View viewForBackground=null;//The view that holds the background image

    /**
     * Scales the decoded image to cover the whole screen, crops it to the screen size around its
     * centre, and wraps it in a new View that is not attached until showBackgroudImage runs. bytes
     * must be non-null and hold an image BitmapFactory can decode.
     */
    public static void initializeBackgroundImage(Context context, byte[] bytes)
    {
        if (isViewAlreadyShown){
            // The removal runs 100 ms later and takes the view current at this call, so the view
            // built below is neither removed nor cleared by it.
            hideBackgroudImage(context); // this case will happen when a new image is coming, so hide old view first
        }
        float scaleFactor;
        Bitmap bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        float scaleFactorForWidth = getScaleFactorWidth(context, bmp.getWidth());
        float scaleFactorForHeight = getScaleFactorHeight(context, bmp.getHeight());
        // Taking the larger factor makes both scaled sides at least the screen size, e.g. a
        // 1000x500 image on a 1080x1920 screen gives 1.08 and 3.84, so 3.84 and 3840x1920.
        if(scaleFactorForHeight>scaleFactorForWidth) {
            scaleFactor = scaleFactorForHeight;
        }else{
            scaleFactor = scaleFactorForWidth;
        }

        bmp = Util.resizeBitmap(bmp, scaleFactor);
        int desiredWidth = Util.getScreenWidth(context);
        int desiredHeight = Util.getScreenHeight(context);
        bmp=getResizedBitmap(bmp,desiredWidth,desiredHeight);

        viewForBackground = new View(context);
        viewForBackground.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        viewForBackground.setBackgroundDrawable(new BitmapDrawable(context.getResources(), bmp));
    }

    /**
     * Shows the view on UI thread
     */
    public static void showBackgroudImage(final Context context)
    {
        // The view is added only once; a second call before hiding does nothing but log.
        if (viewForBackground!=null && !isViewAlreadyShown)
        {
            ((Activity)context).runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    ViewGroup layout = (ViewGroup)((Activity)context).getWindow().getDecorView();
                    layout = layout.findViewById(android.R.id.content);
                    // addView throws if the view already has a parent, so the view is added only
                    // when it is not yet a child.
                    if (layout.indexOfChild(viewForBackground) < 0) {
                        // Appended last, so it is drawn above the existing content.
                        layout.addView(viewForBackground);
                        isViewAlreadyShown=true;
                    }
                }

            });
        }else{
            RGPluginsLog.importantLog("showBackgroudImage->>viewForBackground is null");
        }
    }

    /**
     * Removes the view after a short delay
     */
    public static void hideBackgroudImage(final Context context)
    {
        // context must be an Activity whose content view exists.
        ViewGroup layout = (ViewGroup)((Activity)context).getWindow().getDecorView();
        final ViewGroup finalLayout = layout.findViewById(android.R.id.content);
        // remove only the view that is current now, not one set up afterwards
        final View viewToRemove = viewForBackground;
        isViewAlreadyShown=false;
        finalLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (finalLayout!=null&&viewToRemove!=null) {
                    finalLayout.removeView(viewToRemove);
                    // Leave the field alone if a newer view was set up during the delay.
                    if (viewForBackground==viewToRemove) {
                        viewForBackground=null;
                    }
                }
            }
        },100);
    }

    public static boolean isImageAlreadyInitialized()
    {
        if(viewForBackground!=null)
        {
            return true;
        }else{
            return false;
        }
    }
    private static float getScaleFactorWidth(Context context, int baseWidth) {
        float scale=(float) Util.getScreenWidth(context) / baseWidth;
        printLog("baseWidth: "+baseWidth+",ScreenWidth: "+Util.getScreenWidth(context)+", ScaleFactorWidth: "+scale);
        return scale;
    }
    private static float getScaleFactorHeight(Context context, int baseHeight) {
        float scale= (float) Util.getScreenHeight(context)/baseHeight;
        printLog("baseHeight: "+baseHeight+",ScreenHeight: "+Util.getScreenHeight(context)+", ScaleFactorHeight: "+scale);
        return scale;
    }



    /**
     * Crops bm around its centre to newWidth x newHeight and recycles bm, so the caller must use
     * only the returned bitmap.
     */
    private static Bitmap getResizedBitmap(Bitmap bm, int newWidth, int newHeight) {

        Bitmap background = Bitmap.createBitmap(  newWidth, newHeight, Bitmap.Config.RGB_565);

        Canvas canvas = new Canvas(background);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

        // A negative origin centres the overflow, e.g. (1080 - 3840) / 2 = -1380; the halving is
        // integer division before the float conversion.
        float originX = newWidth < bm.getWidth() ? (newWidth - bm.getWidth()) / 2 : 0;
        float originY = newHeight < bm.getHeight() ? (newHeight - bm.getHeight()) / 2 : 0;
        canvas.drawBitmap(bm, originX, originY, paint);

        bm.recycle();
        return background;
    }

    private static void printLog(String text) {
        RGPluginsLog.importantLog(TAG + text);
    }
}
