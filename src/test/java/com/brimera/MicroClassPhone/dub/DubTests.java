/*
 * Gathers the setup the dubbing tests share. The constructor starts a BackendServer, points the
 * app's preference URLs at it, marks external storage mounted, gives every media file a 5 s
 * duration and resets the dub download queue. signIn then stores a user, runDownloads brings up
 * the download service a screen started, and stop tears down the service and the server. until is
 * the common wait: it pumps the main looper while real time passes, so work on other threads can
 * finish.
 */
package com.brimera.MicroClassPhone.dub;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.base.PreferenceHelper;
import com.brimera.MicroClassPhone.dub.download.DownloadQueue;
import com.brimera.MicroClassPhone.dub.download.DubDownloadService;
import com.brimera.MicroClassPhone.main.MyApplication;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import stub.BackendServer;

/** What the dubbing tests share: the stand-in, the signed-in user, waiting on the main looper. */
public class DubTests {
    public final Application app = RuntimeEnvironment.getApplication();
    public final BackendServer server = new BackendServer();
    /**
     * This is the address server.start() returns; tests also build their own request URLs from it,
     * such as the rank list query.
     */
    public String baseUrl;
    /**
     * Stays null until runDownloads creates the service, and stop destroys the service only when
     * it is set.
     */
    private ServiceController<DubDownloadService> downloads;

    public DubTests() throws Exception {
        baseUrl = server.start();
        PreferenceHelper prefs = PreferenceHelper.getInstance();
        prefs.putString("server_url", baseUrl);
        // The dub edition URL and the dubbing image URL both point at the server's "/dub" path.
        prefs.putString("dub_edition_url", baseUrl + "/dub");
        prefs.putString("img_dubbing_url", baseUrl + "/dub");
        prefs.putBoolean("first_show_help", true);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // every media file plays for 5 s
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        // Resetting the queue keeps entries from an earlier test's downloads from carrying over.
        DownloadQueue.reset();
    }

    /** Stores the user as the app does after registering. */
    public void signIn(String uid, String mobile) {
        PreferenceHelper prefs = PreferenceHelper.getInstance();
        prefs.putString("uid", uid);
        prefs.putString("username", mobile);
        prefs.putString("nickname", "小明");
        // Setting initialized to true here and back to false in stop confines the signed-in state
        // to one test.
        MyApplication.initialized = true;
    }

    /** Runs the download service that the screen started until its queue is done. */
    public void runDownloads() {
        // A one-element array is used because the lambda may only capture effectively final
        // locals, yet it must hand the started intent out.
        Intent[] started = new Intent[1];
        until(() -> (started[0] = shadowOf(app).getNextStartedService()) != null);
        // Fails if the first service the screen started is anything but DubDownloadService.
        assertTrue(started[0].getComponent().getClassName().equals(DubDownloadService.class.getName()));
        // The service is only created here, and the controller is kept so stop can destroy it.
        downloads = Robolectric.buildService(DubDownloadService.class, started[0]).create();
    }

    public void stop() {
        if (downloads != null) {
            downloads.destroy();
        }
        MyApplication.initialized = false;
        server.stop();
    }

    /** Runs the main looper, its clock going with the time, until the condition holds (10 s at most). */
    public static void until(BooleanSupplier condition) {
        // The 10 s limit counts wall-clock time, while each pass moves the looper clock on by 20
        // ms; the condition is checked first, so a condition that already holds returns at once.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                // The real 20 ms sleep gives the server and other background threads time to
                // progress between passes.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
