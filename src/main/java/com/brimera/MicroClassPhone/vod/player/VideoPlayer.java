/*
 * Video playback screen built on BasePlayer. It takes the book id, chapter list, group and child
 * indexes and free flag from saved state or the launching intent, and saves them back for
 * recreation. initView builds the PlaySelection, the ControlUi and the VideoPlayerView. initData
 * wires the buttons, seek bar and player callbacks to them. When the player reports ready, it
 * resumes from the position stored in DownloadDao. Ticks and scrub gestures drive the seek bar and
 * time text. Back, the back key and the two listed player error codes save the position and study
 * history, then finish. The inherited active flag tracks whether the controls are showing.
 */
package com.brimera.MicroClassPhone.vod.player;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.SeekBar;

import com.brimera.MicroClassPhone.R;
import com.brimera.MicroClassPhone.data.download.Chapter;
import com.brimera.MicroClassPhone.data.download.DownloadDao;
import com.brimera.MicroClassPhone.database.StudyHistoryDao;
import com.brimera.MicroClassPhone.vod.player.control.VideoPlayerView;
import com.brimera.MicroClassPhone.vod.player.model.PlaySelection;
import com.base.PreferenceHelper;
import com.player.BaseAvPlayUi;
import com.player.BasePlayer;
import com.player.control.ControlUi;
import com.player.listener.ControlsVisibilityListener;
import com.player.listener.GestureListener;
import com.util.TimeUtil;
import com.util.log.Logger;
import com.view.ToastUtil;

import java.util.ArrayList;

/**
 * 播放器界面
 */
public class VideoPlayer extends BasePlayer {


    private String bookId;                      // 图书ID
    private ArrayList<Chapter> chapters;        // 所有章节播放列表
    private int groupIndex;                     // 当前课程索引
    private int childIndex;                     // 当前小节索引
    private String isFree;                      // 是否免费

    private PlaySelection chapterModel;         // 视频播放数据
    private ControlUi controller;             // 控制栏显示和隐藏
    private VideoPlayerView playerController;   // 视频播放器

    /**
     * -1 means no scrub gesture is in progress. Otherwise it holds the position where the current
     * gesture started.
     */
    private int seekStartPosition = -1;         // 拖动开始位置
    /**
     * Latest scrub target in milliseconds, applied by onHorizontalScrollEnd.
     */
    private int seekTarget;         // 手势位置

    @Override
    protected void initArgs(Bundle bundle) {
        // A non-null bundle is restored state. Otherwise the intent extras are used, and with
        // neither the fields stay null or 0.
        if (bundle != null) {
            this.bookId = bundle.getString("bookID");
            this.groupIndex = bundle.getInt("groupIndex");
            this.childIndex = bundle.getInt("childIndex");
            this.isFree = bundle.getString("isFree");
            this.chapters = (ArrayList<Chapter>) bundle.getSerializable("chapters");
        } else {
            Bundle data = getIntent().getExtras();
            if (data == null)
                return;
            this.bookId = data.getString("bookID");
            this.groupIndex = data.getInt("groupIndex");
            this.childIndex = data.getInt("childIndex");
            this.isFree = data.getString("isFree");
            this.chapters = (ArrayList<Chapter>) data.getSerializable("chapters");
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("bookID", bookId);
        outState.putInt("groupIndex", groupIndex);
        outState.putInt("childIndex", childIndex);
        outState.putString("isFree", isFree);
        outState.putSerializable("chapters", chapters);
    }

    @Override
    protected void initPresenter() {
        // Needs chapterModel and controller from initView. The title is set only when a video is
        // selected and groupIndex is inside groups, for example "chapter > video".
        if (this.chapterModel.selected != null) {
            try {
                if (this.chapterModel.groupIndex < this.chapterModel.groups.size()) {
                    String title = this.chapterModel.groups.get(this.chapterModel.groupIndex).getChapterName();
                    String subtitle = this.chapterModel.selected.getVideoName();
                    this.titleTextView.setText(title + " > " + subtitle);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        controller.setControlViews(this.topControlView, this.bottomControlView);
    }

    @Override
    protected void initWindow() {
        setContentView(R.layout.vod_player_activity);
    }

    @Override
    protected void onStart() {
        Logger.info(this.tag, "onStart");
        // Resumes playback on every start if the player is ready, because onHeadsetPlugChanged
        // plays and hides the controls in that case.
        this.onHeadsetPlugChanged();
        super.onStart();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Logger.info(this.tag, "VideoPlayer onDestroy");
        this.chapterModel = null;
        if (this.chapters != null)
            this.chapters.clear();
        this.chapters = null;
        // playerController is nulled after release, so updateTimeDisplay's null check stops later
        // ticks from using it.
        this.playerController.stopPlayback();
        this.playerController.release();
        this.playerController = null;
    }

    @Override
    protected void initView() {
        super.initView();

        // Built from the indexes and chapter list read in initArgs. The VideoPlayerView below
        // shares this same selection.
        this.chapterModel = new PlaySelection(this.groupIndex, this.childIndex, this.chapters);

        this.controller = new ControlUi();
        this.controller.setControlViews(this.topControlView, this.bottomControlView);

        this.playerController = new VideoPlayerView(this.activity, this.chapterModel, this.bookId);
    }

    @Override
    protected void initData() {

        this.backButton.setOnClickListener(this.backClickListener);
        this.playButton.setOnClickListener(this.playPauseClickListener);
        this.trackSeekBar.setOnSeekBarChangeListener(this.seekBarListener);

        this.playerController.setCompletionListener(this.finishedListener);
        this.playerController.setEventFilter(this.errorListener);
        this.playerController.setTapListener(this.pauseListener);
        this.playerController.setTickListener(this.progressListener);
        this.playerController.setStateListener(this.preparedListener);
        this.playerController.setGestureListener(this.gestureListener);
    }

    /* ---------------------- 播放和事件监听 ------------------------ */

    private BaseAvPlayUi.StateListener preparedListener = new BaseAvPlayUi.StateListener() {

        @Override
        public void onStateChange() {
            // Looks up the stored position for the selected book, chapter and video, and starts
            // from there.
            int position = DownloadDao.getPosition(chapterModel.selected.getBookID(), chapterModel.selected.getChapterID(), chapterModel.selected.getVideoID());
            playerController.seekAndPlay(position);
            playButton.setBackgroundResource(R.drawable.vod_pause_button);
            playerController.getSurfaceView().invalidate();
        }
    };

    private BaseAvPlayUi.ProgressTickListener progressListener = new BaseAvPlayUi.ProgressTickListener() {

        @Override
        public boolean onTick() {
            updateTimeDisplay();
            return false;
        }
    };

    private ControlsVisibilityListener pauseListener = new ControlsVisibilityListener() {

        @Override
        public void setControlsVisible(boolean paused) {
            // A paused player shows the controls, and a resumed one hides them.
            if (paused) {
                showControls();
            } else {
                hideControls();
            }
        }
    };

    private android.view.View.OnClickListener playPauseClickListener = new android.view.View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Taps before the player is ready are ignored. Afterwards the state toggles and
            // hideControls runs, which only reschedules hiding while the touch lock is set.
            if (!playerController.isPlayerReady)
                return;

            if (playerController.isPlaying) {
                pauseVideo();
            } else {
                playVideo();
            }

            hideControls();
        }
    };

    private SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            if (!playerController.isPlayerReady)
                return;

            // Seeks only when the drag ends, using the bar value in milliseconds.
            playerController.seekTo(seekBar.getProgress());
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            // Sets the touch lock so that hideControls defers hiding while the bar is being
            // dragged.
            playerController.isTouchLocked = true;
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // The text shows the bar progress followed by getDuration(). Both values are divided
            // by 1000 before formatting.
            progressTextView.setText(TimeUtil.formatTime(progress / 1000) + "/" + TimeUtil.formatTime(playerController.getDuration() / 1000));
            progressTextView.invalidate();
        }
    };

    private BaseAvPlayUi.CompletionListener finishedListener = new BaseAvPlayUi.CompletionListener() {

        @Override
        public void onComplete() {
            ToastUtil.show(activity, R.drawable.tips_warning, "本小节已学完了");
            pauseVideo();
            showControls();
        }
    };

    private BaseAvPlayUi.EventFilter errorListener = new BaseAvPlayUi.EventFilter() {

        @Override
        public boolean onFilter(int what) {
            // Only codes 1 and -38 save and exit. Every code returns false.
            if (what == 1 || what == -38) {
                Logger.error(tag, "无法播放视频将退出播放器");
                saveProgressAndFinish();
            }

            return false;
        }
    };

    private android.view.View.OnClickListener backClickListener = new android.view.View.OnClickListener() {
        @Override
        public void onClick(View v) {
            saveProgressAndFinish();
        }
    };

    private GestureListener gestureListener = new GestureListener() {
        @Override
        public void onHorizontalScroll(float dY) {
            showControls();
            // The start point is taken once per gesture from getCurrentPosition(), floored at 0. Only
            // onTouchUp clears it.
            if (seekStartPosition == -1) {
                seekStartPosition = playerController.getCurrentPosition();
                if (seekStartPosition < 0) {
                    seekStartPosition = 0;
                }
            }

            // The offset scales with getDuration(). For example, dY 5 with getDuration() 600000
            // adds 5 / 25 × 600000 = 120000.
            seekTarget = (int) (dY / 25 * playerController.getDuration()) + seekStartPosition;

            // The target is kept 5000 below getDuration(). Negative targets become 0.
            if (seekTarget >= playerController.getDuration()) {
                // For example, with getDuration() 600000 and a target of 650000, the seek goes to
                // 595000.
                seekTarget = playerController.getDuration() - 5000;
            } else if (seekTarget < 0) {
                seekTarget = 0;
            }

            // This keeps the controls from auto-hiding until onHorizontalScrollEnd clears the lock.
            playerController.isTouchLocked = true;

            trackSeekBar.setProgress(seekTarget);
            trackSeekBar.invalidate();
            progressTextView.setText(TimeUtil.formatTime(seekTarget / 1000) + "/" + TimeUtil.formatTime(playerController.getDuration() / 1000));
            progressTextView.invalidate();
        }

        @Override
        public void onHorizontalScrollEnd() {
            playerController.isTouchLocked = false;
            // seekStartPosition is not reset here. A later scroll without onTouchUp continues
            // from the same start.
            playerController.seekTo(seekTarget);
            hideControls();
        }

        @Override
        public void onTouchUp() {
            playerController.isTouchLocked = false;
            seekStartPosition = -1;
        }
    };

    private void hideControls() {
        // Already hidden: nothing to do. While the touch lock is set, hiding is rescheduled
        // instead of done now.
        if (!active) return;

        if (playerController.isTouchLocked) { // 正在触摸屏幕
            playerController.scheduleHideControls();
            return;
        }

        active = false;
        controller.hide();
    }

    private void showControls() {
        // Each show also schedules an automatic hide.
        if (active) return;

        active = true;
        controller.show();
        playerController.scheduleHideControls();
    }

    private void saveProgressAndFinish() {
        this.saveProgress();
        this.finish();
    }

    /* ---------------------- 播放器进度监视 ------------------------ */

    private void updateSeekBar(int position) {
        int duration = playerController.getDuration();
        // getDuration() sets the bar maximum. When it is 0, 60000 × 3 = 180000 is used instead.
        // Progress is set only when it lies from 0 to below the maximum.
        int max = duration == 0 ? (60000 * 3) : duration;

        this.trackSeekBar.setMax(max);

        // For example, with duration 0 the maximum is 180000, so a position of 200000 leaves the
        // progress unchanged.
        if (position >= 0 && position < this.trackSeekBar.getMax()) {
            this.trackSeekBar.setProgress(position);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pauses only if playing, which also switches the button back to the play icon.
        if (playerController.isPlaying) {
            pauseVideo();
        }
    }

    private void playVideo() {
        // This starts playback and shows the pause icon. pauseVideo does the reverse.
        playerController.startPlayer();
        playButton.setBackgroundResource(R.drawable.vod_pause_button);
    }

    private void pauseVideo() {
        playerController.pausePlayer();
        playButton.setBackgroundResource(R.drawable.vod_play_button);
    }

    // 保存到数据库
    private void saveProgress() {
        // While loading, position stays 0 and the row is still written. Otherwise a non-positive
        // position skips both the row and the history.
        if (chapterModel.selected == null)
            return;
        int position = 0;
        if (!playerController.isLoading) {
            position = playerController.getCurrentPosition();
            if (position <= 0)
                return;
        }
        // The row is written only while the player is ready or loading. Otherwise only the history
        // step below can run.
        if (playerController.isPlayerReady || playerController.isLoading) {
            DownloadDao.updatePositionAndDuration(bookId, chapterModel.selected.getChapterID(),
                    chapterModel.selected.getVideoID(), position, playerController.getDuration());
        }
        // 保存观看历史
        if (isFree.equals("n")) {
            String historyChapterID = this.groupIndex + "|" + this.childIndex;
            StudyHistoryDao.saveStudyHistory(PreferenceHelper.getInstance().getString("uid"), bookId,
                    historyChapterID);
        }
    }

    private void updateTimeDisplay() {
        // Nothing updates while paused, so the bar and text keep their last values until playback
        // resumes.
        if (playerController == null || !playerController.isPlaying)
            return;
        updateSeekBar(playerController.getCurrentPosition());              // 更新进度条
        String current = TimeUtil.formatTime(playerController.getCurrentPosition() / 1000);
        String total = TimeUtil.formatTime(playerController.getDuration() / 1000);
        progressTextView.setText(current + "/" + total);                      // 更新时间栏
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key saves and finishes through the back button listener. Every key returns
        // false.
        if (keyCode == KeyEvent.KEYCODE_BACK)
            backClickListener.onClick(null);
        return false;
    }
    

    @Override
    protected void onHeadsetPlugChanged() {
        // Resumes and hides the controls only once the player is ready.
        if (playerController.isPlayerReady) {
            playVideo();
            hideControls();
        }
    }

    @Override
    protected void onPhoneStateChanged() {
        // Pauses and shows the controls only once the player is ready.
        if (playerController.isPlayerReady) {
            pauseVideo();
            showControls();
        }
    }
}
