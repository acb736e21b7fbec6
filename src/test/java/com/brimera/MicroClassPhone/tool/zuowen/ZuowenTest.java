/*
 * Drives the composition screens under Robolectric against a local BackendServer, whose address
 * each test stores as the server_url preference before any screen is built. A test builds the
 * first screen and acts on its views. Where that screen opens another, the test takes the Intent
 * it recorded through shadowOf(...).getNextStartedActivity() and builds the next activity from it.
 * Server replies arrive asynchronously, so checks go through until, which runs the main looper and
 * sleeps until a condition holds. The rows helper removes the XListView header and footer, so
 * counts mean compositions only.
 */
package com.brimera.MicroClassPhone.tool.zuowen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.base.PreferenceHelper;
import com.brimera.MicroClassPhone.R;
import com.brimera.MicroClassPhone.tool.zuowen.ui.ZuowenContentActivity;
import com.brimera.MicroClassPhone.tool.zuowen.ui.ZuowenListActivity;
import com.brimera.MicroClassPhone.tool.zuowen.ui.ZuowenMenuContentActivity;
import com.brimera.MicroClassPhone.tool.zuowen.ui.ZuowenMenuListActivity;
import com.view.xlist.XListView;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stub.BackendServer;

/**
 * The composition screens against the back-end stand-in, each started with the Intent the screen
 * before it builds (the list itself as the bookshelf starts it).
 */
@RunWith(RobolectricTestRunner.class)
public class ZuowenTest {

    /**
     * JUnit makes a new test instance for each test method, so the start in setUp and the stop in
     * tearDown always act on the same server.
     */
    private final BackendServer server = new BackendServer();

    @Before
    public void setUp() throws Exception {
        // Stored before any activity is built, so the screens read the test server's address when
        // they make their first request.
        PreferenceHelper.getInstance().putString("server_url", server.start());
    }

    @After
    public void tearDown() {
        // Runs even when a test fails, so the next test's server starts without this one still
        // running.
        server.stop();
    }

    @Test
    public void gradeSearchPagesThroughBothTiersToTheEnd() {
        ZuowenListActivity activity = Robolectric.setupActivity(ZuowenListActivity.class);
        ((Spinner) activity.findViewById(R.id.gradeSpinner)).setSelection(3); // 三年级
        // Lets any callback the Spinner posted for the new selection run before the search button
        // reads the grade.
        idle();
        activity.findViewById(R.id.confirmButton).performClick();
        XListView list = activity.findViewById(R.id.zuowenListView);
        // The first page is expected to hold 50 rows; adapter position 1 is the first composition
        // because the header takes position 0.
        until(() -> rows(list) == 50);
        assertEquals("三年级  |  写人", text(list.getAdapter().getView(1, null, list), R.id.tagText));

        // the rest of tier "4", then tier "3" to the end
        TextView foot = activity.findViewById(R.id.xlistview_footer_hint_textview);
        // Each footer click asks for one more page: 6 rows take the count from 50 to 56 with the
        // load-more hint kept, then 8 take it to 64 and the hint changes to the all-loaded text.
        activity.findViewById(R.id.xlistview_footer_content).performClick();
        until(() -> rows(list) == 56);
        assertEquals("上拉查看更多", foot.getText().toString());
        activity.findViewById(R.id.xlistview_footer_content).performClick();
        until(() -> rows(list) == 64);
        assertEquals("全部更新完成", foot.getText().toString());
    }

    @Test
    public void keywordFallsBackToTierThreeAndInputIsChecked() {
        ZuowenListActivity activity = Robolectric.setupActivity(ZuowenListActivity.class);
        EditText keyword = activity.findViewById(R.id.contentEdit);
        activity.findViewById(R.id.confirmButton).performClick();
        // showedCustomToast matches both the text and the id of the toast's custom view; a
        // seven-character keyword gets the too-long message instead.
        assertTrue(ShadowToast.showedCustomToast("请选择年级或题材，或输入关键词", R.id.tips_msg));
        keyword.setText("一二三四五六七");
        activity.findViewById(R.id.confirmButton).performClick();
        assertTrue(ShadowToast.showedCustomToast("请输入较短的字词！", R.id.tips_msg));

        keyword.setText("春天");
        activity.findViewById(R.id.confirmButton).performClick();
        XListView list = activity.findViewById(R.id.zuowenListView);
        // Three rows sit at adapter positions 1 to 3, so position 3 is the last of them.
        until(() -> rows(list) == 3);
        assertEquals("寻找春天", text(list.getAdapter().getView(3, null, list), R.id.nameText));
    }

    @Test
    public void openedCompositionShowsTextAndCommentAndIsKeptAsFavourite() {
        ZuowenListActivity listScreen = Robolectric.setupActivity(ZuowenListActivity.class);
        ((EditText) listScreen.findViewById(R.id.contentEdit)).setText("春天的公园");
        listScreen.findViewById(R.id.confirmButton).performClick();
        XListView list = listScreen.findViewById(R.id.zuowenListView);
        until(() -> rows(list) == 1);
        // Position 1 is the only composition; the click makes the list screen start the content
        // screen, and its recorded Intent is replayed through buildActivity.
        list.performItemClick(null, 1, 0);
        Intent intent = shadowOf(listScreen).getNextStartedActivity();

        ZuowenContentActivity activity = Robolectric.buildActivity(ZuowenContentActivity.class, intent).setup().get();
        assertEquals("春天的公园", text(activity, R.id.head_title));
        String script = pageScript(activity);
        // Text and teacher's comment go into one double-quoted setContent argument with "/"
        // escaped before closing tags, so only the start and end of the script are checked.
        assertTrue(script.startsWith("javascript:setContent(\"<p>春天的公园<\\/p>"));
        assertTrue(script.endsWith("<br><b>名师点评：<\\/b>选材真实，叙述有条理。\")"));

        // Two clicks on the favourite button are expected to leave one entry in the "|"-separated
        // zuowenFavorite preference, not a duplicate.
        activity.findViewById(R.id.head_right).performClick();
        activity.findViewById(R.id.head_right).performClick();
        assertEquals(1, PreferenceHelper.getInstance().getString("zuowenFavorite").split("\\|").length);
        // Checked at once with no wait, so the favourites list has to fill without a server round
        // trip.
        listScreen.findViewById(R.id.zuowenFavoriteView).performClick();
        assertEquals(1, rows(list));
        assertEquals("春天的公园", text(list.getAdapter().getView(1, null, list), R.id.nameText));
    }

    @Test
    public void tipsMenuGroupsByClassAndOpensAnArticle() {
        ZuowenListActivity listScreen = Robolectric.setupActivity(ZuowenListActivity.class);
        listScreen.findViewById(R.id.zuowenjiqiaoView).performClick();
        Intent intent = shadowOf(listScreen).getNextStartedActivity();

        // The menu's groups arrive asynchronously, and the adapter stays null until they do.
        ZuowenMenuListActivity menu = Robolectric.buildActivity(ZuowenMenuListActivity.class, intent).setup().get();
        ExpandableListView groups = menu.findViewById(R.id.listView);
        until(() -> groups.getExpandableListAdapter() != null);
        assertEquals("作文技巧", text(menu, R.id.head_title));
        // Three groups with two children in the first; a child row shows its class and title
        // joined by " - ".
        assertEquals(3, groups.getExpandableListAdapter().getGroupCount());
        assertEquals(2, groups.getExpandableListAdapter().getChildrenCount(0));
        assertEquals("人物 - 外貌描写", text(groups.getExpandableListAdapter().getChildView(2, 0, false, null, groups), R.id.nameText));

        // performItemClick takes a flat list position, which counts group rows and visible child
        // rows together.
        groups.performItemClick(null, 2, 0); // 开头技巧 / 设置悬念
        Intent open = shadowOf(menu).getNextStartedActivity();
        ZuowenMenuContentActivity article = Robolectric.buildActivity(ZuowenMenuContentActivity.class, open).setup().get();
        assertEquals("设置悬念", text(article, R.id.head_title));
        // the text goes in escaped: "设" is \u8bbe
        assertTrue(pageScript(article).startsWith("javascript:setContent('\\u003cp\\u003e\\u8bbe"));
    }

    /** Lets the page finish loading and returns the script the screen then hands it. */
    private static String pageScript(Activity activity) {
        WebView web = activity.findViewById(R.id.wv);
        // The screen first loads the asset page. Robolectric never finishes loading it, so the
        // test calls the client's onPageFinished itself. The screen's javascript: call then
        // becomes the last loaded URL.
        assertEquals("file:///android_asset/zuowen.html", shadowOf(web).getLastLoadedUrl());
        shadowOf(web).getWebViewClient().onPageFinished(web, "file:///android_asset/zuowen.html");
        until(() -> shadowOf(web).getLastLoadedUrl().startsWith("javascript:"));
        return shadowOf(web).getLastLoadedUrl();
    }

    /** Composition rows, without the list's header and footer. */
    private static int rows(XListView list) {
        ListAdapter adapter = list.getAdapter();
        // Header and footer take two adapter positions; with no adapter yet the count is zero.
        return adapter == null ? 0 : adapter.getCount() - 2;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String text(android.view.View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static void idle() {
        // Advances the main looper's clock by 50 ms and runs every task due by then, delayed ones
        // included.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /** Runs the main looper (its clock too) until the condition holds (10 s at most). */
    private static void until(BooleanSupplier condition) {
        // Uses a wall-clock deadline because replies come from other threads while the looper
        // clock is simulated. Each pass runs due main-thread work, then sleeps 10 ms so those
        // threads can progress.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupt fails the test rather than being swallowed.
                throw new AssertionError(e);
            }
        }
    }
}
