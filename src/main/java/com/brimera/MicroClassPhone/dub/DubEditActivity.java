/*
 * Runs a dubbing editor. It loads a clip and its SRT subtitle lines from one folder per book,
 * chapter and video. The user picks a sentence, the video replays that sentence's span, and
 * recording the user's voice over it starts a speech evaluator that scores the reading and writes
 * a WAV file for that sentence. Two MediaPlayers take part: videoPlayer plays the clip, muted
 * while recording or replaying, and audioPlayer replays a sentence's take. A 100 ms timer posts
 * messages to a main-thread handler, which moves the seek bar, loops the sentence and ends
 * recording. Scores are kept as a draft, and preview hands every line to AudioTaskService, whose
 * broadcast reply opens the player screen.
 */
package com.brimera.MicroClassPhone.dub;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brimera.MicroClassPhone.R;
import com.brimera.MicroClassPhone.dubbing.UserDraftDao;
import com.brimera.MicroClassPhone.dub.adapter.DubItemAdapter;
import com.brimera.MicroClassPhone.dub.audio.service.AudioTaskService;
import com.brimera.MicroClassPhone.dub.subtitle.SrtParser;
import com.brimera.MicroClassPhone.dub.subtitle.SubtitleLine;
import com.brimera.MicroClassPhone.main.MyApplication;
import com.base.BaseActivity;
import com.base.PreferenceHelper;
import com.util.log.Logger;
import com.util.DateUtils;
import com.util.FileUtils;
import com.util.NetworkUtils;
import com.util.StorageUtils;
import com.util.StringUtils;
import com.util.TimeUtil;
import com.view.LoadingDialog;
import com.view.ToastUtil;
import com.iflytek.cloud.EvaluatorListener;
import com.iflytek.cloud.EvaluatorResult;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechEvaluator;
import com.iflytek.cloud.SpeechUtility;
import com.iflytek.ise.result.FinalResult;
import com.iflytek.ise.result.xml.XmlResultParser;

import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class DubEditActivity extends BaseActivity implements MediaPlayer.OnBufferingUpdateListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener,
        MediaPlayer.OnPreparedListener, MediaPlayer.OnSeekCompleteListener,
        MediaPlayer.OnVideoSizeChangedListener, SurfaceHolder.Callback {
    /**
     * Message codes for the handler. PlaybackProgressTask posts them from the timer thread, and
     * the receiver posts the finish message after a delay.
     */
    private static final int MSG_UPDATE_PROGRESS = 0x1000;
    private static final int MSG_REFRESH_LIST = 0x1001;
    private static final int MSG_PLAY_SENTENCE = 0x1002;
    private static final int MSG_STOP_RECORDING = 0x1003;
    private static final int MSG_FINISH_ACTIVITY = 0x1006;
    /**
     * Request code for the record-audio permission. onRequestPermissionsResult acts only on this
     * value.
     */
    private static final int DEFAULT_CODE = 0;

    private String bookId;
    private String chapterId;
    private String videoId;
    private String videoName;
    private String chapterName;
    /**
     * Set in initView. It holds video.mp4, subtitle.srt and one WAV take per sentence, named by
     * the sentence's list index, such as 0.wav and 1.wav.
     */
    private String videoDir;
    /**
     * Index of the selected sentence in subtitles. It also names the WAV file that recording,
     * playback and scoring use, so it has to change together with currentSentence.
     */
    private int currentIndex;
    /**
     * True from the start of recording until the timer's stop message, a second startRecording
     * call, a new selection or onPause. While it is set, most controls ignore taps.
     */
    private boolean isRecording=false;
    private boolean isPlayingRecord=false;
    /**
     * Read by the timer thread to decide whether to post progress updates. It is set before
     * start() and cleared on pause, stop, completion and error.
     */
    private boolean isVideoPlaying = false;

    private PowerManager.WakeLock wakeLock;
    private SpeechUtility      speechUtility;
    private SpeechEvaluator speechEvaluator;
    private ProgressDialog   progressDialog;

    private MediaPlayer videoPlayer;
    private MediaPlayer audioPlayer;

    private DubItemAdapter sentenceAdapter;
    private SubtitleLine   currentSentence;
    private List<SubtitleLine>             subtitles;
    /**
     * Passed to requestRecordPermissions when startRecording finds the permission missing.
     */
    private String[]                       requiredPermissions = {Manifest.permission.RECORD_AUDIO};
    /**
     * progressTask is non-null only while a task is scheduled, which keeps startProgressTimer from
     * scheduling a second one.
     */
    private Timer progressTimer;
    private TimerTask progressTask;

    private SurfaceHolder    surfaceHolder;
    private SurfaceView      vwPlayerSurfaceView;
    private ProgressBar      vwPlayerSeekBar;
    private TextView         vwPlayerProgressTv;
    private TextView         vwPlayerLeftDurationTv;
    private Button vwDubDeleteBtn;
    private Button vwDubPreviewBtn;
    private ListView         vwDubList;
    private View vwPlayerPlayPauseBtn;
    private View vwHeadLeftBtn;
    private ImageView vwHeadRightBtn;
    private TextView  vwHeadTitle;

    /**
     * Built in registerAudioReceiver on onResume and dropped in onPause, so a reply from the
     * service arrives only while the screen is in the foreground.
     */
    private IntentFilter                   audioTaskFilter;
    private AudioTaskReceiverFromService audioTaskReceiver;

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys are the ones initArgs reads back when the activity is recreated.
        outState.putString("bookID", bookId);
        outState.putString("chapterID", chapterId);
        outState.putString("videoID", videoId);
        outState.putString("videoName", videoName);
        outState.putString("chapterName", chapterName);
    }

    @Override
    protected void initArgs(Bundle bundle) {
        // A restored bundle takes priority over the launch intent's extras. If neither exists, all
        // five ids stay null.
        if (bundle != null) {
            bookId = bundle.getString("bookID");
            chapterId = bundle.getString("chapterID");
            videoId = bundle.getString("videoID");
            videoName = bundle.getString("videoName");
            chapterName = bundle.getString("chapterName");
        } else {
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                bookId = extras.getString("bookID");
                chapterId = extras.getString("chapterID");
                videoId = extras.getString("videoID");
                videoName = extras.getString("videoName");
                chapterName = extras.getString("chapterName");
            }
        }
    }

    @Override
    protected void initView() {
        // The download root is used when the book folder exists there; otherwise the path falls
        // back to a "brimera" folder under the root dir. Example: bookId b1, chapterId c2 and
        // videoId v3 give <base>/b1/c2/.v3, a dot-prefixed video folder.
        String basePath = StorageUtils.getDownloadRoot() + File.separator + bookId;
        if (!new File(basePath).exists()) {
            basePath = StorageUtils.getRootDir() + File.separator + "brimera" + File.separator + bookId;
        }
        videoDir = basePath + File.separator + chapterId + File.separator + "." + videoId;
        currentIndex = 0;
        // The speech utility lives as long as the activity and is destroyed in onDestroy.
        speechUtility = SpeechUtility.createUtility(activity.getApplicationContext(), "appid=YOUR_APP_ID");
        // Must run after videoDir is set, because loadSubtitles builds every file path from it.
        loadSubtitles();
    }

    /**
     * Marks each parsed subtitle line with its saved score and with whether a recording exists,
     * then selects the sentence at currentIndex. Saved scores are read only when
     * MyApplication.initialized is set.
     */
    private void loadSubtitles() {
        String subtitlePath = videoDir + File.separator + "subtitle.srt";
        String scoreStr = null;
        String[] scoreArr=null;
        if(MyApplication.initialized){
            String uid= PreferenceHelper.getInstance().getString("uid");
            scoreStr= UserDraftDao.getDraftScore(bookId, chapterId, videoId, uid);
            if(StringUtils.isNotEmpty(scoreStr)){
                // The pipe is escaped because split takes a regex. Example: "0.6|85" becomes
                // ["0.6","85"].
                scoreArr=scoreStr.split("\\|");
            }
        }
        if(new File(subtitlePath).exists()){
            this.subtitles= SrtParser.parse(subtitlePath);
            if(subtitles!=null){
                for(int i=0;i<subtitles.size();i++){
                    SubtitleLine lineSrt= subtitles.get(i);
                    if(lineSrt!=null){
                        if(scoreArr!=null&&scoreArr.length>0&&StringUtils.isNotEmpty(scoreArr[i])){
                            lineSrt.weight=Float.parseFloat(scoreArr[i]);
                        }
                        //判断是否有录音
                        File recordingFile = new File(videoDir + File.separator + i + ".wav");
                        // A take's existence alone marks the line as checked, whether or not it
                        // has a score.
                        if (recordingFile.exists()) {
                            lineSrt.checked = true;
                        }
                    }
                }
                // A selection is made only when the list has at least one line; with an empty list
                // currentSentence stays null and most actions do nothing.
                if(subtitles.size()>currentIndex){
                    currentSentence=subtitles.get(currentIndex);
                    currentSentence.selected=true;
                }
            }
        }
    }

    @Override
    protected void initPresenter() {
        // Uses the views found in initListener, so initListener has to have run before this
        // method.
        if (StringUtils.isNotEmpty(chapterName)) {
            vwHeadTitle.setText(chapterName + " " + videoName);
        } else {
            vwHeadTitle.setText(videoName);
        }
        // Five times the normal friction shortens flings. When scrolling stops, the scroll
        // listener takes the first visible row as the current sentence.
        vwDubList.setFriction(ViewConfiguration.getScrollFriction() * 5);
        surfaceHolder = vwPlayerSurfaceView.getHolder();
        // The push-buffers type has no effect on newer Android versions, where surfaces manage
        // their own buffers.
        surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        // The player is prepared only in surfaceCreated, so videoPlayer stays null until the
        // surface exists.
        surfaceHolder.addCallback(this);
        refreshList();
        // The help dialog appears on every launch until the user has once pressed its confirm
        // button.
        if (!PreferenceHelper.getInstance().getBoolean("first_show_help")) {
            showHelpDialog();
        }
    }

    @Override
    protected void initWindow() {
        setContentView(R.layout.dub_activity_edit);
    }

    @Override
    protected void initListener() {
        // Looks up every view the activity uses. initPresenter and initData dereference these
        // fields.
        vwHeadLeftBtn = findViewById(R.id.head_left);
        vwHeadRightBtn = (ImageView) findViewById(R.id.head_right);
        vwHeadRightBtn.setVisibility(View.VISIBLE);
        vwHeadRightBtn.setImageResource(R.drawable.title_btn_help);
        vwHeadTitle = (TextView) findViewById(R.id.head_title);
        vwPlayerSeekBar = (ProgressBar) findViewById(R.id.trackSeekBar);
        vwPlayerSurfaceView = (SurfaceView) findViewById(R.id.surfaceView);
        vwPlayerPlayPauseBtn = findViewById(R.id.playButton);
        vwPlayerProgressTv = (TextView) findViewById(R.id.progressTextView);
        vwPlayerLeftDurationTv = (TextView) findViewById(R.id.durationTextView);
        vwDubDeleteBtn = (Button) findViewById(R.id.deleteButton);
        vwDubPreviewBtn = (Button) findViewById(R.id.previewButton);
        vwDubList = (ListView) findViewById(R.id.listView);
    }

    @Override
    protected void initData() {
        // A tap on the video surface toggles play and pause.
        vwPlayerSurfaceView.setOnClickListener(playClickListener);
        vwDubList.setOnItemClickListener(itemClickListener);
        vwDubList.setOnScrollListener(scrollListener);
        // Button clicks go to this activity's onClick, which handles them by view id and then
        // passes them to the base class.
        vwDubPreviewBtn.setOnClickListener(this);
        vwDubPreviewBtn.setOnClickListener(this);
        vwPlayerPlayPauseBtn.setOnClickListener(this);
        vwDubDeleteBtn.setOnClickListener(this);
        vwDubPreviewBtn.setOnClickListener(this);
        vwHeadLeftBtn.setOnClickListener(this);
        vwHeadRightBtn.setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each of these three steps is undone in onPause.
        acquireWakeLock();
        registerAudioReceiver();
        startProgressTimer();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The flags are cleared before evaluation stops so that the timer stops counting recording
        // progress and the controls unlock.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        isRecording=false;
        isPlayingRecord=false;
        stopEvaluation();
        pauseAudio();
        pauseVideo();
        releaseWakeLock();
        unregisterAudioReceiver();
        stopProgressTimer();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        //关闭滚动监听
        vwDubList.setOnScrollListener(null);
        //销毁音频
        releaseAudioPlayer();
        //销毁视频
        releaseVideoPlayer();
        //关闭进度条
        stopProgressTimer();
        //关闭开放语音
        if(speechUtility!=null){
            speechUtility.destroy();
        }
        speechUtility=null;
        //关闭测评
        if(speechEvaluator!=null){
            speechEvaluator.destroy();
        }
        speechEvaluator=null;
        // Once the evaluator field is null, onResult ignores any late result.
        speechEvaluatorListener=null;
        //销毁数据字幕
        if(subtitles!=null){
            subtitles.clear();
        }
        subtitles=null;
        currentSentence=null;
        //移除消息队列
        handler.removeCallbacksAndMessages(null);
        Logger.info(tag, "onDestroy");
    }

    /**
     * 请求权限
     *
     * @param permissions 请求的权限
     */
    private void requestRecordPermissions(String... permissions) {
        // Requests only the permissions that getDeniedPermissions returns; when none are returned,
        // no dialog appears.
        if (permissions == null) {
            return;
        }
        List<String> permissionsList = getDeniedPermissions(permissions);
        if (permissionsList != null && permissionsList.size() > 0) {
            ActivityCompat.requestPermissions(this, permissionsList.toArray(new String[permissionsList.size()]), DEFAULT_CODE);
        }
    }

    @Override  //权限请求回调
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == DEFAULT_CODE) {
            // On a grant, starts recording the way startRecording's granted branch does, without
            // its 500 ms wait. isRecording must be true before startEvaluation, which otherwise
            // returns at once.
            if (grantResults.length > 0 && allGranted(grantResults)) {
                if (currentSentence!= null) {
                    if (videoPlayer != null) {
                        videoPlayer.setVolume(0, 0);
                    }
                    seekVideo(currentSentence.beginTime);
                    currentSentence.position = 0;
                    isRecording = true;
                    startEvaluation(currentSentence);
                }
            } else {
                // Denial only shows a toast saying recording permission is required for dubbing.
                // Nothing is retried.
                ToastUtil.show(activity,R.drawable.tips_warning, "必须同意录音权限才能配音！");
            }
        }
    }

    private void refreshList() {
        // With no lines, no adapter is set and the list stays empty.
        if(subtitles==null||subtitles.size()<1){
            return;
        }
        // The adapter keeps this same list, so changes to selected, checked, weight or position
        // show up after notifyDataSetChanged.
        if(sentenceAdapter==null){
            sentenceAdapter=new DubItemAdapter(DubEditActivity.this,subtitles);
            vwDubList.setAdapter(sentenceAdapter);
        }else{
            sentenceAdapter.notifyDataSetChanged();
        }
    }

    @Override  //返回监听
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back leaves at once when no sentence has a positive score or the app is not initialized;
        // otherwise it asks whether to keep the takes.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (!hasAnyScore()||!MyApplication.initialized) {
                pauseVideo();
                pauseAudio();
                onBackPressed();
            } else {
                showKeepOrDeleteDialog();
            }
        }
        return false;
    }

    private void saveRecord() {
        // Saves nothing unless MyApplication.initialized is set. The local videoName joins chapter
        // and video names for the draft title and hides the field.
        if (!MyApplication.initialized) {
            return;
        }
        String uid= PreferenceHelper.getInstance().getString("uid");
        String score= buildScoreString();
        String dateTime= DateUtils.formatDateTime(new Date());
        String videoName=this.chapterName+" "+this.videoName;
        UserDraftDao.saveDraft(uid,bookId,chapterId,videoId,videoName,score,dateTime);
    }

    private void showKeepOrDeleteDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("温馨提示");
        // Keep stores the draft before leaving. Delete removes the take files and the draft row
        // before leaving.
        builder.setMessage("是否保留本次配音?")
                .setPositiveButton("保留", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        saveRecord();
                        dialog.dismiss();
                        onBackPressed();
                    }
                }).setNegativeButton("删除", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                deleteRecordingFiles();
                onBackPressed();
            }
        }).show();
    }

    private void showHelpDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        // Lists the three steps: tap a sentence to hear the original, tap record to dub, tap
        // preview to compose and play.
        String msg = "" + "1.点击列表中每段句子，播放原音；\n" + "2.点击右侧录音按钮，开始录音；\n" + "3.点击预览，合成录音并播放。";
        builder.setMessage(msg);
        builder.setTitle("配音操作说明");
        builder.setNegativeButton("确定", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Confirming stores first_show_help, so initPresenter stops showing the dialog on
                // later launches.
                PreferenceHelper.getInstance().putBoolean("first_show_help", true);
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.head_left:
                // Leaving is blocked while a take is recording or replaying.
                if (!isPlayingRecord && !isRecording) {
                    pauseVideo();
                    pauseAudio();
                    if (!hasAnyScore()||!MyApplication.initialized) {
                        onBackPressed();
                    } else {
                        showKeepOrDeleteDialog();
                    }
                }
                break;
            case R.id.head_right:
                showHelpDialog();
                break;
            case R.id.previewButton://预览
                if (!isPlayingRecord && !isRecording) {
                    // Preview needs every line checked, with a positive score and an existing take
                    // file; otherwise a toast asks the user to keep dubbing.
                    if (hasAllRecordings()) {
                        pauseVideo();
                        pauseAudio();
                        stopProgressTimer();
                        if (progressDialog == null) {
                            // Created once and reused. It is dismissed by the service's broadcast
                            // reply or by onPause.
                            progressDialog = LoadingDialog.create(this, "正在合成，请稍等...");
                        }
                        progressDialog.show();
                        if (subtitles != null) {
                            Intent intent = new Intent(activity, AudioTaskService.class);
                            intent.setAction("audio_action_compose_encode");
                            Bundle bundle = new Bundle();
                            // The cast needs the list to be an ArrayList at runtime; any other
                            // List type throws ClassCastException.
                            bundle.putSerializable("srts", (ArrayList<SubtitleLine>) subtitles);
                            bundle.putString("bookID", bookId);
                            bundle.putString("chapterID", chapterId);
                            bundle.putString("videoID", videoId);
                            bundle.putString("videoIDPath", videoDir);
                            // Duration is sent in whole seconds. Example: 65432 ms becomes 65.
                            // videoPlayer must be non-null at this point.
                            bundle.putInt("duration", videoPlayer.getDuration() / 1000);
                            intent.putExtras(bundle);
                            activity.startService(intent);
                        }
                    } else {
                        ToastUtil.show(activity, R.drawable.tips_warning, "请继续配音");
                    }
                }
                break;
            case R.id.deleteButton://重置
                if (!isPlayingRecord && !isRecording) {
                    pauseVideo();
                    pauseAudio();
                    //删除所有录音，重新配音
                    deleteRecordingFiles();
                    vwPlayerPlayPauseBtn.setVisibility(View.VISIBLE);
                    if (subtitles != null) {
                        for (SubtitleLine srt : subtitles) {
                            srt.selected = false;
                            srt.checked = false;
                            srt.weight = 0;
                            srt.position = 0;
                        }
                        currentIndex = 0;
                        vwDubList.smoothScrollToPosition(currentIndex);
                        // Selection returns to the first sentence, and the seek replays it from
                        // its start.
                        currentSentence = subtitles.get(currentIndex);
                        if (currentSentence != null) {
                            currentSentence.selected = true;
                            if (videoPlayer != null) {
                                // Recording and replaying leave the video muted, so volume is
                                // restored before the original plays again.
                                videoPlayer.setVolume(1, 1);
                            }
                            seekVideo(currentSentence.beginTime);
                        }
                    }
                    isRecording=false;
                    isPlayingRecord=false;
                    refreshList();
                    ToastUtil.show(activity,R.drawable.tips_smile, "已重置");
                }
                break;
            case R.id.playButton://播放
                // A non-null adapter means subtitles were loaded.
                if (sentenceAdapter!=null&&!isRecording && !isPlayingRecord) {
                    pauseAudio();
                    if (videoPlayer != null) {
                        videoPlayer.setVolume(1, 1);
                    }
                    startVideo();
                }
            break;
            default:
                break;
        }
        // The base class sees every click after this switch has handled it.
        super.onClick(v);
    }

    /**
     * 初始化音频
     */
    private void initAudioPlayer() {
        // The player and its listeners are created once. Later calls stop and reset it back to
        // idle, the only state in which setDataSource is accepted again.
        if (audioPlayer == null) {
            audioPlayer = new MediaPlayer();
            audioPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            audioPlayer.setOnCompletionListener(audioCompletionListener);
            audioPlayer.setOnErrorListener(audioErrorListener);
            audioPlayer.setOnPreparedListener(audioPreparedListener);
        } else {
            audioPlayer.stop();
            audioPlayer.reset();
        }
    }

    /**
     * Prepares the take synchronously; audioPreparedListener starts the sound.
     */
    private void playAudio(String path) {
        if(isFinishing()){
            return;
        }
        initAudioPlayer();
        try {
            audioPlayer.setDataSource(path);
            setVolumeControlStream(AudioManager.STREAM_MUSIC);
            audioPlayer.prepare();
        } catch (Exception e) {
            // On failure the flag is cleared so controls unlock. No error is shown.
            isPlayingRecord = false;
            e.printStackTrace();
        }
    }

    /**
     * 暂停音频
     */
    private void pauseAudio() {
        // Does nothing unless audio is playing, so isPlayingRecord is left as it is when the
        // player is idle.
        if (audioPlayer != null && audioPlayer.isPlaying()) {
            audioPlayer.pause();
            isPlayingRecord = false;
            Logger.info(tag, "暂停音频");
        }
    }

    /**
     * 回收音频
     */
    private void releaseAudioPlayer() {
        if (audioPlayer != null) {
            audioPlayer.stop();
            audioPlayer.release();
            audioPlayer = null;
        }
    }

    /**
     * 初始化视频
     */
    private void initVideoPlayer() {
        // This activity receives every video callback. A reused player is stopped and reset so a
        // new data source can be set.
        if (videoPlayer == null) {
            videoPlayer = new MediaPlayer();
            videoPlayer.setOnBufferingUpdateListener(this);
            videoPlayer.setOnCompletionListener(this);
            videoPlayer.setOnPreparedListener(this);
            videoPlayer.setOnSeekCompleteListener(this);
            videoPlayer.setOnVideoSizeChangedListener(this);
            videoPlayer.setOnErrorListener(this);
            videoPlayer.setOnInfoListener(this);
        } else {
            videoPlayer.stop();
            videoPlayer.reset();
        }
    }

    /**
     * 准备视频
     */
    private void prepareVideo() {
        if(isFinishing()){
            return;
        }
        initVideoPlayer();
        // When video.mp4 is missing, the player exists but has no source; onPrepared never fires,
        // so the seek bar and the sentence seek are never set up.
        String videoPath = videoDir + File.separator + "video.mp4";
        if (!new File(videoPath).exists()) {
            return;
        }
        try {
            videoPlayer.setDataSource(videoPath);
            // Keeps the CPU awake during playback. The platform requires the WAKE_LOCK permission
            // for this call.
            videoPlayer.setWakeMode(activity.getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
            setVolumeControlStream(AudioManager.STREAM_MUSIC);
            videoPlayer.setDisplay(surfaceHolder);
            // After this synchronous prepare, onPrepared sets the seek bar range and seeks to the
            // current sentence.
            videoPlayer.prepare();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void startVideo() {
        if (videoPlayer != null) {
            // The flag is set before start() so the timer thread begins posting progress. The play
            // overlay is hidden.
            isVideoPlaying = true;
            videoPlayer.start();
            vwPlayerPlayPauseBtn.setVisibility(View.GONE);
        }
    }

    private void pauseVideo() {
        // Only a playing player is paused; the overlay comes back so the user can resume.
        if (videoPlayer != null && videoPlayer.isPlaying()) {
            isVideoPlaying = false;
            videoPlayer.pause();
            vwPlayerPlayPauseBtn.setVisibility(View.VISIBLE);
            Logger.info(tag, "暂停视频");
        }
    }

    private void stopVideo() {
        if (videoPlayer != null) {
            isVideoPlaying = false;
            // A stopped player must be prepared again before it can start. surfaceCreated does
            // this through prepareVideo.
            videoPlayer.stop();
        }
    }

    private void releaseVideoPlayer() {
        if (videoPlayer != null) {
            isVideoPlaying = false;
            videoPlayer.stop();
            videoPlayer.release();
            videoPlayer = null;
        }
    }

    /**
     * 设置视频播放进度
     *
     * @param seekVideoPositionTo
     */
    private void seekVideo(int seekVideoPositionTo) {
        Logger.info(tag, "seekVideoPositionTo = " + seekVideoPositionTo);
        // Negative positions are ignored. Every accepted seek ends in onSeekComplete, which starts
        // the video if it is paused, so seeking is how a sentence starts playing. Example:
        // beginTime 12000 seeks to 12 s and plays from there.
        if (videoPlayer != null && seekVideoPositionTo >= 0) {
            videoPlayer.seekTo(seekVideoPositionTo);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Logger.info(tag, "surfaceChanged..........");
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Each time the surface is recreated, such as on return from the background, the player is
        // reset and prepared again, and onPrepared seeks back to the current sentence.
        this.surfaceHolder = holder;
        Logger.info(tag, "surfaceCreated............");
        prepareVideo();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Logger.info(tag, "surfaceDestroyed..........");
        // The display the player drew on is gone, so playback is stopped rather than paused.
        stopVideo();
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        Log.i(tag, "onInfo" + what);
        switch (what) {
            case MediaPlayer.MEDIA_INFO_BUFFERING_END:
              // When buffering ends, the play overlay is hidden.
              vwPlayerPlayPauseBtn.setVisibility(View.GONE);
                break;
        }
        return false;
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        // Checks the videoPlayer field, not mp, so it acts on the current player.
        if (!videoPlayer.isPlaying()) {
            startVideo();
        }
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        // Only a size with positive width is logged.
        if (width > 0) {
            logVideoSize(width, height);
        }
    }

    public void logVideoSize(int width, int height) {
        Logger.info(tag, "onVideoSizeChanged.........." + width + ":" + height);
    }


    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        Logger.info(tag, "onBufferingUpdate" + percent);
    }

    /**
     * Returning true means MediaPlayer will not follow this error with onCompletion. For unknown
     * and -38 errors the player is only stopped. Any other error releases it and nulls the field,
     * and most callers check videoPlayer for null before using it.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Logger.error(tag, "onError.........." + what);
        switch (what) {
            case MediaPlayer.MEDIA_ERROR_UNKNOWN:
            case -38:
                stopVideo();
                break;
            default:
                if (videoPlayer != null) {
                    isVideoPlaying = false;
                    videoPlayer.stop();
                    videoPlayer.release();
                    videoPlayer = null;
                }
                break;
        }
        return true;
    }


    @Override
    public void onPrepared(MediaPlayer mp) {
        Logger.info(tag, "onPrepared..........");
        if (subtitles != null && currentSentence != null) {
            // The seek bar's maximum is in milliseconds, the same unit as getCurrentPosition in
            // the progress message.
            vwPlayerSeekBar.setMax(videoPlayer.getDuration());
            videoPlayer.setVolume(1.0f, 1.0f);
            // This seek starts playback from the sentence start through onSeekComplete.
            // startProgressTimer does nothing if a task is already scheduled.
            seekVideo(currentSentence.beginTime);
            startProgressTimer();
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        Logger.info(tag, "onCompletion..........");
        // Clearing the flag stops the timer from posting progress and loop messages.
        isVideoPlaying = false;
    }

    private View.OnClickListener playClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Taps are ignored while recording or replaying a take, or before a player exists.
            if(isRecording||isPlayingRecord||videoPlayer==null){
                return;
            }
            if(videoPlayer.isPlaying()){
                pauseVideo();
                pauseAudio();
                isRecording=false;
                isPlayingRecord=false;
            }else{
                startVideo();
            }
        }
    };

    private AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            switch (scrollState) {
                // 当不滚动时
                case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                    Logger.info(tag, "onScrollStateChanged:滑动停止");
                    // When scrolling stops, the first visible row becomes the current sentence
                    // unless the last row is visible. Example: with 10 lines and row 9 visible,
                    // nothing changes, so rows near the end can only be chosen by tapping them.
                    if (subtitles != null&&vwDubList.getLastVisiblePosition() != subtitles.size() - 1) {
                        currentIndex= vwDubList.getFirstVisiblePosition();
                        vwDubList.smoothScrollToPosition(currentIndex);
                        // Any recording or replay in progress is stopped before the selection
                        // moves, so a take cannot continue on a different sentence.
                        stopEvaluation();
                        pauseAudio();
                        for (SubtitleLine srt : subtitles) {
                            srt.selected = false;
                        }
                        currentSentence = subtitles.get(currentIndex);
                        if (currentSentence != null) {
                            currentSentence.selected = true;
                            isRecording=false;
                            isPlayingRecord=false;
                            refreshList();
                            if (videoPlayer != null) {
                                videoPlayer.setVolume(1, 1);
                            }
                            seekVideo(currentSentence.beginTime);
                        }
                    }
                    break;

                // 拖动
                case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                    Logger.info(tag, "onScrollStateChanged:正在滚动");
                    break;

                // 非拖动状态
                case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
                    Logger.info(tag, "onScrollStateChanged:惯性继续滚动");
                    break;
            }
        }

        // OnScrollListener.onScroll
        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        }
    };

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Logger.info(tag, "onItemClick");
            // The scroll listener is detached during the scroll started by code. Otherwise its
            // idle event would replace the tapped row with the first visible row. It is attached
            // again 200 ms later, after setSelection.
            vwDubList.setOnScrollListener(null);
            currentIndex = position;
            vwDubList.smoothScrollToPosition(currentIndex);
            vwDubList.postDelayed(new Runnable() {
                @Override
                public void run() {
                    vwDubList.setSelection(currentIndex);
                    vwDubList.setOnScrollListener(scrollListener);
                }
            }, 200);

            stopEvaluation();
            pauseAudio();
            if (subtitles == null) {
                return;
            }
            for (SubtitleLine srt : subtitles) {
                srt.selected = false;
            }
            currentSentence = subtitles.get(currentIndex);
            if (currentSentence != null) {
                currentSentence.selected = true;
                isRecording=false;
                isPlayingRecord=false;
                refreshList();
                if (videoPlayer != null) {
                    videoPlayer.setVolume(1, 1);
                }
                seekVideo(currentSentence.beginTime);
                // Restarts the timer if it was stopped, for example by preview.
                startProgressTimer();
            }
        }
    };

    /**
     * Bound to the main looper so the timer thread's messages can touch views and players.
     */
    private Handler handler=new Handler(Looper.getMainLooper()){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                case MSG_UPDATE_PROGRESS:
                    if(videoPlayer!=null&&videoPlayer.isPlaying()){
                        vwPlayerSeekBar.setProgress(videoPlayer.getCurrentPosition());
                        // Both labels show whole seconds. Example: 75300 ms gives 75. The second
                        // label shows the full duration.
                        String currentPositionFormat = TimeUtil.formatTime( videoPlayer.getCurrentPosition() / 1000);
                        String leftDurationFormat = TimeUtil.formatTime( videoPlayer.getDuration() / 1000);
                        vwPlayerProgressTv.setText(currentPositionFormat);
                        vwPlayerLeftDurationTv.setText(leftDurationFormat);
                    }
                    break;
                case MSG_REFRESH_LIST:
                    refreshList();
                    break;
                case MSG_PLAY_SENTENCE:
                    // Loops the sentence: seeking back to beginTime restarts it through
                    // onSeekComplete.
                    if (currentSentence != null)
                        seekVideo(currentSentence.beginTime);
                    break;
                case MSG_STOP_RECORDING:
                    // Stopping the evaluator makes it deliver its final result to
                    // speechEvaluatorListener.onResult, which scores the line and replays the
                    // take.
                    if (currentSentence != null) {
                        pauseVideo();
                        isRecording = false;
                        stopEvaluation();
                    }
                    break;
                case MSG_FINISH_ACTIVITY:
                    pauseVideo();
                    pauseAudio();
                    onBackPressed();
                    break;
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Works as a toggle. While recording, a second call stops the evaluator and pauses the video.
     * It is refused during playback of a take or before a player exists.
     */
    public void startRecording() {
        if (videoPlayer == null||isPlayingRecord) {
            return;
        }
        if (isRecording) {
            if (currentSentence != null) {
                isRecording = false;
                stopEvaluation();
                pauseVideo();
            }
            return;
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)!= PackageManager.PERMISSION_GRANTED) {
            // When the permission is missing, recording continues in onRequestPermissionsResult
            // once the user grants it.
            requestRecordPermissions(requiredPermissions);
        } else {
            if (currentSentence!= null) {
                // The video replays the sentence silently from its start while the voice is
                // captured. The position counter starts from zero for the timer.
                videoPlayer.setVolume(0, 0);
                seekVideo(currentSentence.beginTime);
                currentSentence.position = 0;
                try{
                    // Blocks the calling thread for 500 ms between the seek and the start of
                    // evaluation.
                    Thread.sleep(500);
                }catch(Exception e){
                    e.printStackTrace();
                }
                // The flag must be set before startEvaluation, which returns at once when it is
                // false.
                isRecording = true;
                startEvaluation(currentSentence);
            }
        }
    }

    public void playRecording() {
        // Plays the current sentence's take over the muted video replaying from beginTime. With no
        // take file, the video still seeks but no audio plays.
        if (videoPlayer == null || isRecording || isPlayingRecord) {
            return;
        }
        if (currentSentence != null) {
            videoPlayer.setVolume(0, 0);
            seekVideo(currentSentence.beginTime);
        }
        String recordingPath = videoDir + File.separator + currentIndex + ".wav";
        if (new File(recordingPath).exists()) {
            isPlayingRecord = true;
            playAudio(recordingPath);
        }
    }


    private boolean isSentenceEnding(String txt) {
        // Text ending in ".", "!", "?" or ";" is treated as a sentence. Example: "Hello there." is
        // graded as a sentence and "apple" as a word.
        return StringUtils.isNotEmpty(txt) && (txt.endsWith(".") || txt.endsWith("!") || txt.endsWith("?") || txt.endsWith(";"));
    }

    /**
     * Only the first matching rule applies, and replace removes every occurrence of the character.
     * Example: "Mr. Smith." becomes "Mr Smith". Text with spaces and none of the end marks has its
     * spaces turned into line breaks: "ice cream" becomes "ice\ncream".
     */
    private String stripPunctuation(String txt) {
        if (txt.endsWith("!"))
            return txt.replace("!", "");
        else if (txt.endsWith("."))
            return txt.replace(".", "");
        else if (txt.endsWith("?"))
            return txt.replace("?", "");
        else if (txt.contains(" "))
            return txt.replace(" ", "\n");
        return txt;
    }

    private void stopEvaluation(){
        // Does nothing unless an evaluation is running. Exceptions from stopping are logged and
        // swallowed.
        if(speechEvaluator!=null&&speechEvaluator.isEvaluating()){
            try{
                speechEvaluator.stopEvaluating();
            }catch(Exception e){
                e.printStackTrace();
            }
            Logger.info(tag,"停止语音测评");
        }
    }

    private void startEvaluation(SubtitleLine line) {
        // Returns silently when not recording, offline, with empty text, without an evaluator, or
        // while an evaluation is already running. isRecording then stays true and the timer still
        // ends the take at the sentence's duration.
        if (!isRecording) {
            return;
        }
        if (!NetworkUtils.isNetworkAvailable(activity)) {
            return;
        }
        String text=line.text;
        if (!StringUtils.isNotEmpty(text)) {
            return;
        }
        if(speechEvaluator==null){
            // Created once and reused; it is destroyed in onDestroy.
            speechEvaluator=SpeechEvaluator.createEvaluator(activity.getApplicationContext(), null);
        }
        SpeechEvaluator evaluator = speechEvaluator;
        if (evaluator == null) {
            return;
        }
        if (evaluator.isEvaluating()) {
            return;
        }
        evaluator.setParameter("params", "");
        evaluator.setParameter("language", "en_us");
        evaluator.setParameter("sample_rate", "16000");
        evaluator.setParameter("text_encoding", "utf-8");
        evaluator.setParameter("vad_bos", "4000");
        evaluator.setParameter("vad_eos", "700");
        evaluator.setParameter("speech_timeout", "10000");
        evaluator.setParameter("result_level", "plain");
        evaluator.setParameter("audio_format", "wav");
        String recordingPath = videoDir + File.separator + currentIndex + ".wav";
        Logger.info(tag,"录音地址："+recordingPath);
        // The evaluator saves its captured audio to the same index-named WAV file that
        // playRecording, hasAllRecordings and the service read.
        evaluator.setParameter("ise_audio_path", recordingPath);
        String text2 = text.trim();
        // The check runs on the untrimmed text but the trimmed text is sent. Example: "Hi. " ends
        // with a space, so it is graded as a word and sent as "[word]" on one line and "Hi" on the
        // next.
        if (isSentenceEnding(text)) {
            evaluator.setParameter("category", "read_sentence");
            Logger.info(tag,"评测类型:read_sentence");
        } else {
            text2 = "[word]" + "\n" + stripPunctuation(text2);
            evaluator.setParameter("category", "read_word");
            Logger.info(tag,"评测类型:read_word");
        }
        if (StringUtils.isNotEmpty(text2) && evaluator != null) {
            Logger.info(tag, "评测内容:" + text2);
            // Results come back through speechEvaluatorListener.
            evaluator.startEvaluating(text2, null, speechEvaluatorListener);
        }
    }

    private EvaluatorListener speechEvaluatorListener = new EvaluatorListener() {
        @Override
        public void onResult(EvaluatorResult result, boolean isLast) {
            Logger.debug(tag,"evaluator result :"+isLast);
            // Only the final result is used. Results that arrive after onDestroy has cleared the
            // evaluator are ignored.
            if(!isLast||speechEvaluator==null){
                return;
            }
            if (result != null) {
                String xml = result.getResultString();
                if(!TextUtils.isEmpty(xml)){
                    Logger.info(tag, "测评结果：" + xml);
                    XmlResultParser resultParser = new XmlResultParser();
                    FinalResult resultObj = resultParser.parse(xml);
                    if (currentSentence != null) {
                        BigDecimal bd = new BigDecimal(resultObj.total_score_f);
                        // Rounded half-up to two decimals. Example: 73.456 becomes 73.46.
                        currentSentence.weight = bd.setScale(2, BigDecimal.ROUND_HALF_UP).floatValue();
                    }
                }
                if (videoPlayer != null) {
                    // The new take plays right away over the muted video, which restarts at the
                    // sentence's beginTime.
                    videoPlayer.setVolume(0, 0);
                }
                seekVideo(currentSentence.beginTime);
                String recordingPath = videoDir + File.separator + currentIndex + ".wav";
                File file = new File(recordingPath);
                if (file.exists()) {
                    // The line is marked as recorded only when the WAV file exists. Then the list
                    // is redrawn.
                    currentSentence.checked = true;
                    playAudio(recordingPath);
                }
                refreshList();
            }
            Logger.info(tag, "测评结束");
        }

        @Override
        public void onError(SpeechError error) {
            // Only logged. Recording state is left for the timer or the user to end.
            Logger.error(tag,"测评回调出错："+error.getErrorCode());
        }

        @Override
        public void onBeginOfSpeech() {

        }

        @Override
        public void onEndOfSpeech() {

        }

        @Override
        public void onEvent(int i, int i1, int i2, Bundle bundle) {

        }

        @Override
        public void onVolumeChanged(int i, byte[] bytes) {

        }
    };

    /**
     * 是否所有句子的录音都有
     * @return
     */
    private boolean hasAllRecordings() {
        // Every line needs a checked flag, a positive score and its WAV file. A null or empty list
        // returns true. A null line skips the flag check but still needs its file.
        if (subtitles != null) {
            for (int i = 0; i < subtitles.size(); i++) {
                SubtitleLine srt = subtitles.get(i);
                if (srt != null && (!srt.checked || srt.weight <= 0)) {
                    return false;
                }
                File recordingFile = new File(videoDir + File.separator + i + ".wav");
                if (!recordingFile.exists()) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Decides whether leaving should offer the keep-or-delete dialog.
     */
    private boolean hasAnyScore() {
        if (subtitles != null) {
            for (SubtitleLine srt : subtitles) {
                if (srt.weight > 0) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Unlike hasAnyScore, checks only the recorded flag, not scores.
     */
    private boolean hasAnyRecording() {
        if (subtitles != null) {
            for (SubtitleLine srt : subtitles) {
                if (srt.checked) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Deletes every line's WAV and PCM files and the composed intermediates, then the draft row
     * for the current uid. Files that do not exist are handed to FileUtils.deleteFile all the
     * same.
     */
    private void deleteRecordingFiles() {
        if (subtitles != null) {
            for (int index = 0; index < subtitles.size(); index++) {
                SubtitleLine srt = subtitles.get(index);
                if (srt != null) {
                    FileUtils.deleteFile(videoDir + File.separator + index + ".wav");
                    FileUtils.deleteFile(videoDir + File.separator + index + ".pcm");
                }
            }
        }
        FileUtils.deleteFile(videoDir + File.separator + "record_joint.pcm");
        FileUtils.deleteFile(videoDir + File.separator + "record_compose_bg.pcm");
        FileUtils.deleteFile(videoDir + File.separator + "record_compose_bg.mp3");
        UserDraftDao.deleteDraft(PreferenceHelper.getInstance().getString("uid"),bookId, chapterId, videoId);
    }

    private void startProgressTimer() {
        // First tick after 2 s, then every 100 ms. A cancelled Timer cannot be scheduled again,
        // which is why stopProgressTimer nulls it and a new one is created here.
        if (progressTask == null) {
            progressTask = new PlaybackProgressTask();
            if (progressTimer == null) {
                progressTimer = new Timer();
            }
            progressTimer.schedule(progressTask, 2000, 100);
        }
    }

    private void stopProgressTimer() {
        if (progressTask != null) {
            progressTask.cancel();
            progressTask = null;
        }
        if (progressTimer != null) {
            // Purge removes cancelled tasks from the queue before the timer thread is ended.
            progressTimer.purge();
            progressTimer.cancel();
            progressTimer = null;
        }
    }

    /**
     * Runs on the Timer's own thread and reads fields that the main thread also changes. All view
     * and player changes go through the handler.
     */
    private class PlaybackProgressTask extends TimerTask{
        @Override
        public void run() {
            if (currentSentence == null || sentenceAdapter == null) {
                return;
            }
            if (isRecording) {
                // Counts milliseconds of recording in 100 ms steps. Example with duration 2500:
                // tick 24 reaches 2400, and since 2400 + 100 reaches 2500 it snaps to 2500; tick
                // 25 makes 2600, which is clamped, and the stop message is sent.
                currentSentence.position += 100;
                if (currentSentence.position >= currentSentence.duration) {
                    currentSentence.position = currentSentence.duration;
                    // A pending loop seek is dropped so the video does not jump back as recording
                    // ends.
                    handler.removeMessages(MSG_PLAY_SENTENCE);
                    handler.sendEmptyMessage(MSG_STOP_RECORDING);
                } else if (currentSentence.position + 100 >= currentSentence.duration) {
                    currentSentence.position = currentSentence.duration;
                    handler.sendEmptyMessage(MSG_REFRESH_LIST);
                } else {
                    handler.sendEmptyMessage(MSG_REFRESH_LIST);
                }
            }
            // The field is read once, so a release on the main thread during this tick leaves this
            // reference unchanged.
            MediaPlayer player = videoPlayer;
            if(player!=null&&isVideoPlaying){
                handler.sendEmptyMessage(MSG_UPDATE_PROGRESS);
                try {
                    // Once the video passes the sentence's endTime while neither recording nor
                    // replaying, the sentence loops. IllegalStateException covers a player that
                    // has been stopped or released meanwhile.
                    if (player.getCurrentPosition() > currentSentence.endTime && !isRecording&&!isPlayingRecord) {
                        handler.sendEmptyMessage(MSG_PLAY_SENTENCE);
                    }
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void unregisterAudioReceiver() {
        // Runs on every onPause, so the receiver is registered again, with a new instance, on the
        // next onResume.
        if (audioTaskReceiver != null) {
            unregisterReceiver(audioTaskReceiver);
        }
        audioTaskReceiver = null;
    }

    private void acquireWakeLock() {
        Logger.info(tag, "屏幕唤醒打开");
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // A new lock is made on each onResume and released in onPause. ON_AFTER_RELEASE resets the
        // user-activity timer when the lock is released, so the screen stays on a little longer.
        wakeLock = powerManager.newWakeLock((PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE), getLocalClassName());
        wakeLock.acquire();
    }

    private void releaseWakeLock() {
        Logger.info(tag, "屏幕唤醒关闭");
        if (wakeLock != null) {
            wakeLock.release();
            wakeLock = null;
        }
    }

    private void stopAudioProcessing() {
        // Sends cmd 2 on the action that the service reply uses. If this activity's receiver is
        // registered, it only dismisses the progress dialog for that value.
        Intent intent = new Intent();
        intent.putExtra("cmd", 2);
        intent.setAction("com.audioTaskUpdate");
        sendBroadcast(intent);
        Logger.info(tag, "停止音频处理动作");
    }

    private MediaPlayer.OnCompletionListener audioCompletionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            // When a take finishes, the silent video stops with it and the controls unlock.
            isPlayingRecord=false;
            pauseVideo();
        }
    };

    private MediaPlayer.OnErrorListener audioErrorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            isPlayingRecord=false;
            // Returning false makes MediaPlayer call the completion listener next, which also
            // pauses the video.
            return false;
        }
    };

    private MediaPlayer.OnPreparedListener audioPreparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
            // Starts the take as soon as prepare in playAudio completes.
            audioPlayer.start();
        }
    };

    /**
     * 注册广播
     */
    private void registerAudioReceiver() {
        // The receiver and filter are built together whenever the receiver is null, which is every
        // resume because unregisterAudioReceiver nulls it.
        if (audioTaskReceiver == null) {
            audioTaskReceiver = new AudioTaskReceiverFromService();
            audioTaskFilter = new IntentFilter();
            audioTaskFilter.addAction("com.audioTaskUpdate");
        }
        try {
            registerReceiver(audioTaskReceiver, audioTaskFilter);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    /**
     * 广播接收者负责与service通信
     */
    public class AudioTaskReceiverFromService extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every command closes the progress dialog. 1 means the composition succeeded and 4
            // means it failed; other values have no further effect.
            if (intent == null || intent.getAction() == null) {
                return;
            }
            if (intent.getAction().equals("com.audioTaskUpdate")) {
                int cmd = intent.getIntExtra("cmd", -1);
                Logger.info(tag, "从service发出动作：" + cmd);
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                switch (cmd) {
                    case 4:
                        ToastUtil.show(activity,R.drawable.tips_error, "合成失败！");
                        break;
                    case 1:
                        Intent intentInner = new Intent(activity, DubPlayerActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putString("videoID", videoId);
                        bundle.putString("bookID", bookId);
                        bundle.putString("chapterID", chapterId);
                        bundle.putString("videoIDPath", videoDir);
                        bundle.putString("videoName", chapterName + " " + videoName);
                        bundle.putString("recordUrl", "");
                        // The score sent to the player screen is the sum of the line scores.
                        // Example: 80 and 90.5 give 170.5.
                        bundle.putDouble("score", totalScore(subtitles));
                        intentInner.putExtras(bundle);
                        startActivity(intentInner);
                        // The player screen starts first; this screen pauses and goes back 3 s
                        // later, unless onDestroy removes the message.
                        handler.sendEmptyMessageDelayed(MSG_FINISH_ACTIVITY, 3000);
                        break;
                }
            }
        }
    }

    /**
     * score序列 "0.6|85|65|45|71.6"
     * @return
     */
    private String buildScoreString() {
        // Joins the line scores in list order with "|", the order loadSubtitles reads back.
        // Example: 0.6 and 85.0 give "0.6|85.0", using Java's float text form. Null lines are
        // skipped.
        String scoreTxt = "";
        for (int i = 0; i < subtitles.size(); i++) {
            SubtitleLine line = subtitles.get(i);
            if (line == null) {
                continue;
            }
            if (i == 0) {
                scoreTxt += line.weight;
            } else {
                scoreTxt += "|" + line.weight;
            }
        }
        return scoreTxt;
    }

    /**
     * A plain sum of weights, not an average. Null lines add nothing.
     */
    private float totalScore(List<SubtitleLine> srts) {
        float score = 0;
        for (int i = 0; i < srts.size(); i++) {
            SubtitleLine t = srts.get(i);
            if (t != null) {
                score += t.weight;
            }
        }
        return score;
    }

}
