package com.brimera.MicroClassPhone.main.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The launcher's permission request answered "Deny", as the host delivers the answer: the splash
 * asks again when it comes back to the front, and a denial for good offers the app's settings.
 */
@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    private static ShadowActivity.PermissionsRequest deny(SplashActivity splash) {
        ShadowActivity.PermissionsRequest asked = shadowOf(splash).getLastRequestedPermission();
        int[] denied = new int[asked.requestedPermissions.length];
        Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
        splash.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, denied);
        return asked;
    }

    @Test
    public void aDeniedUserIsAskedAgainWhenTheSplashComesBackAndOfferedTheSettingsWhenDeniedForGood() {
        Application app = RuntimeEnvironment.getApplication();
        ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class).setup();
        SplashActivity splash = controller.get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // a plain "Deny": the system would still ask, so the splash just waits
        for (String permission : shadowOf(splash).getLastRequestedPermission().requestedPermissions) {
            shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(permission, true);
        }
        ShadowActivity.PermissionsRequest first = deny(splash);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        controller.pause().stop().restart().start().resume();
        assertNotSame(first, shadowOf(splash).getLastRequestedPermission());

        // "Deny" and "don't ask again": the settings dialog
        for (String permission : first.requestedPermissions) {
            shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(permission, false);
        }
        deny(splash);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("当前应用缺少必要权限。请点击\"设置\"-\"权限\"-打开所需权限。", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(splash).getNextStartedActivity().getAction());

        // granted there, the splash opens the main screen when the user comes back
        controller.pause().stop();
        shadowOf(app).grantPermissions(first.requestedPermissions);
        controller.restart().start().resume();
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }
}
