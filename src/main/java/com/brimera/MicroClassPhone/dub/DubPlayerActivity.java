/*
 * Plays a lesson video in sync with a recorded dub track and shows a score ranking whose first row
 * is the current user. Once the video surface exists, the video player is prepared muted, then a
 * local recording is found or downloaded and prepared; when the audio is prepared, both players
 * seek to zero and each seek-complete callback starts its own player. A timer thread posts to a
 * main-looper handler once a second to refresh the progress bar and time labels. Switching between
 * original sound and dub only swaps the two players' volumes, so both tracks keep running side by
 * side. The lifecycle methods pause, stop and release the players, the timer and the wake lock.
 */
package com.brimera.MicroClassPhone.dub;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brimera.MicroClassPhone.R;
import com.brimera.MicroClassPhone.dub.adapter.DubRankAdapter;
import com.brimera.MicroClassPhone.dub.model.DubRecord;
import com.brimera.MicroClassPhone.dub.request.TopListRequest;
import com.brimera.MicroClassPhone.main.MyApplication;
import com.base.BaseActivity;
import com.base.PreferenceHelper;
import com.net.http.HttpClient;
import com.net.http.RequestConfig;
import com.net.http.HttpCallback;
import com.util.FileUtils;
import com.util.StringUtils;
import com.util.TimeUtil;
import com.util.log.Logger;
import com.view.ToastUtil;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.Call;

/**
 * 配音回放界面
 */

public class DubPlayerActivity extends BaseActivity implements
		MediaPlayer.OnBufferingUpdateListener,
		MediaPlayer.OnCompletionListener,
		MediaPlayer.OnErrorListener,
		MediaPlayer.OnInfoListener,
		MediaPlayer.OnPreparedListener,
		MediaPlayer.OnSeekCompleteListener,
		MediaPlayer.OnVideoSizeChangedListener,
		SurfaceHolder.Callback
{
	/**
	 * Message codes for the main-thread handler. Only the progress code is posted in the code
	 * shown.
	 */
	private static final int MSG_UPDATE_PROGRESS = 4096;//更新进度条
	private static final int MSG_LOAD_RANK = 4097;//加载排行榜
	private String bookId;
	private String chapterId;
	private String videoId;
	private String videoName;//视频名称
	private String videoDirPath;//视频文件夹路径
	/**
	 * Set from the launch extras, then replaced with the tapped rank entry's URL. It stays empty
	 * when no recording exists, and then the default track in the video folder is used.
	 */
	private String recordUrl;//当前选项排名录音文件服务器路径
	/**
	 * The local file the audio player reads from. It is recomputed by checkAndPlayAudio and read
	 * again by prepareAudio after a download.
	 */
	private String recordPath;//录音文件本地路径
	private double score;//当前选项分数
	/**
	 * True while a recording download is running. It blocks taps on the surface and the ranking so
	 * playback cannot start without audio.
	 */
	private boolean isLoading;//录音加载状态
	/**
	 * Set when either the dub or the video reaches its end. The play button then restarts both
	 * from zero instead of resuming.
	 */
	private boolean isCompleted;//是否播放结束
	/**
	 * After a load, index 0 always holds userInfo and server rows follow it.
	 */
	private List<DubRecord> rankList;//排名列表
	/**
	 * The user's own row, built from stored preferences and the launch recording URL and score.
	 */
	private DubRecord userInfo;//用户个人信息
	private TopListRequest topListRequest;//拉取排名数据请求
	private MediaPlayer audioPlayer;//配音播放器
	private MediaPlayer videoPlayer;//视频播放器
	private SurfaceView surfaceView;//视频播放的地方
	private SurfaceHolder surfaceHolder;//持有者
	private ImageView playButton;//播放按钮
	private ProgressBar progressBar;//进度条
	private TextView progressText;//进度文字
	private TextView durationText;//播放时长
	private View headLeftView;//头部返回按钮
	private ImageView headRightImage;//分享按钮
	private TextView headTitle;//头部标题
	private ListView rankListView;//排名列表
	private DubRankAdapter rankAdapter;//排名列表适配器
	private TextView toggleDubText;//原音或配音切换按钮
	private Button bottomButton;//下方分享按钮
	/**
	 * Read by the timer thread to decide whether to post progress updates.
	 */
	private boolean isVideoPlaying;
	/**
	 * True means the dub track is audible and the video is muted. False means the reverse.
	 */
	private boolean isDubMode;//配音或者原音
	protected Timer progressTimer;
	protected TimerTask progressTask;
	/**
	 * A fresh lock is taken in every onResume and dropped in onPause.
	 */
	private PowerManager.WakeLock wakeLock;

	@Override
	protected void initArgs(Bundle savedInstanceState)
	{
		// Saved state wins over the intent extras. If neither exists, every string stays null and
		// score stays 0.
		if (null != savedInstanceState)
		{
			bookId = savedInstanceState.getString("bookID");
			chapterId = savedInstanceState.getString("chapterID");
			videoId = savedInstanceState.getString("videoID");
			videoName = savedInstanceState.getString("videoName");
			// The "videoIDPath" key holds the folder that contains video.mp4 and the recordings.
			videoDirPath = savedInstanceState.getString("videoIDPath");
			recordUrl = savedInstanceState.getString("recordUrl");
			score = savedInstanceState.getDouble("score");
		}
		else
		{
			Bundle extras = getIntent().getExtras();
			if (null != extras)
			{
				bookId = extras.getString("bookID");
				chapterId = extras.getString("chapterID");
				videoId = extras.getString("videoID");
				videoName = extras.getString("videoName");
				videoDirPath = extras.getString("videoIDPath");
				recordUrl = extras.getString("recordUrl");
				score = extras.getDouble("score");
			}
		}

		// The user's own entry for the ranking. Its recordUrl keeps the launch value even after
		// other entries are played, and onSaveInstanceState saves that value.
		userInfo = new DubRecord();
		userInfo.userId = PreferenceHelper.getInstance().getString("uid");
		userInfo.userName = PreferenceHelper.getInstance().getString("username");
		userInfo.nickName = PreferenceHelper.getInstance().getString("nickname");
		userInfo.recordUrl = recordUrl;
		userInfo.score = score;

	}

	@Override
	protected void initPresenter()
	{
		// Uses the view fields, so initListener must have run first to look them up.
		headRightImage.setVisibility(View.VISIBLE);
		headRightImage.setImageResource(R.drawable.title_btn_promotion);
		headTitle.setText(videoName);
		// Multiplies the platform fling friction by five, so flings on the ranking stop sooner.
		rankListView.setFriction(ViewConfiguration.getScrollFriction() * 5F);
		surfaceHolder = surfaceView.getHolder();
		surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		// The video is prepared from surfaceCreated, because the player needs a live surface to
		// draw on.
		surfaceHolder.addCallback(this);
		// Starts the play button's loading animation. The audio prepared callback swaps the image
		// and stops it.
		if(playButton.getDrawable() instanceof AnimationDrawable){
			((AnimationDrawable)playButton.getDrawable()).start();
		}
		loadRankList();
	}

	@Override
	protected void initWindow()
	{
		setContentView(R.layout.dub_activity_player);
	}

	@Override
	protected void initListener()
	{
		// Despite the method name, this looks up the views. The listeners are attached in
		// initData.
		headLeftView = findViewById(R.id.head_left);
		headRightImage = (ImageView) findViewById(R.id.head_right);
		headTitle = (TextView) findViewById(R.id.head_title);
		progressBar = (ProgressBar) findViewById(R.id.trackSeekBar);
		surfaceView = (SurfaceView) findViewById(R.id.surfaceView);
		playButton = (ImageView) findViewById(R.id.playButton);
		progressText = (TextView) findViewById(R.id.progressTextView);
		durationText = (TextView) findViewById(R.id.durationTextView);
		rankListView = (ListView) findViewById(R.id.listView);
		toggleDubText = (TextView) findViewById(R.id.toggleDubTextView);
		bottomButton = (Button) findViewById(R.id.bottomButton);
	}

	@Override
	protected void initView()
	{

	}

	@Override
	protected void initData()
	{
		surfaceView.setOnClickListener(surfaceClickListener);
		rankListView.setOnItemClickListener(rankItemClickListener);
		playButton.setOnClickListener(this);
		headLeftView.setOnClickListener(this);
		headRightImage.setOnClickListener(this);
		toggleDubText.setOnClickListener(this);
		bottomButton.setOnClickListener(this);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Taking the lock and starting the timer here pairs with the release and stop in onPause,
		// so both are held only while the screen is in front.
		acquireWakeLock();
		startProgressTimer();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		pauseAudio();
		pauseVideo();
		stopProgressTimer();
		releaseWakeLock();
		// Drops any progress message still queued from the timer so none runs after the pause.
		handler.removeCallbacksAndMessages(null);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// The players are released here, and any download still running finds the activity
		// finishing and skips prepareAudio.
		isLoading = false;
		releaseAudioPlayer();
		releaseVideoPlayer();
		stopProgressTimer();
		if(null != rankList){
			rankList.clear();
		}
		rankList = null;
		handler.removeCallbacksAndMessages(null);
		Logger.info(tag, "onDestroy");
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putString("bookID", bookId);
		outState.putString("chapterID", chapterId);
		outState.putString("videoID", videoId);
		outState.putString("videoName", videoName);
		outState.putString("videoIDPath", videoDirPath);
		// Saves the user's own recording URL, not the last tapped entry, so a restored screen
		// plays the user's dub again.
		outState.putString("recordUrl", userInfo.recordUrl);
		outState.putDouble("score", score);
	}

	protected View.OnClickListener surfaceClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			// Ignored while a download is running or before the video player exists.
			if (null != videoPlayer && !isLoading)
			{
				if (videoPlayer.isPlaying())
				{
					pauseVideo();
					pauseAudio();
				}
				else
				{
					playVideo();
					// Seeks the dub to the video's position to line the two up again. The audio
					// seek-complete listener then restarts the dub.
					seekAudio(videoPlayer.getCurrentPosition());
				}
			}
		}
	};

	private AdapterView.OnItemClickListener rankItemClickListener = new AdapterView.OnItemClickListener()
	{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			Logger.info(tag, "onItemClick");
			// Taps do nothing during a download. A user who is not logged in only gets a prompt.
			if (!isLoading)
			{
				if(MyApplication.initialized)
				{
					DubRecord record = rankList.get(position);
					if (null != record)
					{
						pauseVideo();
						pauseAudio();
						if (playButton.getDrawable() instanceof AnimationDrawable)
						{
							AnimationDrawable animationDrawable = (AnimationDrawable) playButton.getDrawable();
							animationDrawable.start();
						}
						// The tapped recording is made audible and the video is muted before the
						// new audio is loaded.
						isDubMode = false;
						toggleDubText.setText("听原音");
						if (null != audioPlayer)
						{
							audioPlayer.setVolume(1f, 1f);
						}
						if (null != videoPlayer)
						{
							videoPlayer.setVolume(0f, 0f);
						}

						recordUrl = record.recordUrl;
						// Loads or downloads the chosen recording. Its prepared callback seeks
						// both players to 0, so the chosen dub plays from the start with the
						// video.
						checkAndPlayAudio();
					}
				}
				else
				{
					ToastUtil.show(activity, R.drawable.tips_warning, "请登录");
				}
			}
		}
	};

	private void updateRankList()
	{
		// Needs at least one row. The adapter is made once and then only notified.
		if (null != rankList && rankList.size() >= 1)
		{
			if (null == rankAdapter)
			{
				rankAdapter = new DubRankAdapter(activity, rankList);
				rankListView.setAdapter(rankAdapter);
			}
			else
			{
				rankAdapter.notifyDataSetChanged();
			}
		}
	}


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// After handling back, false is still returned, so the key event is reported as not
		// consumed.
		if (KeyEvent.KEYCODE_BACK == keyCode)
		{
			onBackPressed();
		}
		return false;
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.head_left:
				pauseVideo();
				pauseAudio();
				onBackPressed();
				break;
			case R.id.head_right:
				shareToWeChat();
				break;
			case R.id.bottomButton:
				shareToWeChat();
				break;
			case R.id.playButton:
				// After completion both players seek to 0, and their seek-complete listeners start
				// them again.
				if (isCompleted)
				{
					seekVideo(0);
					seekAudio(0);
					isCompleted = false;
				}
				else if (null != videoPlayer)
				{
					// Resumes the video and brings the dub to the same position, as the surface
					// tap does.
					playVideo();
					seekAudio(videoPlayer.getCurrentPosition());
				}
				break;

			case R.id.toggleDubTextView:
				// Only volumes change. Both players keep running, so switching back needs no seek.
				if (!isDubMode)
				{
					isDubMode = true;
					toggleDubText.setText("听原音");
					if (null != audioPlayer) audioPlayer.setVolume(1f, 1f);
					if (null != videoPlayer) videoPlayer.setVolume(0f, 0f);

				}
				else
				{
					isDubMode = false;
					toggleDubText.setText("听配音");
					if (null != videoPlayer) videoPlayer.setVolume(1f, 1f);
					if (null != audioPlayer) audioPlayer.setVolume(0f, 0f);
				}
				break;
		}
		super.onClick(v);
	}

	private void shareToWeChat()
	{
		if(null != MyApplication.getWxApi()){
			WXWebpageObject localWXWebpageObject = new WXWebpageObject();
			localWXWebpageObject.webpageUrl = "http://www.edu-sample.example";
			WXMediaMessage localWXMediaMessage = new WXMediaMessage(localWXWebpageObject);
			localWXMediaMessage.title = "打开小学同步课堂，快来跟我一起配音吧！";
			localWXMediaMessage.description = "示例教育出品，www.edu-sample.example";
			Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.icon_share_logo);
			localWXMediaMessage.setThumbImage(bitmap);
			SendMessageToWX.Req localReq = new SendMessageToWX.Req();
			// The current time in milliseconds tags the request so it can be told apart from
			// others.
			localReq.transaction = String.valueOf(System.currentTimeMillis());
			localReq.message = localWXMediaMessage;
			localReq.scene = 0;
			MyApplication.getWxApi().sendReq(localReq);
		}
	}

	/**
	 * 加载排行榜数据
	 */
	private void loadRankList()
	{
		// A random long, turned into a string, is passed when building the request config.
		RequestConfig requestConfig = MyApplication.getAppInfo(String.valueOf(new Random().nextLong()));
		final TopListRequest request = new TopListRequest(requestConfig, bookId, chapterId, videoId);
		HttpClient.execute(request.fetch(), tag, new HttpCallback()
		{
			@Override
			public void onSuccess(String response)
			{
				List<DubRecord> dubRecordList = request.parseTopList(response);
				Logger.info(tag, "获取排名成功");
				// The server list is kept when it is non-empty, otherwise a new list is made.
				// Either way the user's own row goes in at index 0, so the ranking shows at least
				// that row.
				if (null != dubRecordList && dubRecordList.size() > 0)
				{
					rankList = dubRecordList;
					rankList.add(0, userInfo);
				}
				else
				{
					rankList = new ArrayList<DubRecord>();
					rankList.add(0, userInfo);
				}
				updateRankList();
			}

			@Override
			public void onFailure(Call call, Exception e)
			{
				// On failure the ranking stays empty, because updateRankList is never called.
				Logger.error(tag, "获取排名失败");
			}
		});
	}

	/**
	 * 初始化媒体播放器
	 */
	private void initAudioPlayer()
	{
		// A new player gets the dub listeners. An existing one is stopped and reset back to idle
		// so a new data source can be set.
		if (null == audioPlayer)
		{
			audioPlayer = new MediaPlayer();
			audioPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);//播放音频
			audioPlayer.setOnCompletionListener(audioCompletionListener);
			audioPlayer.setOnErrorListener(audioErrorListener);
			audioPlayer.setOnPreparedListener(audioPreparedListener);
			audioPlayer.setOnSeekCompleteListener(audioSeekCompleteListener);
		}
		else
		{
			audioPlayer.stop();
			audioPlayer.reset();
		}
	}

	/**
	 * 播放录音的mp3文件
	 */
	private void checkAndPlayAudio()
	{
		if (StringUtils.isNotEmpty(recordUrl))//有录音地址，本地没有则下载
		{
			// Uses the part of the URL after its last slash as the file name, e.g.
			// ".../a/rec1.mp3" becomes videoDirPath + "/rec1.mp3". With no slash, lastIndexOf
			// gives -1, so the whole URL is used.
			recordPath = videoDirPath + File.separator + recordUrl.substring(recordUrl.lastIndexOf("/") + 1);
			File file = new File(recordPath);
			// A file already on disk is played without downloading again.
			if (file.exists())
			{
				prepareAudio();
			}
			else
			{
				isLoading = true;
				// The task writes the file and then calls prepareAudio on the main thread, which
				// clears isLoading.
				DownloadTask downloadTask = new DownloadTask(this);
				downloadTask.execute(recordUrl, recordPath);
			}
		}
		else//播放视频目录下的默认音频
		{
			recordPath = videoDirPath + File.separator + "record_compose_bg.mp3";
			File file = new File(recordPath);
			// If the default track is missing too, no audio is prepared, so the video is never
			// started through the audio prepared callback.
			if (file.exists())
			{
				prepareAudio();
			}
		}
	}

	/**
	 * 准备播放录音文件
	 */
	public void prepareAudio()
	{
		// Guards late calls, such as from a finished download, after the activity is closing.
		if (isFinishing())
		{
			return;
		}
		// Cleared before the file check, so a failed download that leaves no file still unblocks
		// taps.
		isLoading = false;
		File file = new File(recordPath);
		if (file.exists())
		{
			initAudioPlayer();
			isDubMode = true;
			toggleDubText.setText("听原音");
			try
			{
				audioPlayer.setDataSource(recordPath);
				setVolumeControlStream(AudioManager.STREAM_MUSIC);//音量键控制音乐流
				audioPlayer.setVolume(1f, 1f);//设置左右声道音量
				// Synchronous prepare. Playback starts from audioPreparedListener, not here.
				audioPlayer.prepare();//准备
			}
			catch (Exception e){
				e.printStackTrace();
				// On failure the player is dropped, so the next load builds a new one, and the
				// play icon is shown again.
				audioPlayer.release();
				audioPlayer = null;
				playButton.setImageResource(R.drawable.dub_icon_play);
				playButton.setVisibility(View.VISIBLE);
				ToastUtil.show(activity, R.drawable.tips_warning, "录音加载失败");
			}
		}
	}

	/**
	 * 暂停录音的mp3
	 */
	private void pauseAudio()
	{
		if (null != audioPlayer && audioPlayer.isPlaying())
		{
			audioPlayer.pause();
			Logger.info(tag, "暂停音频");
		}
	}

	/**
	 * 继续播放音频
	 */
	private void resumeAudio()
	{
		if (null != audioPlayer && !audioPlayer.isPlaying())
		{
			audioPlayer.start();
			Logger.info(tag, "播放音频");
		}
	}

	/**
	 * 停止播放音频，并释放音频播放器
	 */
	private void releaseAudioPlayer()
	{
		if (null != audioPlayer)
		{
			audioPlayer.stop();
			audioPlayer.release();
			audioPlayer = null;
		}
	}

	/**
	 * 音频跳转播放
	 */
	private void seekAudio(int time)
	{
		// Negative times are ignored. Seeking leads to onSeekComplete, which resumes the audio.
		if (null != audioPlayer && time >= 0)
		{
			audioPlayer.seekTo(time);
		}
	}

	/**
	 * 录音播放完毕的事件回掉
	 */
	private MediaPlayer.OnCompletionListener audioCompletionListener = new MediaPlayer.OnCompletionListener()
	{
		@Override
		public void onCompletion(MediaPlayer mp)
		{
			isCompleted = true;
		}
	};

	/**
	 * 音频播放出错
	 */
	private MediaPlayer.OnErrorListener audioErrorListener = new MediaPlayer.OnErrorListener()
	{
		@Override
		public boolean onError(MediaPlayer mp, int what, int extra)
		{
			// Returning false lets the player go on to its completion listener, which sets
			// isCompleted.
			pauseVideo();
			return false;
		}
	};

	private MediaPlayer.OnPreparedListener audioPreparedListener = new MediaPlayer.OnPreparedListener()
	{
		@Override
		public void onPrepared(MediaPlayer mp)
		{
			Logger.info(tag, "音频准备好播放");
			// Replaces the loading animation with a stopped frame. Resetting both players to 0
			// makes their seek-complete listeners start the dub and video together.
			isLoading = false;
			playButton.setImageResource(R.drawable.round_anim);
			if (playButton.getDrawable() instanceof AnimationDrawable)
			{
				AnimationDrawable animationDrawable = (AnimationDrawable) playButton.getDrawable();
				animationDrawable.stop();
			}
			seekAudio(0);//音频跳转
			seekVideo(0);//视频跳转
			// Does nothing if a timer task is already scheduled.
			startProgressTimer();//启动定时器
		}
	};

	private MediaPlayer.OnSeekCompleteListener audioSeekCompleteListener = new MediaPlayer.OnSeekCompleteListener()
	{
		@Override
		public void onSeekComplete(MediaPlayer mp)
		{
			// The audio start is triggered from here, after every seek, including resyncs to the
			// video position.
			if (!audioPlayer.isPlaying())
			{
				resumeAudio();
			}
		}
	};

	/**
	 * 初始化视频播放器
	 */
	private void initVideoPlayer()
	{
		// A new player is wired to this activity's own callbacks. An existing one is stopped and
		// reset so it can be prepared again after stopVideo.
		if (null == videoPlayer)
		{
			videoPlayer = new MediaPlayer();
			videoPlayer.setOnBufferingUpdateListener(this);
			videoPlayer.setOnCompletionListener(this);
			videoPlayer.setOnPreparedListener(this);
			videoPlayer.setOnSeekCompleteListener(this);
			videoPlayer.setOnVideoSizeChangedListener(this);
			videoPlayer.setOnErrorListener(this);
			videoPlayer.setOnInfoListener(this);
		}
		else
		{
			videoPlayer.stop();
			videoPlayer.reset();
		}

	}

	/**
	 * 准备播放视频
	 */
	private void prepareVideo()
	{
		if (isFinishing())
		{
			return;
		}
		// The video file always has the fixed name video.mp4 in the video folder. If it is
		// missing, nothing is prepared.
		String path = videoDirPath + File.separator + "video.mp4";

		File file = new File(path);
		if (file.exists())
		{
			initVideoPlayer();
			isDubMode = true;
			toggleDubText.setText("听原音");
			try
			{
				videoPlayer.setDataSource(path);
				videoPlayer.setWakeMode(activity.getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
				// The video starts muted so the dub is heard by default.
				videoPlayer.setVolume(0f, 0f);//设置左右声道音量
				videoPlayer.setDisplay(surfaceHolder);

				// Synchronous prepare. onPrepared then sets up the progress bar and loads the
				// audio.
				videoPlayer.prepare();//准备
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * 播放视频
	 */
	private void playVideo()
	{
		if (null != videoPlayer)
		{
			// This flag gates the timer's progress messages.
			isVideoPlaying = true;
			videoPlayer.start();
			playButton.setVisibility(View.GONE);
		}
	}

	/**
	 * 暂停视频播放
	 */
	private void pauseVideo()
	{
		// Only acts while playing. Shows the play icon so the user can resume.
		if (null != videoPlayer && videoPlayer.isPlaying())
		{
			videoPlayer.pause();
			isVideoPlaying = false;
			playButton.setImageResource(R.drawable.dub_icon_play);
			playButton.setVisibility(View.VISIBLE);
			Logger.info(tag, "暂停视频");
		}
	}

	/**
	 * 停止视频播放
	 */
	private void stopVideo()
	{
		if (null != videoPlayer)
		{
			isVideoPlaying = false;
			// A stopped player must be reset and prepared again before use. surfaceCreated does
			// this through prepareVideo.
			videoPlayer.stop();
		}
	}

	/**
	 * 释放视频播放资源
	 */
	private void releaseVideoPlayer()
	{
		if (null != videoPlayer)
		{
			isVideoPlaying = false;
			videoPlayer.stop();
			videoPlayer.release();
			videoPlayer = null;
		}
	}

	/**
	 * 视频跳转播放
	 */
	private void seekVideo(int time)
	{
		if (null != videoPlayer && time >= 0)
		{
			videoPlayer.seekTo(time);
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
	{
		Logger.info(tag, "surfaceChanged..........");
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder)
	{
		surfaceHolder = holder;
		Logger.info(tag, "surfaceCreated............");
		prepareVideo();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder)
	{
		Logger.info(tag, "surfaceDestroyed..........");
		stopVideo();
		pauseAudio();
	}

	@Override
	public boolean onInfo(MediaPlayer mediaPlayer, int what, int extra)
	{
		Log.i(tag, "onInfo" + what);
		switch (what)
		{
			case MediaPlayer.MEDIA_INFO_BUFFERING_END:
				playButton.setVisibility(View.GONE);
				break;
		}
		return false;
	}

	@Override
	public void onSeekComplete(MediaPlayer mp)
	{
		// Video starts after a seek, the same as the audio, so a seek to 0 restarts both.
		if (!videoPlayer.isPlaying())
		{
			playVideo();
		}
	}

	@Override
	public void onVideoSizeChanged(MediaPlayer mp, int width, int height)
	{
		if (width > 0)
		{
			logVideoSize(width, height);
		}
	}

	public void logVideoSize(int videoWidth, int videoHeight)
	{
		Logger.info(tag, "onVideoSizeChanged.........." + videoWidth + ":" + videoHeight);

	}

	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent)
	{
		Logger.info(tag, "onBufferingUpdate" + percent);
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra)
	{
		Logger.error(tag, "video onError.........." + what);
		stopVideo();
		pauseAudio();
		// Returning true marks the error as handled, so onCompletion is not called for the video.
		return true;
	}

	@Override
	public void onPrepared(MediaPlayer mp)
	{
		Logger.info(tag, "video onPrepared..........");
		// The bar's maximum is the duration in milliseconds, matching the getCurrentPosition
		// values written by the handler.
		progressBar.setMax(videoPlayer.getDuration());
		isCompleted = false;
		// The audio is loaded only after the video is ready, so the audio prepared callback can
		// seek both players.
		checkAndPlayAudio();
	}

	@Override
	public void onCompletion(MediaPlayer mp)
	{
		Logger.info(tag, "video onCompletion..........");
		pauseAudio();
		isCompleted = true;
		isVideoPlaying = false;
	}

	/**
	 * 启动进度条与播放时间显示定时器
	 */
	private void startProgressTimer()
	{
		// The null check keeps repeated calls from onResume and the audio prepared callback from
		// scheduling a second task.
		if (progressTask == null)
		{
			progressTask = new ProgressTimerTask();
			if (progressTimer == null)
			{
				progressTimer = new Timer();
			}
			// First run after 1000 ms, then every 1000 ms.
			progressTimer.schedule(progressTask, 1000, 1000);
		}
	}

	/**
	 * 停止定时器
	 */
	private void stopProgressTimer()
	{
		if (progressTask != null)
		{
			progressTask.cancel();
			progressTask = null;
		}
		if (progressTimer != null)
		{
			// Both are nulled because a cancelled Timer cannot schedule again. The next start
			// makes a new one.
			progressTimer.purge();
			progressTimer.cancel();
			progressTimer = null;
		}
	}

	private class ProgressTimerTask extends TimerTask
	{
		@Override
		public void run()
		{
			// Runs on the timer's own thread, so it only posts a message and the views are updated
			// on the main looper.
			if (null != videoPlayer && isVideoPlaying)
			{
				handler.sendEmptyMessage(MSG_UPDATE_PROGRESS);
			}
		}
	}

	/*
	* 获取屏幕唤醒
	* */
	private void acquireWakeLock()
	{
		Logger.info(tag, "屏幕唤醒打开");
		PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
		// Keeps the screen on and bright while held. ON_AFTER_RELEASE resets the user-activity
		// timer on release, so the screen does not go dark right away.
		wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK
					| PowerManager.ON_AFTER_RELEASE, getLocalClassName());
		wakeLock.acquire();
	}
	/*
	* 释放屏幕唤醒
	* */
	private void releaseWakeLock()
	{
		Logger.info(tag, "屏幕唤醒关闭");
		if (null != wakeLock)
		{
			wakeLock.release();
			wakeLock = null;
		}
	}

	private static class DownloadTask extends AsyncTask<String, Integer, Boolean>
	{
		/**
		 * A weak reference so a running download does not keep a closed activity in memory.
		 */
		private WeakReference<DubPlayerActivity> activityRef;
		public DownloadTask(DubPlayerActivity activity)
		{
			activityRef = new WeakReference<>(activity);
		}

		@Override
		protected void onPreExecute()
		{
		}

		/**
		 * params[0] is the recording URL and params[1] is the local target path.
		 */
		@Override
		protected Boolean doInBackground(String... params)
		{
			DubPlayerActivity activity = activityRef.get();
			if (null == activity || activity.isFinishing())
			{
				return null;
			}
			Boolean result = false;
			HttpURLConnection conn = null;
			InputStream inputStream = null;
			FileOutputStream fileOutputStream = null;
			try
			{
				conn = (HttpURLConnection) new URL(params[0]).openConnection();
				if (null != conn && conn.getResponseCode() == 200)
				{
					inputStream = conn.getInputStream();
					// Writes to a ".tmp" file first, so the final name, which checkAndPlayAudio
					// tests with exists(), appears only once the full body is written.
					File file = new File(params[1] + ".tmp");
					fileOutputStream = new FileOutputStream(file);
					byte[] buffer = new byte[1024];
					int len;
					while ((len = inputStream.read(buffer)) != -1)
					{
						fileOutputStream.write(buffer, 0, len);
					}
					fileOutputStream.close();
					inputStream.close();
					// The result is true only for an HTTP 200 response whose temp file renames to
					// the target. Other status codes give false without writing a file.
					result = file.renameTo(new File(params[1]));
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			finally
			{
				FileUtils.close(fileOutputStream);
				FileUtils.close(inputStream);
				if (null != conn)
				{
					conn.disconnect();
				}
			}
			return result;
		}

		@Override
		protected void onProgressUpdate(Integer... values)
		{
		}

		@Override
		protected void onPostExecute(Boolean result)
		{
			// Runs on the main thread and skips all work if the activity is gone or finishing.
			DubPlayerActivity activity = activityRef.get();
			if (null == activity || activity.isFinishing())
			{
				return;
			}
			else
			{
				if (result)
				{
					activity.playButton.setImageResource(R.drawable.round_anim);
					if (activity.playButton.getDrawable() instanceof AnimationDrawable)
					{
						AnimationDrawable animationDrawable = (AnimationDrawable) activity.playButton.getDrawable();
						animationDrawable.stop();
					}
				}
				// Called on success and on failure. prepareAudio clears isLoading and plays only
				// if the file exists.
				activity.prepareAudio();
			}
		}

	}

	/**
	 * Bound to the main looper, so the timer thread can hand UI work to it.
	 */
	protected Handler handler = new Handler(Looper.getMainLooper())
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
				case MSG_UPDATE_PROGRESS:
					if (videoPlayer.isPlaying())
					{
						// Converts milliseconds to whole seconds for formatting, e.g. 65400 ms
						// becomes 65.
						progressBar.setProgress(videoPlayer.getCurrentPosition());
						//当前时长、总时长
						String currentTime = TimeUtil.formatTime(videoPlayer.getCurrentPosition() / 1000);
						String totalTime = TimeUtil.formatTime(videoPlayer.getDuration() / 1000);
						progressText.setText(currentTime);
						durationText.setText(totalTime);
					}
					break;
				case MSG_LOAD_RANK:
					updateRankList();
					break;
			}
			super.handleMessage(msg);
		}
	};
}
