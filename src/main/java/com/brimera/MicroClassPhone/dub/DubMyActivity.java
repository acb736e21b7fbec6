/*
 * Shows the current user's dubbing work for one book in two tabs: published videos fetched from
 * the server and drafts read from a local store. Tapping a draft opens the editor. Tapping a
 * published video plays it if its video.mp4 is already on disk; otherwise it asks the server for a
 * source URL, prepares a per-video folder and queues, pauses or retries a download depending on
 * the item's status. Progress broadcasts update the item in publishedList and post REFRESH_WHAT to
 * the handler, which rebuilds the published adapter on the main thread. The receiver is registered
 * in onResume and unregistered in onPause, so updates arriving while paused are not seen.
 */
package com.brimera.MicroClassPhone.dub;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.brimera.MicroClassPhone.R;
import com.brimera.MicroClassPhone.dubbing.UserDraftDao;
import com.brimera.MicroClassPhone.dubbing.VideoDraft;
import com.brimera.MicroClassPhone.dub.adapter.DubArtAdapter;
import com.brimera.MicroClassPhone.dub.adapter.DubDraftAdapter;
import com.brimera.MicroClassPhone.dub.download.DownloadController;
import com.brimera.MicroClassPhone.dub.request.SourceUrlRequest;
import com.brimera.MicroClassPhone.dub.request.UserListRequest;
import com.brimera.MicroClassPhone.main.MyApplication;
import com.base.BaseActivity;
import com.base.PreferenceHelper;
import com.net.http.HttpClient;
import com.net.http.RequestConfig;
import com.net.http.HttpCallback;
import com.util.BitmapUtils;
import com.util.FileUtils;
import com.util.NetworkUtils;
import com.util.StorageUtils;
import com.util.StringUtils;
import com.util.log.Logger;
import com.view.ToastUtil;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Random;

/**
 * 我的配音 主界面功能：已发布和草稿箱显示； 已发布-》点击视频 ，优先判断是否已经下载,没下载就下载，有下载就播放；
 * 草稿箱-》点击进入编辑；
 *
 */
public class DubMyActivity extends BaseActivity implements TabHost.OnTabChangeListener {
	private static final String TAB_ART = "art";
	private static final String TAB_DRAFT = "draft";
	/**
	 * Message code for the handler; every receipt of it rebuilds the published list through
	 * refreshPublishedTab.
	 */
	private static final int REFRESH_WHAT = 500;

	/**
	 * 下载
	 */
	private MyDubDownloadReceiver downloadReceiver;
	private DownloadController downloadManager;
	private IntentFilter receiverFilter;
	/**
	 * The published item last tapped; the source-URL callback, handleVideoAction, prepareZipPath
	 * and the pause and retry helpers all act on it, so a second tap before a request returns
	 * redirects that work to the new item.
	 */
	private VideoDraft selectedVideo;

	/**
	 * Replaced only by a non-empty server response, so an empty answer keeps the previous list;
	 * the receiver looks items up here by the broadcast's videoIndex.
	 */
	private List<VideoDraft> publishedList;// 已发布
	private List<VideoDraft> draftList;// 草稿箱
	private ImageView backButton;
	private TabHost tabHost;
	private ListView artListView;
	private ListView draftListView;

	private String bookId;
	/**
	 * Set in onPause and consumed in onResume, so the first resume after creation does not reload
	 * what initPresenter already loaded.
	 */
	private boolean isPaused;
	/**
	 * Root folder of this book's downloads; each video lives in bookPath/chapterID/.videoID, a
	 * dot-prefixed folder name.
	 */
	private String bookPath;
	private UserListRequest listRequest;
	private DubDraftAdapter draftAdapter;
	/**
	 * Holds the activity weakly so queued refresh messages do not keep a destroyed activity alive.
	 */
	private final Handler handler = new UiHandler(this);

	/**
	 * Relies on tabHost having been found and set up in initListener; with a null tabHost this
	 * throws.
	 */
	@Override
	protected void initPresenter() {
		// add tabhost-view
		LayoutInflater inflater = activity.getLayoutInflater();
		View tab1 = inflater.inflate(R.layout.dub_tabhost_tag, null);
		TextView tabLable = (TextView) tab1.findViewById(R.id.tab_lable);
		tabLable.setText("草稿箱(0)");

		View tab2 = inflater.inflate(R.layout.dub_tabhost_tag, null);
		tabLable = (TextView) tab2.findViewById(R.id.tab_lable);
		tabLable.setText("已发布(0)");

		// The published tab is added first and the drafts tab second, so published is child 0 and
		// drafts child 1 of the TabWidget; refreshPublishedTab and loadDrafts address the labels
		// by these indices.
		TabHost tabs = tabHost;
		tabs.addTab(tabs.newTabSpec(TAB_ART).setIndicator(tab2)
				.setContent(R.id.artListView));
		tabs.addTab(tabs.newTabSpec(TAB_DRAFT).setIndicator(tab1)
				.setContent(R.id.draftListView));
		tabHost.setCurrentTab(0);
		tabHost.setOnTabChangedListener(this);

		styleTabs(tabHost);

		// Both loads run once here; later reloads happen only in onResume after a pause.
		loadDrafts();
		loadPublished();
	}

	/**
	 * Restyles every tab indicator from the current tab index, so it has to be called again after
	 * each tab change.
	 */
	private void styleTabs(TabHost th) {

		for (int i = 0; i < th.getTabWidget().getChildCount(); i++) {
			View tv = th.getTabWidget().getChildAt(i);
			TextView tabLable = (TextView) th.getTabWidget().getChildAt(i)
					.findViewById(R.id.tab_lable);
			tabLable.setTextSize(14);
            if (th.getCurrentTab() == i) {// 选中
				tv.setBackground(getResources().getDrawable(
						R.drawable.dub_tabhost_tag_bg_selected));
				tabLable.setTextColor(this.getResources().getColorStateList(
						R.color.text_main_color_blue));
			} else {// 不选中
				tv.setBackground(getResources().getDrawable(
						R.drawable.dub_tabhost_tag_bg_unselected));
				tabLable.setTextColor(this.getResources().getColorStateList(
						android.R.color.darker_gray));

			}
		}
	}

	@Override
	protected void initWindow() {
		setContentView(R.layout.dub_mydub_activity);
	}

	@Override
	protected void initView() {
		// Built from bookId, so initArgs must have run first; a null bookId gives a path ending in
		// the text null.
		bookPath = StorageUtils.getDownloadRoot() + File.separator + bookId;
		downloadManager = new DownloadController(activity);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Written under the same key initArgs reads, so a recreated activity keeps the same book.
		outState.putSerializable("bookID", bookId);
	}

	@Override
	protected void initArgs(Bundle bundle) {
		// A restored state wins over the launching intent.
		if (bundle != null) {
			bookId = bundle.getString("bookID");
		} else {
			Intent intent = getIntent();
			bookId = intent.getStringExtra("bookID");
		}
	}

	@Override
	protected void initListener() {

		TextView head_title;
		backButton = (ImageView) findViewById(R.id.head_left);
		ImageView head_right = (ImageView) findViewById(R.id.head_right);
		head_right.setVisibility(View.GONE);
		head_title = (TextView) findViewById(R.id.head_title);
		head_title.setText("我的配音");

		tabHost = (TabHost) findViewById(android.R.id.tabhost);
		TabWidget tabs = (TabWidget) findViewById(android.R.id.tabs);
		// A TabHost looked up by id must be set up before tabs are added to it.
		tabHost.setup();
		tabs.setDividerDrawable(null);
		tabs.setBackgroundColor(Color.WHITE);

		artListView = (ListView) findViewById(R.id.artListView);
		draftListView = (ListView) findViewById(R.id.draftListView);
	}

	@Override
	protected void initData() {
		backButton.setOnClickListener(this);

		artListView.setOnItemClickListener(publishedItemClickListener);
		draftListView.setOnItemClickListener(draftItemClickListener);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.head_left:
			onBackPressed();
			break;
		}
	}

	/**
	 * 刷新TabHost--已发布VideoList
	 */
	private void refreshPublishedTab() {
		// The count label is updated whichever tab is showing, but the adapter is rebuilt only
		// while the published tab is current; onTabChanged rebuilds it when that tab is selected.
		if (publishedList != null) {
			TextView tabLable = (TextView) tabHost.getTabWidget()
					.getChildAt(0).findViewById(R.id.tab_lable);
			tabLable.setText("已发布(" + publishedList.size() + ")");

			String currentTabTag = tabHost.getCurrentTabTag();
			if (StringUtils.isNotEmpty(currentTabTag)
					&& currentTabTag.equals(TAB_ART)) {
				DubArtAdapter adapter = new DubArtAdapter(activity,
						publishedList, bookPath);
				artListView.setAdapter(adapter);
			}
		}
	}

	/**
	 * 从数据库中得到草稿箱的VideoList
	 */
	private void loadDrafts() {
		// Drafts are keyed by the uid preference, while published videos are fetched with the
		// username preference.
		String uid = PreferenceHelper.getInstance().getString("uid");
		draftList = UserDraftDao.listDrafts(bookId, uid);
		if (draftList != null) {
			TextView tabLable = (TextView) tabHost.getTabWidget()
					.getChildAt(1).findViewById(R.id.tab_lable);
			// A null result leaves the label at its previous count.
			tabLable.setText("草稿箱(" + draftList.size() + ")");
		}
	}

	/**
	 * 绑定草稿数据Adapter
	 */
	private void bindDraftAdapter() {
		DubDraftAdapter adapter = new DubDraftAdapter(activity, draftList,
				bookPath);
		draftListView.setAdapter(adapter);

	}

	/**
	 * 从服务器获取所有同一本书同一用户的已发布视频
	 */
	private void loadPublished() {
		// Each request gets a new random value for its app info.
		RequestConfig appInfo = MyApplication.getAppInfo(String.valueOf(new Random().nextLong()));
		String userId = PreferenceHelper.getInstance().getString("username");
		final UserListRequest request = new UserListRequest(appInfo, userId, bookId);
		HttpClient.execute(request.fetch(), tag, new HttpCallback() {
			@Override
			public void onFailure(okhttp3.Call call, Exception e) {

			}

			@Override
			public void onSuccess(String json) {
				List<VideoDraft> list = request.parseUserList(json);
				// A failure or an empty list leaves the published tab unchanged.
				if (list != null && list.size() > 0) {
					publishedList = list;
					refreshPublishedTab();
				}
			}
		});
	}

	/**
	 * 已发布-视频点击
	 */
	private AdapterView.OnItemClickListener publishedItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, final View view,
				final int position, long id) {
			// Taken by list position, so the list must still match what the adapter shows.
			selectedVideo = publishedList.get(position);
			if (selectedVideo != null) {
				// For bookPath /root/b1, chapter c2 and video v3 this gives /root/b1/c2/.v3.
				String videoIDPath = bookPath + File.separator
						+ selectedVideo.getChapterID() + File.separator + "."
						+ selectedVideo.getVideoID();
				boolean isDownloaded = isVideoDownloaded(selectedVideo);
				if (isDownloaded) {
					// Reaching here means isVideoDownloaded found video.mp4 inside videoIDPath.
					Intent intent = new Intent(activity, DubPlayerActivity.class);
					Bundle data = new Bundle();
					data.putString("videoName", selectedVideo.getChapterName()
							+ " " + selectedVideo.getVideoName());
					data.putString("chapterID", selectedVideo.getChapterID());
					data.putString("videoID", selectedVideo.getVideoID());
					data.putString("bookID", selectedVideo.getBookID());
					data.putString("videoIDPath", videoIDPath);
					data.putString("recordUrl",selectedVideo.getRecordUrl());
					data.putDouble("score", selectedVideo.getScore());
					intent.putExtras(data);
					startActivity(intent);
				} else {
					selectedVideo.setDownloadSize(-1);
					selectedVideo.setTotalSize(position);
					// Nothing is downloaded yet; the source URL is requested first and the
					// download is started from its callback.
					downloadVideo();
				}

			}
		}
	};

	/**
	 * 草稿箱-视频点击
	 */
	private AdapterView.OnItemClickListener draftItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, final View view,
				final int position, long id) {
			// Drafts open in the editor whether or not any media exists, passing the book path and
			// ID so the editor can find the files.
			VideoDraft video = draftList.get(position);
			if (video != null) {
				Intent intent = new Intent(activity, DubEditActivity.class);
				Bundle data = new Bundle();
				data.putString("chapterName", video.getChapterName());
				data.putString("videoName", video.getVideoName());
				data.putString("chapterID", video.getChapterID());
				data.putString("videoID", video.getVideoID());
				data.putString("bookPath", bookPath);
				data.putString("bookID",bookId);
				intent.putExtras(data);
				startActivity(intent);
			}
		}
	};

	/**
	 * For a zip download URL, sets the remark and cover URL on selectedVideo and makes sure the
	 * per-video folder exists before the download manager writes into it; URLs without .zip,
	 * matched case-insensitively, are left untouched.
	 */
	private void prepareZipPath() {

		if (selectedVideo == null) {
			return;
		}
		// 处理zip的路径及名字
		if (StringUtils.isNotEmpty(selectedVideo.getDownloadUrl())
				&& selectedVideo.getDownloadUrl().toLowerCase()
				.contains(".zip")) {
			selectedVideo.setRemark(".zip");
			String videoIDPath = bookPath + File.separator
					+ selectedVideo.getChapterID() + File.separator + "."
					+ selectedVideo.getVideoID();
			String filename = selectedVideo
					.getDownloadUrl()
					.substring(
							selectedVideo.getDownloadUrl().lastIndexOf("/") + 1);
			String targetPath = videoIDPath + File.separator + filename;
			// The cover URL field carries the zip target path.
			selectedVideo.setCoverUrl(targetPath);
			// The video folder is cleared first when a download is queued or retried, so files left
			// by an earlier attempt cannot sit next to the new zip.
			int status = selectedVideo.getStatus();
			if (status != 2 && status != 3) {
				FileUtils.deleteFile(videoIDPath);
			}
			// Recreates the folder after the delete above, and also when the delete was skipped.
			FileUtils.makeDirs(videoIDPath);
		}
	}

	/**
	 * 是否已经下载
	 */
	private boolean isVideoDownloaded(VideoDraft selectedVideo) {
		// Only video.mp4 in the video folder counts as downloaded; a zip that has not been
		// unpacked does not.
		if (selectedVideo == null) {
			return false;
		}
		String videoIDPath = bookPath + File.separator
				+ selectedVideo.getChapterID() + File.separator + "."
				+ selectedVideo.getVideoID();
		String targetPath = videoIDPath + File.separator + "video.mp4";
		File f = new File(targetPath);
		if (f.exists()) {
			return true;
		}
		return false;
	}

	/**
	 * 下载视频
	 */
	private void downloadVideo() {
		RequestConfig appInfo = MyApplication.getAppInfo(String.valueOf(new Random().nextLong()));
		// Asks for the source of selectedVideo as it is at call time; the callback reads the field
		// again, so it must not change in between.
		final SourceUrlRequest request = new SourceUrlRequest(appInfo, selectedVideo.getBookID(),
				selectedVideo.getChapterID(), selectedVideo.getVideoID());
		HttpClient.execute(request.fetch(), tag, new HttpCallback() {
			@Override
			public void onFailure(okhttp3.Call call, Exception e) {
				// No error toast is shown when call.isCanceled() is true.
				if (!call.isCanceled()){
					ToastUtil.show(activity, R.drawable.tips_error, "下载失败");
				}
			}

			@Override
			public void onSuccess(String json) {
				String zipUrl = request.parseSourceUrl(json);
				// A null or empty URL means the video has no source yet, reported the same way as
				// in handleVideoAction.
				if (zipUrl != null && zipUrl.length()>0) {

                    selectedVideo.setDownloadUrl(zipUrl);
                    // 处理zipPath
                    selectedVideo.setRemark(".zip");
                    handleVideoAction();
                } else {
                    ToastUtil.show(activity, R.drawable.tips_warning, "暂未开通");
                }
			}
		});
	}

	/**
	 * Must run on the main thread because it shows toasts; it is called from the HTTP success
	 * callback.
	 */
	private void handleVideoAction() {
		if (selectedVideo == null) {
			return;
		}
		if (StringUtils.isEmpty(selectedVideo.getDownloadUrl())) {
			ToastUtil.show(activity, R.drawable.tips_warning,
					"暂未开通");
			return;
		}
		// No download, pause or retry is attempted without a network; only a toast is shown.
		if (NetworkUtils.isNetworkAvailable(activity)) {
			// 有网络
			prepareZipPath();
			// Status 4, set by the receiver on failure, leads to a retry through retryDownload. Any
			// status other than 2, 3 or 4 queues a new download.
			int status = selectedVideo.getStatus();
			// 状态2：下载中；4：下载失败
			if (status == 2
					|| status == 3) {
				// Tapping an item that is already downloading pauses it.
				pauseDownload();
			} else if (status == 4) {
				retryDownload();
			} else {
				downloadManager.queueDownload(selectedVideo);
			}

		} else {
			// 无网络
			ToastUtil.show(activity, R.drawable.tips_warning,
					"请连接网络");
		}
	}

	/**
	 * Both helpers post a refresh so the list shows the changed state right away.
	 */
	private void pauseDownload() {
		if (selectedVideo == null) {
			return;
		}

		downloadManager.pauseDownload(selectedVideo);
		handler.sendEmptyMessage(REFRESH_WHAT);
	}

	private void retryDownload() {
		if (selectedVideo == null) {
			return;
		}
		downloadManager.retryDownload(selectedVideo);
		handler.sendEmptyMessage(REFRESH_WHAT);
	}

	@Override
	public void onTabChanged(String tabId) {
		// Styling depends on the current tab, so the tab is set before styleTabs runs.
		tabHost.setCurrentTabByTag(tabId);
		styleTabs(tabHost);

		if (tabId.equals(TAB_DRAFT)) {
			// The drafts adapter is created once here; later tab switches reuse it.
			if (draftAdapter == null) {
				draftAdapter = new DubDraftAdapter(activity,
						draftList, bookPath);
				draftListView.setAdapter(draftAdapter);
			}
		} else if (tabId.equals(TAB_ART)) {
			refreshPublishedTab();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// onPause normally unregisters and clears the receiver already, so this only runs if it is
		// still set.
		if (downloadReceiver != null)
			unregisterReceiver(downloadReceiver);
		downloadReceiver = null;
		// Drops pending refresh messages so none reaches the activity after teardown.
		handler.removeCallbacksAndMessages(null);
		if (draftList != null) {
			draftList.clear();
		}
		draftList = null;
		if (publishedList != null) {
			publishedList.clear();
		}
		publishedList = null;

		if (downloadManager != null) {
			// Lets the download controller drop its reference to this activity.
			downloadManager.clearContext();
		}
		downloadManager = null;
		selectedVideo = null;
		Logger.info(tag, "onDestroy");
	}

	@Override
	protected void onResume() {
		super.onResume();
		registerDownloadReceiver();

		// 从暂停恢复时刷新当前标签的数据
		if (isPaused) {
			// Reloads only the tab being shown; the other tab is refreshed when the user switches
			// to it.
			isPaused = false;
			String currentTabTag = tabHost.getCurrentTabTag();
			if (StringUtils.isNotEmpty(currentTabTag)) {

				if (currentTabTag.equals(TAB_DRAFT)) {
					loadDrafts();
					bindDraftAdapter();
				} else if (currentTabTag.equals(TAB_ART)) {
					// 刷新已发布videoList
					loadPublished();
				}
			}
		}
	}

	private static class UiHandler extends Handler {
		private final WeakReference<DubMyActivity> activity;

		public UiHandler(DubMyActivity activity) {
			this.activity = new WeakReference<DubMyActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			System.out.println(msg);
			// The activity may already have been collected; then the message is ignored.
			if (activity.get() == null) {
				return;
			}
			switch (msg.what) {
				case REFRESH_WHAT: {
					activity.get().refreshPublishedTab();
					break;
				}
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		isPaused = true;
		if (downloadReceiver != null) {
			unregisterReceiver(downloadReceiver);
		}
		downloadReceiver = null;
	}

	private void registerDownloadReceiver() {
		// onPause nulls the receiver, so a new receiver and filter are made on each resume.
		if (downloadReceiver == null) {
			downloadReceiver = new MyDubDownloadReceiver();
			receiverFilter = new IntentFilter();
			receiverFilter.addAction("com.dub.downloadUpdate");
		}
		try {
			// Registering an already-registered receiver or similar misuse raises
			// IllegalArgumentException, which is logged instead of crashing.
			registerReceiver(downloadReceiver, receiverFilter);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Runs on the main thread and mutates items of publishedList directly, then asks the handler
	 * to redraw.
	 */
	public class MyDubDownloadReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null && downloadManager != null) {
				int cmd = intent.getIntExtra("cmd", 0);
				int percent = intent.getIntExtra("percent", 0);
				int index = intent.getIntExtra("videoIndex", -1);
				int chapterIndex = intent.getIntExtra("chapterIndex", -1);
				// Only broadcasts that address the published list by videoIndex with no
				// chapterIndex are handled; for example videoIndex 3 with chapterIndex -1 is
				// processed, videoIndex 3 with chapterIndex 0 is ignored.
				if (index < 0 || chapterIndex >= 0) {
					return;
				}
				List<VideoDraft> list = publishedList;
				// The index may refer to a list that has since been replaced by a shorter one.
				if (list == null || index >= list.size()) {
					return;
				}
				VideoDraft video = list.get(index);
				if (video == null)
					return;
				// Commands 2 (progress), 1 (finished) and 6 (failed) are handled; any other value
				// is ignored.
				switch (cmd) {
					case 2:// 下载中
						video.setProgress(percent);
						video.setStatus(2);
						handler.sendEmptyMessage(REFRESH_WHAT);

						break;
					case 1:// 下载完成
						Logger.info(tag, "下载完成");
						video.setStatus(1);
						// 生成cover.jpg
						generateCover(video);
						handler.sendEmptyMessage(REFRESH_WHAT);
						break;
					case 6:// 下载失败
						Logger.error(tag, "下载失败");
						// Status 4 makes the next tap call retryDownload instead of queueing a
						// fresh download.
						video.setStatus(4);
						downloadManager.pauseDownload(video);
						handler.sendEmptyMessage(REFRESH_WHAT);
						break;
				}
			}
		}
	}

	/**
	 * Writes cover.jpg next to video.mp4 from a frame of the video; does nothing if video.mp4 is
	 * absent.
	 */
	private void generateCover(VideoDraft video) {
		String videoIDPath = bookPath + File.separator + video.getChapterID()
				+ File.separator + "." + video.getVideoID();
		MediaMetadataRetriever media = new MediaMetadataRetriever();
		try {
			File file = new File(videoIDPath + File.separator + "video.mp4");
			if (file.exists()) {
				media.setDataSource(file.getAbsolutePath());
				// Called without a time argument, it returns a frame the platform picks as
				// representative; a null frame skips the save.
				Bitmap cover = media.getFrameAtTime();
				if (cover != null) {
					BitmapUtils.saveBitmap(cover, videoIDPath
							+ File.separator + "cover.jpg", 80);
				}
			}
		} finally {
			try {
				// Releasing in finally frees the retriever even when setDataSource or frame
				// extraction throws.
				media.release();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
