/*
 * Runs book downloads end to end under Robolectric against a local BackendServer. Each test builds
 * a Book whose URL and path come from the running server, and hands it to DownloadController.
 * DownloadHost then runs BookDownloadService and the main looper until the wanted
 * "com.downloadUpdate" broadcast turns up. The tests then check the unpacked files, the bytes the
 * server sent (partBytes), the state BookDao keeps and the contents of DownloadQueue. setUp starts
 * the server before any book() call, because every download URL is built from its base URL.
 */
package com.brimera.MicroClassPhone.book.download;

import static com.brimera.MicroClassPhone.book.download.DownloadHost.cmd;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.base.PreferenceHelper;
import com.brimera.MicroClassPhone.data.store.Book;
import com.brimera.MicroClassPhone.data.store.BookDao;
import com.util.FileUtils;
import com.util.StorageUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import stub.BackendServer;

/**
 * Book downloads through DownloadController and BookDownloadService against the stand-in's book
 * zips, with the book set up as the shelf does (bought, ".zip", <download root>/.<id>/<id>.zip).
 */
@RunWith(RobolectricTestRunner.class)
public class BookDownloadTest {

    /**
     * Local copies of the zips the server sends; their lengths are the byte counts the assertions
     * expect.
     */
    private static final File ZIPS = new File("target/stub-zips/book");

    private final BackendServer server = new BackendServer();
    private DownloadHost host;
    private DownloadController controller;
    private String baseUrl;

    @Before
    public void setUp() throws Exception {
        // The host is built before any download starts, so its receiver is registered and the SD
        // card is mounted before the first broadcast.
        host = new DownloadHost();
        baseUrl = server.start();
        PreferenceHelper.getInstance().putString("uid", "u1");
        controller = new DownloadController(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() throws Exception {
        // The host stops first: it clears the queue and waits until the service has stopped
        // itself, so no download is still running when the server goes down.
        host.stop();
        server.stop();
    }

    /**
     * Sets up the book as the shelf does; for id "101" the URL is <base>/book/101.zip and the file
     * path is <download root>/.101/101.zip. The folder is created here because the download writes
     * the zip into it.
     */
    private Book book(String id) {
        Book book = new Book();
        book.setBookId(id);
        book.setTrial("n");
        book.setDownloadUrl(baseUrl + "/book/" + id + ".zip");
        book.setFileType(".zip");
        String folder = StorageUtils.getDownloadRoot() + File.separator + "." + id;
        FileUtils.makeDirs(folder);
        book.setFilePath(folder + File.separator + id + ".zip");
        return book;
    }

    @Test
    public void downloadsUnzipsAndDeletesABook() throws Exception {
        Book book = book("101");
        File zip = new File(ZIPS, "101.zip");
        controller.resume(book);

        // The first cmd 2 update for the book carries the zip's full length in "size".
        Intent progress = host.await(cmd(2, "101"));
        assertEquals((int) zip.length(), progress.getIntExtra("size", 0));
        // await returns once any matching intent is in updates, so these two waits do not check
        // which of cmd 5 and cmd 1 arrived first.
        host.await(cmd(5, "101"));
        host.await(cmd(1, "101"));
        File folder = new File(StorageUtils.getDownloadRoot(), ".101");
        assertTrue(new File(folder, "xml/unit.xml").isFile());
        assertEquals(new File("stubs/server/data/book/101/page/page1.jpg").length(),
                new File(folder, "page/page1.jpg").length());
        // Only the zip is removed after unpacking; the extracted folder stays until delete.
        assertFalse(new File(book.getFilePath()).exists());
        // The server sent exactly the zip's length, so the whole file came in one pass with
        // nothing fetched twice.
        assertEquals(zip.length(), server.partBytes.get());
        assertEquals(1, BookDao.find("101").getDownloadState());

        // Delete removes the whole .101 folder and resets the stored state from 1 to 0.
        controller.delete(book);
        assertFalse(folder.exists());
        assertEquals(0, BookDao.find("101").getDownloadState());

        // a book whose zip the server lacks reports its error
        Book missing = book("nobook");
        controller.resume(missing);
        host.await(cmd(6, "nobook"));
    }

    @Test
    public void pausedDownloadResumesWhereItStopped() throws Exception {
        // Each piece is held back 1 s, so the pause lands while the download is still running.
        server.pieceDelayMs = 1000;
        Book book = book("101");
        controller.resume(book);
        // Waits for a progress update that shows some bytes written, so the pause has a part file
        // to keep.
        host.await(i -> cmd(2, "101").test(i) && i.getIntExtra("downloadSize", 0) > 0);
        controller.pause(book);
        assertEquals(0, DownloadQueue.getQueue().size());
        Book kept = BookDao.find("101");
        // State 4 and a positive downloadSize are what the pause leaves in BookDao; the resume
        // below starts from them.
        assertEquals(4, kept.getDownloadState());
        assertTrue(kept.getDownloadSize() > 0);

        // Waits until the paused service has stopped itself and been destroyed, so the resume
        // creates a new service instead of reaching the old one.
        host.idleUntil(host::stopped);
        server.pieceDelayMs = 0;
        // The byte counter is reset so that only the resumed part is counted. A count between 0
        // and the zip's length shows that the download went on from the saved offset.
        server.partBytes.set(0);
        controller.resume(book);
        host.await(cmd(1, "101"));
        long size = new File(ZIPS, "101.zip").length();
        assertTrue(server.partBytes.get() > 0 && server.partBytes.get() < size);
        assertTrue(new File(StorageUtils.getDownloadRoot(), ".101/page/page1.jpg").isFile());
    }

    @Test
    public void secondBookWaitsAndNetworkLossStopsBoth() throws Exception {
        // Slow pieces keep book 101 running, so book 102 is still queued when the checks run.
        server.pieceDelayMs = 1000;
        Book first = book("101");
        Book second = book("102");
        controller.resume(first);
        controller.resume(second);
        host.await(cmd(2, "101"));
        assertEquals(first, DownloadQueue.getCurrentTask());
        assertTrue(DownloadQueue.getQueue().contains(second));
        // While 102 waits, no update of any kind has been sent for it.
        for (Intent intent : host.updates) {
            assertFalse("102".equals(intent.getStringExtra("bookID")));
        }

        // Removing the active network and then sending the connectivity broadcast makes the app
        // see the network as lost.
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // The cmd 7 update is matched for any book id. After it, both books are stored with state
        // 4, the same state a pause leaves, and the queue is empty.
        host.await(i -> i.getIntExtra("cmd", 0) == 7);
        assertEquals(4, BookDao.find("101").getDownloadState());
        assertEquals(4, BookDao.find("102").getDownloadState());
        assertTrue(DownloadQueue.getQueue().isEmpty());
    }
}
