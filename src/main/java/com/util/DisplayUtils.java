/*
 * Converts between dp and pixel sizes using display density, taken from a context's resources, the
 * system resources or the display's dpi, caching the density in two static fields after the first
 * read.
 */
package com.util;

import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.view.WindowManager;

public class DisplayUtils {

    /**
     * Starts at -1 so getScreenDensity knows no density has been read; only a non-null context
     * fills it.
     */
    private static float systemDensity = -1.0f;
    private static float density;

    /**
     * Caches the density on first call and rounds to the nearest pixel, e.g. 7 dp at density 1.5
     * is 10.5, plus 0.5 gives 11.
     */
    public static int dipToPx(Context context, float dipValue) {
        if (density == 0.0f)
            density = context.getResources().getDisplayMetrics().density;
        return (int) (dipValue * density + 0.5f);
    }

    public static int getContentWidth(Context context, float padding) {
        int widthScreen = context.getResources().getDisplayMetrics().widthPixels;

        return widthScreen - 66 - dipToPx(context, padding);
    }

    public static int pxToDip(Context context, float pxValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (pxValue / scale + 0.5f);
    }

    public static int dipToPxSystem(float dipValue) {
        final float scale = Resources.getSystem().getDisplayMetrics().density;
        return (int) (dipValue * scale + 0.5f);
    }

    public static int dpToPxByDpi(Context cxt, float dp) {
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) cxt.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(metrics);
        // densityDpi over the 160 dpi baseline gives the scale, e.g. 320 dpi turns 10 dp into 20
        // px.
        return Math.round(dp * metrics.densityDpi / 160.f);
    }

    public static int scaleByDensity(Context cxt, int value) {
        return Math.round(getScreenDensity(cxt) * value);
    }

    public static float getScreenDensity(Context cxt) {
        if (cxt != null && systemDensity < 0) {
            DisplayMetrics metrics = cxt.getResources().getDisplayMetrics();
            systemDensity = metrics.density;
        }
        return systemDensity;
    }

    public static int unscaleByDensity(Context cxt, int value) {
        return Math.round(value / getScreenDensity(cxt));
    }

}
