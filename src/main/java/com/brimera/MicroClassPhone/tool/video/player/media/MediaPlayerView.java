/*
 * Wraps an Android MediaPlayer behind BaseAvPlayUi for one video, whose files are found by joining
 * urlPrefix and the VideoInfo image name. The constructor binds the surface, buffer indicator and
 * subtitle views from the activity layout and registers for surface callbacks. surfaceCreated
 * opens the .mp4. onPrepared then marks the player ready, records the duration and notifies the
 * state listener, and where subtitles are supported it fetches the .srt on a worker thread. The
 * flags isPlayerReady, isPlaying and isTouchLocked are shared with the owning activity, which
 * reads them to gate its controls, while errors, completion and surface loss go to the filter and
 * listener the activity sets.
 */
package com.brimera.MicroClassPhone.tool.video.player.media;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.TimedText;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brimera.MicroClassPhone.R;
import com.brimera.MicroClassPhone.tool.video.VideoInfo;
import com.player.BaseAvPlayUi;
import com.util.FileUtils;
import com.util.ScreenUtil;
import com.util.StorageUtils;
import com.util.StringUtils;
import com.util.log.Logger;

import java.io.File;

public class MediaPlayerView extends BaseAvPlayUi implements
		MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener,
		MediaPlayer.OnErrorListener,MediaPlayer.OnInfoListener,
		MediaPlayer.OnPreparedListener,MediaPlayer.OnSeekCompleteListener,
		MediaPlayer.OnVideoSizeChangedListener,SurfaceHolder.Callback {

	private static final String TAG = "AVPlayUI";
	private MediaPlayer mediaPlayer;
	/**
	 * Event code sent to the event filter when the surface is destroyed.
	 */
	public static final int STOP_CODE 					= -2;
	private TextView englishText;//英文字幕
	private TextView chineseText;//中文字幕
	private VideoInfo videoInfo;
	private String urlPrefix;

	public MediaPlayerView(Activity activity, VideoInfo videoInfo,String urlPrefix) {
		this.activity = activity;
		this.videoInfo = videoInfo;
		this.urlPrefix = urlPrefix;
		audioManager 		= (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
		maxVolume 			= audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		// The activity must already show a layout that contains these ids.
		surfaceView 		= (SurfaceView) activity.findViewById(R.id.surfaceView);
		progressBar 		= (ProgressBar) activity.findViewById(R.id.bufferView);
		englishText			= (TextView)activity.findViewById(R.id.englishTextView);
		chineseText			= (TextView)activity.findViewById(R.id.chineseTextView);
		surfaceView.setVisibility(View.VISIBLE);
		surfaceView.setOnTouchListener(touchListener);
		surfaceHolder = surfaceView.getHolder();
		surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		// Playback starts from surfaceCreated once this callback is registered.
		surfaceHolder.addCallback(this);
	}

	@Override
	public void setEventFilter(EventFilter filter) {
		eventFilter = filter;
	}

	@Override
	public void openLocalFile(String localAddress) {
		// Nothing is opened for a finishing activity or an empty path.
		if (activity == null || activity.isFinishing()) return;
		if(StringUtils.isEmpty(localAddress)){
			return;
		}
		try {
			showLoading();
			if(mediaPlayer == null) {
				// createOrResetPlayer creates the MediaPlayer and registers all callbacks when none
				// exists.
				createOrResetPlayer();
			}
			mediaPlayer.setDataSource(localAddress);
			mediaPlayer.setWakeMode(activity.getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
			activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
			mediaPlayer.setDisplay(surfaceHolder);
			// Synchronous prepare; any failure in this sequence is only printed.
			mediaPlayer.prepare();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void openRemoteUrl(String remoteVoiceUrl) {
		// The URL is stored before the checks, so it is kept even when nothing is opened.
		this.remoteUrl = remoteVoiceUrl;
		if (activity == null || activity.isFinishing()) return;
		if(StringUtils.isEmpty(remoteVoiceUrl)){
			dismissLoading();
			Logger.error(TAG, "播放地址是空的" + remoteVoiceUrl);
			return;
		}
		try {
			if(mediaPlayer == null) {
				createOrResetPlayer();
			}
			// If setting the source fails, the method returns before showing the loading indicator
			// or preparing.
			mediaPlayer.setDataSource(remoteVoiceUrl);
		} catch (Exception e) {
			Logger.error(TAG, e.toString());
			e.printStackTrace();
			return;
		}
		showLoading();
		mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		mediaPlayer.setDisplay(surfaceHolder);
		// Prepares in the background; playback continues from onPrepared.
		mediaPlayer.prepareAsync();
	}

	@Override
	public void startPlayer() {
		if(!isPlayerReady ||  mediaPlayer == null) return;
		// isPlaying is set before start so that the activity's tick and button logic see playback
		// at once.
		isPlaying = true;
		mediaPlayer.start();
	}

	@Override
	public void pausePlayer(){
		dismissLoading();
		if(!isPlayerReady || mediaPlayer == null) return;
		isPlaying = false;
		mediaPlayer.pause();
	}

	@Override
	public void stopPlayer() {
		dismissLoading();
		// Unlike start and pause, stop runs even before onPrepared.
		if(mediaPlayer == null) return;
		isPlaying = false;
		mediaPlayer.stop();
	}

	@Override
	public void release() {
		stopProgressTimer();
		// The player is set to null so that later calls return early, and the three listeners are
		// cleared as well.
		if(mediaPlayer != null) {
			mediaPlayer.stop();
			mediaPlayer.release();
			mediaPlayer = null;
		}
		completionListener = null;
		eventFilter = null;
		stateListener = null;
	}

	@Override
	public void seekTo(int msec) {
		if(isPlayerReady && mediaPlayer != null && msec >= 0) {
			// Holds the lock until onSeekComplete; negative positions and seeks before onPrepared
			// are ignored.
			isTouchLocked = true;
			mediaPlayer.seekTo(msec);
		}
	}
	
	@Override
	public void resetPlaybackState(){
		isPlaying = false;
		// Clears all three shared flags, so the activity treats the player as not ready.
		isPlayerReady = false;
		isTouchLocked = false;
		dismissLoading();
	}
	
	@Override
	public int getCurrentPosition(){
		if(mediaPlayer != null) {
			// 0 without a player. The length is kept in duration by onPrepared.
			position = mediaPlayer.getCurrentPosition();
		}else{
			return 0;
		}
		return position;
	}

	@Override
	public void createOrResetPlayer() {
		// A new player gets every callback pointed at this view. An existing one is stopped and
		// reset so that a new data source can be set.
		if (mediaPlayer == null) {
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setOnBufferingUpdateListener(this);
			mediaPlayer.setOnCompletionListener(this);
			mediaPlayer.setOnPreparedListener(this);
			mediaPlayer.setOnSeekCompleteListener(this);
			mediaPlayer.setOnVideoSizeChangedListener(this);
			mediaPlayer.setOnErrorListener(this);
			mediaPlayer.setOnInfoListener(this);
			if(ScreenUtil.isSubtitleSupported()) {
				mediaPlayer.setOnTimedTextListener(new MediaPlayer.OnTimedTextListener() {
					@Override
					public void onTimedText(MediaPlayer mediaPlayer, TimedText timedText) {
						if (ScreenUtil.isSubtitleSupported()) {
							if (timedText != null && StringUtils.isNotEmpty(timedText.getText())) {
								Logger.debug(TAG, "src = " + timedText.getText());
								// A cue of the form English@Chinese fills both lines; for example,
								// "Hello@你好" shows Hello above 你好. With nothing after the @, the
								// Chinese line keeps its earlier state.
								if (timedText.getText().contains("@")) {
									String[] text = timedText.getText().split("@");
									englishText.setVisibility(View.VISIBLE);
									englishText.setText(text[0]);
									if (text.length > 1) {
										chineseText.setVisibility(View.VISIBLE);
										chineseText.setText(text[1]);
									}
								} else {
									chineseText.setVisibility(View.GONE);
									englishText.setVisibility(View.VISIBLE);
									englishText.setText(timedText.getText());
								}
							} else {
								// A null or empty cue hides both subtitle lines.
								chineseText.setVisibility(View.GONE);
								englishText.setVisibility(View.GONE);
							}
						}
					}
				});
			}
		}else {
			mediaPlayer.stop();
			mediaPlayer.reset();
		}
	}



	@Override
	public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
		Logger.info(TAG, "surfaceChanged..........");
	}

	@Override
	public void surfaceCreated(SurfaceHolder surfaceHolder) {
		this.surfaceHolder = surfaceHolder;
		Logger.info(TAG, "surfaceCreated............");
		// Runs each time a surface is created, so the .mp4 is requested again when the surface
		// comes back.
		playRemote(urlPrefix+videoInfo.getImageName()+".mp4");
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
		Logger.info(TAG, "surfaceDestroyed..........");
		// The activity's filter does not close on STOP_CODE, so only playback stops.
		if (eventFilter != null) eventFilter.onFilter(STOP_CODE);
		stopPlayer();
	}

	@Override
	public boolean onInfo(MediaPlayer mp, int what, int extra) {
		// Called to indicate an info or a warning.
		Log.i(TAG, "onInfo"+ what);
		switch (what){
			// Buffering start and end toggle the buffer indicator; other info codes are only
			// logged.
			case MediaPlayer.MEDIA_INFO_BUFFERING_START://开始缓冲
				progressBar.setVisibility(View.VISIBLE);
				break;
			case MediaPlayer.MEDIA_INFO_BUFFERING_END://缓冲完成
				progressBar.setVisibility(View.GONE);
				break;
		}
		return false;
	}

	@Override
	public void onSeekComplete(MediaPlayer mp) {
		isTouchLocked = false;
		// A seek made while paused resumes playback. After seekAndPlay, isPlaying is already true,
		// so start is not called twice.
		if(!isPlaying) {
				startPlayer();
		}
		scheduleHideControls();
	}

	@Override
	public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
		// Sizes reported with zero width are skipped.
		if (width > 0) {
			setSurfaceSize(width,height);
		}
	}
	
	@Override
	public void setSurfaceSize(int videoWidth, int videoHeight) {//缩放视频画面大小
		int sw = activity.getWindowManager().getDefaultDisplay().getWidth();
		int sh = activity.getWindowManager().getDefaultDisplay().getHeight();
		float screenRatio = (float)sw/(float)sh;
		float videoRatio = (float)videoWidth/(float)videoHeight;
		int w = 0;
		int h = 0;
		float widthScale = (float)sw/videoWidth;
		float heightScale = (float)sh/videoHeight;
		// The video scales to fit. A wider screen fills the height; otherwise the width is filled.
		// For example, a 1920x1080 screen with 640x480 video gives heightScale = 2.25 and a 1440x1080
		// surface.
		if(screenRatio > videoRatio){
			w = (int) (videoWidth * heightScale);
			h = (int) (videoHeight * heightScale);
		}else{
			// For example, a 1080x1920 portrait screen with 640x480 video gives widthScale 1.6875
			// and a 1080x810 surface.
			w = (int) (videoWidth * widthScale);
			h = (int) (videoHeight * widthScale);
		}
		ViewGroup.LayoutParams param = surfaceView.getLayoutParams();
		param.width = w;
		param.height = h;
		surfaceView.setLayoutParams(param);
		Logger.info(TAG, "onVideoSizeChanged..........");
	}

	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent) {
		Logger.info(TAG, "onBufferingUpdate"+percent);
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		// Called to indicate an error.
		Logger.error(TAG, "onError.........."+ what);
		// Codes other than 1 and -38 release the player without telling the activity. Those two
		// stop it and are forwarded to the event filter, whose VideoPlayer handler finishes the
		// activity.
		if (what != 1 && what != -38) {
			stopProgressTimer();
			if(mediaPlayer != null){
				mediaPlayer.stop();
				mediaPlayer.release();
				mediaPlayer = null;
			}
		} else {
			stopPlayer();
			if (eventFilter != null) eventFilter.onFilter(what);
		}
		return true;// true if the method handled the error, false if it didn't. Returning false, or not having an OnErrorListener at all, will cause the OnCompletionListener to be called.
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		Logger.info(TAG, "onCompletion..........");
		// isPlaying is cleared before the listener runs; the activity then pauses and shows its
		// controls.
		isLoading = true;
		isPlaying = false;
		if(completionListener != null){
			completionListener.onComplete();
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		Logger.info(TAG, "onPrepared..........");
		isPlayerReady = true;
		// duration holds the media length in milliseconds.
		this.duration =  mediaPlayer.getDuration();
		// The activity's state listener seeks to the stored position and starts playback.
		stateListener.onStateChange();
		if (ScreenUtil.isSubtitleSupported()) {
			loadSubtitles();
		}
	}

	private void loadSubtitles(){
		// The .srt is fetched and added on a worker thread, not on the main thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				Looper.prepare();
				if (videoInfo != null) {
					String remoteUrl = urlPrefix + videoInfo.getImageName() + ".srt";
					String localUrl = StorageUtils.getDownloadRoot() + File.separator +videoInfo.getImageName()+".srt";
					// For example, the image name course/lesson1 reads urlPrefix +
					// course/lesson1.srt and writes lesson1.srt under the download root.
					if(videoInfo.getImageName().contains("/")){
						String[] names = videoInfo.getImageName().split("/");
						String title = names[names.length-1];
						localUrl = StorageUtils.getDownloadRoot() + File.separator +title+".srt";
					}
					if(FileUtils.copyFile(remoteUrl,localUrl)){
						addSubtitleTrack(localUrl);
					}
				}
				// A quit is posted to this thread's own Looper before loop starts, so the loop
				// handles that message and the thread then ends.
				final Looper looper = Looper.myLooper();
				new Handler(looper).post(new Runnable() {
					@Override
					public void run() {
						looper.quit();
					}
				});
				Looper.loop();
			}
		}).start();
	}

	private void addSubtitleTrack(String subtitleSrc){//添加字幕
		if(!ScreenUtil.isSubtitleSupported()) return;
		if(mediaPlayer != null) {
			try {
				mediaPlayer.addTimedTextSource(subtitleSrc,MediaPlayer.MEDIA_MIMETYPE_TEXT_SUBRIP);
				// After the SubRip source is added, selectTrack is called for every timed-text
				// track index found; any failure is only printed.
				MediaPlayer.TrackInfo[] trackInfos = mediaPlayer.getTrackInfo();
				if (trackInfos != null) {
					if (trackInfos.length > 0) {
						for (int i = 0; i < trackInfos.length; i++) {
							if(trackInfos[i].getTrackType() == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT){
								mediaPlayer.selectTrack(i);
							}
						}
					}
				}
			}catch (Exception e){
				e.printStackTrace();
			}

		}
	}

	public void seekAndPlay(int visited) {
		if(mediaPlayer == null ) return;
		// The seek is skipped when the position is not below the player's duration, and playback
		// starts either way.
		if(visited < mediaPlayer.getDuration()){
			mediaPlayer.seekTo(visited);
		}
		dismissLoading();
		scheduleHideControls();
		startPlayer();
	}
}
