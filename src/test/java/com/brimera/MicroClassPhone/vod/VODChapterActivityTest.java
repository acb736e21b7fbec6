/*
 * Tests the video-course chapter list, its download service and the video player under Robolectric
 * against a BackendServer. External storage reads as mounted and the uid preference is set. open
 * builds the list from a Book extra and waits until its expandable adapter exists. download taps a
 * video, then creates the service from the Intent the application recorded, because Robolectric
 * does not run started services itself. play builds the player and fires its surface callbacks so
 * the video opens, and host.last() returns the media player the tests inspect. tearDown waits for
 * the service to stop itself before the server shuts down.
 */
package com.brimera.MicroClassPhone.vod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.base.PreferenceHelper;
import com.brimera.MicroClassPhone.R;
import com.brimera.MicroClassPhone.data.download.DownloadDao;
import com.brimera.MicroClassPhone.data.store.Book;
import com.brimera.MicroClassPhone.database.StudyHistoryDao;
import com.brimera.MicroClassPhone.tool.HostMedia;
import com.brimera.MicroClassPhone.vod.download.VODDownloadService;
import com.brimera.MicroClassPhone.vod.player.VideoPlayer;
import com.util.StorageUtils;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

import stub.BackendServer;

/**
 * Video courses: the chapter list as the bookshelf opens it with the extra "book", its download
 * service as the host starts it, and the player as the list starts it, against the stand-in's
 * trial course 9001 and bought course 9002.
 */
@RunWith(RobolectricTestRunner.class)
public class VODChapterActivityTest {

    private final BackendServer server = new BackendServer();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Created in setUp for each test; its last() player and static await are shared by every
     * check.
     */
    private HostMedia host;
    /**
     * Set only by download, so it stays null in tests that start no service and tearDown skips its
     * wait.
     */
    private VODDownloadService service;

    @Before
    public void setUp() throws Exception {
        PreferenceHelper.getInstance().putString("server_url", server.start());
        PreferenceHelper.getInstance().putString("uid", "u1");
        // Code that checks the external storage state sees it as available.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        host = new HostMedia();
    }

    @After
    public void tearDown() throws Exception {
        // the service's worker thread ends its queue before the next test queues
        for (int i = 0; i < 250 && service != null && !shadowOf(service).isStoppedBySelf(); i++) {
            // At most 250 waits of 20 ms, about five seconds; the server stops whether or not the
            // service has finished.
            Thread.sleep(20);
        }
        server.stop();
    }

    private VODChapterActivity open(String bookId, String trial) throws Exception {
        // The Book travels as the "book" extra; trial "y" marks the trial course here, and "n" the
        // bought one.
        Book book = new Book();
        book.setBookId(bookId);
        book.setBookName("微课");
        book.setTrial(trial);
        Intent intent = new Intent(app, VODChapterActivity.class).putExtra("book", book);
        VODChapterActivity activity = Robolectric.buildActivity(VODChapterActivity.class, intent).setup().get();
        ExpandableListView list = activity.findViewById(R.id.chapterListView);
        // Chapters arrive asynchronously, so callers read rows only after the adapter exists.
        HostMedia.await(() -> list.getExpandableListAdapter() != null);
        return activity;
    }

    private static ExpandableListView list(VODChapterActivity activity) {
        return activity.findViewById(R.id.chapterListView);
    }

    private static TextView status(VODChapterActivity activity, int group, int child) {
        ExpandableListView list = list(activity);
        // A fresh child view from the adapter reflects its current data, whatever is drawn on
        // screen.
        View row = list.getExpandableListAdapter().getChildView(group, child, false, null, list);
        return row.findViewById(R.id.videoDownloadStatusText);
    }

    private static void click(VODChapterActivity activity, int group, int child) {
        ExpandableListView list = list(activity);
        // The packed child position is converted to the flat position that the list's click
        // handling takes.
        list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child)), 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String toast() {
        // The app's toasts use a custom view, so the text comes from its tips_msg child.
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.tips_msg)).getText().toString();
    }

    private Intent startedPlayer(VODChapterActivity activity) throws Exception {
        // The player may start after an asynchronous step. The test peeks first and only then
        // consumes the Intent, and the class check keeps another screen from passing.
        HostMedia.await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoPlayer.class.getName(), next.getComponent().getClassName());
        return next;
    }

    /** Starts the player; the host then creates its surface, which opens the video. */
    private static VideoPlayer play(Intent intent) {
        VideoPlayer player = Robolectric.buildActivity(VideoPlayer.class, intent).setup().get();
        // Robolectric never creates surfaces, so each registered callback gets surfaceCreated by
        // hand; the player opens the video only then.
        ShadowSurfaceView.FakeSurfaceHolder holder =
                shadowOf((SurfaceView) player.findViewById(R.id.surfaceView)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return player;
    }

    /** Taps a video of a bought course, and plays the host's part in starting the download service. */
    private void download(VODChapterActivity activity, int group, int child) throws Exception {
        click(activity, group, child);
        HostMedia.await(() -> shadowOf(app).peekNextStartedService() != null);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(VODDownloadService.class.getName(), started.getComponent().getClassName());
        // Only create() is called on the service; tearDown later waits for this instance to stop
        // itself.
        service = Robolectric.buildService(VODDownloadService.class, started).create().get();
    }

    @Test
    public void aTrialCoursePlaysOnlyChapterOnesFirstTwoVideosAndStreamsThem() throws Exception {
        VODChapterActivity activity = open("9001", "y");
        // In the trial course the bottom button shows the trial text and the edit button is
        // hidden. Only chapter one's first two videos are playable. Child 2 shows no status, and
        // both it and chapter two's first video give the purchase toast without starting an
        // activity.
        assertEquals("免费试用", ((Button) activity.findViewById(R.id.bottomButton)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.head_right).getVisibility());
        assertEquals("点击播放", status(activity, 0, 1).getText().toString());
        assertEquals(View.GONE, status(activity, 0, 2).getVisibility());

        click(activity, 0, 2);
        assertEquals("请购买", toast());
        click(activity, 1, 0);
        assertEquals("请购买", toast());
        assertNull(shadowOf(activity).getNextStartedActivity());

        click(activity, 0, 1);
        Intent next = startedPlayer(activity);
        // The player Intent carries the tapped group and child and the trial flag.
        assertEquals(0, next.getIntExtra("groupIndex", -1));
        assertEquals(1, next.getIntExtra("childIndex", -1));
        assertEquals("y", next.getStringExtra("isFree"));
        play(next);
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(host.last()).getState());
        // The trial plays straight from the server URL, not from a downloaded file.
        assertTrue(HostMedia.source(host.last()).endsWith("/vod/media/lesson_short.mp4"));
    }

    @Test
    public void aBoughtCourseDownloadsWithProgressPlaysTheFileAndDeletesIt() throws Exception {
        // A 1500 ms piece delay on the server keeps the download running long enough for progress
        // to be seen.
        server.pieceDelayMs = 1500;
        VODChapterActivity activity = open("9002", "n");
        assertEquals("点击下载", status(activity, 0, 0).getText().toString());
        download(activity, 0, 0);
        List<String> seen = new ArrayList<>();
        // The condition records every status it sees; add always returns true, so the wait ends
        // once the downloaded text appears. The regex then requires some recorded value from 1% to
        // 99%.
        HostMedia.await(() -> seen.add(status(activity, 0, 0).getText().toString()) && seen.contains("已下载"));
        assertTrue(seen.toString(), seen.stream().anyMatch(text -> text.matches("[1-9][0-9]?%")));
        // The file lands under the download root in book 9002, chapter 81, folder .811, and its
        // length must equal the server's file.
        File video = new File(StorageUtils.getDownloadRoot(), "9002/81/.811/video.mp4");
        assertEquals(new File(BackendServer.DATA, "vod/media/lesson_long.mp4").length(), video.length());

        click(activity, 0, 0);
        assertEquals(0, startedPlayer(activity).getIntExtra("childIndex", -1));

        // head_right enters edit mode: tapping a row selects it, and the bottom button deletes the
        // selection.
        activity.findViewById(R.id.head_right).performClick();
        Button bottom = activity.findViewById(R.id.bottomButton);
        assertEquals("点击删除", bottom.getText().toString());
        click(activity, 0, 0);
        bottom.performClick();
        assertEquals("删除成功", toast());
        assertFalse(video.exists());
        assertEquals("点击下载", status(activity, 0, 0).getText().toString());
    }

    @Test
    public void thePlayerSavesWhereItStoppedAndTheListResumesThere() throws Exception {
        VODChapterActivity activity = open("9002", "n");
        // Chapter one's second video is downloaded first, so the player opens the local file path.
        download(activity, 0, 1);
        HostMedia.await(() -> "已下载".equals(status(activity, 0, 1).getText().toString()));
        click(activity, 0, 1);
        VideoPlayer player = play(startedPlayer(activity));
        File video = new File(StorageUtils.getDownloadRoot(), "9002/81/.812/video.mp4");
        assertEquals(video.getPath(), HostMedia.source(host.last()));

        // Advancing the looper clock three seconds moves playback on. The back button saves the
        // position per book, chapter and video, and the study history records group and child as
        // "0|1".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        int stoppedAt = host.last().getCurrentPosition();
        player.findViewById(R.id.backButton).performClick();
        assertTrue(player.isFinishing());
        assertEquals(stoppedAt, DownloadDao.getPosition("9002", "81", "812"));
        assertEquals("0|1", StudyHistoryDao.getStudyHistory("9002"));

        VODChapterActivity again = open("9002", "n");
        // The list shows the saved spot as a whole percentage of HostMedia.DURATION; for example,
        // 3000 of 10000 gives (int)(0.3 * 100) = 30%.
        assertEquals((int) ((float) stoppedAt / HostMedia.DURATION * 100) + "%", status(again, 0, 1).getText().toString());
        AlertDialog resume = ShadowAlertDialog.getLatestAlertDialog();
        // The resume dialog names the chapter and video; accepting it starts the player, which
        // must resume at or past the saved position.
        assertEquals("上次学到【Unit 1 Hello 》 Numbers】，是否继续播放?", shadowOf(resume).getMessage().toString());
        resume.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        play(startedPlayer(again));
        assertTrue(host.last().getCurrentPosition() >= stoppedAt);

        // the list fetches its chapters once a day: the next day it offers to go on once they arrive
        PreferenceHelper.getInstance().putString("user_video_update" + "9002", "");
        // Clearing the per-book update preference makes the list fetch again, so a new dialog
        // appears, checked to be a different object from the first.
        open("9002", "n");
        AlertDialog nextDay = ShadowAlertDialog.getLatestAlertDialog();
        assertNotSame(resume, nextDay);
        assertEquals("上次学到【Unit 1 Hello 》 Numbers】，是否继续播放?", shadowOf(nextDay).getMessage().toString());
    }

    @Test
    public void losingTheNetworkStopsTheDownloadAndOfflineTheListShowsWhatIsStored() throws Exception {
        server.pieceDelayMs = 1500;
        VODChapterActivity activity = open("9002", "n");
        download(activity, 0, 0);
        HostMedia.await(() -> status(activity, 0, 0).getText().toString().endsWith("%"));
        ConnectivityManager manager = app.getSystemService(ConnectivityManager.class);
        // With no active network, the connectivity broadcast makes the app treat itself as
        // offline, and the running download stops.
        shadowOf(manager).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();

        // Offline, the list comes from stored data: two chapters, edit button hidden, the
        // interrupted video shows the paused text and the untouched one the download prompt.
        VODChapterActivity offline = open("9002", "n");
        assertEquals(View.GONE, offline.findViewById(R.id.head_right).getVisibility());
        assertEquals(2, list(offline).getExpandableListAdapter().getGroupCount());
        assertEquals("暂停", status(offline, 0, 0).getText().toString());
        assertEquals("点击下载", status(offline, 0, 1).getText().toString());
    }
}
