/*
 * Exercises the chapter test screens against a local BackendServer: the chapter list, the question
 * pager, the question image and the result report. setUp writes the server's base URL to
 * "server_url" and derives "wap_learning_url" and "img_url" from it. Static helpers sign a user in
 * by writing preferences and MyApplication.initialized, set the reported network, and idle the
 * main looper until HTTP answers arrive. Tests chain them in the app's order: openChapters, then
 * sectionScreen or startSection on a list child, then tap and next for each question, then the
 * report from the intent the last question starts. tearDown clears the sign-in flag and stops the
 * server.
 */
package com.brimera.MicroClassPhone.test.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.base.PreferenceHelper;
import com.brimera.MicroClassPhone.R;
import com.brimera.MicroClassPhone.data.store.Book;
import com.brimera.MicroClassPhone.data.store.BookDatabase;
import com.brimera.MicroClassPhone.database.StudyHistoryDao;
import com.brimera.MicroClassPhone.main.MyApplication;
import com.brimera.MicroClassPhone.question.QuestionChapter;
import com.brimera.MicroClassPhone.question.QuestionHistoryDao;
import com.brimera.MicroClassPhone.question.QuestionItem;
import com.brimera.MicroClassPhone.question.QuestionUserHistory;
import com.brimera.MicroClassPhone.tool.html5.H5Activity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import stub.BackendServer;

/**
 * The chapter tests against the back-end stand-in: the chapter list, taking a test, the question
 * image and the report, each screen started with the extras the program gives it.
 */
@RunWith(RobolectricTestRunner.class)
public class ChapterTestTest {

    /**
     * JUnit creates a new instance for each test, so each test gets a fresh server.
     */
    private final BackendServer server = new BackendServer();

    @Before
    public void setUp() throws Exception {
        String base = server.start();
        PreferenceHelper.getInstance().putString("server_url", base);
        // The formula page is expected under /learning/math and the question image under
        // /img/exam/q103.png, both checked by suffix.
        PreferenceHelper.getInstance().putString("wap_learning_url", base + "/learning");
        PreferenceHelper.getInstance().putString("img_url", base + "/img");
    }

    @After
    public void tearDown() {
        // signIn sets this static flag, so it is cleared after each test.
        MyApplication.initialized = false;
        server.stop();
    }

    /** A signed-in user, stored as the app stores it after registering. */
    static void signIn() {
        // "u1" is the user whose history and unsynced answers the report test checks.
        PreferenceHelper.getInstance().putString("uid", "u1");
        PreferenceHelper.getInstance().putString("username", "13800000001");
        MyApplication.initialized = true;
    }

    /**
     * A negative type means no active network at all. Any other value is a connected network of
     * that ConnectivityManager type, for example TYPE_WIFI.
     */
    static void network(int type) {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** Runs the main looper until the condition holds (HTTP answers arrive on it). */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // The deadline is 10 s of wall-clock time, with the looper idled every 10 ms.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // The condition is checked once more after the loop, so a timeout fails with "timed out".
        assertTrue("timed out", condition.getAsBoolean());
    }

    static <T extends Activity> T start(Class<T> type, Bundle extras) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), type);
        intent.putExtras(extras);
        // setup() takes the activity through create, start and resume.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static String toast() {
        // The toast has a custom view, so its text is read from tips_msg.
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.tips_msg)).getText().toString();
    }

    /** The chapter list of a book as the bookshelf opens it, once its catalogue has loaded. */
    static TestChapterActivity openChapters(String bookId, int editionId, String name) throws Exception {
        // The Book carries only an id, an edition id and a name, and is passed serialized under
        // "book".
        Book book = new Book();
        book.setBookId(bookId);
        book.setEditionId(editionId);
        book.setBookName(name);
        Bundle extras = new Bundle();
        extras.putSerializable("book", book);
        final TestChapterActivity activity = start(TestChapterActivity.class, extras);
        final ExpandableListView list = (ExpandableListView) activity.findViewById(R.id.chapterListView);
        // Waits until the catalogue's adapter is set or the screen finishes, as it does offline
        // with no stored catalogue.
        waitFor(() -> list.getExpandableListAdapter() != null || activity.isFinishing());
        return activity;
    }

    static View child(TestChapterActivity activity, int group, int child) {
        ExpandableListView list = (ExpandableListView) activity.findViewById(R.id.chapterListView);
        // Builds a fresh child view from the adapter with no view to recycle, so the view does not
        // depend on what the list has laid out.
        return list.getExpandableListAdapter().getChildView(group, child, false, null, list);
    }

    /** Taps a section of the list and returns the test screen it starts. */
    static TestActivity startSection(TestChapterActivity chapters, int group, int child) throws Exception {
        return sectionScreen(chapters, group, child).get();
    }

    /** As startSection, with the screen's controller, to turn the screen. */
    static ActivityController<TestActivity> sectionScreen(TestChapterActivity chapters, int group, int child) throws Exception {
        ExpandableListView list = (ExpandableListView) chapters.findViewById(R.id.chapterListView);
        // performItemClick takes a flat list position, so the packed group/child pair is converted
        // first. With group 0 expanded, its child 1 follows the group row and child 0, at flat
        // position 2.
        int position = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child));
        list.performItemClick(child(chapters, group, child), position, 0);
        // The intent is only recorded, so the test screen is built from it and must target
        // TestActivity.
        Intent intent = shadowOf(chapters).getNextStartedActivity();
        assertEquals(TestActivity.class.getName(), intent.getComponent().getClassName());
        // visible() attaches the window so the pager creates its page views, which page() looks up
        // as the pager's children.
        ActivityController<TestActivity> screen = Robolectric.buildActivity(TestActivity.class, intent).setup().visible();
        final TestActivity test = screen.get();
        final ViewPager pager = (ViewPager) test.findViewById(R.id.questionContainer);
        // Waits until the questions are loaded (the adapter is set) or the screen closes.
        waitFor(() -> pager.getAdapter() != null || test.isFinishing());
        // One more idle lets the pager finish creating its pages.
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    /** The option list of the question page on show. */
    static ListView options(TestActivity test) {
        return (ListView) page(test, test.getCurrentIndex()).findViewById(R.id.optionListView);
    }

    /** The pager's page of question n (each page's tag is its position). */
    static View page(TestActivity test, int n) {
        ViewPager pager = (ViewPager) test.findViewById(R.id.questionContainer);
        for (int i = 0; i < pager.getChildCount(); i++) {
            // Integer.valueOf(n).equals copes with null or non-Integer tags. The method returns
            // null when question n is not among the pages the pager currently holds.
            if (Integer.valueOf(n).equals(pager.getChildAt(i).getTag())) {
                return pager.getChildAt(i);
            }
        }
        return null;
    }

    /** Taps option n of the question on show; the screen moves on 3 s later. */
    static void tap(TestActivity test, int n) {
        ListView list = options(test);
        // The option view is built fresh from the adapter, and both the position and the id passed
        // are n.
        list.performItemClick(list.getAdapter().getView(n, null, list), n, n);
    }

    static void next() {
        // Advances the looper clock by the 3 s after which the screen moves to the next question.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    }

    @Test
    public void chapterListShowsUnitsSectionsMasteryAndContinue() throws Exception {
        signIn();
        // another user of this device studied the first section
        StudyHistoryDao.saveStudyHistory("u2", "sx3a", "SX0101");
        TestChapterActivity chapters = openChapters("sx3a", 1, "三年级数学上册");
        assertEquals("三年级数学上册", text(chapters, R.id.head_title));
        ExpandableListView list = (ExpandableListView) chapters.findViewById(R.id.chapterListView);
        // The served catalogue has two units.
        assertEquals(2, list.getExpandableListAdapter().getGroupCount());
        TextView unit = (TextView) list.getExpandableListAdapter().getGroupView(1, true, null, list);
        assertEquals("第二单元 万以内的加法和减法", unit.getText().toString());
        View section = child(chapters, 0, 1);
        assertEquals("2 时间的计算", ((TextView) section.findViewById(R.id.sectionNameText)).getText().toString());
        assertEquals("未掌握", ((TextView) section.findViewById(R.id.sectionPercentText)).getText().toString());
        assertEquals(View.GONE, chapters.findViewById(R.id.bottomViewGroup).getVisibility());

        // opening a section keeps it as the book's study history: the list then offers to go on
        TestActivity test = startSection(chapters, 0, 1);
        // The test screen's header takes the name of the section that was tapped.
        assertEquals("2 时间的计算", text(test, R.id.head_title));
        TestChapterActivity again = openChapters("sx3a", 1, "三年级数学上册");
        // After "u1" has opened section 0/1, the list shows the continue bar.
        assertEquals(View.VISIBLE, again.findViewById(R.id.bottomViewGroup).getVisibility());
        assertEquals("继续做题", text(again, R.id.continueButton));
        again.findViewById(R.id.continueButton).performClick();
        // The continue button's intent carries the section stored as history, here catalog SX0102
        // with chapter id "02".
        QuestionChapter next = (QuestionChapter) shadowOf(again).getNextStartedActivity().getSerializableExtra("chapterSection");
        assertEquals("SX0102", next.getCatalog());
        assertEquals("02", next.getChapterId());

        // a day later the server sends no catalogue: the stored one is still listed
        server.handle("/exam/GetCatalog", request -> BackendServer.Reply.json("{\"code\":\"200\",\"CatalogList\":[]}"));
        // Clearing this per-book key makes the list fetch the catalogue again.
        PreferenceHelper.getInstance().putString("user_exam_chapter_update" + "sx3a", "");
        ExpandableListView stored = (ExpandableListView) openChapters("sx3a", 1, "三年级数学上册").findViewById(R.id.chapterListView);
        // The stored catalogue still gives two units.
        assertEquals(2, stored.getExpandableListAdapter().getGroupCount());
    }

    @Test
    public void chapterListOfflineWithoutStoredCatalogueCloses() throws Exception {
        // No active network and no stored catalogue, so the list finishes with a toast.
        network(-1);
        TestChapterActivity chapters = openChapters("sx3a", 1, "三年级数学上册");
        assertTrue(chapters.isFinishing());
        assertEquals("请连接网络", toast());
    }

    @Test
    public void aTestGradesEachTapShowsTheAnswerAndOpensTheReport() throws Exception {
        TestActivity test = startSection(openChapters("sx3a", 1, "三年级数学上册"), 0, 0);
        assertEquals("选择题型", text(test, R.id.questionTypeNameTextView));
        assertEquals("第 1 题 / 共 3 题", text(test, R.id.questionIndexTextView));
        // The timer shows while a test is being taken; review hides it.
        assertEquals(View.VISIBLE, test.findViewById(R.id.timeTextView).getVisibility());

        // a wrong choice: marked wrong, the right one marked right, the answer shown
        tap(test, 1);
        // Item types after grading: 0 for the wrong pick and 1 for the right answer, as asserted
        // below.
        QuestionItem chosen = (QuestionItem) options(test).getAdapter().getItem(1);
        QuestionItem right = (QuestionItem) options(test).getAdapter().getItem(0);
        assertEquals(0, chosen.getType());
        assertEquals(1, right.getType());
        assertEquals("哎呀，答错啦！ ", text(test, R.id.resultTipTextView));
        assertEquals("【答案】 A", text(test, R.id.resultTextView));
        // an answered question takes no second tap
        tap(test, 0);
        // The chosen item keeps type 0, so the second tap changed nothing.
        assertEquals(0, chosen.getType());

        // true/false: "√" is right for the answer "正确"
        next();
        assertEquals("判断题型", text(test, R.id.questionTypeNameTextView));
        tap(test, 0);
        assertEquals("恭喜，回答正确！ ", text(test, R.id.resultTipTextView));

        // the third has a picture, opened full size on a tap
        next();
        // Page 2 holds the third question, following the 0-based page tags.
        View page = page(test, 2);
        assertTrue(((TextView) page.findViewById(R.id.questionTitleText)).getText().toString().contains("下图"));
        page.findViewById(R.id.questionImage).performClick();
        Intent image = shadowOf(test).getNextStartedActivity();
        // The image URL is built from "img_url".
        assertTrue(image.getStringExtra("url").endsWith("/img/exam/q103.png"));
        tap(test, 1);

        // The header button opens the formula page under "wap_learning_url".
        test.findViewById(R.id.head_right).performClick();
        Intent formulas = shadowOf(test).getNextStartedActivity();
        assertEquals(H5Activity.class.getName(), formulas.getComponent().getClassName());
        assertTrue(formulas.getStringExtra("url").endsWith("/learning/math"));

        // After the last question, next() closes the test and starts the report.
        next();
        assertTrue(test.isFinishing());
        Intent report = shadowOf(test).getNextStartedActivity();
        assertEquals(TestResultActivity.class.getName(), report.getComponent().getClassName());
        // Each next() advanced the looper clock by 3 s; the report must count at least 6 s of use.
        assertTrue(report.getIntExtra("useTime", 0) >= 6);
    }

    @Test
    public void turningTheScreenDuringATestKeepsTheQuestionsAndTheClock() throws Exception {
        // The controller is kept so the screen can be recreated as a rotation would.
        ActivityController<TestActivity> screen = sectionScreen(openChapters("sx3a", 1, "三年级数学上册"), 0, 0);
        tap(screen.get(), 0);
        next();
        // recreate() runs a configuration change; visible() re-attaches the window so the pager's
        // pages exist again.
        TestActivity test = screen.recreate().visible().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("第 2 题 / 共 3 题", text(test, R.id.questionIndexTextView));
        assertEquals(View.VISIBLE, test.findViewById(R.id.timeTextView).getVisibility());
        // One next() of 3 s has passed, so the clock shows 00:03, and one more second of looper
        // time must move it to 00:04.
        assertEquals("00:03", text(test, R.id.timeTextView));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("00:04", text(test, R.id.timeTextView));
        tap(test, 0);
        // The recreated screen still grades answers.
        assertEquals("恭喜，回答正确！ ", text(test, R.id.resultTipTextView));
    }

    @Test
    public void aSectionWithoutQuestionsSaysSoAndCloses() throws Exception {
        QuestionChapter section = new QuestionChapter();
        // This section has no questions on the server, so the screen shows a toast and closes.
        section.setCatalog("SX0909");
        section.setEditionId("1");
        Bundle extras = new Bundle();
        extras.putSerializable("chapterSection", section);
        TestActivity test = start(TestActivity.class, extras);
        waitFor(test::isFinishing);
        assertEquals("暂未开通", toast());
    }

    @Test
    public void theQuestionImageShowsAndATapCloses() throws Exception {
        Bundle extras = new Bundle();
        // The image is served under "img_url".
        extras.putString("url", PreferenceHelper.getInstance().getString("img_url") + "/exam/q103.png");
        TestQuestionImageActivity activity = start(TestQuestionImageActivity.class, extras);
        final ImageView image = (ImageView) activity.findViewById(R.id.questionImage);
        // Waits until the image has loaded as a BitmapDrawable.
        waitFor(() -> image.getDrawable() instanceof BitmapDrawable);
        activity.findViewById(R.id.topView).performClick();
        assertTrue(activity.isFinishing());

        extras.putString("url", "");
        // An empty URL makes the screen finish during setup.
        assertTrue(start(TestQuestionImageActivity.class, extras).isFinishing());
    }

    @Test
    public void theReportCountsStoresAndUploadsOverWifiOnly() throws Exception {
        signIn();
        TestActivity test = startSection(openChapters("sx3a", 1, "三年级数学上册"), 0, 0);
        // Picks 0, 1 and 1 give two right answers and one wrong.
        tap(test, 0);
        next();
        tap(test, 1);
        next();
        tap(test, 1);
        next();
        Intent intent = shadowOf(test).getNextStartedActivity();

        // off Wi-Fi the answers are only stored
        TestResultActivity report = Robolectric.buildActivity(TestResultActivity.class, intent).setup().get();
        assertEquals("2 题", text(report, R.id.rightTextView));
        assertEquals("1 题", text(report, R.id.errorTextView));
        // 2 right of 3 is 66.666…%, shown with two decimals as 66.67.
        assertEquals("66.67 %", text(report, R.id.rateTextView));
        List<QuestionUserHistory> unsynced = QuestionHistoryDao.listUnsynced();
        // Without Wi-Fi, all three answers are kept unsynced.
        assertEquals(3, unsynced.size());
        // History is recorded for "u1" against the book and the first section, SX0101.
        assertTrue(QuestionHistoryDao.hasHistory("u1", "sx3a", "SX0101"));

        network(ConnectivityManager.TYPE_WIFI);
        // A second report built from the same intent, now on Wi-Fi, uploads the answers;
        // listUnsynced returns null once none are left.
        Robolectric.buildActivity(TestResultActivity.class, intent).setup();
        waitFor(() -> QuestionHistoryDao.listUnsynced() == null);
        // the list fetches its catalogue once a day: the next day it shows the mastery
        PreferenceHelper.getInstance().putString("user_exam_chapter_update" + "sx3a", "");
        // The refetched list shows the mastery as 66%, the 66.67 rate without its decimals.
        View section = child(openChapters("sx3a", 1, "三年级数学上册"), 0, 0);
        assertEquals("66%", ((TextView) section.findViewById(R.id.sectionPercentText)).getText().toString());

        // review keeps the answers and shows no timer; redo fetches the section again
        report.findViewById(R.id.questionAnalysisButton).performClick();
        // The review intent carries all three answered questions.
        Intent review = shadowOf(report).getNextStartedActivity();
        ArrayList<?> questions = (ArrayList<?>) review.getSerializableExtra("questions");
        assertEquals(3, questions.size());
        TestActivity reviewing = Robolectric.buildActivity(TestActivity.class, review).setup().get();
        assertEquals(View.GONE, reviewing.findViewById(R.id.timeTextView).getVisibility());
        report.findViewById(R.id.questionRedoButton).performClick();
        // Redo passes no questions, so the test screen fetches the section again.
        assertNull(shadowOf(report).getNextStartedActivity().getSerializableExtra("questions"));

        // with the book stored as the edition list stores it, an upload names its edition and subject
        Book book = new Book();
        book.setBookId("sx3a");
        book.setEditionId(1);
        book.setSubjectId(2);
        // The book is stored with edition 1 and subject 2, the values the upload is expected to
        // carry.
        BookDatabase.insertBook(book);
        List<String> uploads = new ArrayList<>();
        // Records the "result" parameter of each upload and replies with success.
        server.handle("/ExamScore/add", request -> {
            uploads.add(request.params.get("result"));
            return BackendServer.Reply.json("{\"code\":\"200\"}");
        });
        // A third report built from the same intent, on Wi-Fi, triggers the upload checked below.
        Robolectric.buildActivity(TestResultActivity.class, intent).setup();
        waitFor(() -> !uploads.isEmpty());
        // "result" is a JSON array of answer objects; only the first is checked.
        JSONObject answer = new JSONArray(uploads.get(0)).getJSONObject(0);
        // The edition is sent as the string "1" and the subject as the number 2.
        assertEquals("1", answer.getString("editionID"));
        assertEquals(2, answer.getInt("subjectID"));
    }
}
