/*
 * Drives DubMyActivity under Robolectric for book 6101 with user 2001 signed in, checking the
 * published tab filled from the server and the drafts tab filled from UserDraftDao. The Config
 * installs RealTabHost and RealTabSpec so the framework's own TabHost code runs and tab can read
 * the tab labels. The test saves a draft, registers a frame for the downloaded video and opens the
 * activity. It then follows a published dub from download to cover to player, and finally opens
 * the draft in the editor.
 */
package com.brimera.MicroClassPhone.dub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.brimera.MicroClassPhone.R;
import com.brimera.MicroClassPhone.dubbing.UserDraftDao;
import com.util.StorageUtils;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.shadows.util.DataSource;

/**
 * My dubbing: the published dubs from the server (downloaded, then played) and the drafts kept on
 * the device (opened in the editor).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {DubMyActivityTest.RealTabHost.class, DubMyActivityTest.RealTabSpec.class})
public class DubMyActivityTest {

    /** Let Android's own TabHost run: Robolectric's stand-ins keep tabs without their indicators. */
    @Implements(TabHost.class)
    public static class RealTabHost extends ShadowViewGroup {
    }

    // An empty shadow for TabSpec, paired with RealTabHost, so tab specs also run the framework
    // code.
    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }

    private DubTests dub;

    @Before
    public void setUp() throws Exception {
        dub = new DubTests();
        dub.signIn("2001", "13900000001");
    }

    @After
    public void tearDown() {
        dub.stop();
    }

    @Test
    public void publishedDubDownloadsThenPlaysAndDraftOpensTheEditor() {
        // One local draft whose two-part score 4.5|0 is expected to show below as 进度：1/2 (progress
        // 1/2).
        UserDraftDao.saveDraft("2001", "6101", "2", "21", "Unit 2 Colours Lesson 1", "4.5|0", "2024-03-03 10:00:00");
        // The published dub is video 11 of chapter 1, so its download lands in the same folder
        // layout the chapter screen uses.
        File folder = new File(StorageUtils.getDownloadRoot() + "/6101/1/.11");
        // the frame the device reads from the downloaded video (Robolectric looks up time 1)
        ShadowMediaMetadataRetriever.addFrame(DataSource.toDataSource(new File(folder, "video.mp4").getPath()), 1,
                Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888));
        DubMyActivity activity = Robolectric.buildActivity(DubMyActivity.class,
                new Intent(dub.app, DubMyActivity.class).putExtra("bookID", "6101")).setup().get();
        TabHost tabs = activity.findViewById(android.R.id.tabhost);
        // The tab labels carry counts: one published dub from the server and one local draft.
        DubTests.until(() -> "已发布(1)".equals(tab(tabs, 0)));
        assertEquals("草稿箱(1)", tab(tabs, 1));

        ListView published = activity.findViewById(R.id.artListView);
        assertEquals("Unit 1 Hello Lesson 1", text(published, R.id.nameTextView));
        // The first click on a published dub that is not yet on the device starts its download
        // instead of the player.
        published.performItemClick(row(published), 0, 0);
        dub.runDownloads();
        DubTests.until(() -> new File(folder, "video.mp4").exists());
        // cover.jpg is expected next to the video once the registered frame has been read.
        DubTests.until(() -> new File(folder, "cover.jpg").exists());
        // the row shows the cover of the downloaded video
        DubTests.until(() -> shadowOf(((ImageView) row(published).findViewById(R.id.coverImageView)).getDrawable())
                .getCreatedFromResId() != R.drawable.dub_video_bg);

        // With the video on the device, a second click opens DubPlayerActivity with a record URL
        // under the test server's base URL and the score 9.2.
        published.performItemClick(row(published), 0, 0);
        Intent player = shadowOf(activity).getNextStartedActivity();
        assertEquals(DubPlayerActivity.class.getName(), player.getComponent().getClassName());
        assertEquals(dub.baseUrl + "/dub/records/2001_11.mp3", player.getStringExtra("recordUrl"));
        assertEquals(9.2, player.getDoubleExtra("score", 0), 0.001);

        // The draft list is on the second tab, so that tab is selected before its row is read.
        tabs.setCurrentTab(1);
        ListView drafts = activity.findViewById(R.id.draftListView);
        assertEquals("进度：1/2", text(drafts, R.id.completeTextView));
        // Clicking the draft opens the editor for its video, 21.
        drafts.performItemClick(row(drafts), 0, 0);
        Intent editor = shadowOf(activity).getNextStartedActivity();
        assertEquals(DubEditActivity.class.getName(), editor.getComponent().getClassName());
        assertEquals("21", editor.getStringExtra("videoID"));
    }

    private static String tab(TabHost tabs, int index) {
        // Reads the label inside a tab's indicator view, which exists here only because the real
        // TabHost code builds it.
        return ((TextView) tabs.getTabWidget().getChildAt(index).findViewById(R.id.tab_lable)).getText().toString();
    }

    private static View row(ListView list) {
        // Builds the first row from the adapter on every call.
        return list.getAdapter().getView(0, null, list);
    }

    private static String text(ListView list, int id) {
        return ((TextView) row(list).findViewById(id)).getText().toString();
    }
}
