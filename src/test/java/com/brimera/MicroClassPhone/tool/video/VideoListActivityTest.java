/*
 * Tests VideoListActivity, built with the extras VideoCatelogActivity passes for one book. The
 * first test stores index 1 under the book id, so the screen offers to resume the second video,
 * and checks the Intent sent to VideoPlayer. The second test treats the user as unregistered, so a
 * cover tap leads to RegisterActivity, then opens a book id the server has no list for and expects
 * the screen to finish. MyApplication.initialized is a static flag, and each test sets it itself
 * because its value outlives a test.
 */
package com.brimera.MicroClassPhone.tool.video;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.base.PreferenceHelper;
import com.brimera.MicroClassPhone.R;
import com.brimera.MicroClassPhone.login.RegisterActivity;
import com.brimera.MicroClassPhone.main.MyApplication;
import com.brimera.MicroClassPhone.tool.HostMedia;
import com.brimera.MicroClassPhone.tool.video.player.VideoPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stub.BackendServer;

/**
 * The video list of one book, started as VideoCatelogActivity.openBook starts it.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoListActivityTest {

    private final BackendServer server = new BackendServer();
    /**
     * The server's base URL plus "/video/", passed to the screen as its videoURL extra.
     */
    private String videoUrl;

    @Before
    public void setUp() throws Exception {
        videoUrl = server.start() + "/video/";
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Builds the screen for book alpha1 and waits for its adapter, so callers can read rows at
     * once.
     */
    private VideoListActivity open() throws Exception {
        Intent intent = new Intent().putExtra("bookid", "alpha1").putExtra("bookName", "字母拼读 第一季")
                .putExtra("videoURL", videoUrl).putExtra("xmlName", "books");
        VideoListActivity activity = Robolectric.buildActivity(VideoListActivity.class, intent).setup().get();
        ListView list = activity.findViewById(R.id.listView);
        HostMedia.await(() -> list.getAdapter() != null);
        return activity;
    }

    @Test
    public void showsTheVideosTwoPerRowAndResumesTheLastOneInThePlayer() throws Exception {
        // Set true so a tap counts as coming from a registered user; the second test sets it
        // false.
        MyApplication.initialized = true;
        // The preference keyed by the book id holds the index of the last video played; 1 selects
        // the second, B is for Ball.
        PreferenceHelper.getInstance().putInt("alpha1", 1);
        VideoListActivity activity = open();
        ListView list = activity.findViewById(R.id.listView);
        View row = list.getAdapter().getView(0, null, list);
        // Two videos fill a single row of two.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("A is for Apple", ((TextView) row.findViewById(R.id.videoNameText0)).getText().toString());
        assertEquals("B is for Ball", ((TextView) row.findViewById(R.id.videoNameText1)).getText().toString());

        // The resume dialog appears as soon as the list has loaded, without any tap.
        AlertDialog resume = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("上次播放【B is for Ball】，是否继续播放？", shadowOf(resume).getMessage().toString());
        // Pressing the positive button and idling lets work posted by the button run before the
        // Intent is checked.
        resume.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoPlayer.class.getName(), next.getComponent().getClassName());
        // The video's image name is the book id, a slash and the video's own name, here b.
        assertEquals("alpha1/b", ((VideoInfo) next.getSerializableExtra("video")).getImageName());
        assertEquals(videoUrl, next.getStringExtra("videoURL"));
        // tagName is the book id followed by the video index: "alpha1" plus "1" gives "alpha11".
        // VideoPlayerTest shows the player reading and saving its position under such a key.
        assertEquals("alpha11", next.getStringExtra("tagName"));
    }

    @Test
    public void aGuestIsSentToRegisterAndAMissingListClosesTheScreen() throws Exception {
        MyApplication.initialized = false;
        VideoListActivity activity = open();
        ListView list = activity.findViewById(R.id.listView);
        // Tapping the first cover while unregistered starts RegisterActivity and shows a toast
        // instead of playing.
        list.getAdapter().getView(0, null, list).findViewById(R.id.videoImage0).performClick();
        assertEquals(RegisterActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals("请先注册", ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.tips_msg)).getText().toString());

        // The server has no video list for alpha2, so this second screen should finish once its
        // load fails.
        Intent intent = new Intent().putExtra("bookid", "alpha2").putExtra("videoURL", videoUrl).putExtra("xmlName", "books");
        VideoListActivity missing = Robolectric.buildActivity(VideoListActivity.class, intent).setup().get();
        HostMedia.await(missing::isFinishing);
    }
}
