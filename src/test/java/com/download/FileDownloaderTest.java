/*
 * Downloads a seeded 512 KiB file from a local BackendServer with two threads, then checks the
 * saved bytes, the progress callbacks and the per-thread rows that ProgressStore keeps for the
 * URL. On each uncancelled onProgress, Task records both downloadedBytes and the sum of the stored
 * rows, and it cancels itself once stopAt bytes are in. That lets one test stop part-way, then
 * start a second Task on the same target to resume. The server counts served range bytes in
 * partBytes and delays each piece by pieceDelayMs, so tests can check that no byte is fetched
 * twice.
 */
package com.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;

import stub.BackendServer;

/**
 * The multi-thread resumable download (job 16) against the back-end stand-in, used the way the
 * book, dub and vod DownloadTasks use FileDownloader: two threads, download() on the calling thread,
 * progress through onProgress(), a pause through setCancelled(true).
 */
@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    /**
     * 512 * 1024 = 524288 bytes; every byte count asserted below is checked against it.
     */
    private static final int SIZE = 512 * 1024;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();
    private final BackendServer server = new BackendServer();
    private byte[] content;
    private String url;
    private File target;

    /** Reports like the app's DownloadTasks; stops itself once stopAt bytes are in. */
    private static class Task extends FileDownloader {
        final List<Integer> reported = new ArrayList<>();
        final List<Integer> stored = new ArrayList<>();
        int stopAt = Integer.MAX_VALUE;
        /**
         * Stays -1 unless onSizeKnown runs, which the missing-file test uses to show the size was
         * never learned.
         */
        int sizeKnown = -1;

        Task(Context context, String url, File savePath) {
            this.context = context;
            this.url = url;
            this.savePath = savePath.getPath();
            this.threadCount = 2;
            this.pollInterval = 50;
        }

        @Override
        public void onSizeKnown() {
            sizeKnown = totalSize;
        }

        @Override
        public void onProgress() {
            // Once cancelled, later calls clear running instead of recording, so both lists end at
            // the last uncancelled report.
            if (!cancelled) {
                reported.add(downloadedBytes);
                // The sum of the stored rows shows how many bytes were already written to the
                // database at this report, next to downloadedBytes.
                stored.add(sum(progressStore.loadProgress(url)));
                // With stopAt = 1, the first report that has any bytes cancels.
                if (downloadedBytes >= stopAt) {
                    setCancelled(true);
                }
            } else {
                running = false;
            }
        }
    }

    @Before
    public void setUp() throws Exception {
        File folder = tmp.newFolder("served");
        content = new byte[SIZE];
        // Seed 7 makes the content the same on every run.
        new Random(7).nextBytes(content);
        Files.write(new File(folder, "video.mp4").toPath(), content);
        // start() returns the server's base URL; the target lies in the temporary root, outside
        // the served folder.
        url = server.serve(folder).start() + "/video.mp4";
        target = new File(tmp.getRoot(), "video.mp4");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void downloadsByRangesWithProgressKeptInDatabase() throws Exception {
        // Slowing each piece makes progress reports fall mid-download, so some stored sums lie
        // strictly between 0 and SIZE.
        server.pieceDelayMs = 20;
        Task task = new Task(context, url, target);

        assertEquals(SIZE, task.download());

        assertArrayEquals(content, Files.readAllBytes(target.toPath()));
        // partBytes equal to SIZE means the ranges together covered the file exactly once.
        assertEquals(SIZE, server.partBytes.get());
        assertEquals(SIZE, task.sizeKnown);
        assertEquals(SIZE, (int) task.reported.get(task.reported.size() - 1));
        assertEquals(100, task.progress);
        assertTrue("rows part-way", task.stored.stream().anyMatch(s -> s > 0 && s < SIZE));
        assertEquals(SIZE, (int) task.stored.get(task.stored.size() - 1));
        // The rows for the URL are gone after a complete download.
        assertTrue(new ProgressStore(context).loadProgress(url).isEmpty());
    }

    @Test
    public void stoppedDownloadResumesFromKeptProgress() throws Exception {
        server.pieceDelayMs = 20;
        Task first = new Task(context, url, target);
        first.stopAt = 1;
        first.download();
        Map<Integer, Integer> kept = new ProgressStore(context).loadProgress(url);
        int keptBytes = sum(kept);
        // There is one row per thread, as threadCount is 2.
        assertEquals(2, kept.size());
        assertTrue(keptBytes > 0 && keptBytes < SIZE);

        server.pieceDelayMs = 0;
        // Resetting the counter makes it count only what the resumed download fetches.
        server.partBytes.set(0);
        Task second = new Task(context, url, target);

        assertEquals(SIZE, second.download());
        // Only the missing part is fetched: with keptBytes of 100000, the server would send 424288
        // bytes.
        assertEquals(SIZE - keptBytes, server.partBytes.get());
        assertArrayEquals(content, Files.readAllBytes(target.toPath()));
    }

    @Test
    public void missingFileFailsToConnect() {
        // "/missing.mp4" is not served, so connecting fails before any size is known or any file
        // is created.
        Task task = new Task(context, url.replace("video", "missing"), target);
        try {
            task.download();
            fail();
        } catch (Exception e) {
            assertEquals("下载连接失败", e.getMessage());
        }
        assertEquals(-1, task.sizeKnown);
        assertFalse(target.exists());
    }

    /**
     * Adds up the byte counts across all rows; an empty map gives 0.
     */
    private static int sum(Map<Integer, Integer> rows) {
        int total = 0;
        for (int bytes : rows.values()) {
            total += bytes;
        }
        return total;
    }
}
