/*
 * Checks camera availability with the legacy android.hardware.Camera API: one test opens the
 * default camera and releases it at once, and the others read the info of each camera index
 * looking for a given facing direction.
 */
package com.util;

import android.hardware.Camera;
import android.os.Build;

public class CameraUtils {

    public static boolean canOpenCamera() {
        Camera camera = null;
        boolean success = false;
        try {
            camera = Camera.open();
            success = camera != null;
        } catch (Exception e) {
            camera = null;
        }
        if (success) {
            camera.release();
        }
        return success;
    }

    private static boolean hasCameraFacing(int facing) {
        // The per-index camera queries exist only from API level 9, so older devices report no
        // camera of either facing.
        if (getSdkVersion() < 9) return false;

        int numberOfCameras = Camera.getNumberOfCameras();
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < numberOfCameras; i++) {
            Camera.getCameraInfo(i, info);
            if (facing == info.facing) {
                return true;
            }
        }
        return false;
    }

    public static boolean hasBackCamera() {
        return hasCameraFacing(Camera.CameraInfo.CAMERA_FACING_BACK);
    }

    public static boolean hasFrontCamera() {
        return hasCameraFacing(Camera.CameraInfo.CAMERA_FACING_FRONT);
    }

    public static int getSdkVersion() {
        return Build.VERSION.SDK_INT;
    }
}
