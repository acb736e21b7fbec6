/*
 * Plays a book's chapters as downloaded MP3 audio, with a chapter list, a seek bar and a sleep
 * timer. initPresenter starts a thread that fetches and parses the chapter list, and a Handler on
 * the UI thread then resumes the last chapter saved in preferences or shows the list. Playing a
 * chapter either prepares its local file or first downloads it on a worker thread, which reports
 * progress back through handler messages. onPrepared then starts the player and a one-second timer
 * that moves the seek bar and counts down the sleep timer. The prepared, playing and seeking flags
 * are shared by the UI thread, the timer thread and the player callbacks, and inBackground, set
 * between onPause and onResume, suppresses UI updates.
 */
package com.brimera.MicroClassPhone.tool.ebook;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.brimera.MicroClassPhone.R;
import com.brimera.MicroClassPhone.main.ApiPaths;
import com.base.BaseActivity;
import com.base.PreferenceHelper;
import com.util.log.Logger;
import com.util.FileUtils;
import com.util.StorageUtils;
import com.util.StringUtils;
import com.view.ToastUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class EBookActivity extends BaseActivity implements
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
		MediaPlayer.OnPreparedListener, MediaPlayer.OnSeekCompleteListener {

	/**
	 * Message codes posted from worker and timer threads to the handler; they are only compared in
	 * its switch.
	 */
	private static final int MSG_EXIT = 101;
	private static final int MSG_DOWNLOAD_START = 106;
	private static final int MSG_DOWNLOAD_PROGRESS = 107;
	private static final int MSG_LIST_LOADED = 109;
	private static final int MSG_DOWNLOAD_ERROR = 117;
	private static final int MSG_DOWNLOAD_DONE = 209;
	private static final int MSG_UPDATE_PROGRESS = 4096;

	private ImageView backButton;
	private TextView headTitleView;
	private ImageView sleepButton;
	private ImageView previousButton;
	private ImageView playButton;
	private ImageView nextButton;
	private TextView chapterTitleView;
	private ListView contentsList;
	private SeekBar seekBar;
	private ContentsAdapter contentsAdapter;

	private List<BookItem> bookList;
	private BookItem currentBook;
	/**
	 * Index into bookList of the selected chapter; playChapter ignores values outside the list.
	 */
	private int currentIndex;
	private String bookId;
	private String bookTitle;

	private PowerManager.WakeLock wakeLock = null;
	private Timer playTimer;
	private TimerTask playTimerTask;
	private boolean prepared = false; // 音频准备完成

	private boolean playing = false; // 当前正在播放
	/**
	 * True from the start of a seek-bar drag until the player reports the seek complete, so the
	 * timer does not move the thumb meanwhile.
	 */
	private boolean seeking = false;
	private boolean sleepTimerOn; // 定时停止播放
	private boolean stopAfterChapter; // 播放完该章节后停止
	/**
	 * Both sleep values count one-second timer ticks, so 3 minutes is 180.
	 */
	private int sleepDuration; // 设定的休眠时长
	private int sleepElapsed; // 休眠计时
	/**
	 * Written by the download thread and read by the handler to size and fill the progress dialog.
	 */
	private int totalBytes;
	private int downloadedBytes;
	/**
	 * True between onPause and onResume; while set, dialogs, button images and seek-bar updates
	 * are skipped.
	 */
	private boolean inBackground;

	private ProgressDialog progressDialog;

	private MediaPlayer mediaPlayer;

	/**
	 * Created with the activity on the UI thread, so its messages run there; it holds the activity
	 * only weakly.
	 */
	private final Handler handler = new PlaybackMessageHandler(this);

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saved under the same keys the launching intent uses, so initArgs reads either source the
		// same way.
		outState.putString("mulu", bookId);
		outState.putString("title", bookTitle);
	}

	@Override
	protected void initArgs(Bundle saveInstanceState) {
		if (saveInstanceState != null) {
			bookId = saveInstanceState.getString("mulu");
			bookTitle = saveInstanceState.getString("title");
		} else {
			Bundle extra = getIntent().getExtras();
			if (extra != null) {
				bookId = extra.getString("mulu");
				bookTitle = extra.getString("title");
			}
		}
	}

	@Override
	protected void initView() {
		PowerManager mgr = (PowerManager) getSystemService(POWER_SERVICE);
		// A full wake lock keeps the screen and CPU on; it is acquired in onResume and released in
		// onPause.
		wakeLock = mgr.newWakeLock(PowerManager.FULL_WAKE_LOCK, tag
				+ "My Lock");
		currentIndex = 0;
		inBackground = false;
	}

	/**
	 * Creates the player and timer only when missing, so a repeat call keeps the existing ones;
	 * this activity receives all four player callbacks.
	 */
	private void initPlayer() {
		if (mediaPlayer == null) {
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mediaPlayer.setOnCompletionListener(this);
			mediaPlayer.setOnSeekCompleteListener(this);
			mediaPlayer.setOnErrorListener(this);
			mediaPlayer.setOnPreparedListener(this);
		}
		if (playTimer == null) {
			playTimer = new Timer();
		}
	}

	@Override
	protected void initListener() {
		backButton = (ImageView) this.findViewById(R.id.head_left);
		headTitleView = (TextView) this.findViewById(R.id.head_title);
		sleepButton = (ImageView) this.findViewById(R.id.clockButton);
		previousButton = (ImageView) this.findViewById(R.id.previousButton);
		playButton = (ImageView) this.findViewById(R.id.playButton);
		nextButton = (ImageView) this.findViewById(R.id.nextButton);
		chapterTitleView = (TextView) this.findViewById(R.id.titleTextView);
		contentsList = (ListView) this.findViewById(R.id.listView);
		seekBar = (SeekBar) this.findViewById(R.id.trackSeekBar);

	}

	@Override
	protected void initWindow() {
		setContentView(R.layout.book_activity);
	}

	@Override
	protected void initData() {
		backButton.setOnClickListener(this);
		sleepButton.setOnClickListener(this);
		previousButton.setOnClickListener(this);
		playButton.setOnClickListener(this);
		nextButton.setOnClickListener(this);
		contentsList.setOnItemClickListener(itemClickListener);
		seekBar.setOnSeekBarChangeListener(seekBarListener);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.head_left:
			onBackPressed();
			break;
		case R.id.contentsButton:
			showContents();
			break;
		case R.id.clockButton:
			showSleepDialog();
			break;
		case R.id.previousButton:
			if (bookList != null) {
				// Stops the current chapter and clears all flags, including the sleep settings,
				// before stepping back; at the first chapter the list is shown instead.
				if (currentIndex > 0) {
					pausePlayback();
					resetPlayState();
					currentIndex--;
					playChapter();
				} else {
					showContents();
				}
			}
			break;
		case R.id.playButton:
			// Any press cancels a running sleep countdown; until the chapter is prepared, a press
			// loads it through playChapter.
			sleepTimerOn = false;
			if (prepared) {
				if (playing) {
					pausePlayback();
				} else {
					startPlayback();
				}
			} else {
				playChapter();
			}
			break;
		case R.id.nextButton:
			if (bookList != null) {
				// Same as previous, except that the last chapter shows the list.
				if (currentIndex < bookList.size() - 1) {
					pausePlayback();
					resetPlayState();
					currentIndex++;
					playChapter();
				} else {
					showContents();
				}
			}
			break;
		default:
			break;
		}
		// The base class also receives every click after the cases handled here.
		super.onClick(view);
	}

	/**
	 * Does nothing unless the player is prepared and playing, so callers may use it before any
	 * chapter has loaded.
	 */
	private void pausePlayback() {
		if (prepared) {
			if (playing) {
				mediaPlayer.pause();
				playing = false;
				if (!inBackground) {
					playButton
							.setBackgroundResource(R.drawable.ebook_play_button);
				}
			}
		}
	}

	/**
	 * Locked chapters (status "0") never play. If the player is prepared it just resumes;
	 * otherwise it loads the chapter file, and once onPrepared runs it sets prepared and calls
	 * back here to start.
	 */
	private void startPlayback() {
		if (currentBook != null && !currentBook.getStatus().equals("0")) {
			if (prepared) {
				if (!playing) {
					mediaPlayer.start();
					playing = true;
					playButton
							.setBackgroundResource(R.drawable.ebook_pause_button);
				}
			} else {
				// Chapter files live at <download root>/<bookId>/<chapter id>.mp3, the same path
				// downloadChapter writes.
				String bookDir = StorageUtils.getDownloadRoot() + File.separator + bookId;
				String filePath = bookDir
						+ File.separator + currentBook.getId() + ".mp3";
				File file = new File(filePath);
				// Refuses a chapter whose id resolves outside the book folder; see isInsideDir.
				if (!isInsideDir(bookDir, file)) {
					Logger.error(tag, "invalid chapter path");
					return;
				}
				if (file.exists()) {
					Logger.debug(tag, "音频本地地址：" + filePath);
					try {
						// reset returns the player to idle so a new data source can be set after
						// an earlier chapter.
						mediaPlayer.reset();
						mediaPlayer.setDataSource(filePath);
						mediaPlayer.prepare();
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					// A missing file is fetched first; MSG_DOWNLOAD_DONE calls this method again,
					// which then finds the file.
					downloadChapter();
				}
			}
		}
	}

	@Override
	protected void initPresenter() {
		// Shows the book title and the paused button look, then loads the list; playback begins
		// only once the list arrives.
		headTitleView.setText(bookTitle);
		playButton.setBackgroundResource(R.drawable.ebook_play_button);
		initPlayer();
		loadBookList();
	}

	/**
	 * Fetches <ebook host>/ebook/<bookId>/books.xml on a new thread with a 5-second connect
	 * timeout. Any status other than 200, an empty list or any exception posts MSG_EXIT, which
	 * closes the screen.
	 */
	private void loadBookList() {
		Thread taskThread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					String url = ApiPaths.getHost("ebook_host_url") + "/ebook/" + bookId
							+ "/books.xml";
					URL remoteUrl = new URL(url);
					HttpURLConnection httpConnection = (HttpURLConnection) remoteUrl
							.openConnection();
					httpConnection.setConnectTimeout(5000);
					httpConnection.setRequestMethod("GET");
					int responseCode = httpConnection.getResponseCode();
					if (responseCode == 200) {
						InputStream stream = httpConnection.getInputStream();
						List<BookItem> localBooks;
						try {
							localBooks = BooksXmlParser.parse(stream);
						} finally {
							stream.close();
							httpConnection.disconnect();
						}
						if (localBooks.size() > 0) {
							// Assigned on the worker thread; the handler reads it only after
							// MSG_LIST_LOADED arrives.
							bookList = localBooks;
							sendMessage(MSG_LIST_LOADED);
							return; // 加载完成，返回
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				sendMessage(MSG_EXIT);
			}
		});
		taskThread.start();
	}

	/**
	 * Reuses one dialog across downloads; its max of 100 is replaced by the byte count on
	 * MSG_DOWNLOAD_START.
	 */
	private void showProgressDialog() {
		if (!inBackground) {
			if (progressDialog == null) {
				progressDialog = new ProgressDialog(this);
				progressDialog.setTitle("温馨提示");
				progressDialog.setMessage("正在下载，请稍等...");
				progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				progressDialog.setMax(100);
				progressDialog.setProgress(0);
				progressDialog.setCancelable(false);
			}
			if (progressDialog != null && !progressDialog.isShowing()) {
				progressDialog.show();
			}
		}
	}

	/**
	 * Downloads the current chapter's MP3 on a new thread and reports through handler messages:
	 * START once the size is known, PROGRESS after each read, DONE on success and ERROR on any
	 * failure.
	 */
	private void downloadChapter() {
		if (currentBook != null) {
			if (!inBackground) {
				showProgressDialog();
			}
			Thread taskThread = new Thread(new Runnable() {
				@Override
				public void run() {
					String dir = StorageUtils.getDownloadRoot() + File.separator + bookId;
					FileUtils.makeDirs(dir);
					// Checked again on the worker thread because releaseResources can clear the
					// chapter meanwhile.
					if (EBookActivity.this.currentBook != null) {
						String localPath = dir + File.separator
								+ EBookActivity.this.currentBook.getId()
								+ ".mp3";
						File localFile = new File(localPath);
						if (!isInsideDir(dir, localFile)) {
							Logger.error(tag, "invalid chapter path");
							sendMessage(MSG_DOWNLOAD_ERROR);
							return;
						}
						// An existing file is deleted so the new download starts from empty.
						if (localFile.exists()) {
							localFile.delete();
						}
						InputStream inputStream = null;
						OutputStream output = null;
						try {
							// The remote path mirrors the local one: <ebook
							// host>/ebook/<bookId>/<chapter id>.mp3.
							String url = ApiPaths.getHost("ebook_host_url") + "/ebook/" + bookId
									+ File.separator
									+ EBookActivity.this.currentBook.getId()
									+ ".mp3";
							URL remoteUrl = new URL(url);
							URLConnection connection = remoteUrl.openConnection();
							EBookActivity.this.totalBytes = connection
									.getContentLength();
							inputStream = connection.getInputStream();
							// A missing length (-1) or zero bytes counts as failure, because the
							// dialog's max and its completion check both need the total.
							if (EBookActivity.this.totalBytes <= 0) {
								Logger.error(tag, "无法获知文件大小");
								sendMessage(MSG_DOWNLOAD_ERROR); // 无法获知文件大小
								return;
							}
							if (inputStream == null) {
								Logger.error(tag, "stream is null");
								sendMessage(MSG_DOWNLOAD_ERROR); // 下载错误
								return;
							}
							sendMessage(MSG_DOWNLOAD_START);
							// 创建一个读取缓冲区
							byte[] buffer = new byte[1024];
							// 每次读取的长度，如果为-1，代表全部读取完毕
							int readLength = 0;
							// 写入本地文件的输出流
							output = new FileOutputStream(
									localPath);
							while ((readLength = inputStream.read(buffer)) != -1) {
								// 把buffer中从0开始、长度为readLength的数据写入文件
								output.write(buffer, 0, readLength);
								// E.g. with totalBytes 2,048,000 the dialog advances in steps of
								// up to 1024 bytes and closes once all 2,048,000 have arrived.
								EBookActivity.this.downloadedBytes += readLength;
								sendMessage(MSG_DOWNLOAD_PROGRESS);
							}
							output.close();
							inputStream.close();
							if (localFile.exists()) {
								sendMessage(MSG_DOWNLOAD_DONE);
							}
						} catch (Exception e) {
							e.printStackTrace();
							// A failed transfer removes the partial file so startPlayback will not
							// try to play it next time.
							localFile.delete();
							sendMessage(MSG_DOWNLOAD_ERROR);
						} finally {
							FileUtils.close(output);
							FileUtils.close(inputStream);
						}
					}
				}
			});
			taskThread.start();
		}
	}

	/**
	 * Compares canonical paths, which resolve ".." and links: with dir "/root/42" the base is
	 * "/root/42/", and a chapter id "../x" gives "/root/x.mp3", which does not start with it. The
	 * trailing separator keeps "/root/421/..." from passing, and a path that cannot be resolved
	 * counts as outside.
	 */
	private static boolean isInsideDir(String dir, File file) {
		try {
			String base = new File(dir).getCanonicalPath() + File.separator;
			return file.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Posts a message carrying only the event code; all data travels through the activity's
	 * fields.
	 */
	private void sendMessage(int event) {
		Message message = new Message();
		message.what = event;
		handler.sendMessage(message);
	}

	private static class PlaybackMessageHandler extends Handler {
		private final WeakReference<EBookActivity> activityRef;

		public PlaybackMessageHandler(EBookActivity playbackActivity) {
			activityRef = new WeakReference<EBookActivity>(playbackActivity);
		}

		@Override
		public void handleMessage(Message msg) {
			// The weak reference lets a finished activity be collected; messages that arrive after
			// that are dropped.
			EBookActivity activity = activityRef.get();
			if (activity == null) {
				return;
			}
			switch (msg.what) {
			case MSG_EXIT:
				activity.onBackPressed();
				break;
			case MSG_LIST_LOADED:
				// The key is written by saveLastOpened in onPause, so reopening a book resumes its
				// last chapter; an unknown id falls back to index 0 through findBookIndex.
				String lastOpenedBookId = PreferenceHelper.getInstance()
						.getString(activity.bookId + "-lastOpenEBook");
				if (StringUtils.isNotEmpty(lastOpenedBookId)) {
					activity.currentIndex = activity
							.findBookIndex(lastOpenedBookId);
					activity.playChapter();
				} else {
					// With no saved chapter, the first one is selected and the list shown, but
					// nothing plays until the user picks one.
					activity.currentIndex = 0;
					activity.currentBook = activity.bookList
							.get(activity.currentIndex);
					activity.showContents();
				}
				break;
			case MSG_DOWNLOAD_START:
				if (!activity.inBackground && activity.progressDialog != null) {
					activity.progressDialog.setMax(activity.totalBytes);
				}
				break;
			case MSG_DOWNLOAD_PROGRESS:
				if (!activity.inBackground && activity.progressDialog != null) {
					// Reaching the total closes the dialog and zeroes the counter for the next
					// download.
					if (activity.downloadedBytes >= activity.totalBytes) {
						activity.downloadedBytes = 0;
						activity.progressDialog.dismiss();
					} else {
						activity.progressDialog
								.setProgress(activity.downloadedBytes);
					}
				}
				break;
			case MSG_DOWNLOAD_ERROR:
				if (activity.progressDialog != null
						&& activity.progressDialog.isShowing()) {
					activity.progressDialog.dismiss();
				}
				// Reset even when the dialog was hidden, so the next download counts from 0.
				activity.downloadedBytes = 0;
				break;
			case MSG_DOWNLOAD_DONE:
				activity.downloadedBytes = 0;
				if (!activity.inBackground && activity.progressDialog != null) {
					activity.progressDialog.dismiss();
				}
				// The file is now present, so startPlayback goes on to prepare it.
				activity.startPlayback();
				break;
			case MSG_UPDATE_PROGRESS:
				// Positions are milliseconds, matching the seek bar max set from getDuration in
				// onPrepared.
				int position = activity.mediaPlayer.getCurrentPosition();
				if (position >= 0 && position <= activity.seekBar.getMax()) {
					activity.seekBar.setProgress(position);
				}
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Runs once a second on the timer thread. It asks the handler to move the seek bar and, while
	 * the sleep countdown is on, counts ticks; once sleepDuration is passed it pauses the player
	 * and stops the timer. E.g. with 3 minutes chosen, sleepDuration is 180 and playback pauses on
	 * the 181st tick.
	 */
	private class PlaybackTimerTask extends TimerTask {
		@Override
		public void run() {
			if (prepared) {
				if (playing && !seeking && !inBackground) {
					handler.sendEmptyMessage(MSG_UPDATE_PROGRESS);
				}
				if (sleepTimerOn) {
					sleepElapsed++;
				}
				if (sleepElapsed > sleepDuration) {
					sleepTimerOn = false;
					sleepElapsed = 0;
					mediaPlayer.pause();
					playing = false;
					// Clearing prepared means the next play press reloads the chapter through
					// playChapter.
					prepared = false;
					cancelPlayTimer();
				}
			}
		}
	};

	/**
	 * Selects bookList[currentIndex], marks it in the list, shows its numbered title and starts
	 * it. An index past either end or a locked chapter leaves playback stopped, which is how
	 * auto-advance from onCompletion ends.
	 */
	private void playChapter() {
		if (bookList == null) {
			return;
		}
		if (currentIndex < 0 || currentIndex >= bookList.size()) {
			return;
		}
		currentBook = bookList.get(currentIndex);
		if (currentBook.getStatus().equals("0")) {
			return; // 本节暂未开通
		}
		if (currentBook != null) {
			showContents();
			chapterTitleView.setText((currentIndex + 1) + "."
					+ currentBook.getTitle());
			startPlayback();
		} else {
			currentIndex = 0;
			playChapter();
		}
	}

	/**
	 * Schedules one PlaybackTimerTask with a one-second delay and period, and ignores a second
	 * call while a task exists. A new Timer is made when cancelPlayTimer has discarded the old
	 * one, since a cancelled Timer accepts no more tasks.
	 */
	protected void startPlayTimer() {
		if (playTimerTask == null) {
			playTimerTask = new PlaybackTimerTask();
			if (playTimer == null) {
				playTimer = new Timer();
			}
			playTimer.schedule(playTimerTask, 1000, 1000);
		}
	}

	private SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
		}

		@Override
		public void onStartTrackingTouch(SeekBar arg0) {
			seeking = true;
		}

		@Override
		public void onStopTrackingTouch(SeekBar arg0) {
			// Before a chapter is prepared there is nothing to seek, so the drag is simply
			// dropped.
			if (!prepared) {
				seeking = false;
				return;
			}
			// seeking stays true until onSeekComplete, which keeps the timer from moving the thumb
			// back meanwhile.
			mediaPlayer.seekTo(arg0.getProgress());
		}
	};

	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> arg0, View view, int index,
				long id) {
			// Locked chapters only show a toast; others stop the current chapter, reset all flags
			// including the sleep settings, and play the tapped one.
			BookItem item = bookList.get(index);
			if (item == null) {
				return;
			}
			if (item.getStatus().equals("0")) {
				ToastUtil.show(activity, R.drawable.tips_warning, "暂未开通");
				return;
			}
			pausePlayback();
			resetPlayState();
			currentIndex = index;
			updateContentsList();
			playChapter();
		}
	};

	/**
	 * Unless stop-after-chapter was chosen, moves to the next chapter; at the last one playChapter
	 * finds the index out of range and nothing more plays.
	 */
	@Override
	public void onCompletion(MediaPlayer mp) {
		playing = false;
		prepared = false;
		if (!inBackground) {
			playButton.setBackgroundResource(R.drawable.ebook_play_button);
		}
		if (stopAfterChapter) {
			cancelPlayTimer();
		} else {
			currentIndex++;
			playChapter();
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		prepared = false;
		playing = false;
		if (!inBackground) {
			playButton.setBackgroundResource(R.drawable.ebook_play_button);
		}
		// Returning false makes MediaPlayer call onCompletion next, which moves to the following
		// chapter unless stop-after-chapter is set.
		return false;
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		// playing is cleared first so that startPlayback sees prepared-but-idle and calls start.
		prepared = true;
		playing = false;
		startPlayback();
		startPlayTimer();
		if (!inBackground) {
			// The duration in milliseconds becomes the seek bar range.
			seekBar.setMax(mp.getDuration());
		}
	}

	@Override
	public void onSeekComplete(MediaPlayer mp) {
		// Ends the guard that was set when the drag began.
		seeking = false;
	}

	/**
	 * The two timed choices restart the countdown at 0 with 180 or 300 one-second ticks, and the
	 * third sets stop-after-chapter instead. The countdown advances only while the play timer
	 * runs, and a play-button press, a chapter change or a return to the screen clears it.
	 */
	private void showSleepDialog() {
		final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setMessage("定时停止播放");
		builder.setTitle("伴我入睡");
		builder.setPositiveButton("3分钟后", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				sleepTimerOn = true;
				sleepElapsed = 0;
				sleepDuration = 3 * 60;
			}
		});

		builder.setNeutralButton("5分钟后", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				sleepTimerOn = true;
				sleepElapsed = 0;
				sleepDuration = 5 * 60;
			}
		});

		builder.setNegativeButton("播完该节", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				stopAfterChapter = true;
			}
		});
		builder.create().show();
	}

	/**
	 * Leaves both fields null so that startPlayTimer builds a fresh Timer next time.
	 */
	protected void cancelPlayTimer() {
		if (playTimerTask != null) {
			playTimerTask.cancel();
			playTimerTask = null;
		}
		if (playTimer != null) {
			playTimer.purge();
			playTimer.cancel();
			playTimer = null;
		}
	}

	/**
	 * Clears every playback flag, including the sleep choices; callers run it before switching
	 * chapters.
	 */
	private void resetPlayState() {
		playing = false;
		prepared = false;
		seeking = false;
		sleepTimerOn = false;
		stopAfterChapter = false;
	}

	/**
	 * Skips the redraw when there are no chapters or while the screen is in the background.
	 */
	private void showContents() {
		if (bookList == null || bookList.size() < 1) {
			return;
		}
		if (inBackground) {
			return;
		}
		updateContentsList();
	}

	/**
	 * The adapter is built on first use and then updated in place by moving its highlighted
	 * position.
	 */
	private void updateContentsList() {
		if (contentsAdapter == null) {
			contentsAdapter = new ContentsAdapter(this, bookList, currentIndex);
			contentsList.setAdapter(contentsAdapter);
		} else {
			contentsAdapter.currentPosition = currentIndex;
			contentsAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Linear search by chapter id; it returns 0 when the list is missing or no id matches, so
	 * playback falls back to the first chapter.
	 */
	private int findBookIndex(String bookId) {
		if (bookList == null) {
			return 0;
		}
		int index = 0;
		int len = bookList.size();
		for (int i = 0; i < len; i++) {
			BookItem item = bookList.get(i);
			if (item.getId().equals(bookId)) {
				index = i;
				break;
			}
		}
		return index;
	}

	/**
	 * Stores the chapter id under "<bookId>-lastOpenEBook", which MSG_LIST_LOADED reads back.
	 */
	private void saveLastOpened() {
		if (currentBook != null) {
			PreferenceHelper.getInstance().putString(
					bookId + "-lastOpenEBook", currentBook.getId());
		}
	}

	/**
	 * Pauses, then stops and releases the player, cancels the timer and drops the chapter list.
	 */
	private void releaseResources() {
		pausePlayback();
		resetPlayState();
		if (mediaPlayer != null) {
			mediaPlayer.stop();
			mediaPlayer.release();
		}
		mediaPlayer = null;
		currentBook = null;
		cancelPlayTimer();
		if (bookList != null) {
			bookList.clear();
		}
		bookList = null;
		currentBook = null;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		releaseResources();
	}

	@Override
	protected void onPause() {
		// Saves the chapter to resume and releases the wake lock; playback itself keeps running
		// while the screen is hidden, with UI updates suppressed.
		super.onPause();
		if (wakeLock != null) {
			wakeLock.release();
		}
		saveLastOpened();
		inBackground = true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (wakeLock != null) {
			wakeLock.acquire();
		}
		inBackground = false;
		// Coming back to the screen cancels any sleep countdown that was running.
		sleepTimerOn = false;
	}
}
