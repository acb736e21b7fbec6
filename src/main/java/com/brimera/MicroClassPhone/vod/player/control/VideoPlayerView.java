/*
 * Plays one chapter video in a MediaPlayer on the activity's SurfaceView, choosing the video
 * through a PlaySelection. The constructor only registers this object as the surface callback, so
 * playback begins in surfaceCreated, which plays a downloaded copy from disk if one exists and
 * otherwise the item's download URL. Opening a source goes through createOrResetPlayer, which
 * builds the player and wires this object to all seven player listeners it implements. onPrepared
 * then sets isPlayerReady and duration, and startPlayer, pausePlayer and seekTo do nothing until
 * that flag is set. The flags isPlaying, isPlayerReady, isTouchLocked and isLoading are inherited
 * from BaseAvPlayUi and shared with it.
 */
package com.brimera.MicroClassPhone.vod.player.control;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.PowerManager;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.brimera.MicroClassPhone.R;
import com.brimera.MicroClassPhone.vod.player.model.PlaySelection;
import com.player.BaseAvPlayUi;
import com.util.StorageUtils;
import com.util.StringUtils;
import com.util.log.Logger;
import com.view.ToastUtil;

import java.io.File;

public class VideoPlayerView extends BaseAvPlayUi implements MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnPreparedListener, MediaPlayer.OnVideoSizeChangedListener, SurfaceHolder.Callback, MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener, MediaPlayer.OnSeekCompleteListener {
    private static final String VIDEO_TAG = "AVPlayUI";
    /**
     * Sent to the event filter from surfaceDestroyed, kept apart from the MediaPlayer error codes
     * that onError forwards.
     */
    public static final int STOP_CODE = -2;

    /**
     * Null until createOrResetPlayer runs; release and the second branch of onError set it back to
     * null so a later open builds a new player.
     */
    private MediaPlayer mediaPlayer;
    private PlaySelection selection;
    protected String path;

    /**
     * The activity's layout must contain the surfaceView and bufferView views, since both are
     * looked up here and used without null checks.
     */
    public VideoPlayerView(Activity activity, PlaySelection selection, String path) {
        this.activity = activity;
        this.selection = selection;
        this.path = path;
        this.audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        this.maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);//最大音量大小值
        surfaceView = (SurfaceView) activity.findViewById(R.id.surfaceView);
        progressBar = (ProgressBar) activity.findViewById(R.id.bufferView);
        surfaceView.setVisibility(View.VISIBLE);
        surfaceView.setOnTouchListener(touchListener);

        surfaceHolder = surfaceView.getHolder();
        // Push-buffer type is the setting older Android versions need for MediaPlayer video
        // output; newer versions apply it on their own.
        surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        surfaceHolder.addCallback(this);

    }

    @Override
    public void setEventFilter(EventFilter eventFilter) {
        this.eventFilter = eventFilter;
    }

    @Override
    public void openLocalFile(String url) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        if (StringUtils.isEmpty(url)) {
            ToastUtil.show(activity, R.drawable.tips_error, "读取下载课件失败！");
            return;
        }
        try {
            showLoading();
            // When no player exists, createOrResetPlayer creates one and registers this view for all its
            // callbacks. An existing player is used as it is.
            if (mediaPlayer == null) {
                createOrResetPlayer();
            }
            mediaPlayer.setDataSource(url);
            mediaPlayer.setWakeMode(activity.getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
            activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
            mediaPlayer.setDisplay(this.surfaceHolder);
            mediaPlayer.prepare();
        } catch (Exception e) {
            e.printStackTrace();
            dismissLoading();
            Logger.error(VIDEO_TAG, e.toString());
            ToastUtil.show(activity, R.drawable.tips_error, "读取下载课件失败！");
        }
    }

    @Override
    public void openRemoteUrl(String url) {
        this.remoteUrl = url;
        if (activity == null || activity.isFinishing()) {
            return;
        }

        if (StringUtils.isEmpty(url)) {
            dismissLoading();
            Logger.error(VIDEO_TAG, "播放地址是空的" + url);
            return;
        }

        try {
            if (mediaPlayer == null) {
                createOrResetPlayer();
            }
            mediaPlayer.setDataSource(url);
        } catch (Exception e) {
            Logger.error(VIDEO_TAG, e.toString());
            e.printStackTrace();
            return;
        }

        showLoading();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        mediaPlayer.setDisplay(this.surfaceHolder);
        mediaPlayer.prepareAsync();
    }

    @Override
    public void startPlayer() {
        if (isPlayerReady && mediaPlayer != null) {
            isPlaying = true;
            mediaPlayer.start();
        }
    }

    @Override
    public void pausePlayer() {
        dismissLoading();
        if (isPlayerReady && mediaPlayer != null) {
            isPlaying = false;
            mediaPlayer.pause();
        }
    }

    @Override
    public void stopPlayer() {
        dismissLoading();
        if (mediaPlayer != null) {
            isPlaying = false;
            mediaPlayer.stop();
        }
    }

    @Override
    public void release() {
        super.release();
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    @Override
    public void seekTo(int seconds) {
        if (isPlayerReady && mediaPlayer != null && seconds >= 0) {
            this.isTouchLocked = true;
            mediaPlayer.seekTo(seconds);
        }
    }

    @Override
    public void resetPlaybackState() {
        isPlaying = false;
        isPlayerReady = false;
        isTouchLocked = false;
        dismissLoading();
    }

    @Override
    public int getCurrentPosition() {
        if (mediaPlayer != null) {
            this.position = mediaPlayer.getCurrentPosition();
            return position;
        }
        return 0;
    }

    @Override
    public void createOrResetPlayer() {
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setOnBufferingUpdateListener(this);
            mediaPlayer.setOnCompletionListener(this);
            mediaPlayer.setOnPreparedListener(this);
            mediaPlayer.setOnSeekCompleteListener(this);
            mediaPlayer.setOnVideoSizeChangedListener(this);
            mediaPlayer.setOnErrorListener(this);
            mediaPlayer.setOnInfoListener(this);
        } else {
            mediaPlayer.stop();
            mediaPlayer.reset();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Logger.debug(VIDEO_TAG, "surfaceChanged..........");
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        this.surfaceHolder = holder;
        Logger.debug(VIDEO_TAG, "surfaceCreated............");

        // Looks for a downloaded copy in the download folder first, then under eduapp on the SD card. Both
        // paths end in a hidden folder named "." plus the video ID, then video.mp4.
        String localUrl = StorageUtils.getDownloadRoot() + File.separator + selection.selected.getBookID() + File.separator + selection.selected.getChapterID()
                + File.separator + "." + selection.selected.getVideoID() + File.separator + "video.mp4";
        // The second location is tried only when the first file is missing; if neither exists, the
        // selected item's download URL is streamed.
        if (!new File(localUrl).exists()) {
            localUrl = StorageUtils.getRootDir() + File.separator + "eduapp" + File.separator + selection.selected.getBookID() + File.separator
                    + selection.selected.getChapterID() + File.separator + "." + selection.selected.getVideoID() + File.separator + "video.mp4";
        }

        if (new File(localUrl).exists()) {
            playLocal(localUrl);
        } else {
            String remoteUrl = selection.selected.getDownloadUrl();
            playRemote(remoteUrl);
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Logger.debug(VIDEO_TAG, "surfaceDestroyed..........");
        if (eventFilter != null) {
            eventFilter.onFilter(STOP_CODE);
        }
        stopPlayer();
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        Log.i(VIDEO_TAG, "onInfo" + what);
        switch (what) {
            case MediaPlayer.MEDIA_INFO_BUFFERING_START://开始缓冲,包括视频和音频
                progressBar.setVisibility(View.VISIBLE);
                break;
            case MediaPlayer.MEDIA_INFO_BUFFERING_END://缓冲结束
                progressBar.setVisibility(View.GONE);
                break;
            default:
                break;
        }
        return false;
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        isTouchLocked = false;
        if (!isPlaying) {
            startPlayer();
        }
        scheduleHideControls();
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mediaPlayer, int width, int height) {
        if (width > 0) {
            setSurfaceSize(width, height);
        }
    }

    @Override
    public void setSurfaceSize(int width, int height) {
        int vWidth = width;
        int vHeight = height;
        float screenWidth = activity.getWindowManager().getDefaultDisplay().getWidth();
        float screenHeight = activity.getWindowManager().getDefaultDisplay().getHeight();
        float widthSpan = screenWidth / vWidth;
        float heightSpan = screenHeight / vHeight;
        float screenRatio = screenWidth / screenHeight;
        float videoRatio = vWidth / (float) vHeight;
        // The screen being relatively wider means height limits the scale. Example: screen
        // 1920x1080 (ratio 1.78) and video 640x480 (1.33): heightSpan is 2.25, giving a 1440x1080
        // surface.
        if (screenRatio > videoRatio) {
            vWidth = (int) (vWidth * heightSpan);
            vHeight = (int) (vHeight * heightSpan);
        } else {
            vWidth = (int) (vWidth * widthSpan);
            vHeight = (int) (vHeight * widthSpan);
        }
        ViewGroup.LayoutParams params = surfaceView.getLayoutParams();
        params.width = vWidth;
        params.height = vHeight;
        surfaceView.setLayoutParams(params);
        Logger.debug(VIDEO_TAG, "onVideoSizeChanged..........");
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mediaPlayer, int percent) {
        Logger.debug(VIDEO_TAG, "onBufferingUpdate" + percent);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Logger.error(VIDEO_TAG, "onError.........." + what);
        if (what == MediaPlayer.MEDIA_ERROR_UNKNOWN || what == -38) {
            stopPlayer();
            if (eventFilter != null) {
                eventFilter.onFilter(what);
            }
        } else {
            stopProgressTimer();
            if (mediaPlayer != null) {
                mediaPlayer.stop();
                mediaPlayer.release();
                mediaPlayer = null;
            }
        }
        return true;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        Logger.debug(VIDEO_TAG, "onPrepared..........");
        isPlayerReady = true;
        duration = mediaPlayer.getDuration();
        stateListener.onStateChange();
    }

    /**
     * Unlike seekTo, it seeks without checking readiness and without locking touch. A time at or
     * past the duration skips the seek but still tries to start playback, which startPlayer allows
     * only once prepared.
     */
    public void seekAndPlay(int time) {
        if (mediaPlayer == null) {
            return;
        }
        if (time < mediaPlayer.getDuration()) {
            mediaPlayer.seekTo(time);//跳到拖动的位置重新播放
        }
        dismissLoading();
        scheduleHideControls();
        startPlayer();
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        Logger.debug(VIDEO_TAG, "onCompletion..........");
        isLoading = true;
        isPlaying = false;
        if (completionListener != null) {
            completionListener.onComplete();
        }
    }
}
