/*
 * Shows the list of books for one book id. A background thread downloads and parses a books.xml
 * index, then the handler fills a list adapter on the main thread; a failed or empty fetch closes
 * the screen. A tap either opens the audio player for a book whose folder already holds audio.mp3,
 * or starts, pauses or restarts that book's zip download through DownloadController. Download
 * progress arrives as broadcasts that update each Book's state and progress and trigger a refresh.
 * The books list is shared between the fetch thread, the receiver and the click callbacks.
 */
package com.brimera.MicroClassPhone.tool.huiben;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.brimera.MicroClassPhone.R;
import com.brimera.MicroClassPhone.book.download.BookDownloadService;
import com.brimera.MicroClassPhone.book.download.DownloadController;
import com.brimera.MicroClassPhone.book.download.DownloadQueue;
import com.brimera.MicroClassPhone.data.store.Book;
import com.brimera.MicroClassPhone.login.RegisterActivity;
import com.brimera.MicroClassPhone.main.ApiPaths;
import com.brimera.MicroClassPhone.main.MyApplication;
import com.base.BaseActivity;
import com.util.FileUtils;
import com.util.NetworkUtils;
import com.util.StorageUtils;
import com.util.log.Logger;
import com.view.ToastUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

public class HuibenActivity extends BaseActivity{

	/**
	 * Handler message codes: MSG_LOADED and MSG_REFRESH both go to refreshAdapter, and MSG_FAIL
	 * leaves the screen.
	 */
	private static final int MSG_LOADED = 109;
	private static final int MSG_FAIL = 101;
	private static final int MSG_REFRESH = 500;

	private ImageView headLeft, headRight;
	private ListView listView;
	/**
	 * Assigned by the fetch thread and read on the main thread. Broadcasts and the pause/restart
	 * helpers look books up by position, so each Book's position must equal its index here.
	 */
	private List<Book> books;
	private BookShelfAdapter adapter;
	private DownloadController downloadManager;
	private DownloadReceiver downloadReceiver;
	private IntentFilter downloadFilter;
	private String bookId;
	private String huibenName;
	/**
	 * Created at construction, so postMessage and the receiver can always send to it.
	 */
	private final Handler handler = new ActivityHandler(this);

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// These keys must match the ones read back in initArgs.
		outState.putString("bookid", bookId);
		outState.putString("huibenName", huibenName);
	}

	@Override
	protected void initArgs(Bundle savedInstanceState) {
		// Saved state wins over the launching intent's extras. If neither exists, both fields stay
		// null and the fetch URL then contains the text null in place of the id.
		if (savedInstanceState != null) {
			bookId = savedInstanceState.getString("bookid");
			huibenName = savedInstanceState.getString("huibenName");
		} else {
			Bundle bundle = getIntent().getExtras();
			if (bundle != null) {
				bookId = bundle.getString("bookid");
				huibenName = bundle.getString("huibenName");
			}
		}
	}

	@Override
	protected void initView() {
		// The controller is released and dropped in onDestroy through release.
		downloadManager = new DownloadController(activity);
	}

	@Override
	protected void initPresenter() {
		headRight.setVisibility(View.GONE);
		fetchBookList();
	}

	@Override
	protected void initWindow() {
		setContentView(R.layout.huiben_activity);
	}

	@Override
	protected void initListener() {
		// Looks up the header and list views. initData and initPresenter use headLeft, headRight
		// and listView, so this must run before them.
		headLeft = (ImageView) findViewById(R.id.head_left);
		headRight = (ImageView) findViewById(R.id.head_right);
		TextView headTitle = (TextView) findViewById(R.id.head_title);
		listView = (ListView) findViewById(R.id.listView);
		headTitle.setText(huibenName);
	}

	@Override
	protected void initData() {
		headLeft.setOnClickListener(this);
		headRight.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Only the left header button is handled; the right one is hidden in initPresenter.
		switch (v.getId()) {
		case R.id.head_left:
			onBackPressed();
			break;
		}
	}

	private void openAudioPlayer(Book book) {
		if (book != null) {
			Intent intent = new Intent(activity, HuibenAudioPlayer.class);
			Bundle b = new Bundle();
			b.putSerializable("book", book);
			intent.putExtras(b);
			startActivity(intent);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// A new receiver and filter are built on every resume, because onPause unregisters the
		// receiver and nulls it.
		registerDownloadReceiver();
		if (BookDownloadService.isMessageHandled) {
			BookDownloadService.isMessageHandled = false;
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		if (downloadReceiver != null) {
			unregisterReceiver(downloadReceiver);
			downloadReceiver = null;
		}
	}

	private void release() {
		// This must run first, because syncDownloadState returns early once downloadManager or
		// books is null.
		syncDownloadState();
		if (downloadManager != null) {
			downloadManager.release();
		}
		downloadReceiver = null;
		if (books != null) {
			books = null;
		}
		downloadManager = null;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		release();
	}

	private void fetchBookList() {
		Thread parserThread = new Thread(new Runnable() {
			@Override
			public void run() {
				String path = "";
				try {
					// The index URL is the download host plus /ebook/<bookId>/books.xml.
					path = ApiPaths.getHost("download_url") + "/ebook/" + bookId + File.separator + "books.xml";
					URL url = new URL(path);
					HttpURLConnection conn = (HttpURLConnection) url.openConnection();
					conn.setConnectTimeout(5000);
					conn.setRequestMethod("GET");
					int code = conn.getResponseCode();

					// Success requires HTTP 200 and at least one parsed book. A non-200 code, an
					// empty list or any exception falls through to MSG_FAIL. That includes a null
					// parser result, whose size() call throws and is caught.
					if (code == 200) {
						InputStream is = conn.getInputStream();
						books = BookParser.parseBooks(is);
						is.close();

						if (books.size() > 0) {
							postMessage(MSG_LOADED);
							return;
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				postMessage(MSG_FAIL);
			}
		});
		parserThread.start();
	}

	private void postMessage(int what) {
		if (handler != null) {
			Message msg = new Message();
			msg.what = what;
			handler.sendMessage(msg);
		}
	}

	private void refreshAdapter() {
		if (books == null) {
			return;
		}
		// The first call attaches a new adapter and schedules MSG_REFRESH 200 ms later. That
		// message comes back here and takes the notifyDataSetChanged branch.
		if (adapter == null) {
			adapter = new BookShelfAdapter(activity, books, this);
			listView.setAdapter(adapter);
			handler.sendEmptyMessageDelayed(MSG_REFRESH, 200);
		} else {
			adapter.notifyDataSetChanged();
		}
	}

	private void prepareDownload(Book book) {
		if (book == null) {
			return;
		}
		String storagePath = resolveBookFolder(book);
		if (storagePath == null) {
			return;
		}
		// The archive is saved as temp.zip inside the book's own folder, for example
		// <root>/42/temp.zip for id 42. The folder is created if absent.
		book.setFileType(".zip");
		book.setFilePath(storagePath + File.separator + "temp.zip");
		FileUtils.makeDirs(storagePath);
	}

	/*
	 * 检查音频资源是否已经下载
	 */
	private boolean isDownloaded(Book book) {
		// A book counts as downloaded only if its folder exists and contains audio.mp3. A rejected
		// folder path counts as not downloaded.
		String path = resolveBookFolder(book);
		if (path == null) {
			return false;
		}
		File dir = new File(path);
		if (dir.exists()) {
			File audio = new File(path + "/audio.mp3");
			if (audio.exists()) {
				return true;
			}
		}
		return false;
	}

	private String resolveBookFolder(Book book) {
		String root = StorageUtils.getDownloadRoot();
		String path = root + File.separator + book.getBookId();
		try {
			String base = new File(root).getCanonicalPath();
			String target = new File(path).getCanonicalPath();
			// The folder is accepted only if its canonical path lies strictly inside the canonical
			// download root. For root /data/dl, id 42 gives /data/dl/42 and is returned. Id ../x
			// resolves to /data/x, and an empty id resolves to /data/dl itself, so both give null.
			// Appending the separator stops a sibling such as /data/dl2 from matching.
			if (target.startsWith(base.endsWith(File.separator) ? base : base + File.separator)) {
				return path;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	private void gotoRegister() {
		Intent intent = new Intent(activity, RegisterActivity.class);
		startActivity(intent);
	}

	public void onBookClick(Book book) {
		if (book == null) {
			return;
		}
		// A book whose open value is 0 is refused before the registration check. A book that is
		// not yet downloaded does nothing on this tap; downloads start from onDownloadClick.
		if (book.getOpen().equals("0")) {
			ToastUtil.show(activity, R.drawable.tips_warning, "暂未开通，再等等吧！");
			return;
		}
		if (!MyApplication.initialized) {// 未注册
			ToastUtil.show(activity, R.drawable.tips_warning, "请先注册");
			gotoRegister();
			return;
		}
		if (isDownloaded(book)) {
			openAudioPlayer(book);
		}
	}

	public void onDownloadClick(Book book) {
		if (book == null || resolveBookFolder(book) == null) {
			return;
		}
		if (isDownloaded(book)) {
			openAudioPlayer(book);
			return;
		}
		
		// Without a network the book is set to state 4 and the list is redrawn, before
		// registration is checked.
		if (!NetworkUtils.isNetworkAvailable(activity)) {// 无网络
			ToastUtil.show(activity, R.drawable.tips_warning, "请连接网络");
			book.setDownloadState(4);
			refreshAdapter();
			return;
		}
		
		if (!MyApplication.initialized) {// 未注册
			ToastUtil.show(activity, R.drawable.tips_warning, "请先注册");
			gotoRegister();
			return;
		}

		prepareDownload(book);

		// Branches on the current state. States 2 or 3 go to restartDownload, which sets state 4
		// and calls pause. State 4 goes to pauseDownload, which sets state 2 and calls restart.
		// Any other state builds <host>/ebook/<bookId>.zip and calls resume.
		if (book.getDownloadState() == 2 || book.getDownloadState() == 3) {
			restartDownload(book.getPosition());
		} else if (book.getDownloadState() == 4) {
			pauseDownload(book.getPosition());
		} else {
			book.setDownloadUrl(ApiPaths.getHost("download_url") + "/ebook/" + book.getBookId() + ".zip");
			downloadManager.resume(book);
		}
	}

	public void showDeleteDialog(final Book book) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setMessage("是否删除已下载文件？");
		builder.setTitle("温馨提示");
		builder.setPositiveButton("确定", new android.content.DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The folder is resolved again at confirm time, and a rejected path just closes
				// the dialog. On success the book returns to state 0 and the list refreshes
				// through the handler.
				String folderPath = resolveBookFolder(book);
				if (folderPath == null) {
					dialog.dismiss();
					return;
				}
				FileUtils.deleteFile(folderPath);

				book.setDownloadState(0);
				ToastUtil.show(activity, R.drawable.tips_success, "已删除");
				handler.sendEmptyMessage(MSG_REFRESH);
			}
		});
		builder.setNegativeButton("取消", new android.content.DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}

	private void registerDownloadReceiver() {
		if (downloadReceiver == null) {
			downloadReceiver = new DownloadReceiver();
			downloadFilter = new IntentFilter();
			downloadFilter.addAction("com.downloadUpdate");
		}
		// An IllegalArgumentException from registration is printed and ignored.
		try {
			registerReceiver(downloadReceiver, downloadFilter);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
	}

	private void restartDownload(int position) {
		if (books == null || books.isEmpty()) {
			return;
		}
		// The book is taken by position from books, not the tapped object. An out-of-range
		// position throws.
		Book book = books.get(position);
		book.setDownloadState(4);
		downloadManager.pause(book);
		handler.sendEmptyMessage(MSG_REFRESH);
	}

	private void pauseDownload(int position) {
		if (books == null || books.isEmpty()) {
			return;
		}
		Book book = books.get(position);
		book.setDownloadState(2);
		downloadManager.restart(book);
		handler.sendEmptyMessage(MSG_REFRESH);
	}

	/**
	 * Each queued book whose id matches one in books gives that entry state 4. Only the first
	 * match per queued book is updated, because of the break.
	 */
	private void syncDownloadState() {
		if (downloadManager == null || books == null) {
			return;
		}
		try {
			List<Book> queue = DownloadQueue.getQueue();
			for (Book bk1 : queue) {
				if (books != null && !books.isEmpty()) {
					for (Book bk2 : books) {
						if (bk1.getBookId().equals(bk2.getBookId())) {
							bk2.setDownloadState(4);
							break;
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Holds the activity weakly so queued messages do not keep a destroyed screen alive. Messages
	 * that arrive after it is collected are dropped.
	 */
	private static class ActivityHandler extends Handler {
		private final WeakReference<HuibenActivity> activityRef;

		public ActivityHandler(HuibenActivity activity) {
			activityRef = new WeakReference<HuibenActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			System.out.println(msg);
			if (activityRef.get() == null) {
				return;
			}
			switch (msg.what) {
			case MSG_LOADED:
				activityRef.get().refreshAdapter();
				break;
			case MSG_REFRESH:
				activityRef.get().refreshAdapter();
				break;
			case MSG_FAIL:
				// A failed index fetch leaves the screen.
				activityRef.get().onBackPressed();
				break;
			default:
				break;
			}
		}
	}

	public class DownloadReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			int cmd = intent.getIntExtra("cmd", 0);
			int num = intent.getIntExtra("percent", 0);
			// A missing position defaults to -1 and a missing cmd to 0; both are ignored, and so
			// are positions beyond the list size.
			int pos = intent.getIntExtra("position", -1);

			if (books == null) {
				return;
			}

			if (pos > -1 && !books.isEmpty() && books.size() > pos) {
				Book book = books.get(pos);
				if (book == null) {
					return;
				}

				// Maps each broadcast cmd onto the Book and then refreshes. Cmd 2 stores progress
				// and state 2, 1 sets state 1, and 5 sets state 5. Cmd 6 pauses the download and
				// sets 4, and 9 sets 4 and deletes through the controller.
				switch (cmd) {
				case 2:// 下载中
					book.setProgress(num);
					book.setDownloadState(2);
					handler.sendEmptyMessage(MSG_REFRESH);
					break;
				case 1:// 下载完成
					Logger.info(tag, "下载完成");
					book.setDownloadState(1);
					handler.sendEmptyMessage(MSG_REFRESH);
					break;
				case 5:// 解压中
					Logger.info(tag, "解压中");
					book.setDownloadState(5);
					handler.sendEmptyMessage(MSG_REFRESH);
					break;
				case 6:// 下载失败
					Logger.error(tag, "下载失败");
					downloadManager.pause(book);
					book.setDownloadState(4);
					handler.sendEmptyMessage(MSG_REFRESH);
					break;
				case 9:// 解压缩失败
					Logger.error(tag, "解压失败");
					book.setDownloadState(4);
					downloadManager.delete(book);
					handler.sendEmptyMessage(MSG_REFRESH);
					break;
				// Marks every queued book with state 4, cancels all downloads and refreshes.
				case 7:
					syncDownloadState();
					downloadManager.cancelAll();
					handler.sendEmptyMessage(MSG_REFRESH);
					break;
				default:
					break;
				}
			}
		}
	}

}
