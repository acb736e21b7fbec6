/*
 * Opens the dub edition screen through Robolectric against the data DubTests serves; setUp creates
 * a DubTests and tearDown stops it. The test reads the list's adapter directly, calling getView to
 * inspect a bound row, switches edition through the dialog's list, then clicks a book cover and
 * checks the intent that is started.
 */
package com.brimera.MicroClassPhone.tool.dub;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.brimera.MicroClassPhone.R;
import com.brimera.MicroClassPhone.data.store.Book;
import com.brimera.MicroClassPhone.dub.DubChapterActivity;
import com.brimera.MicroClassPhone.dub.DubTests;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Dub textbooks by edition: books two to a row, the edition dialog, a book opens its chapters. */
@RunWith(RobolectricTestRunner.class)
public class EnglishDubEditionActivityTest {
    /**
     * Holds the application and server for one test; a new one is made in setUp and stopped in
     * tearDown.
     */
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
    public void editionBooksOpenTheirChapters() {
        EnglishDubEditionActivity activity = Robolectric.buildActivity(EnglishDubEditionActivity.class,
                new Intent(dub.app, EnglishDubEditionActivity.class)).setup().get();
        ListView list = activity.findViewById(R.id.listView);
        // The adapter is not there until the books have loaded, so its arrival marks the first
        // list.
        DubTests.until(() -> list.getAdapter() != null);
        // edition 1 has two books: one row
        assertEquals(1, list.getAdapter().getCount());

        activity.findViewById(R.id.editionButton).performClick();
        DubTests.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog offers two editions; item 1 is 外研版, and clicking it switches the list.
        assertEquals(2, dialog.getListView().getAdapter().getCount());
        assertEquals("外研版", dialog.getListView().getAdapter().getItem(1));
        shadowOf(dialog.getListView()).performItemClick(1);
        // edition 2 has one book, on the left of its row
        DubTests.until(() -> list.getAdapter().getCount() == 1
                && list.getAdapter().getView(0, null, list).findViewById(R.id.book1Group).getVisibility() != View.VISIBLE);

        // With no recycled view, getView binds a fresh row; clicking its left cover opens that
        // book.
        list.getAdapter().getView(0, null, list).findViewById(R.id.book0ImageView).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(DubChapterActivity.class.getName(), next.getComponent().getClassName());
        // 6201 is the id of the single book in edition 2.
        assertEquals("6201", ((Book) next.getSerializableExtra("book")).getBookId());
    }
}
