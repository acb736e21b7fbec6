package com.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.os.Build;

/**
 * 屏幕、系统版本和应用信息
 */
public class ScreenUtil {

    public static String getPackageName(Context context) {
        return context.getPackageName();
    }

    /**
     * Screen width in pixels, in the current orientation.
     */
    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * Screen height in pixels, in the current orientation.
     */
    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    /**
     * The Android release, e.g. "9".
     */
    public static String getSystemVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * The app's versionName, or "" when the package info cannot be read.
     */
    public static String getVersionName(Context context) {
        PackageInfo info = AppUtil.getPackageInfo2(context);
        return (info == null || info.versionName == null) ? "" : info.versionName;
    }

    /**
     * True on large and extra-large screens.
     */
    public static boolean isTablet(Context context) {
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * API 17 and later (WebSettings.setMediaPlaybackRequiresUserGesture).
     */
    public static boolean isJellyBeanMr1OrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1;
    }

    /**
     * API 16 and later: MediaPlayer can add timed-text (subtitle) tracks.
     */
    public static boolean isSubtitleSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
    }
}
