/*
 * Runs VideoPlayer with a VideoInfo and the extras VideoListActivity passes, streaming from
 * BackendServer. HostMedia, created fresh in setUp, gives the test the activity's MediaPlayer
 * through last() and the video length through DURATION. start builds the activity, then calls the
 * surface callbacks itself. The tests then drive subtitles, the controls' timeout, touch gestures,
 * the pause and resume lifecycle, and the back button. controller is kept so a test can pause and
 * resume the very activity start built.
 */
package com.brimera.MicroClassPhone.tool.video.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.TimedText;
import android.os.Looper;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;

import com.base.PreferenceHelper;
import com.brimera.MicroClassPhone.R;
import com.brimera.MicroClassPhone.tool.HostMedia;
import com.brimera.MicroClassPhone.tool.video.VideoInfo;
import com.google.common.collect.Iterables;
import com.util.FileUtils;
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
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import stub.BackendServer;

/**
 * The subtitled video player, started as VideoListActivity starts it, streaming from the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoPlayerTest {

    private final BackendServer server = new BackendServer();
    private String videoUrl;
    private HostMedia host;
    private ActivityController<VideoPlayer> controller;

    @Before
    public void setUp() throws Exception {
        videoUrl = server.start() + "/video/";
        // Created before start builds any activity, so last() refers to the player of this test.
        host = new HostMedia();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * tagName alpha10 is the key under which the first test stores the start position and later
     * reads the saved one.
     */
    private VideoPlayer start(String imageName) {
        VideoInfo video = new VideoInfo();
        video.setTitle("A is for Apple");
        video.setImageName(imageName);
        Intent intent = new Intent().putExtra("video", video).putExtra("videoURL", videoUrl)
                .putExtra("tagName", "alpha10");
        controller = Robolectric.buildActivity(VideoPlayer.class, intent).setup();
        VideoPlayer player = controller.get();
        // the host creates the surface, which opens the stream
        ShadowSurfaceView.FakeSurfaceHolder holder =
                shadowOf((SurfaceView) player.findViewById(R.id.surfaceView)).getFakeSurfaceHolder();
        // Every callback registered on the fake holder receives surfaceCreated; the idle then runs
        // whatever those callbacks posted.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return player;
    }

    @Test
    public void playsFromTheRememberedPositionWithTwoLineSubtitlesAndSavesWhereItStopped() throws Exception {
        // Start position in milliseconds stored under the tagName key.
        PreferenceHelper.getInstance().putInt("alpha10", 1200);
        VideoPlayer player = start("alpha1/a");
        MediaPlayer media = host.last();
        ShadowMediaPlayer shadow = shadowOf(media);
        assertEquals(ShadowMediaPlayer.State.STARTED, shadow.getState());
        // Playback resumed at 1200 ms, and less than 800 ms of playing time has passed since.
        assertTrue(media.getCurrentPosition() >= 1200 && media.getCurrentPosition() < 2000);
        assertEquals("A is for Apple", ((TextView) player.findViewById(R.id.titleTextView)).getText().toString());

        // the .srt is copied beside the downloads; the host shows its first cue
        File srt = new File(StorageUtils.getDownloadRoot(), "a.srt");
        String[] lines = {};
        for (int i = 0; i < 100 && lines.length < 3; i++) {
            Thread.sleep(50);
            lines = srt.isFile() ? FileUtils.readString(srt.getPath()).split("\r\n") : lines;
        }
        String cue = lines[2];
        // The timed-text listener the player registered is read from MediaPlayer's private field
        // and called with the cue text, as playback would, to see how the player fills the English
        // and Chinese views.
        MediaPlayer.OnTimedTextListener subtitles = ReflectionHelpers.getField(media, "mOnTimedTextListener");
        subtitles.onTimedText(media, new TimedText(cue, null));
        assertEquals("A is for apple", ((TextView) player.findViewById(R.id.englishTextView)).getText().toString());
        assertEquals("A代表苹果", ((TextView) player.findViewById(R.id.chineseTextView)).getText().toString());

        // the controls hide 5 s after playing starts
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(View.INVISIBLE, player.findViewById(R.id.bottomControlView).getVisibility());

        // a swipe over half the width seeks 1/50 of the video ahead and shows the controls
        int before = media.getCurrentPosition();
        View surface = player.findViewById(R.id.surfaceView);
        int width = player.getWindowManager().getDefaultDisplay().getWidth();
        // All three events share time 0, so only their positions tell a horizontal swipe apart.
        surface.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        surface.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 10 + width / 2f, 10, 0));
        surface.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10 + width / 2f, 10, 0));
        shadowOf(Looper.getMainLooper()).idle();
        // (plus the playing time the controls' 300 ms fade takes)
        int jumped = media.getCurrentPosition() - before - HostMedia.DURATION / 50;
        assertTrue(jumped >= 0 && jumped < 500);
        assertEquals(View.VISIBLE, player.findViewById(R.id.bottomControlView).getVisibility());

        // two upward swipes of a fifth of the height each raise the volume by the same step
        AudioManager audio = player.getSystemService(AudioManager.class);
        int height = player.getWindowManager().getDefaultDisplay().getHeight();
        // levels[0] is the volume before any swipe; the loop records it after each of the two
        // swipes.
        int[] levels = {audio.getStreamVolume(AudioManager.STREAM_MUSIC), 0, 0};
        for (int i = 1; i < 3; i++) {
            // Each swipe starts 10 px from the left edge and near the bottom, then moves up a
            // fifth of the height with no sideways motion.
            surface.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, height - 10, 0));
            surface.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 10, height - 10 - height / 5f, 0));
            surface.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, height - 10 - height / 5f, 0));
            levels[i] = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
        }
        assertTrue(levels[1] > levels[0]);
        // Equal steps mean levels[2] - levels[1] equals levels[1] - levels[0]. For example,
        // volumes 5, 8 and 11 give 2 × 8 − 5 = 11.
        assertEquals(2 * levels[1] - levels[0], levels[2]);

        // pausing and resuming leaves one call-state listener, not one more per resume
        controller.pause().resume();
        Iterable<PhoneStateListener> listeners = ReflectionHelpers.callInstanceMethod(
                shadowOf(player.getSystemService(TelephonyManager.class)), "getListenersForFlags",
                ClassParameter.from(int.class, PhoneStateListener.LISTEN_CALL_STATE));
        assertEquals(1, Iterables.size(listeners));

        // The back button must store this position under alpha10 and finish the activity.
        int stoppedAt = media.getCurrentPosition();
        player.findViewById(R.id.backButton).performClick();
        assertEquals(stoppedAt, PreferenceHelper.getInstance().getInt("alpha10"));
        assertTrue(player.isFinishing());
    }

    @Test
    public void aVideoTheServerLacksClosesThePlayer() {
        // No video exists on the server under this image name.
        VideoPlayer player = start("alpha1/missing");
        // Gives the failed open 100 ms of looper time to be handled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // The same MediaPlayer ends STOPPED, the activity finishes, and no subtitle file is
        // written for the missing video.
        assertEquals(ShadowMediaPlayer.State.STOPPED, shadowOf(host.last()).getState());
        assertTrue(player.isFinishing());
        assertFalse(new File(StorageUtils.getDownloadRoot(), "missing.srt").exists());
    }
}
