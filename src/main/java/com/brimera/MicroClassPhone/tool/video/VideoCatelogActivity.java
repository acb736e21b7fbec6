/*
 * Shows a video catalog whose folder URL, file name and title all arrive in the launching intent.
 * The same values are kept across recreation. On start, loadCatalog fetches videoUrl + xmlName +
 * ".xml" on a worker thread and stores the parsed books in catalogItems. It then posts a message
 * to VideoCatalogHandler, which lists the books on the main thread, or goes back when the fetch
 * failed or returned no books. Tapping an open book starts VideoListActivity in the same folder.
 */
package com.brimera.MicroClassPhone.tool.video;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.brimera.MicroClassPhone.R;
import com.brimera.MicroClassPhone.data.store.Book;
import com.brimera.MicroClassPhone.tool.huiben.BookParser;
import com.base.BaseActivity;
import com.view.ToastUtil;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

/**
 * 视频目录
 *
 */
public class VideoCatelogActivity extends BaseActivity {

	/**
	 * Handled the same way as MSG_LOAD_OK.
	 */
	private static final int MSG_REFRESH = 500;

	private static final int MSG_LOAD_FAILED = 101;
	private static final int MSG_LOAD_OK = 109;
	private ImageView headLeft;
	private ImageView headRight;
	private ListView catalogList;
	private List<Book> catalogItems;
	/**
	 * Base folder URL, expected to end in a separator, because file names are appended to it
	 * directly.
	 */
	private String videoUrl;
	private String titleName;
	public String xmlName;
	private final Handler handler = new VideoCatalogHandler(this);

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// All three launch values are saved, so a recreated activity fetches the same catalog
		// file.
		outState.putString("videoURL", videoUrl);
		outState.putString("titleName", titleName);
		outState.putString("xmlName", xmlName);
	}

	@Override
	protected void initArgs(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			videoUrl = savedInstanceState.getString("videoURL");
			titleName = savedInstanceState.getString("titleName");
			xmlName = savedInstanceState.getString("xmlName");
		} else {
			Bundle extras = getIntent().getExtras();
			if (extras != null) {
				videoUrl = extras.getString("videoURL");
				titleName = extras.getString("titleName");
				xmlName = extras.getString("xmlName");
			}
		}
	}

	@Override
	protected void initView() {

	}

	@Override
	protected void initPresenter() {
		// headRight is looked up in initListener, so this method requires initListener to have run
		// first.
		headRight.setVisibility(View.GONE);
		headRight.setImageResource(R.drawable.title_btn_promotion);
		loadCatalog();
	}

	@Override
	protected void initWindow() {
		setContentView(R.layout.english_video_activity);
	}

	@Override
	protected void initListener() {
		headLeft = (ImageView) findViewById(R.id.head_left);
		headRight = (ImageView) findViewById(R.id.head_right);
		TextView headViewTitle = (TextView) findViewById(R.id.head_title);
		catalogList = (ListView) findViewById(R.id.listView);
		headViewTitle.setText(titleName);
	}

	@Override
	protected void initData() {
		headLeft.setOnClickListener(this);
		headRight.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.head_left:
			onBackPressed();
			break;
		default:
			break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	private void clearItems() {
		if (catalogItems != null) {
			catalogItems.clear();
		}
		catalogItems = null;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		clearItems();
	}

	private void loadCatalog() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// For example, a videoUrl ending in "/english/" with xmlName "catelog" gives
					// ".../english/catelog.xml".
					String path = videoUrl + xmlName + ".xml";
					URL url = new URL(path);
					HttpURLConnection connection = (HttpURLConnection) url.openConnection();
					connection.setConnectTimeout(5 * 1000);
					connection.setRequestMethod("GET");
					int code = connection.getResponseCode();
					if (code == 200) {
						InputStream inStream = connection.getInputStream();
						// This is assigned on the worker thread and read by showCatalog after the
						// message reaches the main thread.
						catalogItems = BookParser.parseBooks(inStream);
						inStream.close();
						// An empty list is reported as a failure, which closes the screen.
						if (catalogItems.size() > 0)
							postResult(MSG_LOAD_OK);
						else
							postResult(MSG_LOAD_FAILED);
					} else {
						postResult(MSG_LOAD_FAILED);
					}
				} catch (Exception e) {
					e.printStackTrace();
					postResult(MSG_LOAD_FAILED);
				}
			}
		}).start();
	}

	private void postResult(int res) {
		// Results that arrive after the activity has started finishing are discarded.
		if (isFinishing()) {
			return;
		}
		Message msg = new Message();
		msg.what = res;
		handler.sendMessage(msg);
	}

	private void showCatalog() {
		if (catalogItems == null || isFinishing())
			return;
		VideoCatalogAdapter adapter = new VideoCatalogAdapter(videoUrl, catalogItems, VideoCatelogActivity.this);
		catalogList.setAdapter(adapter);
	}

	public void openBook(Book book) {
		if (book == null)
			return;
		// Books flagged "0" are not opened; the user only sees a notice.
		if (book.getOpen().equals("0")) {
			ToastUtil.show(activity, R.drawable.tips_warning, "暂未开通，再等等吧！");
			return;
		}
		Intent intent = new Intent(activity, VideoListActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString("bookid", book.getBookId());
		bundle.putString("bookName", book.getBookName());
		// The next screen appends bookId + "/books.xml" to this same folder URL.
		bundle.putString("videoURL", videoUrl);
		bundle.putString("xmlName", "books");
		intent.putExtras(bundle);
		startActivity(intent);
	}

	private static class VideoCatalogHandler extends Handler {

		private final WeakReference<VideoCatelogActivity> activityRef;

		public VideoCatalogHandler(VideoCatelogActivity mCartoonCatelogActivity) {
			// A weak reference, so queued messages do not keep a destroyed activity alive. If the
			// reference has cleared, the message is ignored.
			activityRef = new WeakReference<VideoCatelogActivity>(mCartoonCatelogActivity);
		}

		@Override
		public void handleMessage(Message msg) {
			System.out.println(msg);
			if (activityRef.get() == null) {
				return;
			}
			switch (msg.what) {
			case MSG_LOAD_FAILED:
				activityRef.get().onBackPressed();
				break;
			case MSG_REFRESH:
				activityRef.get().showCatalog();
				break;
			case MSG_LOAD_OK:
				activityRef.get().showCatalog();
				break;
			default:
				break;
			}
		}
	}

}
