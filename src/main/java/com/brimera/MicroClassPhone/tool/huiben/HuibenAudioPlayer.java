/*
 * Plays a picture book's local audio track and keeps a page-image pager in step with it. The book
 * comes from the intent or saved state, and its download folder supplies time.lrc (per-page start
 * and end times, which also set the page count), page images and audio.mp3. A Timer fires every
 * 3000 ms from a background thread and posts to PlayerHandler on the UI thread, which refreshes
 * the progress text and moves the pager to the page whose lyric window holds the current audio
 * position. The user can also turn pages with the buttons, which seeks the audio to that page's
 * start, drag sideways to scrub, or use the seek bar. While the pager animates, pageSwitching
 * blocks most actions until the scroll state returns to idle, and leaving saves the current page
 * under the book id so the next prepare resumes there.
 */
package com.brimera.MicroClassPhone.tool.huiben;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.brimera.MicroClassPhone.R;
import com.brimera.MicroClassPhone.data.store.Book;
import com.base.PreferenceHelper;
import com.player.BasePlayer;
import com.player.control.ControlUi;
import com.util.StorageUtils;
import com.util.TimeUtil;
import com.util.log.Logger;
import com.view.MyViewPager;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The inherited fields active, finishing, activity and the control views come from BasePlayer;
 * here finishing is set while a touch or seek-bar drag is in progress, and active tracks whether
 * the controller bar is shown.
 */
public class HuibenAudioPlayer extends BasePlayer implements ViewPager.OnPageChangeListener {
    /**
     * Message codes for PlayerHandler: timer-driven page sync, progress refresh, and the delayed
     * hide of the controller bar.
     */
    private static final int MSG_PAGE_SYNC = 0x3000;
    private static final int MSG_PROGRESS = 0x1000;
    private static final int MSG_IDLE_TIMEOUT = 0x20000;
    /**
     * Created during construction, so messages posted by the Timer thread are handled on the UI
     * thread.
     */
    private final Handler handler = new PlayerHandler(this);

    private MyViewPager pptViewPager;
    private ImageView nextButton;
    private ImageView previousButton;

    private ControlUi audioController;
    private Book book;
    private MediaPlayer mediaPlayer;
    private boolean playing = false;
    private int pageCount;
    /**
     * Pager index of the shown page; it is also written to preferences under the book id on exit
     * and read back in onPrepared.
     */
    private int currentPage;
    private Timer progressTimer;
    private TimerTask progressTask;
    private List<LyricLine> lyricLines;
    /**
     * Touch-down point and audio position, captured on ACTION_DOWN as the base for drag seeking.
     */
    private float touchDownX = 0;
    private float touchDownY = 0;
    private int touchDownPosition = 0;
    private String totalTimeText;
    private String bookDir;
    /**
     * True from the start of a pager move until onPageScrollStateChanged reports idle.
     */
    private boolean pageSwitching = false;
    private List<ImageView> pageViews;
    private Bitmap currentBitmap = null;
    private ImagePagerAdapter pagerAdapter;
    private List<String> pageUrls;

    private static class PlayerHandler extends Handler {
        /**
         * Weak, so a pending delayed message does not keep a closed player alive; each case
         * returns early once it is cleared.
         */
        private final WeakReference<HuibenAudioPlayer> playerRef;

        public PlayerHandler(HuibenAudioPlayer player) {
            playerRef = new WeakReference<>(player);
        }

        @Override
        public void handleMessage(Message msg) {
            System.out.println(msg);
            if (playerRef.get() == null)
                return;
            switch (msg.what) {
                case MSG_PROGRESS:
                    // Progress is only redrawn while the controller bar is visible.
                    if (!playerRef.get().pageSwitching && playerRef.get().active && playerRef.get().mediaPlayer != null) {
                        playerRef.get().setSeekProgress(playerRef.get().mediaPlayer.getCurrentPosition());
                        playerRef.get().updateTimeText(playerRef.get().mediaPlayer.getCurrentPosition());
                    }
                    break;
                case MSG_IDLE_TIMEOUT:
                    if (playerRef.get().playing && !playerRef.get().pageSwitching) {
                        playerRef.get().stopAutoHide();
                    }
                    break;
                case MSG_PAGE_SYNC:
                    if (playerRef.get().playing && !playerRef.get().finishing && !playerRef.get().pageSwitching) {
                        int page = (int) msg.obj;
                        if (playerRef.get().pptViewPager != null) {
                            // Accepts pages 0 to pageCount - 2; with 10 lyric lines that is 0..8,
                            // matching the 9 views setupPages creates.
                            if (playerRef.get().pageCount - 1 > page && page != playerRef.get().currentPage && page >= 0) {
                                Logger.debug("HuibenAudioPlayer", "跳转至" + page);
                                playerRef.get().pageSwitching = true;
                                playerRef.get().currentPage = page;
                                // Focus and clicks on the window stay disabled until the pager
                                // reports idle, which also clears pageSwitching.
                                playerRef.get().activity.getWindow().getDecorView().clearFocus();
                                playerRef.get().activity.getWindow().getDecorView().setFocusable(false);
                                playerRef.get().activity.getWindow().getDecorView().setClickable(false);
                                playerRef.get().pptViewPager.setCurrentItem(playerRef.get().currentPage);
                            }
                        }
                    }
                    break;
            }
        }
    }

    private MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
        public void onPrepared(MediaPlayer mp) {
            // Duration is in milliseconds; the seek bar max uses the same unit, so progress values
            // are audio positions.
            totalTimeText = TimeUtil.formatTime(mp.getDuration() / 1000);
            trackSeekBar.setMax(mp.getDuration());
            // Resumes at the start time of the page saved on the last exit, when the lyrics have
            // that many lines.
            int lastPage = PreferenceHelper.getInstance().getInt(book.getBookId());
            int seek = 0;
            if (lyricLines != null && lyricLines.size() > lastPage) {
                LyricLine line = lyricLines.get(lastPage);
                if (line != null) {
                    seek = (int) line.getStartTime();
                }
            }
            // seekCompleteListener starts playback after the seek if it has not started already.
            seekAudio(seek);
            playAudio();
            stopAutoHide();
        }
    };
    private MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
        public void onCompletion(MediaPlayer player) {
            // The button icon returns to play and the controller is shown again.
            playing = false;
            pauseAudio();
            startAutoHide();
        }
    };

    private MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
        public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
            Logger.error(tag, "播放错误：" + what + " " + extra);
            playing = false;
            pauseAudio();
            startAutoHide();
            // After reset the player is idle and needs a new data source and prepare before it can
            // play again.
            resetPlayer();
            return false;
        }
    };

    private MediaPlayer.OnSeekCompleteListener seekCompleteListener = new MediaPlayer.OnSeekCompleteListener() {
        public void onSeekComplete(MediaPlayer mp) {
            // Every completed seek resumes playback, so page jumps and scrubbing also un-pause.
            if (mp != null && !mp.isPlaying()) {
                playAudio();
            }
        }
    };

    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Screen size gives the lower-third cut-off and the scale for drag seeking.
            Display dis = getWindowManager().getDefaultDisplay();
            final int height = dis.getHeight();
            final int width = dis.getWidth();
            float xOffset;
            float yOffset;
            float absXoffset;
            float absYoffset;
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // finishing stays true until ACTION_UP, which holds off timer page sync and
                    // the page buttons during the touch.
                    finishing = true;
                    touchDownX = event.getX();
                    touchDownY = event.getY();
                    touchDownPosition = mediaPlayer != null ? mediaPlayer.getCurrentPosition() : 0;
                    startAutoHide();
                    break;
                case MotionEvent.ACTION_MOVE:
                    xOffset = (event.getX() - touchDownX);
                    yOffset = touchDownY - event.getY();
                    absXoffset = Math.abs(xOffset);
                    absYoffset = Math.abs(yOffset);
                    // A drag counts as a seek only when mostly horizontal, longer than 20 px, and
                    // started in the upper two thirds of the screen.
                    if (mediaPlayer != null //播放器不为空
                            && absXoffset > absYoffset //水平距离大于垂直距离
                            && absXoffset > 20 //水平距离大于20
                            && Math.abs(touchDownY) < height * 2.0 / 3.0) { //按下位置在屏幕高度2/3以内
                        finishing = true;
                        // A full screen width moves 1/25 of the track; on a 1000 px screen, a 500
                        // px drag on a 600000 ms track gives 500/1000/25*600000 = 12000 ms past
                        // the touch-down position.
                        int seek = (int) (xOffset / width / 25 * mediaPlayer.getDuration()) + touchDownPosition;
                        // Targets before the start or past the end are ignored, leaving the
                        // position unchanged.
                        if (seek >= 0 && seek < mediaPlayer.getDuration()) {
                            setSeekProgress(seek);
                            updateTimeText(seek);
                            seekAudio(seek);
                        }
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    finishing = false;
                    break;
            }
            // All events are consumed; the pager only moves through setCurrentItem.
            return true;
        }
    };
    private View.OnClickListener playPauseListener = new View.OnClickListener() {
        public void onClick(View v) {
            if (playing) {
                pauseAudio();
            } else {
                playAudio();
            }
            stopAutoHide();
        }
    };
    private SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // Seeks to where the thumb was released and resumes, then clears the drag flag set in
            // onStartTrackingTouch.
            seekAudio(seekBar.getProgress());
            playAudio();
            stopAutoHide();
            finishing = false;
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            finishing = true;
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (mediaPlayer != null) {
                // Shows the player's actual position, not the thumb's, so the text lags the thumb
                // until release.
                String now = TimeUtil.formatTime(mediaPlayer.getCurrentPosition() / 1000);
                progressTextView.setText(now + "/" + totalTimeText);
            }
        }
    };
    private View.OnClickListener nextPageListener = new View.OnClickListener() {
        @Override
        public void onClick(View arg0) {
            // Allows moving up to pageCount - 2; with pageCount 10, currentPage 7 goes to 8, while
            // at 8 the test 9 > 9 fails.
            if (pageCount - 1 > currentPage + 1 && !(finishing || pageSwitching)) {
                currentPage += 1;
                jumpToPage(currentPage);
                int seek = (int) getLyricTime(currentPage);
                // A start time of 0 means no lyric time, so the audio is left where it is.
                if (seek > 0) {
                    seekAudio(seek);
                    playButton.setBackgroundResource(R.drawable.vod_pause_button);
                }
            }
        }
    };
    private View.OnClickListener previousPageListener = new View.OnClickListener() {
        @Override
        public void onClick(View arg0) {
            if (currentPage > 0 && !(finishing || pageSwitching)) {
                currentPage -= 1;
                jumpToPage(currentPage);
                int seek = (int) getLyricTime(currentPage);
                // Page 0 is the exception, where a start time of 0 is a real position.
                if (seek > 0 || currentPage == 0) {
                    seekAudio(seek);
                    playButton.setBackgroundResource(R.drawable.vod_pause_button);
                }
            }
        }
    };
    private View.OnClickListener backListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Same teardown as the hardware back key.
            releaseResources();
        }
    };

    @Override
    protected void initWindow() {
        setContentView(R.layout.huiben_player_activity);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Lets initArgs restore the book after the activity is recreated.
        outState.putSerializable("book", book);
    }

    @Override
    protected void initArgs(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            book = (Book) savedInstanceState.getSerializable("book");
        } else {
            Bundle bundle = getIntent().getExtras();
            if (bundle != null) {
                book = (Book) bundle.getSerializable("book");
            }
        }
    }

    @Override
    protected void initView() {
        super.initView();
        // Needs book from initArgs; every later file path is built from this folder.
        bookDir = StorageUtils.getDownloadRoot() + File.separator + book.getBookId();
        audioController = new ControlUi();
        audioController.setControlViews(topControlView, bottomControlView);
    }

    @Override
    protected void initListener() {
        super.initListener();
        pptViewPager = (MyViewPager) super.findViewById(R.id.pptViewPaper);
        nextButton = (ImageView) super.findViewById(R.id.nextButton);
        previousButton = (ImageView) super.findViewById(R.id.previousButton);
        // 禁止页面手动滑动
        pptViewPager.setScrollble(false);
        // 禁止进度条
        trackSeekBar.setClickable(false);
        trackSeekBar.setFocusable(false);
    }

    @Override
    protected void initData() {
        backButton.setOnClickListener(backListener);
        nextButton.setOnClickListener(nextPageListener);
        previousButton.setOnClickListener(previousPageListener);
        playButton.setOnClickListener(playPauseListener);
        trackSeekBar.setOnSeekBarChangeListener(seekBarListener);
        audioController.setControlViews(topControlView, bottomControlView);
        pptViewPager.setOnTouchListener(touchListener);
        pptViewPager.addOnPageChangeListener(this);
    }

    /**
     * Returns the page's lyric start in milliseconds, or 0 when the page is out of range, there
     * are no lyrics, or the line is null.
     */
    private float getLyricTime(int page) {
        float seek = 0;
        if (pageCount > page)
            if (lyricLines != null) {
                LyricLine line = lyricLines.get(page);
                if (line != null)
                    seek = line.getStartTime();
            }
        return seek;
    }

    /**
     * Runs on the Timer thread; the fields are copied so that nulling them elsewhere does not
     * affect this scan. Returns the first page whose [start, end) holds the position, e.g. lines
     * [0,5000) and [5000,12000) at 7000 ms give 1, and 0 when none match or any RuntimeException
     * is thrown.
     */
    private int findCurrentLyricIndex() {
        int index = 0;
        List<LyricLine> lines = lyricLines;
        MediaPlayer player = mediaPlayer;
        if (lines == null || player == null)
            return index;
        try {
            for (int i = 0; i < pageCount - 1; i++) {
                LyricLine line = lines.get(i);
                if (line != null && line.getStartTime() <= player.getCurrentPosition() && line.getEndTime() > player.getCurrentPosition()) {
                    index = i;
                    break;
                }
            }
        } catch (RuntimeException e) {
            return 0;
        }
        return index;
    }

    @Override
    protected void initPresenter() {
        // Order matters: loadLyrics sets pageCount for setupPages, and prepareAudio's listener
        // reads lyric times to resume.
        titleTextView.setText(book.getBookName());
        loadLyrics();
        setupPages();
        prepareAudio();
    }

    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2) {

    }

    @Override
    public void onPageSelected(int arg0) {

    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // state的状态有三个，0表示空闲，1正在拖动，2松手后自动滑动中
        Logger.debug(tag, "onPageScrollStateChanged" + state);
        // State 1 is a drag, 0 idle; idle re-enables the window that the page jump disabled.
        if (state == 1) {
            pageSwitching = true;
        }
        if (state == 0) {
            activity.getWindow().getDecorView().setFocusable(true);
            activity.getWindow().getDecorView().setClickable(true);
            stopAutoHide();
            pageSwitching = false;
        }
    }

    /**
     * Idempotent through the null checks, so onResume and prepareAudio can both call it; the first
     * tick comes 3000 ms after scheduling.
     */
    private void startTimeUpdates() {
        if (progressTimer == null)
            progressTimer = new Timer();
        if (progressTask == null) {
            progressTask = new ProgressTimerTask();
            progressTimer.schedule(progressTask, 3000, 3000);
        }
    }

    // 定时刷新进度，并按歌词时间同步翻页
    private class ProgressTimerTask extends TimerTask {
        @Override
        public void run() {
            if (playing && !pageSwitching && active)
                handler.sendEmptyMessage(MSG_PROGRESS);
            // Page sync also needs more than one page and no touch in progress.
            if (playing && lyricLines != null && pageCount - 1 > 0 && !finishing && !pageSwitching) {
                int page = findCurrentLyricIndex();
                final Message message = new Message();
                message.what = MSG_PAGE_SYNC;
                message.obj = page;
                // Only the newest page target stays queued.
                handler.removeMessages(MSG_PAGE_SYNC);
                handler.sendMessage(message);
            }
        }
    }

    /**
     * A cancelled Timer cannot schedule again, so both are nulled for startTimeUpdates to rebuild.
     */
    private void cancelTimerTask() {
        if (progressTask != null) {
            progressTask.cancel();
            progressTask = null;
        }
        if (progressTimer != null) {
            progressTimer.purge();
            progressTimer.cancel();
            progressTimer = null;
        }
    }

    /**
     * View index n shows page(n+1).jpg, e.g. index 0 loads page1.jpg; a missing file leaves the
     * view blank, and page must be below pageViews.size().
     */
    public void loadPage(int page) {
        String pagePath = bookDir + "/page" + (page + 1) + ".jpg";//图片的路径
        File pageFile = new File(pagePath);
        if (!pageFile.exists()) {
            return;
        }
        final ImageView image = pageViews.get(page);
        Bitmap pageBitmap = null;
        image.setScaleType(ImageView.ScaleType.FIT_XY);
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Values below 1 decode at full size.
        options.inSampleSize = 0;
        //60kb
        options.inTempStorage = new byte[60 * 1024];
        //bitmap采集方式
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        options.inInputShareable = true;
        options.inPurgeable = true;
        try {
            // On decode failure the view keeps its previous image.
            pageBitmap = BitmapFactory.decodeFile(pagePath, options);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (pageBitmap != null) {
            image.setImageBitmap(pageBitmap);
        }
    }

    private void setupPages() {
        pageViews = new ArrayList<>();
        if (pageCount <= 0) {
            // Without lyrics the count falls back to the number of entries in the book folder.
            pageCount = countPages();
        }
        if (pageCount <= 0) {
            return;
        }
        // Creates pageCount - 1 views, indices 0 to pageCount - 2; with pageCount 1 or less the
        // adapter gets no pages.
        for (int i = 0; i < pageCount - 1; i++) {
            ImageView imageView = new ImageView(this);
            pageViews.add(imageView);
        }
        pagerAdapter = new ImagePagerAdapter(pageViews, this);
        pagerAdapter.setAllLoaded(false);
        pptViewPager.setAdapter(pagerAdapter);

        pptViewPager.setCurrentItem(currentPage);
    }

    /**
     * Counts every entry in the folder, of any type; 0 when the folder is missing.
     */
    private int countPages() {
        File dir = new File(bookDir);
        if (dir.exists()) {
            return dir.listFiles().length;
        } else {
            return 0;
        }
    }

    private void loadLyrics() {
        String lyricFile = bookDir + File.separator + "time.lrc";
        File file = new File(lyricFile);
        if (!file.exists()) {
            return;
        }
        lyricLines = BookParser.parseLyrics(lyricFile);
        if (lyricLines != null) {
            // One lyric line per page, so the line count is the page count.
            pageCount = lyricLines.size();
        }
    }

    /**
     * Returns the player to idle; exceptions are printed and the playing flag is left as it was.
     */
    private void resetPlayer() {
        try {
            if (mediaPlayer != null) {
                mediaPlayer.reset();
                playing = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Without audio.mp3 it returns before creating the player or starting the timer, so play,
     * pause and seek calls then do nothing.
     */
    private void prepareAudio() {
        String audioFile = bookDir + File.separator + "audio.mp3";
        File file = new File(audioFile);
        if (!file.exists()) {
            return;
        }
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setOnCompletionListener(completionListener);
            mediaPlayer.setOnSeekCompleteListener(seekCompleteListener);
            mediaPlayer.setOnPreparedListener(preparedListener);
            mediaPlayer.setOnErrorListener(errorListener);
        }
        // setDataSource needs an idle player, so any earlier source is cleared first.
        resetPlayer();
        Logger.debug(tag, "音频地址：" + audioFile);
        try {
            mediaPlayer.setDataSource(audioFile);
            // Synchronous prepare; a failure is only printed and leaves the player unprepared.
            mediaPlayer.prepare();
        } catch (Exception e) {
            e.printStackTrace();
        }
        startTimeUpdates();
    }

    /**
     * Ignores positions at or past the end; seekTo failures reset the player.
     */
    private void seekAudio(int msec) {
        if (mediaPlayer != null && pageCount > 0)
            try {
                if (msec < mediaPlayer.getDuration()) {
                    mediaPlayer.seekTo(msec);
                }
            } catch (Exception e) {
                e.printStackTrace();
                resetPlayer();
            }
    }

    /**
     * Hides the controller bar; does nothing during a page switch or when already hidden.
     */
    private void stopAutoHide() {
        if (pageSwitching) {
            return;
        }
        if (active) {
            active = false;
            audioController.hide();
        }
    }

    /**
     * Shows the controller bar and schedules MSG_IDLE_TIMEOUT 6000 ms later, which hides it again
     * if still playing.
     */
    private void startAutoHide() {
        if (pageSwitching) {
            return;
        }
        if (!active) {
            active = true;
            audioController.show();
            handler.removeMessages(MSG_IDLE_TIMEOUT);
            handler.sendEmptyMessageDelayed(MSG_IDLE_TIMEOUT, 6000);
        }
    }

    /**
     * Shared teardown for the back button and key; ends by leaving the activity.
     */
    private void releaseResources() {
        playing = false;

        if (pptViewPager != null) {
            pptViewPager.addOnPageChangeListener(null);
        }

        if (pageViews != null) {
            for (ImageView view : pageViews) {
                if (view.getDrawable() != null && view.getDrawable() instanceof BitmapDrawable) {
                    ((BitmapDrawable) view.getDrawable()).getBitmap().recycle();
                    view.setImageDrawable(null);
                }
            }
            if (pagerAdapter != null) {
                pagerAdapter.notifyDataSetChanged();
            }
        }

        pagerAdapter = null;

        if (pptViewPager != null) {
            pptViewPager.removeAllViews();
            pptViewPager = null;
        }
        if (book != null) {
            // Must run before book is nulled below, since the key is the book id.
            PreferenceHelper.getInstance().putInt(book.getBookId(), currentPage);
        }

        if (pageUrls != null) {
            pageUrls.clear();
        }
        pageUrls = null;

        if (lyricLines != null) {
            lyricLines.clear();
        }
        lyricLines = null;

        // Pause, reset, then release; afterwards the null player makes later play and seek calls
        // do nothing.
        pauseAudio();
        resetPlayer();
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
        mediaPlayer = null;

        book = null;

        cancelTimerTask();

        System.gc();
        // The back press is what closes the screen after cleanup.
        onBackPressed();
    }

    /**
     * Keeps the thumb within [0, max); out-of-range positions leave it where it is.
     */
    private void setSeekProgress(int progress) {
        if (progress >= 0 && progress < trackSeekBar.getMax()) {
            trackSeekBar.setProgress(progress);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        startTimeUpdates();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Playback stops and the timer is cancelled; onResume restarts only the timer, not the
        // audio.
        if (playing) {
            pauseAudio();
        }
        playing = false;
        cancelTimerTask();
    }

    /**
     * The pause icon is set here unless a page switch is in progress.
     */
    private void playAudio() {
        if (mediaPlayer != null) {
            mediaPlayer.start();
            playing = true;
            if (!pageSwitching) {
                playButton.setBackgroundResource(R.drawable.vod_pause_button);
            }
        }
    }

    private void pauseAudio() {
        if (mediaPlayer != null) {
            mediaPlayer.pause();
            playing = false;
            if (!pageSwitching) {
                playButton.setBackgroundResource(R.drawable.vod_play_button);
            }
        }
    }

    /**
     * Formats whole seconds of the position; the text is not updated while paused.
     */
    private void updateTimeText(int msec) {
        if (playing) {
            String now = TimeUtil.formatTime(msec / 1000);
            progressTextView.setText(now + "/" + totalTimeText);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Consumed so that teardown runs before the screen closes.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            releaseResources();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onHeadsetPlugChanged() {
        playAudio();
        stopAutoHide();
    }

    @Override
    protected void onPhoneStateChanged() {
        pauseAudio();
        startAutoHide();
    }

    /**
     * Moves the pager to page when no touch or switch is in progress and 0 <= page <= pageCount -
     * 2, disabling the window until onPageScrollStateChanged reports idle.
     */
    private void jumpToPage(int page) {
        if (!(finishing || pageSwitching)) {
            if (pptViewPager != null) {
                if (pageCount - 1 > page) {
                    if (page >= 0) {
                        Logger.debug("HuibenAudioPlayer", "跳转至" + page);
                        pageSwitching = true;
                        currentPage = page;
                        activity.getWindow().getDecorView().clearFocus();
                        activity.getWindow().getDecorView().setFocusable(false);
                        activity.getWindow().getDecorView().setClickable(false);
                        pptViewPager.setCurrentItem(currentPage);
                    }
                }
            }
        }
    }
}
