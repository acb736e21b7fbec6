/*
 * Shows a book's exercise chapters as an expandable list grouped by chapter, and opens
 * TestActivity for the section the user picks. The Book comes from the launching Intent or from
 * saved state. initPresenter then picks the catalog source: a download when online and the
 * per-book update flag is due, otherwise the local QuestionChapterDao rows. A downloaded catalog
 * is written to the database and then read back through loadChaptersFromDb, so loadChapters builds
 * chapterGroups from stored rows only, and refreshChapterList hands that same list to the adapter.
 * A matching study history turns on a continue button for the last section.
 */
package com.brimera.MicroClassPhone.test.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.brimera.MicroClassPhone.R;
import com.brimera.MicroClassPhone.data.store.Book;
import com.brimera.MicroClassPhone.question.QuestionBook;
import com.brimera.MicroClassPhone.question.QuestionChapter;
import com.brimera.MicroClassPhone.question.QuestionChapterDao;
import com.brimera.MicroClassPhone.question.QuestionChapterSummary;
import com.brimera.MicroClassPhone.question.QuestionHistoryDao;
import com.brimera.MicroClassPhone.database.StudyHistoryDao;
import com.brimera.MicroClassPhone.main.MyApplication;
import com.brimera.MicroClassPhone.test.adapter.ExamChapterAdapter;
import com.brimera.MicroClassPhone.test.api.CatalogRequest;
import com.base.BaseActivity;
import com.base.PreferenceHelper;
import com.net.http.HttpClient;
import com.net.http.RequestConfig;
import com.net.http.HttpCallback;
import com.util.NetworkUtils;
import com.util.StringUtils;
import com.util.prefs.AppPrefs;
import com.view.ToastUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import okhttp3.Call;

public class TestChapterActivity extends BaseActivity {

    private ImageView leftIcon;

    private ImageView rightIcon;

    private TextView titleView;

    /**
     * Book whose chapters are listed. It is read from the Intent or saved state in initArgs and
     * set to null in releaseData.
     */
    private Book book;

    private ViewGroup bottomViewGroup;

    private Button continueButton;

    private ExpandableListView chapterListView;

    /**
     * Section the continue button resumes. It is non-null only when the saved study history
     * matched a stored chapter.
     */
    private QuestionChapter currentSection;

    private ExamChapterAdapter chapterAdapter;

    /**
     * Groups built by loadChapters. The adapter is created on this same list, so later appends
     * appear after notifyDataSetChanged.
     */
    private List<QuestionBook> chapterGroups;

    @Override
    protected void initWindow() {
        setContentView(R.layout.exam_chapter_list_activity);
    }

    @Override
    protected void initView() {
        chapterGroups = new ArrayList<QuestionBook>();
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Only the book is kept here; the chapter list and resume state are rebuilt from the
        // database when initPresenter runs again.
        savedInstanceState.putSerializable("book", book);
    }

    @Override
    protected void initArgs(Bundle savedInstanceState) {
        boolean isSavedInstance = savedInstanceState != null;
        if (isSavedInstance) {
            book = (Book) savedInstanceState.getSerializable("book");
        } else {
            Bundle bundle = getIntent().getExtras();
            if (bundle != null) {
                book = (Book) bundle.getSerializable("book");
            }
        }
    }

    @Override
    protected void initPresenter() {
        // Without a book there is nothing to list, so the screen closes. The view fields used
        // below must already be bound by initListener.
        if (book == null) {
            onBackPressed();
            return;
        }
        titleView.setText(book.getBookName());
        rightIcon.setVisibility(View.GONE);
        bottomViewGroup.setVisibility(View.GONE);
        String userHistory = StudyHistoryDao.getStudyHistory(book.getBookId());
        if (StringUtils.isNotEmpty(userHistory)) {
            currentSection = QuestionChapterDao.findChapter(book.getBookId(), userHistory, String.valueOf(book.getEditionId()));
            // The history needs at least six characters so that positions 4–5 can give a chapter
            // id. For example, "xxxx07" gives "07", which replaces the found section's own id
            // before the continue button is shown.
            if (currentSection != null && userHistory.length() > 5) {
                String chapterId = userHistory.substring(4, 6);
                currentSection.setChapterId(chapterId);
                bottomViewGroup.setVisibility(View.VISIBLE);
                continueButton.setText("继续做题");
            }
        }
        // Online, a download happens only when AppPrefs.needUpdate reports this book's flag as
        // due; otherwise the stored catalog is shown. Offline, an empty stored catalog leaves
        // nothing to practise, so a toast asks for a network and the screen closes.
        if (NetworkUtils.isNetworkAvailable(activity)) {
            if (AppPrefs.needUpdate(1, "user_exam_chapter_update" + book.getBookId())) {
                downloadChapters();
            } else {
                loadChaptersFromDb();
                refreshChapterList();
            }
        } else {
            loadChaptersFromDb();
            refreshChapterList();
            if (chapterGroups == null || chapterGroups.size() < 1) {
                ToastUtil.show(activity, R.drawable.tips_warning, "请连接网络", 2000);
                onBackPressed();
            }
        }
    }

    /**
     * Turns flat catalog rows into groups. Characters 2–3 of each row's section name give the
     * group key and characters 4–5 give the chapter id, so "xx0305" joins group "03" as chapter
     * "05". A new group opens whenever the key differs from the previous row's key, so the rows
     * must arrive sorted by group; a key that returns after another group starts a second group.
     * Names of five characters or fewer are skipped, and groups are appended to chapterGroups
     * without clearing it.
     */
    private void loadChapters(List<QuestionChapterSummary> chapters) {
        if (chapters == null) return;
        String lastBeforeChapter = "";
        QuestionBook newGroup = null;
        String cid = "";
        String lastCatalog;
        String currentOpenCatalog = "";
        List<QuestionChapter> chapterList = null;
        int len = chapters.size();
        int i;
        QuestionChapter chapter = null;
        QuestionChapterSummary item;
        String uid = PreferenceHelper.getInstance().getString("uid");
        for (i = 0; i < len; i++) {
            item = chapters.get(i);
            if (item == null) continue;
            lastCatalog = item.getSectionName();
            if (lastCatalog.length() > 5) {
                cid = lastCatalog.substring(2, 4);
                lastBeforeChapter = lastCatalog.substring(4, 6);
                if (!currentOpenCatalog.equals(cid)) {
                    newGroup = new QuestionBook();
                    chapterList = new ArrayList<QuestionChapter>();
                    // The group's editionId, bookName and coverUrl fields carry the first row's
                    // chapter name, the group key and the full catalog string.
                    newGroup.setEditionId(item.getChapterName());
                    newGroup.setBookName(cid);
                    chapter = new QuestionChapter();
                    chapter.setSectionName(item.getCatalog());
                    chapter.setChapterId(lastBeforeChapter);
                    chapter.setCatalog(lastCatalog);
                    chapter.setChapterName(item.getChapterName());
                    chapter.setBookId(book.getBookId());
                    chapter.setEditionId(String.valueOf(book.getEditionId()));
                    // A section counts as finished when the current uid has any saved answer for
                    // this catalog.
                    chapter.setFinished(QuestionHistoryDao.hasHistory(uid, book.getBookId(), lastCatalog));
                    chapter.setPercent(item.getPercent());
                    chapterList.add(chapter);
                    newGroup.setCoverUrl(lastCatalog);
                    newGroup.setChapters(chapterList);
                    chapterGroups.add(newGroup);
                    currentOpenCatalog = cid;
                } else {
                    if (newGroup != null && newGroup.getChapters() != null) {
                        chapter = new QuestionChapter();
                        chapter.setSectionName(item.getCatalog());
                        chapter.setChapterId(lastBeforeChapter);
                        chapter.setCatalog(lastCatalog);
                        chapter.setChapterName(item.getChapterName());
                        chapter.setBookId(book.getBookId());
                        chapter.setEditionId(String.valueOf(book.getEditionId()));
                        chapter.setFinished(QuestionHistoryDao.hasHistory(uid, book.getBookId(), lastCatalog));
                        chapter.setPercent(item.getPercent());
                        newGroup.getChapters().add(chapter);
                    }
                }
            }
        }
    }

    private void loadChaptersFromDb() {
        List<QuestionChapterSummary> chapters = QuestionChapterDao.listByBook(book.getBookId());
        if (chapters != null) {
            loadChapters(chapters);
        }
    }

    /**
     * TestActivity receives only the section. Without a network a toast is shown instead.
     */
    private void startTest(QuestionChapter section) {
        if (NetworkUtils.isNetworkAvailable(activity)) {
            Intent intent = new Intent(activity, TestActivity.class);
            Bundle bundle = new Bundle();
            bundle.putSerializable("chapterSection", section);
            intent.putExtras(bundle);
            startActivity(intent);
        } else {
            ToastUtil.show(activity, R.drawable.tips_warning, "请连接网络", 3000);
        }
    }

    @Override
    protected void initListener() {
        leftIcon = (ImageView) findViewById(R.id.head_left);
        rightIcon = (ImageView) findViewById(R.id.head_right);
        titleView = (TextView) findViewById(R.id.head_title);
        chapterListView = (ExpandableListView) findViewById(R.id.chapterListView);
        continueButton = (Button) findViewById(R.id.continueButton);
        bottomViewGroup = (ViewGroup) findViewById(R.id.bottomViewGroup);
    }

    @Override
    protected void initData() {
        leftIcon.setOnClickListener(this);
        rightIcon.setOnClickListener(this);
        continueButton.setOnClickListener(this);
        chapterListView.setOnChildClickListener(childClickListener);
    }

    /**
     * Maps a tapped child to its section through chapterGroups, whose positions must match the
     * adapter's. Returning false leaves the click unconsumed.
     */
    private ExpandableListView.OnChildClickListener childClickListener = new ExpandableListView.OnChildClickListener() {
        @Override
        public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
            QuestionBook group = chapterGroups.get(groupPosition);
            if (group != null) {
                List<QuestionChapter> chapterList = group.getChapters();
                if (chapterList != null && chapterList.size() > 0) {
                    QuestionChapter chapter = chapterList.get(childPosition);
                    if (chapter != null) {
                        startTest(chapter);
                    }
                }
            }
            return false;
        }
    };

    private void saveLastOpenBook() {
        if (book != null) {
            PreferenceHelper.getInstance().putString("lastOpenBook", book.getBookId());
        }
    }

    /**
     * The last-open book id is written before book is set to null; in the reverse order the write
     * would be skipped.
     */
    public void releaseData() {
        saveLastOpenBook();
        if (chapterGroups != null) {
            chapterGroups.clear();
        }
        chapterGroups = null;
        this.book = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        releaseData();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.head_left:
                onBackPressed();
                break;
            case R.id.continueButton:
                if (currentSection != null) {
                    startTest(currentSection);
                }
                break;
        }
    }

    private void refreshChapterList() {
        if (chapterGroups == null || chapterGroups.size() < 1) {
            return;
        }
        // An empty list leaves any earlier adapter untouched. The first non-empty call creates the
        // adapter and expands every group; later calls only notify it.
        if (chapterAdapter == null) {
            chapterAdapter = new ExamChapterAdapter(activity, chapterGroups);
            chapterListView.setAdapter(chapterAdapter);
            // 展开所有分组
            int groupCount = chapterAdapter.getGroupCount();
            for (int i = 0; i < groupCount; i++) {
                chapterListView.expandGroup(i);
            }
        } else {
            chapterAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Fetches this book's catalog for the stored username, with the request tied to tag.
     */
    private void downloadChapters() {
        showLoading("正在获取课本目录...");
        RequestConfig info = MyApplication.getAppInfo(String.valueOf(new Random().nextLong()));
        String username = PreferenceHelper.getInstance().getString("username");
        final CatalogRequest request = new CatalogRequest(info, username, book.getBookId());
        HttpClient.execute(request.fetch(), tag, new HttpCallback() {
            @Override
            public void onFailure(Call call, Exception e) {
                // A cancelled call returns before touching the loader or the list. Any other
                // failure falls back to the stored catalog.
                if (call.isCanceled()) {
                    return;
                }
                hideLoading();
                loadChaptersFromDb();
                refreshChapterList();
            }

            @Override
            public void onSuccess(String body) {
                List<QuestionChapterSummary> chapters = request.parseCatalogs(body);
                hideLoading();
                // Only a non-empty catalog sets the flag and replaces this book's stored rows. Old
                // rows are deleted before the new ones are saved. Either way the stored catalog is
                // shown.
                if (chapters != null && chapters.size() > 0) {
                    AppPrefs.markUpdated("user_exam_chapter_update" + book.getBookId());
                    QuestionChapterDao.deleteByBookId(book.getBookId());
                    for (QuestionChapterSummary section : chapters) {
                        QuestionChapterDao.save(section);
                    }
                }
                loadChaptersFromDb();
                refreshChapterList();
            }
        });
    }

}
