/*
 * Checks the video catalogue screens against a BackendServer that serves XML under /video. The
 * first test builds VideoCatelogActivity from the extras the bookshelf passes, then checks the
 * cover grid and the extras handed to VideoListActivity. The second drives CartoonCatelogActivity,
 * whose base comes from the cdn_url preference, through its language buttons. It includes a
 * Chinese load that a custom handler slows down and an English tap overtakes. The third expects
 * the screen to finish when the named catalogue is absent. All waits go through HostMedia.await.
 */
package com.brimera.MicroClassPhone.tool.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.base.PreferenceHelper;
import com.brimera.MicroClassPhone.R;
import com.brimera.MicroClassPhone.tool.HostMedia;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stub.BackendServer;

/**
 * The video catalogues: VideoCatelogActivity as the bookshelf starts it, and the cartoon
 * catalogue with its language toggle, run by its Intent.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoCatelogActivityTest {

    private final BackendServer server = new BackendServer();
    /**
     * Kept so tests can build the Intent extras and the URLs they expect from the same server
     * address.
     */
    private String base;

    @Before
    public void setUp() throws Exception {
        base = server.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Waits for the catalogue to load, then builds row 0, which holds the first two covers.
     */
    private View firstRow(android.app.Activity activity) throws Exception {
        ListView list = activity.findViewById(R.id.listView);
        HostMedia.await(() -> list.getAdapter() != null);
        return list.getAdapter().getView(0, null, list);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheCataloguesCoversTwoPerRowAndOpensABooksVideoList() throws Exception {
        // videoURL ends in a slash. xmlName selects which catalogue file is fetched; an unknown
        // name is what the last test uses.
        Intent intent = new Intent().putExtra("videoURL", base + "/video/").putExtra("titleName", "字母拼读")
                .putExtra("xmlName", "Alphablocks");
        VideoCatelogActivity activity = Robolectric.buildActivity(VideoCatelogActivity.class, intent).setup().get();
        View row = firstRow(activity);
        assertEquals("字母拼读 第一季", text(row, R.id.videoNameText0));
        assertEquals("字母组合的发音", text(row, R.id.videoDescText1));

        row.findViewById(R.id.videoImage0).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoListActivity.class.getName(), next.getComponent().getClassName());
        // The next screen gets the book's id, the same videoURL unchanged, and "books" as xmlName,
        // whatever catalogue the book came from.
        assertEquals("alpha1", next.getStringExtra("bookid"));
        assertEquals(base + "/video/", next.getStringExtra("videoURL"));
        assertEquals("books", next.getStringExtra("xmlName"));

        // a book not open yet stays closed
        row.findViewById(R.id.videoImage1).performClick();
        // No activity is started for the closed book; the toast is the only effect.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("暂未开通，再等等吧！", ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.tips_msg)).getText().toString());
    }

    @Test
    public void theCartoonCatalogueSwitchesLanguageAndOpensTheBookInThatLanguage() throws Exception {
        // Set before the activity is built. The English list's videoURL turns out to be this value
        // with "/cartoon/" appended.
        PreferenceHelper.getInstance().putString("cdn_url", base + "/video");
        CartoonCatelogActivity activity = Robolectric.buildActivity(CartoonCatelogActivity.class,
                new Intent().putExtra("title", "动画片")).setup().get();
        assertEquals("小猪佩奇", text(firstRow(activity), R.id.videoNameText0));

        activity.findViewById(R.id.englishButton).performClick();
        ListView list = activity.findViewById(R.id.listView);
        // The English list loads asynchronously, so the test waits on the first row's name rather
        // than on the adapter.
        HostMedia.await(() -> "Peppa Pig".equals(text(list.getAdapter().getView(0, null, list), R.id.videoNameText0)));
        list.getAdapter().getView(0, null, list).findViewById(R.id.videoImage0).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals("e1", next.getStringExtra("bookid"));
        assertEquals(base + "/video/cartoon/", next.getStringExtra("videoURL"));
        assertEquals("books", next.getStringExtra("xmlName"));

        // a slow Chinese load overtaken by a tap on English leaves the English list and URL
        AtomicInteger stage = new AtomicInteger();
        // Replaces the Chinese catalogue's response. The handler sets stage 1 when the request
        // arrives, sleeps 500 ms, sets stage 2, then answers with the catalogue file from
        // BackendServer.DATA. This lets the test tap English while the Chinese request is still in
        // flight.
        server.handle("/video/cartoon_c/catelog.xml", request -> {
            stage.set(1);
            Thread.sleep(500);
            stage.set(2);
            return new BackendServer.Reply(200, "text/xml",
                    Files.readAllBytes(new File(BackendServer.DATA, "video/cartoon_c/catelog.xml").toPath()));
        });
        activity.findViewById(R.id.chineseButton).performClick();
        // Stage 1 means the Chinese request has reached the server and is inside the sleep.
        HostMedia.await(() -> stage.get() == 1);
        activity.findViewById(R.id.englishButton).performClick();
        // Stage 2 means the Chinese reply is about to be sent. The 300 ms sleep and the idle give
        // that late result time to reach the main thread, so the checks below see whether it
        // replaced the English list.
        HostMedia.await(() -> stage.get() == 2);
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Peppa Pig", text(row, R.id.videoNameText0));
        row.findViewById(R.id.videoImage0).performClick();
        // The tap must still use the English URL, not one left behind by the overtaken Chinese
        // load.
        assertEquals(base + "/video/cartoon/", shadowOf(activity).getNextStartedActivity().getStringExtra("videoURL"));
    }

    @Test
    public void aCatalogueTheServerLacksClosesTheScreen() throws Exception {
        // The server has no catalogue under this name, so the load fails and the screen is
        // expected to finish itself.
        Intent intent = new Intent().putExtra("videoURL", base + "/video/").putExtra("xmlName", "Nothing");
        VideoCatelogActivity activity = Robolectric.buildActivity(VideoCatelogActivity.class, intent).setup().get();
        HostMedia.await(activity::isFinishing);
    }
}
