/*
 * Static helpers that read app and device details from the platform. They cover archive and
 * installed package info, a comma-joined device environment string, a text dump of a Bundle, an
 * email chooser intent carrying that string, and the modulus of the app's first signing key as
 * text.
 */
package com.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Bundle;
import android.util.DisplayMetrics;

import com.util.log.Logger;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

/**
 * 一些APP信息的获取
 */
public class AppUtil {
    private final static String TAG = "AppUtil";


    //获取APK文件的应用信息
    public static ApplicationInfo getApkInfo(Context context, final String apkPath) {
        if (context != null && StringUtils.isNotEmpty(apkPath)) {
            PackageManager pm = context.getPackageManager();
            PackageInfo info = pm.getPackageArchiveInfo(apkPath, PackageManager.GET_ACTIVITIES);
            return (info == null) ? null : info.applicationInfo;
        }

        return null;
    }


    /**
     * Looks up the calling app's own package and returns null if the lookup throws
     * NameNotFoundException.
     */
    public static PackageInfo getPackageInfo2(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * Joins app version name, system version, screen width, screen height, density and a density
     * bucket with commas, in that order.
     */
    public static String getDeviceInfo(Activity activity) {
        String deviceEnv = null;
        DisplayMetrics density = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(density);
        PackageInfo packageInfo = AppUtil.getPackageInfo2(activity);

        String densityStr = "nodpi";
        // Thresholds are checked from highest to lowest, so the first bucket at or below the dpi
        // wins. For example, 400 dpi is below 480 but at least 320, giving xhdpi. Anything under
        // 160 stays nodpi.
        if (density.densityDpi >= DisplayMetrics.DENSITY_XXHIGH)
            densityStr = "xxhdpi";
        else if (density.densityDpi >= DisplayMetrics.DENSITY_XHIGH)
            densityStr = "xhdpi";
        else if (density.densityDpi >= DisplayMetrics.DENSITY_HIGH)
            densityStr = "hdpi";
        else if (density.densityDpi >= DisplayMetrics.DENSITY_TV)
            densityStr = "tvdpi";
        else if (density.densityDpi >= DisplayMetrics.DENSITY_MEDIUM) densityStr = "mdpi";

        deviceEnv = packageInfo.versionName + "," + ScreenUtil.getSystemVersion() + "," + ScreenUtil.getScreenWidth(activity)
                + "," + ScreenUtil.getScreenHeight(activity) + "," + DisplayUtils.getScreenDensity(activity) + "," + densityStr;
        return deviceEnv;
    }


    /**
     * Writes one line per key. Values read through getString, so values that aren't Strings print
     * as null.
     */
    public static String bundleToString(Bundle bundle) {
        StringBuilder out = new StringBuilder();
        for (String key : bundle.keySet()) {
            out.append("\nkey:");
            out.append(key);
            out.append(", value:");
            out.append(bundle.getString(key));
        }
        return out.toString();
    }


    /**
     * 发邮件
     */
    public static void sendEmail(Context context, String title, String mail_to, String subject, String deviceInfo) {
        Logger.debug(TAG, "action: sendEmail");
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("plain/text");
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{mail_to});
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, "\n\n=====================\nDevice Environment: \n----\n" + deviceInfo);
        context.startActivity(Intent.createChooser(intent, title));
    }


    /**
     * Returns an empty string for a null context or any exception thrown while reading or parsing
     * the certificate.
     */
    public static String getPublicKeyModulus(Context context) {
        if (context == null) return "";
        try {
            String packageName = context.getPackageName();
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
            Signature[] signatures = packageInfo.signatures;
            Signature signature = signatures[0];
            CertificateFactory certFactory;
            certFactory = CertificateFactory.getInstance("X.509");
            X509Certificate x509Cert = (X509Certificate) certFactory.generateCertificate(new ByteArrayInputStream(signature.toByteArray()));
            // Newlines become commas and spaces are removed, so the key's text form turns into one
            // comma-separated string.
            String pkmodulus = x509Cert.getPublicKey().toString().replace("\n", ",").replace(" ", "");
            // The start index skips the seven letters of "modulus" and the one character after
            // them, and the text is cut at ",public".
            pkmodulus = pkmodulus.substring(pkmodulus.indexOf("modulus") + 8, pkmodulus.indexOf(",public"));
            return pkmodulus;
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

}
