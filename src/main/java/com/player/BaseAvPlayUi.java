/*
 * Abstract base for a media playback screen, where subclasses supply the actual player operations
 * (create or reset, open a local file or URL, start, pause, stop, seek, surface size). playLocal
 * and playRemote put those operations in order, and a one-second Timer posts progress ticks to a
 * main-looper Handler. The same Handler delays hiding the controls, and a touch listener turns
 * gestures on the surface into taps, horizontal seek scrolls and vertical volume swipes. The
 * shared flags isPlayerReady, isPlaying and isTouchLocked gate the ticks, the auto-hide and the
 * gestures. release stops the timer and drops the Handler and listeners.
 */
package com.player;

import android.app.Activity;
import android.app.Dialog;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Display;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ProgressBar;

import com.player.listener.ControlsVisibilityListener;
import com.player.listener.GestureListener;
import com.util.StringUtils;
import com.util.log.Logger;
import com.view.LoadingDialog;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 音视频播放基类
 */
public abstract class BaseAvPlayUi {

	private static final String TAG = "BaseAVPlayUI";
	/** 进度更新  */
	private static final int MSG_PROGRESS_UPDATE = 4096;
	/** 控件隐藏  */
	public static final int MSG_HIDE_CONTROLS = 131072;
	
	public interface CompletionListener {
		public void onComplete();
	}

	public interface StateListener {
		public void onStateChange();
	}
	
	public interface EventFilter {
		public boolean onFilter(int state);
	}

	public interface ProgressTickListener {
		/**
		 * The Handler ignores the returned value, so returning true or false changes nothing here.
		 */
		public boolean onTick();
	}

	public interface PositionListener {
		public void onPositionChanged(int position);
	}

	/** 播放区域 */
	protected SurfaceView surfaceView;
	protected SurfaceHolder surfaceHolder;
	/** 本地路径  */
	protected String localPath;
	/** 远程路径 */
	protected String remoteUrl;
	/** 是否是远程播放 */
	public boolean isRemote = false;
	/** 播放进度条 */
	protected ProgressBar progressBar;
	/** 加载对话框 */
	protected Dialog loadingDialog;
	/** 是否显示加载框 */
	public boolean isLoading = false;
	/** 是否正在播放 */
	public boolean isPlaying = false;
	/** 锁定触摸事件 */ 
	public boolean isTouchLocked = false;
	/** 触摸开关，主要用来处理点击事件 */ 
	public boolean isTouching = false;
	/** 是否上下滑动 */
	public boolean isVerticalScrolling = false;
	/** 是否左右滑动  */
	public boolean isHorizontalScrolling = false;
	/** 播放是否就绪  */
	public boolean isPlayerReady = false;
	/** 播放点击事件监听  */
	protected ControlsVisibilityListener tapListener;
	/** 播放进度监听  */
	protected ProgressTickListener tickListener;
	/** 播放手势监听  */
	protected GestureListener gestureListener;
	/** 播放事件过滤  */
	protected EventFilter eventFilter;
	/** 播放态监听  */
	protected StateListener stateListener;
	/** 播放完成监听  */
	protected CompletionListener completionListener;

	/** 当前播放时间 */
	protected int position = 0;
	/** 总时间 */
	protected int duration = 0;
	/** 声音  */
	protected AudioManager audioManager;
	/** 当前媒体最大音量(指媒体音量，不是系统音量)  */
	protected int maxVolume;
	/** 开始记忆音量 */
	protected int savedVolume = -1;
	/** 进度定时器任务 */
	protected TimerTask progressTask;
	/** 进度定时器 */
	protected Timer timer;

	/** 用于获取手势滑动距离  */
	protected float touchDownX = 0, touchDownY = 0;
	
	protected Activity activity;

	public int getDuration() {
		return duration;
	}

	public void setDuration(int duration) {
		this.duration = duration;
	}

	public SurfaceView getSurfaceView() {
		return surfaceView;
	}

	public void setCompletionListener(CompletionListener completionListener) {
		this.completionListener = completionListener;
	}

	public void setStateListener(StateListener stateListener) {
		this.stateListener = stateListener;
	}

	public void setEventFilter(EventFilter eventFilter) {
		this.eventFilter = eventFilter;
	}

	public void setTapListener(ControlsVisibilityListener tapListener) {
		this.tapListener = tapListener;
	}

	public void setTickListener(ProgressTickListener tickListener) {
		this.tickListener = tickListener;
	}

	public void setGestureListener(GestureListener gestureListener) {
		this.gestureListener = gestureListener;
	}
	
	/**
	 * Bound to the main looper so listener callbacks run on the UI thread, even though
	 * ProgressTask sends its messages from the Timer's own thread.
	 */
	protected Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_PROGRESS_UPDATE:
				// 通知进度更新
				if(tickListener != null){
					tickListener.onTick();
				}
				break;
			case MSG_HIDE_CONTROLS:
				// 隐藏所有的控件
				if (isPlaying && !isTouchLocked && tapListener != null) {
					tapListener.setControlsVisible(false);
				}
				break;
			}
			super.handleMessage(msg);
		}
	};
	
	protected void startProgressTimer() {
		// The null check keeps repeated play calls from scheduling a second task; the first tick
		// fires after 1000 ms, then one every 1000 ms.
		if (progressTask == null) {
			progressTask = new ProgressTask();
			if (timer == null) {
				timer = new Timer();
			}
			timer.schedule(progressTask, 1000, 1000);
		}
	}
	
	private class ProgressTask extends TimerTask {
		@Override
		public void run() {
			// Runs on the Timer thread; while paused, not ready or locked the task keeps firing
			// but posts nothing, so ticks resume without rescheduling.
			if (isPlayerReady && isPlaying && !isTouchLocked) {
				handler.sendEmptyMessage(MSG_PROGRESS_UPDATE);
			}
		}
	}
	
	public abstract void startPlayer();

	public abstract void resetPlaybackState();
	
	public abstract void stopPlayer();
	
	public abstract void pausePlayer();
	
	public abstract void createOrResetPlayer();

	public interface ReadyChecker {

		boolean isReady();
	}

	/**
	 * 播放本地文件
	 */
	public void playLocal(String localPath) {
		this.localPath = localPath;
		// Everything below runs only if isPlayerReady is still false after the subclass reset. The
		// timer and the player are prepared before the path is checked, so an empty or missing
		// file leaves a created player with nothing opened and no error reported.
		resetPlaybackState();
		if (!isPlayerReady) {
			isLoading = false;
			startProgressTimer();
			createOrResetPlayer();

			if (StringUtils.isNotEmpty(this.localPath)) {
				if (new File(this.localPath).exists()) {
					Logger.info(TAG, "从本地加载音视频");
					isRemote = false;
					openLocalFile(this.localPath);
				}
			}
		}
	}

	public void playRemote(final String remoteUrl) {
		this.remoteUrl = remoteUrl;
		resetPlaybackState();
		if (!isPlayerReady) {
			isLoading = false;
			startProgressTimer();
			createOrResetPlayer();
			// Unlike playLocal, the URL is not checked, and isRemote is set before the subclass
			// opens it.
			isRemote = true;
			openRemoteUrl(this.remoteUrl);
		}
	}
	
	
	public abstract void setSurfaceSize(int width, int height);
	
	public abstract void openLocalFile(String path);
	
	public abstract void openRemoteUrl(String url);

	public void stopPlayback() {
		stopPlayer();
		stopProgressTimer();
	}

	protected void stopProgressTimer() {
		// Both fields are nulled because a cancelled java.util.Timer cannot schedule again;
		// startProgressTimer then builds a fresh Timer and task.
		if (progressTask != null) {
			progressTask.cancel();
			progressTask = null;
		}
		if (timer != null) {
			timer.purge();
			timer.cancel();
			timer = null;
		}
	}
	
	public abstract void seekTo(int position);

	public abstract int getCurrentPosition();

	public void release() {
		activity = null;
		// After this, scheduleHideControls becomes a no-op because it checks for a null handler.
		handler = null;
		completionListener = null;
		eventFilter = null;
		stateListener = null;
		stopProgressTimer();
	}

	protected void dismissLoading() {
		if (loadingDialog != null) {
			loadingDialog.dismiss();
		}
	}
	/**
	 * 延时隐藏播放控件
	 */
	public void scheduleHideControls() {
		if (handler != null) {
			handler.removeMessages(MSG_HIDE_CONTROLS);
			handler.sendEmptyMessageDelayed(MSG_HIDE_CONTROLS, 5000);
		}
	}
	
	/**
	 * 显示加载进度
	 */
	protected void showLoading() {
		// The dialog is built once with whatever activity is set at first call; it is shown only
		// while that activity is non-null and not finishing, and never twice.
		if (loadingDialog == null) {
			loadingDialog = LoadingDialog.create(activity, "");
			loadingDialog.setCancelable(true);
		}
		if (activity != null && !activity.isFinishing()) {
			if (!loadingDialog.isShowing()) {
				loadingDialog.show();
			}
		}
	}
	
	/**
	 * 滑动设置音量
	 */
	protected void adjustVolume(float percent) {
		if(audioManager==null){
			return;
		}
		// -1 marks that no base volume has been captured; the first move of a swipe records the
		// current music volume, and ACTION_UP resets it to -1.
		if (savedVolume == -1) {
			savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
			if (savedVolume < 0) {
				savedVolume = 0;
			}
		}
		// Offset relative to the swipe's starting volume, not cumulative per event: saved 6, max
		// 15, percent 0.4 gives 6 + 6 = 12; percent -0.6 gives 6 - 9 = -3, clamped to 0 below.
		int volume = savedVolume + (int) (percent * maxVolume);

		// 调整
		if (volume > maxVolume) {
			volume = maxVolume;
		} else if (volume < 0) {
			volume = 0;
		}

		// 这个函数可以控制声音,第三个是标志,1表示显示控制声音的界面
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, AudioManager.FLAG_SHOW_UI);
	}
	
	protected View.OnTouchListener touchListener = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Screen width and height normalise swipe distances into fractions for seeking and
			// volume.
			Display display = activity.getWindowManager().getDefaultDisplay();
			int width = display.getWidth();
			int height = display.getHeight();
			switch (event.getAction()) {
			// 手指按下
			case MotionEvent.ACTION_DOWN:
				isTouching = true;
				touchDownX = event.getX();
				touchDownY = event.getY();
				break;
			case MotionEvent.ACTION_UP:
				// A release within 5 px of the press on both axes counts as a tap: it unlocks
				// touch and shows the controls.
				if (Math.abs(touchDownX - event.getX()) < 5 && Math.abs(touchDownY - event.getY()) < 5) {
					isTouchLocked = false;
					// 点击屏幕显示所有的控件
					if (tapListener != null) {
						tapListener.setControlsVisible(true);
						isHorizontalScrolling = false;
					}
				}
				// 上一次的动作是横向滑动时通知滑动结束
				if (isHorizontalScrolling) {
					gestureListener.onHorizontalScrollEnd();
				} else {
					isTouchLocked = false;
				}
				gestureListener.onTouchUp();
				isHorizontalScrolling = false;
				isVerticalScrolling = false;
				// The next swipe starts from the volume this one left.
				savedVolume = -1;
				break;
			case MotionEvent.ACTION_MOVE:
				float dx = event.getX() - touchDownX;
				float dy = touchDownY - event.getY();
				float dxAbs = Math.abs(dx);
				float dyAbs = Math.abs(dy);
				// The dominant axis decides the gesture, and once one axis has claimed the swipe
				// the other is refused until ACTION_UP. A horizontal scroll also needs the press
				// in the top two-thirds: with height 1080 a press at y = 800 exceeds 720 and is
				// ignored. Either direction needs more than 20 px of travel.
				if (dxAbs > dyAbs) {
					// 横向滑动只在屏幕上方三分之二区域内且未在调整音量时生效
					if (Math.abs(touchDownY) < height * 2.0 / 3.0 && !isVerticalScrolling && dxAbs > 20) {
						isHorizontalScrolling = true;
						// Passes the signed fraction of screen width, e.g. dx 270 on width 1080
						// gives 0.25.
						gestureListener.onHorizontalScroll(dx / width);
					}
				} else if (dxAbs < dyAbs && !isHorizontalScrolling && dyAbs > 20) {
					isVerticalScrolling = true;
					// dy is positive for an upward swipe because it is press Y minus current Y, so
					// swiping up raises the volume.
					adjustVolume(dy / height);
				}
				break;
			}
			// Consuming every event keeps the following MOVE and UP events coming to this
			// listener.
			return true;
		}
	};
}
