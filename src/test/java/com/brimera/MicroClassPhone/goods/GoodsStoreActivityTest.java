/*
 * Opens GoodsStoreActivity with subjects and grades saved locally and the filters cleared, then
 * checks paging, the subject and grade dialogs, and opening a course. The list is an XListView
 * that wraps its adapter with header and footer, so adapter() unwraps it to reach BookAdapter,
 * where each row holds two courses. await pumps the main looper until the list reaches an expected
 * count. choose opens a filter dialog, picks an item by its label and returns all the labels; each
 * pick reloads the list from the server.
 */
package com.brimera.MicroClassPhone.goods;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.TextView;

import com.base.PreferenceHelper;
import com.brimera.MicroClassPhone.R;
import com.brimera.MicroClassPhone.basedata.GradeDao;
import com.brimera.MicroClassPhone.basedata.SubjectDao;
import com.brimera.MicroClassPhone.goods.adapter.BookAdapter;
import com.view.xlist.XListView;

import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import stub.BackendServer;

/**
 * The course store list against the stand-in's goods (13 on sale), opened as the bookshelf opens
 * it: filters cleared, then the screen started.
 */
@RunWith(RobolectricTestRunner.class)
public class GoodsStoreActivityTest {

    private final BackendServer server = new BackendServer();
    private GoodsStoreActivity activity;
    private XListView list;

    @Before
    public void setUp() throws Exception {
        // server_url is set before the activity is built, so its first request reaches this
        // server.
        PreferenceHelper.getInstance().putString("server_url", server.start());
        // The subject and grade names saved here are what the dialogs list.
        SubjectDao.saveSubject("8", "语文");
        SubjectDao.saveSubject("3", "英语");
        GradeDao.saveGrade("3", "三年级");
        GradeDao.saveGrade("4", "四年级");
        // All three filter keys are emptied so the first load is unfiltered.
        for (String key : new String[]{"gradeID", "subjectID", "editionID"}) {
            PreferenceHelper.getInstance().putString(key, "");
        }
        activity = Robolectric.buildActivity(GoodsStoreActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), GoodsStoreActivity.class)).setup().get();
        list = activity.findViewById(R.id.listView);
        await(() -> adapter() != null);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private BookAdapter adapter() {
        // Returns null until the first load sets an adapter; after that it unwraps the
        // HeaderViewListAdapter that XListView adds.
        return list.getAdapter() == null ? null : (BookAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Runs up to 400 passes with no assertion on timeout, so a count that is never reached
        // shows up in the assertion that follows.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private String footer() {
        return text(list, R.id.xlistview_footer_hint_textview);
    }

    /** Picks the item with this label in the dialog the button opens; returns every label shown. */
    private List<String> choose(int button, String label) {
        activity.findViewById(button).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The labels are taken in the order the dialog shows them.
        CharSequence[] items = shadowOf(dialog).getItems();
        List<String> labels = Arrays.asList(Arrays.stream(items).map(String::valueOf).toArray(String[]::new));
        // A missing label makes indexOf return -1, and that index is what gets clicked.
        shadowOf(dialog).clickOnItem(labels.indexOf(label));
        return labels;
    }

    @Test
    public void pagesTwelveCoursesThenTheLastPageAndOpensOne() throws Exception {
        // Rows hold two courses each, so 6 rows make up the first 12 courses.
        assertEquals(6, adapter().getCount());
        View row = adapter().getView(0, null, list);
        assertEquals("【三年级语文上册】", text(row, R.id.bottom0Label));
        assertEquals("29.90元", text(row, R.id.sample0Label));
        assertEquals("上拉或点击查看更多课程", footer());

        // Clicking the footer loads the next page.
        list.findViewById(R.id.xlistview_footer_content).performClick();
        // 13 courses fill 7 rows with one course in the last row, so that row's second slot is
        // invisible.
        await(() -> adapter().getCount() == 7);
        assertEquals("全部更新完成", footer());
        row = adapter().getView(6, null, list);
        assertEquals("【三年级英语】", text(row, R.id.bottom0Label));
        assertEquals(View.INVISIBLE, row.findViewById(R.id.book1Group).getVisibility());

        row.findViewById(R.id.book0ImageView).performClick();
        ShadowActivity.IntentForResult detail = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(GoodsDetailActivity.class.getName(), detail.intent.getComponent().getClassName());
        // The first slot of that row opens GoodsDetailActivity for result, passing its id "221" as
        // goodsID.
        assertEquals("221", detail.intent.getStringExtra("goodsID"));
    }

    @Test
    public void subjectAndGradeDialogsShowLabelsAndNarrowTheList() throws Exception {
        // The subject dialog lists "全部课程" first, then the saved subjects.
        assertEquals(Arrays.asList("全部课程", "语文", "英语"), choose(R.id.subjectButton, "语文"));
        await(() -> adapter().getCount() == 3);
        // Three rows remain, and the first row's second slot holds the home-education course.
        assertEquals("【家庭教育】", text(adapter().getView(0, null, list), R.id.bottom1Label));

        // the grade dialog is the micro-class one: subject 8, grade 3, type 2
        assertEquals(Arrays.asList("三年级", "四年级"), choose(R.id.gradeButton, "三年级"));
        await(() -> adapter().getCount() == 1);
        assertEquals("【三年级语文】", text(adapter().getView(0, null, list), R.id.bottom0Label));
        // The chosen grade is stored as gradeID "3".
        assertEquals("3", PreferenceHelper.getInstance().getString("gradeID"));

        // a grade with no such micro-class empties the list
        choose(R.id.gradeButton, "四年级");
        await(() -> adapter().getCount() == 0);
        assertEquals(0, adapter().getCount());

        // "all" clears every filter
        choose(R.id.subjectButton, "全部课程");
        // Choosing "全部课程" restores the 6 rows of the unfiltered first page.
        await(() -> adapter().getCount() == 6);
    }
}
