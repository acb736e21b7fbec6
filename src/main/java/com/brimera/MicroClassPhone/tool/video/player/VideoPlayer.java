/*
 * Runs a full-screen video activity on top of BasePlayer. It reads the video, URL prefix and
 * resume key from saved state or intent extras, builds a MediaPlayerView and a ControlUi, and
 * wires its listeners into the view. Playback starts from the view's callbacks: once the player is
 * prepared, playListener resumes from the position stored under tagName in PreferenceHelper, and
 * the back button writes the position back. Tick, seek bar and horizontal-scroll events keep
 * trackSeekBar and progressTextView in step with the player. The shared active flag and the view's
 * isTouchLocked decide whether the controls hide or stay, while headset, phone-state and lifecycle
 * hooks resume, pause or release the player.
 */
package com.brimera.MicroClassPhone.tool.video.player;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;

import com.brimera.MicroClassPhone.R;
import com.brimera.MicroClassPhone.tool.video.VideoInfo;
import com.brimera.MicroClassPhone.tool.video.player.media.MediaPlayerView;
import com.base.PreferenceHelper;
import com.player.BaseAvPlayUi.CompletionListener;
import com.player.BaseAvPlayUi.EventFilter;
import com.player.BaseAvPlayUi.ProgressTickListener;
import com.player.BaseAvPlayUi.StateListener;
import com.player.BasePlayer;
import com.player.control.ControlUi;
import com.player.listener.GestureListener;
import com.player.listener.ControlsVisibilityListener;
import com.util.StringUtils;
import com.util.TimeUtil;
import com.util.log.Logger;

public class VideoPlayer extends BasePlayer{

	/**
	 * Passed to MediaPlayerView, where getImageName supplies the video and subtitle file names;
	 * its title fills titleTextView.
	 */
	private VideoInfo videoInfo;
	/**
	 * Prefix joined in front of the image name to build the remote .mp4 and .srt addresses.
	 */
	private String videoUrl;
	/**
	 * seekStart is where a horizontal scroll began, and -1 means no scroll is in progress.
	 * seekTarget is the position the scroll points to and is applied when the scroll ends.
	 */
	private int seekStart = -1,seekTarget;
	private MediaPlayerView playerView;
	private ControlUi controller;
	/**
	 * PreferenceHelper key for the resume position; when it is empty, no position is read or
	 * written.
	 */
	private String tagName;

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Keys match those read in initArgs, so a recreated activity restores the same video.
		outState.putSerializable("video", videoInfo);
		outState.putString("videoURL", videoUrl);
		outState.putString("tagName", tagName);
	}

	@Override
	protected void initArgs(Bundle bundle) {
		// Saved state takes precedence, so a recreated activity ignores the intent extras.
		if (bundle != null){
			videoInfo = (VideoInfo) bundle.getSerializable("video");
			videoUrl = bundle.getString("videoURL");
			tagName = bundle.getString("tagName");
		}else{
			Bundle extras = getIntent().getExtras();
			if(extras != null){
				videoInfo  = (VideoInfo) extras.getSerializable("video");
				videoUrl = extras.getString("videoURL");
				tagName = extras.getString("tagName");
			}
		}
	}

	@Override
	protected void initPresenter() {
		// Relies on controller already built by initView; the title is left unset when no
		// VideoInfo arrived.
		if(videoInfo != null){
			titleTextView.setText(videoInfo.getTitle());
		}
		controller.setControlViews(topControlView,bottomControlView);
	}

	@Override
	protected void initWindow() {
		setContentView(R.layout.vod_player_activity);
	}

	@Override
	protected void onStart() {
		Logger.info(tag,"onStart");
		onHeadsetPlugChanged();
		super.onStart();
	}

	@Override
	protected void onDestroy() {
		Logger.info(tag,"onDestroy");
		// Stops, then releases, which also clears the view's completion, event and state
		// listeners.
		playerView.stopPlayback();
		playerView.release();
		super.onDestroy();
	}

	@Override
	protected void initView() {
		super.initView();
		controller = new ControlUi();
		controller.setControlViews(topControlView,bottomControlView);
		// Must follow setContentView, because the view looks its widgets up in the activity
		// layout; playback begins when its surface is created.
		playerView = new MediaPlayerView(activity,videoInfo,videoUrl);
	}
	
	@Override
	protected void initData() {
		backButton.setOnClickListener(backListener);

		playButton.setOnClickListener(playPauseListener);
		trackSeekBar.setOnSeekBarChangeListener(seekBarListener);
		playerView.setCompletionListener(completionListener);
		playerView.setEventFilter(errorListener);
		playerView.setTapListener(visibilityListener);
		playerView.setTickListener(controlsListener);
		playerView.setStateListener(playListener);
		playerView.setGestureListener(gestureListener);
	}

	private StateListener playListener = new StateListener() {//准备完成后开始播放
		@Override
		public void onStateChange() {
		// Runs when the player is prepared. It starts at 0 unless a position was stored under
		// tagName, and seekAndPlay skips the seek when the value is not below the duration.
		int visited = 0;
		if(StringUtils.isNotEmpty(tagName)){
		visited = PreferenceHelper.getInstance().getInt(tagName);
		}
		playerView.seekAndPlay(visited);
		playButton.setBackgroundResource(R.drawable.vod_pause_button);
		playerView.getSurfaceView().invalidate();
		}
	};

	private ProgressTickListener controlsListener = new ProgressTickListener() {//进度刷新

		@Override
		public boolean onTick() {
			updateTimeDisplay();
			return false;
		}
	};

	private void hideControls(){
		// While a touch or seek holds the lock, the hide is postponed by rescheduling instead of
		// happening now.
		if(active){
			if(playerView.isTouchLocked){
				playerView.scheduleHideControls();
			}else{
				active = false;
				controller.hide();
			}

		}
	}


	private void showControls(){
		// Acts only on a change, so repeated calls during a scroll do not restart the hide timer.
		if(!active) {
			active = true;
			controller.show();
			playerView.scheduleHideControls();
		}
	}

	private ControlsVisibilityListener visibilityListener = new ControlsVisibilityListener() {// 点击显示或隐藏
		@Override
		public void setControlsVisible(boolean isSingleTap) {
			if(active){
				hideControls();
			}else{
				showControls();
			}
		}
	};

	private OnClickListener playPauseListener = new OnClickListener() {//播放暂停按钮事件
		@Override
		public void onClick(View v) {
		// Taps before onPrepared are ignored because the player cannot start or pause yet.
		if (!playerView.isPlayerReady) return;
			if(playerView.isPlaying) {
				pauseVideo();
			} else {
				playVideo();
			}
			hideControls();
		}
	};

	private OnSeekBarChangeListener seekBarListener = new OnSeekBarChangeListener(){// 拖动进度
        public void onStopTrackingTouch(SeekBar seekBar) {
        	if (!playerView.isPlayerReady) return;
				// Seeks only when the finger lifts; onSeekComplete in the view clears the lock and
				// resumes playback.
				playerView.seekTo(seekBar.getProgress());
        }
        public void onStartTrackingTouch(SeekBar seekBar) {
				// Locks so that hideControls keeps the controls up while the thumb is dragged.
				playerView.isTouchLocked = true;
        }
        public void onProgressChanged(SeekBar seekBar,int progress,boolean fromUser) {
        	// Also runs for programmatic setProgress, so tick and gesture updates refresh this
        	// text too.
        	String start = TimeUtil.formatTime(progress/1000);
        	String end = TimeUtil.formatTime(playerView.getDuration()/1000);
        	progressTextView.setText(start+"/"+end);
			progressTextView.invalidate();
        }
	};

	private CompletionListener completionListener = new CompletionListener() {//播放完成事件
		@Override
		public void onComplete() {
		// The view has already cleared isPlaying; pausing here swaps the button to the play icon,
		// and the controls are left shown.
		pauseVideo();
		showControls();
		}
	};

	private EventFilter errorListener = new EventFilter() {
		@Override
		public boolean onFilter(int code) {
			// The view forwards these codes from onError and STOP_CODE from surfaceDestroyed. Only
			// these two codes close the player; any other code is passed over.
			if(code == 1 || code == -38){
				Logger.warn(tag, "无法播放视频将退出播放器");
				finishActivity();
			}
			return false;
		}
	};

	private void finishActivity(){
		finish();
	}

    private OnClickListener backListener = new OnClickListener() {//返回键事件
        @Override
        public void onClick(View v) {
			// The playback position is stored only when 0 < position < duration; otherwise -1 is
			// written.
			if(StringUtils.isNotEmpty(tagName)) {
				// For example, position 90000 of a 600000 ms video is stored, while a position of
				// 0 writes -1.
				int position = playerView.getCurrentPosition();
				int duration = playerView.getDuration();
				if(position > 0 && position < duration) {
					PreferenceHelper.getInstance().putInt(tagName,position);
				}else{
					PreferenceHelper.getInstance().putInt(tagName,-1);
				}
			}
			finishActivity();
        }
    };


	private void updateProgress(int position){
		int total = playerView.getDuration() ;
		// When getDuration reports 0, the bar max falls back to 3*60*1000 = 180000 ms. Positions
		// outside [0, max) leave the progress unchanged.
		total = total == 0 ? 3*60*1000 : total;
		trackSeekBar.setMax(total);
		if(position >= 0 && position < trackSeekBar.getMax())
			trackSeekBar.setProgress(position);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Pauses only while playing, so an already paused player keeps its state and icon.
		if(playerView.isPlaying) {
				pauseVideo();
		}

	}

	private GestureListener gestureListener = new GestureListener() {
		@Override
		public void onHorizontalScrollEnd() {
			// Applies the target picked during the scroll; the view keeps the lock until the seek
			// completes.
			playerView.isTouchLocked = false;
			playerView.seekTo(seekTarget);
			hideControls();
		}

		@Override
		public void onHorizontalScroll(float distance) {
			showControls();
			// The start is captured once per touch, so every scroll step is measured from the same
			// position; onTouchUp resets it.
			if (seekStart == -1) {
					seekStart = playerView.getCurrentPosition();
					if (seekStart < 0)
						seekStart = 0;
			}
			// For example, with distance 5 and getDuration() 600000, the target is seekStart +
			// 120000. It is then kept within [0, getDuration() - 5000].
			seekTarget = ((int) (distance / 25.0f * playerView.getDuration())) + seekStart;
			if (seekTarget >= playerView.getDuration()) {
				// For example, a target of 610000 on a 600000 ms video becomes 595000.
				seekTarget = playerView.getDuration() - 5000;
			} else if (seekTarget < 0) {
				seekTarget = 0;
			}
			playerView.isTouchLocked = true;
			trackSeekBar.setProgress(seekTarget);
			trackSeekBar.invalidate();
			String start = TimeUtil.formatTime(seekTarget/1000);
			String end = TimeUtil.formatTime(playerView.getDuration()/1000);
			progressTextView.setText(start+"/"+end);
			progressTextView.invalidate();
		}

		@Override
		public void onTouchUp() {
			playerView.isTouchLocked = false;
			// Restores the -1 marker so the next scroll reads a fresh start position.
			seekStart = -1;
		}
	};

	private void playVideo() {
		// startPlayer starts the prepared player and does nothing before onPrepared.
		playerView.startPlayer();
		playButton.setBackgroundResource(R.drawable.vod_pause_button);
	}

	private void pauseVideo() {
		playerView.pausePlayer();
		// Swaps the button to the play icon; pausePlayer hides the loading indicator even before
		// the player is ready.
		playButton.setBackgroundResource(R.drawable.vod_play_button);
	}

	private void updateTimeDisplay(){
		// Called on each progress tick. Nothing updates while paused, so the bar and text then
		// show what a seek or drag set.
		if(playerView.isPlaying){
			// The current playback position drives both the bar and the left-hand time.
			updateProgress(playerView.getCurrentPosition());
			String start = TimeUtil.formatTime(playerView.getCurrentPosition()/1000);
			String end = TimeUtil.formatTime(playerView.getDuration()/1000);
			progressTextView.setText(start+"/"+end);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK){
			// The back key takes the same path as the on-screen back button, storing the position
			// and finishing.
			backListener.onClick(null);
		}
		return false;
	}

	@Override
	protected void onHeadsetPlugChanged() {
		// Also called from onStart, so returning to the activity resumes a prepared player.
		if(playerView.isPlayerReady){
			playVideo();
			hideControls();
		}
	}

	@Override
	protected void onPhoneStateChanged() {
		// Pauses and leaves the controls shown when the phone state changes.
		if(playerView.isPlayerReady){
			pauseVideo();
			showControls();
		}
	}

    protected void unregisterHeadPhoneReceiver() {
       // Releases the player view, which stops the progress timer and clears its listeners.
       playerView.release();
    }
}
