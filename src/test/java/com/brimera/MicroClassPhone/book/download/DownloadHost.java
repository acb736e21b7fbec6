package com.brimera.MicroClassPhone.book.download;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

/**
 * The host's part of book downloads: a mounted SD card, and BookDownloadService run as Android
 * runs it (Robolectric only records startService): made when started, destroyed once it stops
 * itself. Keeps every "com.downloadUpdate" broadcast.
 */
public class DownloadHost {

    private final Application app = RuntimeEnvironment.getApplication();
    public final List<Intent> updates = new CopyOnWriteArrayList<>();
    private ServiceController<BookDownloadService> service;

    public DownloadHost() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                updates.add(intent);
            }
        }, new IntentFilter(BookDownloadService.ACTION_DOWNLOAD_UPDATE));
    }

    private void runService() {
        if (service != null && shadowOf(service.get()).isStoppedBySelf()) {
            service.destroy();
            service = null;
        }
        Intent intent = shadowOf(app).getNextStartedService();
        if (intent == null) {
            return;
        }
        if (service == null) {
            service = Robolectric.buildService(BookDownloadService.class, intent).create();
        }
        service.startCommand(0, 1);
    }

    /** Runs the service and the main looper until done holds (at most 30 s). */
    public void idleUntil(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            runService();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    public Intent await(Predicate<Intent> wanted) throws InterruptedException {
        idleUntil(() -> updates.stream().anyMatch(wanted));
        return updates.stream().filter(wanted).findFirst().get();
    }

    public static Predicate<Intent> cmd(int cmd, String bookId) {
        return i -> i.getIntExtra("cmd", 0) == cmd && bookId.equals(i.getStringExtra("bookID"));
    }

    /** Empties the queue and waits for the service to end, so that the next test does not meet it. */
    public void stop() throws InterruptedException {
        DownloadQueue.clearAll();
        idleUntil(() -> service == null);
        DownloadQueue.clearQueue();
    }

    /** True once the service has stopped itself and was destroyed. */
    public boolean stopped() {
        return service == null;
    }
}
