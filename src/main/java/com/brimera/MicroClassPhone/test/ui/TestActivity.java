/*
 * Runs a paged quiz in which questions come either from the intent extras or from the exam list
 * endpoint, and a ViewPager shows them while labels track the position and question type.
 * showResult shows the right or wrong panel and posts a message that calls nextQuestion three
 * seconds later through a weakly held handler. Once every question has result 0 or 1, nextQuestion
 * opens the result screen with the elapsed seconds and closes this one. A second handler posts a
 * tick every second, but it counts only while timerRunning is true. initPresenter and initData use
 * the views that initListener looks up, so the base activity must call initListener before them.
 */
package com.brimera.MicroClassPhone.test.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.brimera.MicroClassPhone.R;
import com.brimera.MicroClassPhone.database.StudyHistoryDao;
import com.brimera.MicroClassPhone.question.QuestionChapter;
import com.brimera.MicroClassPhone.question.QuestionUserHistory;
import com.brimera.MicroClassPhone.main.ApiPaths;
import com.brimera.MicroClassPhone.main.MyApplication;
import com.brimera.MicroClassPhone.test.adapter.QuestionPagerAdapter;
import com.brimera.MicroClassPhone.test.api.ExamListRequest;
import com.brimera.MicroClassPhone.tool.html5.H5Activity;
import com.base.BaseActivity;
import com.base.PreferenceHelper;
import com.net.http.HttpClient;
import com.net.http.RequestConfig;
import com.net.http.HttpCallback;
import com.util.NetworkUtils;
import com.util.TimeUtil;
import com.view.ToastUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import okhttp3.Call;

/**
 * Question pager with two modes. When questions arrive with the intent, the timer is hidden. When
 * questions are null, they are fetched and a timer runs while answering, also after a restore.
 */
public class TestActivity extends BaseActivity {
    /**
     * Its catalog and editionId choose which questions are fetched, and its sectionName becomes
     * the title. Without it no fetch starts and the pager is not built.
     */
    private QuestionChapter chapterSection;
    /**
     * Shared by the pager adapter, the answered count and the result screen. It is null until
     * loaded or passed in, and release clears it and sets it back to null.
     */
    private ArrayList<QuestionUserHistory> questions;
    private QuestionUserHistory currentQuestion;
    private final Handler messageHandler = new ActivityHandler(this);
    /**
     * onPageSelected and nextQuestion keep this in step with the pager. After the last question,
     * nextQuestion can push it to questions.size().
     */
    public int currentIndex = 0;
    /**
     * The what code of the delayed message that showResult posts; ActivityHandler turns it into
     * nextQuestion.
     */
    public static final int MSG_NEXT_QUESTION = 400;

    // 计时
    private boolean timerRunning;
    /**
     * The tick keeps posting itself while timerRunning is false, so clearing the flag only pauses
     * counting. Only release removes the tick's callbacks.
     */
    private Handler timerHandler;
    /**
     * Counted only while timerRunning is true. It is saved across restores and sent as useTime to
     * the result screen.
     */
    private int elapsedSeconds = 0;
    /**
     * True only for a test whose questions are fetched here. Intent extras never set it, so
     * passed-in questions run without the timer.
     */
    private boolean timedMode;

    private ImageView leftButton;
    private ImageView rightButton;
    private TextView titleView;
    private TextView resultTipView, resultTextView;
    private View resultContainer;
    private ViewPager questionPager;
    private TextView timeView;
    private TextView questionIndexView;
    private TextView questionTypeView;
    private QuestionPagerAdapter pagerAdapter;

    @Override
    protected void initWindow() {
        setContentView(R.layout.exam_test_activity);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // elapsedSeconds and the timed mode are saved, so a restored timed test keeps counting.
        outState.putInt("index", currentIndex);
        outState.putInt("elapsedSeconds", elapsedSeconds);
        outState.putBoolean("timedMode", timedMode);
        outState.putSerializable("chapterSection", chapterSection);
        // Saving a copy keeps the bundle's list separate from questions, which release later
        // clears in place.
        outState.putSerializable("questions", questions == null ? null : new ArrayList<QuestionUserHistory>(questions));
    }

    @Override
    protected void initArgs(Bundle savedInstanceState) {
        // A saved state wins over the intent. After a fetched test is restored, questions is
        // non-null and timedMode is true, so initPresenter resumes the timer instead of fetching
        // again.
        if (savedInstanceState != null) {
            currentIndex = savedInstanceState.getInt("index", 0);
            elapsedSeconds = savedInstanceState.getInt("elapsedSeconds", 0);
            timedMode = savedInstanceState.getBoolean("timedMode", false);
            chapterSection = (QuestionChapter) savedInstanceState.getSerializable("chapterSection");
            questions = (ArrayList<QuestionUserHistory>) savedInstanceState.getSerializable("questions");
        } else {
            final Bundle extras = getIntent().getExtras();
            if (extras != null) {
                currentIndex = extras.getInt("index", 0);
                chapterSection = (QuestionChapter) extras.getSerializable("chapterSection");
                questions = (ArrayList<QuestionUserHistory>) extras.getSerializable("questions");
            }
        }
    }

    @Override
    protected void initView() {
        // Counting starts paused. The fetch callback or a timed restore turns it on.
        timerRunning = false;
        // Whenever initView runs with a chapter, the chapter's catalog is recorded under the
        // stored uid, whether the questions are fetched or passed in.
        if (chapterSection != null) {
            // 保存答题记录
            StudyHistoryDao.saveStudyHistory(PreferenceHelper.getInstance().getString("uid"), chapterSection.getBookId(),
                    chapterSection.getCatalog());
        }
    }

    /**
     * Each call creates a new Handler and a tick that posts itself again, and stores that handler
     * in timerHandler. The tick runs every second until release removes its callbacks, adding one
     * to elapsedSeconds only while timerRunning is true.
     */
    private void startTimer() {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                if (timerRunning) {
                    elapsedSeconds++;
                    timeView.setText(TimeUtil.formatTime(elapsedSeconds));
                }
                // The tick posts itself again whether counting is on or not, so the loop keeps
                // going through pauses.
                timerHandler.postDelayed(this, 1000);
            }
        };
        timerHandler = new Handler();
        timerHandler.postDelayed(r, 1000);
    }

    @Override
    protected void initPresenter() {
        rightButton.setVisibility(View.VISIBLE);
        rightButton.setImageResource(R.drawable.exam_gongshi);

        // A null list means a fresh fetched test. The loop starts now, but it counts only after
        // the fetch callback sets timerRunning, so the seconds spent loading are left out.
        if (questions == null) {// 获取试题列表
            timedMode = true;
            startTimer();
            timeView.setVisibility(View.VISIBLE);
            timeView.setText("00:00");
            loadQuestionsFromServer();
        } else {
            // Passed-in questions keep the clock hidden. A restored timed test shows its saved
            // elapsedSeconds and resumes counting at once.
            timeView.setVisibility(timedMode ? View.VISIBLE : View.GONE);
            if (timedMode) {
                timeView.setText(TimeUtil.formatTime(elapsedSeconds));
                timerRunning = true;
                startTimer();
            }
            setupPager();
            showQuestion();
        }
    }

    @Override
    protected void initListener() {
        // Only looks views up. initData attaches the click and page listeners, and it needs these
        // references.
        leftButton = (ImageView) findViewById(R.id.head_left);
        rightButton = (ImageView) findViewById(R.id.head_right);
        titleView = (TextView) findViewById(R.id.head_title);
        questionPager = (ViewPager) findViewById(R.id.questionContainer);
        timeView = (TextView) findViewById(R.id.timeTextView);
        questionTypeView = (TextView) findViewById(R.id.questionTypeNameTextView);
        questionIndexView = (TextView) findViewById(R.id.questionIndexTextView);
        // 解析答案
        resultTextView = (TextView) findViewById(R.id.resultTextView);
        resultTipView = (TextView) findViewById(R.id.resultTipTextView);
        resultContainer = findViewById(R.id.resultView);
    }

    @Override
    protected void initData() {
        leftButton.setOnClickListener(this);
        rightButton.setOnClickListener(this);
        questionPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                // currentIndex must be updated before showQuestion reads it. The adapter is
                // refreshed after the index changes.
                currentIndex = position;
                showQuestion();
                pagerAdapter.notifyDataSetChanged();
                // 防止页面滑动时显示正确答案
                resultContainer.setVisibility(View.GONE);
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }
        });
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /** 显示习题 */
    private void showQuestion() {
        if (questions == null || currentIndex < 0) {
            return;
        }
        // An index past the end omits the total. With 5 questions and index 5, the label reads "第
        // 6 题", and the type label keeps its previous text.
        if (currentIndex < questions.size()) {
            questionIndexView.setText("第 " + (currentIndex + 1) + " 题" + " / " + "共 " + questions.size() + " 题");
        } else {
            questionIndexView.setText("第 " + (currentIndex + 1) + " 题");
        }
        if (currentIndex < questions.size()) {
            currentQuestion = questions.get(currentIndex);
            if (currentQuestion != null) {
                // Status holds the type from the exam list: 1 is choice and 2 is true/false. A
                // missing type gives 0, which is labelled fill-in.
                if (currentQuestion.getStatus() == 0) {
                    questionTypeView.setText("填空题型");
                } else if (currentQuestion.getStatus() == 1) {
                    questionTypeView.setText("选择题型");
                } else if (currentQuestion.getStatus() == 2) {
                    questionTypeView.setText("判断题型");
                } else {
                    questionTypeView.setText("其它题型");
                }
            }
        }
    }

    /** 生成习题列表 */
    private void setupPager() {
        // Needs both a non-empty list and a chapter. Without the chapter the list stays loaded but
        // no pages appear.
        if (questions == null || questions.size() <= 0) {
            return;
        }
        if (chapterSection == null) {
            return;
        }
        titleView.setText(chapterSection.getSectionName());
        pagerAdapter = new QuestionPagerAdapter(this, questions);
        questionPager.setAdapter(pagerAdapter);
        // Moves to the saved or passed index, so a restored test reopens on the same question.
        questionPager.setCurrentItem(currentIndex);
    }

    /** 显示答题结果 */
    public void showResult() {
        // Result 1 shows the right banner, 0 shows the wrong banner with the correct answer from
        // note, and anything else, such as 2, hides the panel.
        if (questions == null) {
            return;
        }
        // 显示对错状态
        currentQuestion = questions.get(currentIndex);

        if (currentQuestion == null) {
            return;
        }
        if (currentQuestion.getResult() == 1) {// 答对
            resultContainer.setVisibility(View.VISIBLE);
            resultContainer.setBackgroundResource(R.drawable.exam_right_tip);
            resultTextView.setVisibility(View.INVISIBLE);
            resultTipView.setText("恭喜，回答正确！ ");
        } else if (currentQuestion.getResult() == 0) {// 答错
            resultContainer.setVisibility(View.VISIBLE);
            resultContainer.setBackgroundResource(R.drawable.exam_wrong_tip);
            resultTextView.setVisibility(View.VISIBLE);
            resultTextView.setText("【答案】 " + currentQuestion.getNote());
            resultTipView.setText("哎呀，答错啦！ ");
        } else {// 没做
            resultContainer.setVisibility(View.GONE);
        }

        // 3 × 1000 ms is three seconds. The message is posted after the null checks whatever the
        // result was, and each call queues its own message, so two calls advance two questions.
        messageHandler.sendEmptyMessageDelayed(TestActivity.MSG_NEXT_QUESTION, 3 * 1000);
    }

    /**
     * The index goes up even past the last question. With 5 questions at index 4 it becomes 5, the
     * pager stays where it is, and checkFinished decides whether to leave. The result panel is
     * hidden only when a next page exists.
     */
    public void nextQuestion() {
        if (questions == null) {
            return;
        }
        currentIndex++;
        if (questions.size() > currentIndex) {
            questionPager.setCurrentItem(currentIndex);
            resultContainer.setVisibility(View.GONE);
        }
        checkFinished();
    }

    /**
     * Removes all pending messages, so a scheduled advance cannot fire after destroy. It also
     * removes and drops the timer handler's tick and clears the data.
     */
    public void release() {
        if (messageHandler != null) {
            messageHandler.removeCallbacksAndMessages(null);
        }
        timerRunning = false;
        if (questions != null) {
            questions.clear();
            questions = null;
        }
        chapterSection = null;
        currentQuestion = null;
        if (timerHandler != null) {
            timerHandler.removeCallbacksAndMessages(null);
            timerHandler = null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        release();
    }

    /** 是否做完最后一道题 */
    private void checkFinished() {
        if (questions == null) {
            return;
        }
        int answered = countAnswered();
        int remains = questions.size() - answered;
        if (remains <= 0) {
            openResultPage();
            onBackPressed();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.head_left:
                onBackPressed();
                break;
            case R.id.head_right:
                // Opens the math formula page in the web view activity, using the wap_learning_url
                // host.
                Intent intent = new Intent(activity, H5Activity.class);
                Bundle extras = new Bundle();
                extras.putString("title", "数学公式");
                extras.putString("url", ApiPaths.getHost("wap_learning_url") + "/math");
                intent.putExtras(extras);
                startActivity(intent);
                break;
            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Closes with the slide transition instead of the default back handling.
        activity.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
        this.finish();
    }

    /**
     * Holds the activity through a weak reference, so a delayed message does not keep a finished
     * activity reachable. Once the reference is cleared, the message is dropped.
     */
    private static class ActivityHandler extends Handler {
        private final WeakReference<TestActivity> activityRef;

        public ActivityHandler(TestActivity activity) {
            activityRef = new WeakReference<TestActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            System.out.println(msg);
            if (activityRef.get() == null) {
                return;
            }
            switch (msg.what) {
                case (TestActivity.MSG_NEXT_QUESTION):
                    activityRef.get().nextQuestion();
                    break;
            }
        }
    }

    /**
     * Counts entries with result 0 (wrong) or 1 (right); null entries and the initial 2 count as
     * unanswered. Callers check questions for null first.
     */
    private int countAnswered() {
        int counter = 0;
        for (QuestionUserHistory exam : questions) {
            if (exam != null && (exam.getResult() == 0 || exam.getResult() == 1)) {
                counter++;
            }
        }
        return counter;
    }

    /**
     * Built before checkFinished calls onBackPressed, while questions and chapterSection are still
     * set; release clears them when the screen is destroyed.
     */
    private void openResultPage() {
        Intent intent = new Intent(activity, TestResultActivity.class);
        Bundle bundle = new Bundle();
        bundle.putInt("useTime", elapsedSeconds);
        bundle.putSerializable("questions", questions);
        bundle.putSerializable("chapterSection", chapterSection);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    // 获取试题列表
    private void loadQuestionsFromServer() {
        // Without a network or a chapter it returns quietly. No loading view and no pages appear,
        // timerRunning stays false and the clock stays at 00:00.
        if (!NetworkUtils.isNetworkAvailable(activity)) {
            return;
        }
        if (chapterSection == null) {
            return;
        }

        showLoading("系统正在智能出题...");
        // A fresh random long, as a string, is passed to getAppInfo for each fetch.
        RequestConfig appInfo = MyApplication.getAppInfo(String.valueOf(new Random().nextLong()));
        final String username = PreferenceHelper.getInstance().getString("username");
        final ExamListRequest examRequest = new ExamListRequest(appInfo, username, chapterSection.getCatalog(),
                chapterSection.getEditionId());
        HttpClient.execute(examRequest.fetch(), tag, new HttpCallback() {
            @Override
            public void onSuccess(String response) {
                final List<QuestionUserHistory> questions = examRequest.parseExams(response);
                hideLoading();
                if (questions != null && questions.size() > 0) {
                    // Counting starts only once the questions have arrived. parseExams returns
                    // either an ArrayList or null, so the cast holds for any non-empty result.
                    timerRunning = true;
                    TestActivity.this.questions = (ArrayList<QuestionUserHistory>) questions;
                    setupPager();
                    showQuestion();
                } else {
                    // A null or empty list shows a notice and closes the screen.
                    ToastUtil.show(activity, R.drawable.tips_warning, "暂未开通", 3000);
                    onBackPressed();
                }
            }

            @Override
            public void onFailure(Call arg0, Exception arg1) {
                // Only when the call was not cancelled is the loading view hidden and the screen closed.
                // Otherwise nothing here changes the UI.
                if (!arg0.isCanceled()) {
                    hideLoading();
                    ToastUtil.show(activity, R.drawable.tips_warning, "暂未开通", 3000);
                    onBackPressed();
                }
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returns false for every key, including back, so no key is reported as handled.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onBackPressed();
        }
        return false;
    }

    /**
     * Asks before leaving. Confirming dismisses the dialog and closes the screen through
     * onBackPressed; cancelling only dismisses it.
     */
    protected void showStopDialog() {
        new AlertDialog.Builder(this) // 先得到构造器
                .setTitle("温馨提示") // 设置对话框标题
                .setMessage("您是否要停止做题?") // 设置显示的内容
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {// 添加确定按钮
                    @Override
                    public void onClick(DialogInterface dialog, int which) {// 确定按钮的响应事件
                        dialog.dismiss();
                        onBackPressed();
                    }
                }).setNegativeButton("取消", new DialogInterface.OnClickListener() {// 添加返回按钮
                    @Override
                    public void onClick(DialogInterface dialog, int which) {// 响应事件
                        dialog.dismiss();
                    }
                }).show();
    }
}
