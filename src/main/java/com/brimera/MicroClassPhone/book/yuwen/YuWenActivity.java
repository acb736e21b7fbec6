/*
 * Runs a textbook read-along screen. It loads the book's unit list from an XML file, and for the
 * chosen unit loads sentence timings (.lrce) and sentence regions (.key) into a YuWenTextPageView.
 * It plays one sentence at a time by seeking into the unit's mp3 and scheduling a TimerTask that
 * pauses after the sentence's length. The page view and the timer report back through
 * MessageHandler, which dispatches to onLessonReady, handleLessonEnd, replayCurrent,
 * resumeAfterPause and the resize and missing-file handlers. Shared state (currentUnit,
 * lessonName, readMode, repeatMode, continuousRead) decides what plays next, and progress is saved
 * on pause as a "readMode|unit|page" string that restoreState parses back.
 */
package com.brimera.MicroClassPhone.book.yuwen;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.brimera.MicroClassPhone.R;
import com.brimera.MicroClassPhone.book.yuwen.adapter.ContentListAdapter;
import com.brimera.MicroClassPhone.book.yuwen.model.CoordinateBox;
import com.brimera.MicroClassPhone.book.yuwen.model.LyricLine;
import com.brimera.MicroClassPhone.book.yuwen.model.LyricLines;
import com.brimera.MicroClassPhone.data.store.Book;
import com.brimera.MicroClassPhone.database.StudyHistoryDao;
import com.brimera.MicroClassPhone.main.ApiPaths;
import com.brimera.MicroClassPhone.tool.cidian.ui.ChineseCidianActivity;
import com.brimera.MicroClassPhone.tool.html5.H5Activity;
import com.base.BaseActivity;
import com.base.PreferenceHelper;
import com.util.ActivityUtil;
import com.util.ScreenUtil;
import com.util.StorageUtils;
import com.util.StringUtils;
import com.util.log.Logger;
import com.view.ToastUtil;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 点读主界面，包括目录部分和内容部分
 * 
 */
public class YuWenActivity extends BaseActivity {
	/**
	 * Sent with the chosen LyricLine in msg.obj; MessageHandler hands it to onLessonReady, which
	 * shows its translation and plays that sentence.
	 */
	public static final int MSG_LESSON_READY = 98;
	private static final int DEFAULT_UNIT_INDEX = 0;

	
	/**
	 * Also passed as the checked index of the repeat dialog, where -1 leaves no item checked; the
	 * modes 0, 1 and 2 are the indexes of repeatModeItems.
	 */
	private static final int NO_REPEAT_MODE = -1;

	/**
	 * 自动下一句
	 */
	public static final int MSG_AUTO_NEXT = 105;

	/**
	 * 重新播放当前句子
	 */
	public static final int MSG_REPLAY = 106;
	/**
	 * 恢复点读活动
	 */
	public static final int MSG_RESUME = 109;

	public static final int MSG_RESTORE_STATE = 120;
	
	/**
	 * 课文文件缺失
	 */
	public static final int MSG_MISSING_FILE = 115;
	/**
	 * 重设尺寸
	 */
	public static final int MSG_RESIZE = 119;

	
	// 界面元素
	private ImageView repeatImage;
	private ImageView cidianImage;
	private ImageView tingxieImage;
	/** 底部汉语文字 */
	private TextView chineseText;
	private MediaPlayer mediaPlayer;
	private ListView contentList;
	private ContentListAdapter contentAdapter;
	/**
	 * Set by releaseAll so that resumeAfterPause ignores an MSG_RESUME that arrives after
	 * teardown.
	 */
	private boolean destroyed;
	/** 加载课文后跳到最后一页的标志 */
	private boolean restartPending;
	/** 文本层视图 */
	private View textLayout;
	/** 根视图 */
	private ViewGroup contentContainer;
	/** 播放/暂停视图 */
	private ViewGroup playPauseContainer;
	/** 播放课文的媒体播放器 */
	private MediaPlayer audioPlayer;
	/** 重播模式 */
	private int repeatMode;
	/** 播放位置 */
	private float seekPosition;
	/** 持续时长 */
	private float duration;
	/**
	 * One Timer is created in initTimer and reused for every sentence; stopTimers cancels it and
	 * sets it back to null.
	 */
	private Timer timer;
	/**
	 * The pending pause for the sentence now playing; startSegmentTimer cancels any earlier one,
	 * so at most one is scheduled at a time.
	 */
	private TimerTask playTask;
	/** 是否连读 */
	private boolean continuousRead;
	/** 全局模式，0表示内容模式 */
	private int readMode;
	
 /** 目录是否显示*/
	private boolean contentsShown;
	/**
	 * 现在的单元索引
	 */
	public int currentUnit;
	/**
	 * 待跳转的页码
	 */
	private int pendingSeekIndex = -1;
	/**
	 * Taken from the "text" entry of the current unit's map, and used as the base name of the
	 * .mp3, .lrce and .key files under SndLesson.
	 */
	private String lessonName;
	/**
	 * 歌词
	 */
	private SparseArray<LyricLines> lyricsCache;
	/**
	 * 段落
	 */
	private SparseArray<List<CoordinateBox>> segmentCache;
	/**
	 * Comes from saved state or the launching intent; when getTrial() is "y" only the first unit
	 * may be opened and progress is not saved.
	 */
	private Book book;
	/**
	 * Parsed once from unit.xml; loadUnits returns early once it is set, and it stays null when
	 * the file is missing, which makes loadUnit do nothing.
	 */
	private List<HashMap> units;
	/**
	 * 书的路径
	 */
	private String bookDir;
	// 基本位置的按钮
	private Button backButton;
	/** 目录按钮 */
	private Button contentsButton;
	private Button playButton;
	/** 上一页按钮 */
	private Button previousButton;
	/** 下一页按钮 */
	private Button nextButton;
	/**
	 * Created lazily by loadLesson; most playback methods return early while it is still null.
	 */
	private YuWenTextPageView player;
	/**
	 * Acquired in onResume and released in onPause, so the screen stays on only while the activity
	 * is in the foreground.
	 */
	private PowerManager.WakeLock wakeLock = null;

	// 重播模式
	private final String[] repeatModeItems = { "1.复读选中", "2.复读本页", "3.复读课文" };
	/**
	 * A static Handler subclass that holds the activity through a WeakReference, so delayed
	 * messages in the queue do not keep a finished activity reachable.
	 */
	private final Handler handler = new MessageHandler(this);

	/** 目录列表的单击监听 */
	private AdapterView.OnItemClickListener unitClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Ignores taps on rows that fall outside the unit list.
			if (units.size() <= position)
				return;
 			// Tapping the unit already open only closes the contents list and restores the button
 			// colour, without reloading the lesson.
 			if (position == currentUnit) {
				contentsShown = false;
				contentList.setVisibility(View.GONE);
				contentsButton.setTextColor(YuWenActivity.this.getResources().getColor(R.color.navigation_center_font_color));
				return;
				}
			// Trial books allow only the first unit; every other row shows a purchase prompt.
			if (book.getTrial().equals("y")&&position>0) {//展示
				ToastUtil.show(activity, R.drawable.tips_warning, "请购买");
				return;
			}
			
			// Clears any restored page so the newly chosen unit opens at its start instead of at a
			// page saved for another unit.
			pendingSeekIndex = -1;
			loadUnit(position);
		}
	};

	private MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
		@Override
		public void onCompletion(MediaPlayer mp) {

		}
	};

	private MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
		@Override
		public boolean onError(MediaPlayer mp, int what, int extra) {
			// Resets the player to its idle state so the next playAudio can set a new data source;
			// returning false lets MediaPlayer go on to call the completion listener as well.
			Logger.error(tag, "播放错误：" + what + " " + extra);
			resetPlayer();
			return false;
		}
	};

	private MediaPlayer.OnSeekCompleteListener seekCompleteListener = new MediaPlayer.OnSeekCompleteListener() {
		@Override
		public void onSeekComplete(MediaPlayer mp) {
			// Playback starts here rather than in playAudio, so sound begins only once the seek
			// from startSegmentTimer has landed on the sentence's start.
			if (mp != null && !mp.isPlaying())
				mp.start();
			Logger.debug(tag, "跳转至：" + String.valueOf(mp.getCurrentPosition()));
		}
	};

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus) {

			// Hides the status and navigation bars in sticky immersive mode whenever the window
			// regains focus.
			getWindow().getDecorView().setSystemUiVisibility(
					View.SYSTEM_UI_FLAG_LAYOUT_STABLE
							| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
							| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
							| View.SYSTEM_UI_FLAG_FULLSCREEN
							| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
							| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
			// The visible frame changes once the bars are hidden, so the page view is resized two
			// seconds later through MSG_RESIZE.
			handler.sendEmptyMessageDelayed(MSG_RESIZE, 2000);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Stores the book so that, after the activity is recreated, initArgs can read it back from
		// savedInstanceState instead of the intent.
		outState.putSerializable("book", book);

	}

	@Override
	protected void initArgs(Bundle savedInstanceState) {
		// Saved state takes priority over the intent extras; if neither holds a book, book stays
		// null.
		if (savedInstanceState != null) {
			book = (Book) savedInstanceState.getSerializable("book");
		} else {
			Bundle bundle = getIntent().getExtras();
			if (bundle != null)
				book = (Book) bundle.getSerializable("book");
		}
		
	}

	@Override
	protected void initView() {
		// Both caches are keyed by unit index, so revisiting a unit skips reparsing its files.
		lyricsCache = new SparseArray<LyricLines>();
		segmentCache = new SparseArray<List<CoordinateBox>>();
		currentUnit = DEFAULT_UNIT_INDEX;
		readMode = 0;
		pendingSeekIndex = -1;
		repeatMode = NO_REPEAT_MODE;
		// Trial books live under the image directory. Full books are looked for under the download
		// root first, then under a path built from the subject, edition and book ids.
		if (book.getTrial().equals("y")) {
			bookDir=StorageUtils.getImageDir()+ File.separator +"."+ book.getBookId();
			
		}else {
			bookDir=StorageUtils.getDownloadRoot()+ File.separator +"."+ book.getBookId();
			if (!new File(bookDir).exists()) {
				bookDir=StorageUtils.getRootDir() +"/brimera/" + book.getSubjectId() + File.separator + book.getEditionId() + File.separator + "."+
						book.getBookId();
			}}
		// FULL_WAKE_LOCK keeps the screen and keyboard lit while the lock is held.
		wakeLock = ((PowerManager) getSystemService(Context.POWER_SERVICE)).newWakeLock(
				PowerManager.FULL_WAKE_LOCK, tag + "YuWen_Lock");

	}

	/**
	 * 当前句子播放结束后的处理
	 */
	private void handleLessonEnd() {
		// Runs from MSG_AUTO_NEXT after a sentence's pause fires. With no repeat mode, playback
		// continues only in continuous reading; any repeat mode always continues, and navigate
		// uses repeatMode to pick the sentence.
		if (repeatMode == NO_REPEAT_MODE) {
			if (continuousRead)
				playCurrentSentence();
		} else {
			playCurrentSentence();
		}
		
	}

	/**
	 * 重置重播模式
	 */
	private void resetRepeatMode() {
	
		// Also resets the icon, so the UI never shows a repeat mode that is no longer active.
		repeatMode = NO_REPEAT_MODE;
		repeatImage.setImageResource(R.drawable.repeat_off);
	
	}

	/**
	 * 关闭连读模式
	 */
	private void stopContinuousRead() {
		continuousRead = false;
		playButton.setBackgroundResource(R.drawable.book_icon_play);
		
	}

	@Override
	protected void initListener() {
		// Looks up every view used later; this relies on initWindow having already set the layout,
		// or findViewById returns null.
		backButton = (Button) findViewById(R.id.head_left);
		contentsButton = (Button) findViewById(R.id.contentsButton);
		repeatImage = (ImageView) findViewById(R.id.repeatImageView);
		cidianImage = (ImageView) findViewById(R.id.cidianImageView);
		tingxieImage = (ImageView) findViewById(R.id.tingxieImageView);
		chineseText = (TextView) findViewById(R.id.bottomChineseText);
		contentContainer = (ViewGroup) findViewById(R.id.contentContainer);
		playPauseContainer = (ViewGroup) findViewById(R.id.playPauseView);
		contentList = (ListView) findViewById(R.id.contentListView);
		previousButton = (Button) findViewById(R.id.previousButton);
		playButton = (Button) findViewById(R.id.playButton);
		nextButton = (Button) findViewById(R.id.nextButton);

	}

	@Override
	protected void initWindow() {
		setContentView(R.layout.yuwen_activity);

	}

	@Override
	protected void initData() {
		// The activity itself handles clicks through onClick; the contents list has its own item
		// listener.
		backButton.setOnClickListener(this);
		contentsButton.setOnClickListener(this);
		repeatImage.setOnClickListener(this);
		tingxieImage.setOnClickListener(this);
		cidianImage.setOnClickListener(this);
		contentList.setOnItemClickListener(unitClickListener);
		previousButton.setOnClickListener(this);
		playButton.setOnClickListener(this);
		nextButton.setOnClickListener(this);
		
		
	}

	/**
	 * 停止课文播放和定时器
	 */
	private void pauseAll() {
		// Pauses the audio and drops the pending pause task but keeps the Timer, so the next
		// sentence can schedule on it again.
		pausePlayback();
		cancelPlayTask();
	
	}

	/**
	 * 播放/暂停按钮
	 */
	private void togglePlayPause() {
		if (book == null)
			return;

		if (readMode != 0)
			return;
		
		if (player == null)
			return;
		
		// Pressing play while continuous reading is on turns it off and stops the current
		// sentence.
		if (continuousRead) {
			pauseAll();
			stopContinuousRead();
			ToastUtil.show(activity, R.drawable.tips_smile, "已关闭连读模式");

		} else {
			// Turning continuous reading on first stops whatever is playing, then starts from the
			// currently selected sentence.
			pauseAll();

			// 连读模式
			continuousRead = true;
			playButton.setBackgroundResource(R.drawable.book_icon_pause);
			ToastUtil.show(activity, R.drawable.tips_smile, "已开启连读模式");
			// 播放课文
			LyricLine item = player.selectCurrentItem();
			if (item == null)
				return;

			setBottomText(item.getTranslation());
			String filePath = "";
			// If the unit's mp3 is missing, continuous reading stays on and the toast still shows,
			// but nothing plays.
			filePath = bookDir + "/SndLesson" + File.separator + lessonName + ".mp3";
			if (!new File(filePath).exists())
				return;
			// Continuous reading and repeat modes are kept apart, so starting one clears the
			// other.
			resetRepeatMode();
			// playAudio only prepares the file; playSegment then seeks to the sentence and
			// schedules its pause.
			playAudio(filePath);
			playSegment(item);
		}
	
	}

	/**
	 * 播放后面的句子
	 */
	public void playNextSentence() {
		if (book == null)
			return;
	
		if (readMode != 0)
			return;
		
		if (player == null)
			return;
		
		// Once the current page has reached totalPages, moving forward crosses into the next unit
		// instead of turning the page.
		if (player.totalPages <= player.currentPage) {
			resetRepeatMode();
			pauseAll();
			playNextUnit();
			return;
		}
		LyricLine item = player.advancePage();
		if (item == null)
			return;
		resetRepeatMode();
		pauseAll();
		setBottomText(item.getTranslation());
		// Outside continuous reading, the page turns and the translation updates, but no audio
		// plays.
		if (!continuousRead)
			return;
		
		String fileName = "";
		fileName = bookDir + "/SndLesson" + File.separator + lessonName + ".mp3";
		if(new File(fileName).exists()){
			playAudio(fileName);
		    playSegment(item);
		}
		
	}

	/**
	 * 播放前面的句子
	 */
	public void playPreviousSentence() {
		if (book == null)
			return;
	
		if (readMode != 0)
			return;
		
		if (player == null)
			return;

		// 不能再前了
		if (currentUnit <= 0 && player.firstPage >= player.currentPage) {
			ToastUtil.show(YuWenActivity.this, R.drawable.tips_warning, "前面没有了");
			return;
		}
		// 要到上一个课程了
		if (player.firstPage >= player.currentPage) {
			// On the first page of a unit after the first, moving back loads the previous unit;
			// playPreviousUnit sets restartPending so that unit opens on its last page.
			resetRepeatMode();
			pauseAll();
			playPreviousUnit();
			return;
		}
		LyricLine item = player.previousPage();
		if (item == null)
			return;

		resetRepeatMode();
		pauseAll();
		setBottomText(item.getTranslation());
		if (!continuousRead)
			return;
		
		String fileName = "";
		fileName = bookDir + "/SndLesson" + File.separator + lessonName + ".mp3";
		if(new File(fileName).exists()){
			playAudio(fileName);
		    playSegment(item);
		}
		
	}

	/**
	 * 切换目录
	 */
	private void toggleContents() {
		// Does nothing while the unit list is null or empty.
		if (units == null || units.size() < DEFAULT_UNIT_INDEX + 1)
			return;
		
		if (book == null)
			return;

		if (contentsShown) {
			contentList.setVisibility(View.GONE);
		contentsShown = false;
			contentsButton.setTextColor(getResources().getColor(R.color.navigation_center_font_color));
			return;
						}
		// Stops the page view's pending messages before the list covers the page.
		stopSentencePlayback();
		contentList.setVisibility(View.VISIBLE);
		contentContainer.bringChildToFront(contentList);
		contentsShown = true;
		contentsButton.setTextColor(getResources().getColor(R.color.text_main_color_blue));
		// The adapter is built once; later openings only move its highlighted index to the current
		// unit and refresh the list.
		if(contentAdapter==null){
			contentAdapter = new ContentListAdapter(this, units, book.getTrial(), currentUnit);
			contentList.setAdapter(contentAdapter);
		}else{
			contentAdapter.currentIndex=currentUnit;
			contentAdapter.notifyDataSetChanged();
		}
		
	}

	/**
	 * 判断标题是否为Recycle单元，是的话给出提示
	 * 
	 */
	private boolean isRecycleUnit(String title) {
		boolean result = false;
		if (StringUtils.isEmpty(title))
			return result;
		
		title = title.toLowerCase();
		result = title.contains("recycle");
		if (result)
			ToastUtil.show(activity, R.drawable.tips_error, "Recycle模块没有单词内容！");
		
		return result;
	}

	/**
	 * Returns at once if the units are already loaded or no book is set.
	 */
	private void loadUnits() {
		if (units != null || book == null)
			return;
		
		String path = bookDir + File.separator + "xml" + File.separator + "unit.xml";
		if(new File(path).exists()){
			units = BookXmlParser.parseItems(path);
		}
	
	}

	/**
	 * 停止文本层的消息循环
	 */
	private void stopSentencePlayback() {
		// Only the page view's message loop is stopped here; the audio and the timer are left as
		// they are.
		if (player != null)
			player.cancelMessages();
		
	}

	/**
	 * 隐藏文本层
	 */
	private void hideTextLayer() {
		if (player == null)
			return;
	
		if (textLayout.getVisibility() == View.VISIBLE) {
			textLayout.setVisibility(View.INVISIBLE);
			player.setRootVisibility(View.INVISIBLE);
		}
		player.cancelMessages();
	}

	/**
	 * 显示文本层
	 */
	private void showTextLayer() {
		// Shows the text layer and its page view, then raises the play/pause controls above them.
		if (player == null)
			return;
	
		if (textLayout.getVisibility() == View.INVISIBLE) {
			textLayout.setVisibility(View.VISIBLE);
			player.setRootVisibility(View.VISIBLE);
		}
		contentContainer.bringChildToFront(playPauseContainer);
	}

	/**
	 * 隐藏目录
	 */
	private void hideContents() {
		contentList.setVisibility(View.GONE);
	contentsShown = false;
	}

	/**
	 * 加载课文
	 * 
	 */
	private void loadLesson() {
		// Inflates the text layer into contentContainer only on the first load.
		if (textLayout == null)
			textLayout = getLayoutInflater().inflate(R.layout.yuwen_text_layout, contentContainer);

		if (player == null) {
			// The page view is built once, with this activity's handler so it can post messages
			// back; a resize is scheduled so it gets the window size after layout.
			player = new YuWenTextPageView(YuWenActivity.this, handler,bookDir);
			// 重置大小
			handler.sendEmptyMessageDelayed(MSG_RESIZE, 2000);
		}

		// Lyrics may be null when the .lrce file is missing, but a null section list stops the
		// load and leaves the page view showing its previous data.
		LyricLines lyrics = getLyrics();
		List<CoordinateBox> sections = getSegments();
		if (sections == null) {
		
			return;
		}
	
		player.setData(lyrics, sections);
		// Only a restored page above 0 is applied, and it is cleared at once so later unit loads
		// do not jump there again. Even after gotoPage, nextPage still runs below.
		if (pendingSeekIndex > 0) {
			player.gotoPage(pendingSeekIndex);
			pendingSeekIndex = -1;
		}
		// restartPending comes from playPreviousUnit and is cleared here, so only that one load
		// opens on the last page.
		if (restartPending) {
			player.goToLastPage();
			restartPending = false;
		} else {
			player.nextPage();
		}
	
	}

	/**
	 * Null and empty text both clear the bottom line.
	 */
	private void setBottomText(String text) {
		if (StringUtils.isEmpty(text))
			chineseText.setText("");
		else
			chineseText.setText(text);
	
	}

	/*
	 * 获取句子区域，先查缓存，没有的话再从文件读取
	 */
	private List<CoordinateBox> getSegments() {
		// A null result from the parser is cached too; SparseArray.get returns null for it, so a
		// later call reads the file again.
		if(segmentCache ==null)
			return null;
		List<CoordinateBox> segs =segmentCache.get(currentUnit);
		if (segs != null)
			return segs;

		if (book != null) {
			String fileName = "";
			fileName = bookDir + File.separator + "SndLesson" + File.separator + lessonName
					+ ".key";
			if(new File(fileName).exists()){
				segs = BookXmlParser.loadButtons(fileName);
			}
			if(segmentCache !=null)
				segmentCache.put(currentUnit,segs);
		}
		
		return segs;
	}

	/*
	 * 获取歌词，先查缓存，没有的话再从文件读取
	 */
	private LyricLines getLyrics() {
		// Unlike getSegments, only non-null lyrics are cached, so a missing file is checked again
		// on every call.
		if(lyricsCache ==null)
			return null;
		LyricLines lyrics = lyricsCache.get(currentUnit);
		if (lyrics != null)
			return lyrics;
		
		if (book != null) {
			String lrcName = bookDir + File.separator + "SndLesson" + File.separator
					+ lessonName + ".lrce";
			if(new File(lrcName).exists()){
			lyrics = BookXmlParser.loadLyrics(lrcName);
					}
			if (lyrics != null && lyricsCache !=null)
				lyricsCache.put(currentUnit, lyrics);
			
		}
	
		return lyrics;
	}

	private void showRepeatDialog() {
		if(ActivityUtil.isDestroyed(this))
			return;
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle("请选择复读模式");
		// The checked row is the current repeatMode, and the tapped index becomes the new mode
		// directly.
		builder.setSingleChoiceItems(repeatModeItems, repeatMode, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int selectIndex) {
				repeatMode = selectIndex;
				// 停止正在播放的课文，及定时器
				pauseAll();
				// Choosing any repeat mode stops playback and ends continuous reading, so the two
				// never run together.
				stopContinuousRead();
				switch (selectIndex) {
				// Mode 0 repeats the selected sentence, starting with the one selected now.
				case 0:
					repeatImage.setImageResource(R.drawable.repeat_on_1);
					if (player == null || readMode != 0)
						break;
					LyricLine selectedItem = player.selectCurrentItem();
					if (selectedItem == null)
						break;
	// 播放课文
				    setBottomText(selectedItem.getTranslation());
					String fileName = "";
					fileName = bookDir + "/SndLesson" + File.separator + lessonName + ".mp3";
					if(new File(fileName).exists()){
						playAudio(fileName);
						playSegment(selectedItem);
					}
					break;
				// Mode 1 repeats the page, so playback starts from the page's first item.
				case 1:
					repeatImage.setImageResource(R.drawable.repeat_on_2);
				if (player == null || readMode != 0)
						break;
	LyricLine firstItem = player.selectFirstItem();
					if (firstItem == null)
						break;
	// 播放课文
				 setBottomText(firstItem.getTranslation());
					fileName="";
					fileName = bookDir + "/SndLesson" + File.separator + lessonName + ".mp3";
					if(new File(fileName).exists()){
					playAudio(fileName);
					playSegment(firstItem);
					}
					break;
				// Mode 2 repeats the lesson, so the first page is opened and played from its first
				// line.
				case 2:
					repeatImage.setImageResource(R.drawable.repeat_on_3);
					if (player == null || readMode != 0)
						break;
				LyricLine firstLine = player.openFirstPage();
				if (firstLine == null)
						break;
	// 播放课文
					setBottomText(firstLine.getTranslation());
				fileName="";
					fileName = bookDir + "/SndLesson" + File.separator + lessonName
							+ ".mp3";
					if(new File(fileName).exists()){
						playAudio(fileName);
						playSegment(firstLine);
					}
					break;
				}
				dialog.dismiss();
			}
		});
		builder.setPositiveButton("关闭复读", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Closing only does work when a mode is active; otherwise the dialog just closes.
				if (repeatMode > NO_REPEAT_MODE) {
					pauseAll();
					resetRepeatMode();
				}
			}
		});
	builder.setNegativeButton("取消", null);
		builder.create();
		builder.create().show();
	}

	/**
	 * Cancels the Timer thread as well; after this, the next schedule call fails until initTimer
	 * creates a new Timer.
	 */
	private void stopTimers() {
		cancelPlayTask();
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	
	}

	private void cancelPlayTask() {
		if (playTask != null) {
			playTask.cancel();
			playTask = null;
		}
	
	}

	/**
	 * A single MediaPlayer is reused for the activity's lifetime and reset before each file; its
	 * listeners start playback after seeks and reset it on errors.
	 */
	private void initPlayer() {
		if (audioPlayer == null) {
			audioPlayer = new MediaPlayer();
			audioPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			audioPlayer.setOnCompletionListener(completionListener);
			audioPlayer.setOnSeekCompleteListener(seekCompleteListener);
			audioPlayer.setOnErrorListener(errorListener);
		}
	
	}

	private void initTimer() {
		if (timer == null)
			timer = new Timer();
	
	}

	/**
	 * Returns without touching the player when the file is missing. prepare runs synchronously,
	 * and a failure is only printed, so the later seekTo may throw and be caught in
	 * startSegmentTimer.
	 */
	public void playAudio(String url) {
		if(!new File(url).exists())
			return;
		resetPlayer();
		Logger.debug(tag, "音频地址：" + url);
		try {
			audioPlayer.setDataSource(url);
			audioPlayer.prepare();
		} catch (Exception e) {
			e.printStackTrace();
		}
	
	}

	public void playSegment(LyricLine item) {
		// The last line has no next line to end it (duration 0): it plays to the end of the audio.
		// Lines with a negative start or a negative duration are skipped, so nothing plays for them.
		if (audioPlayer == null || item.getStartTime() < 0)
			return;
		// With a start of 3000 ms, a duration of 0 and a 10000 ms file, length is 10000 - 3000 =
		// 7000 ms, so the last sentence plays to the end.
		float length = item.getDuration() != 0 ? item.getDuration() : audioPlayer.getDuration() - item.getStartTime();
		if (length <= 0)
			return;
	
		Logger.debug(tag, "播放课文，位置：" + (item.getStartTime()) + " 时长："
				+ length);
		// startSegmentTimer reads these fields to decide where to seek and when to pause.
		duration = length;
		seekPosition = item.getStartTime();
		startSegmentTimer();
	}

	/**
	 * reset returns the player to its idle state, which setDataSource needs before a new file can
	 * be loaded.
	 */
	private void resetPlayer() {
		try {
			if (audioPlayer != null)
				audioPlayer.reset();
		
		} catch (Exception e) {
			e.printStackTrace();
		}
	
	}

	public void pausePlayback() {
		try {
			if (audioPlayer != null && audioPlayer.isPlaying())
				audioPlayer.pause();
		
		} catch (Exception e) {
			e.printStackTrace();
		}
	
		Logger.debug(tag, "暂停播放");
		
	}

	/**
	 * Cancels the previous pause first. seekTo then triggers onSeekComplete, which starts
	 * playback, and the task pauses after duration ms counted from when it was scheduled.
	 */
	private void startSegmentTimer() {
		cancelPlayTask();
		if (audioPlayer != null) {
			try {
				audioPlayer.seekTo((int) seekPosition);
			} catch (Exception e) {
				e.printStackTrace();
				resetPlayer();
				return;
			}
		}
		playTask = new TimerTask() {
			@Override
			public void run() {
				try {
					if (audioPlayer != null && audioPlayer.isPlaying())
						audioPlayer.pause();
	
				} catch (Exception e) {
					e.printStackTrace();
					resetPlayer();
					return;
				}
				Logger.debug(tag, "课文时间点播放结束");
				// The task runs on the Timer thread and only posts MSG_AUTO_NEXT, so
				// handleLessonEnd runs on the main thread; continuous reading adds a one-second
				// gap between sentences.
				int autoScrollDelay = continuousRead ? 1000 : 0;
				handler.sendEmptyMessageDelayed(MSG_AUTO_NEXT, autoScrollDelay);
			}
		};
		try {
			// schedule throws if the Timer is null or was cancelled by stopTimers; the exception
			// is only printed, and in that case no pause is scheduled.
			timer.schedule(playTask, (long) duration);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}

	/**
	 * 保存课文进度
	 */
	private void saveProgress() {
		// The page is recorded only in reading mode 0 with a page view; otherwise 0 is saved. For
		// example, mode 0, unit 2 and page 5 are saved as "0|2|5".
		int pg = 0;
		if (readMode == 0 && player != null) {
			player.cancelMessages();
			pg = player.currentPage;
			PreferenceHelper.getInstance().putBoolean(
					"yu_wen_autoPlay", continuousRead);
		}
		// Only purchased books ("n") record the last opened book and the study history for the
		// stored uid.
		if(book!=null&&book.getTrial().equals("n")){
			PreferenceHelper.getInstance().putString("lastOpenBook",book.getBookId());
			String userId = PreferenceHelper.getInstance().getString("uid");
			String progress=readMode+"|"+currentUnit+"|"+pg;
			StudyHistoryDao.saveStudyHistory(userId, book.getBookId(), progress);
		}

	
	}

	/**
	 * 播放当前句子
	 */
	private void playCurrentSentence() {
		// Does nothing outside reading mode 0 or before the page view exists.
		if (readMode != 0 || player == null)
			return;
		
		pauseAll();
		// At the last item with no repeat mode, playback moves on to the next unit instead of
		// repeating.
		if (player.isLastItem() && repeatMode == NO_REPEAT_MODE) {
			playNextUnit();
			return;
		}
		// navigate picks the next sentence according to repeatMode, and that sentence is played if
		// the unit's mp3 exists.
		LyricLine item = player.navigate(repeatMode);
		if (item != null) {
		    setBottomText(item.getTranslation());
			String fileName = "";
			fileName = bookDir + "/SndLesson" + File.separator + lessonName
					+ ".mp3";
			if(new File(fileName).exists()){
				playAudio(fileName);
				playSegment(item);
			}}
}

	/**
	 * 释放所有资源
	 */
	private void releaseAll() {
		// Queued messages are removed first, so no delayed message runs against the objects
		// released below.
		if (handler != null) {
			handler.removeCallbacksAndMessages(null);
		}
		destroyed = true;
		if (player != null)
			player.release();
	
		if (mediaPlayer != null) {
			mediaPlayer.stop();
			mediaPlayer.release();
		}
		mediaPlayer = null;
		player = null;
		if (lyricsCache != null)
			lyricsCache.clear();
	 lyricsCache = null;
		if (segmentCache != null)
			segmentCache.clear();
		if (units != null)
			units.clear();
		book = null;
		if (audioPlayer != null) {
			audioPlayer.stop();
			audioPlayer.release();
		}
		audioPlayer = null;
		// Also cancels the Timer thread, so no pause task fires after teardown.
		stopTimers();
		continuousRead = false;
		repeatMode = NO_REPEAT_MODE;
	
		completionListener = null;
		errorListener = null;
		seekCompleteListener = null;
		System.gc();
	
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is handled by pausing and calling onBackPressed directly. Returning false for every
		// key leaves other keys to default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			pauseAll();
			onBackPressed();
		}
		return false;
	}

	@Override
	public void onClick(View v) {
		// Each button is handled first, then the base class's onClick runs.
		switch (v.getId()) {
		case R.id.head_left:
			/* 返回主界面 */
			pauseAll();
			this.onBackPressed();
			break;
		case R.id.contentsButton:/* 目录 */
			/* 显示目录 */
			toggleContents();
			break;
		case R.id.tingxieImageView:
			/* 听写 */
			if(StringUtils.isNotEmpty(buildShareUrl())){
				Intent intent = new Intent(activity, H5Activity.class);
				Bundle bundle = new Bundle();
				bundle.putString("title", "听写助手");
				bundle.putString("url", buildShareUrl());
				intent.putExtras(bundle);
				startActivity(intent);
			}
			break;
		case R.id.cidianImageView:
			/* 查词 */
			if (player == null)
				return;
			stopContinuousRead();
			resetRepeatMode();
			pauseAll();
			// 有选中的句子中的单词的话，默认填入
			Intent intent = new Intent(activity, ChineseCidianActivity.class);
			// Text from the selected sentence, when present, is passed on so the dictionary opens
			// with it filled in.
			if (player.selectedItem != null && StringUtils.isNotEmpty(player.selectedItem.getText())) {
				String book_word = player.selectedItem.getText();	
				Bundle bundle = new Bundle();
				bundle.putString("book_word", book_word);
				intent.putExtras(bundle);
			}
			startActivity(intent);
			break;

		case R.id.repeatImageView:
			// 重播模式
			showRepeatDialog();
			break;
		case R.id.previousButton:
			playPreviousSentence();
			break;
		case R.id.playButton:
			togglePlayPause();
			break;
		case R.id.nextButton:
			// 播放下一句
			playNextSentence();
			break;
		}
		super.onClick(v);
	}

	/**
	 * 获取听写页面的URL
	 */
	private String buildShareUrl() {
		// Builds query values from the book: for grade 3 and a book name containing 上, gname is
		// "3a". year is added only when extractYear finds one.
		if (StringUtils.isEmpty(lessonName))
			return null;
		
		Map map = new HashMap<>();
		map.put("title", lessonName);
		map.put("eid", book.getEditionId() + "");
		map.put("gname", book.getGradeId() + getSemesterCode(book.getBookName()));
		String year = extractYear(book.getBookName());
		if (StringUtils.isNotEmpty(year))
			map.put("year", year);
		
		map.put("gid", book.getGradeId() + "");
		return StringUtils.buildUrl(ApiPaths.getHost("s_service_url") + "/ting/detail", map, "UTF-8");
	}

	/**
	 * 上 is checked before 下, so a name containing both gives "a"; a name with neither gives "".
	 */
	private String getSemesterCode(String semester) {
		String result = "";
		if (semester.contains("上"))
			result = "a";
		else if (semester.contains("下"))
			result = "b";
		
		return result;
	}

	/**
	 * Takes four characters starting at the first "20". For "ab20", idx is 2 and 2 + 4 = 6 exceeds
	 * the length of 4, so the result is "".
	 */
	private String extractYear(String semester) {
		String result = "";
		if (semester.contains("20")) {
			int idx = semester.indexOf("20");
			if (semester.length() >= idx + 4)
				result = semester.substring(idx, idx + 4);
			
		}
		return result;
	}

	@Override
	protected void initPresenter() {
		// Restores the continuous reading preference saved by saveProgress and sets the matching
		// play or pause icon before the lesson loads.
		continuousRead = PreferenceHelper.getInstance().getBoolean(
				"yu_wen_autoPlay");
		if (continuousRead) {
			playButton.setBackgroundResource(R.drawable.book_icon_pause);
		} else
			playButton.setBackgroundResource(R.drawable.book_icon_play);
		tingxieImage.setVisibility(View.VISIBLE);
		chineseText.setText("");
		resetRepeatMode();
		restoreState();
	}

	/**
	 * 恢复课文的状态
	 */
	private void restoreState() {
		// The timer and player must exist before loadUnit, because loading can lead to sentence
		// playback through playSegment and startSegmentTimer.
		initTimer();
		initPlayer();

		loadUnits();
	if (book != null&&book.getTrial().equals("n")) {
			String progress = StudyHistoryDao.getStudyHistory(book.getBookId());
			try {
				if (StringUtils.isNotEmpty(progress)) {
					// The pipe is escaped because split takes a regex. Fields are readMode, unit
					// and page, so "0|2|5" gives mode 0, unit 2 and page 5.
					String[] temp = progress.split("\\|");
					if (temp.length >1) {
						if(StringUtils.isNotEmpty(temp[0]))
							readMode=Integer.parseInt(temp[0]);
						if(StringUtils.isNotEmpty(temp[1]))
							currentUnit = Integer.parseInt(temp[1]);
					}
					if (temp.length > 2) {
						if(StringUtils.isNotEmpty(temp[2]))
							pendingSeekIndex = Integer.parseInt(temp[2]);
						
					}
				}
			} catch (Exception e) {
				// A parse failure keeps whatever fields were set before it and the defaults for
				// the rest.
				e.printStackTrace();
			}
		}

		// loadUnit clamps an out-of-range unit to 0, so a stale saved index still opens the first
		// unit.
		loadUnit(currentUnit);
		

	}

	private void playPreviousUnit() {
		if (currentUnit <= 0) {
			ToastUtil.show(this, R.drawable.tips_warning, "前面没有了");
			return;
		}
		pendingSeekIndex = -1;
		// Moves back only while the current index lies inside the list; otherwise the index
		// returns to 0 and nothing loads.
		if (units != null && units.size() > currentUnit){
			currentUnit--;
			restartPending = true;
		// 加载新课文
			loadUnit(currentUnit);
			return;
		}
		currentUnit = DEFAULT_UNIT_INDEX;

	}

	private void playNextUnit() {
		Logger.debug(tag, "下一单元");

		if (units == null)
			return;
		pendingSeekIndex = -1;
		// An index already past the end is reset to 0 without loading anything.
		if (units.size() <= currentUnit) {
			currentUnit = DEFAULT_UNIT_INDEX;
			return;
		}
		pauseAll();
		// 展示按钮的处理
		if (book.getTrial().equals("y")) {
			ToastUtil.show(activity, R.drawable.tips_warning, "请购买");
			return;
		}
		// From the last unit the index passes the end and loadUnit clamps it to 0. With 5 units, 4
		// becomes 5, which loads unit 0.
		currentUnit++;
		loadUnit(currentUnit);

	}

	private void loadUnit(int pIndex) {
		if (units == null || units.size() < 1)
			return;
		if (units.size() <= pIndex)
			pIndex = 0;
		
		Logger.debug(tag, pIndex + "单元");
		// Outside reading mode 0 it returns after clamping but before currentUnit changes.
		if (readMode != 0) {
			return;
		}

		// 目标单元
		currentUnit = pIndex;
		// 课文名
		HashMap item = units.get(currentUnit);
		if (item == null)
			return;
		lessonName = (String) item.get("text");
		// 加载课文
		loadLesson();
		contentsButton.setTextColor(getResources().getColor(R.color.navigation_center_font_color));
	}

	@Override
	protected void onDestroy() {
		// 释放资源
		super.onDestroy();
		// Releases players, caches, the page view and timers after the base class finishes its own
		// teardown.
		releaseAll();
	}

	@Override
	protected void onPause() {
		super.onPause();
		try {
			// wakeLock.release throws if the lock is not held, so the call is wrapped in a try
			// block.
			if (wakeLock != null)
				wakeLock.release();
			
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Progress is saved before stopContinuousRead, so the stored preference reflects the state
		// before pausing.
		saveProgress();
		if (handler != null) {
			handler.removeCallbacksAndMessages(null);
		}
		pauseAll();
		resetRepeatMode();
		stopContinuousRead();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (wakeLock != null)
			wakeLock.acquire();
	}

	/**
	 * 恢复播放
	 */
	private void replayCurrent() {

		// Reached through MSG_REPLAY, with the same rule as handleLessonEnd: continue when a
		// repeat mode is active or continuous reading is on.
		if (repeatMode == NO_REPEAT_MODE) {
			if (continuousRead)
				playCurrentSentence();
		} else
			playCurrentSentence();
		
		
	}

	/**
	 * 恢复点读
	 */
	private void resumeAfterPause() {
		// Reached through MSG_RESUME. It returns to reading mode 0, shows the page, and replays
		// the current sentence only in continuous reading.
		if (destroyed)
			return;
	
		hideLoading();
		hideContents();
		showTextLayer();
		player.showCurrentPage();
		readMode = 0;
        if (continuousRead) {
        	 // 播放课文
			LyricLine item = player.selectCurrentItem();
			if (item == null)
				return;
			
           setBottomText(item.getTranslation());
		   String fileName = "";
			fileName = bookDir + File.separator +"SndLesson" +File.separator + lessonName
					+ ".mp3";
			if(new File(fileName).exists()){
				playAudio(fileName);
				playSegment(item);
			}
		}
		
	}

	/**
	 * Shown when MSG_MISSING_FILE arrives; the long toast asks the user to download the book
	 * again, and the screen then closes.
	 */
	public void onLessonMissing() {
		hideLoading();
		ToastUtil.show(this, R.drawable.tips_error,
				"课件文件可能丢失。请在书架上长按课本封面，重新下载。", 20000);
		pauseAll();
	    onBackPressed();
	}
	
	private void onLessonReady(Message msg) {
		
		final LyricLine selectedItem = (LyricLine) msg.obj;
		if (selectedItem == null)
			return;
		
		setBottomText(selectedItem.getTranslation());
		String fileName = "";
		fileName = bookDir + "/SndLesson" + File.separator + lessonName+".mp3";
		if(!new File(fileName).exists())
			return;
		// Repeat-page mode (1) survives a new selection; any other mode is cleared before the
		// chosen sentence plays.
		if (repeatMode != 1)
			resetRepeatMode();
		
		pauseAll();
		playAudio(fileName);
		playSegment(selectedItem);
	}
	/**
	 * 处理窗口调整事件
	 */
	private void handleResize() {
		// Measures the window's visible frame; a zero width or height falls back to the screen
		// size.
		Rect rect = new Rect();
		Window window = getWindow();
		window.getDecorView().getWindowVisibleDisplayFrame(rect);
		int width = rect.width();
		int height = rect.height();
		// 默认是屏幕大小
		if (width <= 0)
			width = ScreenUtil.getScreenWidth(this);
	
		if (height <= 0)
			height = ScreenUtil.getScreenHeight(this);
		
	
		if (player == null)
			return;
	
		player.setScreenSize(width, height);
		// Sentence buttons are laid out again only in reading mode 0.
		if (readMode == 0)
			player.layoutButtons();
		
	}

	private static class MessageHandler extends Handler {
		private final WeakReference<YuWenActivity> activityRef;

		public MessageHandler(YuWenActivity activity) {
			this.activityRef = new WeakReference<YuWenActivity>(activity);
		}

		public void handleMessage(Message msg) {
			System.out.println(msg);
			// Messages that arrive after the activity has been collected are dropped; codes not
			// listed below are ignored.
			if (activityRef.get() == null) {
				return;
			}
			switch (msg.what) {
			case MSG_LESSON_READY:
				activityRef.get().onLessonReady(msg);
				break;
			case MSG_RESIZE:
				// 处理窗口调整事件
				activityRef.get().handleResize();
				break;
			case MSG_AUTO_NEXT:
				activityRef.get().handleLessonEnd();
				break;
			case MSG_REPLAY:
				activityRef.get().replayCurrent();
				break;
			case MSG_RESUME:
				activityRef.get().resumeAfterPause();
				break;
			case MSG_MISSING_FILE:
				activityRef.get().onLessonMissing();
				break;
			}
		}
	}

}
