/*
 * Streams a book's audio tracks in order, with a seek bar, previous, play and next buttons, a
 * cover image and an HTML description. initPresenter sets up the WebView and the MediaPlayer, then
 * starts a background thread that downloads and parses books.xml from the host. The parsed list
 * reaches the main thread through ActivityHandler, where onTracksLoaded picks the starting track
 * and prepareTrack sets the mp3 source and calls prepareAsync. onPrepared starts playback and a
 * one-second ProgressTask whose messages drive updateProgress. For books whose trial flag is "n",
 * the track and position are written to preferences on pause and read back on the next load.
 */
package com.brimera.MicroClassPhone.tool.home;

import android.annotation.SuppressLint;
import android.graphics.Bitmap.Config;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.media.MediaPlayer.OnSeekCompleteListener;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import com.brimera.MicroClassPhone.R;
import com.brimera.MicroClassPhone.main.ApiPaths;
import com.brimera.MicroClassPhone.data.store.Book;
import com.brimera.MicroClassPhone.tool.ebook.BookItem;
import com.brimera.MicroClassPhone.tool.ebook.BooksXmlParser;
import com.base.BaseActivity;
import com.base.PreferenceHelper;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.util.ScreenUtil;
import com.util.TimeUtil;
import com.util.log.Logger;
import com.view.ToastUtil;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class HomeEductionActivity extends BaseActivity implements
		OnCompletionListener, OnErrorListener, OnPreparedListener,
		OnSeekCompleteListener {

	private MediaPlayer mediaPlayer;

	/**
	 * Set by startPlayback and cleared by pause, completion and error; startPlayback and
	 * pausePlayback each act only when this holds the opposite state.
	 */
	private boolean isPlaying = false;

	/**
	 * True while the user drags the seek bar, until onSeekComplete or a failed seekTo clears it;
	 * ProgressTask posts nothing meanwhile, so the bar is not moved under the finger.
	 */
	private boolean isSeeking = false;

	private List<BookItem> tracks;
	
	/**
	 * Message codes read by ActivityHandler; they only need to differ from each other.
	 */
	private static final int MSG_PROGRESS = 4096;

	private static final int MSG_ERROR = 101;

	private static final int MSG_TRACKS_LOADED = 109;

	private int trackIndex;

	/**
	 * Together with savedPosition (milliseconds from preferences), makes only the first start
	 * after loading jump to the saved spot; startPlayback clears it after seeking.
	 */
	private boolean pendingSeek;

	private int savedPosition;

	// 回退时进行释放判断的变量
	private boolean released = false;

	private Book book;

	private Timer timer;

	private TimerTask progressTask;

	/**
	 * Created in the field initializer on the main thread, so it runs messages there; the download
	 * thread and the Timer thread post to it instead of touching views.
	 */
	private final Handler handler = new ActivityHandler(this);

	private SeekBar trackSeekBar;
	private WebView descWebView;
	private TextView titleText;
	private TextView progressText;
	private TextView durationText;
	private ImageView coverImage;
	private ImageView backButton;
	private ImageView previousButton;
	private ImageView playButton;
	private ImageView nextButton;

	private OnSeekBarChangeListener seekBarListener = new OnSeekBarChangeListener() {

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			try {
				// Progress is in milliseconds because onPrepared sets the bar's max to the
				// duration. seekTo throws IllegalStateException when the player is not prepared,
				// and then no onSeekComplete follows, so the flag is cleared here.
				mediaPlayer.seekTo(seekBar.getProgress());
			} catch (IllegalStateException e) {
				isSeeking = false;
			}
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			isSeeking = true;
		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {

		}
	};

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Lets a recreated activity get the same book back in initArgs.
		outState.putSerializable("book", book);
	}

	@Override
	protected void initArgs(Bundle savedInstanceState) {
		// Saved state wins over intent extras; with neither, book stays null and initPresenter
		// backs out.
		if (savedInstanceState != null) {
			book = (Book) savedInstanceState.getSerializable("book");
		} else {
			Bundle extras = this.getIntent().getExtras();
			if (extras != null) {
				book = (Book) extras.getSerializable("book");
			}
		}
	}
	
	

	@Override
	protected void initView() {
		
		// Placeholder start; onTracksLoaded chooses the real track.
		trackIndex = 0;

		initPlayer();

	}

	private void initPlayer() {
		// Both guards make the second call from initPresenter reuse the player and timer made in
		// initView.
		if (mediaPlayer == null) {
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mediaPlayer.setOnCompletionListener(this);
			mediaPlayer.setOnSeekCompleteListener(this);
			mediaPlayer.setOnErrorListener(this);
			mediaPlayer.setOnPreparedListener(this);
		}

		if (timer == null) {
			timer = new Timer();
		}
	}

	@Override
	protected void initListener() {
		
		// Only looks views up; findViewById finds them only once initWindow has called
		// setContentView. Listeners are attached later in initData.
		backButton = (ImageView)findViewById(R.id.head_left);
		
		titleText = (TextView) findViewById(R.id.head_title);
		
		previousButton = (ImageView) findViewById(R.id.previousButton);

		playButton = (ImageView) findViewById(R.id.playButton);

		nextButton = (ImageView) findViewById(R.id.nextButton);

		durationText = (TextView) findViewById(R.id.durationTextView);

		progressText = (TextView) findViewById(R.id.progressTextView);

		coverImage = (ImageView) findViewById(R.id.coverImage);

		descWebView = (WebView) findViewById(R.id.webView);

		trackSeekBar = (SeekBar) findViewById(R.id.trackSeekBar);
	}

	@Override
	protected void initWindow() {
		
		setContentView(R.layout.home_education_activity);
	}

	@Override
	protected void initData() {

		backButton.setOnClickListener(this);
		previousButton.setOnClickListener(this);
		playButton.setOnClickListener(this);
		nextButton.setOnClickListener(this);
		trackSeekBar.setOnSeekBarChangeListener(seekBarListener);
		// Links tapped in the description open inside this WebView instead of leaving the app.
		descWebView.setWebViewClient(new WebViewClient() {
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return true;
			}
		});

	}
	
	private void loadBooksXml(){
		// Network access runs on its own thread, since Android rejects it on the main thread.
		new Thread(new Runnable() {
			public void run() {
				HttpURLConnection con = null;
				try {
					String booksXmlUrl = ApiPaths.getHost("d_url") + "/ebook/ok/"
							+ book.getBookId() + "/books.xml";
					URL url = new URL(booksXmlUrl);
					con = (HttpURLConnection) url
							.openConnection();
					con.setConnectTimeout(5000);
					con.setRequestMethod("GET");
					// Only a 200 reply is used; any other code, an exception, or a null or empty
					// list falls through to MSG_ERROR, which closes the screen.
					if (con.getResponseCode() == 200) {
						InputStream is = con.getInputStream();
						try {
							HomeEductionActivity.this.tracks = BooksXmlParser.parse(is);
						} finally {
							is.close();
						}
						if (HomeEductionActivity.this.tracks != null
								&& HomeEductionActivity.this.tracks.size() > 0) {
							postMessage(MSG_TRACKS_LOADED);
							// Returning skips the MSG_ERROR post below, while the finally block
							// still disconnects.
							return;
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (con != null) {
						con.disconnect();
					}
				}
				postMessage(MSG_ERROR);
			}
		}).start();
	}
	
	private void postMessage(int msgType){
		Message msg = new Message();
		msg.what = msgType;
		handler.sendMessage(msg);
	}
	
	private void startPlayback() {
		if (!isPlaying) {
			// Seeking before start makes playback begin at the restored spot, e.g. savedPosition
			// 90000 starts at 1:30.
			if (pendingSeek) {
				mediaPlayer.seekTo(savedPosition);
				pendingSeek = false;
			}
			mediaPlayer.start();
			isPlaying = true;
			playButton.setBackgroundResource(R.drawable.ebook_pause_button);
		}
	}
	
	private void loadCover(){
		if (book == null) {
			return;
		}
		DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
		// RGB_565 uses two bytes per pixel instead of four, halving the memory the cached cover
		// takes.
		builder.bitmapConfig(Config.RGB_565);
		builder.cacheInMemory();
		builder.imageScaleType(ImageScaleType.EXACTLY);
		DisplayImageOptions options = builder.build();
		String coverUrl = ApiPaths.getHost("d_url") + "/ebook/ok/" + book.getBookId()
				+ "/cover.jpg";
		ImageLoader.getInstance().displayImage(coverUrl, coverImage, options);
	}
	
	private void saveProgress(){
		if (book == null) {
			return;
		}
		if (mediaPlayer == null) {
			return;
		}
		// Stores three keys: the last book id, the track index per book, and the position per book
		// and track. For book 7 on track 2 at 45000 ms, "lastOpenEBook7" holds 2 and
		// "lastOpenEBook7-2" holds 45000.
		if(book.getTrial().equals("n")){
			int position = mediaPlayer.getCurrentPosition();
			PreferenceHelper.getInstance().put("lastOpenBook", book.getBookId());
			PreferenceHelper.getInstance().put("lastOpenEBook" + book.getBookId(), trackIndex);
			PreferenceHelper.getInstance().put("lastOpenEBook" + book.getBookId() + "-" + trackIndex,
					position);
		}
	}
	
	/**
	 * A cancelled Timer cannot schedule again, so the field is nulled and startProgressTimer
	 * builds a new one.
	 */
	protected void cancelProgressTimer() {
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
	
	private void releasePlayer() {

		// Pausing runs while released is still false, so the play icon is still reset.
		pausePlayback();

		if (mediaPlayer != null) {
			// Listeners are removed before stop and release so no callback reaches the activity as
			// it is torn down.
			mediaPlayer.setOnPreparedListener(null);
			mediaPlayer.setOnCompletionListener(null);
			mediaPlayer.setOnBufferingUpdateListener(null);
			mediaPlayer.setOnErrorListener(null);
			mediaPlayer.setOnSeekCompleteListener(null);
			mediaPlayer.stop();
			mediaPlayer.release();
		}
		mediaPlayer = null;

		isPlaying = false;
		isSeeking = false;
		released = true;

		cancelProgressTimer();

		// Drops queued progress and load messages so none reach the destroyed activity.
		handler.removeCallbacksAndMessages(null);

		if (tracks != null) {
			tracks.clear();
		}
		tracks = null;
		book = null;
	}

	@Override
	public void onClick(View view) {
		int id = view.getId();
		switch (id) {
		case R.id.previousButton:
			if (book == null) {
				return;
			}
			// Trial books may not change tracks; a warning toast is shown instead.
			if (book.getTrial().equals("y")) {
				ToastUtil.show(activity, R.drawable.tips_warning, "请购买");
				return;
			}
			if (tracks != null) {
				// At the first track nothing happens. The flags are reset before prepareTrack, and
				// playback resumes from onPrepared.
				if (trackIndex > 0) {
					pausePlayback();
					isPlaying = false;
					isSeeking = false;
					trackIndex--;
					prepareTrack();
				}
			}
			break;
		case R.id.playButton:
			if (book == null) {
				return;
			}
			if (isPlaying) {
				pausePlayback();
			} else {
				startPlayback();
			}
			break;

		case R.id.nextButton:
			if (book == null) {
				return;
			}
			if (book.getTrial().equals("y")) {
				ToastUtil.show(activity, R.drawable.tips_warning, "请购买");
				return;
			}
			if (tracks != null) {
				if (trackIndex < (tracks.size() - 1)) {
					pausePlayback();
					isPlaying = false;
					isSeeking = false;
					trackIndex++;
					prepareTrack();
				}
			}
			break;
		case R.id.head_left:
			onBackPressed();
			break;

		}
		
		// Reached only by cases that did not return early.
		super.onClick(view);
	}

	private void pausePlayback() {
		if (isPlaying) {
			mediaPlayer.pause();
			isPlaying = false;
			if (!released) {
				playButton.setBackgroundResource(R.drawable.ebook_play_button);
			}
		}
	}
	
	
	@Override
	protected void initPresenter() {

		if (book == null) {
			onBackPressed();
		}

		// The XML fetch goes last because its result later uses both the WebView and the player.
		configureWebView();
		initPlayer();
		loadBooksXml();	
	}

	@SuppressLint("NewApi")
	@SuppressWarnings("deprecation")
	private void configureWebView() {
		WebSettings settings = descWebView.getSettings();
		settings.setUseWideViewPort(true);
		settings.setLoadWithOverviewMode(true);
		settings.setBuiltInZoomControls(true);
		settings.setSupportZoom(true);
		settings.setAllowContentAccess(true);
		settings.setAllowFileAccess(false);
		settings.setAppCacheEnabled(true);
		settings.setJavaScriptEnabled(false);
		settings.setLoadsImagesAutomatically(true);
		settings.setDomStorageEnabled(false);
		settings.setDatabaseEnabled(false);
		// setMediaPlaybackRequiresUserGesture exists only from API 17, hence the version check.
		if (ScreenUtil.isJellyBeanMr1OrLater()) {
			settings.setMediaPlaybackRequiresUserGesture(false);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		releasePlayer();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saving on every pause keeps the position when the user leaves the screen; queued
		// messages are dropped while it is not in front.
		saveProgress();
		handler.removeCallbacksAndMessages(null);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	protected void startProgressTimer() {
		// The null check means each new track's onPrepared leaves one task in place; it first
		// fires after 1 s, then every second on the Timer's thread.
		if (progressTask == null) {
			progressTask = new ProgressTask();
			if (timer == null) {
				timer = new Timer();
			}
			timer.schedule(progressTask, 1000, 1000);
		}
	}

	public void onCompletion(MediaPlayer mp) {

		isPlaying = false;

		if (!released) {
			playButton.setBackgroundResource(R.drawable.ebook_play_button);
		}
		
		// Trial books stop after the current track with a toast; other books move on until the
		// last track.
		if(book.getTrial().equals("y")){
			ToastUtil.show(activity, R.drawable.tips_warning, "请购买");
			return;
		}

		if (tracks != null) {
			if (trackIndex < (tracks.size() - 1)) {
				trackIndex++;
				prepareTrack();
			}
		}

	}

	public boolean onError(MediaPlayer mp, int what, int extra) {
		isPlaying = false;
		hideLoading();
		if (!released) {
			playButton.setBackgroundResource(R.drawable.ebook_play_button);
		}
		// Returning false makes MediaPlayer call onCompletion as well, which may move on to the
		// next track.
		return false;
	}

	public void onPrepared(MediaPlayer mp) {
		startProgressTimer();
		hideLoading();
		startPlayback();
		updateTitle();

		if (!released) {
			// The bar's max in milliseconds matches getCurrentPosition, which updateProgress feeds
			// into it.
			trackSeekBar.setMax(mp.getDuration());
		}
	}

	public void onSeekComplete(MediaPlayer mp) {
		isSeeking = false;
		hideLoading();
	}

	public void prepareTrack() {

		if (tracks == null) {
			return;
		}

		if (trackIndex > -1 && trackIndex < tracks.size()) {

			BookItem track = tracks.get(trackIndex);

			if (track == null) {
				return;
			}
			try {
				
				// reset returns the player to the idle state, the only state in which
				// setDataSource is allowed, even mid-track.
				mediaPlayer.reset();
				mediaPlayer
				.setDataSource(ApiPaths.getHost("d_url") + "/ebook/ok/"
						+ book.getBookId() + "/" + track.getId() + ".mp3");
				

			} catch (Exception e) {
				Logger.error(tag, e.toString());
				e.printStackTrace();
				return;
			}
		}

		showLoading();
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		mediaPlayer.prepareAsync();

		// Greys out a button at either end, e.g. with 3 tracks, index 2 greys out next and index 0
		// greys out previous.
		if (trackIndex <= 0) {
			previousButton
					.setBackgroundResource(R.drawable.ebook_previous_button_unable);
		} else {
			previousButton
					.setBackgroundResource(R.drawable.ebook_previous_button);
		}

		if (trackIndex >= (tracks.size() - 1)) {
			nextButton
					.setBackgroundResource(R.drawable.ebook_next_button_unable);
		} else {
			nextButton.setBackgroundResource(R.drawable.ebook_next_button);
		}
	}

	public void onTracksLoaded() {
		if (book == null) {
			return;
		}
		if (tracks == null || tracks.size() < 1) {
			return;
		}
		// Trial books always start at track 0 without seeking; others resume the stored track and
		// position.
		if(book.getTrial().equals("y")){
			trackIndex = 0;
			pendingSeek = false;
		}else{
			trackIndex = PreferenceHelper.getInstance().getInt("lastOpenEBook" + book.getBookId());
			savedPosition = PreferenceHelper.getInstance().getInt(
					"lastOpenEBook" + book.getBookId() + "-" + trackIndex);
			// A position of 0 means start from the beginning, so no seek is queued.
			if (savedPosition > 0) {
				pendingSeek = true;
			}
		}
		
		updateTitle();
		loadCover();
		descWebView.loadUrl(ApiPaths.getHost("d_url") + "/ebook/ok/" + book.getBookId()
				+ "/desc.html");
		prepareTrack();
	}
	
	 private void updateTitle() {
		 if (tracks != null) {
				if (trackIndex >= 0 && trackIndex < tracks.size()) {
					BookItem track = tracks.get(trackIndex);
					if (track != null) {
						titleText.setText(track.getTitle());
					}
				}
			}
	 }

	/**
	 * Static with a WeakReference so queued messages do not keep a finished activity in memory;
	 * once it is collected, messages are ignored.
	 */
	private static class ActivityHandler extends Handler {
		
		private final WeakReference<HomeEductionActivity> activityRef;
		
		public ActivityHandler(HomeEductionActivity activity) {
			activityRef = new WeakReference<HomeEductionActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			System.out.println(msg);
			if (activityRef.get() == null) {
				return;
			}
			
			switch (msg.what) {
			case MSG_ERROR:
				activityRef.get().onBackPressed();
				break;

			case MSG_TRACKS_LOADED:
				activityRef.get().onTracksLoaded();
				break;
				
			case MSG_PROGRESS:
				activityRef.get().updateProgress();
				break;
				
			}
		}
	}
	
	public void updateProgress() {
		if (mediaPlayer == null) {
			return;
		}
		int pos = mediaPlayer.getCurrentPosition();
		// Skips positions past the bar's max, such as before onPrepared has raised it from the
		// SeekBar default of 100. Times are shown in whole seconds, e.g. 65400 ms gives 65.
		if (pos <= trackSeekBar.getMax()) {
			trackSeekBar.setProgress(pos);
			progressText.setText(TimeUtil.formatTime((pos / 1000)));
			durationText
					.setText(TimeUtil.formatTime((mediaPlayer.getDuration() / 1000)));
		}
	}
	
	/**
	 * Runs on the Timer thread, so it touches no views and only posts MSG_PROGRESS when playing,
	 * not seeking and not released.
	 */
	private class ProgressTask extends TimerTask {

		public void run() {
			if (isPlaying && !isSeeking && !released) {
				handler.sendEmptyMessage(HomeEductionActivity.MSG_PROGRESS);
			}
		}
	}

}
