/*
 * Drives DubPlayerActivity under Robolectric against the BackendServer that DubTests starts, with
 * the section's files placed in a temporary folder that the intent passes as "videoIDPath". One
 * test copies the section video and background audio in, then checks the rank list rows, the
 * dub/original toggle label, fetching another user's dub into that folder, and the WeChat share
 * that WXApiStandIn records. The other test starts with an empty folder and checks that play and
 * toggle behave without media. Each test builds a fresh DubTests in setUp and stops it in
 * tearDown, so the server and the signed-in state last only one test.
 */
package com.brimera.MicroClassPhone.dub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.brimera.MicroClassPhone.R;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.WXApiStandIn;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The dub player: the rank list with one's own row first, the dub/original toggle, another user's
 * dub fetched from the list, share to WeChat.
 */
@RunWith(RobolectricTestRunner.class)
public class DubPlayerActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private DubTests dub;

    @Before
    public void setUp() throws Exception {
        dub = new DubTests();
    }

    @After
    public void tearDown() {
        dub.stop();
    }

    @Test
    public void rankListToggleOtherDubAndShare() throws Exception {
        dub.signIn("1001", "13000000000");
        // The folder is named ".11" to match the videoID extra of 11, and the activity is handed
        // it through the videoIDPath extra.
        File dir = tmp.newFolder(".11");
        File section = new File("stubs/server/data/dub/sections/6101/1/11");
        Files.copy(new File(section, "video.mp4").toPath(), new File(dir, "video.mp4").toPath());
        // The section's bg.mp3 is copied under record_compose_bg.mp3, the name a composed dub
        // gets, so the player finds a finished dub on disk.
        Files.copy(new File(section, "bg.mp3").toPath(), new File(dir, "record_compose_bg.mp3").toPath());
        // The score extra is 8.5, while row 0 is expected to show 170.00分, twenty times that
        // value.
        Intent intent = new Intent(dub.app, DubPlayerActivity.class).putExtra("videoID", "11")
                .putExtra("bookID", "6101").putExtra("chapterID", "1").putExtra("videoIDPath", dir.getPath())
                .putExtra("videoName", "Unit 1 Hello Lesson 1").putExtra("recordUrl", "").putExtra("score", 8.5);
        DubPlayerActivity activity = Robolectric.buildActivity(DubPlayerActivity.class, intent).setup().get();
        // surfaceCreated is called by hand with the SurfaceView's holder, so the activity gets its
        // surface without waiting on a callback.
        activity.surfaceCreated(((SurfaceView) activity.findViewById(R.id.surfaceView)).getHolder());

        ListView list = activity.findViewById(R.id.listView);
        // The adapter appears once the rank list has loaded from the server, so the test waits on
        // the main looper before reading rows.
        DubTests.until(() -> list.getAdapter() != null);
        // There are three rows: the signed-in user's own row first, labelled "我" in the rank
        // column, then two other published dubs.
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("我", text(list, 0, R.id.rankTextView));
        assertEquals("170.00分", text(list, 0, R.id.scoreTextView));
        assertEquals("小红", text(list, 1, R.id.nickNameText));
        // The second row (小红) is expected to show the prize icon.
        assertEquals(View.VISIBLE, row(list, 1).findViewById(R.id.prizeIconImage).getVisibility());
        assertEquals("用户2002", text(list, 2, R.id.nickNameText));

        // video and dub start together
        DubTests.until(() -> activity.findViewById(R.id.playButton).getVisibility() == View.GONE);
        TextView toggle = activity.findViewById(R.id.toggleDubTextView);
        assertEquals("听原音", toggle.getText().toString());
        // Each click flips the label between "听原音" and "听配音", so two clicks bring it back to where
        // it began.
        toggle.performClick();
        assertEquals("听配音", toggle.getText().toString());
        toggle.performClick();
        assertEquals("听原音", toggle.getText().toString());

        // Clicking the second row fetches that user's dub, which lands in the section folder as
        // 2001_11.mp3; the wait ends once the file is non-empty.
        list.performItemClick(row(list, 1), 1, 1);
        DubTests.until(() -> new File(dir, "2001_11.mp3").length() > 0);

        activity.findViewById(R.id.bottomButton).performClick();
        // The share request is the last entry WXApiStandIn recorded, so requests sent earlier do
        // not affect the check.
        SendMessageToWX.Req req = (SendMessageToWX.Req) WXApiStandIn.sent.get(WXApiStandIn.sent.size() - 1);
        assertEquals("http://www.edu-sample.example", ((WXWebpageObject) req.message.mediaObject).webpageUrl);
        // A non-empty thumbData shows that the share carries a thumbnail image.
        assertTrue(req.message.thumbData.length > 0);
    }

    @Test
    public void playAndToggleWithNeitherVideoNorDubOnDiskLeaveThePlayButtonShown() throws Exception {
        dub.signIn("1001", "13000000000");
        // Nothing is copied into this folder, so neither video.mp4 nor record_compose_bg.mp3
        // exists.
        File dir = tmp.newFolder(".11");
        Intent intent = new Intent(dub.app, DubPlayerActivity.class).putExtra("videoID", "11")
                .putExtra("bookID", "6101").putExtra("chapterID", "1").putExtra("videoIDPath", dir.getPath())
                .putExtra("videoName", "Unit 1 Hello Lesson 1").putExtra("recordUrl", "").putExtra("score", 0.0);
        DubPlayerActivity activity = Robolectric.buildActivity(DubPlayerActivity.class, intent).setup().get();
        activity.surfaceCreated(((SurfaceView) activity.findViewById(R.id.surfaceView)).getHolder());

        View play = activity.findViewById(R.id.playButton);
        play.performClick();
        // With no media on disk, the play button stays visible after the click.
        assertEquals(View.VISIBLE, play.getVisibility());
        TextView toggle = activity.findViewById(R.id.toggleDubTextView);
        toggle.performClick();
        toggle.performClick();
        // Two clicks end on "听配音" here, unlike the first test, where two clicks return to "听原音".
        assertEquals("听配音", toggle.getText().toString());
    }

    /**
     * Builds a new row for the index through the adapter's getView with no view to reuse, so
     * assertions see that row's bound data rather than an on-screen view.
     */
    private static View row(ListView list, int index) {
        return list.getAdapter().getView(index, null, list);
    }

    /**
     * Reads the text of the TextView with the given id in a freshly built row.
     */
    private static String text(ListView list, int index, int id) {
        return ((TextView) row(list, index).findViewById(id)).getText().toString();
    }
}
