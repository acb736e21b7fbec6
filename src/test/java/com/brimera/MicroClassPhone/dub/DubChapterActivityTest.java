/*
 * Drives DubChapterActivity under Robolectric with book 6101 passed in the intent, using the
 * DubTests helper, whose stop runs after each test. setUp waits until the chapter list has an
 * adapter. The tests then click sections through clickSection and read each row's status through
 * status; both build the child view from the adapter, not from what is drawn on screen. The first
 * test follows one section from download to the editor and then through delete mode. The second
 * checks that a section without a source shows a toast and starts no service.
 */
package com.brimera.MicroClassPhone.dub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.brimera.MicroClassPhone.R;
import com.brimera.MicroClassPhone.data.store.Book;
import com.util.StorageUtils;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Chapters and sections of a dub book: a section downloads its zip with progress, a downloaded one
 * opens the editor, delete mode removes a bought book's files; a section with no source is not open.
 */
@RunWith(RobolectricTestRunner.class)
public class DubChapterActivityTest {
    private DubTests dub;
    private DubChapterActivity activity;
    private ExpandableListView list;

    @Before
    public void setUp() throws Exception {
        dub = new DubTests();
        Book book = new Book();
        book.setBookId("6101");
        book.setBookName("英语配音 三年级上册");
        book.setTrial("n");
        activity = Robolectric.buildActivity(DubChapterActivity.class,
                new Intent(dub.app, DubChapterActivity.class).putExtra("book", book)).setup().get();
        list = activity.findViewById(R.id.chapterListView);
        // Waits for the adapter before any use; reading it any earlier could find none.
        DubTests.until(() -> list.getExpandableListAdapter() != null);
    }

    @After
    public void tearDown() {
        dub.stop();
    }

    @Test
    public void sectionDownloadsThenOpensTheEditorAndDeleteModeRemovesIt() {
        // Two chapters, the first with two sections: section (0,0) has a source and (0,1) has
        // none, which the second test relies on.
        assertEquals(2, list.getExpandableListAdapter().getGroupCount());
        assertEquals(2, list.getExpandableListAdapter().getChildrenCount(0));
        // Files for video 11 of chapter 1 of book 6101 are expected in this dot-prefixed folder
        // under the download root.
        File folder = new File(StorageUtils.getDownloadRoot() + "/6101/1/.11");

        clickSection(0, 0);
        // runDownloads lets the queued download run; the status first shows a percentage and ends
        // at 已下载 (downloaded).
        dub.runDownloads();
        DubTests.until(() -> status(0, 0).endsWith("%"));
        DubTests.until(() -> "已下载".equals(status(0, 0)));
        // After unpacking, the zip is gone and the video, subtitle and background audio files
        // remain.
        assertFalse(new File(folder, "6101_1_11.zip").exists());
        assertTrue(new File(folder, "video.mp4").exists() && new File(folder, "subtitle.srt").exists()
                && new File(folder, "bg.mp3").exists());

        // A second click on a downloaded section opens DubEditActivity with the section's video id
        // and chapter name instead of downloading again.
        clickSection(0, 0);
        Intent editor = shadowOf(activity).getNextStartedActivity();
        assertEquals(DubEditActivity.class.getName(), editor.getComponent().getClassName());
        assertEquals("11", editor.getStringExtra("videoID"));
        assertEquals("Unit 1 Hello", editor.getStringExtra("chapterName"));

        // signed out, the bottom button asks to sign in
        Button bottom = activity.findViewById(R.id.bottomButton);
        bottom.performClick();
        assertTrue(ShadowToast.showedCustomToast("请登录", R.id.tips_msg));
        // After sign-in, head_right switches to delete mode, and the bottom button reads 点击删除 (tap
        // to delete).
        dub.signIn("1001", "13000000000");
        activity.findViewById(R.id.head_right).performClick();
        assertEquals("点击删除", bottom.getText().toString());
        clickSection(0, 0);
        // Deleting the selected section removes its files and sets the button back to 我的配音 (my
        // dubbing).
        bottom.performClick();
        assertFalse(new File(folder, "video.mp4").exists());
        assertEquals("我的配音", bottom.getText().toString());
    }

    @Test
    public void sectionWithoutSourceIsNotOpen() {
        // The second section has no source: clicking it shows 暂未开通 (not yet open) and starts no
        // service.
        clickSection(0, 1);
        DubTests.until(() -> ShadowToast.showedCustomToast("暂未开通", R.id.tips_msg));
        assertEquals(null, shadowOf(dub.app).getNextStartedService());
    }

    /**
     * Clicks a child row the way the list would, using the flat position worked out from the
     * packed chapter and section position.
     */
    private void clickSection(int chapter, int section) {
        list.performItemClick(list.getExpandableListAdapter().getChildView(chapter, section, false, null, list),
                list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(chapter, section)), 0);
    }

    private String status(int chapter, int section) {
        // Builds a fresh row from the adapter on every call, so the text follows the adapter's
        // current data.
        View row = list.getExpandableListAdapter().getChildView(chapter, section, false, null, list);
        return ((TextView) row.findViewById(R.id.videoDownloadStatusText)).getText().toString();
    }
}
