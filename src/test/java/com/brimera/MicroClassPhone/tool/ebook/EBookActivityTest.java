/*
 * Runs the audio-book activity against a local BackendServer, with HostMedia recording every
 * MediaPlayer and giving a source that exists a 60 s duration. open starts the activity with the
 * title and "mulu" extras and waits for the contents list before returning. One test plays to the
 * end of a chapter and checks the downloaded file and the chapter saved on pause; the other starts
 * from a saved chapter and tries a locked one.
 */
package com.brimera.MicroClassPhone.tool.ebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.base.PreferenceHelper;
import com.brimera.MicroClassPhone.R;
import com.brimera.MicroClassPhone.tool.HostMedia;
import com.util.StorageUtils;

import java.io.File;
import java.time.Duration;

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
 * The audio book "国学启蒙", started as the bookshelf's audio tab starts it, against the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class EBookActivityTest {

    private final BackendServer server = new BackendServer();
    /**
     * Made after the server starts; its constructor registers the create listener, so players are
     * recorded from then on.
     */
    private HostMedia host;

    @Before
    public void setUp() throws Exception {
        // The ebook host must point at the server before any activity is built.
        PreferenceHelper.getInstance().putString("ebook_host_url", server.start() + "/ebook");
        host = new HostMedia();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private ActivityController<EBookActivity> open() throws Exception {
        Intent intent = new Intent().putExtra("title", "国学启蒙").putExtra("mulu", "rhyme");
        ActivityController<EBookActivity> controller = Robolectric.buildActivity(EBookActivity.class, intent).setup();
        ListView contents = controller.get().findViewById(R.id.listView);
        // The adapter appears once the contents have loaded, so open returns a ready list.
        HostMedia.await(() -> contents.getAdapter() != null);
        return controller;
    }

    @Test
    public void downloadsAndPlaysChaptersInTurnAndRemembersTheLastOne() throws Exception {
        ActivityController<EBookActivity> controller = open();
        EBookActivity activity = controller.get();
        // The "rhyme" contents hold three chapters.
        assertEquals(3, ((ListView) activity.findViewById(R.id.listView)).getAdapter().getCount());

        activity.findViewById(R.id.playButton).performClick();
        File first = new File(StorageUtils.getDownloadRoot(), "rhyme/1.mp3");
        HostMedia.await(() -> !host.players.isEmpty() && host.last().isPlaying());
        // The same length as the served file shows the whole chapter was downloaded.
        assertEquals(new File(BackendServer.DATA, "ebook/ebook/rhyme/1.mp3").length(), first.length());
        assertEquals("1.天对地", ((TextView) activity.findViewById(R.id.titleTextView)).getText().toString());

        // the chapter ends: the next one is downloaded and played
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(HostMedia.DURATION));
        // Idling for the full DURATION ends the first chapter; the app must then fetch 2.mp3 and
        // start a new player.
        HostMedia.await(() -> new File(StorageUtils.getDownloadRoot(), "rhyme/2.mp3").isFile() && host.last().isPlaying());
        assertEquals("2.雨对风", ((TextView) activity.findViewById(R.id.titleTextView)).getText().toString());

        // Pausing stores the current chapter under the key made of the mulu value plus
        // "-lastOpenEBook".
        controller.pause();
        assertEquals("2", PreferenceHelper.getInstance().getString("rhyme-lastOpenEBook"));
    }

    @Test
    public void aLockedChapterIsRefusedAndTheLastOneReopens() throws Exception {
        // Chapter 2 is saved as the last one opened, so the activity should start there instead of
        // at chapter 1.
        PreferenceHelper.getInstance().putString("rhyme-lastOpenEBook", "2");
        EBookActivity activity = open().get();
        HostMedia.await(() -> !host.players.isEmpty() && host.last().isPlaying());
        assertEquals("2.雨对风", ((TextView) activity.findViewById(R.id.titleTextView)).getText().toString());

        ListView contents = activity.findViewById(R.id.listView);
        // Position 2 is the third chapter, which is locked.
        contents.performItemClick(null, 2, 2);
        assertEquals("暂未开通", ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.tips_msg)).getText().toString());
        // The refusal leaves chapter 2 playing.
        assertTrue(host.last().isPlaying());
    }
}
