/*
 * Abstract full-screen player activity that owns the system hooks around playback: initView
 * obtains the keyguard lock and TelephonyManager, and initListener binds the shared control views.
 * onResume acquires a bright-screen wake lock and registers a call-state listener (only when
 * READ_PHONE_STATE is granted), a headset-plug receiver, a 30-second clock update and a battery
 * receiver. onPause undoes each of these. Headset and call events from both the receiver and the
 * monitor go through two shared callback objects into the subclass's onHeadsetPlugChanged and
 * onPhoneStateChanged. telephonyManager from initView must be set before onResume registers the
 * phone listener.
 */
package com.player;

import android.Manifest;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.PowerManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.brimera.MicroClassPhone.R;
import com.base.BaseActivity;
import com.util.ScreenUtil;
import com.util.log.Logger;
import com.player.listener.HeadPhoneCallback;
import com.player.listener.HeadPhonePlugReceiver;
import com.player.listener.PhoneStateCallback;
import com.player.listener.PhoneStateMonitor;

import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 音视频播放基类，显示时获取屏幕唤醒锁并注册耳机、来电、电池监听，暂停时释放
 */
public abstract class BasePlayer extends BaseActivity {

	/**
	 * Same action as Intent.ACTION_BATTERY_CHANGED, a sticky broadcast, so registering delivers
	 * the current battery state at once and the icon updates on resume.
	 */
	private static final String BATTERY_CHANGED_ACTION = "android.intent.action.BATTERY_CHANGED";
	
	protected boolean active = true;
	protected boolean finishing = false;
	/** 屏幕唤醒锁 */
	protected PowerManager.WakeLock wakeLock;
	/** 屏幕锁 */
	protected KeyguardManager.KeyguardLock keyguardLock;
	/** 按屏幕返回键 */
	protected View backButton;
	/** 显示标题的视图 */
	protected TextView titleTextView;
	/** 进度条 */
	protected SeekBar trackSeekBar;
	/** 进度文字 */
	protected TextView progressTextView;
	/** 播放或暂停按钮 */
	protected View playButton;
	/** 底部设置栏 */
	protected View bottomControlView;
	/** 顶部设置栏 */
	protected View topControlView;
	/** 电池状态 */
	private ImageView batteryImageView;
	/** 系统时间文本 */
	private TextView sysTimeText;
	/** 时间定时器 */
	private Timer timer;
	/** 定时任务 */
	private TimerTask timerTask;
	/** 耳机插拔广播 */
	protected HeadPhonePlugReceiver headPhonePlugReceiver;
	/** 来电监听 */
	private PhoneStateMonitor phoneStateMonitor;
	/** Android系统提供该类，专门用于处理打电话时的类 */
	protected TelephonyManager telephonyManager;
	/** 耳机插拔 */
	private HeadPhoneCallback headPhoneCallback = new HeadPhoneCallback() {
		// One callback instance is handed to both the plug receiver and the phone monitor, so
		// either source reaches the same subclass handler.
		@Override
		public void onHeadsetPlugChanged() {
			BasePlayer.this.onHeadsetPlugChanged();
		}
	};
	/** 来电监听 */
	private PhoneStateCallback phoneCallback = new PhoneStateCallback() {
		@Override
		public void onPhoneStateChanged() {
			BasePlayer.this.onPhoneStateChanged();
		}
	};

	protected abstract void onHeadsetPlugChanged();

	protected abstract void onPhoneStateChanged();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logger.info(tag, "onCreate");
		// 全屏显示
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Each registration here has a matching release in onPause, so every resume and pause pair
		// builds fresh objects.
		acquireWakeLock();
		registerPhoneStateListener();
		registerHeadPhoneReceiver();
		this.startTimeUpdates();
		registerBatteryReceiver();

	}

	@Override
	protected void onPause() {
		super.onPause();
		releaseWakeLock();
		unregisterPhoneStateListener();
		unregisterHeadPhoneReceiver();
		this.cancelTimerTask();
		unregisterBatteryReceiver();
	}

	protected void registerHeadPhoneReceiver() {
		// A new receiver is registered on every resume; the callbacks are attached after
		// registration and detached on unregister, and onDestroy clears the field.
		headPhonePlugReceiver = new HeadPhonePlugReceiver();
		IntentFilter iFilter = new IntentFilter();
		iFilter.addAction("android.intent.action.HEADSET_PLUG");
		registerReceiver(headPhonePlugReceiver, iFilter);
		headPhonePlugReceiver.setHeadPhoneCallback(headPhoneCallback);
		headPhonePlugReceiver.setPhoneStateCallback(phoneCallback);
	}

	private void unregisterHeadPhoneReceiver() {
		if (headPhonePlugReceiver != null) {
			unregisterReceiver(headPhonePlugReceiver);
			headPhonePlugReceiver.setHeadPhoneCallback(null);
			headPhonePlugReceiver.setPhoneStateCallback(null);
		}
	}

	private void registerPhoneStateListener() {
		phoneStateMonitor = new PhoneStateMonitor();
		phoneStateMonitor.setHeadPhoneCallback(headPhoneCallback);
		phoneStateMonitor.setPhoneStateCallback(phoneCallback);
		String packageName = ScreenUtil.getPackageName(activity);
		// Without the permission the monitor is built but never registered;
		// unregisterPhoneStateListener still sends it LISTEN_NONE.
		if (getPackageManager().checkPermission(
				Manifest.permission.READ_PHONE_STATE, packageName) == PackageManager.PERMISSION_GRANTED) {
			telephonyManager.listen(phoneStateMonitor,
					PhoneStateListener.LISTEN_CALL_STATE);
		}
	}

	private void unregisterPhoneStateListener() {
		if (phoneStateMonitor != null) {
			telephonyManager.listen(phoneStateMonitor, PhoneStateListener.LISTEN_NONE);
			phoneStateMonitor.setHeadPhoneCallback(null);
			phoneStateMonitor.setPhoneStateCallback(null);
			phoneStateMonitor = null;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		telephonyManager = null;
		keyguardLock = null;
		headPhonePlugReceiver = null;
		// onPause only cancels the task, so the clock Timer thread lives across pauses and is
		// reused; it is cancelled only here.
		if (this.timer != null) {
			this.timer.purge();
			this.timer.cancel();
			this.timer = null;
		}
		Logger.info(tag, "onDestroy");
	}

	/** 获取屏幕唤醒锁 */
	@SuppressWarnings("deprecation")
	private void acquireWakeLock() {
		Logger.info(tag, "屏幕唤醒打开");
		// SCREEN_BRIGHT_WAKE_LOCK keeps the screen on at full brightness, and ON_AFTER_RELEASE
		// resets the user-activity timer on release so the screen does not turn off immediately; a
		// new lock is taken on each resume.
		wakeLock = ((PowerManager) getSystemService(Context.POWER_SERVICE))
				.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK
						| PowerManager.ON_AFTER_RELEASE, getLocalClassName());
		wakeLock.acquire();
	}

	private void releaseWakeLock() {
		Logger.info(tag, "");
		if (wakeLock != null) {
			wakeLock.release();
			wakeLock = null;
		}
	}

	@Override
	protected void initView() {
		KeyguardManager keyguardManager;
		keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
		keyguardLock = keyguardManager.newKeyguardLock(getLocalClassName());
		telephonyManager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
	}

	@Override
	protected void initListener() {
		// These IDs must exist in the subclass layout; the clock task and battery receiver write
		// into sysTimeText and batteryImageView found here.
		backButton = findViewById(R.id.backButton);
		titleTextView = (TextView) findViewById(R.id.titleTextView);
		trackSeekBar = (SeekBar) findViewById(R.id.trackSeekBar);
		progressTextView = (TextView) findViewById(R.id.progressTextView);
		playButton = findViewById(R.id.playButton);
		bottomControlView = findViewById(R.id.bottomControlView);
		topControlView = findViewById(R.id.topControlView);
		sysTimeText = (TextView) findViewById(R.id.sysTimeText);
		batteryImageView = (ImageView) findViewById(R.id.sysBatteryImageView);
	}
	
	private void registerBatteryReceiver() {
		batteryReceiver = new BatteryReceiver();
		IntentFilter iFilter = new IntentFilter(BATTERY_CHANGED_ACTION);
		registerReceiver(batteryReceiver, iFilter);
	}
	
	private void unregisterBatteryReceiver() {
		unregisterReceiver(batteryReceiver);
	}
	
	class BatteryReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Missing extras default to -1, which keeps percent at -1 below.
			int level = intent.getIntExtra("level", -1);
			int scale = intent.getIntExtra("scale", -1);
            int status = intent.getIntExtra("status", -1);
            //充电百分比
            int percent = -1;
            if( level>= 0 && scale > 0){
                // Integer division: level 45 with scale 50 gives 90.
                percent = level * 100 / scale;
            }
            
			// Only the four known statuses update the icon; any other status value leaves it
			// unchanged.
			switch (status) { 
			case BatteryManager.BATTERY_STATUS_CHARGING:
			case BatteryManager.BATTERY_STATUS_FULL:
			case BatteryManager.BATTERY_STATUS_DISCHARGING:
			case BatteryManager.BATTERY_STATUS_NOT_CHARGING:
				
				// The bands are uneven: 72 falls in (60, 75] and gets the 70 icon, and 80 gets the
				// 80 icon; a percent of 0 or -1 matches no band and changes nothing.
				if (percent > 0 && percent <= 10) {
					batteryImageView
							.setBackgroundResource(R.drawable.icon_electricity10);
				} else if (10 < percent && percent <= 20) {
					batteryImageView
							.setBackgroundResource(R.drawable.icon_electricity20);
				} else if (20 < percent && percent <= 30) {
					batteryImageView
							.setBackgroundResource(R.drawable.icon_electricity30);
				} else if (30 < percent && percent <= 40) {
					batteryImageView
							.setBackgroundResource(R.drawable.icon_electricity40);
				} else if (40 < percent && percent <= 50) {
					batteryImageView
							.setBackgroundResource(R.drawable.icon_electricity50);
				} else if (50 < percent && percent <= 60) {
					batteryImageView
							.setBackgroundResource(R.drawable.icon_electricity60);
				} else if (60 < percent && percent <= 75) {
					batteryImageView
							.setBackgroundResource(R.drawable.icon_electricity70);
				} else if (75 < percent && percent <= 85) {
					batteryImageView
							.setBackgroundResource(R.drawable.icon_electricity80);
				} else if (85 < percent && percent <= 99) {
					batteryImageView
							.setBackgroundResource(R.drawable.icon_electricity90);
				} else if (percent == 100) {
					batteryImageView
							.setBackgroundResource(R.drawable.icon_electricity100);
				}
				break;
			}
		}
	}
	
	private void cancelTimerTask(){
		if (this.timerTask != null) {
			this.timerTask.cancel();
			this.timerTask = null;
		}
	}
	
	private BatteryReceiver batteryReceiver;

	/**
	 * The Timer is reused across resumes but each call schedules a new task; the time is read on
	 * the Timer thread and the text is set through sysTimeText.post on the UI thread.
	 */
	private void startTimeUpdates() {
		if (this.timer == null) {
			this.timer = new Timer();
		}
		final Calendar calendar = Calendar.getInstance();
		timerTask = new TimerTask() {
			@Override
			public void run() {
				long l = System.currentTimeMillis();
				calendar.setTimeInMillis(l);
				sysTimeText.post(new Runnable() {
					@Override
					public void run() {
						// Minutes below 10 get a leading zero, giving 9:05, while hours stay
						// unpadded rather than 09:05.
						if (calendar.get(Calendar.MINUTE) < 10) {
							sysTimeText.setText(calendar.get(Calendar.HOUR_OF_DAY)
									+ ":0" + calendar.get(Calendar.MINUTE));
						} else {
							sysTimeText.setText(calendar.get(Calendar.HOUR_OF_DAY)
									+ ":" + calendar.get(Calendar.MINUTE));
						}
					}
				});
			}
		};

		// First update after 1 second, then every 30 seconds, so the shown minute can lag by up to
		// half a minute.
		this.timer.schedule(timerTask, 1000, 1000 * 30);
	}

}
