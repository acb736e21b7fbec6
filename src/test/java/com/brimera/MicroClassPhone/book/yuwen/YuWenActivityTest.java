/*
 * Opens YuWenActivity as the bookshelf does, on book 8001 fetched from the local BackendServer and
 * unpacked into its book folder. The tests cover sentence areas, page turning by button and swipe,
 * lesson audio slices, trial locks, the saved reading place, error toasts and the screens the
 * dictionary and dictation buttons start. download() must run before open(), because it puts the
 * files in place and gives each lesson mp3's length to ShadowMediaPlayer. What the activity posts
 * runs only when a helper idles the main looper, so every click or swipe is followed by an idle
 * before the assertions.
 */
package com.brimera.MicroClassPhone.book.yuwen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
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
import com.brimera.MicroClassPhone.tool.cidian.ui.ChineseCidianActivity;
import com.brimera.MicroClassPhone.tool.html5.H5Activity;
import com.util.FileUtils;
import com.util.StorageUtils;
import com.util.ZipUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;

import stub.BackendServer;

/**
 * The Chinese read-along textbook, started as the bookshelf starts it, on the stand-in's book
 * fetched and unpacked into the book folder as the download does.
 */
@RunWith(RobolectricTestRunner.class)
public class YuWenActivityTest {

    private final BackendServer server = new BackendServer();
    private String baseUrl;
    private ActivityController<YuWenActivity> controller;

    @Before
    public void setUp() throws Exception {
        baseUrl = server.start();
        // The activity's requests go to the local server through this preference.
        PreferenceHelper.getInstance().putString("server_url", baseUrl);
    }

    @After
    public void tearDown() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        server.stop();
    }

    /** Fetches the book's zip and unpacks it into the book folder (trial books in the user folder). */
    private Book download(String trial) throws Exception {
        // With "y" the folder is <image dir>/.8001 and the zip fetched is 8001_try.zip; otherwise
        // it is <download root>/.8001 and 8001.zip.
        String dir = ("y".equals(trial) ? StorageUtils.getImageDir() : StorageUtils.getDownloadRoot()) + "/.8001";
        new File(dir).mkdirs();
        File zip = new File(dir, "8001.zip");
        try (InputStream in = new URL(baseUrl + "/yuwen/8001" + ("y".equals(trial) ? "_try" : "") + ".zip").openStream();
             FileOutputStream out = new FileOutputStream(zip)) {
            in.transferTo(out);
        }
        // The zip must unpack; it is deleted afterwards, as the download does.
        assertTrue(ZipUtils.unzip(zip.getPath(), dir));
        FileUtils.deleteFile(zip.getPath());
        // the host's player knows each lesson's length, as the device would from the mp3
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(dir + "/SndLesson/春天来了.mp3"),
                new ShadowMediaPlayer.MediaInfo(8000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(dir + "/SndLesson/小雨沙沙.mp3"),
                new ShadowMediaPlayer.MediaInfo(4000, 0));
        Book book = new Book();
        book.setBookId("8001");
        // The edition, the year in the name and the grade feed the dictation URL checked in the
        // last test (eid=5, year=2019, gname=3b).
        book.setBookName("语文三年级下册2019版");
        book.setSubjectId(8);
        book.setEditionId(5);
        book.setGradeId(3);
        book.setTrial(trial);
        return book;
    }

    private YuWenActivity open(Book book) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), YuWenActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("book", book);
        intent.putExtras(bundle);
        // setup() takes the activity to the visible state and the idle runs whatever it posted
        // while opening.
        controller = Robolectric.buildActivity(YuWenActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    private static ViewGroup areas(YuWenActivity activity) {
        return (ViewGroup) activity.findViewById(R.id.pageContainer);
    }

    private static int xmlIndex(View area) {
        // Each area is tagged with the index of its sentence in the page's XML, which shows which
        // page is open.
        return (Integer) area.getTag(R.id.BTN_INDEX_OF_XML);
    }

    private static String bottomText(YuWenActivity activity) {
        return ((TextView) activity.findViewById(R.id.bottomChineseText)).getText().toString();
    }

    private static void click(YuWenActivity activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static ShadowMediaPlayer audio(YuWenActivity activity) throws Exception {
        // audioPlayer is private, so reflection reads it to get its shadow.
        java.lang.reflect.Field field = YuWenActivity.class.getDeclaredField("audioPlayer");
        field.setAccessible(true);
        return shadowOf((android.media.MediaPlayer) field.get(activity));
    }

    @Test
    public void opensTheFirstPageWithItsSentenceAreas() throws Exception {
        YuWenActivity activity = open(download("n"));

        ViewGroup areas = areas(activity);
        assertEquals(2, areas.getChildCount());
        assertEquals(0, xmlIndex(areas.getChildAt(0)));
        // The second area sits lower on the page than the first.
        assertTrue(areas.getChildAt(1).getY() > areas.getChildAt(0).getY());
        assertNotNull(((ImageView) activity.findViewById(R.id.pageImage)).getDrawable());

        click(activity, R.id.nextButton);
        // After next, the first area is XML sentence 2, the first sentence of the following page.
        assertEquals(2, xmlIndex(areas(activity).getChildAt(0)));
        assertEquals("桃花红了。", bottomText(activity));

        // a flat swipe across the page: to the right goes back a sentence, to the left on again
        swipe(activity, 200);
        assertEquals(0, xmlIndex(areas(activity).getChildAt(0)));
        swipe(activity, 0);
        assertEquals(2, xmlIndex(areas(activity).getChildAt(0)));
    }

    /** A finger drawn across the page image from x 100 to toX, 2 px down. */
    private static void swipe(YuWenActivity activity, float toX) {
        View page = activity.findViewById(R.id.pageImage);
        // Down at (100, 100), then move and up at (toX, 102): toX 200 is a 100 px swipe to the
        // right and toX 0 one of 100 px to the left.
        page.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0));
        page.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, toX, 102, 0));
        page.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, toX, 102, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void tappingAnAreaPlaysItsSliceAndShowsItsText() throws Exception {
        YuWenActivity activity = open(download("n"));

        areas(activity).getChildAt(1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("小草绿了。", bottomText(activity));
        ShadowMediaPlayer player = audio(activity);
        assertTrue(player.isReallyPlaying());
        // The raw position is the slice's start, 2000 ms into the lesson audio.
        assertEquals(2000, player.getCurrentPositionRaw());

        // the lesson's last line has no next line to end it: it plays to the end of the audio
        click(activity, R.id.nextButton);
        areas(activity).getChildAt(1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("燕子飞回来了。", bottomText(activity));
        assertTrue(player.isReallyPlaying());
        // The slice starts at 6000 ms in a lesson registered as 8000 ms long, so it runs for the
        // last 2000 ms.
        assertEquals(6000, player.getCurrentPositionRaw());
    }

    @Test
    public void trialBookLocksTheUnitsAfterTheFirstAndKeepsNoHistory() throws Exception {
        YuWenActivity activity = open(download("y"));

        click(activity, R.id.contentsButton);
        ListView contents = (ListView) activity.findViewById(R.id.contentListView);
        assertEquals(View.VISIBLE, contents.getVisibility());
        // The adapter builds the row directly, so no list layout pass is needed to get it.
        View row = contents.getAdapter().getView(1, null, contents);
        assertEquals("小雨沙沙", ((TextView) row.findViewById(R.id.unitNameText)).getText().toString());
        assertEquals(R.drawable.vod_video_icon_lock,
                shadowOf(((ImageView) row.findViewById(R.id.statusImage)).getDrawable()).getCreatedFromResId());

        contents.performItemClick(row, 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("请购买", toastText());
        // The locked unit is refused with the toast and currentUnit stays 0.
        assertEquals(0, activity.currentUnit);

        controller.pause().stop().destroy();
        controller = null;
        // A trial book stores no reading place, so the history read back is empty.
        assertEquals("", StudyHistoryDao.getStudyHistory("8001"));
    }

    @Test
    public void boughtBookReopensAtTheSavedUnitAndPage() throws Exception {
        Book book = download("n");
        YuWenActivity activity = open(book);
        click(activity, R.id.contentsButton);
        ListView contents = (ListView) activity.findViewById(R.id.contentListView);
        // Opens the second unit from the contents list; that unit is what the saved history
        // records.
        contents.performItemClick(contents.getAdapter().getView(1, null, contents), 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, activity.currentUnit);
        controller.pause().stop().destroy();

        // Destroying the activity saved the place as "0|1|2" with unit 1 in the middle field.
        assertEquals("0|1|2", StudyHistoryDao.getStudyHistory("8001"));

        activity = open(book);
        assertEquals(1, activity.currentUnit);
        // After reopening, the first area belongs to unit 1, shown by its text.
        areas(activity).getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("小雨沙沙，沙沙沙。", bottomText(activity));
    }

    @Test
    public void saysSoWhenNothingIsBeforeTheFirstPageOrThePagesAreLost() throws Exception {
        Book book = download("n");
        YuWenActivity activity = open(book);
        click(activity, R.id.previousButton);
        assertEquals("前面没有了", toastText());
        controller.pause().stop().destroy();

        // With the page folder gone, opening shows the re-download toast and the activity finishes
        // itself.
        FileUtils.deleteFile(StorageUtils.getDownloadRoot() + "/.8001/page");
        activity = open(book);
        assertEquals("课件文件可能丢失。请在书架上长按课本封面，重新下载。", toastText());
        assertTrue(activity.isFinishing());
    }

    private static String toastText() {
        // Needs a toast to have been shown already, since it reads the latest one's tips_msg view.
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.tips_msg)).getText().toString();
    }

    @Test
    public void dictionaryAndDictationButtonsOpenTheirScreens() throws Exception {
        // The dictation URL is built from this preference, so the check below expects it to start
        // with the local base URL.
        PreferenceHelper.getInstance().putString("s_service_url", baseUrl);
        YuWenActivity activity = open(download("n"));
        // Selecting the second area picks its line, and the dictionary then receives that line's
        // word as "book_word".
        areas(activity).getChildAt(1).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        click(activity, R.id.cidianImageView);
        Intent dictionary = shadowOf(activity).getNextStartedActivity();
        assertEquals(ChineseCidianActivity.class.getName(), dictionary.getComponent().getClassName());
        assertEquals("小草", dictionary.getStringExtra("book_word"));

        click(activity, R.id.tingxieImageView);
        Intent dictation = shadowOf(activity).getNextStartedActivity();
        assertEquals(H5Activity.class.getName(), dictation.getComponent().getClassName());
        String url = dictation.getStringExtra("url");
        assertTrue(url, url.startsWith(baseUrl + "/ting/detail?"));
        assertTrue(url, url.contains("gname=3b") && url.contains("year=2019") && url.contains("eid=5"));
    }
}
