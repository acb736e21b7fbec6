/*
 * Follows the app from its manifest launcher to MainActivity under Robolectric with native
 * graphics, and the main screen's requests go to a local BackendServer whose base URL setUp writes
 * to "server_url". The test builds each activity from the intent the previous one started,
 * answering any permission request with a grant in between. It then pumps the main looper so the
 * main screen's asynchronous answers arrive. The visible texts it gathers recursively and the
 * bitmap drawn from the decor view both come from that settled screen.
 */
package com.brimera.MicroClassPhone.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.Process;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.base.PreferenceHelper;
import com.brimera.MicroClassPhone.main.ui.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;

import stub.BackendServer;

/**
 * The program's start, as the README's start command runs it: the back-end stand-in is started and
 * the server setting pointed at it, the manifest's launcher is launched, the storage permissions
 * are granted as a user tapping "Allow" would, and each activity started is followed until the
 * main screen shows; its visible texts are printed and a PNG of it is saved as target/start.png.
 * Back on the main screen asks before it ends the app.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

    /**
     * JUnit creates a new instance for each test, so each run has its own server.
     */
    private final BackendServer server = new BackendServer();

    @Before
    public void setUp() throws Exception {
        PreferenceHelper.getInstance().putString("server_url", server.start());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void launcherLeadsToTheMainScreen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The intent comes from the package manager, so whatever the manifest declares as launcher
        // is what starts.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity current = start(launch);
        // The loop runs at most 10 steps, each with 2 s of looper time so timed transitions such
        // as a splash delay can fire. It stops early once MainActivity is reached.
        for (int step = 0; step < 10 && !(current instanceof MainActivity); step++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            ShadowActivity shadow = shadowOf(current);
            ShadowActivity.PermissionsRequest asked = shadow.getLastRequestedPermission();
            // Only the last request is answered. Granting it on the application shadow also makes
            // later permission checks report the permissions as granted.
            if (asked != null) {
                shadowOf(app).grantPermissions(asked.requestedPermissions);
                // Builds one result per requested permission, all PERMISSION_GRANTED, and delivers
                // them as the system would after a tap on Allow.
                int[] results = new int[asked.requestedPermissions.length];
                Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
                current.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, results);
            }
            // getNextStartedActivity consumes the intent, so a step with nothing newly started
            // keeps the same activity.
            Intent next = shadow.getNextStartedActivity();
            if (next != null) {
                current = start(next);
            }
        }
        // The failure message names the activity where the walk stopped.
        assertTrue("main screen reached: " + current, current instanceof MainActivity);

        // the bookshelf's requests answer on other threads and are delivered on the main looper
        for (int i = 0; i < 30; i++) {
            // Waits about 3 s in all (30 rounds of 100 ms), idling the looper after each sleep.
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        View root = current.getWindow().getDecorView();
        StringBuilder texts = new StringBuilder();
        collectTexts(root, texts);
        System.out.println("Main screen texts:" + texts);
        assertTrue(texts.toString().contains("我的课堂"));

        // The bitmap takes the decor view's laid-out size, so a view that was never measured, with
        // width or height 0, makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, so a missing target directory makes
        // FileOutputStream throw.
        File png = new File("target/start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Main screen saved as " + png.getAbsolutePath());

        // back asks first, then ends the app
        current.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // The Back key shows a confirmation dialog, which is taken here as the latest dialog.
        AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("您确定要退出吗?", shadowOf(exit).getMessage().toString());
        exit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the work posted by the positive button before the kill is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    private static Activity start(Intent intent) throws Exception {
        // The class is resolved from the intent's explicit component by name, so an intent without
        // a component cannot be followed.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static void collectTexts(View view, StringBuilder out) {
        // Only shown TextViews (Buttons included) with non-empty text are kept.
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            out.append("\n  ").append(((TextView) view).getText());
        }
        // The recursion is depth-first in child order, so the texts appear in layout order.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
