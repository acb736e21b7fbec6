/*
 * Drives the maths edition screen under Robolectric against a local BackendServer, started for
 * each test. It checks four things: the first edition's book list loads, picking the second
 * edition in the dialog rebuilds the list, tapping a book starts TestChapterActivity with that
 * Book, and switching back to the first edition while offline leaves an empty list. setUp points
 * the app's preferences at the server before any activity is built. waitFor pumps the main looper
 * so results from background loads get delivered.
 */
package com.brimera.MicroClassPhone.tool.math;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.base.PreferenceHelper;
import com.brimera.MicroClassPhone.R;
import com.brimera.MicroClassPhone.data.store.Book;
import com.brimera.MicroClassPhone.test.ui.TestChapterActivity;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stub.BackendServer;

/**
 * Maths practice against the back-end stand-in: the books of an edition, another edition picked
 * in the dialog, and a book opening its chapter tests.
 */
@RunWith(RobolectricTestRunner.class)
public class MathTestEditionTest {

    /**
     * JUnit creates a new test instance for each test method, so each test gets its own server,
     * and setUp and tearDown start and stop that same one.
     */
    private final BackendServer server = new BackendServer();

    @Before
    public void setUp() throws Exception {
        // The string returned by start is the base that both preference values are built from;
        // they are written here, before the test builds any activity.
        String base = server.start();
        PreferenceHelper.getInstance().putString("server_url", base);
        PreferenceHelper.getInstance().putString("wap_learning_url", base + "/learning");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Polls for up to 10 s of wall-clock time. Each round drains the main looper's queued work and
     * sleeps 10 ms so background threads can progress. The final assert checks the condition once
     * more, so a condition that only turns true on the last round still passes, and one that never
     * does fails with "timed out".
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    /**
     * Asks the adapter for a new view of row n instead of taking a child attached to the ListView,
     * so each call reflects the adapter's current data.
     */
    private static View row(ListView list, int n) {
        return list.getAdapter().getView(n, null, list);
    }

    @Test
    public void booksOfAnEditionOpenTheirChapterTests() throws Exception {
        MathTestEditionActivity activity = Robolectric.buildActivity(MathTestEditionActivity.class).setup().get();
        final ListView list = (ListView) activity.findViewById(R.id.listView);
        // The adapter stays null until the first edition's books have arrived.
        waitFor(() -> list.getAdapter() != null);
        assertEquals(1, list.getAdapter().getCount());
        View books = row(list, 0);
        assertEquals("点击进入", ((TextView) books.findViewById(R.id.downloadStatus1Label)).getText().toString());
        // In the first edition's row, the first slot's title label is not shown; the status label
        // carries the prompt text instead.
        assertTrue(books.findViewById(R.id.book0TitleLabel).getVisibility() != View.VISIBLE);

        // another edition from the dialog filled from edition.xml
        activity.findViewById(R.id.editionButton).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog offers two editions; position 1 is the second one.
        assertEquals(2, dialog.getListView().getCount());
        dialog.getListView().performItemClick(null, 1, 1);
        // Waits until the list is rebuilt for the new edition: still one row, but with the second
        // book slot hidden, so the row holds a single book with a visible title.
        waitFor(() -> list.getAdapter().getCount() == 1 && row(list, 0).findViewById(R.id.book1Group).getVisibility() != View.VISIBLE);
        TextView title = (TextView) row(list, 0).findViewById(R.id.book0TitleLabel);
        assertEquals("三年级数学上册（北师大）", title.getText().toString());
        assertEquals(View.VISIBLE, title.getVisibility());

        // a book opens its chapter tests
        row(list, 0).findViewById(R.id.book0ImageView).performClick();
        // Takes the Intent recorded by the tap. TestChapterActivity is then built from that same
        // Intent, so it receives the Book extra exactly as the screen sent it.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(TestChapterActivity.class.getName(), intent.getComponent().getClassName());
        Book book = (Book) intent.getSerializableExtra("book");
        assertEquals("bs3a", book.getBookId());
        TestChapterActivity chapters = Robolectric.buildActivity(TestChapterActivity.class, intent).setup().get();
        assertEquals("三年级数学上册（北师大）", ((TextView) chapters.findViewById(R.id.head_title)).getText().toString());

        // offline, back to the first edition, whose books are no longer stored: the list empties,
        // and a tap where its book was does no harm
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        activity.findViewById(R.id.editionButton).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        // A press and release 200 ms apart, at three quarters of the width and 10 px down. idleFor
        // moves the looper clock between them, so the release arrives after the press as a real
        // tap would. The only outcome checked is that the list ends empty.
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, list.getWidth() * 0.75f, 10, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 200, MotionEvent.ACTION_UP, list.getWidth() * 0.75f, 10, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, list.getCount());
    }
}
