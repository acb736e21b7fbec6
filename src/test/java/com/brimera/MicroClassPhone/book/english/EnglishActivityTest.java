/*
 * Opens EnglishActivity as the shelf does, on book 3001. The book's zip is first fetched from the
 * local BackendServer, unpacked into the book folder and deleted. The tests then drive the reader
 * with clicks, swipes and idling of the main looper. Each audio file's length is given to
 * ShadowMediaPlayer before opening, and every player created is kept in players, so playing() can
 * tell which file is sounding. Audio slices, recording, scoring and translation end on other
 * threads, so tests sleep and idle in short polling loops until the expected text or dialog
 * appears.
 */
package com.brimera.MicroClassPhone.book.english;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.base.PreferenceHelper;
import com.brimera.MicroClassPhone.R;
import com.brimera.MicroClassPhone.data.store.Book;
import com.brimera.MicroClassPhone.database.StudyHistoryDao;
import com.iflytek.cloud.SpeechInput;
import com.util.StorageUtils;
import com.util.ZipUtils;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import stub.BackendServer;

/**
 * The English read-along book as the shelf opens it (extra "book"), on the stand-in's book 3001
 * downloaded and unzipped into the folder the reader reads.
 */
@RunWith(RobolectricTestRunner.class)
public class EnglishActivityTest {

    private final BackendServer server = new BackendServer();
    /**
     * Filled by the ShadowMediaPlayer create listener with every player the activity makes, in
     * order of creation.
     */
    private final List<MediaPlayer> players = new ArrayList<>();
    private String baseUrl;
    private ActivityController<EnglishActivity> controller;
    private EnglishActivity activity;
    /**
     * The folder the current book was unpacked into; playing() builds data sources from it.
     */
    private String dir;

    @Before
    public void setUp() throws Exception {
        baseUrl = server.start();
        // The server and translate URLs point at the local server before any activity is built, so
        // its requests reach it.
        PreferenceHelper.getInstance().putString("server_url", baseUrl);
        PreferenceHelper.getInstance().putString("translate_url", baseUrl);
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
    }

    @After
    public void tearDown() {
        if (controller != null) {
            // controller is null when a test has already destroyed the activity itself.
            controller.pause().stop().destroy();
        }
        server.stop();
        // Clears the recording source one test sets, so it does not carry into later tests.
        ShadowAudioRecord.clearSource();
    }

    /** Downloads the package into the book folder, as the shelf's download does, and opens it. */
    private void open(String trial) throws Exception {
        // Trial books live under the image dir and bought ones under the download root; with "y"
        // the folder is <image dir>/.3001 and the zip fetched is 3001_try.zip.
        dir = ("y".equals(trial) ? StorageUtils.getImageDir() : StorageUtils.getDownloadRoot()) + "/.3001";
        File zip = new File(dir, "3001.zip");
        zip.getParentFile().mkdirs();
        try (InputStream in = new URL(baseUrl + "/book/english/3001" + ("y".equals(trial) ? "_try" : "") + ".zip").openStream()) {
            Files.copy(in, zip.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        assertTrue(ZipUtils.unzip(zip.getPath(), dir));
        zip.delete();
        // Every path that can be played, including temp.wav which recording writes, is given a
        // 7000 ms length so that ShadowMediaPlayer has media info for it.
        for (String audio : new String[]{"SndLesson/Unit1.mp3", "SndLesson/Unit2.mp3", "sound/老师.mp3", "temp.wav"}) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(dir + "/" + audio), new ShadowMediaPlayer.MediaInfo(7000, 0));
        }
        Book book = new Book();
        book.setBookId("3001");
        book.setTrial(trial);
        book.setSubjectId(3);
        Bundle bundle = new Bundle();
        bundle.putSerializable("book", book);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EnglishActivity.class);
        intent.putExtras(bundle);
        // setup() takes the activity through create, start and resume to visible; the idle below
        // runs what those steps posted.
        controller = Robolectric.buildActivity(EnglishActivity.class, intent).setup();
        activity = controller.get();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the segment timer (a real thread) end the slice, then runs what it posted. */
    private static void waitFor(long ms) throws InterruptedException {
        // The real sleep lets the timer thread finish. idleFor then moves the looper clock 600 ms
        // forward and runs what the thread posted.
        Thread.sleep(ms);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    private ViewGroup areas() {
        return (ViewGroup) activity.findViewById(R.id.pageContainer);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The player playing this file of the book folder, or null. */
    private MediaPlayer playing(String file) {
        for (MediaPlayer player : players) {
            // Both the data source and isPlaying must match, so a player that has stopped on the
            // file gives null.
            if (DataSource.toDataSource(dir + "/" + file).equals(shadowOf(player).getDataSource()) && player.isPlaying()) {
                return player;
            }
        }
        return null;
    }

    private static String lastToast() {
        android.widget.Toast toast = ShadowToast.getLatestToast();
        // The toast uses a custom view with tips_msg. An empty string when no toast exists yet
        // lets the polling loops compare without a null check.
        return toast == null ? "" : ((TextView) toast.getView().findViewById(R.id.tips_msg)).getText().toString();
    }

    @Test
    public void pagesShowTheirSentenceAreasAndTurnByButtonAndSwipe() throws Exception {
        open("n");
        // The first page has two sentence areas and the second page has one, so the area count
        // shows which page is open.
        assertEquals(2, areas().getChildCount());
        assertNotNull(((ImageView) activity.findViewById(R.id.pageImage)).getDrawable());

        activity.findViewById(R.id.nextButton).performClick();
        idle();
        assertEquals(1, areas().getChildCount());

        // a flat swipe to the right turns back
        View page = activity.findViewById(R.id.pageImage);
        // The finger moves 100 px right and 2 px down with no ACTION_UP, and the page turns back
        // on the move alone.
        page.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0));
        page.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 200, 102, 0));
        idle();
        assertEquals(2, areas().getChildCount());
    }

    @Test
    public void aTappedAreaPlaysItsSliceOfTheLessonAndShowsItsChinese() throws Exception {
        open("n");
        // The second area is the line whose slice of Unit1.mp3 starts at 2000 ms.
        areas().getChildAt(1).performClick();
        idle();
        assertEquals("早上好，李老师。", text(R.id.bottomChineseText));
        MediaPlayer player = playing("SndLesson/Unit1.mp3");
        assertNotNull(player);
        // the slice's start (2 s); the host's player may run on a little while the looper idles
        assertTrue(player.getCurrentPosition() >= 2000 && player.getCurrentPosition() < 2300);

        // the line lasts 2500 ms (to the next line's start)
        waitFor(2800);
        // 2800 ms is past the slice's 2500 ms length, so by now the timer has stopped the player.
        assertFalse(player.isPlaying());
    }

    @Test
    public void wordModeShowsTheUnitsWordsAndPlaysTheirSounds() throws Exception {
        open("n");
        activity.findViewById(R.id.wordButton).performClick();
        idle();
        assertEquals("morning", text(R.id.englishText));
        assertEquals("[ˈmɔːnɪŋ]", text(R.id.pinyinText));
        assertEquals("早上", text(R.id.chineseText));
        // The first word has one example sentence in the list.
        assertEquals(1, ((ListView) activity.findViewById(R.id.sentenceList)).getAdapter().getCount());
        assertNotNull(((ImageView) activity.findViewById(R.id.wordImage)).getDrawable());

        activity.findViewById(R.id.nextButton).performClick();
        idle();
        assertEquals("teacher", text(R.id.englishText));
        // Clicking the Chinese text plays the word's own sound file, not a slice of the lesson.
        activity.findViewById(R.id.chineseText).performClick();
        idle();
        assertNotNull(playing("sound/老师.mp3"));
    }

    @Test
    public void aRecordedLineIsScoredAgainstWhatWasHeardAndCanBeReplayed() throws Exception {
        // Recording is allowed only with RECORD_AUDIO granted, so the permission is set before the
        // record button is used.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        final int[] sample = {0};
        // one second of voice, then silence
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] buffer, int offset, int size, boolean blocking) {
                // sample keeps counting across reads. The first 16000 samples are a sine wave of
                // amplitude 8000 and every later sample is 0, so a later recording hears only
                // silence.
                for (int i = 0; i < size; i++, sample[0]++) {
                    buffer[offset + i] = sample[0] < 16000 ? (short) (8000 * Math.sin(sample[0] * 0.2)) : 0;
                }
                return size;
            }
        });
        open("n");
        activity.findViewById(R.id.recordImageView).performClick();
        // Confirms the dialog that appears before recording starts.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The words given to the speech input; the score of 100.0 below follows from them matching
        // the line.
        SpeechInput.say("good morning");
        // "Good morning." plays to its end, then the ding and the recording
        waitFor(2300);
        AlertDialog score = null;
        // Polls for up to about 2 s (100 rounds of 20 ms) until the latest dialog is the score
        // dialog, found by its scoreText view.
        for (int i = 0; i < 100 && score == null; i++) {
            Thread.sleep(20);
            idle();
            AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
            if (dialog != null && dialog.findViewById(R.id.scoreText) != null) {
                score = dialog;
            }
        }
        assertNotNull(score);
        assertEquals("得分：100.0", ((TextView) score.findViewById(R.id.scoreText)).getText().toString());
        assertEquals("Good morning.", ((TextView) score.findViewById(R.id.evaluatorContentText)).getText().toString());
        File recording = new File(StorageUtils.getDownloadRoot() + "/.3001/temp.wav");
        // More than 16000 * 2 bytes means more than the 16000 voiced 16-bit samples reached the
        // file.
        assertTrue(recording.length() > 16000 * 2);

        // The record button in the score dialog plays temp.wav back.
        score.findViewById(R.id.recordButton).performClick();
        assertNotNull(playing("temp.wav"));

        // trying again into silence ends with the hint to speak louder
        score.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        // The source is past its 16000 voiced samples by now, so the second attempt records only
        // zeros.
        waitFor(0);
        for (int i = 0; i < 100 && !"声音大一点哦，听不到哦！".equals(lastToast()); i++) {
            Thread.sleep(20);
            idle();
        }
        assertEquals("声音大一点哦，听不到哦！", lastToast());
    }

    @Test
    public void aLineWithoutChineseIsTranslated() throws Exception {
        open("n");
        activity.findViewById(R.id.nextButton).performClick();
        idle();
        // The translation comes back from the translate URL on another thread, so the loop waits
        // up to about 2 s while the text is still empty.
        for (int i = 0; i < 100 && text(R.id.bottomChineseText).isEmpty(); i++) {
            Thread.sleep(20);
            idle();
        }
        assertEquals("你好吗？", text(R.id.bottomChineseText));
    }

    @Test
    public void aTrialBookOpensOnlyItsFirstUnit() throws Exception {
        open("y");
        activity.findViewById(R.id.contentsButton).performClick();
        idle();
        ListView units = (ListView) activity.findViewById(R.id.contentListView);
        // populateItems builds the ListView rows, which getChildAt needs.
        shadowOf(units).populateItems();
        assertEquals(2, units.getCount());
        ImageView lock = (ImageView) units.getChildAt(1).findViewById(R.id.statusImage);
        // In a trial book the second unit shows the lock drawable.
        assertEquals(R.drawable.vod_video_icon_lock, shadowOf(lock.getDrawable()).getCreatedFromResId());

        shadowOf(units).performItemClick(1);
        idle();
        assertEquals("请购买", lastToast());
        // The locked unit does not open, so unitIndex stays at the first unit.
        assertEquals(0, activity.unitIndex);
    }

    @Test
    public void theReadingPlaceIsSavedAndOpenedAgain() throws Exception {
        open("n");
        activity.findViewById(R.id.nextButton).performClick();
        idle();
        // The reading place is saved when the activity is destroyed; after one page turn it is
        // stored as "0|0|2".
        controller.pause().stop().destroy();
        controller = null;
        assertEquals("0|0|2", StudyHistoryDao.getStudyHistory("3001"));

        open("n");
        // The reopened book shows the second page, the one with a single area.
        assertEquals(1, areas().getChildCount());
    }
}
