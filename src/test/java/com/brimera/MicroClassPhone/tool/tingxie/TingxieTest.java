/*
 * Exercises the dictation screens in the order a user reaches them. The book grid and edition
 * dialog of TingxieEditionActivity come first. TingxieContentsActivity is then built from the
 * Intent a book tap produces, and H5Activity from the Intent a unit tap produces; the page URL it
 * loads is then fetched from the server directly. setUp writes four service URLs into preferences,
 * all derived from the server's base, with the image one under /tingxie. The last test builds a
 * Book by hand that the server has no contents for. Every wait goes through until, which advances
 * the looper clock as well as draining it.
 */
package com.brimera.MicroClassPhone.tool.tingxie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.base.PreferenceHelper;
import com.brimera.MicroClassPhone.R;
import com.brimera.MicroClassPhone.data.store.Book;
import com.brimera.MicroClassPhone.tool.html5.H5Activity;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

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
 * The dictation helper against the back-end stand-in: the edition screen as the bookshelf starts
 * it, then each screen with the Intent the one before it builds.
 */
@RunWith(RobolectricTestRunner.class)
public class TingxieTest {

    /**
     * A new server per test instance, so tests never share its state.
     */
    private final BackendServer server = new BackendServer();

    @Before
    public void setUp() throws Exception {
        // All four keys must be set before setupActivity runs in a test, because the activities
        // are built against whatever the preferences hold at that moment.
        String base = server.start();
        PreferenceHelper.getInstance().putString("server_url", base);
        PreferenceHelper.getInstance().putString("wap_service_url", base);
        PreferenceHelper.getInstance().putString("img_service_url", base + "/tingxie");
        PreferenceHelper.getInstance().putString("s_service_url", base);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void editionBooksSwitchEditionAndAClosedBook() {
        // setupActivity takes the activity through create, start and resume in one call.
        TingxieEditionActivity activity = Robolectric.setupActivity(TingxieEditionActivity.class);
        ListView grid = activity.findViewById(R.id.listView);
        until(() -> grid.getAdapter() != null);
        assertEquals(2, grid.getAdapter().getCount()); // three books, two to a row

        // the fourth-grade book is not open yet
        View row = grid.getAdapter().getView(1, null, grid);
        row.findViewById(R.id.book0ImageView).performClick();
        // The tap only shows a custom toast whose tips_msg view carries the text; no Intent is
        // checked for this book.
        assertTrue(ShadowToast.showedCustomToast("暂未开通", R.id.tips_msg));
        assertEquals(View.INVISIBLE, row.findViewById(R.id.book1Group).getVisibility());

        activity.findViewById(R.id.editionButton).performClick();
        until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Reads the item text straight from the dialog's list adapter; position 1 is the second
        // edition.
        assertEquals("苏教版", dialog.getListView().getAdapter().getItem(1));
        // clickOnItem on the shadow fires the dialog's item listener, as a user's choice would.
        shadowOf(dialog).clickOnItem(1);
        // The chosen edition has one book, so the grid shrinks to a single row.
        until(() -> grid.getAdapter().getCount() == 1);
        grid.getAdapter().getView(0, null, grid).findViewById(R.id.book0ImageView).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // The started Intent carries the chosen edition's id as a String extra, together with the
        // tapped Book.
        assertEquals("2", intent.getStringExtra("editionId"));
        assertEquals("四年级上册", ((Book) intent.getSerializableExtra("book")).getBookName());
    }

    @Test
    public void contentsOfABookOpenTheDictationPage() throws Exception {
        TingxieEditionActivity editions = Robolectric.setupActivity(TingxieEditionActivity.class);
        ListView grid = editions.findViewById(R.id.listView);
        until(() -> grid.getAdapter() != null);
        // Row 0, slot 0 is the first book of the edition shown by default. Its Intent is replayed
        // below to build the contents screen.
        grid.getAdapter().getView(0, null, grid).findViewById(R.id.book0ImageView).performClick();
        Intent intent = shadowOf(editions).getNextStartedActivity();

        TingxieContentsActivity activity = Robolectric.buildActivity(TingxieContentsActivity.class, intent).setup().get();
        assertEquals("三年级上册2018版", ((TextView) activity.findViewById(R.id.head_title)).getText().toString());
        ListView list = activity.findViewById(R.id.listView);
        until(() -> list.getAdapter() != null);
        // Three units, one per row.
        assertEquals(3, list.getAdapter().getCount());
        View row = list.getAdapter().getView(1, null, list);
        // The row text joins the unit number and its name, and the page label is built from the
        // unit's page number.
        assertEquals("2 花的学校", ((TextView) row.findViewById(R.id.unitNameText)).getText().toString());
        assertEquals("第6页", ((TextView) row.findViewById(R.id.unitPageText)).getText().toString());

        // performItemClick with position 1 and id 1 goes through the ListView's item-click
        // listener, the same path as a tap.
        list.performItemClick(row, 1, 1);
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(H5Activity.class.getName(), open.getComponent().getClassName());
        H5Activity page = Robolectric.buildActivity(H5Activity.class, open).setup().get();
        assertEquals("听写助手", ((TextView) page.findViewById(R.id.head_title)).getText().toString());
        // The URL handed to the WebView; its query carries the book's grade name and year.
        String url = shadowOf((WebView) page.findViewById(R.id.webView)).getLastLoadedUrl();
        assertTrue(url.contains("gname=3a"));
        assertTrue(url.contains("year=2018"));
        // Opened with a plain HTTP request from the test thread, to show that the server returns
        // that unit's word list for the query the screen built.
        try (InputStream in = new URL(url).openStream()) {
            String html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(html.contains("<h3>2 花的学校</h3>"));
            assertTrue(html.contains("<li>狂欢</li>"));
        }
    }

    @Test
    public void aBookTheServerDoesNotKnowSaysSo() {
        // Only a name and grade id are set. With an edition id of "1", the contents request fails,
        // so the screen should show the error toast and never set an adapter.
        Book book = new Book();
        book.setBookName("五年级上册");
        book.setGradeId(5);
        Intent intent = new Intent().putExtra("editionId", "1").putExtra("book", book);
        TingxieContentsActivity activity = Robolectric.buildActivity(TingxieContentsActivity.class, intent).setup().get();
        until(() -> ShadowToast.showedCustomToast("出问题了，请重试", R.id.tips_msg));
        assertNull(((ListView) activity.findViewById(R.id.listView)).getAdapter());
    }

    /** Runs the main looper (its clock too) until the condition holds (10 s at most). */
    private static void until(BooleanSupplier condition) {
        // The deadline is asserted before each round, so the test fails as soon as 10 s have
        // passed without the condition holding.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // idleFor moves the looper clock 50 ms per round, so work posted with a delay also
            // runs, not only work that is already due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // Interruption is turned into an AssertionError, so until declares no checked
                // exception and tests without a throws clause can call it.
                throw new AssertionError(e);
            }
        }
    }
}
