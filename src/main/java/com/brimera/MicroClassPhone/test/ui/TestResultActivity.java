/*
 * Shows the report for a finished practice test and records its answers. initArgs reads the
 * elapsed time, the chapter and the answered questions. initView then runs saveAnswers, which
 * tallies right and wrong results and stores each answer locally, so initArgs has to run first.
 * initPresenter shows the time, counts and rate, fills the list and starts uploadAnswers, which
 * sends every unsynced history row. The buttons reopen TestActivity to redo the chapter or review
 * every answer, and openQuestion reopens it for a single answer.
 */
package com.brimera.MicroClassPhone.test.ui;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.brimera.MicroClassPhone.R;
import com.brimera.MicroClassPhone.data.store.Book;
import com.brimera.MicroClassPhone.data.store.BookDatabase;
import com.brimera.MicroClassPhone.question.QuestionChapter;
import com.brimera.MicroClassPhone.question.QuestionHistoryDao;
import com.brimera.MicroClassPhone.question.QuestionUserHistory;
import com.brimera.MicroClassPhone.main.MyApplication;
import com.brimera.MicroClassPhone.test.adapter.ResultOptionAdapter;
import com.brimera.MicroClassPhone.test.api.ExamScoreRequest;
import com.base.BaseActivity;
import com.base.PreferenceHelper;
import com.net.http.HttpClient;
import com.net.http.RequestConfig;
import com.net.http.HttpCallback;
import com.util.NetworkUtils;
import com.util.StringUtils;
import com.util.TimeUtil;
import com.util.log.Logger;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import okhttp3.Call;

import org.json.JSONObject;

public class TestResultActivity extends BaseActivity {

    private Button analysisButton;

    private Button redoButton;

    private ImageView leftIcon;

    private ImageView rightIcon;

    private TextView titleView;

    private TextView rightView;

    private TextView usedTimeView;

    private TextView errorView;

    private TextView rateView;

    private ListView questionListView;

    private MediaPlayer mediaPlayer;

    /**
     * Elapsed test time from the caller, shown through TimeUtil.formatTime.
     */
    private int useTime = 0;

    /**
     * Tallied by saveAnswers: a result of 1 counts as right and 0 as wrong; any other value counts
     * as neither.
     */
    private int rightCount = 0;

    private int errorCount = 0;

    private QuestionChapter chapterSection;

    private ArrayList<QuestionUserHistory> questions;

    @Override
    protected void initWindow() {
        setContentView(R.layout.exam_test_result_activity);
    }

    @Override
    protected void initView() {
        saveAnswers();
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // The counts are not saved; saveAnswers rebuilds them from questions when the screen is
        // recreated.
        savedInstanceState.putInt("useTime", useTime);
        savedInstanceState.putSerializable("chapterSection", chapterSection);
        savedInstanceState.putSerializable("questions", questions);
    }

    @Override
    protected void initArgs(Bundle savedInstanceState) {
        boolean isSavedInstance = savedInstanceState != null;
        if (isSavedInstance) {
            useTime = savedInstanceState.getInt("useTime", 0);
            chapterSection = (QuestionChapter) savedInstanceState.getSerializable("chapterSection");
            questions = (ArrayList<QuestionUserHistory>) savedInstanceState.getSerializable("questions");
        } else {
            Bundle bundle = getIntent().getExtras();
            if (bundle != null) {
                useTime = bundle.getInt("useTime", 0);
                chapterSection = (QuestionChapter) bundle.getSerializable("chapterSection");
                questions = (ArrayList<QuestionUserHistory>) bundle.getSerializable("questions");
            }
        }
    }

    @Override
    protected void initPresenter() {
        if (chapterSection != null) {
            titleView.setText("练习报告");
        }
        rightIcon.setVisibility(View.GONE);
        usedTimeView.setText(TimeUtil.formatTime(useTime));
        rightView.setText(String.valueOf(rightCount) + " 题");
        errorView.setText(String.valueOf(errorCount) + " 题");
        if (questions != null) {
            NumberFormat numberFormat = NumberFormat.getInstance();
            numberFormat.setMaximumFractionDigits(2);
            // The rate is right answers over all entries, null entries included, as a percent with
            // at most two decimals: 7 right of 9 gives 77.78 %.
            String rate = numberFormat.format((float) rightCount / (float) questions.size() * 100);
            rateView.setText(rate + " %");
        }
        loadQuestionList();
        uploadAnswers();
    }

    /**
     * 上传做题记录
     */
    private void uploadAnswers() {
        // Uploading needs the app initialized, a non-empty username and a Wi-Fi connection;
        // otherwise nothing is sent.
        if (!MyApplication.initialized) {
            return;
        }
        String userCode = PreferenceHelper.getInstance().getString("username");
        if (!StringUtils.isNotEmpty(userCode) || !NetworkUtils.isWifiConnected(activity)) {
            return;
        }
        // Sends every unsynced row, not just this test's answers. Each row found in the book
        // database gets that book's edition id as userId and its subject id as position.
        List<QuestionUserHistory> histories = QuestionHistoryDao.listUnsynced();
        if (histories != null && histories.size() > 0) {
            for (QuestionUserHistory item : histories) {
                if (item != null) {
                    Book book = BookDatabase.findBook(item.getBookId());
                    if (book != null){
                        item.setUserId(String.valueOf(book.getEditionId()));
                        item.setPosition(book.getSubjectId());
                    }
                }
            }
            RequestConfig info = MyApplication.getAppInfo(String.valueOf(new Random().nextLong()));
            final ExamScoreRequest request = new ExamScoreRequest(info, histories);
            HttpClient.post(request.buildUrl(), request.buildParams(), tag, new HttpCallback() {
                @Override
                public void onSuccess(String body) {
                    JSONObject json = request.toJson(body);
                    if (json == null) {
                        return;
                    }
                    String code = json.optString("code");
                    // Only a "200" code marks the sent rows synced. Other codes, unreadable bodies
                    // and failures leave them unmarked.
                    if ("200".equals(code)) {
                        QuestionHistoryDao.markAllSynced(histories);
                        Logger.debug(tag, "已更新做题数据");
                    }
                }

                @Override
                public void onFailure(Call call, Exception e) {

                }
            });
        }
    }

    /**
     * 保存做题记录
     */
    private void saveAnswers() {
        if (questions == null) {
            return;
        }
        String uid = PreferenceHelper.getInstance().getString("uid");
        for (QuestionUserHistory item : questions) {
            if (item == null) continue;
            // Counting runs for every non-null entry, even when storing is skipped.
            if (item.getResult() == 0) {
                errorCount++;
            }
            if (item.getResult() == 1) {
                rightCount++;
            }
            // Answers are stored under the current uid only when the app is initialized and a uid
            // exists; chapterSection must be non-null here for its book id.
            if (MyApplication.initialized && StringUtils.isNotEmpty(uid)) {
                Logger.debug(tag, "插入做题记录:" + item.getQuestionId());
                QuestionHistoryDao.saveHistory(uid, chapterSection.getBookId(), item.getQuestionId(), item.getCatalog(), item.getResult());
            }
        }
    }

    @Override
    protected void initListener() {
        leftIcon = (ImageView) findViewById(R.id.head_left);
        rightIcon = (ImageView) findViewById(R.id.head_right);
        titleView = (TextView) findViewById(R.id.head_title);
        analysisButton = (Button) findViewById(R.id.questionAnalysisButton);
        redoButton = (Button) findViewById(R.id.questionRedoButton);
        usedTimeView = (TextView) findViewById(R.id.usedTimeTextView);
        rightView = (TextView) findViewById(R.id.rightTextView);
        errorView = (TextView) findViewById(R.id.errorTextView);
        rateView = (TextView) findViewById(R.id.rateTextView);
        questionListView = (ListView) findViewById(R.id.questionListView);
        questionListView.setVerticalScrollBarEnabled(false);
    }

    private void loadQuestionList() {
        if (questions != null) {
            questionListView.setAdapter(new ResultOptionAdapter(this, questions));
        }
    }

    /**
     * Opens one answer for review: TestActivity gets a one-element list plus that answer's
     * position in the full list. index must be non-negative and questions non-null.
     */
    public void openQuestion(int index) {
        if (index < questions.size()) {
            QuestionUserHistory question = questions.get(index);
            if (question != null) {
                Intent intent = new Intent(activity, TestActivity.class);
                Bundle bundle = new Bundle();
                bundle.putSerializable("chapterSection", chapterSection);
                ArrayList<QuestionUserHistory> singles = new ArrayList<QuestionUserHistory>();
                singles.add(question);
                bundle.putSerializable("questions", singles);
                bundle.putInt("index", index);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        }
    }

    @Override
    protected void initData() {
        leftIcon.setOnClickListener(this);
        rightIcon.setOnClickListener(this);
        analysisButton.setOnClickListener(this);
        redoButton.setOnClickListener(this);
    }

    public void clearData() {
        this.chapterSection = null;
        this.questions = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        clearData();
    }

    @Override
    public void onBackPressed() {
        // Sets the transition and finishes directly, without the base back handling.
        this.activity.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
        finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.head_left:
                onBackPressed();
                break;
            case R.id.questionRedoButton:
                // The report closes first, and a fresh test of the same chapter then starts with
                // no questions passed.
                onBackPressed();
                startRedo();
                break;
            case R.id.questionAnalysisButton:
                startAnalysis();
                break;
        }
    }

    private void startRedo() {
        // Offline, redo does nothing and shows no message.
        if (NetworkUtils.isNetworkAvailable(activity)) {
            Intent intent = new Intent(activity, TestActivity.class);
            Bundle bundle = new Bundle();
            bundle.putSerializable("chapterSection", chapterSection);
            intent.putExtras(bundle);
            startActivity(intent);
        }
    }

    /**
     * Review passes the full answered list and needs no network.
     */
    private void startAnalysis() {
        Intent intent = new Intent(activity, TestActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("chapterSection", chapterSection);
        bundle.putSerializable("questions", questions);
        intent.putExtras(bundle);
        startActivity(intent);
    }

}
