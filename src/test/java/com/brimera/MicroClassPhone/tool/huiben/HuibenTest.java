/*
 * Exercises the picture-book catalogue, one series' shelf and the audio player through
 * Robolectric, with the files, download and picture-book host preferences all pointing at one
 * local BackendServer. A DownloadHost is made before and stopped after each test, and lets the
 * shelf test wait for a download command, while HostMedia supplies the players for the audio. The
 * row helpers bind list rows through the adapter, and frame lets the pager's page-turn animation
 * finish so page numbers can be read. tearDown resets MyApplication.initialized, which the shelf
 * test sets to act as a registered user.
 */
package com.brimera.MicroClassPhone.tool.huiben;

import static com.brimera.MicroClassPhone.book.download.DownloadHost.cmd;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.base.PreferenceHelper;
import com.brimera.MicroClassPhone.R;
import com.brimera.MicroClassPhone.book.download.DownloadHost;
import com.brimera.MicroClassPhone.data.store.Book;
import com.brimera.MicroClassPhone.login.RegisterActivity;
import com.brimera.MicroClassPhone.main.MyApplication;
import com.brimera.MicroClassPhone.tool.HostMedia;
import com.util.StorageUtils;
import com.util.ZipUtils;
import com.view.MyViewPager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

import stub.BackendServer;

/**
 * Picture books: the catalogue, the shelf of one series with its downloads, and the player,
 * each started as the program starts it, against the stand-in's picture-book hosts.
 */
@RunWith(RobolectricTestRunner.class)
public class HuibenTest {

    /**
     * A new server for each test; all three host preferences point at its base address.
     */
    private final BackendServer server = new BackendServer();
    /**
     * Made before the server starts and stopped before it in tearDown.
     */
    private DownloadHost downloads;

    @Before
    public void setUp() throws Exception {
        downloads = new DownloadHost();
        String url = server.start();
        // The three hosts share one base, so catalogue, downloads and pictures all come from this
        // server.
        for (String host : new String[]{"files_url", "download_url", "d_picturebook_url"}) {
            PreferenceHelper.getInstance().putString(host, url);
        }
    }

    @After
    public void tearDown() throws Exception {
        // Reset because the shelf test sets this static field to true, and it would otherwise
        // carry into later tests.
        MyApplication.initialized = false;
        downloads.stop();
        server.stop();
    }

    private static String toast() {
        // Reads the message of the app's custom toast from its tips_msg view.
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.tips_msg)).getText().toString();
    }

    /** Row of the activity's two-per-row list, as the list binds it. */
    private static View row(Activity activity, int position) throws Exception {
        ListView list = activity.findViewById(R.id.listView);
        // Waits for the adapter, then binds a fresh row with no recycled view.
        HostMedia.await(() -> list.getAdapter() != null);
        ListAdapter adapter = list.getAdapter();
        return adapter.getView(position, null, list);
    }

    @Test
    public void catalogueOpensAnOpenSeriesAndRefusesAClosedOne() throws Exception {
        Intent intent = new Intent().putExtra("fileName", "huiben/catelog.xml").putExtra("title", "绘读绘写");
        HuibenCatelogActivity activity = Robolectric.buildActivity(HuibenCatelogActivity.class, intent).setup().get();
        View row = row(activity, 0);
        // One row holds both series: the left one opens, the right one is closed.
        assertEquals(1, ((ListView) activity.findViewById(R.id.listView)).getAdapter().getCount());
        assertEquals("绘读绘写", ((TextView) activity.findViewById(R.id.head_title)).getText().toString());

        row.findViewById(R.id.book1ImageView).performClick();
        assertEquals("暂未开通，再等等吧！", toast());
        // A closed series starts no activity.
        assertNull(shadowOf(activity).getNextStartedActivity());

        row.findViewById(R.id.book0ImageView).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(HuibenActivity.class.getName(), next.getComponent().getClassName());
        // The series id and name travel to the shelf as extras.
        assertEquals("hb1", next.getStringExtra("bookid"));
        assertEquals("绘读绘写", next.getStringExtra("huibenName"));
    }

    @Test
    public void shelfAsksAGuestToRegisterThenDownloadsOpensAndDeletesABook() throws Exception {
        Intent intent = new Intent().putExtra("bookid", "hb1").putExtra("huibenName", "绘读绘写");
        HuibenActivity activity = Robolectric.buildActivity(HuibenActivity.class, intent).setup().get();
        View row = row(activity, 0);
        // With initialized still false the user counts as a guest, so the download is refused and
        // registration opens.
        row.findViewById(R.id.startDownload0Button).performClick();
        assertEquals("请先注册", toast());
        assertEquals(RegisterActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // Now registered; a 300 ms delay on each piece keeps the download running long enough for
        // "下载中" to be seen.
        MyApplication.initialized = true;
        server.pieceDelayMs = 300;
        row.findViewById(R.id.startDownload0Button).performClick();
        TextView status = row.findViewById(R.id.downloadStatus0Label);
        // The row is bound again on each poll, because its status text only changes when the
        // adapter binds it.
        downloads.idleUntil(() -> {
            row(activity, 0, row);
            return status.getText().toString().startsWith("下载中");
        });
        // Waits until DownloadHost sees cmd(1, "hb101"), then rebinds the row to read the final
        // state.
        downloads.await(cmd(1, "hb101"));
        row(activity, 0, row);
        assertEquals("已下载", status.getText().toString());
        // Once downloaded, the download button hides, the audio is unpacked into the hb101 folder
        // and the zip is gone.
        assertEquals(View.INVISIBLE, row.findViewById(R.id.startDownload0Button).getVisibility());
        File folder = new File(StorageUtils.getDownloadRoot(), "hb101");
        assertTrue(new File(folder, "audio.mp3").isFile());
        assertFalse(new File(folder, "temp.zip").exists());

        // A downloaded book opens HuibenAudioPlayer with the Book as an extra.
        row.findViewById(R.id.book0ImageView).performClick();
        Intent player = shadowOf(activity).getNextStartedActivity();
        assertEquals(HuibenAudioPlayer.class.getName(), player.getComponent().getClassName());
        assertEquals("hb101", ((Book) player.getSerializableExtra("book")).getBookId());

        // A long press asks to delete; confirming removes the folder, and the row goes back to
        // "点击播放".
        row.findViewById(R.id.book0ImageView).performLongClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(folder.exists());
        assertEquals("已删除", toast());
        row(activity, 0, row);
        assertEquals("点击播放", status.getText().toString());
    }

    /** Binds the row again into the same view, as the list does on a refresh. */
    private static void row(Activity activity, int position, View view) {
        ListView list = activity.findViewById(R.id.listView);
        list.getAdapter().getView(position, view, list);
    }

    /** The host draws the frames (two: the last step, then the end) of the pager's page-turn animation. */
    private static void frame(MyViewPager pager) {
        // The looper first runs a second of queued work; computeScroll is then called by hand
        // because nothing draws the pager here.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        pager.computeScroll();
        pager.computeScroll();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    @Test
    public void playerTurnsPagesWithTheAudioAndRemembersTheLastPage() throws Exception {
        File folder = new File(StorageUtils.getDownloadRoot(), "hb101");
        // Unpacks the book from a prebuilt zip, so the player needs no download.
        assertTrue(ZipUtils.unzip("target/stub-zips/ebook/hb101.zip", folder.getPath()));
        // Made before the activity, so its player is recorded.
        HostMedia media = new HostMedia();
        Book book = new Book();
        book.setBookId("hb101");
        book.setBookName("小熊过河");
        ActivityController<HuibenAudioPlayer> controller = Robolectric.buildActivity(HuibenAudioPlayer.class,
                new Intent().putExtra("book", book)).setup();
        HuibenAudioPlayer activity = controller.get();
        MyViewPager pager = activity.findViewById(R.id.pptViewPaper);
        HostMedia.await(() -> !media.players.isEmpty() && media.last().isPlaying());
        assertEquals(new File(folder, "audio.mp3").getPath(), HostMedia.source(media.last()));
        assertEquals("小熊过河", ((TextView) activity.findViewById(R.id.titleTextView)).getText().toString());
        // The book has three pages.
        assertEquals(3, pager.getAdapter().getCount());

        // "previous" on the first page stays there
        activity.findViewById(R.id.previousButton).performClick();
        assertEquals(0, pager.getCurrentItem());

        // the audio passes 3 s (line 2 of time.lrc): the next timer tick turns to page 2
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
        // Waits because the page turns on the timer tick that follows the 3 s mark, not at once.
        HostMedia.await(() -> pager.getCurrentItem() == 1);
        frame(pager);

        activity.findViewById(R.id.nextButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // the next page's time (6 s); the host's player runs on a little while the looper idles
        int turned = media.last().getCurrentPosition();
        // Next sends the audio to the third page's start at 6000 ms; up to 300 ms of slack allows
        // for the player running on.
        assertTrue(turned >= 6000 && turned < 6300);
        frame(pager);
        // Index 2 is the third page.
        assertEquals(2, pager.getCurrentItem());

        // a horizontal swipe seeks forward
        int position = media.last().getCurrentPosition();
        long now = SystemClock.uptimeMillis();
        int width = activity.getWindowManager().getDefaultDisplay().getWidth();
        // Down, move and up share one timestamp, with a horizontal move of half the display's
        // width.
        pager.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 50, 0));
        pager.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 10 + width / 2f, 50, 0));
        pager.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10 + width / 2f, 50, 0));
        shadowOf(Looper.getMainLooper()).idle();
        // half the screen's width: about a fiftieth of the audio
        int moved = media.last().getCurrentPosition() - position;
        // With DURATION at 60000, a fiftieth is 1200 ms and a twenty-fifth 2400 ms, so the forward
        // seek must fall between them.
        assertTrue(moved >= HostMedia.DURATION / 50 && moved < HostMedia.DURATION / 25);

        activity.findViewById(R.id.backButton).performClick();
        // Back saves the current page index 2 under the book id and finishes the activity.
        assertEquals(2, PreferenceHelper.getInstance().getInt("hb101"));
        assertTrue(activity.isFinishing());

        // Reopened with the same Book, so the saved page should be restored.
        HuibenAudioPlayer reopened = Robolectric.buildActivity(HuibenAudioPlayer.class, new Intent().putExtra("book", book)).setup().get();
        HostMedia.await(() -> media.last().isPlaying());
        // page 3 spans 6 s to 9 s of time.lrc
        int resumed = media.last().getCurrentPosition();
        // A position outside 6000 to 9000 ms would mean the saved page was ignored.
        assertTrue(resumed >= 6000 && resumed < 9000);

        // "previous" back to the first page starts the audio over with it
        MyViewPager pages = reopened.findViewById(R.id.pptViewPaper);
        // Waits for the restored page before turning back from it.
        HostMedia.await(() -> pages.getCurrentItem() == 2);
        frame(pages);
        // Two presses, each followed by frame: page 3 to page 2, then page 2 to page 1.
        reopened.findViewById(R.id.previousButton).performClick();
        frame(pages);
        reopened.findViewById(R.id.previousButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, pages.getCurrentItem());
        // Under 3000 ms, where page 2 begins, so the audio went back to the first page's span.
        assertTrue(media.last().getCurrentPosition() < 3000);
    }
}
