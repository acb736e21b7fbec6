/*
 * Shows one English textbook unit at a time, either as paged lesson text with sentence-timed audio
 * or as a word list with one recording per word, and can play, chain, repeat and speech-evaluate
 * those items. restoreState loads the chapter id, the unit list and the saved history, then calls
 * selectUnit, which fills the text or word view for the current unit. Playback always goes through
 * one shared audioPlayer: playFile prepares a file, then either playSegment seeks and times a
 * sentence, or startPlayer plays a whole word file. The end of each item comes back as
 * MSG_SEGMENT_END through the weak-referenced ActivityHandler. onPlaybackFinished then starts an
 * evaluation or moves on, depending on mode, autoPlay, repeatMode and evaluating. Word lists,
 * lyric timings and key bounds are cached per unitIndex, and progress is written to study history
 * in onPause.
 */
package com.brimera.MicroClassPhone.book.english;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.brimera.MicroClassPhone.R;
import com.brimera.MicroClassPhone.book.english.adapter.UnitListAdapter;
import com.brimera.MicroClassPhone.book.english.bean.LyricLine;
import com.brimera.MicroClassPhone.book.english.bean.LyricParser;
import com.brimera.MicroClassPhone.book.english.bean.TextBounds;
import com.brimera.MicroClassPhone.book.english.bean.Word;
import com.brimera.MicroClassPhone.book.english.translate.BaiduTranslator;
import com.brimera.MicroClassPhone.data.store.Book;
import com.brimera.MicroClassPhone.database.StudyHistoryDao;
import com.base.BaseActivity;
import com.base.PreferenceHelper;
import com.iflytek.cloud.EvaluatorListener;
import com.iflytek.cloud.EvaluatorResult;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechEvaluator;
import com.iflytek.cloud.SpeechUtility;
import com.iflytek.ise.result.FinalResult;
import com.iflytek.ise.result.xml.XmlResultParser;
import com.net.http.HttpCallback;
import com.net.http.HttpClient;
import com.util.ActivityUtil;
import com.util.NetworkUtils;
import com.util.ScreenUtil;
import com.util.StorageUtils;
import com.util.StringUtils;
import com.util.log.Logger;
import com.view.ToastUtil;

import java.io.File;
import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.Call;

/**
 * 可跟读英语界面
 */
public class EnglishActivity extends BaseActivity {
    /**
     * 模式
     */
    private static final int TEXT_MODE = 0;
    private static final int WORD_MODE = 1;
    /**
     * -1 means no repeat. It is also passed as the checked item of the repeat dialog, where -1
     * leaves no choice ticked. The dialog's choices 0, 1 and 2 are the active repeat modes.
     */
    private static final int NO_REPEAT = -1;
    /**
     * Unit index used as the first unit and as the fallback whenever an index runs past the unit
     * list.
     */
    private static final int DEFAULT_UNIT = 0;
    /**
     * 消息类型
     */
    public static final int MSG_LESSON_SOUND = 98;

    /**
     * Posted with a Word in obj. arg1 chooses between the English-named and the Chinese-named
     * sound file; see playWordSound.
     */
    public static final int MSG_WORD_SOUND = 99;
    /**
     * 句段播放完毕
     */
    public static final int MSG_SEGMENT_END = 105;
    /**
     * 继续播放
     */
    public static final int MSG_AUTO_RECORD = 106;
    /**
     * 切换到课文模式
     */
    public static final int MSG_LESSON_SWITCH = 109;
    /**
     * 自动播放延迟
     */
    public static final int DELAY_MS = 2000;
    /**
     * 开始评测
     */
    public static final int MSG_EVALUATE = 110;
    /**
     * 加载失败
     */
    public static final int MSG_LOAD_FAILED = 115;
    /**
     * 更新布局
     */
    public static final int MSG_LAYOUT = 119;
    /**
     * 目录
     */
    private List<HashMap> units;
    /**
     * 路径
     */
    private String bookDir;
    /**
     * 顶部
     */
    private Button headLeftButton;
    /**
     * 菜单栏目录按钮
     */
    private Button contentsButton;
    /**
     * 课文
     */
    private Button textButton;
    /**
     * 单词
     */
    private Button wordButton;
    /**
     * 播放按钮
     */
    private Button playButton;
    /**
     * 上一个
     */
    private Button previousButton;
    /**
     * 下一个
     */
    private Button nextButton;
    /**
     * 菜单分割线
     */
    private View menuLine1;
    /**
     * 菜单分割线
     */
    private View menuLine2;
    /**
     * 课文
     */
    private EnglishTextView textLesson;
    /**
     * 单词浏览
     */
    private WordView wordLesson;
    /**
     * 录音按钮
     */
    private ImageView recordImageView;
    /**
     * 复读按钮
     */
    private ImageView repeatImageView;
    /**
     * 录音动画
     */
    private AnimationDrawable recordAnim;

    /**
     * Holds whichever AnimationDrawable is on voiceImageView, so the volume callback and
     * stopRecordAnim can stop it before swapping the image.
     */
    private AnimationDrawable voiceAnim;
    /**
     * 中文字幕
     */
    private TextView chineseText;
    /**
     * 特效音播放器
     */
    private MediaPlayer effectPlayer;
    /**
     * 音量
     */
    private ImageView voiceImageView;
    /**
     * 课单元目录列表
     */
    private ListView contentListView;
    /**
     * 目录适配器
     */
    private UnitListAdapter unitAdapter;
    /**
     * 跳转到上一单元末尾
     */
    private boolean jumpToEnd;
    /**
     * 课文布局
     */
    private View textLayoutView;
    /**
     * 单词布局
     */
    private View wordLayoutView;
    /**
     * 当前单元
     */
    public int unitIndex;
    /**
     * 内容容器
     */
    private ViewGroup contentContainer;
    /**
     * 播放控制栏
     */
    private ViewGroup playPauseContainer;
    /**
     * 待测试文本（句或单词）
     */
    private String currentText;
    /**
     * 评测录音回放
     */
    private MediaPlayer evalPlayer;
    /**
     * 音频播放器
     */
    private MediaPlayer audioPlayer;
    /**
     * 复读模式
     */
    private int repeatMode;
    /**
     * 当前播放位置（毫秒）
     */
    private int segmentStart;
    /**
     * 当前播放时长（毫秒）
     */
    private int segmentDuration;
    /**
     * 计时器
     */
    private Timer timer;
    /**
     * 句段定时任务
     */
    private TimerTask segmentTask;
    /**
     * 连读模式
     */
    private boolean autoPlay;
    /**
     * 当前模式
     */
    private int mode;
    /**
     * 目录显示状态
     */
    private boolean unitListShown;
    /**
     * 评测状态
     */
    private boolean evaluating;
    /**
     * 评测对象
     */
    private SpeechEvaluator speechEvaluator;
    /**
     * 评测管理
     */
    private SpeechUtility speechUtility;
    /**
     * 评测开始
     * true 评测中，false 评测结束
     */
    private boolean evalBusy;
    /**
     * 课程ID
     */
    private String currentLesson;
    /**
     * 系列课ID，课程文件前缀标识
     */
    private int chapterId;
    /**
     * 单词列表缓存
     */
    private SparseArray<List<Word>> wordCache;
    /**
     * 课文列表缓存
     */
    private SparseArray<LyricParser> lrcCache;
    /**
     * 字符串信息缓存
     */
    private SparseArray<List<TextBounds>> keyCache;
    /**
     * 当前课本
     */
    private Book book;
    /**
     * 要打开的页
     */
    private int pendingIndex = -1;
    /**
     * 唤醒器
     */
    private PowerManager.WakeLock wakeLock = null;
    /**
     * 消息处理器
     */
    private final Handler handler = new ActivityHandler(this);
    /**
     * 录音权限
     */
    protected String[] recordPermissions = {Manifest.permission.RECORD_AUDIO};
    /**
     * 目录项单击事件
     */
    private AdapterView.OnItemClickListener unitClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Positions beyond the loaded unit list are ignored.
            if (units.size() <= position) {
                return;
            }
            // Tapping the unit that is already open only closes the list and restores the tab
            // colours for the current mode. Nothing is reloaded, and the current page or word is
            // kept.
            if (position == unitIndex) {
                unitListShown = false;
                contentListView.setVisibility(View.GONE);
                contentsButton.setTextColor(getResources().getColor(R.color.navigation_center_font_color));
                if (mode == TEXT_MODE) {
                    textButton.setTextColor(getResources().getColor(R.color.text_main_color_blue));
                    wordButton.setTextColor(getResources().getColor(R.color.navigation_center_font_color));
                } else {
                    textButton.setTextColor(getResources().getColor(R.color.navigation_center_font_color));
                    wordButton.setTextColor(getResources().getColor(R.color.text_main_color_blue));

                }
                return;
            }
            // Trial books allow only the first unit (position 0).
            if (book.getTrial().equals("y") && position > 0) {
                ToastUtil.show(activity, R.drawable.tips_warning, "请购买");
                return;
            }
            // Clears any page or word position restored from history, so a unit the user picks
            // opens at its start.
            pendingIndex = -1;
            selectUnit(position);
        }
    };
    /**
     * 音频播放完成事件
     */
    private MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
        /**
         * 音频播放完毕
         */
        @Override
        public void onCompletion(MediaPlayer mediaPlayer) {
            // Only word mode uses natural completion, because each word has its own file. In text
            // mode one lesson file holds every sentence, so the segment timer in
            // scheduleSegmentEnd signals the end instead. The 2000 ms delay leaves a pause before
            // the next item or the evaluation.
            if (mode == WORD_MODE) {
                Logger.info(tag, "单词音频文件播放结束");
                handler.sendEmptyMessageDelayed(MSG_SEGMENT_END, DELAY_MS);
            }
        }
    };
    /**
     * 音频错误事件
     */
    private MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
        /**
         * 播放错误
         */
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            Logger.error(tag, "播放错误：" + what + " " + extra);
            // Resetting returns the player to the idle state, so the next playFile can set a data
            // source. Returning false lets MediaPlayer also call the completion listener, which in
            // word mode posts MSG_SEGMENT_END.
            resetPlayer();
            return false;
        }
    };
    /**
     * 跳转完成事件
     */
    private MediaPlayer.OnSeekCompleteListener seekListener = new MediaPlayer.OnSeekCompleteListener() {
        @Override
        public void onSeekComplete(MediaPlayer mediaPlayer) {
            // Text segments start here. playFile only prepares the player and scheduleSegmentEnd
            // only seeks, so sound begins once the seek to the segment start has finished.
            if (mediaPlayer != null) {
                if (!mediaPlayer.isPlaying()) {
                    mediaPlayer.start();
                }
            }
            Logger.info(tag, "跳转至：" + String.valueOf(mediaPlayer.getCurrentPosition()));
        }
    };
    /**
     * 评测事件
     */
    private EvaluatorListener evaluatorListener = new EvaluatorListener() {

        @Override
        public void onResult(EvaluatorResult result, boolean islast) {
            Logger.debug(tag, "evaluator result :" + islast);

            // Partial results are ignored; only the final one is scored.
            if (islast) {
                // releaseAll sets speechEvaluator to null, so a final result arriving after
                // teardown is dropped here.
                if (speechEvaluator == null) {
                    return;
                }
                if (result != null) {
                    // The XML result is parsed into a FinalResult whose total score drives the
                    // sound effect and the feedback dialog in handleResult.
                    final String xml = result.getResultString();
                    if (!TextUtils.isEmpty(xml)) {
                        stopRecordAnim();
                        Logger.info(tag, "测评结果：" + xml);
                        XmlResultParser resultParser = new XmlResultParser();
                        FinalResult parseResult = resultParser.parse(xml);
                        handleResult(parseResult);
                    }
                } else {
                    Logger.info(tag, "你好像没有说话哦");
                    ToastUtil.show(activity, R.drawable.tips_warning, "声音大一点哦，听不到哦！");
                    playEffect(R.raw.wrong_2);
                    stopRecordAnim();
                }
                //结束要把流程开关设置false
                evalBusy = false;

                Logger.info(tag, "评测结束");
            }
        }

        @Override
        public void onError(SpeechError error) {
            // Any error ends the evaluation, so a new one can start and the recording animation
            // stops.
            evalBusy = false;
            stopRecordAnim();
            if (error != null && error.getErrorCode() != 0) {
                int code = error.getErrorCode();
                switch (code) {
                    // Both listed codes give the "speak louder" prompt. Every other non-zero code
                    // continues to the next item, but only in continuous mode.
                    case 10118:
                    case 11401:
                        ToastUtil.show(activity, R.drawable.tips_warning, "声音大一点哦，听不到哦！");
                        playEffect(R.raw.wrong_2);
                        break;
                    case 11404:
                        if (autoPlay) {
                            playCurrentItem();
                        }
                        break;
                    default:
                        if (autoPlay) {
                            playCurrentItem();
                        }
                        break;
                }
            }
        }

        @Override
        public void onBeginOfSpeech() {
            // The record and volume animations start once the engine reports speech, not when the
            // request is sent.
            startRecordAnim();
        }

        @Override
        public void onEndOfSpeech() {
            stopRecordAnim();
        }

        @Override
        public void onVolumeChanged(int volume, byte[] arg1) {
            Logger.debug(tag, "音量：" + volume);
            // A positive volume replaces the idle animation with a fixed level image. For example,
            // 15 is not above 20 but is above 13, so it shows voice_4, and 1 shows voice_1. A
            // volume of 0 restarts the looping idle animation.
            if (volume > 0) {
                try {
                    if (voiceImageView.getDrawable() instanceof AnimationDrawable) {
                        voiceAnim = (AnimationDrawable) voiceImageView.getDrawable();
                        voiceAnim.stop();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (volume > 20) {
                    voiceImageView.setImageDrawable(getResources().getDrawable(R.drawable.voice_5));
                } else if (volume > 13) {
                    voiceImageView.setImageDrawable(getResources().getDrawable(R.drawable.voice_4));
                } else if (volume > 6) {
                    voiceImageView.setImageDrawable(getResources().getDrawable(R.drawable.voice_3));
                } else if (volume > 2) {
                    voiceImageView.setImageDrawable(getResources().getDrawable(R.drawable.voice_2));
                } else {
                    voiceImageView.setImageDrawable(getResources().getDrawable(R.drawable.voice_1));
                }
            } else {
                startVoiceAnim();
            }
        }

        @Override
        public void onEvent(int arg0, int arg1, int arg2, Bundle arg3) {

        }

    };

    @Override
    public void onWindowFocusChanged(boolean b) {
        super.onWindowFocusChanged(b);
        if (b) {
            // The system UI visibility flags are applied again each time this window regains
            // focus.
            getWindow().getDecorView().setSystemUiVisibility(5894);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // Only the book survives recreation. The unit, mode and page come back from study history
        // in restoreState instead.
        bundle.putSerializable("book",book);
    }

    @Override
    protected void initArgs(Bundle bundle) {
        // A saved bundle takes priority over the launch intent. If neither holds a "book", the
        // field stays null.
        if(bundle!=null){
            book = (Book) bundle.getSerializable("book");
        }else{
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                book = (Book) extras.getSerializable("book");
            }
        }
    }

    @Override
    protected void initView() {
        // -1 means no word XML was found yet. loadChapterId replaces it, and loadWords returns
        // null while it stays -1.
        chapterId = -1;
        wordCache = new SparseArray<List<Word>>();
        lrcCache = new SparseArray<LyricParser>();
        keyCache = new SparseArray<List<TextBounds>>();
        unitIndex = DEFAULT_UNIT;
        mode = TEXT_MODE;
        pendingIndex = -1;
        evaluating = false;
        repeatMode = NO_REPEAT;
        // Trial and purchased books are stored in different roots under a dot-prefixed folder
        // named by the book id. A purchased book missing from the book folder is looked up under
        // brimera/subject/grade instead.
        if (book.getTrial().equals("y")) {
            bookDir = StorageUtils.getImageDir() + File.separator + "." + book.getBookId();
        } else {
            bookDir = StorageUtils.getDownloadRoot() + File.separator + "." + book.getBookId();
            File bd = new File(bookDir);
            if (!bd.exists()) {
                bookDir = StorageUtils.getRootDir() + File.separator + "brimera" + File.separator + book.getSubjectId() + File.separator + book.getGradeId() + File.separator + "." + book.getBookId();
            }
        }
        // The speech utility, the segment timer and the shared audio player are created once here;
        // releaseAll tears them all down.
        initSpeech();
        initTimer();
        initAudioPlayer();
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // The wake lock is only created here. onResume acquires it and onPause releases it, so the
        // screen stays on only while the activity is in the foreground.
        wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK, tag + "English_Lock");
    }

    private void onPlaybackFinished() {
        // With no repeat, an evaluation takes priority. The next item plays only when
        // startEvaluation did not schedule one and continuous mode is on. In a repeat mode the
        // next item always plays and no evaluation is started.
        if (repeatMode == NO_REPEAT) {
            if (!startEvaluation()) {
                if (autoPlay) {
                    playCurrentItem();
                }
            }
        } else {
            playCurrentItem();
        }
    }

    private void resetRepeatIcon(){
        // Turns repeat off in both the state and the icon. Navigation and playback entry points
        // call this first, so any manual move cancels repeating.
        repeatMode = NO_REPEAT;
        repeatImageView.setImageResource(R.drawable.repeat_off);
    }

    private void resetRecordIcon(){
        // Evaluation is turned off in memory only; the "evaluator" preference is not changed here.
        evaluating = false;
        recordImageView.setImageResource(R.drawable.english_record_off);
    }

    private void resetPlayIcon(){
        // Turns continuous mode off in the state and shows the play icon.
        autoPlay = false;
        playButton.setBackgroundResource(R.drawable.book_icon_play);
    }

    @Override
    protected void initListener() {
        // Only view references are looked up here. initData attaches the click handlers to them,
        // so it relies on these lookups having run first.
        headLeftButton = (Button) findViewById(R.id.head_left);
        contentsButton = (Button) findViewById(R.id.contentsButton);
        textButton = (Button) findViewById(R.id.textButton);
        wordButton = (Button) findViewById(R.id.wordButton);
        recordImageView = (ImageView) findViewById(R.id.recordImageView);
        repeatImageView = (ImageView) findViewById(R.id.repeatImageView);
        chineseText = (TextView) findViewById(R.id.bottomChineseText);
        contentContainer = (ViewGroup) findViewById(R.id.contentContainer);
        playPauseContainer = (ViewGroup) findViewById(R.id.playPauseView);
        voiceImageView = (ImageView) findViewById(R.id.voiceImageView);
        contentListView = (ListView) findViewById(R.id.contentListView);
        previousButton = (Button) findViewById(R.id.previousButton);
        playButton = (Button) findViewById(R.id.playButton);
        nextButton = (Button) findViewById(R.id.nextButton);
        menuLine1 = findViewById(R.id.menuLine1);
        menuLine2 = findViewById(R.id.menuLine2);
    }

    @Override
    protected void initWindow() {
        // Sets the content view that every findViewById in initListener reads from.
        setContentView(R.layout.english_activity);
    }

    @Override
    protected void initData() {
        // Every button routes to this activity's onClick. The unit list uses its own item
        // listener.
        headLeftButton.setOnClickListener(this);
        contentsButton.setOnClickListener(this);
        textButton.setOnClickListener(this);
        wordButton.setOnClickListener(this);
        recordImageView.setOnClickListener(this);
        repeatImageView.setOnClickListener(this);
        contentListView.setOnItemClickListener(unitClickListener);
        previousButton.setOnClickListener(this);
        playButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);
    }

    /**
     * Cancelling the segment task matters: without it, an already scheduled task would still pause
     * the player and post MSG_SEGMENT_END after the user had moved on.
     */
    private void stopAllPlayback(){
        pausePlayer();
        stopEvaluation();
        stopRecordAnim();
        cancelSegmentTask();
    }

    /**
     * The play button toggles continuous mode. Turning it off stops everything. Turning it on
     * replays the current item from the start, and onPlaybackFinished then keeps advancing while
     * autoPlay stays true.
     */
    private void togglePlayback(){
        if (book == null) {
            return;
        }
        if (mode == WORD_MODE) {
            if (wordLesson == null) {
                return;
            }
            if (autoPlay) {
                stopAllPlayback();
                resetPlayIcon();
                ToastUtil.show(activity, R.drawable.tips_smile, "已开启点读模式");
            } else {
                stopAllPlayback();
                autoPlay = true;
                playButton.setBackgroundResource(R.drawable.book_icon_pause);
                ToastUtil.show(activity, R.drawable.tips_smile, "已开启连读模式");
                Word word = wordLesson.getCurrent();
                if (word == null) {
                    return;
                }
                showSubtitle(word.getChinese(), word.getEnglish());
                // Word audio is looked up by the English text. For example, "apple" plays
                // bookDir/sound/apple.mp3. If that file is missing, the subtitle still shows but
                // nothing plays.
                String audioPath = bookDir + "/sound/" + word.getEnglish() + ".mp3";
                File audioFile = new File(audioPath);
                if (audioFile.exists()) {
                    resetRepeatIcon();
                    playFile(audioPath);
                    startPlayer();
                }
            }
        } else if (mode == TEXT_MODE) {
            if (textLesson == null) {
                return;
            }
            if (autoPlay) {
                stopAllPlayback();
                resetPlayIcon();
                ToastUtil.show(activity, R.drawable.tips_smile, "已关闭连读模式");
            } else {
                stopAllPlayback();
                autoPlay = true;
                playButton.setBackgroundResource(R.drawable.book_icon_pause);
                ToastUtil.show(activity, R.drawable.tips_smile, "已开启连读模式");
                LyricLine lyricLine = textLesson.selectCurrentItem();
                if (lyricLine == null) {
                    return;
                }
                showSubtitle(lyricLine.getChineseText(), lyricLine.getEnglishText());
                // A lesson has a single mp3 named after its lesson id. The LyricLine's start time
                // and duration pick the sentence out of it.
                String audioPath = bookDir + "/SndLesson" + File.separator + currentLesson + ".mp3";
                File audioFile = new File(audioPath);
                if (audioFile.exists()) {
                    resetRepeatIcon();
                    playFile(audioPath);
                    // playSegment relies on playFile having prepared the player just before; it
                    // only seeks and schedules the stop.
                    playSegment(lyricLine);
                }
            }
        }
    }

    /**
     * Moves one word or page forward. Past the last one, it opens the next unit.
     */
    public void goNext(){
        if (book == null) {
            return;
        }
        if (mode == WORD_MODE) {
            if (wordLesson != null && wordLesson.words != null) {
                // The last word triggers the unit change. For example, with 10 words and index 9,
                // 10 - 1 <= 9 holds, so nextUnit is called instead of getNext.
                if (wordLesson.words.size() - 1 <= wordLesson.index) {
                    resetRepeatIcon();
                    stopAllPlayback();
                    nextUnit();
                    return;
                }
                Word word = wordLesson.getNext();
                if (word == null) {
                    return;
                }
                resetRepeatIcon();
                stopAllPlayback();
                showSubtitle(word.getChinese(), word.getEnglish());
                if (autoPlay) {
                    String pronounceAudioPath = "sound/" + word.getEnglish() + ".mp3";
                    playFile(bookDir + "/" + pronounceAudioPath);
                    startPlayer();
                }
            }
        } else if (mode == TEXT_MODE) {
            if (textLesson == null) {
                return;
            }
            // Once the current page has reached the page count, the next unit is opened.
            if (textLesson.pageCount <= textLesson.currentPage) {
                resetRepeatIcon();
                stopAllPlayback();
                nextUnit();
                return;
            }
            LyricLine lyricLine = textLesson.turnToNextPage();
            if (lyricLine == null) {
                return;
            }
            resetRepeatIcon();
            stopAllPlayback();
            showSubtitle(lyricLine.getChineseText(), lyricLine.getEnglishText());
            // Without continuous mode the move only updates the page and subtitle; nothing is
            // played.
            if (autoPlay) {
                String audioPath = bookDir + "/SndLesson" + File.separator + currentLesson + ".mp3";
                File audioFile = new File(audioPath);
                if (audioFile.exists()) {
                    playFile(audioPath);
                    playSegment(lyricLine);
                }
            }
        }
    }

    public void goPrevious(){
        if (book == null) {
            return;
        }
        if (mode == WORD_MODE) {
            if (wordLesson != null && wordLesson.words != null) {
                // At the first word (index 0) the previous unit opens instead. previousUnit sets
                // jumpToEnd, so that unit starts at its last word.
                if (wordLesson.index < 1) {
                    resetRepeatIcon();
                    stopAllPlayback();
                    previousUnit();
                    return;
                }
                Word word = wordLesson.getPrevious();
                if (word == null) {
                    return;
                }
                resetRepeatIcon();
                stopAllPlayback();
                showSubtitle(word.getChinese(), word.getEnglish());
                if (autoPlay) {
                    String pronounceAudioPath = "sound/" + word.getEnglish() + ".mp3";
                    playFile(bookDir + "/" + pronounceAudioPath);
                    startPlayer();
                }
            }
        } else if (textLesson != null && mode == TEXT_MODE) {
            // On the first page of the first unit there is nothing earlier, so only a toast is
            // shown.
            if (unitIndex <= DEFAULT_UNIT && textLesson.firstPage >= textLesson.currentPage) {
                ToastUtil.show(this, R.drawable.tips_warning, "前面没有了");
                return;
            }
            // On the first page of a later unit, the previous unit is opened at its last page.
            if (textLesson.firstPage >= textLesson.currentPage) {
                resetRepeatIcon();
                stopAllPlayback();
                previousUnit();
                return;
            }
            LyricLine lyricLine = textLesson.turnToPreviousPage();
            if (lyricLine == null) {
                return;
            }
            resetRepeatIcon();
            stopAllPlayback();
            showSubtitle(lyricLine.getChineseText(), lyricLine.getEnglishText());
            if (autoPlay) {
                String audioPath = bookDir + "/SndLesson" + File.separator + currentLesson + ".mp3";
                File audioFile = new File(audioPath);
                if (audioFile.exists()) {
                    playFile(audioPath);
                    playSegment(lyricLine);
                }
            }
        }
    }

    /**
     * Derives chapterId from the first file in bookDir/xml whose name contains "hanzi": the part
     * before the first dot, minus its first five characters. For example, "hanzi12.xml" gives
     * "hanzi12", then "12", then 12. The Text and Word tabs are shown only when such a file was
     * found.
     */
    private void loadChapterId(){
        if (book == null) {
            return;
        }
        String value = bookDir + File.separator + "xml" + File.separator;
        File folder = new File(value);
        if (folder.exists() && folder.isDirectory()) {
            File[] files = folder.listFiles();
            if (files != null && files.length > 0) {
                for (File file : files) {
                    String name = file.getName();
                    if (name.contains("hanzi")) {
                        String[] array = name.split("\\.");
                        if (array.length > 0) {
                            chapterId = Integer.parseInt(array[0].substring(5));
                            break;
                        }
                    }
                }
            }
        }
        if (chapterId < 0) {
            wordButton.setVisibility(View.GONE);
            textButton.setVisibility(View.GONE);
            menuLine1.setVisibility(View.GONE);
            menuLine2.setVisibility(View.GONE);
        } else {
            wordButton.setVisibility(View.VISIBLE);
            textButton.setVisibility(View.VISIBLE);
            menuLine1.setVisibility(View.VISIBLE);
            menuLine2.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 打开或关闭课单元目录列表
     */
    private void toggleUnitList() {
        // Does nothing until unit.xml has produced at least one unit.
        if (units == null) {
            return;
        }
        if (units.size() < 1) {
            return;
        }
        if (book == null) {
            return;
        }
        // Closing the list restores the highlight of whichever tab matches the current mode.
        if (unitListShown) {
            contentListView.setVisibility(View.GONE);
            unitListShown = false;
            contentsButton.setTextColor(getResources().getColor(R.color.navigation_center_font_color));
            if (mode == TEXT_MODE) {
                textButton.setTextColor(getResources().getColor(R.color.text_main_color_blue));
                wordButton.setTextColor(getResources().getColor(R.color.navigation_center_font_color));
            } else {
                textButton.setTextColor(getResources().getColor(R.color.navigation_center_font_color));
                wordButton.setTextColor(getResources().getColor(R.color.text_main_color_blue));
            }
        } else {
            // Opening the list stops evaluation and the views' own queued playback, and puts the
            // list above the content.
            stopEvaluation();
            stopTextPlayback();
            stopWordPlayback();
            voiceImageView.setVisibility(View.GONE);
            contentListView.setVisibility(View.VISIBLE);
            contentContainer.bringChildToFront(contentListView);
            unitListShown = true;
            contentsButton.setTextColor(getResources().getColor(R.color.text_main_color_blue));
            textButton.setTextColor(getResources().getColor(R.color.navigation_center_font_color));
            wordButton.setTextColor(getResources().getColor(R.color.navigation_center_font_color));
            // The adapter is created once with the book's trial flag. Later openings only move its
            // highlighted index to the current unit.
            if (unitAdapter == null) {
                unitAdapter = new UnitListAdapter(this, units, book.getTrial(),unitIndex);
                contentListView.setAdapter(unitAdapter);
            } else {
                unitAdapter.currentIndex = unitIndex;
                unitAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * 翻译文本
     */
    private void translateText(final String text) {
        // A translation is requested only when online and when the text has fewer than 50
        // characters, e.g. "Good morning" (12). The subtitle is set later in onSuccess. On failure
        // the old subtitle stays, and in every other case it is cleared.
        if (NetworkUtils.isNetworkAvailable(activity)) {
            boolean hasText = StringUtils.isNotEmpty(text);
            if (hasText && text.length() < 50) {
                final BaiduTranslator translator = new BaiduTranslator(text);
                HttpClient.execute(translator.getUrl(), tag, new HttpCallback() {

                    /**
                     * 百度翻译
                     * @param result 翻译结果
                     */
                    @Override
                    public void onSuccess(String result) {
                        Logger.info(tag, "百度翻译结果：" + result);
                        String chinese = translator.parseTranslation(result);
                        chineseText.setText(chinese);
                    }

                    @Override
                    public void onFailure(Call call, Exception obj) {

                    }
                });
                return;
            }
        }
        chineseText.setText("");
    }

    /**
     * 判断是否为复习单元
     */
    private boolean isRecycleUnit(String value) {
        // The match ignores case, so "Recycle 1" and "recycle1" both count. Empty or null ids are
        // never review units.
        if (!StringUtils.isEmpty(value)) {
            value = value.toLowerCase();
            return value.contains("recycle");
        }
        return false;
    }

    /**
     * 读取单元列表
     */
    private void loadUnits() {
        // Runs once per activity. If unit.xml is missing, units stays null, and selectUnit and
        // toggleUnitList then do nothing.
        if (units == null && book != null) {
            String xmlPath = bookDir + File.separator + "xml" + File.separator + "unit.xml";
            File xmlFile = new File(xmlPath);
            if (xmlFile.exists()) {
                units = BookXmlReader.parseItems(xmlPath);
            }
        }
    }

    /**
     * 切换到单词模式
     */
    private void showWordMode() {
        // Review units have no word list, so word mode cannot be entered from them.
        if (isRecycleUnit(currentLesson)) {
            return;
        }
        contentsButton.setTextColor(getResources().getColor(R.color.navigation_center_font_color));
        textButton.setTextColor(getResources().getColor(R.color.navigation_center_font_color));
        wordButton.setTextColor(getResources().getColor(R.color.text_main_color_blue));
        hideTextView();
        hideUnitList();
        showWordView();
        // If word mode is already active, only the tabs and views change and the current word is
        // kept.
        if (mode == WORD_MODE) {
            return;
        }
        showSubtitle("", "");
        resetRepeatIcon();
        stopAllPlayback();
        showWordLesson();
    }

    /**
     * 暂停课文播放
     */
    private void stopTextPlayback(){
        // Only the text view's own queued messages are cancelled; the shared audio player is left
        // as it is.
        if (textLesson != null) {
            textLesson.cancelMessages();
        }
    }

    /**
     * 暂停单词播放
     */
    private void stopWordPlayback(){
        if (wordLesson != null) {
            wordLesson.pause();
        }
    }

    /**
     * The view is hidden only if it is currently visible. Its pending messages are cancelled
     * either way.
     */
    private void hideTextView(){
        if (textLesson == null) {
            return;
        }
        if (textLayoutView.getVisibility() == View.VISIBLE) {
            textLayoutView.setVisibility(View.INVISIBLE);
            textLesson.setRootVisibility(View.INVISIBLE);
        }
        textLesson.cancelMessages();
    }

    /**
     * The play controls are moved in front again, because the inflated layouts are added to the
     * same container after them.
     */
    private void showTextView(){
        if (textLesson == null) {
            return;
        }
        if (textLayoutView.getVisibility() == View.INVISIBLE) {
            textLayoutView.setVisibility(View.VISIBLE);
            textLesson.setRootVisibility(View.VISIBLE);
        }
        contentContainer.bringChildToFront(playPauseContainer);
    }

    private void hideWordView(){
        if (wordLesson == null) {
            return;
        }
        // The word layout is made invisible and the word view is paused, which stops its own
        // playback.
        if (wordLayoutView.getVisibility() == View.VISIBLE) {
            wordLayoutView.setVisibility(View.INVISIBLE);
            wordLesson.setVisibility(View.INVISIBLE);
        }
        wordLesson.pause();
    }

    private void showWordView(){
        if (wordLesson == null) {
            return;
        }
        // Shows the word layout only if it was invisible, then brings the controls forward.
        if (wordLayoutView.getVisibility() == View.INVISIBLE) {
            wordLayoutView.setVisibility(View.VISIBLE);
            wordLesson.setVisibility(View.VISIBLE);
        }
        contentContainer.bringChildToFront(playPauseContainer);
    }

    private void hideUnitList(){
        // Hides the list and clears the flag without changing the tab colours; callers set those
        // themselves.
        contentListView.setVisibility(View.GONE);
        unitListShown = false;
    }

    /**
     * 显示单词内容
     */
    private void showWordLesson() {
        // Inflating with a root attaches the layout to contentContainer and returns that root, so
        // this runs once.
        if (wordLayoutView == null) {
            wordLayoutView = getLayoutInflater().inflate(R.layout.english_word_layout, contentContainer);
        }
        if (wordLesson == null) {
            // The word view gets the activity's handler, which it uses to post messages such as
            // MSG_WORD_SOUND.
            wordLesson = new WordView(this, handler, bookDir);
        }
        List<Word> words = loadWords();
        // Without a word list the mode is not switched, so the previous mode and view stay.
        if (words == null) {
            return;
        }
        hideTextView();
        hideUnitList();
        showWordView();
        mode = WORD_MODE;
        wordLesson.setWords(words);
        // pendingIndex comes from saved history and is used once.
        if (pendingIndex > 0) {
            wordLesson.setPosition(pendingIndex);
            pendingIndex = -1;
        }
        // Set while previousUnit is loading this unit, so going back lands on the last word.
        if (jumpToEnd && words.size() > 1) {
            wordLesson.setPosition(words.size() - 1);
        }
        jumpToEnd = false;
        // The word returned here is the one subtitled and, in continuous mode, played.
        Word word = wordLesson.getNext();
        if (word == null) {
            return;
        }
        showSubtitle(word.getChinese(), word.getEnglish());
        if (autoPlay) {
            String audioPath = bookDir + "/sound/" + word.getEnglish() + ".mp3";
            playFile(audioPath);
            startPlayer();
        }
    }

    /**
     * 读取单词
     */
    private  List<Word> loadWords(){
        // Words are cached per unit index. With chapterId 12, unit index 2 gives id "1203", and
        // unit index 9 gives "1210", because from index 9 on the zero padding is dropped. If the
        // hanzi file is missing, a toast is shown and null is returned, so the caller keeps its
        // current mode.
        if (chapterId != -1) {
            if(wordCache == null){
                return null;
            }
            List<Word> words = wordCache.get(unitIndex);
            if(words != null){
                return words;
            }
            String xmlPath = bookDir + File.separator + "xml/hanzi" + chapterId + ".xml";
            File xmlFile = new File(xmlPath);
            if(!xmlFile.exists()){
                ToastUtil.show(activity, R.drawable.tips_warning, "没有找到文件，请退出长按封面删除", 3000);
                return null;
            }
            String id = chapterId + "0" + (unitIndex + 1);
            if (unitIndex > 8) {
                id = chapterId + "" + (unitIndex + 1);
            }
            words = BookXmlReader.parseLessons(xmlPath, id);
            wordCache.put(unitIndex, words);
            return words;
        }
        return null;
    }

    /**
     * 切换到课文模式
     */
    private void showTextMode() {
        // Always switches the tabs and views. The lesson is reloaded only when coming from another
        // mode.
        contentsButton.setTextColor(getResources().getColor(R.color.navigation_center_font_color));
        textButton.setTextColor(getResources().getColor(R.color.text_main_color_blue));
        wordButton.setTextColor(getResources().getColor(R.color.navigation_center_font_color));
        hideWordView();
        hideUnitList();
        showTextView();
        if (mode == TEXT_MODE) {
            return;
        }
        showSubtitle("", "");
        resetRepeatIcon();
        stopAllPlayback();
        loadTextLesson();
    }

    /**
     * 显示课文内容
     */
    private void showTextLesson() {
        if (textLayoutView == null) {
            textLayoutView = getLayoutInflater().inflate(R.layout.english_text_layout, contentContainer);
        }
        if (textLesson == null) {
            // The text view is created once. Its size is set by adjustForWindow when MSG_LAYOUT
            // arrives 2000 ms later.
            textLesson = new EnglishTextView(this, handler, bookDir);
            handler.sendEmptyMessageDelayed(MSG_LAYOUT, DELAY_MS);
        }
        textLayoutView.setVisibility(View.VISIBLE);
        textLesson.setRootVisibility(View.VISIBLE);
    }

    /**
     * 加载课程
     */
    private void loadTextLesson() {
        showTextLesson();
        // The lyric timings may be null; only the key list is required to show the lesson.
        LyricParser lyricParser = loadLrc();
        List<TextBounds> keyList = loadKeyList();
        if(keyList == null){
            return;
        }
        textLesson.setLessonData(lyricParser, keyList);
        // A saved page is restored only when it is above 1.
        if (pendingIndex > 1) {
            textLesson.gotoPage(pendingIndex);
            pendingIndex = -1;
        }
        // jumpToEnd opens the last page when stepping back from the next unit; otherwise nextPage
        // shows the start.
        if (jumpToEnd) {
            textLesson.gotoLastPage();
            jumpToEnd = false;
        } else {
            textLesson.nextPage();
        }
    }

    /**
     *显示中英字幕
     */
    private void showSubtitle(String chinese, String english) {
        // Both empty clears the subtitle. Missing Chinese sends the English for online
        // translation. Otherwise the Chinese is shown as given.
        if(StringUtils.isEmpty(chinese) && StringUtils.isEmpty(english)){
            chineseText.setText("");
            return;
        }
        if (StringUtils.isEmpty(chinese)) {
            translateText(english);
        } else if (StringUtils.isNotEmpty(chinese)) {
            chineseText.setText(chinese);
        } else {
            chineseText.setText("");
        }
    }

    /**
     * 读取课文定位点
     */
    private List<TextBounds> loadKeyList() {
        if (keyCache == null) {
            return null;
        }
        // Key bounds are cached per unit index and read from bookDir/SndLesson/<lesson>.key. A
        // missing file caches null, so the next call tries again.
        List<TextBounds> keyList = keyCache.get(unitIndex);
        if (keyList != null) {
            return keyList;
        }
        if (book != null) {
            String keyPath = bookDir + File.separator + "SndLesson" + File.separator + currentLesson + ".key";
            File keyFile = new File(keyPath);
            if (keyFile.exists()) {
                keyList = BookXmlReader.loadButtons(keyPath);
            }
            if (keyCache != null) {
                keyCache.put(unitIndex, keyList);
            }
        }
        return keyList;
    }

    /**
     * 读取课文定时点
     */
    private LyricParser loadLrc() {
        if (lrcCache == null) {
            return null;
        }
        // Lyric timings come from bookDir/SndLesson/<lesson>.lrce and are cached per unit index
        // only when parsing produced a result.
        LyricParser lyricParser = lrcCache.get(unitIndex);
        if (lyricParser != null) {
            return lyricParser;
        }
        if (book != null) {
            String lrcPath = bookDir + File.separator + "SndLesson" + File.separator + currentLesson + ".lrce";
            File lrcFile = new File(lrcPath);
            if (lrcFile.exists()) {
                lyricParser = BookXmlReader.readLyrics(lrcPath);
            }
            if (lyricParser != null && lrcCache != null) {
                lrcCache.put(unitIndex, lyricParser);
            }
        }
        return lyricParser;
    }

    /**
     * 语音测评提示
     */
    private void showRecordDialog(){
        // A dialog cannot be shown for a destroyed activity, so the call is skipped.
        if(ActivityUtil.isDestroyed(this)){
            return;
        }
        AlertDialog.Builder evaluationDialog = new AlertDialog.Builder(activity);
        evaluationDialog.setTitle("语音测评");
        evaluationDialog.setMessage("请听到提示音后跟读，系统将录音并反馈测评结果");
        evaluationDialog.setPositiveButton("开始", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Start turns evaluation on and replays the current item. When that playback ends,
                // onPlaybackFinished sees evaluating and starts the recording. In text mode the
                // segment timer triggers this, and in word mode the completion listener does.
                recordImageView.setImageResource(R.drawable.english_record_on);
                evaluating = true;
                resetRepeatIcon();
                stopAllPlayback();
                if (mode == TEXT_MODE) {
                    if(textLesson != null){
                        LyricLine lyricLine = textLesson.selectCurrentItem();
                        if (lyricLine != null) {
                            showSubtitle(lyricLine.getChineseText(), lyricLine.getEnglishText());
                            String audioPath = bookDir + "/SndLesson" + File.separator + currentLesson + ".mp3";
                            File audioFile = new File(audioPath);
                            if (audioFile.exists()) {
                                playFile(audioPath);
                                playSegment(lyricLine);
                            }
                        }
                    }
                } else {
                    if(wordLesson != null){
                        Word word = wordLesson.getCurrent();
                        if (word != null) {
                            showSubtitle(word.getChinese(), word.getEnglish());
                            String relativePath = "sound/" + word.getEnglish() + ".mp3";
                            playFile(bookDir + "/" + relativePath);
                            startPlayer();
                        }
                    }
                }
            }
        });
        // Cancel leaves evaluating false, so the record icon stays off.
        evaluationDialog.setNegativeButton("取消", null);
        evaluationDialog.create().show();
    }

    /**
     * 设置复读模式
     */
    private void showRepeatDialog(){
        if(ActivityUtil.isDestroyed(this)){
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("请选择复读模式");
        String[] repeatArray = new String[]{"1.复读选中", "2.复读本页", "3.复读课文"};
        // Choosing a repeat mode turns off evaluation and continuous mode and plays the item where
        // the loop starts. 0 plays the selected sentence or current word. 1 plays the page's first
        // sentence or the current word. 2 plays the lesson's first page or the first word.
        builder.setSingleChoiceItems(repeatArray, repeatMode, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                repeatMode = which;
                stopAllPlayback();
                resetRecordIcon();
                resetPlayIcon();
                LyricLine lyricLine;
                switch (repeatMode) {
                    case 0:
                        repeatImageView.setImageResource(R.drawable.repeat_on_1);
                        if (mode == TEXT_MODE) {
                            if(textLesson != null){
                                lyricLine = textLesson.selectCurrentItem();
                                if (lyricLine != null) {
                                    showSubtitle(lyricLine.getChineseText(), lyricLine.getEnglishText());
                                    String audioPath = bookDir + "/SndLesson" + File.separator + currentLesson + ".mp3";
                                    File audioFile = new File(audioPath);
                                    if (audioFile.exists()) {
                                        playFile(audioPath);
                                        playSegment(lyricLine);
                                    }
                                }
                            }
                        } else {
                            if (wordLesson != null) {
                                Word word = wordLesson.getCurrent();
                                if (word != null) {
                                    showSubtitle(word.getChinese(), word.getEnglish());
                                    String relativePath = "sound/" + word.getEnglish() + ".mp3";
                                    playFile(bookDir + "/" + relativePath);
                                    startPlayer();
                                }
                            }
                        }
                        break;
                    case 1:
                        repeatImageView.setImageResource(R.drawable.repeat_on_2);
                        if (mode == TEXT_MODE) {
                            if(textLesson != null){
                                lyricLine = textLesson.selectFirstItem();
                                if (lyricLine != null) {
                                    showSubtitle(lyricLine.getChineseText(), lyricLine.getEnglishText());
                                    String audioPath = bookDir + "/SndLesson" + File.separator + currentLesson + ".mp3";
                                    File audioFile = new File(audioPath);
                                    if (audioFile.exists()) {
                                        playFile(audioPath);
                                        playSegment(lyricLine);
                                    }
                                }
                            }
                        } else {
                            if (wordLesson != null) {
                                Word word = wordLesson.getCurrent();
                                if (word != null) {
                                    showSubtitle(word.getChinese(), word.getEnglish());
                                    String relativePath = "sound/" + word.getEnglish() + ".mp3";
                                    playFile(bookDir + "/" + relativePath);
                                    startPlayer();
                                }
                            }
                        }
                        break;
                    case 2:
                        repeatImageView.setImageResource(R.drawable.repeat_on_3);
                        if (mode == TEXT_MODE) {
                            if(textLesson != null){
                                lyricLine = textLesson.gotoFirstPage();
                                if (lyricLine != null) {
                                    showSubtitle(lyricLine.getChineseText(), lyricLine.getEnglishText());
                                    String audioPath = bookDir + "/SndLesson" + File.separator + currentLesson + ".mp3";
                                    File audioFile = new File(audioPath);
                                    if (audioFile.exists()) {
                                        playFile(audioPath);
                                        playSegment(lyricLine);
                                    }
                                }
                            }
                        } else {
                            if (wordLesson != null) {
                                Word word = wordLesson.getFirst();
                                if (word != null) {
                                    showSubtitle(word.getChinese(), word.getEnglish());
                                    String relativePath = "sound/" + word.getEnglish() + ".mp3";
                                    playFile(bookDir + "/" + relativePath);
                                    startPlayer();
                                }
                            }
                        }
                        break;
                }
                dialog.dismiss();
            }
        });

        builder.setPositiveButton("关闭复读", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Closing repeat only acts when a repeat mode is set: it stops playback and turns
                // repeat off.
                if (repeatMode > NO_REPEAT) {
                    stopAllPlayback();
                    resetRepeatIcon();
                }
            }
        });
        builder.setNegativeButton("取消", null);
        builder.create();
        builder.create().show();
    }

    /**
     * 关闭定时器
     */
    private void cancelTimer(){
        // The pending segment task is cancelled before the timer, and the timer is dropped.
        cancelSegmentTask();
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * 取消章节播放任务
     */
    private void cancelSegmentTask(){
        // The cancelled task is dropped so a new one can be scheduled; a TimerTask cannot be
        // scheduled twice.
        if (segmentTask != null) {
            segmentTask.cancel();
            segmentTask = null;
        }
    }

    /**
     * 初始化音频播放对象
     */
    private void initAudioPlayer(){
        // One player serves all lesson and word audio, and the three listeners drive the segment
        // and word flow.
        if (audioPlayer == null) {
            audioPlayer = new MediaPlayer();
            audioPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            audioPlayer.setOnCompletionListener(completionListener);
            audioPlayer.setOnSeekCompleteListener(seekListener);
            audioPlayer.setOnErrorListener(errorListener);
        }
    }

    /**
     * 初始化计时器
     */
    private void initTimer(){
        if (timer == null) {
            timer = new Timer();
        }
    }

    /**
     * 播放音频文件
     * @param filePath 音频地址
     */
    public void playFile(String filePath) {
        // A missing file leaves the player untouched. Otherwise the player is reset, given the
        // file and prepared synchronously, but not started. Errors are only logged, which can
        // leave the player unprepared.
        File audioFile = new File(filePath);
        if (!audioFile.exists()) {
            return;
        }
        resetPlayer();
        Logger.info(tag, "音频地址：" + filePath);
        try {
            audioPlayer.setDataSource(filePath);
            audioPlayer.prepare();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 播放音频片断
     */
    public void playSegment(LyricLine lyricLine) {
        // A line with a negative start or a non-positive duration plays nothing, and no end
        // message follows.
        if (audioPlayer == null) {
            return;
        }
        if (lyricLine.getStartTime() < 0) {
            return;
        }
        if (lyricLine.getDuration() <= 0) {
            return;
        }
        Logger.info(tag, "播放课文，位置：" + lyricLine.getStartTime() + " 时长：" + lyricLine.getDuration());
        segmentDuration = lyricLine.getDuration();
        segmentStart = lyricLine.getStartTime();
        scheduleSegmentEnd();
    }

    public void startPlayer() {
        try {
            // Starts only when not already playing. A failing start resets the player so the next
            // playFile begins from the idle state.
            if (audioPlayer != null && !audioPlayer.isPlaying()) {
                audioPlayer.start();
                Logger.info(tag, "开始播放单词");
            }
        }catch (Exception e){
            e.printStackTrace();
            resetPlayer();
        }
    }

    private void resetPlayer(){
        try {
            if (audioPlayer != null) {
                audioPlayer.reset();
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public void pausePlayer() {
        try {
            // Pauses only while playing, so a stopped or reset player is left as it is.
            if (audioPlayer != null && audioPlayer.isPlaying()) {
                audioPlayer.pause();
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        Logger.info(tag, "暂停播放");
    }

    /**
     * Seeks to the segment start and schedules the stop; sound begins in seekListener. The timer
     * fires duration plus 100 ms after scheduling, e.g. 3300 ms for a 3200 ms line. It runs on the
     * Timer thread, so the end is reported through the handler on the main thread.
     */
    private void scheduleSegmentEnd() {
        cancelSegmentTask();
        if (audioPlayer != null) {
            try {
                audioPlayer.seekTo(segmentStart);
            } catch (Exception e) {
                e.printStackTrace();
                resetPlayer();
                return;
            }
        }
        segmentTask = new TimerTask() {
            @Override
            public void run() {
                try {
                    if (audioPlayer != null) {
                        if (audioPlayer.isPlaying()) {
                            audioPlayer.pause();
                        }
                    }
                }catch (Exception e){
                    e.printStackTrace();
                    resetPlayer();
                    return;
                }
                Logger.info(tag, "课文时间点播放结束");
                // In continuous mode the next step waits 2000 ms; otherwise it follows at once, so
                // an evaluation starts right after the sentence.
                int delay = autoPlay ? DELAY_MS : 0;
                handler.sendEmptyMessageDelayed(MSG_SEGMENT_END, delay);
            }
        };
        try {
            // Errors from scheduling, such as on a cancelled timer, are only logged.
            timer.schedule(segmentTask, segmentDuration + 100L);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 录音按钮被点击
     */
    private void onRecordClick() {
        // Turning evaluation on requires a network and the microphone permission, and no
        // evaluation may be running. If permission is missing it is requested, and
        // onRequestPermissionsResult opens the dialog once it is granted. The dialog's Start
        // button is what finally sets evaluating.
        if (!evaluating) {
            if (!NetworkUtils.isNetworkAvailable(activity)) {
                ToastUtil.show(activity, R.drawable.tips_warning, "语音测评需要连网哦！");
                return;
            }
            if(ContextCompat.checkSelfPermission(this,Manifest.permission.RECORD_AUDIO)!= PackageManager.PERMISSION_GRANTED){
                requestPermissionsIfNeeded(recordPermissions);
                return;
            }
            if (!evalBusy) {
                showRecordDialog();
            }
        } else {
            stopEvaluation();
            stopRecordAnim();
            resetRecordIcon();
            ToastUtil.show(activity, R.drawable.tips_smile, "已关闭语音测评");
        }
        // The flag stored here is read back in initPresenter when the activity is created again.
        PreferenceHelper.getInstance().put("evaluator", Boolean.valueOf(evaluating));
    }

    private void saveState(){
        // History is written as "mode|unit|position". For example, text mode, unit 3, page 5 gives
        // "0|3|5", and word mode, unit 1, word 7 gives "1|1|7". Only purchased books (trial flag
        // "n") are saved, per user id.
        int value = 0;
        if(mode == TEXT_MODE){
            if (textLesson != null) {
                textLesson.cancelMessages();
                value = textLesson.currentPage;
                PreferenceHelper.getInstance().put("autoPlay", Boolean.valueOf(autoPlay));
            }
        }else if(mode == WORD_MODE){
            if (wordLesson != null) {
                wordLesson.pause();
                value = wordLesson.index;
                PreferenceHelper.getInstance().put("autoPlay", Boolean.valueOf(autoPlay));
            }
        }
        if(book != null && book.getTrial().equals("n")){
            PreferenceHelper.getInstance().put("lastOpenBook", book.getBookId());
            String uid = PreferenceHelper.getInstance().getString("uid");
            String history = mode + "|" + unitIndex + "|" + value;
            StudyHistoryDao.saveStudyHistory(uid, book.getBookId(), history);
        }
    }

    /**
     * 暂停测评
     */
    private void stopEvaluation() {
        // The engine is stopped only while it is evaluating, but evalBusy is cleared in every
        // case.
        if (speechEvaluator != null && speechEvaluator.isEvaluating()) {
            try {
                speechEvaluator.stopEvaluating();
                speechEvaluator.cancel();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        evalBusy = false;
    }

    /**
     * 开始测评
     */
    private boolean startEvaluation() {
        // Returns true only when an evaluation was queued; onPlaybackFinished treats false as
        // "continue playing". While one is already busy or the network is down, nothing starts.
        if (evaluating) {
            if (evalBusy || !NetworkUtils.isNetworkAvailable(activity)) {
                return false;
            }
            stopEvaluation();
            if (speechEvaluator == null) {
                speechEvaluator = SpeechEvaluator.createEvaluator(this.activity.getApplicationContext(), null);
            }
            if (speechEvaluator == null) {
                return false;
            }
            this.speechEvaluator.setParameter("params", "");
            this.speechEvaluator.setParameter("language", "en_us");
            this.speechEvaluator.setParameter("sample_rate", "16000");
            this.speechEvaluator.setParameter("text_encoding", "utf-8");
            this.speechEvaluator.setParameter("vad_bos", "4000");
            this.speechEvaluator.setParameter("vad_eos", "2000");
            this.speechEvaluator.setParameter("speech_timeout", "5000");
            this.speechEvaluator.setParameter("result_level", "plain");
            this.speechEvaluator.setParameter("audio_format", "wav");
            // The recording is saved to bookDir/temp.wav, which prepareEvalPlayer plays back from
            // the result dialog.
            String savePath = bookDir + "/temp.wav";
            this.speechEvaluator.setParameter("ise_audio_path", savePath);
            if (mode == TEXT_MODE) {
                if (textLesson.selectedSentence == null) {
                    return false;
                }
                currentText = textLesson.selectedSentence.getEnglishText();
            } else if (mode == WORD_MODE) {
                if(wordLesson.currentWord == null){
                    return false;
                }
                currentText = wordLesson.currentWord.getEnglish();
            }
            // The text is tried as a sentence first and then as a word, which gets the "[word]\n"
            // prefix and the read_word category. For example, "How are you?" is a sentence, while
            // "apple" fails cleanSentence and becomes "[word]\napple".
            String text = cleanSentence(currentText);
            if (StringUtils.isEmpty(text)) {
                text = cleanWord(currentText);
                if (StringUtils.isEmpty(text)) {
                    return false;
                }
                text = "[word]\n" + text;
                this.speechEvaluator.setParameter("category", "read_word");
            } else {
                this.speechEvaluator.setParameter("category", "read_sentence");
            }
            if (StringUtils.isNotEmpty(text) && speechEvaluator != null) {
                playEffect(R.raw.ding);
                chineseText.setText("请跟读：" + currentText);
                evalBusy = true;
                Logger.info(tag, "评测内容:" + text);
                Message msg = new Message();
                msg.what = MSG_EVALUATE;
                msg.obj = text;
                // The ding plays first, and the engine starts 500 ms later through MSG_EVALUATE.
                handler.sendMessageDelayed(msg, 500);
                return true;
            }

        }
        return false;
    }

    /**
     * 验证单词是否可评测，不可评测时返回空串
     */
    private String cleanWord(String source) {
        // The length is checked before trimming. " cat " (5 characters) passes and returns "cat",
        // and 16 or more characters give "".
        if(!StringUtils.isBlank(source)){
            if (source.length() >= 1 && source.length() <= 15) {
                source = source.trim();
                return source;
            }
        }
        return "";
    }

    /**
     * 验证句子是否可评测，不可评测时返回空串
     */
    private String cleanSentence(String source) {
        // Texts of 1 to 50 characters with at most three dots qualify. Text ending in . ! ? or ;
        // is returned trimmed. Otherwise text with an apostrophe or a space gets a final dot, e.g.
        // "Good morning" gives "Good morning.". A single bare word such as "hello" gives "", which
        // sends it to the word check.
        if(!StringUtils.isBlank(source)){
            int count = 0;
            if (source.length() >= 1 && source.length() <= 50) {
                count = StringUtils.countOf(source, ".");
                if (count > 3) {
                    return "";
                }
                source = source.trim();
                boolean yes = source.endsWith(".");
                if (yes) {
                    return source;
                }
                yes = source.endsWith("!");
                if (yes) {
                    return source;
                }
                yes = source.endsWith("?");
                if (yes) {
                    return source;
                }
                yes = source.endsWith(";");
                if (yes) {
                    return source;
                }
                yes = source.contains("\'");
                if (yes) {
                    return source + ".";
                }
                yes = source.contains(" ");
                if (yes) {
                    return source + ".";
                }
            }
        }
        return "";
    }

    /**
     * 停止录音动画
     */
    private void stopRecordAnim() {
        // A running record animation is replaced by the static "on" image. The volume indicator is
        // hidden and its animation stopped.
        try {
            if (recordImageView.getDrawable() instanceof AnimationDrawable) {
                recordAnim = (AnimationDrawable) recordImageView.getDrawable();
                recordAnim.stop();
                recordImageView.setImageDrawable(getResources().getDrawable(R.drawable.english_record_on));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        voiceImageView.setVisibility(View.GONE);
        try {
            if (voiceImageView.getDrawable() instanceof AnimationDrawable) {
                voiceAnim = (AnimationDrawable) voiceImageView.getDrawable();
                voiceAnim.stop();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     *测评结果
     */
    private void handleResult(FinalResult parseResult) {
        if (parseResult != null) {
            // Scores map to effects: above 4.9 gives right_4, above 4.5 right_3, above 3.9
            // right_2, and anything else wrong_2. For example, 4.2 plays right_2.
            if (parseResult.total_score_f > 4.9f) {
                playEffect(R.raw.right_4);
            } else if (parseResult.total_score_f > 4.5f) {
                playEffect(R.raw.right_3);
            } else if (parseResult.total_score_f > 3.9f) {
                playEffect(R.raw.right_2);
            } else {
                playEffect(R.raw.wrong_2);
            }
            stopRecordAnim();
            this.showEvaluationDialog(currentText, parseResult.total_score_f);
        }
    }

    private void showEvaluationDialog(String text, float score) {
        if (StringUtils.isEmpty(text)) {
            return;
        }
        if(ActivityUtil.isDestroyed(this)){
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
        View view = LayoutInflater.from(this).inflate(R.layout.english_evaluator_dialog, null);
        TextView scoreText = (TextView) view.findViewById(R.id.scoreText);
        ImageView scoreImage = (ImageView) view.findViewById(R.id.scoreImage);
        TextView contentText = (TextView) view.findViewById(R.id.evaluatorContentText);
        Button recordButton = (Button) view.findViewById(R.id.recordButton);
        final AlertDialog dg = builder.create();
        dg.setTitle("测评反馈");
        dg.setView(view);
        // The pass image uses the same 3.9 threshold as the sound effects.
        if (score > 3.9f) {
            scoreImage.setImageResource(R.drawable.english_evaluator_tzsl);
        } else {
            scoreImage.setImageResource(R.drawable.english_evaluator_tzsb);
        }
        contentText.setText(currentText);
        // The score is shown multiplied by 20 and rounded half up to two places. For example, 4.25
        // gives 85.00, which is shown as "85.0".
        BigDecimal be = new BigDecimal(score * 20F);
        float scale = be.setScale(2, BigDecimal.ROUND_HALF_UP).floatValue();

        scoreText.setText("得分：" + scale);
        recordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The player is prepared again on each tap before starting.
                prepareEvalPlayer();
                try {
                    evalPlayer.prepare();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                evalPlayer.start();
            }
        });
        dg.setButton(DialogInterface.BUTTON_NEUTRAL, "再试一次", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Retry goes through the normal checks in startEvaluation, so it does nothing once
                // evaluation is off or another one is busy.
                startEvaluation();
            }
        });
        dg.setButton(DialogInterface.BUTTON_NEGATIVE, "关闭", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

            }
        });
        dg.show();
    }

    /**
     * 准备评测播放器
     */
    private void prepareEvalPlayer() {
        // The player is reset and given the temp.wav path on every tap, so the latest recording is
        // played.
        if (evalPlayer == null) {
            evalPlayer = new MediaPlayer();
        }
        evalPlayer.reset();
        File file = new File(bookDir, "temp.wav");
        try {
            evalPlayer.setDataSource(file.getAbsolutePath());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only one effect plays at a time; the previous one is stopped and released first. A failed
     * create or start is caught and logged.
     */
    private void playEffect(int resId) {
        if (effectPlayer != null) {
            effectPlayer.stop();
            effectPlayer.release();
            effectPlayer = null;
        }
        try {
            effectPlayer = MediaPlayer.create(this, resId);
            effectPlayer.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 开始录音动画
     */
    private void startRecordAnim() {
        // Switches the record icon to its animated drawable and starts it, then shows the volume
        // indicator.
        recordImageView.setImageResource(R.drawable.english_record_anim);
        recordAnim = (AnimationDrawable) recordImageView.getDrawable();
        recordAnim.start();
        startVoiceAnim();
    }

    private void startVoiceAnim(){
        // The volume indicator is brought in front of the content and shows its looping animation
        // until real volume levels arrive.
        voiceImageView.setVisibility(View.VISIBLE);
        contentContainer.bringChildToFront(voiceImageView);
        voiceImageView.setImageResource(R.drawable.voice_anim);
        voiceAnim = (AnimationDrawable) voiceImageView.getDrawable();
        voiceAnim.start();
    }

    /**
     *初始化评测引擎
     */
    private void initSpeech() {
        // The utility object is kept so releaseAll can destroy it.
        this.speechUtility = SpeechUtility.createUtility(this.activity.getApplicationContext(), "appid=YOUR_IFLYTEK_APPID");
    }

    /**
     * Advances to the next item as repeatMode dictates and plays it. With no repeat, finishing the
     * last page or word opens the next unit. In a repeat mode the view's navigate or move picks
     * the item to loop.
     */
    private void playCurrentItem(){
        switch (mode) {
            case TEXT_MODE:
                if (textLesson != null) {
                    stopAllPlayback();
                    if (textLesson.isAtEnd() && repeatMode == NO_REPEAT) {
                        nextUnit();
                        return;
                    }
                    LyricLine lyricLine = textLesson.navigate(repeatMode);
                    if (lyricLine != null) {
                        showSubtitle(lyricLine.getChineseText(), lyricLine.getEnglishText());
                        String audioPath = bookDir + "/SndLesson" + File.separator + currentLesson + ".mp3";
                        File audioFile = new File(audioPath);
                        if (audioFile.exists()) {
                            playFile(audioPath);
                            playSegment(lyricLine);
                        }
                    }
                }
                break;
            case WORD_MODE:
                if (wordLesson != null) {
                    stopAllPlayback();
                    if (wordLesson.words == null) {
                        return;
                    }
                    if (wordLesson.words.size() - 1 <= wordLesson.index && repeatMode == NO_REPEAT) {
                        nextUnit();
                        return;
                    }
                    Word word = wordLesson.move(repeatMode);
                    if (word != null) {
                        showSubtitle(word.getChinese(), word.getEnglish());
                        String audioPath = bookDir + "/sound/" + word.getEnglish() + ".mp3";
                        File audioFile = new File(audioPath);
                        if (audioFile.exists()) {
                            playFile(audioPath);
                            startPlayer();
                        }
                    }
                }
                break;
        }
    }

    /**
     * 释放资源
     */
    private void releaseAll(){
        // Queued handler messages are removed first, so none can call into the players, views or
        // evaluator released below.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        if (textLesson != null) {
            textLesson.release();
        }
        if (wordLesson != null) {
            wordLesson.release();
        }
        if (effectPlayer != null) {
            effectPlayer.stop();
            effectPlayer.release();
        }
        effectPlayer = null;
        if (evalPlayer != null) {
            evalPlayer.stop();
            evalPlayer.release();
        }
        evalPlayer = null;
        textLesson = null;
        wordLesson = null;
        if (wordCache != null) {
            wordCache.clear();
        }
        wordCache = null;
        if (lrcCache != null) {
            lrcCache.clear();
        }
        lrcCache = null;
        if (keyCache != null) {
            keyCache.clear();
        }
        keyCache = null;
        if (units != null) {
            units.clear();
        }
        units = null;
        currentLesson = null;
        book = null;
        if (speechUtility != null) {
            speechUtility.destroy();
        }
        speechUtility = null;
        if (speechEvaluator != null) {
            speechEvaluator.destroy();
        }
        speechEvaluator = null;
        evaluatorListener = null;
        if (audioPlayer != null) {
            audioPlayer.stop();
            audioPlayer.release();
        }
        audioPlayer = null;
        cancelTimer();
        autoPlay = false;
        repeatMode = NO_REPEAT;
        completionListener = null;
        errorListener = null;
        seekListener = null;
        activity = null;
        wakeLock = null;
        unitClickListener = null;
        System.gc();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back stops all playback before leaving the screen.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            stopAllPlayback();
            onBackPressed();
        }
        return false;
    }

    @Override
    public void onClick(View v) {
        // Each button is dispatched here, then the base class gets the click.
        switch (v.getId()) {
            case R.id.head_left:
                stopAllPlayback();
                onBackPressed();
                break;
            case R.id.contentsButton:
                toggleUnitList();
                break;
            case R.id.textButton:
                showTextMode();
                break;
            case R.id.wordButton:
                showWordMode();
                break;
            case R.id.recordImageView:
                onRecordClick();
                break;
            case R.id.repeatImageView:
                showRepeatDialog();
                break;
            case R.id.previousButton:
                goPrevious();
                break;
            case R.id.nextButton:
                goNext();
                break;
            case R.id.playButton:
                togglePlayback();
                break;
            default:
                break;

        }
        super.onClick(v);
    }

    @Override
    protected void initPresenter() {
        // Evaluation and continuous mode are restored from preferences, while repeat always starts
        // off.
        evaluating = PreferenceHelper.getInstance().getBoolean("evaluator");
        if (evaluating) {
            recordImageView.setImageResource(R.drawable.english_record_on);
        } else {
            recordImageView.setImageResource(R.drawable.english_record_off);
        }
        autoPlay = PreferenceHelper.getInstance().getBoolean("autoPlay");
        if (autoPlay) {
            playButton.setBackgroundResource(R.drawable.book_icon_pause);
        }else{
            playButton.setBackgroundResource(R.drawable.book_icon_play);
        }
        resetRepeatIcon();
        chineseText.setText("");
        restoreState();
    }

    private void restoreState(){
        // Chapter id and units must load first, because selectUnit needs the unit list and
        // loadWords needs the chapter id. For example, history "1|2|7" opens word mode at unit 2
        // with pending position 7. Parse errors are logged, and any values already parsed remain.
        loadChapterId();
        loadUnits();
        if(book != null && book.getTrial().equals("n")){
            try{
                String value = StudyHistoryDao.getStudyHistory(book.getBookId());
                if(StringUtils.isNotEmpty(value)){
                    String[] array = value.split("\\|");
                    if(array.length > 1){
                        if(StringUtils.isNotEmpty(array[0])){
                            mode = Integer.parseInt(array[0]);
                        }
                        if(StringUtils.isNotEmpty(array[1])){
                            unitIndex = Integer.parseInt(array[1]);
                        }
                    }
                    if(array.length > 2){
                        if(StringUtils.isNotEmpty(array[2])){
                            pendingIndex = Integer.parseInt(array[2]);
                        }
                    }
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }
        // Runs even without history, opening unit 0 in text mode with the defaults from initView.
        selectUnit(unitIndex);
    }

    private void previousUnit(){
        // jumpToEnd is true only while selectUnit loads the previous unit, so that unit opens at
        // its end.
        if (unitIndex <= DEFAULT_UNIT) {
            ToastUtil.show(this, R.drawable.tips_warning, "前面没有了");
            return;
        }
        pendingIndex = -1;
        if (units != null && units.size() > unitIndex) {
            unitIndex--;
            jumpToEnd = true;
            selectUnit(unitIndex);
            jumpToEnd = false;
        } else {
            // If the index is not inside the unit list, the first unit becomes current without
            // being loaded.
            unitIndex = DEFAULT_UNIT;
        }
    }

    private void nextUnit(){
        Logger.info(tag, "下一单元");
        if (units == null) {
            return;
        }
        pendingIndex = -1;
        // An index already past the list resets to the first unit without loading it.
        if (units.size() <= unitIndex) {
            unitIndex = DEFAULT_UNIT;
            return;
        }
        stopAllPlayback();
        if (book.getTrial().equals("y")) {
            ToastUtil.show(this, R.drawable.tips_warning, "请购买");
        } else {
            // From the last unit the index becomes units.size(), and selectUnit wraps that to 0.
            // For example, with 5 units, index 4 becomes 5 and then unit 0 opens in text mode.
            unitIndex++;
            selectUnit(unitIndex);
        }
    }

    /**
     *选课单元
     * @param value 下标
     */
    public void selectUnit(int value) {
        if (units == null) {
            return;
        }
        if (units.size() < 1) {
            return;
        }
        // Out-of-range indices fall back to the first unit.
        if (units.size() <= value) {
            value = 0;
        }
        Logger.info(tag, value + "单元");
        // Text mode always adopts the index and loads the lesson.
        if (mode == TEXT_MODE) {
            stopAllPlayback();
            hideUnitList();
            unitIndex = value;
            HashMap<String, String> unit = units.get(unitIndex);
            if (unit != null) {
                currentLesson = unit.get("text");
                loadTextLesson();
                contentsButton.setTextColor(getResources().getColor(R.color.navigation_center_font_color));
                textButton.setTextColor(getResources().getColor(R.color.text_main_color_blue));
                wordButton.setTextColor(getResources().getColor(R.color.navigation_center_font_color));
            }
        } else if (mode == WORD_MODE) {
            HashMap<String, String> unit = units.get(value);
            if (unit != null) {
                String lesson = unit.get("text");
                // Word mode switches only to units with a lesson id that is not a review unit;
                // otherwise unitIndex is unchanged and only the tab colours update.
                if (StringUtils.isNotEmpty(lesson) && !isRecycleUnit(lesson)) {
                    unitIndex = value;
                    currentLesson = lesson;
                    showWordLesson();
                }
                contentsButton.setTextColor(getResources().getColor(R.color.navigation_center_font_color));
                textButton.setTextColor(getResources().getColor(R.color.navigation_center_font_color));
                wordButton.setTextColor(getResources().getColor(R.color.text_main_color_blue));
            }
        }
    }

    @Override
    protected void onDestroy() {
        // All players, caches, the timer and the speech engine are released after the base class
        // finishes.
        super.onDestroy();
        releaseAll();
    }

    @Override
    protected void onPause() {
        // The wake lock is released and progress saved before playback stops. The continuous flag
        // is saved inside saveState before resetPlayIcon clears it, so the next launch restores
        // it.
        super.onPause();
        try {
            if(wakeLock != null) {
                wakeLock.release();
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        saveState();
        handler.removeCallbacksAndMessages(null);
        stopAllPlayback();
        resetRepeatIcon();
        resetPlayIcon();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Keeps the screen on while the activity is in the foreground.
        if(wakeLock != null){
            wakeLock.acquire();
        }
    }

    /**
     * Being static with a weak reference, it keeps no strong hold on the activity, and messages
     * that arrive after the activity is collected are dropped.
     */
    private static class ActivityHandler extends Handler {
        private final WeakReference<EnglishActivity> activityRef;

        public ActivityHandler(EnglishActivity activity) {
            activityRef = new WeakReference<EnglishActivity>(activity);
        }

        @Override
        public void handleMessage(Message message){
            System.out.println(message);
            if(activityRef.get() == null){
                return;
            }
            // Each message type maps to one activity method, so views and the segment timer reach
            // the activity only on the main thread.
            switch (message.what) {
                case MSG_AUTO_RECORD:
                    activityRef.get().resumeFromHandler();
                    break;
                case MSG_LESSON_SWITCH:
                    activityRef.get().switchToTextMode();
                    break;
                case MSG_SEGMENT_END:
                    activityRef.get().onPlaybackFinished();
                    break;
                case MSG_LESSON_SOUND:
                    activityRef.get().playLessonSegment(message);
                    break;
                case MSG_WORD_SOUND:
                    activityRef.get().playWordSound(message);
                    break;
                case MSG_EVALUATE:
                    activityRef.get().startEvaluationFromMessage(message);
                    break;
                case MSG_LAYOUT:
                    activityRef.get().adjustForWindow();
                    break;
                case MSG_LOAD_FAILED:
                    activityRef.get().showMissingFile();
                    break;
            }
        }
    }


    /**
     * Works like onPlaybackFinished but never starts an evaluation.
     */
    private void resumeFromHandler(){
        if(repeatMode == NO_REPEAT){
            if(autoPlay){
                playCurrentItem();
            }
        }else{
            playCurrentItem();
        }
    }

    /**
     * Shows the text view's page and enters text mode. If continuous mode is on, the current
     * sentence is played at once.
     */
    private void switchToTextMode(){
        hideLoading();
        hideUnitList();
        hideWordView();
        showTextView();
        if(textLesson == null){
            return;
        }
        textLesson.showPage();
        mode = TEXT_MODE;
        if(autoPlay){
            LyricLine lyricLine = textLesson.selectCurrentItem();
            if (lyricLine != null) {
                showSubtitle(lyricLine.getChineseText(), lyricLine.getEnglishText());
                String audioPath = bookDir + "/SndLesson" + File.separator + currentLesson + ".mp3";
                File audioFile = new File(audioPath);
                if (audioFile.exists()) {
                    playFile(audioPath);
                    playSegment(lyricLine);
                }
            }
        }
    }


    /**
     * The toast stays for 20000 ms, and the activity closes after stopping playback.
     */
    public void showMissingFile(){
        hideLoading();
        ToastUtil.show(this, R.drawable.tips_error, "课件文件可能丢失。请在书架上长按课本封面，重新下载。", 20000);
        stopAllPlayback();
        onBackPressed();
    }

    /**
     * The field is copied to a local first because releaseAll can set it to null. message.obj
     * holds the prepared text from startEvaluation.
     */
    private void startEvaluationFromMessage(Message message){
        startRecordAnim();
        SpeechEvaluator tempEvaluator = speechEvaluator;
        if (tempEvaluator != null) {
            String sentence = String.valueOf(message.obj);
            tempEvaluator.startEvaluating(sentence, null, evaluatorListener);
        }
    }

    /**
     * Plays the LyricLine carried in the message. Page repeat (mode 1) is kept, and any other
     * repeat mode is switched off.
     */
    private void playLessonSegment(Message message){
        LyricLine lyricLine = (LyricLine) message.obj;
        if (lyricLine != null) {
            showSubtitle(lyricLine.getChineseText(), lyricLine.getEnglishText());
            String audioPath = bookDir + "/SndLesson" + File.separator + currentLesson + ".mp3";
            File audioFile = new File(audioPath);
            if (audioFile.exists()) {
                if(repeatMode != 1){
                    resetRepeatIcon();
                }
                stopAllPlayback();
                playFile(audioPath);
                playSegment(lyricLine);
            }
        }
    }

    /**
     * arg1 of 0 plays the file named after the Chinese text; any other value plays the
     * English-named file. Nothing plays if that file is missing.
     */
    private void playWordSound(Message message){
        Word word = (Word) message.obj;
        if (word != null) {
            showSubtitle(word.getChinese(), word.getEnglish());
            int flag = message.arg1;
            String pronounceAudioPath = bookDir + "/sound/" + word.getEnglish() + ".mp3";
            if (flag == 0) {
                pronounceAudioPath = bookDir + "/sound/" + word.getChinese() + ".mp3";
            }
            if (new File(pronounceAudioPath).exists()) {
                resetRepeatIcon();
                stopAllPlayback();
                playFile(pronounceAudioPath);
                startPlayer();
            }
        }
    }

    /**
     * Sizes the text view from the window's visible frame and falls back to the screen size when
     * the frame is empty. Page buttons are rebuilt only in text mode.
     */
    private void adjustForWindow(){
        int width = 0;
        int height = 0;
        Rect r = new Rect();
        getWindow().getDecorView().getWindowVisibleDisplayFrame(r);
        width = r.width();
        height = r.height();
        if (width <= 0) {
            width = ScreenUtil.getScreenWidth(this);
        }
        if (height <= 0) {
            height = ScreenUtil.getScreenHeight(this);
        }
        if (textLesson != null) {
            textLesson.setViewSize(width, height);
            if(mode == TEXT_MODE) {
                textLesson.buildPageButtons();
            }
        }
    }

    /**
     * Only permissions that are still denied are requested, using request code 0.
     */
    private void requestPermissionsIfNeeded(String... permissions) {
        if (null == permissions) {
            return;
        }
        List<String> deniedPermissions = getDeniedPermissions(permissions);
        if (deniedPermissions != null && deniedPermissions.size() > 0) {
            String[] deniedPermissionArray = deniedPermissions.toArray(new String[deniedPermissions.size()]);
            ActivityCompat.requestPermissions(activity, deniedPermissionArray, 0);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Matches request code 0. Once every requested permission is granted, the evaluation
        // dialog opens directly.
        if (requestCode == 0) {
            boolean granted = grantResults.length > 0 && allGranted(grantResults);
            if(granted){
                showRecordDialog();
            }
        }
    }

}
