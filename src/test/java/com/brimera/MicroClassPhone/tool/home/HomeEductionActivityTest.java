/*
 * Runs the home-education course activity against a local BackendServer, with the course root
 * under the "d_url" preference and HostMedia recording players. open passes a Book whose trial
 * value governs which tracks may play, then waits until a player is playing. One test resumes a
 * saved track and position, steps back a track and checks what pause saves; the other checks that
 * a trial course stays on its first track.
 */
package com.brimera.MicroClassPhone.tool.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.base.PreferenceHelper;
import com.brimera.MicroClassPhone.R;
import com.brimera.MicroClassPhone.data.store.Book;
import com.brimera.MicroClassPhone.tool.HostMedia;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import stub.BackendServer;

/**
 * The home-education course, started with the "book" extra as the bookshelf and the store start it.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeEductionActivityTest {

    private final BackendServer server = new BackendServer();
    /**
     * The folder of book h1 on the server; the track, description and cover addresses are built
     * from it.
     */
    private String courseUrl;
    private HostMedia host;

    @Before
    public void setUp() throws Exception {
        String home = server.start() + "/home";
        PreferenceHelper.getInstance().putString("d_url", home);
        courseUrl = home + "/ebook/ok/h1/";
        // Made after the preferences are set, so every player the activity creates is recorded.
        host = new HostMedia();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private ActivityController<HomeEductionActivity> open(String trial) throws Exception {
        Book book = new Book();
        book.setBookId("h1");
        book.setBookName("家庭教育");
        // With "n" every track plays; with "y" only the first, as the second test shows.
        book.setTrial(trial);
        Intent intent = new Intent().putExtra("book", book);
        ActivityController<HomeEductionActivity> controller =
                Robolectric.buildActivity(HomeEductionActivity.class, intent).setup();
        // The activity starts playback by itself, so open waits for a playing player.
        HostMedia.await(() -> !host.players.isEmpty() && host.last().isPlaying());
        return controller;
    }

    @Test
    public void resumesTheSavedTrackAndPositionThenGoesBackAndSavesAgain() throws Exception {
        // Saved track index 1 (the second track, t2.mp3) and a 2000 ms position stored for that
        // track under the key plus "-1".
        PreferenceHelper.getInstance().putInt("lastOpenEBookh1", 1);
        PreferenceHelper.getInstance().putInt("lastOpenEBookh1-1", 2000);
        ActivityController<HomeEductionActivity> controller = open("n");
        HomeEductionActivity activity = controller.get();
        MediaPlayer player = host.last();
        assertEquals(courseUrl + "t2.mp3", HostMedia.source(player));
        // At least 2000, because the player has run on since it was sent to the saved position.
        assertTrue(player.getCurrentPosition() >= 2000);
        assertEquals("第二讲 会倾听", ((TextView) activity.findViewById(R.id.head_title)).getText().toString());
        assertEquals(courseUrl + "desc.html", shadowOf((WebView) activity.findViewById(R.id.webView)).getLastLoadedUrl());
        ImageView cover = activity.findViewById(R.id.coverImage);
        HostMedia.await(() -> cover.getDrawable() != null);

        // Previous moves from index 1 to 0, that is t1.mp3.
        activity.findViewById(R.id.previousButton).performClick();
        HostMedia.await(player::isPlaying);
        assertEquals(courseUrl + "t1.mp3", HostMedia.source(host.last()));
        assertEquals("第一讲 好习惯", ((TextView) activity.findViewById(R.id.head_title)).getText().toString());

        controller.pause();
        // Pause saves the now-current index 0 and the book id.
        assertEquals(0, PreferenceHelper.getInstance().getInt("lastOpenEBookh1"));
        assertEquals("h1", PreferenceHelper.getInstance().getString("lastOpenBook"));
    }

    @Test
    public void aCourseNotBoughtPlaysOnlyTheFirstTrack() throws Exception {
        // A saved index of 1 is ignored: the trial course starts on t1.mp3.
        PreferenceHelper.getInstance().putInt("lastOpenEBookh1", 1);
        HomeEductionActivity activity = open("y").get();
        assertEquals(courseUrl + "t1.mp3", HostMedia.source(host.last()));
        // Next is refused with "请购买", and the source stays t1.mp3.
        activity.findViewById(R.id.nextButton).performClick();
        assertEquals("请购买", ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.tips_msg)).getText().toString());
        assertEquals(courseUrl + "t1.mp3", HostMedia.source(host.last()));
    }
}
